// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.login.customize;

import javax.swing.JPanel;

/**
 * The printer's login screen, shown in the printer's window.
 */
public abstract class LoginScreen extends JPanel {
    public abstract void init();

    public abstract void loggedout(int reason);

    public abstract void destroy() throws InterruptedException;
}
