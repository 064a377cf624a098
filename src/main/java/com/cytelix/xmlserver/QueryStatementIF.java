/*
 * Describes a query to the processors. prepareStatement yields the JDBC statement, getQueryInfo
 * and getTables give the select list and FROM tables, and getSubQueries gives the nested queries.
 */
package com.cytelix.xmlserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * A query with its tables, fields and subqueries.
 */
public interface QueryStatementIF
{
    public PreparedStatement prepareStatement(Connection conn) throws SQLException;
    public String getQueryName();
    public Enumeration getSubQueries();
    public String getPKField(String tblName);
    public Enumeration getAttributes();
    public FieldInfo[] getQueryInfo();
    public TableInfo[] getTables();
    public boolean omitRow();
    public boolean skeleton();
    public void setParent(DataSourceIF parent);
}
