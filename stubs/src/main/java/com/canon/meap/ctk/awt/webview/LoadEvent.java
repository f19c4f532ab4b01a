// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.ctk.awt.webview;

public class LoadEvent {
    public enum State {
        RUNNING, SUCCEEDED, CANCELLED, FAILED, UNEXECUTABLE
    }

    private final State state;
    private final Throwable exception;

    LoadEvent(State state, Throwable exception) {
        this.state = state;
        this.exception = exception;
    }

    public State getState() {
        return state;
    }

    /**
     * The reason of a failed load, otherwise null.
     */
    public Throwable getException() {
        return exception;
    }
}
