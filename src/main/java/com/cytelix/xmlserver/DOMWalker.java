package com.cytelix.xmlserver;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * Provide a single convenient place to process
 * out "events" in a DOM tree.
 */
public class DOMWalker
{

    /** The document handler receiving the events. */
    private DocumentHandler handler =  null;

    public DOMWalker() { }

    /** Set the document handler. */
    public void setDocumentHandler(DocumentHandler docHandler){handler = docHandler;}

    /**
     * Delivers the document to the document handler.
     * Call this after <code>setDocumentHandler</code>.
     * If no handler has been registered, this is a no-op.
     * @param xmlDoc Document to be delivered to the document handler.
     * @exception   DOMException Thrown by DOM reader.
     * @exception   SAXException Thrown by the document handler.
     */
    public void walk(Document xmlDoc) throws DOMException, SAXException
    {
	// Without a handler, no events are sent at all, not even startDocument.
	if (handler == null) return;
	handler.startDocument();
	// Only the document element is walked, so comments and processing instructions outside it are
	// not delivered.
	Element root = xmlDoc.getDocumentElement();
	traverseChildren(root);
	handler.endDocument();
    }

    /**
     * Traverse DOM tree from root to leaf.
     * @exception   DOMException Thrown by DOM reader.
     * @exception   SAXException Thrown by the document handler.
     */
    private void traverseChildren(Element elem) throws DOMException, SAXException
    {
	// A new list is built for each element. Every attribute is reported with type "CDATA" because
	// DOM attribute types are not consulted.
	AttributeListImpl attrList = new AttributeListImpl();
	NamedNodeMap attrs = elem.getAttributes();
	if (attrs != null)
	    for (int i = 0; i < attrs.getLength(); i++)
	    {
		Attr attr = (Attr)attrs.item(i);
		attrList.addAttribute(attr.getName(), "CDATA", attr.getValue());
	    }
	handler.startElement(elem.getTagName(), attrList);

	if (elem.hasChildNodes())
	{
	    NodeList children = elem.getChildNodes();
	    for (int i = 0; i < children.getLength(); i++)
	    {
		Node child = children.item(i);
		int nodeType = child.getNodeType();
		// Comments, entity references and any other node types are skipped without an event.
		switch(nodeType)
		{
		    case Node.ELEMENT_NODE:
			Element childElem = (Element)child;
			// Recursion depth equals the element nesting depth of the document.
			traverseChildren(childElem);
			break;
		    case Node.TEXT_NODE:
		    case Node.CDATA_SECTION_NODE:
			String nodeData = ((Text)child).getData();
			if (nodeData != null)
			{
			    int dataLen = nodeData.length();
			    // The text is copied because the SAX characters callback takes a char range rather
			    // than a String.
			    char [] buf = new char [dataLen];
			    nodeData.getChars(0, dataLen, buf, 0);
			    handler.characters(buf, 0, dataLen);
			}
			break;
		    case Node.PROCESSING_INSTRUCTION_NODE:
			ProcessingInstruction pi = (ProcessingInstruction)child;
			handler.processingInstruction(pi.getTarget(), pi.getData());
			break;
		}
	    }
	}
	handler.endElement(elem.getTagName());
    }
}
