package com.tortalio.ofisialsongasiangames2018;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * A local HTTP server on 127.0.0.1 for the tests: serves the bytes put under a path, or 404.
 * A path can be made to stall after its first bytes until released.
 */
class TestServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> stalls = new ConcurrentHashMap<>();

    TestServer() throws IOException {
        // A backlog of 0 asks for the system's default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Files ending in .html are labelled as web pages and every other file as WAV audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/x-wav");
            // The full length is declared up front, so a stalled client sees a partial body, not a
            // short one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                CountDownLatch stall = stalls.get(path);
                // A 5000-byte stalled body sends 1024 bytes, waits, then sends the other 3976; a
                // body under 1024 bytes goes out whole before the wait.
                int first = stall != null ? Math.min(1024, body.length) : body.length;
                out.write(body, 0, first);
                out.flush();
                if (stall != null) {
                    stall.await();
                }
                out.write(body, first, body.length - first);
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    TestServer serve(String path, byte[] body) {
        files.put(path, body);
        return this;
    }

    TestServer serveAsset(String path, String asset) throws IOException {
        // Reads the asset from src/main/assets relative to the working directory, so the bytes
        // match what the app bundles.
        return serve(path, Files.readAllBytes(Paths.get("src/main/assets", asset)));
    }

    /** Makes the path stall after its first kilobyte until the latch is counted down. */
    CountDownLatch stall(String path) {
        CountDownLatch latch = new CountDownLatch(1);
        // Replaces any earlier latch for the path; each request looks up its latch when it is
        // served.
        stalls.put(path, latch);
        return latch;
    }

    @Override
    public void close() {
        for (CountDownLatch latch : stalls.values()) {
            latch.countDown();
        }
        // A delay of 0 stops at once, without waiting for exchanges to finish.
        server.stop(0);
    }
}
