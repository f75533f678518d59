package com.torvelio.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The boat's feed for the tests, on this machine: answers each path with the body set for it. */
class FeedServer implements AutoCloseable {

    private final HttpServer server;
    private final ExecutorService answering = Executors.newCachedThreadPool();
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    volatile int status = 200;
    volatile String authorization;
    /** While set, every answer waits for it (10 s at most); requests counts the requests that came. */
    volatile CountDownLatch hold;
    final AtomicInteger requests = new AtomicInteger();

    FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            requests.incrementAndGet();
            CountDownLatch wait = hold;
            try { if (wait != null) wait.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { return; }
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body != null ? body : "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body != null ? status : 404, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.setExecutor(answering);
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

    /** The boat dragging 230 m east of an anchor at 59, 18 in 30 kn of wind; a ferry 3 nm north steaming south. */
    void alarming() {
        boat(59.0, 18.004, "2026-12-16T12:00:00Z", "2026-12-16T12:00:00Z",
            ",\"anchor_dragging\":true,\"max_apparent_wind_speed\":30");
        bodies.put("/ais", "[{\"mmsi\":\"265000001\",\"name\":\"FERRY\",\"latitude\":59.05,"
            + "\"longitude\":18.004,\"sog\":20,\"cog\":180}]");
    }

    @Override
    public void close() {
        server.stop(0);
        answering.shutdownNow();
    }
}
