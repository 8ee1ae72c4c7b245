/*
 * Stands in for the log service the engine sends its zipped JSON logs to (serverconfig
 * LogServiceServer; profileconfig LogServiceURL, POST /logs/ticket). A client first asks for a
 * ticket with a JSON description of one log; the service grants it with a 201 whose body names the
 * collector URL on this server (/logs/upload/<ticketId>), the method (PUT), the content type and
 * the largest zip it takes; a 200 instead means "do not call for dncs seconds", which the service
 * answers while the caller has set such a pause; a request without an install id, flow or
 * transaction id is refused with 400. The collector takes the zip of a granted ticket once, reads
 * its entries and keeps them with the ticket. It answers 200 unless the caller queued other
 * answers. Plain Java (com.sun.net.httpserver) on 127.0.0.1.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Every handler and test setter locks this instance, so tickets, the request log and the queued
 * upload statuses change together. Tickets are kept under random UUIDs in the order they were
 * granted. The upload handler takes the next queued status before it checks the method or the
 * ticket, so a refused request still uses up one queued answer. A ticket's entries are set only
 * after its zip reads without error and holds at least one file, so a failed or empty upload can
 * be sent again under the same ticket.
 */
public class LogServiceServer {

    /** A granted ticket, and the log uploaded with it once that has happened. */
    public static class Ticket {
        public final String ticketId;
        /** The client's ticket request as sent. */
        public final JSONObject request;
        /** Entries of the uploaded zip by name; null until the zip arrived. */
        public volatile Map<String, byte[]> entries;

        Ticket(String ticketId, JSONObject request) {
            this.ticketId = ticketId;
            this.request = request;
        }
    }

    private final HttpServer server;
    private final int port;
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private final List<JSONObject> ticketRequests = new ArrayList<>();
    private final Deque<Integer> uploadAnswers = new ArrayDeque<>();
    private Long doNotCallSeconds;
    private long maxZipBytes = 5L * 1024 * 1024;

    public LogServiceServer(int port) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/logs/ticket", this::handleTicket);
        server.createContext("/logs/upload/", this::handleUpload);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- data given by the program or a test ----

    /** While set, ticket requests are answered 200 with this do-not-call time; null grants tickets again. */
    public synchronized void setDoNotCallSeconds(Long seconds) {
        doNotCallSeconds = seconds;
    }

    /** The largest zip (compressed bytes) a ticket allows. */
    public synchronized void setMaxZipBytes(long bytes) {
        maxZipBytes = bytes;
    }

    /** Queues the statuses of the next zip uploads, in order; a non-200 one keeps nothing. */
    public synchronized void answerUploadsNext(int... statuses) {
        for (int status : statuses) {
            uploadAnswers.add(status);
        }
    }

    /** Every ticket request received, granted or not, oldest first. */
    public synchronized List<JSONObject> getTicketRequests() {
        return new ArrayList<>(ticketRequests);
    }

    /** The tickets granted so far, oldest first. */
    public synchronized List<Ticket> getTickets() {
        return new ArrayList<>(tickets.values());
    }

    /** The tickets whose zip has arrived, oldest first. */
    public synchronized List<Ticket> getUploads() {
        List<Ticket> uploaded = new ArrayList<>();
        for (Ticket ticket : tickets.values()) {
            if (ticket.entries != null) {
                uploaded.add(ticket);
            }
        }
        return uploaded;
    }

    // ---- exchanges ----

    private void handleTicket(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "");
            return;
        }
        JSONObject request;
        try {
            request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, "");
            return;
        }
        try {
            synchronized (this) {
                ticketRequests.add(request);
                if (request.optString("installId").isEmpty() || request.optString("flow").isEmpty()
                        || request.optString("transactionId").isEmpty()) {
                    send(exchange, 400, "");
                    return;
                }
                JSONObject answer = new JSONObject();
                if (doNotCallSeconds != null) {
                    answer.put("dncs", doNotCallSeconds.longValue());
                    send(exchange, 200, answer.toString());
                    return;
                }
                String ticketId = UUID.randomUUID().toString();
                tickets.put(ticketId, new Ticket(ticketId, request));
                answer.put("ticketId", ticketId);
                answer.put("logCollectorUrl", "http://127.0.0.1:" + port + "/logs/upload/" + ticketId);
                answer.put("method", "PUT");
                answer.put("contentType", "application/zip");
                answer.put("fileSize", maxZipBytes);
                send(exchange, 201, answer.toString());
            }
        } catch (JSONException e) {
            send(exchange, 500, "");
        }
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String ticketId = path.substring("/logs/upload/".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        Ticket ticket;
        int status;
        synchronized (this) {
            ticket = tickets.get(ticketId);
            status = uploadAnswers.isEmpty() ? 200 : uploadAnswers.poll();
        }
        if (!"PUT".equals(exchange.getRequestMethod()) && !"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "");
            return;
        }
        if (ticket == null || ticket.entries != null) {
            send(exchange, 404, "");
            return;
        }
        if (status != 200) {
            send(exchange, status, "");
            return;
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), zip.readAllBytes());
                }
            }
        } catch (IOException e) {
            send(exchange, 400, "");
            return;
        }
        if (entries.isEmpty()) {
            send(exchange, 400, "");
            return;
        }
        ticket.entries = entries;
        send(exchange, 200, "");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
