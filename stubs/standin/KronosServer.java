/*
 * Stands in for the network ranking ("Kronos") server the engine's Themis client asks about the
 * networks it scans (res/raw/profileconfig.xml KronosRestAPQueryAPI and KronosKeyExchangeURL under
 * serverconfig KronosServer: POST /kronos/apquery and POST /kronos/keyexchange, JSON both ways).
 * It ranks only what its caller told it: a test registers networks by SSID with the login method,
 * predicted success and probe flag the server knows for them; a queried network it does not know
 * comes back with no method list. The key exchange is a real ECDH on the P-521 curve: the server
 * makes its own key pair, derives SHA-256 of the shared secret as the client does, and keeps that
 * key under the caller id it hands out. The DNS transport of the ranking service is not served
 * here. Plain Java (com.sun.net.httpserver) on 127.0.0.1.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyAgreement;

public class KronosServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Map<String, List<JSONObject>> methods = new HashMap<>();
    private final List<JSONObject> apQueries = new ArrayList<>();
    private final Map<String, String> keys = new LinkedHashMap<>();
    private Integer doNotCallSeconds;
    private String kronosState;
    private int apQueryStatus = 200;
    private int keyExchangeStatus = 200;

    public KronosServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/kronos/apquery", this::handleApQuery);
        server.createContext("/kronos/keyexchange", this::handleKeyExchange);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- data given by the program or a test ----

    /**
     * Tells the server a way into the network named ssid: its login method ("GIS", "DS", "FHIS",
     * "GC", "CG", "FLT1"), the predicted success (percent) and whether the client should probe it.
     */
    public synchronized void addNetwork(String ssid, String method, int predictedSuccess, boolean probe) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("t", method);
            entry.put("ps", predictedSuccess);
            entry.put("pb", probe ? 1 : 0);
            entry.put("rc", 0);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        List<JSONObject> list = methods.get(ssid);
        if (list == null) {
            list = new ArrayList<>();
            methods.put(ssid, list);
        }
        list.add(entry);
    }

    /** The do-not-call time (seconds) sent with every answer from now on; null sends none. */
    public synchronized void setDoNotCallSeconds(Integer seconds) {
        doNotCallSeconds = seconds;
    }

    /** The cellular-use state ("use" or "doNotUse") sent with every query answer; null sends none. */
    public synchronized void setKronosState(String state) {
        kronosState = state;
    }

    /** The HTTP status the query service answers with (200 carries a ranking). */
    public synchronized void setApQueryStatus(int status) {
        apQueryStatus = status;
    }

    /** The HTTP status the key exchange answers with (200 carries the server's key). */
    public synchronized void setKeyExchangeStatus(int status) {
        keyExchangeStatus = status;
    }

    /** The query bodies received so far, oldest first. */
    public synchronized List<JSONObject> getApQueries() {
        return new ArrayList<>(apQueries);
    }

    /** The SSIDs (decoded) of every network asked about so far, in order, repeats included. */
    public synchronized List<String> getQueriedSsids() {
        List<String> ssids = new ArrayList<>();
        for (JSONObject query : apQueries) {
            JSONArray aps = query.optJSONArray("aps");
            for (int i = 0; aps != null && i < aps.length(); i++) {
                ssids.add(fromHex(aps.optJSONObject(i).optString("s")));
            }
        }
        return ssids;
    }

    /** The keys agreed so far, by caller id (upper-case hex), as upper-case hex of SHA-256(secret). */
    public synchronized Map<String, String> getAgreedKeys() {
        return new LinkedHashMap<>(keys);
    }

    // ---- exchanges ----

    private void handleApQuery(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "");
                return;
            }
            JSONObject query = new JSONObject(readBody(exchange));
            synchronized (this) {
                apQueries.add(query);
                if (apQueryStatus != 200) {
                    send(exchange, apQueryStatus, "");
                    return;
                }
                send(exchange, 200, rank(query).toString());
            }
        } catch (JSONException e) {
            send(exchange, 400, "");
        }
    }

    private JSONObject rank(JSONObject query) throws JSONException {
        JSONObject answer = new JSONObject();
        if (kronosState != null) {
            answer.put("ks", kronosState);
        }
        JSONArray aps = new JSONArray();
        JSONArray asked = query.optJSONArray("aps");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            JSONObject ap = asked.getJSONObject(i);
            JSONObject ranked = new JSONObject();
            ranked.put("s", ap.getString("s"));
            // the client keys its cache by SSID and BSSID, so the BSSIDs asked about come back
            ranked.put("b", ap.getJSONArray("b"));
            List<JSONObject> known = methods.get(fromHex(ap.getString("s")));
            if (known != null) {
                JSONArray as = new JSONArray();
                for (JSONObject method : known) {
                    as.put(method);
                }
                ranked.put("as", as);
            }
            aps.put(ranked);
        }
        answer.put("aps", aps);
        if (doNotCallSeconds != null) {
            answer.put("dncs", doNotCallSeconds.intValue());
        }
        return answer;
    }

    private void handleKeyExchange(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "");
                return;
            }
            JSONObject request = new JSONObject(readBody(exchange));
            synchronized (this) {
                if (keyExchangeStatus != 200) {
                    send(exchange, keyExchangeStatus, "");
                    return;
                }
            }
            BigInteger x = new BigInteger(1, Base64.getDecoder().decode(request.getString("kx")));
            BigInteger y = new BigInteger(1, Base64.getDecoder().decode(request.getString("ky")));

            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp521r1"));
            ECParameterSpec curve = parameters.getParameterSpec(ECParameterSpec.class);
            PublicKey clientKey = KeyFactory.getInstance("EC")
                    .generatePublic(new ECPublicKeySpec(new ECPoint(x, y), curve));

            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp521r1"), RANDOM);
            KeyPair serverPair = generator.generateKeyPair();

            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(serverPair.getPrivate());
            agreement.doPhase(clientKey, true);
            byte[] secret = pad66(agreement.generateSecret());
            byte[] key = MessageDigest.getInstance("SHA-256").digest(secret);

            byte[] callerId = new byte[5];
            RANDOM.nextBytes(callerId);
            ECPoint serverPoint = ((ECPublicKey) serverPair.getPublic()).getW();
            JSONObject answer = new JSONObject();
            answer.put("kx", Base64.getEncoder().encodeToString(pad66(serverPoint.getAffineX().toByteArray())));
            answer.put("ky", Base64.getEncoder().encodeToString(pad66(serverPoint.getAffineY().toByteArray())));
            answer.put("id", Base64.getEncoder().encodeToString(callerId));
            answer.put("cid", Base64.getEncoder().encodeToString(callerId));
            synchronized (this) {
                keys.put(toHex(callerId), toHex(key));
                if (doNotCallSeconds != null) {
                    answer.put("dncs", doNotCallSeconds.intValue());
                }
            }
            send(exchange, 200, answer.toString());
        } catch (JSONException | IllegalArgumentException e) {
            send(exchange, 400, "");
        } catch (Exception e) {
            // a point that is not on the curve
            send(exchange, 400, "");
        }
    }

    /** Big-endian value in exactly 66 bytes (the P-521 field size). */
    private static byte[] pad66(byte[] value) {
        byte[] padded = new byte[66];
        int skip = Math.max(0, value.length - 66);
        System.arraycopy(value, skip, padded, 66 - (value.length - skip), value.length - skip);
        return padded;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static String fromHex(String hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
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
