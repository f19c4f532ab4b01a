/*
 * Builds HTTPS connections to three paths of the service for the sender, using a base URL and
 * printer credentials that Configuration sets. Until a base URL is set, each connect method
 * returns null instead of a connection.
 */
package com.galrinix.canon;

import com.canon.meap.security.ssl.protocol.https.HttpsURLConn;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class ConnectionFactory implements Sender.ConnectionFactory {
    private URL baseUrl = null;
    private String printerId;
    private String printerToken;
    private final Logger logger;

    ConnectionFactory(Logger logger) {
        this.logger = logger;
    }

    void setBaseUrl(URL baseUrl) {
        this.baseUrl = baseUrl;
        logger.info("Service Host Base URL set to: " + baseUrl);
    }

    void setPrinterId(String printerId) {
        this.printerId = printerId;
        logger.info("Printer ID set to: " + printerId);
    }

    void setPrinterToken(String printerToken) {
        this.printerToken = printerToken;
        logger.info("Printer Token set");
    }

    @Override
    public String getPrinterId() {
        return printerId;
    }

    @Override
    public String getPrinterToken() {
        return printerToken;
    }

    @Override
    public HttpURLConnection connectToAuthenticateBadge() throws IOException {
        if (baseUrl == null) {
            return null;
        }

        return connect("/authenticate/badge");
    }

    @Override
    public HttpURLConnection connectToSingleSignOn() throws IOException {
        if (baseUrl == null) {
            return null;
        }

        return connect("/canon/sso");
    }

    @Override
    public HttpURLConnection connectToLog() throws IOException {
        if (baseUrl == null) {
            return null;
        }

        return connect("/log");
    }

    private HttpURLConnection connect(String path) throws IOException {
        // The path is joined to the base URL as text. For example, a base whose path is /api gives
        // /api/log for connectToLog.
        URL url = new URL(baseUrl.toString() + path);

        HttpsURLConn connection = new HttpsURLConn(url);
        // Turns on checking of the server's certificate.
        connection.setCheckCertificate(true);

        // The printer headers are added only once a printer ID is set, and the token header is
        // sent alongside whenever the ID is.
        if (getPrinterId() != null) {
            connection.setRequestProperty("x-galrinix-printer-id", getPrinterId());
            connection.setRequestProperty("x-galrinix-printer-token", getPrinterToken());
        }

        return connection;
    }
}
