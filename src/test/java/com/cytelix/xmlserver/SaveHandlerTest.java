/*
 * Runs the save path of the xrs processor against a MariaDB test database on localhost, using a
 * Pool module that opens plain connections. Each test recreates the SAVE_TEST table, feeds an XML
 * document of RowSets and Rows to xmlSave, and reads the stored IDs back on separate connections
 * to see what was committed. The cases cover the three commit levels when a duplicate key fails an
 * insert, and updates and deletes by key. They also cover a commit or rollback that the connection
 * refuses, a handler left unfinished, and a servlet answering 401 when its save handler throws
 * SecurityException.
 */
package com.cytelix.xmlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cytelix.util.SQLGenerator;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saving xrs documents through the xrs processor into MariaDB, at each commit level. */
public class SaveHandlerTest {

    static final String URL = "jdbc:mariadb://localhost:3306/test";

    /** Pool module of this test: plain connections as root. */
    public static class Pool implements DBPoolIF {
        /**
         * The application name argument is not used.
         */
        public Pool(String appName) {}
        /**
         * With no user given, it connects as root with an empty password.
         */
        public Connection getConnection() { return getConnection("root", "");}
        public Connection getConnection(String user, String password) {
            // Each call opens a new connection, and a SQLException is rethrown wrapped in
            // GeneralException.
            try { return DriverManager.getConnection(URL, user, password);}
            catch (SQLException e) { throw new GeneralException(e, "no connection");}
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Registers Pool by its class name as the DB_POOL module before any test saves.
        FakeContext.start(XDBApplication.DB_POOL, Pool.class.getName());
    }

    /**
     * Each statement runs on its own connection, which JDBC autocommit makes permanent at once.
     */
    static void sql(String stmt) throws Exception {
        try (Connection c = new Pool(null).getConnection(); Statement st = c.createStatement()) {
            st.execute("SET lock_wait_timeout=10");  // a transaction left open fails the test, not hangs it
            st.execute(stmt);
        }
    }

    static void table() throws Exception {
        // Dropping first leaves each test an empty table whatever an earlier test left, and InnoDB
        // is needed for rollbacks to undo rows.
        sql("DROP TABLE IF EXISTS SAVE_TEST");
        sql("CREATE TABLE SAVE_TEST (ID INT PRIMARY KEY, NAME VARCHAR(20)) ENGINE=InnoDB");
    }

    /**
     * Returns the stored IDs in ascending order, separated by spaces, or an empty string when the
     * table is empty.
     */
    static String ids() throws Exception {
        StringBuilder b = new StringBuilder();
        try (Connection c = new Pool(null).getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT ID FROM SAVE_TEST ORDER BY ID")) {
            while (rs.next()) b.append(rs.getInt(1)).append(' ');
        }
        return b.toString().trim();
    }

    /** Saves two RowSets: rows 1, 2 and rows 3, 1 (a duplicate key); returns the ids stored. */
    static String saveWithFailure(int level) throws Exception {
        table();
        // The inserted mark makes each row an INSERT, and %d is filled with its ID.
        String row = "<Row><SAVE_TEST PKField=\"ID\" inserted=\"1\"><ID>%d</ID><NAME>n</NAME></SAVE_TEST></Row>";
        // RowSet a inserts 1 and 2; RowSet b inserts 3 and then 1 again, and that second 1 breaks
        // the primary key.
        String doc = "<XmlData><RowSet Name=\"a\">" + String.format(row, 1) + String.format(row, 2) + "</RowSet>"
            + "<RowSet Name=\"b\">" + String.format(row, 3) + String.format(row, 1) + "</RowSet></XmlData>";
        XSQLProcessorIF proc = XDBApplication.getProcessor("xrs-processor");
        // The anonymous subclass overrides setCommitLevel so the handler runs at the given level.
        proc.setSaveHandler(new SaveHandler() {
            public int setCommitLevel() { return level;}
        });
        try {
            proc.xmlSave(new ByteArrayInputStream(doc.getBytes()), null);
            fail();
        } catch (XSQLException e) {
            StringWriter out = new StringWriter();
            // The printed exception info must include the INSERT statement that failed.
            e.printExceptionInfo(new PrintWriter(out));
            assertTrue(out.toString(), out.toString().contains("<Data>INSERT INTO SAVE_TEST (ID,NAME) VALUES (?,?)</Data>"));
        }
        return ids();
    }

    @Test
    public void commitLevelDecidesWhatAFailureRollsBack() throws Exception {
        // ROW_COMMIT keeps every row stored before the failure (1 2 3), ROWSET_COMMIT loses all of
        // RowSet b (1 2), and DOCUMENT_COMMIT loses everything.
        assertEquals("1 2 3", saveWithFailure(SaveHandler.ROW_COMMIT));
        assertEquals("1 2", saveWithFailure(SaveHandler.ROWSET_COMMIT));
        assertEquals("", saveWithFailure(SaveHandler.DOCUMENT_COMMIT));
    }

