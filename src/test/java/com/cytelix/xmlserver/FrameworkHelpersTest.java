/*
 * Unit tests of framework helpers: Parameters parsing a path and a query string, DOMWalker
 * replaying a DOM tree as SAX 1 events, XSQLException building an XmlData error document, and
 * message lookup by key.
 */
package com.cytelix.xmlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;

public class FrameworkHelpersTest {

    @Test
    public void parametersFromARequestString() {
        // The part before '?' is the path info, and a repeated name keeps all its values, with
        // getParameter returning the first.
        Parameters pars = new Parameters(null, "/customers?city=Paris&id=1&id=2");
        assertEquals("/customers", pars.getParameter(Parameters.PATH_INFO));
        assertEquals("Paris", pars.getParameter("city"));
        assertEquals("1", pars.getParameter("id"));
        assertEquals(2, pars.getParameterValues("id").length);
        assertNull(pars.getParameter("none"));
        // Without a leading path there is no path info; an empty query gives no parameters, and a
        // name with no '=' has an empty value.
        assertNull(new Parameters(null, "a=1").getParameter(Parameters.PATH_INFO));
        assertNull(new Parameters(null, "/only?").getParameter("a"));
        assertEquals("", new Parameters(null, "mi6&a=1").getParameter("mi6"));
    }

    @Test
    public void domWalkerDeliversElementsTextAndAttributesInOrder() {
        DOMDocumentIF doc = XDBApplication.getXMLFactory().createDocument();
        Element root = doc.createElement("A");
        doc.appendChild(root);
        Element b = doc.createElement("B");
        b.setAttribute("x", "1");
        b.appendChild(doc.createTextNode("t"));
        root.appendChild(b);
        // The comment produces no event, while the CDATA text arrives as characters, just like
        // ordinary text.
        root.appendChild(doc.createComment("skipped"));
        root.appendChild(doc.createCDATASection("c"));
        StringBuilder events = new StringBuilder();
        DOMWalker walker = new DOMWalker();
        walker.setDocumentHandler(new HandlerBase() {
            public void startDocument() { events.append("[");}
            public void endDocument() { events.append("]");}
            public void startElement(String name, AttributeList atts) {
                events.append("<").append(name);
                for (int i = 0; i < atts.getLength(); i++)
                    events.append(" ").append(atts.getName(i)).append("=").append(atts.getValue(i));
                events.append(">");
            }
            public void endElement(String name) { events.append("</").append(name).append(">");}
            public void characters(char[] ch, int start, int len) { events.append(ch, start, len);}
        });
        try {
            walker.walk(doc);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertEquals("[<A><B x=1>t</B>c</A>]", events.toString());
    }

    @Test
    public void exceptionTreeCollectsErrorsAndIsThrownOnlyWhenItHasOne() {
        XSQLException acc = new XSQLException();
        assertEquals(false, acc.needToThrow());
        // setNode with a null parent adds a top-level element and returns it, so further nodes can
        // be hung beneath it; once a node exists, needToThrow turns true.
        Element err = acc.setNode(null, "Error", "failed");
        err.setAttribute("Reason", "why");
        acc.setNode(err, "Data", "SQL");
        assertEquals(true, acc.needToThrow());
        StringWriter out = new StringWriter();
        acc.printExceptionInfo(new PrintWriter(out));
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<XmlData><Error Reason=\"why\">failed<Data>SQL</Data></Error></XmlData>", out.toString());

        XSQLException direct = new XSQLException(null, "broken");
        // The declaration written still says UTF-8 after setEncoding("ISO-8859-1").
        direct.setEncoding("ISO-8859-1");
        out = new StringWriter();
        direct.printExceptionInfo(new PrintWriter(out));
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XmlData><Error>broken</Error></XmlData>", out.toString());
    }

    @Test
    public void messagesFallBackToKeyZero() {
        assertEquals("Storing data in the database failed.", XDBApplication.getMsg("5"));
        // An unknown key such as 999 falls back to the message for key 0.
        assertEquals("The operation failed.", XDBApplication.getMsg("999"));
    }
}
