/*
 * Checks SQL generation and error translation for the Oracle and MySQL vendor classes using one
 * shared set of tables and fields. The tables are ORDERS aliased O, CUSTOMERS aliased C on an
 * inner join, ITEMS on an outer join, and X with no condition. Oracle writes joins as WHERE
 * conditions, marks outer joins with (+) and limits rows with ROWNUM. MySQL writes JOIN clauses
 * and LIMIT offset,count.
 */
package com.cytelix.xmlserver;

import static org.junit.Assert.assertEquals;

import com.cytelix.xmlserver.mysql.DBMySQL;
import com.cytelix.xmlserver.oracle.DBOracle;

import java.sql.SQLException;

import org.junit.Test;

public class DBVendorTest {

    static TableInfo[] tables() {
        TableInfo o = new TableInfo("ORDERS");
        o.setAlias("O");
        TableInfo c = new TableInfo("CUSTOMERS", "C.ID=O.CID", TableInfo.INNER_JOIN);
        c.setAlias("C");
        return new TableInfo[] {o, c, new TableInfo("ITEMS", "ITEMS.ID=O.IID", TableInfo.OUTER_JOIN), new TableInfo("X")};
    }

    static FieldInfo[] fields() {
        FieldInfo sum = new FieldInfo("O.QTY", null);
        // The expression replaces the field's name in the select list.
        sum.setFieldExpr("SUM(O.QTY)");
        // The table name given with a field becomes its prefix, so this field renders as O.ID.
        return new FieldInfo[] {new FieldInfo("ID", "O"), sum};
    }

    @Test
    public void oracleStatementUsesWhereJoinsRownumAndGroupBeforeOrder() {
        DBOracle ora = new DBOracle();
        // with an order, the rows are counted after sorting
        assertEquals("SELECT * FROM (SELECT DISTINCT O.ID,SUM(O.QTY) FROM ORDERS O,CUSTOMERS C,ITEMS,X WHERE C.ID=O.CID"
            + " AND ITEMS.ID=O.IID(+) AND O.QTY>1 GROUP BY O.ID ORDER BY O.ID) WHERE ROWNUM<=10",
            ora.genQueryStatement(fields(), tables(), true, "O.QTY>1", "O.ID", "O.ID", "0", "10"));
        // Without DISTINCT, GROUP BY and ORDER BY, no subquery is built, and ROWNUM goes straight
        // into WHERE.
        assertEquals("SELECT O.ID FROM ORDERS WHERE ROWNUM<=5", ora.genQueryStatement(
            new FieldInfo[] {new FieldInfo("ID", "O")}, new TableInfo[] {new TableInfo("ORDERS")}, false, "", "", "", "0", "5"));
    }

    @Test
    public void oracleErrorsAreLookedUpByCodeWithFallback() {
        DBOracle ora = new DBOracle();
        // ORA-00001 has its own message, while an unknown code falls back to generic text; MySQL
        // passes the exception's message through unchanged.
        assertEquals("A record with this key already exists.", ora.getErrorInfo(new SQLException("ORA-00001", "23000", 1)));
        assertEquals("Oracle database error.", ora.getErrorInfo(new SQLException("ORA-12345", "HY000", 12345)));
        assertEquals("plain", new DBMySQL().getErrorInfo(new SQLException("plain", "HY000", 1062)));
    }

    @Test
    public void mysqlStatementUsesJoinsAndLimit() {
        assertEquals("SELECT O.ID,SUM(O.QTY) FROM ORDERS O JOIN CUSTOMERS C ON C.ID=O.CID LEFT JOIN ITEMS ON ITEMS.ID=O.IID,X"
            + " WHERE O.QTY>1 GROUP BY O.ID ORDER BY O.ID LIMIT 20,10",
            new DBMySQL().genQueryStatement(fields(), tables(), false, "O.QTY>1", "O.ID", "O.ID", "20", "10"));
    }
}
