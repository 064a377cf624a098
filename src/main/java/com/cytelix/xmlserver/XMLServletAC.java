package com.cytelix.xmlserver;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for application controller servlets returning XML
 * data
 * <p>
 */

public abstract class XMLServletAC extends FetchServletAC {

    // if true, content type is sent as "text/xml" and the xslt is not
    // applied on the server; kept for each request thread, as one servlet serves them all
    protected final ThreadLocal<Boolean> mi6 = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Returns "text/xml" for XML data
     */
    protected String setContentType() {
        // Subclasses override this; XHTMLServletAC switches it to "text/html".
        return "text/xml";
    }


    /**
     * Returns the name of engine used in fetch operation
     */
    protected String setProcName(Parameters pars) {
        return "xrs-processor";
    }


    /**
     * Iniatializes object implementing DataSource
     */
    protected abstract DataSourceIF prepareDataSource(Parameters pars) throws XSQLException;


    /**
     * Returns the name of XSLT transformation used for outputting any xml
     * from controller
     */
    protected String setXSLT(HttpServletRequest req) {
        return null;
    }

    /**
     * Called by the default doGet
     */
    protected void appDoGet(HttpServletRequest req,
                            HttpServletResponse res) throws XSQLException {
    }

    /**
     * Does the fetch operation and writes resulting document
     * to writer returned
     * by Response.getWriter().
     */
    protected void doGet(HttpServletRequest req,
                         HttpServletResponse res)
            throws ServletException, IOException {

        Parameters params = new Parameters(req);

        XSQLProcessorIF processor = XDBApplication.getProcessor(setProcName(params));

        // The content type is set before getWriter so that the writer uses the charset it names.
        res.setContentType(composeContentType());

        String xslt = setXSLT(req);

        // In mi6 mode no XSLT is given to the processor, so the client receives untransformed XML.
        if (xslt != null && !mi6.get()) {
            processor.setXSLT(xslt);
        }
        processor.setEncoding(setEncoding());
        PrintWriter writer = null;
        try {
            DataSourceIF dataSrc = prepareDataSource(params);
            writer = new PrintWriter(res.getWriter());
            appDoGet(req, res);
            processor.xmlQuery(dataSrc, writer);
            // The writer is closed only when the query succeeds.
            writer.close();
        } catch (IOException ioe) {
            // An IOException is only logged, and the response is left as it is.
            Logger.log("XmlServletAC.appDoGet() - IOException occured", ioe);
        } catch (XSQLException e) {
            e.setEncoding(setEncoding());
            e.printExceptionInfo(res);
            return;
        } catch (Exception e) {
            if (!XDBApplication.isDeployed()) {
                throw new GeneralException(e, e.getMessage());
            } else {
                XSQLException x = new XSQLException(e, e.getMessage());
                x.setEncoding(setEncoding());
                x.printExceptionInfo(res.getWriter());
            }
        }
    }

    /**
     * Returns subtype of SaveHandler to be used by the
     * server for data handling during the save operation
     */
    protected abstract SaveHandler setDataHandler();

    /**
     * Called by the default doPost
     */
    protected void appDoPost(HttpServletRequest req,
                             HttpServletResponse res) throws XSQLException {
    }

    /**
     * Parses XSQL request forwarded as POST, extracting XML tree
     * from XML body of the request and passing it for
     * processing to server.
     */
    protected void doPost(HttpServletRequest req,
                          HttpServletResponse res)
            throws ServletException, IOException {

        // The outer try exists only to map a SecurityException, from guard(req) or from the save,
        // to 401 with an empty body.
        try {
            guard(req);
            XSQLProcessorIF processor = XDBApplication.getProcessor(setProcName(new Parameters(req)));
            res.setContentType(composeContentType());
            try {
                processor.setSaveHandler(setDataHandler());
                // The request body is read as raw XML; in this class the save does not use form
                // parameters.
                processor.xmlSave(req.getInputStream(), getUser(req));
                // call to customized action
                appDoPost(req, res);
            } catch (IOException e) {
                // A failure to read the body is turned into a GeneralException instead of being
                // reported as XML error info.
                throw new GeneralException
                        (e, "HttpServletRequest.getInputStream failed");
            } catch (SecurityException se) {
                // left to the outer handler, which answers 401
                throw se;
            } catch (XSQLException xe) {
                xe.setEncoding(setEncoding());
                xe.printExceptionInfo(res.getWriter());
            } catch (Exception e) {
                // Outside deployment mode the exception propagates; in deployment mode it is
                // written as XML error info.
                if (!XDBApplication.isDeployed()) {
                    throw new GeneralException(e, e.getMessage());
                } else {
                    XSQLException x = new XSQLException(e, e.getMessage());
                    x.setEncoding(setEncoding());
                    x.printExceptionInfo(res.getWriter());
                }
            }
            res.setStatus(HttpServletResponse.SC_OK);
        } catch (SecurityException se) {
            if (Logger.enable(5)){
                Logger.log("Not authorised to store data");
            }
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }
}
