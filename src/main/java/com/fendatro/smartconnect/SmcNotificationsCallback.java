/*
 * Answers every engine callback with a fixed reply. Most methods only log through Logger2 under
 * one tag, the two intent-returning methods share getLaunchIntent, and the boolean and list
 * methods return constants. Its only state is the context from SolleVel.init, which it uses solely
 * to resolve the launch intent. SolleVel hands this one instance to ProvisionManager,
 * AuthorizationManager, ClientInitializer and ConnectionManager, so all of their notifications
 * arrive here.
 */
package com.fendatro.smartconnect;

import android.content.Context;
import android.content.Intent;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.device.Logger2;
import com.sollevel.notify.AcaMigrationCallback;
import com.sollevel.notify.NotificationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The callback the SDK hands the engine for its provisioning, ACA and connection-policy
 * notifications. The SDK has no screens of its own: it shows no alert or notification, lets every
 * connection proceed, adds no partner files, and where the engine asks for a screen to relaunch it
 * gets the app's launch intent. The rest is logged.
 */
final class SmcNotificationsCallback implements AcaMigrationCallback {

    private static final String TAG = "SMCNotificationsCallback";

    /**
     * Kept only for the package manager lookup in getLaunchIntent.
     */
    private final Context context;

    SmcNotificationsCallback(Context context) {
        this.context = context;
    }

    /**
     * Asks the package manager for the launcher intent of this app's own package.
     * getLaunchIntentForPackage returns null when the package has no launcher activity, so both
     * callers may hand the engine null.
     */
    private Intent getLaunchIntent() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @Override
    public void deleteHotspotDb(Context ctx) {
        // The SDK keeps no hotspot database besides the engine's own, which the engine clears.
        Logger2.i(TAG, "deleteHotspotDb");
    }

    @Override
    public void dismissAlert(String aAlert) {
        Logger2.i(TAG, "dismissAlert ", aAlert);
    }

    @Override
    public List<String> getDependentPartnerFiles(String aReqVersn, List<String> aFilesToDownload) {
        // Returns a fresh empty list on every call, so the engine adds no partner files to its
        // download list; both arguments are ignored.
        return new ArrayList<String>();
    }

    @Override
    public String getNotificationsVersion() {
        return "";
    }

    @Override
    public void handleAcaSucceeded() {
        Logger2.i(TAG, "ACA succeeded");
    }

    @Override
    public void handleDeactivated() {
        Logger2.i(TAG, "deactivated");
    }

    @Override
    public void handleEmailAddressRequired(ArrayList<String> emailAddresses) {
        Logger2.i(TAG, "email address required for ", emailAddresses);
    }

    @Override
    public void handleNotifications() {
        Logger2.i(TAG, "notifications");
    }

    @Override
    public void handleProvisionDeactivated() {
        Logger2.i(TAG, "provision deactivated");
    }

    @Override
    public void handleRoamServerUser() {
        Logger2.i(TAG, "roam server user");
    }

    @Override
    public void handleUpdate() {
        Logger2.i(TAG, "configuration updated");
    }

    @Override
    public Intent handleUserSuspendedInActivated() {
        Logger2.i(TAG, "user suspended while activated");
        // For this state the engine gets the app's launch intent as the screen to open.
        return getLaunchIntent();
    }

    @Override
    public void handleUserSuspendedInDeactivated() {
        Logger2.i(TAG, "user suspended while deactivated");
    }

    @Override
    public Intent makeAcaEmaVerifiedScreenIntent(ArrayList<String> dependentPartner) {
        return getLaunchIntent();
    }

    @Override
    public boolean showAlert(String pId, NotificationListener aListener) {
        Logger2.i(TAG, "alert not shown ", pId);
        // False tells the engine that no alert was shown; the listener is never called.
        return false;
    }

    @Override
    public void showNotification(int id, String notification, NotificationListener aListener) {
        // Only logged: nothing is displayed and the listener is never invoked.
        Logger2.i(TAG, "notification ", id, " ", notification);
    }

    /**
     * False lets the engine go on with the connection.
     */
    @Override
    public boolean handlePreConnectEvent(WifiNetwork network) {
        return false;
    }
}
