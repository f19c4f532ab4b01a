// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.security;

public interface LoginContext {
    String getUserName();

    boolean isUserInRole(String role);
}
