/*
 * Holds a timestamp string with position fields; toDate parses the text via GpxUtil into epoch
 * milliseconds, creating a UTC Time on first call and reusing it afterwards.
 */
package app.ui;

import android.text.format.Time;

import java.util.Date;

public final class DateTime {
    public String timeText;
    public byte signal;
    public int latE6;
    public int lonE6;
    public int altitude;
    public Time time;

    public final Date toDate() throws WrapperException {
        if (this.time == null) {
            this.time = new Time();
            this.time.switchTimezone("UTC");
        }

        long epoch = GpxUtil.parseGpxTime(timeText, time);
        return new Date(epoch);
    }
}
