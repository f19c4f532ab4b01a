// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.login.customize;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuthenticatedUserData {
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    /**
     * The values of the login stay with the application; the printer reads only the attributes.
     */
    public AuthenticatedUserData(AuthInfo authInfo) {
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
