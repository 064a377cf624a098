/*
 * Writes query files to temporary files and loads them through XMLSource. The tests check the SQL
 * and query settings built from a file, and the errors raised for malformed files.
 */
package com.cytelix.xmlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Query files and the SQL they give. */
public class XMLSourceTest {

    /**
     * Wraps the markup in an xrs:XmlData root with the xrs prefix bound, writes it to a temp file
     * deleted at JVM exit, and loads it by file URI with the application's XML factory.
     */
    static XMLSource source(String rowSets) throws Exception {
        File f = File.createTempFile("query", ".xml");
        f.deleteOnExit();
        Files.write(f.toPath(), ("<xrs:XmlData xmlns:xrs=\"urn:x\">" + rowSets + "</xrs:XmlData>").getBytes());
        return new XMLSource(f.toURI().toString(), XDBApplication.getXMLFactory());
    }

    @Test
    public void queryFileGivesTablesFieldsRelationsAndClauses() throws Exception {
        // orders is the main table with alias O, and customers joins on its relation; items gets a
        // LEFT JOIN because reltype is outer, and qty is replaced by its expression.
        XMLSource src = source("<xrs:RowSet name=\"r\" distinct=\"true\" omitRow=\"true\">"
            + "<orders alias=\"O\" PKField=\"id\"><id/><qty expression=\"SUM(O.QTY)\"/></orders>"
            + "<customers alias=\"C\" relation=\"C.ID=O.CID\"><name/></customers>"
            + "<items relation=\"ITEMS.ID=O.IID\" reltype=\"outer\"><label/></items>"
            + "<xrs:Constraint>O.QTY&gt;@min</xrs:Constraint><xrs:Constraint>C.ID&lt;9</xrs:Constraint>"
            + "<xrs:Grouping>O.ID</xrs:Grouping><xrs:Ordering>O.ID</xrs:Ordering><xrs:Limit offset=\"5\" rows=\"10\"/>"
            + "<xrs:SubSet name=\"s\" relation=\"O.ID=NOTES.OID\" skeleton=\"true\"><notes><text/></notes></xrs:SubSet>"
            + "</xrs:RowSet>");
        // The parameters are set before the query is read, so @min becomes 3.
        src.setParameters(new Parameters(null, "min=3"));
        QueryStatement qry = (QueryStatement) src.getQuery();
        // Constraints are ANDed in order, and Limit with offset 5 and rows 10 becomes LIMIT 5,10.
        assertEquals("SELECT DISTINCT O.ID,SUM(O.QTY),C.NAME,ITEMS.LABEL FROM ORDERS O JOIN CUSTOMERS C ON C.ID=O.CID"
            + " LEFT JOIN ITEMS ON ITEMS.ID=O.IID WHERE O.QTY>3 AND C.ID<9 GROUP BY O.ID ORDER BY O.ID LIMIT 5,10",
            qry.getSQL());
        // The key field id comes back upper-cased and is looked up by the alias O.
        assertEquals("ID", qry.getPKField("O"));
        assertEquals(true, qry.omitRow());
        SubQuery sub = (SubQuery) qry.getSubQueries().nextElement();
        // The SubSet relation O.ID=NOTES.OID gives the parent key O.ID and the child condition
        // NOTES.OID=?.
        assertEquals("O.ID", sub.getPKField());
        assertEquals(true, sub.getQuery().skeleton());
        assertEquals("SELECT NOTES.TEXT FROM NOTES WHERE NOTES.OID=?", ((QueryStatement) sub.getQuery()).getSQL());
    }

    @Test
    public void malformedQueryFilesAreRejected() throws Exception {
        // The cases are a SubSet outside any RowSet, a SubSet with no relation, a SubSet whose
        // relation A=B is refused, and five SubSets nested one inside another.
        String[][] cases = {
            {"<xrs:SubSet/>", "Start element <xrs:SubSet> is in wrong context"},
            {"<xrs:RowSet><t><a/></t><xrs:SubSet name=\"s\"><u><b/></u></xrs:SubSet></xrs:RowSet>",
             "'SubSet' does not have 'relation' attribute"},
            {"<xrs:RowSet><t><a/></t><xrs:SubSet relation=\"A=B\"><u><b/></u></xrs:SubSet></xrs:RowSet>",
             "Invalid 'relation' specification"},
            {"<xrs:RowSet><t><a/></t>" + "<xrs:SubSet relation=\"T.A=U.B\"><u><b/></u>".repeat(5)
             + "</xrs:SubSet>".repeat(5) + "</xrs:RowSet>", "Too many nested queries"},
        };
        for (String[] c : cases) {
            try {
                source(c[0]);
                fail(c[0]);
            } catch (GeneralException e) {
                // Only part of each message is checked, so the text around it may vary.
                assertEquals(c[0], true, e.getMessage().contains(c[1]));
            }
        }
    }
}
