package com.cytelix.xmlserver;

import javax.servlet.http.HttpServletRequest;

/**
 * Maps a document to an HTML form and posted form fields back to the document.
 */
public interface FormHandlerIF
{
    /** Adds the xml-query-string element and, if traverse is set, each element's XPath attribute. */
    public DOMDocumentIF illustrateDOM(DOMDocumentIF dom, String xmlQueryString, boolean traverse);
    /** Stores the request's fields, named by XPath, in the document. */
    public DOMDocumentIF updateDOM(DOMDocumentIF dom, HttpServletRequest request) throws XSQLException;
}
