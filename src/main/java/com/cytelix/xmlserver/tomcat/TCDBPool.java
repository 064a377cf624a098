package com.cytelix.xmlserver.tomcat;

import com.cytelix.xmlserver.DBPoolIF;
import com.cytelix.xmlserver.GeneralException;
import com.cytelix.xmlserver.Logger;

import java.sql.Connection;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/** Connection pool implementation of DBPoolIF based on the Tomcat JNDI DataSource */
public class TCDBPool implements DBPoolIF {
    /** Create connection pool manager */
    public TCDBPool(String appName) {
        // look up the connection pool
        try {
            Context initCtx = new InitialContext();
            ctx = (Context) initCtx.lookup("java:comp/env");
            pool = (DataSource) ctx.lookup("jdbc/" + appName);
        }
        catch (Exception e) {
            Logger.log("TCDBPool initialization failed", e);
            throw new GeneralException(e, "TCDBPool initialization failed");
        }
    }

    /** Return connection from connection pool */
    public Connection getConnection() {
        Connection conn = null;
        try {
            conn = pool.getConnection();
        }
        catch (Exception e) {
            Logger.log("CDBPool.getConnection failed", e);
            throw new GeneralException(e, "Getting connection from pool failed");
        }

        return conn;
    }

    public Connection getConnection(String user, String password) {
        // use given username & password instead of one from the pool
        Connection conn = null;
        try {
            conn = pool.getConnection(user, password);
        }
        catch (Exception e) {
            Logger.log("TCDBPool.getConnection failed", e);
            throw new GeneralException(e, "Getting connection from pool failed");
        }

        return conn;
    }

    private Context ctx = null;
    private DataSource pool = null;
}
