/*
 * Checks Logger's two outputs. The log panel keeps only the newest 500 lines and replaces any
 * message over four megabytes with an error line. Batches sent to the service host's /log hold the
 * newest 200 messages as JSON. After an empty 200 reply the next batch still goes out.
 */
package com.galrinix.canon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class LoggerTest {
	@Test
	void theLogPanelKeepsTheNewestLinesAndDropsOversizedMessages() {
		Logger logger = new Logger();
		JTextArea logTextArea = new JTextArea();
		logger.setLogTextArea(logTextArea);

		for (int i = 0; i < 503; ++i) {
			logger.info("line " + i);
		}
		assertEquals(500, logTextArea.getLineCount());
		assertTrue(logTextArea.getText().endsWith("INFO: line 502\n"));

		// 4 × 1,048,576 + 1 chars of 'x', one over four mebibytes even at one byte per char.
		char[] oversized = new char[4_194_305];
		Arrays.fill(oversized, 'x');
		logger.info(new String(oversized));
		assertFalse(logTextArea.getText().contains("xxxx"));
		assertTrue(logTextArea.getText().endsWith("ERROR: Will not log a message because it is over four megabytes in size encoded\n"));
	}

	private static Logger loggerSendingTo(TestServiceHost serviceHost) throws Exception {
		// The base URL is set before the factory is handed over, so its own log line is already
		// queued.
		Logger logger = new Logger();
		ConnectionFactory connectionFactory = new ConnectionFactory(logger);
		connectionFactory.setBaseUrl(new URL(serviceHost.url()));
		logger.setConnectionFactory(connectionFactory);
		return logger;
	}

	private static void startWithoutTheFirstWait(Logger logger) {
		// An interrupt ends the send loop's first wait of a minute early.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		logger.start();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof Logger.SendLoop && !before.contains(thread)) thread.interrupt();
		}
	}

	@Test
	void aBatchHoldsTheNewest200MessagesAsJson() throws Exception {
		TestServiceHost serviceHost = new TestServiceHost();
		Logger logger = loggerSendingTo(serviceHost);
		for (int i = 0; i < 250; ++i) {
			// Quotes, newline, tab and backslash in each message exercise the escaping that the
			// JSON must survive.
			logger.info("entry " + i + " \"quoted\"\n\tand \\ more");
		}
		startWithoutTheFirstWait(logger);

		TestServiceHost.Request batch = serviceHost.take("POST /log", 10);
		JsonArray logs = JsonParser.parseString(batch.body).getAsJsonObject().getAsJsonArray("logs");
		// 250 messages with a cap of 200 drop the oldest 50, so the batch runs from entry 50 to
		// entry 249.
		assertEquals(200, logs.size());
		assertEquals("entry 50 \"quoted\"\n\tand \\ more", logs.get(0).getAsJsonObject().get("logMessage").getAsString());
		assertEquals("entry 249 \"quoted\"\n\tand \\ more", logs.get(199).getAsJsonObject().get("logMessage").getAsString());
		logger.stop();
	}

	@Test
	void theNextBatchFollowsAnEmptyReply() throws Exception {
		TestServiceHost serviceHost = new TestServiceHost();
		Logger logger = loggerSendingTo(serviceHost);
		startWithoutTheFirstWait(logger);
		// The first batch holds the base URL line that setBaseUrl logged in loggerSendingTo.
		assertTrue(serviceHost.take("POST /log", 10).body.contains("Service Host Base URL set to"));

		// The service host answered with an empty 200.
		logger.warning("after the empty reply");
		assertTrue(serviceHost.take("POST /log", 5).body.contains("after the empty reply"));
		logger.stop();
	}
}
