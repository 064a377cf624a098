/*
 * Integration tests of reading data. They cover the xml servlet's output for a query with nested
 * subsets and a joined query, and the page servlet's transformation of that output into an HTML
 * form. They also cover error output for a missing parameter and isolation between concurrent
 * requests. Exact expected documents pin down element order, the PKField attribute and the XML
 * declaration.
 */
package com.cytelix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

public class FetchIT extends WebTest {

    @BeforeClass
    public static void tables() throws Exception {
        // Loaded once per class rather than before each test, which holds only because no test
        // here changes the tables.
        loadExample();
    }

    @Test
    public void xmlServletReturnsRowsWithSubSetsForTheParameter() throws Exception {
        HttpResponse<String> res = get("/xml/customers?city=Paris");
        assertEquals(200, res.statusCode());
        assertTrue(res.headers().firstValue("Content-Type").get().startsWith("text/xml"));
        // Each customer Row holds its own columns, with PKField naming the key, and then a SubSet
        // of its orders matched on CUSTOMER_ID; the stylesheet instruction points at the
        // transformation for the page.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<?xml-stylesheet type=\"text/xsl\" href=\"/xsl/customers.xsl\"?><XmlData><RowSet Name=\"customers\">"
            + "<Row><CUSTOMERS PKField=\"ID\"><ID>1</ID><NAME>Anna Berg</NAME><CITY>Paris</CITY></CUSTOMERS>"
            + "<SubSet Name=\"orders\">"
            + "<Row><ORDERS PKField=\"ID\"><ID>10</ID><CUSTOMER_ID>1</CUSTOMER_ID><ITEM>Lamp</ITEM><QUANTITY>2</QUANTITY></ORDERS></Row>"
            + "<Row><ORDERS PKField=\"ID\"><ID>11</ID><CUSTOMER_ID>1</CUSTOMER_ID><ITEM>Desk</ITEM><QUANTITY>1</QUANTITY></ORDERS></Row>"
            + "</SubSet></Row>"
            + "<Row><CUSTOMERS PKField=\"ID\"><ID>2</ID><NAME>Carl Dahl</NAME><CITY>Paris</CITY></CUSTOMERS>"
            + "<SubSet Name=\"orders\">"
            + "<Row><ORDERS PKField=\"ID\"><ID>12</ID><CUSTOMER_ID>2</CUSTOMER_ID><ITEM>Chair</ITEM><QUANTITY>4</QUANTITY></ORDERS></Row>"
            + "</SubSet></Row></RowSet></XmlData>", res.body());
    }

    @Test
    public void joinedTablesWithAliasExpressionAndLimitAreNamedByTheirTables() throws Exception {
        // orders.xml: outer join with aliases O and C, UPPER(C.CITY), quantity >= min, at most 3 rows
        String body = get("/xml/orders?min=1").body();
        assertTrue(body.contains("<Row><ORDERS PKField=\"ID\"><ID>10</ID><ITEM>Lamp</ITEM><QUANTITY>2</QUANTITY></ORDERS>"
            + "<CUSTOMERS><NAME>Anna Berg</NAME><CITY>PARIS</CITY></CUSTOMERS></Row>"));
        // Splitting on "<Row>" gives one more piece than there are rows, so 3 rows leave 4 pieces.
        assertEquals(3, body.split("<Row>").length - 1);
        // The Oslo customer's Shelf order has quantity 1, which meets min=1, so only the row limit
        // can leave it out.
        assertTrue(!body.contains("Shelf"));
    }

    @Test
    public void missingParameterGivesTheFrameworkError() throws Exception {
        // The same missing parameter shows up in two forms: an XmlData Error document from the xml
        // servlet, and a 500 HTML page from the page servlet.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<XmlData><Error>Value for parameter 'city' not given</Error></XmlData>", get("/xml/customers").body());
        HttpResponse<String> page = get("/page/customers");
        assertEquals(500, page.statusCode());
        // deployment mode: the message without the stack trace
        assertEquals("<HTML><BODY><H1>Error</H1><B>Value for parameter 'city' not given</B><BR><BR>", page.body());
    }

    @Test
    public void xhtmlServletTransformsToAFormNamedByXPath() throws Exception {
        HttpResponse<String> res = get("/page/customers?city=Oslo");
        assertEquals(200, res.statusCode());
        assertEquals("no-cache", res.headers().firstValue("Cache-Control").orElse(null));
        String page = res.body();
        // The hidden field carries the query the page was built from, which a form post sends back
        // so the data can be found again.
        assertTrue(page.contains("<input value=\"/customers?city=Oslo\" name=\"xml-query-string\" type=\"hidden\">"));
        // Each text field is named by the XPath of the value it shows, so a posted form can write
        // the value back into the matching element.
        assertTrue(page.contains("<input value=\"Eva Frost\" name=\"/XmlData/RowSet[@Name='customers']/Row/CUSTOMERS/NAME\" type=\"text\">"));
        assertTrue(page.contains("<li>Shelf (1)</li>"));

        // The mi6 parameter, given without a value, makes the page servlet return the
        // untransformed XML instead of HTML.
        String raw = get("/page/customers?city=Oslo&mi6").body();
        assertTrue(raw.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XmlData><RowSet Name=\"customers\"><Row>"
            + "<CUSTOMERS PKField=\"ID\"><ID>3</ID><NAME>Eva Frost</NAME>"));
    }

    @Test
    public void concurrentRequestsKeepTheirOwnParametersModeAndStylesheet() throws Exception {
        String[] paths = {"/page/customers?city=Paris", "/page/customers?city=Oslo", "/page/customers?city=Oslo&mi6"};
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<String>> results = new ArrayList<>();
            // 48 requests cycle through three paths on 8 threads, so each path runs 16 times,
            // interleaved with the others; any parameter, output mode or stylesheet shared between
            // requests would show up as another city's name or the wrong content type.
            for (int i = 0; i < 48; i++) {
                String path = paths[i % 3];
                results.add(pool.submit(() -> {
                    HttpResponse<String> res = get(path);
                    return res.headers().firstValue("Content-Type").get() + " " + res.body();
                }));
            }
            for (int i = 0; i < results.size(); i++) {
                String res = results.get(i).get();
                // Result i came from path i % 3, so the index picks what to expect.
                if (i % 3 == 0)
                    assertTrue(res, res.startsWith("text/html") && res.contains("value=\"Carl Dahl\"") && !res.contains("Eva"));
                else if (i % 3 == 1)
                    assertTrue(res, res.startsWith("text/html") && res.contains("value=\"Eva Frost\"") && !res.contains("Anna"));
                else
                    assertTrue(res, res.startsWith("text/xml") && res.contains("<NAME>Eva Frost</NAME>") && !res.contains("Anna"));
            }
        } finally {
            pool.shutdown();
        }
    }
}
