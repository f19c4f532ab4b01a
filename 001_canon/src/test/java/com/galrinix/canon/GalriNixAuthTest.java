/*
 * Runs the bundle's jobs in a fixed order against one shared service host, platform and Device,
 * all started once in start(). Later tests rely on earlier ones. Test 3 stores printer-2 and
 * token-2, and test 5 compares the badge headers with whatever is stored then. Test 7 repeats
 * printer-2 while turning debug mode on. Test 9 stops the device, so test 10 builds its own
 * LoginScreen and Configuration instead of using the started ones.
 */
package com.galrinix.canon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.canon.meap.comm.usb.USBConnectedInfo;
import com.canon.meap.comm.usb.USBDevice;
import com.canon.meap.service.conf.ConfigurationService;
import com.canon.meap.service.login.LocalLoginService;
import com.canon.meap.service.login.customize.AuthenticatedUserData;
import com.canon.meap.service.login.customize.CustomizeException;
import com.canon.meap.service.login.customize.LoginHandler;
import com.canon.meap.service.login.iccard.sender.CardDriver;
import com.canon.meap.service.login.iccard.sender.CardDriverRegister;
import com.galrinix.canon.loginscreen.LoginScreen;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.Component;
import java.awt.Container;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.BundleContext;

import standin.Device;

