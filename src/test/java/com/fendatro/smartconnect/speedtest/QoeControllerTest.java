/*
 * Checks the QoE guard end to end. The profile gets the speed-test servers from
 * SpeedTestRunnerTest and a PreferenceProfiles.xml changed by qoeProfileXml. The test then stands
 * in for the connection state machine by broadcasting OMConnectionEvent CONNECTED for the GIS
 * directory network. A subscriber records every status and, for AUTO_DISCONNECT, the extras, where
 * the drop reason is matched as an Integer. The first phase waits for the speed-test drop; the
 * second reconnects and feeds low RSSI readings while moving Robolectric's paused clock until the
 * weak-signal drop appears.
 */
package com.fendatro.smartconnect.speedtest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.latency.SpeedTestRunnerTest;
import com.norvalix.spotla.MainActivity;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.network.NetworkService;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ProvisioningServer;
import standin.StandIns;
import testing.Activation;
import testing.Wait;

/**
 * QoE guard: when an auto-connected directory network reports CONNECTED, the SDK runs a mini
 * speed test against the profile's servers; a result below the profile's Wi-Fi QoE thresholds
 * drops the network (reason 21), and a signal below the disconnect RSSI threshold for the lag
 * time switches away (reason 23).
 */
@RunWith(RobolectricTestRunner.class)
public class QoeControllerTest
{
    /** The fixture profile with the Wi-Fi QoE check on (mini test) and unreachable speed thresholds. */
    private static String qoeProfileXml()
    {
        // Each search text must match the fixture exactly, or replace leaves it alone and the test
        // runs on the fixture's own thresholds. Download and upload speeds of 2000000000 are set
        // far above what the local link gives, so the mini test result falls short. The lag time
        // drops from 10 to 1 so the RSSI phase needs little clock movement.
        return Activation.preferenceProfilesXml()
                .replace( "<DownloadSpeed>100</DownloadSpeed><UploadSpeed>50</UploadSpeed>",
                        "<DownloadSpeed>2000000000</DownloadSpeed><UploadSpeed>2000000000</UploadSpeed>" )
                .replace( "<WiFiInterval enabled=\"false\"/>", "<WiFiInterval enabled=\"true\" type=\"mini\" frequency=\"3600\"/>" )
                .replace( "<DefaultRSSIDisconnectLagTime>10</DefaultRSSIDisconnectLagTime>",
                        "<DefaultRSSIDisconnectLagTime>1</DefaultRSSIDisconnectLagTime>" );
    }

    /**
     * Compares by equals against a boxed Integer, so extras of another type, such as the String
     * "21", never match.
     */
    private static boolean droppedWith(List<Object> reasons, int reason)
    {
        return reasons.contains( Integer.valueOf( reason ) );
    }

    @Test
    public void slowLinkAndWeakSignalDropTheNetwork() throws Exception
    {
        try ( StandIns standIns = StandIns.start() )
        {
            ProvisioningServer.Profile profile = Activation.install( standIns );
            profile.put( ProvisioningServer.Kind.Profile, "ConnectionsProfiler.xml", SpeedTestRunnerTest.connectionsProfilerXml() );
            profile.put( ProvisioningServer.Kind.Profile, "PreferenceProfiles.xml", qoeProfileXml() );
            Robolectric.buildActivity( MainActivity.class ).setup();
            Activation.activate( standIns );
            Context context = SolleVel.getApplicationContext();

            // Copy-on-write lists, because events arrive on SDK threads while Wait.until polls on
            // the test thread.
            final List<Object> autoDisconnects = new CopyOnWriteArrayList<>();
            final List<ConnectionEvent> statuses = new CopyOnWriteArrayList<>();
            EventCenter.getInstance().subscribe( OMConnectionEvent.class, new EventReceiver<OMConnectionEvent>()
            {
                @Override
                public void onEvent( OMConnectionEvent event )
                {
                    statuses.add( event.getStatus() );
                    if ( event.getStatus() == ConnectionEvent.AUTO_DISCONNECT )
                        autoDisconnects.add( event.getExtras() );
                }
            } );

            // the connection state machine reports the auto-connected directory network as connected
            WifiNetwork network = NetworkService.getInstance( context ).getNetwork( Activation.SSID_GIS, "Open" );
            // Fails early if the directory from activation lacks the GIS network with "Open".
            assertNotNull( network );
            // Broadcast directly instead of connecting, with AUTO_CONN as the trigger.
            EventCenter.getInstance().broadcast( new OMConnectionEvent( ConnectionEvent.CONNECTED, network,
                    ConnectionTrigger.AUTO_CONN, 0, null, "", null ) );
            // Allows 45 seconds for the mini test, limited to 3 s of download and 1 s of upload by
            // the profile, plus the decision that follows.
            assertTrue( "QoE failure dropped the network: " + autoDisconnects,
                    Wait.until( 45000, () -> droppedWith( autoDisconnects, 21 ) ) );

            // once the drop is done, connected again; the signal falls below the threshold and stays
            // there for the lag time (1 s on the paused clock)
            assertTrue( "drop finished", Wait.until( 10000, () -> statuses.contains( ConnectionEvent.DISCONNECTED ) ) );
            // A condition that is never true just lets one second pass so work from the drop
            // settles before the reconnect; the false result is ignored.
            Wait.until( 1000, () -> false );
            EventCenter.getInstance().broadcast( new OMConnectionEvent( ConnectionEvent.CONNECTED, network,
                    ConnectionTrigger.AUTO_CONN, 0, null, "", null ) );
            boolean switched = false;
            // Up to 20 rounds. Each round broadcasts -95, gives the SDK 500 ms to handle it, moves
            // the clock 2 s (past the 1 s lag), then waits up to 500 ms for reason 23. Repeating
            // the reading covers the case where the first one only starts the lag timer.
            for ( int i = 0; i < 20 && !switched; i++ )
            {
                EventCenter.getInstance().broadcast( new OMWiFiRssiEvent( -95 ) );
                Wait.until( 500, () -> false );
                // The paused clock never moves on its own, so the lag time passes only through
                // this call.
                ShadowSystemClock.advanceBy( Duration.ofSeconds( 2 ) );
                switched = Wait.until( 500, () -> droppedWith( autoDisconnects, 23 ) );
            }
            assertTrue( "weak signal switched away: " + autoDisconnects, switched );
        }
    }
}
