// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
// The printer's browser is a renderer and is not rebuilt: this view shows the page in a Swing
// JEditorPane, which renders plain HTML only.
package com.canon.meap.ctk.awt.webview;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.osgi.framework.BundleContext;

public class CWebView extends JPanel {
    private final JEditorPane page = new JEditorPane();
    private final CWebEngine engine = new CWebEngine(this);

    public CWebView(BundleContext bundleContext) throws InitializationException {
        super(new BorderLayout());
        page.setEditable(false);
        add(new JScrollPane(page), BorderLayout.CENTER);
    }

    public CWebEngine getEngine() {
        return engine;
    }

    void show(String html) {
        page.setContentType("text/html");
        page.setText(html);
    }
}
