package util;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {
    /** Whether both dates fall on the same calendar day in the default time zone. */
    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** The clock time, in the device's time format (12 or 24 hours), in the given zone. */
    public static String formatTime(Context context, Date date, TimeZone zone) {
        java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }

    /** The date, in the device's date format, in the given zone. */
    public static String formatDate(Context context, Date date, TimeZone zone) {
        java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }
}
