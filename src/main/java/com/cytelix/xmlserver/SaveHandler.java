package com.cytelix.xmlserver;

import com.cytelix.util.SQLGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

/** SaveHandler class is responsible for saving data in the XML document into
  * the relational database. It is used by SAXDBStore adapter in startElement()
  * and endElement() methods. SAXDBStore instance provides actual event handling
  * and uses this SaveHandler object for real DB operation. By derivation from
  * this class programmer can implement application-specific data transfer
  * policies ( rollback, commit, pre- and post-processing etc.)<P>
  *
  * Default implementation of SaveHandler class includes 4 commit policies:
  * AUTO_COMMIT, ROW_COMMIT, ROWSET_COMMIT and DOCUMENT_COMMIT.
  * Each SaveHandler subclass can have its own set of policies. Requested commit
  * level is returned by virtual function setCommitLevel().
  *
  * SaveHandler objects can be associated with AppUser objects, which spawn
  * unique connections for client. If no user is associated, client uses
  * shared connections.
  */

public class SaveHandler {

   /** Autocomitting mode - for debugging purposes only */
   public final static int AUTO_COMMIT = 0;

   /** Committing at the end of table row */
   public final static int ROW_COMMIT = 1;

   /** Committing at the end of rowset */
   public final static int ROWSET_COMMIT = 2;

   /** Committing at the end of document. */
   public final static int DOCUMENT_COMMIT = 3;

   // Atomic database operations
   public final static int MODIFY_RECORD = 10;
   public final static int INSERT_RECORD = 11;
   public final static int DELETE_RECORD = 12;
   public final static int NULL_OPERATION = 13;

   protected DBPoolIF dbPool;
   protected DBVendorIF dbAnalyzer;

   private boolean errorFlag;

   // Protected to have them available in subclasses
   protected AppUserIF user = null;
   protected Connection conn = null;
   protected XSQLException se;
   protected String pkConstraint;

   /* primary key value that can be helpful to client application */
   protected String recordID = null;
   private String ctxID = null;

   /* constraint used in statements, with '?' standing for the primary key value */
   private String pkWhere = null;
   /* primary key value bound to pkWhere, or null when constraint was given */
   private String pkBoundValue = null;

   // Doubles single quotes so that value can stand inside a quoted SQL literal.
   private static String quoteLiteral( String value )
   {
      StringBuffer sb = new StringBuffer(value.length() + 8);
      for( int i = 0; i < value.length(); i++ )
      {
         char c = value.charAt(i);
         if( c == '\'' )
            sb.append('\'');
         sb.append(c);
      }
      return sb.toString();
   }

   /**
     *  Function returns requested commit level.
     *  Should be overridden if the subclass requires some other than default commit
     *  policy.
     *  setCommitLevel() implementation should return one of commit options:
     *  AUTO_COMMIT, ROW_COMMIT, ROWSET_COMMIT, DOCUMENT_COMMIT.
     *  @return ROW_COMMIT.
    */
   public int setCommitLevel()
   {
      return ROW_COMMIT;
   }

   // Function returns error from XML level to upper level, or null if there is
   // nothing to throw.
   public final XSQLException getXSQLException()
   {
      if( se.needToThrow() )
         return se;
      else
         return null;
   }

   /** Sets new user for saving data. */
   public void setUser( AppUserIF user )
   {
      this.user = user;
   }

   /**
    * Sets error flag to indicate that an error occurred during mapping source data into
    * DB record. This method can be called either from client code or from another library
    * class method when exception happens.
   */
   public void raiseError()
   {
      errorFlag=true;
   }

   /**
    *  Default event processing for document start.
    *  Default implementation does nothing.
   */
   protected void docStart() { }

   // ---------------------------------------------------------------------
   // This function is the virtual counterpart of docStart() for document end.
   // ---------------------------------------------------------------------
   protected void docEnd()
   {
   }

   /**
     *  Function is called from SaveAdapter derivatives as soon
     *  as corresponding SQLGenerator object collects all necessary data.
     * In default implementation just delegates to defaultProcessing().
    */
   protected boolean sqlReady( SQLGenerator gen, String context )
   {
      defaultProcessing( gen, null );
      return !getError();
   }

   /**
   * Finalizes processing: what a handler that was never cleaned up had not committed is
   * rolled back.
  */
   protected void finalize() throws Throwable
   {
      raiseError();
      cleanup();
   }

   // Rolls back, cleans up and throws GeneralException with given cause and message.
   protected final void genError( Throwable t, String msg )
   {
      raiseError();
      cleanup();
      throw new GeneralException( t, msg );
   }

   /** Returns error flag */
   protected final boolean getError()
   {
      return errorFlag;
   }

