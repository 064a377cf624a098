package com.cytelix.xmlserver;

/**
 * Cache module. An entry is valid while it is not older than the modification
 * time it is asked for.
 */
public interface CacheIF
{
    /** The value stored under key, or null if there is none or it is older than modifTime. */
    public Object get(Object key, long modifTime);
    public Object put(Object key, Object value, long modifTime);
    public Object remove(Object key);
    public void clear();
}
