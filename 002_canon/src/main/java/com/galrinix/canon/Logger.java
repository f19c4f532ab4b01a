/*
 * Writes leveled messages to standard output and, once given a connection factory, also posts each
 * one as JSON to the service host's log endpoint. Every public method goes through log, either
 * directly or by way of logStackTrace, which appends the throwable's stack trace to the message. A
 * failure to post is itself logged locally with tryServiceHost false, so a broken host connection
 * cannot recurse into further posts.
 */
package com.galrinix.canon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/** Logs messages to stdout and to the service host if available. */
class Logger {

  /**
   * Levels are mapped to names in log, where any value other than 0 to 3 prints as CRITICAL.
   */
  private static final int DEBUG = 0;
  private static final int INFO = 1;
  private static final int WARNING = 2;
  private static final int ERROR = 3;
  private static final int CRITICAL = 4;

  private static final int TEN_SECONDS = 10000; // milliseconds

  /**
   * Null until setConnectionFactory runs; while null, messages go only to standard output.
   */
  private Sender.ConnectionFactory connectionFactory;

  // Allow the logger to be created first and the connection factory added in later.
  void setConnectionFactory(Sender.ConnectionFactory connectionFactory) {
    this.connectionFactory = connectionFactory;
  }

  void debug(String message) {
    log(DEBUG, message, true);
  }

  void info(String message) {
    log(INFO, message, true);
  }

  void warning(String message) {
    log(WARNING, message, true);
  }

  void warning(String message, Throwable throwable) {
    logStackTrace(WARNING, message, throwable, true);
  }

  void error(String message) {
    log(ERROR, message, true);
  }

  void error(String message, Throwable throwable) {
    logStackTrace(ERROR, message, throwable, true);
  }

  void critical(String message) {
    log(CRITICAL, message, true);
  }

  void critical(String message, Throwable throwable) {
    logStackTrace(CRITICAL, message, throwable, true);
  }

  private void log(int level, String message, boolean tryServiceHost) {
    String levelName;
    switch (level) {
      case DEBUG:
        levelName = "DEBUG";
        break;
      case INFO:
        levelName = "INFO";
        break;
      case WARNING:
        levelName = "WARNING";
        break;
      case ERROR:
        levelName = "ERROR";
        break;
      default:
        levelName = "CRITICAL";
    }
    System.out.println(levelName + ": " + message);
    System.out.flush();
    if (tryServiceHost) {
      try {
        sendToServiceHost(levelName, message);
      } catch (Exception e) {
        String logMessage = "Could not log to service client to log";
        // For a ConnectException only its message is kept, while other failures include the full
        // stack trace; both are logged with tryServiceHost false.
        if (e instanceof ConnectException) {
          // Log the exception message but not the stack trace
          log(WARNING, logMessage + ": " + e.getMessage(), false);
        } else {
          logStackTrace(WARNING, logMessage, e, false);
        }
      }
    }
  }

  private void logStackTrace(int level, String message, Throwable throwable,
                             boolean tryServiceHost) {
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    throwable.printStackTrace(printWriter);
    String stackTrace = stringWriter.toString();
    log(level, message + '\n' + stackTrace, tryServiceHost);
  }

  private void sendToServiceHost(String levelName, String message) throws IOException {
    if (connectionFactory == null) {
      return; // This logger was never given a connection factory
    }
    HttpURLConnection httpUrlConnection = connectionFactory.connectToLog();
    // A null connection means the host URL is not configured yet, so the note is logged locally
    // only.
    if (httpUrlConnection == null) {
      log(DEBUG, "Logging requested but service host URL not yet configured", false);
      return;
    }
    // The result is inserted as the raw logMessage JSON value, with no quotes added around it
    // here.
    message = JsonHelpers.formatStringOrNull(message);
    String json = "{\"logs\": [{\"componentName\": \"Canon Auth\", \"logLevel\": \"" + levelName
        + "\", \"logMessage\": " + message + "}]}";
    byte[] data = json.getBytes(StandardCharsets.UTF_8);

    httpUrlConnection.setRequestMethod("POST");
    httpUrlConnection.setRequestProperty("Content-Type", "application/json");
    httpUrlConnection.setConnectTimeout(TEN_SECONDS);
    httpUrlConnection.setReadTimeout(TEN_SECONDS);
    // The length is the UTF-8 byte count, not the character count: a message containing é adds two
    // bytes for that one character.
    httpUrlConnection.setFixedLengthStreamingMode(data.length);
    httpUrlConnection.setDoOutput(true);
    httpUrlConnection.setDoInput(true);
    httpUrlConnection.connect();
    try {
      try (OutputStream outputStream = httpUrlConnection.getOutputStream()) {
        outputStream.write(data);
      }
      // The response body is read and dropped. Only a positive Content-Length is consumed, in
      // pieces of at most 8192 bytes, so 10000 bytes take at least two reads, while an unknown
      // length (-1) reads nothing.
      try (InputStream inputStream = httpUrlConnection.getInputStream()) {
        int length = httpUrlConnection.getContentLength();
        while (length > 0) {
          int bufferSize = length < 8192 ? length : 8192;
          byte[] buffer = new byte[bufferSize];
          int read = inputStream.read(buffer);
          if (read == -1) {
            break;
          }
          length -= read;
        }
      }
    } finally {
      // Disconnect runs even when writing or reading throws, and the exception then reaches the
      // catch in log.
      httpUrlConnection.disconnect();
    }
  }

}
