/*
 * Declares the provisioning events an implementer must handle: showing and dismissing alerts and
 * notifications with a NotificationListener, account states such as deactivation and suspension,
 * version and partner-file queries, and a pre-connect check on a WifiNetwork. Because it extends
 * the empty BaseCallback, every implementer also counts as a BaseCallback.
 */
package com.sollevel.notify;

import android.content.Context;
import android.content.Intent;

import com.sollevel.conn.wlan.WifiNetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * Callback for handling provisioning interactions.
 * Each callback method handles its corresponding event.
 */
public interface AcaMigrationCallback extends BaseCallback
{
    void deleteHotspotDb(Context ctx);

    /**
     * Dismisses an alert.
     */
    void dismissAlert(String aAlert);

    List<String> getDependentPartnerFiles(String aReqVersn, List<String> aFilesToDownload);

    String getNotificationsVersion();

    void handleAcaSucceeded();

    void handleDeactivated();

    void handleEmailAddressRequired(ArrayList<String> emailAddresses);

    void handleNotifications();

    void handleProvisionDeactivated();

    void handleRoamServerUser();

    void handleUpdate();

    /**
     * Unlike the deactivated variant, suspension while activated hands an Intent back to the
     * caller.
     */
    Intent handleUserSuspendedInActivated();

    void handleUserSuspendedInDeactivated();

    Intent makeAcaEmaVerifiedScreenIntent(ArrayList<String> dependentPartner);

    boolean showAlert(String pId, NotificationListener aListener);

    void showNotification(int id, String notification, NotificationListener aListener);

    ///////// PRe CONNECT STUFF /////////

    boolean handlePreConnectEvent(WifiNetwork network);
}
