// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.login.customize;

import com.canon.meap.security.acq.ACQLoginContext;
import com.canon.meap.service.login.LocalLoginService;
import com.canon.meap.service.login.PasswordPolicyException;

import java.util.Vector;

/**
 * Carries out a login that the application asks for: its AuthControl makes the user data, and
 * the unlock logs that user in on the printer.
 */
public class LoginHandler {
    private static volatile LoginHandler instance;

    private final AuthControl authControl;
    private final LocalLoginService localLoginService;

    public LoginHandler(AuthControl authControl, LocalLoginService localLoginService) {
        this.authControl = authControl;
        this.localLoginService = localLoginService;
    }

    /**
     * Called by the printer with the login application's AuthControl.
     */
    public static void setInstance(LoginHandler loginHandler) {
        instance = loginHandler;
    }

    public static LoginHandler getInstance() throws CustomizeException {
        if (instance == null) {
            throw new CustomizeException("No login application is installed");
        }
        return instance;
    }

    public AuthenticatedUserData executeAuthentication(AuthInfo authInfo) throws CustomizeException, PasswordPolicyException {
        // This stand-in has a single login mode, so it passes none.
        AuthenticatedUserData userData = authControl.authenticate(authInfo, null);
        if (userData == null) {
            throw new CustomizeException("The login application refused the login");
        }
        return userData;
    }

    public void executeUnlock(AuthenticatedUserData userData) throws CustomizeException {
        Object name = userData.getAttribute("uid");
        if (name == null) {
            throw new CustomizeException("The user data has no uid");
        }
        Vector<String> roles = new Vector<String>();
        Object role = userData.getAttribute("role");
        if (role != null) {
            roles.add(role.toString());
        }
        System.out.println("printer: logging in " + name + " with " + userData);
        localLoginService.login(new ACQLoginContext(name.toString(), roles));
    }
}
