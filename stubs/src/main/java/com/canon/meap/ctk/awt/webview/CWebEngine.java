// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.ctk.awt.webview;

import java.io.InputStream;
import java.net.URL;

import javax.swing.SwingUtilities;

import standin.ServiceHost;

/**
 * Loads pages into its view. It is active once the view sits in a container.
 */
public class CWebEngine {
    public enum EngineState {
        INACTIVE, ACTIVE
    }

    private final CWebView view;
    private volatile LoadListener loadListener;

    CWebEngine(CWebView view) {
        this.view = view;
    }

    public EngineState getEngineState() {
        return view.getParent() == null ? EngineState.INACTIVE : EngineState.ACTIVE;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Fetches the page off the caller's thread, shows it and reports the outcome on the event
     * thread, as an AWT component's listeners are called.
     */
    public void load(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                report(LoadEvent.State.RUNNING, null);
                try {
                    final String text;
                    try (InputStream inputStream = new URL(url).openStream()) {
                        text = ServiceHost.read(inputStream);
                    }
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            view.show(text);
                        }
                    });
                } catch (Exception e) {
                    report(LoadEvent.State.FAILED, e);
                    return;
                }
                report(LoadEvent.State.SUCCEEDED, null);
            }
        }, "web view loader").start();
    }

    private void report(LoadEvent.State state, Throwable exception) {
        final LoadListener listener = loadListener;
        if (listener != null) {
            final LoadEvent loadEvent = new LoadEvent(state, exception);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.stateChanged(loadEvent);
                }
            });
        }
    }
}
