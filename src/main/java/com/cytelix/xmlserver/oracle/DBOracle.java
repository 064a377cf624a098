/*
 * Builds an Oracle SELECT string from field and table descriptors plus optional where, group,
 * order and row-limit parts. Join constraints from the second table onward come first in WHERE,
 * then the caller's where text, each joined by AND. A numrows of "0" means no limit, and any other
 * value becomes a ROWNUM condition. orderClause, groupClause and numrows must be non-null, since
 * they are read with length() or equals().
 */
package com.cytelix.xmlserver.oracle;

import com.cytelix.util.Util;
import com.cytelix.xmlserver.DBVendorAC;
import com.cytelix.xmlserver.FieldInfo;
import com.cytelix.xmlserver.TableInfo;

/** Implementation of DBVendorIF for Oracle */
public class DBOracle extends DBVendorAC
{
    protected String setBundleName()
    {
         return "ORAMsg";
    }

    /** generate statement using Oracle specific syntax */
    public String genQueryStatement( FieldInfo[] fields, TableInfo[] tables ,boolean distinct,String whereClause,
     String orderClause,String groupClause,String offset , String numrows)
    {

        // format prologue "SELECT FIELD1,FIELD2 FROM TABLE1,TABLE2 ......"
        StringBuffer ret = new StringBuffer( "SELECT " );

        if(distinct )
        {
            ret.append("DISTINCT ");
        }

        int numColumns = fields.length;
        int i;
        // Commas go between fields only, never after the last one.
        for( i = 0; i < numColumns; i++ )
        {
            FieldInfo fldInfo = fields[i];
            ret.append(fldInfo.toString());
            if( i != numColumns - 1 )
            {
                ret.append( ',' );
            }
        }
        // tables must hold at least one element; the first table only supplies its name and alias.
        ret.append( " FROM " ).append( tables[0].getTableName() );
        if( tables[0].getAlias() != null )
        {
            ret.append( ' ' ).append( tables[0].getAlias() );
        }

        // format table1, table2, ...
        for( i = 1; i < tables.length; i++ )
        {
            ret.append( ',' ).append( tables[i].getTableName() );
            String alias = tables[i].getAlias();
            if( alias != null )
            {
                ret.append( ' ' ).append( alias );
            }

        }
        // where clause

        boolean hasWhere = false;
        // Starts at 1 because the first table has no join constraint of its own; tables with
        // NO_JOIN add nothing.
        for( i = 1; i < tables.length; i++ )
        {
            TableInfo tbl = tables[i];

            if( tbl.getJoinType() != TableInfo.NO_JOIN )
            {
                if( !hasWhere )
                {
                    ret.append( " WHERE " );
                    hasWhere = true;
                }
                else
                {
                    ret.append( " AND " );
                }

                ret.append( tbl.getConstraint() );

                // The Oracle outer-join marker "(+)" is appended to the end of that table's
                // constraint text.
                if( tbl.getJoinType() == TableInfo.OUTER_JOIN )
                {
                    ret.append( "(+)" );
                }
            }
        }

        if(!Util.nullString(whereClause))
        {
            if( !hasWhere )
            {
                ret.append( " WHERE " );
                hasWhere = true;
            }
            else
            {
                ret.append( " AND " );
            }
                ret.append(whereClause);
        }
        // with an order the rows are counted after sorting, in an enclosing query below
        if(!numrows.equals("0") && orderClause.length()==0)
        {
            // Example: numrows "10" with no order and no other conditions gives "... FROM T WHERE
            // ROWNUM<=10".
            if(!hasWhere)
                ret.append(" WHERE ").append("ROWNUM<=").append(numrows);
            else
                ret.append(" AND ").append("ROWNUM<=").append(numrows);
        }


        if(groupClause.length()>0)
        {
            ret.append(" GROUP BY ");
            ret.append(groupClause);
        }

         // Oracle numbers rows before sorting, so the limit goes in an outer query. Example:
         // "SELECT * FROM (SELECT A FROM T ORDER BY A) WHERE ROWNUM<=5".
         if(orderClause.length()>0)
        {
            ret.append(" ORDER BY ");
            ret.append(orderClause);
            if(!numrows.equals("0"))
                return "SELECT * FROM (" + ret + ") WHERE ROWNUM<=" + numrows;
         }
        return ret.toString();
    }
}
