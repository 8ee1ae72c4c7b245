/*
 * Stands in for a hotspot's captive-portal gateway, the access controller the engine logs in to
 * after its internet check was caught (com.sollevel.auth: GIS, CG, GC, FLT1 and FHIS). Put in front
 * of the internet check (AmIOnServer.setGateway), it intercepts the probe of every client it has
 * not let through and redirects it to its own pages, as a hotspot gateway does; once a client has
 * logged in (or accepted the terms), the probe passes to the internet again, until it logs off.
 * One gateway speaks one method at a time (setMethod):
 * - GIS: WISPr 1.0 smart-client XML (Redirect 100, Authentication reply 120, poll reply 140,
 *   Logoff 130) in the gateway's pages; credentials are POSTed to the https login URL.
 * - CG: a captcha before the login (PreLogin 200/201, PreLoginStatusReply), then the GIS login.
 * - GC: the GIS login, then a captcha (Authentication reply 120/201, CaptchaPollReply 140).
 * - FLT1: an in-flight portal with a JSON activation API (TransactionID, ActivationState).
 * - FHIS: a plain landing page with a terms form, no credentials.
 * Accounts, captcha retry limit and gateway faults are given by the test; captcha pages pose a
 * small sum that whoever plays the user answers through the page's form. Plain Java
 * (com.sun.net.httpserver) on 127.0.0.1; the https side uses the stand-ins' certificate
 * (StandInCertificate), which the host (playing the device) is made to trust, as a device trusts a
 * real hotspot's issuer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Requests on both listeners go through handle, which runs route under the instance lock, the same
 * lock that intercept and the test setters take, so the interception check and the portal pages
 * see one consistent state. Clients are told apart only by remote address, and sessions get
 * increasing numeric ids. A client counts as logged in while any of its sessions is online, and
 * both intercept and the FLT1 activation check that. A CG client's answered captcha is stored
 * apart from its sessions, and the next CG login for that client removes it.
 */
public class PortalServer {

    public enum Method { GIS, CG, GC, FLT1, FHIS }

    /** Faults of the gateway or its authentication server, answered with the WISPr codes. */
    public enum GatewayState {
        NORMAL,
        /** the AAA server does not answer: login replies 102 */
        AAA_TIMEOUT,
        /** no authentication server is enabled: the redirect carries 105 */
        AUTH_SERVER_DISABLED,
        /** access gateway internal error: redirect and login carry 255 */
        GATEWAY_ERROR
    }

    private enum CaptchaState { PENDING, WRONG, PASSED }

    private static class Session {
        String id;
        String client;
        String user;
        boolean online;
        int pendingPolls;
        int captchaA;
        int captchaB;
        int wrongAnswers;
        CaptchaState captcha = CaptchaState.PENDING;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final HttpsServer https;
    private final String httpBase;
    private final String httpsBase;

    private Method method = Method.GIS;
    private GatewayState gatewayState = GatewayState.NORMAL;
    private boolean secureLogin = true;
    private int pendingAuthPolls;
    private int captchaRetryLimit = 3;
    private int activationPolls;
    private boolean inflightServiceAvailable = true;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /** clients whose pre-login captcha (CG) was answered and not yet used by a login */
    private final Set<String> captchaPassed = new HashSet<>();
    /** FLT1 transactions: id to session */
    private final Map<String, Session> transactions = new HashMap<>();
    private int nextId = 1;
    /** requests answered, by path */
    private final Map<String, Integer> requestCounts = new HashMap<>();

    public PortalServer(int httpPort, int httpsPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(StandInCertificate.serverContext()));
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        httpBase = "http://127.0.0.1:" + httpPort;
        httpsBase = "https://127.0.0.1:" + httpsPort;
    }

