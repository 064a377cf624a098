package com.cytelix.xmlserver;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;

/**
 * HTTP request parameters. By default takes the parameters from an HTTPServletRequest
 * object. Another HTTP request string can be given in the constructor.
 * It is assumed in this case that the string is form-url encoded (i.e.
 * it is the format returned by HTTPServletRequest.getQueryString()).
 * When parameters are given in this way, one can identify at most 1 path-info value
 * (it becomes the value of a constant - Parameters.PATH_INFO).
 */
public class Parameters
{
    public static final String PATH_INFO = "com.cytelix.xmlserver.path-info";

    private HttpServletRequest req;
    private boolean initialized = false;
    private String reqString = null;
    /*
     * Parameters. Parameter values are String[];
     * the path info parameter holds a single String.
    */
    private Hashtable pars = null;

    /**
     * Parsing is deferred to the first accessor call and runs only once.
     */
    private void parse()
    {
	String pathInfo = null, qryString = null;
	if (reqString != null)
	{
	    // Only the text before the first '?' counts as path info. Without a '?', the whole string
	    // is the query and there is no path info.
	    int qm = reqString.indexOf('?');
	    pathInfo = qm != -1 ? reqString.substring(0, qm) : null;
	    qryString = qm != -1 ? reqString.substring(qm + 1) : reqString;
	}
	else
	{    
	    pathInfo = req.getPathInfo();
	    qryString = req.getQueryString();
	}

	/* Parse query string if any. A name without a value, such as "mi6", gets an empty value. */
	if (qryString != null) qryString = qryString.replaceAll("(^|&)([^&=]+)(?=&|$)", "$1$2=");
	try { if (qryString != null) pars = HttpUtils.parseQueryString(qryString);}
	catch (Exception e) { throw new GeneralException(e, "Error parsing parameters");}
	/* Handle path-info parameter. */
	if (pathInfo != null)
	{
	    if (pars == null)
		pars = new Hashtable();
	    // Path info is stored as a plain String. It overwrites any query parameter of the same
	    // name.
	    pars.put(PATH_INFO, pathInfo);
	}
	initialized = true;
    }
    /**
     * Construct <code>Parameters</code> object from a servlet request.
     */
    public Parameters(HttpServletRequest req) { this.req = req;}
    /**
     * Construct <code>Parameters</code> object from a string representation of
     * a servlet request.
     */
    public Parameters(HttpServletRequest req, String reqString) { this.req = req; this.reqString = reqString;}
    public final String getParameter(String key)
    {
	if (!initialized) parse();
	if (pars == null) return null;
	if (key.equals(PATH_INFO))
	    return (String)pars.get(PATH_INFO);
	String[] ret = (String[])pars.get(key);
	// Only the first value of a repeated parameter is returned.
	return ret != null ? ret[0] : null;
    }
    public final String[] getParameterValues(String key)
    {
	if (!initialized) parse();
	if (pars == null) return null;
	if (key.equals(PATH_INFO))
	{
	    String ret = (String)pars.get(PATH_INFO);
	    // If other parameters exist but no path info was given, this yields a one-element array
	    // holding null.
	    return new String [] {ret};
	}
	return (String[])pars.get(key);
    }
    public Enumeration getParameterNames()
    {
	if (!initialized) parse();
	// This returns null rather than an empty enumeration when there is neither a query string nor
	// path info.
	if (pars == null) return null;
	return pars.keys();
    }
    public HttpServletRequest getRequest() { return req;}
}
