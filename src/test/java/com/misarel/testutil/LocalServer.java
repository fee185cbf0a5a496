/*
 * Starts an in-process HTTP server for tests on a port the OS picks at creation, so addresses must
 * come from url. One handler on "/" answers every path with the current status and body, then
 * queues the method, URI and request body. Tests read the queue with take, or check for silence
 * with idle.
 */
package com.misarel.testutil;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 that records each request and answers with the set status and body;
 * a request is recorded once its answer has been sent. */
public class LocalServer implements AutoCloseable {

    public static class Request {
        public final String method;
        public final String uri;
        public final String body;

        Request(String method, String uri, String body) {
            this.method = method;
            this.uri = uri;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    public volatile int status = 200;
    public volatile String body = "ok";

    public LocalServer() throws IOException {
        // Port 0 lets the OS choose a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String in = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // status and body are read for each request, so a test can change them between
            // requests.
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            // For 204, a length of -1 means no body is sent; any other status sends the full body
            // with its exact length.
            exchange.sendResponseHeaders(status, status == 204 ? -1 : out.length);
            if (status != 204) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
            exchange.close();
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), in));
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The next request received, waiting up to ten seconds. */
    public Request take() throws InterruptedException {
        Request r = requests.poll(10, TimeUnit.SECONDS);
        if (r == null) throw new AssertionError("no request reached the local server");
        return r;
    }

    /**
     * Returns true only if nothing arrives within the wait. A request that does arrive is
     * consumed.
     */
    public boolean idle(long millis) throws InterruptedException {
        return requests.poll(millis, TimeUnit.MILLISECONDS) == null;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
