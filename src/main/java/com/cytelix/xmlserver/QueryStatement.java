package com.cytelix.xmlserver;

import com.cytelix.util.AttrPair;
import com.cytelix.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  Class for representing SQL query that can be used with the database.
 *  <p>
 *  Database query has one or more tables as a source and can contain one or more subqueries.
 *  This class holds all tables taking part in query, selected fields(columns), optional WHERE,
 *  ORDER BY and GROUP BY clauses, and all subqueries. SQL statement for query is generated
 *  at runtime when it is going to be executed.
 *  </p>
*/

public class QueryStatement implements QueryStatementIF {

   /** SQL text from which this statement is built */
   private String sqlSrc;

   /** Function for extracting table name from 'Table AS Alias' format. */
   private String extractTblName( String tblName )
   {
      // =============================================================
      // Table name ends at " AS " or, failing that, at the first blank.
      // =============================================================
      int aPos = _contains( tblName, AS );
      if( aPos == -1 )
         aPos = tblName.indexOf(' ');

      if( aPos != -1 )
         return tblName.substring( 0, aPos );
      else
         return tblName;
   }

   /** SQL statement used to create this query with expression parts replaced */
   private String sqlCompiled = null;

   /** Part of SQL statement that needs parameter processing */
   private String sql4Parsing;

   /** Pointer to a parent data source object */
   private DataSourceIF  parent;

   /** Used for statement created with arguments ("Prepared statement") */
   private PreparedStatement stmt = null;

   /** Table that query works with */
   private TableInfo tables[];

   /** Column (or Field) set that query defines to access the table */
   private FieldInfo fields[];

   private Vector subQueries = null;
   /** Table/Primary key pairs for all tables used in query  */
   private Hashtable pkFields= new Hashtable();

   private Vector attributes = null;

   /** WHERE clause to restrict columns of the primary table */
   protected String whereClause = "";

   /** ORDER BY clause to set order */
   protected String orderClause = "";

   /** GROUP BY clause */
   protected String groupClause = "";

   /** Number of columns that query returns */
   protected int numColumns;

   /** Offset that defines first row in a subset for incremental retrieval */
   protected String limitOffset = "0";

   /** Max. number of rows in incremental retrieval */
   protected String limitNumRows = "0";

   /** Name of the query as specified in XML query sheet */
   protected String queryName = null;

   /** Name of the (single) table return by query */
   protected String qryTableName = null;

   /** XML tag for table returned by query */
   protected String tag = null;

   /** XML tag for table rows */
   protected String rowTag = null;

   /** This flag indicates whether row with empty field value should be included into result. */
   protected boolean omitRow = false;

   /** Distinct clause for SELECT list: "SELECT DISTINCT ..." */
   protected boolean distinct = false;

   /** Should this query be processed skeletally (fields as empty nodes) */
   protected boolean skeleton = false;

   // Generic SQL terms definitions
   public static final String SELECT = "SELECT ";
   public static final String FROM = " FROM ";
   public static final String WHERE = " WHERE ";
   public static final String ORDER_BY = " ORDER BY ";
   public static final String GROUP_BY = " GROUP BY ";
   public static final String AS = " AS ";
   public static final String DISTINCT = "DISTINCT ";
   public static final String AND = " AND ";

// ---------------------------------------------------------------------
// Execution error
// ---------------------------------------------------------------------
  /** Generates exception for malformed query */
   private void _error()
   {
      throw new GeneralException(null, "SQL query statement '" + sqlSrc + "' is malformed");
   }

// ---------------------------------------------------------------------
// Finds tag in the source string, as given or in lower case
// ---------------------------------------------------------------------
   private int _contains( String src, String tag )
   {
      int pos;
      pos = src.indexOf(tag);
      if( pos == -1 )
         pos = src.indexOf(tag.toLowerCase());
      return pos;
   }

// ----------------------------------------------------------------------
// Converts string to upper case and trims it; null stays null.
// ----------------------------------------------------------------------
   private String _norm( String in )
   {
      if( in != null )
         return in.toUpperCase().trim();
      else
         return null;
   }

   /** Constructor for subclasses. */
   protected QueryStatement() {}

