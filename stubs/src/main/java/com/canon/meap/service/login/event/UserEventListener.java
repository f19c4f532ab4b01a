// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.login.event;

public interface UserEventListener {
    void login(UserEvent userEvent);

    void logout(UserEvent userEvent);
}
