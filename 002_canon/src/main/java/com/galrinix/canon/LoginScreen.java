package com.galrinix.canon;

import com.canon.meap.ctk.awt.webview.CWebEngine;
import com.canon.meap.ctk.awt.webview.CWebView;
import com.canon.meap.ctk.awt.webview.InitializationException;
import com.canon.meap.ctk.awt.webview.LoadEvent;
import com.canon.meap.ctk.awt.webview.LoadListener;
import com.canon.meap.service.login.customize.CustomizeException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.osgi.framework.BundleContext;

/** Manages the display screens to show on the device. */
public class LoginScreen extends com.canon.meap.service.login.customize.LoginScreen {

  private static final long serialVersionUID = 1L;

  private static final long ONE_SECOND = 1000; // milliseconds
  private static final long FIFTEEN_SECONDS = 15000; // milliseconds

  /**
   * The platform sets this in init(). It must be set before setup(), which fills in its fields.
   */
  static LoginScreen instance;

  private BundleContext bundleContext;
  private Configuration configuration;
  private Sender sender;
  private Logger logger;
  private Poller poller;
  private Loading loading;
  private Timer loadTimer;

  /**
   * Errors are logged and not thrown, so the caller's initialization goes on to its later steps.
   */
  static void setup(BundleContext bundleContext, Configuration configuration, Sender sender,
                    Logger logger) {
    try {
      setupThrows(bundleContext, configuration, sender, logger);
    } catch (Exception e) {
      logger.error("Could not set up Login Screen", e);
    }
  }

  private static void setupThrows(BundleContext bundleContext, Configuration configuration,
                                  Sender sender, Logger logger) {
    instance.bundleContext = bundleContext;
    instance.configuration = configuration;
    instance.sender = sender;
    instance.logger = logger;
    instance.poller = new Poller(instance.sender, instance.configuration, instance.logger);
    instance.loading = new Loading();

    instance.setLayout(new GridBagLayout());
    loadUi();
    instance.poller.start();
  }

  /**
   * Waits for the poller to finish its current poll or sleep before returning.
   */
  void destroy() throws InterruptedException {
    // Null when setup did not run or failed before it made the poller.
    if (poller != null) {
      poller.stopRunning();
      poller.join();
    }
  }

  @Override
  public void init() {
    instance = this;
  }

  @Override
  public synchronized void loggedout(int reason) {
    logger.info("User logged out");
    loadUi();
  }

  /**
   * If no web view can be made, this is retried once after 15 seconds, and so on until one is made.
   */
  private static void loadUi() {
    setToFullSize(instance);
    showLoadingScreen();
    if (!loadWebView()) {
      final Timer retryTimer = new Timer();
      retryTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          retryTimer.cancel();
          loadUi();
        }
      }, FIFTEEN_SECONDS);
    }
  }

  private static void showLoadingScreen() {
    // Drops the earlier web view, if any, so a reload starts from just the loading panel.
    instance.removeAll();
    setToFullSize(instance.loading);
    instance.add(instance.loading);
  }

  // Return true if a web view was created and its page load scheduled
  private static boolean loadWebView() {
    CWebView webView = createWebView();
    if (webView == null) {
      return false;
    }
    scheduleWebViewLoad(webView);
    return true;
  }

  // Create a hidden web view and add it to the screen, or return null if it can't be created
  private static CWebView createWebView() {
    CWebView webView;
    try {
      webView = new CWebView(instance.bundleContext);
    } catch (InitializationException e) {
      CustomizeException exception = new CustomizeException("Could not create web view");
      exception.initCause(e);
      instance.logger.error("", exception);
      return null;
    }
    setToFullSize(webView);
    webView.setVisible(false);
    instance.add(webView);
    return webView;
  }

  private static void scheduleWebViewLoad(CWebView webView) {
    new Exception().printStackTrace();
    Timer timer = new Timer();
    // Checks every second until the engine is active and the URL is set. LoadPage then cancels
    // this timer, as does the next reload, which drops this web view.
    if (instance.loadTimer != null) {
      instance.loadTimer.cancel();
    }
    instance.loadTimer = timer;
    timer.scheduleAtFixedRate(new LoadPage(webView, timer), 0, ONE_SECOND);
  }

  /**
   * Precondition: instance must already be in a parent container, whose size is used.
   */
  private static void setToFullSize(Component component) {
    Dimension size = instance.getParent().getSize();
    component.setBounds(0, 0, (int) size.getWidth(), (int) size.getHeight());
    component.setVisible(true);
  }

  static class LoadPage extends TimerTask {

    private final CWebView webView;
    private final Timer timer;

    LoadPage(CWebView webView, Timer timer) {
      this.webView = webView;
      this.timer = timer;
    }

    @Override
    public void run() {
      String singleSignOn = instance.configuration.getSingleSignOn();
      // Returns without cancelling, so the setting is checked again on the next tick.
      if (!singleSignOn.equals("PROVIDER")) {
        return;
      }
      // Wait for the web engine to be ready
      CWebEngine engine = webView.getEngine();
      boolean isActive = engine.getEngineState() == CWebEngine.EngineState.ACTIVE;
      String controlPanelUiUrl = instance.configuration.getControlPanelUiUrl();
      if (!isActive) {
        instance.logger.debug("The web engine for SSO is not yet active");
        return;
      }
      if (controlPanelUiUrl == null) {
        instance.logger.debug("The control panel UI URL is not yet set");
        return;
      }
      // Cancelled first so the next tick does not load the page a second time.
      timer.cancel();
      engine.load(controlPanelUiUrl);
      engine.setLoadListener(new LoadListener() {

        @Override
        public void stateChanged(LoadEvent loadEvent) {
          LoadEvent.State state = loadEvent.getState();
          if (state == LoadEvent.State.SUCCEEDED) {
            // Show the web page and hide the loading screen
            instance.loading.setVisible(false);
            setToFullSize(webView);
          }
          // A failed or cancelled load rebuilds the whole screen with a new web view.
          if (state == LoadEvent.State.CANCELLED || state == LoadEvent.State.FAILED) {
            // Load another web view
            loadUi();
          }
        }

        @Override
        public void progressChanged(double progress) {
          // Ignore this event
        }

        @Override
        public void titleChanged(String title) {
          // Ignore this event
        }

        @Override
        public void locationChanged(String location) {
          // Ignore this event
        }
      });
    }
  }

  static class Loading extends JPanel {
    Loading() {
      setBackground(Color.BLACK);
      // The spinner image must be packaged on the bundle's classpath.
      URL url = getClass().getResource("/image/spinner.gif");
      ImageIcon icon = new ImageIcon(url);
      JLabel label = new JLabel(icon);
      add(label);
    }
  }

}
