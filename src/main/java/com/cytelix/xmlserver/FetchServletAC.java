package com.cytelix.xmlserver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Performs a fetch - that is transforms the data selected from
 * the database and applies the appropriate style-sheet.
 */
public abstract class FetchServletAC extends BaseServletAC
{
    protected AppCacheIF appCache;

    public void init() throws ServletException
    {
	super.init();
	appCache = XDBApplication.getAppCache();
    }

    /**
     * Names of database tables represented in the fetch.
     * Default implementation returns an empty table.
     */
    protected String[] setTblsInvolved(HttpServletRequest req) { return new String[0];}

    /**
     * Application doGet function.
     */
    protected abstract void appDoGet(HttpServletRequest req, HttpServletResponse res) throws XSQLException;

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
	// The content type is set before appDoGet, so exception output written by printExceptionInfo
	// uses the same type and encoding.
	res.setContentType(composeContentType());
	try { appDoGet(req, res);}
	catch(XSQLException e) { e.setEncoding(setEncoding()); e.printExceptionInfo(res);}
    }

    /**
     * Cache key. A request is cached keyed by (servlet name, request path info, request query string).
     */
    public final String getCacheKey(HttpServletRequest req)
    {
	// Parts are joined as they are, so a missing path info or query string appears as "null", for
	// example "Srv" + "/a" + "?" + "null".
	return getServletName() + req.getPathInfo() + "?" + req.getQueryString();
    }

    protected long getLastModified(HttpServletRequest req)
    {
        // -1 tells the container the time is unknown, so no conditional-GET handling takes place.
        // It stays -1 when no tables are listed.
        long lastMod = -1;
        String [] tblsInvolved = setTblsInvolved(req);
	if (Logger.enable(5))
	    Logger.log("FetchServlet.getLastModified: request time = " + req.getDateHeader("If-Modified-Since"));
	for (int i = 0; i < tblsInvolved.length; i++)
	{
	    long tblMod = appCache.tblLastModified(tblsInvolved[i]);
	    if (Logger.enable(5))
		Logger.log("FetchServlet.getLastModified: table " + tblsInvolved[i] + " = " + tblMod);
	    // The response is as new as its most recently modified table.
	    if (tblMod > lastMod) lastMod = tblMod;
	}
	if (Logger.enable(5))
	    Logger.log("FetchServlet.getLastModified = " + lastMod);
	return lastMod;
    }
}
