// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.ctk.awt.webview;

public interface LoadListener {
    void stateChanged(LoadEvent loadEvent);

    void progressChanged(double progress);

    void titleChanged(String title);

    void locationChanged(String location);
}
