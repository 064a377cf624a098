package com.cytelix.xmlserver;

import java.sql.Connection;

/**
 * Connection pool module.
 */
public interface DBPoolIF
{
    public Connection getConnection();
    /** Connection opened with the given database user's credentials. */
    public Connection getConnection(String user, String password);
}
