/*
 * Runs FHIS logins end to end: the test bundle gives the app a directory entry and a zipped SQLite
 * footprint table, and each test then starts a login and checks the resulting FHISAuthNotification
 * code and the portal's online flag. There are two ways in. join drives a real Wi-Fi association
 * through scan, the SDK connect call and the OS link events, so the engine starts the login
 * itself. login calls the FHIS authenticator directly with a hand-built FhisNetwork. Progress
 * events from the shared EventCenter are collected into one static list, which connected()
 * searches for a CONNECTED event on a given SSID.
 */
package com.sollevel.auth.fhis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.WiFiController;
import com.sollevel.ResourceIds;
import com.sollevel.auth.FhisAuthResult;
import com.sollevel.auth.PortalDriver;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.data.FhisDbHelper;
import com.sollevel.auth.fhis.data.FhisNetwork;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.PortalServer;
import standin.ProvisioningServer;
import standin.ProvisioningServer.Kind;
import standin.StandIns;
import testing.Activation;
import testing.Wait;
import testing.WifiHost;

/** FHIS: footprints of the landing page, an http action or the WebView, then the internet check. */
@RunWith(RobolectricTestRunner.class)
public class FhisLoginTest {

    /** In the directory as FH.1 with a footprint in the bundle; Activation.SSID_FHIS (FH.1) has none. */
    private static final String SSID = "HarbourWiFi";

    /**
     * Static so it outlives each test instance; join() clears it at the start of every join, and
     * connected() reads it from the test thread while the receiver appends, hence the
     * copy-on-write list.
     */
    private static final List<OMConnectionProgressEvent> progress = new CopyOnWriteArrayList<>();
    private StandIns standIns;
    private PortalDriver.Notifications notifications;

