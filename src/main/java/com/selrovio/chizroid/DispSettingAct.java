/*
 * Holds an Android screen for display settings, plus static readers and writers that the rest of
 * the app uses for those settings. Each setting is stored as text in the "DSAT" preferences under
 * "F" plus its number. Many readers keep the parsed value in a static nullable field, read the
 * preferences only while that field is null, and keep the value until code sets the field back to
 * null. onResume copies stored values into the checkboxes, seek bars and text fields. onPause
 * writes them back, clears the matching caches and pushes the zoom and status bar alpha into
 * MapOverlay. Two static dialogs edit the label pair setting and single-choice settings.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.AppUtil;
import app.ui.CheckBoxVisibilityListener;
import app.ui.CheckChangeListener3;
import app.ui.CheckVisibilityListener;
import app.ui.DialogClickListener5;
import app.ui.DispSettingClickListener;
import app.ui.DispSettingsSaver;
import app.ui.GeoUtil;
import app.ui.LongClickHandler2;
import app.ui.MapOverlay;
import app.ui.MultiTouchListener;
import app.ui.PrefSaveClickListener;
import app.ui.ScaleSettingClickListener;
import app.ui.SettingsStore;
import app.ui.StringPairListener;
import app.ui.VisibilityCheckListener;
import app.ui.VisibilityToggleListener3;
import app.ui.ViewUtil;
import app.ui.SeekListener;

public class DispSettingAct extends Activity {

  /**
   * Set in onCreate from AppUtil.isDebuggable; logDebug writes only while it is true, and it stays
   * false until the first onCreate.
   */
  public static boolean debugEnabled;

  /**
   * Pixels per dp of the display, taken from the display metrics in onCreate.
   */
  public float displayDensity;
  public int lastTouchX;
  public int lastTouchY;
  /**
   * Set in onCreate, which gives it a MultiTouchListener and a LongClickHandler2 that both receive
   * this activity.
   */
  public ImageView imageDSet;

  /**
   * Points at portraitRects or landscapeRects, whichever onCreate picked for the current
   * orientation; it is null until the first onCreate.
   */
  public static ArrayList layoutRects;
  /**
   * Each entry has five ints. Both tables have 21 entries, with the same first values in the same
   * order, so an entry at a given index matches its counterpart in the other table.
   */
  public static final ArrayList portraitRects = new ArrayList();
  public static final ArrayList landscapeRects = new ArrayList();

  static {
    portraitRects.add(new int[]{18, 1, 0, 22, 278});
    portraitRects.add(new int[]{1, 25, 0, 150, 27});
    portraitRects.add(new int[]{2, 220, 0, 300, 32});
    portraitRects.add(new int[]{25, 30, 35, 225, 55});
    portraitRects.add(new int[]{21, 30, 65, 170, 100});
    portraitRects.add(new int[]{5, 30, 105, 135, 180});
    portraitRects.add(new int[]{17, 200, 135, 230, 160});
    portraitRects.add(new int[]{19, 185, 162, 250, 180});
    portraitRects.add(new int[]{60, 172, 200, 212, 222});
    portraitRects.add(new int[]{8, 140, 255, 175, 287});
    portraitRects.add(new int[]{9, 103, 292, 195, 310});
    portraitRects.add(new int[]{10, 245, 238, 285, 265});
    portraitRects.add(new int[]{11, 1, 282, 22, 510});
    portraitRects.add(new int[]{34, 144, 473, 298, 553});
    portraitRects.add(new int[]{53, 1, 514, 59, 540});
    portraitRects.add(new int[]{14, 63, 514, 109, 540});
    portraitRects.add(new int[]{65, 115, 514, 139, 540});
    portraitRects.add(new int[]{15, 174, 555, 198, 577});
    portraitRects.add(new int[]{16, 206, 555, 232, 577});
    portraitRects.add(new int[]{56, 137, 555, 163, 577});
    portraitRects.add(new int[]{33, 1, 555, 110, 577});
  }

  static {
    landscapeRects.add(new int[]{18, 0, 0, 30, 40});
    landscapeRects.add(new int[]{1, 32, 0, 272, 30});
    landscapeRects.add(new int[]{2, 559, 0, 638, 41});
    landscapeRects.add(new int[]{25, 32, 39, 241, 63});
    landscapeRects.add(new int[]{21, 32, 74, 185, 115});
    landscapeRects.add(new int[]{5, 32, 118, 137, 198});

    landscapeRects.add(new int[]{17, 457, 37, 490, 59});
    landscapeRects.add(new int[]{19, 432, 62, 512, 85});
    landscapeRects.add(new int[]{60, 388, 86, 425, 110});
    landscapeRects.add(new int[]{8, 313, 115, 335, 146});
    landscapeRects.add(new int[]{9, 273, 152, 364, 185});
    landscapeRects.add(new int[]{10, 506, 141, 541, 167});

    landscapeRects.add(new int[]{11, 0, 45, 30, 220});
    landscapeRects.add(new int[]{34, 464, 192, 637, 268});
    landscapeRects.add(new int[]{53, 0, 225, 63, 258});
    landscapeRects.add(new int[]{14, 65, 225, 116, 258});
    landscapeRects.add(new int[]{65, 118, 225, 151, 259});
    landscapeRects.add(new int[]{15, 503, 270, 534, 296});
    landscapeRects.add(new int[]{16, 538, 270, 570, 296});
    landscapeRects.add(new int[]{56, 464, 270, 494, 296});
    landscapeRects.add(new int[]{33, 0, 263, 117, 296});
  }

  // Cached setting values; null until first loaded from preferences
  public static Boolean cachedTrackEnabled = null;
  /**
   * True only when setting 1 is exactly "2"; loadTrackPrefs sets it together with
   * cachedTrackEnabled.
   */
  public static Boolean cachedTrackMode = null;

  /**
   * getCompassMode and isGridOn both fill this pair from setting 2, so a call to either one primes
   * the other.
   */
  public static Boolean cachedCompassEnabled = null;
  public static Integer cachedCompassMode = null;

  /**
   * Holds setting 39 as read by getCoordSystem.
   */
  public static Integer cachedGridWidth = null;
  public static Boolean cachedGridFlag = null;
  public static Boolean cachedRainFlag = null;

  public static Boolean cachedDescShown = null;
  public static Boolean cachedExtraFlag = null;

  public static Boolean cachedBorderFlag = null;

  public static Integer cachedBypoint = null;
  public static Integer cachedCrossSize = null;
  public static Boolean cachedTrackLabel = null;

  public static Integer cachedLabelSetting = null;
  // Caches of the common label settings 20 (label form) and 51 (extra label), cleared when saved
  public static Integer commonLabelCache = null;
  public static Integer commonLabelNameCache = null;
  public static Boolean cachedDescFlag = null;

  public static Boolean cachedCompassFlag = null;

  public static Boolean cachedSunFlag = null;

  public static Boolean cachedCrossNorth = null;

  /**
   * Holds setting 7 as read by getTrackStep, default 0.
   */
  public static Integer cachedGridWidthSetting = null;

  public static Integer cachedGridAlpha = null;


  /**
   * Together with cachedCircleEnabled, cachedDescEnabled and cachedGoldArrow, this cache is reset
   * to null by onPause after the new value is written, so the next read parses the preferences
   * again.
   */
  public static Boolean cachedGridEnabled = null;

  public static Boolean cachedCircleEnabled = null;

  public static Boolean cachedDescEnabled = null;
  public static Boolean cachedScaleBarOffset = null;

  public static Boolean cachedGoldArrow = null;

  public static Boolean cachedMapBorder = null;

  public static Integer cachedScaleStep = null;

  public static Boolean cachedRainEnabled = null;

  public static Integer cachedTrackWidth = null;

  public static Integer cachedTrackHeight = null;

  // Caches of settings 49, 22, 35, 59, 50 and 14, filled by their readers
  public static Integer cachedUnit = null;
  public static Boolean cachedDistanceOn = null;
  public static Boolean cachedAbsTime = null;
  public static Boolean showJumpHistIcons = null;
  public static Integer trackDescMode = null;
  public static Boolean showTrackButtons = null;


  /**
   * Reads setting 1 once into two caches. Any value other than "0" enables the feature, and "2"
   * also sets the mode. For example, a missing value gives the default "1", which means enabled
   * with mode false.
   */
  public static void loadTrackPrefs(Context actLocMap) {
    final String trkS = getPrefString(1, actLocMap, "1");
    cachedTrackEnabled = !"0".equals(trkS);
    cachedTrackMode = "2".equals(trkS);
  }

  /**
   * A missing or empty value returns the default. Otherwise only "1" counts as true, so "0",
   * "true" or any other text give false.
   */
  public static boolean getBooleanSetting(Context ctx, int settingKey, boolean defaultValue) {
    String str = getPrefString(settingKey, ctx, "");
    if ("".equals(str)) {
      return defaultValue;
    } else {
      return "1".equals(str);
    }
  }


  /**
   * The default is passed to getPrefString as text, so a missing key parses back to the default.
   * Text that is not a number also falls back to the default.
   */
  public static int getIntSetting(Context ctx, int settingKey, int defaultValue) {
    String str = getPrefString(settingKey, ctx, String.valueOf(defaultValue));
    try {
      return Integer.parseInt(str);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Setting 39, the altitude at the centre (latlonbox_altmode): 0 none, 1 altitude from the DEM
   * tiles, 2 precise altitude asked of the elevation server once the map stops; default 1.
   */
  public static int getAltitudeMode(Context ctx) {
    // Not cached here. getCoordSystem reads the same key 39 but caches it.
    return getIntSetting(ctx, 39, 1);
  }

  /**
   * Returns the cached value if there is one, otherwise reads setting 23 (default false) and
   * stores it; the assignment expression both fills the cache and returns it.
   */
  public static boolean isDescriptionShown(Context c) {
    Boolean value = cachedDescShown;
    if (value != null) {
      return value;
    } else {
      return cachedDescShown = getBooleanSetting(c, 23, false);
    }
  }



  /**
   * Setting 4, default true, cached after the first read.
   */
  public static boolean isGridEnabled(Context ctx) {
    Boolean value = cachedGridFlag;
    if (value != null) {
      return value;
    } else {
      return cachedGridFlag = getBooleanSetting(ctx, 4, true);
    }
  }

  /**
   * Setting 7, default 0, cached in cachedGridWidthSetting after the first read.
   */
  public static int getTrackStep(Context actLocMap) {
    Integer s = cachedGridWidthSetting;
    if (s != null) {
      return s;
    } else {
      return cachedGridWidthSetting = getIntSetting(actLocMap, 7, 0);
    }
  }

  /**
   * Setting 9, default true, cached in cachedTrackLabel.
   */
  public static boolean isCenterInfoOn(Context c) {
    Boolean flag = cachedTrackLabel;
    if (flag != null) {
      return flag;
    } else {
      return cachedTrackLabel = getBooleanSetting(c, 9, true);
    }
  }

  /**
   * Builds the value in two layers: first the global preference "PK_GRIDTRAN", then setting 41 as
   * an override. Each layer is accepted only if it parses and lies in 0..255.
   */
  public static int getGridTransparency(Context ctx) {
    int[] intervals = SettingsStore.atIntervals;
    int allowTransparent = 255;
    // Out-of-range or non-numeric values fall back to 255. For example, a stored "300" gives 255.
    String s = PreferenceManager.getDefaultSharedPreferences(ctx).getString("PK_GRIDTRAN", String.valueOf(allowTransparent));
    int trans;
    try {
      trans = Integer.parseInt(s);
      if (trans < 0 || trans > 255) {
        trans = allowTransparent;
      }
    } catch (NumberFormatException e) {
      trans = allowTransparent;
    }
    String s2 = String.valueOf(trans);
    // The first result, as text, is the default for setting 41. When 41 is absent, the same value
    // parses back unchanged. When 41 holds "128", the result becomes 128. When 41 holds an
    // out-of-range or invalid value, the first result is kept.
    String str = getPrefString(41, ctx, s2);
    try {
      allowTransparent = Integer.parseInt(str);
      if ((allowTransparent >= 0) && (allowTransparent <= 255)) {
        trans = allowTransparent;
      }
    } catch (NumberFormatException e) {
    }
    return trans;
  }

  /**
   * Setting 107 turns icon zoom on, and setting 108 is then the factor in tenths. For example, 15
   * gives 1.5. When 107 is off the result is 1.0, whatever 108 holds.
   */
  public static float getIconZoomFactor(Activity DispSettingAct) {
    return getBooleanSetting(DispSettingAct, 107, false) ?
            ((float) getIntSetting(DispSettingAct, 108, 10)) / 10.0f : 1.0f;
  }


  /**
   * Same key and default as getAltitudeMode, but the result is kept in cachedGridWidth after the
   * first read.
   */
  public static int getCoordSystem(Context ctx) {
    Integer width = cachedGridWidth;
    if (width != null) {
      return width;
    } else {
      return cachedGridWidth = getIntSetting(ctx, 39, 1);
    }

  }



  /**
   * Setting 17, default 40 and cached. The text "OFF" maps to 0, and text that is not a number
   * maps to 40.
   */
  public static int getCrossSize(Context ctx) {
    Integer size = cachedCrossSize;
    if (size != null) {
      return size;
    } else {
      String sizes = getPrefString(17, ctx, String.valueOf(40));
      int ok;
      try {
        if ("OFF".equals(sizes)) {
          ok = 0;
        } else {
          ok = Integer.parseInt(sizes);
        }
      } catch (NumberFormatException e) {
        ok = 40;
      }
      return cachedCrossSize = ok;
    }
  }

  /**
   * Fills both compass caches from setting 2 when the mode cache is null. The enabled flag is true
   * unless the value is "0". For example, "2" gives enabled true and mode 2.
   */
  public static int getCompassMode(Context actLocMap) {
    Integer value = cachedCompassMode;
    if (value == null) {
      String on = getPrefString(2, actLocMap, String.valueOf(1));
      cachedCompassEnabled = !"0".equals(on);
      cachedCompassMode = value = Integer.valueOf(on);
    }
    return value;
  }

  /**
   * Setting 100 turns map zoom on, and setting 106 adds tenths on top of 1. For example, 10 gives
   * 2.0 and 0 gives 1.0. When 100 is off the result is 1.0.
   */
  public static float getZoomFactor(Context ctx) {
    return getBooleanSetting(ctx, 100, false) ?
            ((float) getIntSetting(ctx, 106, 10)) / 10.0f + 1.0f : 1.0f;
  }

  /**
   * Checks the enabled cache, not the mode cache. It fills both caches in the same way as
   * getCompassMode.
   */
  public static boolean isGridOn(Context ctx) {
    if (cachedCompassEnabled == null) {
      String on = getPrefString(2, ctx, String.valueOf(1));
      cachedCompassEnabled = !"0".equals(on);
      cachedCompassMode = Integer.valueOf(on);
    }
    return cachedCompassEnabled;
  }

  public static boolean isScaleCircleEnabled(Context ctx) {
    Boolean circle = cachedCircleEnabled;
    if (circle != null) {
      return circle;
    } else {
      return cachedCircleEnabled = getBooleanSetting(ctx, 105, false);
    }
  }

  public static boolean isScaleGridEnabled(Context ctx) {
    Boolean grid = cachedGridEnabled;
    if (grid != null) {
      return grid;
    } else {
      return cachedGridEnabled = getBooleanSetting(ctx, 101, false);
    }
  }

  /** The scale grid (setting 101): lines through the centre one scale step (setting 104) apart. */
  public static boolean isCenterScaleOn(Context ctx) {
    return isScaleGridEnabled(ctx);
  }

  /** Setting 56, the zoom box beside the compass (0 off, 1 box, 2 box and scale): a tap on it switches the zoom mode. */
  public static boolean isZoomModeButtonOn(Context ctx) {
    return getIntSetting(ctx, 56, 1) != 0;
  }

  /** TRUE while the jump history labels are cut to the room beside the panels (MainAct.updateTextSizes). */
  public static Boolean compactWidth = null;

  /**
   * Setting 32, skip (cut) long jump history labels; default on. Off gives the labels the whole
   * width.
   */
  public static boolean isWideLabel(Context ctx) {
    return !getBooleanSetting(ctx, 32, true);
  }

  /** Whether the date of the cached tiles and the recache button stay hidden; null until loaded. */
  public static Boolean hideCacheInfo = null;

  /** No display setting of this app hides the cache date, so it is shown (README). */
  public static void loadHideCacheInfo(Context ctx) {
    hideCacheInfo = Boolean.FALSE;
  }

  /** The top row of the common panel (llMainCommonTop): no display setting of this app hides it (README). */
  public static boolean isTopBarVisible(Context ctx) {
    return true;
  }

  public static boolean isScaleShowDesc(Context ctx) {
    Boolean show = cachedDescEnabled;
    if (show != null) {
      return show;
    } else {
      return cachedDescEnabled = getBooleanSetting(ctx, 109, true);
    }
  }

  /** Setting 1, the scale bar (0 off, 1 on, 2 large); default on. */
  public static boolean isScaleBarOn(Context actLocMap) {
    // Reads setting 1 only while the cache is empty; loadTrackPrefs always sets cachedTrackEnabled
    // to non-null, so the unboxing below has a value.
    if (cachedTrackEnabled == null) {
      loadTrackPrefs(actLocMap);
    }

    return cachedTrackEnabled;
  }

  public static boolean isMapBorderEnabled(Context ctx) {
    Boolean enabled = cachedMapBorder;
    if (enabled != null) {
      return enabled;
    } else {
      return cachedMapBorder = getBooleanSetting(ctx, 8, true);
    }
  }

  public static boolean isYtGoldArrowEnabled(Context ctx) {
    Boolean goldArrow = cachedGoldArrow;
    if (goldArrow != null) {
      return goldArrow;
    } else {
      return cachedGoldArrow = getBooleanSetting(ctx, 102, true);
    }
  }

  /*
   * Settings 66 to 70 hold how YahooMapView and ExternalMapView draw a route being followed and the
   * bookmarks near the centre; no screen of the app sets them yet, so their defaults apply.
   */

  /** Setting 66: the stretch of a track up to the jump target is highlighted unless it is 2. */
  public static int getPassedMode(Context ctx) {
    return getIntSetting(ctx, 66, 0);
  }

  /** Setting 67: the end of the track being recorded is marked. */
  public static boolean isEndMarkShown(Context ctx) {
    return getBooleanSetting(ctx, 67, true);
  }

  /** Setting 68: the bookmark nearest to the centre becomes the selected one by itself. */
  public static boolean isPoiInfoAuto(Context ctx) {
    return getBooleanSetting(ctx, 68, true);
  }

  /**
   * Setting 69: lines from the centre to the bookmarks of the jump history, 0 never, 1 (default)
   * while measuring (navMode), 2 always.
   */
  public static boolean isPlaceLineShown(Context ctx, boolean navMode) {
    int mode = getIntSetting(ctx, 69, 1);
    return mode == 2 || (mode == 1 && navMode);
  }

  /** Setting 70: in heading-up mode the map turns toward the selected bookmark. */
  public static boolean isPoiHeadingUp(Context ctx) {
    return getBooleanSetting(ctx, 70, false);
  }

  /**
   * Setting 56 equal to 2 turns this on and is cached. isZoomModeButtonOn reads the same key
   * without a cache and only tests it against 0.
   */
  public static boolean isCrossNorthColorOn(Context c) {
    Boolean cn = cachedCrossNorth;
    if (cn != null) {
      return cn;
    } else {
      return cachedCrossNorth = (getIntSetting(c, 56, 1) == 2);
    }
  }

  /**
   * The preference key is "F" followed by the number, so setting 39 is stored as "F39". A stored
   * empty string is treated the same as a missing key and returns the default.
   */
  public static String getPrefString(int settingKey, Context ctx, String defultValue) {
    SharedPreferences settings = ctx.getSharedPreferences("DSAT", 0);
    String s = settings.getString("F" + settingKey, "");
    return "".equals(s) ? defultValue : s;
  }

  /** The side in dp of the photo icons on the map (PhotoUpdateTask); no setting changes it. */
  public static int getPhotoIconSize(Context ctx) {
    return 32;
  }

  /** The stored text of a display setting, or the default: getPrefString. */
  public static String getStringSetting(int settingKey, Context ctx, String defultValue) {
    return getPrefString(settingKey, ctx, defultValue);
  }

  public static void logDebug(String s) {
    if (debugEnabled) {
      Log.d("**chiz DispSettingAct", s);
    }
  }

  /**
   * Booleans are stored as "1" or "0" to match getBooleanSetting. When sync is true, commit writes
   * before returning; otherwise apply writes in the background. Cached values are not touched
   * here, so callers must clear the matching cache themselves.
   */
  public static void putBooleanSetting(Context actLocMap, int key, boolean b, boolean sync) {
    SharedPreferences.Editor ed = actLocMap.getSharedPreferences("DSAT", 0).edit();
    ed.putString("F" + key, b ? "1" : "0");
    if (sync) {
      ed.commit();
    } else {
      ed.apply();
    }

  }

  /**
   * Writes the text unchanged under "F" plus the key, using apply. As with putBooleanSetting, no
   * cache is cleared.
   */
  public static void putStringSetting(int flgCustIcon, Context actLocMap, String s) {
    SharedPreferences.Editor ed = actLocMap.getSharedPreferences("DSAT", 0).edit();
    ed.putString("F" + flgCustIcon, s);
    ed.apply();
  }


  /**
   * showChoiceDialog sets this to the index that is selected when its dialog opens.
   */
  public static int selectedIndex;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before any logDebug call that should print, because the flag is static and starts
    // false.
    debugEnabled = AppUtil.isDebuggable(this);

    DisplayMetrics dm = AppUtil.getDisplayMetrics(this);
    displayDensity = dm.density;

    // Height greater than width picks the portrait table. A square display, where the sizes are
    // equal, picks landscape.
    if (dm.heightPixels > dm.widthPixels) {
      layoutRects = portraitRects;
    } else {
      layoutRects = landscapeRects;
    }

    setContentView(R.layout.disp_setting);
    // Insets go to the scroll container, so content is padded away from the system bars.
    ViewUtil.applyWindowInsets(this.findViewById(R.id.scrMain));

    final Window wd = this.getWindow();
    // Keeps the soft keyboard closed when the screen opens, even though it contains text fields.
    wd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    imageDSet = (ImageView) findViewById(R.id.imgDSet);
    imageDSet.setOnTouchListener(new MultiTouchListener(4, DispSettingAct.this));
    imageDSet.setOnLongClickListener(new LongClickHandler2(1, DispSettingAct.this));


    // The DispSettingClickListener buttons each get a different code (1, 2, 3, 4, 0), which the
    // shared listener class receives along with this activity.
    findViewById(R.id.btnDSetTrackSetting)
            .setOnClickListener(new DispSettingClickListener(DispSettingAct.this, 1));

    // Choices "1" to "10" for the scale grid width, passed as list 0. The cross width below uses
    // its own copy of the same ten values as list 2.
    String strs[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    findViewById(R.id.btnDSetScaleGridWidth).setOnClickListener(
            new ScaleSettingClickListener(DispSettingAct.this, strs, 0));

    findViewById(R.id.btnDSetScaleGridTransparent)
            .setOnClickListener(
                    new DispSettingClickListener(DispSettingAct.this, 2));


    // The cross size choices come from a string array resource and are passed as list 1.
    findViewById(R.id.btnDSetCCrossSize).setOnClickListener(
            new ScaleSettingClickListener(DispSettingAct.this, this.getResources().getStringArray(R.array.crossmark_size), 1));

    String strWidth[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    findViewById(R.id.btnDSetCCrossWidth).setOnClickListener(
            new ScaleSettingClickListener(DispSettingAct.this, strWidth, 2));

    findViewById(R.id.btnDSetCCrossNorthColor)
            .setOnClickListener(
                    new DispSettingClickListener(DispSettingAct.this, 3));


    findViewById(R.id.btnDSetCompass)
            .setOnClickListener(
                    new DispSettingClickListener(DispSettingAct.this, 4));
    findViewById(R.id.btnDSetSmallMap)
            .setOnClickListener(
                    new DispSettingClickListener(DispSettingAct.this, 0));


  }

  @Override
  public final void onPause() {
    logDebug("onPause");

    CheckBox chkDSetZoom = (CheckBox) findViewById(R.id.chkDSetZoom);
    boolean enableFlg = chkDSetZoom.isChecked();
    // apply updates the in-memory preferences at once, so getZoomFactor a few lines later already
    // sees the new 100 and 106 values.
    putBooleanSetting(this, 100, enableFlg, false);

    String seekValue = String.valueOf(((SeekBar) findViewById(R.id.seekDsetZoom)).getProgress());
    putStringSetting(106, this, seekValue);

    // Pushes the new factor into the shared MapOverlay field, so it takes effect without a
    // restart.
    MapOverlay.fontScale = getZoomFactor(this);


    CheckBox chIconZoom = (CheckBox) findViewById(R.id.chkDSetIconZoom);
    enableFlg = chIconZoom.isChecked();
    putBooleanSetting(this, 107, enableFlg, false);
    seekValue = String.valueOf(((SeekBar) findViewById(R.id.seekDsetIconZoom)).getProgress());
    putStringSetting(108, this, seekValue);

    CheckBox chkDSetScaleGrid = (CheckBox) findViewById(R.id.chkDSetScaleGrid);
    enableFlg = chkDSetScaleGrid.isChecked();
    CheckBox chkDSetScaleCircle = (CheckBox) findViewById(R.id.chkDSetScaleCircle);
    boolean bval2 = chkDSetScaleCircle.isChecked();
    putBooleanSetting(this, 101, enableFlg, false);
    putBooleanSetting(this, 105, bval2, false);
    // Both scale caches are cleared after writing 101 and 105, so isScaleGridEnabled and
    // isScaleCircleEnabled read the new values next time.
    cachedCircleEnabled = cachedGridEnabled = null;

    putBooleanSetting(this, 109, ((CheckBox) findViewById(R.id.chkDSetScaleShowDesc)).isChecked(), false);
    cachedDescEnabled = null;

    putBooleanSetting(this, 102, ((CheckBox) findViewById(R.id.chkDSetYtGoldArrow)).isChecked(), false);
    cachedGoldArrow = null;

    String sInterval = ((EditText) findViewById(R.id.edtDSetScaleGrid)).getText().toString();

    // An empty or non-numeric interval is stored as 0. onResume shows a stored 0 as an empty
    // field, so the two methods round-trip.
    int interval = 0;
    if (!TextUtils.isEmpty(sInterval)) {
      int[] AT_INTERVALS = GeoUtil.powersOfTwo;
      try {
        interval = Integer.parseInt(sInterval);
      } catch (NumberFormatException ignore) {
      }
    }
    putStringSetting(104, this, String.valueOf(interval));

    // The alpha field is read and saved only in these window modes, matching onResume, which shows
    // the field only then.
    if (ViewUtil.transparentStatusBar || ViewUtil.edgeToEdge) {
      String _alpha = ((EditText) findViewById(R.id.edtDSetStatusBarAlpha))
              .getText().toString();

      final int[] AT_INTERVALS = GeoUtil.powersOfTwo;
      // The default of 130 also replaces values outside 0..255 and text that is not a number. For
      // example, "300" is saved as 130.
      int alpha = 130;
      if (!TextUtils.isEmpty(_alpha)) {
        try {
          alpha = Integer.parseInt(_alpha);
          if (alpha < 0 || alpha > 255) {
            alpha = 130;
          }
        } catch (NumberFormatException e) {
        }
      }
      putStringSetting(112, this, String.valueOf(alpha));
      // Makes the saved alpha the shared MapOverlay value straight away.
      MapOverlay.alphaLevel = alpha;

    }

    // Called after all settings are written, while the views can still be read.
    super.onPause();
  }

  @Override
  public final void onResume() {
    super.onResume();
    logDebug("onResume");

    // The gold arrow checkbox below is enabled only when either of these two packages is
    // installed. It still shows its stored value when it is disabled.
    boolean hasYTLog = AppUtil.isPackageInstalled(this, "com.selrovio.ytlog_g") ||
            AppUtil.isPackageInstalled(this, "com.selrovio.ytlog_gau");

    CheckBox chkDSetZoom = (CheckBox) findViewById(R.id.chkDSetZoom);
    SeekBar seekDsetZoom = (SeekBar) findViewById(R.id.seekDsetZoom);
    float mapZoom = getZoomFactor(this);
    int zoomMagni = getIntSetting(this, 106, 10);
    // Checked only when the factor exceeds 1. With setting 100 on but 106 at 0 the factor is
    // exactly 1.0, so the box shows unchecked.
    chkDSetZoom.setChecked(mapZoom > 1);
    // The label shows 1 plus the stored tenths. For example, 106 = 5 shows 1.5.
    chkDSetZoom.setText(getString(R.string.sa_mapzoom_t, 1f + ((float) zoomMagni) / 10f));
    chkDSetZoom.setOnCheckedChangeListener(new VisibilityToggleListener3(seekDsetZoom, 0));
    seekDsetZoom.setVisibility(chkDSetZoom.isChecked() ? View.VISIBLE : View.GONE);
    seekDsetZoom.setOnSeekBarChangeListener(new SeekListener(0, this, chkDSetZoom));
    // The listener is attached before the progress is set, so any change caused by restoring the
    // stored value reaches it.
    seekDsetZoom.setProgress(zoomMagni);


    CheckBox chkDSetIconZoom = (CheckBox) findViewById(R.id.chkDSetIconZoom);
    SeekBar seekDSetIconZoom = (SeekBar) findViewById(R.id.seekDsetIconZoom);
    float iconZoom = getIconZoomFactor(this);
    int iconZoomMagani = getIntSetting(this, 108, 10);
    // Checked when the factor differs from 1. With 107 on and 108 at 10 the factor is 1.0, so the
    // box shows unchecked.
    chkDSetIconZoom.setChecked(iconZoom != 1);
    // Unlike the map zoom label, this one shows the tenths alone. For example, 108 = 15 shows 1.5.
    chkDSetIconZoom.setText(getString(R.string.dsa_iconzoom_t, ((float) iconZoomMagani) / 10f));
    chkDSetIconZoom.setOnCheckedChangeListener(new VisibilityToggleListener3(seekDSetIconZoom, 1));
    seekDSetIconZoom.setVisibility(chkDSetIconZoom.isChecked() ? View.VISIBLE : View.GONE);
    seekDSetIconZoom.setOnSeekBarChangeListener(new SeekListener(1, this, chkDSetIconZoom));
    seekDSetIconZoom.setProgress(iconZoomMagani);

    CheckBox chkDSetScaleGrid = (CheckBox) findViewById(R.id.chkDSetScaleGrid);
    View llDSetScaleGrid = findViewById(R.id.llDSetScaleGrid);
    CheckBox chkDSetScaleCircle = (CheckBox) findViewById(R.id.chkDSetScaleCircle);
    boolean sGrid = isScaleGridEnabled(this);
    boolean sCircle = isScaleCircleEnabled(this);
    chkDSetScaleGrid.setChecked(sGrid);
    chkDSetScaleCircle.setChecked(sCircle);
    // The grid options row is shown when either the grid or the circle is on. Each checkbox
    // listener below is also given the other checkbox.
    llDSetScaleGrid.setVisibility(sGrid || sCircle ? View.VISIBLE : View.GONE);
    chkDSetScaleGrid.setOnCheckedChangeListener(new VisibilityCheckListener(llDSetScaleGrid, chkDSetScaleCircle, 0));
    chkDSetScaleCircle.setOnCheckedChangeListener(new VisibilityCheckListener(llDSetScaleGrid, chkDSetScaleGrid, 1));
    int scaleStep = getIntSetting(this, 104, 0);

    String stepHint = String.valueOf(scaleStep);
    EditText editDSetScaleGrid = (EditText) findViewById(R.id.edtDSetScaleGrid);
    // A step of 0 is shown as an empty field, which onPause turns back into 0.
    editDSetScaleGrid.setText("0".equals(stepHint) ? "" : stepHint);

    ((CheckBox) findViewById(R.id.chkDSetScaleShowDesc)).setChecked(isScaleShowDesc(this));

    ((CheckBox) findViewById(R.id.chkDSetYtGoldArrow)).setChecked(isYtGoldArrowEnabled(this));
    // Set after setChecked, so the stored state is shown even when the box cannot be changed.
    findViewById(R.id.chkDSetYtGoldArrow).setEnabled(hasYTLog);

    // The status bar alpha row appears only in these window modes, filled from setting 112 with a
    // default of 130.
    if (ViewUtil.transparentStatusBar || ViewUtil.edgeToEdge) {
      findViewById(R.id.llDSetStatusBar).setVisibility(View.VISIBLE);

      ((EditText) findViewById(R.id.edtDSetStatusBarAlpha)).setText(
              String.valueOf(getIntSetting(this, 112, 130)));

    }


  }

  /**
   * Builds the label dialog with two radio groups. bpname set means the dialog is for one point,
   * and it then offers default checkboxes. preB and suf are the stored values of the two groups,
   * and "-1" stands for the default. On OK, DispSettingsSaver receives the keys, radios, groups,
   * checkboxes and clistener.
   */
  public static void showSettingPairDialog(final Activity ctx, String bpname, String preB, String suf, final StringPairListener clistener) {
    LayoutInflater inflater = ctx.getLayoutInflater();
    View alert_dialog_layout = inflater.inflate(R.layout.bm_labelsetting, null);
    // The 11 radios of the first group, with titles taken in order from dsa_jumphist_label_form.
    // The array therefore needs at least 11 items.
    final int[] RADIOID_1 = new int[]{
            R.id.radBmLabel1_01, R.id.radBmLabel1_02, R.id.radBmLabel1_03, R.id.radBmLabel1_04, R.id.radBmLabel1_05
            , R.id.radBmLabel1_06, R.id.radBmLabel1_07, R.id.radBmLabel1_08, R.id.radBmLabel1_09, R.id.radBmLabel1_10, R.id.radBmLabel1_11
    };
    final int[] RADIOID_2 = new int[]{
            R.id.radBmLabel2_01, R.id.radBmLabel2_02, R.id.radBmLabel2_03, R.id.radBmLabel2_04, R.id.radBmLabel2_05
            , R.id.radBmLabel2_06, R.id.radBmLabel2_07, R.id.radBmLabel2_08, R.id.radBmLabel2_09
    };

    ((RadioButton) alert_dialog_layout.findViewById(R.id.radBmLabel2_06)).setText("\ud83c\udf04" + ctx.getString(R.string.blsx_rad2_sunset));
    ((RadioButton) alert_dialog_layout.findViewById(R.id.radBmLabel2_07)).setText("\ud83c\udf05" + ctx.getString(R.string.blsx_rad2_sunrise));

    final String[] FORMAT_TITLES = ctx.getResources().getStringArray(R.array.dsa_jumphist_label_form);
    for (int i = 0; i < RADIOID_1.length; i++)
      ((RadioButton) alert_dialog_layout.findViewById(RADIOID_1[i])).setText(FORMAT_TITLES[i]);

    // Maps the position of a first-group radio to the value that is stored. For example, position
    // 0 stores "8" and position 1 stores "0", so preB "0" selects radBmLabel1_02.
    final String[] FORMAT_KEYS = new String[]{String.valueOf(8), String.valueOf(0), String.valueOf(9), String.valueOf(1), String.valueOf(2), String.valueOf(10), String.valueOf(3), String.valueOf(4), String.valueOf(5), String.valueOf(7), String.valueOf(6)};
    // Maps the positions of the second group. Positions 4 to 7 are not in numeric order: position
    // 4 stores "5" and position 7 stores "4".
    final String[] FORMAT_KEYS2 = new String[]{String.valueOf(0), String.valueOf(1), String.valueOf(2), String.valueOf(3), String.valueOf(5), String.valueOf(6), String.valueOf(7), String.valueOf(4), String.valueOf(8)};

    final RadioGroup radgBmLabel1 = (RadioGroup) alert_dialog_layout.findViewById(R.id.radgBmLabel1);
    final RadioGroup radgBmLabel2 = (RadioGroup) alert_dialog_layout.findViewById(R.id.radgBmLabel2);

    final CheckBox chkBmLabelDefault1 = (CheckBox) alert_dialog_layout.findViewById(R.id.chkBmLabelDefault1);
    final CheckBox chkBmLabelDefault2 = (CheckBox) alert_dialog_layout.findViewById(R.id.chkBmLabelDefault2);
    final View txtBmLabelExCredit = alert_dialog_layout.findViewById(R.id.txtBmLabelExCredit);

    TextView txtBmLabelByPoint = (TextView) alert_dialog_layout.findViewById(R.id.txtBmLabelByPoint);
    // With no point name, the text and the default checkboxes keep their layout state, and the
    // values given are used directly.
    if (bpname != null) {
      txtBmLabelByPoint.setText(ctx.getString(R.string.blsx_bypoint_t, bpname));

      chkBmLabelDefault1.setVisibility(View.VISIBLE);
      chkBmLabelDefault2.setVisibility(View.VISIBLE);

      chkBmLabelDefault1.setOnCheckedChangeListener(new CheckChangeListener3(2, radgBmLabel1));
      chkBmLabelDefault2.setOnCheckedChangeListener(new CheckVisibilityListener(radgBmLabel2, 1, txtBmLabelExCredit));

      // "-1" means the point uses the default label setting
      if (preB.equals(String.valueOf(-1))) {
        chkBmLabelDefault1.setChecked(true);
        radgBmLabel1.setVisibility(View.GONE);
        // The group is hidden but still needs a selected radio, so "0" (radBmLabel1_02) is
        // preselected for when the default box is unchecked.
        preB = String.valueOf(0);
      }
      if (suf.equals(String.valueOf(-1))) {
        chkBmLabelDefault2.setChecked(true);
        radgBmLabel2.setVisibility(View.GONE);
        txtBmLabelExCredit.setVisibility(View.GONE);
        // Likewise "0" selects the first radio of the second group.
        suf = String.valueOf(0);
      }

    }

    ((RadioButton) alert_dialog_layout.findViewById(RADIOID_1[GeoUtil.indexOfString(preB, FORMAT_KEYS)]))
            .setChecked(true);
    ((RadioButton) alert_dialog_layout.findViewById(RADIOID_2[GeoUtil.indexOfString(suf, FORMAT_KEYS2)]))
            .setChecked(true);

    // The second-group radio that stores "4", which is radBmLabel2_08 (position 7). The rain
    // checkbox depends on this radio.
    final int RID_YENROK = RADIOID_2[GeoUtil.indexOfString(String.valueOf(4), FORMAT_KEYS2)];
    // Below API level 21 this option is disabled and gets the alternate label blsx_rad2_05b.
    if (Build.VERSION.SDK_INT < 21) {
      RadioButton rad05 = (RadioButton) alert_dialog_layout.findViewById(RID_YENROK);
      rad05.setEnabled(false);
      rad05.setText(ctx.getString(R.string.blsx_rad2_05b));
    }
    final CheckBox chkBmLabelRain = (CheckBox) alert_dialog_layout.findViewById(R.id.chkBmLabelRain);
    for (int id : RADIOID_2) {
      // Each second-group radio gets its own id and the special id, so a click can compare them
      // and show or hide the rain checkbox.
      alert_dialog_layout.findViewById(id).setOnClickListener(new CheckBoxVisibilityListener(chkBmLabelRain, id, RID_YENROK));
    }

    RadioButton rad05 = (RadioButton) alert_dialog_layout.findViewById(RID_YENROK);
    // The initial visibility follows the restored selection, because no click has happened yet.
    chkBmLabelRain.setVisibility(rad05.isChecked() ? View.VISIBLE : View.GONE);
    // Setting 52, default true, is cached in cachedRainEnabled and shared across dialogs until
    // something resets it.
    boolean bval = cachedRainEnabled != null ? cachedRainEnabled
            : (cachedRainEnabled = getBooleanSetting(ctx, 52, true));
    chkBmLabelRain.setChecked(bval);


    AlertDialog.Builder ad = new AlertDialog.Builder(ctx).setIcon(R.drawable.labelset)
            .setTitle(R.string.dsa_jumphist_label).setView(alert_dialog_layout)
            .setPositiveButton(R.string.dialog_ok, new DispSettingsSaver(FORMAT_KEYS, RADIOID_1, radgBmLabel1, FORMAT_KEYS2, RADIOID_2, radgBmLabel2, bpname, chkBmLabelDefault1, chkBmLabelDefault2, ctx, chkBmLabelRain, clistener))
            .setNegativeButton(R.string.dialog_cancel, new DialogClickListener5(27));
    ad.show();
  }

  /**
   * Reads the preference named by flag exactly as given, not with the "F" prefix that
   * getPrefString adds. When the stored value is found in vals, its index replaces defi, so the
   * saved choice is preselected. For example, a stored "2" with vals {"1","2"} selects index 1.
   */
  public static void showChoiceDialog(Activity ctx, String flag, String title, String[] items, final String[] vals, int defi, Runnable listener) {
    SharedPreferences settings = ctx.getSharedPreferences("DSAT", 0);
    String val = settings.getString(flag, "");
    int i = GeoUtil.indexOfString(val, vals);
    if (i >= 0) {
      defi = i;
    }
    // selectedIndex starts at the selection shown when the dialog opens.
    selectedIndex = defi;

    // OK hands vals, the preferences, the key and the Runnable to PrefSaveClickListener. Item taps
    // go to DialogClickListener5 with code 29.
    new AlertDialog.Builder(ctx).setTitle(title).setSingleChoiceItems(items, defi, new DialogClickListener5(29)).setPositiveButton(R.string.dialog_ok, new PrefSaveClickListener(vals, settings, flag, listener, 0)).setNegativeButton(R.string.dialog_cancel, new DialogClickListener5(28)).show();
  }


}
