package com.cytelix.xmlserver;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds a query and the request parameters that its constraints refer to as '@name'.
 * It is the parent of its query and of all the query's subqueries.
 */
public class DataSource implements DataSourceIF
{
    private QueryStatementIF query = null;
    /* a cached source serves concurrent requests, so each request thread keeps its own values */
    private final ThreadLocal<String[][]> parameters = new ThreadLocal<String[][]>();

    public QueryStatementIF getQuery() { return query;}

    public void setQuery(QueryStatementIF query)
    {
	this.query = query;
	adopt(query);
    }

    public String[][] getParameters() { return parameters.get();}

    /** Takes the values of all parameters, path info included. */
    public void setParameters(Parameters pars)
    {
	Vector v = new Vector();
	Enumeration names = pars.getParameterNames();
	while (names != null && names.hasMoreElements())
	{
	    String name = (String)names.nextElement();
	    v.add(new String[] {name, pars.getParameter(name)});
	}
	parameters.set((String[][])v.toArray(new String[v.size()][]));
    }

    private void adopt(QueryStatementIF qry)
    {
	qry.setParent(this);
	Enumeration subs = qry.getSubQueries();
	if (subs != null)
	    while (subs.hasMoreElements())
		adopt(((SubQuery)subs.nextElement()).getQuery());
    }
}
