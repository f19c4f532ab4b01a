/*
 * Sends the app's HTTP requests to the service host through connections supplied by a
 * ConnectionFactory. Every method first asks the factory for a connection and returns quietly,
 * with null or nothing, when none is configured. Badge scans are posted as hex JSON, login and
 * logout are posted as the bare username, and a single sign-on poll is parsed from a
 * space-separated reply. Each request disconnects in a finally block, and each response body is
 * read through readInputStream.
 */
package com.galrinix.canon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Sender {
	/**
	 * Lets callers create instances through Factory.create while the constructor stays private.
	 */
	public static final Factory factory = Sender::new;

	private static final int TEN_SECONDS = 10000;
	private static final int FORTY_FIVE_SECONDS = 45000;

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
		for (byte b : rawValue) {
			// A Byte argument to %02X prints its unsigned value, so the bytes 0x00, 0x28 and -1
			// become "0028FF".
			hexValue.append(String.format("%02X", b));
		}

		String json = "{\"data\": [{\"type\": \"rawBadgeData\", \"attributes\": {\"value\": \"";
		json += hexValue + "\"}}]}";

		byte[] data = json.getBytes(StandardCharsets.UTF_8);

		httpUrlConnection.setRequestMethod("POST");
		httpUrlConnection.setRequestProperty("Content-Type", "application/json");
		httpUrlConnection.setConnectTimeout(TEN_SECONDS);
		httpUrlConnection.setReadTimeout(TEN_SECONDS);

		httpUrlConnection.setFixedLengthStreamingMode(data.length);
		httpUrlConnection.setDoOutput(true);
		httpUrlConnection.setDoInput(true);

		httpUrlConnection.connect();
		try {
			// Write data
			try (OutputStream outputStream = httpUrlConnection.getOutputStream()) {
				outputStream.write(data);
			}

			// The response body is read and discarded, and an error status surfaces as an
			// IOException from getInputStream.
			readInputStream(httpUrlConnection);
		} finally {
			httpUrlConnection.disconnect();
		}
	}

	public class UnexpectedSingleSignOnPollResponse extends Exception {
		UnexpectedSingleSignOnPollResponse(int code, String data) {
			super("code: " + code + ", data: " + data);
		}
	}

	// Throws IOException if the URL could not be connected to
	public String[] sendSingleSignOnPoll() throws IOException, UnexpectedSingleSignOnPollResponse {
		HttpURLConnection httpUrlConnection = connectionFactory.connectToSingleSignOn();
		if (httpUrlConnection == null) {
			logger.debug("Single Sign On polling requested but service host URL not yet configured");
			return null;
		}

		logger.info("Making Single Sign On polling request");

		httpUrlConnection.setRequestMethod("GET");
		// This request waits up to 45 seconds for a reply, compared with 10 seconds for the other
		// requests.
		httpUrlConnection.setConnectTimeout(FORTY_FIVE_SECONDS);
		httpUrlConnection.setReadTimeout(FORTY_FIVE_SECONDS);
		httpUrlConnection.setDoInput(true);

		String data = null;
		int statusCode;
		httpUrlConnection.connect();
		try {
			data = readInputStream(httpUrlConnection);
			// An error status makes getInputStream throw IOException first, so only non-error
			// codes reach the checks below.
			statusCode = httpUrlConnection.getResponseCode();
		} finally {
			httpUrlConnection.disconnect();
		}

		// 204 means there is nothing to act on, so null is returned, as when nothing is
		// configured.
		if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) return null;

		// For example, "42 alice corp" yields {"42", "alice", "corp", ""}, and a fourth part fills
		// the email slot.
		String[] parts = data.split(" ");
		if (statusCode == HttpURLConnection.HTTP_OK && (parts.length == 3 || parts.length == 4)) {
			String id = parts[0];
			String username = parts[1];
			String domain = parts[2];

			String email = "";
			if (parts.length == 4) {
				email = parts[3];
			}

			return new String[] {id, username, domain, email};
		} else {
			// Covers other success codes and 200 replies with fewer than 3 or more than 4 parts.
			throw new UnexpectedSingleSignOnPollResponse(statusCode, data);
		}
	}

	void sendSingleSignOnEvent(String username) throws IOException {
		HttpURLConnection httpUrlConnection = connectionFactory.connectToSingleSignOn();
		if (httpUrlConnection == null) {
			logger.debug("Single Sign On event sending requested but service host URL not yet configured");
			return;
		}

		logger.info("Making Single Sign On event request");

		// Logout passes null, which is sent as a zero-length body. The body is the username's
		// UTF-8 bytes as they stand.
		if (username == null) username = "";
		byte[] data = username.getBytes(StandardCharsets.UTF_8);

		httpUrlConnection.setRequestMethod("POST");
		httpUrlConnection.setRequestProperty("Content-Type", "application/json");
		httpUrlConnection.setConnectTimeout(TEN_SECONDS);
		httpUrlConnection.setReadTimeout(TEN_SECONDS);

		httpUrlConnection.setFixedLengthStreamingMode(data.length);
		httpUrlConnection.setDoOutput(true);
		httpUrlConnection.setDoInput(true);

		httpUrlConnection.connect();
		try {
			// Write data
			try (OutputStream outputStream = httpUrlConnection.getOutputStream()) {
				outputStream.write(data);
			}

			readInputStream(httpUrlConnection);
		} finally {
			httpUrlConnection.disconnect();
		}
	}

	private String readInputStream(HttpURLConnection httpUrlConnection) throws IOException {
		byte[] buffer = new byte[8192];
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try (InputStream inputStream = httpUrlConnection.getInputStream()) {
			// Reading stops at end of stream or once Content-Length bytes have been read. With
			// Content-Length -1 (unknown, as for a chunked body) it reads to end of stream.
			int bytesRemaining = httpUrlConnection.getContentLength();
			while (bytesRemaining != 0) {
				final int bytesRead = inputStream.read(buffer);
				if (bytesRead == -1) break;

				// A bytesRemaining of -1 only decreases, so it never reaches zero and the loop
				// ends only at end of stream.
				bytesRemaining -= bytesRead;

				result.write(buffer, 0, bytesRead);
			}
		}
		// The collected bytes are decoded as UTF-8, so an empty body gives "".
		return result.toString(StandardCharsets.UTF_8.name());
	}

	interface ConnectionFactory {
		// Throws IOException if the URL could not be connected to
		HttpURLConnection connectToAuthenticateBadge() throws IOException;
		// Throws IOException if the URL could not be connected to
		HttpURLConnection connectToSingleSignOn() throws IOException;
		// Throws IOException if the URL could not be connected to
		HttpURLConnection connectToLog() throws IOException;
		String getPrinterId();
		String getPrinterToken();
	}

	interface Factory {
		Sender create(ConnectionFactory connectionFactory, Logger logger);
	}
}
