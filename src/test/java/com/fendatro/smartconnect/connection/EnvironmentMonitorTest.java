/*
 * Sets LTE on the telephony shadow, serves a profile whose cellular interval is enabled, and
 * counts OMSpeedTestCompleteEvents as mobile connectivity broadcasts arrive. Each reportMobile
 * call moves the clock 33 s in three steps so the monitor's delayed work can run. The expected
 * sequence is one latency-only measurement for LTE, none for LTE again, then a second one once the
 * link drops and returns as UMTS. The speed-test subscriber is registered before activation so an
 * early measurement is not missed.
 */
package com.fendatro.smartconnect.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.latency.SpeedTestRunnerTest;
import com.norvalix.spotla.MainActivity;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ProvisioningServer;
import standin.StandIns;
import testing.Activation;
import testing.Wait;

/**
 * Cellular QoE: with a profile that tests cellular on bearer change, the SDK measures the
 * active cellular link (latency only) and caches the result per cellular network type for the
 * profile's cache hours: the same type connecting again is not measured again, a new type is.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentMonitorTest
{
    /**
     * Enables cellular testing by exact text replacement in the fixture's profile XML. If the
     * fixture text differs, replace changes nothing and the first wait times out. The cache and
     * percentage attribute values are passed as they stand.
     */
    private static String cellularQoeProfileXml()
    {
        return Activation.preferenceProfilesXml().replace( "<CellularInterval enabled=\"false\"/>",
                "<CellularInterval enabled=\"true\" performOnBearerChange=\"true\" type=\"latency\" cache=\"1\""
                        + " CellularLatencyPercentage=\"80\"/>" );
    }

    /** Reports a connected mobile link, then moves the paused clock past the monitor's 10 s bearer-change delay. */
    private static void reportMobile(Application app)
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE );
        // The shadow now answers getActiveNetworkInfo with a connected, available TYPE_MOBILE link
        // with subtype 0, before the broadcast goes out.
        shadowOf( cm ).setActiveNetworkInfo( ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED ) );
        app.sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
        // the clock moves on more than once, so a broadcast that reaches the monitor late is not missed
        for ( int i = 0; i < 3; i++ )
        {
            // One real second lets the broadcast reach its receiver before the clock jumps 11 s.
            // Three rounds give 33 s of clock time in all.
            Wait.until( 1000, () -> false );
            ShadowSystemClock.advanceBy( Duration.ofSeconds( 11 ) );
        }
    }

    @Test
    public void cellularResultIsCachedPerNetworkType() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService( Context.TELEPHONY_SERVICE );
        // The network type is set before StandIns and activation start, so LTE is the type in
        // effect from the first measurement.
        shadowOf( telephony ).setNetworkType( TelephonyManager.NETWORK_TYPE_LTE );
        try ( StandIns standIns = StandIns.start() )
        {
            final List<OMSpeedTestCompleteEvent> tests = new CopyOnWriteArrayList<>();
            ProvisioningServer.Profile profile = Activation.install( standIns );
            // Both profiles are placed on the provisioning server before the activity starts and
            // before activation. The connections profiler XML is reused from SpeedTestRunnerTest.
            profile.put( ProvisioningServer.Kind.Profile, "ConnectionsProfiler.xml", SpeedTestRunnerTest.connectionsProfilerXml() );
            profile.put( ProvisioningServer.Kind.Profile, "PreferenceProfiles.xml", cellularQoeProfileXml() );
            Robolectric.buildActivity( MainActivity.class ).setup();
            EventCenter.getInstance().subscribe( OMSpeedTestCompleteEvent.class, new EventReceiver<OMSpeedTestCompleteEvent>()
            {
                @Override
                public void onEvent( OMSpeedTestCompleteEvent event )
                {
                    tests.add( event );
                }
            } );
            Activation.activate( standIns );

            // the cellular link active at start-up is measured once
            reportMobile( app );
            assertTrue( "first cellular measurement", Wait.until( 30000, () -> tests.size() == 1 ) );
            // LATENCY_ONLY matches type="latency" in the profile, and status code 1 is what this
            // first result must carry.
            assertEquals( SmartConnectConfig.SpeedTestMode.LATENCY_ONLY, tests.get( 0 ).getTestMode() );
            assertEquals( 1, tests.get( 0 ).getStatusCode() );

            // LTE again, 10 s after connecting: the cached result serves (a new ping would take 10 s)
            reportMobile( app );
            // The test waits the full 12 s for a second event that must not come, then asserts the
            // count is still 1.
            Wait.until( 12000, () -> tests.size() > 1 );
            assertEquals( 1, tests.size() );

            // the link drops and comes back as another cellular type, which has no cached result
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE );
            // A null active network info plus a broadcast reports the link as gone, so the next
            // mobile report is a fresh bearer change.
            shadowOf( cm ).setActiveNetworkInfo( null );
            app.sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
            // Two seconds let the loss be handled before the network type changes.
            Wait.until( 2000, () -> false );
            shadowOf( telephony ).setNetworkType( TelephonyManager.NETWORK_TYPE_UMTS );
            reportMobile( app );
            assertTrue( "new type measured", Wait.until( 30000, () -> tests.size() == 2 ) );
        }
    }
}
