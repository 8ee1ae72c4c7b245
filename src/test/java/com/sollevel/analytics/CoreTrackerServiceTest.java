/*
 * Checks that engine events become Google Analytics hits and that tracking follows the active
 * network. After activation, an OMActivationEvent with a false result must produce an activation
 * event hit labelled "failed". When a connectivity broadcast reports a connected mobile link, the
 * app opts out and a further event adds no hit. When a broadcast reports Wi-Fi, the app opts back
 * in and a successful activation event produces a hit labelled "activated".
 */
package com.sollevel.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.norvalix.spotla.MainActivity;
import com.sollevel.credentials.ActivationMethod;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMActivationEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

import standin.StandIns;
import testing.Activation;
import testing.Wait;

/** Analytics: the program's start brings CoreTrackerService up; engine events become hits. */
@RunWith(RobolectricTestRunner.class)
public class CoreTrackerServiceTest
{
    /**
     * A hit counts only if its event category (&ec), action (&ea) and label (&el) all match. The
     * label is compared in full, so "failed" and "activated" are told apart.
     */
    private static boolean hasActivationHit(GoogleAnalytics ga, String label)
    {
        for (Map<String, String> hit : ga.getHits())
        {
            if ("activation".equals(hit.get("&ec")) && "activation_result".equals(hit.get("&ea"))
                    && label.equals(hit.get("&el")))
                return true;
        }
        return false;
    }

    @Test
    public void activationIsTrackedAndACellularLinkOptsOut() throws Exception
    {
        try ( StandIns standIns = StandIns.start() )
        {
            Robolectric.buildActivity( MainActivity.class ).setup();
            Activation.activate( standIns );
            Context app = RuntimeEnvironment.getApplication();
            final GoogleAnalytics ga = GoogleAnalytics.getInstance( app );
            // an activation result as ProvisionManager broadcasts it becomes an event hit
            EventCenter.getInstance().broadcast( new OMActivationEvent( ActivationMethod.PIN_PROFILEID, false, false ) );
            assertTrue( Wait.until( 5000, () -> hasActivationHit( ga, "failed" ) ) );

            // The OS reports a connected cellular link: analytics opts out, and no hit is kept.
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE );
            // The shadow reports a connected mobile network, and the CONNECTIVITY_ACTION broadcast
            // is what makes the app read it again.
            shadowOf( cm ).setActiveNetworkInfo( ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED ) );
            app.sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
            assertTrue( Wait.until( 5000, ga::getAppOptOut ) );
            int hits = ga.getHits().size();
            EventCenter.getInstance().broadcast( new OMActivationEvent( ActivationMethod.PIN_PROFILEID, true, false ) );
            // The condition is never true, so this only waits the full second, giving a dropped
            // hit time to appear before the count is compared.
            Wait.until( 1000, () -> false );
            assertEquals( hits, ga.getHits().size() );

            // Back on Wi-Fi: tracking resumes.
            shadowOf( cm ).setActiveNetworkInfo( ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED ) );
            app.sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
            assertTrue( Wait.until( 5000, () -> !ga.getAppOptOut() ) );
            EventCenter.getInstance().broadcast( new OMActivationEvent( ActivationMethod.PIN_PROFILEID, true, false ) );
            assertTrue( Wait.until( 5000, () -> hasActivationHit( ga, "activated" ) ) );
        }
    }
}
