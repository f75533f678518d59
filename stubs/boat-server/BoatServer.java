// Stand-in for the boats' server, which can't be had here: a small HTTP server on this machine
// that keeps what is posted to it and answers a GET of the same path with the latest.
// A boat's data POSTed to /boats/<id>/data gets updated_at stamped with this server's UTC clock
// (position_at stays as posted); anything else, such as a list of AIS targets, is kept as is.
// Run: java stubs/boat-server/BoatServer.java [port]   (default 8787, on localhost only)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BoatServer {

    private static final Map<String, String> latest = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", BoatServer::handle);
        server.start();
        System.out.println("Boat server on http://localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("POST".equals(method)) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (path.matches("/boats/[^/]+/data")) {
                if (!body.startsWith("{")) { answer(exchange, 400, "{\"error\":\"a JSON object is expected\"}"); return; }
                body = stamp(body);
            }
            latest.put(path, body);
            answer(exchange, 200, body);
        } else if ("GET".equals(method)) {
            String body = latest.get(path);
            answer(exchange, body != null ? 200 : 404, body != null ? body : "{\"error\":\"nothing posted here\"}");
        } else {
            answer(exchange, 405, "{\"error\":\"GET or POST\"}");
        }
    }

    /** The object with any updated_at it had replaced by this server's time, ISO 8601 in UTC. */
    private static String stamp(String object) {
        String rest = object.substring(1)
            .replaceAll("\"updated_at\"\\s*:\\s*(\"[^\"]*\"|null|[-+.0-9eE]+)\\s*,?", "").trim();
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        return "{\"updated_at\":\"" + now + "\"" + (rest.startsWith("}") ? "" : ",") + rest;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
