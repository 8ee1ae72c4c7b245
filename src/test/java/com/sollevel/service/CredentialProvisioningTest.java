/*
 * Sends credential-only provisioning queries to an activated client and checks the service's
 * answer for each. Five queries break a rule and must each get a non-zero code, leave the stored
 * user name as it was and leave the process alive. A query at the length limits with the rules'
 * domain is answered 0, its credentials are stored and the process is killed, which ShadowProcess
 * records.
 */
package com.sollevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.norvalix.spotla.MainActivity;
import com.sollevel.config.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import standin.StandIns;
import testing.Activation;
import testing.Wait;

/**
 * Credentials-only provisioning (URL without a profile id) on an activated client: the account
 * rules of Accounts.xml and the length limits decide; accepted credentials are stored and the
 * process restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialProvisioningTest {

    /**
     * Builds n copies of c by replacing each NUL of an n-char array. For example, repeat('u', 3)
     * gives "uuu", and n = 0 gives "".
     */
    private static String repeat(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void credentialsAreCheckedAgainstTheAccountRules() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Activation.activate(standIns);
            UserPreferences prefs = UserPreferences.getInstance(Activation.context());

            assertEquals(11, ProvisioningUrl.provision("username=sam&autologin=maybe"));
            // A 101-char user name and a 65-char password both get 23, while 100 and 64 chars are
            // accepted below.
            assertEquals(23, ProvisioningUrl.provision("username=" + repeat('u', 101)));
            assertEquals(23, ProvisioningUrl.provision("username=sam&password=" + repeat('p', 65)));
            // A domain other than the rules' domain gets 20, and the prefix "XY/" (%2F decoded)
            // gets 21.
            assertEquals(20, ProvisioningUrl.provision("username=sam&domain=other.example"));
            assertEquals(21, ProvisioningUrl.provision("username=sam&prefix=XY%2F"));
            // Rejected queries leave the activated user name in place and the process running.
            assertEquals(Activation.USER, prefs.getUserName());
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));

            assertEquals(0, ProvisioningUrl.provision("username=" + repeat('u', 100) + "&password=" + repeat('p', 64)
                    + "&domain=" + Activation.DOMAIN));
            assertEquals(repeat('u', 100), prefs.getUserName());
            assertEquals(repeat('p', 64), prefs.getPassword());
            // The kill comes after the result is returned, so it is polled for.
            assertTrue(Wait.until(5000, () -> ShadowProcess.wasKilled(Process.myPid())));
        }
    }
}
