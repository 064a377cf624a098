/*
 * Integration tests of saving through the HTML form. They post XPath-named fields back to the page
 * servlet, together with the query the data came from and an update mode, and then read the tables
 * to check the effect. Tables are reloaded before each test, since every test writes or tries to.
 */
package com.cytelix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Before;
import org.junit.Test;

public class FormIT extends WebTest {

    /**
     * XPath prefix of a customer column; a column name completes it into a form field name.
     */
    static final String FIELD = "/XmlData/RowSet[@Name='customers']/Row/CUSTOMERS/";

    @Before
    public void tables() throws Exception {
        loadExample();
    }

    /**
     * Builds the form pairs: the query string and mode first, then one field per value, with
     * column names cycling through ID, NAME and CITY so that every three values form one customer
     * row; six values, for example, fill a 16-element array describing two rows.
     */
    HttpResponse<String> submit(String mode, String... idNameCity) throws Exception {
        String[] pairs = new String[4 + idNameCity.length * 2];
        pairs[0] = "xml-query-string"; pairs[1] = "/customers?city=Paris";
        pairs[2] = "dom-update-mode"; pairs[3] = mode;
        String[] names = {"ID", "NAME", "CITY"};
        for (int i = 0; i < idNameCity.length; i++) {
            pairs[4 + 2 * i] = FIELD + names[i % 3];
            pairs[5 + 2 * i] = idNameCity[i];
        }
        return postForm("/page/customers", pairs);
    }

    @Test
    public void formPostWithoutLoginGets401AndMessage1() throws Exception {
        // No login has been made, so the save is refused with 401 and customer 1 keeps its name.
        HttpResponse<String> res = submit("", "1", "Nobody", "Paris", "2", "Carl Dahl", "Paris");
        assertEquals(401, res.statusCode());
        assertTrue(res.body().contains("<B>Not authorised to store data: null</B>"));
        assertEquals("Anna Berg\n", query("SELECT NAME FROM CUSTOMERS WHERE ID=1"));
    }

    @Test
    public void formPostChangesTheRowsShownAndInsertsAndDeletesByMode() throws Exception {
        login();
        // With an empty mode, the posted rows update the existing customers.
        assertEquals(200, submit("", "1", "Anna Lind", "Paris", "2", "Carl Dahl", "Paris").statusCode());
        assertEquals("1|Anna Lind|Paris\n2|Carl Dahl|Paris\n", query("SELECT * FROM CUSTOMERS WHERE CITY='Paris' ORDER BY ID"));
        assertTrue(get("/page/customers?city=Paris").body().contains("value=\"Anna Lind\""));
        // the orders were not posted, so they stay as they are
        assertEquals("4\n", query("SELECT COUNT(*) FROM ORDERS"));

        // Mode A adds the posted customer 5 to the Paris rows.
        assertEquals(200, submit("A", "5", "Ida Juhl", "Paris").statusCode());
        assertEquals("1|2|5\n", query("SELECT GROUP_CONCAT(ID ORDER BY ID SEPARATOR '|') FROM CUSTOMERS WHERE CITY='Paris'"));

        // Mode D removes customer 2, which is given only by its ID.
        assertEquals(200, submit("D", "2").statusCode());
        assertEquals("1|5\n", query("SELECT GROUP_CONCAT(ID ORDER BY ID SEPARATOR '|') FROM CUSTOMERS WHERE CITY='Paris'"));
    }
}