   /**
   * Returns true if record with given key field (or key expression)
   * exist in the database.
   * @param gen is a generator object which has all necessary field
   *  values filled in.
   * @param constraint optional constraint for selecting record to be
   *  modified. When this parameter is skipped or null, handler does
   *  self-explanatory job of building constraint based on primary key
   *  field and its value for the record being saved. To provide specific
   *  constraint, pass expression in the form like "id_le=1 AND id_ge=7"
   */
   protected final boolean recordExist( SQLGenerator gen, String constraint )
   {
      String pkField;
      String pkValue = null;

      if( constraint==null )
      {
         pkField = gen.getPKField();
         if( pkField == null )
            genError( null, "Primary key field is not defined" );

         pkValue = gen.getFieldValue(pkField);
         if( pkValue == null )
            genError( null, "Value for primary key field " + pkField + " could not be found" );
         this.pkConstraint = pkField + "='" + quoteLiteral(pkValue) + "'";
         this.pkWhere = pkField + "=?";
      }
      else
      {
         this.pkConstraint = constraint;
         this.pkWhere = constraint;
      }
      this.pkBoundValue = pkValue;

      boolean bExists = false;
      PreparedStatement stmt=null;
      try
      {
         stmt = conn.prepareStatement("SELECT COUNT(*) FROM " + gen.getTableName() +
            " WHERE " + pkWhere );
         if( pkBoundValue != null )
            stmt.setString(1, pkBoundValue);
         ResultSet rs = stmt.executeQuery();
         rs.next();
         bExists = (rs.getInt(1) > 0);
      }
      catch( SQLException e )
      {
         genError( e, "SAXDbStore.sqlReady: database operation failed" );
      }
      finally{
         try
         {
            if (stmt !=null) stmt.close();
         }
         catch (SQLException ex)
         {
            Logger.log("recordExist(): failed to close statement", ex);
         }
      }
      return bExists;
   }

   /** "Hook" for subclasses to return ID of the saved record.
     *  Default implementation returns null.
    */
   protected String getRecordID( SQLGenerator gen ) throws SQLException
   {
      return null;
   }

   /**
    * Processes saver event as atomic, i.e one that uses only one statement.
    * Processing could be insert, update or delete.
    * @return values INSERT_RECORD, MODIFY_RECORD or DELETE_RECORD depending on operation that
    * occurred, or NULL_OPERATION when record to delete does not exist.
   */
   protected final int defaultProcessing( SQLGenerator gen, String constraint )
   {
      String sqlStmt="";
      PreparedStatement stmt=null;

      int op = gen.getState();
      boolean bUpdate = false;
      if( op==MODIFY_RECORD ||
      op==DELETE_RECORD )
      {
         bUpdate=recordExist( gen, constraint );
      }

      if( bUpdate )
      {
         if( op==DELETE_RECORD )
            sqlStmt = gen.deleteStatement() + " WHERE " + pkWhere;
         else
            sqlStmt = gen.updateStatement() + " WHERE " + pkWhere;
      }
      else
      {
         if( op==DELETE_RECORD )
            return NULL_OPERATION;
         else
         {
            sqlStmt = gen.insertStatement();
            op=INSERT_RECORD;
         }
      }

      try
      {
         // By default update and commit database
         stmt = conn.prepareStatement(sqlStmt);
         int keyIdx = ( op==DELETE_RECORD )? 1 : gen.bindValues(stmt);
         if( bUpdate && pkBoundValue != null )
            stmt.setString(keyIdx, pkBoundValue);
         if( Logger.enable(5) )
            Logger.log("DB operation: " + sqlStmt );
         stmt.execute();
         gen.setState(op);
         XDBApplication.getAppCache().tblModified(gen.getTableName());

         recordID = getRecordID( gen );
      }
      catch( SQLException e )
      {
         addErrorInfo( e, sqlStmt );
      }
      finally{
         try
         {
            if (stmt !=null)stmt.close();
         }
         catch (SQLException ex)
         {

            Logger.log("defaultProcessing(): failed to close statement " + sqlStmt, ex);
         }
      }
      // Can be overridden in calling adapter by the caller if necessary
      return op;
   }

   /** Executes statement maintaining connection and statement. */
   protected final void updateDB( String sqlStmt )
   {
      Statement stmt=null;

      try
      {
         // By default update and commit database
         stmt = conn.createStatement();
         if( Logger.enable(5) )
            Logger.log("SaveHandler: "+sqlStmt );
         stmt.execute(sqlStmt);
      }
      catch( SQLException e )
      {
         addErrorInfo( e, sqlStmt );
      }
      finally{
         try
         {
            if (stmt !=null)stmt.close();
         }
         catch (SQLException ex)
         {
            Logger.log("SaveHandler.updateDB", ex);
         }
      }
   }

