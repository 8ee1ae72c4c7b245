/*
 * Intercepts updateNetwork only. When the update names a saved network, a copy of the saved
 * configuration is overlaid with the fields the update sets, and the superclass stores that merged
 * copy and returns its result. Any other update reaches the superclass unchanged.
 */
package testing;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host's WifiManager (Robolectric's ShadowWifiManager) replaces a saved configuration with
 * whatever updateNetwork is given, so an update that carries only the network id and a priority
 * leaves a configuration without an SSID. The platform merges an update into the saved
 * configuration instead: fields the update leaves unset keep their saved values. This does that
 * merge and leaves everything else to the host's WifiManager.
 */
@Implements(WifiManager.class)
public class ShadowWifiManagerMerging extends ShadowWifiManager {

    @Implementation
    @Override
    protected int updateNetwork(WifiConfiguration update) {
        // A null update, a negative network id, or an id with no saved configuration skips the
        // merge and goes to the superclass as given.
        WifiConfiguration saved = update == null || update.networkId < 0 ? null : getWifiConfiguration(update.networkId);
        if (saved == null) {
            return super.updateNetwork(update);
        }
        // Starting from a copy of every saved field means any field the update leaves null keeps
        // its saved value.
        WifiConfiguration merged = new WifiConfiguration(saved);
        merged.networkId = update.networkId;
        // Both priority and hiddenSSID are primitives with no unset value, so the update's value
        // always wins. For example, an update carrying hiddenSSID false clears a saved true.
        merged.priority = update.priority;
        merged.hiddenSSID = update.hiddenSSID;
        if (update.SSID != null) {
            merged.SSID = update.SSID;
        }
        if (update.BSSID != null) {
            merged.BSSID = update.BSSID;
        }
        if (update.preSharedKey != null) {
            merged.preSharedKey = update.preSharedKey;
        }
        // Each non-null key slot of the update replaces the same saved slot, and null slots keep
        // the saved key.
        for (int i = 0; i < update.wepKeys.length; i++) {
            if (update.wepKeys[i] != null) {
                merged.wepKeys[i] = update.wepKeys[i];
            }
        }
        // An empty BitSet counts as unset, so the saved set stays and an update cannot clear a set
        // to empty. A non-empty set is cloned, so the merged configuration shares no BitSet with
        // the update.
        if (update.allowedKeyManagement.cardinality() != 0) {
            merged.allowedKeyManagement = (java.util.BitSet) update.allowedKeyManagement.clone();
        }
        if (update.allowedProtocols.cardinality() != 0) {
            merged.allowedProtocols = (java.util.BitSet) update.allowedProtocols.clone();
        }
        if (update.allowedAuthAlgorithms.cardinality() != 0) {
            merged.allowedAuthAlgorithms = (java.util.BitSet) update.allowedAuthAlgorithms.clone();
        }
        if (update.allowedPairwiseCiphers.cardinality() != 0) {
            merged.allowedPairwiseCiphers = (java.util.BitSet) update.allowedPairwiseCiphers.clone();
        }
        if (update.allowedGroupCiphers.cardinality() != 0) {
            merged.allowedGroupCiphers = (java.util.BitSet) update.allowedGroupCiphers.clone();
        }
        return super.updateNetwork(merged);
    }
}
