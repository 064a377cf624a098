package com.cytelix.xmlserver;

import com.cytelix.util.Util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class BaseServletAC extends HttpServlet
{
	private XDBApplication servletContext;

	/**
	 * Application initialization.
	 */
	protected void appInit() {}

	/**
	 * Application termination.
	 */
	protected void appDestroy() {}

	/* Constant to identify the current user (in sessions). */
	private static final String REMOTEUSER = "com.cytelix.xmlserver.user";
	private String remoteUser;

	/**
	 * Content type of the produced pages.
	 * For pages with other types this should be overridden.
	 * By default this is text/html
	 */
	protected String setContentType() { return "text/html";}

	/**
	 * Character encoding of the produced pages.
	 * By default this is UTF-8
	 */
	protected String setEncoding() { return "UTF-8";}

	protected final String composeContentType()
	{
	    String contentType = setContentType();
	    // A null or empty type falls back to text/html. A charset is added only when an encoding
	    // is given, for example "text/html; charset=UTF-8".
	    if (Util.nullString(contentType))
		contentType = "text/html";
	    String encoding = setEncoding();
	    if (!Util.nullString(encoding))
		contentType += ("; charset=" + encoding);
	    return contentType;
	}

	protected void printPage(HttpServletResponse res, String page)
	{
	    res.setContentType(composeContentType());
	    // The writer is closed after printing, so nothing further can be written to this response.
	    try { PrintWriter out = res.getWriter(); out.print(page); out.close(); }
	    catch(IOException e) { Logger.log("Writing page to response stream failed", e); }
	}

	/**
	 * Performs servlet initialization task.
	 */
	public void init() throws ServletException
	{
		super.init();
		// The wrapper replaces the container context, and the getServletContext override below
		// returns it. The container's own context is reached only through super.
		servletContext = XDBApplication.getInstance(super.getServletContext());
		appInit();
		// The session key carries the application name, so applications sharing one session each
		// keep their own user. It is built after appInit, so the key is not yet set while appInit
		// runs.
		remoteUser = REMOTEUSER + "/" + XDBApplication.getAppName();
	}

	public void destroy()
	{
	    appDestroy();
	    super.destroy();
	}

	public ServletContext getServletContext(){ return servletContext;}

	/**
	 * Returns the authentic AppUserIF object stored for this application
	 * in the session identified within the current request, if any.
	 */
	public final AppUserIF getUser(HttpServletRequest servReq)
	{
		AppUserIF user = null;
		HttpSession httpSession = servReq.getSession(false);
		if (httpSession != null)
			user = (AppUserIF)httpSession.getAttribute(remoteUser);
		if (Logger.enable(5))
			Logger.log("getUser: session=" + httpSession + " user=" + user + " isAuthentic="
			           + (user != null && user.isAuthentic() ? "true" : "false"));
		// A stored user that is no longer authentic is treated the same as no user.
		if (user != null)
			return user.isAuthentic() ? user : null;
		else
			return null;
	}
	/**
	 * Stores <code>user</code> for this application in a session.
	 * Returns AppUserIF object stored.
	 */
	protected final AppUserIF allocSession(HttpServletRequest servReq, AppUserIF user)
	{
		// A session is created before the authenticity check, so a rejected user may still leave
		// an empty new session behind.
		HttpSession httpSession = servReq.getSession(true);
		if (user.isAuthentic())
		{
            if (Logger.enable(5))
            	Logger.log("allocSession: session=" + httpSession + " user=" + user);
            httpSession.setAttribute(remoteUser, user);
            return user;
		}
		else
			throw new GeneralException(null, "Attempted to store unauthorised user");
	}
	/**
	 * Removes user from the current session, if such exists.
	 */
	protected final void freeSession(HttpServletRequest servReq)
	{
		HttpSession httpSession = servReq.getSession(false);
		if (httpSession != null)
		{
			AppUserIF user = (AppUserIF)httpSession.getAttribute(remoteUser);
			if (user != null)
				user.invalidate();
			if (Logger.enable(5))
				Logger.log("freeSession: session=" + httpSession + " user=" + user);
			// This ends the whole session, including attributes stored by other applications in
			// it.
			httpSession.invalidate();
		}
	}

	protected final void guard(HttpServletRequest servReq) throws SecurityException
	{
		AppUserIF user = getUser(servReq);
		// Subclasses narrow access by overriding validateUser. The default accepts every authentic
		// user.
		if (user == null || !validateUser(user))
		    throw new SecurityException();
	}
	protected boolean validateUser(AppUserIF user) { return true;}
}
