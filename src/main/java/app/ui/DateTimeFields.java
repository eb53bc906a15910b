/*
 * A plain mutable holder for one fix's integer coordinates, altitude, accuracy, signal and
 * millisecond time; it has no behavior.
 */
package app.ui;

import java.text.SimpleDateFormat;

public final class DateTimeFields {
    public int latE6;
    public int lonE6;
    public int altitude;
    public int accuracy;
    public int signal;
    public long timeMillis;

    static {
        new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    }
}
