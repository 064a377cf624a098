package com.cytelix.xmlserver;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Handles all exceptions caused by XSQL processing; can print out themselves
 * with printExceptionInfo() method to an HttpServletResponse object.
 */
public class XSQLException extends Exception {

    /**
     * Stays null for the no-argument constructor until the first setNode call.
     */
    private DOMDocumentIF tree = null;
    private Element rootNode;
    private boolean needToThrow;
    private String encoding = "UTF-8";
    private String xslt = null;

    // Main XML tag labels
    public static final String ROOT_TAG = "XmlData";
    public static final String ERROR_TAG = "Error";
    public static final String REASON_TAG = "Reason";
    public static final String DATA_TAG = "Data";
    public static final String ID_TAG = "id";

    /**
     * Create "empty" instance
     */
    public XSQLException() {
        // An empty accumulator: there is no tree yet, and it is not thrown until setNode records
        // something.
        needToThrow = false;
    }

    /**
     * Constructor
     * @param e - underlying Java exception, if any
     * @param msg - description of the problem
     */
    public XSQLException(Throwable e, String msg) {
        super(msg);
        // The resulting tree is <XmlData><Error>msg</Error></XmlData>. The cause is only logged,
        // not written to the tree.
        needToThrow = true; // This is a real error
        if (e != null)
            Logger.log(e.getMessage(), e);

        initTree();

        Element errorNode = tree.createElement(ERROR_TAG);
        rootNode.appendChild(errorNode);

        if (msg != null) {
            Text txtNode = tree.createTextNode(msg);
            errorNode.appendChild(txtNode);
        }
    }

    /**
     * Determine if exception needs to be thrown or has just been accumulated
     * using set...() functions
     * @return boolean - true if exception has to be thrown, and false otherwise
     */
    public boolean needToThrow() {
        return needToThrow;
    }

    /**
     * Print tree data to servlet output stream
     * @param res - servlet response object to retrieve stream from
     */
    public void printExceptionInfo(HttpServletResponse res) {
        // Set before getWriter so the content type and charset apply to the body.
        res.setContentType("text/xml; charset=" + (encoding != null ? encoding : "UTF-8"));
        // Print to servlet writer now
        try {
            printExceptionInfo(new PrintWriter(res.getWriter()));
            // Set caching headers
            res.setDateHeader("Expires", -1);
        } catch (IOException ioe) {
            Logger.log("Failed to get response writer", ioe);
        }
    }

    /**
     * Print tree data to generic output stream
     * @param writer - output stream
     */
    public void printExceptionInfo(PrintWriter writer) {
        try {
            // Needs a tree. An empty instance must have had setNode called first.
            tree.print(writer);
        } catch (IOException ioe) {
            Logger.log("XML tree printing failed", ioe);
        }
    }

    /**
     * Add or update a tree node
     * @param parent - parent node under which to attach the new node
     * @param nodeLabel - identifier of the new node
     * @param cdata - node's value
     * @return created DOM tree Element object
     */
    public Element setNode(Element parent, String nodeLabel, String cdata) {

        Element parentNode;

        // The first node goes under the root and the parent argument is ignored. Recording any
        // node makes the exception throwable.
        if (tree == null) {
            // This will be first exception tree setup so this is an error
            initTree();
            parentNode = rootNode;
            needToThrow = true;
        } else
            // So we'll set new node as child of the last parent
            parentNode = (parent == null) ? rootNode : parent;

        Element newNode = tree.createElement(nodeLabel);
        parentNode.appendChild(newNode);

        if (cdata != null) {
            Text txtNode = tree.createTextNode(cdata);
            newNode.appendChild(txtNode);
        }

        return newNode;
    }

    /**
     * @return generated DOM Document object
     */
    public DOMDocumentIF getXmlTree() {
        return tree;
    }

    /**
     * Override default encoding
     * @param encoding - name of the supported output encoding
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Set XSL stylesheet reference
     * @param xslt - relative/absolute URL where the stylesheet can be
     * found on the HTTP network
     */
    public void setXSLT(String xslt) {
        this.xslt = xslt;
    }

    /**
     * Init the DOM tree through the XML factory
     */
    private void initTree() {
        XMLFactoryIF xmlFactory = XDBApplication.getXMLFactory();

        tree = xmlFactory.createDocument();
        tree.setVersion("1.0");
        // Only values set before the tree is created take effect; this applies to setEncoding and
        // setXSLT.
        if (encoding != null)
            tree.setEncoding(encoding);

        // Add XSL style sheet instruction if provided
        if (xslt != null) {
	        ProcessingInstruction pi = tree.createProcessingInstruction(
                            "xml-stylesheet", "type=\"text/xsl\" href=\"" + xslt + "\"");
            // rootNode is still null when setNode creates the tree, so the instruction is appended
            // first. It then comes before the root element added below.
            tree.insertBefore(pi, rootNode);
        }

        rootNode = tree.createElement(ROOT_TAG);
        tree.appendChild(rootNode);
    }
}
