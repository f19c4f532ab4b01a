package com.galrinix.canon.loginscreen;

import com.canon.meap.ctk.awt.webview.InitializationException;
import com.canon.meap.service.login.LocalLoginService;
import com.galrinix.canon.Configuration;
import com.galrinix.canon.Logger;
import com.galrinix.canon.Sender;
import com.galrinix.canon.Utils;

import java.awt.CardLayout;

import org.osgi.framework.BundleContext;

/**
 * The entry point for the MEAP to execute.  This handles login events.
 */
public class LoginScreen extends com.canon.meap.service.login.customize.LoginScreen {
    private static final long serialVersionUID = 1L;
    /**
     * 90 seconds is 90 × 1,000,000,000 ns.
     */
    private static final long NINETY_SECONDS_IN_NANOSECONDS = 90000000000L;
    private static final String LOADING_STATE = "LOADING";
    /* static reference to the most recently initialized instance, used by setup */
    public static LoginScreen instance = null;
    static final String WEB_VIEW_STATE = "WEB_VIEW";

    // init and setupThrows wait on each other's writes to these from different threads.
    private volatile boolean initialized = false;
    private volatile Configuration configuration;
    private BundleContext bundleContext;
    private LocalLoginService localLoginService;
    private volatile Logger logger;
    private Poller poller;
    private LogIn logIn = null;

    /**
     * Start the process.  This waits up to ninety seconds for the setup call to provide the configuration and logger
     */
    @Override
    public void init() {
        // This is set before waiting so that setup can find this instance while init is still
        // blocked below.
        instance = this;

        // the setup call may not have happened yet, so need to wait
        long start = System.nanoTime();
        // init and setupThrows wait on each other. init waits for configuration and logger, which
        // setupThrows assigns first. setupThrows then waits for initialized. Each side gives up
        // after 90 s. nanoTime measures elapsed time independent of clock changes.
        while (System.nanoTime() - start < NINETY_SECONDS_IN_NANOSECONDS && (configuration == null || logger == null)) {
            // setup has not been called yet, keep waiting
            Utils.sleepIgnoreInterrupt(1);
        }

        // possible error condition
        if (configuration == null) {
            // initialized stays false here, so setupThrows waits its full 90 s and then carries on
            // anyway.
            return;
        }

        // mark flag to say that it is initialized, whatever the SSO setting: setupThrows builds the
        // browser UI only for SSO provider, and the poller waits for that setting
        initialized = true;
    }

    /**
     * Called by native Canon authentication system when it logs a user out
     *
     * @param reason the reason the user was logged out
     */
    @Override
    public synchronized void loggedout(int reason) {
        // Rebuilding the UI brings the SSO page back for the next user.
        logger.info("User logged out");

        try {
            buildUi();
        } catch (InitializationException e) {
            //noinspection Annotator
            logger.error("Could not build UI", e);
        }
    }

    /**
     * Sets up the LoginScreen object
     *
     * @param bundleContext     context to interact with Canon API
     * @param localLoginService the local login service
     * @param configuration     the application configuration
     * @param sender            object to send messages to the service client
     * @param logger            the logger
     */
    public static void setup(BundleContext bundleContext,
                             LocalLoginService localLoginService,
                             Configuration configuration,
                             Sender sender,
                             Logger logger) {
        // init must have run first. Otherwise this setup call is dropped and only logged.
        if (instance == null) {
            //noinspection Annotator
            logger.error("The LoginScreen instance is null");
            return;
        }

        // Throwable is caught so no failure reaches the caller of setup.
        try {
            instance.setupThrows(bundleContext, localLoginService, configuration, sender, logger);
        } catch (Throwable e) {
            //noinspection Annotator
            logger.error("Could not set up LoginScreen", e);
        }
    }

    /**
     * Called by the setup method that is in a try-catch block
     *
     * @throws InitializationException thrown if building the UI fails
     */
    private void setupThrows(BundleContext bundleContext,
                             LocalLoginService localLoginService,
                             Configuration configuration,
                             Sender sender,
                             Logger logger) throws InitializationException {
        // These two assignments end the wait loop in init, so they must come before the wait
        // below.
        this.configuration = configuration;
        this.logger = logger;

        // make sure that the system is initialized before proceeding
        long start = System.nanoTime();
        // After 90 s this proceeds even if init never set initialized.
        while (System.nanoTime() - start < NINETY_SECONDS_IN_NANOSECONDS && !initialized) {
            this.logger.info("LoginScreen is not initialized, waiting");
            Utils.sleepIgnoreInterrupt(5);
        }
        this.logger.info("LoginScreen is now initialized");
        // These fields are assigned before buildUi, which passes them to LogIn.
        this.bundleContext = bundleContext;
        this.localLoginService = localLoginService;

        // ensure that the poller is running
        poller = new Poller(sender, configuration, logger);
        // The poller starts whatever the SSO setting is. It backs off by itself while the provider
        // mode is off.
        poller.start();

        // the browser UI is only built when SSO provider is enabled
        boolean isSsoProvider = this.configuration.getSingleSignOn().equals("PROVIDER");
        if (isSsoProvider) {
            buildUi();
        }
    }

    /**
     * Build the UI objects for displaying to the user.  The card layout contains a loading UI and the SSO WebView UI
     *
     * @throws InitializationException thrown if building the WebView object fails
     */
    void buildUi() throws InitializationException {
        // see if the login page is already shown, need to clean up since it is about to go away
        if (logIn != null) {
            // The old LogIn's timer is cancelled before removal so it cannot load a page into a
            // discarded web view.
            logIn.cleanup();
        }
        // Previous cards are cleared so the layout holds only the new loading/web view pair.
        removeAll();

        // create the two UI objects for display
        Loading loading = new Loading(configuration, logger);
        // this constructor can throw InitializationException
        logIn = new LogIn(this, localLoginService, bundleContext, configuration, logger);

        // put the two UI objects in a card layout
        setLayout(new CardLayout());
        // These card names must match the strings passed to setUiState.
        add(loading, LOADING_STATE);
        add(logIn, WEB_VIEW_STATE);

        // start in the Loading state; the load listener flips to the WebView state when loaded
        setUiState(LOADING_STATE);
    }

    /**
     * Called when the application terminates
     */
    @Override
    public void destroy() throws InterruptedException {
        // join waits for the loop to see the flag. That can take a full sleep of up to 15 s plus
        // any poll in progress.
        // Null when setup was dropped or failed before it made the poller.
        if (poller != null) {
            poller.stopRunning();
            poller.join();
        }
    }

    /**
     * Change the UI state
     *
     * @param state the state to change to, must be either {@link #LOADING_STATE} or {@link #WEB_VIEW_STATE}
     */
    void setUiState(String state) {
        // this cannot be done without parent information
        while (getParent() == null) {
            // This loops with no time limit, blocking the caller until a parent exists.
            logger.warning("Parent of LoginScreen is null, waiting for it to be set");
            Utils.sleepIgnoreInterrupt(1);
        }
        // The panel is resized to the parent before the card is shown.
        setSize(getParent().getSize());

        logger.info("Setting SSO UI to " + state + " state");
        // The cast holds only after buildUi has installed the CardLayout.
        CardLayout layout = (CardLayout) getLayout();
        layout.show(this, state);
    }
}
