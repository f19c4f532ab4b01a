/*
 * Holds the app's settings and serves the admin endpoint that changes them. On construction it
 * reads six stored properties. A POST from a user who passes the administrator check replaces them
 * with six space-separated values from the request body. Whether loaded or posted, each set of
 * values goes through setValues. That method pushes the base URL, printer ID and token into the
 * shared ConnectionFactory and keeps the sign-on mode, control panel URL and debug flag here for
 * the getters. Posted values are also written back to the platform's configuration store.
 */
package com.galrinix.canon;

import com.canon.meap.security.LoginContext;
import com.canon.meap.security.acq.ACQLoginContext;
import com.canon.meap.service.conf.ConfigurationService;
import com.canon.meap.service.conf.OutOfSpaceException;
import com.canon.meap.service.login.LoginSession;
import com.canon.meap.service.login.RemoteLoginService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

public class Configuration extends HttpServlet implements HttpContext {
    private final ConnectionFactory connectionFactory;
    private final RemoteLoginService remoteLoginService;
    private final ConfigurationService configurationService;
    private final Logger logger;
    private String singleSignOn;
    private String controlPanelUiUrl;
    /**
     * Stays false, and singleSignOn and controlPanelUiUrl stay null, until a complete set of
     * values has been loaded or posted.
     */
    private boolean debugMode = false;

    private static final String BASE_URL_KEY = "baseUrl";
    private static final String PRINTER_ID_KEY = "printerId";
    private static final String PRINTER_TOKEN_KEY = "printerToken";
    private static final String SINGLE_SIGN_ON_KEY = "singleSignOn";
    private static final String CONTROL_PANEL_UI_URL_KEY = "controlPanelUiUrl";
    private static final String DEBUG_MODE_KEY = "debugMode";
    /**
     * The order here is also the order of the fields in a POST body, and loadValues needs every
     * one of these keys before it applies anything.
     */
    private static final String[] ALL_KEYS = {BASE_URL_KEY, PRINTER_ID_KEY, PRINTER_TOKEN_KEY, SINGLE_SIGN_ON_KEY, CONTROL_PANEL_UI_URL_KEY, DEBUG_MODE_KEY};

    static final String URL_PATH = "/galrinix-auth";
    private static final String[] CUSTOM_DEFAULT_ROLES = {"DeviceAdmin", "NetworkAdmin"};

    Configuration(ConnectionFactory connectionFactory, RemoteLoginService remoteLoginService, ConfigurationService configurationService, Logger logger) {
        this.connectionFactory = connectionFactory;
        this.remoteLoginService = remoteLoginService;
        this.configurationService = configurationService;
        this.logger = logger;

        // A load failure is only logged, so the servlet still starts with no values set and
        // ConnectionFactory left as it was.
        try {
            loadValues();
        } catch (Exception e) {
            this.logger.error("Could not load configuration values", e);
        }
    }

    public String getSingleSignOn() {
        // Reads as "DISABLED" until a value has been loaded or posted.
        if (singleSignOn == null) {
            return "DISABLED";
        }
        return singleSignOn;
    }