    public void start() {
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    // ---- data and settings given by the test ----

    public synchronized void setMethod(Method method) {
        this.method = method;
    }

    public synchronized void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    public synchronized void setGatewayState(GatewayState state) {
        gatewayState = state;
    }

    /** Whether the login URL the gateway announces is https (true, the default) or plain http. */
    public synchronized void setSecureLogin(boolean secure) {
        secureLogin = secure;
    }

    /** GIS: the number of result polls answered "pending" (201) before the AAA server decides. */
    public synchronized void setPendingAuthPolls(int polls) {
        pendingAuthPolls = polls;
    }

    /** CG: the number of wrong captcha answers the gateway allows (announced as RetryLimit). */
    public synchronized void setCaptchaRetryLimit(int limit) {
        captchaRetryLimit = limit;
    }

    /** FLT1: the number of state polls answered "activating" before the device is active. */
    public synchronized void setActivationPolls(int polls) {
        activationPolls = polls;
    }

    /** FLT1: whether the in-flight service is offered on this flight (health check, activation). */
    public synchronized void setInflightServiceAvailable(boolean available) {
        inflightServiceAvailable = available;
    }

    /** Ends every client session, as the gateway does when its clients leave the hotspot. */
    public synchronized void endSessions() {
        sessions.clear();
        transactions.clear();
        captchaPassed.clear();
    }

    /** Whether the local client is logged in (its traffic passes the gateway). */
    public synchronized boolean isOnline() {
        return onlineSession(InetAddress.getLoopbackAddress().getHostAddress()) != null;
    }

    /** How many requests for this path (e.g. "/gis/welcome") the gateway has answered. */
    public synchronized int getRequestCount(String path) {
        Integer count = requestCounts.get(path);
        return count == null ? 0 : count;
    }

    public String getHttpBase() {
        return httpBase;
    }

    // ---- interception of the internet check ----

    /**
     * Called by the internet-check server for each probe; answers it (and returns true) unless the
     * probing client is logged in.
     */
    synchronized boolean intercept(HttpExchange exchange) throws IOException {
        String client = clientOf(exchange);
        if (onlineSession(client) != null) {
            return false;
        }
        String welcome;
        switch (method) {
            case FLT1:
                welcome = "/flt1/portal";
                break;
            case FHIS:
                welcome = "/fhis/landing";
                break;
            default:
                welcome = "/" + method.name().toLowerCase() + "/welcome";
        }
        exchange.getResponseHeaders().set("Location", httpBase + welcome);
        send(exchange, 302, "text/html", page("Redirecting", "<a href=\"" + httpBase + welcome
                + "\">Continue to the hotspot</a>"));
        return true;
    }

    // ---- request handling ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (this) {
                route(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", "internal error: " + e);
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requestCounts.merge(path, 1, Integer::sum);
        boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());

        if (path.equals("/logoff")) {
            logoff(exchange, query.get("session"));
        } else if (path.equals("/gis/welcome") || path.equals("/gc/welcome")) {
            welcome(exchange, path.substring(1, path.indexOf('/', 1)));
        } else if (path.equals("/cg/welcome")) {
            cgWelcome(exchange);
        } else if (post && (path.equals("/gis/login") || path.equals("/cg/login") || path.equals("/gc/login"))) {
            login(exchange, path.substring(1, path.indexOf('/', 1)), parseForm(readBody(exchange)));
        } else if (path.equals("/gis/result")) {
            gisResult(exchange, sessions.get(query.get("session")));
        } else if (path.equals("/cg/captcha") || path.equals("/gc/captcha")) {
            Map<String, String> form = post ? parseForm(readBody(exchange)) : query;
            captchaPage(exchange, path, sessions.get(form.get("session")), post ? form.get("answer") : null);
        } else if (path.equals("/cg/status")) {
            cgStatus(exchange, sessions.get(query.get("session")));
        } else if (path.equals("/gc/captchapoll")) {
            gcCaptchaPoll(exchange, sessions.get(query.get("session")));
        } else if (path.equals("/gc/result")) {
            gcResult(exchange, sessions.get(query.get("session")));
        } else if (path.equals("/flt1/portal")) {
            send(exchange, 200, "text/html", page("In-flight internet",
                    "<p>Activate the in-flight internet from the app.</p>"));
        } else if (post && path.equals("/flt1/activate")) {
            flt1Activate(exchange, readBody(exchange));
        } else if (path.startsWith("/flt1/state/")) {
            flt1State(exchange, path.substring("/flt1/state/".length()));
        } else if (path.equals("/flt1/status")) {
            send(exchange, inflightServiceAvailable ? 200 : 503, "application/json",
                    "{\"ServiceStatus\":\"" + (inflightServiceAvailable ? "available" : "unavailable") + "\"}");
        } else if (path.equals("/flt1/aircraft")) {
            send(exchange, 200, "application/json", "{\"AircraftConnectionState\":\""
                    + (inflightServiceAvailable ? "connected" : "disconnected") + "\"}");
        } else if (path.equals("/fhis/landing")) {
            send(exchange, 200, "text/html", page("Harbour Free WiFi",
                    "<h1>Welcome to Harbour Free WiFi</h1>"
                    + "<form action=\"/fhis/accept\" method=\"get\">"
                    + "<input type=\"hidden\" name=\"terms\" value=\"accepted\"/>"
                    + "<input type=\"submit\" value=\"Accept and connect\"/></form>"));
        } else if (path.equals("/fhis/accept")) {
            fhisAccept(exchange, query.get("terms"));
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    // ---- GIS, CG and GC ----

    private void welcome(HttpExchange exchange, String prefix) throws IOException {
        int code;
        switch (gatewayState) {
            case AUTH_SERVER_DISABLED:
                code = 105;
                break;
            case GATEWAY_ERROR:
                code = 255;
                break;
            default:
                code = 0;
        }
        String loginUrl = (secureLogin ? httpsBase : httpBase) + "/" + prefix + "/login";
        sendWispr(exchange, "Welcome", "Redirect",
                "AccessProcedure", "1.0",
                "AccessLocation", "standin-hotspot",
                "LocationName", "Stand-in Hotspot",
                "LoginURL", loginUrl,
                "AbortLoginURL", httpBase + "/" + prefix + "/welcome",
                "MessageType", "100",
                "ResponseCode", String.valueOf(code));
    }

    private void cgWelcome(HttpExchange exchange) throws IOException {
        String client = clientOf(exchange);
        if (captchaPassed.contains(client)) {
            welcome(exchange, "cg");
            return;
        }
        Session session = newSession(client, null);
        newChallenge(session);
        sendWispr(exchange, "Please prove you are human", "PreLogin",
                "MessageType", "200",
                "ResponseCode", "201",
                "PreLoginMethod", "captcha",
                "PreLoginURL", httpBase + "/cg/captcha?session=" + session.id,
                "RetryLimit", String.valueOf(captchaRetryLimit),
                "PreLoginResultsURL", httpBase + "/cg/status?session=" + session.id);
    }

    private void login(HttpExchange exchange, String prefix, Map<String, String> form) throws IOException {
        String client = clientOf(exchange);
        if (gatewayState == GatewayState.AAA_TIMEOUT || gatewayState == GatewayState.GATEWAY_ERROR) {
            sendWispr(exchange, "Login", "AuthenticationReply",
                    "MessageType", "120",
                    "ResponseCode", gatewayState == GatewayState.AAA_TIMEOUT ? "102" : "255",
                    "ReplyMessage", "Authentication is not available");
            return;
        }
        String user = form.get("UserName");
        String password = form.get("Password");
        boolean valid = user != null && password != null && password.equals(accounts.get(user))
                && (!prefix.equals("cg") || captchaPassed.contains(client));
        if (!valid) {
            sendWispr(exchange, "Login failed", "AuthenticationReply",
                    "MessageType", "120",
                    "ResponseCode", "100",
                    "ReplyMessage", "Invalid user name or password");
            return;
        }
        Session session = newSession(client, user);
        if (prefix.equals("cg")) {
            captchaPassed.remove(client);
        }
        if (prefix.equals("gc")) {
            newChallenge(session);
            sendWispr(exchange, "Please prove you are human", "AuthenticationReply",
                    "MessageType", "120",
                    "ResponseCode", "201",
                    "ReplyMessage", "Answer the captcha to complete the login",
                    "RedirectionURL", httpBase + "/gc/captcha?session=" + session.id,
                    "LoginResultsURL", httpBase + "/gc/captchapoll?session=" + session.id,
                    "Delay", "0");
            return;
        }
        if (pendingAuthPolls > 0) {
            session.pendingPolls = pendingAuthPolls;
            sendWispr(exchange, "Login pending", "AuthenticationReply",
                    "MessageType", "120",
                    "ResponseCode", "201",
                    "LoginResultsURL", httpBase + "/gis/result?session=" + session.id,
                    "Delay", "0");
            return;
        }
        session.online = true;
        sendWispr(exchange, "Logged in", "AuthenticationReply",
                "MessageType", "120",
                "ResponseCode", "50",
                "ReplyMessage", "Welcome " + user,
                "LogoffURL", httpBase + "/logoff?session=" + session.id,
                "RedirectionURL", form.containsKey("OriginatingServer") ? form.get("OriginatingServer") : httpBase);
    }

    private void gisResult(HttpExchange exchange, Session session) throws IOException {
        if (session == null || session.user == null) {
            sendWispr(exchange, "Login failed", "AuthenticationPollReply",
                    "MessageType", "140",
                    "ResponseCode", "100",
                    "ReplyMessage", "Unknown login");
        } else if (--session.pendingPolls > 0) {
            sendWispr(exchange, "Login pending", "AuthenticationPollReply",
                    "MessageType", "140",
                    "ResponseCode", "201",
                    "LoginResultsURL", httpBase + "/gis/result?session=" + session.id,
                    "Delay", "0");
        } else {
            session.online = true;
            sendWispr(exchange, "Logged in", "AuthenticationPollReply",
                    "MessageType", "140",
                    "ResponseCode", "50",
                    "LogoffURL", httpBase + "/logoff?session=" + session.id);
        }
    }

    private void captchaPage(HttpExchange exchange, String path, Session session, String answer) throws IOException {
        if (session == null) {
            send(exchange, 404, "text/html", page("Captcha", "<p>Unknown session</p>"));
            return;
        }
        String note = "";
        if (answer != null) {
            if (session.captcha == CaptchaState.PASSED) {
                note = "<p>Already answered.</p>";
            } else if (answer.trim().equals(String.valueOf(session.captchaA + session.captchaB))) {
                session.captcha = CaptchaState.PASSED;
                if (path.startsWith("/cg/")) {
                    captchaPassed.add(session.client);
                }
                send(exchange, 200, "text/html", page("Captcha", "<p>Thank you, you may continue.</p>"));
                return;
            } else {
                session.wrongAnswers++;
                session.captcha = CaptchaState.WRONG;
                newChallenge(session);
                note = "<p>Wrong answer, please try again.</p>";
            }
        }
        send(exchange, 200, "text/html", page("Captcha", note
                + "<form action=\"" + path + "\" method=\"post\">"
                + "<input type=\"hidden\" name=\"session\" value=\"" + session.id + "\"/>"
                + "<label for=\"answer\">What is " + session.captchaA + " + " + session.captchaB + "?</label>"
                + "<input type=\"text\" name=\"answer\" id=\"answer\"/>"
                + "<input type=\"submit\" value=\"Continue\"/></form>"));
    }

    private void cgStatus(HttpExchange exchange, Session session) throws IOException {
        int code = session == null ? 100 : session.captcha == CaptchaState.PASSED ? 50 : 201;
        sendWispr(exchange, "Captcha status", "PreLoginStatusReply",
                "MessageType", "201",
                "ResponseCode", String.valueOf(code),
                "RetryCount", String.valueOf(session == null ? 0 : session.wrongAnswers));
    }

    private void gcCaptchaPoll(HttpExchange exchange, Session session) throws IOException {
        if (session == null) {
            sendWispr(exchange, "Captcha", "CaptchaPollReply",
                    "MessageType", "140",
                    "ResponseCode", "255",
                    "ReplyMessage", "Unknown session");
            return;
        }
        String code;
        String next = httpBase + "/gc/captchapoll?session=" + session.id;
        switch (session.captcha) {
            case PASSED:
                code = "50";
                next = httpBase + "/gc/result?session=" + session.id;
                break;
            case WRONG:
                code = "100";
                session.captcha = CaptchaState.PENDING;
                break;
            default:
                code = "201";
        }
        sendWispr(exchange, "Captcha", "CaptchaPollReply",
                "MessageType", "140",
                "ResponseCode", code,
                "ReplyMessage", "Captcha " + session.captcha.name().toLowerCase(),
                "Retry", String.valueOf(session.wrongAnswers),
                "LoginResultsURL", next,
                "Delay", "0");
    }

    private void gcResult(HttpExchange exchange, Session session) throws IOException {
        if (session == null || session.captcha != CaptchaState.PASSED) {
            sendWispr(exchange, "Login failed", "AuthenticationPollReply",
                    "MessageType", "140",
                    "ResponseCode", "100",
                    "ReplyMessage", "Captcha not answered");
            return;
        }
        session.online = true;
        sendWispr(exchange, "Logged in", "AuthenticationPollReply",
                "MessageType", "140",
                "ResponseCode", "50",
                "LogoffURL", httpBase + "/logoff?session=" + session.id);
    }

    private void logoff(HttpExchange exchange, String sessionId) throws IOException {
        Session session = sessionId == null ? null : sessions.get(sessionId);
        boolean known = session != null && session.online;
        if (known) {
            sessions.remove(sessionId);
        }
        sendWispr(exchange, "Logged off", "LogoffReply",
                "MessageType", "130",
                "ResponseCode", known ? "150" : "255");
    }

    // ---- FLT1 ----

    private void flt1Activate(HttpExchange exchange, String body) throws IOException {
        String appId = exchange.getRequestHeaders().getFirst("X-IPASS-APPLICATION-ID");
        String uid = jsonString(body, "Uid");
        String pwd = jsonString(body, "Pwd");
        String client = clientOf(exchange);
        if (appId == null || appId.isEmpty()) {
            sendJsonError(exchange, 400, "5003", "Missing application id");
        } else if (!inflightServiceAvailable) {
            sendJsonError(exchange, 503, "5005", "In-flight service not supported on this flight");
        } else if (onlineSession(client) != null) {
            sendJsonError(exchange, 409, "5500", "Device already activated");
        } else if (uid == null || pwd == null || !pwd.equals(accounts.get(uid))) {
            sendJsonError(exchange, 401, "5001", "Invalid credentials");
        } else {
            Session session = newSession(client, uid);
            session.pendingPolls = activationPolls;
            String tid = "t" + session.id;
            transactions.put(tid, session);
            send(exchange, 200, "application/json", "{\"TransactionID\":\"" + tid + "\"}");
        }
    }

    private void flt1State(HttpExchange exchange, String tid) throws IOException {
        Session session = transactions.get(tid);
        if (session == null) {
            sendJsonError(exchange, 404, "5002", "Unknown transaction");
            return;
        }
        String state;
        if (session.pendingPolls > 0) {
            session.pendingPolls--;
            state = "activating";
        } else {
            session.online = true;
            state = "active";
        }
        send(exchange, 200, "application/json",
                "{\"ProductDetail\":\"Full flight pass\",\"ActivationState\":\"" + state + "\"}");
    }

    // ---- FHIS ----

    private void fhisAccept(HttpExchange exchange, String terms) throws IOException {
        if (!"accepted".equals(terms)) {
            send(exchange, 200, "text/html", page("Harbour Free WiFi", "<p>Please accept the terms.</p>"));
            return;
        }
        Session session = newSession(clientOf(exchange), null);
        session.online = true;
        send(exchange, 200, "text/html", page("Harbour Free WiFi",
                "<p>You are now connected to the internet.</p>"));
    }

    // ---- helpers ----

    private Session newSession(String client, String user) {
        Session session = new Session();
        session.id = String.valueOf(nextId++);
        session.client = client;
        session.user = user;
        sessions.put(session.id, session);
        return session;
    }

    private Session onlineSession(String client) {
        for (Session session : sessions.values()) {
            if (session.online && session.client.equals(client)) {
                return session;
            }
        }
        return null;
    }

    private static void newChallenge(Session session) {
        session.captchaA = 2 + RANDOM.nextInt(8);
        session.captchaB = 2 + RANDOM.nextInt(8);
    }

    private static String clientOf(HttpExchange exchange) {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    /** A gateway page carrying a WISPr message (tag/value pairs) inside an HTML comment. */
    private void sendWispr(HttpExchange exchange, String title, String wrapper, String... tagsAndValues)
            throws IOException {
        StringBuilder xml = new StringBuilder();
        xml.append("<WISPAccessGatewayParam>\n<").append(wrapper).append(">\n");
        for (int i = 0; i + 1 < tagsAndValues.length; i += 2) {
            xml.append('<').append(tagsAndValues[i]).append('>').append(escapeXml(tagsAndValues[i + 1]))
                    .append("</").append(tagsAndValues[i]).append(">\n");
        }
        xml.append("</").append(wrapper).append(">\n</WISPAccessGatewayParam>");
        send(exchange, 200, "text/html", "<html><head><title>" + title + "</title></head><body>\n<!--\n"
                + xml + "\n-->\n<p>" + title + "</p></body></html>");
    }

    private static void sendJsonError(HttpExchange exchange, int status, String code, String message)
            throws IOException {
        send(exchange, status, "application/json",
                "{\"ErrorCode\":\"" + code + "\",\"ErrorMessage\":\"" + message + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escapeXml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return form;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    /** Reads one string member of a flat JSON object. */
    private static String jsonString(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }
}
