package com.cytelix.xmlserver;

import com.cytelix.util.Util;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * ServletContext wrapper-singleton. The class is intended to isolate modules
 * needed in a specific database application. Modules instantiated and
 * initialized in this class are available to all servlets running inside
 * the Servlet Context.
 * <p>
 * The creation of such modules can be guided through context parameters of
 * the web.xml deployment descriptor, which name the module classes to load.
 */
public class XDBApplication implements ServletContext {

    // standard definitions
    private final static int DEF_CACHE_SIZE = 1024;

    /**
     * Fallback application name, kept when the application-name parameter is null or empty; it is
     * also the String passed to the pool module's constructor.
     */
    private final static String DEF_APPLICATION = "com.cytelix.xmlserver";

    /**
     * The context parameters that name module classes start with this prefix, e.g. "module-cache".
     * APP_CACHE and AUTHENTICATOR are read without it.
     */
    private final static String MOD_PREFIX = "module-";

    // names of standard modules
    public final static String DB_POOL = MOD_PREFIX + "db_pool";

    public final static String CACHE = MOD_PREFIX + "cache";

    public final static String PROCFACTORY = MOD_PREFIX + "proc_factory";
    public final static String XMLFACTORY = MOD_PREFIX + "xml_factory";
    public final static String DB_VENDOR = MOD_PREFIX + "db_vendor";

    public final static String APP_CACHE = "app_cache";

    public final static String AUTHENTICATOR = "authenticator";

    // standard property names
    public final static String APPLICATION_NAME = "application-name";

    public final static String CACHE_SIZE = "cache-size";

    public final static String LOCALE = "locale";

    public final static String LOG_LEVEL = "log-level";

    public final static String LOGIN_ERROR = "login-error-page";

    // web.xml parameter name for the upper limit of records; its
    // interpretation is up to the module that processes SQL
    public final static String MAX_RECORDS = "max-records";


    // Implementations of the methods of the ServletContext interface
    // invoked on the wrapped ServletContext object
    public String getServerInfo() {
        return ctx.getServerInfo();
    }

    public String getServletContextName() {
        return appName;
    }

    public int getMajorVersion() {
        return ctx.getMajorVersion();
    }

    public int getMinorVersion() {
        return ctx.getMinorVersion();
    }

    public String getInitParameter(String name) {
        return ctx.getInitParameter(name);
    }

    public Enumeration getInitParameterNames() {
        return ctx.getInitParameterNames();
    }

    public ServletContext getContext(String uri) {
        return ctx.getContext(uri);
    }

    /**
     * Translates webapp path to a physical path in a filesystem.
     */
    public String getRealPath(String uri) {
        return ctx.getRealPath(uri);
    }

    public RequestDispatcher getRequestDispatcher(String uri) {
        return ctx.getRequestDispatcher(uri);
    }

    public RequestDispatcher getNamedDispatcher(String servletName) {
        return ctx.getNamedDispatcher(servletName);
    }

    public String getMimeType(String uri) {
        return ctx.getMimeType(uri);
    }

    public Object getAttribute(String name) {
    	return ctx.getAttribute(name);
    }

    public Enumeration getAttributeNames() {
    	return ctx.getAttributeNames(); 
    }

    public void setAttribute(String name, Object value) {
    	ctx.setAttribute(name, value); 
    }

    public void removeAttribute(String name) {
        ctx.removeAttribute(name);
    }

    public void log(String msg) {
        ctx.log(msg);
    }

    public void log(String message, Throwable throwable) {
        ctx.log(message, throwable);
    }

    public URL getResource(String uri) throws MalformedURLException {
        return ctx.getResource(uri);
    }

    public InputStream getResourceAsStream(String path) {
        return ctx.getResourceAsStream(path);
    }

    public Servlet getServlet(String name) throws ServletException {
        return ctx.getServlet(name);
    }

    public Enumeration getServlets() {
        return ctx.getServlets();
    }

    // not supported
    public Set getResourcePaths(String path) {
        return null;
    }

    public void log(Exception exception, String msg) {
        ctx.log(exception, msg);
    }

    public Enumeration getServletNames() {
        return ctx.getServletNames();
    }

    // =============== Public methods ==================//

    public static synchronized DBPoolIF getDBPool() {
        // Lazy fallback for when load() created no pool because its parameter was missing. The
        // default class gets the current appName as its constructor argument.
        if (dbPool == null) {
            dbPool = (DBPoolIF) loadModule("com.cytelix.xmlserver.tomcat.TCDBPool", appName);
        }
        return dbPool;
    }

    public static CacheIF getCache() {
        if (cache == null) {
            // The default cache class needs a public constructor that takes an Integer, because
            // loadModule looks it up by the argument's runtime class.
            cache = (CacheIF) loadModule("com.cytelix.xmlserver.caucho.CCache", cacheSize);
        }
        return cache;
    }


    public static XSQLProcessorIF getProcessor(String processorName) {

        if (procFactory == null) {
            // getProcessor and getFormHandler share one factory, and whichever is called first
            // creates it.
            procFactory = (ProcessorFactoryIF) loadModule("com.cytelix.xmlserver.xrs.XRSFactory", null);
        }
        return procFactory.getProcessor(processorName);
    }

