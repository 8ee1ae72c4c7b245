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
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.WiFiController;
import com.fendatro.smartconnect.connection.WifiNetwork;
import com.norvalix.spotla.ui.EditDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;
import testing.Activation;
import testing.OsWifi;
import testing.Wait;

/** A8: the Wi-Fi list shows the SDK's networks and connects the tapped one; EditDialog hands a key to the SDK. */
@RunWith(RobolectricTestRunner.class)
public class WiFiListActivityTest {

    /** The started program, activated, with Wi-Fi on and these networks in the air. */
    private static WifiManager startWithNetworks(StandIns standIns) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The engine keeps the context it started with (the first test's).
        Application app = (Application) SolleVel.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        if (!SolleVel.isActivated()) {
            Activation.activate(standIns);
        }
        List<ScanResult> results = new ArrayList<>();
        results.add(OsWifi.ap(Activation.SSID_OPEN, "00:11:22:33:44:01", "[ESS]", -50));
        results.add(OsWifi.ap(Activation.SSID_WPA2, "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -60));
        results.add(OsWifi.ap("Stranger", "00:11:22:33:44:03", "[WPA2-PSK-CCMP][ESS]", -55));
        shadowOf(wifi).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return wifi;
    }

    private static int positionOf(ListView list, String ssid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (ssid.equals(((WifiNetwork) list.getAdapter().getItem(i)).getSsid())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void listShowsTheSdksNetworksAndConnectsTheTappedOne() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            final WifiManager wifi = startWithNetworks(standIns);
            WiFiListActivity activity = Robolectric.buildActivity(WiFiListActivity.class).setup().get();
            final ListView list = activity.findViewById(R.id.lv_wifi);

            assertTrue(Wait.until(5000, () -> positionOf(list, "Stranger") >= 0 && positionOf(list, Activation.SSID_OPEN) >= 0));
            assertEquals(View.GONE, activity.findViewById(R.id.tv_no_networks).getVisibility());
            View row = list.getAdapter().getView(positionOf(list, "Stranger"), null, list);
            assertEquals("Stranger", ((TextView) row.findViewById(R.id.tv_ssid)).getText().toString());
            assertEquals(View.GONE, row.findViewById(R.id.tv_is_fna).getVisibility());
            int icon = shadowOf(((ImageView) row.findViewById(R.id.iv_wifi_state)).getDrawable()).getCreatedFromResId();
            assertTrue(icon == R.drawable.ic_signal_wifi_1_bar_lock_black_24dp || icon == R.drawable.ic_signal_wifi_2_bar_lock_black_24dp
                    || icon == R.drawable.ic_signal_wifi_3_bar_lock_black_24dp || icon == R.drawable.ic_signal_wifi_4_bar_lock_black_24dp);

            shadowOf(list).performItemClick(positionOf(list, Activation.SSID_OPEN));

            assertTrue(activity.isFinishing());
            assertTrue(Wait.until(5000, () -> shadowOf(wifi).getLastEnabledNetwork() != null));
            final WiFiController sdk = SolleVel.getConnectionManager();
            assertTrue(Wait.until(5000, () -> sdk.getConnectionState().getActiveNetwork() instanceof WifiNetwork
                    && Activation.SSID_OPEN.equals(((WifiNetwork) sdk.getConnectionState().getActiveNetwork()).getSsid())));
        }
    }

    @Test
    public void keyDialogHandsTheKeyToTheSdk() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            final WifiManager wifi = startWithNetworks(standIns);
            final WiFiListActivity activity = Robolectric.buildActivity(WiFiListActivity.class).setup().get();
            final ListView list = activity.findViewById(R.id.lv_wifi);
            assertTrue(Wait.until(5000, () -> positionOf(list, "Stranger") >= 0));

            EditDialog dialog = EditDialog.newInstance("Stranger");
            dialog.show(activity.getSupportFragmentManager(), "WiFiPasswordInputDialogFragment");
            activity.getSupportFragmentManager().executePendingTransactions();
            View view = dialog.getView();
            assertEquals("Stranger", ((TextView) view.findViewById(R.id.tv_edit_key_ssid)).getText().toString());
            EditText key = view.findViewById(R.id.et_edit_key);
            view.findViewById(R.id.btn_edit_key_save).performClick();
            assertNotNull(key.getError());

            key.setText("stranger-key-1");
            view.findViewById(R.id.btn_edit_key_save).performClick();

            assertTrue(Wait.until(5000, () -> {
                for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
                    if ("\"Stranger\"".equals(config.SSID) && "\"stranger-key-1\"".equals(config.preSharedKey)) {
                        return true;
                    }
                }
                return false;
            }));
        }
    }
}
