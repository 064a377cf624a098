/*
 * Integration tests against the running web app for two servlets. The first echoes a request's
 * method, path, headers, parameters, session, application and posted body as an HTML page. The
 * second forwards requests to a remote server. Requests go through WebTest's get, post and
 * postForm helpers. The proxy tests act as the remote end on port 18089, which must be free. They
 * first run a small HTTP server that echoes what arrives. They then use a raw socket that keeps
 * writing, to check that the proxy drops the remote connection once the client has gone.
 */
package com.cytelix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;

import org.junit.Test;

public class EnvProxyIT extends WebTest {

    @Test
    public void environmentPageShowsRequestFormSessionApplicationAndPostedBody() throws Exception {
        HttpResponse<String> res = get("/env/info?color=red", "X-Probe", "probe-value");
        assertEquals(200, res.statusCode());
        String page = res.body();
        assertTrue(page.contains("Request method      <td>GET"));
        assertTrue(page.contains("Path info           <td>/info"));
        assertTrue(page.contains("probe-value"));
        // Each parameter is a table row, and its value is followed by a space.
        assertTrue(page.contains("<tr><td>color</td><td>red </td></tr>"));
        assertTrue(page.contains("<h1>No Session</h1>"));
        assertTrue(page.contains("Application Information:"));
        assertTrue(page.contains("Server Info<td>jetty/"));

        page = post("/env/info?q=1", "text/plain", "first line\n<b>second</b>\n").body();
        assertTrue(page.contains("Request method      <td>POST"));
        assertTrue(page.contains("<tr><td>q</td><td>1 </td></tr>"));
        // The posted body is echoed inside a pre block, with every '<' escaped to &lt; and '>'
        // left as is.
        assertTrue(page.contains("<h1>Post stream:</h1><hr><pre>\nfirst line\n&lt;b>second&lt;/b>\n</pre>"));

        res = postForm("/env/info", "x", "5", "y", "6");
        assertEquals(200, res.statusCode());
        assertTrue(res.body().contains("<tr><td>x</td><td>5 </td></tr>"));
        assertTrue(res.body().contains("<tr><td>y</td><td>6 </td></tr>"));
        // A form post's body is consumed as the parameters x and y, so the post stream section is
        // empty.
        assertTrue(res.body().contains("<h1>Post stream:</h1><hr><pre>\n</pre>"));
    }

    @Test
    public void proxyForwardsGetAndPostAndPassesBackStatusHeadersAndBody() throws Exception {
        // redirectURL in web.xml points at this port
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18089), 0);
        // Echoes the method, the URI with its query, and the body, so the assertions see exactly
        // what the proxy forwarded; status 201 and X-Remote show that status and headers come
        // back.
        server.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(in)).getBytes();
            ex.getResponseHeaders().add("X-Remote", "yes");
            ex.sendResponseHeaders(201, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            HttpResponse<String> res = get("/proxy/item?id=7");
            assertEquals(201, res.statusCode());
            assertEquals("yes", res.headers().firstValue("X-Remote").orElse(null));
            // A GET has an empty body, so the echo ends in a space.
            assertEquals("GET /proxy/item?id=7 ", res.body());

            res = post("/proxy/item", "text/plain", "posted body");
            assertEquals(201, res.statusCode());
            assertEquals("POST /proxy/item posted body", res.body());
        } finally {
            server.stop(0);
        }
    }

    @Test(timeout = 20000)
    public void proxyClosesTheRemoteConnectionWhenTheClientGoesAway() throws Exception {
        try (ServerSocket remote = new ServerSocket()) {
            remote.setReuseAddress(true);
            remote.bind(new InetSocketAddress("localhost", 18089));
            // Raw socket to the web app's port, taken from BASE by dropping everything up to the
            // last colon, so the test decides when the client disappears.
            try (Socket browser = new Socket("localhost", Integer.parseInt(BASE.replaceAll(".*:", "")))) {
                browser.getOutputStream().write("GET /proxy/big HTTP/1.0\r\n\r\n".getBytes());
                Socket proxied = remote.accept();
                OutputStream out = proxied.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                out.write(new byte[65536]);
                // Waits until part of the response has reached the client, so the proxy is
                // mid-transfer when the client leaves.
                browser.getInputStream().read(new byte[100]);
                // Linger on with a zero timeout makes close reset the connection instead of
                // closing it gracefully.
                browser.setSoLinger(true, 0);
                browser.close();
                // the remote end sends on until the proxy closes the connection
                try {
                    // The loop ends only through an IOException; if the proxy never closes its
                    // remote side, the 20-second timeout fails the test.
                    for (;;) out.write(new byte[8192]);
                } catch (IOException closedByTheProxy) {
                }
                proxied.close();
            }
        }
    }
}
