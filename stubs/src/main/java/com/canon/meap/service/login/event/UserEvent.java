// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.login.event;

import com.canon.meap.security.LoginContext;

public class UserEvent {
    private final LoginContext loginContext;

    public UserEvent(LoginContext loginContext) {
        this.loginContext = loginContext;
    }

    public LoginContext getLoginContext() {
        return loginContext;
    }
}
