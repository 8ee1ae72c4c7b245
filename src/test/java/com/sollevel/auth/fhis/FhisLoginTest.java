package com.sollevel.auth.fhis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.sollevel.ResourceIds;
import com.sollevel.auth.FhisAuthResult;
import com.sollevel.auth.PortalDriver;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.data.FhisDbHelper;
import com.sollevel.auth.fhis.data.FhisNetwork;
import com.sollevel.config.ConfigManager;
import com.sollevel.credentials.AuthMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.PortalServer;
import standin.StandIns;

/** FHIS: footprints of the landing page, an http action or the WebView, then the internet check. */
@RunWith(RobolectricTestRunner.class)
public class FhisLoginTest {

    private static final String SSID = "HarbourWiFi";
    private static boolean footprintsInstalled;

    private StandIns standIns;
    private PortalDriver.Notifications notifications;

    @Before
    public void setUp() throws Exception {
        standIns = PortalDriver.start();
        standIns.portal.setMethod(PortalServer.Method.FHIS);
        notifications = PortalDriver.listen();
        if (!footprintsInstalled) {
            installFootprints();
            footprintsInstalled = true;
        }
    }

    @After
    public void tearDown() {
        PortalDriver.finish(notifications);
    }

    private static String config(String actionUrl) {
        return "{\"footprints\":[{\"regex\":\"Harbour Free WiFi\",\"actionid\":\"a1\"}],"
                + "\"actions\":[{\"id\":\"a1\",\"actionType\":\"http\",\"action\":\"" + actionUrl + "\","
                + "\"method\":\"get\",\"respregex\":\"now connected\"}]}";
    }

    /**
     * A profile directory's fhis.sqlite.zip, unpacked as ProvisionManager has FhisDbHelper do it:
     * one row for SSID whose action accepts the terms, one for "HarbourWiFi-Old" whose action
     * misses them.
     */
    private static void installFootprints() throws IOException {
        Context context = PortalDriver.context();
        String base = "http://127.0.0.1:" + StandIns.PORTAL_PORT;
        File db = File.createTempFile("fhis", ".sqlite");
        db.delete();
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        sql.execSQL("CREATE TABLE fhis_config (ssid TEXT, level INTEGER, config TEXT)");
        sql.execSQL("CREATE TABLE fhis_version (id INTEGER, delimiter TEXT, version INTEGER)");
        insert(sql, SSID, 1, config(base + "/fhis/accept?terms=accepted"));
        insert(sql, "HarbourWiFi-Old", 2, config(base + "/fhis/accept"));
        sql.close();

        ConfigManager config = ConfigManager.getInstance(context);
        File zip = new File(config.makeConfigPath(ConfigManager.ConfigLocation.Profile,
                ConfigManager.ConfigSubdir.None, "") + "fhis.sqlite.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             InputStream in = new FileInputStream(db)) {
            out.putNextEntry(new ZipEntry("fhis.sqlite"));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.closeEntry();
        }
        FhisDbHelper.extractFhisDB(context, config);
    }

    private static void insert(SQLiteDatabase sql, String ssid, int level, String config) {
        ContentValues row = new ContentValues();
        row.put("ssid", ssid);
        row.put("level", level);
        row.put("config", config);
        sql.insert("fhis_config", null, row);
    }

    /** The FHIS login as LoggingInState starts it, with the network's footprints (may be null). */
    private void login(String ssid) {
        FhisData data = FhisDbHelper.getInstance(PortalDriver.context()).getFhisData(ssid);
        FhisNetwork network = new FhisNetwork();
        network.setSsid(ssid);
        network.setBssid("00:11:22:33:44:55");
        network.setFhisData(data);
        PortalDriver.authenticator(AuthMethod.FHIS).login(new FhisAuthResult(network, PortalDriver.amIOnList()));
    }

    @Test
    public void footprintActionAcceptsTheTermsAndTheCheckConfirmsIt() throws Exception {
        assertNotNull(FhisDbHelper.getInstance(PortalDriver.context()).getFhisData(SSID));
        login(SSID);

        FHISAuthNotification result = notifications.await(FHISAuthNotification.class, 20000);
        assertNotNull("no FHIS result", result);
        assertEquals(22000, result.getResponseCode());
        assertTrue(standIns.portal.isOnline());
    }

    @Test
    public void actionReplyWithoutTheExpectedTextFailsWith22500() throws Exception {
        login("HarbourWiFi-Old");

        FHISAuthNotification result = notifications.await(FHISAuthNotification.class, 20000);
        assertNotNull("no FHIS result", result);
        assertEquals(22500, result.getResponseCode());
        assertFalse(standIns.portal.isOnline());
    }

    @Test
    public void networkWithoutFootprintsHasTheWebViewSubmitTheFirstForm() throws Exception {
        Application app = (Application) PortalDriver.context();
        assertNull(FhisDbHelper.getInstance(app).getFhisData("UnknownCafe"));
        login("UnknownCafe");

        Intent started = null;
        long end = System.currentTimeMillis() + 10000;
        while (started == null && System.currentTimeMillis() < end) {
            testing.Wait.until(200, () -> false);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no WebView started", started);
        assertEquals(FHISWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("submitFirstForm", false));

        FHISWebViewActivity activity = Robolectric.buildActivity(FHISWebViewActivity.class, started).create().get();
        WebView webView = activity.findViewById(ResourceIds.ViewIds.webkit);
        // the WebView reports the landing page it was told to load as loaded
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("$('form:first').submit();"));
        // the WebView's script submits the landing page's first form (no script engine here)
        new OkHttpClient().newCall(new Request.Builder()
                .url(standIns.portal.getHttpBase() + "/fhis/accept?terms=accepted").build()).execute().close();

        FHISAuthNotification result = notifications.await(FHISAuthNotification.class, 20000);
        assertNotNull("no FHIS result", result);
        assertEquals(22100, result.getResponseCode());
        assertTrue(standIns.portal.isOnline());
    }
}
