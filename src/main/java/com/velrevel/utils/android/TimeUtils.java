package com.velrevel.utils.android;

import android.text.format.Time;

import java.util.Calendar;
import java.util.Date;

/**
 * Helpers for android.text.format.Time.
 */
public class TimeUtils {

    /**
     * Number of milliseconds in a day.
     */
    public static final int MILLIS_PER_DAY = (24 * 60 * 60 * 1000);

    /**
     * The current time.
     * The returned Time has been normalized, rendering all fields valid.
     * @return the current time.
     */
    public static Time getNow() {
        // setToNow fills the fields in the device's current time zone; normalize then recomputes
        // weekDay and yearDay from them.
        final Time now = new Time();
        now.setToNow();
        // false means the existing isDst value is honoured rather than ignored when normalizing.
        now.normalize(false);
        return now;
    }

    /**
     * Today's date (year, month, day) with the given hour, minute and second.
     * @param second one of [0 .. 59]
     * @param minute one of [0 .. 59]
     * @param hour one of [0 .. 23]
     * @return Today's date (year, month, day) with the given hour, minute and second.
     */
    public static Time getToday(int second, int minute, int hour) {
        final Time now = getToday();
        // The date fields come from the canonicalized getToday(), so only the time of day is
        // replaced.
        now.set(second, minute, hour, now.monthDay, now.month, now.year);
        return now;
    }
    /**
     * The current time rounded down to (zeroing-out) hours, minutes and seconds.
     * The returned Time has been canonicalized, rendering all fields valid.
     * @return the current time rounded down to (zeroing-out) hours, minutes and seconds.
     */
    public static Time getToday() {
        final Time today = new Time();
        today.setToNow();
        canonicalize(today);
        return today;
    }

    /**
     * Mutates the argument in place: zeroes the time of day, keeps the date, then normalizes so
     * weekDay and yearDay match the new fields.
     */
    private static void canonicalize(Time today) {
        today.set(0, 0, 0, today.monthDay, today.month, today.year);
        today.normalize(false);
    }

    /**
     * Return a Time representing the Sunday at the beginning of the week
     * that includes the time provided.
     * The returned Time has been canonicalized, rendering all fields valid.
     * @param time
     * @return Returns a Time representing the Sunday at the beginning of the week that includes the time provided.
     */
    public static Time getStartOfWeek(final Time time) {
        final Time startOfWeek = new Time();
        // Relies on time.weekDay being valid, so pass a normalized Time. It goes back by calendar
        // days, not 24-hour spans, so a clock change in the week cannot land on the day before.
        // Example: Wednesday (weekDay 3) goes back 3 days; canonicalize then drops the time of
        // day and normalizes the day of month.
        startOfWeek.set(time.toMillis(false));
        startOfWeek.monthDay -= time.weekDay;
        canonicalize(startOfWeek);
        return startOfWeek;
    }

    /**
     * Return a Time representing the first day of the month
     * that includes the time provided.
     * The returned Time has been canonicalized, rendering all fields valid.
     * @param date
     * @return Returns a Time representing the first day of the month of the time provided.
     */
    public static Time getStartOfMonth(final Time date) {
        // Copying date keeps its time zone before the date fields are overwritten with day 1.
        final Time startOfMonth = new Time(date);
        startOfMonth.set(0, 0, 0, 1, date.month, date.year);
        canonicalize(startOfMonth);
        return startOfMonth;
    }

    /**
     * Returns the specified timestamp parsed as an RFC 3339 date, in the same format
     * as that returned by
     * {@link Time#format3339(boolean)}.
     *
     * @param timestamp the date and time, in RFC 3339 format.
     * For example "2013-11-05T16:40:49Z".
     * @return the parsed Time.
     */
    public static Time getTime(String timestamp) {
        final Time time = new Time();
        // parse3339 throws TimeFormatException on malformed input; normalize then fills weekDay
        // and yearDay.
        time.parse3339(timestamp);
        time.normalize(false);
        return time;
    }

    public static String getDayNumber(Time timestamp) {
        return Integer.toString(timestamp.monthDay);
    }

    public static String getShortDate(Time time) {
        // true selects the date-only form, e.g. "2013-11-05".
        return time.format3339(true);
    }

    public static String getDayTimestamp(Time time) {
        // Work on a copy because canonicalize mutates its argument.
        final Time day = new Time(time);
        canonicalize(day);
        return day.format3339(true);
    }

    public static String getYear(Time time) {
        return Integer.toString(time.year);
    }

    public static String getShortYear(Time time) {
        // 2013 gives "13", but 2005 gives "5" with no leading zero.
        return Integer.toString(time.year-2000);
    }

    /**
     * @param day
     * @param days
     * @return A new Time with the specified number of days added to the original Time
     */
    public static Time addDays(Time day, int days) {
        // Calendar uses the default time zone and rolls over months and years. For example, Dec 31
        // + 1 gives Jan 1. days may be negative.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(day.toMillis(false)));
        calendar.add(Calendar.DAY_OF_YEAR, days);
        final Time changedTime = new Time();
        // set(millis) fills every field, including weekDay.
        changedTime.set(calendar.getTimeInMillis());
        return changedTime;
    }

    /**
     * @param month
     * @param months
     * @return A new Time with the specified number of months added to the original Time
     */
    public static Time addMonths(Time month, int months) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(month.toMillis(false)));
        // Calendar clamps the day of month, so Jan 31 + 1 month gives the last day of February.
        calendar.add(Calendar.MONTH, months);
        final Time changedTime = new Time();
        changedTime.set(calendar.getTimeInMillis());
        return changedTime;
    }

    /**
     * @return the day of the week of the given Time
     * @see Time#weekDay
     */
    public static int getDayOfWeek(Time t) {
        // Only meaningful if t was normalized or set from milliseconds.
        return t.weekDay;
    }
}
