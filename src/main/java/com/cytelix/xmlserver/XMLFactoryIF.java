package com.cytelix.xmlserver;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.xml.sax.Parser;

/**
 * Module that creates documents and parsers and applies stylesheets.
 */
public interface XMLFactoryIF
{
    public DOMDocumentIF createDocument();
    public Parser createSAXParser();
    /** Parser with validation: 1 validates against the DTD, 2 only where a DTD is given. */
    public Parser createSAXParser(int validationMode);
    public DOMDocumentIF parseDOM(String xmlURI) throws XSQLException;
    /** Transforms the document with the stylesheet at xsltURL and writes the result to res. */
    public void xsltTransform(String xsltURL, Document xml, String encoding, HttpServletRequest req, HttpServletResponse res)
        throws XSQLException;
}
