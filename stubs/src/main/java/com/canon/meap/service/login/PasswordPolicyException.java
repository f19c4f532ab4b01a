// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.login;

public class PasswordPolicyException extends Exception {
    public PasswordPolicyException(String message) {
        super(message);
    }
}
