/*
 * Checks how XRSForm prepares a DOM document for an HTML form and folds posted form fields back
 * into it. One helper builds a small XmlData document, another builds a proxy request whose
 * parameters come from a map, and a third prints a document without its XML declaration.
 * illustrateDOM is checked for XPath attributes and the appended query string. updateDOM is
 * checked for replaced values, removed and created rows, cleaned subtrees, and the state that
 * dom-update-mode sets.
 */
package com.cytelix.xmlserver.xrs;

import static org.junit.Assert.assertEquals;

import com.cytelix.xmlserver.DOMDocumentIF;
import com.cytelix.xmlserver.XDBApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.w3c.dom.Element;

public class XRSFormTest {

    /**
     * The XPath of the NAME field in every row, used as the form parameter name that posts NAME
     * values.
     */
    static final String NAME = "/XmlData/RowSet[@Name='c']/Row/T/NAME";

    /** <XmlData><RowSet Name="c"> with a Row per name: <T><ID>i</ID><NAME>name</NAME></T> and an empty SubSet */
    static DOMDocumentIF document(String... names) {
        DOMDocumentIF doc = XDBApplication.getXMLFactory().createDocument();
        Element root = doc.createElement("XmlData");
        doc.appendChild(root);
        Element rowSet = doc.createElement("RowSet");
        rowSet.setAttribute("Name", "c");
        root.appendChild(rowSet);
        // IDs count up from 1 in the order the names are given.
        for (int i = 0; i < names.length; i++) {
            Element row = doc.createElement("Row");
            Element t = doc.createElement("T");
            Element id = doc.createElement("ID");
            id.appendChild(doc.createTextNode("" + (i + 1)));
            Element name = doc.createElement("NAME");
            name.appendChild(doc.createTextNode(names[i]));
            t.appendChild(id);
            t.appendChild(name);
            row.appendChild(t);
            // Each row ends with an empty SubSet, so the updates can show what happens to subtrees
            // that nothing posts to.
            row.appendChild(doc.createElement("SubSet"));
            rowSet.appendChild(row);
        }
        return doc;
    }

    static HttpServletRequest request(Map<String, String[]> params) {
        // Only the three parameter methods are answered from the map; getParameter gives the first
        // value, and every other request method returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(XRSFormTest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class}, (proxy, m, args) -> {
                switch (m.getName()) {
                    case "getParameter": return params.containsKey(args[0]) ? params.get(args[0])[0] : null;
                    case "getParameterValues": return params.get(args[0]);
                    case "getParameterNames": return Collections.enumeration(params.keySet());
                    default: return null;
                }
            });
    }

    static String print(DOMDocumentIF doc) throws Exception {
        StringWriter out = new StringWriter();
        doc.print(new PrintWriter(out));
        // Drops the leading XML declaration line so the expected strings can start at the root
        // element.
        return out.toString().replaceFirst("^<\\?xml[^>]*>\n", "");
    }

    @Test
    public void illustrateAddsXPathAttributesAndTheQueryString() throws Exception {
        // With true, every element gets an XPath attribute; Row paths carry no index, so all rows
        // share one path. The query string is appended in CDATA.
        DOMDocumentIF doc = new XRSForm().illustrateDOM(document("a"), "/c?x=1", true);
        assertEquals("<XmlData XPath=\"/XmlData\"><RowSet Name=\"c\" XPath=\"/XmlData/RowSet[@Name='c']\">"
            + "<Row XPath=\"/XmlData/RowSet[@Name='c']/Row\"><T XPath=\"/XmlData/RowSet[@Name='c']/Row/T\">"
            + "<ID XPath=\"/XmlData/RowSet[@Name='c']/Row/T/ID\">1</ID><NAME XPath=\"" + NAME + "\">a</NAME></T>"
            + "<SubSet XPath=\"/XmlData/RowSet[@Name='c']/Row/SubSet\"/></Row></RowSet>"
            + "<xml-query-string><![CDATA[/c?x=1]]></xml-query-string></XmlData>", print(doc));
        // URL_TRANSFER mode: the query string alone
        doc = new XRSForm().illustrateDOM(document(), "/app/c", false);
        // With false, no XPath attributes appear and only the query string is added.
        assertEquals("<XmlData><RowSet Name=\"c\"/><xml-query-string><![CDATA[/app/c]]></xml-query-string></XmlData>",
            print(doc));
    }

    @Test
    public void postedFieldsReplaceValuesAndUnpostedSubtreesAreCleaned() throws Exception {
        DOMDocumentIF orig = document("a", "b", "c");
        // A Row with a U child goes into the first row's SubSet, so the update can show an
        // unposted SubSet losing it.
        Element subRow = orig.createElement("Row");
        subRow.appendChild(orig.createElement("U"));
        orig.selectNodes("/XmlData/RowSet/Row/SubSet").item(0).appendChild(subRow);
        Map<String, String[]> params = new LinkedHashMap<>();
        params.put("xml-query-string", new String[] {"/c"});
        // Values go to the rows in order with surrounding spaces trimmed, so " x " is stored as x
        // in CDATA.
        params.put(NAME, new String[] {" x ", "y"});
        // Every element on a posted path gets marked="1", while ID, which nothing posts, stays
        // unmarked.
        DOMDocumentIF doc = new XRSForm().updateDOM(orig, request(params));
        // the third row goes; the unposted key stays, the unposted SubSet loses its rows
        assertEquals("<XmlData marked=\"1\"><RowSet Name=\"c\" marked=\"1\">"
            + "<Row marked=\"1\"><T marked=\"1\"><ID>1</ID><NAME marked=\"1\"><![CDATA[x]]></NAME></T><SubSet/></Row>"
            + "<Row marked=\"1\"><T marked=\"1\"><ID>2</ID><NAME marked=\"1\"><![CDATA[y]]></NAME></T><SubSet/></Row>"
            + "</RowSet></XmlData>", print(doc));
    }

    @Test
    public void moreValuesThanRowsCreateRowsAndModeSetsTheState() throws Exception {
        Map<String, String[]> params = new LinkedHashMap<>();
        params.put("dom-update-mode", new String[] {"A"});
        params.put(NAME, new String[] {"a", "new"});
        // Mode A marks the RowSet inserted, and the second value appends a row holding only the
        // posted NAME, with no ID, no SubSet and no marked attributes.
        DOMDocumentIF doc = new XRSForm().updateDOM(document("a"), request(params));
        assertEquals("<XmlData><RowSet Name=\"c\" inserted=\"1\">"
            + "<Row><T><ID>1</ID><NAME><![CDATA[a]]></NAME></T><SubSet/></Row>"
            + "<Row><T><NAME><![CDATA[new]]></NAME></T></Row></RowSet></XmlData>", print(doc));

        // Mode D with no posted fields marks the RowSet deleted.
        params.put("dom-update-mode", new String[] {"D"});
        params.remove(NAME);
        doc = new XRSForm().updateDOM(document("a"), request(params));
        assertEquals("1", ((Element) doc.selectNodes("/XmlData/RowSet").item(0)).getAttribute("deleted"));
    }
}
