/*
 * Keeps a service running on a schedule by setting an alarm that starts it again. onCreate reads
 * the check interval and schedules the alarm once per created instance; intents sent by that alarm
 * carry a boolean extra, which onStartCommand only logs.
 */
package com.sollevel.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.sollevel.ResourceIds;
import com.sollevel.device.Logger2;

/**
 * Background service that schedules an alarm to start itself again.
 */
public class NotificationService extends Service {

	private static String logTag = "SMC." + "NotificationService";
    protected Context appContext;
    private int checkIntervalMs;
    /**
     * Static, so each scheduling replaces the pending intent and manager held from any earlier
     * instance.
     */
    private static PendingIntent alarmIntent;
    private static AlarmManager alarmManager;

    /**
     * Schedules an alarm that starts the NotificationService again.
     */
    private void scheduleServiceChecker() {
        alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(appContext, NotificationService.class);
        if (i != null) {
            i.putExtra("smc_alarm_service", true);
            alarmIntent = PendingIntent.getService(appContext, 0, i, PendingIntent.FLAG_ONE_SHOT);

            // From API 23 a single exact alarm fires one interval from now and may fire while the
            // device is idle; older versions get an inexact repeating alarm whose first trigger is
            // now.
            if(Build.VERSION.SDK_INT >= 23) {
                // the alarm may fire while the device is idle
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + checkIntervalMs, alarmIntent);
            }
            else {
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), checkIntervalMs, alarmIntent);
            }
            Logger2.i(logTag, new Object[]{"Alarm set for Service checker"});
        }
    }

	@Override
	public IBinder onBind(Intent i) {
		return null;
	}

	@Override
	public void onCreate() {
		Logger2.i(logTag, new Object[]{"onCreate"});
		super.onCreate();

		appContext = getApplicationContext();
        // The resource holds minutes, converted to milliseconds; a value of 15 gives 15*60*1000 =
        // 900000.
        checkIntervalMs = appContext.getResources().getInteger(ResourceIds.DimenIds.service_checker_interval) * 60 * 1000;

        scheduleServiceChecker();
	}

	@Override
	public void onDestroy() {
		Logger2.i(logTag, new Object[]{"onDestroy"});
        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// The return value of the base class is passed through unchanged; the start source is only
		// logged.
		int out = super.onStartCommand(i, flags, startId);

        if (i != null) {
            if (i.getBooleanExtra("smc_alarm_service", false)) {
                Logger2.i(logTag, new Object[]{"NotificationService started from alarm service."});
            }
            else {
                Logger2.i(logTag, new Object[]{"NotificationService NOT from alarm service."});
            }
        }
        else {
            Logger2.i(logTag, new Object[]{"NotificationService::onStartCommand - intent is null."});
        }
		return out;
	}
}
