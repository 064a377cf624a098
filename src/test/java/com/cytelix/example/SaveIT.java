/*
 * Integration tests of saving by posting an XML document to the xml servlet. Rows are updated by
 * default, inserted when marked inserted and deleted when marked deleted, and nested SubSet rows
 * are saved too. The tests also check that a failing row is rolled back and that saving needs a
 * login that lasts until logout. They check as well that conditional GETs stay 304 until a save
 * changes a table. Tables are reloaded before each test.
 */
package com.cytelix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Before;
import org.junit.Test;

public class SaveIT extends WebTest {

    @Before
    public void tables() throws Exception {
        loadExample();
    }

    /**
     * Wraps the rows in a customers RowSet, the same shape the xml servlet sends out.
     */
    HttpResponse<String> save(String rows) throws Exception {
        return post("/xml/customers", "text/xml", "<XmlData><RowSet Name=\"customers\">" + rows + "</RowSet></XmlData>");
    }

    @Test
    public void loggedInXmlPostUpdatesInsertsAndDeletes() throws Exception {
        login();
        // Customer 1 is updated, customer 4 carries a new order marked inserted, and customer 3 is
        // marked deleted.
        HttpResponse<String> res = save(
              "<Row><CUSTOMERS PKField=\"ID\"><ID>1</ID><NAME>Anna Lind</NAME><CITY>Lyon</CITY></CUSTOMERS></Row>"
            + "<Row><CUSTOMERS PKField=\"ID\"><ID>4</ID><NAME>Gus Holm</NAME><CITY>Rome</CITY></CUSTOMERS>"
            + "<SubSet Name=\"orders\"><Row><ORDERS PKField=\"ID\" inserted=\"1\"><ID>14</ID><CUSTOMER_ID>4</CUSTOMER_ID>"
            + "<ITEM>Rug</ITEM></ORDERS></Row></SubSet></Row>"
            + "<Row><CUSTOMERS PKField=\"ID\" deleted=\"1\"><ID>3</ID></CUSTOMERS></Row>");
        assertEquals(200, res.statusCode());
        // A successful save answers with an empty body.
        assertEquals("", res.body());
        assertEquals("1|Anna Lind|Lyon\n2|Carl Dahl|Paris\n4|Gus Holm|Rome\n", query("SELECT * FROM CUSTOMERS ORDER BY ID"));
        // QUANTITY was not posted, so it stays NULL.
        assertEquals("14|4|Rug|null\n", query("SELECT * FROM ORDERS WHERE ID=14"));
    }

    @Test
    public void failingStatementReturnsErrorDocumentAndRollsBackTheRow() throws Exception {
        login();
        // the customer's update and the duplicate order share one row, committed or rolled back together
        String body = save("<Row><CUSTOMERS PKField=\"ID\"><ID>1</ID><NAME>Changed</NAME></CUSTOMERS>"
            + "<SubSet Name=\"orders\"><Row><ORDERS PKField=\"ID\" inserted=\"1\"><ID>10</ID><CUSTOMER_ID>1</CUSTOMER_ID>"
            + "<ITEM>Dup</ITEM></ORDERS></Row></SubSet></Row>").body();
        // The error document holds the database message in Reason, a fixed text as its content,
        // and the failing statement in Data.
        assertTrue(body, body.matches("(?s).*<XmlData><Error Reason=\"[^\"]*Duplicate entry '10'[^\"]*\">Storing data in the database failed\\."
            + "<Data>INSERT INTO ORDERS \\(ID,CUSTOMER_ID,ITEM\\) VALUES \\(\\?,\\?,\\?\\)</Data></Error></XmlData>"));
        assertEquals("Anna Berg\n", query("SELECT NAME FROM CUSTOMERS WHERE ID=1"));
        assertEquals("Lamp\n", query("SELECT ITEM FROM ORDERS WHERE ID=10"));

        // an order without its key, and a document that breaks off, roll the row back just the same
        body = save("<Row><CUSTOMERS PKField=\"ID\"><ID>1</ID><NAME>Changed</NAME></CUSTOMERS>"
            + "<SubSet Name=\"orders\"><Row><ORDERS PKField=\"ID\"><ITEM>X</ITEM></ORDERS></Row></SubSet></Row>").body();
        assertTrue(body, body.endsWith("<XmlData><Error>Value for primary key field ID could not be found</Error></XmlData>"));
        body = save("<Row><CUSTOMERS PKField=\"ID\"><ID>1</ID><NAME>Changed</NAME></CUSTOMERS><Bad></Row>").body();
        assertTrue(body, body.contains("<XmlData><Error>The element type \"Bad\" must be terminated"));
        // rolled back, not left open: nothing holds the row
        assertEquals("Anna Berg\n", query("SELECT NAME FROM CUSTOMERS WHERE ID=1 FOR UPDATE NOWAIT"));
    }

    @Test
    public void loginKeepsTheUserUntilLogoutAndAWrongPasswordGoesToTheErrorPage() throws Exception {
        String doc = "<Row><CUSTOMERS PKField=\"ID\"><ID>2</ID><NAME>X</NAME></CUSTOMERS></Row>";
        // No login yet, so the save is refused.
        assertEquals(401, save(doc).statusCode());

        HttpResponse<String> res = postForm("/login", "user", "demo", "password", "wrong");
        // A wrong password redirects to the error page and grants no right to save.
        assertEquals(302, res.statusCode());
        assertEquals(BASE + "/loginerror.html", res.headers().firstValue("Location").get());
        assertEquals(401, save(doc).statusCode());

        // Empty credentials are treated like a wrong password.
        res = postForm("/login", "user", "", "password", "");
        assertEquals(302, res.statusCode());
        assertEquals(BASE + "/loginerror.html", res.headers().firstValue("Location").get());
        assertEquals(401, save(doc).statusCode());

        login();
        assertEquals(200, save(doc).statusCode());
        // Tags are stripped so that only the page's text is compared.
        assertEquals("Logged out", get("/login?logout=1").body().replaceAll("<[^>]*>", ""));
        assertEquals(401, save(doc).statusCode());
        // The save made while logged in is kept after logout.
        assertEquals("X\n", query("SELECT NAME FROM CUSTOMERS WHERE ID=2"));
    }

    @Test
    public void conditionalGetIsNotModifiedUntilASaveChangesATable() throws Exception {
        // The first answer's Last-Modified is sent back as If-Modified-Since, and both servlets
        // answer 304 while no table has changed.
        String lastModified = get("/xml/customers?city=Paris").headers().firstValue("Last-Modified").get();
        assertEquals(304, get("/xml/customers?city=Paris", "If-Modified-Since", lastModified).statusCode());
        assertEquals(304, get("/page/customers?city=Paris", "If-Modified-Since", lastModified).statusCode());

        Thread.sleep(1100);  // HTTP dates count whole seconds
        login();
        // The save changes CUSTOMERS and so moves its modification time past the remembered date;
        // the same If-Modified-Since then gets a full 200 answer.
        save("<Row><CUSTOMERS PKField=\"ID\"><ID>2</ID><NAME>Carl Ek</NAME></CUSTOMERS></Row>");
        HttpResponse<String> res = get("/xml/customers?city=Paris", "If-Modified-Since", lastModified);
        assertEquals(200, res.statusCode());
        assertTrue(res.body().contains("<NAME>Carl Ek</NAME>"));
    }
}
