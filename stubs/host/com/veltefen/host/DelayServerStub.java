/*
 * Stand-in for the delay-test server: over TCP it answers each probe with a fixed reply ("OK"
 * when it stands for the real server), and over HTTP it answers POST
 * /idocr-httptest/process/testInfo.do with a short 200 reply.
 */
package com.veltefen.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DelayServerStub {

    /** The TCP probe server on a free loopback port; closing the returned socket stops it. */
    public static ServerSocket startTcp(String reply) throws IOException {
        ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (Socket socket = serverSocket.accept(); InputStream in = socket.getInputStream();
                     OutputStream out = socket.getOutputStream()) {
                    byte[] probe = new byte[64];
                    while (in.read(probe) > 0) {
                        out.write(reply.getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                } catch (IOException e) {
                    // the probe side closed, or the server was stopped
                }
            }
        }, "delay-tcp-stub");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket;
    }

    /** The HTTP timing server on the given loopback port; stop(0) stops it. */
    public static HttpServer startHttp(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/idocr-httptest/process/testInfo.do", exchange -> {
            exchange.getRequestBody().readAllBytes();
            int status = "POST".equals(exchange.getRequestMethod()) ? 200 : 405;
            byte[] body = "OK".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
