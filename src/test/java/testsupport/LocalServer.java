package testsupport;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** An HTTP server on this machine, at the port of a URL the program is set to, for the tests. */
public class LocalServer implements AutoCloseable {
    private final HttpServer server;
    private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();

    public LocalServer(String url) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", new URL(url).getPort()), 0);
        server.start();
    }

    /** Answers requests to path with status, body and headers given as name, value, ... */
    public LocalServer on(String path, int status, String body, String... headers) {
        server.createContext(path, exchange -> {
            requests.add(new String[]{exchange.getRequestURI().getPath(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            for (int i = 0; i + 1 < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return this;
    }

    /** The next request as {path, body}, or null when none comes within ten seconds. */
    public String[] next() throws InterruptedException {
        return requests.poll(10, TimeUnit.SECONDS);
    }

    public int count() {
        return requests.size();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