   /**
    *  Constructor that should be used on server side.
    *  Parameters for statement will be processed in place during generation of
    *  statement on execution.
   */
   public QueryStatement( String sqlStmt, String queryName )
   {
      this(sqlStmt);
      this.queryName = queryName;
   }

   /** Constructor for simple SQL statement */
   public QueryStatement( String sqlStmt )
   {
      parse(sqlStmt);
   }
   // -------------------------------------------------------------------

   /**
     * Prepares the SQL statement, if it has not been done before, and makes connection object
     * active. Client program should execute statement to get result set.
    */
   public PreparedStatement prepareStatement( Connection conn ) throws SQLException
   {
      if( sqlCompiled == null )
         generate();
      // the caller gets the statement prepared here, not one that a concurrent request sharing
      // this query stored in the field since
      PreparedStatement prepared = conn.prepareStatement(processParameters());
      this.stmt = prepared;
      return prepared;
   }

   /**
    * Executes the prepared statement.
    * @return a ResultSet object that contains the result of this query.
    */
   public ResultSet executeQuery() throws SQLException
   {
      if( stmt == null )
         throw new SQLException("Statement object is not prepared");
      return stmt.executeQuery();
   }

   /**
    * Closes underlying PreparedStatement object.
    */
   public void close() throws SQLException
   {
      if( stmt != null ) stmt.close();
   }

   /**
    * Sets given explression for field identified by index.
    * Field expression is used to copy field data either in whole or partially.
    * @param fldIdx field index ( 1-based )
    * @param fldExpr new expression string. No expression at all will be used when
    *                expression is null zero-length string. If expression contains
    *                two instances of '$' character, data that goes between them is
    *                copied, and expression without '$'s is used for substitution
    *                of original data.
    */
   public void setExpression( int fldIdx, String fldExpr )
   {
      if( fldIdx < 1 || fldIdx > numColumns )
         throw new GeneralException( null, "Field index " + fldIdx + " is invalid" );
      FieldInfo fi = fields[fldIdx-1];
      fi.setFieldExpr(fldExpr);
   }

   /**
    *  Sets nested subquery.
    *  @param subQuery subquery
    *  @param pkField parent field that should match 'fkField' field in subquery.
    *  @param fkField foreign key field from subquery.
    */
   public void setSubQuery( QueryStatementIF subQuery, String pkField, String fkField )
   {
      pkField = _norm(pkField);
      fkField = _norm(fkField);
      if( subQueries == null )
         subQueries = new Vector();
      subQueries.add( new SubQuery( subQuery.getQueryName(), subQuery, pkField) );
      ((QueryStatement) subQuery).setSubqueryConstraint(fkField);
      subQuery.setParent(parent);
   }

   // Sets subquery constraint; the subquery's own condition is bracketed, so that an OR in it
   // does not escape the foreign key
   private void setSubqueryConstraint( String fkField )
   {
      if( whereClause.length() > 0 )
         whereClause = "(" + whereClause + ")" + AND + fkField + "=?";
      else
         whereClause = fkField + "=?";
   }

   /**
    *  Returns true if this query has one or more subqueries.
    *  This information is helpful for clients since it may change way how
    *  data would be processed.
    */
   public boolean hasSubQueries()
   {
      if( subQueries != null )
         return true;
      else
         return false;
   }

   /**
    *  Returns enumeration of subqueries, or null if there are none.
    */
   public Enumeration getSubQueries()
   {
      return (subQueries != null)? subQueries.elements() : null;
   }

   /** Sets field as primary key for table. Field could be fully qualified with table name */
   public void setPKField( String pkField )
   {
      pkField = _norm(pkField);
      int pos = pkField.indexOf('.');
      
      if( pos < 0 )
         pkFields.put("" + qryTableName, pkField);
      else
         pkFields.put(pkField.substring(0,pos), pkField.substring(pos+1));
   }

   /** Returns name of primary key field for given table */
   public String getPKField( String tblName )
   {
      return (String) pkFields.get(_norm(tblName));
   }

   /** Returns name of the query as it was set in XML */
   public String getQueryName()
   {
      return queryName;
   }

