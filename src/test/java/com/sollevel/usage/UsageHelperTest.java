/*
 * Drives the app through one Wi-Fi session under Robolectric and checks the usage DB. The app is
 * launched and activated against the StandIns servers, and the shadow traffic counters are set to
 * a baseline while Wi-Fi is reported as the active network. The counters are then raised, and
 * screen-on and shutdown broadcasts make the engine sample and store them. The stored Wi-Fi row
 * must hold exactly the growth since the baseline, and the "MDS" row must exist but stay empty.
 */
package com.sollevel.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norvalix.spotla.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import standin.StandIns;
import testing.Activation;
import testing.Wait;

/**
 * Data usage: once the OS reports Wi-Fi, the engine's usage helper charges the traffic since
 * then to Wi-Fi and, on shutdown, writes it to the usage DB under today's date.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageHelperTest
{
    @Test
    public void wifiTrafficIsWrittenUnderTodaysDate() throws Exception
    {
        // close() runs on leaving this block even when an assertion fails, so the servers do not
        // outlive the test.
        try ( StandIns standIns = StandIns.start() )
        {
            Robolectric.buildActivity( MainActivity.class ).setup();
            Activation.activate( standIns );
            final Application app = RuntimeEnvironment.getApplication();

            // Baseline counters. With 3000 and 9000 set later, the expected Wi-Fi delta is 3000 -
            // 1000 = 2000 bytes sent and 9000 - 5000 = 4000 bytes received.
            ShadowTrafficStats.setTotalTxBytes( 1000 );
            ShadowTrafficStats.setTotalRxBytes( 5000 );
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE );
            shadowOf( cm ).setActiveNetworkInfo( ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED ) );
            // the first OS Wi-Fi event brings the usage helper up, the next one sets its Wi-Fi baseline
            app.sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
            // The condition never holds, so this call only gives the broadcast 1500 ms to be
            // handled before the next one is sent.
            Wait.until( 1500, () -> false );
            app.sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
            Wait.until( 1500, () -> false );

            ShadowTrafficStats.setTotalTxBytes( 3000 );
            ShadowTrafficStats.setTotalRxBytes( 9000 );
            // screen on polls the counters at once; shutdown writes the open bucket
            app.sendBroadcast( new Intent( Intent.ACTION_SCREEN_ON ) );
            Wait.until( 1500, () -> false );
            app.sendBroadcast( new Intent( Intent.ACTION_SHUTDOWN ) );

            final String today = UsageTimeUtil.getCurrentDateString();
            final UsageHelper usage = UsageHelper.getInstance( app );
            // Polls for up to 5 s because the row written on shutdown may appear after the
            // broadcast call returns. A positive sent count shows the bucket has been written.
            assertTrue( Wait.until( 5000, () -> {
                LabeledDataUsage wifi = usage.getNetworkUsage( today, today, "WiFi" );
                return wifi != null && wifi.getBytesTx() > 0;
            } ) );
            LabeledDataUsage wifi = usage.getNetworkUsage( today, today, "WiFi" );
            assertEquals( 2000, wifi.getBytesTx() );
            assertEquals( 4000, wifi.getBytesRx() );
            // No mobile traffic was ever reported, so the "MDS" row is expected to exist with a
            // zero total.
            LabeledDataUsage mds = usage.getNetworkUsage( today, today, "MDS" );
            assertNotNull( mds );
            assertEquals( 0, mds.getTotalBytes() );
        }
    }
}
