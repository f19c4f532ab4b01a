// Stand-in for the service host that the login bundle talks to, which can't be had here: it turns
// badge scans into single sign-on logins for the printer that scanned them, and prints what the
// printers send.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ServiceHost {
    private static final int ENTER = 0x28;
    private static final String CONTROL_PANEL_PAGE =
        "<html><body><h1>Control panel</h1><p>Scan your badge to log in.</p></body></html>";

    private final Path badgesFile;
    /**
     * The logins waiting for each printer, by printer id.
     */
    private final Map<String, Queue<String>> logins = new ConcurrentHashMap<String, Queue<String>>();

    private ServiceHost(Path badgesFile) {
        this.badgesFile = badgesFile;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("serviceHost.port", 9090);
        final ServiceHost serviceHost = new ServiceHost(Paths.get(System.getProperty("serviceHost.badgesFile", "stubs/badges.txt")));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", serviceHost::handle);
        server.start();
        System.out.println("service host: listening on port " + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String printerId = String.valueOf(exchange.getRequestHeaders().getFirst("x-galrinix-printer-id"));
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        System.out.println("service host: " + request + " from printer " + printerId);

        if (request.equals("POST /authenticate/badge")) {
            JsonObject attributes = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonObject("attributes");
            String badge = badge(attributes.get("value").getAsString());
            String login = findLogin(badge);
            System.out.println("service host: badge " + badge + (login == null ? " is unknown" : " is " + login));
            if (login != null) {
                queue(printerId).add(login);
            }
            reply(exchange, login == null ? 404 : 200, null);
        } else if (request.equals("GET /canon/sso")) {
            String login = queue(printerId).poll();
            reply(exchange, login == null ? 204 : 200, login);
        } else if (request.equals("POST /canon/sso")) {
            System.out.println("service host: " + (body.isEmpty() ? "logout" : "login of " + body));
            reply(exchange, 200, null);
        } else if (request.equals("POST /log")) {
            for (JsonElement entry : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("logs")) {
                JsonElement message = entry.getAsJsonObject().get("logMessage");
                System.out.println("service host: log " + entry.getAsJsonObject().get("logLevel").getAsString() + ": " + (message.isJsonNull() ? null : message.getAsString()));
            }
            reply(exchange, 200, null);
        } else if (request.equals("GET /ui")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            reply(exchange, 200, CONTROL_PANEL_PAGE);
        } else {
            reply(exchange, 404, null);
        }
    }

    private Queue<String> queue(String printerId) {
        return logins.computeIfAbsent(printerId, id -> new ConcurrentLinkedQueue<String>());
    }

    /**
     * The text that the reader typed: byte 2 of each key-down report, up to Enter.
     */
    private static String badge(String hex) {
        StringBuilder badge = new StringBuilder();
        for (int report = 0; report + 16 <= hex.length(); report += 16) {
            int usage = Integer.parseInt(hex.substring(report + 4, report + 6), 16);
            if (usage == ENTER) {
                break;
            }
            if (usage >= 0x04 && usage < 0x04 + Device.KEYS.length()) {
                badge.append(Device.KEYS.charAt(usage - 0x04));
            }
        }
        return badge.toString();
    }

    /**
     * "ID USERNAME DOMAIN [EMAIL]" from the badges file line "BADGE ID USERNAME DOMAIN [EMAIL]",
     * or null for an unknown badge.
     */
    private String findLogin(String badge) throws IOException {
        for (String line : Files.readAllLines(badgesFile, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 4 && fields[0].equals(badge)) {
                return String.join(" ", Arrays.asList(fields).subList(1, fields.length));
            }
        }
        return null;
    }

    /**
     * The whole stream as UTF-8 text.
     */
    public static String read(InputStream inputStream) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = inputStream.read(buffer)) != -1; ) {
            data.write(buffer, 0, read);
        }
        return new String(data.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A reply with a body carries its Content-Length; one without carries Content-Length 0, but
     * for 204.
     */
    public static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(data);
        }
    }
}