    @Test
    public void updateAndDeleteUseTheKeyAndDeletingAMissingRowDoesNothing() throws Exception {
        table();
        sql("INSERT INTO SAVE_TEST VALUES (1, 'a'), (2, 'b')");
        XSQLProcessorIF proc = XDBApplication.getProcessor("xrs-processor");
        proc.setSaveHandler(new SaveHandler());
        // Row 2 has no inserted mark and is updated by ID, with its apostrophe stored intact; row
        // 1 is deleted; deleting the absent 9 raises nothing; and the unmarked, absent 5 ends up
        // stored.
        proc.xmlSave(new ByteArrayInputStream(("<XmlData><RowSet Name=\"a\">"
            + "<Row><SAVE_TEST PKField=\"ID\"><ID>2</ID><NAME>it's</NAME></SAVE_TEST></Row>"
            + "<Row deleted=\"1\"><SAVE_TEST PKField=\"ID\"><ID>1</ID></SAVE_TEST></Row>"
            + "<Row deleted=\"1\"><SAVE_TEST PKField=\"ID\"><ID>9</ID></SAVE_TEST></Row>"
            + "<Row><SAVE_TEST PKField=\"ID\"><ID>5</ID><NAME>new</NAME></SAVE_TEST></Row>"
            + "</RowSet></XmlData>").getBytes()), null);
        assertEquals("2 5", ids());
        try (Connection c = new Pool(null).getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT NAME FROM SAVE_TEST WHERE ID=2")) {
            rs.next();
            assertEquals("it's", rs.getString(1));
        }
        sql("DROP TABLE SAVE_TEST");
    }

    @Test
    public void aFailedCommitOrRollbackIsThrownOnceAndAForgottenHandlerRollsBack() throws Throwable {
        table();
        String row = "<Row><SAVE_TEST PKField=\"ID\" inserted=\"1\"><ID>1</ID></SAVE_TEST></Row>";
        // {document, what the database refuses, as when the connection is lost, the error}
        String[][] cases = {{row, "commit", "Database commit failed!"}, {row + row, "rollback", "Database rollback failed!"}};
        // The first document holds one row and fails at commit; the second repeats ID 1, so the
        // duplicate forces a rollback, which then fails.
        for (String[] c : cases) {
            // Each connection is a proxy that throws on the method named in the case and passes
            // every other call to a real connection, unwrapping the underlying exception.
            DBPoolIF lost = new Pool(null) {
                public Connection getConnection() {
                    Connection conn = super.getConnection();
                    return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class},
                        (p, m, a) -> {
                            if (m.getName().equals(c[1])) throw new SQLException("lost");
                            try { return m.invoke(conn, a);} catch (InvocationTargetException e) { throw e.getCause();}
                        });
                }
            };
            XSQLProcessorIF proc = XDBApplication.getProcessor("xrs-processor");
            // The handler gets the failing pool and the configured vendor, at document level, so
            // one commit or rollback covers the whole save.
            proc.setSaveHandler(new SaveHandler(lost, XDBApplication.getDBVendor()) {
                public int setCommitLevel() { return DOCUMENT_COMMIT;}
            });
            try {
                proc.xmlSave(new ByteArrayInputStream(("<XmlData><RowSet>" + c[0] + "</RowSet></XmlData>").getBytes()), null);
                fail();
            } catch (GeneralException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(c[2]));
            }
            // Nothing stays stored in either case.
            assertEquals("", ids());
        }

        // A handler initialized directly, whose connection inserts 7 and never commits.
        SaveHandler forgotten = new SaveHandler();
        forgotten.initialize();
        forgotten.conn.createStatement().execute("INSERT INTO SAVE_TEST VALUES (7, 'x')");
        // Calling finalize twice must not throw, and the open insert must be rolled back, so no
        // IDs remain.
        forgotten.finalize();
        forgotten.finalize();
        assertEquals("", ids());
    }

    @Test
    public void aSaveRefusedForLackOfRightsGets401() throws Exception {
        table();
        // A user who always authenticates and connects through the test pool.
        AppUserIF user = new AppUserIF() {
            public boolean authenticate(String u, String p) { return true;}
            public boolean isAuthentic() { return true;}
            public Connection getConnection() { return new Pool(null).getConnection();}
            public void invalidate() {}
        };
        ByteArrayInputStream body = new ByteArrayInputStream(
            "<XmlData><RowSet><Row><SAVE_TEST PKField=\"ID\"><ID>1</ID></SAVE_TEST></Row></RowSet></XmlData>".getBytes());
        // The session proxy returns the user for every call, so any attribute lookup finds it.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {HttpSession.class}, (p, m, a) -> user);
        // The request proxy answers only getSession and getInputStream, which reads the XML body;
        // every other call returns null.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getSession") ? session
                : m.getName().equals("getInputStream") ? new ServletInputStream() { public int read() { return body.read();} }
                : null);
        // A one-element array lets the lambda record the status passed to setStatus.
        int[] status = {0};
        HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {HttpServletResponse.class}, (p, m, a) -> {
                if (m.getName().equals("setStatus")) status[0] = (Integer) a[0];
                return m.getName().equals("getWriter") ? new PrintWriter(new StringWriter()) : null;
            });
        // The servlet prepares no data source, and its save handler throws SecurityException from
        // sqlReady, as when rights are lacking; doPost must turn that into status 401.
        new XMLServletAC() {
            protected DataSourceIF prepareDataSource(Parameters pars) { return null;}
            protected SaveHandler setDataHandler() {
                return new SaveHandler() {
                    protected boolean sqlReady(SQLGenerator gen, String context) { throw new SecurityException();}
                };
            }
        }.doPost(req, res);
        assertEquals(401, status[0]);
    }
}
