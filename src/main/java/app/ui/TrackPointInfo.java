/*
 * Holds display strings for one track point and offers static formatters for dates, times and
 * durations. setPoint stores the time as "L" plus milliseconds, and resolveTime turns it into a
 * month/day string on first request and caches it in timeText.
 */
package app.ui;

import android.content.Context;
import android.text.format.Time;

import com.selrovio.chizroid.R;

import java.util.TimeZone;

public final class TrackPointInfo {
    /**
     * One Time object, set to the default zone when the class loads, is shared by every formatter;
     * each use sets and formats it inside a synchronized block because the object is mutable.
     */
    public static final Time zoneTime = new Time(TimeZone.getDefault().getID());

    public String distanceText;
    public String indexLabel;
    public String timeText;
    public String timeMark;
    public int elapsedSec;
    public int distanceMeters;
    public int segmentIndex;

    public static String formatDateTime(long millis) {
        String raw;
        synchronized (zoneTime) {
            zoneTime.set(millis);
            raw = zoneTime.format2445();
        }
        // format2445 yields YYYYMMDDTHHMMSS, so these substrings pick month, day, hour and minute;
        // a month of 03 and day of 05 print as 3/5, while hour and minute keep two digits.
        int month = Integer.parseInt(raw.substring(4, 6));
        int day = Integer.parseInt(raw.substring(6, 8));
        String hour = raw.substring(9, 11);
        String minute = raw.substring(11, 13);
        return PathUtil.DialogUtil.join(new StringBuilder().append(month).append("/").append(day).append(" ").append(hour), ":", minute);
    }

    public static String formatDuration(int totalSec, boolean showSeconds) {
        String sign;
        int value = totalSec;
        if (value >= 0) {
            sign = "+";
        } else {
            value = -value;
            sign = "-";
        }
        // Splits the magnitude into days, hours, minutes and seconds: 90061 gives "+1:01:01",
        // -3700 gives "-1:01", and showSeconds adds ":01" or ":40". Hours are padded only when
        // days are shown.
        int d = value / 86400;
        int rem = value - (d * 86400);
        int h = rem / 3600;
        rem -= h * 3600;
        int m = rem / 60;
        int s = rem - (m * 60);
        return PathUtil.DialogUtil.newBuilder(sign)
                .append(d > 0 ? String.valueOf(d) + ":" + padTwo(h) : String.valueOf(h))
                .append(":")
                .append(padTwo(m))
                .append(showSeconds ? ":" + padTwo(s) : "")
                .toString();
    }

    public static String padTwo(int value) {
        if (value < 10) {
            return PathUtil.DialogUtil.concat("0", value);
        }
        return String.valueOf(value);
    }

    public static String formatTime(long millis) {
        String raw;
        synchronized (zoneTime) {
            zoneTime.set(millis);
            raw = zoneTime.format2445();
        }
        int hour = Integer.parseInt(raw.substring(9, 11));
        return hour + ":" + raw.substring(11, 13);
    }

    public static String formatElapsed(Context ctx, int sec) {
        int value = sec;
        StringBuilder builder = new StringBuilder();
        int days = value / 86400;
        value -= days * 86400;
        int hours = value / 3600;
        value -= hours * 3600;
        int minutes = value / 60;
        // Seconds are dropped and minutes always print, so 45 seconds yields 0 minutes; 3725 gives
        // 1 hour and 2 minutes with their resource suffixes.
        if (days > 0) {
            builder.append(days).append(ctx.getString(R.string.tl_elapse_d));
        }
        if (hours > 0) {
            builder.append(hours).append(ctx.getString(R.string.tl_elapse_h));
        }
        builder.append(minutes).append(ctx.getString(R.string.tl_elapse_m));
        return builder.toString();
    }

    public final void setPoint(int index, int meters, int segment, long currentTime, long startTime) {
        // Above 1000 m the distance shows in km with one decimal, while exactly 1000 stays
        // "1000m". A currentTime of 0 means no time: "-" text and zero elapsed seconds.
        distanceText = meters > 1000 ? GpxUtil.formatOneDecimal((float) meters / 1000.0f) + "km" : meters + "m";
        distanceMeters = meters;
        indexLabel = "[" + (index + 1) + "]";
        timeText = currentTime == 0 ? "-" : "L" + currentTime;
        timeMark = currentTime == 0 ? "-" : "L";
        elapsedSec = currentTime == 0 ? 0 : (int) ((currentTime - startTime) / 1000);
        segmentIndex = segment;
    }

    public final String resolveTime() {
        // Converts only once; later calls return the cached string, and "-" passes through
        // unchanged.
        if (timeText.startsWith("L")) {
            long millis = Long.valueOf(timeText.substring(1));
            timeText = formatDateTime(millis);
        }
        return timeText;
    }
}
