package com.cytelix.xmlserver;

import java.sql.Connection;

/**
 * Authenticator module: a user of the application.
 */
public interface AppUserIF
{
    /** Checks the credentials; returns true if the user is now authentic. */
    public boolean authenticate(String user, String password);
    public boolean isAuthentic();
    /** Connection on which the user's data are saved. */
    public Connection getConnection();
    /** Ends the user's authenticity. */
    public void invalidate();
}
