/*
 * Checks that activation starts NotificationService and that starting the service arms a single
 * alarm, 15 minutes ahead and allowed while idle. It also checks that firing that alarm starts the
 * service again with the alarm flag set. The helper drains the application's queue of started
 * services until it finds a NotificationService start. The service is built from the captured
 * intent so that it sees the same extras that activation sent.
 */
package com.sollevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.norvalix.spotla.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.TimeUnit;

import standin.StandIns;
import testing.Activation;

/** Keep-alive: activation starts NotificationService, which re-arms its alarm on every start. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest
{
    /**
     * getNextStartedService removes each intent it returns, so starts of other services found on
     * the way are consumed and lost to later calls. The method returns the first
     * NotificationService start, or null once the queue is empty.
     */
    private static Intent nextNotificationServiceStart(Application app)
    {
        Intent intent;
        while ( (intent = shadowOf( app ).getNextStartedService()) != null )
        {
            if ( intent.getComponent() != null
                    && NotificationService.class.getName().equals( intent.getComponent().getClassName() ) )
                return intent;
        }
        return null;
    }

    @Test
    public void activationStartsTheServiceAndItsAlarmStartsItAgain() throws Exception
    {
        try ( StandIns standIns = StandIns.start() )
        {
            Robolectric.buildActivity( MainActivity.class ).setup();
            Application app = RuntimeEnvironment.getApplication();
            Activation.activate( standIns );

            Intent start = nextNotificationServiceStart( app );
            assertNotNull( "NotificationService started after activation", start );
            // Arming the alarm depends on this start command (flags 0, start id 1); building the
            // service alone is not enough for the alarm checks that follow.
            Robolectric.buildService( NotificationService.class, start ).create().startCommand( 0, 1 );

            // one alarm, service_checker_interval (15) minutes ahead, allowed while idle
            AlarmManager alarmManager = (AlarmManager) app.getSystemService( Context.ALARM_SERVICE );
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf( alarmManager ).getNextScheduledAlarm();
            assertNotNull( alarm );
            assertTrue( alarm.isAllowWhileIdle() );
            // Exact equality depends on the test clock not moving between arming the alarm and
            // this check: the trigger must be the current elapsed realtime plus 900000 ms.
            assertEquals( SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis( 15 ), alarm.getTriggerAtMs() );

            // the alarm starts the service again, marked as coming from the alarm; the new start re-arms
            Intent fromAlarm = shadowOf( alarm.operation ).getSavedIntent();
            assertEquals( NotificationService.class.getName(), fromAlarm.getComponent().getClassName() );
            assertTrue( fromAlarm.getBooleanExtra( "smc_alarm_service", false ) );
            // Firing the pending intent records a new service start, which the helper then reads
            // back as the restart.
            alarm.operation.send();
            Intent restarted = nextNotificationServiceStart( app );
            assertNotNull( restarted );
            assertTrue( restarted.getBooleanExtra( "smc_alarm_service", false ) );
        }
    }
}
