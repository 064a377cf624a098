/*
 * Builds XDBApplication outside a container by handing it a dynamic-proxy ServletContext.
 * getInitParameter reads from the name, value pairs given, log prints its first argument to
 * standard error, and any other call returns null.
 */
package com.cytelix.xmlserver;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/** A ServletContext holding the given context parameters, for XDBApplication outside a container. */
class FakeContext {
    static XDBApplication start(String... params) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], params[i + 1]);
        ServletContext ctx = (ServletContext) Proxy.newProxyInstance(FakeContext.class.getClassLoader(),
            new Class[] {ServletContext.class}, (proxy, method, args) -> {
                if (method.getName().equals("getInitParameter")) return map.get(args[0]);
                if (method.getName().equals("log")) System.err.println(args[0]);
                // Returning null for a method with a primitive return type makes the proxy throw
                // NullPointerException, so only void methods and methods returning objects may be
                // called.
                return null;
            });
        return XDBApplication.getInstance(ctx);
    }
}
