/*
 * Stores values in a Caucho LruCache, each wrapped in an Entry with the modification time it was
 * put with. get treats an entry as a miss when its time is older than the one the caller passes,
 * so a changed source is reloaded and put again under the same key.
 */
package com.cytelix.xmlserver.caucho;

import com.caucho.util.LruCache;
import com.cytelix.xmlserver.CacheIF;
import com.cytelix.xmlserver.Logger;

/** Cache implementation of CacheIF using the Caucho Web Server LRUCache */
public class CCache implements CacheIF
{
    private LruCache cache;

    public CCache( Integer initialCapacity )
    {
        cache = new LruCache(initialCapacity.intValue());
    }

    /**
     * Example: after put(k, v, 100), get(k, 100) returns v, but get(k, 150) returns null and the
     * old entry stays until a put for k replaces it.
     */
    public Object get( Object key, long modifTime )
    {
        if( Logger.enable( 5 ) )
            Logger.log( "CCache.get for key " + key + " and mod. time " + modifTime + " from cache " + cache );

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
        // Unwraps the Entry so callers get back the value they put, not the wrapper.
        Entry entry = (Entry)cache.remove( key );
        return entry != null ? entry.value : null;
    }

    public void clear()
    {
        cache.clear();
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
