/*
 * Runs as a thread that keeps asking the service host, through Sender, whether a user should be
 * signed in. When it should, the thread authenticates and unlocks the device with the returned
 * identity. Each pass first checks the single sign-on setting and waits 5 seconds when it is not
 * PROVIDER. The loop runs until stopRunning clears the flag, which LoginScreen.destroy does before
 * joining this thread.
 */
package com.galrinix.canon;

import com.canon.meap.service.login.PasswordPolicyException;
import com.canon.meap.service.login.customize.AuthenticatedUserData;
import com.canon.meap.service.login.customize.CustomizeException;
import com.canon.meap.service.login.customize.LoginHandler;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

/** Polls the server to see if we should login a user. */
class Poller extends Thread {

  private final Sender sender;
  private final Configuration configuration;
  private final Logger logger;

  /**
   * Volatile so the change made by stopRunning on another thread is seen here. It is checked only
   * between passes, so a stop can wait out a 15-second sleep or a 45-second poll.
   */
  private volatile boolean running = true;

  Poller(Sender sender, Configuration configuration, Logger logger) {
    this.sender = sender;
    this.configuration = configuration;
    this.logger = logger;
  }

  @Override
  public void run() {
    while (running) {
      try {
        runThrows();
      } catch (Exception e) {
        if (logger != null) {
          if (e instanceof ConnectException) {
            logger.warning("Could not connect to service client: " + e.getMessage());
          } else {
            logger.error("Could not do a single sign on poll", e);
          }
        }
        // After any failure, including a refused connection, the loop waits 15 seconds before
        // trying again.
        sleep(15);
      }
    }
  }

  void stopRunning() {
    running = false;
  }

  private void runThrows() throws IOException {
    boolean isSsoProvider = configuration.getSingleSignOn().equals("PROVIDER");
    if (!isSsoProvider) {
      // Not a single sign on provider, so check the setting again later
      sleep(5);
      return;
    }

    String[] idUsernameDomainEmail = sender.sendSingleSignOnPoll();
    // Null means either no configured host URL or a 204 reply with no user ready yet.
    if (idUsernameDomainEmail == null) {
      sleep(15);
      return;
    }
    String id = idUsernameDomainEmail[0];
    String username = idUsernameDomainEmail[1];
    String domain = idUsernameDomainEmail[2];
    String email = idUsernameDomainEmail[3];

    LoginHandler handler;
    try {
      handler = LoginHandler.getInstance();
    } catch (CustomizeException e) {
      logger.error("Could not get LoginHandler instance", e);
      return;
    }

    AuthInfo authInfo = new AuthInfo();
    authInfo.setAuthValue(AuthControl.PL_KEY_ID, id);
    authInfo.setAuthValue("USERNAME", username);
    authInfo.setAuthValue("PASSWORD", "");
    authInfo.setAuthValue("DOMAIN", domain);
    authInfo.setAuthValue(AuthControl.PL_KEY_EMAIL, email);
    AuthenticatedUserData userData;
    try {
      userData = handler.executeAuthentication(authInfo);
    } catch (CustomizeException | PasswordPolicyException e) {
      logger.error("Could not authenticate user", e);
      return;
    }

    try {
      // Unlock runs only after authentication has returned user data; if unlock fails, the login
      // message below is still logged.
      handler.executeUnlock(userData);
    } catch (CustomizeException e) {
      logger.error("Could not unlock the device", e);
    }

    logger.info("Logged in user " + username + " on domain " + domain);
  }

  private void sleep(int seconds) {
    try {
      TimeUnit.SECONDS.sleep(seconds);
    } catch (InterruptedException ignored) {
      // Ignore
    }
  }

}
