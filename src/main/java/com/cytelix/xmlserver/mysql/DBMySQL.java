/*
 * Builds a MySQL SELECT from the query's parts. The select list comes first, then the FROM list,
 * where each table after the first is attached by JOIN, LEFT JOIN or a comma according to its join
 * type. Optional WHERE, GROUP BY and ORDER BY clauses and a LIMIT offset,count follow.
 */
package com.cytelix.xmlserver.mysql;

import com.cytelix.util.Util;
import com.cytelix.xmlserver.DBVendorAC;
import com.cytelix.xmlserver.FieldInfo;
import com.cytelix.xmlserver.TableInfo;

/** Implementation of DBVendorIF for MySQL and MariaDB */
public class DBMySQL extends DBVendorAC
{
    /** generate statement using MySQL specific syntax */
    public String genQueryStatement( FieldInfo[] fields, TableInfo[] tables ,boolean distinct,String whereClause,
     String orderClause,String groupClause,String offset , String numrows)
    {
        StringBuffer ret = new StringBuffer( "SELECT " );

        if( distinct )
            ret.append( "DISTINCT " );

        for( int i = 0; i < fields.length; i++ )
        {
            if( i > 0 )
                ret.append( ',' );
            ret.append( fields[i].toString() );
        }

        // FROM table1 alias1 JOIN table2 alias2 ON ... LEFT JOIN table3 alias3 ON ...
        ret.append( " FROM " );
        for( int i = 0; i < tables.length; i++ )
        {
            TableInfo tbl = tables[i];
            if( i > 0 )
            {
                if( tbl.getJoinType() == TableInfo.INNER_JOIN )
                    ret.append( " JOIN " );
                else if( tbl.getJoinType() == TableInfo.OUTER_JOIN )
                    ret.append( " LEFT JOIN " );
                else
                    ret.append( ',' );
            }
            ret.append( tbl.getTableName() );
            if( tbl.getAlias() != null )
                ret.append( ' ' ).append( tbl.getAlias() );
            // The first table and NO_JOIN tables get no ON clause, so their constraint is not
            // written here.
            if( i > 0 && tbl.getJoinType() != TableInfo.NO_JOIN )
                ret.append( " ON " ).append( tbl.getConstraint() );
        }

        if( !Util.nullString(whereClause) )
            ret.append( " WHERE " ).append( whereClause );
        if( !Util.nullString(groupClause) )
            ret.append( " GROUP BY " ).append( groupClause );
        if( !Util.nullString(orderClause) )
            ret.append( " ORDER BY " ).append( orderClause );
        // Any numrows other than "0" adds a limit. For example, offset "20" and numrows "10" give
        // " LIMIT 20,10", that is rows 21 to 30.
        if( !"0".equals(numrows) )
            ret.append( " LIMIT " ).append( offset ).append( ',' ).append( numrows );
        return ret.toString();
    }
}
