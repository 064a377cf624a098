/*
 * Starts a FakeContext whose parameters name the cache, database vendor, processor factory,
 * application name, log level and locale. It then checks that the static accessors of
 * XDBApplication return the chosen module types and settings. It also drives the chosen cache with
 * a size of two to show least-recently-used eviction, and checks that asking for a login error
 * page that was never given throws.
 */
package com.cytelix.xmlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cytelix.xmlserver.def.AppCache;
import com.cytelix.xmlserver.def.AppUser;
import com.cytelix.xmlserver.oracle.DBOracle;
import com.cytelix.xmlserver.tomcat.TCCache;
import com.cytelix.xmlserver.xrs.XRSForm;

import java.util.Locale;

import org.junit.Test;

/** Modules and settings chosen through context parameters (one JVM per test class). */
public class ModulesTest {

    @Test
    public void contextParametersChooseModulesAndSettings() {
        // CACHE_SIZE 2 limits the cache to two entries, and LOCALE deAT is expected to become the
        // JVM default locale de_AT.
        XDBApplication app = FakeContext.start(
            XDBApplication.CACHE, "com.cytelix.xmlserver.tomcat.TCCache",
            XDBApplication.CACHE_SIZE, "2",
            XDBApplication.DB_VENDOR, "com.cytelix.xmlserver.oracle.DBOracle",
            XDBApplication.PROCFACTORY, "com.cytelix.xmlserver.xrs.XRSFactory",
            XDBApplication.APPLICATION_NAME, "shop",
            XDBApplication.LOG_LEVEL, "5",
            XDBApplication.LOCALE, "deAT");
        assertTrue(XDBApplication.getCache() instanceof TCCache);
        assertTrue(XDBApplication.getDBVendor() instanceof DBOracle);
        assertTrue(XDBApplication.getFormHandler("xrs-processor") instanceof XRSForm);
        assertTrue(XDBApplication.getAppCache() instanceof AppCache);
        assertTrue(XDBApplication.getAuthenticator() instanceof AppUser);
        assertEquals("shop", app.getServletContextName());
        assertEquals(false, XDBApplication.isDeployed());
        assertEquals(new Locale("de", "AT"), Locale.getDefault());

        // cache-size 2: the least recently used entry leaves the cache
        CacheIF cache = XDBApplication.getCache();
        cache.put("a", "A", 0);
        cache.put("b", "B", 0);
        // Reading a makes b the least recently used of the two entries, so putting c evicts b
        // rather than a.
        cache.get("a", 0);
        cache.put("c", "C", 0);
        assertEquals("A", cache.get("a", 0));
        assertEquals(null, cache.get("b", 0));

        try {
            // No login error page parameter was given, so this call must throw before fail is
            // reached.
            XDBApplication.getLoginError();
            fail();
        } catch (GeneralException e) {
            assertEquals("Login error page not given", e.getMessage());
        }
    }
}
