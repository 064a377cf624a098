package com.cytelix.xmlserver;

/**
 * Source of a query and of the request parameters its constraints use.
 */
public interface DataSourceIF
{
    public QueryStatementIF getQuery();
    /** Request parameters as {name, value} pairs. */
    public String[][] getParameters();
    public void setParameters(Parameters pars);
}
