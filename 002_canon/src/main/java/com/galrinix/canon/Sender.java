/*
 * Builds and sends the HTTP requests to the service host: a POST carrying raw badge bytes as hex,
 * and a GET that polls for a user to sign in. Connections come from a ConnectionFactory, which
 * returns null while the host URL is unset; both methods then log at debug and do nothing. Each
 * request carries the printer id and token headers and is disconnected after its response is read
 * through readInputStream.
 */
package com.galrinix.canon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Sends requests to the service host */
class Sender {

  interface ConnectionFactory {
    HttpURLConnection connectToAuthenticateBadge() throws IOException;
    HttpURLConnection connectToSingleSignOn() throws IOException;
    HttpURLConnection connectToLog() throws IOException;

    String getPrinterId();
    String getPrinterToken();
  }

  interface Factory {
    Sender create(ConnectionFactory connectionFactory, Logger logger);
  }

  /**
   * Method reference to the private constructor, so other classes can create a Sender only through
   * this factory.
   */
  public static final Factory factory = Sender::new;

  private static final int TEN_SECONDS = 10000; // milliseconds
  private static final int FORTY_FIVE_SECONDS = 45000; // milliseconds

  private final ConnectionFactory connectionFactory;
  private final Logger logger;

  private Sender(ConnectionFactory connectionFactory, Logger logger) {
    this.connectionFactory = connectionFactory;
    this.logger = logger;
  }

  void sendAuthenticateBadge(List<Byte> rawValue) throws IOException {
    HttpURLConnection httpUrlConnection = connectionFactory.connectToAuthenticateBadge();
    if (httpUrlConnection == null) {
      logger.debug("Badge authentication requested but service host URL not yet configured");
      return;
    }
    logger.info("Sending raw badge data to service host at " + httpUrlConnection.getURL());
    StringBuilder hexValue = new StringBuilder();
    for (byte current : rawValue) {
      // %02X prints each byte as two uppercase hex digits and negative bytes as unsigned, so bytes
      // 10 and -1 give "0AFF".
      hexValue.append(String.format("%02X", current));
    }
    String json = "{\"data\": [{\"type\": \"rawBadgeData\", \"attributes\": {\"value\": \"" +
        hexValue + "\"}}]}";
    byte[] data = json.getBytes(StandardCharsets.UTF_8);

    // Headers are set before connect, because HttpURLConnection rejects request properties once it
    // is connected.
    addAuthHeaders(httpUrlConnection);
    httpUrlConnection.setRequestMethod("POST");
    httpUrlConnection.setRequestProperty("Content-Type", "application/json");
    httpUrlConnection.setConnectTimeout(TEN_SECONDS);
    httpUrlConnection.setReadTimeout(TEN_SECONDS);
    httpUrlConnection.setFixedLengthStreamingMode(data.length);
    httpUrlConnection.setDoOutput(true);
    httpUrlConnection.setDoInput(true);
    httpUrlConnection.connect();
    try {
      try (OutputStream outputStream = httpUrlConnection.getOutputStream()) {
        outputStream.write(data);
      }
      // The badge response is read to its end and then discarded.
      readInputStream(httpUrlConnection);
    } finally {
      httpUrlConnection.disconnect();
    }
  }

  // Return the user data from the service host or null if none available
  String[] sendSingleSignOnPoll() throws IOException {
    HttpURLConnection httpUrlConnection = connectionFactory.connectToSingleSignOn();
    if (httpUrlConnection == null) {
      logger.debug("Single Sign On polling requested but service host URL not yet configured");
      return null;
    }
    logger.info("Making Single Sign On polling request");

    addAuthHeaders(httpUrlConnection);
    httpUrlConnection.setRequestMethod("GET");
    // The poll gets 45 seconds to connect and to read, against 10 for the badge request.
    httpUrlConnection.setConnectTimeout(FORTY_FIVE_SECONDS);
    httpUrlConnection.setReadTimeout(FORTY_FIVE_SECONDS);
    httpUrlConnection.setDoInput(true);
    httpUrlConnection.connect();
    String data;
    try {
      // For an error status, getInputStream throws, so the IOException reaches the poller instead
      // of a null being returned.
      data = readInputStream(httpUrlConnection);
    } finally {
      httpUrlConnection.disconnect();
    }

    // A 204 reply means no user is ready yet, and the caller polls again later.
    if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
      // There's no user data ready yet, so check again later
      return null;
    }

    String[] parts = data.split(" ");
    String id = parts[0];
    String username = parts[1];
    String domain = parts[2];
    String email = (parts.length >= 4) ? parts[3] : "";
    return new String[] { id, username, domain, email };
  }

  private void addAuthHeaders(HttpURLConnection httpUrlConnection) {
    httpUrlConnection.setRequestProperty("x-galrinix-printer-id",
                                         connectionFactory.getPrinterId());
    httpUrlConnection.setRequestProperty("x-galrinix-printer-token",
                                         connectionFactory.getPrinterToken());
  }

  /**
   * Reads until end of stream or the stated length. An unknown length (-1), as for a chunked
   * body, reads until end of stream.
   */
  private String readInputStream(HttpURLConnection httpUrlConnection) throws IOException {
    byte[] buffer = new byte[8192];
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    try (InputStream inputStream = httpUrlConnection.getInputStream()) {
      int length = httpUrlConnection.getContentLength();
      // With a known length the count reaches zero; for example, a 10000-byte body may arrive as
      // 8192 and then 1808 bytes.
      while (length != 0) {
        int read = inputStream.read(buffer);
        if (read == -1) {
          break;
        }
        length -= read;
        result.write(buffer, 0, read);
      }
    }
    // Decoding happens only after all bytes are gathered, so a multibyte character split across
    // two reads stays intact.
    return result.toString(StandardCharsets.UTF_8.name());
  }

}
