/*
 * Stands in for the engine's activation server, res/raw serverconfig ActivationServer with the
 * profileconfig templates: SDK activation (/sdk/activate, JSON, the SmartConnect ActivationManager),
 * ACA credential migration and reissue (/aca/migrate, /aca/reissue, JSON), dialer (client) id
 * (/dialerid) and DS device registration (/ds/register). Plain Java (com.sun.net.httpserver) on
 * 127.0.0.1, data in memory. The caller gives it the accounts (credentials, the profile each one is
 * provisioned with, ACA state) and the company e-mail domains; the profile bundles themselves live on the
 * ProvisioningServer, whose file URLs the activation answers list. Dialer ids are handed out per device
 * guid and stay the same for that device.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivationServer {

    /** An account the server knows, by its user name (NAI: user@domain when the account has a domain). */
    public static class Account {
        public final String prefix;
        public final String userName;
        public final String domain;
        public volatile String password;
        /** The profile an activation of this account is provisioned with. */
        public volatile String profileId;
        public volatile boolean suspended;
        /** ACA: the account is known, but its migration has to wait (AuthorizedRetryLater). */
        public volatile boolean retryLater;
        /** ACA: the account's company requires an e-mail address before migrating. */
        public volatile boolean emailRequired;
        /** Credential type of the account's credentials: UserSelected, AutoAssigned or ACAMigrated. */
        public volatile String credType = "UserSelected";

        Account(String prefix, String userName, String domain, String password) {
            this.prefix = prefix == null ? "" : prefix;
            this.userName = userName;
            this.domain = domain == null ? "" : domain;
            this.password = password;
        }

        String nai() {
            return domain.isEmpty() ? userName : userName + "@" + domain;
        }
    }

    private final HttpServer server;
    private final ProvisioningServer profiles;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> dialerIds = new HashMap<>();
    private final List<String> companyDomains = new ArrayList<>();
    private final Map<String, String> dsDevices = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int nextDialerId = 1;

    public ActivationServer(int port, ProvisioningServer profiles) throws IOException {
        this.profiles = profiles;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- data given by the caller ----

    /** Adds an account, provisioned with the given profile (on the ProvisioningServer) when activated. */
    public synchronized Account addAccount(String prefix, String userName, String domain, String password,
                                           String profileId) {
        Account account = new Account(prefix, userName, domain, password);
        account.profileId = profileId;
        accounts.put(account.nai(), account);
        return account;
    }

    public synchronized Account getAccount(String nai) {
        return accounts.get(nai);
    }

    /** An e-mail domain of a company whose users can be migrated by e-mail verification. */
    public synchronized void addCompanyDomain(String domain) {
        companyDomains.add(domain);
    }

    /** The dialer id handed to the device with this guid, or null when none was handed out yet. */
    public synchronized String dialerIdOf(String guid) {
        return dialerIds.get(guid);
    }

    /** Request lines seen so far ("METHOD path?query"), oldest first. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = ProvisioningServer.readBody(exchange.getRequestBody());
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            }
            switch (path) {
                case "/sdk/activate":
                    sdkActivate(exchange, new JSONObject(body));
                    break;
                case "/aca/migrate":
                    aca(exchange, new JSONObject(body), false);
                    break;
                case "/aca/reissue":
                    aca(exchange, new JSONObject(body), true);
                    break;
                case "/dialerid":
                    String guid = ProvisioningServer.first(ProvisioningServer.parseQuery(query), "guid");
                    if (guid == null || guid.isEmpty()) {
                        ProvisioningServer.send(exchange, 400, "text/plain", "guid missing");
                    } else {
                        ProvisioningServer.send(exchange, 200, "text/plain", dialerIdFor(guid));
                    }
                    break;
                case "/ds/register":
                    dsRegister(exchange, new JSONObject(body));
                    break;
                default:
                    ProvisioningServer.send(exchange, 404, "text/plain", "not found");
                    break;
            }
        } catch (JSONException e) {
            ProvisioningServer.send(exchange, 400, "text/plain", "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            ProvisioningServer.send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /**
     * Credential or token activation: the credentials must match an account, which is answered with
     * its credentials, a dialer id for the device and the job listing its profile's resources.
     */
    private void sdkActivate(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        JSONObject credentials = request.optJSONObject("credentialsInfo");
        JSONObject device = request.optJSONObject("deviceInfo");
        JSONObject answer = new JSONObject();
        Account account;
        synchronized (this) {
            account = credentials == null ? null : accounts.get(credentials.optString("userName"));
        }
        if (account == null || !account.password.equals(credentials.optString("password"))) {
            answer.put("status", "INVALID_CREDENTIALS");
        } else if (account.suspended) {
            answer.put("status", "USER_SUSPENDED");
        } else {
            ProvisioningServer.Profile profile = profiles.getProfile(account.profileId);
            if (profile == null) {
                answer.put("status", "PROFILE_NOT_FOUND");
            } else {
                answer.put("status", "SUCCESS");
                answer.put("principal", principal(account));
                String guid = device == null ? "" : device.optString("guid");
                String dialerId = dialerIdFor(guid);
                profiles.registerClient(profile.id, dialerId);
                answer.put("clientInfo", new JSONObject().put("dialerId", dialerId));
                answer.put("profile", profileJob(profile));
            }
        }
        ProvisioningServer.send(exchange, 200, "application/json", answer.toString());
    }

    private JSONObject principal(Account account) throws JSONException {
        return new JSONObject()
                .put("prefix", account.prefix)
                .put("userName", account.userName)
                .put("domain", account.domain)
                .put("password", account.password)
                .put("credType", account.credType);
    }

    /** The profile and the resources of its current bundle, as the provisioning server lists them. */
    private JSONObject profileJob(ProvisioningServer.Profile profile) throws JSONException {
        JSONArray resources = new JSONArray();
        String base = profiles.baseUrl() + "profile/files/" + profile.id + "/" + profile.version + "/";
        synchronized (profile) {
            resources.put(resource("Profile", base + "Profile.zip", true));
            for (String name : profile.directoryFiles.keySet()) {
                resources.put(resource("Directory", base + name, false));
            }
            for (String name : profile.policyFiles.keySet()) {
                resources.put(resource("Policy", base + name, false));
            }
        }
        return new JSONObject()
                .put("profileId", profile.id)
                .put("profileVersion", String.valueOf(profile.version))
                .put("pin", profile.pin == null ? "" : profile.pin)
                .put("jobdata", new JSONObject().put("id", ProvisioningServer.randomId()).put("resources", resources));
    }

    private static JSONObject resource(String name, String url, boolean compressed) throws JSONException {
        return new JSONObject().put("name", name).put("url", url).put("compressed", String.valueOf(compressed));
    }

    /**
     * ACA migration (or reissue when reissue is set). With a username: the account must exist and the
     * password match, else the roaming server does not know the user; a suspended account is told to
     * deactivate; an account whose company needs an e-mail asks for one (listing the company domains),
     * then checks its domain. Without a username the request only carries an e-mail address to verify.
     * Success hands out fresh credentials (new password) and the device's dialer id.
     */
    private void aca(HttpExchange exchange, JSONObject request, boolean reissue) throws IOException, JSONException {
        JSONObject answer = new JSONObject();
        String username = request.optString("username", "");
        String email = request.optString("emailaddress", "");
        if (username.isEmpty()) {
            answer.put("result", email.isEmpty() ? "NoAction"
                    : (knownCompanyEmail(email) ? "EmailSent" : "InvalidEmail_CompanyNotFound"));
            ProvisioningServer.send(exchange, 200, "application/json", answer.toString());
            return;
        }
        Account account;
        synchronized (this) {
            account = accounts.get(username);
        }
        if (account == null || !account.password.equals(request.optString("password"))) {
            answer.put("result", "RS_AuthorizationFailed_Retry");
        } else if (account.suspended) {
            answer.put("result", "Deactivate_UserSuspended");
        } else if (account.retryLater) {
            answer.put("result", "AuthorizedRetryLater");
        } else if (!reissue && account.emailRequired && email.isEmpty()) {
            JSONArray domains = new JSONArray();
            synchronized (this) {
                for (String domain : companyDomains) {
                    domains.put(domain);
                }
            }
            answer.put("result", "emailRequired");
            answer.put("emaildetails", new JSONObject().put("domainlist", domains));
        } else if (!reissue && account.emailRequired && !knownCompanyEmail(email)) {
            answer.put("result", "InvalidEmail_CompanyNotFound");
        } else {
            // a migration turns the account's credentials into ACA ones; a reissue keeps their type
            account.password = ProvisioningServer.randomId();
            if (!reissue && !"AutoAssigned".equals(account.credType)) {
                account.credType = "ACAMigrated";
            }
            answer.put("result", "Success");
            answer.put("credentials", new JSONObject()
                    .put("prefix", account.prefix)
                    .put("username", account.userName)
                    .put("domain", account.domain)
                    .put("password", account.password)
                    .put("credtype", account.credType)
                    .put("activationemail", email)
                    .put("secret", ProvisioningServer.randomId())
                    .put("authtoken", ProvisioningServer.randomId()));
            answer.put("dialerId", dialerIdFor(request.optString("guid", "")));
        }
        ProvisioningServer.send(exchange, 200, "application/json", answer.toString());
    }

    private synchronized boolean knownCompanyEmail(String email) {
        int at = email.lastIndexOf('@');
        return at > 0 && companyDomains.contains(email.substring(at + 1).toLowerCase());
    }

    /** Registers the device's DS identity; credentials, when sent, must belong to a known account. */
    private void dsRegister(HttpExchange exchange, JSONObject request) throws IOException {
        String uuid = request.optString("dsRegUuid", "");
        String type = request.optString("dsRegType", "");
        String email = request.optString("dsRegEmail", "");
        String status;
        String code;
        String message;
        Account account;
        synchronized (this) {
            account = accounts.get(email);
        }
        if (uuid.isEmpty() || type.isEmpty()) {
            status = "FAILED";
            code = "1";
            message = "uuid and type are required";
        } else if (!email.isEmpty() && (account == null
                || !account.password.equals(request.optString("dsRegPassword", "")))) {
            status = "FAILED";
            code = "2";
            message = "unknown user";
        } else {
            synchronized (this) {
                dsDevices.put(uuid, type);
            }
            status = "OK";
            code = "0";
            message = "";
        }
        ProvisioningServer.send(exchange, 200, "text/xml", "<dsRegisterResponse><status>" + status
                + "</status><errMsg>" + ProvisioningServer.escape(message) + "</errMsg><errCode>" + code
                + "</errCode></dsRegisterResponse>");
    }

    private synchronized String dialerIdFor(String guid) {
        String id = dialerIds.get(guid);
        if (id == null) {
            id = String.format("DLR%06d", nextDialerId++);
            dialerIds.put(guid, id);
        }
        return id;
    }
}
