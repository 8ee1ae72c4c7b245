/*
 * Starts an activated program whose profile carries three policies. The global CM policy adds an
 * auto-redirect rule for the open SSID. The partner policy adds a roaming alert for GIS. The CM
 * policy sets a one-hour session limit with a warning five minutes before. One static list
 * collects every OMConnectionProgressEvent; start() subscribes while the list is empty and clears
 * it, so each test reads only its own events. Tests that bring a link up end with dropLink in
 * finally, which waits for the disconnect report and an idle state.
 */
package com.sollevel.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.WifiHost.ap;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.WiFiController;
import com.sollevel.config.CMPolicyParser;
import com.sollevel.activation.ProvisionManager;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ProvisioningServer;
import standin.ProvisioningServer.Kind;
import standin.StandIns;
import testing.Activation;
import testing.Wait;
import testing.WifiHost;

/**
 * Policies (CMPolicyManager, loaded at activation): the profile's GlobalCMPolicy makes the
 * internet check of the network it names follow the gateway's redirect, the partner policy's
 * roaming alert, which the SDK does not show, lets the login on a roaming network go ahead, and the
 * CM policy's session limit arms the warning and then the timeout alarm when a GIS session starts and
 * cancels them when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class PoliciesTest {

    /**
     * The action of the intents behind the session limit alarms. sessionAlarms keeps only alarms
     * with this action.
     */
    private static final String WARNING = "com.iPass.OpenMobile.util.Warning";

    private static final List<OMConnectionProgressEvent> progress = new CopyOnWriteArrayList<>();

    private static StandIns start() throws Exception {
        StandIns standIns = WifiHost.startActivated(profile -> {
            // The global policy is the activation one with an AutoRedirectPolicy inserted just
            // before its closing tag, so the new element lands inside CMPolicy.
            profile.put(Kind.Policy, Activation.CM_POLICY_FILE, Activation.globalCmPolicyXml().replace("</CMPolicy>",
                    "<AutoRedirectPolicy><AutoRedirect ssid=\"" + Activation.SSID_OPEN
                            + "\" type=\"am-i-on\" enabled=\"yes\"/></AutoRedirectPolicy></CMPolicy>"));
            // The partner policy's only rule is a GIS roaming alert. No handler for it is
            // registered, which is the case the roaming test checks.
            profile.put(Kind.Profile, "PartnerCMPolicy.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<CMPolicy><CannedPolicy><RoamingAlert>"
                    + "<AuthMethod Name=\"GIS\" NotificationID=\"Fixture roaming\"/>"
                    + "</RoamingAlert></CannedPolicy></CMPolicy>");
            // SessionTimeout 1:00:00 and WarnBefore 0:05:00 put the warning at 55 minutes and the
            // timeout 5 minutes after it, as the session test checks.
            profile.put(Kind.Profile, "CMPolicy.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<CMPolicy><Policy><Event>Connect</Event><ActionList>"
                    + "<Method Name=\"WarnDisconnectSessionTimeout\">"
                    + "<Parameter Name=\"SessionTimeout\">1:00:00</Parameter>"
                    + "<Parameter Name=\"WarnBefore\">0:05:00</Parameter>"
                    + "<Parameter Name=\"UserMessage\">SessionWarning</Parameter>"
                    + "</Method></ActionList></Policy></CMPolicy>");
        });
        if (progress.isEmpty()) {
            EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new EventReceiver<OMConnectionProgressEvent>() {
                @Override
                public void onEvent(OMConnectionProgressEvent event) {
                    progress.add(event);
                }
            });
        }
        // Cleared after subscribing, so events from earlier tests or from this start-up do not
        // count.
        progress.clear();
        return standIns;
    }

    /**
     * True if any recorded event has this status for a Wi-Fi network with this SSID. Events whose
     * network is not a WifiNetwork are skipped.
     */
    private static boolean reported(String ssid, ConnectionEvent status) {
        for (OMConnectionProgressEvent event : progress) {
            if (event.getStatus() == status && event.getNetwork() instanceof WifiNetwork
                    && ssid.equals(((WifiNetwork) event.getNetwork()).getSSID())) {
                return true;
            }
        }
        return false;
    }

    private static boolean idle() {
        String state = ConnectionManager.getInstance(WifiHost.app()).getCurrentState().getName();
        // The engine's state is compared by its name; either of these two names counts as idle.
        return state.equals("IdleState") || state.equals("MdsConnectedState");
    }

    /** The OS drops the link; the engine reports the loss and goes back to idle. */
    private static void dropLink(String ssid) {
        // The link is dissociated first and then reported DISCONNECTED. The wait needs both the
        // loss report and an idle state, so the next test starts from idle.
        WifiHost.dissociate();
        WifiHost.link(NetworkInfo.DetailedState.DISCONNECTED, null);
        assertTrue(Wait.until(8000, () -> reported(ssid, ConnectionEvent.DISCONNECTED) && idle()));
    }

    @Test
    public void globalCmPolicyMakesTheInternetCheckFollowTheGatewayRedirect() throws Exception {
        StandIns standIns = start();
        // The internet check is pointed at the portal as the gateway, so the open network answers
        // with the portal's redirect.
        standIns.amIOn.setGateway(standIns.portal);
        // Baseline count, since earlier tests may already have requested the welcome page.
        int welcomes = standIns.portal.getRequestCount("/gis/welcome");

        try {
            WifiHost.connectLink(Activation.SSID_OPEN, "02:00:00:00:61:01", -50, 11);
            WifiHost.wifiNetworkAvailable();
            assertTrue(Wait.until(10000, () -> standIns.portal.getRequestCount("/gis/welcome") > welcomes));
            // Checked right after the welcome request is seen: following the redirect must not
            // have ended in a CONNECTED report for the open network.
            assertFalse(reported(Activation.SSID_OPEN, ConnectionEvent.CONNECTED));
        } finally {
            standIns.amIOn.setGateway(null);
            dropLink(Activation.SSID_OPEN);
        }
    }

    @Test
    public void roamingNetworkLogsInWhenTheSdkShowsNoRoamingAlert() throws Exception {
        StandIns standIns = start();
        standIns.amIOn.setGateway(standIns.portal);
        // The account lets the portal login succeed once the engine goes ahead.
        standIns.portal.addAccount(Activation.USER + "@" + Activation.DOMAIN, Activation.PASSWORD);
        int logins = standIns.portal.getRequestCount("/gis/login");
        final List<OMPreLoginEvent> preLogins = new CopyOnWriteArrayList<>();
        EventReceiver<OMPreLoginEvent> alerts = new EventReceiver<OMPreLoginEvent>() {
            @Override
            public void onEvent(OMPreLoginEvent event) {
                preLogins.add(event);
            }
        };
        EventCenter.getInstance().subscribe(OMPreLoginEvent.class, alerts);
        WiFiController sdk = SolleVel.getConnectionManager();
        String bssid = "02:00:00:00:62:01";
        standIns.kronos.addNetwork(Activation.SSID_GIS, "GIS", 90, false);
        WifiHost.scan(ap(Activation.SSID_GIS, bssid, "[ESS]", -50, 2412));
        // Waits until the network is listed with its directory record, because connect is given
        // that listed network.
        assertTrue(Wait.until(8000, () -> identified(sdk, Activation.SSID_GIS)));
        assertTrue(sdk.connect(listed(sdk, Activation.SSID_GIS)));
        // connect writes a saved configuration. Its networkId is what the link below uses to come
        // up.
        assertTrue(Wait.until(5000, () -> WifiHost.savedConfiguration(Activation.SSID_GIS) != null));

        try {
            WifiHost.connectLink(Activation.SSID_GIS, bssid, -50, WifiHost.savedConfiguration(Activation.SSID_GIS).networkId);
            WifiHost.wifiNetworkAvailable();
            // The OMPreLoginEvent is the roaming alert. The test only records it and never answers
            // it, yet the login must still go ahead.
            assertTrue(Wait.until(15000, () -> !preLogins.isEmpty()));
            assertEquals(Activation.SSID_GIS, preLogins.get(0).getWifiNetwork().getSSID());
            assertTrue(Wait.until(15000, () -> reported(Activation.SSID_GIS, ConnectionEvent.CONNECTED)));
            assertTrue(standIns.portal.isOnline());
            // Exactly one more login request: the roaming alert did not stop the login or cause it
            // to repeat.
            assertEquals(logins + 1, standIns.portal.getRequestCount("/gis/login"));
        } finally {
            // Cleanup runs in this order: stop listening, restore the gateway, end portal
            // sessions, then wait for the link loss and idle.
            EventCenter.getInstance().unsubscribe(alerts);
            standIns.amIOn.setGateway(null);
            standIns.portal.endSessions();
            dropLink(Activation.SSID_GIS);
        }
    }

    @Test
    public void sessionLimitArmsWarningThenTimeoutAndEndsWithTheSession() throws Exception {
        // Only the GIS SSID gets a directory record; the scan below must identify it before the
        // connection starts.
        start().kronos.addNetwork(Activation.SSID_GIS, "GIS", 90, false);
        Context app = WifiHost.app();
        final List<Intent> sessionEvents = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sessionEvents.add(intent);
            }
        }, new IntentFilter("com.iPass.OpenMobile.intent.Session"));
        String bssid = "02:00:00:00:63:01";
        WifiHost.scan(ap(Activation.SSID_GIS, bssid, "[ESS]", -50, 2412));
        WiFiController sdk = SolleVel.getConnectionManager();
        assertTrue(Wait.until(8000, () -> identified(sdk, Activation.SSID_GIS)));

        // No session alarms exist before connecting, so the two found later come from this
        // session.
        assertTrue(sessionAlarms().isEmpty());
        // start is read before connecting, so the warning is measured from a bit before the
        // session began. Hence the check uses a 55-to-56-minute window rather than an exact value.
        long start = SystemClock.elapsedRealtime();
        try {
            WifiHost.connectLink(Activation.SSID_GIS, bssid, -50, 12);
            WifiHost.wifiNetworkAvailable();
            assertTrue(Wait.until(10000, () -> reported(Activation.SSID_GIS, ConnectionEvent.CONNECTED)));
            assertTrue(Wait.until(3000, () -> sessionAlarms().size() == 2));
            List<ShadowAlarmManager.ScheduledAlarm> alarms = sessionAlarms();
            // The alarms are sorted earliest first, so index 0 is the warning and index 1 the
            // timeout. Example: if the session starts 200 ms after start, the warning is at
            // 3,300,200 ms and the timeout at 3,600,200 ms, which are 300,000 ms apart.
            long warning = alarms.get(0).getTriggerAtMs() - start;
            long timeout = alarms.get(1).getTriggerAtMs() - start;
            assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.get(0).getType());
            assertTrue("warning after 55 min: " + warning, warning >= 55 * 60000L && warning < 56 * 60000L);
            assertEquals(5 * 60000L, timeout - warning);
        } finally {
            dropLink(Activation.SSID_GIS);
        }
        // After the link drops, a session broadcast reports "disconnect" and both alarms are gone.
        assertTrue(Wait.until(3000, () -> !sessionEvents.isEmpty()));
        assertEquals("disconnect", sessionEvents.get(0).getStringExtra("com.iPass.OpenMobile.SESSION_LIMIT_EVENT"));
        assertTrue(sessionAlarms().isEmpty());
    }

    @Test
    public void sessionLimitOfAPolicyAfterANetworkPolicyIsRead() throws Exception {
        start();
        // The controller is taken and its timeout cleared before parsing. Reading "1:00:00"
        // afterwards therefore shows the parser set it on this same controller from the second
        // policy, even though a network-specific policy comes first.
        SessionLimitController limit = CMPolicyManager.getInstance().getWIFISessionLimit();
        limit.setSessionTimeout("");
        new CMPolicyParser().readXML(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<CMPolicy><Policy><Event>Connect</Event><Criteria><Condition Operator=\"InList\">"
                + "<Network.Name>" + Activation.SSID_GIS + "</Network.Name></Condition></Criteria>"
                + "<ActionList><Method Name=\"SortToTop\"/></ActionList></Policy>"
                + "<Policy><Event>Connect</Event><ActionList>"
                + "<Method Name=\"WarnDisconnectSessionTimeout\">"
                + "<Parameter Name=\"SessionTimeout\">1:00:00</Parameter>"
                + "<Parameter Name=\"WarnBefore\">0:05:00</Parameter>"
                + "<Parameter Name=\"UserMessage\">SessionWarning</Parameter>"
                + "</Method></ActionList></Policy></CMPolicy>").getBytes("UTF-8")));
        assertEquals("1:00:00", limit.getSessionTimeout());
    }

    @Test
    public void profileUpdateReplacesTheSslErrorRules() throws Exception {
        ProvisioningServer.Profile profile = start().provisioning.getProfile(Activation.PROFILE_ID);
        String policy = new String(profile.policyFiles.get(Activation.CM_POLICY_FILE), StandardCharsets.UTF_8);
        // %s becomes yes or no. Replacing the closing tag with this rule puts the SslErrorPolicy
        // inside CMPolicy.
        String rule = "<SslErrorPolicy><SslError ssid=\"Fixture-Ssl\" error=\"untrusted\" ignore=\"%s\"/>"
                + "</SslErrorPolicy></CMPolicy>";
        CMPolicyManager policies = CMPolicyManager.getInstance();
        WifiHost.connectLink(Activation.SSID_OPEN, "02:00:00:00:64:01", -50, 13);
        WifiHost.wifiNetworkAvailable();

        try {
            // The open network must be connected first; the two updates below run over that
            // connection.
            assertTrue(Wait.until(10000, () -> reported(Activation.SSID_OPEN, ConnectionEvent.CONNECTED)));
            profile.put(Kind.Policy, Activation.CM_POLICY_FILE, policy.replace("</CMPolicy>", String.format(rule, "yes")));
            update(profile);
            // Each update is waited on for up to 20 s, until isIgnoreSslError reports the value
            // the new rule sets.
            assertTrue(Wait.until(20000, () -> policies.isIgnoreSslError("Fixture-Ssl", SslErrorPolicy.SslErrorType.UNTRUSTED)));

            profile.put(Kind.Policy, Activation.CM_POLICY_FILE, policy.replace("</CMPolicy>", String.format(rule, "no")));
            update(profile);
            // The second update flips ignore to no. The check passes only if the new rule replaces
            // the old one rather than being added beside it.
            assertTrue(Wait.until(20000, () -> !policies.isIgnoreSslError("Fixture-Ssl", SslErrorPolicy.SslErrorType.UNTRUSTED)));
        } finally {
            dropLink(Activation.SSID_OPEN);
        }
    }

    /** Raises the profile's version and runs the engine's update check until it completes. */
    private static void update(ProvisioningServer.Profile profile) {
        // Only a PROVISION_COMPLETED event that is not from start-up counts, so a start-up
        // completion is not taken for this update.
        final List<OMProvisionEvent> completed = new CopyOnWriteArrayList<>();
        EventReceiver<OMProvisionEvent> done = new EventReceiver<OMProvisionEvent>() {
            @Override
            public void onEvent(OMProvisionEvent event) {
                if (event.getOperationState() == ProvisionManager.ProvisionState.PROVISION_COMPLETED && !event.isStartUp()) {
                    completed.add(event);
                }
            }
        };
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, done);
        // The version is raised first, so the update check finds a newer profile to fetch.
        Activation.setVersion(profile, profile.version + 1);
        try {
            ProvisionManager.getInstance(WifiHost.app()).doUpdate();
            assertTrue(Wait.until(20000, () -> !completed.isEmpty()));
        } finally {
            // Unsubscribed in finally, so later completions do not reach this list even when the
            // wait fails.
            EventCenter.getInstance().unsubscribe(done);
        }
    }

    /** The session limit alarms now set, earliest first. */
    private static List<ShadowAlarmManager.ScheduledAlarm> sessionAlarms() {
        AlarmManager am = (AlarmManager) WifiHost.app().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Alarms without a PendingIntent, or whose saved intent has another action, are
            // ignored.
            if (alarm.operation != null && WARNING.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.add(alarm);
            }
        }
        // Sorted by trigger time, so the warning comes before the timeout.
        alarms.sort(Comparator.comparingLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs));
        return alarms;
    }

    /** The scanned network is listed with its directory record (known to the ranking server). */
    private static boolean identified(WiFiController sdk, String ssid) {
        // The SDK's WifiNetwork is named in full, because this file imports the engine's class of
        // the same name.
        com.fendatro.smartconnect.connection.WifiNetwork network = listed(sdk, ssid);
        return network != null && network.isIpassNetwork();
    }

    /**
     * Returns the first SDK-listed network with that SSID, or null if none is listed.
     */
    private static com.fendatro.smartconnect.connection.WifiNetwork listed(WiFiController sdk, String ssid) {
        for (com.fendatro.smartconnect.connection.WifiNetwork n : sdk.getNetworks().getNetworkList()) {
            if (n.getSsid().equals(ssid)) {
                return n;
            }
        }
        return null;
    }
}
