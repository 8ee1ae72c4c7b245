/*
 * Sets up and performs activation for tests. install writes a fixed bundle (profile, engine,
 * service interface, accounts, preference profiles, directory and CM policy) into the provisioning
 * server and an account into the activation server. activate or provisionByPin then run the app's
 * own activation path and block until the engine reports the activated state. The XML builders and
 * constants are public, so a test can edit a file or raise the version through setVersion before
 * activating, and can name the fixture's networks and credentials.
 */
package testing;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.activation.SmcActivation;
import com.fendatro.smartconnect.credentials.LoginCredentials;
import com.sollevel.activation.ProvisionManager;
import com.sollevel.config.ClientSettings;
import com.sollevel.credentials.ActivationMethod;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.ProvisioningServer;
import standin.ProvisioningServer.Kind;
import standin.StandIns;

/**
 * Brings a started program (MainActivity launched, so SolleVel.init has run) to the activated state
 * through the program's own SDK activation (SmcActivation with LoginCredentials, as HomeFragment does)
 * against the stand-in activation and provisioning servers, with a small profile bundle that the
 * servers hand out. See /tmp/tools/FIXTURES.md.
 */
public final class Activation {

    /**
     * The pair the provisioning server keys the profile by. provisionByPin sends both, and the
     * activate helpers look the id up to avoid a second install.
     */
    public static final String PROFILE_ID = "4100";
    public static final String PIN = "2468";
    public static final String COMPANY_ID = "100";
    /**
     * The login that is registered on the activation server and sent by activate. DOMAIN is also
     * the only value in Accounts.xml's domain list.
     */
    public static final String USER = "alex";
    public static final String DOMAIN = "hotspot.example";
    public static final String PASSWORD = "Fixture-pw1";
    /**
     * Written both into Engine.xml's directory entry and into the id attribute of the directory
     * file.
     */
    public static final String DIRECTORY_ID = "100";
    /**
     * Names the profile stores the directory and policy under; Engine.xml refers to the files by
     * these same names.
     */
    public static final String DIRECTORY_FILE = "Directory100.xml";
    public static final String CM_POLICY_FILE = "GlobalCMPolicy.xml";

    /** Directory networks: SSID -> auth method; security 1 (open) unless said otherwise. */
    public static final String SSID_GIS = "Fixture-GIS";
    public static final String SSID_CG = "Fixture-CG";
    public static final String SSID_GC = "Fixture-GC";
    public static final String SSID_FLT1 = "Fixture-FLT1";
    public static final String SSID_FHIS = "Fixture-FHIS";
    public static final String SSID_DS = "Fixture-DS";
    /** WPA2 (security 512) with key {@link #WPA2_KEY}, GIS login after association. */
    public static final String SSID_WPA2 = "Fixture-WPA2";
    public static final String WPA2_KEY = "fixture-key-1";
    /** Open network without a portal login (auth method Other). */
    public static final String SSID_OPEN = "Fixture-Open";
    /** Wildcard entry: every SSID matching Fixture-Cafe-.* is a GIS network. */
    public static final String WILDCARD_PATTERN = "Fixture-Cafe-.*";
    /** In GlobalCMPolicy: a manual-login network (blacklist DB: DoNotShowAsiPass / ManualNetworkLogin). */
    public static final String SSID_MANUAL = "Fixture-Manual";

    private Activation() {
    }

    /**
     * Registers the default profile (id {@link #PROFILE_ID}, PIN {@link #PIN}, version 1) on the
     * provisioning server and the account USER@DOMAIN / PASSWORD on the activation server, provisioned
     * with it. Returns the server's profile, whose files a test may change or add to before activating.
     */
    public static ProvisioningServer.Profile install(StandIns standIns) {
        // addProfile returns the server-side profile. Each put below adds one file, with Kind
        // telling which part of the bundle the file belongs to.
        ProvisioningServer.Profile profile = standIns.provisioning.addProfile(PROFILE_ID, PIN);
        profile.put(Kind.Profile, "Profile.xml", profileXml(PROFILE_ID, 1));
        profile.put(Kind.Profile, "Engine.xml", engineXml());
        profile.put(Kind.Profile, "ServiceInterface.xml", serviceInterfaceXml());
        profile.put(Kind.Profile, "Accounts.xml", accountsXml(false));
        profile.put(Kind.Profile, "PreferenceProfiles.xml", preferenceProfilesXml());
        // The directory starts at version 1; a test can put a later directoryXml version under the
        // same name.
        profile.put(Kind.Directory, DIRECTORY_FILE, directoryXml(1));
        profile.put(Kind.Policy, CM_POLICY_FILE, globalCmPolicyXml());
        // Links the login to PROFILE_ID, so activating with it brings the bundle just stored.
        standIns.activation.addAccount("", USER, DOMAIN, PASSWORD, PROFILE_ID);
        return profile;
    }

