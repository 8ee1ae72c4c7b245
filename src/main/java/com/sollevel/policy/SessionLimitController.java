/*
 * Schedules a Wi-Fi session limit as two wake-up alarms: one at the session timeout and one a
 * warning interval earlier. Callers first store the timeout and warning settings as "H:M:S"
 * strings through the setters. startControl then cancels earlier alarms, builds two broadcast
 * PendingIntents and schedules both through setAlarm. cancelAlert stops them again. All state is
 * static, so every instance shares one configuration and one pair of alarms.
 */
package com.sollevel.policy;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.sollevel.device.Logger2;
import com.sollevel.network.NetworkService;

public class SessionLimitController {

	/**
	 * These fields are static; a setter called on any instance changes the value seen by all
	 * instances.
	 */
	private static String warningMessageId;
	private static String sessionTimeout;
	private static String warnBefore;
	private static boolean warnTimeout;
	private static String userValue;
	private static boolean sessionEnded;
	private static boolean sessionControlRunning;
	private static boolean timeoutEnabled;
	private static int alarmType;

	private static PendingIntent timeoutIntent;
	private static PendingIntent warnIntent;
	private static SessionNotification sessionNotification;

	private class SessionNotification {

		private int notificationId;
		private NotificationManager notificationManager;

		public NotificationManager getSessionNotification() {
			return notificationManager;
		}

		public int getSessionNotificationID() {
			return notificationId;

		}
	}

	/**
	 * Clears the running flag, then cancels whichever alarm intents exist. AlarmManager matches
	 * alarms by PendingIntent, so only the intents built in startControl cancel the scheduled
	 * alarms.
	 */
	public void cancelAlert(Context context) {
		Logger2.debug("OM.WIFISessionLimit", "scheduled alert canceled");
		setSessionControlRunning(false);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (warnIntent != null) {
			am.cancel(warnIntent);
		}
		if (timeoutIntent != null) {
			am.cancel(timeoutIntent);
		}

		if (sessionNotification != null) {
			NotificationManager notificationManager = getSessionLimitNotification();
			notificationManager.cancel(getSessionLimitNotificationID());
		}
	}

	/**
	 * Converts warnBefore from "H:M:S" to milliseconds and subtracts it from the timeout. For
	 * example, a timeout of 01:00:00 (3,600,000 ms) with warnBefore 00:05:00 (300,000 ms) gives
	 * 3,300,000 ms until the warning. A null or non-numeric value returns 0. A warnBefore longer
	 * than the timeout gives a negative result.
	 */
	public long getAlertTime() {
		if (getWarnbefore() == null) {
			return 0;
		}
		String[] timearray = getWarnbefore().split(":");
		try {
			// Needs at least three colon-separated fields. With fewer, indexing raises
			// ArrayIndexOutOfBoundsException, which the NumberFormatException handler does not
			// catch.
			long time = (long) (Integer.valueOf(timearray[0]).intValue() * 60 * 60 * 1000)
					+ Integer.valueOf(timearray[1]).intValue() * 60 * 1000
					+ Integer.valueOf(timearray[2]).intValue() * 1000;
			return getTimeoutTime() - time;

		} catch (NumberFormatException ne) {
			Logger2.info("OM.WIFISessionLimit", "not a valid number formate");
			return 0;
		}
	}

	public NotificationManager getSessionLimitNotification() {
		return sessionNotification.getSessionNotification();
	}

	public int getSessionLimitNotificationID() {
		return sessionNotification.getSessionNotificationID();
	}

	public String getSessionTimeout() {
		return sessionTimeout;
	}

