/*
 * Runs one scenario against both cache implementations. An entry stored with time 100 is returned
 * when the asked time is up to 100 and is missed when it is 101. remove returns the value once and
 * then null, and clear empties the cache.
 */
package com.cytelix.xmlserver;

import static org.junit.Assert.assertEquals;

import com.cytelix.xmlserver.caucho.CCache;
import com.cytelix.xmlserver.tomcat.TCCache;

import org.junit.Test;

public class CacheTest {

    @Test
    public void entriesOlderThanTheAskedModificationTimeAreMissesInBothCaches() {
        for (CacheIF cache : new CacheIF[] {new CCache(8), new TCCache(8)}) {
            cache.put("key", "value", 100);
            assertEquals("value", cache.get("key", 100));
            assertEquals("value", cache.get("key", 99));
            assertEquals(null, cache.get("key", 101));
            assertEquals("value", cache.remove("key"));
            assertEquals(null, cache.remove("key"));
            cache.put("key", "value", 100);
            cache.clear();
            assertEquals(null, cache.get("key", 0));
        }
    }
}
