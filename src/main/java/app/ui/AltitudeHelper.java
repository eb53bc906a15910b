/*
 * Serves as a mode-keyed listener object for settings screens and, through static methods, as the
 * altitude lookup for points and routes. For one point, getAltitudeText asks queryAltitude for a
 * value from elevation tiles. When none is ready, it returns a placeholder and calls
 * requestAltitude, unless the static loading flag that requestAltitude sets is already on.
 * getAltitudeMeters parses the number back out of that text. queryAltitudes handles a whole list
 * of points: it reads tiles when every checked point is inside Japan, and otherwise fetches values
 * in batches through AppUtils.fetchAltitudes. parseGridCode turns a four-letter grid reference
 * with two digit groups into latitude and longitude.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.security.NetworkSecurityPolicy;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.geojson.AltitudeTileLoader;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import ui.MapState;

/**
 * The mode field selects what onPreferenceChange, onBindEditText, getSdCardPath and
 * isCleartextPermitted do. The gesture and index
 * methods are no-ops that return neutral values.
 */
public final class AltitudeHelper implements IntentLauncher, IndexListener, Preference.OnPreferenceChangeListener, EditTextPreference.OnBindEditTextListener, GestureHandler {
    /**
     * Set by requestAltitude when it queues a background fetch; while it is true, getAltitudeText
     * returns its placeholder without queuing another fetch.
     */
    public static boolean loading;
    /**
     * Set once in a constructor; the no-argument constructor uses 7, which takes the default
     * branch in each method that switches on it.
     */
    public final int mode;

