package com.torvelio.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The boat's feed for the tests, on this machine: answers each path with the body set for it. */
class FeedServer implements AutoCloseable {

    private final HttpServer server;
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    volatile int status = 200;
    volatile String authorization;

    FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body != null ? body : "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body != null ? status : 404, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Serves the boat at lat, lng with the feed's two timestamps and any more fields given. */
    void boat(double lat, double lng, String updatedAt, String positionAt, String more) {
        bodies.put("/boats/7/data", "{\"latitude\":" + lat + ",\"longitude\":" + lng
            + ",\"updated_at\":\"" + updatedAt + "\",\"position_at\":\"" + positionAt + "\"" + more + "}");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
