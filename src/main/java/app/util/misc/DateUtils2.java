package app.util.misc;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils2 {

    private static final String TAG = "h";

    private static final SimpleDateFormat ISO_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    /* Static initializer for the date format */
    static {
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Formats a {@link Date} object to a string in the ISO 8601 format.
     */
    public static String formatIso8601(Date date) {
      if (date == null) {
        return null;
      }
        // simple date format is not thread safe
        synchronized (ISO_DATE_FORMAT) {
            String formattedDate = ISO_DATE_FORMAT.format(date);
            // The zone is always UTC, so the offset is always "+0000" and the result always ends
            // in "Z".
            return formattedDate.endsWith("+0000") ? formattedDate.replace("+0000", "Z")
                                                   : formattedDate;
        }
    }

    /**
     * Parses a string and returns a {@link Date} object. The format of the string must be ISO 8601
     * format.
     */
    public static Date parseIso8601(String dateString) {
        // The pattern requires milliseconds and an offset. Input without ".SSS", or that is empty
        // or null, yields null.
        Date date = null;
        if (!TextUtils.isEmpty(dateString)) {
            // have to take out Z and replace it
            dateString = dateString.endsWith("Z") ? dateString.replace("Z", "+0000") : dateString;

            try {
                // Simple DateFormat is not thread safe
                synchronized (ISO_DATE_FORMAT) {
                    date = ISO_DATE_FORMAT.parse(dateString);
                }
            } catch (ParseException ex) {
                // Parse failures are logged and return null instead of throwing.
                Log.e(TAG, "Error parsing date:" + dateString, ex);
            }
        }

        return date;
    }

  public static String getStartOfTodayMillis() {
    // Midnight in the device's default time zone, returned as epoch milliseconds in decimal text.
    Calendar startOfToday = Calendar.getInstance();
    startOfToday.set(Calendar.HOUR_OF_DAY, 0);
    startOfToday.set(Calendar.MINUTE, 0);
    startOfToday.set(Calendar.SECOND, 0);
    startOfToday.set(Calendar.MILLISECOND, 0);

    return Long.toString(startOfToday.getTimeInMillis());
  }

  /**
   * Returns true if the days of both calendars are the same disregarding time.
   */
  public static boolean isSameDay(Calendar first, Calendar second) {
    // Fields are read in each calendar's own time zone, so one instant can fall on different days.
    // A null argument gives false.
    return first != null && second != null
        && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
        && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
  }
}
