package com.galrinix.canon;

import java.util.HashMap;
import java.util.Map;

/**
 * The login values that the Poller hands to the device login and AuthControl reads back.
 */
public class AuthInfo implements com.canon.meap.service.login.customize.AuthInfo {
    private final Map<String, Object> authValues = new HashMap<String, Object>();

    public void setAuthValue(String key, Object value) {
        authValues.put(key, value);
    }

    @Override
    public Object getAuthValue(String key) {
        return authValues.get(key);
    }
}
