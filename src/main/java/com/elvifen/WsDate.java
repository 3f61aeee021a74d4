/*
 * Wraps a java.util.Date with day-level helpers: parsing and formatting as yyyy-MM-dd, RFC 3339
 * output, and comparisons. equals and hashCode look only at day of month, month and year in the
 * default time zone, so two instances on the same calendar day are equal whatever their time of
 * day. before and after, in contrast, compare the full instants.
 */
package com.elvifen;

import android.text.format.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WsDate
{
    private static final long serialVersionUID = 1L;

    /**
     * One shared US-locale formatter serves both parse and format, so the pattern is read and
     * written the same way whatever the device language.
     */
    private static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private static Calendar CALENDAR = Calendar.getInstance();

    private Date mDate;

    public WsDate(Date date) {
        mDate = date;
    }

    public WsDate() {
        mDate = new Date();
    }

    public WsDate(long millis) {
        mDate = new Date(millis);
    }

    /**
     * monthOfYear follows Calendar.MONTH and is zero-based, so 0 is January; the three fields are
     * set on the shared CALENDAR, whose other fields are left as they are.
     */
    public WsDate(int year, int monthOfYear, int dayOfMonth) {
        CALENDAR.set(Calendar.YEAR, year);
        CALENDAR.set(Calendar.MONTH, monthOfYear);
        CALENDAR.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        mDate = CALENDAR.getTime();
    }

    public boolean before(WsDate wsDate) {
        return mDate.before(wsDate.mDate);
    }

    public boolean after(WsDate wsDate) {
        return mDate.after(wsDate.mDate);
    }

    public static WsDate parse(String dateString) throws ParseException {
        return parse(DATE_FORMAT, dateString);
    }

    private static WsDate parse(DateFormat dateFormat, String dateString)
            throws ParseException {
        return new WsDate(dateFormat.parse(dateString));
    }

    public static String format(WsDate wsDate) {
        // A null date formats as an empty string instead of throwing.
        return wsDate == null ? "" : DATE_FORMAT.format(wsDate.mDate);
    }

    public String format() {
        return WsDate.format(this);
    }

    @SuppressWarnings("deprecation")
    public String format3339() {
        Time time = new Time();
        time.set(mDate.getTime());
        // false asks for a full date-time string rather than a date-only one.
        return time.format3339(false);
    }

    public long getMillis() {
        return mDate.getTime();
    }

    public Calendar getCalendar() {
        Calendar c = Calendar.getInstance();
        c.setTime(mDate);
        return c;
    }

    @Override
    public int hashCode() {
        Calendar c = Calendar.getInstance();
        c.setTime(mDate);
        // Example: 7 March 2015 gives day 7, month 2 and year 2015, so 31+7=38, then 38*31+2=1180,
        // then 1180*31+2015=38595.
        int result = 31 + c.get(Calendar.DATE);
        result = 31 * result + c.get(Calendar.MONTH);
        result = 31 * result + c.get(Calendar.YEAR);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        WsDate other = (WsDate) obj;
        Calendar left = Calendar.getInstance();
        left.setTime(mDate);
        Calendar right = Calendar.getInstance();
        right.setTime(other.mDate);
        if (left.get(Calendar.DAY_OF_MONTH) != right
                .get(Calendar.DAY_OF_MONTH)) {
            return false;
        }
        if (left.get(Calendar.MONTH) != right.get(Calendar.MONTH)) {
            return false;
        }
        if (left.get(Calendar.YEAR) != right.get(Calendar.YEAR)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return mDate.toString();
    }
}
