package com.cytelix.xmlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for application controller servlets returning (X)HTML
 * pages using XSL Transformation on the retrieved XML tree.
 * <p>
 * Default post method looks for the "xml-query-string" hidden
 * field on the returning page and sends the data to the selected
 * Application in the form of HTTP POST to the controller's doPost method.<br>
 * The method considers the field value as a namespace encoded XML Query request
 * <br>
 */
public abstract class XHTMLServletAC extends XMLServletAC {

    // supported modes
    public static final int SIMPLE = 1;

    public static final int URL_TRANSFER = 2;

    public static final int FORM_HANDLER = 3;

    /**
     * Returns "text/html" for HTML pages, "text/xml" when the mi6 parameter is given
     */
    protected String setContentType() {
        // This reads mi6, which doGet sets from the request before the content type is composed.
        return mi6.get() ? "text/xml" : "text/html";
    }


    /**
     * Specifies on operation mode of servlet</br>
     * SIMPLE:  static page</br>
     * URL_TRANSFER: dynamic page without form submission</br>
     * FORM_HANDLER: page with embedded form<br>
     * default is SIMPLE</br>
     */
    protected int setMode() {
        return SIMPLE;
    }

    /**
     * Creates XML tree to be inserted in the XHTML page
     */
    protected DOMDocumentIF generateDocument(Parameters pars) throws XSQLException {
        XSQLProcessorIF processor = XDBApplication.getProcessor(setProcName(pars));
        DataSourceIF dataSrc = prepareDataSource(pars);
        processor.setEncoding(setEncoding());
        return processor.xmlQuery(dataSrc);
    }

    protected void doGet(HttpServletRequest req,
                         HttpServletResponse res)
            throws ServletException, IOException {

        // The mere presence of "mi6", with any value, sends raw XML through XMLServletAC.doGet,
        // which skips the XSLT because mi6 is true.
        if (req.getParameter("mi6") != null) {
            mi6.set(Boolean.TRUE);
        } else {
            mi6.set(Boolean.FALSE);
        }

        if (mi6.get()) {
            super.doGet(req, res);
            return;
        }

        XMLFactoryIF xmlFactory = XDBApplication.getXMLFactory();

        try {
            String xslt = setXSLT(req);
            if (xslt != null) { // sanity check

                // The application hook runs before the document is generated and before the
                // content type is set.
                appDoGet(req, res);

                DOMDocumentIF xml = generateDocument(new Parameters(req));
                int mode = setMode();
                // URL_TRANSFER uses the full request URI and FORM_HANDLER only the path info; the
                // query string is appended in both cases. For example, URI "/app/orders" with
                // query "id=5" gives "/app/orders?id=5".
                if (mode == URL_TRANSFER || mode == FORM_HANDLER) {
                    StringBuffer xmlRequest = new StringBuffer();
                    if (mode == URL_TRANSFER) {
                        String requestURI = req.getRequestURI();
                        if (requestURI != null) {
                            xmlRequest.append(requestURI);
                        }
                    } else {
                        String pathInfo = req.getPathInfo();
                        if (pathInfo != null) {
                            xmlRequest.append(pathInfo);
                        }
                    }
                    String query = req.getQueryString();
                    if (query != null) {
                        xmlRequest.append('?').append(query);
                    }
                    FormHandlerIF xform = XDBApplication.getFormHandler(setProcName(new Parameters(req)));
                    // The last argument is true only in FORM_HANDLER mode.
                    xml = xform.illustrateDOM(xml, xmlRequest.toString(), mode == FORM_HANDLER);
                }
                res.setContentType(composeContentType());
                if (mode == FORM_HANDLER) {
                    // Form pages carry current data, so browsers are told not to reuse a cached
                    // copy.
                    res.setHeader("Cache-Control", "no-cache");
                }
                xmlFactory.xsltTransform(xslt, xml, setEncoding(), req, res);
            } else {
                throw new GeneralException(null, "XSLT file is missing");
            }
        } catch (XSQLException xe) {
            System.err.println("Exception in " + getClass().getName());
            xe.printStackTrace();
            printError(xe, req, res);
        } catch (Exception e) {
            System.err.println("Exception in " + getClass().getName());
            e.printStackTrace();
            // Outside deployment mode the exception propagates to the container; in deployment
            // mode an error page is rendered instead.
            if (!XDBApplication.isDeployed()) {
                throw new GeneralException(e, e.getMessage());
            } else {
                printError(new XSQLException(e, e.getMessage()), req, res);
            }
        }
    }


