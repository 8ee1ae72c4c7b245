/*
 * Reads connection times and login results stored as strings in a CompositeAccumulator, and maps
 * triggers and activity types to record codes. The time readers share one fallback: a null
 * accumulator, or an absent, empty or unparseable value, gives System.currentTimeMillis(), so
 * callers get a time rather than an exception. getConnectionStartTime parses a GMT date text, and
 * the other time getters go through getMillis, which reads decimal epoch milliseconds.
 * getLoginResult builds on getAuthAttempts, which collects the composite children of
 * "Authentication". All methods are static and keep no state.
 */
package com.sollevel.demeter;

import com.sollevel.accumulator.AccumulatorItem;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.credentials.ActivityType;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the values Demeter records need from a connection accumulator, and maps connection and
 * activity values to their record codes. A time missing from the accumulator (or a null
 * accumulator) reads as the current time, since the events that ask for it happen now.
 */
public class RecordUtil
{
	private static final String LOG_TAG = "OM.Demeter.RecordUtil";

	/**
	 * "user", "auto", "forced", "os" (OS or not yet known) or "probe" (a Themis probe) from the
	 * trigger; a network joined through a Themis user probe gives "userprobe".
	 */
	public static String getConnectionSource(ConnectionTrigger trigger, boolean userProbeEnabled)
	{
		// The user-probe flag is checked before the trigger, so it wins even when the trigger is
		// null or USER_CONN.
		if (userProbeEnabled)
			return "userprobe";
		if (trigger == null)
			return "unknown";
		switch (trigger)
		{
		case USER_CONN:
			return "user";
		case AUTO_CONN:
			return "auto";
		case FORCED_CONN:
			return "forced";
		case THEMIS_PROBE:
			return "probe";
		// Any trigger not listed above is reported as "os".
		default:
			return "os";
		}
	}

	/**
	 * "ConnectionStartTime" is written by TimeUtils.getCurrentTime: GMT, "MM/dd/yyyy HH:mm:ss".
	 */
	public static long getConnectionStartTime(CompositeAccumulator accumulator)
	{
		String value = accumulator != null ? accumulator.getValue("ConnectionStartTime") : null;
		if (!StringUtils.isNullOrEmpty(value))
		{
			// A new formatter is built on every call because SimpleDateFormat is not thread-safe;
			// Locale.US and GMT must match how the value was written.
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			try
			{
				// parse(String) reads from the start of the text and may ignore trailing
				// characters; text it cannot read throws ParseException and falls through to the
				// current time.
				return format.parse(value).getTime();
			}
			catch (ParseException e)
			{
				Logger2.error(LOG_TAG, "ParseException:", e.getMessage());
			}
		}
		// Reached when the value is absent or empty, or when parsing failed.
		return System.currentTimeMillis();
	}

	public static long getConnectionEndTime(CompositeAccumulator accumulator)
	{
		return getMillis(accumulator, "ConnectionEndTimeMillis");
	}

	public static long getDisconnectEndTime(CompositeAccumulator accumulator)
	{
		return getMillis(accumulator, "DisconnectEndTimeMillis");
	}

	public static long getDhcpAcquiredTime(CompositeAccumulator accumulator)
	{
		return getMillis(accumulator, "dhcpAcquiredMillis");
	}

	/**
	 * Start (AmIOnStartMillis) or end (AmIOnEndMillis) of the connectivity check.
	 */
	public static long getAmIOnTime(CompositeAccumulator accumulator, boolean start)
	{
		return getMillis(accumulator, start ? "AmIOnStartMillis" : "AmIOnEndMillis");
	}

	/**
	 * 1 when the last login attempt under "Authentication" reported connectionStatus "1",
	 * otherwise 0.
	 */
	public static int getLoginResult(CompositeAccumulator accumulator)
	{
		List<CompositeAccumulator> attempts = getAuthAttempts(accumulator);
		if (attempts.isEmpty())
			return 0;
		// Only the newest attempt counts: attempts whose statuses are "1", "1", "0" give 0.
		return "1".equals(attempts.get(attempts.size() - 1).getValue("connectionStatus")) ? 1 : 0;
	}

	/**
	 * The auth type written to the active start record: the method's access procedure, "" when
	 * the network has no known method.
	 */
	public static String getAuthType(AuthMethod method)
	{
		return NetworkUtil.getAccessProcedure(method);
	}

	/**
	 * The platform activity code of an activity (the codes DetectedActivity is built from).
	 */
	public static int getDetectedActivity(ActivityType type)
	{
		// A null type gives 4, the same code as the default branch.
		if (type == null)
			return 4;
		switch (type)
		{
		case IN_VEHICLE:
			return 0;
		case ON_BICYCLE:
			return 1;
		case ON_FOOT:
			return 2;
		case STILL:
			return 3;
		case TILTING:
			return 5;
		case WALKING:
			return 7;
		case RUNNING:
			return 8;
		default:
			return 4;
		}
	}

	/**
	 * Confidence 0-100 as a rank of 0-10 (its tens digit).
	 */
	public static int getActivityRank(int confidence)
	{
		// The value is clamped before the integer division, so 105 gives 100/10 = 10, -5 gives 0,
		// and 57 gives 5.
		return Math.max(0, Math.min(100, confidence)) / 10;
	}

	/**
	 * The login attempts under "Authentication", oldest first; empty when there are none.
	 */
	static List<CompositeAccumulator> getAuthAttempts(CompositeAccumulator accumulator)
	{
		List<CompositeAccumulator> attempts = new ArrayList<CompositeAccumulator>();
		CompositeAccumulator auth = accumulator != null ? accumulator.getAccumulator("Authentication") : null;
		if (auth != null)
		{
			// Loops over a new list filled here, so the loop runs over a fixed set of items.
			for (AccumulatorItem item : new ArrayList<AccumulatorItem>(auth.getList()))
			{
				// Items that are not composites, such as plain values under "Authentication", are
				// skipped.
				if (item instanceof CompositeAccumulator)
					attempts.add((CompositeAccumulator) item);
			}
		}
		return attempts;
	}

	/**
	 * Trims and parses the value as decimal epoch milliseconds, so " 1500 " gives 1500; a
	 * non-numeric value is logged with its name and gives the current time.
	 */
	static long getMillis(CompositeAccumulator accumulator, String name)
	{
		String value = accumulator != null ? accumulator.getValue(name) : null;
		if (!StringUtils.isNullOrEmpty(value))
		{
			try
			{
				return Long.parseLong(value.trim());
			}
			catch (NumberFormatException e)
			{
				Logger2.error(LOG_TAG, "NumberFormatException:", name, e.getMessage());
			}
		}
		return System.currentTimeMillis();
	}
}
