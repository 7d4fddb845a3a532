/*
 * Turns millisecond timestamps into display strings and compares calendar days using the device's
 * local time zone through android.text.format.Time. Some relative labels such as "yesterday" or
 * "right now" come from app string resources. It also parses compact digit-only date strings and
 * picks random values from range lists.
 */
package util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.qualavik.mylittlepet.data.MString;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.PetUtils;

import java.util.Calendar;
import java.util.Locale;

public class DateTimeUtils {
    
    public static String getDateTimeString(long timestamp) {
        Time time = new Time();
        time.set(timestamp);

        return String.format(Locale.getDefault(), "%04d/%02d/%02d %02d:%02d:%02d",
                time.year, time.month + 1, time.monthDay, time.hour, time.minute, time.second);
    }

    public static int getDiffDay(long t1, long t2) {
        Time time1 = new Time();
        time1.set(t1);
        // Both times are truncated to local midnight, so only the calendar day counts. Rounding
        // the millisecond gap to whole days keeps a 23- or 25-hour day counted as one day.
        time1.set(0, 0, 0, time1.monthDay, time1.month, time1.year);

        Time time2 = new Time();
        time2.set(t2);
        time2.set(0, 0, 0, time2.monthDay, time2.month, time2.year);

        long diffMs = time1.toMillis(true) - time2.toMillis(true);
        return (int) Math.round(diffMs / (double) (24 * 60 * 60 * 1000));
    }

    public static String getEngTimeFormat(long timestamp, boolean showAbsoluteTime) {
        // In a non-English locale the system formatter is used instead, showing time and date
        // without the year.
        if (!MString.CREATOR.isEnglishLocale()) {
            Context context = AppState.getInstance().getContext();
            return DateUtils.formatDateTime(context, timestamp,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE);
        }

        Time time = new Time();
        time.set(timestamp);

        boolean isMidnight = false;
        boolean isAsPM = false;
        // Any hh:59:59 rounds up to the next hour, and 23:59:59 becomes "Midnight" in the relative
        // form. The absolute form shows the rounded time, e.g. 12:00 AM of the next day.
        boolean carry = (time.minute == 59 && time.second == 59);
        if (time.hour == 23 && carry) isMidnight = true;

        int hour = time.hour + (carry ? 1 : 0);
        // Worked case for 23:59:59: carry makes hour 24, and 24 % 24 = 0 sets isAsPM. The modulo
        // below then yields 0, which is shown as 12.
        if (hour % 24 < 12) isAsPM = true;

        hour %= 12;
        if (hour == 0) hour = 12;

        String time_str = null;
        if (showAbsoluteTime) {
            // Moving the time one second forward makes minute, month and day match the rounded
            // hour. For example, 10:59:59 prints as "11:00".
            if (carry) time.set(timestamp + 1000L);
            time_str = String.format("%02d:%02d", hour, time.minute) + (isAsPM ? " AM " : " PM ");
        } else {
            if (isMidnight) {
                time_str = "Midnight, ";
            } else {
                time_str = hour + (isAsPM ? " AM " : " PM ");
            }
        }

        // In the relative branch time was not shifted, so "Midnight, " keeps the original month
        // and day.
        return time_str + StringHelper.getMonthStr(time.month) + " " + time.monthDay;
    }

    public static String getHallOfFameTimeString(long timeMillis) {
        Time time = new Time();
        time.set(timeMillis);

        // The argument indices reorder the fields to month.day.year, and no zero padding is
        // applied.
        return String.format("%2$d.%3$d.%1$d", time.year, time.month + 1, time.monthDay);
    }

    public static String getHourMinuteString(Time time) {
        return String.format(Locale.getDefault(), "%02d:%02d", time.hour, time.minute, time.second);
    }

