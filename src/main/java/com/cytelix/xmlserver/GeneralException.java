/*
 * Unchecked exception that logs itself when built and can print its combined message to a writer.
 */
package com.cytelix.xmlserver;

import java.io.PrintWriter;

public class GeneralException extends RuntimeException
{
	public GeneralException(Throwable exc, String emsg)
	{
		// A null cause leaves just emsg; otherwise the cause's message follows on a new line.
		super(emsg + (exc != null ? "\n" + exc.getMessage() : ""));
		Logger.log(emsg, exc);
	}
	public void printExceptionInfo(PrintWriter writer) { writer.println(getMessage());}
}
