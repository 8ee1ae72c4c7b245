/*
 * Stands in for the data collector the engine sends its service-quality (SQM) and Demeter records
 * to (serverconfig DataCollectorServer; profileconfig SQMClientURL /sqm/client,
 * SQMConnectionQualityURL /sqm/quality, SQMFalsePositiveURL /sqm/falsepositive, and whatever the
 * profile's ServiceInterface.xml names for "SQM", "SQMConnection" and the others on this host).
 * Every POST is XML: a <clientList> of client records, a <connectionList> (or bare <connection>
 * elements) of connection records, or an <sqmList> of <diag> records whose <payload> is JSON, XML
 * or base64 of gzipped JSON (FHIS, Demeter).
 * The collector parses what it receives and keeps each record, its fields and its decoded payload,
 * for the caller to read back. It answers 200 unless the caller queued other answers first.
 * Plain Java (com.sun.net.httpserver) on 127.0.0.1.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class DataCollectorServer {

    /** One record as the collector stored it. */
    public static class Record {
        /** The URL path it was posted to. */
        public final String path;
        /** "client", "connection", or the payloadType of a diag record ("demeter", "fhis", "fpr", ...). */
        public final String type;
        /** Element text by path below the record element ("profiles/profile/id"); attributes as "path@name". */
        public final Map<String, String> fields;
        /** A diag record's payload: the JSON inside base64(gzip) decoded, else the payload text. */
        public final String payload;

        Record(String path, String type, Map<String, String> fields, String payload) {
            this.path = path;
            this.type = type;
            this.fields = fields;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return type + "@" + path + fields + (payload != null ? " payload=" + payload : "");
        }
    }

    private final HttpServer server;
    private final List<Record> records = new ArrayList<>();
    private final Map<String, Integer> posts = new LinkedHashMap<>();
    private final Map<String, Deque<Integer>> answers = new LinkedHashMap<>();

    public DataCollectorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- data given by the program or a test ----

    /**
     * Queues the statuses of the next answers on one path, in order; a non-200 answer stores
     * nothing, as a failing collector would. Once they are used up the path answers 200 again.
     */
    public synchronized void answerNext(String path, int... statuses) {
        Deque<Integer> queue = answers.get(path);
        if (queue == null) {
            queue = new ArrayDeque<>();
            answers.put(path, queue);
        }
        for (int status : statuses) {
            queue.add(status);
        }
    }

    /** Every record stored so far, oldest first. */
    public synchronized List<Record> getRecords() {
        return new ArrayList<>(records);
    }

    /** The stored records of one type ("client", "connection", "demeter", "fhis", ...). */
    public synchronized List<Record> getRecords(String type) {
        List<Record> result = new ArrayList<>();
        for (Record record : records) {
            if (record.type.equals(type)) {
                result.add(record);
            }
        }
        return result;
    }

    /** How many POSTs reached this path, accepted or not. */
    public synchronized int getPostCount(String path) {
        Integer count = posts.get(path);
        return count == null ? 0 : count;
    }

    // ---- exchange ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405);
            return;
        }
        byte[] body = readBody(exchange);
        int status;
        synchronized (this) {
            Integer count = posts.get(path);
            posts.put(path, count == null ? 1 : count + 1);
            Deque<Integer> queue = answers.get(path);
            status = queue == null || queue.isEmpty() ? 200 : queue.poll();
        }
        if (status != 200) {
            send(exchange, status);
            return;
        }
        List<Record> parsed;
        try {
            parsed = parse(path, body);
        } catch (Exception e) {
            send(exchange, 400);
            return;
        }
        synchronized (this) {
            records.addAll(parsed);
        }
        send(exchange, 200);
    }

    private static List<Record> parse(String path, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("<?xml")) {
            text = text.substring(text.indexOf("?>") + 2).trim();
        }
        // connection files hold one or more bare <connection> elements
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(("<collected>" + text + "</collected>")
                        .getBytes(StandardCharsets.UTF_8)));
        List<Record> result = new ArrayList<>();
        for (Element top : children(document.getDocumentElement())) {
            switch (top.getTagName()) {
                case "sqmList":
                    for (Element diag : children(top)) {
                        result.add(diag(path, diag));
                    }
                    break;
                case "diag":
                    result.add(diag(path, top));
                    break;
                default:
                    if (top.getTagName().endsWith("List")) {
                        // <clientList>, <connectionList>: one record per child
                        for (Element record : children(top)) {
                            result.add(new Record(path, record.getTagName(), fields(record), null));
                        }
                    } else {
                        result.add(new Record(path, top.getTagName(), fields(top), null));
                    }
                    break;
            }
        }
        if (result.isEmpty()) {
            throw new IOException("no records");
        }
        return result;
    }

    private static Record diag(String path, Element diag) throws IOException {
        Map<String, String> fields = fields(diag);
        String type = fields.get("payload@payloadType");
        String payload = null;
        for (Element child : children(diag)) {
            if (child.getTagName().equals("payload")) {
                payload = decodePayload(child.getTextContent().trim());
            }
        }
        return new Record(path, type == null ? "diag" : type, fields, payload);
    }

    /** base64 of gzip is unpacked; any other payload (JSON, XML) is kept as sent. */
    private static String decodePayload(String text) throws IOException {
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return text;
        }
        if (raw.length < 2 || (raw[0] & 0xff) != 0x1f || (raw[1] & 0xff) != 0x8b) {
            return text;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> fields(Element element) {
        Map<String, String> fields = new LinkedHashMap<>();
        collect(element, "", fields);
        return fields;
    }

    private static void collect(Element element, String prefix, Map<String, String> fields) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String key = (prefix.isEmpty() ? "" : prefix) + "@" + attribute.getNodeName();
            if (!fields.containsKey(key)) {
                fields.put(key, attribute.getNodeValue());
            }
        }
        List<Element> children = children(element);
        if (children.isEmpty() && !prefix.isEmpty() && !fields.containsKey(prefix)) {
            fields.put(prefix, element.getTextContent().trim());
        }
        for (Element child : children) {
            if (child.getTagName().equals("payload")) {
                // the payload is kept apart, decoded; only its attributes go with the fields
                NamedNodeMap payloadAttributes = child.getAttributes();
                for (int i = 0; i < payloadAttributes.getLength(); i++) {
                    fields.put("payload@" + payloadAttributes.item(i).getNodeName(),
                            payloadAttributes.item(i).getNodeValue());
                }
                continue;
            }
            collect(child, prefix.isEmpty() ? child.getTagName() : prefix + "/" + child.getTagName(), fields);
        }
    }

    private static List<Element> children(Element element) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
