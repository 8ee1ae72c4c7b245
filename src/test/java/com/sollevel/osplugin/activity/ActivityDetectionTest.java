/*
 * Feeds activity recognition results to the engine. For each DeviceMovingEvent it records the
 * moving flag that ActivityDetectionUtil holds at that moment. recognise() delivers a result
 * through the recognition API, then does the OS's part: it finds the started
 * ActivityDetectionService intent and runs onHandleIntent on the test thread. Four results in
 * order check the thresholds: in a vehicle at 80% moves, walking at 90% does not, running second
 * at 45% moves, and running first at 49% does not.
 */
package com.sollevel.osplugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.norvalix.spotla.MainActivity;
import com.sollevel.device.ActivityDetectionUtil;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.DeviceMovingEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import testing.Activation;
import testing.Wait;

/**
 * Activity detection: after activation the engine listens for activity updates; once
 * detection is started, each recognition result reaches ActivityDetectionService (the manifest
 * service its PendingIntent names) and becomes
 * a DeviceMovingEvent by the moving rules (flag 1: running,
 * cycling or driving at 50% confidence, or as second most probable activity at 40%).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDetectionTest
{
    /**
     * Activity type values, the same as DetectedActivity's constants.
     */
    private static final int IN_VEHICLE = 0;
    private static final int STILL = 3;
    private static final int WALKING = 7;
    private static final int RUNNING = 8;

    private static ActivityRecognitionResult result(DetectedActivity... activities)
    {
        // The activities are passed in the given order. The result is stamped with the current
        // wall-clock time and an elapsed-realtime value one millisecond ahead.
        return new ActivityRecognitionResult( Arrays.asList( activities ), System.currentTimeMillis(),
                SystemClock.elapsedRealtime() + 1 );
    }

    /** The recogniser sends the result; the OS starts the service its PendingIntent names. */
    private static void recognise(ActivityRecognitionResult result)
    {
        Application app = RuntimeEnvironment.getApplication();
        // deliverResult returns a count above 0 only once someone has asked for activity updates.
        // The wait therefore also proves the engine registered before the result is sent.
        assertTrue( "activity updates requested",
                Wait.until( 5000, () -> ActivityRecognition.ActivityRecognitionApi.deliverResult( result ) > 0 ) );
        Intent intent;
        // Started-service intents are taken off the queue one by one. Unrelated ones are skipped
        // and lost, and running out of intents without finding the service fails the test.
        while ( (intent = shadowOf( app ).getNextStartedService()) != null )
        {
            if ( intent.getComponent() != null && ActivityDetection.ActivityDetectionService.class.getName()
                    .equals( intent.getComponent().getClassName() ) )
            {
                ActivityDetection.ActivityDetectionService service = Robolectric.buildService(
                        ActivityDetection.ActivityDetectionService.class, intent ).create().get();
                // Called directly, so the result is handled on the test thread before recognise
                // returns.
                service.onHandleIntent( intent );
                return;
            }
        }
        throw new AssertionError( "ActivityDetectionService not started" );
    }

    @Test
    public void recognisedActivitiesSetTheMovingFlag() throws Exception
    {
        try ( StandIns standIns = StandIns.start() )
        {
            Robolectric.buildActivity( MainActivity.class ).setup();
            Activation.activate( standIns );

            // A copy-on-write list, because the subscriber adds to it while the test polls its
            // size.
            final List<Boolean> moving = new CopyOnWriteArrayList<>();
            EventCenter.getInstance().subscribe( DeviceMovingEvent.class, new EventReceiver<DeviceMovingEvent>()
            {
                @Override
                public void onEvent( DeviceMovingEvent event )
                {
                    // The event itself is not inspected; what is recorded is the flag
                    // ActivityDetectionUtil holds when the event arrives.
                    moving.add( ActivityDetectionUtil.isMoving() );
                }
            } );

            // auto-connect selection starts the detection when directory networks are in range
            ActivityDetectionUtil.startDetection( RuntimeEnvironment.getApplication() );
            // An 80% vehicle result is above the 50% threshold, so the first event must carry
            // moving = true.
            recognise( result( new DetectedActivity( IN_VEHICLE, 80 ), new DetectedActivity( STILL, 20 ) ) );
            assertTrue( Wait.until( 5000, () -> moving.size() == 1 ) );
            assertTrue( moving.get( 0 ) );
            assertTrue( ActivityDetectionUtil.isMoving() );

            // walking is too slow for flag 1, whatever its confidence
            recognise( result( new DetectedActivity( WALKING, 90 ), new DetectedActivity( STILL, 10 ) ) );
            assertTrue( Wait.until( 5000, () -> moving.size() == 2 ) );
            assertFalse( moving.get( 1 ) );

            // a still device whose second most probable activity is running at 45%
            recognise( result( new DetectedActivity( STILL, 55 ), new DetectedActivity( RUNNING, 45 ) ) );
            assertTrue( Wait.until( 5000, () -> moving.size() == 3 ) );
            assertTrue( moving.get( 2 ) );

            // running below 50% as the most probable activity is not enough
            recognise( result( new DetectedActivity( RUNNING, 49 ), new DetectedActivity( STILL, 30 ) ) );
            assertTrue( Wait.until( 5000, () -> moving.size() == 4 ) );
            // A 49% running result is one point below 50%, and running is not second here, so
            // neither rule applies.
            assertEquals( false, moving.get( 3 ) );
        }
    }
}
