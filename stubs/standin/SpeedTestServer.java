/*
 * Stands in for the HTTP speed-test servers a profile's ConnectionsProfiler.xml lists
 * (SpeedTestConfig/Providers/HTTP DownloadServers and UploadServers), which the SDK's speed test
 * (com.fendatro.smartconnect.latency.SpeedTestRunner) downloads from and uploads to. Plain Java
 * (com.sun.net.httpserver) on 127.0.0.1.
 *  - GET <any path>?size=N streams N bytes (the download resource the profile names carries its
 *    size, e.g. "download?size=1048576"), with their Content-Length.
 *  - POST <any path> reads the whole (multipart) body and answers with the byte count it read.
 * The latency phase pings the server's host; this server plays no part in it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class SpeedTestServer {

    private final HttpServer server;
    private final AtomicLong downloadedBytes = new AtomicLong();
    private final AtomicLong uploadedBytes = new AtomicLong();

    public SpeedTestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // The test opens up to eight downloads at once.
        server.setExecutor(Executors.newFixedThreadPool(12));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** Bytes sent to all downloads so far. */
    public long getDownloadedBytes() {
        return downloadedBytes.get();
    }

    /** Bytes of upload bodies read so far (including those of uploads the client cut short). */
    public long getUploadedBytes() {
        return uploadedBytes.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                long read = 0;
                byte[] buffer = new byte[64 * 1024];
                InputStream in = exchange.getRequestBody();
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        read += n;
                        uploadedBytes.addAndGet(n);
                    }
                } catch (IOException e) {
                    // the client ends its upload when its time is up, without waiting for an answer
                    return;
                }
                byte[] answer = Long.toString(read).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } else if ("GET".equals(exchange.getRequestMethod())) {
                long size = sizeOf(exchange.getRequestURI().getRawQuery());
                if (size <= 0) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, size);
                OutputStream out = exchange.getResponseBody();
                byte[] chunk = new byte[16 * 1024];
                long left = size;
                while (left > 0) {
                    int n = (int) Math.min(chunk.length, left);
                    out.write(chunk, 0, n);
                    downloadedBytes.addAndGet(n);
                    left -= n;
                }
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        } catch (IOException e) {
            // the client cut the transfer short (cancelled or timed out test)
        } finally {
            exchange.close();
        }
    }

    private static long sizeOf(String query) {
        if (query == null) {
            return -1;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith("size=")) {
                try {
                    return Long.parseLong(pair.substring(5));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