    @Before
    public void setUp() throws Exception {
        // The bundle callback runs during activation, so the directory entry and the footprint
        // database are in place before any test scans or logs in.
        standIns = PortalDriver.start(WifiHost.startActivated(FhisLoginTest::bundle), WifiHost.app());
        // Every portal request in this class is answered in the FHIS style.
        standIns.portal.setMethod(PortalServer.Method.FHIS);
        notifications = PortalDriver.listen();
        // The receiver feeds the static list, so once events have arrived a later set-up skips
        // registering a second one with the singleton EventCenter.
        if (progress.isEmpty()) {
            EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new EventReceiver<OMConnectionProgressEvent>() {
                @Override
                public void onEvent(OMConnectionProgressEvent event) {
                    progress.add(event);
                }
            });
        }
    }

    /** The OS drops the link (when there is one); the engine goes back to rest. */
    @After
    public void tearDown() {
        // Drops the association and reports DISCONNECTED so the connection engine leaves whatever
        // state the test reached.
        WifiHost.dissociate();
        WifiHost.link(NetworkInfo.DetailedState.DISCONNECTED, null);
        // String.matches needs the whole name to match, so only exactly IdleState or
        // MdsConnectedState counts; the boolean is ignored, so after 8 s teardown goes on
        // regardless.
        Wait.until(8000, () -> ConnectionManager.getInstance(WifiHost.app()).getCurrentState().getName()
                .matches("IdleState|MdsConnectedState"));
        PortalDriver.finish(notifications);
    }

    /**
     * The footprint regex "Harbour Free WiFi" selects action a1, an http GET to actionUrl whose
     * reply must match "now connected". actionUrl is spliced in unescaped, so it must hold no
     * quote or backslash.
     */
    private static String config(String actionUrl) {
        return "{\"footprints\":[{\"regex\":\"Harbour Free WiFi\",\"actionid\":\"a1\"}],"
                + "\"actions\":[{\"id\":\"a1\",\"actionType\":\"http\",\"action\":\"" + actionUrl + "\","
                + "\"method\":\"get\",\"respregex\":\"now connected\"}]}";
    }

    /**
     * The profile bundle: the directory lists SSID as FH.1 too, and fhis.sqlite.zip holds one
     * footprint row for SSID whose action accepts the terms, one for "HarbourWiFi-Old" whose action
     * misses them.
     */
    private static void bundle(ProvisioningServer.Profile profile) {
        // The footprint actions point at the portal's fixed port on the loopback address, where
        // the test portal listens.
        String base = "http://127.0.0.1:" + StandIns.PORTAL_PORT;
        // Splices one more entry for SSID in front of the closing tag of the one-network
        // directory, so the directory lists both FH.1 networks.
        profile.put(Kind.Directory, Activation.DIRECTORY_FILE, Activation.directoryXml(1).replace("</NetworkDirectory>",
                Activation.entry(SSID, "FH.1", "1", null) + "</NetworkDirectory>"));
        try {
            // Only the unique temp path is kept; openOrCreateDatabase then creates the database at
            // that path.
            File db = File.createTempFile("fhis", ".sqlite");
            db.delete();
            SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
            // The two tables the FHIS database helper is given; fhis_version stays empty and only
            // fhis_config gets rows.
            sql.execSQL("CREATE TABLE fhis_config (ssid TEXT, level INTEGER, config TEXT)");
            sql.execSQL("CREATE TABLE fhis_version (id INTEGER, delimiter TEXT, version INTEGER)");
            // SSID's action carries terms=accepted, the query the WebView test also sends by hand
            // to put the portal online.
            insert(sql, SSID, 1, config(base + "/fhis/accept?terms=accepted"));
            // Same footprint but the action URL lacks terms=accepted;
            // actionReplyWithoutTheExpectedTextFailsWith22500 expects this reply not to satisfy
            // "now connected".
            insert(sql, "HarbourWiFi-Old", 2, config(base + "/fhis/accept"));
            // Closed before its bytes are read so that every insert is written to the file that is
            // zipped.
            sql.close();
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // One entry named fhis.sqlite holding the whole database file, published in the
            // profile as fhis.sqlite.zip.
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("fhis.sqlite"));
                out.write(Files.readAllBytes(db.toPath()));
                out.closeEntry();
            }
            profile.put(Kind.Profile, "fhis.sqlite.zip", zip.toByteArray());
        } catch (IOException e) {
            // Rethrown unchecked so a failure to build the bundle aborts setUp instead of yielding
            // a bundle without footprints.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The return value of insert is ignored, so a failed insert surfaces only as a test with no
     * footprints.
     */
    private static void insert(SQLiteDatabase sql, String ssid, int level, String config) {
        ContentValues row = new ContentValues();
        row.put("ssid", ssid);
        row.put("level", level);
        row.put("config", config);
        sql.insert("fhis_config", null, row);
    }

    /** The FHIS login as LoggingInState starts it, with the network's footprints (may be null). */
    private void login(String ssid) {
        // Reads the footprints loaded from the bundle's fhis.sqlite for this SSID.
        FhisData data = FhisDbHelper.getInstance(PortalDriver.context()).getFhisData(ssid);
        FhisNetwork network = new FhisNetwork();
        network.setSsid(ssid);
        // Fixed BSSID, since the login here is started without any association.
        network.setBssid("00:11:22:33:44:55");
        network.setFhisData(data);
        PortalDriver.authenticator(AuthMethod.FHIS).login(new FhisAuthResult(network, PortalDriver.amIOnList()));
    }

    /**
     * The user connects to a directory network the scan lists through the SDK's Wi-Fi API; the OS
     * joins it, the internet check meets the gateway and the login runs. The ranking server does not
     * answer, so the directory record alone gives the method and the footprints.
     */
    private void join(String ssid, String bssid) throws Exception {
        // Cleared first so connected() only sees events from this join.
        progress.clear();
        // A 500 from the ranking server is how the ranking lookup is made to fail.
        standIns.kronos.setApQueryStatus(500);
        // One open ([ESS]) access point at -50 dBm on 2412 MHz.
        WifiHost.scan(WifiHost.ap(ssid, bssid, "[ESS]", -50, 2412));
        WiFiController sdk = SolleVel.getConnectionManager();
        // The network becomes identified only once its directory record has loaded; connecting
        // earlier would find no such network.
        assertTrue(Wait.until(8000, () -> identified(sdk, ssid) != null));
        assertTrue(sdk.connect(identified(sdk, ssid)));
        // The SDK connect only saves a configuration; the test waits for it because the next step
        // needs its networkId.
        assertTrue(Wait.until(5000, () -> WifiHost.savedConfiguration(ssid) != null));
        // Plays the OS side: the link comes up on the saved configuration, then the network is
        // reported available, which starts the internet check and the login.
        WifiHost.connectLink(ssid, bssid, -50, WifiHost.savedConfiguration(ssid).networkId);
        WifiHost.wifiNetworkAvailable();
    }

    /** The scanned network as the SDK lists it once its directory record is loaded, else null. */
    private static com.fendatro.smartconnect.connection.WifiNetwork identified(WiFiController sdk, String ssid) {
        // Returns the first network with this SSID that isIpassNetwork marks, or null. join calls
        // it twice, once while waiting and once to connect.
        for (com.fendatro.smartconnect.connection.WifiNetwork n : sdk.getNetworks().getNetworkList()) {
            if (n.getSsid().equals(ssid) && n.isIpassNetwork()) {
                return n;
            }
        }
        return null;
    }

    private static boolean connected(String ssid) {
        for (OMConnectionProgressEvent event : progress) {
            // Matches the engine's own WifiNetwork (the imported class), not the SDK's network
            // type used in identified().
            if (event.getStatus() == ConnectionEvent.CONNECTED && event.getNetwork() instanceof WifiNetwork
                    && ssid.equals(((WifiNetwork) event.getNetwork()).getSSID())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void directoryNetworkLogsInThroughItsFootprintAction() throws Exception {
        // A real association, so the engine itself starts the FHIS login after the internet check.
        join(SSID, "02:00:00:00:71:01");

        FHISAuthNotification result = notifications.await(FHISAuthNotification.class, 20000);
        assertNotNull("no FHIS result", result);
        // 22000 is the code expected when the footprint's http action succeeds.
        assertEquals(22000, result.getResponseCode());
        assertTrue(Wait.until(10000, () -> connected(SSID)));
        assertTrue(standIns.portal.isOnline());
        // No started activity shows that the footprint action did the login and no WebView was
        // opened.
        assertNull("no WebView", shadowOf((Application) PortalDriver.context()).getNextStartedActivity());
    }

    @Test
    public void actionReplyWithoutTheExpectedTextFailsWith22500() throws Exception {
        // Starts the login directly, without association, using the footprint stored for
        // HarbourWiFi-Old.
        login("HarbourWiFi-Old");

        FHISAuthNotification result = notifications.await(FHISAuthNotification.class, 20000);
        assertNotNull("no FHIS result", result);
        // The action's reply lacked the expected text, so the result is 22500 and the portal stays
        // offline.
        assertEquals(22500, result.getResponseCode());
        assertFalse(standIns.portal.isOnline());
    }

    @Test
    public void directoryNetworkWithoutFootprintsHasTheWebViewSubmitTheFirstForm() throws Exception {
        Application app = (Application) PortalDriver.context();
        // Activation.SSID_FHIS has no footprint row in the bundle, so the login must fall back to
        // the WebView.
        join(Activation.SSID_FHIS, "02:00:00:00:72:01");

        Intent started = null;
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s; Wait.until with a condition that never holds is used only as a
        // pause of up to 200 ms between looks.
        while (started == null && System.currentTimeMillis() < end) {
            testing.Wait.until(200, () -> false);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no WebView started", started);
        assertEquals(FHISWebViewActivity.class.getName(), started.getComponent().getClassName());
        // The extra tells the WebView activity to submit the landing page's first form once it has
        // loaded.
        assertTrue(started.getBooleanExtra("submitFirstForm", false));

        // Builds the activity from the exact intent the engine started, so its extras apply.
        FHISWebViewActivity activity = Robolectric.buildActivity(FHISWebViewActivity.class, started).create().get();
        WebView webView = activity.findViewById(ResourceIds.ViewIds.webkit);
        // the WebView reports the landing page it was told to load as loaded
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // Once the page is reported loaded, the activity must have evaluated the jQuery first-form
        // submit.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("$('form:first').submit();"));
        // the WebView's script submits the landing page's first form (no script engine here)
        new OkHttpClient().newCall(new Request.Builder()
                .url(standIns.portal.getHttpBase() + "/fhis/accept?terms=accepted").build()).execute().close();

        FHISAuthNotification result = notifications.await(FHISAuthNotification.class, 20000);
        assertNotNull("no FHIS result", result);
        // 22100, not the 22000 of the footprint path, marks a login completed through the WebView.
        assertEquals(22100, result.getResponseCode());
        assertTrue(Wait.until(10000, () -> connected(Activation.SSID_FHIS)));
        assertTrue(standIns.portal.isOnline());
    }
}