    public static FormHandlerIF getFormHandler(String processorName) {

        if (procFactory == null) {
            procFactory = (ProcessorFactoryIF) loadModule("com.cytelix.xmlserver.xrs.XRSFactory", null);
        }
        return procFactory.getFormHandler(processorName);
    }


    public static DBVendorIF getDBVendor() {

        if (dbVendor == null) {
            dbVendor = (DBVendorIF) loadModule("com.cytelix.xmlserver.mysql.DBMySQL", null);
        }
        return dbVendor;
    }

    public static XMLFactoryIF getXMLFactory() {

        if (xmlFactory == null) {
            xmlFactory = (XMLFactoryIF) loadModule("com.cytelix.xmlserver.apache.ApacheXMLFactory", null);
        }
        return xmlFactory;
    }

    public static AppUserIF getAuthenticator() {
        AppUserIF newUser = null;
        try {
            // Every call creates a new instance; nothing is cached. Until load() has run, the
            // class name is null and the failure surfaces as a GeneralException.
            Class aClass = Class.forName(authenticator);
            newUser = (AppUserIF) aClass.newInstance();
        } catch (Exception e) {
            throw new GeneralException(e, "Instantiation of authenticator class " + authenticator + " failed");
        }
        return newUser;
    }

    public static AppCacheIF getAppCache() {
        if (appCache == null) {
            appCache = (AppCacheIF) loadModule("com.cytelix.xmlserver.def.AppCache", null);
        }
        return appCache;
    }

    public static String getLoginError() {
        // The login-error-page parameter has no default, so callers get an exception instead of
        // null.
        if (loginError == null) {
            throw new GeneralException(null, "Login error page not given");
        }
        return loginError;
    }

    /**
     * Returns application name
     */
    public static String getAppName() {
        return appName;
    }

    public static boolean isDeployed() {
        return deployment;
    }

    /**
     * Creates a fully-qualified URL from a relative address.
     * The URL is created by putting together the host component of the incoming
     * request with the relative URL.
     */
    public static String translateURL(HttpServletRequest req, String url) {
        String translatedURL;

        if (url.startsWith("http://") || url.startsWith("https://")) {
            translatedURL = url;
        } else {
            StringBuffer buf = new StringBuffer();
            buf.append("http://")
                    .append(req.getServerName()).append(':')
                    .append(req.getServerPort());
            if (url.startsWith("/")) {
                buf.append(url);
            } else {
                buf.append(req.getContextPath()).append('/').append(url);
            }
            translatedURL = buf.toString();
        }
        if (Logger.enable(5)){
            Logger.log("Translated URL: " + translatedURL);
        }
        return translatedURL;
    }

    /**
     * Returns milliseconds passed after January 1, 1970 when given file was last modified.
     * The url is expanded to a file path using ServletContext when available.
     */
    public static long lastModified(String url) {
        // Before an instance exists, the url itself is used as the file path.
        String path = (instance != null ? instance.getRealPath(url) : url);
        if (Logger.enable(5)){
            Logger.log("URL: " + url + " - physical path: " + path);
        }
        // getRealPath may return null when the resource has no file on disk. File.lastModified
        // also returns 0 for a missing file, so 0 means "unknown" in both cases.
        if (path != null) {
            File file = new File(path);
            return file.lastModified();
        } else {
            return 0;
        }
    }

    /**
     * Reads from the "teXDBMsg" resource bundle the message corresponding to the given key.
     * Falls back to the message with key "0" if the key is missing.
     */
    public static String getMsg(String key) {
        // The bundle is loaded once, with the default locale current at the first call. Locale
        // changes made later do not affect it.
        if (messages == null) {
            messages = ResourceBundle.getBundle("teXDBMsg", Locale.getDefault());
        }
        // This stays "" when neither the key nor the fallback "0" exists.
        String errMsg = "";
        try {
            errMsg = messages.getString(key);
        } catch (MissingResourceException ex1) {
            try {
                errMsg = messages.getString("0"); // generic fallback message
            } catch (MissingResourceException ex2) {
                Logger.log("Resource missing for key " + key, ex2);
            }
        }
        return errMsg;
    }


    // ===================== Implementation ===========================/

    /* Creates specified module using reflection. The argument is optional and may be  used in
     a constructor to create a module with parameters like cache size. */
    private static Object loadModule(String className, Object arg) {
        Object newInst = null;
        // A null or empty class name yields no module, which leaves the lazy getters to create
        // their default classes.
        if (Util.nullString(className)) {
            return null;
        }
        try {
            Class aClass = Class.forName(className);
            if (arg != null) {
                Class[] ctorArgs = new Class[1];
                // The constructor is matched on the exact runtime class of arg, String for the
                // pool and Integer for the cache. A constructor declared with a supertype or with
                // primitive int is not found.
                ctorArgs[0] = arg.getClass();
                Constructor ctor = aClass.getConstructor(ctorArgs);
                Object[] args = new Object[1];
                args[0] = arg;
                newInst = ctor.newInstance(args);
            } else {
                newInst = aClass.newInstance();
            }
        } catch (Exception e) {
            // Missing classes, missing constructors and constructor failures all end up here.
            throw new GeneralException(e, "Instantiation of module class " + className + " failed. " + e.getMessage());
        }
        return newInst;
    }

