/*
 * Checks Sender's single sign-on calls against a TestServiceHost through a ConnectionFactory
 * shared by all tests. Changing the base URL, printer id or token affects the next call. A poll
 * returns null without a base URL or on 204, splits the answer into id, username, domain and
 * email, and throws on too few fields. It reads chunked bodies and times out on a silent host.
 * Printer headers go out only once a printer id is set.
 */
package com.galrinix.canon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class SenderTest {
	private final TestServiceHost serviceHost;
	private final Logger logger = new Logger();
	private final ConnectionFactory connectionFactory = new ConnectionFactory(logger);
	/**
	 * Built on the shared factory, so setters called in a test apply to this sender's next
	 * request.
	 */
	private final Sender sender = Sender.factory.create(connectionFactory, logger);

	SenderTest() throws Exception {
		serviceHost = new TestServiceHost();
	}

	@Test
	void nothingIsSentBeforeABaseUrlIsSet() throws Exception {
		connectionFactory.setPrinterId("printer-1");
		// With no base URL set, the poll returns null instead of connecting.
		assertNull(sender.sendSingleSignOnPoll());
		sender.sendSingleSignOnEvent("alice");
		// Waits only 1 s, since the event must not reach the host at all.
		assertNull(serviceHost.take("POST /canon/sso", 1));
	}

	@Test
	void thePollAnswersAreReadAsIdUsernameDomainAndEmail() throws Exception {
		connectionFactory.setBaseUrl(new URL(serviceHost.url()));
		// Queued answers are consumed in order, one per poll below.
		serviceHost.answer("GET /canon/sso", 200, "42 alice EXAMPLE");
		serviceHost.answer("GET /canon/sso", 200, "42 alice EXAMPLE alice@example.com");
		serviceHost.answer("GET /canon/sso", 200, "42 alice");

		// Three fields give an empty email. Two fields throw.
		assertArrayEquals(new String[] {"42", "alice", "EXAMPLE", ""}, sender.sendSingleSignOnPoll());
		assertArrayEquals(new String[] {"42", "alice", "EXAMPLE", "alice@example.com"}, sender.sendSingleSignOnPoll());
		assertThrows(Sender.UnexpectedSingleSignOnPollResponse.class, sender::sendSingleSignOnPoll);
		// No login waits.
		assertNull(sender.sendSingleSignOnPoll());

		// An answer of unknown length comes in chunks.
		HttpServer chunkingHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunkingHost.createContext("/", exchange -> {
			// A length of 0 makes the JDK server send the body chunked, with no Content-Length.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write("42 alice EXAMPLE".getBytes(StandardCharsets.UTF_8));
			}
		});
		chunkingHost.start();
		connectionFactory.setBaseUrl(new URL("http://127.0.0.1:" + chunkingHost.getAddress().getPort()));
		assertArrayEquals(new String[] {"42", "alice", "EXAMPLE", ""}, sender.sendSingleSignOnPoll());
		chunkingHost.stop(0);
	}

	@Test
	void aPollThatIsNeverAnsweredFailsAfter45Seconds() throws Exception {
		// The connection is taken but never answered.
		try (ServerSocket silentHost = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Backlog 1 and no accept(): the connection completes but no reply ever comes. The 60
			// s cap allows for the 45 s timeout.
			connectionFactory.setBaseUrl(new URL("http://127.0.0.1:" + silentHost.getLocalPort()));
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(SocketTimeoutException.class, sender::sendSingleSignOnPoll));
		}
	}

	@Test
	void credentialHeadersAreSentOnlyOnceAPrinterIdIsSet() throws Exception {
		connectionFactory.setBaseUrl(new URL(serviceHost.url()));
		// A token alone does not add the credential headers, as the nulls below show.
		connectionFactory.setPrinterToken("token-1");
		sender.sendSingleSignOnEvent("alice");
		TestServiceHost.Request event = serviceHost.take("POST /canon/sso", 5);
		assertNull(event.header("x-galrinix-printer-id"));
		assertNull(event.header("x-galrinix-printer-token"));

		connectionFactory.setPrinterId("printer-1");
		// A null username still produces an event, now with both headers.
		sender.sendSingleSignOnEvent(null);
		event = serviceHost.take("POST /canon/sso", 5);
		assertEquals("printer-1", event.header("x-galrinix-printer-id"));
		assertEquals("token-1", event.header("x-galrinix-printer-token"));
	}
}
