/*
 * Checks the ServiceClientIF contract with a lambda implementation. getValue returns a result for
 * its parameters, and a failure reaches the caller as a ServiceClientException carrying its
 * message. The two client type constants must differ.
 */
package com.cytelix.uit.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Vector;

import org.junit.Test;

public class ServiceClientTest {

    @Test
    public void callerImplementsTheInterfaceAndReportsFailures() {
        ServiceClientIF client = (methodName, params) -> {
            if (params.isEmpty())
                throw new ServiceClientException(methodName + " needs parameters");
            return params.get(0);
        };
        assertNotEquals(ServiceClientIF.CLIENT_TYPE_XMLRPC, ServiceClientIF.CLIENT_TYPE_SOAP);
        try {
            Vector params = new Vector();
            params.add("x");
            assertEquals("x", client.getValue("echo", params));
            // Must throw; reaching the final line means no exception came, and the test fails.
            client.getValue("echo", new Vector());
        } catch (ServiceClientException e) {
            assertEquals("echo needs parameters", e.getMessage());
            return;
        }
        throw new AssertionError("no exception");
    }
}
