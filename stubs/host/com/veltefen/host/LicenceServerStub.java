/*
 * Stand-in for the licence server: answers every POST (certRequest, commKeyExch) with a refusal,
 * status "1" and no data. It never issues a certificate or a key.
 */
package com.veltefen.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceServerStub {
    private final HttpServer server;
    private final List<String> paths = new CopyOnWriteArrayList<>();

    public LicenceServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            paths.add(exchange.getRequestURI().getPath());
            byte[] body = "{\"status\":\"1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** The path of each request it refused. */
    public List<String> paths() {
        return paths;
    }

    public void stop() {
        server.stop(0);
    }
}
