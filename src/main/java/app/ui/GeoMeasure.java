/*
 * Runs the map's route-measuring tool. Taps arrive in onTap and append points to six parallel
 * lists, usually under a lock on altitudes. A later tap adds straight fill-in points, a routed
 * leg, or a section copied from a displayed track. Each added range is recorded in segments under
 * its end count, and startLoading hands that range to a background task behind a progress dialog.
 * buildSegmentText, recalcDistance and updateTrack turn the lists into info text and a height
 * chart, and drawRoute paints the points. finish, showSummary and saveToFile close a session
 * through the clipboard, dialogs or measure.txt, and the integer mode steers what each tap does.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import util.TextUtil;

public final class GeoMeasure {
    public final MainAct activity;
    public Spinner fitSpinner;
    public Button finishButton;
    public Button backButton;
    public Button settingButton;

    /**
     * Tap state. startMode sets 1 (waiting for the first point) or 4 (slope view). A tap moves 1
     * to 2 and 4 to 5, and later ordinary taps set 3. rollbackLastPoint returns to 2 and finish to
     * 0; onTap ignores taps while this is 5.
     */
    public int mode = 0;
    /**
     * Count of points held; every add or remove below changes it together with the lists. The
     * newest segment is stored under this value.
     */
    public int pointCount = 0;
    public TrackChart track;
    /**
     * Six parallel lists share one index per point: longitudes, latitudes, pointTimes, altitudes,
     * segmentDistances and segmentMinutes. addPoint appends to all six together. Any removal must
     * remove the same index from every list.
     */
    public final ArrayList longitudes = new ArrayList(10);
    public final ArrayList latitudes = new ArrayList(10);

    /**
     * Entry i is the leg from point i to point i+1, shown divided by 1000 or 1760; addPoint stores
     * null for the newest point, so distance sums stop two below the end index.
     */
    public final ArrayList segmentDistances = new ArrayList(10);
    /**
     * Height per point: null until requested, -1 while fetchHeights waits or when no value came
     * back. The list also serves as the lock object for list updates.
     */
    public final ArrayList altitudes = new ArrayList(10);
    public final ArrayList pointTimes = new ArrayList(10);
    /**
     * Value of the leg starting at point i; time sums stop at the first null, which is normally
     * the last point's entry.
     */
    public final ArrayList segmentMinutes = new ArrayList(10);

    /**
     * Info text; drawRoute shows all of it or only its first line, depending on
     * MapState.showMeasure.
     */
    public String currentText = "";
    public TextView infoView;

    /**
     * Sum of all legs, set by recalcDistance; when it is zero, finish skips the result dialog and
     * showSummary skips the clipboard table.
     */
    public int totalDistance;
    public Integer maxSlope, maxHeight, minHeight;  //updateHeightRange()で更新
    public final Paint paint;
    public final float outlineWidth;

    /**
     * Microdegree copies of the points used for drawing; they grow in steps of 10, so their length
     * can exceed pointCount.
     */
    public int[] lonE6, latE6;
    /**
     * startMode resets it to false; finish picks its menu array and listener arguments from it.
     */
    public boolean fitted;
    /**
     * When true, an ordinary tap requests a routed leg from RouteApi instead of straight fill-in
     * points.
     */
    public boolean fitRoadMode;
    /**
     * Internal travel mode 0, 1 or 2; startMode maps it from the stored setting and
     * savePreferences maps it back.
     */
    public int travelMode;
    public final AltitudeHelper calculator;

    /**
     * Track layer and point order selected at the previous tap, -1 when none; two taps on the same
     * layer take over the section between them.
     */
    public int lastActiveIndex, lastNearestOrder;
    /**
     * activity.selectedIndex as it was when mode 5 began; endMeasure restores it.
     */
    public int savedActiveIndex;

    /**
     * One TrackSegment per tap or loaded text, keyed by the point count right after it was added.
     * start is the index of the point the segment leaves from and end is exclusive, so key order
     * is point order.
     */
    public final TreeMap/*<Integer,TrackSegment>*/ segments = new TreeMap();

    /**
     * Zero-based order of the segment whose text is shown; updateNearest rebuilds the text only
     * when this changes.
     */
    public int nearestSegmentIndex;

    /**
     * Built segment texts keyed by zero-based segment order.
     */
    public final HashMap/*<Integer,String>*/ segmentTextCache = new HashMap();

    public boolean useSrtm;
    public static String name;
    public final boolean useVibration;
    public final int walkSpeedMetersPerHour;
    /**
     * Pixel spacing of straight fill-in points; zero or less turns fill-in off.
     */
    public final int divideSpanPixels;
    /**
     * 1 when distances are shown in yards and miles, 0 for metres and kilometres.
     */
    public final int useYard;

    ////////////////////////////////////////////////////////////////////////
    public GeoMeasure(MainAct activity0, TextView infoViewX)
    {
        activity = activity0;

        infoView = infoViewX;

        fitSpinner = (Spinner) activity.findViewById(R.id.measureFitBtn);
        finishButton = (Button) activity.findViewById(R.id.measureFinishBtn);
        finishButton.setText(activity.getString(R.string.gm_finish));
        backButton = (Button) activity.findViewById(R.id.measureBackBtn);
        settingButton = (Button) activity.findViewById(R.id.measureSettingBtn);

        debugLog("GeoMeasure new Instance");

        // The route stroke is 6 dp and the outline drawn beneath short routes is 5 dp wider; at
        // density 2.0 that gives 12 px and 22 px.
        float strokeWidth = 6.0f * MainAct.densityScale;
        Paint p = new Paint();
        p.setStrokeWidth(strokeWidth);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(ui.MapState.redPaint.getColor());
        paint = p;
        outlineWidth = strokeWidth + 5.0f * MainAct.densityScale;

        // Needs finishButton, backButton and settingButton assigned above, because handlers are
        // attached to them here.
        setupListeners(activity);

        lonE6 = new int[10];
        latE6 = new int[10];

        calculator = new AltitudeHelper();

        SharedPreferences pref;
        useSrtm = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PK_MEASURE_USE_SRTM2", true);
        useVibration = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PK_MEASURE_USE_VIB", true);
        pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // A non-numeric stored string falls back to 4800 metres per hour instead of failing
        // construction.
        String s = pref.getString("PK_MEASURE_WALK_METER_PER_HOUR", String.valueOf(4800));
        int x;
        try {
            x = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            x = 4800;
        }
        walkSpeedMetersPerHour = x;

        pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The same fallback applies here: unparsable text gives 20 pixels.
        s = pref.getString("PK_MEASURE_DIVIDESPAN_PIXELLEN", String.valueOf(20));
        try {
            x = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            x = 20;
        }
        divideSpanPixels = x;
        boolean bYard = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PK_MEASURE_USE_YARD", false);
        useYard = bYard ? 1 : 0;

        // Stays hidden until startMode makes it visible.
        infoView.setVisibility(View.GONE);

        // The chart exists only with heights enabled; otherwise track stays null, and updateTrack
        // and updateNearest do nothing.
        if (useSrtm)
        {
            initTrackChart();
        }
    }

    ///////////////////////////////////////////////////////////////////
    public static void saveToFile(GeoMeasure measure, boolean setTime, float timeFactor)
    {
        // Writes one line per point, "latE6 lonE6 altitude time signal", to measure.txt, then
        // opens the save-name dialog; with setTime false the time field is empty.
        debugLog("setTime=" + setTime + ",timeFactor=" + timeFactor);

        // times start at today's midnight
        Calendar calendar = new GregorianCalendar();
        // Times count from today's local midnight but are rendered by a Time set to UTC.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long timeInMillis = calendar.getTimeInMillis();
        Time time = new Time();
        time.switchTimezone("UTC");

        ArrayList points = new ArrayList(measure.longitudes.size());
        // The lock keeps the lists from changing between the size check and the gets.
        synchronized (measure.altitudes)
        {
            for (int i = 0; i < measure.longitudes.size(); i++)
            {
                DateTime point = new DateTime();
                double lat = ((Float) measure.latitudes.get(i)).floatValue();
                point.latE6 = (int) (lat * 1E06);
                double lon = ((Float) measure.longitudes.get(i)).floatValue();
                point.lonE6 = (int) (lon * 1E06);
                // The altitude is written as 0 when heights are off, never requested (null), or
                // pending or failed (-1).
                point.altitude = measure.useSrtm && measure.altitudes.get(i) != null
                        && ((Integer) measure.altitudes.get(i)).intValue() != -1
                        ? ((Integer) measure.altitudes.get(i)).intValue() : 0;
                if (setTime)
                {
                    if (i > 0)
                    {
                        // Adds the previous leg's value times 1000 times timeFactor as
                        // milliseconds. Legs of 120 and 300 with factor 1.0 put points at
                        // midnight, +2 min and +7 min.
                        timeInMillis += (long) (int) (1000.0F * timeFactor * ((Integer) measure.segmentMinutes.get(i - 1)).intValue());
                    }
                    time.set(timeInMillis);
                    // format3339(false) yields a full date-time string, not a date only.
                    point.timeText = time.format3339(false);
                }
                else
                {
                    point.timeText = null;
                }
                points.add(point);
            }
        }

        MainAct act = measure.activity;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < points.size(); i++)
        {
            DateTime point = (DateTime) points.get(i);
            sb.append(point.latE6);
            sb.append(" ");
            sb.append(point.lonE6);
            sb.append(" ");
            sb.append(point.altitude);
            sb.append(" ");
            String t = point.timeText;
            if (t == null)
            {
                t = "";
            }
            sb.append(t);
            sb.append(" ");
            sb.append(point.signal);
            sb.append("\n");
        }
        // The fixed name sits in the track directory that SdCardManageAct reports.
        File file = new File(SdCardManageAct.getSdTrackPath(act), "measure.txt");
        try
        {
            BookmarkStorage.writeStringToFile(file, sb.toString(), false, false);
            GpxUtil.logDebug("Saved:" + file.getAbsolutePath());
        }
        catch (Exception e)
        {
            // On a write failure the user gets a toast and no name dialog.
            GpxUtil.logDebug("prepareInmemoryGpxImport Failed. " + e.getMessage());
            Toast.makeText(act, R.string.gu_imgshere_sderror, Toast.LENGTH_SHORT).show();
            return;
        }
        showSaveDialog(measure.activity, "");
    }

    ///////////////////////////////////////////////////////////////////
    public final void syncUpdateTrack()
    {
        // Wrapper for callers that do not already hold the list lock.
        synchronized (altitudes) {
            updateTrack();
        }
    }

    public final void updateTrack()
    {
        if (track != null)
        {
            Date now = new Date();
            ArrayList l = new ArrayList();
            for (int i = 0; i < longitudes.size(); i++)
            {
                // The chart's rank carries the height, with 0 for unknown (null or -1).
                int rank = (altitudes.get(i) != null && ((Integer) altitudes.get(i)).intValue() != -1) ?
                        ((Integer) altitudes.get(i)).intValue() : 0;

                Waypoint wp = new Waypoint();
                wp.lat = ((Float) latitudes.get(i)).floatValue();
                wp.lon = ((Float) longitudes.get(i)).floatValue();
                wp.rank = rank;
                // Every waypoint gets the same timestamp, since the chart is fed positions and
                // heights only.
                wp.time = now;

                l.add(wp);
            }
            // Clears the selection before dataset 0 is replaced, so no index into the old list
            // survives.
            track.setSelectedIndex(-1);
            track.resetSegment(0, l);
        }
    }

    public final void updateNearest(float currentLat, float currentLon)
    {
        if (track != null)
        {
            // min starts at -1 as a sentinel, so the first point is always taken.
            float min = -1.0f;
            int minIndex = -1;

            for (int i = 0; i < longitudes.size(); i++)
            {
                float loni = ((Float) longitudes.get(i)).floatValue();
                float lati = ((Float) latitudes.get(i)).floatValue();
                // Manhattan distance in degrees, with longitude and latitude weighed equally; it
                // picks the nearest point and is not a length in metres.
                float dist = Math.abs(loni - currentLon) + Math.abs(lati - currentLat);

                if (dist < min || min < 0)
                {
                    minIndex = i;
                    min = dist;
                }
            }

            track.setSelectedIndex(minIndex);

            // The segment text follows the cursor only in mode 2.
            if (mode == 2 && segments.size() > 0)
            {
                // Defaults to the last segment when no key exceeds minIndex.
                int newNearestSegmentIndex = segments.size() - 1;
                int j = 0;
                for (Iterator it = segments.keySet().iterator(); it.hasNext(); j++)
                {
                    int k = ((Integer) it.next()).intValue();
                    // Keys are exclusive end counts, so the first key above minIndex marks its
                    // segment. With keys 4 and 9 and minIndex 6, j is 1 and the text for segment 2
                    // is shown.
                    if (minIndex < k)
                    {
                        newNearestSegmentIndex = j;
                        break;
                    }
                }
                if (nearestSegmentIndex != newNearestSegmentIndex)
                {
                    debugLog("newNearestSegmentIndex=" + newNearestSegmentIndex);
                    nearestSegmentIndex = newNearestSegmentIndex;
                    // buildSegmentText takes a 1-based number, hence the +1.
                    currentText = buildSegmentText(newNearestSegmentIndex + 1);
                    infoView.setText(currentText);
                }
            }
        }
    }

    public final void addPointSync(double[] lonLat, int pointTime)
    {
        // Wrapper for callers that do not already hold the list lock.
        synchronized (altitudes)
        {
            addPoint(lonLat, pointTime);
        }
    }

    public final void addPoint(double[] lonLat, int pointTime)
    {
        // lonE6 and latE6 grow in steps of 10, independently of the lists, so their length can be
        // larger than pointCount.
        if (lonE6.length <= pointCount)
        {
            int newSize = lonE6.length + 10;
            int[] newLonE6 = new int[newSize], newLatE6 = new int[newSize];

            System.arraycopy(lonE6, 0, newLonE6, 0, lonE6.length);
            System.arraycopy(latE6, 0, newLatE6, 0, lonE6.length);

            debugLog("array expand. " + lonE6.length + "->" + newSize);
            lonE6 = newLonE6;
            latE6 = newLatE6;
        }

        // The cast truncates toward zero: 139.7671239 becomes 139767123.
        lonE6[pointCount] = (int) (lonLat[0] * 1000000D);
        latE6[pointCount] = (int) (lonLat[1] * 1000000D);

        // The lists hold floats, about seven significant digits, while lonE6 and latE6 keep the
        // full microdegree value.
        longitudes.add(Float.valueOf((float) lonLat[0]));
        latitudes.add(Float.valueOf((float) lonLat[1]));

        pointTimes.add(Integer.valueOf(pointTime));

        // null placeholders keep all six lists the same length; these three entries are filled
        // later.
        segmentDistances.add(null);
        altitudes.add(null);
        segmentMinutes.add(null);

        // Incremented last so it matches the list sizes once the point is complete.
        pointCount++;
    }

    ////////////////////////////////////////////////////////////////////////
    public final void fetchHeights(int startCurrentIndex, int currentIndex)
    {
        // Requests heights for the inclusive index range startCurrentIndex..currentIndex.
        debugLog("singleHeight:is=" + startCurrentIndex + ",ie=" + currentIndex);

        ArrayList lonIn = new ArrayList(), latIn = new ArrayList();

        for (int i = startCurrentIndex; i <= currentIndex; i++)
        {

            // Pads with nulls so set cannot fail for indices past the list end.
            while (altitudes.size() <= i)
            {
                altitudes.add(null);
            }

            try
            {
                // -1 marks the height as pending; it stays -1 if no value comes back.
                altitudes.set(i, Integer.valueOf(-1));
            }
            catch(IndexOutOfBoundsException e)
            {
                // Index errors are rethrown as InputMismatchException tagged HL1, with the list
                // size and index.
                throw new InputMismatchException("IndexOutOfBoundsException:HL1:" + altitudes.size() + ":" + i);
            }

            latIn.add(Double.valueOf(((Float) latitudes.get(i)).floatValue()));
            lonIn.add(Double.valueOf(((Float) longitudes.get(i)).floatValue()));
        }

        MainAct act = activity;
        // MSPM 0 makes b1 true, 2 makes b2 false, and the default 1 gives b1 false and b2 true.
        boolean b1 = SettingsStore.getStartPrefs(act).getInt("MSPM", 1) == 0;
        boolean b2 = SettingsStore.getStartPrefs(act).getInt("MSPM", 1) != 2;
        int[] heights = AltitudeHelper.queryAltitudes(act, latIn, lonIn, b2, b1);

        // Nothing is written if the query returned null or the list shrank below the range while
        // it ran.
        if (altitudes.size() >= currentIndex + 1 && heights != null)
        {
            for (int i = startCurrentIndex; i <= currentIndex; i++)
            {
                // heights is indexed from 0 at startCurrentIndex.
                int h = heights[i - startCurrentIndex];
                // -1000 means no value for this point, which leaves the -1 marker in place.
                if (h != -1000)
                {
                    try
                    {
                        altitudes.set(i, Integer.valueOf(h));
                    }
                    catch(IndexOutOfBoundsException e)
                    {
                        throw new IllegalThreadStateException("IndexOutOfBoundsException:HL2:" + altitudes.size() + ":" + i);
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    public final void exportSegment(int[] latitudes, int[] longitudes, long[] pageOffsets, int currentIndex1, int currentIndex2, boolean invert,
                               double timeFactor)
    {
        // The range is inclusive: orders 3..7 give segmentSize 4 and five points.
        int[] lats, lons, newPageOffsets;
        int segmentSize = currentIndex2 - currentIndex1;
        lats = new int[segmentSize + 1];
        lons = new int[segmentSize + 1];
        newPageOffsets = new int[segmentSize + 1];

        // Only a factor of exactly 1.0 keeps the track's own times.
        boolean custom = timeFactor != 1.0d;

        for (int i = 0; i <= segmentSize; i++)
        {
            if (!invert)
            {
                lats[i] = latitudes[currentIndex1 + i];
                lons[i] = longitudes[currentIndex1 + i];

                long pageOffset;
                if (!custom)
                {
                    pageOffset = pageOffsets[currentIndex1 + i];
                }
                else
                {
                    // Intervals are scaled from the first output point. With times 1,000,000 and
                    // 1,060,000 ms and factor 1.5, the second becomes 1,090,000 ms, stored as 1090
                    // s.
                    long interval = pageOffsets[currentIndex1 + i] - pageOffsets[currentIndex1];
                    pageOffset = pageOffsets[currentIndex1] + (long) (interval* timeFactor + 0.5D);
                }
                // Milliseconds become whole seconds, truncated, as loadPoints reads an int.
                newPageOffsets[i] = (int)(pageOffset/1000L);
            }
            else
            {
                lats[i] = latitudes[currentIndex2 - i];
                lons[i] = longitudes[currentIndex2 - i];

                long pageOffset;
                if (!custom)
                {
                    pageOffset = pageOffsets[currentIndex2 - i];
                }
                else
                {
                    // Inverted output is measured from currentIndex2, so intervals are negative
                    // and times decrease along the new points.
                    long interval = pageOffsets[currentIndex2 - i] - pageOffsets[currentIndex2];
                    pageOffset = pageOffsets[currentIndex2] + (long) (interval* timeFactor + 0.5D);
                }
                newPageOffsets[i] = (int)(pageOffset/1000L);
            }
        }

        StringBuilder sb = new StringBuilder();
        // Divides microdegrees back to degrees for the text form.
        float dm = 1000000.0F;

        for (int i = 0; i < lats.length; i++)
        {
            if (i > 0)
            {
                sb.append(" ");
            }
            // Builds "lat,lon,value" tokens separated by spaces, which is the format loadPoints
            // parses. loadPoints with hasTime=true stores the third field as the point time.
            sb.append(lats[i] / dm).append(",").append(lons[i] / dm).append(",").append(newPageOffsets[i]);
        }

        // Appends the new points and a segment under the list lock.
        synchronized (altitudes)
        {
            loadPoints(sb.toString(), true, false);
        }
    }

    public static void debugLog(String text)
    {
        // Logs only when MainAct.debugMode is set.
        if (MainAct.debugMode)
        {
            Log.d("**chiz GeoMeasure", text);
        }
    }

    public final String buildSegmentText(int segmentIndex)
    {
        StringBuilder sb = new StringBuilder();
        String s;

        // segmentIndex is 1-based. The newest segment is always rebuilt, since rollbackLastPoint
        // can still shorten it.
        if (segmentIndex != segments.size())
        {
            s = (String) segmentTextCache.get(Integer.valueOf(segmentIndex - 1));
            if (s != null)
            {
                debugLog("segMesCache used.");
                sb.append(s);
            }
        }

        int d = useYard;
        Context ctx = activity;

        // On a cache miss, the segment is found by walking the TreeMap to its zero-based order; no
        // match returns "".
        if (sb.length() == 0)
        {
            s = null;

            int segmentOrder = segmentIndex - 1;
            TrackSegment segment = null;

            Iterator it = segments.entrySet().iterator();
            for (int order = 0; it.hasNext(); order++)
            {
                Map.Entry me = (Map.Entry) it.next();
                if (segmentOrder == order)
                {
                    segment = (TrackSegment) me.getValue();
                    break;
                }
            }
            if (segment != null)
            {
                int startIndex = segment.start;
                int endIndex = segment.end;
                debugLog("segment.S=" + startIndex + ",E=" + endIndex);

                int currentDistance = 0;

                // Sums legs start..end-2. Segment (2,6) adds legs 2, 3 and 4, from point 2 to
                // point 5.
                for (int i = startIndex; i <= endIndex - 2; i++)
                {
                    currentDistance += ((Integer) segmentDistances.get(i)).intValue();
                }
                debugLog("segmentDistance=" + currentDistance);

                Integer heightDiff = null;
                int maxHeightDiff = 0, minHeightDiff = 0;
                // true while every altitude of the segment is known
                boolean hok = false;

                // Needs heights at both ends; any null in between clears hok.
                if (useSrtm && altitudes.get(startIndex) != null && altitudes.get(endIndex - 1) != null)
                {
                    hok = true;
                    heightDiff = Integer.valueOf(((Integer) altitudes.get(endIndex - 1)).intValue() - ((Integer) altitudes.get(startIndex)).intValue());

                    int old = ((Integer) altitudes.get(startIndex)).intValue();
                    // Accumulates climb and descent: heights 100, 120, 110, 130 give 40 up and 10
                    // down.
                    for (int i = startIndex + 1; i <= endIndex - 1; i++)
                    {
                        Integer cur = (Integer) altitudes.get(i);
                        if (cur != null)
                        {
                            if (cur.intValue() > old)
                            {
                                maxHeightDiff += cur.intValue() - old;
                            }
                            else
                            {
                                minHeightDiff += old - cur.intValue();
                            }
                            old = cur.intValue();
                        }
                        else
                        {
                            hok = false;
                        }
                    }
                }
                debugLog("segmentHeightDiff=" + heightDiff);

                StringBuilder sb2 = new StringBuilder();
                sb2.append(ctx.getString( R.string.gm_segment, Integer.valueOf(segmentIndex) ));
                if (d == 1)
                {
                    // Yards are divided by 1760 for miles.
                    sb2.append(ctx.getString( R.string.gu_m_dist_yd, currentDistance, currentDistance / 1760.0F ));
                }
                else
                {
                    sb2.append(ctx.getString( R.string.gu_m_dist, currentDistance, currentDistance / 1000.0F ));
                }

                if (useSrtm)
                {
                    // Full-width spaces indent the slope lines under the segment heading.
                    sb2.append("\n").append("　　").append( ctx.getString( R.string.gm_ave_slope_t ) );

                    if (heightDiff != null)
                    {
                        int avekoubai;
                        // A zero or negative distance gives slope 0 instead of dividing by zero.
                        if (currentDistance <= 0)
                        {
                            debugLog("currentDistance invalid=" + currentDistance);
                            avekoubai = 0;
                        }
                        else
                        {
                            // Integer percent, truncated: 50 m over 1200 gives 4.
                            avekoubai = heightDiff.intValue() * 100 / currentDistance;
                        }
                        debugLog("avekoubai=" + avekoubai);

                        sb2.append(ctx.getString( R.string.gm_ave_slope_m
                                , avekoubai > 0 ? ctx.getString( R.string.gm_slope_sign_u1 ) : avekoubai < 0 ? ctx.getString( R.string.gm_slope_sign_d1 )
                                        : ""
                                , Integer.valueOf(Math.abs(avekoubai)), heightDiff ));

                        // Totals of climb and descent appear only when every height in the segment
                        // is known.
                        if (hok)
                        {
                            sb2.append("\n").append("　　").append( ctx.getString( R.string.gm_slope_alttotal, String.valueOf(maxHeightDiff), String.valueOf(minHeightDiff) ) );
                        }
                    }
                    else
                    {
                        sb2.append(ctx.getString( R.string.gm_ave_slope_m_err ));
                    }
                }
                s = sb2.toString();
            }

            if (s != null)
            {
                sb.append(s);
                // The text is cached under its zero-based order; only segments other than the
                // newest read it back.
                segmentTextCache
                        .put(Integer.valueOf(segmentIndex - 1), s);
            }
            else
            {
                return "";
            }
        }

        // Appends the height span that updateHeightRange computed.
        if (useSrtm && maxSlope != null)
        {
            sb.append("\n").append(ctx.getString( R.string.gm_max_slope_m, maxSlope, maxHeight, minHeight ));
        }

        int totalMinutes = 0;
        // Stops at the first null, normally the last point's entry.
        for (Iterator it = segmentMinutes.iterator(); it.hasNext(); ) {
            Integer minutes = (Integer) it.next();
            if (minutes == null) {
                break;
            }
            totalMinutes += minutes.intValue();
        }
        // The legs hold seconds; minutes are rounded up: 61 seconds gives 2 and 60 gives 1.
        int totalHour = (int) Math.ceil(totalMinutes / 60.0D);

        String text;
        // Over 100000 a different total-distance string is used.
        if (d == 1)
            text = ctx.getString( R.string.gu_m_total_dist_yd, totalDistance, totalDistance / 1760.0F, totalHour );
        else text = ctx.getString( totalDistance > 100000 ? R.string.gu_m_total_dist100 : R.string.gu_m_total_dist,
                totalDistance, totalDistance / 1000.0F, totalHour );

        // Configuration orientation 2 is landscape, where the total goes on the same line after a
        // comma.
        int orientation = ctx.getResources().getConfiguration().orientation;

        // Returns the segment text joined with the total line.
        return DialogUtil.appendAll(sb, orientation == 2 ? ", " : "\n", text);
    }

    public final void loadPoints(String sourceLatLngText, boolean hasTime, boolean delLastPoint)
    {
        int currentIndex;
        if (delLastPoint)
        {
            // Drops the previous last point before appending the new text. lonE6 and latE6 are not
            // cleared here.
            currentIndex = pointCount - 1;
            pointCount--;
            longitudes.remove(currentIndex);
            latitudes.remove(currentIndex);
            pointTimes.remove(currentIndex);
            altitudes.remove(currentIndex);
            segmentDistances.remove(currentIndex);
            segmentMinutes.remove(currentIndex);
        }
        // Index of the last point before the new ones, -1 when empty; the new segment starts
        // there.
        currentIndex = pointCount - 1;
        // Input is "lat,lon[,seconds]" tokens separated by single spaces.
        String split[] = sourceLatLngText.split(" ");
        for (int i = 0; i < split.length; i++)
        {
            String anotherSplit[] = split[i].split(",");
            // Tokens with fewer than two comma-separated fields are skipped. Field 0 is the
            // latitude and field 1 the longitude, which goes first (x) into longitudes.
            if (anotherSplit.length > 1)
            {
                double lonLat[] = {
                        Double.parseDouble(anotherSplit[1]), Double.parseDouble(anotherSplit[0])
                };
                int pointTime = 0;
                if (hasTime)
                {
                    // With hasTime true, every accepted token needs an integer third field, or
                    // parsing throws.
                    pointTime = Integer.parseInt(anotherSplit[2]);
                }
                addPointSync(lonLat, pointTime);
            }
        }

        // Loading starts from the previous last point, so the leg into the first new point is
        // included.
        startLoading(currentIndex);
        int startCurrentIndex = currentIndex;
        currentIndex = pointCount;
        // Both end and lastEnd are the new count, and the key matches, as rollbackLastPoint
        // expects.
        TrackSegment seg = new TrackSegment(startCurrentIndex, currentIndex, currentIndex);
        segments.put(Integer.valueOf(pointCount), seg);
    }

    public final void startLoading(int startCurrentIndex)
    {
        debugLog((new StringBuilder()).append("startCurrentIndex=").append(startCurrentIndex).append(",currentIndex=").append(pointCount).toString());

        int textCode;
        // The progress message reads loading with heights on and calculating without.
        if (useSrtm)
        {
            textCode = R.string.gu_m_loading;
        }
        else
        {
            textCode = R.string.gu_m_calcing;
        }
        MainAct act = activity;
        // The dialog goes to the background task together with this instance and the start index.
        Dialog pasd = BookmarkStorage.createProgressDialog(act, act.getString( textCode));
        pasd.show();
        (new BackgroundTask3(startCurrentIndex, 0, this, pasd)).start();
    }

    public final void startMode(int m)
    {
        MapState.pressedIndex++;
        // Clears the old text and shows the info view for the new session.
        currentText = "";
        infoView.setText("");
        infoView.setVisibility(View.VISIBLE);

        MainAct act = activity;
        act.clearPhotoBitmapCache();

        // Resets the track selection so the first tap cannot pair with an older one.
        lastActiveIndex = -1;
        lastNearestOrder = -1;
        mode = m;

        switch (mode)
        {
            case 1:
                // Mode 1 reads both settings again at each start; non-numeric text counts as 0.
                fitted = false;
                {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
                    String s = pref.getString("PK_MEASURE_FITROADMODE", String.valueOf(0));
                    int fitRoadMode0;
                    try {
                        fitRoadMode0 = Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        fitRoadMode0 = 0;
                    }
                    fitRoadMode = fitRoadMode0 == 1;
                }
                {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
                    String s = pref.getString("PK_MEASURE_TRAVELMODE", String.valueOf(0));
                    int travelMode0;
                    try {
                        travelMode0 = Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        travelMode0 = 0;
                    }

                    // stored setting -> internal travel mode (inverse of savePreferences)
                    travelMode = travelMode0 == 0 ? 2
                                                    : travelMode0 == 1 ? 0
                                                                        : travelMode0 == 2 ? 1
                                                                                            : 2
                    ;
                }
                // For mode 1, prompts the user to fix the first point.
                Toast.makeText(act, R.string.gu_m_fix_1st, Toast.LENGTH_SHORT).show();
                break;

            case 4:
                Toast.makeText(act, R.string.gm_t_start_slopeviewmode, Toast.LENGTH_SHORT).show();
                break;
        }
        // Button visibility and the settings label follow the new mode.
        updateButtons();
    }

    ///////////////////////////////////////////////////////////////////////
    public final void drawRoute(CommonGraphics g, boolean currentStart, int curImageX, int curImageY, int bgMapDestWidth, int bgMapDestHeight,
                                int gridLonE6, int gridLatE6, int sliceSpanLonE6, int sliceSpanLatE6, int mLonE6, int mLatE6)
    {
        // Two passes: the first draws the legs, the second draws balls or front-colour lines over
        // the visible points.
        int size = longitudes.size();
        ArrayList screenPoints = new ArrayList(size);

        Paint pFront = ui.MapState.redPaint;
        Paint pOutline = null;

        long oldSX = 0, oldSY = 0;
        boolean clip = false;
        for (int i = 0; i < size; i++)
        {
            // mLonE6 and mLatE6 shift every point before projection.
            int moveX = lonE6[i] + mLonE6;
            int moveY = latE6[i] + mLatE6;
            long width = bgMapDestWidth;
            // width is a long so the product is computed in 64 bits. A 50,000,000 microdegree
            // offset times 1080 would overflow an int.
            int screenX = (int) ((moveX - gridLonE6) * width / sliceSpanLonE6);
            long height = bgMapDestHeight;
            // y is flipped because latitude grows upward while screen y grows downward.
            int screenY = (int) ((gridLatE6 - moveY) * height / sliceSpanLatE6);

            if (i > 0)
            {
                // a very short first segment switches to outlined drawing
                if (i == 1 && g.zoom * (Math.abs(oldSY - screenY) + Math.abs(oldSX - screenX)) / MainAct.densityScale < 12.0F)
                {
                    pFront = paint;
                    pOutline = g.invertColors ? ui.MapState.whitePaint : ui.MapState.blackPaint;
                    // The stroke width is set on the shared black or white paint object itself.
                    pOutline.setStrokeWidth(outlineWidth);
                    clip = true;
                }

                // Legs whose line does not touch the viewport are skipped.
                if (GeoUtil.segmentCrossesViewport(oldSX, oldSY, screenX, screenY, width, height))
                {
                    if (clip)
                    {
                        g.drawLine(oldSX, oldSY, screenX, screenY, pOutline);
                    }
                    else
                    {
                        g.drawLine(oldSX, oldSY, screenX, screenY, pFront);
                    }
                }
            }

            // Only points strictly inside the view are kept; points on the border are excluded.
            if (screenX > 0 && screenX < bgMapDestWidth
                    && screenY > 0 && screenY < bgMapDestHeight)
            {
                screenPoints.add(new Pair(Integer.valueOf(screenX), Integer.valueOf(screenY)));
            }

            if ( !currentStart && i == size - 1 )
            {
                // While currentStart is false, an orange line joins the last point to the current
                // image position.
                g.drawLine(screenX, screenY, curImageX, curImageY, ui.MapState.orangePaint);
            }

            oldSX = screenX;
            oldSY = screenY;
        }

        int cursorX = 0, cursorY = 0;
        for (int i = 0; i < screenPoints.size(); i++)
        {
            Pair pV = (Pair) screenPoints.get(i);
            int pointX = ( (Integer)pV.first ).intValue();
            int pointY = ( (Integer)pV.second ).intValue();

            // In outline mode, front-colour lines join consecutive visible points, so an
            // off-screen point between them is skipped.
            if (clip)
            {
                if (i > 0)
                {
                    g.drawLine(cursorX, cursorY, pointX, pointY, pFront);
                }
                cursorY = pointY;
                cursorX = pointX;
            }
            else
            {
                g.drawBallOrange(pointX, pointY);
            }
        }

        if (!TextUtils.isEmpty(currentText)) {
            String text;
            // The info view shows the full text or only its first line.
            if (MapState.showMeasure) text = currentText;
            else {
                String[] lines = TextUtils.split(currentText, "\n");
                text = lines[0];
            }
            infoView.setText(text);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    public final void finish(boolean disposing)
    {
        currentText = "";
        infoView.setText("");
        infoView.setVisibility(View.GONE);

        // Settings are saved before the mode is reset.
        savePreferences();

        mode = 0;
        fitSpinner.setVisibility(View.GONE);
        finishButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        backButton.setOnTouchListener(null);
        settingButton.setVisibility(View.GONE);
        settingButton.setOnTouchListener(null);

        if (useVibration)
        {
            AppUtil.checkVbdi4App(activity);
        }

        // Disposing skips the summary and result dialogs.
        if (disposing)
        {
            CyberJpMapView.onMeasureFinished(activity);
            return;
        }

        synchronized (altitudes)
        {
            // showSummary reads the lists, so it runs under the list lock.
            showSummary();
        }

        // With no distance, no result menu is shown.
        if (totalDistance == 0)
        {
            CyberJpMapView.onMeasureFinished(activity);
            return;
        }

        // Menu array, listener argument and dismiss argument differ by fitted.
        if (!fitted)
        {
            String menu[] = activity.getResources().getStringArray(R.array.measure_fin_menu2);
            AlertDialog d = new AlertDialog.Builder(activity)
                    .setTitle(R.string.gm_measured_dt)
                    .setItems(menu, new WalkSpeedDialogListener(this, 0))
                    .show();
            d.setOnDismissListener(new DismissHandler(this, 1));
        }
        else
        {
            String menu[] = activity.getResources().getStringArray(R.array.measure_fin_menu);
            AlertDialog d = new AlertDialog.Builder(activity)
                    .setTitle(R.string.gm_measured_dt)
                    .setItems(menu, new WalkSpeedDialogListener(this, 1))
                    .show();
            d.setOnDismissListener(new DismissHandler(this, 0));
        }

    }//finish

    ///////////////////////////////////////////////////////////////////////
    public final void onTap(double[] lonLat)
    {
        ArrayList times = segmentMinutes;
        ArrayList dists = segmentDistances;
        Integer zero = Integer.valueOf(0);

        // Taps are ignored in mode 5.
        if (mode != 5)
        {
            if (useVibration)
            {
                AppUtil.checkVbdi4App(activity);
            }

            TrackChart layerStack = activity.layerStack;
            int _lastPointTrkActiveIndex;
            int _lastPointTrkNearestOrder;
            // A track point is taken as selected only when layerStack.marker is below
            // MapConfig.navHighlightDistance. Otherwise the selection resets to -1, with order 0 for the
            // previous tap.
            if (layerStack != null && layerStack.marker < com.selrovio.chizroid.MapConfig.navHighlightDistance)
            {
                _lastPointTrkActiveIndex = lastActiveIndex;
                _lastPointTrkNearestOrder = lastNearestOrder;
                lastActiveIndex = layerStack.dataSetIndex;
                lastNearestOrder = layerStack.selectedIndex;
            }
            else
            {
                lastActiveIndex = -1;
                lastNearestOrder = -1;
                _lastPointTrkActiveIndex = -1;
                _lastPointTrkNearestOrder = 0;
            }

            debugLog("lastPointTrkActiveIndex=" + lastActiveIndex + ",lastPointTrkNearestOrder=" + lastNearestOrder);
            debugLog("lastLastActiveIndex=" + _lastPointTrkActiveIndex + ",lastLastNearestOrder=" + _lastPointTrkNearestOrder);

            // The first tap only stores the point: no loading and no segment.
            if (mode == 1)
            {
                Toast.makeText(MainAct.appContext, activity.getString(R.string.gu_m_fix_2nd), Toast.LENGTH_SHORT).show();
                addPointSync(lonLat, 0);
                mode = 2;
                return;
            }
            else if (mode == 4)
            {
                // Slope view stores one point and switches selectedIndex to the tapped track
                // layer.
                addPointSync(lonLat, 0);
                mode = 5;
                savedActiveIndex = activity.selectedIndex;
                activity.selectedIndex = lastActiveIndex;
                return;
            }

            // two consecutive taps on the same track: take over the track section between them
            if (lastNearestOrder >= 0 && lastActiveIndex == _lastPointTrkActiveIndex)
            {
                // Layer 0 is the base track, read from the activity's base arrays; higher layers
                // map to the cached lists at layer minus 1.
                int index = lastActiveIndex - 1;
                int startSegOrder, endSegOrder;
                boolean invert;
                // invert is set when the second tap lies earlier on the track, so the copy runs
                // backward.
                if (_lastPointTrkNearestOrder > lastNearestOrder)
                {
                    startSegOrder = lastNearestOrder;
                    endSegOrder = _lastPointTrkNearestOrder;
                    invert = true;
                }
                else
                {
                    startSegOrder = _lastPointTrkNearestOrder;
                    endSegOrder = lastNearestOrder;
                    invert = false;
                }

                debugLog("trk=" + index + ",s=" + startSegOrder + ",e=" + endSegOrder);

                // Two taps on the same point add nothing, but the tap still ends here.
                if (startSegOrder != endSegOrder)
                {
                    int[] _latitudes, _longitudes;
                    long[] _pageOffsets;
                    if (index < 0)
                    {
                        _latitudes = activity.baseLats;
                        _longitudes = activity.baseLons;
                        _pageOffsets = activity.trackPointTime;
                    }
                    else
                    {
                        _latitudes = (int[]) activity.cachedPageLists.get(index);
                        _longitudes = (int[]) activity.cachedIndexLists.get(index);
                        _pageOffsets = (long[]) activity.trackBkPointTime.get(index);
                    }

                    // Per-point values are compared with altLimit below.
                    int[] b = activity.layerStack.segments[lastActiveIndex].sys;

                    // PK_MEASURE_CONFTIME defaults to 2. Value 2 always asks for the time, 1 asks
                    // only for inverted copies, and other values never ask.
                    int confType = 2;
                    {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                        String s = pref.getString("PK_MEASURE_CONFTIME",
                            String.valueOf(2));
                        try {
                            confType = Integer.parseInt(s);
                        } catch (NumberFormatException e) {
                            // keep the default
                        }
                    }

                    // A first time of zero is taken to mean the track has no times, so no dialog
                    // appears.
                    if (_pageOffsets[0] != 0 && (confType == 2 || invert && confType == 1))
                    {
                        // Seconds between the two points, truncated to minutes: 754 s gives 12.
                        int selValue = (int) Math.abs(_pageOffsets[endSegOrder] / 1000L - _pageOffsets[startSegOrder] / 1000L);
                        int currentMinute = selValue / 60;

                        final EditText et = new EditText(activity);
                        et.setText(String.valueOf(currentMinute));
                        et.setInputType(InputType.TYPE_CLASS_NUMBER);

                        AlertDialog.Builder b2 = new AlertDialog.Builder(activity);
                        b2.setTitle(R.string.gm_confirmtime_dt);

                        ArrayList l2 = new ArrayList();

                        if (invert)
                        {
                            l2.add(activity.getString( R.string.gm_conftime_m1 ));
                        }

                        // sum up the rest periods (levels below the limit) along the section
                        int altLimit = activity.layerStack.altLimit;
                        int inc = 0;
                        int sH = -1;
                        // A run starts at the first point below altLimit and ends at the next
                        // point at or above it. Values below the limit at 100 s and 160 s, then
                        // above at 400 s, add 300 s. A run still open at the end is not counted.
                        for (int i = 0; i <= endSegOrder - startSegOrder; i++)
                        {
                            int x = invert ? endSegOrder - i : startSegOrder + i;
                            if (b[x] < altLimit)
                            {
                                if(sH < 0) {
                                    sH = (int) (_pageOffsets[x] / 1000L);
                                    debugLog("RStart:" + sH);
                                }
                            } else if(sH >= 0) {
                                debugLog("RFinish:" + (_pageOffsets[x] / 1000L));
                                int rt = Math.abs((int) (_pageOffsets[x] / 1000L) - sH);
                                debugLog("RT:"+rt);
                                inc += rt;
                                sH = -1;
                            }
                        }
                        int restTimeMin = inc / 60;
                        debugLog("restTimeMin="+restTimeMin);
                        if(restTimeMin > 0) {
                            l2.add( activity.getString( R.string.gm_conftime_m2, Integer.valueOf(restTimeMin) ));
                        }

                        String msg;
                        if (!l2.isEmpty())
                        {
                            // The header line goes first, ahead of the inversion and rest lines.
                            l2.add(0, activity.getString( R.string.gm_conftime_m3 ));
                            msg = "\n\n" + TextUtils.join("\n", l2);
                        } else {
                            msg = "";
                        }
                        b2.setMessage(activity.getString(R.string.gm_confirmtime_dm) + msg);

                        b2.setView(et);
                        // OK hands the section data to the listener; cancel runs bw3 with the
                        // previous selection.
                        b2.setPositiveButton(R.string.dialog_ok, new ValueInputClickListener(this, et, currentMinute, selValue
                                , _latitudes, _longitudes, _pageOffsets, startSegOrder, endSegOrder, invert));
                        MapViewTask3 bw3 = new MapViewTask3(this
                        , _lastPointTrkActiveIndex,
                        _lastPointTrkNearestOrder, 3);

                        b2.setNegativeButton(R.string.dialog_cancel,
                                new DialogClickListener(29, bw3));
                        b2.show().setOnCancelListener(new CancelHandler(6, bw3));
                        // The export then happens from the dialog listener, not here.
                        return;
                    }

                    // Without a confirmation dialog, the section is copied with its original
                    // times.
                    exportSegment(_latitudes, _longitudes, _pageOffsets, startSegOrder, endSegOrder, invert, 1.0D);
                }

                return;
            }

            // An ordinary tap after the first point.
            mode = 3;
            if (fitRoadMode)
            {
                addPointSync(lonLat, 0);

                int currentIndex = longitudes.size() - 1;
                int matchIndex = currentIndex - 1;
                try
                {
                    // The previous last point's leg gets 0 instead of null, so sums that unbox it
                    // see 0 until the route result arrives.
                    dists.set(matchIndex, zero);
                    times.set(matchIndex, zero);
                }
                catch(IndexOutOfBoundsException e)
                {
                    // Index errors are rethrown as UnsupportedOperationException tagged JSR, with
                    // both list sizes and the index.
                    throw new UnsupportedOperationException("IndexOutOfBoundsException:JSR:" + dists.size() + ":" + times.size() + ":" + matchIndex);
                }

                RouteApi r = new RouteApi(activity);
                int mode0 = travelMode;
                double fromLat = ((Float) latitudes.get(matchIndex)).floatValue();
                double fromLon = ((Float) longitudes.get(matchIndex)).floatValue();
                double toLat = ((Float) latitudes.get(currentIndex)).floatValue();
                double toLon = ((Float) longitudes.get(currentIndex)).floatValue();
                MultiCallback2 callback = new MultiCallback2(2, this);
                boolean unavailable = MapState.routeApiDisabled;
                Activity act = (Activity) r.context;
                // With the route API disabled, a dialog is shown and the callback completes at
                // once without a route.
                if (unavailable)
                {
                    RouteApi.showApiDisabledDialog(act);
                    callback.onComplete();
                    return;
                }
                DetachSafeProgressDialog progress = TextUtil.showProgress(act, R.string.wav_prg1, act);
                // The route request runs in the background behind a progress dialog.
                BookmarkStorage.runInBackground(new ApiCallTask(r, mode0, fromLat, fromLon, toLat, toLon, callback, progress));
            }
            else
            {
                // Both values equal the last index before the tap; this relies on the point stored
                // by the mode-1 tap.
                int startCurrentIndex = longitudes.size() - 1;
                int currentIndex = pointCount - 1;
                int pointDistance = divideSpanPixels;
                if (pointDistance > 0)
                {
                    // fill in intermediate points every pointDistance pixels
                    float startLon = ((Float) longitudes.get(startCurrentIndex)).floatValue();
                    float startLat = ((Float) latitudes.get(startCurrentIndex)).floatValue();
                    double deltaLon = lonLat[0] - startLon;
                    double deltaLat = lonLat[1] - startLat;
                    // atan2(dLat, dLon) measures the angle from the longitude axis, so cos gives
                    // the longitude step and sin the latitude step. Longitude and latitude degrees
                    // are treated as equal units.
                    double rad = Math.atan2(deltaLat, deltaLon);

                    double remainLon = startLon - lonLat[0];
                    double remainLat = startLat - lonLat[1];
                    double maxLen = Math.sqrt(remainLat * remainLat + remainLon * remainLon);
                    debugLog("maxLen=" + maxLen);

                    // Without a usable map scale, the step is 0.1 degree.
                    double eachLen = 0.1d;

                    ScaleBar mapScale = activity.mapScale;
                    if (mapScale != null) {
                        float pixelsPerDegree = mapScale.pixelsPerDegree;
                        if (pixelsPerDegree > 0) {
                            // 20 px at 4000 px per degree gives 0.005 degree steps; a 0.023 degree
                            // tap adds four fill points at 0.005 to 0.020.
                            eachLen = pointDistance / pixelsPerDegree;
                        }
                    }
                    debugLog("degE6Unit=" + eachLen);

                    int mi = 1;
                    do
                    {
                        double moveLen = (double) mi * eachLen;
                        double newLon = moveLen * Math.cos(rad) + startLon;
                        double newLat = moveLen * Math.sin(rad) + startLat;

                        double dlon = startLon - newLon;
                        double dlat = startLat - newLat;
                        double tmpLen = Math.sqrt(dlat * dlat + dlon * dlon);

                        // Stops before reaching the tapped point, which is added after the loop.
                        if (tmpLen >= maxLen)
                        {
                            break;
                        }
                        addPointSync(new double[]{newLon, newLat}, 0);
                        mi++;
                    }
                    while (true);
                }
                addPointSync(lonLat, 0);

                // Loading covers the leg from the previous last point.
                startLoading(startCurrentIndex);

                // The new segment runs from the previous last point to the new count.
                TrackSegment seg = new TrackSegment(currentIndex, pointCount, pointCount);
                segments.put(Integer.valueOf(pointCount), seg);
            }
        }
    }

    public final void initTrackChart()
    {
        track = new TrackChart();
        // The chart is built highlighted, with the screen density and debug flag.
        track.highlighted = true;
        track.setup(MainAct.densityScale, MainAct.debugMode, activity.getApplicationContext());
    }

    public final void setupListeners(MainAct act)
    {
        // Finish, back and settings each get their own handler.
        finishButton.setOnClickListener(new ActionClickListener3(act, 3));
        backButton.setOnTouchListener(new MeasureTouchHandler(this, act));
        settingButton.setOnClickListener(new ClickHandler(this, act, 9, false));
    }

    public final boolean rollbackLastPoint()
    {
        debugLog("rollbackLastPoint. currentIndex=" + pointCount);

        // In slope view, back ends the whole measurement.
        if (mode == 5)
        {
            GeoMeasure.endMeasure(activity);
            return true;
        }
        else
        {
            // The first back press after a track selection only clears the selection.
            if (lastActiveIndex >= 0)
            {
                lastActiveIndex = -1;
                lastNearestOrder = -1;
                return false;
            }
            else if (pointCount <= 1)
            {
                // With one point or none, the session ends with zero distance and returns true.
                totalDistance = 0;
                finish(false);
                return true;
            }
            else
            {
                TrackSegment segment = (TrackSegment) segments.get(Integer.valueOf(pointCount));
                // Without a segment for the current count, nothing changes and mode stays as it
                // is.
                if (segment == null)
                {
                    debugLog("segment == null");
                    return false;
                }
                int currentIndex = pointCount - 1;

                // Counts the segment's points beyond its start and last point. Segment (2,6) with
                // pointCount 6 gives 5-2-1 = 2, so the dialog offers to delete the whole segment.
                int startSegOrder = currentIndex - segment.start - 1;
                // The dialog appears only for an untouched segment (pointCount == lastEnd) with
                // fill points; a shortened one loses one point per press.
                if ( pointCount == segment.lastEnd && startSegOrder > 0)
                {
                    ( new AlertDialog.Builder(activity)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle( R.string.dialog_confirm )
                            .setMessage(activity.getString(R.string.gm_segdelete, Integer.valueOf(startSegOrder)))
                            .setPositiveButton(R.string.dialog_yes, new OptionClickListener2(segment.start, 5, this))
                            .setNegativeButton(R.string.dialog_no, new DialogClickListener3(this, 20, segment) ) )
                            .show();
                }
                else
                {
                    synchronized (altitudes)
                    {
                        segments.remove(Integer.valueOf(pointCount));
                        pointCount--;
                        debugLog("removeIndex=" + pointCount);
                        // Clears the drawing coordinates of the removed point.
                        lonE6[pointCount] = 0;
                        latE6[pointCount] = 0;
                        longitudes.remove(pointCount);
                        latitudes.remove(pointCount);
                        pointTimes.remove(pointCount);
                        altitudes.remove(pointCount);
                        segmentDistances.remove(pointCount);
                        segmentMinutes.remove(pointCount);
                        // The new last point starts no leg, so its time no longer counts.
                        segmentMinutes.set(pointCount - 1, null);
                        // The segment is re-keyed under the new count while it keeps more than its
                        // start point. From (2,4), removing point 3 leaves only point 2, so the
                        // segment is dropped.
                        if (pointCount > segment.start + 1) {
                            segments.put(Integer
                                    .valueOf(pointCount), new TrackSegment(
                                    segment.start, pointCount, segment.lastEnd));
                        }
                        else
                        {
                            debugLog("segment purged:" + pointCount);
                        }
                        // The nested lock is reentrant. currentIndex equals the new pointCount, so
                        // the sum covers every remaining leg.
                        recalcDistanceSync(currentIndex);
                    }
                }
            }
            // Back after a removal leaves measuring in mode 2.
            mode = 2;
        }
        return false;
    }

    public final void recalcDistanceSync(int currentIndex)
    {
        synchronized (altitudes)
        {
            recalcDistance(currentIndex);
        }
    }

    public final void recalcDistance(int currentIndex)
    {
        // A single point has no legs, so the text stays empty.
        totalDistance = 0;
        if (pointCount == 1) {
            currentText = "";
        } else {
            // Sums legs 0..currentIndex-2; with 5 points and currentIndex 5, legs 0 to 3.
            for (int i = 0; i <= currentIndex - 2; i++)
            {
                totalDistance += ((Integer) segmentDistances.get(i)).intValue();
            }
            debugLog("totalDistance=" + totalDistance);
            if (useSrtm) {
                // The height range is refreshed before buildSegmentText reads it.
                updateHeightRangeSync();
            }
            // Text for the newest segment, whose number equals the segment count.
            currentText = buildSegmentText(segments.size());
        }
        // The chart is rebuilt even for a single point, so it never shows removed points.
        if (useSrtm) syncUpdateTrack();
        infoView.setText(currentText);
    }

    public static void showSaveDialog(MainAct a, String name0)
    {
        // The speak button is added only when speech input is available.
        boolean b = AppUtil.isSpeechAvailable(a);

        final EditText et = new EditText(a);
        // A null name becomes an empty field.
        String name = name0 == null ? "" : name0;
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setText(name);
        AlertDialog.Builder b2 = new AlertDialog.Builder(a).setIcon(android.R.drawable.ic_input_add)
                .setTitle(R.string.gm_savetracklog_dt).setMessage(R.string.ba_savename_ds).setView(et)
                .setPositiveButton(R.string.dialog_ok, new SaveGpxDialogListener(et, a, 0) )
                .setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(10));

        if (b)
        {
            b2.setNeutralButton(R.string.dialog_speak, new SaveGpxDialogListener(et, a, 1) );
        }

        b2.show()
        ;
    }

    public final void showSummary()
    {
        MainAct act = activity;
        String msg = act.getString(R.string.gu_m_finish);
        if (totalDistance > 0) {
            try {
                StringBuilder sb = new StringBuilder();

                int clip = 0;
                // Sums leg values until the first null.
                for(Iterator it = segmentMinutes.iterator(); it.hasNext(); ) {
                    Integer val1 = (Integer) it.next();
                    if (val1 == null) {
                        break;
                    }
                    clip += val1.intValue();
                }

                int totalHour = (int) Math.ceil(clip / 60.0D);

                int orientation = useYard;

                // The local named orientation holds useYard; 1 chooses the yard strings.
                if (orientation == 1)
                {
                    sb.append(act.getString(R.string.gm_clip_sum1_yd, totalDistance)).append("\n");
                    sb.append(act.getString( R.string.gm_clip_sum2_yd, totalDistance / 1760.0F ))
                            .append("\n");
                    sb.append(act.getString( R.string.gm_clip_sum3, totalHour )).append("\n");
                }
                else
                {
                    sb.append(act.getString( R.string.gm_clip_sum1, totalDistance )).append("\n");
                    sb.append(act.getString( R.string.gm_clip_sum2, totalDistance / 1000.0F))
                            .append("\n");
                    sb.append(act.getString( R.string.gm_clip_sum3, totalHour )).append("\n");
                }

                clip = 0;
                for (int i = 0; i < longitudes.size(); i++)
                {
                    if (i == 0)
                    {
                        sb.append("----\n");
                        sb.append(act.getString(R.string.gm_clip_detail_head1));
                        if (useSrtm) {
                            sb.append(act.getString(R.string.gm_clip_detail_head2));
                        }
                        sb.append("\n");
                    }
                    sb.append(String.valueOf(i + 1));

                    if (i > 0) {
                        // Running total per row, rounded up like the header total.
                        clip += ((Integer) segmentMinutes.get(i - 1)).intValue();
                    }
                    // Row format: number, hours rounded up, lat, lon, then the incoming leg
                    // distance (0 for the first row). With heights enabled it continues with
                    // height, percent slope and height change. A height of -1 is left out, as are
                    // the slope and change when either end is -1.
                    sb.append(",").append((int) Math.ceil(clip / 60.0D)).append(",").append(latitudes.get(i)).append(",").append(longitudes.get(i));

                    if (i == 0)
                    {
                        sb.append(",0");
                        if (useSrtm)
                        {
                            // Unboxing throws on a null height or distance. Outside debug mode the
                            // catch below then drops the table, and the toast shows only the
                            // finish message.
                            if (((Integer) altitudes.get(i)).intValue() != -1)
                            {
                                sb.append(",").append(altitudes.get(i));
                            }
                        }
                    }
                    else
                    {
                        sb.append(",").append(segmentDistances.get(i - 1));

                        if (useSrtm)
                        {
                            if (((Integer) altitudes.get(i)).intValue() != -1)
                            {
                                sb.append(",").append(altitudes.get(i));
                            }

                            if (((Integer) altitudes.get(i - 1)).intValue() != -1 && ((Integer) altitudes.get(i)).intValue() != -1)
                            {
                                int dh = ((Integer) altitudes.get(i)).intValue() - ( (Integer)altitudes.get(i - 1) ).intValue();
                                int ks;
                                // Integer percent slope, 0 for zero distance: 30 m over 400 gives
                                // 7.
                                if (( (Integer)segmentDistances.get(i - 1) ).intValue() <= 0)
                                    ks = 0;
                                else ks = (dh * 100) / (  (Integer)segmentDistances.get(i - 1) ).intValue();
                                sb.append(",").append(ks).append(",").append(dh);
                            }
                        }
                    }

                    sb.append("\n");
                }

                AppUtils.copyToClipboard(act, sb.toString());

                msg = msg + "\n" + act.getString(R.string.gu_m_clipboard);
            } catch (Exception e) {
                // In debug mode the failure is rethrown instead of swallowed.
                if (MainAct.debugMode) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
        }
        Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
    }

    public static void endMeasure(MainAct act)
    {
        // finish(true) runs first because it needs the instance before the reference is cleared.
        act.geoMeasure.finish(true);
        // Restores the selection saved when mode 5 began.
        act.selectedIndex = act.geoMeasure.savedActiveIndex;
        act.geoMeasure = null;
        act.kukanSlopeModeBtn.setBackgroundResource(R.drawable.mmbtn_subtrack);
        View view = act.kukanSlopeModeBtn;
        if (view != null) view.setVisibility(View.INVISIBLE);
        // Clears the static chart fragment before the overlay is refreshed.
        CommonGraphics.chart2Fragment = null;
        GeoMeasure measure = act.geoMeasure;
        if (measure != null && measure.mode == 5) {
            measure.track = null;
        }
        act.refreshOverlay();
    }

    public final void savePreferences()
    {
        {
            // Fit mode is always saved; travel mode is saved only while fit mode is on.
            int v = fitRoadMode ? 1 : 0;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("PK_MEASURE_FITROADMODE", String.valueOf(v));
            editor.apply();
        }
        if (fitRoadMode)
        {
            // Inverse of the startMode mapping: internal 0 to 1, 1 to 2, anything else to 0.
            int v = travelMode == 0 ? 1
                                    : travelMode == 1 ? 2
                                                        : 0;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("PK_MEASURE_TRAVELMODE", String.valueOf(v));
            editor.apply();
        }
    }

    public final void updateButtons()
    {
        Button activeBt;
        MainAct act = activity;

        // In slope modes only the slope button's background changes, and the info view is hidden.
        if (mode == 4 || mode == 5)
        {
            activeBt = (Button) act.findViewById(R.id.btnKukanSlopeViewMode);
            activeBt.setBackgroundResource(mode == 4 ? R.drawable.mmbtn_subtrack : R.drawable.mmbtn_subtrack_on);
            infoView.setVisibility(View.GONE);
            return;
        }

        finishButton.setVisibility(View.VISIBLE);
        settingButton.setVisibility(View.VISIBLE);
        updateSettingText(act);
        // The back button is shown only on Android 10 (API 29) and later.
        int startView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? View.VISIBLE : View.GONE;
        backButton.setVisibility(startView);
    }

    public final void updateSettingText(Context ctx)
    {
        // The label combines fit mode with the travel mode, or the straight-line text.
        String s0 = fitRoadMode ? (travelMode == 0 ? ctx.getString(R.string.gm_fitroad1) + "(" + ctx.getString(R.string.gm_travelmoode1) + ")"
            : travelMode == 1 ? ctx.getString(R.string.gm_fitroad1)
                + "(" + ctx.getString(R.string.gm_travelmoode2) + ")"
            : ctx.getString(R.string.gm_fitroad1)
                + "(" + ctx.getString(R.string.gm_travelmoode3) + ")"
        ) : ctx.getString(R.string.gm_fitroad2);

        int mode;
        // MSPM 0 and 2 have their own labels; any other value uses the middle one.
        mode = SettingsStore.getStartPrefs(ctx).getInt("MSPM", 1);
        String s1 = ctx.getString(mode == 0 ? R.string.msx_srtmPrecisionMode1t
            : mode == 2 ? R.string.msx_srtmPrecisionMode3t : R.string.msx_srtmPrecisionMode2t
        );
        // The second label line shows the height precision only when heights are on.
        String s2 = useSrtm ? ctx.getString(R.string.gm_srtm_desc, s1)
        : ctx.getString(R.string.msx_useSrtm_off);

        settingButton.setText(s0 + "\n" + s2);
    }

    public final void updateHeightRangeSync() {
        synchronized (altitudes) {
            updateHeightRange();
        }
    }

    public final void updateHeightRange() {
        // Reset to null, so an all-null list leaves maxSlope null and buildSegmentText omits the
        // line.
        minHeight = null;
        maxHeight = null;
        maxSlope = null;
        for (int i = 0; i < altitudes.size(); i++) {
            Integer val = (Integer) altitudes.get(i);
            // -1 markers are non-null and count as heights here.
            if (val != null) {
                if (minHeight == null || val.intValue() < minHeight.intValue()) minHeight = val;
                if (maxHeight == null || val.intValue() > maxHeight.intValue()) maxHeight = val;
            }
        }
        if (minHeight != null && maxHeight != null) {
            // Holds the span maximum minus minimum: heights 35 and 120 give 85.
            maxSlope = Integer.valueOf(maxHeight.intValue() - minHeight.intValue());
        }
    }

}
