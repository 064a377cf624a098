/*
 * Runs the data source's query on a connection and builds the result in xmlDoc. The RowSet is
 * named after the query and carries the query's attributes. Inside each Row, fields are grouped
 * under one element per table. Each subquery is run recursively with the parent row's key value to
 * fill its SubSet. Saving is delegated to an XRSHandler built around the processor's save handler.
 */
package com.cytelix.xmlserver.xrs;

import com.cytelix.util.AttrPair;
import com.cytelix.xmlserver.DataSourceIF;
import com.cytelix.xmlserver.FieldInfo;
import com.cytelix.xmlserver.QueryStatementIF;
import com.cytelix.xmlserver.SaveAdapterAC;
import com.cytelix.xmlserver.SubQuery;
import com.cytelix.xmlserver.TableInfo;
import com.cytelix.xmlserver.XDBApplication;
import com.cytelix.xmlserver.XSQLProcessorAC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Writes the rows of a data source's query as an xrs document:
 * XmlData / RowSet / Row / table / field, with a SubSet in each Row for every subquery.
 */
public class XRSProcessor extends XSQLProcessorAC implements XRSTags {

    /**
     * The pool and XML factory are taken from the application once, at construction.
     */
    public XRSProcessor() {
        dbPool = XDBApplication.getDBPool();
        xmlFactory = XDBApplication.getXMLFactory();
    }

    protected SaveAdapterAC setDocumentHandler() {
        return new XRSHandler(saveHandler);
    }

    protected void generateXML(Connection conn, DataSourceIF dataSrc)
                throws SQLException, DOMException {

        Element root = xmlDoc.createElement(XMLDATA_TAG);
        xmlDoc.appendChild(root);

        QueryStatementIF qry = dataSrc.getQuery();
        Element rowSet = xmlDoc.createElement(ROWSET_TAG);
        if (qry.getQueryName() != null)
            rowSet.setAttribute(NAME_ATTR, qry.getQueryName());
        Enumeration attrs = qry.getAttributes();
        while (attrs != null && attrs.hasMoreElements()) {
            AttrPair attr = (AttrPair) attrs.nextElement();
            rowSet.setAttribute(attr.getName(), attr.getValue());
        }
        root.appendChild(rowSet);
        // The top query is run with a null key, so no parameter is bound for it.
        writeRows(conn, qry, null, rowSet);
    }

    /**
     * Appends a Row for each row of the query to parent. A subquery gets the value of
     * its parent field as its only '?' parameter.
     */
    private void writeRows(Connection conn, QueryStatementIF qry, String fkValue, Element parent)
                throws SQLException {

        FieldInfo[] fields = qry.getQueryInfo();
        TableInfo[] tables = qry.getTables();
        PreparedStatement stmt = qry.prepareStatement(conn);
        try {
            // A subquery expects its foreign key as parameter 1.
            if (fkValue != null)
                stmt.setString(1, fkValue);
            // the statement returned, not the one the shared query object last prepared
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // With omitRow set, a row is dropped if any selected column is null; this is
                // checked before any element is built.
                if (qry.omitRow() && hasNull(rs, fields.length))
                    continue;
                Element row = xmlDoc.createElement(ROW_TAG);
                HashMap tblElems = new HashMap();
                for (int i = 0; i < fields.length; i++) {
                    String value = rs.getString(i + 1);
                    // Null columns are left out unless skeleton is set; in that case the field
                    // element is written without text.
                    if (value == null && !qry.skeleton())
                        continue;
                    // Fields are grouped by the table name or alias they are selected from. The
                    // first field of a table in a row creates that table's element, and realName
                    // turns an alias into the table name used as its tag.
                    String tblKey = fields[i].getTableName();
                    Element tbl = (Element) tblElems.get(tblKey);
                    if (tbl == null) {
                        tbl = xmlDoc.createElement(realName(tblKey, tables));
                        String pkField = qry.getPKField(tblKey);
                        if (pkField != null)
                            tbl.setAttribute(PKFIELD_ATTR, pkField);
                        tblElems.put(tblKey, tbl);
                        row.appendChild(tbl);
                    }
                    Element fld = xmlDoc.createElement(fields[i].getFieldName());
                    if (value != null)
                        fld.appendChild(xmlDoc.createTextNode(value));
                    tbl.appendChild(fld);
                }

                // Each subquery adds a SubSet to the row. It stays empty when the parent value is
                // null or no rows match.
                Enumeration subs = qry.getSubQueries();
                while (subs != null && subs.hasMoreElements()) {
                    SubQuery sub = (SubQuery) subs.nextElement();
                    Element subSet = xmlDoc.createElement(SUBSET_TAG);
                    subSet.setAttribute(NAME_ATTR, sub.getName());
                    row.appendChild(subSet);
                    // The parent field must be in the select list, otherwise fieldIndex throws.
                    // For example, for "C.ID" and a select list C.NAME, C.ID, the key is read from
                    // column 2.
                    String value = rs.getString(fieldIndex(sub.getPKField(), fields));
                    if (value != null)
                        writeRows(conn, sub.getQuery(), value, subSet);
                }
                parent.appendChild(row);
            }
            rs.close();
        } finally {
            // Closed even if a row fails; under JDBC, closing the statement also closes its result
            // set.
            stmt.close();
        }
    }

    /**
     * Columns 1 to numColumns are checked, which covers the whole select list.
     */
    private static boolean hasNull(ResultSet rs, int numColumns) throws SQLException {
        for (int i = 1; i <= numColumns; i++)
            if (rs.getString(i) == null)
                return true;
        return false;
    }

    /** Table name for a table name or alias of the query. */
    private static String realName(String tblKey, TableInfo[] tables) {
        // Matching is case-insensitive, and a key that is no alias is taken as the table name
        // itself. For example, with CUSTOMERS aliased C, the key "c" gives CUSTOMERS.
        for (int i = 0; i < tables.length; i++)
            if (tblKey.equalsIgnoreCase(tables[i].getAlias()))
                return tables[i].getTableName();
        return tblKey;
    }

    /** 1-based column of a "table.field" in the select list. */
    private static int fieldIndex(String qualified, FieldInfo[] fields) throws SQLException {
        // The qualifier must be the same alias or name the select list uses, since "table.field"
        // is built from each FieldInfo.
        for (int i = 0; i < fields.length; i++)
            if (qualified.equalsIgnoreCase(fields[i].getTableName() + "." + fields[i].getFieldName()))
                return i + 1;
        throw new SQLException("Relation field " + qualified + " is not selected");
    }
}
