/*
 * Serves fixed responses or custom handlers at paths on a loopback HTTP server and returns their
 * URLs. Each test creates its own server and closes it when done.
 */
package com.calmera.mp3.alquran.offline;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/** An HTTP server on 127.0.0.1 for the download tests. */
final class LocalServer implements AutoCloseable {

    final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 asks the system for any free port. A backlog of 0 leaves the queue length to the
        // system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Serves body with the content type at path and returns its URL. */
    String serve(String path, String contentType, byte[] body) {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Giving the exact length sends a fixed-length body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    String serve(String path, HttpHandler handler) {
        server.createContext(path, handler);
        // The URL carries the port that was actually bound, since port 0 chose it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges that are still open.
        server.stop(0);
    }
}
