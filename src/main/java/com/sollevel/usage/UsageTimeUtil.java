/*
 * Formats the current moment, a day some days back, or the start of a billing period as strings.
 * Each public method builds its own Calendar in the default zone and passes it to one shared
 * helper that does the formatting. Every call reads the clock itself, so two calls made around
 * midnight or a month's end can disagree.
 */
package com.sollevel.usage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date and time strings for the usage databases, in the device's time zone. The formats are
 * zero-padded and ordered year first, so the strings sort as text in time order: the SQL compares
 * the date column as text.
 */
public class UsageTimeUtil {
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_HOUR_FORMAT = "yyyy-MM-dd HH";
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * A new SimpleDateFormat is made on every call because that class keeps mutable state between
     * uses. Its zone is copied from the calendar so the printed fields are the calendar's own.
     * Locale.US keeps the digits ASCII whatever the device locale is.
     */
    private static String format(String pattern, Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * @return today's date, "yyyy-MM-dd"
     */
    public static String getCurrentDateString() {
        return format(DATE_FORMAT, Calendar.getInstance());
    }

    /**
     * @return today's date and the current hour, "yyyy-MM-dd HH"
     */
    public static String getCurrentDateHourString() {
        return format(DATE_HOUR_FORMAT, Calendar.getInstance());
    }

    /**
     * @return the current time, "yyyy-MM-dd HH:mm:ss"
     */
    public static String getCurrentTimeString() {
        return format(TIME_FORMAT, Calendar.getInstance());
    }

    /**
     * @param daysAgo number of days back from today
     * @return that day's date, "yyyy-MM-dd"
     */
    public static String getDateString(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add carries across month and year ends. For example, daysAgo 3 on the 2nd of a
        // month gives the previous month's second-to-last day. A negative daysAgo moves forward in
        // time.
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return format(DATE_FORMAT, calendar);
    }

    /**
     * The start of the current billing period: the most recent day on or before today whose
     * day of month is startDay. In a month shorter than startDay its last day is used.
     *
     * @param startDay the billing period's first day of month (1-31)
     * @return that date, "yyyy-MM-dd"
     */
    public static String getStartBillingDateString(int startDay) {
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        // Clamps startDay to this month's length. For example, startDay 31 in a 30-day month
        // becomes 30.
        int day = Math.min(startDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        if (today < day) {
            // the period started last month
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Pinning the day to 1 before stepping back makes the month change independent of
            // today's day of month.
            calendar.add(Calendar.MONTH, -1);
            // This re-clamps to the previous month's length. Example: startDay 31 on the 15th of a
            // 31-day month gives day 31, which is greater than 15. The calendar steps back into
            // February, and day becomes 28 or 29, that month's last day.
            day = Math.min(startDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        // When the branch is skipped, today is at least day, so the result falls in the current
        // month and may be today itself.
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return format(DATE_FORMAT, calendar);
    }
}
