/*
 * Base class for the integration tests. It sends HTTP requests to the running app on jetty.port,
 * 8080 by default, and resets and reads the MariaDB test database directly over JDBC as root. Each
 * instance has its own client with its own cookie store, so a login() lasts only for that instance
 * until logout. Redirects are not followed, so tests can check 302 and Location themselves.
 * Subclasses call loadExample, send requests, and then use query to inspect the tables.
 */
package com.cytelix.example;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/** Requests to the web app started by jetty:start, and the example tables reloaded from example.sql. */
public abstract class WebTest {
    static final String BASE = "http://localhost:" + System.getProperty("jetty.port", "8080");
    static final String DB = "jdbc:mariadb://localhost:3306/test";

    HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();

    static void loadExample() throws Exception {
        String sql = new String(Files.readAllBytes(Paths.get("src/main/sql/example.sql")), StandardCharsets.UTF_8);
        try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement st = c.createStatement()) {
            st.execute("SET lock_wait_timeout=10");  // a transaction left open fails the test, not hangs it
            // Whole-line -- comments are removed and the script is split on semicolons, so it must
            // use a semicolon only to end a statement; empty pieces, such as the one after the
            // final semicolon, are skipped.
            for (String s : sql.replaceAll("(?m)^--.*$", "").split(";"))
                if (!s.trim().isEmpty()) st.execute(s);
        }
    }

    /**
     * Renders the result as one line per row, with columns joined by '|' and SQL NULL printed as
     * null; the row (14, 4, 'Rug', NULL) becomes "14|4|Rug|null".
     */
    static String query(String sql) throws Exception {
        StringBuilder b = new StringBuilder();
        try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    b.append(i > 1 ? "|" : "").append(rs.getString(i));
                b.append('\n');
            }
        }
        return b.toString();
    }

    HttpResponse<String> send(HttpRequest.Builder req) throws Exception {
        return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BASE + path));
        // Headers come as name, value pairs; the builder rejects an odd count with
        // IllegalArgumentException.
        if (headers.length > 0) b.headers(headers);
        return send(b);
    }

    HttpResponse<String> post(String path, String contentType, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /** Form post of name, value pairs. */
    HttpResponse<String> postForm(String path, String... pairs) throws Exception {
        StringBuilder b = new StringBuilder();
        // Names and values are URL-encoded, so a space becomes '+', and pairs are joined with '&';
        // an odd count runs past the array's end.
        for (int i = 0; i < pairs.length; i += 2)
            b.append(i > 0 ? "&" : "").append(URLEncoder.encode(pairs[i], "UTF-8"))
             .append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        return post(path, "application/x-www-form-urlencoded", b.toString());
    }

    /**
     * The response is ignored, so a failed login shows only as later 401 answers.
     */
    void login() throws Exception {
        postForm("/login", "user", "demo", "password", "demo");
    }
}
