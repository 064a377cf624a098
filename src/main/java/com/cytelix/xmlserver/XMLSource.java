/*
 * Reads an XML query definition with a SAX parser and turns it into query statements for this data
 * source. getXMLSource looks the translated URL up in the application cache and builds a new
 * XMLSource only on a miss. Building one parses the file at once through QDocHandler. That handler
 * tracks how deep it is (root, XmlData, RowSet, table, field) and keeps a stack of XMLQuery
 * objects, one for each nested SubSet. Tables and fields go into vectors on the current query, and
 * the text of Constraint, Ordering and Grouping is applied when each element ends. When RowSet
 * closes, the finished top query is passed to setQuery, and the XmlData tag attribute is kept for
 * getTag.
 */
package com.cytelix.xmlserver;

import com.cytelix.util.Util;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * Implements DataSourceIF for XML query source file
 */
public class XMLSource extends DataSource {

    /**
     * Element names are compared with equals, so the "xrs:" prefix and the letter case must match
     * exactly.
     */
    private static final String XMLDATA     = "xrs:XmlData";
    private static final String ROWSET      = "xrs:RowSet";
    private static final String SUBSET      = "xrs:SubSet";
    private static final String CONSTRAINT  = "xrs:Constraint";
    private static final String ORDERING    = "xrs:Ordering";
    private static final String GROUPING    = "xrs:Grouping";
    private static final String LIMIT       = "xrs:Limit";
    private static final String NAME_ATT    = "name";
    private static final String TAG_ATT     = "tag";
    private static final String ROWTAG_ATT  = "rowTag";
    private static final String OMITROW_ATT = "omitRow";
    private static final String SKELETON_ATT= "skeleton";
    private static final String DISTINCT_ATT= "distinct";
    private static final String RELATION_ATT= "relation";
    private static final String ALIAS_ATT   = "alias";
    private static final String RELTYPE_ATT = "reltype";
    private static final String PKFIELD_ATT = "PKField";
    private static final String EXPRESSION_ATT= "expression";
    private static final String OFFSET_ATT  = "offset";
    private static final String NUMROWS_ATT = "rows";
    private static final String TRUE        = "true";
    private static final String FALSE       = "false";
    private static final String INNER       = "inner";
    private static final String OUTER       = "outer";

    /**
     * Depth states for the handler: each accepted start element moves one level down and each end
     * element one level up. Constraint, Ordering, Grouping, Limit and SubSet all stay at
     * rowset_level.
     */
    private static final int root_level = -1;
    private static final int xmldata_level = 0;
    private static final int rowset_level = 1;
    private static final int table_level = 2;
    private static final int field_level = 3;
    /**
     * Size of the query stack; index 0 holds the RowSet query, so at most four SubSets can be
     * nested inside one another.
     */
    private static final int max_nested = 5;

    /**
     * Set from the XmlData tag attribute during parsing; stays null when that attribute is absent.
     */
    private String tag = null;

    /**
     * Get XMLSource data source instance
     */
    public static DataSourceIF getXMLSource(String url, HttpServletRequest req) {
        CacheIF cache = XDBApplication.getCache();
        String fullURL = XDBApplication.translateURL(req, url);
        // The last-modified time is passed to both the cache lookup and the cache store.
        long lastModif = XDBApplication.lastModified(url);

        DataSourceIF dataSrc = (DataSourceIF) cache.get(fullURL, lastModif);
        if (dataSrc == null) {
            // The constructor parses straight away; if parsing fails it throws, and nothing is put
            // in the cache.
            dataSrc = new XMLSource(fullURL, XDBApplication.getXMLFactory());
            cache.put(fullURL, dataSrc, lastModif);
        } else {
            // The log level check avoids building the message string when this level is not
            // enabled.
            if (Logger.enable(5))
                Logger.log("Data source " + fullURL + "fetched from cache");
        }

        return dataSrc;
    }

