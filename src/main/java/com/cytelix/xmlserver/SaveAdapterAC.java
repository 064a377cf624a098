package com.cytelix.xmlserver;

import com.cytelix.util.SQLGenerator;

import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
  * This class contains helper methods used by <code>SaveAdapter*</code> classes for
  * XML to DB atomic portion of processing.
*/

public abstract class SaveAdapterAC extends HandlerBase {
   protected SaveHandler saver;

   /* Flags error, cleans up saver and throws exception for element in wrong context */
   protected final void saxError( String tagName, boolean start ) throws SAXException
   {
      String errMsg = start? "Start element <" : "End element </";
      saver.raiseError();
      saverCleanup();
      throw new SAXException( errMsg + tagName + "> is in wrong context" );
   }

   /** Passes initialize() function to saver */
   protected void saverInitialize()
   {
      saver.initialize();
      saver.docStart();
   }

   /** passes cleanup() function to saver */
   protected void saverCleanup()
   {
      // Two virtual calls to finish operation
      saver.docEnd();
      // Now call actual cleanup to release connection
      saver.cleanup();
   }

   /** Calls saver.sqlReady() function. Returns boolean result. */
   protected boolean saverSQLReady( SQLGenerator gen, String context )
   {
      return saver.sqlReady(gen, context );
   }

   /** Calls saver.commit() with given level */
   protected void saverCommit( int commitLevel )
   {
      saver.commit(commitLevel);
   }

   /** Calls saver.setContext() with given string */
   protected void saverSetContext( String context )
   {
      saver.setContext(context);
   }

   // =========================================================================================
   //              Constructor(s)
   // =========================================================================================

   protected SaveAdapterAC( SaveHandler saver )
   {
      this.saver = saver;
   }

}
