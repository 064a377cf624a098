package com.cytelix.xmlserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.DOMException;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This is an abstract parent class for Producer and Consumer processors whose
 * real counterparts have to implement the specific query and save methods.
 */

public abstract class XSQLProcessorAC implements XSQLProcessorIF {

    protected SaveHandler saveHandler = null;
    protected ErrorHandler errorHandler = null;

    protected boolean validate = false;
    protected String xslTempl = null;
    /**
     * This is the default unless setEncoding is called; a null value omits the encoding
     * declaration.
     */
    protected String encoding = "ISO-8859-1";

    /** Document to be streamed to output */
    protected DOMDocumentIF xmlDoc;

    /** Used for getting DB connections */
    protected DBPoolIF dbPool;

    /** Used for creating DOM node objects */
    protected XMLFactoryIF xmlFactory;

    /** Max in-memory CDATA length */
    public static final int MAX_CDATA = 1048576; // 1 MB

    /*
     * Producer Interface
     */

    /**
     * Generate XML from a connection - implemented in concrete child classes
     */
    protected abstract void generateXML(Connection conn, DataSourceIF dataSrc)
                throws SQLException, DOMException;

    /**
     * Define stylesheet to be used in xmlQuery
     */
    public void setXSLT(String xslTempl) {
        this.xslTempl = xslTempl;
    }

    /**
     * Define encoding for data to be produced or consumed
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Run XML query for the data source and return the generated document.
     * A connection is taken from the pool and closed afterwards.
     */
    public DOMDocumentIF xmlQuery(DataSourceIF dataSrc)
                throws XSQLException {

        Connection conn = null;
        try {
            // Each call builds a new document into xmlDoc. The printing overload reads that field
            // back after the call.
            xmlDoc = xmlFactory.createDocument();
            xmlDoc.setVersion("1.0");

            if (encoding != null)
                xmlDoc.setEncoding(encoding);

            if (xslTempl != null) {
                ProcessingInstruction pi = xmlDoc.createProcessingInstruction(
                                        "xml-stylesheet", 
                                        "type=\"text/xsl\" href=\"" + xslTempl + "\"");
                // Appended before generateXML adds content, so the stylesheet instruction precedes
                // the root element.
                xmlDoc.appendChild(pi);
            }

            // Taken inside the try so the finally block closes it even if generateXML throws. A
            // failure while closing is only logged.
            conn = dbPool.getConnection();
            generateXML(conn, dataSrc);

        } catch (DOMException dome) {
            String emsg = "XSQLProcessor.xmlQuery() failed - cause: "
                          + dome.getMessage();
            // DOM failures leave as unchecked GeneralException. SQL failures become a checked
            // XSQLException carrying the vendor's error detail.
            throw new GeneralException(dome, emsg);
        } catch (SQLException sqle) {
            String emsg = XDBApplication.getMsg("2");
            String dbMsg = XDBApplication.getDBVendor().getErrorInfo(sqle);
            Logger.log(emsg, sqle);
            throw new XSQLException(sqle, emsg + " " + dbMsg);
        } finally {
            // Always remember to close db connection objects
            try {
                 if (conn != null)
                    conn.close();
            } catch (SQLException sqle) {
                Logger.log("XSQLProcessor.xmlQuery", sqle);
            }
        }

        return xmlDoc;
    }

    /**
     * Run XML query for the data source and print the generated document
     * to the writer
     */
    public void xmlQuery(DataSourceIF dataSrc, PrintWriter writer)
                throws XSQLException {

        // Call the other method to do the real XML query work
        xmlQuery(dataSrc);

        try {
            // A write failure is logged, not thrown, so the caller sees no error.
            xmlDoc.print(writer);
        } catch (IOException ioe) {
            Logger.log("Writing XML document to output stream failed", ioe);
        }
    }

    /*
     * Consumer Interface
     */

