package com.cytelix.xmlserver;

import javax.servlet.ServletContext;

/**
 * Logger with possibility to set logging level.
 * This class is not thread-safe. Use only in single-threaded environment.
*/
public class Logger
{
    /**
     * Level 5 enables all debug messages until initLogger sets another level.
     */
    private static int logLevel = 5;
    private static ServletContext ctx = null;
    static void initLogger(ServletContext _ctx, int _logLevel) { ctx = _ctx; logLevel = _logLevel;}
    /**
     * Returns true, if 'level' is less than or equal
     * to the current logging level.
    */
    public static boolean enable(int level) { return level <= logLevel;}
    public static void log(String msg)
    {
	// Until initLogger supplies a context, output goes to standard error.
	if (ctx != null) ctx.log(msg); else System.err.println(msg);
    }
    public static void log(String msg, int level){ if (enable(level)) log(msg);}
    public static void log(String msg, Throwable t)
    {
	// Error messages are logged regardless of the logging level.
	msg = "** ERROR ** " + msg;
	if (ctx != null) ctx.log(msg, t);
	else
	{
	    System.err.print(msg);
	    if (t != null) t.printStackTrace(System.err);
	    else System.err.println();
	}
    }
}