   /** Returns SQL statement text that query generates */
   public String getSQL()
   {
      if( sqlCompiled == null )
         generate();
      return processParameters();
   }

   /** Sets attribute for query. Attribute will be added to query tag */
   public void addAttribute( String attrName, String attrValue )
   {
      if( attributes == null )
         attributes = new Vector();
      attributes.add( new AttrPair(attrName,attrValue) );
   }

   /**
     * Returns enumeration of all attributes for query, or null if there are no attributes. */
   public Enumeration getAttributes()
   {
      return (attributes != null)? attributes.elements() : null;
   }

   /** Returns table name for column identified by index
     *  @param index 1-based column index to retrieve table name for.
   */
   public String getTableName( int index ) throws SQLException
   {
      if( qryTableName != null )
         return qryTableName;
      if( index >= 1 && index <= numColumns )
         return fields[index-1].getTableName();
      else
         throw new SQLException( "Column at index "+index+" not found");
   }

   /** Returns XML tag for query */
   public String getTag()
   {
      return tag;
   }

   /** Sets XML tag for query */
   public void setTag( String tag )
   {
      this.tag = tag;
   }

   /** Returns XML tag for row */
   public String getRowTag()
   {
      return rowTag;
   }

   /** Sets XML tag for row */
   public void setRowTag( String rowTag )
   {
      this.rowTag = rowTag;
   }

   /** Returns true if row with empty field value should be omitted from output. */
   public boolean omitRow()
   {
      return omitRow;
   }

   /** Sets "omit" flag that defines if row with empty field value will be included into result. */
   public void setOmitRow( boolean omit )
   {
      omitRow = omit;
   }

   /**
    * Returns value of skeleton flag - the flag that defines whether rows that
    * have empty values meant for column values should be stripped of all columns
    * it there are no values for any column at all. It defaults to false.
    * When skeleton flag is true, non-empty rows will be returned, but each row's
    * columns might be empty.
   */
   public boolean skeleton()
   {
      return skeleton;
   }

   /** Sets skeleton flag for query tree processing. */
   public void setSkeleton( boolean skeleton )
   {
      this.skeleton = skeleton;
   }

   /** Sets parent data source that will hold this query. */
   public void setParent( DataSourceIF parent )
   {
      this.parent = parent;
   }

   /** Sets table information from vector. */
   protected final void setTables( Vector vTables )
   {
      int n = vTables.size();
      tables = new TableInfo[n];
      for( int i = 0 ; i < n; i++ )
         tables[i] = (TableInfo) vTables.elementAt(i);
   }

   /** Sets field information from vector. */
   protected final void setFields( Vector vFields )
   {
      numColumns = vFields.size();
      fields = new FieldInfo[numColumns];
      for( int i = 0 ; i < numColumns; i++ )
         fields[i] = (FieldInfo) vFields.elementAt(i);
   }

   /** Returns table info for this query */
   public TableInfo[] getTables()
   {
      return tables;
   }

   /** Returns copy of field info for this query */
   public FieldInfo[] getQueryInfo()
   {
      int len = fields.length;
      FieldInfo[] newFields = new FieldInfo[len];
      System.arraycopy( fields, 0, newFields, 0, len );
      return newFields;
   }

