/*
 * Builds the signed-in user's record from the values in AuthInfo. The USERNAME value becomes both
 * uid and cn, DOMAIN becomes dc, and the value stored under PL_KEY_EMAIL becomes mail. Every user
 * gets the fixed base role and role "GeneralUser", whatever the auth values hold.
 */
package com.galrinix.canon;

import com.canon.meap.service.login.customize.AuthenticatedUserData;

public class AuthControl extends com.canon.meap.service.login.customize.AuthControl {
    public static final String PL_KEY_ID = "pl_key_id";
    public static final String PL_KEY_EMAIL = "pl_key_email";

    @Override
    public AuthenticatedUserData authenticate(com.canon.meap.service.login.customize.AuthInfo authInfo, String s) {
        Object upn = authInfo.getAuthValue("USERNAME");
        Object dc = authInfo.getAuthValue("DOMAIN");
        Object mail = authInfo.getAuthValue(PL_KEY_EMAIL);
        AuthenticatedUserData userData = new AuthenticatedUserData(authInfo);
        userData.setAttribute("uid", upn);
        userData.setAttribute("cn", upn);
        userData.setAttribute("dc", dc);
        userData.setAttribute("mail", mail);
        userData.setAttribute("KEY_BASEROLE", "GeneralUser");
        userData.setAttribute("role", "GeneralUser");
        return userData;
    }
}
