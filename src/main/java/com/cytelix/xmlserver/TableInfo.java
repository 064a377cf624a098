package com.cytelix.xmlserver;

/**
 * Represents a table of a query, with its alias and the relation that joins it.
 */
public class TableInfo
{
    public static final char NO_JOIN = 'N';
    public static final char INNER_JOIN = 'I';
    public static final char OUTER_JOIN = 'O';

    private String tblName;
    private String alias = null;
    private String constraint = null;
    private char joinType = NO_JOIN;

    public TableInfo(String tblName) { this.tblName = tblName;}

    /**
     * @param constraint the join condition, for example "O.CUSTOMER_ID=C.ID"
     * @param joinType INNER_JOIN or OUTER_JOIN
     */
    public TableInfo(String tblName, String constraint, char joinType)
    {
	this.tblName = tblName;
	this.constraint = constraint;
	this.joinType = joinType;
    }

    public String getTableName() { return tblName;}
    public String getAlias() { return alias;}
    public void setAlias(String alias) { this.alias = alias;}
    public String getConstraint() { return constraint;}
    public char getJoinType() { return joinType;}
}
