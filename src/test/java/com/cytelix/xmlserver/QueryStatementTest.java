/*
 * Builds QueryStatement objects from SQL text and compares the SQL they generate. The tests cover
 * clause order, whitespace, table aliases and DISTINCT inside a function, and the rejection of
 * statements the parser refuses. They also cover parameter substitution from the DataSource a
 * query is attached to, and a subquery tied to its parent through a pair of key fields.
 */
package com.cytelix.xmlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Queries built from SQL text, generated in MariaDB's dialect (the default DBMySQL). */
public class QueryStatementTest {

    /**
     * Parses the text as a query named q and returns the generated SQL, so each assertion compares
     * input text with output text.
     */
    static String sql(String text) {
        return new QueryStatement(text, "q").getSQL();
    }

    @Test
    public void clausesAreParsedInEitherOrder() {
        // Selected columns are upper-cased and qualified with their table, while WHERE, GROUP BY
        // and ORDER BY text passes through as written.
        assertEquals("SELECT T.A,T.B FROM T", sql("select a, b from t"));
        assertEquals("SELECT DISTINCT T.A FROM T WHERE a > 1 GROUP BY a ORDER BY a",
                     sql("SELECT DISTINCT a FROM t WHERE a > 1 GROUP BY a ORDER BY a"));
        // GROUP BY written after ORDER BY is put back before it in the output.
        assertEquals("SELECT T.A FROM T WHERE a > 1 GROUP BY a ORDER BY a",
                     sql("SELECT a FROM t WHERE a > 1 ORDER BY a GROUP BY a"));
        assertEquals("SELECT T.A FROM T GROUP BY a ORDER BY a", sql("SELECT a FROM t ORDER BY a GROUP BY a"));
        assertEquals("SELECT T.A FROM T ORDER BY a", sql("SELECT\ta  FROM t ORDER BY a"));
        // The alias xx is dropped, and the columns keep the table names x and y.
        assertEquals("SELECT X.A,Y.B FROM X,Y WHERE X.ID=Y.ID", sql("SELECT x.a, y.b FROM x AS xx, y WHERE X.ID=Y.ID"));
        assertEquals("SELECT COUNT(DISTINCT T.A) FROM T", sql("SELECT COUNT(DISTINCT t.a) FROM t"));
    }

    @Test
    public void malformedStatementsAreRejected() {
        // The entries are an UPDATE, a query with no FROM, DISTINCT after the first column,
        // unqualified columns over two tables, and WHERE after GROUP BY.
        String[] bad = {"UPDATE t SET a=1", "SELECT a", "SELECT a, DISTINCT b FROM t",
                        "SELECT a, b FROM x, y", "SELECT a FROM t GROUP BY a WHERE a=1"};
        for (String s : bad) {
            try {
                new QueryStatement(s, "q");
                fail(s);
            } catch (GeneralException e) {
                // Either the malformed-statement message or the composite-field-name message is
                // accepted for every entry.
                assertTrue(e.getMessage(), e.getMessage().startsWith("SQL query statement '" + s + "' is malformed")
                           || e.getMessage().equals("Composite field name expected"));
            }
        }
    }

    @Test
    public void parametersComeFromTheDataSource() {
        // @name and @num are parameters, but the @ inside the quoted address stays as text, as the
        // expected SQL shows.
        QueryStatement qry = new QueryStatement("SELECT a FROM t WHERE b='@name' AND c=@num AND d<>'ann@example.com'", "q");
        DataSource src = new DataSource();
        src.setQuery(qry);
        // Only num is given, so building the SQL fails on the missing name.
        src.setParameters(new Parameters(null, "num=5"));
        try {
            qry.getSQL();
            fail();
        } catch (GeneralException e) {
            assertEquals("Value for parameter 'name' not given", e.getMessage());
        }
        // Names from a query string match without regard to case, since NAME supplies name, and
        // the extra parameter other is ignored.
        src.setParameters(new Parameters(null, "/path?NAME=x&num=5&other=1"));
        assertEquals("SELECT T.A FROM T WHERE b='x' AND c=5 AND d<>'ann@example.com'", qry.getSQL());
    }

    @Test
    public void subQueryIsConstrainedByItsParentFieldAndSharesTheParent() {
        QueryStatement parent = new QueryStatement("SELECT id FROM c", "customers");
        QueryStatement child = new QueryStatement("SELECT item FROM o WHERE qty>@min OR qty<0", "orders");
        // The parent field c.id feeds the child field o.cid.
        parent.setSubQuery(child, "c.id", "o.cid");
        DataSource src = new DataSource();
        src.setQuery(parent);
        // The parameters are set only on the parent's data source, yet @min in the child resolves
        // to 2, so the child reads them through the parent.
        src.setParameters(new Parameters(null, "min=2"));
        SubQuery sub = (SubQuery) parent.getSubQueries().nextElement();
        assertEquals("orders", sub.getName());
        assertEquals("C.ID", sub.getPKField());
        // The child's own condition is bracketed before the key condition is ANDed on, so its OR
        // cannot widen the match; the ? takes the parent's key value.
        assertEquals("SELECT O.ITEM FROM O WHERE (qty>2 OR qty<0) AND O.CID=?", child.getSQL());
    }
}
