/*
 * Constants naming the XML structure: an XmlData root holding RowSet elements, whose Row children
 * may nest SubSet elements, each set named by Name, with PKField naming a table's key column.
 */
package com.cytelix.xmlserver.xrs;

/**
 * Element and attribute names of the xrs document.
 */
public interface XRSTags {
    public static final String XMLDATA_TAG = "XmlData";
    public static final String ROWSET_TAG  = "RowSet";
    public static final String SUBSET_TAG  = "SubSet";
    public static final String ROW_TAG     = "Row";
    public static final String NAME_ATTR   = "Name";
    public static final String PKFIELD_ATTR = "PKField";
}
