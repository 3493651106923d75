package com.solbemex.fleetpro.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts for times in ms since the epoch (device time zone), duration texts for elapsed ms,
 * and the start times of the current day, week and month.
 */
public class TimeUtil {

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    // "03/07/2014 02:05 PM"
    public static String getDateFormat(long time) {
        return format("MM/dd/yyyy hh:mm a", time);
    }

    // "2014-03-07 14:05:09", a CSV field
    public static String getDate(long time) {
        return format("yyyy-MM-dd HH:mm:ss", time);
    }

    // "2014-03-07"
    public static String getYearMonthDayStr(long time) {
        return format("yyyy-MM-dd", time);
    }

    // "2:05 PM"
    public static String getTimeWithAMPMFormat(long time) {
        return format("h:mm a", time);
    }

    // The time of day ("2:05 PM") for today, otherwise the date ("03/07/2014").
    public static String getSampleDateStr(long time) {
        if (isSameDay(time, System.currentTimeMillis())) {
            return getTimeWithAMPMFormat(time);
        }
        return format("MM/dd/yyyy", time);
    }

    // Elapsed ms as a running clock, "01:02:03".
    public static String getTime(long ms) {
        return getTimeSec(ms, true);
    }

    // Elapsed ms as "hh:mm:ss", e.g. 3723000 gives "01:02:03".
    public static String getTimeSec(long ms) {
        return getTimeSec(ms, true);
    }

    /**
     * Elapsed ms with seconds: digital gives "01:02:03", otherwise "1h 02m 03s". Negative
     * durations count as 0.
     */
    public static String getTimeSec(long ms, boolean digital) {
        long sec = Math.max(0, ms) / 1000;
        long h = sec / 3600;
        long m = (sec / 60) % 60;
        long s = sec % 60;
        if (digital) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%dh %02dm %02ds", h, m, s);
    }

    // Elapsed ms in hours and minutes, "1:02".
    public static String getTimeMin(long ms) {
        long min = Math.max(0, ms) / 60000;
        return String.format(Locale.US, "%d:%02d", min / 60, min % 60);
    }

    // month is 0-based (Calendar.MONTH); seconds and ms are 0
    public static long getMillis(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    private static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static long getCurDayStartTime() {
        return today().getTimeInMillis();
    }

    // Midnight at the start of the current week (the locale's first day of the week).
    public static long getCurWeekDayStartTime() {
        Calendar c = today();
        while (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek()) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return c.getTimeInMillis();
    }

    public static long getCurMonthStartTime() {
        Calendar c = today();
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }
}