    /**
     * Copies the new value into a static cache field chosen by mode and always returns true, so
     * the preference keeps the value. Modes 2 to 6 and 26 parse strings and throw
     * NumberFormatException on non-numeric text. Modes 19 to 21, 24, 27 and every unlisted mode
     * cast the value to Boolean.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (this.mode) {
            case 2:
                SettingsStore.cachedFsTrkT2 = Integer.valueOf((String) newValue);
                return true;
            case 3:
                SettingsStore.cachedFsTrkD2 = Integer.valueOf((String) newValue);
                return true;
            case 4:
                SettingsStore.cachedFsTrkB2 = Integer.valueOf((String) newValue);
                return true;
            case 5:
                SettingsStore.cachedFsYr = Integer.valueOf((String) newValue);
                return true;
            case 6:
                SettingsStore.cachedRtc2 = Integer.valueOf((String) newValue);
                return true;
            case 19:
                MainAct.fixMapOrientation = (Boolean) newValue;
                return true;
            case 20:
                MapState.useChildScroll = (Boolean) newValue;
                return true;
            case 21:
                SettingsStore.cachedFlagD = (Boolean) newValue;
                return true;
            case 22:
                // Modes 22 and 28 ignore the new value and only set their cached field to null.
                SettingsStore.cachedMoveCenterTimeout = null;
                return true;
            case 23:
                int[] atIntervals = SettingsStore.atIntervals;
                int[] powersOfTwo = GeoUtil.powersOfTwo;
                // Non-numeric text keeps the default 5; the scale is value × 2 / 10, so "5" gives
                // 1.0 and "8" gives 1.6.
                int defValue = 5;
                try {
                    defValue = Integer.parseInt((String) newValue);
                } catch (NumberFormatException e) {
                }
                MapState.guideArrowScale = ((float) (defValue * 2)) / 10.0f;
                return true;
            case 24:
                MapState.guideArrowEnabled = (Boolean) newValue;
                return true;
            case 25:
                int[] powersOfTwo2 = GeoUtil.powersOfTwo;
                // Non-numeric text keeps 6; the width is multiplied by MainAct.densityScale, so
                // "6" with a scale of 2.0 sets both paints to 12.
                int defValue2 = 6;
                try {
                    defValue2 = Integer.parseInt((String) newValue);
                } catch (NumberFormatException e2) {
                }
                MapState.guideArrowPaint.setStrokeWidth(((float) defValue2) * MainAct.densityScale);
                MapState.guideArrowAltPaint.setStrokeWidth(((float) defValue2) * MainAct.densityScale);
                return true;
            case 26:
                SettingsStore.cachedCompassStyle = Integer.parseInt((String) newValue);
                return true;
            case 27:
                SettingsStore.cachedCompassShowWhenRotation = (Boolean) newValue;
                return true;
            case 28:
                SettingsStore.cachedCompassAdjustDegree = null;
                return true;
            default:
                SettingsStore.cachedNu4500 = (Boolean) newValue;
                return true;
        }
    }

    /**
     * Mode 14 gives the field a number keyboard; other modes keep it to one line of text.
     */
    @Override
    public void onBindEditText(EditText editText) {
        if (this.mode == 14) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editText.setSingleLine(true);
        }
    }

    @Override
    public void setViewSize(Pair size) {
    }

    @Override
    public void scrollBy(float dx, float dy) {
    }

    @Override
    public float getScale() {
        return 1.0f;
    }

    @Override
    public boolean isZoomed() {
        return false;
    }

    @Override
    public Pair toPoint(MotionEvent e) {
        return null;
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onTouchDown(MotionEvent e) {
    }

    @Override
    public boolean onTouchMove(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onHover(MotionEvent e) {
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean hasFlag(int i) {
        return false;
    }

    @Override
    public boolean isDragging() {
        return false;
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void release() {
    }

    @Override
    public double getLatitude() {
        return 0.0d;
    }

    @Override
    public double getLongitude() {
        return 0.0d;
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public void onSelected(int requestedSize) {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public int findIndex(MotionEvent event) {
        return 0;
    }

    @Override
    public void onFling(MotionEvent event) {
    }

    /**
     * Sends the launcher install-shortcut broadcast, carrying the given intent, the label and the
     * app icon resource as extras.
     */
    @Override
    public void launch(Context context, Intent intent, String name, String id) {
        Intent shortcut = new Intent();
        shortcut.putExtra("android.intent.extra.shortcut.INTENT", intent);
        shortcut.putExtra("android.intent.extra.shortcut.NAME", name);
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(context, R.drawable.icon);
        shortcut.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", icon);
        shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(shortcut);
    }

    public AltitudeHelper(int mode) {
        this.mode = mode;
    }

    /**
     * Returns formatted altitude text for one point, or null when the point is outside Japan or no
     * value can be read. isInJapan takes integer microdegrees, hence the multiplication by 1e6
     * before the cast.
     */
    public static String queryAltitude(Context context, AltitudeTileLoader altitudeTileLoader, int zoomLevel, double latitude, double longitude, int mode) {
        if (GeoUtil.isInJapan((int) (longitude * 1000000.0d), (int) (latitude * 1000000.0d))) {
            List<Double> latitudes = Collections.singletonList(latitude);
            List<Double> longitudes = Collections.singletonList(longitude);
            int[] altitudes;
            boolean precise;
            // Only modes 2 and 3 try the zoom 15 tiles first, using variant 0 for mode 2 and
            // variant 2 for mode 3; those results count as precise.
            if (mode != 2 && mode != 3) {
                altitudes = null;
                precise = false;
            } else {
                precise = true;
                altitudes = AltitudeTileLoader.getAltitudes(context, latitudes, longitudes, mode == 2 ? 0 : 2, 15, altitudeTileLoader, false, true);
            }
            int tileZoom;
            // -1000 marks an altitude that could not be obtained
            if (altitudes != null && altitudes[0] != -1000) {
                tileZoom = 15;
            } else {
                // Fallback zoom follows the map zoom: 14 or more reads zoom 14 tiles, 12–13 reads
                // 12, 10–11 reads 10, 8–9 reads 8, and anything lower reads 5.
                if (zoomLevel >= 14) {
                    tileZoom = 14;
                } else if (zoomLevel >= 12) {
                    tileZoom = 12;
                } else if (zoomLevel >= 10) {
                    tileZoom = 10;
                } else if (zoomLevel >= 8) {
                    tileZoom = 8;
                } else {
                    tileZoom = 5;
                }
                precise = false;
                // Mode 0 or 2 reads variant 0 tiles and any other mode reads variant 2.
                altitudes = AltitudeTileLoader.getAltitudes(context, latitudes, longitudes, mode != 2 && mode != 0 ? 2 : 0, tileZoom, altitudeTileLoader, false, false);
            }
            if (altitudes != null) {
                int altitude = altitudes[0];
                if (altitude != -1000) {
                    // Precise values are in tenths of a metre, so 1234 is shown as 123.4. Coarser
                    // values use the plain resource at zoom 14 and the averaged one below it.
                    if (precise) {
                        return context.getString(R.string.gaa_altfloat_desc, Float.valueOf(altitude / 10.0f));
                    }
                    return context.getString(tileZoom >= 14 ? R.string.gaa_altdesc : R.string.gaa_altdesc_ave, Integer.valueOf(altitude));
                }
            }
        }
        return null;
    }

    /**
     * Outside Japan, the callback, if any, gets "Not JPN" at once and nothing is fetched. Inside,
     * loading is set and the callback is handed to a TileFetchTask run through
     * BookmarkStorage.runInBackground.
     */
    public static void requestAltitude(double lat, double lon, int zoomLevel, int tilePriority, MainAct act, TextCallback callback) {
        if (GeoUtil.isInJapan((int) (lon * 1000000.0d), (int) (lat * 1000000.0d))) {
            loading = true;
            BookmarkStorage.runInBackground(new TileFetchTask(lat, lon, zoomLevel, tilePriority, act, callback));
            return;
        }
        if (callback != null) {
            callback.onText("Not JPN");
        }
    }

    /**
     * Never returns null: outside Japan gives "Not JPN", a missing value gives "Loading...", and
     * any exception gives an empty string. Altitude mode 2 in the display settings asks for the
     * precise lookup first; any other setting uses mode 0, which reads only the zoom-stepped
     * tiles.
     */
    public static String getAltitudeText(MainAct act, float latitude, float longitude) {
        if (!GeoUtil.isInJapan((int) (longitude * 1000000.0f), (int) (latitude * 1000000.0f))) {
            return "Not JPN";
        }
        String result = null;
        try {
            // The tile zoom is the activity's current zoom index mapped through tileZoomLevels.
            int[] zoomLevels = CyberJpMapView.tileZoomLevels;
            int variant = act.getZoomIndex();
            int zoomLevelTile = zoomLevels[variant];
            AltitudeTileLoader altitudeTileLoader = act.altitudeLoader;
            if (DispSettingAct.getAltitudeMode(act) == 2) {
                result = queryAltitude(act, altitudeTileLoader, zoomLevelTile, latitude, longitude, 2);
            } else {
                result = queryAltitude(act, altitudeTileLoader, zoomLevelTile, latitude, longitude, 0);
            }
            // With no value yet, one background request is queued with priority 1 and no callback,
            // unless loading shows one is pending; this call still returns the placeholder.
            if (result == null) {
                result = "Loading...";
                if (!loading) {
                    int[] zoomLevels2 = CyberJpMapView.tileZoomLevels;
                    int variant2 = act.getZoomIndex();
                    int zoomLevelTile2 = zoomLevels2[variant2];
                    requestAltitude(latitude, longitude, zoomLevelTile2, 1, act, null);
                }
            }
            return result;
        } catch (Exception e) {
            // Stack traces are printed only in debug mode; the empty string returned here makes
            // getAltitudeMeters return null.
            if (MainAct.debugMode) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Reads the number between the first ▲ and the next "m" and truncates it toward zero, so
     * "▲123.4m" gives 123. Returns null when there is no ▲, as in "Loading..." or "Not JPN", or
     * when the slice does not parse. That includes the case where no "m" follows and substring
     * throws.
     */
    public static Integer getAltitudeMeters(MainAct act, float latitude, float longitude) {
        String text = getAltitudeText(act, latitude, longitude);
        Integer result = null;
        if (text.contains("▲")) {
            int start = text.indexOf("▲");
            int end = text.indexOf("m", start);
            try {
                result = (int) Double.parseDouble(text.substring(start + 1, end));
            } catch (Exception e) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns one altitude per point of the parallel lats and lons lists, or null when a batched
     * fetch fails. PK_MEASURE_UDLK is a limit in kilometres; the default of 50 also applies when
     * the stored text is not a number. cancelled forces the limit to 0, which selects the coarser
     * tiles.
     */
    public static int[] queryAltitudes(Context context, ArrayList lats, ArrayList lons, boolean doApi, boolean cancelled) {
        int[] atIntervals = SettingsStore.atIntervals;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String str = prefs.getString("PK_MEASURE_UDLK", String.valueOf(50));
        int maxUdlkKm = 50;
        try {
            maxUdlkKm = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }
        if (cancelled) {
            maxUdlkKm = 0;
        }
        int maxUdlkMeters = maxUdlkKm * 1000;
        float totalDist = 0.0f;
        float tempResults[] = new float[3];
        double dLat = 0.0d;
        double dLon = 0.0d;
        boolean useDem10 = false;
        boolean inJapanAll = true;
        // With doApi the path length is summed point to point, and reaching the limit breaks the
        // loop, so later points are not checked for being in Japan. With a limit of 0, the loop
        // stops at the second point, since any distance is at least 0.
        for(int i=0; i< lats.size(); i++){
            if(doApi){
                if(i >0) {
                    Location.distanceBetween(dLat, dLon, (Double) lats.get(i), (Double) lons.get(i), tempResults);
                    totalDist += tempResults[0];
                    // Long routes fall back to the coarser elevation tiles
                    if(totalDist >= maxUdlkMeters) {
                        useDem10 = true;
                        break;
                    }
                }
                dLat = (Double) lats.get(i);
                dLon = (Double) lons.get(i);
            }
            if(inJapanAll && !GeoUtil.isInJapan((int)((double) lons.get(i)*1e6),(int)((double) lats.get(i)
                                                                                    *1e6))){
                inJapanAll = false;
            }
        }
        // A limit of 0 selects zoom 14 tiles even when doApi is false.
        if (maxUdlkKm <= 0) {
            useDem10 = true;
        }
        int[] res = null;
        if (MainAct.debugMode) {
            String message = "size=" + lats.size() + ",inJapanAll=" + inJapanAll + ",totalDist=" + totalDist + ",useDem10=" + useDem10;
            if (MainAct.debugMode) {
                Log.d("**chiz GsiAltApi", message);
            }
        }
        if (inJapanAll) {
            // The UI-thread job is queued only when the distance limit was reached with doApi and
            // a positive limit, and only if context is an Activity, since runOnUiThread needs one.
            if (doApi && maxUdlkKm > 0 && useDem10 && (context instanceof Activity)) {
                ((Activity) context).runOnUiThread(new androidx.emoji2.text.JobUiRunnable(maxUdlkKm,10,context));
            }
            // Both choices read variant 2 tiles; only the zoom differs, 14 for long or limited
            // routes and 15 otherwise.
            if (useDem10) {
                res = AltitudeTileLoader.getAltitudes(context, lats, lons, 2, 14, null, true, false);
            } else {
                res = AltitudeTileLoader.getAltitudes(context, lats, lons, 2, 15, null, true, false);
            }
        } else {
            boolean result = true;
            int size = lats.size();
            YahooImageLoader.log("new AltitudeQuery: size=" + size);
            // Longitudes go into rows and latitudes into cols. A batch from realStart to realEnd
            // inclusive is fetched once it spans more than 90 indices, so 200 points are fetched
            // as 0–91 and 92–183, then flushed as 184–199.
            float[] rows = new float[size];
            float[] cols = new float[size];
            int[] alts = new int[size];
            boolean hasError = false;
            int realStart = 0;
            int realEnd = 0;
            // Points are queried in batches of a little over 90
            while (true) {
                if (realEnd >= lats.size()) {
                    break;
                }
                double r = (double) lons.get(realEnd);
                double c = (double) lats.get(realEnd);
                rows[realEnd] = (float) r;
                cols[realEnd] = (float) c;
                if (!hasError) {
                    if ((realEnd - realStart) > 90) {
                        boolean subRet = AppUtils.fetchAltitudes(rows, cols, alts, realStart, realEnd);
                        if (subRet) {
                            realStart = realEnd + 1;
                        } else {
                            // A failed batch ends the loop; res then stays null, so the caller
                            // gets null rather than a partial array.
                            result = false;
                            hasError = true;
                        }
                    }
                } else {
                    YahooImageLoader.log("Can't registerAndQuery. Already hasError");
                    result = false;
                }
                if (!result) {
                    break;
                }
                realEnd++;
            }
            if (!hasError) {
                if (hasError) {
                    YahooImageLoader.log("Can't flushAndQuery. Already hasError");
                    alts = null;
                } else if (realEnd > realStart) {
                    if (!AppUtils.fetchAltitudes(rows, cols, alts, realStart, realEnd - 1)) {
                        alts = null;
                    }
                }
                res = alts;
            }
        }
        return res;
    }

    /**
     * Returns the storage root above the first app-specific external files directory that contains
     * "/Android/data/" after its first character and passes SdCardManageAct.isUsablePath. Returns
     * an empty string when no directory qualifies. Mode 17 accepts any such volume, and other
     * modes also require a removable one. For "/storage/XXXX-XXXX/Android/data/pkg/files" the root
     * is "/storage/XXXX-XXXX".
     */
    public String getSdCardPath(Context ctx) {
        switch (this.mode) {
            case 17:
                File[] externalPaths = ctx.getExternalFilesDirs(null);
                if (externalPaths != null) {
                    for (File externalPath : externalPaths) {
                        int idx;
                        if (!(externalPath == null || (idx = externalPath.getAbsolutePath().indexOf("/Android/data/")) <= 0)) {
                            String rootPath = externalPath.getAbsolutePath().substring(0, idx);
                            if (SdCardManageAct.isUsablePath(ctx, rootPath)) {
                                SdCardManageAct.logDebug("default sdpath is getExternalFilesDirs:" + rootPath);
                                return rootPath;
                            }
                        }
                    }
                    break;
                }
                break;
            default:
                externalPaths = ctx.getExternalFilesDirs(null);
                if (externalPaths != null) {
                    for (File externalPath : externalPaths) {
                        int idx;
                        if (!(externalPath == null || !Environment.isExternalStorageRemovable(externalPath) || (idx = externalPath.getAbsolutePath().indexOf("/Android/data/")) <= 0)) {
                            String rootPath = externalPath.getAbsolutePath().substring(0, idx);
                            if (SdCardManageAct.isUsablePath(ctx, rootPath)) {
                                SdCardManageAct.logDebug("default sdpath is getExternalFilesDirs:" + rootPath);
                                return rootPath;
                            }
                        }
                    }
                    break;
                }
                break;
        }
        return "";
    }

    public double[] parseGridCode(String code) {
        if (!TextUtils.isEmpty(code)) {
            Matcher m = Pattern.compile("^([ABCDEFGHJKLMNPQRSTUVWXYZ]{4}) ([0-9]{4}) ([0-9]{4})$").matcher(code.toUpperCase());
            if (m.find()) {
                String mesh, meshX, meshY;
                mesh = m.group(1);
                meshX = m.group(2);
                meshY = m.group(3);
                String[] letters = AppUtils.GRID_LETTERS;
                String idx1 = mesh.substring(0, 1);
                String idx2 = mesh.substring(1, 2);
                String idx3 = mesh.substring(2, 3);
                String idx4 = mesh.substring(3, 4);
                // Letters 1 and 3 give whole degrees of longitude and letters 2 and 4 give
                // latitude, from their positions in AppUtils.GRID_LETTERS. For example, indices 8
                // and 9 give 8 × 15 + 9 − 180 = −51.
                int meshBaseX = GeoUtil.indexOfString(idx1, letters) * 15 + GeoUtil.indexOfString(idx3, letters) - 180;
                int meshBaseY = GeoUtil.indexOfString(idx2, letters) * 15 + GeoUtil.indexOfString(idx4, letters) - 90;
                // Each digit group counts hundredths of a minute, moved half a unit to the cell
                // centre, so "1234" adds 1234.5 / 100 / 60 ≈ 0.20575 degrees.
                double x = 0.5d + ((double) Integer.parseInt(meshX, 10));
                double y = 0.5d + ((double) Integer.parseInt(meshY, 10));
                return new double[]{((double) meshBaseY) + ((y / 100.0d) / 60.0d), ((double) meshBaseX) + ((x / 100.0d) / 60.0d)};
            }
        }
        return null;
    }

    /**
     * Mode 8 allows cleartext for every argument; any other mode defers to the platform network
     * security policy for the given string.
     */
    public boolean isCleartextPermitted(String url) {
        switch(this.mode){

            case 8: return true;
            default:return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(url);
        }
    }

    /**
     * Mode 7 takes the default branch of every mode switch in this class.
     */
    public AltitudeHelper() {
this.mode=7;
        new ArrayList();
        new ArrayList();
    }

    @Override
    public boolean isKeyEnabled(int keyCode) {
        return false;
    }
}
