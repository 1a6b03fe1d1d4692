package com.melrolio.DrMylesMunroeMessages;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * A local HTTP server for the tests, on 127.0.0.1. Each served path answers with its type and
 * bytes, a chunk at a time with a pause after each; other paths answer 404.
 */
class TestServer {
    private static final int CHUNK = 16384;
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes for the same size every time.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** Serves body at path and returns its URL. */
    String serve(String path, String type, final byte[] body, final long pauseMillis) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is sent in the headers, before any of the body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int offset = 0; offset < body.length; offset += CHUNK) {
                    out.write(body, offset, Math.min(CHUNK, body.length - offset));
                    out.flush();
                    // The pause follows every chunk, the last one included.
                    Thread.sleep(pauseMillis);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // A delay of 0 means the server waits for no exchange still in progress before it stops.
        server.stop(0);
    }
}