    // reads context parameters
    private void load() {

        String strCacheSize = ctx.getInitParameter(CACHE_SIZE);
        if (strCacheSize != null) {
            try {
                // An unparsable value keeps the previous size, which is 1024 by default.
                cacheSize = new Integer(strCacheSize);
            } catch (NumberFormatException nfe) {
                Logger.log("Invalid number format for cache size " + strCacheSize, nfe);
            }
        }
        // cache size must be passed before creation of cache module
        cache = (CacheIF) loadModule(ctx.getInitParameter(CACHE), cacheSize);

        // An empty value also keeps the default name.
        String strAppName = ctx.getInitParameter(APPLICATION_NAME);
        if (!Util.nullString(strAppName)) {
            appName = strAppName;
        }
        // appName must be set before the pool module is created
        dbPool = (DBPoolIF) loadModule(ctx.getInitParameter(DB_POOL), appName);

        procFactory = (ProcessorFactoryIF) loadModule(ctx.getInitParameter(PROCFACTORY), null);
        dbVendor = (DBVendorIF) loadModule(ctx.getInitParameter(DB_VENDOR), null);
        xmlFactory = (XMLFactoryIF) loadModule(ctx.getInitParameter(XMLFACTORY), null);
        appCache = (AppCacheIF) loadModule(ctx.getInitParameter(APP_CACHE), null);


        String strLogLevel = ctx.getInitParameter(LOG_LEVEL);
        // With no valid log-level, the level is 1 and the application runs in deployment mode.
        int logLevel = 1;
        if (!Util.nullString(strLogLevel)) {
            try {
                logLevel = Integer.parseInt(strLogLevel);
            } catch (NumberFormatException nfe) {
                Logger.log("Invalid number format for log level " + strLogLevel, nfe);
            }
        }
        // Anything logged earlier in load() happens before the logger is initialized with this
        // level.
        Logger.initLogger(this, logLevel);
        // log levels below 5 mean deployment mode
        deployment = logLevel < 5;


        String strLocale = ctx.getInitParameter(LOCALE);
        if (!Util.nullString(strLocale)) {
            // Only the four-letter form is accepted, e.g. "enUS" gives language "en" and country
            // "US"; "en_US" is rejected. Locale.setDefault changes the default locale for the
            // whole JVM.
            if (strLocale.length() == 4) {
                Locale newDefault = new Locale(strLocale.substring(0, 2).toLowerCase(), strLocale.substring(2).toUpperCase());
                Locale.setDefault(newDefault);
            } else {
                Logger.log("Invalid locale setting: " + strLocale);
            }
        }

        // This may stay null; getLoginError then throws.
        loginError = ctx.getInitParameter(LOGIN_ERROR);
        authenticator = ctx.getInitParameter(AUTHENTICATOR);
        if (Util.nullString(authenticator)){
            // Default authenticator class, used when the parameter is null or empty.
            authenticator = "com.cytelix.xmlserver.def.AppUser";
        } 
    }

    /**
     * Returns unique instance of the class. The ServletContext must be provided as argument
     * the first time to initialize an instance.
     */
    public static synchronized XDBApplication getInstance(ServletContext ctx) {
        // The ctx argument only matters on the first call; later calls return the existing
        // instance and ignore it.
        if (instance == null) {
            instance = new XDBApplication(ctx);
        }
        return instance;
    }

    /*
     Returns the unique instance. The object must be initialized by a call to
     getInstance(ServletContext) first.
     */
    public static synchronized XDBApplication getInstance() {
        if (instance == null) {
            throw new GeneralException(null, "XDBApplication object is not initialized");
        }
        return instance;
    }

    private XDBApplication(ServletContext ctx) {
        this.ctx = ctx;
        // load() initializes the Logger, so the Logger.enable check must come after it.
        load();
        if (Logger.enable(5)){
            Logger.log("Initializing application context");
        }
    }


    // class data
    private static DBPoolIF dbPool = null;
    private static ProcessorFactoryIF procFactory = null;
    private static DBVendorIF dbVendor = null;
    private static XMLFactoryIF xmlFactory = null;
    private static CacheIF cache = null;

    /**
     * Kept as an Integer because its runtime class selects the cache module's constructor.
     */
    private static Integer cacheSize = new Integer(DEF_CACHE_SIZE);
    private static String appName = DEF_APPLICATION;

    private static String loginError = null;
    private static AppCacheIF appCache = null;
    private static String authenticator = null;
    private static ResourceBundle messages = null;

    // true if the application is being run in deployment mode; the mode is set
    // using the LOG_LEVEL parameter
    private static boolean deployment = true;

    // the wrapped ServletContext
    private ServletContext ctx;

    private static XDBApplication instance = null;
}