    public String getControlPanelUiUrl() {
        return controlPanelUiUrl;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            doPostThrows(request, response);
        } catch (OutOfSpaceException e) {
            // The settings were applied but not stored, so the administrator is told of it.
            logger.error("Out of space", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            logger.error("Could not handle POST", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // Other failures send an empty 500 response and are then rethrown to the servlet
            // container.
            response.setContentLength(0);
            response.getOutputStream().close();
            throw e;
        }
    }

    private void doPostThrows(HttpServletRequest request, HttpServletResponse response) throws IOException, OutOfSpaceException {
        ServletInputStream inputStream = request.getInputStream();
        // Only the first 1024 bytes of the body are read, and a longer body is cut off there. The
        // loop keeps reading because one read may return fewer bytes than asked.
        byte[] buffer = new byte[1024];
        int totalRead = 0;
        while (totalRead < buffer.length) {
            int readThisTime = inputStream.read(buffer, totalRead, buffer.length - totalRead);
            if (readThisTime == -1) {
                break;
            }
            totalRead += readThisTime;
        }

        // The body is read before the role check. A non-administrator gets 403 and nothing is
        // saved.
        if (!isAdministrator(request)) {
            logger.info("The user is not an administrator");
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        } else {
            logger.info("The user is an administrator");
            response.setStatus(HttpServletResponse.SC_OK);

            // Space-separated values in ALL_KEYS order
            String config = new String(buffer, 0, totalRead);
            String[] values = config.split(" ");

            // Example: a body of six fields ending in 1 turns debug mode on, and any other last
            // field, such as 0, turns it off. A first field that is not a valid URL throws
            // MalformedURLException, which doPost answers with 500 before anything is saved.
            saveValues(new URL(values[0]), values[1], values[2], values[3], values[4], values[5].equals("1"));
        }

        response.setContentLength(0);
        response.getOutputStream().close();
    }

    private com.canon.meap.service.conf.Configuration getConfiguration() {
        // All six settings live under this one application configuration name, which loadValues
        // reads and saveValues writes.
        return configurationService.getApplicationConfiguration("GALRINIX_CONFIGURATION");
    }

    private void loadValues() {
        Map map = getConfiguration().getProperties();
        // A null property map means nothing has been stored yet, so the defaults stay in place.
        if (map == null) {
            logger.info("Configuration values are not available");
            return;
        }

        boolean hasError = false;
        for (String key : ALL_KEYS) {
            if (!map.containsKey(key)) {
                hasError = true;
                logger.warning("Configuration value for " + key + " is not available");
            }
        }

        // One missing key is enough to skip the whole load, so partly stored settings are never
        // applied.
        if (hasError) {
            return;
        }

        URL baseUrl = null;
        try {
            baseUrl = new URL((String) map.get(BASE_URL_KEY));
        } catch (MalformedURLException e) {
            logger.error("Could not load base URL", e);
        }

        String printerId = (String) map.get(PRINTER_ID_KEY);
        String printerToken = (String) map.get(PRINTER_TOKEN_KEY);
        String singleSignOn = (String) map.get(SINGLE_SIGN_ON_KEY);
        String controlPanelUiUrl = (String) map.get(CONTROL_PANEL_UI_URL_KEY);
        // saveValues stores this as "1" or "0", so only "1" means on.
        boolean debugMode = map.get(DEBUG_MODE_KEY).equals("1");
        setValues(baseUrl, printerId, printerToken, singleSignOn, controlPanelUiUrl, debugMode);
    }

    private void saveValues(URL baseUrl, String printerId, String printerToken, String singleSignOn, String controlPanelUiUrl, boolean debugMode) throws OutOfSpaceException {
        // Values take effect before setProperties runs, so a store failure leaves them active only
        // until the next load from the store.
        setValues(baseUrl, printerId, printerToken, singleSignOn, controlPanelUiUrl, debugMode);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put(BASE_URL_KEY, baseUrl.toString());
        map.put(PRINTER_ID_KEY, printerId);
        map.put(PRINTER_TOKEN_KEY, printerToken);
        map.put(SINGLE_SIGN_ON_KEY, singleSignOn);
        map.put(CONTROL_PANEL_UI_URL_KEY, controlPanelUiUrl);
        map.put(DEBUG_MODE_KEY, debugMode ? "1" : "0");

        getConfiguration().setProperties(map);
    }

    private void setValues(URL baseUrl, String printerId, String printerToken, String singleSignOn, String controlPanelUiUrl, boolean debugMode) {
        connectionFactory.setBaseUrl(baseUrl);
        connectionFactory.setPrinterId(printerId);
        connectionFactory.setPrinterToken(printerToken);

        this.singleSignOn = singleSignOn;
        logger.info("SSO set to: " + singleSignOn);

        this.controlPanelUiUrl = controlPanelUiUrl;
        logger.info("Control Panel UI URL set to: " + controlPanelUiUrl);

        this.debugMode = debugMode;
        logger.info("Debug mode set to: " + debugMode);
    }

    /**
     * The user needs a login context in role "administrator". An ACQ context must also hold no
     * role from CUSTOM_DEFAULT_ROLES and must list "Administrator". Any other context type passes
     * on the role check alone.
     */
    private boolean isAdministrator(HttpServletRequest request) {
        LoginSession loginSession = remoteLoginService.getLoginSession(request);
        LoginContext loginContext = remoteLoginService.getLoginContext(loginSession);

        // A null context is treated as no signed-in user, and the request is refused.
        if (loginContext == null) {
            return false;
        }

        logger.info("Verifying user is an administrator: " + loginContext.getUserName());

        if (!loginContext.isUserInRole("administrator")) {
            return false;
        }

        if (loginContext instanceof ACQLoginContext) {
            ACQLoginContext acqLoginContext = (ACQLoginContext) loginContext;

            if (!checkCustomDefaultRole(acqLoginContext)) {
                return false;
            }

            return checkIncludeAdministratorRole(acqLoginContext);

        } else {
            return true;
        }
    }

    private boolean checkIncludeAdministratorRole(ACQLoginContext acqLoginContext) {
        Vector roleList = acqLoginContext.getRoleList();
        // A null role list fails this check, and checkCustomDefaultRole refuses a null list first,
        // so an ACQ user with no role list is never an administrator.
        if (roleList == null) {
            return false;
        }

        for (Object o : roleList) {
            String role = (String) o;
            // Exact, case-sensitive match, unlike the lowercase "administrator" role name passed
            // to isUserInRole.
            if (role.equals("Administrator")) {
                return true;
            }
        }

        return false;
    }

    private boolean checkCustomDefaultRole(ACQLoginContext acqLoginContext) {
        Vector roleList = acqLoginContext.getRoleList();
        if (roleList == null) {
            return false;
        }

        // Example: a role list holding Administrator and NetworkAdmin fails here even though it
        // also holds Administrator.
        for (Object o : roleList) {
            String role = (String) o;
            if (isCustomDefaultRole(role)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Exact, case-sensitive match against the entries in CUSTOM_DEFAULT_ROLES.
     */
    private boolean isCustomDefaultRole(String role) {
        for (String c : CUSTOM_DEFAULT_ROLES) {
            if (c.equals(role)) {
                return true;
            }
        }

        return false;
    }

    // HttpContext methods
    @Override
    public boolean handleSecurity(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        return true;
    }

    @Override
    public URL getResource(String s) {
        return null;
    }

    @Override
    public String getMimeType(String s) {
        return null;
    }
}