    public static String getPetCafeRecentTimeString(long timestamp) {
        Time now = new Time();
        now.setToNow();

        Time time = new Time();
        time.set(timestamp);
        // A timestamp on today's calendar day shows only hours and minutes.
        if (now.year == time.year && now.month == time.month && now.monthDay == time.monthDay)
            return String.format("%02d:%02d", time.hour, time.minute);

        time.set(0, 0, 0, time.monthDay, time.month, time.year);
        now.set(0, 0, 0, now.monthDay, now.month, now.year);

        long diff = now.toMillis(true) - time.toMillis(true);
        long diffDay = (24 * 60 * 60 * 1000);
        // Both values are truncated to midnight, so "yesterday" means exactly one calendar day
        // back, regardless of the hours. Older dates fall through to a zero-padded month.day.
        if (Math.round(diff / (double) diffDay) == 1) return PetUtils.getResString(R.string.etc_ui_time_yesterday);

        return String.format("%02d.%02d", time.month + 1, time.monthDay);
    }
    public static String getRecentTimeString(long timestamp) {
        Time now = new Time();
        now.setToNow();

        long diffTimeMs = (now.toMillis(true) - timestamp);
        long diffTimeSec = diffTimeMs / 1000;

        // Ages under a minute, an hour or a day are shown as relative text. A timestamp in the
        // future gives a negative difference and falls into "right now".
        if (diffTimeSec < 60) {
            return PetUtils.getResString(R.string.etc_ui_right_now);
        } else if (diffTimeSec < 60 * 60) {
            return String.format(PetUtils.getResString(R.string.etc_ui_minute_before), (int)(diffTimeSec / 60));
        } else if (diffTimeSec < 60 * 60 * 24) {
            return String.format(PetUtils.getResString(R.string.etc_ui_hour_before), (int)(diffTimeSec / 60/ 60));
        }

        Time time = new Time();
        time.set(timestamp);
        if (now.year == time.year && now.month == time.month && now.monthDay == time.monthDay) {
            return String.format(Locale.getDefault(), "%02d:%02d", time.hour, time.minute);
        } else {
            return String.format(Locale.getDefault(), "%02d.%02d %02d:%02d", time.month + 1, time.monthDay,
                    time.hour, time.minute);
        }
    }

    public static String getTimeString(long timeMillis) {
        Time time = new Time();
        time.set(timeMillis);

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", time.hour, time.minute, time.second);
    }

    public static boolean isSameDay(long t1, long t2) {
        Time time1 = new Time();
        time1.set(t1);
        Time time2 = new Time();
        time2.set(t2);

        // All three fields are compared in local time, so two instants count as the same day only
        // within one local calendar day.
        return (time1.monthDay == time2.monthDay && time1.month == time2.month && time1.year == time2.year);
    }

    public static long parseLocalTime(final String strTime) {
        if (strTime == null) return 0;

        int len = strTime.length();
        // The input is expected to be digits in yyyyMMdd form, optionally followed by HHmmss.
        // Shorter or null input returns 0, and non-digit text throws NumberFormatException.
        if (len < 8) return 0;

        int year = Integer.valueOf(strTime.substring(0, 4));
        int month = Integer.valueOf(strTime.substring(4, 6));
        int day = Integer.valueOf(strTime.substring(6, 8));

        // In both branches the milliseconds of the current moment are kept. In the date-only
        // branch the current hour, minute and second are kept too.
        Calendar cal = Calendar.getInstance();
        if (len < 14) {
            cal.set(year, month - 1, day);
        } else {
            int hour = Integer.valueOf(strTime.substring(8, 10));
            int min = Integer.valueOf(strTime.substring(10, 12));
            int sec = Integer.valueOf(strTime.substring(12, 14));

            cal.set(year, month - 1, day, hour, min, sec);
        }

        return cal.getTimeInMillis();
    }

    public static int selectTimeRange(String param) {
        if (param == null || param.length() == 0) return 0;

        // The parameter is a comma list of entries, each either a single number or "min-max". One
        // entry is chosen at random.
        String[] parts = param.split(",");
        int idx = PetUtils.getRandomInt(parts.length);
        String strTimeRange = parts[idx];
        if (strTimeRange == null || strTimeRange.length() == 0) return 0;

        String[] range = strTimeRange.split("-");
        if (range.length == 1) {
            idx = Integer.valueOf(range[0]);
        } else {
            int min = 0;
            int max = 0;
            try {
                min = Integer.valueOf(range[0]);
                max = Integer.valueOf(range[1]);
            } catch (Throwable ignore) {}

            if (max == min) {
                idx = min;
            } else {
                // A range whose end is below its start wraps by 12. For example, "10-2" makes max
                // 14 and idx = 10 + getRandomInt(4).
                if (max < min) max += 12;
                idx = min + PetUtils.getRandomInt(max - min);
            }
        }

        return idx;
    }
}
