/*
 * Checks that a POI update turns the next location fix into a geofence, whose entry and exit come
 * back as OMPoiGeofenceEvents. Location permissions and both providers are enabled before the
 * program starts, so the engine's location plug-in can ask for fixes. Each fix is then reported on
 * both providers. runGeofenceReceiver does the OS's part by running the GeofenceReceiver service
 * that the fence's PendingIntent started. Every transition needs one run of it before its event
 * can arrive.
 */
package com.sollevel.osplugin.location.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.norvalix.spotla.MainActivity;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import testing.Activation;
import testing.Wait;

/**
 * Geofences: after activation the engine's location plug-in watches POIs. A POI update for a
 * network places a 50 m geofence at the next fix; entering and leaving it come back through
 * GeofenceReceiver (the service the fence's PendingIntent starts) as OMPoiGeofenceEvents.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest
{
    /**
     * The first fix and the fence centre. The exit fix adds 0.01 degrees to the latitude.
     */
    private static final double LAT = 48.8566;
    private static final double LON = 2.3522;

    private static Location fix(String provider, double lat, double lon)
    {
        // A fix accurate to 10 m, with both its wall-clock time and its elapsed-realtime nanos set
        // to now.
        Location location = new Location( provider );
        location.setLatitude( lat );
        location.setLongitude( lon );
        location.setAccuracy( 10f );
        location.setTime( System.currentTimeMillis() );
        location.setElapsedRealtimeNanos( SystemClock.elapsedRealtimeNanos() );
        return location;
    }

    /** The same fix from both providers, whichever the engine asked. */
    private static void report(LocationManager locationManager, double lat, double lon)
    {
        // Each provider gets its own Location object, with the provider field matching the
        // provider it is reported on.
        shadowOf( locationManager ).simulateLocation( LocationManager.NETWORK_PROVIDER, fix( LocationManager.NETWORK_PROVIDER, lat, lon ) );
        shadowOf( locationManager ).simulateLocation( LocationManager.GPS_PROVIDER, fix( LocationManager.GPS_PROVIDER, lat, lon ) );
    }

    /** Runs the next GeofenceReceiver start the fence's PendingIntent made, as the OS would. */
    private static boolean runGeofenceReceiver(Application app)
    {
        // Intents for other components are taken off the queue and dropped. Returning false when
        // none are left lets Wait.until poll again until the service appears.
        Intent intent;
        while ( (intent = shadowOf( app ).getNextStartedService()) != null )
        {
            if ( intent.getComponent() != null
                    && GeofenceReceiver.class.getName().equals( intent.getComponent().getClassName() ) )
            {
                GeofenceReceiver service = Robolectric.buildService( GeofenceReceiver.class, intent ).create().get();
                // Called directly, so the transition is handled on the test thread and its event
                // is broadcast from there.
                service.onHandleIntent( intent );
                return true;
            }
        }
        return false;
    }

    @Test
    public void poiFenceReportsEntryAndExit() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        // Permissions and providers are set before StandIns start and activation, so the engine
        // finds location available from the start.
        shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION );
        LocationManager locationManager = (LocationManager) app.getSystemService( Context.LOCATION_SERVICE );
        shadowOf( locationManager ).setLocationEnabled( true );
        shadowOf( locationManager ).setProviderEnabled( LocationManager.GPS_PROVIDER, true );
        shadowOf( locationManager ).setProviderEnabled( LocationManager.NETWORK_PROVIDER, true );

        try ( StandIns standIns = StandIns.start() )
        {
            Robolectric.buildActivity( MainActivity.class ).setup();
            Activation.activate( standIns );

            final List<OMPoiGeofenceEvent> events = new CopyOnWriteArrayList<>();
            EventCenter.getInstance().subscribe( OMPoiGeofenceEvent.class, new EventReceiver<OMPoiGeofenceEvent>()
            {
                @Override
                public void onEvent( OMPoiGeofenceEvent event )
                {
                    events.add( event );
                }
            } );

            // the engine's connection manager reports a network worth a POI (as after a connect)
            Wait.until( 2000, () -> false );
            // Pauses of 2 s before and 1 s after this broadcast give the engine time to settle
            // after activation and to take in the POI before the first fix.
            EventCenter.getInstance().broadcast( new OMPoiUpdateEvent(
                    new WifiNetwork( "Cafe-POI", "00:11:22:33:44:55", "[ESS]", -50, 2412, "1" ) ) );
            Wait.until( 1000, () -> false );

            // the next fix places the fence; being inside it reports the entry at once
            report( locationManager, LAT, LON );
            // The receiver must be run before waiting for events, because the OMPoiGeofenceEvent
            // comes only from its onHandleIntent.
            assertTrue( "entry started GeofenceReceiver", Wait.until( 5000, () -> runGeofenceReceiver( app ) ) );
            assertTrue( Wait.until( 5000, () -> events.size() == 1 ) );
            assertEquals( GeofenceTransition.ENTRY, events.get( 0 ).getTransitionType() );
            // The entry event carries exactly the one POI the update announced.
            assertEquals( 1, events.get( 0 ).getPoiItems().size() );
            assertEquals( "Cafe-POI", events.get( 0 ).getPoiItems().get( 0 ).getSsid() );

            // about 1 km away: outside the 50 m fence
            report( locationManager, LAT + 0.01, LON );
            // 0.01 degrees of latitude is about 1.1 km (0.01 × 111 km), far outside the 50 m
            // fence. The next receiver start must therefore be an exit.
            assertTrue( "exit started GeofenceReceiver", Wait.until( 5000, () -> runGeofenceReceiver( app ) ) );
            assertTrue( Wait.until( 5000, () -> events.size() == 2 ) );
            assertEquals( GeofenceTransition.EXIT, events.get( 1 ).getTransitionType() );
            assertEquals( "Cafe-POI", events.get( 1 ).getPoiItems().get( 0 ).getSsid() );
        }
    }
}
