// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.login.iccard.sender;

import org.osgi.framework.Bundle;

/**
 * Keeps the card driver that a bundle registers for the printer's card login.
 */
public class CardDriverRegister {
    private volatile CardDriver cardDriver;

    public void registerDriver(Bundle bundle, CardDriver cardDriver) {
        this.cardDriver = cardDriver;
    }

    /**
     * The registered driver, or null before one is registered.
     */
    public CardDriver getDriver() {
        return cardDriver;
    }
}
