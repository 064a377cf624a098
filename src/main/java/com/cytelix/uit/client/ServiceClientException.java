package com.cytelix.uit.client;

/** Thrown by a ServiceClientIF when a call to the service fails. */
public class ServiceClientException extends Exception {
	public ServiceClientException(String msg) { super(msg);}
	public ServiceClientException(String msg, Throwable cause) { super(msg, cause);}
}