    /**
     * Set the error handler - need this for validating parsers - not used
     * with DOM walker
     */
    public void setErrorHandler(ErrorHandler errorHandler, boolean validate) {
        this.errorHandler = errorHandler;
        this.validate = validate;
    }

    /**
     * Set the save handler
     */
    public void setSaveHandler(SaveHandler saveHandler) {
        this.saveHandler = saveHandler;
    }

    /**
     * Save XML data stream into database
     */
    public void xmlSave(InputStream input, AppUserIF user)
                                             throws XSQLException {

        // Exactly one of input and dom is non-null. doSave checks dom first.
        doSave(input, null, user);
    }

    protected abstract SaveAdapterAC setDocumentHandler();

    public void xmlSave(DOMDocumentIF dom, AppUserIF user)
                                             throws XSQLException {

        doSave(null, dom, user);
    }

    private void doSave(InputStream input, DOMDocumentIF dom, AppUserIF user)
                              throws XSQLException {

        if (saveHandler == null)
            throw new GeneralException(null, "Database save handler not specified");

        XSQLException xsqle = null;

        try {
            // Pass user info to save handler user for audit trail
            saveHandler.setUser(user);
            // Now call the sax parser to do the actual work

            if (dom != null) {
                // The DOM path uses neither the error handler nor the entity resolver.
                DOMWalker walker = new DOMWalker();

                // Create adapter that will receive data from parser and set
                // our save handler as adapter's event consumer
                walker.setDocumentHandler(setDocumentHandler());

                // Walk the DOM document
                walker.walk(dom);
            } else if (input != null) {
                // validate selects createSAXParser(1); otherwise the default parser is used.
                Parser parser = (validate)
                              ? xmlFactory.createSAXParser(1)
                              : xmlFactory.createSAXParser();

                if (errorHandler != null)
                    parser.setErrorHandler(errorHandler);

                // External entities and DTDs are read as empty documents
                parser.setEntityResolver(emptyEntityResolver());

                // Create adapter that will receive data from parser and set
                // our save handler as adapter's event consumer
                parser.setDocumentHandler(setDocumentHandler());

                // Parse the XML stream to database - adapter will do the rest
                parser.parse(new InputSource(input));
            }

            // The save handler may collect errors instead of aborting; they are picked up after a
            // normal finish.
            xsqle = saveHandler.getXSQLException();
        } catch (IOException ioe) {
            String emsg = XDBApplication.getMsg("4");
            Logger.log(emsg, ioe);
            throw new GeneralException(ioe, emsg);
        } catch (SAXParseException pe) {
            // The save stops where the document does: what it had not committed is rolled back,
            // and the error is thrown with its position. Catching it before SAXException is
            // required because it is a subclass.
            String emsg = pe.getMessage() + " at line " + pe.getLineNumber()
                                     + ", column " + pe.getColumnNumber();
            Logger.log(emsg, pe);
            saveHandler.raiseError();
            saveHandler.cleanup();
            throw new GeneralException(pe, emsg);
        } catch (SAXException e) {

            // This is normal if save handler generated an exception
            Exception wrappedException = e.getException();
            // A save handler aborts by wrapping an XSQLException in a SAXException; here it is
            // unwrapped and treated like a collected one.
            if (wrappedException != null
                && wrappedException instanceof XSQLException)

                xsqle = ((XSQLException) wrappedException);
            else {
                String emsg = "XSQLProcessor.xmlSave: " +
                              "SAX error storing XML to database\n" + e.getMessage();
                Logger.log(emsg, e);
                throw new GeneralException(e, emsg);
            }
        }

        // Thrown only if something was recorded. An empty accumulator is dropped.
        if (xsqle != null && xsqle.needToThrow())
            throw xsqle;
    }

    private static EntityResolver emptyEntityResolver() {
        return new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                // Every external entity and DTD resolves to empty content, so nothing is fetched
                // and such references expand to nothing.
                return new InputSource(new StringReader(""));
            }
        };
    }
}
