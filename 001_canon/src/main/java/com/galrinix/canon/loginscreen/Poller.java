package com.galrinix.canon.loginscreen;

import com.canon.meap.service.login.PasswordPolicyException;
import com.canon.meap.service.login.customize.AuthenticatedUserData;
import com.canon.meap.service.login.customize.CustomizeException;
import com.canon.meap.service.login.customize.LoginHandler;
import com.galrinix.canon.AuthControl;
import com.galrinix.canon.AuthInfo;
import com.galrinix.canon.Configuration;
import com.galrinix.canon.Logger;
import com.galrinix.canon.Sender;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

/**
 * This class sends polling requests to the service client so that it is known when the user has
 * finished authenticating and can be logged in automatically.
 */
class Poller extends Thread {
    private final Sender sender;
    private final Configuration configuration;
    private final Logger logger;
    private volatile boolean running = true;

    /**
     * Create a new Poller
     *
     * @param sender        the sender used to send messages to the service client
     * @param configuration the application configuration
     * @param logger        the logger
     */
    Poller(Sender sender, Configuration configuration, Logger logger) {
        this.sender = sender;
        this.configuration = configuration;
        this.logger = logger;
    }

    /**
     * Continue sending poll messages until the application stops
     * <p>
     * If SSO as provider is not enabled, poll infrequently to see if it gets enabled
     * <p>
     * Otherwise poll again right away.  If the service client returns values, attempt
     * a blind login.  If it does not, continue polling but wait a bit extra
     */
    @Override
    public void run() {
        // Each pass either polls or sleeps. Exceptions end a pass, never the thread.
        while (running) {
            try {
                runThrows();
            } catch (Exception e) {
                if (logger != null) {
                    if (e instanceof ConnectException) {
                        logger.warning("Could not connect to service client: " + e.getMessage());
                    } else {
                        //noinspection Annotator
                        logger.error("Could not do a single sign on poll", e);
                    }
                }
                // After an error the loop waits 15 s before the next pass.
                sleep(15);
            }
        }
    }

    /**
     * This must be called to allow this to exit
     */
    void stopRunning() {
        // The loop checks the flag only between passes, so it exits after the current pass and its
        // sleep finish.
        running = false;
    }

    /**
     * Called by the run method so that errors can be easily handled
     *
     * @throws IOException                         thrown if the connection fails
     * @throws Sender.UnexpectedSingleSignOnPollResponse thrown if the server responds with an unexpected response code
     */
    private void runThrows() throws IOException, Sender.UnexpectedSingleSignOnPollResponse {
        // if SSO Provider setting is disabled, back off from polling so that little time is wasted doing nothing
        boolean isSsoProvider = configuration.getSingleSignOn().equals("PROVIDER");
        if (!isSsoProvider) {
            // The setting is re-read every pass, so enabling provider mode takes effect within
            // about 5 s.
            sleep(5);
            return;
        }

        // ask the service client if a credential has been sent to this device
        String[] idUsernameDomainEmail = sender.sendSingleSignOnPoll();
        // null means no credential is pending for this device.
        if (idUsernameDomainEmail == null) {
            // nothing to do this time, wait a bit longer
            sleep(15);
            return;
        }
        // The array must hold at least four entries in the order id, username, domain, email. A
        // shorter array throws ArrayIndexOutOfBoundsException, which run catches and follows with
        // a 15 s wait.
        String id = idUsernameDomainEmail[0];
        String username = idUsernameDomainEmail[1];
        String domain = idUsernameDomainEmail[2];
        String email = idUsernameDomainEmail[3];

        // the server sent information, simulate a user pressing a button to login via this username,
        // valid or not
        LoginHandler handler;
        try {
            // Returning here skips the sleep, so the next poll starts immediately.
            handler = LoginHandler.getInstance();
        } catch (CustomizeException e) {
            //noinspection Annotator
            logger.error("Could not get LoginHandler instance", e);
            return;
        }

        // add auth values to a new map object
        AuthInfo authInfo = new AuthInfo();

        // set the auth value for the ID field
        authInfo.setAuthValue(AuthControl.PL_KEY_ID, id);
        authInfo.setAuthValue("USERNAME", username);
        authInfo.setAuthValue("PASSWORD", "");
        authInfo.setAuthValue("DOMAIN", domain);
        authInfo.setAuthValue(AuthControl.PL_KEY_EMAIL, email);

        // attempt to log in this user.  if authentication fails, the error is logged and nothing else happens
        AuthenticatedUserData userData;
        try {
            // A failed authentication also returns without sleeping, so polling resumes at once.
            userData = handler.executeAuthentication(authInfo);
        } catch (CustomizeException | PasswordPolicyException e) {
            //noinspection Annotator
            logger.error("Could not authenticate user", e);
            return;
        }

        // unlock the device
        try {
            // A failed unlock is logged, but the pass still goes on to log the user as logged in.
            handler.executeUnlock(userData);
        } catch (CustomizeException e) {
            //noinspection Annotator
            logger.error("Could not unlock the device", e);
        }

        // After a login the loop polls again with no pause.
        logger.info("Logged in user " + username + " on domain " + domain);
    }

    /**
     * Wait a bit before doing the next loop iteration
     *
     * @param seconds the number of seconds to wait
     */
    private void sleep(@SuppressWarnings("SameParameterValue") int seconds) {
        try {
            // Catching the interrupt clears it, so an interrupt only shortens this sleep. Only
            // stopRunning ends the thread.
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException ignored) {
        }
    }
}
