// Stand-in for the printer, which can't be had here: it plays the printer's part for the login
// bundle (com.galrinix.canon), on the stand-in of the printer platform's API, and takes the
// printer's events from standard input.
package standin;

import com.canon.meap.comm.usb.USBConnectedInfo;
import com.canon.meap.comm.usb.USBDevice;
import com.canon.meap.security.LoginContext;
import com.canon.meap.service.conf.ConfigurationService;
import com.canon.meap.service.http.HttpService;
import com.canon.meap.service.login.LocalLoginService;
import com.canon.meap.service.login.RemoteLoginService;
import com.canon.meap.service.login.customize.AuthControl;
import com.canon.meap.service.login.customize.HostBundleAccess;
import com.canon.meap.service.login.customize.LoginHandler;
import com.canon.meap.service.login.customize.LoginScreen;
import com.canon.meap.service.login.customize.StatusChangeEvent;
import com.canon.meap.service.login.customize.StatusChangeListener;
import com.canon.meap.service.login.iccard.sender.CardDriver;
import com.canon.meap.service.login.iccard.sender.CardDriverRegister;

import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class Device {
    /**
     * The keys that a badge reader types, in the order of their HID usage ids from 0x04.
     */
    static final String KEYS = "abcdefghijklmnopqrstuvwxyz1234567890";
    private static final byte ENTER = 0x28;

    private final BundleContext bundleContext;
    private final LoginScreen loginScreen;
    private final StatusChangeListener application;

    /**
     * Puts the application's login screen on the printer's screen.
     */
    public Device(BundleContext bundleContext, Container screen) throws Exception {
        this.bundleContext = bundleContext;
        loginScreen = (LoginScreen) Class.forName("com.galrinix.canon.loginscreen.LoginScreen").newInstance();
        screen.add(loginScreen);
        application = (StatusChangeListener) Class.forName("com.galrinix.canon.GalriNixAuth").newInstance();
    }

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.getInteger("device.httpPort", 8080);
        Path configurationFile = Paths.get(System.getProperty("device.configurationFile", "device-configuration.properties"));
        Path accountsFile = Paths.get(System.getProperty("device.accountsFile", "stubs/accounts.txt"));

        BundleContext bundleContext = startPlatform(httpPort, configurationFile, accountsFile);
        CardDriverRegister cardDriverRegister = service(bundleContext, CardDriverRegister.class);
        LocalLoginService localLoginService = service(bundleContext, LocalLoginService.class);

        JFrame window = new JFrame("Printer");
        window.setSize(800, 480);
        Device device = new Device(bundleContext, window.getContentPane());
        window.setVisible(true);
        device.start();
        System.out.println("printer: started; commands: attach FD [CLASS PROTOCOL], scan FD TEXT, detach FD, logout, status, stop");

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("attach")) {
                    int interfaceClass = words.length > 2 ? Integer.parseInt(words[2]) : 3;
                    int interfaceProtocol = words.length > 3 ? Integer.parseInt(words[3]) : 1;
                    USBConnectedInfo.attach(Integer.parseInt(words[1]), new USBDevice(interfaceClass, interfaceProtocol));
                } else if (words[0].equals("scan")) {
                    type(USBConnectedInfo.getUSBDev(Integer.parseInt(words[1])), words[2]);
                } else if (words[0].equals("detach")) {
                    USBConnectedInfo.detach(Integer.parseInt(words[1]));
                } else if (words[0].equals("logout")) {
                    if (localLoginService.getLoginContext() == null) {
                        System.out.println("printer: nobody is logged in");
                    } else {
                        localLoginService.logout();
                        device.loginScreen.loggedout(0);
                    }
                } else if (words[0].equals("status")) {
                    CardDriver cardDriver = cardDriverRegister.getDriver();
                    if (cardDriver != null) {
                        System.out.println("printer: card driver " + cardDriver.getConfiguredType() + ", connected " + cardDriver.isConnected() + ", polling " + cardDriver.isPolling());
                    }
                    LoginContext loginContext = localLoginService.getLoginContext();
                    System.out.println("printer: logged in: " + (loginContext == null ? "nobody" : loginContext.getUserName()));
                } else if (!words[0].isEmpty()) {
                    System.out.println("printer: unknown command " + words[0]);
                }
            } catch (RuntimeException e) {
                System.out.println("printer: could not run " + line + ": " + e);
            }
        }

        device.stop();
        System.out.println("printer: stopped");
        System.exit(0);
    }

    /**
     * Hands the application's AuthControl to LoginHandler, runs the login screen's init on a
     * thread of its own and starts the application.
     */
    public void start() throws Exception {
        LocalLoginService localLoginService = service(bundleContext, LocalLoginService.class);
        LoginHandler.setInstance(new LoginHandler((AuthControl) Class.forName("com.galrinix.canon.AuthControl").newInstance(), localLoginService));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loginScreen.init();
                } catch (RuntimeException e) {
                    System.out.println("printer: the login screen's init threw " + e);
                }
            }
        }, "login screen init").start();
        // The application's start looks for the screen that init makes known.
        while (loginScreen.getClass().getField("instance").get(null) != loginScreen) {
            Thread.sleep(10);
        }
        application.statusChanged(new StatusChangeEvent("STATUS_STARTED"));
    }

    public void stop() {
        application.statusChanged(new StatusChangeEvent("STATUS_STOP"));
    }

    /**
     * Starts the printer's framework with its services registered under their class names.
     */
    public static BundleContext startPlatform(int httpPort, Path configurationFile, Path accountsFile) throws Exception {
        Map<String, String> frameworkConfiguration = new HashMap<String, String>();
        frameworkConfiguration.put(Constants.FRAMEWORK_STORAGE, new File(System.getProperty("java.io.tmpdir"), "device-framework").getPath());
        frameworkConfiguration.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Felix framework = new Felix(frameworkConfiguration);
        framework.start();

        BundleContext bundleContext = framework.getBundleContext();
        bundleContext.registerService(CardDriverRegister.class.getName(), new CardDriverRegister(), null);
        bundleContext.registerService(LocalLoginService.class.getName(), new LocalLoginService(), null);
        bundleContext.registerService(RemoteLoginService.class.getName(), new RemoteLoginService(accountsFile), null);
        bundleContext.registerService(ConfigurationService.class.getName(), new ConfigurationService(configurationFile), null);
        bundleContext.registerService(HttpService.class.getName(), new HttpService(httpPort), null);
        HostBundleAccess.setBundleContext(bundleContext);
        return bundleContext;
    }

    public static <T> T service(BundleContext bundleContext, Class<T> type) {
        return type.cast(bundleContext.getService(bundleContext.getServiceReference(type.getName())));
    }

    /**
     * The badge reader types the text and then Enter: a key-down report for each key, followed by
     * an all-zero key-up report.
     */
    public static void type(USBDevice usbDevice, String text) {
        byte[] usages = new byte[text.length() + 1];
        for (int i = 0; i < text.length(); ++i) {
            int index = KEYS.indexOf(text.charAt(i));
            if (index < 0) {
                throw new IllegalArgumentException("A badge reader can't type " + text.charAt(i));
            }
            usages[i] = (byte) (0x04 + index);
        }
        usages[text.length()] = ENTER;
        for (byte usage : usages) {
            usbDevice.queueReport(new byte[] {0, 0, usage, 0, 0, 0, 0, 0});
            usbDevice.queueReport(new byte[8]);
        }
    }
}
