/*
 * Keeps the name and password accepted at login and opens a pooled connection with them on each
 * getConnection call. authenticate tests the credentials by opening one connection and closing it
 * again.
 */
package com.cytelix.xmlserver.def;

import com.cytelix.xmlserver.AppUserIF;
import com.cytelix.xmlserver.GeneralException;
import com.cytelix.xmlserver.Logger;
import com.cytelix.xmlserver.XDBApplication;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Default authenticator: a database user. Each connection is opened with the user's
 * own credentials.
 */
public class AppUser implements AppUserIF
{
    private String user = null;
    private String password = null;
    private boolean authentic = false;

    /** The user is authentic if the database accepts the credentials. */
    public boolean authenticate(String user, String password)
    {
	// Reset first, so a failed attempt leaves even a formerly authentic object unauthentic.
	authentic = false;
	if (user == null || user.length() == 0)
	    return authentic;
	try
	{
	    // If close throws SQLException, the assignments below are skipped and authentic stays
	    // false, although the database accepted the login.
	    XDBApplication.getDBPool().getConnection(user, password).close();
	    this.user = user;
	    this.password = password;
	    authentic = true;
	}
	catch (GeneralException e) { Logger.log("Login failed for user " + user, 5);}
	catch (SQLException e) { Logger.log("Closing the login connection failed", e);}
	return authentic;
    }

    public boolean isAuthentic() { return authentic;}

    public Connection getConnection()
    {
	if (!authentic)
	    throw new GeneralException(null, "User " + user + " is not authentic");
	return XDBApplication.getDBPool().getConnection(user, password);
    }

    public void invalidate()
    {
	authentic = false;
	// The name is kept, so toString still reports it after logout.
	password = null;
    }

    public String toString() { return user;}
}
