package com.cytelix.xmlserver;

/**
 * Represents a field in the database, qualified by its table.
 */
public class FieldInfo
{
    private String tblName;
    private String fldName;
    private String fldExpr;

    /*
     * Constructs a field information.
     * @param fldInfo Field name, either plain or qualified as "table.field".
     * @param tblInfo Table name used when fldInfo is not qualified, if any.
     */
    public FieldInfo(String fldInfo, String tblInfo)
    {
	// The name is split at the first dot, so "a.b.c" gives table "a" and field "b.c". A qualified
	// name takes precedence over tblInfo.
	int pos = fldInfo.indexOf('.');
	if (pos < 0)
	{
	    if (tblInfo == null)
		throw new GeneralException(null, "Composite field name expected");
	    tblName = tblInfo;
	    fldName = fldInfo;
	}
	else
	{
	    tblName = fldInfo.substring(0, pos);
	    fldName = fldInfo.substring(pos + 1);
	}
	fldExpr = null;
    }

    public void setFieldExpr(String fldExpr) { this.fldExpr = fldExpr;}
    public String getFieldName() { return fldName;}
    public String getTableName() { return tblName;}
    public String toString()
    {
	String ret;
	// A set expression replaces "table.field" only in toString. The getters still return the
	// parsed parts.
	if (fldExpr != null)
	    ret = fldExpr;
	else
	    ret = tblName + "." + fldName;
	return ret;
    }
}
