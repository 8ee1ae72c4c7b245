/*
 * Checks DozeUtil.isDozing against the PowerManager states Robolectric's shadow can set. It then
 * checks that DeferredJobService, when started as a job, returns at once and sends one local
 * broadcast. The shadow's flags are set and reset in sequence, so each assertion sees exactly one
 * combination.
 */
package com.sollevel.conn.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.device.DozeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testing.Wait;

/**
 * Doze deferral: while the device dozes (deep or light idle, unless the app is exempt from
 * battery optimisation) a blocked connection check is deferred to a job; DeferredJobService, the
 * JobService the scheduler then starts, hands the deferred work on with a local broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class DeferredJobServiceTest
{
    @Test
    public void dozeIsDetectedAndTheDeferredJobSignalsTheEngine()
    {
        Application app = RuntimeEnvironment.getApplication();
        PowerManager pm = (PowerManager) app.getSystemService( Context.POWER_SERVICE );

        // A fresh shadow reports neither deep nor light idle.
        assertFalse( DozeUtil.isDozing( app ) );
        shadowOf( pm ).setIsDeviceIdleMode( true );
        assertTrue( DozeUtil.isDozing( app ) );
        // An exemption from battery optimisation makes deep idle count as not dozing.
        shadowOf( pm ).setIgnoringBatteryOptimizations( app.getPackageName(), true );
        assertFalse( DozeUtil.isDozing( app ) );
        // The exemption and deep idle are both reset, so the next check tests light idle on its
        // own.
        shadowOf( pm ).setIgnoringBatteryOptimizations( app.getPackageName(), false );
        shadowOf( pm ).setIsDeviceIdleMode( false );
        shadowOf( pm ).setIsLightDeviceIdleMode( true );
        assertTrue( DozeUtil.isDozing( app ) );

        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                received.add( intent );
            }
        }, new IntentFilter( "smc.intent.action.DEFERREDJOB" ) );

        // create runs the service's onCreate before onStartJob is called directly.
        DeferredJobService service = Robolectric.buildService( DeferredJobService.class ).create().get();
        // Under the JobService contract, false means the work is done and jobFinished need not be
        // called; the null parameters are never read on this path.
        assertFalse( "job is finished once the broadcast is posted", service.onStartJob( null ) );
        // Delivery through LocalBroadcastManager can come after onStartJob returns, hence the
        // wait.
        assertTrue( Wait.until( 2000, () -> received.size() == 1 ) );
    }
}