    /**
     * Constructor
     * @param url URL or file name of a XML query source
     * @param xmlFactory is a XMLFactory instance
     */
    public XMLSource(String url, XMLFactoryIF xmlFactory) {
        // All parsing happens here, so tag and the query are set by the time the constructor
        // returns.
        try {
            // Parse xml data from url and set the query object
            Parser parser = xmlFactory.createSAXParser();
            parser.setDocumentHandler(new QDocHandler());
            parser.parse(new InputSource(url));
        } catch (IOException ioe) {
            String emsg = "I/O error parsing XML query source: " + url;
            Logger.log(emsg, ioe);
            throw new GeneralException(ioe, emsg);
        } catch (SAXException e) {
            String emsg = "SAX error parsing XML query source\n" + e.getMessage();
            Logger.log(emsg, e);
            throw new GeneralException(e, emsg);
        }
    }

    public String getTag() {
        return tag;
    }

    /*
     * XMLQuery definitions
     */

    class XMLQuery extends QueryStatement {
        /**
         * Filled while the element's children are parsed, then handed over and released in set().
         */
        Vector vTables = new Vector();
        Vector vFields = new Vector();
        /**
         * For a SubSet this is the "left=right" join spec; for the top RowSet query it is the
         * empty string.
         */
        String relation;

        XMLQuery(String name, String tag, String rowTag, String omitRow,
                 String distinct, String skeleton, String relation) {
            // Each attribute only overrides the inherited default when Util.nullString rejects it.
            if (!Util.nullString(name))
                queryName = name;

            if (!Util.nullString(tag))
                this.tag = tag;

            if (!Util.nullString(rowTag))
                this.rowTag = rowTag;

            if (!Util.nullString(omitRow)) {
                // Only "true" in any letter case turns the flag on; any other value leaves the
                // default.
                if (omitRow.compareToIgnoreCase(TRUE) == 0)
                    this.omitRow = true;
            }

            if (!Util.nullString(distinct)) {
                if (distinct.compareToIgnoreCase(TRUE) == 0)
                    this.distinct = true;
            }

            if (!Util.nullString(skeleton)) {
                if (skeleton.compareToIgnoreCase(TRUE) == 0)
                    this.skeleton = true;
            }

            this.relation = relation;
        }

        /**
         * Modify WHERE clause set at runtime
         * @param constraint is the constraint to be added
         */
        void setWhereClause(String constraint) {
            // Several Constraint elements are joined with AND; "A=1" followed by "B=2" gives "A=1
            // AND B=2".
            if (whereClause.length() > 0)
                whereClause += (" AND " + constraint);
            else
                whereClause = constraint;
        }

        /**
         * Modify ORDER BY clause set at runtime
         * @param ordering is the ordering spec
         */
        void setOrderClause(String ordering) {
            // Replaces any earlier value, so the last Ordering element wins.
            orderClause = ordering;
        }

        /**
         * Modify GROUP BY clause set at runtime
         * @param grouping is the grouping spec
         */
        void setGroupClause(String grouping) {
            groupClause = grouping;
        }

        /**
         * Modify LIMIT OFFSET and LIMIT NUMROWS clause set at runtime
         * @param offset for modifying LIMIT OFFSET value
         * @param numrows for modifying LIMIT NUMROWS value
         */
        void setLimitClause(String offset, String numrows) {
            // Each part is overridden only when it is given, so a Limit with only rows keeps the
            // default offset.
            if (!Util.nullString(offset))
                limitOffset = offset;

            if (!Util.nullString(numrows))
                limitNumRows = numrows;
        }

        /**
         * Set streaming properties for query after the parsing process
         */
        void set() {
            // Must run once, after every table and field of this query has been parsed; the
            // vectors are nulled afterwards, so any later add would fail.
            this.setTables(vTables);
            this.setFields(vFields);

            // qryTableName is set only for a single-table query.
            if (vTables.size() == 1)
                qryTableName = ((TableInfo) vTables.elementAt(0)).getTableName();

            vTables = null;
            vFields = null;
        }

