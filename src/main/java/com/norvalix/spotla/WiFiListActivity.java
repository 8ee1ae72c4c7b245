/*
 * Shows the networks from the SDK's connection manager in a list, and on a tap asks the SDK to
 * connect to that network and closes the screen. onCreate fills the list once from getNetworks,
 * then again on each networks-listener update; updates may arrive off the UI thread, so they are
 * posted back to it. showNetworks replaces the whole list and shows or hides the empty text. The
 * listener stays registered until onDestroy.
 */
package com.norvalix.spotla;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.ConnectionManager;
import com.fendatro.smartconnect.connection.NetworkState;
import com.fendatro.smartconnect.connection.WiFiController;
import com.fendatro.smartconnect.connection.WifiNetwork;
import com.norvalix.spotla.ui.WifiListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi networks the SDK sees, kept current through its networks listener until the
 * screen is destroyed; tapping one asks the SDK to connect to it. Scan results need the location
 * permission, asked for here.
 */
public class WiFiListActivity extends AppCompatActivity {

    /**
     * Backing list shared with the adapter; showNetworks refills it in place, so the adapter keeps
     * the same list object and only needs notifyDataSetChanged.
     */
    private final List<WifiNetwork> networks = new ArrayList<>();
    private WifiListAdapter adapter;
    private WiFiController manager;
    private ConnectionManager.NetworksListener networksListener;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The request does not block; the screen carries on at once whatever the user answers.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 111);
        }

        emptyText = findViewById(R.id.tv_no_networks);
        adapter = new WifiListAdapter(this, networks);
        ListView list = findViewById(R.id.lv_wifi);
        list.setAdapter(adapter);

        try {
            manager = SolleVel.getConnectionManager();
        } catch (SmcException e) {
            // Before SolleVel.init this throws. The screen then keeps an empty list with no click
            // handler and no listener, and onDestroy skips the unregister because networksListener
            // is still null.
            e.printStackTrace();
            return;
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                manager.connect(networks.get(position));
                // The screen closes right after the connect request, so any outcome is reported
                // elsewhere.
                finish();
            }
        });

        networksListener = new ConnectionManager.NetworksListener() {
            @Override
            public void onNetworksAvailable(final NetworkState networkList, int updateType) {
                // Views and the adapter's list are touched only on the UI thread, whichever thread
                // the update came on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNetworks(networkList);
                    }
                });
            }
        };
        manager.registerNetworksListener(networksListener);
        showNetworks(manager.getNetworks());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networksListener != null) {
            manager.unregisterNetworksListener(networksListener);
        }
    }

    private void showNetworks(NetworkState state) {
        networks.clear();
        if (state != null) {
            networks.addAll(state.getNetworkList());
        }
        adapter.notifyDataSetChanged();
        // A null state leaves the list empty, so the no-networks text shows.
        emptyText.setVisibility(networks.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
