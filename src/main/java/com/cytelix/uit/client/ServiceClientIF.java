/*
 * Declares a client contract: call a named method with positional parameters and get back its
 * result.
 */
package com.cytelix.uit.client;

import java.util.Vector;

public interface ServiceClientIF {
	public static int CLIENT_TYPE_XMLRPC = 0;
	public static int CLIENT_TYPE_SOAP = 1;
	/**
	 * Callers must cast the returned Object; failures are declared as ServiceClientException.
	 */
	public Object getValue(String methodName, Vector params) throws ServiceClientException;
}
