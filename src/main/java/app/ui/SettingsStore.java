/*
 * Reads and writes the app's settings through Android SharedPreferences: the default preference
 * file for most options, plus the named files RCOMP, RSCR, RLLT, RAL, RLEVEL, RPOS, STRT and
 * BkStorage for saved state. Many getters read a value once into a public static field and return
 * that field afterwards, so these fields act as a process-wide cache that other classes can read
 * or reset to null to force a reload. Numeric options are stored as strings and parsed with a
 * fixed fallback. Lists and records are flattened into comma-, tab- or newline-separated strings
 * and split again on load. The map-cache encryption key is kept both in a file under the SD cache
 * path and in preferences.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.archive.SafDocument;
import app.ui.DialogUtil;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.Storage;
import com.selrovio.chizroid.YahooMapView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public abstract class SettingsStore
{
    /**
     * Lazily filled caches for individual settings: null means the value has not been read yet,
     * and the getter that owns a field fills it on first call and returns it unchanged after that.
     */
    public static Boolean cachedRrdblt;
    public static Boolean cachedFlagD;
    public static Float cachedSrfa;
    public static Integer cachedCompassStyle;
    public static Boolean cachedCompassShowWhenRotation;
    public static Float cachedCompassAdjustDegree;
    public static Boolean cachedLineTransparent;
    public static Integer cachedFsizeTitle2;
    public static Integer cachedFsizeDesc2;
    public static Integer cachedFsizePosition2;
    public static Integer cachedFsTrkT2;
    public static Integer cachedFsTrkD2;
    public static Integer cachedFsTrkB2;
    public static Integer cachedFsYr;
    public static Integer cachedRtc2;
    public static Integer cachedMoveCenterTimeout;

    /**
     * Same cache convention as above; the explicit null initialisers change nothing, since static
     * reference fields already start as null.
     */
    public static Boolean cachedSwitch = null;
    public static Integer targetLevel = null;
    public static Boolean cachedToggle = null;
    public static Float cachedRatio = null;
    public static Boolean cachedOption = null;
    public static Boolean cachedMode = null;
    public static String cachedExmapNd = null;
    public static Boolean cachedGjMwmr;
    public static Boolean cachedGjEopl;
    public static Integer cachedGjLs;
    public static Integer cachedTrackballSense;
    public static Boolean cachedState=null;
    public static Boolean cachedChoice=null;
    public static Boolean cachedMark=null;
    public static Integer cachedNumber;
    public static Integer cachedYtgUpdate;
    public static Boolean cachedDispSetting;
    public static Boolean cachedSelection=null;
    public static Boolean cachedMapViewOffline;
    public static Float cachedPinSensitivity;
    public static Boolean cachedPreference=null;
    public static Float cachedFactor=null;
    public static Boolean cachedCheck=null;
    public static Integer cachedValue=null;
    public static Integer cachedDtlas;
    public static Integer cachedIntV;
    public static Boolean vbdiChecked;
    public static Boolean cachedFlagA;
    public static Boolean cachedFlagI;
    public static Boolean cachedFlagJ;
    public static Boolean cachedFlagQ;
    public static Boolean cachedFlagX;
    public static Boolean cachedFlagY;
    public static Integer cachedIntB;
    public static Boolean cachedLineReduce;
    public static Boolean autoHideRollback;
    public static Long cacheExpireHillshade;
    public static Long cacheExpireMap;
    public static Boolean exMapShowNameCache;
    public static Long recacheInterval;
    public static Integer cachedAtInterval;
    public static Boolean cachedYahooCacheOnSd=null;
    public static Boolean cachedCyberJpCacheOnSd=null;
    /**
     * Holds the key returned by getCyberJpCryptKey after its first call, so the file and
     * preference lookups run only once per process.
     */
    public static String cachedCryptKey = null;
    /**
     * Interval choices; getAtInterval uses the element at index 1, which is 10, as its default.
     */
    public static final int[] atIntervals = {1, 10, 30, 3};
    /**
     * Matches digit groups such as 03-1234-5678: a leading 0 with one to five digits, a dash, one
     * to four digits, a dash and three or four digits.
     */
    public static final Pattern phonePattern = Pattern.compile("0\\d{1,5}-\\d{1,4}-\\d{3,4}", Pattern.CASE_INSENSITIVE);
    public static Boolean RceComp = null;
    public static Boolean cachedActive = null;
    public static Boolean cachedLTimes = null;
    public static Boolean cachedShown;
    public static Integer cachedIndex = null;
    public static String cachedText = null;
    public static Long cachedMillis = null;
    public static Long cachedStamp = null;
    public static Long cachedPeriod = null;
    public static Long cachedDuration = null;

    /**
     * Uses commit rather than apply, so the flag is on disk before the method returns; the RceComp
     * cache field is not touched here.
     */
    public static void saveRceComp(MainAct act, boolean isRceComp) {
        SharedPreferences.Editor ed = (act.getSharedPreferences("RCOMP", Context.MODE_PRIVATE)).edit();
        ed.putBoolean("RCE", isRceComp);
        ed.commit();
    }

    /**
     * Returns 0 when no ratio has been stored yet, so callers should treat 0 as no saved zoom
     * ratio.
     */
    public static float getSavedZoomRatio(MainAct act) {
        float actr = (act.getSharedPreferences("RSCR", Context.MODE_PRIVATE)).getFloat("ZOOMR", 0f);
        return actr;
    }

    /**
     * Splits the comma-joined string written by saveLoadedTrackIds back into a set; an empty
     * stored string gives an empty set, because TextUtils.split returns no pieces for "".
     */
    public static HashSet loadLoadedTrackIds(Context act) {
        SharedPreferences ed = act.getSharedPreferences("RLLT", Context.MODE_PRIVATE);
        String tmps = ed.getString("RAI2", "");
        HashSet<String> set = new HashSet<String>();
        for (String s : TextUtils.split(tmps, ","))
        {
            // Empty pieces, for example from ",,", are dropped so the set never holds "".
            if (!TextUtils.isEmpty(s)) set.add(s);
        }
        return set;
    }


    /**
     * Joins the ids with commas in the set's own iteration order; a null or empty set stores "" so
     * the next load returns an empty set. Ids that contain a comma would be split into two on
     * load.
     */
    public static void saveLoadedTrackIds(Context act, HashSet al) {
        SharedPreferences ed = act.getSharedPreferences("RLLT", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed2 = ed.edit();

        if (al != null && al.size() > 0) {
            String sb = TextUtils.join(",", al);
            ed2.putString("RAI2", sb);
        } else {
            ed2.putString("RAI2","");
        }
        // apply writes asynchronously, so a read from another thread straight afterwards still
        // sees the new value through the in-memory SharedPreferences.
        ed2.apply();
    }

    /**
     * Stores one line per entry as fileName, title and type separated by tabs, with a newline
     * after each line; this is the format loadAutoLoadTracks parses back.
     */
    public static void saveAutoLoadTracks(Context act, LinkedHashMap<String, Storage.AutoLoadTrackInfo> al) {
        SharedPreferences ed = act.getSharedPreferences("RAL", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed2 = ed.edit();

        if (al != null && !al.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Storage.AutoLoadTrackInfo ai : al.values()) {
                String tmpn = ai.title;
                // Newlines and tabs are removed from the title because they are the record and
                // field separators; a title like "A\tB" is saved as "AB" and still reads back as
                // three fields.
                if (!TextUtils.isEmpty(tmpn)) {
                    tmpn = tmpn.replace("\n", "");
                    tmpn = tmpn.replace("\t", "");
                }
                sb.append(ai.fileName).append("\t").append(tmpn).append("\t").append(ai.type).append("\n");
            }
            ed2.putString("RAI2", sb.toString());
        } else {
            ed2.putString("RAI2","");
        }
        ed2.apply();
    }

    /**
     * Rebuilds the map keyed by file name, keeping the stored order. The trailing newline written
     * by saveAutoLoadTracks yields a final empty line, which splits into zero fields and ends the
     * loop.
     */
    public static LinkedHashMap<String, Storage.AutoLoadTrackInfo> loadAutoLoadTracks(Context act) {
        SharedPreferences ed = act.getSharedPreferences("RAL", Context.MODE_PRIVATE);
        String tmps = ed.getString("RAI2", "");
        LinkedHashMap<String, Storage.AutoLoadTrackInfo> al = new LinkedHashMap<String, Storage.AutoLoadTrackInfo>();
        for (String s : TextUtils.split(tmps, "\n")) {
            String[] sinfo = TextUtils.split(s, "\t");
            try {
                // A line with fewer than three fields stops the whole parse rather than skipping
                // that line, so entries after a short line are not loaded.
                if (sinfo.length < 3) break;
                Storage.AutoLoadTrackInfo ai = new Storage.AutoLoadTrackInfo();
                ai.fileName = sinfo[0];
                ai.title = sinfo[1];
                // A non-numeric type throws NumberFormatException, which is swallowed below, so
                // only that entry is skipped and parsing goes on.
                ai.type = Integer.parseInt(sinfo[2]);
                // If two lines share a file name, the later one replaces the earlier entry.
                al.put(ai.fileName, ai);
            } catch (NumberFormatException nfe) {
            }
        }
        return al;
    }

    /**
     * Shares the RAL file with the auto-load track list, under its own key.
     */
    public static void saveAftMd5(Context act, String md5) {
        SharedPreferences.Editor ed2 = act.getSharedPreferences("RAL", Context.MODE_PRIVATE).edit();
        ed2.putString("AFTMD5", md5);
        ed2.apply();
    }

    /**
     * Saved under "BD_SL" plus the corpus id in the start preferences, so each corpus keeps its
     * own comma-joined selection.
     */
    public static void saveBdSelection(Context act, String corpusId, ArrayList<Integer> bdSelList) {
        SharedPreferences.Editor ed2 = SettingsStore.getStartPrefs(act).edit();
        String ids = TextUtils.join(",", bdSelList);
        ed2.putString("BD_SL" + corpusId, ids);
        ed2.apply();
    }

    /**
     * Reads the list saved by saveBdSelection for the given id; pieces that are not integers are
     * dropped and a missing key gives an empty list.
     */
    public static ArrayList<Integer> loadBdIndexList(Context act, String idx) {
        SharedPreferences ed2 = SettingsStore.getStartPrefs(act);
        String tmps = ed2.getString("BD_SL" + idx, "");
        ArrayList<Integer> listr = new ArrayList<Integer>();
        for (String s: TextUtils.split(tmps, ",")) {
            try {
                listr.add(Integer.valueOf(s));
            } catch (NumberFormatException nfe) {}

        }
        return listr;
    }


    /**
     * Stores three level values together with commit, so all three are written before the method
     * returns.
     */
    public static void saveLevel(MainAct act, int nl, int nl2, int mapCb) {
        SharedPreferences.Editor ed3 = act.getSharedPreferences("RLEVEL", Context.MODE_PRIVATE).edit();
        ed3.putInt("RL", nl);
        ed3.putInt("RLN", nl2);
        ed3.putInt("RM", mapCb);
        ed3.commit();
    }

    public static void saveAtrFlag(Context act, boolean flag) {
        SharedPreferences.Editor ed2 = SettingsStore.getStartPrefs(act).edit();
        ed2.putBoolean("PK_ATR", flag);
        ed2.commit();
    }

    /**
     * The position is serialised through Waypoint.toLine with the current time, and alt is carried
     * in subType; loadPosition reads that line back.
     */
    public static void savePosition(MainAct act, double lon, double lat, int alt) {
        SharedPreferences ed = (act.getSharedPreferences("RPOS", Context.MODE_PRIVATE));
        Waypoint extmap = new Waypoint("", lon, lat);
        extmap.time = new Date();
        extmap.subType = alt;
        SharedPreferences.Editor ed2 = ed.edit();
        ed2.putString("RP", extmap.toLine());
        ed2.commit();
    }
    /**
     * Returns a Waypoint that is never null: the built-in coordinates are used when nothing is
     * stored.
     */
    public static Waypoint loadPosition(Context act) {
        SharedPreferences ed = act.getSharedPreferences("RPOS", Context.MODE_PRIVATE);
        String tmps = ed.getString("RP", null);

        logDebug("loadPos(RP)=" + tmps);

        // Default coordinates, kept whenever no position is stored or the stored line cannot be
        // parsed.
        Waypoint pson = new Waypoint("", 138.7308807373047, 35.362857818603516);

        if (tmps != null) {
            String[] tmpps = TextUtils.split(tmps, " ");
            // Fields 0, 1 and 5 of the space-separated line hold lon, lat and subType. Any parse
            // or index error stops the remaining assignments, so a line whose lat fails to parse
            // keeps the new lon and the default lat.
            try {
                pson.lon = Double.parseDouble(tmpps[0]);
                pson.lat = Double.parseDouble(tmpps[1]);
                pson.subType = Integer.parseInt(tmpps[5]);
            } catch (Exception e) {}
        }
        return pson;
    }

    /**
     * Caches for getSkipCe1 and getSkipCe2.
     */
    public static Integer cachedSkipCe1;
    public static Integer cachedSkipCe2;
    public static Boolean cachedSkipCe3;
    // "ACBTLP2" and "ACBTLPS" of the start preferences, read by the track display dialog
    public static Boolean cachedAutoActivateBlueTrack;
    public static Integer cachedAutoActivateBlueTrackSec;

    /**
     * Stored as an int, unlike most options here, which are strings; the default is 0 and the
     * value is read only once per process.
     */
    public static int getSkipCe1(Context act) {
        if (cachedSkipCe1 == null) {
            SharedPreferences ed2 = PreferenceManager.getDefaultSharedPreferences(act);
            int tmpi = ed2.getInt("PK_SKIPCE1", 0);
            cachedSkipCe1 = tmpi;
        }
        return cachedSkipCe1;
    }

    /**
     * Same pattern as getSkipCe1, with a default of 5.
     */
    public static int getSkipCe2(Context act) {
        if (cachedSkipCe2 == null) {
            SharedPreferences ed2 = PreferenceManager.getDefaultSharedPreferences(act);
            int tmpi = ed2.getInt("PK_SKIPCE2", 5);
            cachedSkipCe2 = tmpi;
        }
        return cachedSkipCe2;
    }

    /**
     * Looks at the first two characters of the stored string, each "1" meaning true; the default
     * "10" gives {true, false}.
     */
    public static boolean[] getPsidoKeiFlags(Context cx) {
        SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(cx);
        String tmps = ed.getString("PSIDOKEI", "10");
        boolean isNewPsidkei = tmps.substring(0,1).equals("1");
        boolean isWgs = tmps.substring(1,2).equals("1");
        return new boolean[] {isNewPsidkei, isWgs};
    }

    /**
     * Cached after the first read; setYahooCacheOnSd keeps the cache in step with the stored
     * value.
     */
    public static boolean isYahooCacheOnSd(Context act) {
        if (cachedYahooCacheOnSd == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            boolean tmpb = ed.getBoolean("PK_YAHOOCACHE_USE_SD", false);
            cachedYahooCacheOnSd = tmpb;
        }
        return cachedYahooCacheOnSd;
    }

    /**
     * Updates the cache field as well as the preference, so later calls to isYahooCacheOnSd see
     * the new value without reading preferences again.
     */
    public static void setYahooCacheOnSd(Context act, boolean onSd) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(act).edit();
        edit.putBoolean("PK_YAHOOCACHE_USE_SD", onSd);
        edit.apply();
        cachedYahooCacheOnSd = onSd;
    }

    public static boolean isCyberJpCacheOnSd(Context act) {
        if (cachedCyberJpCacheOnSd == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            boolean tmpb = ed.getBoolean("PK_CYBERJPCACHE_USE_SD", false);
            cachedCyberJpCacheOnSd = tmpb;
        }
        return cachedCyberJpCacheOnSd;
    }

    public static void setCyberJpCacheOnSd(Context act, boolean onSd) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(act).edit();
        edit.putBoolean("PK_CYBERJPCACHE_USE_SD", onSd);
        edit.apply();
        cachedCyberJpCacheOnSd = onSd;
    }

    /**
     * Not cached, so a change to PK_CUHS is seen on the next call.
     */
    public static boolean isCuhs(Context act) {
        SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
        boolean tmpb = ed.getBoolean("PK_CUHS", false);

        return tmpb;
    }

    /**
     * Delegates to isRrdblt, so both share the PK_RRDBLT preference and its cache.
     */
    public static boolean isCenterOnDoubleTap(Context act) {
        return isRrdblt(act);
    }

    /**
     * Defaults to true when the preference has never been set.
     */
    public static boolean isRrdblt(Context act) {
        if (cachedRrdblt == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            cachedRrdblt = ed.getBoolean("PK_RRDBLT", true);
        }
        return cachedRrdblt;
    }

    public static boolean isLineTransparent(Context act) {
        if (cachedLineTransparent == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            cachedLineTransparent = ed.getBoolean("PK_LTRANS", true);
        }
        return cachedLineTransparent;
    }

    public static boolean isGjEopl(Context act) {
        if (cachedGjEopl == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            cachedGjEopl = ed.getBoolean("PK_GJ_EOPL", false);
        }
        return cachedGjEopl;
    }

    public static boolean isGjMwmr(Context act) {
        if (cachedGjMwmr == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            cachedGjMwmr = ed.getBoolean("PK_GJ_MWMR", false);
        }
        return cachedGjMwmr;
    }

    /**
     * Parses the stored string; a negative number or a non-number falls back to 2, so the cached
     * value is always zero or more.
     */
    public static int getGjLs(Context act) {
        if (cachedGjLs == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            String tmps = ed.getString("PK_GJ_LS", String.valueOf(2));

            int tmpi = 2;
            try {
                int parsed = Integer.parseInt(tmps);
                if (parsed >= 0) {
                    tmpi = parsed;
                }
            } catch (NumberFormatException nfe) {}
            cachedGjLs = (tmpi);
        }

        return cachedGjLs;
    }

    /**
     * Not cached. A value outside 0 to 255, or text that is not a number (which leaves -1),
     * returns 100; for example "300" gives 100 and "128" gives 128.
     */
    public static int getGlesAlpha(Context act) {
        SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
        String tmps = ed.getString("GLES_RA", String.valueOf(100));

        int tmpi = -1;
        try {
            tmpi = Integer.parseInt(tmps);
        } catch (NumberFormatException nfe) {}

        if (tmpi < 0 || tmpi > 255) {
            tmpi = 100;
        }
        return tmpi;
    }

    /**
     * The default depends on AppUtil.getCachedBool(): 2.5 when it is true, otherwise 1.5.
     */
    public static float getGlesZoom(Context act) {
        float tmpfd = AppUtil.getCachedBool()==true? 2.5f: 1.5f;//初期値

        SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
        String tmps = ed.getString("GLES_ZF", String.valueOf(tmpfd));

        float tmpi = -1;
        try {
            tmpi = Float.parseFloat(tmps);
        } catch (NumberFormatException nfe) {}

        // Written as a negated comparison so that NaN, zero and negative values all fall back to
        // the default; for example "NaN" parses but fails "> 0" and returns the default.
        if (!(tmpi > 0)) {
            tmpi = tmpfd;
        }
        return tmpi;
    }

    /**
     * Parsed once and cached; a non-numeric stored value gives 3, and negative values are kept as
     * they are.
     */
    public static int getMoveCenterTimeout(Context act) {
        if (cachedMoveCenterTimeout == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            String tmps = ed.getString("PK_LOCATION_ENABLE_MOVECENTER_TIMEOUTSEC", String.valueOf(3));

            int tmpi = 3;
            try {
                tmpi = Integer.parseInt(tmps);
            } catch (NumberFormatException nfe) {}
            cachedMoveCenterTimeout = (tmpi);
        }

        return cachedMoveCenterTimeout;
    }

    /**
     * Read on every call; a non-numeric value gives 0.
     */
    public static int getMabiDefault(Context act) {
        SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
        String tmps = ed.getString("PK_MABIDEF2", String.valueOf(0));
        try {
            return Integer.parseInt(tmps);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * The first call parses the string twice, once for the cache and once for the return value;
     * later calls return the cached Float.
     */
    public static float getPinSensitivity(Context act) {
        if (cachedPinSensitivity == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            String tmps = ed.getString("PK_PIN_SEN", "1.5");
            cachedPinSensitivity = Float.valueOf(tmps);
            return Float.parseFloat(tmps);
        }
        return cachedPinSensitivity;
    }

    /**
     * Read on every call; a non-numeric value gives 40.
     */
    public static int getPlaySpeed(Context act) {
        SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
        String tmps = ed.getString("PK_PLAYSPEED", String.valueOf(40));
        try {
            return Integer.parseInt(tmps);
        } catch (NumberFormatException nfe) {
            return 40;
        }
    }

    /**
     * Parsed once into cachedRtc2 with 30 as both the default and the fallback for text that is
     * not a number.
     */
    public static int getRtc2(Context act) {
        if (cachedRtc2 == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            String tmps = ed.getString("PK_RTC2", String.valueOf(30));

            int tmpi = 30;
            try {
                tmpi = Integer.parseInt(tmps);
            } catch (NumberFormatException nfe) {}
            cachedRtc2 = (tmpi);
        }

        return cachedRtc2;
    }

    /**
     * Cached after the first read and kept in step by setMapViewOffline.
     */
    public static boolean isMapViewOffline(Context act) {
        if (cachedMapViewOffline == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            boolean tmpb = ed.getBoolean("PK_MAPVIEW_OFFLINE", false);
            cachedMapViewOffline = (tmpb);
        }
        return cachedMapViewOffline;
    }

    /**
     * Writes the preference asynchronously and updates the cache at once, so isMapViewOffline
     * returns the new value immediately.
     */
    public static void setMapViewOffline(Context act, boolean offline) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(act).edit();
        edit.putBoolean("PK_MAPVIEW_OFFLINE", offline);
        edit.apply();
        cachedMapViewOffline = offline;
    }

    /**
     * The private STRT file holding selections, flags and the last bookmark group, as opposed to
     * the default preference file.
     */
    public static SharedPreferences getStartPrefs(Context act) {
        return act.getSharedPreferences("STRT", Context.MODE_PRIVATE);
    }

    /**
     * Like the other font-size getters below, parses once and caches; -1 is both the default and
     * the result for text that is not a number, so callers must handle -1.
     */
    public static int getFsTrkT2(Context act) {
        if (cachedFsTrkT2 == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            String tmps = ed.getString("PK_FS_TRKT2", String.valueOf(-1));

            int tmpi = -1;
            try {
                tmpi = Integer.parseInt(tmps);
            } catch (NumberFormatException nfe) {}
            cachedFsTrkT2 = (tmpi);
        }

        return cachedFsTrkT2;
    }

    public static int getFsTrkD2(Context act) {
        if (cachedFsTrkD2 == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            String tmps = ed.getString("PK_FS_TRKD2", String.valueOf(-1));

            int tmpi = -1;
            try {
                tmpi = Integer.parseInt(tmps);
            } catch (NumberFormatException nfe) {}
            cachedFsTrkD2 = (tmpi);
        }

        return cachedFsTrkD2;
    }

    public static int getFsTrkB2(Context act) {
        if (cachedFsTrkB2 == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            String tmps = ed.getString("PK_FS_TRKB2", String.valueOf(-1));

            int tmpi = -1;
            try {
                tmpi = Integer.parseInt(tmps);
            } catch (NumberFormatException nfe) {}
            cachedFsTrkB2 = (tmpi);
        }

        return cachedFsTrkB2;
    }

    /**
     * Same parse-once pattern with -1 as default and fallback.
     */
    public static int getFsizeTitle2(Context act) {
        if (cachedFsizeTitle2 == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            String tmps = ed.getString("PK_FSIZE_TITLE2", String.valueOf(-1));

            int tmpi = -1;
            try {
                tmpi = Integer.parseInt(tmps);
            } catch (NumberFormatException nfe) {}
            cachedFsizeTitle2 = (tmpi);
        }

        return cachedFsizeTitle2;
    }

    public static int getFsizeDesc2(Context act) {
        if (cachedFsizeDesc2 == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            String tmps = ed.getString("PK_FSIZE_DESC2", String.valueOf(-1));

            int tmpi = -1;
            try {
                tmpi = Integer.parseInt(tmps);
            } catch (NumberFormatException nfe) {}
            cachedFsizeDesc2 = (tmpi);
        }

        return cachedFsizeDesc2;
    }

    public static int getFsizePosition2(Context act) {
        if (cachedFsizePosition2 == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            String tmps = ed.getString("PK_FSIZE_POSITION2", String.valueOf(-1));

            int tmpi = -1;
            try {
                tmpi = Integer.parseInt(tmps);
            } catch (NumberFormatException nfe) {}
            cachedFsizePosition2 = (tmpi);
        }

        return cachedFsizePosition2;
    }

    /**
     * Same parse-once pattern, with 15 as default and fallback.
     */
    public static int getFsYr(Context act) {
        if (cachedFsYr == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            String tmps = ed.getString("PK_FS_YR", String.valueOf(15));

            int tmpi = 15;
            try {
                tmpi = Integer.parseInt(tmps);
            } catch (NumberFormatException nfe) {}
            cachedFsYr = (tmpi);
        }

        return cachedFsYr;
    }

    /**
     * Same parse-once pattern, with 60 as default and fallback.
     */
    public static int getTrackballSense(Context act) {
        if (cachedTrackballSense == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            String tmps = ed.getString("PK_TRACKBALL_SENSE", String.valueOf(60));

            int tmpi = 60;
            try {
                tmpi = Integer.parseInt(tmps);
            } catch (NumberFormatException nfe) {}
            cachedTrackballSense = (tmpi);
        }

        return cachedTrackballSense;
    }

    /**
     * Same parse-once pattern, with 1500 as default and fallback.
     */
    public static int getYtgUpdate(Context act) {
        if (cachedYtgUpdate == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            String tmps = ed.getString("PK_YTG_UPDATE", String.valueOf(1500));

            int tmpi = 1500;
            try {
                tmpi = Integer.parseInt(tmps);
            } catch (NumberFormatException nfe) {}
            cachedYtgUpdate = (tmpi);
        }

        return cachedYtgUpdate;
    }

    /**
     * The fallback parses the same literal as the default, so an unreadable value caches 150.
     */
    public static int getDtlas(Context act) {
        if (cachedDtlas == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            String tmps = ed.getString("PK_DTLAS", "150");

            int tmpi;
            try {
                tmpi = Integer.parseInt(tmps);
            } catch (NumberFormatException nfe) {
                tmpi = Integer.parseInt("150");
            }
            cachedDtlas = (tmpi);
        }

        return cachedDtlas;
    }

    /**
     * The default comes from the running platform: true on API level 24 and above, false below,
     * unless the user has stored a value.
     */
    public static boolean isUhwc2(Context act) {
        boolean dv = (Build.VERSION.SDK_INT >= 24);
        SharedPreferences ed2 = PreferenceManager.getDefaultSharedPreferences(act);
        return ed2.getBoolean("PK_UHWC2", dv);

    }

    /**
     * Read on every call; defaults to true.
     */
    public static boolean isExmapIb(Context act) {
        SharedPreferences ed2 = PreferenceManager.getDefaultSharedPreferences(act);
        return ed2.getBoolean("PK_EXMAP_IB", true);
    }

    /** Whether the external map shows its name; read once into exMapShowNameCache, as GlesMapAct does. */
    public static boolean isExmapSn(Context act) {
        if (exMapShowNameCache == null) {
            exMapShowNameCache = PreferenceManager.getDefaultSharedPreferences(act).getBoolean("PK_EXMAP_SN", true);
        }
        return exMapShowNameCache;
    }

    /**
     * Cached after the first read; the default is ".".
     */
    public static String getExmapNd(Context act) {
        if (cachedExmapNd == null) {
            SharedPreferences ed2 = PreferenceManager.getDefaultSharedPreferences(act);
            cachedExmapNd = ed2.getString("PK_EXMAP_ND", ".");
        }
        return cachedExmapNd;
    }

    /**
     * Reads item 54 through DispSettingAct.getPrefString with "1" as the default, so the setting
     * counts as on until a different value is stored.
     */
    public static boolean isDispSettingOn(Context act) {
        if (cachedDispSetting == null) {
            cachedDispSetting = "1".equals(DispSettingAct.getPrefString(54, act, "1"));
        }
        return cachedDispSetting;
    }

    /**
     * Generic accessor for the default preferences; a missing key gives an empty string, not null.
     */
    public static String getPrefString(Context act, String key) {
        SharedPreferences ed2 = PreferenceManager.getDefaultSharedPreferences(act);
        return ed2.getString(key, "");
    }

    /**
     * Generic writer paired with getPrefString; apply makes the write asynchronous.
     */
    public static void putPrefString(Context act, String key, String value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(act).edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * Returned as the raw stored string, "1000" by default; the caller interprets it.
     */
    public static String getDoubleTapCommand(Context act) {
        SharedPreferences ed2 = PreferenceManager.getDefaultSharedPreferences(act);
        return ed2.getString("PK_DOUBLETAP_COMMAND", String.valueOf(1000));
    }

    /**
     * Same as getDoubleTapCommand but for its own key, also "1000" by default.
     */
    public static String getCtapCommand(Context act) {
        SharedPreferences ed2 = PreferenceManager.getDefaultSharedPreferences(act);
        return ed2.getString("PK_CTAP_COMMAND", String.valueOf(1000));
    }

    /**
     * Maps map types 0, 8, 7 and 10 to their own letters; every other type, 4 included, shares "Y"
     * and so shares one set of clip keys.
     */
    public static String getMapTypeSuffix(int mapType) {
        if (mapType == 0) {
            return "C";
        }
        if (mapType == 8) {
            return "W";
        }
        if (mapType == 7) {
            return "E";
        }
        if (mapType == 10) {
            return "O";
        }
        return "Y";
    }

    /**
     * Builds the default values from the map type, then reads each stored int under a key ending
     * in the type's suffix. For type 4 the defaults are clip 5, sm 7 and the index of zoom 14 in
     * YahooMapView.zoomLevels.
     */
    public static MapLayerParams loadClipSettings(Context act, int mapType) {
        String suffix = getMapTypeSuffix(mapType);
        int clip = 6;
        int minLevel;
        int sm;
        // Type 0 keeps clip 6 and uses the index of zoom 13 in CyberJpMapView.zoomLevels; other
        // types not named here get clip 1, sm 6 and the index of zoom 15.
        if (mapType == 0) {
            minLevel = ArrayUtil.indexOfInt(CyberJpMapView.zoomLevels, 13);
            sm = 11;
        } else if (mapType == 4) {
            minLevel = ArrayUtil.indexOfInt(YahooMapView.zoomLevels, 14);
            clip = 5;
            sm = 7;
        } else {
            minLevel = ArrayUtil.indexOfInt(CyberJpMapView.zoomLevels, 15);
            clip = 1;
            sm = 6;
        }

        SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
        MapLayerParams cs = new MapLayerParams();
        // Keys map onto fields as: PK_CLIP to zoomMin, PK_CLIPmin to zoomBase, PK_CLIPsm to
        // zoomMax, PK_CLIPmtype to lastZoom (default -1), PK_CLIPmoda to dirty when it equals 1,
        // and PK_CLIPzoff to lastTile (default -4).
        cs.zoomMin = ed.getInt("PK_CLIP" + suffix, clip);
        cs.zoomBase = ed.getInt("PK_CLIPmin" + suffix, minLevel);
        cs.zoomMax = ed.getInt("PK_CLIPsm" + suffix, sm);
        cs.lastZoom = ed.getInt("PK_CLIPmtype" + suffix, -1);
        cs.dirty = ed.getInt("PK_CLIPmoda" + suffix, 0) == 1;
        cs.lastTile = ed.getInt("PK_CLIPzoff" + suffix, -4);
        return cs;
    }

    /**
     * Selects the key and the default colour from tli: below 0 uses PK_TLCOL, 0 uses PK_TLBKCOL,
     * 1000 uses PK_TLBKMCOL, 1001 uses PK_TLBKYTLCOL, and any other value uses PK_TLBK2COL.
     * setTrackLineColor uses the same mapping.
     */
    public static int getTrackLineColor(Context act, int tli) {
        int dv = -65536;
        String key = "PK_TLCOL";
        if (tli < 0) {// keeps the defaults
        } else if (tli == 0) {
            dv = -16776961;
            key = "PK_TLBKCOL";
        }else if (tli == 1000) {
            dv = Color.parseColor("#339933");
            key="PK_TLBKMCOL";
        }else if (tli==1001) {
           dv=0;
           key="PK_TLBKYTLCOL";
        } else {
           dv = -16711936;
           key = "PK_TLBK2COL";
        }

        SharedPreferences ed2 = PreferenceManager.getDefaultSharedPreferences(act);
        // Colours are stored as decimal strings of the packed int, so negative numbers are normal
        // here; unparsable text returns the default for that key.
        String tmps = ed2.getString(key, String.valueOf(dv));
        try {
            return Integer.parseInt(tmps);
        } catch (NumberFormatException nfe) {
            return dv;
        }
    }

    /**
     * Must keep the same tli-to-key mapping as getTrackLineColor, or a saved colour would be read
     * back under a different key.
     */
    public static void setTrackLineColor(Context act, int tli, int sel_color) {
        String key = "PK_TLCOL";

        if (tli < 0) {// keeps the default key
        } else if (tli==0) {
            key="PK_TLBKCOL";
        }else if (tli==1000) {
            key="PK_TLBKMCOL";
        }else if (tli==1001) {
            key="PK_TLBKYTLCOL";
        }else {
            key="PK_TLBK2COL";
        }

        SharedPreferences ed2 = PreferenceManager.getDefaultSharedPreferences(act);
        SharedPreferences.Editor edit = ed2.edit();
        edit.putString(key, String.valueOf(sel_color));
        edit.apply();
    }


    /**
     * Uses the same tli mapping as the colour methods, with width keys; every key defaults to 6,
     * which is also returned for unparsable text.
     */
    public static int getTrackLineWidth(Context act, int tli) {
        String key = "PK_TLWID";

        if (tli <0 ) {// keeps the default key
        } else if (tli==0) {
            key="PK_TLBKWID";
        }else if (tli==1000) {
            key="PK_TLBKMWID";
        }else if (tli==1001) {
            key="PK_TLBKYTLWID";
        }else {
            key="PK_TLBK2WID";
        }


        SharedPreferences ed2 = PreferenceManager.getDefaultSharedPreferences(act);
        String tmps = ed2.getString(key, String.valueOf(6));
        try {
            return Integer.parseInt(tmps);
        } catch (NumberFormatException nfe) {
            return 6;
        }
    }

    /**
     * Keys must match getTrackLineWidth so the stored width is found on the next read.
     */
    public static void setTrackLineWidth(Context act, int tli, int selected) {
        String key = "PK_TLWID";

        if (tli < 0) {// keeps the default key
        } else if (tli==0) {
            key="PK_TLBKWID";
        }else if (tli==1000) {
            key="PK_TLBKMWID";
        }else if (tli==1001) {
            key="PK_TLBKYTLWID";
        }else {
            key="PK_TLBK2WID";
        }

        SharedPreferences ed2 = PreferenceManager.getDefaultSharedPreferences(act);
        SharedPreferences.Editor edit = ed2.edit();
        edit.putString(key, String.valueOf(selected));
        edit.apply();
    }

    /**
     * Read on every call; defaults to 5, which is also the fallback for unparsable text.
     */
    public static int getTrackPointSize(Context act) {
        SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
        String tmps = ed.getString("PK_TPSIZ", String.valueOf(5));
        try {
            return Integer.parseInt(tmps);
        } catch (NumberFormatException nfe) {
            return 5;
        }
    }

    /**
     * Defaults to true and is cached in cachedNu4500.
     */
    public static boolean isNu4500(Context act) {
        if (cachedNu4500 == null) {
            SharedPreferences ed2 = PreferenceManager.getDefaultSharedPreferences(act);
            boolean tmpb = ed2.getBoolean("PK_NU4500", true);
            cachedNu4500 = tmpb;
        }
        return cachedNu4500;
    }

    /**
     * The default is atIntervals[1], which is 10. A non-numeric stored value keeps 10, and a
     * stored 60 is replaced by 30 before caching, so 60 is never returned.
     */
    public static Integer getAtInterval(Context ac) {
        if (cachedAtInterval == null) {
            String dvi = String.valueOf(atIntervals[1]);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ac);
            String strInterval = pref.getString("PK_AT_INT", dvi);

            Integer atInt = Integer.valueOf(dvi);
            try {
                atInt = Integer.valueOf(strInterval);
            } catch (NumberFormatException ignored) {
            }
            if (atInt == 60) {
                atInt = 30;
            }
            cachedAtInterval = atInt;
        }
        return cachedAtInterval;
    }

    /**
     * Stored as an int under RELIEFF, default 0, and cached after the first read.
     */
    public static int getReliefF(Context act) {
        if (cachedReliefF == null) {
            SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
            cachedReliefF=(ed.getInt("RELIEFF",0));
        }
        return cachedReliefF;
    }

    /**
     * From Android 10 (API 29) on this always returns true without checking; below that only the
     * MEDIA_MOUNTED state counts as available.
     */
    public static boolean isExternalStorageAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true;

        String st = Environment.getExternalStorageState();
        logDebug("ExternalStorageState="+st);
        if (Environment.MEDIA_MOUNTED.equals(st)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used throughout this class to trace preference and file access.
     */
    public static void logDebug(String msg) {
        // Output appears only while MainAct.debugMode is set.
        if (MainAct.debugMode)
            Log.d("**chiz Storage", msg);
    }

    /**
     * Returns the positions in inArr whose values appear in the saved list. For example inArr {5,
     * 7, 9} with saved "7,9" gives {1, 2}.
     */
    public static int[] filterIndicesByList(Context act, String idx, int[] inArr)
    {
        ArrayList<Integer> mz = loadMzList(act,idx);
        // Null means no filtering: either no list is stored for idx, or the list has as many
        // entries as inArr, which is read as everything selected.
        if (mz == null || mz.size() == inArr.length) return null;
        ArrayList<Integer> listR=new ArrayList<Integer>();
        for (int i = 0; i < inArr.length; i++) {
            if (mz.contains(inArr[i])) {
                listR.add(i);
            }
        }
        int[] retur = new int[listR.size()];
        for (int i = 0; i < listR.size(); i++) {
            retur[i] = listR.get(i);
        }
        return retur;
    }

    /**
     * Returns null, not an empty list, when nothing is stored, so callers can tell "never saved"
     * apart from a saved list; entries that are not integers are skipped.
     */
    public static ArrayList<Integer> loadMzList(Context act, String idx)
    {
        SharedPreferences ed2 = SettingsStore.getStartPrefs(act);
        String tmps = ed2.getString("MZSL" + idx, "");
        if ("".equals(tmps)) return null;
        ArrayList<Integer> listr = new ArrayList<Integer>();
        for (String s : TextUtils.split(tmps, ",")) {
            try {
                listr.add(Integer.valueOf(s));
            } catch (NumberFormatException nfe) { }
        }
        return listr;
    }

    /**
     * An empty list is stored as "", which loadMzList then reports as null rather than as an empty
     * list.
     */
    public static void saveMzList(Context act, String idx, ArrayList<Integer> mzList)
    {
        SharedPreferences.Editor ed2 = SettingsStore.getStartPrefs(act).edit();
        String ids = TextUtils.join(",", mzList);
        ed2.putString("MZSL" + idx, ids);
        ed2.apply();
    }

    /**
     * Falls back to the first key of the bookmark map when no group id has been saved; this relies
     * on loadBookmarkMap holding at least one group.
     */
    public static int getLastBookmarkGroupId(Context ctx)
    {
        SharedPreferences ed = getStartPrefs(ctx);
        int lastGroupR = ed.getInt("LSBGID",-1);
        if (lastGroupR==-1) {
            lastGroupR = (Integer) BookmarkStorage.loadBookmarkMap(ctx).keySet().iterator().next();
        }
        return lastGroupR;
    }


    /**
     * The flag in the BkStorage file takes precedence; only when it is false is the
     * PK_BOOKMARK_USE_SD preference consulted.
     */
    public static boolean isBookmarkOnSd(Context act) {
        SharedPreferences ed3 = act.getSharedPreferences("BkStorage", Context.MODE_PRIVATE);
        boolean bkon = ed3.getBoolean("p1", false);
        if (bkon) return true;

        ed3 = PreferenceManager.getDefaultSharedPreferences(act);
        bkon = ed3.getBoolean("PK_BOOKMARK_USE_SD", false);
        return bkon;
    }

    /**
     * UTF-8 is always supported by the Java platform, so the checked exception is only rewrapped
     * as a RuntimeException; spaces become "+".
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Inverse of urlEncode; "+" decodes to a space, and a malformed "%" sequence throws
     * IllegalArgumentException from URLDecoder.
     */
    public static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes a coded period: values of 1000 and above are minutes after subtracting 1000, 101 to
     * 999 are weeks after subtracting 100, and anything else counts months of 30 days. For example
     * "1005" gives 300000 ms, "102" gives 1209600000 ms, and "100" falls into the month branch.
     */
    public static long getPeriodMillis(Context act, String prefKey) {
        SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
        String tmps = ed.getString(prefKey, String.valueOf(0));

        float tmporiday = 0f;
        try {
            // A stored value that is not a whole number leaves 0, which gives a period of 0 ms.
            tmporiday = Long.parseLong(tmps);
        } catch (NumberFormatException nfe) {
        }
        final float MILL_SEC = 1000f;

        if (tmporiday >= 1000) {
            tmporiday = tmporiday - 1000f;
            tmporiday = tmporiday * 60f * MILL_SEC;
        } else if (tmporiday>100) {
            tmporiday = tmporiday - 100f;
            tmporiday = tmporiday * 86400f * 7f * MILL_SEC; //day to week
        } else {
            tmporiday = tmporiday * 86400f * 30f * MILL_SEC; //day to month
        }

        // The arithmetic is done in float and cast at the end, so large month values are rounded
        // to float precision.
        return (long)tmporiday;
    }

    /**
     * Resolves the key in order: cached field, then the 00_cacheDecode file under the SD cache
     * path, then preferences or a newly generated value, which is then written back to the file.
     * The result is cached even when it came from the fallback.
     */
    public static String getCyberJpCryptKey(Context ac) {
        if (cachedCryptKey != null) {
            return cachedCryptKey;
        }
        String retur = null;
        String startPath = SdCardManageAct.getSdCachePath(ac) + File.separator + "00_cacheDecode";

        boolean isExists;
        StorageFile sf = new StorageFile(ac, startPath);

        // Existence is tested on the plain file path, on an already resolved storage-access
        // document, or by opening the path through the storage-access framework, depending on how
        // StorageFile resolved it.
        if (!sf.isSaf) {
            isExists = DialogUtil.exists(startPath);
            //SAFの確認
        } else if (sf.documentEntry != null) {
            isExists = sf.documentEntry.exists();
        } else {
            RouteApi safEntry = GeoJsonUtil.openSafInputStream(ac, startPath);
            isExists = (safEntry != null && ((SafDocument) safEntry.context).exists());
        }

        if (isExists) {
            try {
                // A read failure or an empty file leaves retur null, so the code below falls back
                // to preferences or generates a key.
                String tmps = BookmarkStorage.readStreamString(sf.openInputStream2());
                logDebug("load:" + startPath);
                if (!TextUtils.isEmpty(tmps)) {
                    retur = tmps;
                }
            } catch (Exception ignored) {
            }
        }

        if (retur == null) {
            // In debug mode a fixed literal is used and preferences are neither read nor written.
            if (MainAct.debugMode) {
                retur = "CYJPCRPK";
            } else {
                SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(ac);
                retur = ed.getString("CYJPCRPK", "");
                if ("".equals(retur)) {
                    // Twenty random values from 0 to 255 are appended in hex without zero padding,
                    // so the key is between 20 and 40 characters long, and it is saved so later
                    // runs reuse it.
                    StringBuilder sb = new StringBuilder();
                    SecureRandom rm = new SecureRandom();
                    for (int i = 0; i < 20; i++) {
                        sb.append(Integer.toHexString(rm.nextInt(256)));//0-255
                    }
                    retur = sb.toString();
                    SharedPreferences.Editor edit = ed.edit();
                    edit.putString("CYJPCRPK", retur);
                    edit.apply();
                }
            }

            try {
                // Stores the key in the file so the next lookup finds it there; write errors are
                // ignored and the key is still returned and cached.
                BookmarkStorage.writeString(sf.openOutputStream(), retur , false);
                logDebug("saved:"+sf.path);
            } catch (Exception ignored){ }
        }
        logDebug("getCyberJpCryptKey");
        cachedCryptKey = retur;
        return retur;
    }

    /**
     * Read on every call; defaults to 60, which is also returned for unparsable text.
     */
    public static int getCacheSizeLimit(Context act) {
        SharedPreferences ed = PreferenceManager.getDefaultSharedPreferences(act);
        String tmps = ed.getString("PK_CACHE_SIZE_LIMIT", String.valueOf(60));
        try {
            return Integer.parseInt(tmps);
        } catch (NumberFormatException nfe) {
            return 60;
        }
    }

    /**
     * Cache for isNu4500; null until the first call.
     */
    public static Boolean cachedNu4500 = null;

    /**
     * Cache for getReliefF; null until the first call.
     */
    public static Integer cachedReliefF;
}
