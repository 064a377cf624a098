/*
 * Serves the customer query as an HTML form in FORM_HANDLER mode. It reuses
 * CustomerXMLServlet.querySource, so both servlets read the same query file chosen by the path
 * info, defaulting to /customers.
 */
package com.cytelix.example;

import com.cytelix.xmlserver.DataSourceIF;
import com.cytelix.xmlserver.Parameters;
import com.cytelix.xmlserver.SaveHandler;
import com.cytelix.xmlserver.XHTMLServletAC;

import javax.servlet.http.HttpServletRequest;

/**
 * Example: the customers as an HTML form (/page/customers?city=...); posting the form
 * saves the changed fields.
 */
public class CustomerPageServlet extends XHTMLServletAC {

    protected int setMode() {
        return FORM_HANDLER;
    }

    protected DataSourceIF prepareDataSource(Parameters pars) {
        return CustomerXMLServlet.querySource(pars);
    }

    protected String setXSLT(HttpServletRequest req) {
        return "/xsl/customers.xsl";
    }

    protected SaveHandler setDataHandler() {
        return new SaveHandler();
    }

    /**
     * Same tables as CustomerXMLServlet declares.
     */
    protected String[] setTblsInvolved(HttpServletRequest req) {
        return new String[] {"CUSTOMERS", "ORDERS"};
    }
}
