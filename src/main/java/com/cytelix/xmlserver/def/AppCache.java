package com.cytelix.xmlserver.def;

import com.cytelix.xmlserver.AppCacheIF;

import java.util.Hashtable;

/**
 * Default application cache: the time each table was last changed by the application,
 * or the application's start time for a table it has not changed. Times are kept in
 * whole seconds, the precision of HTTP dates, so that an If-Modified-Since header that
 * repeats a Last-Modified header matches it.
 */
public class AppCache implements AppCacheIF
{
    private final long startTime = now();
    private Hashtable modified = new Hashtable();

    public long tblLastModified(String tblName)
    {
	Long time = (Long)modified.get(tblName.toUpperCase());
	return time != null ? time.longValue() : startTime;
    }

    private static long now() { return System.currentTimeMillis() / 1000 * 1000;}

    public void tblModified(String tblName)
    {
	modified.put(tblName.toUpperCase(), Long.valueOf(now()));
    }
}