    /** Sets the profile's version on the server and in its Profile.xml (an update then brings it). */
    public static void setVersion(ProvisioningServer.Profile profile, int version) {
        // Both values are set so that the server's version and the Version inside Profile.xml
        // agree. The profile's other files are left as they are.
        profile.version = version;
        profile.put(Kind.Profile, "Profile.xml", profileXml(profile.id, version));
    }

    /**
     * Installs the default profile (when the servers do not have it yet) and activates with
     * USER/PASSWORD/DOMAIN; returns once the SDK reported success and is in activated state 2.
     */
    public static void activate(StandIns standIns) throws Exception {
        // Checking first means a profile that a test has already installed and edited is not
        // overwritten by the defaults.
        if (standIns.provisioning.getProfile(PROFILE_ID) == null) {
            install(standIns);
        }
        // The result's text goes into the assertion message, so a timeout shows up as "no answer"
        // and a failure as its code and trace.
        Result result = activate(new LoginCredentials(USER, PASSWORD, DOMAIN));
        assertTrue("activation: " + result, result.succeeded);
        // The listener's success alone is not taken as enough. The SDK's own activated check must
        // also turn true within 10 s.
        assertTrue("activated state", Wait.until(10000, SolleVel::isActivated));
    }

    /**
     * Installs the default profile (when the servers do not have it yet) and provisions it by profile
     * id + PIN (ProvisionManager.doProvision, as the ClientProvisioning URL service does, without
     * credentials); returns once the engine is in activated state 2.
     */
    public static void provisionByPin(StandIns standIns) {
        if (standIns.provisioning.getProfile(PROFILE_ID) == null) {
            install(standIns);
        }
        // No credentials are passed. The engine state is polled afterwards rather than taken from
        // this call, for up to 20 s.
        ProvisionManager.getInstance(context()).doProvision(PROFILE_ID, PIN, "", false, null, false,
                ActivationMethod.URL_DRIVEN);
        // Reads the state from ClientSettings directly, unlike activate, which polls the SDK's
        // activated check.
        assertTrue("provisioned", Wait.until(20000,
                () -> ClientSettings.getInstance(context()).getAppActivatedState() == 2));
    }

