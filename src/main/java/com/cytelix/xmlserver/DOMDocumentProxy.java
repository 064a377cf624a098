/*
 * Node methods that return nodes, such as getDocumentElement, getFirstChild or importNode, hand
 * back the wrapped document's own objects. A caller walking the tree from such a node therefore
 * reaches the wrapped Document and not this proxy.
 */
package com.cytelix.xmlserver;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * A Document that delegates every call to the Document it wraps. Subclasses add
 * what DOMDocumentIF needs; getSource gives the wrapped Document back, e.g. for
 * an XSLT engine that needs its own implementation.
 */
public abstract class DOMDocumentProxy implements Document
{
    /**
     * Protected so subclasses can call implementation-specific methods on it. Every delegating
     * method reads it at call time, so reassigning it in a subclass redirects all later calls.
     */
    protected Document doc;

    /**
     * The reference is stored as given without a null check, so a null doc makes each delegated
     * call throw NullPointerException.
     */
    protected DOMDocumentProxy(Document doc) { this.doc = doc;}

    /**
     * Returned as Object so callers cast it to the type their engine expects; it is the same
     * instance passed to the constructor.
     */
    public Object getSource() { return doc;}

    public DocumentType getDoctype() { return doc.getDoctype();}
    public DOMImplementation getImplementation() { return doc.getImplementation();}
    /**
     * The root element belongs to the wrapped document, so its getOwnerDocument returns that
     * document and not this proxy.
     */
    public Element getDocumentElement() { return doc.getDocumentElement();}
    /**
     * Nodes created here are owned by the wrapped document. They can still be inserted through
     * this proxy because the tree methods below are forwarded too.
     */
    public Element createElement(String a) { return doc.createElement(a);}
    public DocumentFragment createDocumentFragment() { return doc.createDocumentFragment();}
    public Text createTextNode(String a) { return doc.createTextNode(a);}
    public Comment createComment(String a) { return doc.createComment(a);}
    public CDATASection createCDATASection(String a) { return doc.createCDATASection(a);}
    public ProcessingInstruction createProcessingInstruction(String a, String b) { return doc.createProcessingInstruction(a, b);}
    public Attr createAttribute(String a) { return doc.createAttribute(a);}
    public EntityReference createEntityReference(String a) { return doc.createEntityReference(a);}
    public NodeList getElementsByTagName(String a) { return doc.getElementsByTagName(a);}
    /**
     * Imported and adopted nodes become nodes of the wrapped document.
     */
    public Node importNode(Node a, boolean b) { return doc.importNode(a, b);}
    public Element createElementNS(String a, String b) { return doc.createElementNS(a, b);}
    public Attr createAttributeNS(String a, String b) { return doc.createAttributeNS(a, b);}
    public NodeList getElementsByTagNameNS(String a, String b) { return doc.getElementsByTagNameNS(a, b);}
    public Element getElementById(String a) { return doc.getElementById(a);}
    public String getInputEncoding() { return doc.getInputEncoding();}
    public String getXmlEncoding() { return doc.getXmlEncoding();}
    public boolean getXmlStandalone() { return doc.getXmlStandalone();}
    /**
     * Setters change the wrapped document's own properties; the proxy keeps no copy of them.
     */
    public void setXmlStandalone(boolean a) { doc.setXmlStandalone(a);}
    public String getXmlVersion() { return doc.getXmlVersion();}
    public void setXmlVersion(String a) { doc.setXmlVersion(a);}
    public boolean getStrictErrorChecking() { return doc.getStrictErrorChecking();}
    public void setStrictErrorChecking(boolean a) { doc.setStrictErrorChecking(a);}
    public String getDocumentURI() { return doc.getDocumentURI();}
    public void setDocumentURI(String a) { doc.setDocumentURI(a);}
    public Node adoptNode(Node a) { return doc.adoptNode(a);}
    public DOMConfiguration getDomConfig() { return doc.getDomConfig();}
    public void normalizeDocument() { doc.normalizeDocument();}
    public Node renameNode(Node a, String b, String c) { return doc.renameNode(a, b, c);}
    public String getNodeName() { return doc.getNodeName();}
    public String getNodeValue() { return doc.getNodeValue();}
    public void setNodeValue(String a) { doc.setNodeValue(a);}
    public short getNodeType() { return doc.getNodeType();}
    public Node getParentNode() { return doc.getParentNode();}
    public NodeList getChildNodes() { return doc.getChildNodes();}
    public Node getFirstChild() { return doc.getFirstChild();}
    public Node getLastChild() { return doc.getLastChild();}
    public Node getPreviousSibling() { return doc.getPreviousSibling();}
    public Node getNextSibling() { return doc.getNextSibling();}
    public NamedNodeMap getAttributes() { return doc.getAttributes();}
    /**
     * Returns what the wrapped Document reports, which under the DOM rules is null for a Document
     * node.
     */
    public Document getOwnerDocument() { return doc.getOwnerDocument();}
    public Node insertBefore(Node a, Node b) { return doc.insertBefore(a, b);}
    public Node replaceChild(Node a, Node b) { return doc.replaceChild(a, b);}
    public Node removeChild(Node a) { return doc.removeChild(a);}
    /**
     * Tree changes are made on the wrapped document, so they are also visible through the object
     * getSource returns.
     */
    public Node appendChild(Node a) { return doc.appendChild(a);}
    public boolean hasChildNodes() { return doc.hasChildNodes();}
    /**
     * The clone is made by the wrapped document and is not wrapped again, so the copy lacks
     * whatever a subclass adds.
     */
    public Node cloneNode(boolean a) { return doc.cloneNode(a);}
    public void normalize() { doc.normalize();}
    public boolean isSupported(String a, String b) { return doc.isSupported(a, b);}
    public String getNamespaceURI() { return doc.getNamespaceURI();}
    public String getPrefix() { return doc.getPrefix();}
    public void setPrefix(String a) { doc.setPrefix(a);}
    public String getLocalName() { return doc.getLocalName();}
    public boolean hasAttributes() { return doc.hasAttributes();}
    public String getBaseURI() { return doc.getBaseURI();}
    public short compareDocumentPosition(Node a) { return doc.compareDocumentPosition(a);}
    public String getTextContent() { return doc.getTextContent();}
    public void setTextContent(String a) { doc.setTextContent(a);}
    public boolean isSameNode(Node a) { return doc.isSameNode(a);}
    public String lookupPrefix(String a) { return doc.lookupPrefix(a);}
    public boolean isDefaultNamespace(String a) { return doc.isDefaultNamespace(a);}
    public String lookupNamespaceURI(String a) { return doc.lookupNamespaceURI(a);}
    public boolean isEqualNode(Node a) { return doc.isEqualNode(a);}
    public Object getFeature(String a, String b) { return doc.getFeature(a, b);}
    /**
     * User data is attached to the wrapped document, so code holding getSource's object sees it
     * too.
     */
    public Object setUserData(String a, Object b, UserDataHandler c) { return doc.setUserData(a, b, c);}
    public Object getUserData(String a) { return doc.getUserData(a);}
}
