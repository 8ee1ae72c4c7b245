/*
 * Stands in for the internet-check ("AmIOn") server the engine probes to learn whether the Wi-Fi
 * link reaches the internet (res/values/engine.xml am_i_on_url, GET /amion). An online client gets
 * a 200 page holding the engine's expected marker (response_sub_string "amion-ok"), which the
 * AmIOn code looks for with String.contains. When a captive-portal gateway (PortalServer) is put in
 * front of it, the gateway intercepts the probe of every client it has not let through, as a
 * hotspot gateway does with all traffic, and answers with its own redirect or page instead.
 * Plain Java (com.sun.net.httpserver) on 127.0.0.1.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class AmIOnServer {

    /** The marker the engine's internet check looks for in the page (R.string.response_sub_string). */
    public static final String MARKER = "amion-ok";

    private final HttpServer server;
    private volatile PortalServer gateway;
    private final AtomicInteger probes = new AtomicInteger();

    public AmIOnServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/amion", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts a captive-portal gateway between the clients and this server; null removes it. */
    public void setGateway(PortalServer gateway) {
        this.gateway = gateway;
    }

    /** Number of probes that reached this server or its gateway. */
    public int getProbeCount() {
        return probes.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            probes.incrementAndGet();
            PortalServer portal = gateway;
            if (portal != null && portal.intercept(exchange)) {
                return;
            }
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = ("<html><head><title>Internet check</title></head><body>" + MARKER
                    + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