   /**
     * Parses query statement to save required info for future runtime processing.
    */
   private void parse( String sqlStmt )
   {
      tables = new TableInfo[0];
      fields = new FieldInfo[0];
      whereClause = "";
      orderClause = "";
      groupClause = "";

      Vector vTables = new Vector();
      Vector vFields = new Vector();
      sqlSrc = sqlStmt;
      sqlStmt = Util.compress(sqlStmt).trim();
      int pos = _contains( sqlStmt, SELECT );
      if( pos != 0 )
         _error();
      // Get columns part
      sqlStmt = sqlStmt.substring(SELECT.length()).trim();
      pos = _contains( sqlStmt, FROM );
      if( pos < 0 )
         _error();

      // Parts are: uppercase fields and unchanged tail after 'from'
      String fldPart = _norm( sqlStmt.substring( 0, pos ));
      sqlStmt = sqlStmt.substring(pos+FROM.length());

      // Identify tail position for tables
      pos = -1;
      pos = Util.minPositive(_contains( sqlStmt, WHERE ), pos );
      pos = Util.minPositive(_contains( sqlStmt, GROUP_BY ), pos );
      pos = Util.minPositive(_contains( sqlStmt, ORDER_BY ), pos );

      String tablesPart;
      String tail;
      if( pos >= 0 )
      {
         tablesPart = _norm( sqlStmt.substring(0,pos));
         tail = sqlStmt.substring(pos);
      }
      else
      {
         tablesPart = _norm( sqlStmt );
         tail = "";
      }

      // Get table names
      int lastPos = 0;
      String tblName;
      int newPos;

      for(;;)
      {
         newPos = tablesPart.indexOf( ',', lastPos );
         if( newPos == -1 )
            break;
         tblName = tablesPart.substring(lastPos, newPos ).trim();
         vTables.add( new TableInfo(extractTblName(tblName)) );
         lastPos = newPos + 1;
      }

      tblName = tablesPart.substring( lastPos ).trim();
      vTables.add( new TableInfo(extractTblName(tblName)) );
      if( vTables.size() == 0 )
         _error();
      setTables(vTables);
      qryTableName = (tables.length==1)? tables[0].getTableName() : null;

      // Get field names

      pos = fldPart.indexOf(DISTINCT);

      if( pos == 0 ){
         distinct = true;
         fldPart = fldPart.substring(DISTINCT.length()).trim();
      }
      // elsewhere DISTINCT may only stand inside brackets, as in COUNT(DISTINCT T.A)
      else if( pos != -1 && fldPart.lastIndexOf('(', pos) <= fldPart.lastIndexOf(')', pos) )
         _error();

      lastPos = 0;
      String fldName;

      for(;;)
      {
         newPos = fldPart.indexOf( ',', lastPos );
         if( newPos == -1 )
            break;
         fldName = fldPart.substring(lastPos, newPos ).trim();
         vFields.add( new FieldInfo(fldName, qryTableName) );
         lastPos = newPos + 1;
      }
      fldName = fldPart.substring( lastPos ).trim();
      vFields.add( new FieldInfo(fldName, qryTableName) );
      if( vFields.size() == 0 )
         _error();
      setFields(vFields);

      // Get optional part. It could be WHERE, GROUP BY and ORDER BY in any combination
      if( tail.length() > 0 )
      {
         int wherePos = _contains( tail, WHERE );
         int orderPos = _contains( tail, ORDER_BY );
         int groupPos = _contains( tail, GROUP_BY );

         if( wherePos >= 0 )
         {
            // Where should be the very first
            if( wherePos != 0 )
               _error();
            if( orderPos >= 0 )
            {
               if( groupPos >= 0 )
               {
                  // All 3 clauses present
                  if( orderPos > groupPos )
                  {
                     whereClause = tail.substring( WHERE.length(), groupPos );
                     groupClause = tail.substring( groupPos+GROUP_BY.length(), orderPos );
                     orderClause = tail.substring( orderPos+ORDER_BY.length() );
                  }
                  else
                  {
                     whereClause = tail.substring( WHERE.length(), orderPos );
                     orderClause = tail.substring( orderPos+ORDER_BY.length(), groupPos );
                     groupClause = tail.substring( groupPos+GROUP_BY.length() );
                  }
               }
               else
               {
                  // No group spec at all
                  whereClause = tail.substring( WHERE.length(), orderPos );
                  orderClause = tail.substring( orderPos+ORDER_BY.length() );
               }
            }
            else
            {
               // No order spec at all
               if( groupPos >= 0 )
               {
                  whereClause = tail.substring( WHERE.length(), groupPos );
                  groupClause = tail.substring( groupPos+GROUP_BY.length() );
               }
               else
               {
                  if( wherePos != 0 )
                     _error();
                  whereClause = tail.substring( WHERE.length() );
               }
            }
         }
         else
         {
            // No where clause at all
            if( groupPos >= 0 )
            {
               // Group exist
               if( orderPos >= 0 )
               {
                  if( orderPos > groupPos )
                  {
                     if( groupPos != 0 )
                        _error();
                     groupClause = tail.substring( GROUP_BY.length(), orderPos );
                     orderClause = tail.substring( orderPos+ORDER_BY.length() );
                  }
                  else
                  {
                     if( orderPos != 0 )
                        _error();
                     orderClause = tail.substring( ORDER_BY.length(), groupPos );
                     groupClause = tail.substring( groupPos+GROUP_BY.length() );
                  }
               }
               else
               {
                  // No order clause
                  if( groupPos != 0 )
                     _error();
                  groupClause = tail.substring( GROUP_BY.length() );
               }
            }
            else
            {
               if( orderPos >= 0 )
               {
                  if( orderPos != 0 )
                     _error();
                  orderClause = tail.substring( ORDER_BY.length() );
               }
               // Else ignore tail.
            }
         }
      }
   }

