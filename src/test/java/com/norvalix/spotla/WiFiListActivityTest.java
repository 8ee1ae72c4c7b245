/*
 * Runs the Wi-Fi list screen under Robolectric against the engine that SolleVel exposes, through
 * the shadow WifiManager. startWithNetworks builds the main screen and grants location permissions
 * on the engine's application. It then turns Wi-Fi on, activates the engine if needed, installs
 * three scan results and broadcasts that results are available. openList reaches the list the way
 * a user does, from the Home tab's button, and returns only once a given SSID is listed.
 * positionOf locates rows by SSID in both tests. Results arrive asynchronously, so every check
 * polls with Wait.until rather than reading once.
 */
package com.norvalix.spotla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.WiFiController;
import com.fendatro.smartconnect.connection.WifiNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;
import testing.Activation;
import testing.AppScreens;
import testing.OsWifi;
import testing.Wait;
import testing.WifiHost;

/**
 * The Wi-Fi list shows the SDK's networks and connects the tapped one; when the engine asks for a
 * key (113), EditDialog hands the typed key to the SDK for that network and the next connect uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiListActivityTest {

    /** The started program, activated, with Wi-Fi on and these networks in the air. */
    private static MainActivity startWithNetworks(StandIns standIns) throws Exception {
        // setup() drives create, start and resume, so the main screen is running before SolleVel's
        // application context is read below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The engine keeps the context it started with (the first test's).
        Application app = (Application) SolleVel.getApplicationContext();
        // Permissions and the WifiManager come from SolleVel's application rather than the test's,
        // so they reach the context the engine actually uses.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Activation state outlives a single test in this process, so a second activation is
        // skipped.
        if (!SolleVel.isActivated()) {
            Activation.activate(standIns);
        }
        // SSID_OPEN carries only "[ESS]" and so is open, while the other two are WPA2-PSK;
        // "Stranger" has no key in Activation, which is what the key-prompt test relies on.
        List<ScanResult> results = new ArrayList<>();
        results.add(OsWifi.ap(Activation.SSID_OPEN, "00:11:22:33:44:01", "[ESS]", -50));
        results.add(OsWifi.ap(Activation.SSID_WPA2, "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -60));
        results.add(OsWifi.ap("Stranger", "00:11:22:33:44:03", "[WPA2-PSK-CCMP][ESS]", -55));
        shadowOf(wifi).setScanResults(results);
        // The broadcast returns before anyone has read the results, so callers wait for the
        // networks to show up in the list.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return main;
    }

    /** The Home tab's Scan button: the Wi-Fi list it opens, once it lists the network. */
    private static ListView openList(MainActivity main, final String ssid) {
        // AppScreens.startedBy builds the activity this click started, so the returned list
        // belongs to the screen a user would see.
        main.findViewById(R.id.btn_find_hotspot).performClick();
        final ListView list = AppScreens.startedBy(main, WiFiListActivity.class).findViewById(R.id.lv_wifi);
        // The list fills asynchronously; if the SSID is absent after 5000 ms the assertion fails
        // here rather than with a -1 position later.
        assertTrue(Wait.until(5000, () -> positionOf(list, ssid) >= 0));
        return list;
    }

    /**
     * Scans the adapter's current items from index 0 and returns the first whose SSID equals the
     * argument, or -1 if none does. Calling equals on the argument keeps an item with a null SSID
     * from throwing. Every item is cast to WifiNetwork, so the adapter must hold only those.
     */
    private static int positionOf(ListView list, String ssid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (ssid.equals(((WifiNetwork) list.getAdapter().getItem(i)).getSsid())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two list screens are built on purpose: a destroyed one that must stop tracking the engine,
     * and a live one that is tapped.
     */
    @Test
    public void listShowsTheSdksNetworksAndConnectsTheTappedOne() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            startWithNetworks(standIns);
            final WifiManager wifi = WifiHost.wifiManager();
            // The user opens the list and goes back: that screen no longer follows the SDK's networks.
            ActivityController<WiFiListActivity> closed = Robolectric.buildActivity(WiFiListActivity.class).setup();
            // The destroyed screen's ListView is kept so that its contents can be compared after
            // the engine's list changes.
            final ListView closedList = closed.get().findViewById(R.id.lv_wifi);
            assertTrue(Wait.until(5000, () -> positionOf(closedList, Activation.SSID_OPEN) >= 0));
            // Fully destroyed before the second screen exists, so nothing it left behind can
            // explain the second screen's behaviour.
            closed.pause().stop().destroy();
            WiFiListActivity activity = Robolectric.buildActivity(WiFiListActivity.class).setup().get();
            final ListView list = activity.findViewById(R.id.lv_wifi);

            // Both SSIDs are awaited because the rows come in from the scan asynchronously and not
            // necessarily together.
            assertTrue(Wait.until(5000, () -> positionOf(list, "Stranger") >= 0 && positionOf(list, Activation.SSID_OPEN) >= 0));
            assertEquals(View.GONE, activity.findViewById(R.id.tv_no_networks).getVisibility());
            // A null convertView makes the adapter inflate a fresh row, so the assertions see
            // exactly what the adapter binds for "Stranger".
            View row = list.getAdapter().getView(positionOf(list, "Stranger"), null, list);
            assertEquals("Stranger", ((TextView) row.findViewById(R.id.tv_ssid)).getText().toString());
            assertEquals(View.GONE, row.findViewById(R.id.tv_is_fna).getVisibility());
            // The bar count depends on how the signal level is bucketed, so any of the four lock
            // icons passes; a secured network must get a lock variant.
            int icon = shadowOf(((ImageView) row.findViewById(R.id.iv_wifi_state)).getDrawable()).getCreatedFromResId();
            assertTrue(icon == R.drawable.ic_signal_wifi_1_bar_lock_black_24dp || icon == R.drawable.ic_signal_wifi_2_bar_lock_black_24dp
                    || icon == R.drawable.ic_signal_wifi_3_bar_lock_black_24dp || icon == R.drawable.ic_signal_wifi_4_bar_lock_black_24dp);

            // The open network is tapped because it needs no key, so the tap should lead straight
            // to a connect.
            shadowOf(list).performItemClick(positionOf(list, Activation.SSID_OPEN));

            // The list closes itself on the tap, before the connect has finished.
            assertTrue(activity.isFinishing());
            // A non-null last enabled network shows the connect reached the OS Wi-Fi layer.
            assertTrue(Wait.until(5000, () -> shadowOf(wifi).getLastEnabledNetwork() != null));
            final WiFiController sdk = SolleVel.getConnectionManager();
            // Checks the engine's own view as well: its active network must be a WifiNetwork with
            // the tapped SSID.
            assertTrue(Wait.until(5000, () -> sdk.getConnectionState().getActiveNetwork() instanceof WifiNetwork
                    && Activation.SSID_OPEN.equals(((WifiNetwork) sdk.getConnectionState().getActiveNetwork()).getSsid())));
            // Connected, the SDK lists the other networks only; the closed screen still shows what it showed.
            Wait.until(1000, () -> positionOf(closedList, Activation.SSID_OPEN) < 0);
            // The wait result above is deliberately ignored; it only gives the engine up to 1000
            // ms to change its list, after which the destroyed screen must still show SSID_OPEN.
            assertTrue(positionOf(closedList, Activation.SSID_OPEN) >= 0);
        }
    }

    /**
     * Follows one key from the prompt into the saved OS configuration, and checks that a second
     * secured network does not disturb it.
     */
    @Test
    public void keyAskedForAfterTheTapIsSavedAndUsedByTheNextConnect() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            // Committed before the main screen is built, so the screen starts with this preference
            // already set.
            RuntimeEnvironment.getApplication().getSharedPreferences("global_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("PREF_PLAN_ACTIVATED", true).commit();
            MainActivity main = startWithNetworks(standIns);
            ListView list = openList(main, "Stranger");
            // Tapping "Stranger", which has no known key, makes the engine report that a key is
            // required.
            shadowOf(list).performItemClick(positionOf(list, "Stranger"));

            final TextView status = main.findViewById(R.id.tv_connected);
            // The prompt appears on the main screen's status line, not on the list, which has
            // closed.
            assertTrue(Wait.until(5000, () -> "WiFi Key Required".equals(status.getText().toString())));
            // The dialog is added by a fragment transaction; without flushing pending
            // transactions, findFragmentByTag could return null.
            main.getSupportFragmentManager().executePendingTransactions();
            View view = main.getSupportFragmentManager().findFragmentByTag("WiFiPasswordInputDialogFragment").getView();
            assertEquals("Stranger", ((TextView) view.findViewById(R.id.tv_edit_key_ssid)).getText().toString());
            EditText key = view.findViewById(R.id.et_edit_key);
            // Saving with the field still empty must set an error on it instead of storing
            // anything.
            view.findViewById(R.id.btn_edit_key_save).performClick();
            assertNotNull(key.getError());
            key.setText("stranger-key-1");
            view.findViewById(R.id.btn_edit_key_save).performClick();
            // The stored preSharedKey is the typed text wrapped in double quotes, which is how
            // WifiConfiguration holds an ASCII passphrase.
            assertEquals("\"stranger-key-1\"", WifiHost.savedConfiguration("Stranger").preSharedKey);

            // A second secured network connects with its own key; Stranger keeps its entry and connects next.
            list = openList(main, Activation.SSID_WPA2);
            shadowOf(list).performItemClick(positionOf(list, Activation.SSID_WPA2));
            // Waits for both the saved entry and the enable of that same networkId, since the
            // configuration is written before the network is enabled.
            assertTrue(Wait.until(5000, () -> WifiHost.savedConfiguration(Activation.SSID_WPA2) != null
                    && WifiHost.lastEnabledNetworkId() == WifiHost.savedConfiguration(Activation.SSID_WPA2).networkId));
            // SSID_WPA2 connects with Activation.WPA2_KEY, so each network keeps its own key.
            assertEquals("\"" + Activation.WPA2_KEY + "\"", WifiHost.savedConfiguration(Activation.SSID_WPA2).preSharedKey);
            list = openList(main, "Stranger");
            shadowOf(list).performItemClick(positionOf(list, "Stranger"));
            // The id is read after the tap; the wait then requires that exact saved entry to be
            // the one enabled.
            final int id = WifiHost.savedConfiguration("Stranger").networkId;
            assertTrue(Wait.until(5000, () -> WifiHost.lastEnabledNetworkId() == id));
        }
    }
}
