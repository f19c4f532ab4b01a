// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.ctk.awt.webview;

public class InitializationException extends Exception {
    public InitializationException(String message) {
        super(message);
    }
}