   // ---------------------------------------------------------------------------------

   /** Generates the envitable query statement.
     *  <p>
     *  Query statement should meet all requirements of the target database.
     *  <p>
     *  To support portability, this function calls method defined by
     *  current database vendor integration class to generate statement text.
   */
   private void generate()
   {
      DBVendorIF dbVendor = XDBApplication.getDBVendor();
      String sql = dbVendor.genQueryStatement(
         fields, tables, distinct, whereClause, orderClause, groupClause,
         limitOffset, limitNumRows );
      // Save part of SQL text that is amendable to parameter processing into 'sql4Parsing'
      int compiledOffset = sql.indexOf( QueryStatement.WHERE ) + QueryStatement.WHERE.length();
      if( compiledOffset > 0 )
      {
         sqlCompiled = sql.substring( 0, compiledOffset );
         sql4Parsing = sql.substring( compiledOffset );
      }
      else
      {
         sqlCompiled = sql;
         sql4Parsing = "";
      }

   }

   /**
     *  Processes parameters like '@par_NAME' in SQL query and returns query ready for execution.
     * Target SQL query is used as a source for parsing.
     * Returns database condition statement.
     * @return complete SQL string including data source parameters (all optional parts included).
    */
   private String processParameters()
   {
      // ---------------------------------------------------------
      // Setup parameters for condition statement
      // ---------------------------------------------------------
      StringBuffer ret = new StringBuffer(sqlCompiled);
      String[][] parameters=( parent != null ) ? parent.getParameters() : null;

      // Process parameters if any
      if( sql4Parsing.length() > 0 )
      {
         if( parameters != null )
         {
            int processed = 0;
            int parStart;

            for(;;)
            {
               parStart = sql4Parsing.indexOf( '@', processed );
               // an '@' within a word, as in an e-mail address, starts no parameter
               while( parStart > 0 && Character.isLetterOrDigit(sql4Parsing.charAt(parStart-1)) )
                  parStart = sql4Parsing.indexOf( '@', parStart+1 );
               if( parStart == -1 )
                  break;
               // Find parameter name extent.
               int parEnd = parameterEnd(sql4Parsing, parStart );
               ret.append(sql4Parsing.substring(processed, parStart));
               String parName = sql4Parsing.substring( parStart+1, parEnd );
               boolean bFound = false;
               for( int i=0; i<parameters.length; i++ )
               {
                  if( parName.compareToIgnoreCase(parameters[i][0]) == 0 )
                  {
                     ret.append(parameters[i][1]);
                     bFound = true;
                     break;
                  }
               }
               if( !bFound )
                  throw new GeneralException( null, "Value for parameter '" + parName + "' not given" );
               processed = parEnd;
            }
            // Append the rest of SQL string after the last parameter.
            ret.append( sql4Parsing.substring(processed) );
         }
         else
         {
            // No processing - use statement "as it was generated"
            ret.append( sql4Parsing );
         }
      }
      return ret.toString();
   }

   private int parameterEnd( String s, int pos )
   {
      int len = s.length();
      for(;pos<len;)
      {
         char c = s.charAt(pos);
         if( c == ' ' || c == '=' || c == ',' || c== '\'' || c=='.' )
            break;
         pos++;
      }
      return pos;
   }
}
