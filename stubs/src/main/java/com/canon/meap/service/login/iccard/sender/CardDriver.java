// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.login.iccard.sender;

import java.io.InputStream;

public interface CardDriver {
    void addCardEventListener(CardEventListener cardEventListener);

    void removeCardEventListener(CardEventListener cardEventListener);

    boolean isConnected();

    boolean isConfigured();

    void setPolling(boolean polling);

    boolean isPolling();

    void setConfig(InputStream inputStream);

    InputStream getConfig();

    String getConfiguredType();

    boolean initConfig();
}
