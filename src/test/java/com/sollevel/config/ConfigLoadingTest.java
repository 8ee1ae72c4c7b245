/*
 * Checks that an activation fills ConfigManager with the profile bundle's values, and that
 * NetworkListStore and BlacklistStore then answer lookups from the same bundle. The main activity
 * is set up first, then Activation.activate runs against the StandIns started for the test. Every
 * read goes through the singleton instances obtained from the Context that Activation returns. The
 * StandIns is closed when the try block ends.
 */
package com.sollevel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendatro.smartconnect.SolleVel;
import com.norvalix.spotla.MainActivity;
import com.sollevel.blacklist.BlacklistStore;
import com.sollevel.config.EngineConfigParser.AutoConnectMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import testing.Activation;

/**
 * After an activation the active configuration holds what every profile file says, and the
 * directory and blacklist databases answer from the bundle's files.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoadingTest {

    /**
     * One long test rather than several, so the activation is paid for once and every later check
     * reads the same loaded state.
     */
    @Test
    public void activatedProfileIsLoaded() throws Exception {
        // Try-with-resources closes the StandIns whether an assertion passes or throws.
        try (StandIns standIns = StandIns.start()) {
            // The activity is built and taken through setup before activation, so activation runs
            // in an app that has already started.
            Robolectric.buildActivity(MainActivity.class).setup();
            Activation.activate(standIns);
            Context context = Activation.context();
            ConfigManager config = ConfigManager.getInstance(context);

            // Profile.xml, ServiceInterface.xml, Engine.xml, Accounts.xml
            assertTrue(config.isValid() && config.isValidPlatform());
            assertEquals(Activation.COMPANY_ID, config.getCompanyID());
            // The profile version comes back as a String, so it is compared with "1" rather than
            // the number 1.
            assertEquals("1", config.getProfileVersion());
            assertEquals("http://127.0.0.1:18303/sqm/falsepositive", config.getSqmFalsePositiveUrl());
            assertEquals("http://127.0.0.1:18301/iseel/verify", config.getISEELVerificationURL());
            // Only the first entry of the AmIOn list is checked; the list must not be empty or
            // get(0) throws.
            assertEquals("http://127.0.0.1:18306/amion", config.getAmIOnList().get(0).getUrl());
            // The directory record is looked up by the directory id the activation used; a null
            // result would fail on the next line with an exception rather than an assertion.
            DirectoryRecord directory = config.getDirectoryRecord(Activation.DIRECTORY_ID);
            assertEquals(AutoConnectMode.DIR_AC_ENABLED, directory.getDirAutoConnect());
            assertEquals("%a%u@%d", directory.getAuthFormat());
            assertEquals(Activation.DOMAIN, config.getAccounts().getDomainList().get(0));
            // The result is checked only as a prefix, so parameters after policyid may follow. The
            // profile id and the directory id each carry the ".V1" suffix, and the id passed in,
            // C1, comes back as the id parameter.
            String update = config.getUpdateUrl("C1", null);
            assertTrue(update, update.startsWith("http://127.0.0.1:18301/profile/update?id=C1&profileid="
                    + Activation.PROFILE_ID + ".V1&test=false&phonebookid=" + Activation.DIRECTORY_ID + ".V1"
                    + "&policyid=GlobalCMPolicy.V1"));
            // PreferenceProfiles.xml
            assertEquals("1", SolleVel.getSMCPreferenceProfileManager().getActive().getID());

            // directory database: exact SSID, wildcard pattern, security mismatch, unknown SSID
            assertEquals("GIS", NetworkListStore.getInstance(context).getNetworkRecord(Activation.SSID_GIS, "Open")
                    .get(0).getAuthMethod());
            // This SSID is not itself a listed name; it is expected to reach the GIS record
            // through a pattern entry. Each lookup returns a list, and only its first record is
            // checked.
            assertEquals("GIS", NetworkListStore.getInstance(context).getNetworkRecord("Fixture-Cafe-7", "Open")
                    .get(0).getAuthMethod());
            assertEquals("DS", NetworkListStore.getInstance(context).getNetworkRecord(Activation.SSID_DS, "Open")
                    .get(0).getAuthMethod());
            // The same SSID gives an UNKNOWN record when asked with security "Open" but a
            // DIRECTORY record with "WPA2", so a match needs both the SSID and the security type
            // to agree.
            assertEquals(WifiNetworkRecord.NetworkSource.UNKNOWN, NetworkListStore.getInstance(context)
                    .getNetworkRecord(Activation.SSID_WPA2, "Open").get(0).getSource());
            assertEquals(WifiNetworkRecord.NetworkSource.DIRECTORY, NetworkListStore.getInstance(context)
                    .getNetworkRecord(Activation.SSID_WPA2, "WPA2").get(0).getSource());
            // An SSID that matches nothing still returns a non-empty list whose first record has
            // source UNKNOWN, rather than an empty list.
            assertEquals(WifiNetworkRecord.NetworkSource.UNKNOWN, NetworkListStore.getInstance(context)
                    .getNetworkRecord("Elsewhere", "Open").get(0).getSource());

            // blacklist database (GlobalCMPolicy.xml)
            assertTrue(BlacklistStore.getInstance(context).isManualLoginNetwork(Activation.SSID_MANUAL,
                    "00:11:22:33:44:55"));
            // Same BSSID as the previous check but a different SSID, and the answer flips, so the
            // manual-login check depends on the SSID.
            assertFalse(BlacklistStore.getInstance(context).isManualLoginNetwork(Activation.SSID_GIS,
                    "00:11:22:33:44:55"));
        }
    }
}
