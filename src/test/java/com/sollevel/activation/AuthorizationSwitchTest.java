/*
 * Checks that a Wi-Fi connection the client starts leads to user authorization and a profile
 * switch. The test copies the activated profile's files into a second profile (id 4300, version
 * 3). It sets the provisioning server to answer an authorization request for the user's NAI with a
 * switch to that profile. It then fakes a scan, a connect, a link-up and network availability
 * through WifiHost. It waits for the authorize request and for ConfigManager to report the new
 * profile id.
 */
package com.sollevel.activation;

import static org.junit.Assert.assertTrue;
import static testing.WifiHost.ap;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.WiFiController;
import com.fendatro.smartconnect.connection.WifiNetwork;
import com.sollevel.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ProvisioningServer;
import standin.ProvisioningServer.Kind;
import standin.StandIns;
import testing.Activation;
import testing.Wait;
import testing.WifiHost;

/**
 * User authorization: once a connection the client started is online, the profile server is
 * asked about the user; an answer to switch profiles provisions the named profile with its PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationSwitchTest {

    /**
     * Scans the SDK's network list in order and returns the first entry with the SSID, or null, so
     * it can serve as a polling condition.
     */
    private static WifiNetwork listed(WiFiController sdk, String ssid) {
        for (WifiNetwork n : sdk.getNetworks().getNetworkList()) {
            if (n.getSsid().equals(ssid)) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void authorizedUserIsSwitchedToTheProfileTheServerNames() throws Exception {
        StandIns standIns = WifiHost.startActivated();
        String nai = Activation.USER + "@" + Activation.DOMAIN;
        ProvisioningServer.Profile current = standIns.provisioning.getProfile(Activation.PROFILE_ID);
        ProvisioningServer.Profile other = standIns.provisioning.addProfile("4300", "1357");
        // The new profile starts as a full copy of the current bundle, and only its Profile.xml is
        // replaced with one carrying its own id and version 3.
        other.profileFiles.putAll(current.profileFiles);
        other.directoryFiles.putAll(current.directoryFiles);
        other.put(Kind.Profile, "Profile.xml", Activation.profileXml("4300", 3));
        other.version = 3;
        // From here on, the server answers an authorization request for this NAI by naming profile
        // 4300 and its PIN.
        standIns.provisioning.authorizeWithSwitch(nai, "4300", "1357");

        WiFiController sdk = SolleVel.getConnectionManager();
        String bssid = "02:00:00:00:51:01";
        // One open access point is reported through a scan, and the SDK must list it before it can
        // connect to it.
        WifiHost.scan(ap(Activation.SSID_OPEN, bssid, "[ESS]", -50, 2412));
        assertTrue(Wait.until(5000, () -> listed(sdk, Activation.SSID_OPEN) != null));
        assertTrue(sdk.connect(listed(sdk, Activation.SSID_OPEN)));
        // The saved configuration's networkId is needed by connectLink, so the test waits until
        // the connect has written it.
        assertTrue(Wait.until(5000, () -> WifiHost.savedConfiguration(Activation.SSID_OPEN) != null));
        WifiHost.connectLink(Activation.SSID_OPEN, bssid, -50,
                WifiHost.savedConfiguration(Activation.SSID_OPEN).networkId);
        // Reporting the network as available is what makes the client treat the link as online and
        // send the authorization request.
        WifiHost.wifiNetworkAvailable();

        // The request must name the current profile id and carry the user's NAI URL-encoded, with
        // '@' written as %40.
        assertTrue(Wait.until(30000, () -> standIns.provisioning.getRequests().stream()
                .anyMatch(r -> r.startsWith("GET /profile/authorize?profileid=" + Activation.PROFILE_ID)
                        && r.contains("username=alex%40hotspot.example"))));
        // The switch has been applied once ConfigManager reports the profile id the server named.
        assertTrue(Wait.until(30000, () -> "4300".equals(ConfigManager.getInstance(Activation.context())
                .getProfileID())));
    }
}