    /**
     * Lets the engine's background update run now: the last update is put a day back and the screen
     * turns on (the OS broadcast the engine listens to). The caller waits for what the update brings.
     */
    public static void runBackgroundUpdate() {
        // Stores lastupdate as now minus 25 h (25 × 3600 × 1000 = 90,000,000 ms), which is more
        // than one day ago. commit writes it before the broadcast is sent.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putLong("lastupdate", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    }

    /**
     * Runs the SDK's credential activation on the main thread, as HomeFragment does, and waits (20 s at
     * most) for its listener to report success or failure.
     */
    public static Result activate(LoginCredentials credentials) throws Exception {
        final Result result = new Result();
        // In both outcomes done is written last. A waiter that sees done therefore also sees
        // succeeded or the failure details.
        new SmcActivation(credentials).activate(new SmcActivation.ActivationListener() {
            @Override
            public void onFail(int error, String trace) {
                result.failCode = error;
                result.failTrace = trace;
                result.done = true;
            }

            @Override
            public void onPostProgress() {
                // Only counts callbacks; it has no effect on when the wait ends.
                result.progress++;
            }

            @Override
            public void onSuccess() {
                result.succeeded = true;
                result.done = true;
            }
        });
        // The wait's own result is not checked. On timeout done stays false and toString reports
        // "no answer".
        Wait.until(20000, () -> result.done);
        return result;
    }

    /** What the SmcActivation listener reported. */
    public static final class Result {
        /**
         * Volatile because the listener may write these fields on a thread other than the one
         * polling done.
         */
        public volatile boolean done;
        public volatile boolean succeeded;
        public volatile int failCode;
        public volatile String failTrace;
        public volatile int progress;

        @Override
        public String toString() {
            // Distinguishes three outcomes: no report yet, success, or a failure with its code and
            // trace.
            return done ? (succeeded ? "success" : "fail " + failCode + " " + failTrace) : "no answer";
        }
    }

    /**
     * The Robolectric application; every helper here uses it as the context.
     */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    // ---- the bundle files (minimal forms the engine's parsers accept) ----

    public static String profileXml(String id, int version) {
        // Only id and version vary, so profileXml(PROFILE_ID, 1) and profileXml(PROFILE_ID, 2)
        // differ in the Version element alone.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<Profile id=\"" + id + "\">"
                + "<AccountID>" + COMPANY_ID + "</AccountID>"
                + "<Name>Fixture profile</Name>"
                + "<Version>" + version + "</Version>"
                + "<Status>Production</Status>"
                + "<TargetBundle><Platform>Android</Platform><Version>1</Version></TargetBundle>"
                + "</Profile>";
    }

    public static String engineXml() {
        // Points the engine at local servers and declares one Wi-Fi directory, one AmIOn URL with
        // the substring its reply is checked for, and one policy file by name.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<Engine>"
                + "<iPassServerInterface><DialerIdServer><URL>http://127.0.0.1:18302/dialerid</URL></DialerIdServer>"
                + "</iPassServerInterface>"
                + "<NetworkDirectory><Directory>"
                + "<DirectoryID>" + DIRECTORY_ID + "</DirectoryID>"
                + "<DirectoryFileName>" + DIRECTORY_FILE + "</DirectoryFileName>"
                + "<Media>wifi</Media>"
                + "<Account AuthFormat=\"%a%u@%d\">Default</Account>"
                + "<Icon>fixture.png</Icon>"
                + "<AutoConnectEligible>Yes</AutoConnectEligible>"
                + "</Directory></NetworkDirectory>"
                + "<Connectivity><AmIOn><UrlList>"
                + "<UrlEntry Url=\"http://127.0.0.1:18306/amion\" ResponseSubstring=\"amion-ok\" UserAgent=\"Fixture\"/>"
                + "</UrlList></AmIOn></Connectivity>"
                + "<PolicyList><Policy File=\"" + CM_POLICY_FILE + "\"/></PolicyList>"
                + "</Engine>";
    }

    public static String serviceInterfaceXml() {
        // Maps each service name to a URL on a local test server. The update and verification
        // services share one port, and the SQM services share another.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<ServiceInterface>"
                + service("UpdateService", "http://127.0.0.1:18301/profile/update")
                + service("SQMClient", "http://127.0.0.1:18303/sqm/client")
                + service("SQMConnectionQuality", "http://127.0.0.1:18303/sqm/quality")
                + service("SQMFalsePositive", "http://127.0.0.1:18303/sqm/falsepositive")
                + service("SQM", "http://127.0.0.1:18303/sqm/demeter")
                + service("SQMConnection", "http://127.0.0.1:18303/sqm/connection")
                + service("ISEELVerification", "http://127.0.0.1:18301/iseel/verify")
                + "</ServiceInterface>";
    }

    private static String service(String name, String url) {
        // name and url are inserted without XML escaping, so they must not contain markup
        // characters.
        return "<Service Name=\"" + name + "\"><URL>" + url + "</URL></Service>";
    }

    /** One account, domain fixed to DOMAIN, no prefix; ACA on when aca is set. */
    public static String accountsXml(boolean aca) {
        // With aca false the ACA element is left out entirely, not written as disabled. The prefix
        // is hidden, and the domain is shown but cannot be changed.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<Accounts>"
                + "<Account Name=\"Default\"><Attributes>"
                + "<Prefix><DefaultValue></DefaultValue><Display><Show>NO</Show><AllowModify>NO</AllowModify></Display></Prefix>"
                + "<Username><Display><AllowModify>YES</AllowModify></Display></Username>"
                + "<Password><Display><AllowModify>YES</AllowModify></Display>"
                + "<Cache><AllowEditCache>YES</AllowEditCache></Cache></Password>"
                + "<Domain><List><Value>" + DOMAIN + "</Value></List>"
                + "<Display><Show>YES</Show><AllowModify>NO</AllowModify></Display></Domain>"
                + "<AuthFormat>%a%u@%d</AuthFormat>"
                + "</Attributes></Account>"
                + (aca ? "<ACA Enabled=\"Yes\"/>" : "")
                + "</Accounts>";
    }

    public static String preferenceProfilesXml() {
        // One preference profile, marked as the default. QoE checks, motion tracking, POI and
        // interface monitoring are all written disabled, with zero byte thresholds.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<PreferenceProfiles default=\"1\" allowModify=\"true\">"
                + "<PreferenceProfile id=\"1\" name=\"Fixture\" description=\"Fixture profile\" type=\"wifiFirst\">"
                + "<BlacklistPeriod>60</BlacklistPeriod>"
                + "<DefaultConnectLagTime>5</DefaultConnectLagTime>"
                + "<DefaultConnectRSSIThreshold>-80</DefaultConnectRSSIThreshold>"
                + "<MinConnectRanking>0</MinConnectRanking>"
                + "<DefaultQoEThreshold><QoE media=\"wifi\"><Latency>500</Latency><PacketLoss>10</PacketLoss>"
                + "<DownloadSpeed>100</DownloadSpeed><UploadSpeed>50</UploadSpeed></QoE></DefaultQoEThreshold>"
                + "<DefaultDisconnectRSSIThreshold>-90</DefaultDisconnectRSSIThreshold>"
                + "<DefaultRSSIDisconnectLagTime>10</DefaultRSSIDisconnectLagTime>"
                + "<QoECheckInterval><WiFiInterval enabled=\"false\"/><CellularInterval enabled=\"false\"/></QoECheckInterval>"
                + "<MotionTracking enabled=\"false\"/>"
                + "<WiFiPOI enabled=\"false\"/>"
                + "<ActiveInterfaceMonitoring enabled=\"false\">"
                + "<WiFi enabled=\"false\"><OutBytesThreshold>0</OutBytesThreshold><InBytesThreshold>0</InBytesThreshold></WiFi>"
                + "<Cellular enabled=\"false\"><OutBytesThreshold>0</OutBytesThreshold><InBytesThreshold>0</InBytesThreshold></Cellular>"
                + "</ActiveInterfaceMonitoring>"
                + "</PreferenceProfile>"
                + "</PreferenceProfiles>";
    }

    /** The directory (id DIRECTORY_ID) at the given version: one entry per auth method, and a wildcard. */
    public static String directoryXml(int version) {
        // Eight named entries, one per auth method plus the open one. All are security 1 except
        // SSID_WPA2, which is 512 and carries its key.
        List<String> entries = new ArrayList<>();
        entries.add(entry(SSID_GIS, "GIS", "1", null));
        entries.add(entry(SSID_CG, "CG", "1", null));
        entries.add(entry(SSID_GC, "GC", "1", null));
        entries.add(entry(SSID_FLT1, "FLT1", "1", null));
        entries.add(entry(SSID_FHIS, "FH.1", "1", null));
        entries.add(entry(SSID_DS, "DS", "1", null));
        entries.add(entry(SSID_WPA2, "GIS", "512", WPA2_KEY));
        entries.add(entry(SSID_OPEN, "Other", "1", null));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        // The delimiter and the empty geoRegion are fixed; version is the only thing that changes
        // between calls.
        xml.append("<NetworkDirectory id=\"").append(DIRECTORY_ID).append("\" version=\"").append(version)
                .append("\" delimiter=\".\" geoRegion=\"\">");
        for (String entry : entries) {
            xml.append(entry);
        }
        // This entry has an empty ssid and matches by WILDCARD_PATTERN instead, so an SSID such as
        // Fixture-Cafe-7 is treated as a GIS network.
        xml.append("<WifiEntryPoint ssid=\"\"><Security>1</Security><AuthenticationMethod>GIS</AuthenticationMethod>"
                + "<SSIDMatchRegExp><WildCardPattern>" + WILDCARD_PATTERN + "</WildCardPattern></SSIDMatchRegExp>"
                + "</WifiEntryPoint>");
        xml.append("</NetworkDirectory>");
        return xml.toString();
    }

    public static String entry(String ssid, String authMethod, String security, String key) {
        // A KeyValue element appears only when key is not null. The WPA2 entry passes WPA2_KEY;
        // every other entry passes null and gets no key.
        return "<WifiEntryPoint ssid=\"" + ssid + "\"><Security>" + security + "</Security>"
                + (key == null ? "" : "<KeyValue>" + key + "</KeyValue>")
                + "<AuthenticationMethod>" + authMethod + "</AuthenticationMethod></WifiEntryPoint>";
    }

    public static String globalCmPolicyXml() {
        // Puts SSID_MANUAL under a DoNotShowAsiPass / ManualNetworkLogin filter, for any MAC
        // address.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<CMPolicy id=\"GlobalCMPolicy\" delimiter=\".V\" version=\"1\">"
                + "<CannedPolicy><NetworkFilter Action=\"DoNotShowAsiPass\" Type=\"ManualNetworkLogin\">"
                + "<Networks><Network ssid=\"" + SSID_MANUAL + "\" mac=\"any\"/></Networks>"
                + "</NetworkFilter></CannedPolicy>"
                + "</CMPolicy>";
    }
}