/**
 * The bundle's jobs, started once on the stand-in printer as the printer starts it, against a
 * service host of the tests.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GalriNixAuthTest {
	/**
	 * Static fields are shared by all ordered tests, and each test sees the requests the earlier
	 * ones left queued on the host.
	 */
	private static TestServiceHost serviceHost;
	private static BundleContext bundleContext;
	private static Device device;
	private static String settingsUrl;

	@BeforeAll
	static void start() throws Exception {
		serviceHost = new TestServiceHost();
		Path accounts = Files.createTempFile("accounts", ".txt");
		// Each account line is name, password and role. The tests send "admin:secret" and
		// "user:secret" as Basic credentials, and only the Administrator account may change
		// settings.
		Files.write(accounts, "admin secret Administrator\nuser secret GeneralUser\n".getBytes("UTF-8"));
		// The free port is fixed before the platform starts, so settingsUrl can point at the
		// remote UI the platform will serve.
		int httpPort = TestServiceHost.freePort();
		settingsUrl = "http://127.0.0.1:" + httpPort + "/galrinix-auth";
		bundleContext = Device.startPlatform(httpPort, Files.createTempFile("settings", ".properties"), accounts);

		// Stored PROVIDER settings, so that the login screen's init does not wait 90 s.
		Map<String, String> settings = new HashMap<>();
		// These keys are the same six fields that settings() sends as a servlet body. They must be
		// stored before device.start() so that start reads them, which test 2 checks.
		settings.put("baseUrl", serviceHost.url());
		settings.put("printerId", "printer-1");
		settings.put("printerToken", "token-1");
		settings.put("singleSignOn", "PROVIDER");
		settings.put("controlPanelUiUrl", serviceHost.url() + "/ui");
		settings.put("debugMode", "0");
		storedSettings().setProperties(settings);

		device = new Device(bundleContext, new JPanel());
		device.start();
	}

	private static com.canon.meap.service.conf.Configuration storedSettings() {
		// The application configuration named "GALRINIX_CONFIGURATION" is where the servlet
		// persists accepted settings.
		return Device.service(bundleContext, ConfigurationService.class).getApplicationConfiguration("GALRINIX_CONFIGURATION");
	}

	private static CardDriver cardDriver() {
		return Device.service(bundleContext, CardDriverRegister.class).getDriver();
	}

	private static String settings(String printerId, String debugMode) {
		// Builds a servlet body with a fixed token-2. For example, settings("printer-2", "0")
		// yields "<host> printer-2 token-2 PROVIDER <host>/ui 0".
		return serviceHost.url() + " " + printerId + " token-2 PROVIDER " + serviceHost.url() + "/ui " + debugMode;
	}

	@Test
	@Order(1)
	void startRegistersTheBadgeDriverAndTheSettingsServlet() throws Exception {
		assertTrue(cardDriver() instanceof BadgeDriver);
		assertTrue(cardDriver().isPolling());
		// Not found without the servlet; the servlet takes POST only.
		assertEquals(405, ((HttpURLConnection) new URL(settingsUrl).openConnection()).getResponseCode());
	}

	@Test
	@Order(2)
	void storedSettingsAreReadOnStart() throws Exception {
		// Waits up to 20 s for the first poll and checks it carries the printer id and token
		// stored in start().
		TestServiceHost.Request poll = serviceHost.take("GET /canon/sso", 20);
		assertEquals("printer-1", poll.header("x-galrinix-printer-id"));
		assertEquals("token-1", poll.header("x-galrinix-printer-token"));
	}

	@Test
	@Order(3)
	void anAdministratorsSettingsAreAppliedAndStored() throws Exception {
		// Snapshot taken so the rejected posts below can be shown to store nothing.
		Map before = storedSettings().getProperties();

		// The user account has only GeneralUser, so the servlet refuses it.
		assertEquals(403, TestServiceHost.post(settingsUrl, "user:secret", settings("printer-2", "0")));
		// An administrator with an unparseable base URL gets 500, and the assertion below shows
		// the settings stay untouched.
		assertEquals(500, TestServiceHost.post(settingsUrl, "admin:secret", "not-a-url printer-2 token-2 PROVIDER x 0"));
		assertEquals(before, storedSettings().getProperties());

		assertEquals(200, TestServiceHost.post(settingsUrl, "admin:secret", settings("printer-2", "0")));
		Map stored = storedSettings().getProperties();
		assertEquals("printer-2", stored.get("printerId"));
		assertEquals("token-2", stored.get("printerToken"));
		TestServiceHost.Request poll;
		// Polls sent with printer-1 before the change may already be queued, so this drains them
		// until one carries printer-2, or take times out and returns null.
		do {
			poll = serviceHost.take("GET /canon/sso", 20);
		} while (poll != null && !"printer-2".equals(poll.header("x-galrinix-printer-id")));
		assertNotNull(poll, "the new printer id is applied to the next poll");
	}

	@Test
	@Order(4)
	void aBadgeReaderConnectsAndDisconnects() {
		USBConnectedInfo.attach(5, new USBDevice(3, 1));
		assertTrue(cardDriver().isConnected());

		// A mass storage device is not a badge reader.
		USBConnectedInfo.attach(6, new USBDevice(8, 80));
		// Detaching fd 5 while fd 6 is still attached must report disconnected, so the second
		// device never counted as a reader.
		USBConnectedInfo.detach(5);
		assertFalse(cardDriver().isConnected());
		// Detaching fd 6 leaves no device attached for the next test.
		USBConnectedInfo.detach(6);
	}

	@Test
	@Order(5)
	void aScannedBadgeIsPostedToTheServiceHost() throws Exception {
		USBDevice reader = new USBDevice(3, 1);
		USBConnectedInfo.attach(7, reader);
		// Types "12345". Under the HID usage table these keys are 1E to 22, and the scan ends with
		// Enter, 28.
		Device.type(reader, "12345");

		TestServiceHost.Request badge = serviceHost.take("POST /authenticate/badge", 10);
		USBConnectedInfo.detach(7);
		StringBuilder reports = new StringBuilder();
		// Each key becomes an 8-byte down report with the usage in byte 2, then an all-zero up
		// report. That is 32 hex chars per key, 192 for six keys.
		for (String usage : new String[] {"1E", "1F", "20", "21", "22", "28"}) {
			reports.append("0000").append(usage).append("0000000000").append("0000000000000000");
		}
		assertEquals("{\"data\": [{\"type\": \"rawBadgeData\", \"attributes\": {\"value\": \"" + reports + "\"}}]}", badge.body);
		Map stored = storedSettings().getProperties();
		// After test 3 these are printer-2 and token-2, so the badge uses the current settings,
		// not the ones from start.
		assertEquals(stored.get("printerId"), badge.header("x-galrinix-printer-id"));
		assertEquals(stored.get("printerToken"), badge.header("x-galrinix-printer-token"));
	}

	@Test
	@Order(6)
	void aSingleSignOnLogsTheUserInThroughAuthControl() throws Exception {
		LocalLoginService localLoginService = Device.service(bundleContext, LocalLoginService.class);
		final AtomicReference<AuthenticatedUserData> unlocked = new AtomicReference<>();
		// Wraps the handler so the test can capture the user data passed to executeUnlock while
		// still unlocking for real.
		LoginHandler.setInstance(new LoginHandler(new AuthControl(), localLoginService) {
			@Override
			public void executeUnlock(AuthenticatedUserData userData) throws CustomizeException {
				unlocked.set(userData);
				super.executeUnlock(userData);
			}
		});
		// The next poll answer is id, username, domain and email, the four fields SenderTest shows
		// Sender splitting.
		serviceHost.answer("GET /canon/sso", 200, "42 alice EXAMPLE alice@example.com");

		TestServiceHost.Request login = serviceHost.take("POST /canon/sso", 30);
		assertEquals("alice", login.body);
		assertEquals("alice", localLoginService.getLoginContext().getUserName());
		AuthenticatedUserData userData = unlocked.get();
		assertEquals("alice", userData.getAttribute("uid"));
		assertEquals("alice", userData.getAttribute("cn"));
		assertEquals("EXAMPLE", userData.getAttribute("dc"));
		assertEquals("alice@example.com", userData.getAttribute("mail"));
		// The poll answer carries no role, yet the user data holds GeneralUser.
		assertEquals("GeneralUser", userData.getAttribute("role"));

		localLoginService.logout();
		// After logout, the single sign-on event is posted again with an empty body.
		assertEquals("", serviceHost.take("POST /canon/sso", 10).body);
	}

	private static String visibleCard() {
		// Returns the simple class name of the first visible child, or null while none is shown.
		for (Component card : LoginScreen.instance.getComponents()) {
			if (card.isVisible()) return card.getClass().getSimpleName();
		}
		return null;
	}

	private static void awaitCard(String card) throws InterruptedException {
		// Checks up to 100 times at 100 ms, about 10 s. The final assert then reports the card
		// last seen.
		for (int i = 0; i < 100 && !card.equals(visibleCard()); ++i) {
			Thread.sleep(100);
		}
		assertEquals(card, visibleCard());
	}

	private static JTextArea findTextArea(Container container) {
		for (Component component : container.getComponents()) {
			if (component instanceof JTextArea) return (JTextArea) component;
			// Searches depth first, so the first text area in component order is returned.
			JTextArea found = component instanceof Container ? findTextArea((Container) component) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	@Order(7)
	void theLoginScreenShowsTheControlPanelOnceLoaded() throws Exception {
		// The control panel page requested since start; the default answer serves a small HTML
		// page.
		assertNotNull(serviceHost.take("GET /ui", 10));
		awaitCard("LogIn");

		// A failed load rebuilds the screen, which loads the page again. Debug mode adds the log.
		assertEquals(200, TestServiceHost.post(settingsUrl, "admin:secret", settings("printer-2", "1")));
		// Only the next GET /ui fails. The retry asked for by the second take gets the default
		// page.
		serviceHost.answer("GET /ui", 500, "");
		LoginScreen.instance.loggedout(0);
		// loggedout switches straight to the Loading card before any page request completes.
		assertEquals("Loading", visibleCard());
		assertNotNull(serviceHost.take("GET /ui", 10));
		assertNotNull(serviceHost.take("GET /ui", 10));
		awaitCard("LogIn");
		JTextArea log = findTextArea(LoginScreen.instance);
		// The log text is passed as the failure message so a missing line shows what was logged
		// instead.
		assertTrue(log.getText().contains("SSO page is loaded, making visible"), log.getText());
	}

	@Test
	@Order(8)
	void logsReachTheServiceHostInBatches() throws Exception {
		// The first batch is sent a minute after start.
		TestServiceHost.Request batch = serviceHost.take("POST /log", 75);
		// Every entry in the batch must name canon-auth. At least one must be the LoginScreen
		// initialized message, which is collected with |= across entries.
		JsonArray logs = JsonParser.parseString(batch.body).getAsJsonObject().getAsJsonArray("logs");
		boolean started = false;
		for (JsonElement log : logs) {
			assertEquals("canon-auth", log.getAsJsonObject().get("componentName").getAsString());
			started |= log.getAsJsonObject().get("logMessage").getAsString().equals("LoginScreen is now initialized");
		}
		assertTrue(started, batch.body);
	}

	@Test
	@Order(9)
	void stopEndsPollingAndThePoller() {
		device.stop();
		assertFalse(cardDriver().isPolling());
		// Compared by class name, so any live thread of that class fails the test regardless of
		// how it was created.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			assertFalse(thread.getClass().getName().equals("com.galrinix.canon.loginscreen.Poller") && thread.isAlive());
		}
	}

	@Test
	@Order(10)
	void withoutSingleSignOnProviderTheLoginScreenIsSetUpAtOnce() throws Exception {
		// A fresh screen is added to a panel and init runs on its own thread. The loop below waits
		// until LoginScreen.instance points at it.
		LoginScreen loginScreen = new LoginScreen();
		new JPanel().add(loginScreen);
		final AtomicReference<Throwable> thrown = new AtomicReference<>();
		Thread init = new Thread(loginScreen::init);
		// Records any exception init throws on its thread so the test can fail on it after join.
		init.setUncaughtExceptionHandler((thread, e) -> thrown.set(e));
		init.start();
		while (LoginScreen.instance != loginScreen) Thread.sleep(10);

		// No settings are stored, so single sign-on is not PROVIDER.
		Logger logger = new Logger();
		ConnectionFactory connectionFactory = new ConnectionFactory(logger);
		// A new empty settings file means no PROVIDER mode is stored. The remote login service is
		// null.
		Configuration configuration = new Configuration(connectionFactory, null,
			new ConfigurationService(Files.createTempFile("settings", ".properties")), logger);
		// setup must finish within 20 s, since without a provider the screen is set up at once.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> LoginScreen.setup(bundleContext, null, configuration, Sender.factory.create(connectionFactory, logger), logger));
		init.join();
		assertNull(thrown.get());
		loginScreen.destroy();
	}
}
