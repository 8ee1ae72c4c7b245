/*
 * Stands in for the engine's profile (provisioning) server, res/raw serverconfig ProfileServer with the
 * profileconfig templates: profile finder (/profile/find), PIN login (/profile/login), update check
 * (/profile/update), activation confirmation (/profile/confirm) and user authorization
 * (/profile/authorize), plus the resource files the update responses point at (/profile/files/...).
 * Plain Java (com.sun.net.httpserver) on 127.0.0.1, data in memory. The caller gives it the profiles
 * (id, PIN, version, the bundle files) and the authorization rules; the server builds the
 * <UpdateResponse> lists from them: a profile with a PIN is handed out only to a session that logged in
 * with that PIN (or, for update checks, to a client id the activation server provisioned with it), a
 * client that already holds the current versions gets an empty job, the Profile files
 * travel as one zip.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ProvisioningServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** What one bundle resource is to the client: the kinds of UpdateResponse Resource Name. */
    public enum Kind { Profile, Directory, Policy }

    /** A profile the server hands out: its files grouped by resource kind. */
    public static class Profile {
        public final String id;
        public volatile String pin;
        public volatile int version = 1;
        /** Files of the Profile resource (zipped into one archive), path inside the profile folder. */
        public final Map<String, byte[]> profileFiles = new LinkedHashMap<>();
        /** Directory files, each a resource of its own, by file name. */
        public final Map<String, byte[]> directoryFiles = new LinkedHashMap<>();
        /** Policy files, each a resource of its own, by file name. */
        public final Map<String, byte[]> policyFiles = new LinkedHashMap<>();

        Profile(String id, String pin) {
            this.id = id;
            this.pin = pin;
        }

        public synchronized Profile put(Kind kind, String name, String content) {
            return put(kind, name, content.getBytes(StandardCharsets.UTF_8));
        }

        public synchronized Profile put(Kind kind, String name, byte[] content) {
            switch (kind) {
                case Directory:
                    directoryFiles.put(name, content);
                    break;
                case Policy:
                    policyFiles.put(name, content);
                    break;
                default:
                    profileFiles.put(name, content);
                    break;
            }
            return this;
        }

        boolean needsPin() {
            return pin != null && pin.length() > 0;
        }
    }

    /** What the authorization service answers for one user name (NAI). */
    public static class Authorization {
        final boolean authorized;
        final String switchToProfile;
        final String switchToPin;
        final String reason;

        Authorization(boolean authorized, String switchToProfile, String switchToPin, String reason) {
            this.authorized = authorized;
            this.switchToProfile = switchToProfile;
            this.switchToPin = switchToPin;
            this.reason = reason;
        }
    }

    private final HttpServer server;
    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, Authorization> authorizations = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> confirmations = new ArrayList<>();

    public ProvisioningServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // ---- data given by the caller ----

    /** Adds (or replaces) a profile; a null or empty PIN lets the profile finder hand it out directly. */
    public synchronized Profile addProfile(String id, String pin) {
        Profile profile = new Profile(id, pin);
        profiles.put(id, profile);
        return profile;
    }

    public synchronized Profile getProfile(String id) {
        return profiles.get(id);
    }

    /**
     * A client (dialer) id the activation server provisioned with the profile; its update checks need
     * no PIN login.
     */
    public synchronized void registerClient(String profileId, String clientId) {
        clients.put(clientId, profileId);
    }

    /** The user (NAI) is authorized for the profile it asks about. */
    public synchronized void authorize(String username) {
        authorizations.put(username, new Authorization(true, null, null, null));
    }

    /** The user is authorized but belongs to another profile, which the client is told to switch to. */
    public synchronized void authorizeWithSwitch(String username, String profileId, String pin) {
        authorizations.put(username, new Authorization(true, profileId, pin, null));
    }

    /** The user is refused, with the given reason. */
    public synchronized void reject(String username, String reason) {
        authorizations.put(username, new Authorization(false, null, null, reason));
    }

    /** Request lines seen so far ("METHOD path?query"), oldest first. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** Bodies of the activation confirmations received, oldest first. */
    public synchronized List<String> getConfirmations() {
        return new ArrayList<>(confirmations);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = readBody(exchange.getRequestBody());
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            }
            Map<String, List<String>> params = parseQuery(query);
            if (path.startsWith("/profile/files/")) {
                serveFile(exchange, path.substring("/profile/files/".length()));
                return;
            }
            switch (path) {
                case "/profile/find":
                    find(exchange, params);
                    break;
                case "/profile/login":
                    login(exchange, parseQuery(body));
                    break;
                case "/profile/update":
                    update(exchange, params);
                    break;
                case "/profile/confirm":
                    synchronized (this) {
                        confirmations.add(body);
                    }
                    send(exchange, 200, "text/plain", "OK");
                    break;
                case "/profile/authorize":
                    authorizeRequest(exchange, params);
                    break;
                default:
                    send(exchange, 404, "text/plain", "not found");
                    break;
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void find(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
        Profile profile;
        synchronized (this) {
            profile = profiles.get(first(params, "profileid"));
        }
        if (profile == null) {
            send(exchange, 404, "text/plain", "unknown profile");
            return;
        }
        if (profile.needsPin()) {
            // the bundle of a PIN profile is only handed out after a login
            send(exchange, 403, "text/plain", "login required");
            return;
        }
        send(exchange, 200, "text/xml", updateResponse(profile, null, null));
    }

    private void login(HttpExchange exchange, Map<String, List<String>> form) throws IOException {
        String[] idVersion = splitProfileVersion(first(form, "profileid"));
        Profile profile;
        synchronized (this) {
            profile = profiles.get(idVersion[0]);
        }
        if (profile == null) {
            send(exchange, 404, "text/plain", "unknown profile");
            return;
        }
        String pin = first(form, "pin");
        if (profile.needsPin() && !profile.pin.equals(pin)) {
            send(exchange, 401, "text/plain", "pin mismatch");
            return;
        }
        String session = randomId();
        synchronized (this) {
            sessions.put(session, profile.id);
        }
        exchange.getResponseHeaders().add("Set-Cookie", "PSESSION=" + session + "; Path=/");
        send(exchange, 200, "text/plain", "OK");
    }

    private void update(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
        String[] idVersion = splitProfileVersion(first(params, "profileid"));
        Profile profile;
        synchronized (this) {
            profile = profiles.get(idVersion[0]);
        }
        if (profile == null) {
            send(exchange, 404, "text/plain", "unknown profile");
            return;
        }
        if (profile.needsPin() && !profile.id.equals(sessionProfile(exchange))
                && !profile.id.equals(registeredProfile(first(params, "id")))) {
            send(exchange, 403, "text/plain", "login required");
            return;
        }
        List<String> phonebooks = params.get("phonebookid");
        send(exchange, 200, "text/xml", updateResponse(profile, idVersion[1],
                phonebooks == null ? new ArrayList<>() : phonebooks));
    }

    private void authorizeRequest(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
        String username = first(params, "username");
        Authorization authorization;
        synchronized (this) {
            authorization = authorizations.get(username);
        }
        StringBuilder xml = new StringBuilder("<authorizationResponse>");
        if (authorization == null || !authorization.authorized) {
            xml.append("<result>Rejected</result>");
            xml.append("<reason>").append(escape(authorization == null ? "unknown user" : authorization.reason))
                    .append("</reason>");
        } else if (authorization.switchToProfile != null) {
            xml.append("<result>Authorized</result><action>switch</action><profile><profileId>")
                    .append(escape(authorization.switchToProfile)).append("</profileId><pin>")
                    .append(escape(authorization.switchToPin == null ? "" : authorization.switchToPin))
                    .append("</pin></profile>");
        } else {
            xml.append("<result>Authorized</result>");
        }
        xml.append("</authorizationResponse>");
        send(exchange, 200, "text/xml", xml.toString());
    }

    /**
     * The resources the client lacks. clientVersion null (activation) or different from the profile's
     * version: the whole bundle. Otherwise only the directories whose phonebook versions differ.
     */
    private String updateResponse(Profile profile, String clientVersion, List<String> phonebooks) {
        StringBuilder xml = new StringBuilder("<UpdateResponse><Job>");
        synchronized (profile) {
            boolean whole = clientVersion == null || !clientVersion.equals(String.valueOf(profile.version));
            String base = baseUrl() + "profile/files/" + profile.id + "/" + profile.version + "/";
            if (whole) {
                resource(xml, "Profile", true, base + "Profile.zip");
                for (String name : profile.policyFiles.keySet()) {
                    resource(xml, "Policy", false, base + name);
                }
            }
            for (Map.Entry<String, byte[]> entry : profile.directoryFiles.entrySet()) {
                String[] idVersion = directoryIdVersion(entry.getValue());
                if (whole || !phonebooks.contains(idVersion[0] + ".V" + idVersion[1])) {
                    resource(xml, "Directory", false, base + entry.getKey());
                }
            }
        }
        xml.append("</Job></UpdateResponse>");
        return xml.toString();
    }

    /** Serves profile/files/{id}/{version}/{name}; Profile.zip is the Profile files zipped. */
    private void serveFile(HttpExchange exchange, String rest) throws IOException {
        String[] parts = rest.split("/", 3);
        Profile profile;
        synchronized (this) {
            profile = parts.length == 3 ? profiles.get(parts[0]) : null;
        }
        if (profile == null) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        byte[] content;
        synchronized (profile) {
            if (parts[2].equals("Profile.zip")) {
                content = zip(profile.profileFiles);
            } else if (profile.directoryFiles.containsKey(parts[2])) {
                content = profile.directoryFiles.get(parts[2]);
            } else {
                content = profile.policyFiles.get(parts[2]);
            }
        }
        if (content == null) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private static void resource(StringBuilder xml, String name, boolean compressed, String url) {
        xml.append("<Resource Name=\"").append(name).append("\" Compressed=\"").append(compressed)
                .append("\"><URL>").append(escape(url)).append("</URL></Resource>");
    }

    private static final Pattern ROOT_ID = Pattern.compile("<NetworkDirectory\\b[^>]*\\bid=\"([^\"]*)\"");
    private static final Pattern ROOT_VERSION = Pattern.compile("<NetworkDirectory\\b[^>]*\\bversion=\"([^\"]*)\"");

    /** The id and version the directory file's root element declares. */
    private static String[] directoryIdVersion(byte[] content) {
        String text = new String(content, StandardCharsets.UTF_8);
        Matcher id = ROOT_ID.matcher(text);
        Matcher version = ROOT_VERSION.matcher(text);
        return new String[]{id.find() ? id.group(1) : "", version.find() ? version.group(1) : ""};
    }

    /** "2000.V3" gives {"2000", "3"}; without a version suffix the version is "". */
    private static String[] splitProfileVersion(String value) {
        if (value == null) {
            return new String[]{"", ""};
        }
        int at = value.lastIndexOf(".V");
        if (at < 0) {
            return new String[]{value, ""};
        }
        return new String[]{value.substring(0, at), value.substring(at + 2)};
    }

    private synchronized String registeredProfile(String clientId) {
        return clientId == null ? null : clients.get(clientId);
    }

    private synchronized String sessionProfile(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String header : cookies) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("PSESSION") && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---- plumbing ----

    static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, List<String>> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], "UTF-8");
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String randomId() {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
