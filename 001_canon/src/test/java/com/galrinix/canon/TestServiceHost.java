package com.galrinix.canon;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.ServiceHost;

/**
 * The service host for the tests: it records what the bundle sends and answers as a test tells it.
 */
class TestServiceHost {
	static class Request {
		final Headers headers;
		final String body;

		Request(Headers headers, String body) {
			this.headers = headers;
			this.body = body;
		}

		String header(String name) {
			return headers.getFirst(name);
		}
	}

	private final HttpServer server;
	private final Map<String, BlockingQueue<Request>> requests = new ConcurrentHashMap<>();
	private final Map<String, Queue<Object[]>> answers = new ConcurrentHashMap<>();

	TestServiceHost() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * The next answer to a request such as "GET /canon/sso". Without one, GET /canon/sso answers
	 * 204, GET /ui a page and anything else an empty 200.
	 */
	void answer(String request, int code, String body) {
		answers.computeIfAbsent(request, key -> new ConcurrentLinkedQueue<>()).add(new Object[] {code, body});
	}

	/**
	 * The oldest request not yet taken, waiting up to the given seconds; null if none came.
	 */
	Request take(String request, int seconds) throws InterruptedException {
		return requests(request).poll(seconds, TimeUnit.SECONDS);
	}

	private BlockingQueue<Request> requests(String request) {
		return requests.computeIfAbsent(request, key -> new LinkedBlockingQueue<>());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		requests(request).add(new Request(exchange.getRequestHeaders(), ServiceHost.read(exchange.getRequestBody())));

		Object[] answer = answers.computeIfAbsent(request, key -> new ConcurrentLinkedQueue<>()).poll();
		if (answer == null) {
			answer = new Object[] {request.equals("GET /canon/sso") ? 204 : 200, request.equals("GET /ui") ? "<html><body>Control panel</body></html>" : ""};
		}
		ServiceHost.reply(exchange, (Integer) answer[0], (String) answer[1]);
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * POSTs to the printer's remote UI with HTTP Basic credentials, or none for null, and returns
	 * the status code.
	 */
	static int post(String url, String credentials, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (credentials != null) {
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		connection.setDoOutput(true);
		try (OutputStream outputStream = connection.getOutputStream()) {
			outputStream.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return connection.getResponseCode();
	}
}
