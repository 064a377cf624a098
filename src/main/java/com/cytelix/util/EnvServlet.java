/*
 * Renders a diagnostic HTML page that describes the incoming request, its form parameters, the
 * session and the servlet context. doGet and doPost each build the whole page in one StringBuffer
 * by calling the print helpers in a fixed order, then write it with a single println and close the
 * writer. Each helper appends its own heading and table to that shared buffer. doPost also echoes
 * the raw request body at the end. Strings taken from the request object pass through escapeHtml
 * before they are appended.
 */
package com.cytelix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public class EnvServlet extends HttpServlet {

        public void doGet (HttpServletRequest request,
                           HttpServletResponse response)
            throws ServletException, IOException {


            // The whole page is assembled in memory first. The content type is set before
            // getWriter is called so that the writer is created with it in effect.
            StringBuffer page = new StringBuffer();
            response.setContentType("text/html");
            PrintWriter pw = response.getWriter();
            page.append("<html><head>")
                .append("<title>Environment Script</title>")
                .append("</head>\n<body>\n")
                .append("<h1>Requested URL:</h1><pre>")
                .append(escapeHtml(request.getRequestURI()))
                .append("</pre>");

            // The order of these calls fixes the order of the sections on the page.
            printRequest(page, request);
            printForm(page, request);
            printSession(page, request);
            printApplication(page, request);
            page.append("</body>").append("</html>");
            pw.println(page.toString());
            pw.close();

        }

        private void printRequest(StringBuffer page,
                              HttpServletRequest request ) {

	    // Rows leave out their closing tags. A getter that returns null yields a null from
	    // escapeHtml, and StringBuffer.append prints that as the text "null". Content length is -1
	    // when it is unknown.
	    page.append("<h1>Request Information:</h1><table>")
		.append("<tr><td>Request method      <td>")
		.append(escapeHtml(request.getMethod()))
		.append("<tr><td>Request URI         <td>")
		.append(escapeHtml(request.getRequestURI()))
		.append("<tr><td>Request protocol    <td>")
		.append(escapeHtml(request.getProtocol()))
		.append("<tr><td>Servlet path        <td>")
		.append(escapeHtml(request.getServletPath()))
		.append("<tr><td>Path info           <td>")
		.append(escapeHtml(request.getPathInfo()))
		.append("<tr><td>Path translated     <td>")
		.append(escapeHtml(request.getPathTranslated()))
		.append("<tr><td>Query string        <td>")
		.append(escapeHtml(request.getQueryString()))
		.append("<tr><td>Content length      <td>")
		.append(request.getContentLength())
		.append("<tr><td>Content type        <td>")
		.append(escapeHtml(request.getContentType()))
		.append("<tr><td>Server name         <td>")
		.append(escapeHtml(request.getServerName()))
		.append("<tr><td>Server port         <td>")
		.append(request.getServerPort())
		.append("<tr><td>Remote user         <td>")
		.append(escapeHtml(request.getRemoteUser()))
		.append("<tr><td>Remote address      <td>")
		.append(escapeHtml(request.getRemoteAddr()))
		.append("<tr><td>Remote host         <td>")
		.append(escapeHtml(request.getRemoteHost()))
		.append("<tr><td>Authorization scheme<td>")
		.append(escapeHtml(request.getAuthType()))
		.append("</table>")
		.append("<h1>Request Headers:</h1>")
		.append("<table>");

	    // There is one row per header name. getHeader gives only the first value when a header is
	    // repeated.
	    Enumeration e = request.getHeaderNames();
	    while (e.hasMoreElements()) {
		String name = (String)e.nextElement();
		page.append("<tr><td>").append(escapeHtml(name))
		    .append("<td>").append(escapeHtml(request.getHeader(name)));
	    }
	    page.append("</table>\n");

	    page.append("<h1>Request Attributes:</h1><table>\n");
	    e = request.getAttributeNames();
	    while (e.hasMoreElements()) {
		String name = (String)e.nextElement();
		// String.valueOf turns a null attribute into "null" and any other object into its
		// toString(), so attributes that are not strings can still be shown.
		page.append("\n<tr><td>").append(escapeHtml(name)).append("<td>")
		    .append(escapeHtml(String.valueOf(request.getAttribute(name))));
	    }
	    page.append("</table>\n");
	}

	private void printForm(StringBuffer page,
			       HttpServletRequest request ) {

	    page.append("<h1>Form Values:</h1>")
		.append("<table>\n");

	    Enumeration e = request.getParameterNames();
	    while (e.hasMoreElements()) {
		String name = (String) e.nextElement();
		page.append("\n<tr><td>").append(escapeHtml(name)).append("</td><td>");
		// All values of a repeated parameter share one cell, each followed by a space. For
		// example, a query of a=1&a=2 shows "1 2 ".
		String[] values = request.getParameterValues(name);
		for (int i = 0; i < values.length; i++)
		    page.append(escapeHtml(values[i])).append(' ');
		page.append("</td></tr>");
	    }
	    page.append("</table>\n");
	}

	private void printSession(StringBuffer page,
				  HttpServletRequest request ) {

	    // Passing false means that viewing this page never creates a session. When there is none,
	    // the section is just a heading.
	    HttpSession session = request.getSession(false);

	    if (session == null) {
		page.append("<h1>No Session</h1>\n");
		return;
	    }

	    page.append( "<h1>Session Information:</h1><table>\n")
		.append( "<tr><td>Id<td>" )
		.append( session.getId() )
		.append( "<tr><td>isNew<td>" )
		.append( session.isNew() )
		.append( "</table>\n" )
		.append( "<h1>Session Variables:</h1><table>\n" );

	    // Lists each name bound in the session together with the string form of its value.
	    String names[] = session.getValueNames();
	    for (int i = 0; i < names.length; i++) {
		String name = names[i];
		page.append( "\n<tr><td>" ).append( escapeHtml(name) ).append( "<td>" )
		    .append( escapeHtml(String.valueOf(session.getValue(name))) );
	    }
	    page.append( "</table>\n" );
	}

	private void printApplication(StringBuffer page,
				      HttpServletRequest req) {
	    ServletContext application = this.getServletContext();
	    page.append("<h1>Application Information:</h1><table>")
		.append( "\n<tr><td>Major Version<td>" )
		.append( application.getMajorVersion())
		.append( "\n<tr><td>Minor Version<td>" )
		.append( application.getMinorVersion())
		.append( "\n<tr><td>Server Info<td>" )
		.append( application.getServerInfo())
		.append( "\n<tr><td>Real Path (of pathinfo)<td>" );

	    // getRealPath is only asked for when the request has path info; otherwise the cell reads
	    // N/A.
	    if (req.getPathInfo() != null)
		page.append( escapeHtml(application.getRealPath(req.getPathInfo())) );
	    else
		page.append("N/A");

	    page.append( "\n<tr><td>Mime-type (of pathinfo)<td>" )
		.append( escapeHtml(application.getMimeType(req.getPathInfo())) )
		.append( "</table>" )
		.append( "\n<h1>Application Variables:</h1><table>");

	    // Context attributes are shown the same way as request attributes, with their toString()
	    // or "null".
	    Enumeration e = application.getAttributeNames();
	    while (e.hasMoreElements()) {
		String name = (String) e.nextElement();
		page.append( "\n<tr><td>" ).append( escapeHtml(name) ).append("<td>" )
		    .append( escapeHtml(String.valueOf(application.getAttribute(name))) );
	    }
	    page.append( "</table>\n" );
	}

	private void printPostData(StringBuffer page,
			   HttpServletRequest request ) throws IOException {
	    // Reads the body as text in the platform default charset. readLine drops each line ending
	    // and a "\n" is appended in its place, so "\r\n" bodies come out with plain newlines.
	    BufferedReader r = new BufferedReader(new InputStreamReader(request.getInputStream()));
	    String s;

	    page.append("<h1>Post stream:</h1><hr><pre>\n");

	    while ((s = r.readLine()) != null)
		page.append(escapeHtml(s)).append("\n");

	    page.append("</pre></hr>\n");
	}

	/**
	 * Only '<' and '&' are replaced, which keeps text from opening tags or entities. For example,
	 * "a<b&c" becomes "a&lt;b&amp;c". Null passes through as null.
	 */
	private String escapeHtml(String s) {
	    if (s == null)
		return null;
	    StringBuffer cb = new StringBuffer();
	    for (int i = 0; i < s.length(); i++) {
		char ch = s.charAt(i);
		if (ch == '<')
		    cb.append("&lt;");
		else if (ch == '&')
		    cb.append("&amp;");
		else
		    cb.append(ch);
	    }
	    return cb.toString();
	}

	/**
	 * Builds the same page as doGet, but the heading shows the full URL rebuilt by
	 * HttpUtils.getRequestURL (scheme, host, port and path) instead of only the URI.
	 */
	public void doPost (HttpServletRequest request,
			    HttpServletResponse response)
	    throws ServletException, IOException {

	    StringBuffer page = new StringBuffer();
	    response.setContentType("text/html");
	    PrintWriter pw = response.getWriter();
	    page.append("<html><head>")
		.append("<title>Environment Script</title>")
		.append("</head>\n<body>\n")
		.append("<h1>Requested URL:</h1><pre>")
		.append(escapeHtml(HttpUtils.getRequestURL(request).toString()))
		.append("</pre>");

	    printRequest(page, request);
	    printForm(page, request);
	    printSession(page, request);
	    printApplication(page, request);
	    // The raw body is appended last, after every other section.
	    printPostData(page, request);
	    page.append("</body>").append("</html>");
	    pw.println(page.toString());
	    pw.close();
	}
}