	/**
	 * Parses sessionTimeout from "H:M:S" to milliseconds, so 00:30:15 gives 1,815,000. A null or
	 * non-numeric value returns 0, and startControl treats 0 as an invalid setting.
	 */
	public long getTimeoutTime() {
		if (getSessionTimeout() == null) {
			return 0;
		}
		String[] timearray = getSessionTimeout().split(":");

		try {
			long time = (long) (Integer.valueOf(timearray[0]).intValue() * 60 * 60 * 1000)
					+ Integer.valueOf(timearray[1]).intValue() * 60 * 1000 + Integer.valueOf(timearray[2]).intValue() * 1000;
			return time;
		} catch (NumberFormatException ne) {
			Logger2.info("OM.WIFISessionLimit", "not a valid number formate");
			return 0;
		}
	}

	public String getWarnbefore() {
		return warnBefore;
	}

	public boolean isSessionControlRunning() {
		return sessionControlRunning;
	}

	public boolean isSessionEnded() {
		return sessionEnded;
	}

	public boolean isTimeoutEnabled() {
		return timeoutEnabled;
	}

	/**
	 * Fires pendingIntent alertTime ms from now on the elapsed-realtime clock, which keeps
	 * counting during sleep, ignores wall-clock changes and wakes the device. Any alarm already
	 * set with the same intent is cancelled first.
	 */
	public void setAlarm(Context context, long alertTime, PendingIntent pendingIntent) {
		Logger2.info("OM.WIFISessionLimit", "WIFISEssionController setting an alarm and alarm type");

		AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mAlarmManager.cancel(pendingIntent);
		// From API 23 on, the exact idle-allowed variant lets the alarm fire during Doze. Older
		// versions use plain set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
					+ alertTime, pendingIntent);

		} else {
			mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alertTime,
					pendingIntent);
		}
	}

	public void setAlarmType(int alarmType) {
		this.alarmType = alarmType;
	}

	public void setSessionControlRunning(boolean sessionControlRunning) {
		this.sessionControlRunning = sessionControlRunning;
	}

	public void setSessionEnded(boolean sessionEnded) {
		this.sessionEnded = sessionEnded;
	}

	public void setSessionTimeout(String sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public void setTimeoutEnabled(boolean timeoutEnabled) {
		this.timeoutEnabled = timeoutEnabled;
	}

	public void setUserValue(String userValue) {
		this.userValue = userValue;
	}

	public void setWarnbefore(String warnbefore) {
		this.warnBefore = warnbefore;
	}

	public void setWarningMessageId(String warningMessageId) {
		this.warningMessageId = warningMessageId;
	}

	public void setWarntimeout(boolean warntimeout) {
		this.warnTimeout = warntimeout;
	}

	/**
	 * Steps run in a fixed order: old alarms are cancelled before new intents are built, and the
	 * running flag is set only after both alarms are scheduled. The active network's SSID is read
	 * only for logging.
	 */
	public void startControl(Context context) {
		String activeNetSSID = NetworkService.getInstance(context).getActiveNetwork().getSSID();
		Logger2.debug("OM.WIFISessionLimit", "session controlled network is" + activeNetSSID);
		Logger2.info("OM.WIFISessionLimit", "Wifi session started");
		cancelAlert(context);
		setUserValue("disconnect");
		setAlarmType(1);

		Intent intent = new Intent();
		intent.setAction("com.iPass.OpenMobile.util.Warning");
		// Both intents carry the same action. Request codes 2 and 1 keep them as separate
		// PendingIntents, so scheduling one alarm does not replace the other.
		timeoutIntent = PendingIntent.getBroadcast(context, 2, intent, 0);
		warnIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
		// If either time is 0, the method returns with control not running, even though the
		// earlier alarms were already cancelled.
		if (getTimeoutTime() == 0 || getAlertTime() == 0) // invalid time
		{
			return;
		}
		Logger2.info("OM.WIFISessionLimit", "session time out time is " + getTimeoutTime() + "session alert time is "
				+ getAlertTime());
		// The timeout fires getTimeoutTime() ms from now; the warning fires warnBefore earlier, at
		// getAlertTime() ms.
		setAlarm(context, getTimeoutTime(), timeoutIntent);
		setAlarm(context, getAlertTime(), warnIntent);

		setSessionControlRunning(true);

	}
}