        /**
         * Set streaming properties for subquery after the parsing process
         */
        void setSubQuery(XMLQuery subQuery) {
            // Splits at the first '='. Values below 3 reject a missing '=' (-1) or a left side
            // shorter than three characters: "ID=X" gives 2 and is rejected, "ABC=X" gives 3 and
            // is accepted.
            int pos = subQuery.relation.indexOf('=');
            if (pos < 3)
                throw new GeneralException(null, "Invalid 'relation' specification");

            // Both sides are passed without trimming.
            this.setSubQuery(subQuery,
                             subQuery.relation.substring(0, pos),
                             subQuery.relation.substring(pos+1));
        }
    }


    /*
     * Parsing query definition file with SAX
     */

    /**
     * SAX Event Handler for parsing
     */
    class QDocHandler extends HandlerBase {

        /**
         * level is the depth state; nest_level indexes qryArr for the query being built.
         */
        private int level;
        private int nest_level;
        /**
         * Stack of queries being built; a SubSet's parent is always at nest_level - 1.
         */
        private XMLQuery[] qryArr = new XMLQuery[max_nested];
        /**
         * Alias if one was given, otherwise the upper-cased table name; it qualifies field and PK
         * names of the current table.
         */
        private String curTblName;
        /**
         * Cleared on every start element and filled by characters, so when a Constraint ends it
         * holds only that element's text.
         */
        private StringBuffer buf = new StringBuffer();

        /**
         * Always throws; a wrong element aborts the whole parse.
         */
        private final void saxError(String tagName, boolean start) throws SAXException {
            String errMsg = start ? "Start element <" : "End element </";
            throw new SAXException(errMsg + tagName + "> is in wrong context");
        }

        /**
         * Document handler interface.
         */
        public void startDocument() throws SAXException {
            level = root_level;
            nest_level = 0;
        }

        public void endDocument() throws SAXException {
            // Drops the stack once parsing is done.
            qryArr = null;
        }

