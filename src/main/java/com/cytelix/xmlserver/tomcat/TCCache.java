package com.cytelix.xmlserver.tomcat;

import com.cytelix.xmlserver.CacheIF;
import com.cytelix.xmlserver.Logger;

/** Cache implementation of CacheIF using the Tomcat LRUCache */
public class TCCache implements CacheIF
{
    private org.apache.tomcat.util.collections.LRUCache cache;
    private int capacity;

    public TCCache( Integer initialCapacity )
    {
        capacity = initialCapacity.intValue();
        cache = new org.apache.tomcat.util.collections.LRUCache( capacity );
    }

    public Object get( Object key, long modifTime )
    {
        if( Logger.enable( 5 ) )
            Logger.log( "TCCache.get for key " + key + " and mod. time " + modifTime + " from cache " + cache );

        // get the value
        Entry entry = (Entry) cache.get( key );

        if( Logger.enable( 5 ) )
        {
            if (entry != null)
                Logger.log("Got entry with modification time " + entry.modifTime);
            else
                Logger.log("Got null");
        }

        // if entry is null or older than the requested modification time return null
        if( entry == null || entry.modifTime < modifTime )
            return null;

        // else return value
        return entry.value;
    }

    public Object put( Object key, Object value, long modifTime )
    {
        Entry entry = new Entry( value, modifTime );
        cache.put( key, entry );
        return value;
    }

    public Object remove( Object key )
    {
        // LRUCache.remove returns its own node and keeps the key in its table,
        // so the entry is read first and the key is left holding nothing
        Entry entry = (Entry)cache.get( key );
        cache.put( key, null );
        return entry != null ? entry.value : null;
    }

    public void clear()
    {
        // LRUCache.clear keeps its table, so a new cache takes its place
        cache = new org.apache.tomcat.util.collections.LRUCache( capacity );
    }

    class Entry
    {
        Object value;
        long modifTime;

        Entry( Object value, long modifTime )
        {
            this.value = value;
            this.modifTime = modifTime;
        }
    }
}
