// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.login;

import com.canon.meap.security.LoginContext;

/**
 * A remote UI user whose credentials were accepted.
 */
public class LoginSession {
    private final LoginContext loginContext;

    LoginSession(LoginContext loginContext) {
        this.loginContext = loginContext;
    }

    LoginContext getLoginContext() {
        return loginContext;
    }
}
