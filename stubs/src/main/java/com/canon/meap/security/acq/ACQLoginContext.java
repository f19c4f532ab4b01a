// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.security.acq;

import com.canon.meap.security.LoginContext;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * A user and the printer's roles that the user holds.
 */
public class ACQLoginContext implements LoginContext {
    /**
     * The roles that count as "administrator".
     */
    private static final List<String> ADMINISTRATOR_ROLES = Arrays.asList("Administrator", "DeviceAdmin", "NetworkAdmin");

    private final String userName;
    private final Vector<String> roleList;

    public ACQLoginContext(String userName, Vector<String> roleList) {
        this.userName = userName;
        this.roleList = roleList;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public boolean isUserInRole(String role) {
        if ("administrator".equals(role)) {
            for (String held : roleList) {
                if (ADMINISTRATOR_ROLES.contains(held)) {
                    return true;
                }
            }
            return false;
        }
        return roleList.contains(role);
    }

    public Vector getRoleList() {
        return roleList;
    }
}
