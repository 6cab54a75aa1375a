/*
 * Runs a JDK HttpServer on the loopback address so tests can download from real http URLs. handle
 * registers a path and wraps its handler so every request bumps requests first. serve is handle
 * with a fixed 200 reply, and stop frees the port.
 */
package com.obtavex.terlengkap.novia;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A web server on this machine that the tests download from; unknown paths answer 404.
 */
final class LocalServer {
    private final HttpServer server;
    final AtomicInteger requests = new AtomicInteger();

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Answers requests for the path with the handler; returns the path's URL.
     */
    String handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            handler.handle(exchange);
        });
        return url(path);
    }

    String serve(String path, String type, byte[] body) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact length is sent so the client reads a fixed-size body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    void stop() {
        server.stop(0);
    }
}
