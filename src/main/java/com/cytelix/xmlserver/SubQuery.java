package com.cytelix.xmlserver;

/**
 * A nested query together with the parent field whose value its foreign key must equal.
 */
public class SubQuery
{
    private String name;
    private QueryStatementIF query;
    private String pkField;

    public SubQuery(String name, QueryStatementIF query, String pkField)
    {
	this.name = name;
	this.query = query;
	this.pkField = pkField;
    }

    public String getName() { return name;}
    public QueryStatementIF getQuery() { return query;}
    /** Parent field, qualified as "table.field". */
    public String getPKField() { return pkField;}
}
