/*
 * Writes HTTP form values back into an XML row-set document, using parameter names that are XPath
 * expressions. illustrateDOM stamps each element with an XPath attribute that holds its own path,
 * built in the same form that updateDOM accepts as parameter names, and appends the query string.
 * For each posted path, processParameter uses createNodes or removeNodes to grow or shrink the
 * matching nodes to the number of values, then stores each trimmed value as CDATA. Both entry
 * methods set the shared xmlDoc field that every helper reads. updateDOM also sets clean, so that
 * updated branches are marked and the element children of unmarked elements are then removed.
 */
package com.cytelix.xmlserver.xrs;

import com.cytelix.util.Util;
import com.cytelix.xmlserver.DOMDocumentIF;
import com.cytelix.xmlserver.FormHandlerIF;
import com.cytelix.xmlserver.GeneralException;
import com.cytelix.xmlserver.Logger;
import com.cytelix.xmlserver.XSQLException;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XRSForm implements FormHandlerIF, XRSTags {


    /**
     * Opening of the name predicate in a path step; createNode takes the value as everything
     * between this text and the last two characters of the step.
     */
    private static final String     NAME_EXPR    = "[@Name='";
    /**
     * Found with indexOf and lastIndexOf, so it also matches the start of a /RowSet step;
     * lastIndexOf lets a later Row step win over RowSet.
     */
    private static final String     BRANCH_TAG   = "/Row";
    private static final String     ROWSET_XPATH = "/XmlData/RowSet";
    private static final String     MARKED_ATTR  = "marked";

    /**
     * Levels passed to splitPos: SET_LEVEL picks the last Row step, and ROW_LEVEL and TABLE_LEVEL
     * pick the first and second slash after it.
     */
    private static final int        SET_LEVEL   = 0;
    private static final int        ROW_LEVEL   = 1;
    private static final int        TABLE_LEVEL = 2;
    private static final int        FIELD_LEVEL = 3;

    private DOMDocumentIF           xmlDoc;
    /**
     * Set only by updateDOM; while true, processParameter marks every updated node's ancestors so
     * that cleanDOM keeps them.
     */
    private boolean                 clean = false;

    class _NodeList implements NodeList {

        private Vector nodes = new Vector();

        /**
         * Copies the nodes at construction, so later DOM insertions or removals do not shift the
         * indexes that processParameter walks.
         */
        _NodeList(NodeList oldNodes) {
            if (oldNodes != null) {
                int len = oldNodes.getLength();
                for (int i = 0; i < len; i++) {
                    nodes.add(oldNodes.item(i));
                }
            }
        }

        Node add(Node node) {
            nodes.add(node);
            return node;
        }

        public int getLength() {
            return nodes.size();
        }

        /**
         * Returns null instead of throwing for an index outside the copied range, as NodeList.item
         * does.
         */
        public Node item(int index) {
            Node node = null;
            try {
                node = (Node)nodes.elementAt(index);
            }
            catch (ArrayIndexOutOfBoundsException e) {}
            return node;
        }

    }


    public DOMDocumentIF illustrateDOM(DOMDocumentIF dom, String xmlQueryString,
                                     boolean traverse) {

        xmlDoc = dom;
        Element root = xmlDoc.getDocumentElement();
        if (traverse) {
            // Starts with an empty prefix, so the document element gets a path of the form "/Tag".
            traverseChildren(root, "");
        }
        Element xmlURLElem = xmlDoc.createElement("xml-query-string");
        // With a null query the xml-query-string element is still appended, but it is left empty.
        if (xmlQueryString != null) {
            CDATASection cdata = xmlDoc.createCDATASection(xmlQueryString);
            xmlURLElem.appendChild(cdata);
        }
        root.appendChild(xmlURLElem);
        return xmlDoc;

    }

    public DOMDocumentIF updateDOM(DOMDocumentIF dom,
                                   HttpServletRequest request) 
    throws XSQLException {
        xmlDoc  = dom;

        String query = request.getParameter("xml-query-string");
        // Cleaning is requested only when the request echoes back an xml-query-string value that
        // Util.nullString does not reject.
        clean         = !Util.nullString(query);

        String mode = request.getParameter("dom-update-mode");

        // Mode "deleted" skips all value writes; "A" and "D" still write values before the row
        // sets are flagged below.
        if (mode == null || !mode.equals("deleted")) {
            Enumeration e = request.getParameterNames();

            while (e.hasMoreElements()) {

                String xPath  = (String)e.nextElement();

                // Only names that begin with a slash are treated as paths; other form fields are
                // ignored.
                if (xPath.charAt(0) != '/') continue;

                String values[] = request.getParameterValues(xPath);

                processParameter(xPath, values);
            }
        }


        // Every /XmlData/RowSet element gets the attribute set to "1", the non-empty value that
        // XRSHandler.setContext checks to switch its generator state.
        if (mode != null) {
            String attrName = null;
            if (mode.equals("A"))
                attrName = "inserted";
            else if (mode.equals("D"))
                attrName = "deleted";

            if (attrName != null) {
                NodeList rowSet  = xmlDoc.selectNodes(ROWSET_XPATH);
                int      numNodes = rowSet != null? rowSet.getLength() : 0;

                for (int i = 0; i < numNodes; i++) 
                    ((Element)rowSet.item(i)).setAttribute(attrName, "1");

            }

        }

        // Runs after all parameters have been processed, so every branch touched by any parameter
        // is already marked.
        if (clean) cleanDOM(xmlDoc.getDocumentElement());

        return xmlDoc;

    }

    private void traverseChildren(Element elem, String xPath) {

        StringBuffer pathBuf = new StringBuffer(xPath);
        pathBuf.append('/').append(elem.getTagName());
        // Example: an XmlData root holding a RowSet with Name "a" holding a Row gives the Row the
        // path "/XmlData/RowSet[@Name='a']/Row".
        String nameAttr = elem.getAttribute(NAME_ATTR);
        if (!Util.nullString(nameAttr)) {
            pathBuf.append(NAME_EXPR).append(nameAttr).append("']");
        }
        String newPath = pathBuf.toString();
        elem.setAttribute("XPath", newPath);

        if (elem.hasChildNodes()) {
            NodeList children = elem.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    traverseChildren((Element)child, newPath);
                }
            }
        }

    }

    /**
     * The i-th value goes to the i-th node that the path matches, after the node count has been
     * made equal to values.length.
     */
    private void processParameter(String xPath, String values[]) throws XSQLException {

        NodeList toUpdate  = xmlDoc.selectNodes(xPath);
        int      numNodes  = toUpdate != null? toUpdate.getLength() : 0;
        int      numValues = values.length;

        // Example: 2 matching nodes and 3 values calls createNodes for one more; 3 nodes and 1
        // value calls removeNodes, which keeps the first node.
        NodeList nodes = numNodes == numValues ? 
                       toUpdate :
                       (numNodes < numValues ? 
                           createNodes(xPath, numValues, toUpdate) : 
                           removeNodes(xPath, numValues, toUpdate)
                       );

        for (int i = 0; i < numValues; i++) {

            Node node    = nodes.item(i);

            if (clean) markSubTree(node);

            if (Logger.enable(5)) {
                Logger.log("Storing a new value '" + values[i] + "' with context " + xPath);
            }

            // The value is trimmed before storing, so leading and trailing whitespace from the
            // form is lost.
            String       newStr  = values[i].trim();
            CDATASection newValue = xmlDoc.createCDATASection(newStr);
            Text         oldValue = null;

            // Only the first text or CDATA child is replaced, and a whitespace-only text node
            // counts as that child; other children are left as they are.
            if (node.hasChildNodes()) {
                NodeList children = node.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    Node child    = children.item(j);
                    int  nodeType = child.getNodeType();
                    if (nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE) {
                        oldValue = (Text)child;
                        break;
                    }
                }
            }

            if (Logger.enable(5)) {
                if (oldValue != null) {
                    Logger.log("Replacing value for node " + node.toString() + " with value " + newValue);
                }
                else {
                    Logger.log("Adding a value " + newValue + " for node " + node.toString());
                }
            }

            if (oldValue == null) {
                node.appendChild(newValue);
            } else {
                node.replaceChild(newValue, oldValue);
            }

        }

    }

    /**
     * Returns the existing nodes followed by numCreate new ones, so indexes line up with values.
     * It first makes sure the parent chain above the last Row step exists, then chooses how deep
     * to start creating from which ancestors already exist in the right count.
     */
    private NodeList createNodes(String xPath, int numValues, NodeList oldNodes) {

        _NodeList nodes = new _NodeList(oldNodes);

        int numCreate = numValues - nodes.getLength();

        if (Logger.enable(5)) {
            Logger.log("Existing " + nodes.getLength() + " nodes for " + numValues
                       + " values. Creating " + numCreate + " new nodes for '" + xPath + "'");
        }

        NodeList testNodes = null;
        Node     parent    = null;

        // Если узел не создавали когда-нибудь ранее, то двигаемся вверх до тех пор, пока не
        // доберемся до существующего, или не попробуем создать вообще все дерево
        // без этого не создать Row и все его дочерние узлы

        int    splitPos = splitPos(xPath, SET_LEVEL);
        // For "/XmlData/RowSet[@Name='a']/Row/Table/Field" this is "/XmlData/RowSet[@Name='a']",
        // the part before the last Row step.
        String fullPath = prefix(xPath, splitPos);

        int pos  = splitPos;
        for (String pref = fullPath; ;) {
            if (pref == null || pref.length() <= 0) {
                parent = createNode(null, fullPath);
                break;
            }
            else {
                testNodes = xmlDoc.selectNodes(pref);
                if (testNodes != null && testNodes.getLength() > 0) {

                    // нашли существующий узел
                    // если это не Row, создаем все от указанной точки до Row включительно

                    parent = testNodes.item(0);
                    splitPos = pos;
                    // If the existing ancestor lies above the RowSet, the steps between it and the
                    // Row step are created here, and splitPos moves to that Row step.
                    int rowPos = xPath.indexOf(BRANCH_TAG, splitPos +1);
                    if (rowPos != -1) {
                        parent = createNode(parent, xPath.substring(splitPos, rowPos));
                        splitPos = rowPos;
                    }
                    break;
                }
                // новый узел раньше не встречался, идем вверх

                else {
                    pos = splitPos(pref,ROW_LEVEL);
                    if (pos == -1) {
                        // When no slash follows the last /Row in the prefix, the walk falls back
                        // to a prefix one character longer than XMLDATA_TAG, the leading slash
                        // plus that tag for paths rooted at it.
                        pos = XMLDATA_TAG.length() +1;
                    }
                    pref = prefix(pref, pos);
                }

            }

        }

        NodeList parents = null;

        pos = splitPos(xPath, ROW_LEVEL);
        NodeList rowNodes = xmlDoc.selectNodes(prefix(xPath, pos));
        int      level;

        // Example: with 3 values, 3 Rows and 1 Table, level becomes TABLE_LEVEL, and "Table/Field"
        // is created under the Rows that lack one; with 3 Tables it would create only "Field"
        // under each Table.
        if (rowNodes != null && rowNodes.getLength() == numValues) {
            splitPos = pos;
            pos = splitPos(xPath, TABLE_LEVEL);
            NodeList tableNodes = xmlDoc.selectNodes(prefix(xPath, pos));
            if (tableNodes != null && tableNodes.getLength() == numValues) {
                splitPos = pos;
                level    = FIELD_LEVEL;
                parents  = tableNodes;
            } else {
                level   = TABLE_LEVEL;
                parents = rowNodes;
            }
        } else {
            level = ROW_LEVEL;
        }

        // Starts at the count of existing nodes, so new nodes go under the rows or tables at those
        // same indexes; at ROW_LEVEL each new chain from Row down is appended to the single parent
        // found above.
        for (int i = numValues - numCreate; i < numValues; i++) {
            Node newNode = createNode(level == ROW_LEVEL ? parent : parents.item(i),
                                      suffix(xPath, splitPos));
            nodes.add(newNode);
        }
        
        return nodes;
    }

    /**
     * Returns the first numValues old nodes and deletes whole Row elements for the rest, assuming
     * one matched node per Row in the same order.
     */
    private NodeList removeNodes(String xPath, int numValues, NodeList oldNodes) {

        _NodeList nodes = new _NodeList(null);

        int splitPos = splitPos(xPath, ROW_LEVEL);

        int numNodes = oldNodes.getLength();

        NodeList rows   = xmlDoc.selectNodes(prefix(xPath, splitPos));
        // All surplus rows are removed from the parent of the first Row, so the rows must share
        // that parent.
        Node     parent = rows.item(0).getParentNode();

        if (Logger.enable(5)) {
            Logger.log("Existing " + numNodes + " nodes for " + numValues
                       + " values. Deleting " + (numNodes - numValues) + " nodes from '" + xPath + "'");
        }

        int i;
        for (i = 0; i < numValues; i++) nodes.add(oldNodes.item(i));

        for (; i < numNodes; i++) parent.removeChild(rows.item(i));

        return nodes;
    }

    /**
     * Creates one element per path step, each inside the one before, and returns the deepest
     * element.
     */
    private Node createNode(Node parent, String xPath) {

        if (xPath.charAt(0) == '/') xPath = xPath.substring(1);
        int pos = xPath.indexOf('/');

        String nodeExpr = pos == -1? xPath : xPath.substring(0, pos);

        String nodeName   = null;
        String attrValue  = null;

        int attrPos = nodeExpr.indexOf(NAME_EXPR);
        if (attrPos != -1) {
            // For "RowSet[@Name='a']" this yields the value "a" and the tag name "RowSet".
            attrValue = nodeExpr.substring(attrPos + NAME_EXPR.length(), nodeExpr.length() - 2);
            nodeName  = nodeExpr.substring(0, attrPos);
        }
        else 
            nodeName = nodeExpr;

        Element node = xmlDoc.createElement(nodeName);

        if (Logger.enable(5)) {
            Logger.log("Append child node " + node.getTagName() + " to " + parent);
        }

        // A null parent appends the element to the document itself, which is used when no part of
        // the path exists yet.
        if (parent != null) parent.appendChild(node);
        else xmlDoc.appendChild(node);

        if (attrValue != null) node.setAttribute(NAME_ATTR, attrValue);

        if (pos == -1) return node;

        return createNode(node, xPath.substring(pos + 1));
    }

    private int splitPos(String xPath, int level) {

        int branchPos = xPath.lastIndexOf(BRANCH_TAG);
        int pos       = -1;

        switch (level) {
        case SET_LEVEL: pos = branchPos; break;

        case ROW_LEVEL:
            pos = xPath.indexOf('/', branchPos + 1);
            break;

        case TABLE_LEVEL:
            pos = xPath.indexOf('/', branchPos + 1);
            if (pos != -1) {
                pos = xPath.indexOf('/', pos + 1);
            }
            break;
        }

        return pos;

    }


    /**
     * Marks the node and every ancestor element, passing through non-element nodes until it
     * reaches a node with no parent.
     */
    private void markSubTree(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element elem   = (Element)node;
            String  marked = elem.getAttribute(MARKED_ATTR);

            // An element that is already marked means its ancestors were marked on an earlier
            // call, so the walk stops there.
            if (!Util.nullString(marked)) return;

            elem.setAttribute(MARKED_ATTR, "1");
        }

        Node parent = node.getParentNode();
        if (parent != null) markSubTree(parent);
    }

    /**
     * Recurses only below marked elements; under an unmarked element every element child is
     * removed, and text children stay.
     */
    private void cleanDOM(Element elem) {

        if (elem.hasChildNodes()) {

            String  marked  = elem.getAttribute(MARKED_ATTR);
            boolean bMarked = !Util.nullString(marked);

            NodeList children = elem.getChildNodes();

            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    if (bMarked) cleanDOM((Element)child);
                    else {
                        if (Logger.enable(5)) {
                            Logger.log("Removing child node" + ((Element)child).getTagName());
                        }
                        elem.removeChild(child);
                        // список дочерних узлов живой, следующий узел сдвинулся на место удаленного
                        i--;
                    }
                }
            }

        }

    }

    private void alert(int pos, String xPath) {
        if (pos == -1) throw new GeneralException(null, "Invalid XPath expression " + xPath);
    }

    private String prefix(String s, int pos) {
        // Returns null for -1, which createNodes treats as having walked past the top of the path.
        return pos != -1? s.substring(0, pos) : null;
    }

    private String suffix(String s, int pos) {
        // Returns the whole string for -1 and otherwise the part after the slash at pos, ready for
        // createNode.
        return pos != -1? s.substring(pos + 1) : s;
    }

}
