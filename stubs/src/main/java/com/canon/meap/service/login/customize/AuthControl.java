// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.login.customize;

/**
 * Turns the values of a login into the user data that the printer logs in.
 */
public abstract class AuthControl {
    public abstract AuthenticatedUserData authenticate(AuthInfo authInfo, String loginMode);
}
