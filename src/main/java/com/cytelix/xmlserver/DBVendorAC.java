package com.cytelix.xmlserver;

import java.sql.SQLException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Default implementation of <code>DBVendorIF</code>.
 */
public abstract class DBVendorAC implements DBVendorIF
{
	/* Localised error messages. */
	protected ResourceBundle messages = null;

	/**
	 * Name of message bundle to use.
	 */
	protected String setBundleName(){ return null;}

	/**
	 * Database specific information for the <code>SQLException</code> passed as parameter.
	 * Looks up a localised message by error code, falling back to the "0" entry
	 * and then to the exception message.
	 */
	public String getErrorInfo(SQLException exc)
	{
	  String errMsg = "";
		if (setBundleName() != null)
		{
			if (messages == null)
				messages = ResourceBundle.getBundle(setBundleName(), Locale.getDefault());
			int errCode = exc.getErrorCode();
			// Lookup order is the entry keyed by the error code, then the "0" entry, then the
			// exception's own message.
			try { errMsg = messages.getString(Integer.toString(errCode)); }
			catch(MissingResourceException e)
			{ try { errMsg = messages.getString("0"); } catch(MissingResourceException e1) { errMsg = exc.getMessage();}}
			if (Logger.enable(5))
				Logger.log("getErrorInfo(): " + errMsg);
		}
		else
			errMsg = exc == null ? "Database operation failed" : exc.getMessage();
		return errMsg;
	}
}
