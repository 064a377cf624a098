package com.cytelix.xmlserver;

import java.sql.SQLException;

/**
 * Database dialect module.
 */
public interface DBVendorIF
{
    /** Database specific information for the exception. */
    public String getErrorInfo(SQLException exc);
    /** SELECT statement in the database's SQL; numrows "0" means no row limit. */
    public String genQueryStatement(FieldInfo[] fields, TableInfo[] tables, boolean distinct, String whereClause,
                                    String orderClause, String groupClause, String offset, String numrows);
}
