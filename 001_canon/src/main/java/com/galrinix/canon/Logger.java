/*
 * Writes each message to up to three places. Standard output gets ERROR and CRITICAL always and
 * lower levels only in debug mode. An optional Swing text area is capped at 500 lines. A bounded
 * queue is posted as JSON batches to the service host by a background SendLoop thread. start
 * launches that thread. stop only clears its flag, so the thread exits after its current sleep.
 * Until setConnectionFactory is called, messages stay queued, and until setConfiguration is
 * called, debug mode counts as off.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

public class Logger {
	private static final int DEBUG = 0;
	private static final int INFO = 1;
	private static final int WARNING = 2;
	private static final int ERROR = 3;
	private static final int CRITICAL = 4;

	private static final int ONE_SECOND = 1000;
	private static final int TEN_SECONDS = 10000;

	/**
	 * 1048576 bytes. Single messages over four times this are refused, and a SendLoop batch stops
	 * once it reaches that size.
	 */
	private static final int ONE_MEGABYTE = 1048576;

	private Configuration configuration;
	private Sender.ConnectionFactory connectionFactory;
	private JTextArea logTextArea = null;
	/**
	 * Created with the logger, so messages logged before start are queued and sent once the thread
	 * runs.
	 */
	private SendLoop sendLoop = new SendLoop();

	void start() {
		sendLoop.start();
	}

	void stop() {
		sendLoop.running = false;
	}

	void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	void setConnectionFactory(Sender.ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public void setLogTextArea(JTextArea logTextArea) {
		this.logTextArea = logTextArea;
	}

	public void debug(String message) {
		log(DEBUG, message, true);
	}

	public void info(String message) {
		log(INFO, message, true);
	}

	public void warning(String message) {
		log(WARNING, message, true);
	}

	public void warning(String message, Throwable throwable) {
		logStackTrace(WARNING, message, throwable, true);
	}

	public void error(String message) {
		log(ERROR, message, true);
	}

	public void error(String message, Throwable throwable) {
		logStackTrace(ERROR, message, throwable, true);
	}

	public void critical(String message) {
		log(CRITICAL, message, true);
	}

	public void critical(String message, Throwable throwable) {
		logStackTrace(CRITICAL, message, throwable, true);
	}

	private void log(int level, String message, boolean tryServiceClient) {
		// The limit is 4194304 UTF-8 bytes. The rejection notice itself is short, so passing it
		// back through error cannot be refused again.
		if (utf8Length(message) > ONE_MEGABYTE * 4) { // Four megabytes in bytes encoded using UTF-8
			error("Will not log a message because it is over four megabytes in size encoded");
			return;
		}
		String levelName;
		boolean alwaysLogToDevice;
		switch (level) {
		case DEBUG:
			levelName = "DEBUG";
			alwaysLogToDevice = false;
			break;
		case INFO:
			levelName = "INFO";
			alwaysLogToDevice = false;
			break;
		case WARNING:
			levelName = "WARNING";
			alwaysLogToDevice = false;
			break;
		case ERROR:
			levelName = "ERROR";
			alwaysLogToDevice = true;
			break;
		case CRITICAL:
		// Any unrecognised level value falls through to CRITICAL and is always printed.
		default:
			levelName = "CRITICAL";
			alwaysLogToDevice = true;
			break;
		}

		boolean isDebugMode = false;
		if (configuration != null) {
			isDebugMode = configuration.isDebugMode();
		}

		if (isDebugMode || alwaysLogToDevice) {
			System.out.println(levelName + ": " + message);
			System.out.flush();
		}

		if (logTextArea != null) {
			logTextArea.append(levelName + ": " + message + "\n");

			final int existingLines = logTextArea.getLineCount();

			// Truncate the lines of the text area down to 500
			final int overflow = existingLines - 500;
			if (overflow > 0) {
				int endOffset = 0;
				try {
					endOffset = logTextArea.getLineEndOffset(overflow - 1);
				} catch (BadLocationException e) {
					System.out.println("Could not truncate log text area");
					e.printStackTrace();
				}
				// If the offset lookup failed, endOffset stays 0 and this removes nothing.
				logTextArea.replaceRange("", 0, endOffset);
			}
		}

		// SendLoop passes false for its own failures, so a failing upload never queues messages
		// about itself.
		if (tryServiceClient) {
			ServiceClientMessage serviceClientMessage = new ServiceClientMessage(levelName, message, System.nanoTime());
			sendLoop.addMessage(serviceClientMessage);
		}
	}

	private void logStackTrace(int level, String message, Throwable throwable, boolean tryServiceHost) {
		// Get the stack trace as formatted text
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		throwable.printStackTrace(printWriter);
		final String stackTrace = stringWriter.toString();

		// Log the message together with the stack trace
		log(level, message + ": " + throwable.getMessage() + "\n" + stackTrace, tryServiceHost);
	}

	private static int utf8Length(CharSequence charSequence) {
		// Counts UTF-8 bytes per code point without encoding. For example, "aé€" plus one emoji
		// gives 1+2+3+4 = 10.
		return charSequence.codePoints().map( cp -> cp <= 0x7F ? 1 : cp <= 0x7FF ? 2 : cp <= 0xFFFF ? 3 : 4 ).sum() ;
	}

	class SendLoop extends Thread {
		private volatile boolean running = true;
		/**
		 * Holds at most 200 messages. offerLast fails when the deque is full, and addMessage then
		 * discards the oldest entry.
		 */
		private BlockingDeque<ServiceClientMessage> serviceClientLogMessages = new LinkedBlockingDeque<>(200);

		/**
		 * Synchronized with the removal after a send, so dropping the oldest entry and removing
		 * sent entries never interleave.
		 */
		synchronized void addMessage(ServiceClientMessage serviceClientMessage) {
			if (! serviceClientLogMessages.offerLast(serviceClientMessage)) {
				serviceClientLogMessages.removeFirst();
				serviceClientLogMessages.addLast(serviceClientMessage);
			}
		}

		@Override
		public void run() {
			// Waits 60 seconds before the first upload attempt.
			Utils.sleepIgnoreInterrupt(60);

			while (running) {
				try {
					sendToServiceClientThrows();
				} catch (Exception e) {
					String logMessage = "Could not log to service client";
					if (e instanceof ConnectException) {
						// A refused connection logs only its message, while other failures log the
						// full stack trace.
						Logger.this.log(WARNING, logMessage + ": " + e.getMessage(), false);
					} else {
						logStackTrace(WARNING, logMessage, e, false);
					}
					// Backs off 60 seconds after a failure, and the messages stay queued for the
					// next attempt.
					Utils.sleepIgnoreInterrupt(60);
				}

				// Otherwise it polls the queue once per second.
				Utils.sleepIgnoreInterrupt(1);
			}
		}

		private void sendToServiceClientThrows() throws IOException {
			if (connectionFactory == null) return; // Not yet configured
			if (serviceClientLogMessages.size() == 0) return;

			HttpURLConnection httpUrlConnection = connectionFactory.connectToLog();
			if (httpUrlConnection == null) {
				log(Logger.DEBUG, "Logging requested but service host URL not yet configured", false);
				Utils.sleepIgnoreInterrupt(60);
				return;
			}

			List<ServiceClientMessage> sentMessages = new ArrayList<>();
			StringBuilder json = new StringBuilder("{\"logs\": [");
			// Iterates oldest first, so a batch cut short by the size check sends the oldest
			// messages and leaves newer ones queued.
			for (ServiceClientMessage serviceClientMessage : serviceClientLogMessages) {
				String logLevel = serviceClientMessage.levelName;
				String logMessage = JsonHelpers.formatStringOrNull(serviceClientMessage.message);

				json.append("{\"componentName\": \"canon-auth\", \"logLevel\": \"")
					.append(logLevel).append("\", \"logMessage\": ").append(logMessage).append("},");

				sentMessages.add(serviceClientMessage);

				// Avoid it being too big
				if (utf8Length(json) >= Logger.ONE_MEGABYTE * 4) break;
			}
			// The size check above guarantees at least one entry and therefore a trailing comma to
			// remove.
			json.setLength(json.length() - 1); // Remove final comma
			json.append("]}");

			byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);

			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setRequestProperty("Content-Type", "application/json");
			httpUrlConnection.setConnectTimeout(TEN_SECONDS);
			httpUrlConnection.setReadTimeout(TEN_SECONDS);

			// The body length is declared up front and must equal data.length exactly.
			httpUrlConnection.setFixedLengthStreamingMode(data.length);
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);

			httpUrlConnection.connect();
			try {
				// Write data
				try (OutputStream outputStream = httpUrlConnection.getOutputStream()) {
					outputStream.write(data);
				}

				// Read response data
				try (InputStream inputStream = httpUrlConnection.getInputStream()) {
					// The body is discarded. With no Content-Length (-1) or an empty body (0), it is
					// not read at all.
					int bytesRemaining = httpUrlConnection.getContentLength();
					while (bytesRemaining > 0) {
						final int bufferSize = bytesRemaining >= 8192 ? 8192 : bytesRemaining;
						byte[] newDataBuffer = new byte[bufferSize];

						final int newDataLength = inputStream.read(newDataBuffer);
						if (newDataLength == -1) break; // No more data to read

						bytesRemaining -= newDataLength;
					}
				}
			} finally {
				httpUrlConnection.disconnect();
			}

			// Removes the messages that were sent, less any that addMessage dropped meanwhile.
			synchronized (this) {
				// ServiceClientMessage does not override equals, so removeAll matches by identity
				// and removes only the objects posted, even if other messages have the same text.
				serviceClientLogMessages.removeAll(sentMessages);
			}
		}
	}

	class ServiceClientMessage {
		String levelName;
		String message;
		long time;

		ServiceClientMessage(String levelName, String message, long time) {
			this.levelName = levelName;
			this.message = message;
			this.time = time;
		}
	}
}
