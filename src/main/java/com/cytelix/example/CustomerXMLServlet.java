package com.cytelix.example;

import com.cytelix.xmlserver.DataSourceIF;
import com.cytelix.xmlserver.Parameters;
import com.cytelix.xmlserver.SaveHandler;
import com.cytelix.xmlserver.XMLServletAC;
import com.cytelix.xmlserver.XMLSource;

import javax.servlet.http.HttpServletRequest;

/**
 * Example: the rows of the query file /queries/NAME.xml for the request /xml/NAME,
 * as XML; a POST of such a document saves it.
 */
public class CustomerXMLServlet extends XMLServletAC {

    /** The query file named by the path info, with the request's parameters. */
    static DataSourceIF querySource(Parameters pars) {
        String name = pars.getParameter(Parameters.PATH_INFO);
        DataSourceIF dataSrc = XMLSource.getXMLSource("/queries" + (name != null ? name : "/customers") + ".xml",
                                                      pars.getRequest());
        dataSrc.setParameters(pars);
        return dataSrc;
    }

    protected DataSourceIF prepareDataSource(Parameters pars) {
        return querySource(pars);
    }

    protected String setXSLT(HttpServletRequest req) {
        return "/xsl/customers.xsl";
    }

    protected SaveHandler setDataHandler() {
        return new SaveHandler();
    }

    protected String[] setTblsInvolved(HttpServletRequest req) {
        return new String[] {"CUSTOMERS", "ORDERS"};
    }
}
