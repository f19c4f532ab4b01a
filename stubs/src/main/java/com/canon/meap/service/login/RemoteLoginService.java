// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.login;

import com.canon.meap.security.LoginContext;
import com.canon.meap.security.acq.ACQLoginContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * The printer's remote UI login. A request's HTTP Basic credentials are checked against the
 * accounts file, whose lines read "NAME PASSWORD ROLE...".
 */
public class RemoteLoginService {
    private final Path accountsFile;

    public RemoteLoginService(Path accountsFile) {
        this.accountsFile = accountsFile;
    }

    /**
     * Null without valid credentials.
     */
    public LoginSession getLoginSession(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        if (credentials.length != 2) {
            return null;
        }
        try {
            for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 3 && fields[0].equals(credentials[0]) && fields[1].equals(credentials[1])) {
                    Vector<String> roles = new Vector<String>(Arrays.asList(fields).subList(2, fields.length));
                    return new LoginSession(new ACQLoginContext(fields[0], roles));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return null;
    }

    public LoginContext getLoginContext(LoginSession loginSession) {
        return loginSession == null ? null : loginSession.getLoginContext();
    }
}
