/*
 * Keeps the app's settings and resume state in Android SharedPreferences and exposes them as
 * static typed getters and savers. Most are tied to one key, either in the default preferences or
 * in a named file such as STRT, RSCR, RLEVEL, RPOS, RBK, RAL or RLLT. Many values are stored as
 * strings and parsed on read, with a fixed fallback when parsing fails. Several getters cache
 * their first read in a static field, which their saver, where one exists, refreshes or clears.
 * Small records such as route position, chart options, selection lists and auto-load tracks are
 * packed into single strings. The class also derives cache lifetimes in milliseconds, keeps a
 * persisted crypt key and provides URL coding.
 */
package com.selrovio.chizroid;

import app.ui.PathUtil;
import app.ui.Waypoint;
import app.ui.StorageFile;
import app.ui.DialogUtil;
import app.ui.BookmarkStorage;
import app.ui.MapLayerParams;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Storage {
    /**
     * Index 1 of this array, the value 10, is the default that getAutoTrackInterval falls back to.
     */
    public static final int[] intervalPresets = {1, 10, 30, 3};
    public static final boolean isUnsupported() {
		return false;
    }
    /**
     * Returns three values from the RLEVEL file in the order saveLevelIndex writes them: RL, RLN,
     * RM. A slot is null when its key holds -1 or is absent, so a stored -1 cannot be told apart
     * from nothing saved.
     */
    public static final Integer[] loadLevelIndexForResume(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("RLEVEL", Context.MODE_PRIVATE);
		int ri = pref.getInt("RL", -1);
		logDebug("loadLevelIndexMapModeForResume(RL)=" + ri);
		Integer ret1 = (ri == -1) ? null: Integer.valueOf(ri);
		
		ri = pref.getInt("RLN", -1);
		logDebug("loadLevelIndexMapModeForResume(RLN)=" + ri);
		Integer ret2 = (ri == -1) ? null : Integer.valueOf(ri);
		
		ri = pref.getInt("RM", -1);
		logDebug("loadLevelIndexMapModeForResume(RM)=" + ri);
		Integer ret3 = (ri == -1) ? null : Integer.valueOf(ri);
		
    	return new Integer[] {ret1, ret2, ret3};
    }
    /**
     * The four import getters all go through getPrefString, so each returns an empty string, not
     * null, when its key was never saved.
     */
    public static final String getBkCsvImport(Context con) {
		return getPrefString(con, "BKCSVIMP");
	}
	public static final String getExtMapImport(Context con) {
		return getPrefString(con, "EXTMAPIMP");
	}
	public static final String getGjsonImport(Context con) {
		return getPrefString(con, "GJSONIMP");
	}
	public static final String getGpxManImport(Context con) {
		return getPrefString(con, "GPXMANIMP");
	}
    /**
     * Reads the default preferences and gives an empty string for an absent key. savePrefString is
     * its writer and stores asynchronously through apply.
     */
    public static final String getPrefString(Context con, String key) {
		final SharedPreferences pref
			= PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getString(key, "");
	}
	public static final void savePrefString(Context con, String key, String value) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString(key, value);
		edit.apply();
	}
	/**
	 * Reads ACBTLP from STRT once, defaulting to true, and keeps it in acbtlpEnabled. Later calls
	 * return the cached value without touching preferences, and saveAcbtlpEnabled keeps the two in
	 * step.
	 */
	public static final boolean isAcbtlpEnabled(Context con) {
		if (acbtlpEnabled != null) return acbtlpEnabled.booleanValue();
		
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final boolean ret = pref.getBoolean("ACBTLP", true);
		acbtlpEnabled = Boolean.valueOf(ret);
		return ret;
	}
	/**
	 * Null until the first read or save; after that it is the value isAcbtlpEnabled returns.
	 */
	private static Boolean acbtlpEnabled = null;
	/**
	 * Writes the flag with apply, then updates the cache at once, so isAcbtlpEnabled sees the new
	 * value even before the asynchronous write has finished.
	 */
	public static final void saveAcbtlpEnabled(Context con, boolean a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("ACBTLP", a);
		edit.apply();
		acbtlpEnabled = Boolean.valueOf(a);
	}
	/**
	 * Same cache-first pattern as isAcbtlpEnabled; ACBTLPS defaults to 2 when it was never saved.
	 */
	public static final int getAcbtlpSeconds(Context con) {
		if (acbtlpSeconds != null) return acbtlpSeconds.intValue();
		
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final int ret = pref.getInt("ACBTLPS", 2);
		acbtlpSeconds = Integer.valueOf(ret);
		return ret;
	}
	private static Integer acbtlpSeconds = null;
	public static final void saveAcbtlpSeconds(Context con, int a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("ACBTLPS", a);
		edit.apply();
		acbtlpSeconds = Integer.valueOf(a);
	}
	/**
	 * The preference is stored as a string. Text that does not parse as an int falls back to 1500,
	 * and that fallback is cached just like a parsed value. There is no saver here, so a later
	 * change to the preference is not seen while ytgUpdateInterval stays set.
	 */
	public static final int getYtgUpdateInterval(Context con) {
		if (ytgUpdateInterval != null) return ytgUpdateInterval.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String s = pref.getString("PK_YTG_UPDATE", "1500");
		int ret;
		try {
			ret = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			ret = 1500;
		}
		ytgUpdateInterval = Integer.valueOf(ret);
		return ret;
	}
	/**
	 * Public, so code outside this class can set it back to null; the next getYtgUpdateInterval
	 * call then reads the preference again.
	 */
	public static Integer ytgUpdateInterval;
	public static final boolean isYtlogGsiAlt(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_YTLOG_GSIALT", true);
	}
	/**
	 * Reads setting 54 through DispSettingAct rather than a local key. Only the string "1" counts
	 * as enabled, "1" is also the default, and the result is cached in dispEnabled.
	 */
	public static final boolean isDispEnabled(Context con) {
		if (dispEnabled != null) return dispEnabled.booleanValue();
		
		final boolean ret = "1".equals(DispSettingAct.getPrefString(54, con, "1"));
		dispEnabled = Boolean.valueOf(ret);
		return ret;
	}
	/**
	 * Writes "1" or "0" through DispSettingAct, the same store isDispEnabled reads, then refreshes
	 * the cache to match.
	 */
	public static final void setDispEnabled(Context con, boolean a) {
		DispSettingAct.putStringSetting(54, con, a ? "1" : "0");
		dispEnabled = Boolean.valueOf(a);
	}
	private static Boolean dispEnabled = null;
	/**
	 * Cached like isAcbtlpEnabled. PK_RAHJH lives in the STRT file, not the default preferences,
	 * despite its PK_ prefix, and defaults to false.
	 */
	public static final boolean isRahjhEnabled(Context con) {
		if (rahjhEnabled != null) return rahjhEnabled.booleanValue();
		
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final boolean ret = pref.getBoolean("PK_RAHJH", false);
		rahjhEnabled = Boolean.valueOf(ret);
		return ret;
	}
	/**
	 * Updates rahjhEnabled after the apply, so the next isRahjhEnabled call returns the value just
	 * saved.
	 */
	public static final void saveRahjh(Context con, boolean a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("PK_RAHJH", a);
		edit.apply();
		rahjhEnabled = Boolean.valueOf(a);
	}
	private static Boolean rahjhEnabled = null;
	/**
	 * Not cached: each call reads MLDUT from STRT and returns 0 when it was never saved.
	 */
	public static final int getMldutValue(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final int ret = pref.getInt("MLDUT", 0);
		return ret;
	}
	/**
	 * Since getMldutValue does not cache, the value saved here is seen by the very next read.
	 */
	public static final void saveMldut(Context con, int a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("MLDUT", a);
		edit.apply();
	}
	public static final boolean isMapViewChildScroll(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_MAPVIEW_USE_CHILDSCROLL", true);
	}
	public static final boolean isMapViewFixOrient(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_MAPVIEW_FIX_ORIENT", false);
	}
	/**
	 * Cached in mapViewOffline, defaulting to false; saveMapViewOffline keeps the preference and
	 * the cache in step.
	 */
	public static final boolean isMapViewOffline(Context con) {
		if (mapViewOffline != null) return mapViewOffline.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_MAPVIEW_OFFLINE", false);
		mapViewOffline = Boolean.valueOf(ret);
		return ret;
	}
	public static final void saveMapViewOffline(Context con, boolean a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("PK_MAPVIEW_OFFLINE", a);
		edit.apply();
		mapViewOffline = Boolean.valueOf(a);
	}
	private static Boolean mapViewOffline = null;
	/**
	 * Uses commit, which writes to disk synchronously and blocks the caller, unlike the apply used
	 * by most savers here. isChildScreenEnabledForResume reads the same RCSE key.
	 */
	public static final void saveChildScreenEnabled(Context con, boolean a) {
		final SharedPreferences pref = con.getSharedPreferences("RSCR", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("RCSE", a);
		edit.commit();
	}
	/**
	 * PK_PIN_SEN is a string preference with default "1.5". The parsed Float is cached in
	 * pinSensitivity, and the same string is parsed again for the return value, so both hold the
	 * same number.
	 */
	public static final float getPinSensitivity(Context con) {
		if (pinSensitivity != null) return pinSensitivity.floatValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String s = pref.getString("PK_PIN_SEN", "1.5");
		pinSensitivity = Float.valueOf(s);
		return Float.parseFloat(s);
	}
	public static Float pinSensitivity;
	public static final boolean isUfrazEnabled(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_UFRAZ", true);
	}
	public static final boolean isPinRotation(Context con) {
		if (pinRotation != null) return pinRotation.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_PIN_ROT", true);
		pinRotation = Boolean.valueOf(ret);
		return ret;
	}
	public static Boolean pinRotation;
	/**
	 * Parsed from the string preference PK_SRFA, default "0.03", and cached in srfaFactor. There
	 * is no saver, so only resetting the field makes a new value visible.
	 */
	public static final float getSrfaFactor(Context con) {
		if (srfaFactor != null) return srfaFactor.floatValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String s = pref.getString("PK_SRFA", "0.03");
		final Float ret = Float.valueOf(s);
		srfaFactor = ret;
		return ret.floatValue();
	}
	public static Float srfaFactor;
	/**
	 * Cached in vbdiEnabled with default false; with no saver in this class, the cached value
	 * stays until the public field is cleared.
	 */
	public static final boolean isVbdiEnabled(Context con) {
		if (vbdiEnabled != null) return vbdiEnabled.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_VBDI", false);
		vbdiEnabled = Boolean.valueOf(ret);
		return ret;
	}
	public static Boolean vbdiEnabled;
	/**
	 * PK_KANSEI_F holds the factor as a string, default "22"; the parsed value is cached in
	 * inertiaFactor.
	 */
	public static final int getInertiaFactor(Context con) {
		if (inertiaFactor != null) return inertiaFactor.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final int ret = Integer.parseInt(pref.getString("PK_KANSEI_F", "22"));
		inertiaFactor = Integer.valueOf(ret);
		return ret;
	}
	public static Integer inertiaFactor;
	/**
	 * Non-numeric text falls back to 150. The fallback is parsed from the same constant that
	 * serves as the preference default, so the two values always agree.
	 */
	public static final int getDtlasLimit(Context con) {
		if (dtlasLimit != null) return dtlasLimit.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String DTLAS_DEFAULT = "150";
		final String ri = pref.getString("PK_DTLAS", DTLAS_DEFAULT);
		int ret;
		try {
			ret = Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			ret = Integer.parseInt(DTLAS_DEFAULT);
		}
		dtlasLimit = Integer.valueOf(ret);
		return ret;
	}
	public static Integer dtlasLimit;
	/**
	 * Not cached: every call re-reads and parses PK_CACHE_SIZE_LIMIT, so a value written by
	 * saveCacheSizeLimit is seen at once. Non-numeric text gives 60.
	 */
	public static final int getCacheSizeLimit(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_CACHE_SIZE_LIMIT", "60");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 60;
		}
	}
	/**
	 * Stored as a string because getCacheSizeLimit reads it with getString. Storing an int under
	 * this key would make getString throw ClassCastException.
	 */
	public static final void saveCacheSizeLimit(Context con, int a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString("PK_CACHE_SIZE_LIMIT", String.valueOf(a));
		edit.apply();
	}
	/**
	 * Parses PK_MEMCACHE_SIZER as a float; anything that does not parse yields 1.0.
	 */
	public static final float getMemCacheSizeRatio(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_MEMCACHE_SIZER", "1.0");
		try {
			return Float.parseFloat(ri);
		} catch (NumberFormatException e) {
			return 1.0f;
		}
	}
	public static final int getNearLimit(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_NEAR_LIMIT", "50");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 50;
		}
	}
	/**
	 * PGUTRAF2 is the same key savePgutraf2 writes; defaults to false.
	 */
	public static final boolean isTrafficEnabled(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PGUTRAF2", false);
	}
	/**
	 * SFZLD starts as true, and disableSfzld can only clear it; nothing in this class sets it back
	 * to true.
	 */
	public static final boolean isSfzldEnabled(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		return pref.getBoolean("SFZLD", true);
	}
	public static final void disableSfzld(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("SFZLD", false);
		edit.apply();
	}
	/**
	 * The four measure flags read fixed keys from the default preferences and are not cached, so
	 * each call sees the current value.
	 */
	public static final boolean isMeasureUseSrtm(Context con) {
		final String PKEY = "PK_MEASURE_USE_SRTM2";
		final boolean IS_DEFAULT = true;
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean(PKEY, IS_DEFAULT);
	}
	public static final boolean isMeasureUseVib(Context con) {
		final String PKEY = "PK_MEASURE_USE_VIB";
		final boolean IS_DEFAULT = true;
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean(PKEY, IS_DEFAULT);
	}
	public static final boolean isMeasureUseYard(Context con) {
		final String PKEY = "PK_MEASURE_USE_YARD";
		final boolean IS_DEFAULT = false;
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean(PKEY, IS_DEFAULT);
	}
	public static final boolean isMeasureAutoload(Context con) {
		final String PKEY = "PK_MEASURE_AUTOLOAD";
		final boolean IS_DEFAULT = true;
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean(PKEY, IS_DEFAULT);
	}
	/**
	 * Zoom values are floats kept in RSCR and written with commit. getZoomRate returns 0 when none
	 * was saved; getFreeZoomRate returns 1.0.
	 */
	public static final void saveZoomRate(Context con, float a) {
		final SharedPreferences pref = con.getSharedPreferences("RSCR", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putFloat("ZOOMR", a);
		edit.commit();
	}
	public static final float getZoomRate(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("RSCR", Context.MODE_PRIVATE);
		return pref.getFloat("ZOOMR", 0f);
	}
	public static final void saveFreeZoomRate(Context con, float a) {
		final SharedPreferences pref = con.getSharedPreferences("RSCR", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putFloat("FRZOOMR", a);
		edit.commit();
	}
	public static final float getFreeZoomRate(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("RSCR", Context.MODE_PRIVATE);
		return pref.getFloat("FRZOOMR", 1.0f);
	}
	/**
	 * EMID is kept in RSCR and written with commit; getEmId returns an empty string until one is
	 * saved.
	 */
	public static final void saveEmId(Context con, String a) {
		final SharedPreferences pref = con.getSharedPreferences("RSCR", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString("EMID", a);
		edit.commit();
	}
	public static final String getEmId(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("RSCR", Context.MODE_PRIVATE);
		return pref.getString("EMID", "");
	}
	/**
	 * Packs the position into a Waypoint with an empty name, the current time and the scale in
	 * subType. Its toLine text is stored under RP in RPOS, and loadRoutePosition reads fields 0, 1
	 * and 5 of that text back.
	 */
	public static final void saveRoutePosition(Context con, double lon, double lat, int scale) {
		final SharedPreferences pref = con.getSharedPreferences("RPOS", Context.MODE_PRIVATE);
		
		final Waypoint curr2 = new Waypoint("", lon, lat);
		curr2.time = new Date();
		curr2.subType = scale;
		
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString("RP", curr2.toLine());
		edit.commit();
	}
	/**
	 * When RP is absent, returns a waypoint at a fixed default longitude and latitude, with
	 * subType left as the Waypoint constructor sets it.
	 */
	public static final Waypoint loadRoutePosition(Context con) {
		final String s = con.getSharedPreferences("RPOS", Context.MODE_PRIVATE).getString("RP", null);
		logDebug("loadPos(RP)=" + s);
		final Waypoint ret = new Waypoint("", 138.7308807373047, 35.362857818603516);
		if (s == null) return ret;
		
		// Fields are assigned in the order lon, lat, subType. A failure part way keeps whatever
		// was assigned before it: if only the latitude fails to parse, the result has the stored
		// longitude and the default latitude.
		final String[] parts = TextUtils.split(s, " ");
		try {
			ret.lon = Double.parseDouble(parts[0]);
			ret.lat = Double.parseDouble(parts[1]);
			ret.subType = Integer.parseInt(parts[5]);
		} catch (Exception e) {
			// a malformed value leaves the remaining defaults in place
		}
		return ret;
	}
	/**
	 * RCE in RCOMP defaults to true, so the compass counts as enabled until saveCompassEnabled
	 * stores false.
	 */
	public static final boolean isCompassEnabledForResume(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("RCOMP", Context.MODE_PRIVATE);
		boolean ret = pref.getBoolean("RCE", true);
		logDebug("loadCompassEnabled(RCE)=" + ret);
		return ret;
	}
	public static final boolean isChildScreenEnabledForResume(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("RSCR", Context.MODE_PRIVATE);
		boolean ret = pref.getBoolean("RCSE", true);
		logDebug("loadChildScreenEnabledForResume(RCSE)=" + ret);
		return ret;
	}
	/**
	 * Returns null both when RT was never saved and when tab 0 was saved, since 0 is the default.
	 * Callers get an Integer only for a nonzero index.
	 */
	public static final Integer loadBookmarkTabIndexForResume2(Context con) {
		final int ri = con.getSharedPreferences("RBK", Context.MODE_PRIVATE).getInt("RT", 0);
		Integer ret = (ri == 0) ? null : Integer.valueOf(ri);
		logDebug("loadBookmarkTabIndexForResume(RT)=" + ri);
		return ret;
	}
	/**
	 * Saving 0 here makes loadBookmarkTabIndexForResume2 return null.
	 */
	public static final void saveBookmarkTabIndex(Context con, int a) {
		final SharedPreferences pref = con.getSharedPreferences("RBK", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("RT", a);
		edit.apply();
	}
	/**
	 * Same rule as the bookmark tab loader, but for RGT in the same RBK file: 0 and unset both
	 * give null.
	 */
	public static final Integer loadGpxTabIndexForResume2(Context con) {
		final int ri = con.getSharedPreferences("RBK", Context.MODE_PRIVATE).getInt("RGT", 0);
		Integer ret = (ri == 0) ? null : Integer.valueOf(ri);
		logDebug("loadGpxTabIndexForResume(RT)=" + ri);
		return ret;
	}
	public static final void saveGpxTabIndex(Context con, int a) {
		final SharedPreferences pref = con.getSharedPreferences("RBK", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("RGT", a);
		edit.apply();
	}
	public static final void saveCompassEnabled(Context con, boolean a) {
		final SharedPreferences pref = con.getSharedPreferences("RCOMP", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("RCE", a);
		edit.commit();
	}
	/**
	 * Writes all three values read back by loadLevelIndexForResume in one commit, so they reach
	 * disk together. Passing -1 for any of them makes that slot load as null.
	 */
	public static final void saveLevelIndex(Context con, int a, int ln, int mode) {
		final SharedPreferences pref = con.getSharedPreferences("RLEVEL", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("RL", a);
		edit.putInt("RLN", ln);
		edit.putInt("RM", mode);
		edit.commit();
	}
	public static final void saveBdDm(Context con, int a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("BD_DM", a);
		edit.apply();
	}
	/**
	 * BD_DM in STRT; 0 when never saved.
	 */
	public static final int getBdDm(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		return pref.getInt("BD_DM", 0);
	}
	/**
	 * PK_ATR is kept in STRT and written synchronously with commit; isAtrEnabled defaults to
	 * false.
	 */
	public static final void saveAtr(Context con, boolean a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("PK_ATR", a);
		edit.commit();
	}
	public static final boolean isAtrEnabled(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		return pref.getBoolean("PK_ATR", false);
	}
	public static final boolean isCuhsEnabled(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_CUHS", false);
	}
	/**
	 * PK_CUHS is in the default preferences, not STRT, and is not cached.
	 */
	public static final void saveCuhs(Context con, boolean a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("PK_CUHS", a);
		edit.apply();
	}
	/**
	 * PHOTOARD holds a long in STRT; getLastPhotoTime returns 0 when it was never saved.
	 */
	public static final void saveLastPhotoTime(Context con, long a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putLong("PHOTOARD", a);
		edit.apply();
	}
	public static final long getLastPhotoTime(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		return pref.getLong("PHOTOARD", 0L);
	}
	/**
	 * Stores the interval as a string, or an empty string for null, then clears the cache so the
	 * next getAutoTrackInterval re-reads and reparses it. A saved null therefore loads as the
	 * default 10, because an empty string fails to parse.
	 */
	public static final void saveAutoTrackInterval(Context con, Integer a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString("PK_AT_INT", (a == null) ? "" : String.valueOf(a));
		edit.apply();
		autoTrackInterval = null;
	}
	/**
	 * The default is intervalPresets[1] as a string, "10"; text that does not parse also gives 10.
	 */
	public static final Integer getAutoTrackInterval(Context con) {
		if (autoTrackInterval != null) return autoTrackInterval;
		
		final String DEF_INTERVAL_STRING = String.valueOf(intervalPresets[1]);
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String s = pref.getString("PK_AT_INT", DEF_INTERVAL_STRING);
		Integer ret;
		try {
			ret = Integer.valueOf(s);
		} catch (NumberFormatException e) {
			ret = Integer.valueOf(DEF_INTERVAL_STRING);
		}
		
		// A stored 60 is returned as 30, so a saved 60 never reaches callers. For example, "60"
		// parses to 60 and is then cached and returned as 30.
		ret = ret.intValue() == 60 ? 30 : ret;
		
		autoTrackInterval = ret;
		return ret;
	}
	private static Integer autoTrackInterval;
	public static final void saveLocationMethod(Context con, int a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("PK_LMETHOD", a);
		edit.apply();
	}
	/**
	 * PK_LMETHOD is an int preference with default 4.
	 */
	public static final int getLocationMethod(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getInt("PK_LMETHOD", 4);
	}
	/**
	 * Build.VERSION.SDK is the API level as a string. The default turns true from level 28, so an
	 * unset preference means fused location on those devices.
	 */
	public static final boolean isLocationUseFused(Context con) {
		final boolean IS_DEF = Integer.parseInt(Build.VERSION.SDK) >= 28;
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_LOCATION_USE_FUSED", IS_DEF);
	}
	public static final boolean isIhuEnabled(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		return pref.getBoolean("PK_IHU", false);
	}
	/**
	 * PK_IHU is kept in STRT with default false and written synchronously with commit.
	 */
	public static final void saveIhu(Context con, boolean a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("PK_IHU", a);
		edit.commit();
	}
	public static final void saveAutoTrackSleepDisable(Context con, boolean a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("PK_AUTOTRACK_SLEEP_DISABLE", a);
		edit.apply();
	}
	/**
	 * Defaults to true, so the disable flag is on until saveAutoTrackSleepDisable stores false.
	 */
	public static final boolean isAutoTrackSleepDisabled(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_AUTOTRACK_SLEEP_DISABLE", true);
	}
	public static final void saveAutoTrackAutoStart(Context con, boolean a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("PK_AUTOTRACK_AUTOSTART", a);
		edit.apply();
	}
	public static final boolean isAutoTrackAutoStart(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_AUTOTRACK_AUTOSTART", false);
	}
	/**
	 * PK_CYBAGR can only be set to true through this class; isCyberAgreed stays false until then.
	 */
	public static final void setCyberAgreed(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("PK_CYBAGR", true);
		edit.apply();
	}
	public static final boolean isCyberAgreed(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_CYBAGR", false);
	}
	/**
	 * Returns the saved version, or 0 when none is saved.
	 */
	public static final int getOshsVersion(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		return pref.getInt("OSHSV2", 0);
	}
	/**
	 * Returns true if successfully saved, otherwise false.
	 */
	public static final boolean saveOshsVersion(Context con, String s) {
		// A parsed value outside 0 to 255 returns false and writes nothing. For example, "300" is
		// refused, while "12" is stored and returns true.
		final int a = PathUtil.NumUtil.parseIntDef(s, 0);
		if (a < 0 || a > 255) return false;
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		pref.edit().putInt("OSHSV2", a).apply();
		return true;
	}
	
	/**
	 * GLMM3 returns -1 when it was never saved; saveGlmm3 writes it with apply.
	 */
	public static final int getGlmmValue(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		return pref.getInt("GLMM3", -1);
	}
	public static final void saveGlmm3(Context con, int a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("GLMM3", a);
		edit.apply();
	}
	public static final int getLcYrlsIndex(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		return pref.getInt("LCYRLS", 0);
	}
	public static final void saveLcYrls(Context con, int a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("LCYRLS", a);
		edit.apply();
	}
	/**
	 * LSAVR in STRT; 0 when never saved.
	 */
	public static final int getLsavrValue(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		return pref.getInt("LSAVR", 0);
	}
	public static final void saveLsavr(Context con, int a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("LSAVR", a);
		edit.apply();
	}
	/**
	 * When LSBGID is unset, falls back to the first key of the map that
	 * BookmarkStorage.loadBookmarkMap returns, cast to Integer. That map is loaded on every such
	 * call, and the fallback is not stored.
	 */
	public static final int getLsbgidValue(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final int ret = pref.getInt("LSBGID", -1); // -1 means nothing saved yet
		if (ret == -1) {
			return (Integer) BookmarkStorage.loadBookmarkMap(con).keySet().iterator().next();
		} else {
			return ret;
		}
	}
	public static final void saveLsbgid(Context con, int a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("LSBGID", a);
		edit.apply();
	}
	/**
	 * SBLCD defaults to true; saveSblcd writes it with commit.
	 */
	public static final boolean isSblcdEnabled(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		return pref.getBoolean("SBLCD", true);
	}
	public static final void saveSblcd(Context con, boolean a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("SBLCD", a);
		edit.commit();
	}
	public static final boolean isGruhsEnabled(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		return pref.getBoolean("GRUHS", true);
	}
	public static final void saveGruhs(Context con, boolean a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("GRUHS", a);
		edit.apply();
	}
	public static final boolean isGecoEnabled(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		return pref.getBoolean("GECO", false);
	}
	public static final void saveGeco(Context con, boolean a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("GECO", a);
		edit.apply();
	}
	/**
	 * Non-numeric and negative values both fall back to 100, while 0 passes through unchanged.
	 */
	public static final int getBookmarkEthsLimit(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_BM_ETHS", "100");
		int ret;
		try {
			ret = Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			ret = 100;
		}
		if (ret < 0) return 100;
		
		return ret;
	}
	/**
	 * A true p1 flag in the BkStorage file decides the answer before PK_BOOKMARK_USE_SD is
	 * consulted. The preference matters only when p1 is false or absent.
	 */
	public static final boolean isBookmarkUseSd(Context con) {
		if (con.getSharedPreferences("BkStorage", Context.MODE_PRIVATE).getBoolean("p1", false)) return true;
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_BOOKMARK_USE_SD", false);
	}
	public static final boolean isBookmarkDispAddress(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_BOOKMARK_DISP_ADDRESS", true);
	}
	/**
	 * PK_BM_MITAP2 is a single string read by both this method and isBookmarkMitapTwo. "1" or an
	 * unset key makes this one true, "2" makes the other true, and any other value makes both
	 * false.
	 */
	public static final boolean isBookmarkMitapOne(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return "1".equals(pref.getString("PK_BM_MITAP2", "1"));
	}
	public static final boolean isBookmarkMitapTwo(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return "2".equals(pref.getString("PK_BM_MITAP2", "1"));
	}
	/**
	 * Cached in bookmarkDdThumb, default true; there is no saver, so the cache holds until the
	 * field is reset.
	 */
	public static final boolean isBookmarkDdThumb(Context con) {
		if (bookmarkDdThumb != null) return bookmarkDdThumb.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_BM_DD_THUM", true);
		bookmarkDdThumb = Boolean.valueOf(ret);
		return ret;
	}
	public static Boolean bookmarkDdThumb;
	public static final boolean isBookmarkDistThumb(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_BM_D_THUM", true);
	}
	public static final boolean isBookmarkDistAlt(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_BM_D_ALT", true);
	}
	public static final boolean isBookmarkSqr(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_BM_SQR", true);
	}
	/**
	 * PK_BOOKMARK_SHOWDISTANCE2 defaults to "2". Text that does not parse also gives 2, and the
	 * result is cached.
	 */
	public static final int getBookmarkShowDistance(Context con) {
		if (bookmarkShowDistance != null) {
			return bookmarkShowDistance.intValue();
		}
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_BOOKMARK_SHOWDISTANCE2", "2");
		int ret;
		try {
			ret = Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			ret = 2;
		}
		bookmarkShowDistance = Integer.valueOf(ret);
		return ret;
	}
	public static Integer bookmarkShowDistance;
	public static final boolean isBookmarkLineReduce(Context con) {
		if (bookmarkLineReduce != null) return bookmarkLineReduce.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_BOOKMARK_LINE_REDUCE", false);
		bookmarkLineReduce = Boolean.valueOf(ret);
		return ret;
	}
	public static Boolean bookmarkLineReduce;
	public static final boolean isBookmarkXy60(Context con) {
		if (bookmarkXy60 != null) return bookmarkXy60.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_BM_XY60", false);
		bookmarkXy60 = Boolean.valueOf(ret);
		return ret;
	}
	public static Boolean bookmarkXy60;
	/**
	 * Returns the raw string and caches it; callers get "1" when nothing was set.
	 */
	public static final String getBookmarkSpeed(Context con) {
		if (bookmarkSpeed != null) return bookmarkSpeed;
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ret = pref.getString("PK_BM_SPD2", "1");
		bookmarkSpeed = ret;
		return ret;
	}
	public static String bookmarkSpeed;
	/**
	 * Returned as a raw string with default "2" and not parsed here.
	 */
	public static final String getExitDm(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getString("PK_EXITDM2", "2");
	}
	public static final int getSpesm(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return Integer.parseInt(pref.getString("PKC_SPESM", "4"));
	}
	/**
	 * -1 is the unset marker and is returned as null, so saveCjrzi(con, -1) reads back as null.
	 */
	public static final Integer getCjrzi(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final int ret = pref.getInt("CJRZI", -1);
		if (ret == -1) return null;
		return ret;
	}
	public static final void saveCjrzi(Context con, int a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		pref.edit().putInt("CJRZI", a).apply();
	}
	/**
	 * The command getters return raw strings for callers to interpret. Defaults differ per input,
	 * for example "-1" here, "1000" for both tap commands and "10" and "11" for the volume keys.
	 */
	public static final String getTrackballCommand(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getString("PK_TRACKBALL_COMMAND", "-1");
	}
	/**
	 * PK_TRACKBALL_SENSE defaults to 60, including when parsing fails; the result is cached in
	 * trackballSense.
	 */
	public static final int getTrackballSense(Context con) {
		if (trackballSense != null) return trackballSense.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_TRACKBALL_SENSE", "60");
		int ret;
		try {
			ret = Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			ret = 60;
		}
		trackballSense = Integer.valueOf(ret);
		return ret;
	}
	public static Integer trackballSense;
	public static final String getSearchBtnCommand(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getString("PK_SEARCH_BTN_COMMAND", "0");
	}
	public static final String getCameraBtnCommand(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getString("PK_CAMERA_BTN_COMMAND", "1");
	}
	public static final String getDoubleTapCommand(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getString("PK_DOUBLETAP_COMMAND", "1000");
	}
	public static final String getCTapCommand(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getString("PK_CTAP_COMMAND", "1000");
	}
	public static final String getVolUpCommand(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getString("PK_VOL_UP_COMMAND", "10");
	}
	public static final String getVolDownCommand(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getString("PK_VOL_DOWN_COMMAND", "11");
	}
	/**
	 * Not cached; 50 when unset or when the text does not parse.
	 */
	public static final int getMeasureUdlkLimit(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_MEASURE_UDLK", "50");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 50;
		}
	}
	/**
	 * 4800 when unset or when the stored text does not parse.
	 */
	public static final int getWalkMeterPerHour(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_MEASURE_WALK_METER_PER_HOUR", "4800");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 4800;
		}
	}
	public static final int getMeasureDivideSpanPixelLen(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_MEASURE_DIVIDESPAN_PIXELLEN", "20");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 20;
		}
	}
	/**
	 * Default 2 for unset or non-numeric text; each call parses again.
	 */
	public static final int getMeasureConfTime(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_MEASURE_CONFTIME", "2");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 2;
		}
	}
	public static final int getMeasureFitRoadMode(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_MEASURE_FITROADMODE", "0");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	/**
	 * Writes the mode as a string because getMeasureFitRoadMode reads it with getString; the
	 * travel mode saver below follows the same rule.
	 */
	public static final void saveMeasureFitRoadMode(Context con, int a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString("PK_MEASURE_FITROADMODE", String.valueOf(a));
		edit.apply();
	}
	public static final int getMeasureTravelMode(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_MEASURE_TRAVELMODE", "0");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	public static final void saveMeasureTravelMode(Context con, int a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString("PK_MEASURE_TRAVELMODE", String.valueOf(a));
		edit.apply();
	}
	/**
	 * PK_PLAYSPEED is read as a string and parsed. savePlaySpeed stores whatever string it is
	 * given, so text that does not parse reads back as 40.
	 */
	public static final int getPlaySpeed(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_PLAYSPEED", "40");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 40;
		}
	}
	public static final void savePlaySpeed(Context con, String a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString("PK_PLAYSPEED", a);
		edit.apply();
	}
	public static final boolean isPlayArrowEnabled(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_PLAYSARROW", true);
	}
	public static final boolean isPlayHideEnabled(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_PLAYSHIDEE", true);
	}
	public static final boolean isPlayTimeSpeed(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_PLAY_TIMESPEED", true);
	}
	public static final boolean isPlayShowSpeed(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_PLAY_SHOWSPEED", true);
	}
	public static final boolean isAltchMaltEnabled(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_ALTCH_MALT", true);
	}
	/**
	 * Mode 0 for unset or non-numeric text.
	 */
	public static final int getTlAbkMode(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String dispmode = pref.getString("PK_TLABK", "0");
		try {
			return Integer.parseInt(dispmode);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	public static final int getMabidef(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_MABIDEF2", "0");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	/**
	 * Cached in rrdbEnabled with default true; the key read is PK_RRDBLT.
	 */
	public static final boolean isRrdbEnabled(Context con) {
		if (rrdbEnabled != null) return rrdbEnabled.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_RRDBLT", true);
		rrdbEnabled = Boolean.valueOf(ret);
		return ret;
	}
	public static Boolean rrdbEnabled;
	public static final boolean isCjcdrEnabled(Context con) {
		if (cjcdrEnabled != null) return cjcdrEnabled.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_CJCDR", true);
		cjcdrEnabled = Boolean.valueOf(ret);
		return ret;
	}
	public static Boolean cjcdrEnabled;
	public static final boolean isYtlucEnabled(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		return pref.getBoolean("YTLUC", false);
	}
	public static final void saveYtluc(Context con, boolean a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("YTLUC", a);
		edit.apply();
	}
	/**
	 * Cached in ltransEnabled; saveLtrans writes with apply and updates the cache.
	 */
	public static final boolean isLtransEnabled(Context con) {
		if (ltransEnabled != null) return ltransEnabled.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		boolean ret = pref.getBoolean("PK_LTRANS", true);
		ltransEnabled = Boolean.valueOf(ret);
		return ret;
	}
	public static Boolean ltransEnabled;
	public static final void saveLtrans(Context con, boolean a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("PK_LTRANS", a);
		edit.apply();
		ltransEnabled = Boolean.valueOf(a);
	}
	/**
	 * Reads setting 3 through DispSettingAct with default "1"; true only for "1" or "2".
	 */
	public static final boolean isDispModeOneOrTwo(Context con) {
		final String disp = DispSettingAct.getPrefString(3, con, "1");
		return "1".equals(disp) || "2".equals(disp);
	}
	public static final boolean isTswmEnabled(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_TSWM", false);
	}
	public static final boolean isYrcpAlEnabled(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_YRCP_AL", true);
	}
	/**
	 * Cached in yahooCacheUseSd; saveYahooCacheUseSd keeps the preference and the cache in step,
	 * and the CyberJp pair below works the same way.
	 */
	public static final boolean isYahooCacheUseSd(Context con) {
		if (yahooCacheUseSd != null) return yahooCacheUseSd.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_YAHOOCACHE_USE_SD", false);
		yahooCacheUseSd = Boolean.valueOf(ret);
		return ret;
	}
	private static Boolean yahooCacheUseSd = null;
	public static final void saveYahooCacheUseSd(Context con, boolean a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("PK_YAHOOCACHE_USE_SD", a);
		edit.apply();
		yahooCacheUseSd = Boolean.valueOf(a);
	}
	public static final boolean isCyberJpCacheUseSd(Context con) {
		if (cyberJpCacheUseSd != null) return cyberJpCacheUseSd.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_CYBERJPCACHE_USE_SD", false);
		cyberJpCacheUseSd = Boolean.valueOf(ret);
		return ret;
	}
	private static Boolean cyberJpCacheUseSd = null;
	public static final void saveCyberJpCacheUseSd(Context con, boolean a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("PK_CYBERJPCACHE_USE_SD", a);
		edit.apply();
		cyberJpCacheUseSd = Boolean.valueOf(a);
	}

	/**
	 * Returns the cache crypt key. It is read from the key file in the cache folder,
	 * otherwise taken from (or newly generated into) the preferences and written to that file.
	 */
	public static String getCyberJpCryptKey(final Context con) {
		// Once set, the key is held for the life of the process, and neither the file nor the
		// preferences are read again.
		if (cyberJpCryptKey != null) return cyberJpCryptKey;
		
		// The key file sits in the cache folder that SdCardManageAct reports and is read first.
		// Non-empty text from that file wins over the preferences.
		final String cacheDir = SdCardManageAct.getSdCachePath(con);
		final StorageFile cf1
		 	= new StorageFile(con, cacheDir + File.separator + "00_cacheDecode"); 
		
		String ret;
		ret = null;
		if (DialogUtil.exists(cf1.path)) {
			try {
				// Read failures are swallowed, so a missing or unreadable file falls through to
				// the preference path below.
				final String s = BookmarkStorage.readStreamString(cf1.openInputStream2());
				logDebug("load:" + cf1.path);
				if (!TextUtils.isEmpty(s)) ret = s;
			} catch (Exception e) {
			}
		}
		
		if (ret == null) {
			// In debug mode a fixed key is used instead of the stored one, and it is still written
			// to the key file below.
			if (MainAct.debugMode) {
				ret = "CYJPCRPK";
			} else {
				final SharedPreferences pref 
						= PreferenceManager.getDefaultSharedPreferences(con);

				final String PK_CJK = "CYJPCRPK";
				ret = pref.getString(PK_CJK, "");
				
				// An empty preference means there is no key yet. A new one is built from 20 random
				// bytes, each written as hex without zero padding, so the key is 20 to 40
				// characters long; bytes 5 and 171, for example, add "5" and "ab".
				if ("".equals(ret)) {
					final StringBuilder sb = new StringBuilder();
					final SecureRandom ra = new SecureRandom();
					for (int i = 0; i < 20; i++) {
						sb.append(Integer.toHexString(ra.nextInt(256)));
					}
					ret = sb.toString();
					final SharedPreferences.Editor edit = pref.edit();
					// The new key is kept in the preferences so a later run can restore it if the
					// key file is lost.
					edit.putString(PK_CJK, ret);
					edit.apply();
				}
			}
			
			// Writes the key to the file whenever it did not come from the file, so the file is
			// recreated after deletion. A write failure is ignored, and the key is still returned.
			try {
				BookmarkStorage.writeString(cf1.openOutputStream(), ret, false);
				logDebug("saved:" + cf1.path);
			} catch (Exception e) {
			}
		}
		logDebug("getCyberJpCryptKey: done");

		cyberJpCryptKey = ret;
		return ret;
	}
	/**
	 * Process-wide cache for getCyberJpCryptKey; null until the first call completes.
	 */
	private static String cyberJpCryptKey = null;

	/**
	 * Null until the first read. setRecacheDays replaces it without writing the preference.
	 */
	private static Long recacheMillis = null;
	/**
	 * The stored value counts 30-day periods: each unit becomes 86400 * 30 * 1000 ms. So "1"
	 * yields 2,592,000,000 ms, and "0" or text that does not parse yields 0.
	 */
	public static final long getRecacheMillis(Context con) {
		if (recacheMillis != null) return recacheMillis.longValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String recacheDaysStr = pref.getString("PK_CACHE_RECACHE_BTN", "0");
		long days;
		try {
			days = Long.parseLong(recacheDaysStr);
		} catch (NumberFormatException e) {
			days = 0;
		}
		final long ret = days * 86400L * 30L * 1000L;
		recacheMillis = Long.valueOf(ret);
		return ret;
	}
	
	/**
	 * Only updates the cached value, using the same 30-day unit as getRecacheMillis. The
	 * preference itself is unchanged, so a new process reads the stored value again.
	 */
	public static final void setRecacheDays(long a) {
		recacheMillis = Long.valueOf(a * 86400L * 30L * 1000L);
	}
	public static Long cacheExpiryC;
	/**
	 * Each of the three expiry getters reads its own key through getCacheExpiryMillis and caches
	 * the result in its own public field. There is no saver, so clearing the field is the only way
	 * to pick up a change.
	 */
	public static final long getCacheExpiryC(Context con) {
		if (cacheExpiryC != null) return cacheExpiryC.longValue();
		
		final long ret = getCacheExpiryMillis(con, "PK_CAEXP_C");
		cacheExpiryC = Long.valueOf(ret);
		return ret;
	}
	public static Long cacheExpiryW;
	public static final long getCacheExpiryW(Context con) {
		if (cacheExpiryW != null) return cacheExpiryW.longValue();
		
		final long ret = getCacheExpiryMillis(con, "PK_CAEXP_W");
		cacheExpiryW = Long.valueOf(ret);
		return ret;
	}
	public static Long cacheExpiryO;
	public static final long getCacheExpiryO(Context con) {
		if (cacheExpiryO != null) return cacheExpiryO.longValue();
		
		final long ret = getCacheExpiryMillis(con, "PK_CAEXP_O");
		cacheExpiryO = Long.valueOf(ret);
		return ret;
	}
	/**
	 * Values from 1000 count minutes above 1000, values above 100 count weeks above 100,
	 * smaller values count 30-day months.
	 */
	private static final long getCacheExpiryMillis(Context con, String key) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		String rs = pref.getString(key, "0");
		long r = 0;
		try {
			r = Long.parseLong(rs);
		} catch (NumberFormatException e) {
		}
		
		// Worked values: 1005 gives (1005 - 1000) * 60 * 1000 = 300,000 ms, and 102 gives (102 -
		// 100) * 86400 * 7 * 1000 = 1,209,600,000 ms. 2 gives 2 * 86400 * 30 * 1000 =
		// 5,184,000,000 ms. Exactly 1000 gives 0, exactly 100 falls to the last branch as 100
		// periods, and 0 or non-numeric text gives 0.
		final float value = r;
		float base;
		float factor;
		if (value >= 1000f) {
			base = value - 1000f;
			factor = 60f;
		} else if (value > 100f) {
			base = (value - 100f) * 86400f;
			factor = 7f;
		} else {
			base = value * 86400f;
			factor = 30f;
		}
		// The product is formed in float and then cast to long.
		return (long) (base * factor * 1000f);
	}
	
	/**
	 * GLES_QM is parsed on each call; 0 for unset or non-numeric text.
	 */
	public static final int getGlesQualityMode(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("GLES_QM", "0");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	public static final boolean isGlesUwh(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("GLES_UWH", true);
	}
	/**
	 * GLES_TC defaults to 1, also used when parsing fails.
	 */
	public static final int getGlesTc(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("GLES_TC", "1");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 1;
		}
	}
	public static final boolean isGlesTpst(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("GLES_TPST", true);
	}
	
	/**
	 * Only 0 to 255 is accepted; out-of-range or non-numeric values give 100. For example, 300
	 * returns 100, while 0 is kept.
	 */
	public static final int getGlesAlpha(Context con) {
		final String STR_DEF = "100";
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String s = pref.getString("GLES_RA", STR_DEF);
		try {
			final int ret = Integer.parseInt(s);
			if (ret < 0 || ret > 255) {
				return Integer.parseInt(STR_DEF);
			}
			return ret;
		} catch (NumberFormatException e) {
			return Integer.parseInt(STR_DEF);
		}
	}
	public static final void saveGlesAlpha(Context con, int a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString("GLES_RA", String.valueOf(a));
		edit.apply();
	}
	public static final int getGlesVrsraAlpha(Context con) {
		final String STR_DEF = "100";
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String s = pref.getString("GLES_VRSRA", STR_DEF);
		try {
			final int ret = Integer.parseInt(s);
			if (ret < 0 || ret > 255) {
				return Integer.parseInt(STR_DEF);
			}
			return ret;
		} catch (NumberFormatException e) {
			return Integer.parseInt(STR_DEF);
		}
	}
	/**
	 * Same range check as getGlesAlpha, but the fallback is 0; the next getter repeats this for
	 * GLES_VRERA3.
	 */
	public static final int getGlesVrwraAlpha(Context con) {
		final String STR_DEF = "0";
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String s = pref.getString("GLES_VRWRA3", STR_DEF);
		try {
			final int ret = Integer.parseInt(s);
			if (ret < 0 || ret > 255) {
				return Integer.parseInt(STR_DEF);
			}
			return ret;
		} catch (NumberFormatException e) {
			return Integer.parseInt(STR_DEF);
		}
	}
	public static final int getGlesVreraAlpha(Context con) {
		final String STR_DEF = "0";
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String s = pref.getString("GLES_VRERA3", STR_DEF);
		try {
			final int ret = Integer.parseInt(s);
			if (ret < 0 || ret > 255) {
				return Integer.parseInt(STR_DEF);
			}
			return ret;
		} catch (NumberFormatException e) {
			return Integer.parseInt(STR_DEF);
		}
	}
	public static final boolean isGlesVrsAdd(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("GLES_VRSADD", true);
	}
	public static final boolean isGlesVsbt(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("GLES_VSBT", true);
	}
	/**
	 * Zero, negative and non-numeric values all give 70.
	 */
	public static final int getGlesInterval(Context con) {
		final String STR_DEF = "70";
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String s = pref.getString("GLES_IS", STR_DEF);
		try {
			final int ret = Integer.parseInt(s);
			if (ret <= 0) {
				return Integer.parseInt(STR_DEF);
			}
			return ret;
		} catch (NumberFormatException e) {
			return Integer.parseInt(STR_DEF);
		}
	}
	public static final float getGlesZoomFactor(Context con) {
		// The default is 2.5 with two or more processor cores and 1.5 otherwise. It is
		// recomputed on every call because this getter is not cached. Zero, negative and
		// non-numeric values fall back to it.
		final float def = Runtime.getRuntime().availableProcessors() >= 2 ? 2.5f : 1.5f;
		final String STR_DEF = String.valueOf(def);
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String s = pref.getString("GLES_ZF", STR_DEF);
		try {
			final float ret = Float.parseFloat(s);
			if (ret <= 0f) {
				return def;
			}
			return ret;
		} catch (NumberFormatException e) {
			return def;
		}
	}
	/**
	 * Stored as a string so getGlesZoomFactor can read it with getString and parse it with
	 * Float.parseFloat.
	 */
	public static final void setGlesZoomFactor(Context con, float a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString("GLES_ZF", String.valueOf(a));
		edit.apply();
	}
	/**
	 * Returned unparsed, "2" when unset.
	 */
	public static final String getGlesZoomSteps(Context con) {
		final String STR_DEF = "2";
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String s = pref.getString("GLES_ZSS", STR_DEF);
		return s;
	}
    /**
     * Cached in fullScreen with default false; no saver here refreshes it.
     */
    public static final boolean isFullScreen(Context con) {
		if (fullScreen != null) return fullScreen.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_FULSCR", false); 
		
		fullScreen = Boolean.valueOf(ret);
		return ret;
	}
	private static Boolean fullScreen = null;
	
	public static final boolean isIs01FullScreen(Context con) { 
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_IS01FUL", false);
	}
	/**
	 * The default turns true from API level 24, read from the string form of the SDK level.
	 */
	public static final boolean isUhwcEnabled(Context con) {
		final boolean IS_DEF = Integer.parseInt(Build.VERSION.SDK) >= 24;
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_UHWC2", IS_DEF);
	}
	public static final boolean isPrtilcEnabled(Context con) {
		final boolean IS_DEF = true;
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PRTILC", IS_DEF);
	}
	public static final boolean isPkaghEnabled(Context con) {
		final boolean IS_DEF = true;
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PKAGH", IS_DEF);
	}
	/**
	 * Cache for getReliefType; saveReliefType refreshes it after writing.
	 */
	private static Integer reliefType;
	public static final int getReliefType(Context con) {
		if (reliefType != null) return reliefType.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final int ret = pref.getInt("RELIEFF", 0);
		reliefType = Integer.valueOf(ret);
		return ret;
	}
	public static final void saveReliefType(Context con, int a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("RELIEFF", a);
		edit.apply();
		reliefType = Integer.valueOf(a);
	}
	/**
	 * PK_SKIPCE1 is an int preference defaulting to 0, cached in skipCount1 and refreshed by
	 * saveSkipCount1. The second counter below uses the same pattern with default 5.
	 */
	public static final int getSkipCount1(Context con) {
		if (skipCount1 != null) return skipCount1.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final int ret = pref.getInt("PK_SKIPCE1", 0);
		skipCount1 = Integer.valueOf(ret);
		return ret;
	}
	private static Integer skipCount1;
	public static final void saveSkipCount1(Context con, int a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("PK_SKIPCE1", a);
		edit.apply();
		skipCount1 = Integer.valueOf(a);
	}
	public static final int getSkipCount2(Context con) {
		if (skipCount2 != null) return skipCount2.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final int ret = pref.getInt("PK_SKIPCE2", 5);
		skipCount2 = Integer.valueOf(ret);
		return ret;
	}
	private static Integer skipCount2;
	public static final void saveSkipCount2(Context con, int a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("PK_SKIPCE2", a);
		edit.apply();
		skipCount2 = Integer.valueOf(a);
	}
	/**
	 * Defaults to true and is cached; saveSkipCount3Enabled refreshes the cache after the apply.
	 */
	public static final boolean isSkipCount3Enabled(Context con) {
		if (skipCount3Enabled != null) return skipCount3Enabled.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_SKIPCE3", true);
		skipCount3Enabled = Boolean.valueOf(ret);
		return ret;
	}
	private static Boolean skipCount3Enabled;
	public static final void saveSkipCount3Enabled(Context con, boolean a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("PK_SKIPCE3", a);
		edit.apply();
		skipCount3Enabled = Boolean.valueOf(a);
	}
	/**
	 * Cached in gpsShowCircle with default true.
	 */
	public static final boolean isGpsShowCircle(Context con) {
		if (gpsShowCircle != null) return gpsShowCircle.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_GPS_SCIRCLE", true);
		gpsShowCircle = Boolean.valueOf(ret);
		return ret;
	}
	public static Boolean gpsShowCircle;
	public static final boolean isGpsSettingConfirm(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_GPS_SETTING_CONFIRM", true);
	}
	/**
	 * Turns the confirmation off; nothing in this class turns it back on.
	 */
	public static final void disableGpsSettingConfirm(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("PK_GPS_SETTING_CONFIRM", false);
		edit.apply();
	}
	/**
	 * PK_COMPASS_STYLE defaults to "2"; a value that does not parse also gives 2, and the result
	 * is cached.
	 */
	public static final int getCompassStyle(Context con) {
		if (compassStyle != null) return compassStyle.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_COMPASS_STYLE", "2");
		int ret;
		try {
			ret = Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			ret = 2;
		}
		compassStyle = Integer.valueOf(ret);
		return ret;
	}
	public static Integer compassStyle;
	public static final boolean isCompassShowWhenRotation(Context con) {
		if (compassShowWhenRotation != null) return compassShowWhenRotation.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_COMPASS_SHOWWHENROTATION2", false);
		compassShowWhenRotation = Boolean.valueOf(ret);
		return ret;
	}
	public static Boolean compassShowWhenRotation;
	public static final boolean isCompassGarrow(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_COMPASS_GARROW", true);
	}
	public static final boolean isCompassGarrowEl(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_COMPASS_GARROW_EL", false);
	}
	/**
	 * Default value is 0.0, when value was illegal.
	 */
	public static final float getCompassAdjustDegree(Context con) {
		// The fallback is cached along with parsed values, so a bad string keeps returning 0.0
		// until compassAdjustDegree is reset.
		if (compassAdjustDegree != null) return compassAdjustDegree.floatValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String s = pref.getString("PK_COMPASS_ADJUST_DEGREE", "0.0");
		float ret;
		try {
			ret = Float.parseFloat(s);
		} catch (NumberFormatException ne) {
			ret = 0.0f;
		}
		compassAdjustDegree = Float.valueOf(ret);
		return ret;
	}
	public static Float compassAdjustDegree;
	/**
	 * When unset, the empty-string default is rejected by Float.valueOf and null is returned, so
	 * null means no declination was saved. Not cached, unlike getCompassAdjustDegree.
	 */
	public static final Float getCompassMagneticDec(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String s = pref.getString("PK_COMPASS_MAGNETIC_DEC", "");
		try {
			return Float.valueOf(s);
		} catch (NumberFormatException ne) {
			return null;
		}
	}
	/**
	 * Stores the float as text so getCompassMagneticDec can read it back with getString.
	 */
	public static final void saveCompassMagneticDec(Context con, float a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString("PK_COMPASS_MAGNETIC_DEC", String.valueOf(a));
		edit.apply();
	}
	/**
	 * Cached in nu4500Enabled with default true.
	 */
	public static final boolean isNu4500Enabled(Context con) {		
		if (nu4500Enabled != null) return nu4500Enabled.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_NU4500", true);
		nu4500Enabled = Boolean.valueOf(ret);
		return ret;
	}
	public static Boolean nu4500Enabled;
	public static final boolean isExtMapAuto(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_EXMAP_AS", true);
	}
	public static final boolean isExtMapShowName(Context con) {
		if (extMapShowName != null) return extMapShowName.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_EXMAP_SN", true);
		extMapShowName = Boolean.valueOf(ret);
		return ret;
	}
	/**
	 * Default delimiter "." when unset; cached in extMapNameDelim.
	 */
	public static final String getExtMapNameDelim(Context con) {
		if (extMapNameDelim != null) return extMapNameDelim;
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ret = pref.getString("PK_EXMAP_ND", ".");
		extMapNameDelim = ret;
		return extMapNameDelim;
	}
	public static Boolean extMapShowName;
	public static String extMapNameDelim;
	public static final boolean isWmtShowName(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_WMT_SN", true);
	}
	public static final boolean isGjsonLineShown(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("PK_GJ_LSSS", true);
	}
	public static final boolean isGjsonMwmr(Context con) {
		if (gjsonMwmr != null) return gjsonMwmr.booleanValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final boolean ret = pref.getBoolean("PK_GJ_MWMR", false);
		gjsonMwmr = Boolean.valueOf(ret);
		return ret;
	}
	public static Boolean gjsonMwmr;
	/**
	 * Negative values, like non-numeric ones, fall back to 2, while 0 is kept. The result is
	 * cached in gjsonLineStyle.
	 */
	public static final int getGjsonLineStyle(Context con) {
		if (gjsonLineStyle != null) return gjsonLineStyle.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		int ret;
		final String val = pref.getString("PK_GJ_LS", "2");
		try {
			ret = Integer.parseInt(val);
			if (ret < 0) ret = 2;
		} catch (NumberFormatException e) {
			ret = 2;
		}
		gjsonLineStyle = Integer.valueOf(ret);
		return ret;
	}
	public static Integer gjsonLineStyle;
	/**
	 * Same negative and non-numeric handling with a fallback of 1, but not cached;
	 * getGjsonPointDisplay below follows the same rule for its own key.
	 */
	public static final int getGjsonPaintType(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		int ret;
		final String val = pref.getString("PK_GJ_PAT", "1");
		try {
			ret = Integer.parseInt(val);
			if (ret < 0) ret = 1;
		} catch (NumberFormatException e) {
			ret = 1;
		}
		return ret;
	}
	public static final int getGjsonPointDisplay(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		int ret;
		final String val = pref.getString("PK_GJ_PDT", "1");
		try {
			ret = Integer.parseInt(val);
			if (ret < 0) ret = 1;
		} catch (NumberFormatException e) {
			ret = 1;
		}
		return ret;
	}
	/**
	 * Defaults to 3 seconds, also used when parsing fails, and is cached in moveCenterTimeoutSec.
	 */
	public static final int getMoveCenterTimeoutSec(Context con) {
		if (moveCenterTimeoutSec != null) return moveCenterTimeoutSec.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		int ret;
		final String val = pref.getString("PK_LOCATION_ENABLE_MOVECENTER_TIMEOUTSEC", "3");
		try {
			ret = Integer.parseInt(val);
		} catch (NumberFormatException e) {
			ret = 3;
		}
		moveCenterTimeoutSec = Integer.valueOf(ret);
		return ret;
	}
	public static Integer moveCenterTimeoutSec;
	
	public static final boolean isSkipTrackpoint(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getBoolean("SKIP_TRACKPOINT", true);
	}
	/**
	 * PHOTOWD is kept in STRT, not the default preferences, with default false.
	 */
	public static final boolean isPhotoWdEnabled(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		return pref.getBoolean("PHOTOWD", false);
	}
	public static final void savePhotoWd(Context con, boolean a) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("PHOTOWD", a);
		edit.apply();
	}
	public static final void saveBkSortMode(Context con, int a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("BKSORTMOD", a);
		edit.apply();
	}
	/** default value: 2 */
	public static final int getBkSortMode(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getInt("BKSORTMOD", 2);
	}
	public static final void saveGpxSortMode(Context con, int a) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("GPXMSORTMOD", a);
		edit.apply();
	}
	/** default value: 2 */
	public static final int getGpxSortMode(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		return pref.getInt("GPXMSORTMOD", 2);
	}
	/**
	 * The cross and grid getters parse on each call: size falls back to 100, and both widths fall
	 * back to 1.
	 */
	public static final int getCrossSize(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		String ri = pref.getString("PK_CROSSSIZE", "100");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 100;
		}
	}
	public static final int getCrossWidth(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		String ri = pref.getString("PK_CROSSWIDTH", "1");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 1;
		}
	}
	public static final int getGridWidth(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		String ri = pref.getString("PK_GRIDWIDTH", "1");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 1;
		}
	}
	/**
	 * Kept within 0 to 255; out-of-range or non-numeric values give 255.
	 */
	public static final int getGridTransparency(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		String ri = pref.getString("PK_GRIDTRAN", "255");
		try {
			int ret = Integer.parseInt(ri);
			if (ret < 0 || ret > 255) {
				ret = 255;
			}
			return ret;
		} catch (NumberFormatException e) {
			return 255;
		}
	}
	/**
	 * PK_RTC2 defaults to 30, also used when parsing fails; the result is cached in rtcInterval.
	 */
	public static final int getRtcInterval(Context con) {
		if (rtcInterval != null) return rtcInterval.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String DTLAS_DEFAULT = "30";
		final String ri = pref.getString("PK_RTC2", DTLAS_DEFAULT);
		int ret;
		try {
			ret = Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			ret = Integer.parseInt(DTLAS_DEFAULT);
		}
		rtcInterval = Integer.valueOf(ret);
		return ret;
	}
	public static Integer rtcInterval;
	/**
	 * Defaults to 15 and is cached; the track and list font sizes below use -1 as their unset
	 * value instead.
	 */
	public static final int getYearFontSize(Context con) {
		if (yearFontSize != null) return yearFontSize.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String DEF_STR = "15";
		final String rt = pref.getString("PK_FS_YR", DEF_STR);
		int ret;
		try {
			ret = Integer.parseInt(rt);
		} catch (NumberFormatException e) {
			ret = Integer.parseInt(DEF_STR);
		}
		yearFontSize = Integer.valueOf(ret);
		return ret;
	}
	public static Integer yearFontSize;
	/**
	 * The font size getters from here on read -1 as the unset default through parseIntDef and
	 * cache whatever it returns.
	 */
	public static final int getTrackTitleFontSize(Context con) {
		if (trackTitleFontSize != null) return trackTitleFontSize.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final int ret;
		final String rt = pref.getString("PK_FS_TRKT2", "-1");
		ret = PathUtil.NumUtil.parseIntDef(rt, -1);
		trackTitleFontSize = Integer.valueOf(ret);
		return ret;
	}
	public static Integer trackTitleFontSize;
	public static final int getTrackDescFontSize(Context con) {
		if (trackDescFontSize != null) return trackDescFontSize.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final int ret;
		final String rt = pref.getString("PK_FS_TRKD2", "-1");
		ret = PathUtil.NumUtil.parseIntDef(rt, -1);
		trackDescFontSize = Integer.valueOf(ret);
		return ret;
	}
	public static Integer trackDescFontSize;
	public static final int getTrackBottomFontSize(Context con) {
		if (trackBottomFontSize != null) return trackBottomFontSize.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final int ret;
		final String rt = pref.getString("PK_FS_TRKB2", "-1");
		ret = PathUtil.NumUtil.parseIntDef(rt, -1);
		trackBottomFontSize = Integer.valueOf(ret);
		return ret;
	}
	public static Integer trackBottomFontSize;
	public static final int getTitleFontSize(Context con) {
		if (titleFontSize != null) return titleFontSize.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final int ret;
		final String rt = pref.getString("PK_FSIZE_TITLE2", "-1");
		ret = PathUtil.NumUtil.parseIntDef(rt, -1);
		titleFontSize = Integer.valueOf(ret);
		return ret;
	}
	public static Integer titleFontSize;
	public static final int getDescFontSize(Context con) {
		if (descFontSize != null) return descFontSize.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final int ret;
		final String rt = pref.getString("PK_FSIZE_DESC2", "-1");
		ret = PathUtil.NumUtil.parseIntDef(rt, -1);
		descFontSize = Integer.valueOf(ret);
		return ret;
	}
	public static Integer descFontSize;
	public static final int getPositionFontSize(Context con) {
		if (positionFontSize != null) return positionFontSize.intValue();
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final int ret;
		final String rt = pref.getString("PK_FSIZE_POSITION2", "-1");
		ret = PathUtil.NumUtil.parseIntDef(rt, -1);
		positionFontSize = Integer.valueOf(ret);
		return ret;
	}
	public static Integer positionFontSize;
	/**
	 * PK_PS_YR defaults to 160, also used for non-numeric text.
	 */
	public static final int getPsYear(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String ri = pref.getString("PK_PS_YR", "160");
		try {
			return Integer.parseInt(ri);
		} catch (NumberFormatException e) {
			return 160;
		}
	}
	/**
	 * Packs the chart options into one comma string: two leading "1" fields, then flag1, value1,
	 * flag2, value2, flag3, value3, flag4 and flag5. It ends with either "1" for flag6 or
	 * "0,ratio,flag7". With flag6 true the string has 11 fields, and ratio and flag7 are not
	 * stored; e.g. (true, 3, false, 5, true, 7, false, true, true, 2.0, false) gives
	 * "1,1,1,3,0,5,1,7,0,1,1".
	 */
	public static final void saveTrackChartProperties(Context con, boolean flag1, int value1, boolean flag2,
			int value2, boolean flag3, int value3, boolean flag4, boolean flag5, boolean flag6, float ratio,
			boolean flag7) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString("TCHARTPROP",
				new StringBuilder("1,1,").append(flag1 ? "1" : "0").append(",").append(value1).append(",")
				.append(flag2 ? "1" : "0").append(",").append(value2).append(",").append(flag3 ? "1" : "0")
				.append(",").append(value3).append(",").append(flag4 ? "1" : "0").append(",")
				.append(flag5 ? "1" : "0").append(",")
				.append(flag6 ? "1" : new StringBuilder("0,").append(ratio).append(",").append(flag7 ? "1" : "0").toString())
				.toString());
		edit.apply();
	}
	/**
	 * Returns 13 values: booleans at indexes 0, 1, 2, 4, 6, 8, 9, 10 and 12, Integers at 3, 5 and
	 * 7, and a Float at 11. Fields missing from a shorter string take defaults, so the 11-field
	 * form written when flag6 is true reads back with ratio 1.0 and flag7 false.
	 */
	public static final Object[] getTrackChartProperties(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		String[] parts = pref.getString("TCHARTPROP", "1,1,0,1").split(",");
		// A stored string with fewer than four fields is replaced by the default "1,1,0,1".
		if (parts.length < 4) {
			parts = "1,1,0,1".split(",");
		}
		final String part0 = parts[0];
		final String part1 = parts[1];
		final String part2 = parts[2];
		final String part3 = parts[3];
		String part4 = "0";
		String part5 = "200";
		// Fields 4 and 5 are taken only as a pair, so a five-field string keeps both defaults, "0"
		// and "200".
		if (parts.length >= 6) {
			part4 = parts[4];
			part5 = parts[5];
		}
		final String part6 = parts.length >= 7 ? parts[6] : "1";
		final String part7 = parts.length >= 8 ? parts[7] : "1";
		final String part8 = parts.length >= 9 ? parts[8] : "0";
		final String part9 = parts.length >= 10 ? parts[9] : "0";
		final String part10 = parts.length >= 11 ? parts[10] : "0";
		final String part11 = parts.length > 11 ? parts[11] : "1";
		final String part12 = parts.length > 12 ? parts[12] : "0";
		return new Object[]{"1".equals(part0), "1".equals(part1), "1".equals(part2), Integer.valueOf(part3),
				"1".equals(part4), Integer.valueOf(part5), "1".equals(part6), Integer.valueOf(part7),
				"1".equals(part8), "1".equals(part9), "1".equals(part10), Float.valueOf(part11),
				"1".equals(part12)};
	}
	/**
	 * Stores the two flags as a two-character string, one "1" or "0" each. For example, (true,
	 * false) stores "10", which is also the default loadPsidokei uses.
	 */
	public static final void savePsidokei(Context con, boolean first, boolean second) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString("PSIDOKEI", new StringBuilder().append(first ? "1" : "0").append(second ? "1" : "0").toString());
		edit.apply();
	}
	/**
	 * Reads the first and second characters back as booleans; with nothing saved, the default "10"
	 * gives {true, false}.
	 */
	public static final boolean[] loadPsidokei(Context con) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final String s = pref.getString("PSIDOKEI", "10");
		return new boolean[]{s.substring(0, 1).equals("1"), s.substring(1, 2).equals("1")};
	}
	/**
	 * Returns the positions in arg whose values appear in the saved MZSL list for suffix. It
	 * returns null when no list is saved or when the list has as many entries as arg. For example,
	 * a saved 3,7 and arg {1, 3, 5, 7} give {1, 3}.
	 */
	public static final int[] getMatchingIndexes(Context con, String suffix, int[] arg) {
		List<Integer> selected = getMzSelectedList(con, suffix);
		if (selected == null || selected.size() == arg.length) return null;
		
		List<Integer> tmp = new ArrayList<Integer>();
		for (int i=0; i<arg.length; i++) {
			// arg[i] is boxed to Integer, so contains compares it by value with the Integers the
			// list holds.
			if (selected.contains(arg[i])) tmp.add(Integer.valueOf(i));
		}
		int[] r = new int[tmp.size()];
		for (int i=0; i<tmp.size(); i++) {
			r[i] = tmp.get(i);
		}
		return r;
	}
	/**
	 * Unlike getMzSelectedList, an unset key gives an empty list rather than null, because
	 * splitting an empty string yields no parts.
	 */
	public static final List getBdSelectedList(Context con, String suffix) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final String s = pref.getString("BD_SL" + suffix, "");
		String[] a2 = TextUtils.split(s, ",");
		List r = new ArrayList();
		for (String s1 : a2) {
			try {
				r.add(Integer.valueOf(s1));
			} catch (NumberFormatException e) {
				// non-numeric entries are skipped
			}
		}
		return r;
	}
	/**
	 * Joins the list's elements with commas using their toString text, the form getBdSelectedList
	 * splits back; an empty list stores an empty string.
	 */
	public static final void saveBdSelectedList(Context con, String suffix, List r) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString("BD_SL" + suffix, TextUtils.join(",", r));
		edit.apply();
	}
	public static final List getMzSelectedList(Context con, String suffix) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final String s = pref.getString("MZSL" + suffix, "");
		// An empty stored string, whether from an unset key or a saved empty list, returns null,
		// which getMatchingIndexes treats as no saved list.
		if ("".equals(s)) return null;
		
		String[] a2 = TextUtils.split(s, ",");
		List r = new ArrayList();
		for (String s1 : a2) {
			try {
				r.add(Integer.valueOf(s1));
			} catch (NumberFormatException e) {
				// non-numeric entries are skipped
			}
		}
		return r;
	}
	public static final void saveMzSelectedList(Context con, String suffix, List r) {
		final SharedPreferences pref = con.getSharedPreferences("STRT", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString("MZSL" + suffix, TextUtils.join(",", r));
		edit.apply();
	}
	/**
	 * Matches a 0, one to five more digits, a hyphen, one to four digits, another hyphen and three
	 * or four digits, e.g. "03-1234-5678".
	 */
	private static final Pattern coordinatePattern = Pattern.compile("0\\d{1,5}-\\d{1,4}-\\d{3,4}", Pattern.CASE_INSENSITIVE);
	/**
	 * Collects every non-overlapping match in order of appearance; null or empty input gives an
	 * empty list, never null.
	 */
	public static final List findCoordinates(String s) {
		List found = new ArrayList();
		if (TextUtils.isEmpty(s)) return found;
		
		Matcher ma = coordinatePattern.matcher(s);
		while (ma.find()) {
			found.add(ma.group());
		}
		return found;
	}
	/**
	 * Logs only while MainAct.debugMode is set; otherwise nothing is logged.
	 */
	private static final void logDebug(String s) {
		if (MainAct.debugMode) Log.d("**chiz Storage", s);
	}
	
	/**
	 * Maps a keyCode to the suffix of the clip keys: 0, 8, 7 and 10 get C, W, E and O. Every other
	 * code shares Y, so two such codes read and write the same settings.
	 */
	private static final String keyCodeSuffix(int keyCode) {
		if (keyCode == 0) return "C";
		if (keyCode == 8) return "W";
		if (keyCode == 7) return "E";
		if (keyCode == 10) return "O";
		return "Y";
	}
	/**
	 * The four fields go under keys that do not match the field names: zoomMin to PK_CLIP,
	 * zoomBase to PK_CLIPmin, zoomMax to PK_CLIPsm and lastZoom to PK_CLIPmtype. loadClipSettings
	 * uses the same mapping.
	 */
	public static final void saveClipSettings(Context con, int keyCode, MapLayerParams a) {
		final String key = keyCodeSuffix(keyCode);
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putInt("PK_CLIP" + key, a.zoomMin);
		edit.putInt("PK_CLIPmin" + key, a.zoomBase);
		edit.putInt("PK_CLIPsm" + key, a.zoomMax);
		edit.putInt("PK_CLIPmtype" + key, a.lastZoom);
		edit.apply();
	}
	public static final MapLayerParams loadClipSettings(Context con, int keyCode) {
		final String key = keyCodeSuffix(keyCode);
		
		// Defaults come from a MapLayerParams built for this keyCode, but the returned object
		// comes from the no-argument constructor. Only the four fields read here take their values
		// from keyCode; any others keep that constructor's values.
		final MapLayerParams defVal = new MapLayerParams(keyCode);
		MapLayerParams a;
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		a = new MapLayerParams();
		a.zoomMin = pref.getInt("PK_CLIP"      + key, defVal.zoomMin);
		a.zoomBase   = pref.getInt("PK_CLIPmin"   + key, defVal.zoomBase);
		a.zoomMax    = pref.getInt("PK_CLIPsm"    + key, defVal.zoomMax);
		a.lastZoom = pref.getInt("PK_CLIPmtype" + key, defVal.lastZoom);
		
		return a;
	}
	public static final String urlEncode(String orig) {
		String enc;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch only turns the
			// checked exception into an unchecked one; urlDecode below does the same.
			enc = URLEncoder.encode(orig, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);  
		}
		return enc;
	}
	public static final String urlDecode(String orig) {
		String ret;
		try {
			ret = URLDecoder.decode(orig, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return ret;
	}
	
	public static final void savePgutraf2(Context con, boolean b) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("PGUTRAF2", b);
		edit.apply();
	}
	public static final boolean isExternalStorageAvailable() {
		// From API level 29 the mount state is not checked, and true is returned.
		if (Integer.parseInt(Build.VERSION.SDK) >= 29) return true;
		
		final String state = Environment.getExternalStorageState();
		logDebug("ExternalStorageState=" + state);
    	// Only MEDIA_MOUNTED counts; a read-only mount reports a different state and gives false.
    	boolean mEIAvailable = (Environment.MEDIA_MOUNTED.equals(state));
    	return mEIAvailable;
    }
	/**
	 * Parses RAI2 in RAL, one track per line with fileName, title and type separated by tabs, into
	 * a map keyed by fileName in stored order. A later line with the same fileName replaces the
	 * earlier entry's value but keeps its position.
	 */
	public static final LinkedHashMap getAutoLoadTracks(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("RAL", Context.MODE_PRIVATE);
		
		final String orig = pref.getString("RAI2", "");

		final LinkedHashMap ret = new LinkedHashMap();
		final String[] linesA = TextUtils.split(orig, "\n");
		for (String s : linesA) {
			String[] recA = TextUtils.split(s, "\t");
			// The trailing newline that saveAutoLoadTracks writes leaves an empty last line, which
			// splits into no fields, and reading ends here. A short line in the middle ends
			// reading in the same way, dropping every line after it.
			if (recA.length < 3) break; // stops at the first malformed line
			
			try {
				AutoLoadTrackInfo ai = new AutoLoadTrackInfo();
				ai.fileName = recA[0];
				ai.title = recA[1];
				// A non-numeric type throws NumberFormatException, which skips only this line,
				// unlike a short line above.
				ai.type = Integer.parseInt(recA[2]);
	
				ret.put(ai.fileName, ai);
			} catch (NumberFormatException e) {
			}
		}
		return ret;
	}
	
	/**
	 * Writes the map's values in iteration order, in the format getAutoLoadTracks reads; null or
	 * empty stores an empty string. Titles lose their tabs and newlines so they cannot split a
	 * record; fileName is written as it is.
	 */
	public static final void saveAutoLoadTracks(Context con, LinkedHashMap list) {
		final SharedPreferences pref = con.getSharedPreferences("RAL", Context.MODE_PRIVATE);
		
		final SharedPreferences.Editor edit = pref.edit();
		
		String putS;
		if (list == null || list.isEmpty()) {
			putS = "";
		} else {
			StringBuilder sb = new StringBuilder();
			for (Iterator ite = list.values().iterator(); ite.hasNext();) {
				AutoLoadTrackInfo ai = (AutoLoadTrackInfo) ite.next();
				String s1 = ai.title;
				if (!TextUtils.isEmpty(s1)) {
					// tabs and line breaks are the field and record separators
					s1 = s1.replace("\n", "");
		            s1 = s1.replace("\t", "");
				}
				// Each field keeps its place even when empty, so a title left empty after
				// stripping still yields three fields, e.g. "a.gpx\t\t2\n".
				sb.append(ai.fileName).append("\t");
				sb.append(s1).append("\t");
				sb.append(ai.type).append("\n");
			}
			putS = sb.toString();
		}
		
		edit.putString("RAI2", putS);
		edit.apply();
	}
	/**
	 * Uses the RLLT file with a key also named RAI2, separate from the RAI2 in RAL. Entries are
	 * comma-separated, empty ones are dropped, and duplicates collapse into the set.
	 */
	public static final Set getAutoLoadTrackSet(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("RLLT", Context.MODE_PRIVATE);
		final String orig = pref.getString("RAI2", "");
		
		final String a3[] = TextUtils.split(orig, ",");
		final Set ret = new HashSet();
		
		for (String s : a3) {
			if (!TextUtils.isEmpty(s)) ret.add(s);
		}
		return ret;
	}
	/**
	 * Joins with commas through each element's toString, with null or empty giving an empty
	 * string; getAutoLoadTrackSet splits it back.
	 */
	public static final void saveAutoLoadTrackSet(Context con, Set list) {
		final SharedPreferences pref = con.getSharedPreferences("RLLT", Context.MODE_PRIVATE);
		
		final SharedPreferences.Editor edit = pref.edit();
		
		String put;
		if (list == null || list.isEmpty()) {
			put = "";
		} else {
			put = TextUtils.join(",", list);
		}
		
		edit.putString("RAI2", put);
		edit.apply();
	}
	/**
	 * AFTMD5 shares the RAL file with the auto-load track list; an empty string when unset.
	 */
	public static final String getAftMd5(Context con) {
		final SharedPreferences pref = con.getSharedPreferences("RAL", Context.MODE_PRIVATE);
		final String ret = pref.getString("AFTMD5", "");
		return ret;
	}
	public static final void saveAftMd5(Context con, String a) {
		final SharedPreferences pref = con.getSharedPreferences("RAL", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		
		edit.putString("AFTMD5", a);
		edit.apply();
	}

	/**
	 * A track that MainAct loads at start, as the RAL preferences keep it: fileName is its key (the
	 * track's attribute 6, also its cache file name), title its name and type its group number.
	 */
	public static final class AutoLoadTrackInfo implements android.os.Parcelable {
		/**
		 * Written to and read from a Parcel in the order fileName, title, type.
		 */
		public String fileName;
		public String title;
		public int type;

		public AutoLoadTrackInfo() {
		}

		/**
		 * The arguments come in the order fileName, type, title, which differs from the field and
		 * Parcel order.
		 */
		public AutoLoadTrackInfo(String fileName, int type, String title) {
			this.fileName = fileName;
			this.type = type;
			this.title = title;
		}

		/**
		 * Reads in exactly the order writeToParcel writes; changing one without the other would
		 * mix up the fields.
		 */
		public AutoLoadTrackInfo(android.os.Parcel in) {
			fileName = in.readString();
			title = in.readString();
			type = in.readInt();
		}

		@Override
		public int describeContents() {
			// 0 means no file descriptors are among the written contents.
			return 0;
		}

		@Override
		public void writeToParcel(android.os.Parcel out, int flags) {
			out.writeString(fileName);
			out.writeString(title);
			out.writeInt(type);
		}

		/**
		 * Lets Android rebuild single instances and arrays of them from a Parcel through the
		 * Parcel constructor.
		 */
		public static final android.os.Parcelable.Creator<AutoLoadTrackInfo> CREATOR = new android.os.Parcelable.Creator<AutoLoadTrackInfo>() {
			@Override
			public AutoLoadTrackInfo createFromParcel(android.os.Parcel in) {
				return new AutoLoadTrackInfo(in);
			}

			@Override
			public AutoLoadTrackInfo[] newArray(int size) {
				return new AutoLoadTrackInfo[size];
			}
		};
	}
}
