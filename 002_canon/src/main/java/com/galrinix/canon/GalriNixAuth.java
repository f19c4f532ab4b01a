/*
 * Starts and stops the app's login parts in response to host status events. On STATUS_STARTED,
 * initialize looks up OSGi services from the host bundle context and wires them together: a
 * connection factory shared by the logger and sender, a badge driver registered for USB and card
 * events, a Configuration, the login screen with its poller, and a servlet for the configuration.
 * On STATUS_STOP the badge driver stops polling and the login screen's poller is stopped and
 * joined. A failure during start is logged as critical, and the steps already done stay in place.
 */
package com.galrinix.canon;

import com.canon.meap.comm.usb.USBConnectedInfo;
import com.canon.meap.service.conf.ConfigurationService;
import com.canon.meap.service.http.HttpService;
import com.canon.meap.service.login.RemoteLoginService;
import com.canon.meap.service.login.customize.HostBundleAccess;
import com.canon.meap.service.login.customize.StatusChangeEvent;
import com.canon.meap.service.login.customize.StatusChangeListener;
import com.canon.meap.service.login.iccard.sender.CardDriverRegister;

import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/** A service that causes users to log in using GalriNix auth. */
public class GalriNixAuth implements StatusChangeListener {

  /**
   * Fixed identifier passed to HostBundleAccess.getInstance to reach the host's BundleContext.
   */
  static final String ID = "96345729-0168-1000-894d-00e000c4ae6f";

  /**
   * Class names serve as the keys for the OSGi service lookups made through getServiceReference.
   */
  private static final String CARD_DRIVER_REGISTER = CardDriverRegister.class.getName();
  private static final String REMOTE_LOGIN_SERVICE = RemoteLoginService.class.getName();
  private static final String HTTP_SERVICE = HttpService.class.getName();

  /**
   * Kept so a later STATUS_STOP can turn polling off; it stays null until initialize gets as far
   * as creating the driver, which is why the stop path checks for null.
   */
  private BadgeDriver badgeDriver;

  @Override
  public void statusChanged(StatusChangeEvent statusChangeEvent) {
    Logger logger = new Logger();
    if (statusChangeEvent.getEventType().equals("STATUS_STARTED")) {
      try {
        initialize(logger);
      } catch (Exception e) {
        logger.critical("Could not initialize", e);
      }
    } else if (statusChangeEvent.getEventType().equals("STATUS_STOP")) {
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

  private void initialize(Logger logger) throws Exception {
    HostBundleAccess hostBundleAccess = HostBundleAccess.getInstance(ID);
    BundleContext bundleContext = (BundleContext) hostBundleAccess.getObject("BundleContext");
    ServiceReference serviceReference = bundleContext.getServiceReference(CARD_DRIVER_REGISTER);
    if (serviceReference == null) {
      throw new Exception("Could not get service reference for CardDriverRegister");
    }
    CardDriverRegister cardDriverRegister =
        (CardDriverRegister) bundleContext.getService(serviceReference);

    ConnectionFactory connectionFactory = new ConnectionFactory(logger);
    // The logger exists before the factory, so only from here on can its messages also be posted
    // to the service host.
    logger.setConnectionFactory(connectionFactory);
    Sender sender = Sender.factory.create(connectionFactory, logger);

    badgeDriver = new BadgeDriver(new UsbDeviceLoader(), IsDeviceSupported.factory,
                                  BadgeDeviceConnection.factory, sender, logger);
    // The field is assigned and polling started before the listener and driver registration, so if
    // either of those throws, a later stop can still switch polling off.
    badgeDriver.setPolling(true);
    if (!USBConnectedInfo.addUSBServicesListener(badgeDriver)) {
      throw new Exception("Could not add USBServicesListener");
    }
    cardDriverRegister.registerDriver(bundleContext.getBundle(), badgeDriver);

    serviceReference = bundleContext.getServiceReference(REMOTE_LOGIN_SERVICE);
    if (serviceReference == null) {
      throw new Exception("Could not get service reference for RemoteLoginService");
    }
    RemoteLoginService remoteLoginService =
        (RemoteLoginService) bundleContext.getService(serviceReference);
    if (remoteLoginService == null) {
      throw new Exception("Could not get RemoteLoginService");
    }

    serviceReference = bundleContext.getServiceReference(ConfigurationService.class.getName());
    ConfigurationService configurationService =
        (ConfigurationService) bundleContext.getService(serviceReference);
    if (configurationService == null) {
      throw new Exception("Could not get ConfigurationService");
    }
    Configuration configuration = new Configuration(connectionFactory, remoteLoginService,
                                                    configurationService, logger);
    // LoginScreen.setup works on LoginScreen.instance, which the host sets through
    // LoginScreen.init; setup logs its own errors instead of throwing, so start goes on to the
    // servlet step.
    LoginScreen.setup(bundleContext, configuration, sender, logger);

    serviceReference = bundleContext.getServiceReference(HTTP_SERVICE);
    if (serviceReference == null) {
      throw new Exception("Could not get service reference for HttpService");
    }
    HttpService httpService = (HttpService) bundleContext.getService(serviceReference);
    // The same Configuration object is passed both as the servlet and as the last argument.
    httpService.registerServlet(Configuration.URL_PATH, configuration, new Properties(),
                                configuration);
  }

}
