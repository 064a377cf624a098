package com.cytelix.xmlserver.def;

import com.cytelix.xmlserver.AppCacheIF;

import java.util.Hashtable;

/**
 * Default application cache: the time each table was last changed by the application,
 * or the application's start time for a table it has not changed.
 */
public class AppCache implements AppCacheIF
{
    private final long startTime = System.currentTimeMillis();
    private Hashtable modified = new Hashtable();

    public long tblLastModified(String tblName)
    {
	Long time = (Long)modified.get(tblName.toUpperCase());
	return time != null ? time.longValue() : startTime;
    }

    public void tblModified(String tblName)
    {
	modified.put(tblName.toUpperCase(), Long.valueOf(System.currentTimeMillis()));
    }
}
