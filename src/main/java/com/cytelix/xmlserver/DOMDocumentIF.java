package com.cytelix.xmlserver;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * DOM document produced and consumed by the framework.
 */
public interface DOMDocumentIF extends Document
{
    /** Encoding named in the XML declaration when the document is printed. */
    public void setEncoding(String encoding);
    /** Version named in the XML declaration when the document is printed. */
    public void setVersion(String version);
    /** Writes the document as XML text. */
    public void print(PrintWriter writer) throws IOException;
    /** Nodes selected by an XPath expression, or null for an empty document. */
    public NodeList selectNodes(String pattern);
}