        public void startElement(String name, AttributeList attributes) throws SAXException {

            buf.setLength(0);

            // Any element inside a table is a field; its name is upper-cased and tagged with the
            // current table name or alias.
            if (level == table_level) {
                // <field>
                level = field_level;

                FieldInfo fldInfo = new FieldInfo(name.toUpperCase(), curTblName);
                String fldExpr = attributes.getValue(EXPRESSION_ATT);
                if (!Util.nullString(fldExpr))
                    fldInfo.setFieldExpr(fldExpr);

                qryArr[nest_level].vFields.add(fldInfo);
            }
            else if (level == rowset_level) {
                // <table> or <xrs:SubSet>
                if (name.equals(SUBSET)) {
                    // Incremented before the check, so opening a fifth nesting level (index 5)
                    // throws before the array is written.
                    nest_level++;
                    if (nest_level == max_nested)
                        throw new GeneralException(null, "Too many nested queries");

                    // Every SubSet must have a relation, because setSubQuery splits it when the
                    // subset ends.
                    String relation = attributes.getValue(RELATION_ATT);
                    if (Util.nullString(relation))
                        throw new SAXException("'SubSet' does not have 'relation' attribute");

                    // Fill in attributes of a new XMLQuery subquery object
                    qryArr[nest_level] = new XMLQuery(attributes.getValue(NAME_ATT),
                                            attributes.getValue(TAG_ATT),
                                            attributes.getValue(ROWTAG_ATT),
                                            attributes.getValue(OMITROW_ATT),
                                            attributes.getValue(DISTINCT_ATT),
                                            attributes.getValue(SKELETON_ATT),
                                            relation);
                }
                else if (name.equals(LIMIT)) {
                    // Limit is fully handled at its start; its end element matches no branch at
                    // rowset_level and changes nothing.
                    qryArr[nest_level].setLimitClause(attributes.getValue(OFFSET_ATT), attributes.getValue(NUMROWS_ATT));
                }
                else if (!name.equals(CONSTRAINT) && !name.equals(ORDERING) && !name.equals(GROUPING)) {

                    // Must be <table>
                    level = table_level;

                    // Table names in field definitions will be in upper case
                    String tblName = name.toUpperCase();
                    TableInfo newTbl = null;

                    // A relation makes this a joined table: an inner join by default, and an outer
                    // join only when reltype is "outer" in any letter case.
                    String relation = attributes.getValue(RELATION_ATT);
                    if (!Util.nullString(relation)) {
                        String strRelType = attributes.getValue(RELTYPE_ATT);
                        char relType = TableInfo.INNER_JOIN;
                        if(!Util.nullString(strRelType) && strRelType.compareToIgnoreCase(OUTER) == 0)
                            relType = TableInfo.OUTER_JOIN;

                        newTbl = new TableInfo(tblName, relation, relType);
                    }
                    else
                        newTbl = new TableInfo(tblName);

                    // Table name for fields is alias or table name
                    String tblAlias = attributes.getValue(ALIAS_ATT);
                    // The alias is stored on the table and also qualifies this table's field and
                    // PK names.
                    if (!Util.nullString(tblAlias)) {
                        curTblName = tblAlias;
                        newTbl.setAlias(tblAlias);
                    }
                    else
                        curTblName = tblName;

                    qryArr[nest_level].vTables.add(newTbl);

                    // The PK is qualified with the alias or table name; alias "O" with PKField
                    // "ID" gives "O.ID".
                    String pkField = attributes.getValue(PKFIELD_ATT);
                    if (!Util.nullString(pkField))
                        qryArr[nest_level].setPKField(curTblName + "." + pkField);

                } // else <constraint>, <ordering>, <grouping> found
            }
            else if (level == xmldata_level) {
                // <xrs:RowSet>
                if (name.equals(ROWSET)) {
                    level = rowset_level;
                    // The top query always sits at index 0 and has an empty relation.
                    qryArr[0] = new XMLQuery(attributes.getValue(NAME_ATT),
                                    attributes.getValue(TAG_ATT),
                                    attributes.getValue(ROWTAG_ATT),
                                    attributes.getValue(OMITROW_ATT),
                                    attributes.getValue(DISTINCT_ATT),
                                    attributes.getValue(SKELETON_ATT),
                                    "");
                }
                else
                    saxError(name, true);
            } else if (level == root_level) {
                // <xrs:XmlData>
                if (name.equals(XMLDATA)) {
                    level = xmldata_level;
                    String tagVal = attributes.getValue(TAG_ATT);
                    // Sets the outer instance's tag, which getTag returns.
                    if (!Util.nullString(tagVal))
                        tag = tagVal;
                }
                else
                    saxError(name, true);
            }
            else
                saxError(name, true);
        }

        public void endElement(String name) throws SAXException {
            // Ends the level changes made by startElement; elements that did not change level are
            // handled at rowset_level below.
            if (level == field_level)
                level = table_level;
            else if (level == table_level)
                level = rowset_level;
            else if (level == rowset_level) {
                // A RowSet or SubSet ending means the query at the top of the stack is complete.
                if (name.equals(ROWSET) || name.equals(SUBSET)) {

                    // done building XMLQuery for this query subset
                    // set query tables and subset related data
                    qryArr[nest_level].set();

                    if (name.equals(SUBSET)) {
                        // The finished subquery is attached to its parent, and its slot is left
                        // for the next SubSet at the same depth.
                        int top = nest_level - 1;
                        qryArr[top].setSubQuery(qryArr[nest_level]);
                        nest_level--;
                    } else {
                        // Only the top query is handed to setQuery, after its nested subqueries
                        // were attached.
                        level = xmldata_level;
                        setQuery(qryArr[nest_level]);
                    }
                } else if (name.equals(CONSTRAINT)) {
                    // Uses the text collected since this element started.
                    qryArr[nest_level].setWhereClause(buf.toString());
                } else if (name.equals(ORDERING)) {
                    qryArr[nest_level].setOrderClause(buf.toString());
                } else if (name.equals(GROUPING)) {
                    qryArr[nest_level].setGroupClause(buf.toString());
                }
            } else if (level == xmldata_level && name.equals(XMLDATA))
                    level = root_level;
            else
                saxError(name, false);
        }

        public void characters(char ch[], int start, int length) throws SAXException {
            // SAX may deliver text in several pieces, so each piece is appended.
            buf.append(ch, start, length);
        }
    }
}
