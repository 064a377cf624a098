package com.cytelix.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a template class for a servlet that acts as a proxy by connecting
 * to another web server and retrieving docs on behalf of the client.
 * It passes text & binary data back to the client.
 *
 */

public class HttpProxyServlet extends HttpServlet {
    //--------------------------------------------------------------------------
    // member variables
    //--------------------------------------------------------------------------
    protected String prefixPath;

    // =========================================================================
    // init
    /**
     * Retrieve the redirectURL initialization parameter (a prefix for the redirected
     * to the remote site request)
     *
     */
    public void init()
    {
	prefixPath = getInitParameter("redirectURL");

	// Remove trailing slash on prefixPath end
	if ( prefixPath != null ) {
	    if ( prefixPath.endsWith("/") )
		prefixPath = prefixPath.substring(0, prefixPath.length()-1);
	}
    }

    // =========================================================================
    /**
     * Make an HTTP request to another machine, passing through any query
     * strings or form parameters embedded, and returning the response.
     *
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
	throws IOException, ServletException
    {

	String fullURI = null;
	byte buf[] = new byte[4096];

	// ---------------------------------------
	// Render the return url
	// ---------------------------------------
	// if we're using a RequestDispatcher, then the following attribute
	// will be set.
	String requestURI;

	if ((requestURI = (String)req.getAttribute("javax.servlet.include.request_uri")) == null) {
	    // we're a direct call, so just get our own URI
	    requestURI = req.getRequestURI();
	}

	// Render the URI to which we'll redirect the request
	if ( prefixPath == null ) {
	    if ( req.getQueryString() != null ) {
		fullURI = requestURI + "?" + req.getQueryString();
	    }
	    else {
		fullURI = requestURI;
	    }
	}
	else {		      // add prefix to requestURI
	    if ( req.getQueryString() != null ) {
		fullURI = prefixPath + requestURI + "?" + req.getQueryString();
	    }
	    else {
		fullURI = prefixPath + requestURI;
	    }
	}

	if (fullURI.startsWith("https")) {
	    // patch up input protocol for the socket connect
	    fullURI = "http" + fullURI.substring(5);
	}

	System.out.println("fullURI: " + fullURI);
	// ---------------------------------------
	// Make connection
	// ---------------------------------------
	URL url = new URL(fullURI);

	String host = url.getHost();

	int port = url.getPort();
	if (port == -1) {
	    port = 80;
	}

	// the socket is closed however the exchange ends
	try (Socket socket = new Socket(host, port)) {

	// ---------------------------------------
	// Setup for reading and writing to remote server
	// ---------------------------------------
	BufferedOutputStream bufferedOutput =
	    new BufferedOutputStream(socket.getOutputStream());

	PrintStream printStream = new PrintStream(bufferedOutput);


	DataInputStream inputStream =
	    new DataInputStream(new BufferedInputStream(socket.getInputStream(),100));

	// ---------------------------------------
	// Send the REQUEST
	// ---------------------------------------
	String httpMethod = req.getMethod();
	String urlFile    = url.getFile();
	// Downgrade an HTTP/1.1 request to HTTP/1.0
	String httpProtocol = req.getProtocol();
	if ( httpProtocol.equals("HTTP/1.1") )
	    httpProtocol = "HTTP/1.0";
	String httpQuery =
	    httpMethod + " " + urlFile + " " + httpProtocol;

	System.out.println("httpQuery: " + httpQuery);
	printStream.print(httpQuery); eol(printStream);

	boolean addAuthorization = true;

	Enumeration headers = req.getHeaderNames();
	while(headers.hasMoreElements()) {
	    String hField = (String)headers.nextElement();
	    String hValue = req.getHeader(hField);

	    if (hValue == null) break;

	    if (hField.equalsIgnoreCase("host")) {
		// use the remote server host name
		hValue = host;
	    }
	    else if (hField.equalsIgnoreCase("authorization")) {
		addAuthorization = false;
	    }

	    // drop keep-alive requests
	    if ( hField.equalsIgnoreCase("connection") &&
		 hValue.equalsIgnoreCase("keep-alive") )
		continue;

	    printStream.print(hField + ": " + hValue); eol(printStream);
	}

	// add base64 encoded credentials as auth header
	String credentials = credentials(req);
	if(addAuthorization && (credentials != null)) {
	    printStream.print("authorization: Basic " + credentials);
	    eol(printStream);
	}

	eol(printStream);

	//
	// If a POST method, accept input
	//
	if (httpMethod.equals("POST")) {
	    ServletInputStream postInput = req.getInputStream();
	    int contentLength = req.getContentLength();
	    if (contentLength > 0) {
		int readBytes;
		while (contentLength > 0) {
		    readBytes = postInput.read(buf);
		    if (readBytes < 0)	break;
		    bufferedOutput.write(buf, 0, readBytes);
		    contentLength -= readBytes;
		}
	    }
	}

	bufferedOutput.flush();

	// ---------------------------------------
	// Read and process the RESPONSE
	// ---------------------------------------
	ServletOutputStream outputStream = res.getOutputStream();

	int		bytesRead = 0;
	String		line;

	// ++++read status line
	line = inputStream.readLine();
	if (line != null) {

	    // set the appropriate status
	    String[] status = splitString(line, " ");
	    try {
		int statusCode = Integer.parseInt(status[1]);
		String statusMsg = "";
		for (int m=2; m < status.length; m++) {
		    statusMsg += (m > 2 ? " " : "") + status[m];
		}
		res.setStatus(statusCode, statusMsg);

	    } catch (Exception e) {
		// default if status-code is not an int
		res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "server error");
	    }

	    // ++++ read remote response headers
	    while ((line = inputStream.readLine()) != null ) {
		if (line.length() <= 0)
		    break;

		// split at the first colon only, so values may contain colons;
		// a line without one (such as a folded continuation) is passed over
		int colon = line.indexOf(':');
		if (colon < 0)
		    continue;
		String[] header = new String[] { line.substring(0, colon), line.substring(colon + 1) };

		header[0] = header[0].trim();
		header[1] = header[1].trim();

		// filter out connection headers
		if( header[0].equalsIgnoreCase("connection") )
		    continue;
		res.setHeader(header[0], header[1]);
	    }

	}//end if

	// ++++++++ Start processing the content of this request
	for(;;) {

	    // read in chunks
	    try {
		bytesRead = inputStream.read(buf, 0, buf.length);
	    }
	    catch (IOException e) {
		// remote host server has closed the connection ??
		break;
	    }

	    if(bytesRead < 0) {
		break;
	    }

	    outputStream.write(buf, 0, bytesRead);
	}//end for


	// Close up when we have flushed outputStream.write() the data
	try {
	    inputStream.close();
	} catch (IOException e) {
	    // what to do here? The user may have hit stop. Nothing?
	}
	} // socket
    }

    /**
     * Returns credentials for this request. By default they probably
     * aren't needed
     */
    protected String credentials(HttpServletRequest req) {
	return null;
    }

    private void eol(PrintStream ps) {
	ps.write(13);
	ps.write(10);
    }

    private String[] splitString(String in, String token) {
	StringTokenizer st = new StringTokenizer(in, token);
	int count = st.countTokens();
	String[] tokens = new String[count];

	for(int i=0; i<count; i++) {
	    tokens[i] = st.nextToken();
	}
	return tokens;
    }
}
