/*
 * The static fields are shared by every session in the process, while each instance holds one
 * session's readings. MapRenderer treats a null goingAngle as no heading and an unset gpsValid as
 * no fix.
 */
package com.selrovio.ytlog_wear;

import com.selrovio.bk.BkParser;

import java.util.concurrent.Semaphore;

/**
 * The state one watch face session draws from: the GPS fix (1e-6 degrees), altitude, heading and
 * the bookmark distances the phone sent.
 */
public final class MapData {
    public static float density = 1f;
    /** The 0.05-degree cell the map started in. */
    public static int baseX, baseY;
    public static boolean altitudeRequested;
    public static boolean exiting;

    /** Released each time the phone answers a map request. */
    public final Semaphore lock = new Semaphore(0);
    public boolean initialized;
    public int gpsX, gpsY;
    public boolean gpsValid;
    /** -1000: unknown. */
    public int altitude = -1000;
    public String altitudeMode;
    public Integer goingAngle;
    public int imgWidthPerDegree, imgHeightPerDegree;
    public BkParser.BkDataSet bkData;
    public BkParser.BkEntry bkDist;
}
