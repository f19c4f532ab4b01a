/*
 * Starts and stops the badge login app when the platform reports a status change. On start, it
 * launches the logger's send loop and then runs initialize, which looks up each OSGi service by
 * class name. It stops at the first missing service by throwing, and statusChanged logs that as
 * critical without undoing the earlier steps. One Logger, ConnectionFactory and Sender are shared
 * by the badge driver, the user event listener, the Configuration servlet and the login screen. On
 * stop, it clears the logger's run flag, turns off badge polling and destroys any login screen.
 */
package com.galrinix.canon;

import com.canon.meap.comm.usb.USBConnectedInfo;
import com.canon.meap.service.conf.ConfigurationService;
import com.canon.meap.service.http.HttpService;
import com.canon.meap.service.login.LocalLoginService;
import com.canon.meap.service.login.RemoteLoginService;
import com.canon.meap.service.login.customize.HostBundleAccess;
import com.canon.meap.service.login.customize.StatusChangeEvent;
import com.canon.meap.service.login.customize.StatusChangeListener;
import com.canon.meap.service.login.iccard.sender.CardDriverRegister;
import com.galrinix.canon.loginscreen.LoginScreen;

import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class GalriNixAuth implements StatusChangeListener {
	/**
	 * Passed to HostBundleAccess.getInstance to obtain the host's bundle access object, which
	 * supplies the BundleContext.
	 */
	private static final String ID = "96345729-0168-1000-894d-00e000c4ae6f";
	private static final String CARD_DRIVER_REGISTER = CardDriverRegister.class.getName();
	private static final String LOCAL_LOGIN_SERVICE = LocalLoginService.class.getName();
	private static final String REMOTE_LOGIN_SERVICE = RemoteLoginService.class.getName();
	private static final String HTTP_SERVICE = HttpService.class.getName();

	private BadgeDriver badgeDriver;
	private Logger logger = new Logger();

	public GalriNixAuth() {}

	@Override
	public void statusChanged(StatusChangeEvent statusChangeEvent) {
		// Event types are compared as strings, and any type other than these two is ignored.
		if (statusChangeEvent.getEventType().equals("STATUS_STARTED")) {
			logger.start();

			// Do initialization
			try {
				initialize();
			} catch (Exception e) {
				logger.critical("Could not initialize", e);
			}
		} else if (statusChangeEvent.getEventType().equals("STATUS_STOP")) {
			logger.stop();

			// Null when initialize failed before the driver was built, or never ran.
			if (badgeDriver != null) {
				badgeDriver.setPolling(false);
			}

			if (LoginScreen.instance != null) {
				try {
					LoginScreen.instance.destroy();
				} catch (InterruptedException e) {
					logger.warning("Could not destroy LoginScreen properly", e);
				}
			}
		}
	}

	private void initialize() throws Exception {
		// Get service reference for CardDriverRegister
		HostBundleAccess hostBundleAccess = HostBundleAccess.getInstance(ID);
		BundleContext bundleContext = (BundleContext)hostBundleAccess.getObject("BundleContext");
		// Yields null when no service is registered under that class name, which aborts
		// initialization here.
		ServiceReference serviceReference = bundleContext.getServiceReference(CARD_DRIVER_REGISTER);
		if (serviceReference == null) {
			throw new Exception("Could not get service reference for CardDriverRegister");
		}
		CardDriverRegister cardDriverRegister = (CardDriverRegister) bundleContext.getService(serviceReference);

		ConnectionFactory connectionFactory = new ConnectionFactory(logger);
		// Until this is set, SendLoop keeps queued log messages without posting them.
		logger.setConnectionFactory(connectionFactory);

		// This single Sender is handed to the badge driver, the user event listener and the login
		// screen.
		Sender sender = Sender.factory.create(connectionFactory, logger);

		badgeDriver = new BadgeDriver(
		    new UsbDeviceLoader(), IsDeviceSupported.factory, BadgeDeviceConnection.factory, sender, logger);
		// UsbPipeReader only buffers badge reports while polling is true.
		badgeDriver.setPolling(true);

		// Add driver to class listener to know when connected to device
		if (!USBConnectedInfo.addUSBServicesListener(badgeDriver)) {
			throw new Exception("Could not add USBServicesListener");
		}
		// Register driver
		cardDriverRegister.registerDriver(bundleContext.getBundle(), badgeDriver);

		// Get Service Reference for "LocalLoginService"
		serviceReference = bundleContext.getServiceReference(LOCAL_LOGIN_SERVICE);
		if (serviceReference == null) {
			throw new Exception("Could not get service reference for LocalLoginService");
		}
		LocalLoginService localLoginService = (LocalLoginService) bundleContext.getService(serviceReference);
		localLoginService.addUserEventListener(new UserEventListener(sender, logger));

		// Get Service Reference for "RemoteLoginService"
		serviceReference = bundleContext.getServiceReference(REMOTE_LOGIN_SERVICE);
		if (serviceReference == null) {
			throw new Exception("Could not get service reference for RemoteLoginService");
		}
		RemoteLoginService remoteLoginService = (RemoteLoginService) bundleContext.getService(serviceReference);
		// getService can return null if the service went away after its reference was fetched.
		if (remoteLoginService == null) {
			throw new Exception("Could not get RemoteLoginService");
		}

		// Get Service Reference for ConfigurationService
		serviceReference = bundleContext.getServiceReference(ConfigurationService.class.getName());
		if (serviceReference == null) {
			throw new Exception("Could not get service reference for ConfigurationService");
		}
		ConfigurationService configurationService = (ConfigurationService) bundleContext.getService(serviceReference);
		if (configurationService == null) {
			throw new Exception("Could not get ConfigurationService");
		}

		final Configuration configuration =
			new Configuration(connectionFactory, remoteLoginService, configurationService, logger);
		// From here on, Logger reads debug mode from this configuration, and until then debug mode
		// counts as off.
		logger.setConfiguration(configuration);

		LoginScreen.setup(bundleContext, localLoginService, configuration, sender, logger);

		// Register servlet
		serviceReference = bundleContext.getServiceReference(HTTP_SERVICE);
		if (serviceReference == null) {
			throw new Exception("Could not get service reference for HttpService");
		}
		HttpService httpService = (HttpService) bundleContext.getService(serviceReference);
		// Configuration serves as both the servlet and its HttpContext at Configuration.URL_PATH,
		// with empty init parameters.
		httpService.registerServlet(Configuration.URL_PATH, configuration, new Properties(), configuration);
	}
}
