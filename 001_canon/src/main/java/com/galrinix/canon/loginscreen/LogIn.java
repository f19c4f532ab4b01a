package com.galrinix.canon.loginscreen;

import com.canon.meap.ctk.awt.webview.CWebEngine;
import com.canon.meap.ctk.awt.webview.CWebView;
import com.canon.meap.ctk.awt.webview.InitializationException;
import com.canon.meap.ctk.awt.webview.LoadEvent;
import com.canon.meap.ctk.awt.webview.LoadListener;
import com.canon.meap.security.LoginContext;
import com.canon.meap.service.login.LocalLoginService;
import com.galrinix.canon.Configuration;
import com.galrinix.canon.Logger;
import com.galrinix.canon.Utils;

import java.awt.BorderLayout;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;

import org.osgi.framework.BundleContext;

/**
 * The browser UI that will show when the user is expected to log in
 */
@SuppressWarnings({"Convert2Lambda", "AnonymousInnerClassMayBeStatic"})
class LogIn extends JPanel {
    private static final long ONE_SECOND = 1000L;
    private final LoginScreen loginScreen;
    private final LocalLoginService localLoginService;
    private final Timer timer;

    /**
     * Create a new Browser screen with a {@link CWebEngine}
     *
     * @param loginScreen       the login screen
     * @param localLoginService the local login service
     * @param bundleContext     the application bundle context
     * @param configuration     the application configuration
     * @param logger            the logger
     * @throws InitializationException thrown if web component cannot be initialized
     */
    @SuppressWarnings({"SameParameterValue", "UnusedVariable"})
    LogIn(LoginScreen loginScreen,
          LocalLoginService localLoginService,
          BundleContext bundleContext,
          Configuration configuration,
          Logger logger) throws InitializationException {
        logger.info("Creating LogIn UI");

        this.loginScreen = loginScreen;
        this.localLoginService = localLoginService;

        setLayout(new BorderLayout());
        CWebView webView = new CWebView(bundleContext);
        add(webView, BorderLayout.CENTER);
        final CWebEngine webEngine = webView.getEngine();

        // the following polls every second to wait for the web view to become active
        timer = new Timer(false);
        // This non-daemon timer runs its first check at once, then every ONE_SECOND, until this
        // task or cleanup cancels it.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // cancel() only stops later runs, so this run still continues and may still load
                // the page.
                boolean isSsoProvider = configuration.getSingleSignOn().equals("PROVIDER");
                if (!isSsoProvider) {
                    // to be safe...
                    timer.cancel();
                }

                // Returning without cancelling keeps the timer alive, so the check repeats a
                // second later.
                if (webEngine.getEngineState() == CWebEngine.EngineState.INACTIVE) {
                    logger.info("SSO web engine is in an inactive state, cannot load");
                    return;
                }
                logger.info("SSO web engine is active");

                String controlPanelUiUrl = configuration.getControlPanelUiUrl();
                // A missing URL is also retried every second until the configuration supplies one.
                if (controlPanelUiUrl == null) {
                    logger.info("Control Panel UI URL is not set, cannot load");
                    return;
                }

                logger.info("Loading SSO page in web engine: " + controlPanelUiUrl);
                // the point of this listener is to figure out when the web view UI is ready to display to the user
                webEngine.setLoadListener(new CpaUiUrlLoadListener(logger));
                webEngine.load(controlPanelUiUrl);

                // the UI load has been started, cancel this timer
                timer.cancel();
            }
        }, 0, ONE_SECOND);
    }

    /**
     * Call this to cancel the poller timer
     */
    void cleanup() {
        timer.cancel();
    }

    // This is an inner class because it reads localLoginService and loginScreen from the enclosing
    // LogIn.
    class CpaUiUrlLoadListener implements LoadListener {
        private final Logger logger;

        CpaUiUrlLoadListener(Logger logger) {
            this.logger = logger;
        }

        public void stateChanged(LoadEvent loadEvent) {
            // Once a user is logged in, every load event is ignored. The card is not switched and
            // no reload happens.
            LoginContext loginContext = localLoginService.getLoginContext();
            if (loginContext != null && loginContext.getUserName() != null) {
                logger.info("User [" + loginContext.getUserName() + "] is already logged in, not reloading SSO page");
                return;
            }

            LoadEvent.State state = loadEvent.getState();
            logger.info("SSO page load state is: " + state);
            // Reading the exception is guarded so that a failure here cannot stop the state
            // handling below.
            try {
                Throwable exception = loadEvent.getException();
                if (exception != null) {
                    //noinspection Annotator
                    logger.error("SSO page load exception", exception);
                }
            } catch (Exception e) {
                //noinspection Annotator
                logger.error("Could not get LoadEvent exception", e);
            }

            // Only SUCCEEDED switches to the web view. Other non-final states are just logged.
            if (state == LoadEvent.State.SUCCEEDED) {
                logger.info("SSO page is loaded, making visible");
                loginScreen.setUiState(LoginScreen.WEB_VIEW_STATE);
            } else if (state == LoadEvent.State.CANCELLED || state == LoadEvent.State.FAILED || state == LoadEvent.State.UNEXECUTABLE) {
                logger.info("SSO page load was not successful: " + state + ".  Attempting to reload in 5 seconds");
                // This waits on the thread that delivered the event and then rebuilds the whole
                // UI. The rebuild cancels this LogIn's timer and creates a new web view.
                Utils.sleepIgnoreInterrupt(5);
                try {
                    loginScreen.buildUi();
                } catch (InitializationException e) {
                    //noinspection Annotator
                    logger.error("Could not build UI", e);
                }
            }
        }

        /**
         * These callbacks are required by LoadListener but are not used.
         */
        public void progressChanged(double v) {
        }

        public void titleChanged(String s) {
        }

        public void locationChanged(String s) {
        }
    }
}
