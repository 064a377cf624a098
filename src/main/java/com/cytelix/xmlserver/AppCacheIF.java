package com.cytelix.xmlserver;

/**
 * Application cache module: when the application last changed each table.
 */
public interface AppCacheIF
{
    /** Milliseconds since January 1, 1970 when the table was last changed. */
    public long tblLastModified(String tblName);
    /** Records that the table has just been changed. */
    public void tblModified(String tblName);
}