   /** Adds exception traceback to error array returned by server. */
   protected final void addErrorInfo( SQLException e, String sqlStmt )
   {
      Element errNode = se.setNode(null, XSQLException.ERROR_TAG, XDBApplication.getMsg("5"));
      errNode.setAttribute(XSQLException.REASON_TAG, dbAnalyzer.getErrorInfo(e) );
      Element dataNode = se.setNode(errNode, XSQLException.DATA_TAG, sqlStmt );
      if( ctxID != null && ctxID.length() > 0 )
         dataNode.setAttribute( XSQLException.ID_TAG, ctxID );
      raiseError();
   }

   /** Adds arbitrary message to error array returned by server. */
   protected final void addErrorInfo( String msg )
   {
      Element errNode = se.setNode(null, XSQLException.ERROR_TAG, XDBApplication.getMsg("5"));
      errNode.setAttribute(XSQLException.REASON_TAG, msg);
      if( ctxID != null && ctxID.length() > 0 )
      {
         Element dataNode = se.setNode( errNode, XSQLException.DATA_TAG, "" );
         dataNode.setAttribute( XSQLException.ID_TAG, ctxID );
      }
      raiseError();
   }

   // -----------------------------------------------------------------
   // Constructors
   // -----------------------------------------------------------------

   /** Constructor that uses default connection pool */
   public SaveHandler()
   {
      dbPool = XDBApplication.getDBPool();
      dbAnalyzer = XDBApplication.getDBVendor();
   }
   
   /** Constructor that allows server programmer to specify his own Connection Pool */
   public SaveHandler( DBPoolIF dbPool, DBVendorIF dbAnalyzer )
   {
      this.dbPool = dbPool;
      this.dbAnalyzer = dbAnalyzer;
   }

//----------------------------------------------------------------------
// Package-private methods.
//----------------------------------------------------------------------
   /**
     *  Initialization routine - gets connection etc.
    */
   void initialize()
   {
      se = new XSQLException();

      if( Logger.enable(5) )
         Logger.log("Storing data as '" + ((user==null)? "default user" : user.toString()) + "'" );
      if( user != null )
         conn = user.getConnection();
      else
         conn = dbPool.getConnection();
      // Set autocommit mode. Conn could have been acquired from the pool and set
      // to off previously.
      try{
         if( setCommitLevel() == AUTO_COMMIT )
         {
            if( !conn.getAutoCommit() )
               conn.setAutoCommit(true);
         }
         else
         {
            if( conn.getAutoCommit() )
               conn.setAutoCommit(false);
         }
      }
      catch( SQLException e ) {}
      errorFlag = false;
   }

   /**
     * Finalization routine.
     * It calls virtual commit() with the level set up in setCommitLevel to avoid
     * commiting data saved by other SaveHandler.
     * In case of error this routine does rollback. Then the connection is closed, even
     * when the commit or rollback fails. A handler without connection has nothing to do.
    */
   void cleanup()
   {
      if( conn == null )
         return;
      try
      {
         commit(setCommitLevel());
      }
      finally
      {
         try
         {
            if( conn != null )
            {
               conn.close();
               conn = null;
            }
         }
         catch( SQLException e )
         {
            Logger.log( "Failed to close connection", e );
         }
      }
   }

   // ---------------------------------------------------------------------
   // This virtual function commits or rollbacks current transaction.
   // The decission is made depending on value of error flag. Only the level
   // returned by setCommitLevel() is acted upon; if commit level is requested
   // as 0, no action is performed.
   // ---------------------------------------------------------------------
   void commit( int commitLevel )
   {
      if( commitLevel == AUTO_COMMIT )
         return;
      if( commitLevel == setCommitLevel() ){
         // Now ready to say final word
         if( errorFlag ){
            try{
               if( Logger.enable(5) )
                  Logger.log( "SaveHandler.rollback(); level = " + commitLevel );
               conn.rollback();
            }
            catch( SQLException e ){
               throw new GeneralException( e, "Database rollback failed!" );
            }
         }
         else{
            try
            {
               if( Logger.enable(5) )
                  Logger.log( "SaveHandler.commit(); level = " + commitLevel );
               conn.commit();
            }
            catch( SQLException e ){
               genError( e, "Database commit failed!" );
            }
         }
         errorFlag = false;
      }
   }

   // ======================================================================
   // Set managed entity's context
   // ======================================================================
   void setContext( String ctx )
   {
      ctxID = ctx;
   }
}
