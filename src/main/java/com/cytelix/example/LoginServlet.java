/*
 * Handles login and logout for a database user. A POST checks the user and password parameters
 * with the application's authenticator and, on success, binds that authenticator object to the
 * session through allocSession. A GET with a logout parameter frees the session.
 */
package com.cytelix.example;

import com.cytelix.xmlserver.AppUserIF;
import com.cytelix.xmlserver.BaseServletAC;
import com.cytelix.xmlserver.XDBApplication;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Example: POST user and password logs a database user in; GET with logout ends the session.
 */
public class LoginServlet extends BaseServletAC {

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        AppUserIF user = XDBApplication.getAuthenticator();
        if (user.authenticate(req.getParameter("user"), req.getParameter("password"))) {
            allocSession(req, user);
            printPage(res, "<html><body>Logged in as " + user + "</body></html>");
        } else {
            // Failed credentials send the browser to the configured login error page, with its URL
            // passed through translateURL.
            res.sendRedirect(XDBApplication.translateURL(req, XDBApplication.getLoginError()));
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // Only the presence of logout is tested, so even an empty value logs out.
        if (req.getParameter("logout") != null) {
            freeSession(req);
            printPage(res, "<html><body>Logged out</body></html>");
        } else {
            res.sendRedirect(XDBApplication.translateURL(req, "/login.html"));
        }
    }
}
