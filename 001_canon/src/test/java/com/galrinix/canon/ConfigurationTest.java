/*
 * Checks that the settings servlet applies a POST only for an administrator. The test serves
 * Configuration on a free port through HttpService. The anonymous RemoteLoginService returns
 * whatever loginContext holds, so each post runs as a different user. ACQ login contexts are
 * judged by their role list, so an extra custom role or a list without Administrator gets 403.
 * Another LoginContext type passes on isUserInRole("administrator") alone.
 */
package com.galrinix.canon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.canon.meap.security.LoginContext;
import com.canon.meap.security.acq.ACQLoginContext;
import com.canon.meap.service.conf.ConfigurationService;
import com.canon.meap.service.http.HttpService;
import com.canon.meap.service.login.LoginSession;
import com.canon.meap.service.login.RemoteLoginService;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ConfigurationTest {
	/**
	 * Six space-separated fields: base URL, printer id, printer token, single sign-on mode,
	 * control panel UI URL and debug mode. Port 1 on the loopback address gives a URL that parses,
	 * so only the roles decide the outcome.
	 */
	private static final String SETTINGS = "http://127.0.0.1:1 printer-1 token-1 PROVIDER http://127.0.0.1:1/ui 0";

	/**
	 * The anonymous service below reads this field on each request, so reassigning it between
	 * posts changes the user without re-registering anything.
	 */
	private LoginContext loginContext;

	@Test
	void onlyAnAdministratorWithoutCustomRolesMaySetSettings() throws Exception {
		Logger logger = new Logger();
		RemoteLoginService remoteLoginService = new RemoteLoginService(null) {
			@Override
			public LoginContext getLoginContext(LoginSession loginSession) {
				return loginContext;
			}
		};
		Configuration configuration = new Configuration(new ConnectionFactory(logger), remoteLoginService,
			new ConfigurationService(Files.createTempFile("settings", ".properties")), logger);
		int port = TestServiceHost.freePort();
		new HttpService(port).registerServlet(Configuration.URL_PATH, configuration, new Properties(), configuration);
		String url = "http://127.0.0.1:" + port + Configuration.URL_PATH;

		// An administrator who also holds a custom default role
		loginContext = new ACQLoginContext("admin", new Vector<>(Arrays.asList("Administrator", "NetworkAdmin")));
		// With null credentials no Authorization header is sent, so the user comes only from
		// loginContext.
		assertEquals(403, TestServiceHost.post(url, null, SETTINGS));

		// In the administrator role, but without the Administrator role in the list
		loginContext = new ACQLoginContext("admin", new Vector<>(Arrays.asList("GeneralUser"))) {
			@Override
			public boolean isUserInRole(String role) {
				// Every role check passes, so a 403 here can come only from the role list itself.
				return true;
			}
		};
		assertEquals(403, TestServiceHost.post(url, null, SETTINGS));

		// Another kind of login context passes on the role alone.
		loginContext = new LoginContext() {
			@Override
			public String getUserName() {
				return "admin";
			}

			@Override
			public boolean isUserInRole(String role) {
				return role.equals("administrator");
			}
		};
		assertEquals(200, TestServiceHost.post(url, null, SETTINGS));
	}
}
