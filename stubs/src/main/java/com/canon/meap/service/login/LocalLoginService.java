// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.login;

import com.canon.meap.security.LoginContext;
import com.canon.meap.service.login.event.UserEvent;
import com.canon.meap.service.login.event.UserEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Who is logged in at the printer's panel. Each login and logout reaches every listener.
 */
public class LocalLoginService {
    private final List<UserEventListener> userEventListeners = new CopyOnWriteArrayList<UserEventListener>();
    private volatile LoginContext loginContext;

    public void addUserEventListener(UserEventListener userEventListener) {
        userEventListeners.add(userEventListener);
    }

    /**
     * Null while nobody is logged in.
     */
    public LoginContext getLoginContext() {
        return loginContext;
    }

    public void login(LoginContext loginContext) {
        this.loginContext = loginContext;
        for (UserEventListener userEventListener : userEventListeners) {
            userEventListener.login(new UserEvent(loginContext));
        }
    }

    public void logout() {
        UserEvent userEvent = new UserEvent(loginContext);
        loginContext = null;
        for (UserEventListener userEventListener : userEventListeners) {
            userEventListener.logout(userEvent);
        }
    }
}
