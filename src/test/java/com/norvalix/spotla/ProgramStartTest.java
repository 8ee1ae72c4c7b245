/*
 * Checks that starting MainActivity brings up the engine. Afterwards SolleVel has an application
 * context, and the shared EventCenter delivers a broadcast OMScreenEvent to a subscriber once the
 * main looper has run.
 */
package com.norvalix.spotla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ProgramStartTest
{
    @Test
    public void startBringsTheEngineUp() throws Exception
    {
        try ( StandIns standIns = StandIns.start() )
        {
            Robolectric.buildActivity( MainActivity.class ).setup();
            assertTrue( SolleVel.getApplicationContext() != null );

            final List<Boolean> received = new ArrayList<>();
            // The subscriber records the screen-on flag of every event it gets, so the count below
            // also catches duplicate deliveries.
            EventCenter.getInstance().subscribe( OMScreenEvent.class, new EventReceiver<OMScreenEvent>()
            {
                @Override
                public void onEvent( OMScreenEvent event )
                {
                    received.add( event.isScreenOn() );
                }
            } );
            EventCenter.getInstance().broadcast( new OMScreenEvent( true ) );
            // Delivery goes through the main looper; without idling it, the list would still be
            // empty when checked.
            shadowOf( Looper.getMainLooper() ).idle();

            // Exactly one event must arrive, carrying the true flag it was broadcast with.
            assertEquals( 1, received.size() );
            assertTrue( received.get( 0 ) );
        }
    }
}