    /**
     * Does XSQL Save transformation by building XML tree from HTTP POST
     * and then saving is using templates used for SELECT operations
     */
    protected void doPost(HttpServletRequest req,
                          HttpServletResponse res)
            throws ServletException, IOException {

        // This is resolved outside the try, so a failure here propagates and is not turned into an
        // error page.
        XSQLProcessorIF processor = XDBApplication.getProcessor(setProcName(new Parameters(req)));

        if (Logger.enable(5)){
            Logger.log("XHTMLServletAC.doPost");
        }
        try {
            guard(req);
            // request encoding must be set before the first call of getParameter
            String engine = XDBApplication.getInstance(getServletContext()).getServerInfo();
            // The engine is detected by a "Tomcat" substring in the server info; any other engine
            // gets the form-encoding attribute instead.
            if (engine.indexOf("Tomcat") != -1) {
                req.setCharacterEncoding("UTF-8");
            } else {
                req.setAttribute("caucho.form.character.encoding", "UTF-8");
            }
            // initialize the tree from the hidden query field if present,
            // otherwise start from an empty document
            String qryString = req.getParameter("xml-query-string");
            DOMDocumentIF xml = null;
            if (qryString != null) {
                // Rebuilds the tree from the query recorded on the page the form came from, so the
                // posted fields can be applied to it.
                xml = generateDocument(new Parameters(req, qryString));
            } else {
                xml = XDBApplication.getXMLFactory().createDocument();
                xml.setVersion("1.0");
                xml.setEncoding(setEncoding());
            }
            FormHandlerIF xform = XDBApplication.getFormHandler(setProcName(new Parameters(req)));
            // Posted fields are merged into the tree, which is then saved as a whole.
            xml = xform.updateDOM(xml, req);
            processor.setSaveHandler(setDataHandler());
            processor.xmlSave(xml, getUser(req));

            // call to customized action
            appDoPost(req, res);
            res.setStatus(HttpServletResponse.SC_OK);
        } catch (XSQLException xe) {
            System.err.println("Exception in " + getClass().getName());
            xe.printStackTrace();
            printError(xe, req, res);
        } catch (SecurityException se) {
            System.err.println("Exception in " + getClass().getName());
            se.printStackTrace();
            // Reached when guard(req) or a later step throws a SecurityException; message key "1"
            // is shown with the user.
            String errMsg = XDBApplication.getMsg("1");
            printError(new XSQLException(null, errMsg + " " + getUser(req)), req, res);
            // printError sets 500, so the 401 is set after it.
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (Exception e) {
            System.err.println("Exception in " + getClass().getName());
            e.printStackTrace();
            if (!XDBApplication.isDeployed()) {
                throw new GeneralException(e, e.getMessage());
            } else {
                printError(new XSQLException(e, e.getMessage()), req, res);
            }
        }
    }


    /**
     * Returns the name of XSLT transformation used for outputting error pages
     */
    protected String setErrorXSLT() {
        return null;
    }


    /**
     * Generates (X)HTML tree with the error info.
     * Tree is sent to the error XSLT for transformation into marked
     * HTML page
     */
    protected void printError(XSQLException exc, HttpServletRequest req, HttpServletResponse res) {

        // The default null selects the plain HTML error output below.
        String errXSLT = setErrorXSLT();

        try {
            if (errXSLT != null) {
                XMLFactoryIF xmlFactory = XDBApplication.getXMLFactory();

                DOMDocumentIF xml = exc.getXmlTree();

                res.setContentType(composeContentType());

                xmlFactory.xsltTransform(errXSLT, xml, setEncoding(), req, res);
            } else {
                // plain vanilla error message in HTML format
                Writer writer = res.getWriter();
                // The exception message is escaped because it is written into HTML markup.
                writer.write("<HTML><BODY><H1>Error</H1>" +
                        "<B>" + escapeHtml(exc.getMessage()) + "</B><BR><BR>");
                // the stack trace is shown only outside deployment mode
                if (!XDBApplication.isDeployed())
                    exc.printStackTrace(new PrintWriter(writer));
            }
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            // Failures while reporting an error are only logged, so the response may be left
            // incomplete.
            Logger.log("XHTMLServletAC.printError: ", e);
        }
    }

    // escapes markup characters of text written into HTML
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again, e.g. "<a>" becomes "&lt;a&gt;". A null message is passed through unchanged.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
