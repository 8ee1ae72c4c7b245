/*
 * Turns connection-status callbacks into screen updates: it writes the network name, a status
 * message and a coloured icon into views passed in at construction. Each callback first sets the
 * network label from the network's type, then chooses text and icon from subStatus. A few codes
 * override the label with Offline, and one opens a key-entry dialog through the stored
 * FragmentManager. Because it writes to views, the callback has to arrive on the Android main
 * thread.
 */
package com.norvalix.spotla.map;

import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvalix.spotla.R;
import com.norvalix.spotla.ui.EditDialog;
import com.fendatro.smartconnect.connection.ConnectionManager;
import com.fendatro.smartconnect.connection.MobileNetwork;
import com.fendatro.smartconnect.connection.Network2;
import com.fendatro.smartconnect.connection.WifiNetwork;

public class WifiStatusListener implements ConnectionManager.ConnectionStatusListener {

    private TextView networkText;
    private TextView statusText;
    private ImageView iconView;

    private FragmentManager fragmentManager;

    public WifiStatusListener(TextView networkText, TextView statusText, ImageView iconView, FragmentManager fragmentManager) {

        this.statusText = statusText;
        this.networkText = networkText;
        this.iconView = iconView;
        this.fragmentManager = fragmentManager;

    }

    @Override
    public void onConnectionStatusChanged(int subStatus, int apInternetStatus, Network2 network, int previousStatus, int subSubStatus, Object object) {

        // Logs the raw subStatus code under the onConnectionStatus tag before any view is touched.
        Log.d("onConnectionStatus", "" + subStatus);

        /** Set Network Text */
        if (network instanceof MobileNetwork) {
            MobileNetwork mobileNetwork = (MobileNetwork) network;
            // Any mobile network is labelled with the fixed prefix 4G followed by the SIM operator
            // name in parentheses.
            String networkName = "4G (" + mobileNetwork.getSimOperatorName() + ")";
            this.networkText.setText(networkName);
        } else if (network instanceof WifiNetwork){
            WifiNetwork wifiNetwork = (WifiNetwork) network;
            this.networkText.setText(wifiNetwork.getSsid());
        } else {
            // Any other network type, including a null network, is shown as Offline.
            this.networkText.setText("Offline");
        }

        /** Find Connection Status */
        switch (subStatus) {
            // Icons follow one scheme: a red cancel for failed or off states, an orange sync for
            // steps in progress, an orange warning where internet is doubtful or the user must
            // act, and a green check for a usable connection.
            case -1:
                this.statusText.setText("No Internet connection detected");
                this.iconView.setImageResource(R.drawable.ic_cancel_red_24dp);
                break;
            case 100:
                this.statusText.setText("WiFi is disabled");
                this.iconView.setImageResource(R.drawable.ic_cancel_red_24dp);
                break;
            case 101:
                this.statusText.setText("Associating...");
                this.iconView.setImageResource(R.drawable.ic_sync_orange_24dp);
                break;
            case 102:
                this.statusText.setText("Associated");
                this.iconView.setImageResource(R.drawable.ic_sync_orange_24dp);
                break;
            case 103:
                this.statusText.setText("Obtaining IP Address...");
                this.iconView.setImageResource(R.drawable.ic_sync_orange_24dp);
                break;
            case 104:
                this.statusText.setText("Obtained IP Address");
                this.iconView.setImageResource(R.drawable.ic_sync_orange_24dp);
                break;
            case 105:
                this.statusText.setText("Checking Internet Quality...");
                this.iconView.setImageResource(R.drawable.ic_sync_orange_24dp);
                break;
            case 106:
                this.statusText.setText("Internet may not be available");
                this.iconView.setImageResource(R.drawable.ic_warning_orange_24dp);
                break;
            case 108:
                this.statusText.setText("Logging in of network");
                this.iconView.setImageResource(R.drawable.ic_sync_orange_24dp);
                break;
            case 109:
                this.statusText.setText("Logged in of network");
                this.iconView.setImageResource(R.drawable.ic_check_circle_green_24dp);
                break;
            case 110:
                this.statusText.setText("Logged off from the network");
                // Replaces the label set above, so the screen reads Offline even when the callback
                // still carried a network object.
                this.networkText.setText("Offline");
                this.iconView.setImageResource(R.drawable.ic_cancel_red_24dp);
                break;
            case 111:
                this.statusText.setText("Connected");
                this.iconView.setImageResource(R.drawable.ic_check_circle_green_24dp);
                break;
            case 112:
                this.statusText.setText("Disconnected");
                // As with the log-off code, this replaces the network label set above with
                // Offline.
                this.networkText.setText("Offline");
                this.iconView.setImageResource(R.drawable.ic_cancel_red_24dp);
                break;
            case 113:
                this.statusText.setText("WiFi Key Required");
                this.iconView.setImageResource(R.drawable.ic_warning_orange_24dp);
                // Assumes a callback with code 113 always carries a WifiNetwork; any other network
                // type makes this cast throw.
                WifiNetwork wifiNetwork = (WifiNetwork) network;
                // Each 113 callback shows a new dialog for this SSID under the same tag.
                EditDialog dialog = EditDialog.newInstance(wifiNetwork.getSsid());
                dialog.show(this.fragmentManager, "WiFiPasswordInputDialogFragment");
                break;
            case 114:
                this.statusText.setText("WiFi Key Invalid");
                this.iconView.setImageResource(R.drawable.ic_cancel_red_24dp);
                break;
            case 121:
                this.statusText.setText("Connection failed");
                this.iconView.setImageResource(R.drawable.ic_cancel_red_24dp);
                break;
            case 123:
                this.statusText.setText("Disconnecting");
                this.iconView.setImageResource(R.drawable.ic_sync_orange_24dp);
                break;
            case 129:
                this.statusText.setText("Could not connect to network");
                this.iconView.setImageResource(R.drawable.ic_cancel_red_24dp);
                break;
            case 130:
                this.statusText.setText("Logging out of network");
                this.iconView.setImageResource(R.drawable.ic_sync_orange_24dp);
                break;

        }

    }
}
