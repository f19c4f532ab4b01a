package com.galrinix.canon.loginscreen;

import com.galrinix.canon.Configuration;
import com.galrinix.canon.Logger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

/**
 * Simple window that displays a spinning indeterminate indicator to the user to indicate that the application is loading.
 * In addition to the spinner, this also supports displaying a scrolling transcript of the debug logs to the user.
 */
@SuppressWarnings("Convert2Lambda")
class Loading extends JPanel {
    /**
     * Create a new loading screen
     *
     * @param configuration the application configuration
     * @param logger        the logger
     */
    Loading(Configuration configuration, Logger logger) {
        logger.info("Creating Loading UI");
        // Debug mode needs two rows so the spinner takes the top half and the log the bottom half.
        // Otherwise the spinner fills the whole panel.
        setLayout(new GridLayout(configuration.isDebugMode() ? 2 : 1, 0));
        setBackground(Color.BLACK);

        URL spinnerGifUrl = getClass().getResource("/image/spinner.gif");
        ImageIcon imageIcon = new ImageIcon(spinnerGifUrl);
        JLabel spinnerGifLabel = new JLabel(imageIcon);
        add(spinnerGifLabel);

        if (configuration.isDebugMode()) {
            JPanel debugLogPanel = new JPanel();
            debugLogPanel.setBackground(Color.BLACK);
            debugLogPanel.setLayout(new GridLayout());

            JTextArea debugLog = new JTextArea();
            DefaultCaret caret = (DefaultCaret) debugLog.getCaret();
            // ALWAYS_UPDATE moves the caret to the end on every append, even when the text comes
            // from a thread other than the event thread. This keeps the newest log line in view.
            caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
            debugLog.setBackground(Color.BLACK);
            debugLog.setForeground(new Color(48, 93, 171));
            debugLog.setLineWrap(true);
            Font font = debugLog.getFont();
            // The log font is 10 points larger than the default; for example, 12 becomes 22.
            debugLog.setFont(font.deriveFont((float) (debugLog.getFont().getSize() + 10)));
            JScrollPane scroll = new JScrollPane(debugLog);
            scroll.setAutoscrolls(true);
            scroll.setBackground(Color.BLACK);
            debugLogPanel.add(scroll);
            add(debugLogPanel);

            // size the scroll pane and text area to fill their parents
            Dimension size = scroll.getParent().getSize();
            scroll.setBounds(0, 0, (int) size.getWidth(), (int) size.getHeight());
            size = debugLog.getParent().getSize();
            debugLog.setBounds(0, 0, (int) size.getWidth(), (int) size.getHeight());
            // The text area is handed to the logger only after it is fully configured and placed
            // in the panel.
            logger.setLogTextArea(debugLog);
        }
    }
}
