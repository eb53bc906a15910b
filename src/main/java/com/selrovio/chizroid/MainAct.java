package com.selrovio.chizroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.appcompat.app.PickListener;
import androidx.emoji2.text.FollowUpRunnable;
import androidx.recyclerview.widget.LayerSettings;
import app.ui.DenpaMapUtil;
import app.ui.MainButtonClickListener;
import app.dispatch.UiTask;
import app.geojson.AltitudeTileLoader;
import app.geojson.GlUtils;
import app.ui.AppUtil;
import app.ui.DeferredAction;
import app.ui.PdfPrintUtil;
import app.ui.BackupExportTask;
import app.ui.BookmarkEntry;
import app.ui.BookmarkStorage;
import app.ui.ButtonActionListener;
import app.ui.CancelHandler;
import app.ui.CheckChangeListener;
import app.ui.ChizTask;
import app.ui.ChoiceClickListener;
import app.ui.CommonGraphics;
import app.ui.CompassController;
import app.ui.Constants;
import app.ui.DeferredTask;
import app.ui.DetachSafeProgressDialog;
import app.ui.DialogActionListener;
import app.ui.DialogActionRunnable;
import app.ui.DialogButtonClickListener;
import app.ui.DialogClickListener3;
import app.ui.DialogClickListener7;
import app.ui.DialogClickListener;
import app.ui.DispatchTask;
import app.ui.DockSplitter;
import app.ui.ExternalMapUtil;
import app.ui.GeoJsonFigureEditor;
import app.ui.GeoJsonUtil;
import app.ui.GeoMeasure;
import app.ui.GeoUtil;
import app.ui.AsyncLoadTask;
import app.ui.ExtensionFilter;
import app.ui.GpsController;
import app.ui.GpsLocationListener;
import app.ui.GpxSaveTask;
import app.ui.GpxUtil;
import app.ui.ImageCache;
import app.ui.ResetRunnable;
import app.ui.DialogClickHandler3;
import app.ui.InputActionListener;
import app.ui.LabelIndex;
import app.ui.LocationSearcher;
import app.ui.MainActAction;
import app.ui.MainActCallback;
import app.ui.MainActTask2;
import app.ui.MainDismissListener;
import app.ui.MapJumpClickListener;
import app.ui.MapModeColorListener;
import app.ui.MapOverlay;
import app.ui.MapTabChangeListener;
import app.ui.MapViewCallback;
import app.ui.Marker;
import app.ui.MultiActionClickListener2;
import app.ui.MyLocDialog;
import app.ui.Pair;
import app.ui.LoaderThread;
import app.ui.RuntimePermissions;
import app.ui.ScaleBar;
import app.ui.SettingApplier;
import app.ui.SettingsApplyListener;
import app.ui.SettingsStore;
import app.ui.StringUtil;
import app.ui.TileInfo;
import app.ui.TileMapUtil;
import app.ui.TrackChart;
import app.ui.TrackData;
import app.ui.TrackLoadTask;
import app.ui.TrackPlayer;
import app.ui.TrackPointInfo;
import app.ui.TrackRecord;
import app.ui.TrackStartDialogListener;
import app.ui.TrackStore;
import app.ui.TrackTabChangeListener;
import app.ui.TrackTaskRunnable;
import app.ui.ViewUtil;
import app.ui.Waypoint;
import com.google.android.gms.maps.MapView;
import com.selrovio.chizroid.gles20.GlesMapAct;
import androidx.core.content.ContextCompat;
import app.ui.BookmarkEditor;
import app.ui.ViewUpdateTask;
import core.BoundedMap;
import app.ui.CellSourceParser;
import app.ui.StatusInfo;
import app.ui.VisibilityRunner;
import app.ui.MenuActionListener;
import app.ui.PaintConfig;
import core.MainCallback;
import app.ui.ActionClickListener3;
import app.ui.ToolbarLongClickListener;
import app.ui.TouchResetHandler;
import app.ui.ReliefDismissListener;
import app.ui.AutoHideCloseListener;
import app.ui.ViewCallbackRunnable;
import core.ReliefSeekHelper;
import app.ui.OptionClickListener2;
import state.SharedState;
import app.ui.TouchHandler;
import app.ui.BatchLoader;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import gps.GpsCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import factory.BookmarkFactory;
import store.BookmarkAction;
import torvetro.RecordSummary;
import app.ui.YtlogObserver;
import app.ui.MainActClickListener;

public class MainAct extends Activity implements Marker {
    /**
     * Set to true at the end of onCreate, once the first map view has been set up.
     */
    public static boolean started;
    /**
     * Background of the first jump-history row when it is not the current entry; showJumpHistory
     * picks jumpHistCurrentColor instead when the shown index equals currentJumpHist.
     */
    public static int jumpHistColor;
    /**
     * Background of every jump-history row after the first when description lines are shown; the
     * tag of such a row carries this color rather than the entry's own.
     */
    public static int jumpHistSubColor;
    /**
     * Background of the first jump-history row when the shown entry is currentJumpHist, which
     * jumpToBookmark sets to 0.
     */
    public static int jumpHistCurrentColor;
    /**
     * Created in onCreate on the thread that runs it, so posted work (track jumps, repeated track
     * steps, delayed drawer actions, search results) runs on that thread's looper.
     */
    public static Handler mainHandler;
    /**
     * Turns logDebug output on; several catch blocks rethrow (as RuntimeException or the original
     * exception) only when it is set, and otherwise swallow the failure.
     */
    public static boolean debugMode;
    /** Map bitmaps decode as RGB_565 (no alpha) to save memory. */
    public static boolean useRgb565;
    /**
     * Display density from onCreate, used to turn dp sizes into pixels; at 3.0 the 5 dp panel
     * padding becomes 15 px and the 40 dp swipe distance 120 px.
     */
    public static float densityScale = 1.0F;
    /**
     * The pinch-zoom hint line; setPinchZoomDesc hides it for null or empty text.
     */
    public TextView pinchZoomDescView;
    /**
     * Latitudes of the current (segment 0) track in microdegrees, parallel to baseLons;
     * resumeTrack, showTrackPoint and action 17 read it, and null means no current track.
     */
    public int[] baseLats;
    /**
     * When set, bindButtons shows its buttons again on each new layout, keeping its fixedMode.
     */
    public BatchLoader tileSourceSettings;
    /**
     * Longitudes of the current track in microdegrees, same length and order as baseLats.
     */
    public int[] baseLons;
    /**
     * Point times of the current track, indexed like baseLats; showTrackPointDetail adds a
     * background-track time difference to the last entry.
     */
    public long[] trackPointTime;
    /**
     * Altitude per current-track point in whole metres, shown with an "m" suffix in the fourth
     * description slot; null hides that slot.
     */
    public int[] trackPointAlt;
    /**
     * The chart of displayed tracks; null while no track is shown, which hides the player panel
     * and the track step buttons. Its segments array holds the current track at 0 and background
     * tracks after it.
     */
    public TrackChart layerStack;
    public BookmarkEditor auxController;
    public int viewWidth;
    public int viewHeight;
    /**
     * Non-null while the measuring tool runs; action 30 starts and ends it, prepareEdit ends it,
     * and bindButtons gives it the measure controls before the GeoJSON editor.
     */
    public GeoMeasure geoMeasure;
    public boolean trackLoaded;
    public TextView measureDescView;
    /**
     * Created in onCreate; startLocation and stopGps drive its providers, fused callback, progress
     * handler and wake lock, and its cancelled flag tells pauseProcess whether updates run.
     */
    public GpsController gpsController;
    public boolean jumpHistHasMenu;
    public ArrayList bkTrackFiles;
    /**
     * Auto-track menu button; updateAutoTrackButton sets its icons and text from the saved PK_ATR
     * flag.
     */
    public Button gpsButton;
    public ArrayList bkTrackNames;
    /**
     * Optional second auto-track icon; updateAutoTrackButton changes its background only when it
     * is set.
     */
    public Button autoTrackIcon;
    /**
     * One slot per background track (29, from onCreate), starting as null.
     */
    public ArrayList cachedInfoLists;
    /**
     * Which icon updateAutoTrackButton last set: "2a" while auto-tracking is saved as on, "1"
     * otherwise.
     */
    public String autoTrackIconCode;
    /**
     * Per background track, the point times as long[]; slot i - 1 belongs to TrackChart segment i,
     * and showTrackPointDetail reads it at the chart's selectedIndex - 1.
     */
    public ArrayList trackBkPointTime;
    /**
     * Per background track, the latitude array; showTrackPoint reads slot dataSetIndex - 1, and
     * action 17 counts a segment only when its slot is non-empty. Starts as 29 empty arrays.
     */
    public ArrayList cachedPageLists;
    public Button extmapBackBtn;
    /**
     * Per background track, the longitude array, parallel to cachedPageLists slot by slot.
     */
    public ArrayList cachedIndexLists;
    /**
     * Track title line; its text is cut to four characters plus "..." in the compact description.
     */
    public TextView trackTitleView;
    /**
     * Last text given to setStatusText, kept even when the layout has no progress message view.
     */
    public String statusMessage;
    /**
     * Shown instead of the title while skip mode is on for the current track, and also with no
     * point selected while skip mode is on.
     */
    public TextView trackSkipUpdateView;
    /**
     * Previous-point step button; updateTrackButtons shows it together with actionButtonB only
     * while a track is displayed and setting 14 allows it.
     */
    public Button actionButtonA;
    /**
     * Next-point step button, shown and hidden together with actionButtonA.
     */
    public Button actionButtonB;
    public Button kukanSlopeModeBtn;
    /**
     * First of four record buttons shown only while pointsY is non-null; updateYrecInfo fills its
     * text and tags from the selected record.
     */
    public Button yrecButton1;
    public Button yrecButton2;
    public Button yrecButton3;
    public int displayMode;
    public Button yrecButton4;
    /**
     * Set by updateLayerMode; -1 means no layer is selected.
     */
    public int selectedLayer;
    /**
     * History ids as strings (the regDate of each jumped-to bookmark), newest first and parallel
     * to jumpHistTitles; created once and kept for the life of the process.
     */
    public ArrayList jumpHistIds;
    public int[] iconIds;
    public String pendingPath;
    public int focusIndex;
    /**
     * Drawer holding the menu; action 29 opens or closes it, and it may be null when the layout
     * has none.
     */
    public DrawerLayout2 drawerLayout;
    /**
     * Titles of the jump-history entries, parallel to jumpHistIds; a null array or a null title
     * hides the history rows.
     */
    public String[] jumpHistTitles;
    public ScrollView drawerContent;
    /**
     * Bookmark labels by bookmark index, rebuilt by rebuildArrays; a label equal to the batch-load
     * string marks its record for background batch loading.
     */
    public String[] menuLabels;
    /**
     * True between pauseProcess and resumeProcess; always the opposite of resumed once either has
     * run.
     */
    public boolean paused;
    /**
     * Alarm stop button; updateLayout shows it only while YtlogObserver reports an armed alarm.
     */
    public Button alarmStopBtn;
    /**
     * The player that steps along a track. showTrackPoint replaces one that is not running with a
     * new player for the chart's data set; updatePlayerPanel shows the stop button only while one
     * exists.
     */
    public TrackPlayer activeTrackPoint;
    public short[] markerTypes;
    public boolean[] markerVisible;
    public byte[] markerStates;
    public boolean resumed;
    public volatile int pendingLoads;
    /**
     * With display mode 1 (setting 50), a full-screen state turns the track point description into
     * its compact form.
     */
    public boolean fullScreen;
    public volatile int pendingDraws;
    /**
     * Description lines of the current history entry; when set, the two rows show its first two
     * lines instead of the title, and null shows the title only.
     */
    public String[] jumpHistLines;
    public app.ui.BatchLoadArea[] overlayItems;
    public long[] trackLengths;
    public View photoPositionMark;
    public final HashMap iconCache = new HashMap<>();
    /**
     * Index into the history lists of the entry shown as current; -1 until jumpToBookmark sets it
     * to 0.
     */
    public int currentJumpHist = -1;
    /**
     * Photo bitmap cache; each value is a Pair whose second element is the Bitmap, which
     * clearPhotoBitmapCache recycles before emptying the map.
     */
    public final Map syncMap = Collections.synchronizedMap(new BoundedMap(1, (byte) 0));
    /**
     * Emptied the first time rebuildArrays runs, just before the background task it starts.
     */
    public final Map cache = Collections.synchronizedMap(new HashMap<>());
    /**
     * The two jump-history rows; row 0's tag is a LabelIndex whenever it is visible, which
     * getSelectedItem relies on when it casts the tag.
     */
    public final TextView[] jumpHistViews = new TextView[2];
    /**
     * Bookmark entries matching the history rows by index; when an entry exists for a row and the
     * setting allows, its pin icon is shown on that row.
     */
    public final ArrayList jumpHistBookmarks = new ArrayList<>();
    /**
     * Descriptions of the current track's points; emptyTrackPoints is a static field, so it is
     * already set when this instance initialiser runs although it is declared further down.
     */
    public TrackPointInfo[] trackPointDesc = emptyTrackPoints;
    public int selectedTrackPoint = -1;
    /**
     * Four description slots: 0 the time, 1 the point index label, 2 the distance, 3 the altitude.
     */
    public final TextView[] trackDescViews = new TextView[4];
    /**
     * Makes setupYahooView show its toast once per process.
     */
    public static boolean yahooAlertShown;
    public static float displayDensity = 1.0F;
    public int trackState;
    public boolean initialized;
    public ArrayList cachedFlagLists;
    public ArrayList selectedFiles;
    public String currentTitle;
    public RecordSummary[] records;
    public Button leftButton;
    public Button rightButton;
    public int screenMode;
    /**
     * Which map view is live: 0, 2 and 3, 4, 7, and 8 to 10 map to the view fields in
     * getCurrentMapView; any other value has no view, and onCreate turns an unknown saved type
     * into 0.
     */
    public int mapType;
    /**
     * The map type when the map-select dialog opened; the dialog's initial radio choice and text
     * colors come from it.
     */
    public int lastDisplayState;
    public ArrayList layerList;
    public int[] layerIds;
    public int[] layerFlags;
    public String[] categories;
    public DockSplitter dataSource;
    public boolean restored;
    public int[] layerOrder;
    /**
     * Created in onCreate; switchRenderer hands it the live map view and starts it in modes 1 to
     * 3, and pauseProcess stops it.
     */
    public CompassController compassControl;
    /**
     * Bookmark altitudes by bookmark index, multiplied by 1000 in rebuildArrays for entries whose
     * byteB is 1.
     */
    public int[] altitudes;
    /**
     * After a setup method runs, only the view field matching the new layout stays set; each setup
     * method nulls the other view fields.
     */
    public CyberJpMapView cyberJpMapView;
    public YahooMapView yahooMapView;
    public ExternalMapView externalMapView;
    /**
     * Key of the external map, written to "MU" by persistState and passed back to
     * setupExternalView by onCreate.
     */
    public String externalUrl;
    /**
     * Receiver created each time the map-select dialog opens, listening for the external import
     * broadcast while that dialog is shown.
     */
    public ExternalImportReceiver importReceiver;
    public TileMapView tileMapView;
    public View contentView; // Google Maps main_gmapv2 view (kept while in Google mode)
    public GoogleMapV2View googleMapView;
    public boolean trackMode;
    public volatile int loadingCount;
    public volatile int loadedCount;
    /**
     * Zoom buttons of the current layout, rebound by each setup method with its own listener
     * codes.
     */
    public ZoomControls zoomControls;
    /**
     * Progress spinner; null in the Google and external modes, so hideProgress and
     * notifyTileMissing test it first.
     */
    public ProgressBar progressBar;
    /**
     * Progress message; set and nulled together with progressBar, so hideProgress uses it after
     * checking only progressBar.
     */
    public TextView infoText;
    public ArrayList markerList;
    /**
     * Last-cached date line; null in the Google and external modes, where updateLastCachedLabel
     * returns at once.
     */
    public TextView cachedDateView;
    public View trackPanel;
    /**
     * Re-cache button next to the date line; its visibility follows the cache age, offline mode
     * and the hide-cache-info setting.
     */
    public ImageButton menuIconButton;
    /**
     * Bookmark index the map centre last came to, set by selectMarker.
     */
    public int selectedMarker = -1;
    public final SparseBooleanArray layerVisible = new SparseBooleanArray();
    public final SparseBooleanArray layerLoaded = new SparseBooleanArray();
    public final SparseArray layerViews = new SparseArray<>();
    /**
     * Map rotation mode, saved to "PK_IHU" in onStop and read back in onCreate; switchRenderer
     * sets it to the mode it starts with.
     */
    public static boolean compassInitialized;
    /**
     * When switchRenderer runs without rotation, a set flag still makes it start compass mode 2;
     * stopGps keeps the compass running while it is set. switchRenderer clears it.
     */
    public static boolean hasPendingTrackLaunch;
    /** Set while a map screen is to be launched; the compass then drops its rotation once. */
    public static boolean hasPendingMapLaunch;
    /**
     * Placeholder for the 29 background track slots before a track is loaded there.
     */
    public static final int[] emptyIntArray = new int[0];
    public static final int colorGray = Color.GRAY;
    public static final int colorCoral = Color.parseColor("#ffff7f50");
    /**
     * When set, stopGps may stop the compass and switchRenderer starts compass mode 3 once; both
     * clear it.
     */
    public static boolean exitingFlag;
    /**
     * Read in onCreate; when set, updateOrientation locks the screen to its current orientation.
     */
    public static boolean fixMapOrientation;
    public static Context appContext;
    /**
     * Screen width in pixels, set in onCreate and onConfigurationChanged; label widths and search
     * radii are derived from it.
     */
    public static int screenWidth;
    /**
     * Held while syncBookmarkSkipMode fills byteBuf and extraBytes.
     */
    public static final Object syncLockA = new Object();
    /**
     * Held while syncBookmarkSkipMode clears checkedIds and upperVisibleFlags.
     */
    public static final Object lock = new Object();
    /**
     * Title background while pendingEmid is off, paired with colorSilver on the skip-update line.
     */
    public static final int colorGold = Color.parseColor("#ffFFD700");
    public static final int colorSilver = Color.parseColor("#ffb0b0b0");
    /**
     * Translucent title background used while pendingEmid is on, paired with
     * colorDimGrayTranslucent.
     */
    public static final int colorGoldTranslucent = Color.parseColor("#90FFD700");
    public static final int colorDimGrayTranslucent = Color.parseColor("#90696969");
    public static float textScale = 1.0F;
    public int[] trackValues;
    /**
     * Selects the translucent pair of colors in updateTrackSkipColors.
     */
    public boolean pendingEmid;
    public String pendingText;
    public RecordSummary[] recordSummaries;
    public int savedIndex;
    public ArrayList items;
    /**
     * stopGps stops the compass on exit only while this is null.
     */
    public YtlogObserver forwardGeocoder;
    /**
     * When true, the place search dialog gets a speak button.
     */
    public boolean drawerOpenState;
    public int[] intValues;
    public int currentIndex;
    public int currentCount;
    public String[] names;
    public String currentName;
    public String[] keys;
    public String currentKey;
    /**
     * Scale bar of the map; search radii use its pixelsPerMeter and pixelsPerDegree, stopGps
     * resets its accuracy, and changeMapMode makes it measure again.
     */
    public ScaleBar mapScale;
    public boolean busy;
    public AltitudeTileLoader altitudeLoader;
    public short[] shortBuffer;
    /**
     * Skip flags per bookmark, resized by rebuildArrays and filled by syncBookmarkSkipMode: all 1
     * below 200 bookmarks, all 0 from 200 on.
     */
    public byte[] byteBuf;
    /**
     * Second flag array handled like byteBuf, left alone when null.
     */
    public byte[] extraBytes;
    /**
     * Re-entry guard of refreshSafely; it is reset in a finally block, so an exception in
     * rebuildArrays does not leave it set.
     */
    public boolean isRestored;
    /**
     * 0 when the skip flags were filled with 1 (fewer than 200 bookmarks), 1 otherwise.
     */
    public volatile int pendingCount;
    public volatile int pendingIndex;
    public ArrayList entries;
    public final HashMap nameMap = new HashMap<>();
    /**
     * The selected track's TrackChart segment index, -1 for none.
     */
    public int selectedIndex = -1;
    public final HashMap indexMap = new HashMap<>();
    public final HashMap dataMap = new HashMap<>();
    public int selectedPosition = -1;
    /**
     * Cleared under lock by syncBookmarkSkipMode each time the bookmark arrays are rebuilt.
     */
    public final SparseBooleanArray checkedIds = new SparseBooleanArray();
    public final SparseBooleanArray upperVisibleFlags = new SparseBooleanArray();
    public final SparseArray itemArray = new SparseArray<>();
    public final MainActCallback callback = new MainActCallback(this, 4);
    /**
     * Pattern for the last-cached line: year, month and day, month and day without leading zeros.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d");
    /**
     * Reused by updateLastCachedLabel, which overwrites its time before each format.
     */
    public final Date currentDate = new Date();
    public static int screenHeight;
    /**
     * onCreate replaces this with a tile count: max(20, (w/256 + 2) × (h/256 + 2) × 2) times the
     * memory cache ratio. For 1080 × 1920 px that is (4 + 2) × (7 + 2) × 2 = 108 before the ratio;
     * 20 is the floor.
     */
    public static int defaultZoom = 20;
    public int[] trackColors;
    public int trackCount;
    public boolean trackVisible;
    public boolean trackingActive;
    public ArrayList trackNames;
    public ArrayList trackFiles;
    public ArrayList trackOptions;
    public TextView statusTextView;
    public RecordSummary[] hostItems;
    public Button zoomInButton;
    public Button zoomOutButton;
    public Button myLocationButton;
    public int mapWidth;
    public Button trackButton;
    public int mapHeight;
    public int zoomLevel;
    /**
     * Map type chosen by a menu action before changeMapMode runs; prepareJump copies it into
     * mapType.
     */
    public int pendingMapType;
    /**
     * Raw bookmark records; rebuildArrays copies and parses them into the parallel arrays, and
     * jumpToBookmark adds or replaces a record by timestamp.
     */
    public ArrayList bookmarkList;
    public boolean drawerOpen;
    public int[] bookmarkGroups;
    /**
     * One-shot argument for the next handleMenuCommand; actions 1, 17, 22, 26, 27 and 51/54 with
     * "R" read it and set it back to null.
     */
    public String pendingMenuArg;
    public int bookmarkCount;
    public String[] bookmarkNames;
    public String[] bookmarkTitles;
    public LoaderThread queueRunner;
    public byte[] bookmarkIcons;
    public Button menuButton;
    public int[] bookmarkLats;
    public short[] bookmarkIconIds;
    public boolean[] bookmarkVisible;
    /**
     * Reset to 0 whenever the share dialog opens, matching that dialog's initially checked item.
     */
    public int shareType;
    public byte[] bookmarkFlags;
    public View mapContainer;
    public volatile int drawCounter;
    public String[] bookmarkDescriptions;
    public TextView infoTextView;
    public ArrayList photoList;
    public final HashMap tileCache = new HashMap<>();
    public final HashMap labelCache = new HashMap<>();
    public final ArrayList overlayList = new ArrayList<>();
    public final SparseBooleanArray checkedItems = new SparseBooleanArray();
    /**
     * Passed to the bookmark register dialogs and to GpsController.
     */
    public final MainActCallback bookmarkListener = new MainActCallback(this, 4);
    public boolean fixedZoom;
    /**
     * Bookmark longitudes in microdegrees by bookmark index, written by rebuildArrays; for example
     * 139.767125 becomes 139767125.
     */
    public int[] colorIndexes;
    public String lastFileName;
    /**
     * Bookmark latitudes in microdegrees, parallel to colorIndexes.
     */
    public int[] colorIndexes2;
    /**
     * Bookmark type byte by index; entries of type 2 also get a hashB entry.
     */
    public byte[] rawBuffer;
    public boolean gpsRunning;
    /** The last accurate GPS fix, in microdegrees. */
    public int mapLocationX;
    public int mapLocationY;
    /** Serial of the last live-track point received from the ytlog service. */
    public int scaleIndex;
    public PdfPrintUtil printUtil;
    /** Options that the track loaded from an intent came with: its version, category and sleep flag. */
    public int sortMode;
    public String lastCategory;
    public boolean autoTrackOn;
    public int selectedRouteIndex;
    /** The inset (child) map shown at the bottom of the map. */
    public boolean childScreenEnabled;
    // pin index per bookmark, 0 when out of range
    public short[] shortValues;
    /**
     * Checked state of each bookmark, by bookmark index.
     */
    public boolean[] enabledFlags;
    /**
     * Set by the first rebuildArrays, which then starts its background load once.
     */
    public boolean bookmarksLoaded;
    /**
     * While true, rebuildArrays does not dispatch the batch-load bookmark records.
     */
    public boolean hasLocation;
    public ArrayList itemList;
    public final HashMap extras = new HashMap<>();
    /**
     * Index of the bookmark whose groupIdByte is 1, or -1; with several such bookmarks the last
     * one wins.
     */
    public int selectedIndex2 = -1;
    /**
     * For type-2 bookmarks, their timestamp and flags, keyed by bookmark index.
     */
    public final HashMap<Integer, Pair> hashB = new HashMap<>();
    public static float density = 1.0F;
    public TrackPointInfo[] layerArray;
    public int currentTaskIndex;
    public ArrayList taskItems;
    public String extraUrl;
    public RecordSummary[] pointsY;
    /**
     * Set when a camera or photo-pick result (requests 10 and 11) is accepted; resumeProcess
     * consumes it and saves the photo at the map centre.
     */
    public boolean hasPendingResult;
    public Button btnZoomIn;
    public Button btnZoomOut;
    public int[] layerIndexes;
    public byte[] pendingBytes;
    public int[] menuIds;
    public String[] mapNames;
    public ArrayList torvetroItems;
    public View overlayView;
    public final HashMap extraMap = new HashMap<>();
    /**
     * Starts out null, because layerArray is still null when this initialiser runs;
     * updateCurrentLayers copies layerArray later.
     */
    public TrackPointInfo[] visibleLayers = layerArray;
    /**
     * Run when permission request 106, 107 or 108 is granted.
     */
    public Runnable pendingTask;
    public int counter;
    public int activeIndex;
    public int curTrackIdx;
    /**
     * Registered in onStart and unregistered in onStop, so marker broadcasts arrive only while the
     * activity is started.
     */
    public MainActUpdateReceiver updateReceiver;
    /**
     * While set, onStop skips its cache trimming, file purging and state saving.
     */
    public boolean agreePending;
    /**
     * Makes onStop rewrite the auto-track flag, release storage access, purge downloads and work
     * files, and end the process.
     */
    public boolean flagPending;
    public byte[] readBuffer;
    public String[] fileNames;
    public final ArrayList taskList = new ArrayList<>();
    public final MainActCallback actHandler = new MainActCallback(this, 2);
    // Route candidates: TouchHandler locks the jump-history row to them, RouteListUpdater sets
    // the route count and GeoUtil the points; MainActClickListener offers them as a choice.
    public boolean autoTrackLocked;
    public int routeCount;
    public ArrayList bkPointList;

    // ---- from MainAct.java
    public final void bindButtons() {
        // Binds the common control panel of the layout set last and wires its listeners, so it
        // must run after setContentView; initViews and applyStatusBarInset call it, and every map
        // mode rebuild repeats it because the old views are gone. Fields such as trackDescViews,
        // jumpHistViews and the record and step buttons are reassigned here, and the methods
        // called along the way (showTrackPointDesc, updatePlayerPanel, updateYrecButtons) need
        // those fields already set.
        View view = findViewById(com.selrovio.chizroid.R.id.llMainCommon);
        // Left padding is the ViewUtil value plus the left inset; the right side gets 5 dp plus
        // its inset, 15 px plus the inset at densityScale 3.0.
        int leftPadding = ViewUtil.getLeftPadding(this, densityScale);
        Rect insets = MapOverlay.windowInsets;
        view.setPadding(leftPadding + insets.left, insets.top, (int) (densityScale * 5.0F) + insets.right, insets.bottom);
        TextView descView1 = (TextView) findViewById(com.selrovio.chizroid.R.id.trackDesc1);
        TextView[] views = trackDescViews;
        // All four slots must be filled before showTrackPointDesc(-1) below, which tags slot 0 and
        // hides every slot.
        views[0] = descView1;
        views[1] = (TextView) findViewById(com.selrovio.chizroid.R.id.trackDesc2);
        views[2] = (TextView) findViewById(com.selrovio.chizroid.R.id.trackDesc3);
        views[3] = (TextView) findViewById(com.selrovio.chizroid.R.id.trackDesc4);
        trackTitleView = (TextView) findViewById(com.selrovio.chizroid.R.id.trackTitle);
        trackSkipUpdateView = (TextView) findViewById(com.selrovio.chizroid.R.id.trackSkipUpdate);
        // With -1 the description rows hide; the title and skip-update views found just above must
        // already be set, since this call changes their visibility.
        showTrackPointDesc(-1);
        TextView histView1 = (TextView) findViewById(com.selrovio.chizroid.R.id.jumphistDesc);
        TextView[] histViews = this.jumpHistViews;
        histViews[0] = histView1;
        histViews[1] = (TextView) findViewById(com.selrovio.chizroid.R.id.jumphistDesc2);
        // Makes sure jumpHistIds exists; clearTrackNames then drops the description lines and
        // hides both history rows until the next jump.
        loadJumpHistory();
        clearTrackNames();
        MainActClickListener histClick = new MainActClickListener(this, 1);
        // A horizontal move of 40 dp (120 px at 3.0) is the swipe distance given to the history
        // rows' touch handler.
        int i = (int) (densityScale * 40.0F);
        TouchHandler swipeListener = new TouchHandler(i, 0, this);
        for (int i1 = 0; i1 < histViews.length; i1++) {
            histViews[i1].setOnClickListener(histClick);
            histViews[i1].setOnTouchListener(swipeListener);
            histViews[i1].setCompoundDrawablePadding((int) (densityScale * 5.0F));
        }
        MainActClickListener descClick = new MainActClickListener(this, 2);
        views[0].setOnClickListener(descClick);
        views[1].setOnClickListener(descClick);
        views[2].setOnClickListener(descClick);
        views[3].setOnClickListener(descClick);
        trackTitleView.setOnClickListener(descClick);
        // Only the time, index and title views get this touch handler; the distance and altitude
        // slots take clicks only.
        TouchResetHandler descTouch = new TouchResetHandler(this, 2);
        views[0].setOnTouchListener(descTouch);
        views[1].setOnTouchListener(descTouch);
        trackTitleView.setOnTouchListener(descTouch);
        // Runs after the track views are bound; it finds the player buttons of the new layout by
        // id.
        updatePlayerPanel();
        trackSkipUpdateView.setOnClickListener(new MainActClickListener(this, 3));
        findViewById(com.selrovio.chizroid.R.id.btnCommon_playerStartPause).setOnClickListener(new MainActClickListener(this, 8));
        findViewById(com.selrovio.chizroid.R.id.btnCommon_playerStop).setOnClickListener(new MainActClickListener(this, 9));
        TrackPlayer.showPlaySpeed(this, (TextView) findViewById(com.selrovio.chizroid.R.id.txtCommonLinkPlaySpeed));
        ViewUtil.setLink((TextView) findViewById(com.selrovio.chizroid.R.id.txtCommonLinkPlayPref),
                getString(com.selrovio.chizroid.R.string.dialog_pref), new MainCallback(this, 21));
        photoPositionMark = findViewById(com.selrovio.chizroid.R.id.photoPositionMark);
        (measureDescView = (TextView) findViewById(com.selrovio.chizroid.R.id.measureDesc)).setText("");
        Button measureButton = (Button) findViewById(com.selrovio.chizroid.R.id.txtndMeasure);
        // Only one tool binds the shared measure and edit buttons. The priority is geoMeasure,
        // then MapOverlay.navState. Each path hides the buttons its tool
        // does not use, and with no tool all three are hidden.
        GeoMeasure tool = geoMeasure;
        if (tool != null) {
            TextView descView = measureDescView;
            // The measure tool keeps its state across layouts: it takes the new description view
            // and the fit, finish, back and setting buttons, and puts back the text it was
            // showing.
            tool.infoView = descView;
            MainAct act = tool.activity;
            tool.fitSpinner = (Spinner) act.findViewById(com.selrovio.chizroid.R.id.measureFitBtn);
            (tool.finishButton = (Button) act.findViewById(com.selrovio.chizroid.R.id.measureFinishBtn))
                    .setText(act.getString(com.selrovio.chizroid.R.string.gm_finish));
            tool.backButton = (Button) act.findViewById(com.selrovio.chizroid.R.id.measureBackBtn);
            tool.settingButton = (Button) act.findViewById(com.selrovio.chizroid.R.id.measureSettingBtn);
            descView.setText(tool.currentText);
            descView.setVisibility(0);
            // Listeners first, then updateButtons, so the refreshed button state applies to
            // controls that are already wired.
            tool.setupListeners(act);
            tool.updateButtons();
            findViewById(com.selrovio.chizroid.R.id.gjEditStyleBtn).setVisibility(8);
        } else {
            GeoJsonFigureEditor editor = MapOverlay.navState;
            if (editor != null) {
                TextView descView = measureDescView;
                MainAct act = editor.activity;
                editor.fitSpinner = (Spinner) act.findViewById(com.selrovio.chizroid.R.id.measureFitBtn);
                (editor.finishButton = (Button) act.findViewById(com.selrovio.chizroid.R.id.measureFinishBtn))
                        .setText(com.selrovio.chizroid.R.string.cjmv_dt_exit);
                editor.styleButton = (Button) act.findViewById(com.selrovio.chizroid.R.id.gjEditStyleBtn);
                editor.backButton = (Button) act.findViewById(com.selrovio.chizroid.R.id.measureBackBtn);
                editor.measureDescView = descView;
                // bindControls wires the new layout's controls before refreshUi reads them.
                editor.bindControls(act);
                editor.refreshUi();
                findViewById(com.selrovio.chizroid.R.id.measureFitBtn).setVisibility(8);
            } else {
                findViewById(com.selrovio.chizroid.R.id.measureFitBtn).setVisibility(8);
                findViewById(com.selrovio.chizroid.R.id.measureFinishBtn).setVisibility(8);
                findViewById(com.selrovio.chizroid.R.id.gjEditStyleBtn).setVisibility(8);
            }
        }
        gpsButton = (Button) findViewById(com.selrovio.chizroid.R.id.txtndGps);
        drawerLayout = (DrawerLayout2) findViewById(com.selrovio.chizroid.R.id.drawer_layout);
        drawerContent = (ScrollView) findViewById(com.selrovio.chizroid.R.id.left_drawer);
        // Runs after drawerLayout and drawerContent are set, so menu buttons can reach the drawer.
        AppUtil.setupMenuButtons(this);
        yrecButton1 = (Button) findViewById(com.selrovio.chizroid.R.id.yrecoBtn1);
        yrecButton2 = (Button) findViewById(com.selrovio.chizroid.R.id.yrecoBtn2);
        yrecButton3 = (Button) findViewById(com.selrovio.chizroid.R.id.yrecoBtn3);
        yrecButton4 = (Button) findViewById(com.selrovio.chizroid.R.id.yrecoBtn4);
        // Needs the four record buttons just found; it shows or hides them by pointsY.
        updateYrecButtons();
        (alarmStopBtn = (Button) findViewById(com.selrovio.chizroid.R.id.alarmStopBtn)).setOnClickListener(new ActionClickListener3(this, 26));
        Button backButton = (Button) findViewById(com.selrovio.chizroid.R.id.extmapBack);
        extmapBackBtn = backButton;
        // Only some layouts hold this button; setOutOfMap also tolerates a null field.
        if (backButton != null) {
            backButton.setOnClickListener(new ActionClickListener3(this, 27));
        }
        actionButtonA = (Button) findViewById(com.selrovio.chizroid.R.id.btnTrackNearestPrev);
        actionButtonB = (Button) findViewById(com.selrovio.chizroid.R.id.btnTrackNearestNext);
        // The two step buttons mirror each other: click codes 28 and 29, long-click index 0 and 1,
        // and a touch handler with the same index.
        actionButtonA.setOnClickListener(new ActionClickListener3(this, 28));
        actionButtonA.setOnLongClickListener(new ToolbarLongClickListener(this, 0));
        actionButtonA.setOnTouchListener(new TouchResetHandler(this, 0));
        actionButtonB.setOnClickListener(new ActionClickListener3(this, 29));
        actionButtonB.setOnLongClickListener(new ToolbarLongClickListener(this, 1));
        actionButtonB.setOnTouchListener(new TouchResetHandler(this, 1));
        (kukanSlopeModeBtn = (Button) findViewById(com.selrovio.chizroid.R.id.btnKukanSlopeViewMode))
                .setOnClickListener(new MainActClickListener(this, 0));
        pinchZoomDescView = (TextView) findViewById(com.selrovio.chizroid.R.id.txtPinchingZoomDesc);
        BatchLoader settings = tileSourceSettings;
        // Brings the batch loader's buttons back on the new layout, in its current fixed mode.
        if (settings != null) {
            settings.setButtonsVisible(true, settings.fixedMode);
        }
        GpsController watcher = gpsController;
        if (watcher != null) {
            // The GPS controller finds its own buttons in the new layout.
            watcher.bindButtons(this);
        }
    }

    /**
     * With no pointsY, all four buttons are hidden. Otherwise they are shown and given handlers.
     */
    public final void updateYrecButtons() {
        if (pointsY != null) {
            View view = yrecButton1;
            boolean isMedia = false;
            view.setVisibility(0);
            yrecButton2.setVisibility(0);
            yrecButton3.setVisibility(0);
            yrecButton4.setVisibility(0);
            RecordSummary[] items = pointsY;
            // Only the first record decides the media form; an empty array still shows the
            // buttons, with the non-media text and listeners.
            if (items.length > 0 && items[0].hasDetail) {
                isMedia = true;
            }
            yrecButton1.setOnClickListener(new MainButtonClickListener(this, isMedia, 0));
            // Button 2's label depends on the media form, and its listener gets the same flag.
            yrecButton2.setText(isMedia ? com.selrovio.chizroid.R.string.mx_yrec_btn3 : com.selrovio.chizroid.R.string.mx_yrec_btn2);
            yrecButton2.setOnClickListener(new MainButtonClickListener(this, isMedia, 1));
            yrecButton3.setOnClickListener(new ActionClickListener3(this, 5));
            yrecButton4.setOnClickListener(new ActionClickListener3(this, 6));
            return;
        }
        yrecButton1.setVisibility(8);
        yrecButton2.setVisibility(8);
        yrecButton3.setVisibility(8);
        yrecButton4.setVisibility(8);
    }

    /**
     * Drops the description lines and calls showJumpHistory(-1), which hides both rows and resets
     * row 0's tag to the placeholder.
     */
    public final void clearTrackNames() {
        jumpHistLines = null;
        showJumpHistory(-1);
    }

    public final void updateAutoTrackButton() {
        // The flag read here is the one startLocation saves as true and the stop path saves as
        // false, so the button follows the saved state rather than whether providers are running.
        if (SettingsStore.getStartPrefs(this).getBoolean("PK_ATR", false)) {
            gpsButton.setCompoundDrawablesWithIntrinsicBounds(com.selrovio.chizroid.R.drawable.myloc2a, 0,
                    com.selrovio.chizroid.R.drawable.menu_close, 0);
            autoTrackIconCode = "2a";
            gpsButton.setText(com.selrovio.chizroid.R.string.ma_autotrack_stop);
            View view = autoTrackIcon;
            if (view != null) {
                view.setBackgroundResource(com.selrovio.chizroid.R.drawable.myloc2a);
                return;
            }
        } else {
            gpsButton.setCompoundDrawablesWithIntrinsicBounds(com.selrovio.chizroid.R.drawable.myloc1, 0,
                    com.selrovio.chizroid.R.drawable.menu_close, 0);
            autoTrackIconCode = "1";
            gpsButton.setText(com.selrovio.chizroid.R.string.ma_autotrack_dt);
            View view = autoTrackIcon;
            if (view != null) {
                view.setBackgroundResource(com.selrovio.chizroid.R.drawable.myloc1);
            }
        }
    }

    /**
     * Shows jump-history entry i in the two rows, in one of three forms: hidden, title only when
     * jumpHistLines is null, or up to two description lines. Row 0's tag is a LabelIndex holding
     * the entry's id and background color, and later rows get a copy with jumpHistSubColor. Any
     * exception is logged and stops the update, leaving the rows as far as they got.
     * jumpHistHasMenu ends true only when a shown line opens a menu.
     */
    public final void showJumpHistory(int i) {
        Exception e;
        try {
            jumpHistHasMenu = false;
        } catch (Exception e1) {
            e = e1;
            logDebug(e.toString());
            return;
        }
        TextView[] views = this.jumpHistViews;
        int color;
        LabelIndex tag;
        int index;
        try {
            int i3 = 1;
            String[] titles;
            // A negative index, no titles, or a null title hides both slots and resets the first
            // tag to BookmarkEntry.placeholder. An index past the end of jumpHistTitles throws and is only
            // logged.
            if (i < 0 || (titles = this.jumpHistTitles) == null || titles[i] == null) {
                views[0].setVisibility(8);
                views[0].setTag(BookmarkEntry.placeholder);
                views[1].setVisibility(8);
                return;
            }
            // Example: after jumpToBookmark currentJumpHist is 0, so showing entry 0 uses
            // jumpHistCurrentColor and entry 1 uses jumpHistColor.
            if (currentJumpHist == i) {
                color = jumpHistCurrentColor;
            } else {
                color = jumpHistColor;
            }
            // jumpHistIds is read at the same index, so it must be at least as long as
            // jumpHistTitles.
            tag = new LabelIndex();
            tag.label = (String) jumpHistIds.get(i);
            String title = this.jumpHistTitles[i];
            tag.index = color;
            if (this.jumpHistLines == null) {
                views[0].setText(title);
                // An empty title hides row 0, though its tag is still set below.
                views[0].setVisibility(this.jumpHistTitles[i].length() > 0 ? 0 : 8);
                views[0].setBackgroundColor(color);
                views[0].setTag(tag);
                views[0].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                for (; i3 < views.length; i3++) {
                    views[i3].setVisibility(8);
                }
                return;
            }
            index = 0;
        } catch (Exception e1) {
            e = e1;
            logDebug(e.toString());
            return;
        }
        // Each row index runs once. Lines past the end of jumpHistLines hide their row and skip
        // the coloring (break nextLine); a menu line keeps its menu icon and skips the pin icon
        // (break setColor). Any exception leaves the loop and is logged after it.
        while (true) {
            nextLine: {
                setColor: {
                    try {
                        if (index >= views.length) {
                            return;
                        }
                        String[] lines = this.jumpHistLines;
                        if (index >= lines.length) {
                            views[index].setVisibility(8);
                            break nextLine;
                        }
                        views[index].setText(lines[index]);
                        views[index].setVisibility(0);
                        String line = this.jumpHistLines[index];
                        // A "(" after the tab marks a line that opens a menu
                        if (line.indexOf("(") > line.indexOf("\t")) {
                            // Example: "a\t(b)" has "(" at 2 after the tab at 1, so it is a menu
                            // line. Without a tab indexOf gives -1 and any "(" counts; with
                            // neither, both are -1 and the test fails.
                            views[index].setCompoundDrawablesWithIntrinsicBounds(com.selrovio.chizroid.R.drawable.btnmenu50, 0,
                                    0, 0);
                            jumpHistHasMenu = true;
                            break setColor;
                        }
                        views[index].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } catch (Exception e1) {
                        e = e1;
                        break;
                    }
                    ArrayList list = jumpHistBookmarks;
                    try {
                        // A pin icon is set only when a bookmark exists for this row and setting
                        // 59 is on; the setting is read once and then kept in
                        // DispSettingAct.showJumpHistIcons.
                        if (list.size() > index) {
                            Boolean cached = DispSettingAct.showJumpHistIcons;
                            boolean showIcons;
                            if (cached != null) {
                                showIcons = cached;
                            } else {
                                showIcons = DispSettingAct.getBooleanSetting(this, 59, true);
                                DispSettingAct.showJumpHistIcons = showIcons;
                            }
                            if (showIcons) {
                                BookmarkEntry bookmark = (BookmarkEntry) list.get(index);
                                short icon = bookmark.shortC;
                                // A shortC of -1 falls back to altitudeCode; the value indexes
                                // pinDrawableIds directly, and an index out of range throws and
                                // ends the update.
                                if (icon == -1) {
                                    icon = bookmark.altitudeCode;
                                }
                                int iconRes = CommonGraphics.pinDrawableIds[icon];
                                views[index].setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
                            }
                        }
                    } catch (Exception e1) {
                        e = e1;
                        break;
                    }
                }
                try {
                    int lineColor;
                    // Row 0 keeps the entry's own color; later rows use the sub color and get a
                    // tag of their own, so each row's click carries its row's color.
                    if (index == 0) {
                        lineColor = color;
                    } else {
                        lineColor = jumpHistSubColor;
                    }
                    views[index].setBackgroundColor(lineColor);
                    if (index == 0) {
                        views[0].setTag(tag);
                    } else {
                        LabelIndex lineTag = new LabelIndex();
                        lineTag.label = tag.label;
                        lineTag.index = lineColor;
                        views[index].setTag(lineTag);
                    }
                } catch (Exception e1) {
                    e = e1;
                    break;
                }
            }
            try {
                index++;
            } catch (Exception e1) {
                e = e1;
                break;
            }
        }
        logDebug(e.toString());
    }

    /**
     * Clears the pending jump first, then posts the move to mainHandler, so it runs after the work
     * now on that thread; the view is looked up now, so the move goes to the view live at this
     * call.
     */
    public final void postTrackPosition(double lon, double lat, boolean animate) {
        MapOverlay.pendingJump = null;
        MapViewCallback callback = getMapCallback();
        mainHandler.post(new ViewCallbackRunnable(callback, lon, lat, animate));
    }

    public final void setPinchZoomDesc(String text) {
        // TextUtils.isEmpty treats null like "", so both hide the line.
        if (TextUtils.isEmpty(text)) {
            pinchZoomDescView.setVisibility(8);
            return;
        }
        pinchZoomDescView.setText(text);
        pinchZoomDescView.setVisibility(0);
    }

    public final void updateYrecInfo(int index) {
        // yrecButton3 is hidden only while there are no pointsY, so this call then does nothing.
        if (yrecButton3.getVisibility() == 8) {
            return;
        }
        // A negative index clears the tags and hides button 1; any other index must lie within
        // pointsY.
        if (index >= 0) {
            RecordSummary item = pointsY[index];
            if (item.hasDetail) {
                // Code "2" shows the name and detail text and clears button 2's tag, so that
                // button then has no value to act on.
                if (item.detailCode.equals("2")) {
                    yrecButton1.setVisibility(0);
                    yrecButton1.setText(item.name + " " + item.detailText);
                    yrecButton2.setTag(null);
                    return;
                }
                TextView view = yrecButton1;
                StringBuilder builder = new StringBuilder();
                String type = item.detailCode;
                String typeLabel;
                // Codes "1", "3" and "4" each get their own fixed label; any other code throws
                // IllegalArgumentException, which reaches the caller. Example: code "3", an empty
                // name and detail "x" give the label for "3", then "/(No name) x".
                if (type.equals("1")) {
                    typeLabel = "\u5199\u771f";
                } else if (type.equals("2")) {
                    typeLabel = "";
                } else if (type.equals("3")) {
                    typeLabel = "\u97f3\u58f0";
                } else {
                    if (!type.equals("4")) {
                        throw new IllegalArgumentException("type=".concat(type));
                    }
                    typeLabel = "\u52d5\u753b";
                }
                view.setText(builder.append(typeLabel).append("/").append(item.name.equals("") ? "(No name)" : item.name).append(" ")
                        .append(item.detailText).toString());
                yrecButton1.setVisibility(0);
                // For media records button 2 carries detailValue as its tag.
                yrecButton2.setTag(item.detailValue);
                return;
            }
            // For non-media items, the tags carry the id, the name, and the point as "x y" in
            // microdegrees (longitude, latitude), which the record list marks on its route maps.
            yrecButton1.setText(getString(com.selrovio.chizroid.R.string.ma_yrec_btn1, item.name));
            yrecButton1.setTag(Integer.valueOf(item.id));
            yrecButton1.setVisibility(0);
            yrecButton2.setTag(item.name);
            yrecButton3.setTag(item.lonE6 + " " + item.latE6);
            return;
        }
        yrecButton1.setTag(null);
        yrecButton1.setVisibility(8);
        yrecButton2.setTag(null);
        yrecButton3.setTag(null);
    }

    public final void showTrackPointDesc(int i) {
        // Same as showTrackPointDetail with time 0, which never takes the estimate path.
        showTrackPointDetail(i, 0L);
    }

    /**
     * Shows point i of the current track's descriptions in the four slots and stores i as slot 0's
     * tag. A negative i or MapOverlay.hideTrackDesc hides everything. With a positive time and a
     * background track selected (the chart's selectedIndex at least 1), slot 0 shows an estimated
     * time from the difference to that track's matching point; otherwise the point's own clock or
     * elapsed time. Index errors are swallowed inside the try.
     */
    public final void showTrackPointDetail(int i, long time) {
        TextView[] views = trackDescViews;
        views[0].setTag(Integer.valueOf(i));
        if (i >= 0 && !MapOverlay.hideTrackDesc) {
            trackSkipUpdateView.setVisibility(8);
            TrackPointInfo[] points = trackPointDesc;
            if (points != null) {
                TrackChart track = layerStack;
                // selectedIndex 0 is the current track and 1 background slot 0, so bkIndex is -1
                // for the current track, which turns the estimate off.
                int bkIndex = track.selectedIndex - 1;
                String prefix = "";
                done: {
                    try {
                        if (time > 0L && bkIndex >= 0) {
                            // Time difference to the same point of the selected background track
                            long diff = ((long[]) trackBkPointTime.get(bkIndex))[i] - time;
                            if (diff < 0L) {
                                diff = -diff;
                            }
                            // Example: a background time of 1,000,030,000 ms against 1,000,000,000
                            // ms gives diff 30,000 and seconds 30, so slot 0 shows the estimate
                            // prefix, the last point's time plus 30 s, and the formatted 30 s in
                            // brackets. Under 1000 ms seconds is 0 and neither prefix nor suffix
                            // is added.
                            long total = trackPointTime[baseLats.length - 1] + diff;
                            int seconds = (int) (diff / 1000L);
                            String suffix;
                            if (seconds != 0) {
                                prefix = getString(com.selrovio.chizroid.R.string.ma_trackdesc_est);
                                suffix = "\n(" + TrackPointInfo.formatDuration(seconds, true) + ")";
                            } else {
                                suffix = "";
                            }
                            views[0].setText(prefix + TrackPointInfo.formatDateTime(total) + suffix);
                            views[2].setVisibility(8);
                        } else {
                            if (track.relativeTime) {
                                TextView view = views[0];
                                TrackPointInfo point = points[i];
                                int baseSeconds = track.elapseBase;
                                // timeScale is a percentage with 0 treated as 100; elapsedSec 600,
                                // base 0 and timeScale 50 give 300 seconds.
                                float scale = (GpxManageAct.timeScale == 0 ? 100 : GpxManageAct.timeScale) / 100F;
                                // "L" marks a duration that is computed lazily
                                if ("L".equals(point.timeMark)) {
                                    // The formatted text replaces "L" in the point itself, so each
                                    // point is formatted once; refreshSettings puts "L" back when
                                    // the chart's text scale changes.
                                    point.timeMark = TrackPointInfo.formatDuration((int) ((point.elapsedSec - baseSeconds) * scale), true);
                                }
                                view.setText(point.timeMark);
                            } else {
                                views[0].setText(points[i].resolveTime());
                            }
                            views[2].setText(trackPointDesc[i].distanceText);
                            views[2].setVisibility(0);
                        }
                        views[1].setText(trackPointDesc[i].indexLabel);
                        views[0].setVisibility(0);
                        views[1].setVisibility(0);
                        // Slot 1's text color tells the current track (selectedIndex 0) from a
                        // background track.
                        int selected = layerStack.selectedIndex;
                        views[1].setTextColor(selected == 0 ? -65536 : -16776961);
                        if (trackPointAlt == null) {
                            views[3].setVisibility(8);
                        } else {
                            views[3].setText(trackPointAlt[i] + "m");
                            views[3].setVisibility(0);
                        }
                        // Skip mode on the current track shows the skip-update line in place of
                        // the title; otherwise the title shows only when MapOverlay.showTrackTitle
                        // is set, with a fallback text when the note is empty.
                        if (MapOverlay.trackSkipMode && selected == 0) {
                            trackSkipUpdateView.setVisibility(0);
                            trackTitleView.setVisibility(8);
                        } else if (MapOverlay.showTrackTitle) {
                            trackTitleView.setVisibility(0);
                            String title = layerStack.data.note;
                            if (TrackChart.isNotEmpty(title)) {
                                trackTitleView.setText(title);
                            } else {
                                trackTitleView.setText(com.selrovio.chizroid.R.string.ma_trackdesc_na);
                            }
                        } else {
                            trackTitleView.setVisibility(8);
                        }
                        // 1 while a measure tool is active and full detail is off; it forces the
                        // compact form below.
                        int measuring = !MapOverlay.fullDetail && geoMeasure != null ? 1 : 0;
                        Integer cached = DispSettingAct.trackDescMode;
                        int descMode;
                        if (cached != null) {
                            descMode = cached;
                        } else {
                            // Setting 50 (default 1) is read once and then kept in
                            // DispSettingAct.trackDescMode.
                            descMode = DispSettingAct.getIntSetting(this, 50, 1);
                            DispSettingAct.trackDescMode = descMode;
                        }
                        // The compact form runs in two cases. The first is when fullDetail is off,
                        // descMode is 2 (or 1 while fullScreen), and no activeTrackPoint is running. The
                        // second is whenever a measure tool is active without fullDetail. If
                        // neither holds, control breaks to done with the full form. While the
                        // activeTrackPoint runs under a compact descMode, only the measuring check can still
                        // select compact.
                        compact: {
                            if (!MapOverlay.fullDetail && (descMode == 2 || descMode == 1 && fullScreen)) {
                                TrackPlayer activeTrackPoint = this.activeTrackPoint;
                                if (activeTrackPoint == null || activeTrackPoint.stopped) {
                                    break compact;
                                }
                            }
                            if (measuring == 0) {
                                break done;
                            }
                        }
                        // Compact form: drop details and shorten the texts
                        views[2].setVisibility(8);
                        views[3].setVisibility(8);
                        String timeText = views[0].getText().toString();
                        // Only text holding both "/" and " " is cut to what follows the first
                        // space, with the estimate prefix put back in front.
                        if (timeText.contains("/") && timeText.contains(" ")) {
                            String shortTime = prefix + timeText.substring(timeText.indexOf(" ") + 1);
                            views[0].setText(shortTime);
                        }
                        String titleText = trackTitleView.getText().toString();
                        // Example: a title "Morning walk" becomes "Morn...".
                        if (titleText.length() > 4) {
                            String shortTitle = titleText.substring(0, 4) + "...";
                            trackTitleView.setText(shortTitle);
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // The error is printed only in debug mode; the slots keep whatever the
                        // failed call had already set.
                        if (debugMode) {
                            e.printStackTrace();
                            logDebug("**AIndexEx:pointOrder=" + i + ",trackPointDesc=" + trackPointDesc.length + ",trackPointTime="
                                    + trackPointTime.length + ",trackBkPointTime=" + trackBkPointTime.size());
                        }
                    }
                }
                // Runs after any shown point, even one whose update failed part way.
                updateTrackButtons();
            }
        } else {
            // This branch also runs for hideTrackDesc with a valid index; the step buttons hide
            // here directly rather than through updateTrackButtons.
            views[0].setVisibility(8);
            views[1].setVisibility(8);
            views[2].setVisibility(8);
            views[3].setVisibility(8);
            trackTitleView.setVisibility(8);
            if (MapOverlay.trackSkipMode) {
                trackSkipUpdateView.setVisibility(0);
            } else {
                trackSkipUpdateView.setVisibility(8);
            }
            View view = actionButtonA;
            if (view != null) {
                view.setVisibility(8);
                actionButtonB.setVisibility(8);
            }
        }
    }
    // ---- from MainAct.2.java
    /** Shows the two track buttons only while a track is displayed and the display setting allows it. */
    public final void updateTrackButtons() {
        if (actionButtonA != null) {
            int visibility;
            if (layerStack != null) {
                // Setting 14 is read once and cached in DispSettingAct.showTrackButtons; later
                // calls use the cached value until that field is cleared.
                Boolean cached = DispSettingAct.showTrackButtons;
                boolean show;
                if (cached != null) {
                    show = cached;
                } else {
                    show = DispSettingAct.getBooleanSetting(this, 14, true);
                    DispSettingAct.showTrackButtons = show;
                }
                if (show) {
                    visibility = 0;
                } else {
                    visibility = 8;
                }
            } else {
                visibility = 8;
            }
            // Both step buttons always share one visibility.
            actionButtonB.setVisibility(visibility);
            actionButtonA.setVisibility(visibility);
        }
    }

    /**
     * Sets up the CyberJapan map mode: inflates the main layout, sets the initial
     * center and zoom, configures the +/- zoom controls and progress UI,
     * and clears the other map views.
     */
    public final void setupCyberJpView(double x, double y, int defaultZoom) {
        // setContentView replaces the whole layout; every view field of the old layout is stale
        // until initViews below rebinds the panel.
        setContentView(R.layout.main);
        // Drag handler flags are true here; setupGoogleView passes false for both.
        ViewUtil.attachDragHandler(findViewById(R.id.rlMainStack), true, true, new MainActCallback(this, 5));
        cyberJpMapView = (CyberJpMapView) findViewById(R.id.surface);
        AppUtil.rebuildMenuStack(this);

        // Degrees to microdegrees: x is the longitude (callers pass wp.lon first), so 139.767125
        // becomes 139,767,125.
        cyberJpMapView.setCenter(x * 1E06, y * 1E06);
        int tmpZoom;
        // With zoom steps present, the step just more detailed than defaultZoom + 1 is taken, that is
        // defaultZoom itself when it is a step. Without them, defaultZoom must be a valid index.
        if (cyberJpMapView.zoomSteps != null) {
            tmpZoom = CyberJpMapView.nextZoomIndex(cyberJpMapView.zoomSteps, defaultZoom + 1);
        } else {
            tmpZoom = defaultZoom;
        }
        cyberJpMapView.zoomIndex = tmpZoom;
        // zoomLevel is looked up from the index chosen above, so zoomIndex must be set first.
        cyberJpMapView.zoomLevel = CyberJpMapView.zoomLevels[cyberJpMapView.zoomIndex];
        if (cyberJpMapView.tileLoader != null) {
            // on some devices zoom 17 is requested as 16
            boolean limitedDevice = SettingsStore.isNu4500(cyberJpMapView.mainAct);
            if (cyberJpMapView.zoomLevel == 17 && limitedDevice) {
                cyberJpMapView.tileLoader.currentZoom = 16;
            } else {
                cyberJpMapView.tileLoader.currentZoom = cyberJpMapView.zoomLevel;
            }
        }
        StringBuilder builder = new StringBuilder("setInitCenter:");
        builder.append(cyberJpMapView.centerX);
        builder.append(",");
        StringUtil.appendParts(builder, cyberJpMapView.centerY, ":", tmpZoom, ":");
        CyberJpMapView.log(builder.append(cyberJpMapView.zoomLevel).toString());
        // The over-zoom image level is static, so it holds for every CyberJpMapView; it is the
        // table entry found for zoomOffset plus the current level.
        if (cyberJpMapView.zoomOffset != null) {
            int[] znstr = CyberJpMapView.zoomLevels;
            int imgZoom = znstr[GeoUtil.findRotatedIndex(znstr, cyberJpMapView.zoomOffset.intValue() + cyberJpMapView.zoomLevel)];
            CyberJpMapView.overZoomImageLevel = imgZoom;
        }

        // The indicator shows the over-zoom level once zoomLevel reaches overZoomThreshold, and
        // the normal level below it.
        if (cyberJpMapView.zoomIndicator != null) {
            cyberJpMapView.zoomIndicator.setZoomParams(false, cyberJpMapView.zoomLevel >= cyberJpMapView.overZoomThreshold
                ? CyberJpMapView.overZoomImageLevel : CyberJpMapView.normalImageLevel, 0, 0, 0);
        }

        // Applied after the tile loader's zoom and the static image levels are set.
        cyberJpMapView.applyZoomLevel(cyberJpMapView.zoomLevel);

        CyberJpMapView.adjustForDevice(cyberJpMapView.mainAct);
        zoomControls = (ZoomControls) findViewById(R.id.zoomControl);
        updateZoomControls();
        // Listener codes 13 and 14 are this mode's zoom in and zoom out.
        zoomControls.setZoomInListener(new ActionClickListener3(this, 13));
        zoomControls.setZoomOutListener(new ActionClickListener3(this, 14));
        AppUtil.layoutZoomControls(this.mapType, densityScale, zoomControls,
            findViewById(R.id.mainStackBottom),
            (TextView) findViewById(R.id.txtCymap_copyright));

        // progress display
        progressBar = (ProgressBar) findViewById(R.id.progress);
        infoText = (TextView) findViewById(R.id.progressMessage);

        // Binds the panel of the new layout and lays it out, after progressBar and infoText are
        // set.
        initViews();

        // --- set up the cache date display ---
        cachedDateView = (TextView) findViewById(R.id.cachedDate);

        menuIconButton = (ImageButton) findViewById(R.id.recacheBtn);
        menuIconButton.setOnClickListener(new ActionClickListener3(this, 15));
        // Needs cachedDateView and menuIconButton from the layout just inflated.
        updateCachedDate();

        // clear the other views
        googleMapView = null;
        // Nulling the other view fields keeps stale views of earlier layouts from being reached
        // through them.
        yahooMapView = null;
        externalMapView = null;
        tileMapView = null;
    }

    /** Sets up the external map mode view. */
    public final void setupExternalView(double x, double y, int defaultZoom, String externalUrl) {
        // Same steps as the other setup methods, with layout main_ext and drag code 7.
        setContentView(R.layout.main_ext);
        ViewUtil.attachDragHandler(findViewById(R.id.rlMainStack), true, true, new MainActCallback(this, 7));

        // Kept for persistState, which saves it as "MU".
        this.externalUrl = externalUrl;
        externalMapView = (ExternalMapView) findViewById(R.id.emap);
        AppUtil.rebuildMenuStack(this);

        ExternalMapView vm = externalMapView;
        // Centre, map key and its map info as the view sets them; a defaultZoom outside
        // zoomLevels leaves the view's scale unchanged.
        vm.setMapPosition(x, y, defaultZoom, externalUrl);

        CyberJpMapView.adjustForDevice(this);
        zoomControls = (ZoomControls) findViewById(R.id.zoomControl);
        updateZoomControls();
        zoomControls
            .setZoomInListener(new ActionClickListener3(this, 18));
        zoomControls.setZoomOutListener(new ActionClickListener3(this, 19));
        AppUtil.layoutZoomControls(this.mapType, densityScale, zoomControls,
            findViewById(R.id.mainStackBottom),
            (TextView) findViewById(R.id.txtCymap_copyright));

        initViews();

        // clear the other views
        cachedDateView = null;
        // This layout has no progress or cache-date views, so those fields are nulled and the
        // methods using them test for null.
        menuIconButton = null;
        progressBar = null;
        infoText = null;

        cyberJpMapView = null;
        googleMapView = null;
        yahooMapView = null;
        tileMapView = null;
    }

    /**
     * Sets up the Google Maps mode view.
     *
     * <p>Reuses the already-inflated layout when it exists, otherwise inflates it,
     * then hooks up the drag listener and zoom buttons and clears the other map views.
     */
    public final void setupGoogleView(double x, double y, int defaultZoom) {
        logDebug("setupGoogleMapView: x=" + x + ",y=" + y + ",zoom=" + defaultZoom);

        new MainActAction(this, 15);
        boolean needSetContentView = false;
        // The Google layout is inflated once and kept in contentView; later calls reuse it, so its
        // MapView keeps its state and gets onCreate only after the first inflate.
        if (contentView == null) {
            contentView = getLayoutInflater().inflate(R.layout.main_gmapv2, null);
            needSetContentView = true;
        }
        // Both drag handler flags are false in this mode, unlike the other map modes.
        setContentView(contentView);

        // --- watch screen drags ---
        ViewUtil.attachDragHandler(findViewById(R.id.rlMainStack), false, false, new MainActCallback(this, 6));

        MapView mapView = (MapView) findViewById(R.id.gmapview);
        if (needSetContentView) {
            mapView.onCreate(new Bundle());
        }

        if (debugMode) {
            Log.d("**chiz MapV2Util", "getMapAsync");
        }
        googleMapView = (GoogleMapV2View) findViewById(R.id.gmapv2);
        // The map is requested asynchronously with googleMapView as the callback; setInitCenter
        // takes latitude first, so y is passed before x.
        mapView.getMapAsync(googleMapView);
        googleMapView.setInitCenter(y, x, defaultZoom);

        AppUtil.rebuildMenuStack(this);

        // --- set up the zoom buttons ---
        zoomControls = (ZoomControls) findViewById(R.id.zoomControl);
        // updateZoomControls is not called here directly; initViews reaches it through
        // updateLayout, which for types 2 and 3 posts the update to the view's handler.
        zoomControls.setZoomInListener(new ActionClickListener3(this, 16));
        zoomControls.setZoomOutListener(new ActionClickListener3(this, 17));

        initViews();

        // clear the other views
        cachedDateView = null;
        // Google mode shows no progress or cache date, so these fields are nulled together.
        menuIconButton = null;

        progressBar = null;
        infoText = null;

        cyberJpMapView = null;
        yahooMapView = null;
        externalMapView = null;
        tileMapView = null;
    }

    /** Sets up the Tile map mode view. */
    public final void setupTileView(double x, double y, int defaultZoom, int mapMode) {
        setContentView(R.layout.main_tile);
        ViewUtil.attachDragHandler(findViewById(R.id.rlMainStack), true, true, new MainActCallback(this, 9));

        tileMapView = (TileMapView) findViewById(R.id.surface);
        // The tile mode (8, 9 or 10) is set before the menu is rebuilt and the centre is set.
        tileMapView.setMapMode(mapMode);

        AppUtil.rebuildMenuStack(this);

        tileMapView.setInitCenter(x, y, defaultZoom);

        zoomControls = (ZoomControls) findViewById(R.id.zoomControl);
        updateZoomControls();
        zoomControls.setZoomInListener(new ActionClickListener3(this, 23));
        zoomControls.setZoomOutListener(new ActionClickListener3(this, 24));
        // Uses mapMode rather than this.mapType, so the zoom layout matches the mode being set up.
        AppUtil.layoutZoomControls(mapMode, densityScale, zoomControls,
            findViewById(R.id.mainStackBottom),
            (TextView) findViewById(R.id.txtCymap_copyright));

        // progress display
        progressBar = (ProgressBar) findViewById(R.id.progress);
        infoText = (TextView) findViewById(R.id.progressMessage);

        initViews();

        // The cache-date views are found after initViews; updateCachedDate below needs them.
        cachedDateView = (TextView) findViewById(R.id.cachedDate);
        menuIconButton = (ImageButton) findViewById(R.id.recacheBtn);
        menuIconButton.setOnClickListener(new ActionClickListener3(this, 25));
        updateCachedDate();

        // clear the other views
        cyberJpMapView = null;
        googleMapView = null;
        yahooMapView = null;
        externalMapView = null;
    }

    /** Sets up the Yahoo map mode view. */
    public final void setupYahooView(double x, double y, int defaultZoom) {

        // The toast shows once per process.
        if (!yahooAlertShown) {
            yahooAlertShown = true;
            Toast.makeText(this, R.string.ma_t_yahooalert, Toast.LENGTH_SHORT).show();
        }
        setContentView(R.layout.main_y);
        ViewUtil.attachDragHandler(findViewById(R.id.rlMainStack), true, true, new MainActCallback(this, 8));
        yahooMapView = (YahooMapView) findViewById(R.id.ymap);
        AppUtil.rebuildMenuStack(this);

        YahooMapView vm = yahooMapView;
        // Centre and level as the view sets them; the same step as the CyberJapan mode when the
        // view has level steps.
        vm.setCenterAndZoom(x, y, defaultZoom);

        CyberJpMapView.adjustForDevice(this);
        zoomControls = (ZoomControls) findViewById(R.id.zoomControl);
        updateZoomControls();
        zoomControls
            .setZoomInListener(new ActionClickListener3(this, 20));
        zoomControls.setZoomOutListener(new ActionClickListener3(this, 21));

        TextView tv = (TextView) findViewById(R.id.txtCymap_copyright);
        String yahooDesc = getText(R.string.bllc_desc_y1).toString().split("\n")[1];
        tv.setText(yahooDesc);

        AppUtil.layoutZoomControls(this.mapType, densityScale, zoomControls,
            findViewById(R.id.mainStackBottom), tv);

        // progress display
        progressBar = (ProgressBar) findViewById(R.id.progress);
        infoText = (TextView) findViewById(R.id.progressMessage);

        initViews();

        // --- set up the cache date display ---
        cachedDateView = (TextView) findViewById(R.id.cachedDate);

        menuIconButton = (ImageButton) findViewById(R.id.recacheBtn);
        // Listener code 22 is this mode's re-cache action.
        menuIconButton.setOnClickListener(new ActionClickListener3(this, 22));
        updateCachedDate();

        // clear the other views
        cyberJpMapView = null;
        googleMapView = null;
        externalMapView = null;
        tileMapView = null;
    }

    /** Moves the selection to another point of the displayed track and centers the map on it. */
    public final void showTrackPoint(int dir) {
        // A activeTrackPoint that is not running is marked stopped and released before a new one is made.
        if (activeTrackPoint != null && !activeTrackPoint.running) {
            activeTrackPoint.stopped = true;
            activeTrackPoint = null;
        }
        // Nothing happens without a chart or with a negative data set index.
        if (layerStack != null && layerStack.dataSetIndex >= 0) {
            int trackIndex = layerStack.dataSetIndex;

            int[] coordLats;
            int[] coordLons;
            if (trackIndex == 0) {
                coordLats = baseLats;
                coordLons = baseLons;
            } else {
                // further tracks start at index 1 of the parallel lists (base at 0)
                coordLats = (int[]) cachedPageLists.get(trackIndex - 1);
                coordLons = (int[]) cachedIndexLists.get(trackIndex - 1);
            }

            activeTrackPoint = new TrackPlayer(this, coordLats, coordLons, null,
                trackIndex);
            // The step is relative to the chart's selectedIndex and clamped to the track:
            // selectedIndex 5 with dir -10 gives 0, and a step past the end gives the last point.
            int idx = layerStack.selectedIndex + dir;
            if (idx < 0) {
                idx = 0;
            }
            if (idx >= coordLats.length) {
                idx = coordLats.length - 1;
            }
            activeTrackPoint.setIndex(idx, false);
            // Marked running so the next call does not flag this player stopped before replacing
            // it.
            activeTrackPoint.running = true;
            // Microdegrees back to degrees, e.g. 35,500,000 / 1E06 = 35.5; longitude first.
            postTrackPosition(coordLons[idx] / 1E06F, coordLats[idx] / 1E06F, true);
        }
    }

    /** Shows the map-selection dialog. */
    public final void showMapSelectDialog(int tabIndex) {
        // Builds the map-select dialog. Tabs are added in the order tab1, tab2, tab4, tab3, so
        // tabIndex 2 opens tab4's content, which onActivityResult uses after an external import.
        View texentryLayout = getLayoutInflater().inflate(R.layout.map_select, null);

        int defaultColor = Color.parseColor("#a0a0a0");
        int activeColor = Color.WHITE;

        // Snapshot of the type when the dialog opens; text colors and the preselected radio come
        // from it.
        lastDisplayState = mapType;

        TabHost tabHost = (TabHost) texentryLayout.findViewById(R.id.tabhost);
        tabHost.setup();
        SettingApplier layoutCompat = SettingAct.newCompatHelper();
        TabHost.TabSpec tab1Spec = tabHost.newTabSpec("tab1").setContent(R.id.mapmode_tab1);
        TabHost.TabSpec tab2Spec = tabHost.newTabSpec("tab2").setContent(R.id.mapmode_tab2);
        TabHost.TabSpec tab3Spec = tabHost.newTabSpec("tab3").setContent(R.id.mapmode_tab3);
        TabHost.TabSpec tab4Spec = tabHost.newTabSpec("tab4").setContent(R.id.mapmode_tab4);
        tabHost.addTab(layoutCompat.setTabIndicator(tab1Spec, this, getString(R.string.msxml_tab1)));
        tabHost.addTab(layoutCompat.setTabIndicator(tab2Spec, this, getString(R.string.mx_batchloadbtn)));
        tabHost.addTab(layoutCompat.setTabIndicator(tab4Spec, this, getString(R.string.msxml_tab4)));
        tabHost.addTab(layoutCompat.setTabIndicator(tab3Spec, this, getString(R.string.menu_etc)));

        CheckBox rotationBox = (CheckBox) texentryLayout.findViewById(R.id.mapmode_rot);
        rotationBox.setChecked(compassInitialized);

        CheckBox checkFinishedMap = (CheckBox) texentryLayout.findViewById(R.id.mapmode_show_finishedmap);
        int[] zoomTable = SettingsStore.atIntervals;
        boolean finishedMapChecked = getSharedPreferences("STRT", 0).getBoolean("SFM", false);
        checkFinishedMap.setChecked(finishedMapChecked);

        // --- Traffic setting ---
        CheckBox gtraffic = (CheckBox) texentryLayout.findViewById(R.id.gmap_traffic);
        SharedPreferences plref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean gtrafficon = plref.getBoolean("PGUTRAF2", false);
        gtraffic.setChecked(gtrafficon);
        // Traffic applies to types 2 and 3 only; for other types its text is grayed, though the
        // box can still be ticked.
        boolean trafficSupported = (lastDisplayState == 2 || lastDisplayState == 3);
        gtraffic.setTextColor(trafficSupported ? activeColor : defaultColor);

        int mapModeID = R.id.mapmode_cyberjp;
        int currentMapType = lastDisplayState;
        // Type 0 and any unlisted type keep the first radio preselected.
        if (currentMapType == 2) mapModeID = R.id.mapmode_gnormal;
        else if (currentMapType == 3) mapModeID = R.id.mapmode_gsatelite;
        else if (currentMapType == 4) mapModeID = R.id.mapmode_ynormal;
        else if (currentMapType == 7) mapModeID = R.id.mapmode_external;
        else if (currentMapType == 8) mapModeID = R.id.mapmode_wmt;
        else if (currentMapType == 9) mapModeID = R.id.mapmode_gsivector;
        else if (currentMapType == 10) mapModeID = R.id.mapmode_osm;
        final RadioGroup mapmodeRG = (RadioGroup) texentryLayout.findViewById(R.id.mapmode_group);

        mapmodeRG.check(mapModeID);

        RadioButton cyberJpBtn = ((RadioButton) texentryLayout.findViewById(R.id.mapmode_cyberjp));
        cyberJpBtn.setText(getString(R.string.msxml_2a));

        // --- relief note ---
        final TextView reliefExpl2 = (TextView) texentryLayout.findViewById(R.id.txtRelief_seek);
        reliefExpl2.setTextColor(lastDisplayState == 0 ? activeColor : defaultColor);

        // The listener recolors the traffic and relief texts as the radio choice changes.
        mapmodeRG.setOnCheckedChangeListener(new MapModeColorListener(gtraffic, defaultColor, reliefExpl2));

        if (AppUtil.getVersionName(this).endsWith("-g-off")) {
            // builds without Google Maps disable the Google map modes
            texentryLayout.findViewById(R.id.mapmode_gnormal).setEnabled(false);
            texentryLayout.findViewById(R.id.mapmode_gsatelite).setEnabled(false);
            gtraffic.setEnabled(false);
        }

        // --- set up the relief slider ---
        ReliefSeekHelper.setup(this, texentryLayout, R.string.mapmode_relief_seek, R.string.mapmode_relief_seek2, false);

        // --- set up the Fix Zoom Level button (only for the supported map types) ---
        final Button fzzbtn = (Button) texentryLayout.findViewById(R.id.mapmode_fixzoomlevel);
        // Fix-zoom works for types 0, 4, 8, 9 and 10; its listener code is 0 for type 0, 1 for
        // type 4 and 2 for the tile types.
        if (mapType == 0 || mapType == 4 || mapType == 8 || mapType == 9 || mapType == 10) {
            fzzbtn.setEnabled(true);
            fzzbtn.setText(MapOverlay.rotationFromGps ? R.string.msx_fixzoom2 : R.string.msx_fixzoom1);

            if (mapType == 0) {
                fzzbtn.setOnClickListener(new ButtonActionListener(0, fzzbtn, this));
            } else if (mapType == 4) {
                fzzbtn.setOnClickListener(new ButtonActionListener(1, fzzbtn, this));
            } else {
                fzzbtn.setOnClickListener(new ButtonActionListener(2, fzzbtn, this));
            }
        } else {
            fzzbtn.setEnabled(false);
        }

        // Finally launch the dialog
        AlertDialog thisDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_map)
            .setTitle(getString(R.string.menu_map_manage)).setView(texentryLayout)
            .setPositiveButton(R.string.dialog_ok,
                new SettingsApplyListener(this, mapmodeRG, gtraffic,
                    gtrafficon, rotationBox, checkFinishedMap))
            .setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(10))
            .show();

        TextView wmtLink = (TextView) texentryLayout.findViewById(R.id.mapmode_wmt_link);
        // The link carries the dialog, so its action (code 4) can act on it.
        ViewUtil.setLinkText(wmtLink, getString(R.string.tmlx_btnEditLayer), new DialogActionRunnable(this, thisDialog, 4));

        tabHost.setOnTabChangedListener(new MapTabChangeListener(this, thisDialog, texentryLayout));

        // Set after the tab listener is attached, so the listener sees the initial tab.
        tabHost.setCurrentTab(tabIndex);

        // listen for external imports while the dialog is shown
        importReceiver = new ExternalImportReceiver(this, texentryLayout, thisDialog);
        // A new receiver is made each time the dialog opens and replaces the field's earlier
        // value.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selrovio.chizroid.EXIMPORT_R");
        ExternalImportReceiver importReceiverA = importReceiver;
        // On API 34 and later the platform requires the registerReceiver form that takes export
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(importReceiverA, filter, 4);
        } else {
            registerReceiver(importReceiverA, filter);
        }
        logDebug("reg:importReceiver");

        // Dismiss code 1 and cancel code 8 are attached after the receiver is registered.
        thisDialog.setOnDismissListener(new MainDismissListener(this, 1));
        thisDialog.setOnCancelListener(new CancelHandler(8, this));
    }

    // ---- from MainAct.3.java
    public final void showSearchDialog(String preset) {
        // Builds the place search dialog with preset as its starting text; the Japan-only box
        // starts from LocationSearcher.isJapanese.
        View v           = this.getLayoutInflater().inflate(R.layout.locationsearch_input, null);
        EditText edit    = (EditText) v.findViewById(R.id.edtSrchInput);
        edit.setText(preset);
        CheckBox chk     = (CheckBox) v.findViewById(R.id.chkSrchJapanOnly);
        chk.setChecked(LocationSearcher.isJapanese);

        AlertDialog.Builder bld = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_menu_search)
            .setTitle(R.string.prompt_chimeikensaku)
            .setView(v)
            .setPositiveButton(
                R.string.dialog_ok,
                new MultiActionClickListener2(this, edit, chk, 11))
            .setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(9));
        // The speak button appears only while drawerOpenState is true.
        boolean hasStt = drawerOpenState;
        if (hasStt) {
            bld.setNeutralButton(
                R.string.dialog_speak, new DialogClickListener7(this, 9));
        }

        AlertDialog dlg = bld.show();

        // A saved token means signed in: the dialog then adds a further hint line and hides the
        // sign-in link.
        boolean loggedIn = TorvetroInitAct.getSavedToken(this) != null;

        int[] values = SettingsStore.atIntervals;
        StringBuilder sb = new StringBuilder();
        // PKAGH (default true) selects which of two hint texts leads.
        sb.append(getString(
            PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PKAGH", true)
                ? R.string.ma_chimeikensaku_ds2
                : R.string.ma_chimeikensaku_ds));
        if (loggedIn) {
            sb.append("\n").append(getString(R.string.ma_chimeikensaku_ds1a));
        }
        TextView tv = (TextView) v.findViewById(R.id.txtSrchInput1);
        tv.setText(sb.toString());
        TextView tvLink = (TextView) v.findViewById(R.id.txtSrchInputLink);
        if (loggedIn) {
            tvLink.setVisibility(View.GONE);
        } else {
            ViewUtil.setLink(
                tvLink,
                getString(R.string.ma_chimeikensaku_ds1b),
                new DialogActionRunnable(this, dlg, 3));
            tvLink.setVisibility(View.VISIBLE);
        }

        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard's search key goes to InputActionListener with the same field and checkbox
        // as the OK button.
        edit.setOnEditorActionListener(
            new InputActionListener(this, dlg, edit, chk, 3));
    }

    /**
     * Switches the map to type mapMode, rebuilding the layout through a setup method when the type
     * changes or forceChange is set, then hands the live view to switchRenderer. keepCompass null
     * keeps the current rotation mode. Type 7, and type 8 without a chosen tile map, open dialogs
     * and return before any switch. Builds ending in "-g-off" turn 2 and 3 into 4.
     */
    public final void changeMapMode(int mapMode, Boolean keepCompass, boolean forceChange) {
        /* Fall back to the current compass mode when none is given */
        boolean useCompass = (keepCompass == null) ? compassInitialized : keepCompass.booleanValue();

        /* Google Maps modes (2 and 3) are not available in "-g-off" builds */
        String ver = AppUtil.getVersionName(this);
        if (ver.endsWith("-g-off") && (mapMode == 2 || mapMode == 3)) {
            Toast.makeText(this, R.string.ma_t_gmapna, 1).show();
            mapMode = 4;
        }

        // The scale bar must measure again for whichever view ends up live.
        mapScale.initialized = false;

        /* Decide whether the map type actually changes */
        int typeChange = 0;
        if (!forceChange) {
            int cur = this.mapType;
            // 2 and 3 share one Google view, so moving between them is no change: cur 3 to 2 gives
            // 0, cur 0 to 4 gives 1, cur 4 to 4 gives 0.
            typeChange = (!(cur == 3 && mapMode == 2)
                       && !(cur == 2 && mapMode == 3)
                       && mapMode != cur) ? 1 : 0;
        } else {
            typeChange = 1;
        }

        /* Check whether the CyberJP relief setting has changed */
        if (typeChange == 0 && mapMode == 0 && cyberJpMapView != null) {
            // Without a type change, type 0 still rebuilds when the relief type differs from the
            // view's or either relief level is 0.
            boolean cuhs = SettingsStore.isCuhs(this);
            if (cyberJpMapView.useCuhs != cuhs
                || cyberJpMapView.reliefLevel == 0
                || SettingsStore.getReliefF(this) == 0) {
                logDebug("ReliefType changed");
                typeChange = 1;
            }
        }

        /* Read position needed by most branches; null when the view is not ready */
        Waypoint wp = null;
        // The position is read for every rebuild and for every non-Google mode. If getCurrentPoint
        // throws IllegalStateException, wp stays null and each branch that needs it returns early.
        // That skips updateLayout and the offline toast, and mapType keeps its old value.
        if (typeChange != 0 || (mapMode != 2 && mapMode != 3)) {
            try {
                wp = getCurrentPoint();
            } catch (IllegalStateException e) {
                /* View not ready yet — wp stays null */
            }
        }

        if (mapMode == 0) {
            /* CyberJpMapView */
            if (typeChange != 0) {
                if (wp == null) return;
                // getMapScale reads the old view, so it runs before mapType changes to 0.
                int scale = getMapScale();
                this.mapType = 0;
                setupCyberJpView(wp.lon, wp.lat, scale);
            } else {
                this.mapType = 0;
            }
            switchRenderer(useCompass, cyberJpMapView);

        } else if (mapMode == 2 || mapMode == 3) {
            /* GoogleMapV2View */
            int zoomIdx;
            if (typeChange != 0) {
                if (wp == null) return;
                // Coming from type 4, the Google index is found for the type-4 level minus 1;
                // otherwise the shared scale index maps through zoomMaxLevels.
                if (mapType == 4) {
                    /* Coming from Yahoo */
                    int yahooLevel = YahooMapView.zoomLevels[yahooMapView.getSelectedIds()[1]];
                    zoomIdx = GeoUtil.findRotatedIndex(GoogleMapV2View.zoomLevels, yahooLevel - 1);
                } else {
                    zoomIdx = GeoUtil.indexOfInt(
                        GoogleMapV2View.zoomLevels,
                        GoogleMapV2View.zoomMaxLevels[getMapScale()]);
                }
                // resetOverlays clears the old view while mapType still names it.
                resetOverlays();
                mapType = mapMode;
                setupGoogleView(wp.lon, wp.lat, zoomIdx);
            } else {
                // Between 2 and 3 the Google view stays; only mapType and the menu change.
                int curType = mapType;
                if (curType != mapMode) {
                    googleMapView.activity.getClass();
                    int hitMargin = MapOverlay.hitMargin;
                    mapType = mapMode;
                    AppUtil.rebuildMenuStack(this);
                }
                GoogleMapV2View gmv = googleMapView;
                int[] values = SettingsStore.atIntervals;
                PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("PGUTRAF2", false);
                gmv.activity.getClass();
            }
            switchRenderer(useCompass, googleMapView);

        } else if (mapMode == 4) {
            /* YahooMapView */
            int zoomIdx;
            if (typeChange != 0) {
                if (wp == null) return;
                if (mapType == 2 || mapType == 3) {
                    /* Coming from Google: clamp the level into Yahoo's range */
                    int gLevel = GoogleMapV2View.zoomLevels[getZoomIndex()] + 1;
                    // Coming from Google, the level plus 1 is clamped between the type-4 table
                    // entries at 9 and 0 before its index is found.
                    int minY   = YahooMapView.zoomLevels[9];
                    int maxY   = YahooMapView.zoomLevels[0];
                    if      (gLevel < minY) gLevel = minY;
                    else if (gLevel > maxY) gLevel = maxY;
                    zoomIdx = GeoUtil.findRotatedIndex(YahooMapView.zoomLevels, gLevel);
                } else {
                    int scale = getMapScale();
                    zoomIdx = GeoUtil.indexOfInt(
                        YahooMapView.zoomLevels,
                        YahooMapView.EXTENDED_ZOOM_LEVELS[scale]);
                }
                mapType = 4;
                setupYahooView(wp.lon, wp.lat, zoomIdx);
            } else {
                mapType = 4;
            }
            switchRenderer(useCompass, yahooMapView);

        } else if (mapMode == 7) {
            /* Let the user pick a map for this area */
            if (wp == null) return;

            // wp holds degrees, turned into microdegrees here for the area lookup.
            int lat1e6 = (int)(wp.lat * 1e6);
            int lon1e6 = (int)(wp.lon * 1e6);
            ArrayList extMaps  = ExternalMapUtil.getMapsForArea (this, lon1e6, lat1e6);
            int coverCount = ExternalMapUtil.getMapsCovering(this, lon1e6, lat1e6).size();

            int sz = extMaps.size();
            String[] dispNames = new String[sz + 2];
            String[] prefVals  = new String[sz + 2];

            int i = 0;
            Iterator itE = extMaps.iterator();
            while (itE.hasNext()) {
                TileInfo ti = (TileInfo) itE.next();
                // Maps before coverCount cover the centre and are listed by path; the rest get an
                // arrow suffix, and their preference value a "#" prefix. Two items follow: the map
                // manager ("@") and cancel (""). Example: three maps with two covering give five
                // items, the third with the arrow.
                dispNames[i] = (i < coverCount)
                    ? ti.path
                    : StringUtil.concatStrings(ti.path, " \u2192");
                prefVals[i]  = (i < coverCount) ? ti.name : "#" + ti.name;
                i++;
            }
            dispNames[i] = getString(R.string.menu_map_manage);
            prefVals[i]  = "@";
            i++;
            dispNames[i] = getString(R.string.dialog_cancel);
            prefVals[i]  = "";

            AlertDialog.Builder bld = new AlertDialog.Builder(this).setTitle("");
            bld.setItems(
                dispNames,
                new MapJumpClickListener(this, prefVals, extMaps, wp, useCompass)
            ).show();
            // The listener carries on with the choice, so no layout update or compass switch
            // happens here.
            return;

        } else if (mapMode == 8) {
            /* TileMapView */
            if (TileMapUtil.loadSelectedSettings(this).current == null) {
                // With no tile map chosen, the tile list opens and the switch waits for its
                // action.
                TileMapUtil.showTileMapListDialog(this, false, new MainActAction(this, 14));
                return;
            }
            if (typeChange != 0) {
                if (wp == null) return;
                int scale = getMapScale();
                this.mapType = 8;
                setupTileView(wp.lon, wp.lat, scale, 8);
            } else {
                this.mapType = 8;
            }
            switchRenderer(useCompass, tileMapView);

        } else if (mapMode == 9 || mapMode == 10) {
            /* TileMapView */
            if (typeChange != 0) {
                if (wp == null) return;
                int scale = getMapScale();
                this.mapType = mapMode;
                setupTileView(wp.lon, wp.lat, scale, mapMode);
            } else {
                this.mapType = mapMode;
            }
            switchRenderer(useCompass, tileMapView);
        }

        // Runs after every completed switch; the early returns above skip it and the offline
        // toast.
        updateLayout();

        if (SettingsStore.isMapViewOffline(this)) {
            Toast.makeText(this, R.string.ma_t_offline, 1).show();
        }
    }

    public final void refreshSafely() {
        /* Guard against re-entrant call while already refreshing */
        if (this.isRestored) return;
        this.isRestored = true;
        try {
            rebuildArrays();
        } finally {
            this.isRestored = false;
        }
    }

    /**
     * Runs its block only until PK_CYBAGR is saved, so once per set of preferences; onCreate and
     * the storage permission result both call it.
     */
    public final void applyDefaultSettings() {
        int[] values = SettingsStore.atIntervals;
        SharedPreferences psh = PreferenceManager.getDefaultSharedPreferences(this);
        if (!psh.getBoolean("PK_CYBAGR", false)) {
            logDebug("applyDefaultSetting");

            if (SettingsStore.isExternalStorageAvailable()) {
                SettingsStore.setYahooCacheOnSd(this, true);
                SettingsStore.setCyberJpCacheOnSd(this, true);
            }

            /* Adjust map line and text sizes automatically based on screen density */
            DisplayMetrics dm = AppUtil.getDisplayMetrics(this);
            // Sizes rise in steps by density. Example: 3.0 gives isXXH true and isXH false, so
            // setting 106 is "15", 6 is "45", 48 is "30", cross width "5", grid "3" and track line
            // width 10. Below 2.0 none of these change.
            if (dm.density >= 2.0f) {
                DispSettingAct.putBooleanSetting(this, 100, true, false);
                boolean isXXH = dm.density >= 2.6;
                boolean isXH  = dm.density >= 3.5;
                DispSettingAct.putStringSetting(106, this, String.valueOf(isXH ? 20 : (isXXH ? 15 : 10)));
                DispSettingAct.putStringSetting(6,  this, isXH ? "60" : (isXXH ? "45" : "35"));
                DispSettingAct.putStringSetting(48, this, isXH ? "40" : (isXXH ? "30" : "25"));
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
                ed.putString("PK_CROSSSIZE", "150");
                ed.putString("PK_CROSSWIDTH", isXH ? "8" : (isXXH ? "5" : "3"));
                ed.putString("PK_GRIDWIDTH", isXH ? "4" : (isXXH ? "3" : "2"));
                ed.apply();
                int lw = isXXH ? 10 : 8;
                // Track line widths are set for indices -1 through 28 and for 1000.
                for (int i = -1; i < 29; i++) {
                    SettingsStore.setTrackLineWidth(this, i, lw);
                }
                SettingsStore.setTrackLineWidth(this, 1000, lw);
            }

            /* Mark defaults as applied so this block is skipped on next launch */
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
            ed.putBoolean("PK_CYBAGR", true);
            ed.apply();
        }
    }

    /**
     * Pads the common panel by the scale bar's base size and MapOverlay.tmpRect, then refreshes
     * the zoom buttons, the auto-track button and the alarm button; initViews and the settings
     * result call it.
     */
    public final void updateLayout() {
        View root = this.findViewById(R.id.llMainCommon);
        int left = ScaleBar.computeBaseSize(this, densityScale)
                   + MapOverlay.tmpRect.left;
        root.setPadding(
            left,
            MapOverlay.tmpRect.top,
            (int)(densityScale * 5.0f) + MapOverlay.tmpRect.right,
            MapOverlay.tmpRect.bottom);
        updateZoomControls();
        updateAutoTrackButton();
        boolean armed = YtlogObserver.isArmed(this);
        // alarmStopBtn must already be bound by bindButtons when this runs.
        alarmStopBtn.setVisibility(armed ? View.VISIBLE : View.GONE);
        alarmStopBtn.setEnabled(true);
    }

    /**
     * Stops location work in the reverse of startLocation: marks the controller cancelled, ends
     * the progress handler, then removes the fused callback when one exists or otherwise drops the
     * gps and network requests and releases the wake lock. pauseProcess calls it only when the
     * controller is not cancelled.
     */
    public final void stopGps() {
        GpsController ctrl = this.gpsController;
        ctrl.cancelled = true;
        GpsController.log("stopGps");

        /* Cancel and invalidate the progress handler */
        androidx.appcompat.app.ProgressHandler handler = ctrl.searchHandler;
        if (handler != null) {
            handler.removeMessages(0);
            // The handler's queued messages are removed and its activity reference cleared before
            // the field is dropped.
            handler.mainAct = null;
            GpsController.log("Handler finished");
            ctrl.searchHandler = null;
        }

        /* Remove the registered location callback */
        GpsCallback cb = ctrl.locationCallback;
        if (cb != null) {
            // The same lock guards the start call in startLocation, so starting and removal do not
            // overlap.
            synchronized (GpsCallback.lock) {
                try {
                    FusedLocationProviderClient fused = cb.client;
                    if (fused != null) {
                        fused.removeLocationUpdates(cb.callback);
                    }
                    GpsCallback.log("removeUpdates");
                } catch (Exception ex) {
                    GpsCallback.log("removeUpdate:Failed");
                }
            }
            ctrl.locationCallback = null;
        } else {
            /* Bump the search IDs and drop both location requests */
            ctrl.gpsSearchId++;
            ctrl.networkSearchId++;
            ctrl.removeRequest("gps");
            ctrl.removeRequest("network");

            PowerManager.WakeLock wl = ctrl.wakeLock;
            if (wl != null) {
                try {
                    wl.release();
                    GpsController.log("wakelock released");
                } catch (RuntimeException ex) {
                    GpsController.log("wakelock release failed");
                }
            }
        }

        // The compass stops here only on exit with no forwardGeocoder, no compass shown and no
        // pending launch; exitingFlag is cleared whenever the outer test passes.
        if (exitingFlag && forwardGeocoder == null) {
            if (!CompassController.showCompass && !hasPendingTrackLaunch) {
                compassControl.stop();
            }
            exitingFlag = false;
        }

        // The accuracy is reset and the map redrawn, then the keep-screen-on flag that
        // startLocation may add is cleared.
        mapScale.accuracy = 0.0f;
        refreshOverlay();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Shows when the tiles on screen were cached. A positive timestamp shows the date unless the
     * tiles are still fresh, a negative one hides the line and button, and 0 sets the "no data"
     * text without touching visibility. The hide-cache-info setting overrides all of these.
     */
    public final void updateLastCachedLabel(long cacheTimestamp) {
        if (cachedDateView == null) return;

        if (DispSettingAct.hideCacheInfo == null) {
            DispSettingAct.loadHideCacheInfo(this);
        }
        if (DispSettingAct.hideCacheInfo.booleanValue()) {
            cachedDateView.setVisibility(View.GONE);
            menuIconButton.setVisibility(View.GONE);
        } else if (cacheTimestamp > 0L) {
            progressBar.setVisibility(View.INVISIBLE);
            infoText.setVisibility(View.GONE);
            boolean isOffline = SettingsStore.isMapViewOffline(this);
            menuIconButton.setVisibility(isOffline ? View.GONE : View.VISIBLE);
            Long stored = SettingsStore.recacheInterval;
            long cached;
            if (stored != null) {
                cached = stored;
            } else {
                // PK_CACHE_RECACHE_BTN counts 30-day periods, and a value that does not parse
                // counts as 0. Example: "2" gives 5,184,000,000 ms. The result is kept in
                // SettingsStore.recacheInterval.
                String periods = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("PK_CACHE_RECACHE_BTN", String.valueOf(0));
                long count = 0L;
                try {
                    count = Long.parseLong(periods);
                } catch (NumberFormatException ne) {
                }
                cached = count * 2592000000L; /* 30 days */
                SettingsStore.recacheInterval = cached;
            }
            // An interval of 0 is never fresh, so the date then always shows; otherwise tiles
            // cached within the interval hide the date and the button.
            boolean tileStillFresh =
                cached != 0L && cached + cacheTimestamp >= System.currentTimeMillis();
            if (tileStillFresh) {
                cachedDateView.setVisibility(View.GONE);
                menuIconButton.setVisibility(View.GONE);
            } else {
                cachedDateView.setVisibility(isOffline ? View.GONE : View.VISIBLE);
                Date d = this.currentDate;
                d.setTime(cacheTimestamp);
                cachedDateView.setText(
                    getString(R.string.ma_lastcached_t) + dateFormat.format(d));
            }
        } else if (cacheTimestamp < 0L) {
            cachedDateView.setVisibility(View.GONE);
            menuIconButton.setVisibility(View.GONE);
        } else {
            cachedDateView.setText(R.string.ma_lastcached_nodata);
        }
    }

    /**
     * Moves the map to the last point of the current track; nothing happens without a track or
     * with an empty one.
     */
    public final void resumeTrack(boolean showToast, boolean centreOnTrack) {
        MapOverlay.showDirection = false;
        int[] lats = this.baseLats;
        if (lats == null) return;
        int last = lats.length - 1;
        if (last < 0) return;
        if (showToast) {
            Toast.makeText(this.appContext, R.string.ma_t_resume_trackupdate, 0).show();
        }
        if (centreOnTrack) {
            // Coordinates are microdegrees, so dividing by 1e6 gives degrees, longitude first.
            postTrackPosition(this.baseLons[last] / 1e6f, this.baseLats[last] / 1e6f, true);
        } else {
            postTrackPosition(this.baseLons[last] / 1e6f, this.baseLats[last] / 1e6f, false);
        }
    }

    /**
     * Applies text sizes from settings 45 to 47 (default 16) and recomputes the label width
     * limits; refreshSettings calls it after display settings change.
     */
    public final void updateTextSizes() {
        /* Text sizes */
        TextView[] v2 = this.jumpHistViews;
        v2[0].setTextSize(1, DispSettingAct.getIntSetting(this, 45, 16));
        v2[1].setTextSize(1, DispSettingAct.getIntSetting(this, 45, 16));
        this.trackTitleView.setTextSize(1, DispSettingAct.getIntSetting(this, 46, 16));
        this.measureDescView.setTextSize(1, DispSettingAct.getIntSetting(this, 46, 16));
        TextView[] v3 = this.trackDescViews;
        v3[1].setTextSize(1, DispSettingAct.getIntSetting(this, 47, 16));
        v3[0].setTextSize(1, DispSettingAct.getIntSetting(this, 47, 16));
        // The altitude slot is 2 smaller and the distance slot 4 smaller than the time and index
        // slots.
        v3[3].setTextSize(1, DispSettingAct.getIntSetting(this, 47, 16) - 2);
        v3[2].setTextSize(1, DispSettingAct.getIntSetting(this, 47, 16) - 4);

        /* Maximum label widths */
        DispSettingAct.compactWidth = null;
        int surplusDp;
        if (DispSettingAct.isGridOn(this)) {
            int panelMode = DispSettingAct.getCompassMode(this);
            // Example: grid on with compass mode 3 allows 160 dp; mode 4 allows 140; any other
            // case 110.
            surplusDp = panelMode == 3
                ? 160
                : (panelMode == 4 ? 140 : 110);
        } else {
            surplusDp = 110;
        }
        // The label width is the screen width minus the side-panel allowance and the scale bar's
        // base size. For example, a 1080 px screen with densityScale 3.0 and a 110 dp allowance
        // leaves 1080 - 330 - base size.
        int maxWidth = screenWidth
            - (int)(surplusDp * densityScale)
            - ScaleBar.computeBaseSize(this, densityScale);
        // Wide labels get a limit of 5000 × densityScale. Narrow labels share maxWidth and set
        // compactWidth to TRUE; otherwise it stays null.
        int maxNarrow = (int)(densityScale * 5000.0f);
        if (!DispSettingAct.isWideLabel(this)) {
            DispSettingAct.compactWidth = Boolean.TRUE;
            maxNarrow = maxWidth;
        }
        this.trackTitleView.setMaxWidth(maxWidth);
        v2[0].setMaxWidth(maxNarrow);
        v2[1].setMaxWidth(maxNarrow);
    }

    /**
     * Recycles every cached photo bitmap, then empties the map; a recycled bitmap can no longer be
     * drawn.
     */
    public final void clearPhotoBitmapCache() {
        Map cache = this.syncMap;
        for (Map.Entry entry : (Set<Map.Entry>) cache.entrySet()) {
            Bitmap bmp = (Bitmap) ((Pair) entry.getValue()).second;
            if (bmp != null) {
                bmp.recycle();
            }
        }
        // The count is logged before the clear.
        logDebug("photoBmpCacheCleared:" + cache.size());
        cache.clear();
    }

    public final void setOutOfMap(boolean outOfMap) {
        View btn = this.extmapBackBtn;
        // This only applies in mode 7. The button (back to the map's centre) shows while the
        // centre lies outside the external map.
        if (btn == null || this.mapType != 7) return;
        if (outOfMap && this.externalMapView != null) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the per-bookmark skip state after the arrays are rebuilt. Both flag arrays are filled
     * with one value for all bookmarks, chosen by count, and then MapOverlay's pending tiles and
     * label offset are reset. The three locks are taken one after another, never nested.
     */
    public final void syncBookmarkSkipMode() {
        synchronized (MainAct.lock) {
            this.checkedIds.clear();
            this.upperVisibleFlags.clear();
        }

        if (this.byteBuf != null) {
            logDebug("## START SYNC: bookmarkPointSkipModeSync");
            synchronized (MainAct.syncLockA) {
                byte[] primary = this.byteBuf;
                // Example: 150 bookmarks fill with 1 and set the counts to 0; 250 fill with 0 and
                // set them to 1.
                if (primary.length < 200) {
                    /* Few items — mark all with 1 */
                    Arrays.fill(primary, (byte) 1);
                    this.pendingCount = 0;
                    byte[] secondary = this.extraBytes;
                    if (secondary != null) {
                        Arrays.fill(secondary, (byte) 1);
                        this.pendingIndex = 0;
                    }
                } else {
                    /* Many items — mark all with 0 */
                    Arrays.fill(primary, (byte) 0);
                    this.pendingCount = 1;
                    byte[] secondary = this.extraBytes;
                    if (secondary != null) {
                        Arrays.fill(secondary, (byte) 0);
                        this.pendingIndex = 1;
                    }
                }
            }
            logDebug("## END SYNC: bookmarkPointSkipModeSync");
        }

        /* Reset MapOverlay's pending data */
        synchronized (ui.MapState.lock) {
            MapOverlay.pendingTiles = null;
            MapOverlay.labelOffset  = 0;
        }
    }

    /**
     * Hands newRenderer to the compass and sets the rotation mode to resetPredict. needReset,
     * which starts compass mode 2, is true when rotation is asked for, or, without rotation, when
     * hasPendingTrackLaunch is set. Headings are zeroed when rotation turns on from off or off
     * from on. The compass is always stopped first; when it is not shown, the view is cleared
     * instead.
     */
    public final void switchRenderer(boolean resetPredict, MapViewCallback newRenderer) {
        /* Hand the new map view to the compass controller, or let the view handle it itself */
        boolean needReset;
        if (resetPredict) {
            if (!compassInitialized) {
                MapOverlay.heading = 0.0f;
                MapOverlay.snappedHeading = 0.0f;
            }
            needReset = true;
        } else if (compassInitialized) {
            MapOverlay.heading = 0.0f;
            MapOverlay.snappedHeading = 0.0f;
            needReset = false;
        } else {
            needReset = hasPendingTrackLaunch;
        }

        boolean wasExiting = exitingFlag;
        // Stopping first means the starts below always begin from a stopped compass.
        this.compassControl.stop();

        // The flags are cleared before any start, so a start never sees the old values.
        exitingFlag        = false;
        hasPendingTrackLaunch = false;
        compassInitialized = resetPredict;

        if (CompassController.showCompass) {
            CompassController ctrl = this.compassControl;
            ctrl.sensorHelper = newRenderer;

            if (needReset) ctrl.start(2);
            if (wasExiting) this.compassControl.start(3);

            // Mode 1 starts in every case where the compass is shown, after the optional modes 2
            // and 3.
            this.compassControl.start(1);
        } else {
            newRenderer.clear();
        }
    }

    public final void updateOrientation() {
        // With the orientation fixed, the screen is locked to the current one: configuration
        // orientation 2 (landscape) requests 0 (landscape), anything else 1 (portrait); -1 leaves
        // the choice to the system.
        if (fixMapOrientation) {
            if (this.getResources().getConfiguration().orientation == 2) {
                this.setRequestedOrientation(0);
            } else {
                this.setRequestedOrientation(1);
            }
        } else {
            this.setRequestedOrientation(-1);
        }
    }

    public final void updateTrackSkipColors() {
        // pendingEmid picks the translucent pair of backgrounds; the title and the skip-update
        // line always change together.
        if (pendingEmid) {
            this.trackTitleView.setBackgroundColor(colorGoldTranslucent);
            this.findViewById(R.id.trackSkipUpdate)
                .setBackgroundColor(colorDimGrayTranslucent);
        } else {
            this.trackTitleView.setBackgroundColor(colorGold);
            this.findViewById(R.id.trackSkipUpdate)
                .setBackgroundColor(colorSilver);
        }
    }
    // ---- from MainAct.4.java
    public final void handleMenuCommand(int action) {
        // Runs one numbered menu action. Most actions open a dialog or another activity and
        // return; 2 and 18 go to the auto-track branch at the end. Actions that need the map
        // centre call getCurrentPoint, which can wait about 4 s and then throws. Some actions read
        // pendingMenuArg and clear it. Unknown codes do nothing.
        if (action == -1) {
            // no action given: toggle the drawer
            action = 29;
        }
        if (action == 0) {
            showSearchDialog("");
            return;
        }
        Integer openGroupId = null;
        if (action == 1) {
            // Action 1 opens the bookmark list at the map centre. pendingMenuArg "12\tHome" opens
            // group 12 at "Home"; an empty first part gives no group.
            Waypoint center = getCurrentPoint();
            String arg = this.pendingMenuArg;
            String openName;
            if (arg != null) {
                String[] parts = TextUtils.split(arg, "\t");
                openGroupId = !TextUtils.isEmpty(parts[0]) ? Integer.valueOf(Integer.parseInt(parts[0])) : null;
                openName = parts.length > 1 && !TextUtils.isEmpty(parts[1]) ? parts[1] : null;
                this.pendingMenuArg = null;
            } else {
                openName = null;
            }
            Intent intent = new Intent(this, BookmarkAct.class);
            intent.putExtra("cx", center.lon);
            intent.putExtra("cy", center.lat);
            intent.putExtra("og", openGroupId);
            intent.putExtra("on", openName);
            startActivityForResult(intent, 2);
            return;
        }
        if (action == 38) {
            // Action 38 opens the bookmark entry dialog with action 4 as its follow-up.
            BookmarkEntry.showDialog(this, null, new MainActAction(this, 4));
            return;
        }
        if (action == 17) {
            ArrayList digests = new ArrayList<>();
            if (layerStack != null) {
                for (int index = 0; index < layerStack.segments.length; index++) {
                    // Slot 0 of layerStack.segments is the current track and counts only while
                    // baseLats is set. Slot i (i ≥ 1) is cachedPageLists entry i-1 and
                    // counts only when it holds points. So cachedPageLists needs at least
                    // segments.length-1 entries. Tracks with an empty digest are never sent.
                    if ((index == 0 ? baseLats != null : ((int[]) cachedPageLists.get(index - 1)).length > 0)
                            && !TextUtils.isEmpty(layerStack.segments[index].name)) {
                        digests.add(layerStack.segments[index].name);
                    }
                }
            }
            String arg = this.pendingMenuArg;
            String openDigest;
            if (arg != null) {
                // The argument is "group,digest" and must contain a comma, since parts[1] is read;
                // TextUtils.split keeps a trailing empty part, so "5," gives group 5 and no
                // digest.
                String[] parts = TextUtils.split(arg, ",");
                openGroupId = !TextUtils.isEmpty(parts[0]) ? Integer.valueOf(Integer.parseInt(parts[0])) : null;
                if (!TextUtils.isEmpty(parts[1])) {
                    openDigest = parts[1];
                } else {
                    openDigest = null;
                }
                this.pendingMenuArg = null;
            } else {
                openDigest = null;
            }
            Waypoint center = getCurrentPoint();
            ScaleBar scale = this.mapScale;
            // half of the longer screen side in km
            int radiusKm = (int) (Math.max(screenWidth, screenHeight) / scale.pixelsPerMeter / 1000.0F / 2.0F);
            // Example: a 1920 px side at 0.5 px per metre is 3840 m, 3.84 km, halved 1.92, cut to
            // 1 km; a result of 0 becomes 1.
            if (radiusKm == 0) {
                radiusKm = 1;
            }
            Intent intent = new Intent(this, GpxManageAct.class);
            intent.putExtra("MA", true);
            if (!digests.isEmpty()) {
                intent.putExtra("digc", TextUtils.join(",", digests));
            }
            intent.putExtra("cx", center.lon);
            intent.putExtra("cy", center.lat);
            intent.putExtra("nd", radiusKm);
            intent.putExtra("og", openGroupId);
            intent.putExtra("om", openDigest);
            GpxManageAct.logDebug("openGid,Md5=" + openGroupId + "," + openDigest);
            startActivityForResult(intent, 6);
            return;
        }
        // 2 and 18 skip this whole chain and go to the auto-track branch at the end.
        if (action != 2 && action != 18) {
            if (action == 3) {
                // Action 3 opens the scale list of the live view; each type lists its own table
                // and gives the listener its own code (10, 2, 9, 8).
                int currentMode = this.mapType;
                if (currentMode == 2 || currentMode == 3) {
                    GoogleMapV2View mapView = this.googleMapView;
                    int maxIndex = GoogleMapV2View.maxZoomIndex;
                    String[] labels = new String[maxIndex + 1];
                    for (int index = 0; index <= maxIndex; index++) {
                        labels[index] = String.valueOf(GoogleMapV2View.zoomLevels[index]);
                    }
                    int selected = mapView.getSelectedIds()[0];
                    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_map)
                            .setTitle(getString(R.string.menu_scale))
                            .setSingleChoiceItems(labels, selected, new OptionClickListener2(selected, 10, mapView)).show();
                    return;
                }
                if (currentMode == 0) {
                    CyberJpMapView mapView = this.cyberJpMapView;
                    int maxIndex = CyberJpMapView.maxScaleIndex;
                    String[] labels = new String[maxIndex + 1];
                    for (int index = 0; index <= maxIndex; index++) {
                        labels[index] = String.valueOf(CyberJpMapView.scaleValues[index]);
                    }
                    int selected = mapView.getState()[0];
                    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_map)
                            .setTitle(getString(R.string.menu_scale))
                            .setSingleChoiceItems(labels, selected, new OptionClickListener2(selected, 2, mapView)).show();
                    return;
                }
                if (currentMode == 4) {
                    YahooMapView mapView = this.yahooMapView;
                    String[] labels = new String[mapView.getMaxLevelIndex() + 1];
                    for (int index = 0; index <= mapView.getMaxLevelIndex(); index++) {
                        labels[index] = mapView.formatLevel(index);
                    }
                    int selected = mapView.getSelectedIds()[3];
                    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_map)
                            .setTitle(getString(R.string.menu_scale))
                            .setSingleChoiceItems(labels, selected, new OptionClickListener2(selected, 9, mapView)).show();
                    return;
                }
                if (currentMode == 7) {
                    // Type 7 has no scale list.
                    externalMapView.getClass();
                    return;
                }
                // Modes 8, 9 and 10 all use the one TileMapView. Only the levels in its
                // zoomLevelList are offered.
                if (currentMode == 8 || currentMode == 9 || currentMode == 10) {
                    TileMapView mapView = this.tileMapView;
                    int length = mapView.zoomLevelList.length;
                    String[] labels = new String[length];
                    for (int index = 0; index < length; index++) {
                        int level = mapView.zoomLevelList[index];
                        labels[index] = String.valueOf(TileMapView.zoomLevels[level]);
                    }
                    // If the current zoom is not one of zoomLevelList, the index is -1 and the
                    // dialog opens with no item checked.
                    int selected = GeoUtil.indexOfInt(mapView.zoomLevelList, mapView.zoomIndex);
                    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_map)
                            .setTitle(getString(R.string.menu_scale))
                            .setSingleChoiceItems(labels, selected, new OptionClickListener2(selected, 8, mapView)).show();
                    return;
                }
            } else if (action == 4) {
                showMapSelectDialog(0);
                return;
            } else if (action == 5) {
                startActivityForResult(new Intent(this, SettingAct.class), 4);
                return;
            } else if (action == 39) {
                startActivityForResult(new Intent(this, DispSettingAct.class), 16);
                return;
            } else if (action == 40) {
                View view = getLayoutInflater().inflate(R.layout.backup_prepare, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.fu_gdexport1_dt);
                builder.setView(view);
                builder.setIcon(android.R.drawable.ic_menu_upload);
                builder.setPositiveButton(R.string.dialog_startbackup,
                        new DialogClickListener3(view, this, 14, false));
                builder.setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(17));
                TextView advancedLink = (TextView) view.findViewById(R.id.txtBackupAdv);
                String detailLabel = getString(R.string.sa_cat_detail);
                ViewUtil.setLinkText(advancedLink, detailLabel,
                        new VisibilityRunner(view, advancedLink, detailLabel, 0));
                ((RadioButton) view.findViewById(R.id.radBackupAdv1)).setChecked(true);
                ((EditText) view.findViewById(R.id.edtBackupAdv2)).setText("1024");
                ((RadioButton) view.findViewById(R.id.radBackupAdv3))
                        .setText(getString(R.string.chkBackup_nomedia, SdCardManageAct.getChizroidSdPath(this)));
                // The backup dialog built above is not shown here. It goes to ViewUpdateTask
                // together with the progress dialog, which is shown while preparation runs in the
                // background.
                DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog(this,
                        getString(R.string.mld_prog_photosave));
                progress.show();
                BookmarkStorage.runInBackground(new ViewUpdateTask(this, view, advancedLink, detailLabel, progress,
                        builder));
                return;
            } else if (action == 6) {
                // Action 6 shares the map centre; the type list starts at item 0, matching
                // shareType.
                Waypoint center = getCurrentPoint();
                shareType = 0;
                String[] shareTypes = getResources().getStringArray(R.array.share_type_all);
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_share)
                        .setTitle(R.string.ba_send_dt)
                        .setSingleChoiceItems(shareTypes, 0, new DialogClickListener7(this, 7))
                        .setPositiveButton(R.string.dialog_ok, new DialogClickListener3(this, 27, center))
                        .setNeutralButton(R.string.dialog_option, new DialogClickListener7(this, 6))
                        .setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(8)).show();
                return;
            } else if (action == 16) {
                startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                return;
            } else if (action == 15) {
                // Action 15 flips offline mode and names the new state in the toast.
                boolean offline = SettingsStore.isMapViewOffline(this);
                SettingsStore.setMapViewOffline(this, !offline);
                Toast.makeText(this,
                        !offline ? R.string.ma_t_offline_on : R.string.ma_t_offline_off, 0).show();
                return;
            } else if (action == 19) {
                // Action 19 needs one of two external packages; without either it explains and
                // offers action 4, and with both it prefers the first.
                if (!AppUtil.isPackageInstalled(this, "com.katecca.screenofflock")
                        && !AppUtil.isPackageInstalled(this, "com.katecca.screenofflockdonate")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.menu_screenoff);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setMessage(R.string.eu_no_screenoff);
                    builder.setPositiveButton(R.string.dialog_ok, new DialogClickListener7(this, 4));
                    builder.setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(13));
                    builder.show();
                    return;
                }
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.DEFAULT");
                if (AppUtil.isPackageInstalled(this, "com.katecca.screenofflock")) {
                    intent.setClassName("com.katecca.screenofflock", "com.katecca.screenofflock.MainHelper");
                } else {
                    intent.setClassName("com.katecca.screenofflockdonate",
                            "com.katecca.screenofflockdonate.MainHelper");
                }
                startActivity(intent);
                return;
            } else if (action == 20) {
                // Action 20 shows the my-location dialog at the centre and current scale.
                new MyLocDialog(this, mainHandler, false).showMyLocDialog(getCurrentPoint(), getMapScale());
                return;
            } else if (action == 21) {
                MyLocDialog.showRegistPhotoMenu(this);
                return;
            } else if (action == 42) {
                Waypoint center = getCurrentPoint();
                GeoUtil.openStreetView(this, center.lat, center.lon, getMapScale());
                return;
            } else if (action == 53) {
                Waypoint center = getCurrentPoint();
                GeoUtil.openMapApp(this, null, center.lon, center.lat, getMapScale());
                return;
            } else if (action == 41) {
                // Action 41 opens the register dialog in the last used group, with the negated
                // current time as its time argument, as the sound-record result does.
                int groupId = SettingsStore.getLastBookmarkGroupId(this);
                Waypoint center = getCurrentPoint();
                BookmarkAct.showRegisterDialog(this, mainHandler, "", "", groupId, center.lon, center.lat,
                        -System.currentTimeMillis(), 0, false, this.bookmarkListener, true, (short) -1);
                return;
            } else if (action == 44) {
                long now = System.currentTimeMillis();
                String dateLabel = new SimpleDateFormat("yyyy/M/d").format(new Date(now));
                // The group named dateLabel, else a new one after the last group (as
                // BookmarkImporter merges into a group by name).
                LinkedHashMap<Integer, String[]> groups = BookmarkStorage.loadBookmarkMap(this);
                int groupId = -1;
                Integer lastGroup = null;
                for (Map.Entry<Integer, String[]> group : groups.entrySet()) {
                    if (dateLabel.equals(group.getValue()[0])) {
                        groupId = group.getKey();
                        break;
                    }
                    lastGroup = group.getKey();
                }
                if (groupId < 0) {
                    // The new group's order follows the last group's order (field 1 of its
                    // record); with no groups it is -1.
                    int order = lastGroup == null ? -1 : Integer.parseInt(groups.get(lastGroup)[1]);
                    groupId = BookmarkAct.addGroup(this, groups, order, dateLabel, (short) -1);
                }
                Waypoint center = getCurrentPoint();
                ArrayList points = BookmarkStorage.loadPosList(this, groupId);
                int size = points.size();
                int index = 0;
                Object point;
                // save only when no bookmark of today's group is at the center yet
                do {
                    if (index >= size) {
                        Toast.makeText(this,
                                getString(R.string.ba_t_saved_first,
                                        BookmarkAct.addBookmark(this, groupId,
                                                new SimpleDateFormat("HH:mm").format(new Date(now)), "",
                                                (int) (center.lon * 1E06), (int) (center.lat * 1E06), now, (short) -1,
                                                true),
                                        dateLabel), 0).show();
                        // After a save the records are reloaded and the arrays and map rebuilt.
                        bookmarkList = BookmarkEntry.loadRecords(this);
                        refreshSafely();
                        refreshOverlay();
                        return;
                    }
                    point = points.get(index);
                    index++;
                } while (!YtlogObserver.isSamePoint((Waypoint) point, center));
            } else if (action == 22 || action == 26 || action == 27) {
                // The argument is taken and cleared before the sign-in check, so it is gone when
                // sign-in is needed.
                String arg = this.pendingMenuArg;
                this.pendingMenuArg = null;
                if (TorvetroInitAct.getSavedToken(this) == null) {
                    TorvetroInitAct.showLoginDialog(this);
                    return;
                }
                if (action == 27) {
                    Intent intent = new Intent(this, TorvetroListAct.class);
                    intent.putExtra("TK", arg);
                    startActivityForResult(intent, 14);
                    return;
                }
                pointsY = null;
                Intent intent = new Intent(this, TorvetroAct.class);
                Waypoint center = getCurrentPoint();
                // CM is 2 for action 26 and 1 for 22; CMO is "lon,lat,radius km", for example
                // "139.7,35.6,3", with a radius of at least 1.
                intent.putExtra("CM", action == 26 ? 2 : 1);
                StringBuilder builder = new StringBuilder().append(center.lon).append(",").append(center.lat).append(",");
                ScaleBar scale = this.mapScale;
                int radiusKm = (int) (Math.max(screenWidth, screenHeight) / scale.pixelsPerMeter / 1000.0F / 2.0F);
                intent.putExtra("CMO", builder.append(radiusKm != 0 ? radiusKm : 1).toString());
                startActivityForResult(intent, 13);
                return;
            } else if (action == 45) {
                Waypoint center = getCurrentPoint();
                float centerY = (float) center.lat;
                float centerX = (float) center.lon;
                ScaleBar scale = this.mapScale;
                // The span is half the longer screen side in degrees; exactly 0 becomes 0.01.
                float radius = Math.max(screenWidth, screenHeight) / scale.pixelsPerDegree / 2.0F;
                float span = radius == 0.0F ? 0.01F : radius;
                Intent intent = new Intent(this, WadachiListAct.class);
                intent.putExtra("P1", centerY);
                intent.putExtra("P2", centerX);
                intent.putExtra("P3", span);
                startActivityForResult(intent, 21);
                return;
            } else if (action == 24) {
                // Action 24 starts an external memo app and, when it is not installed, its store
                // page.
                Intent intent = new Intent();
                intent.setClassName("com.torvetro.memo", "com.torvetro.memo.ui.MemoIntentActivity");
                try {
                    Toast.makeText(this, R.string.eu_t_startyamamemo, 0).show();
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Uri uri = Uri.parse("market://details?id=com.torvetro.memo");
                    startActivity(new Intent("android.intent.action.VIEW", uri));
                }
            } else if (action == 25) {
                // Action 25 starts the camera when the permission is held or on API levels before
                // 23; otherwise it asks for the permission with code 0.
                if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == 0
                        || Build.VERSION.SDK_INT < 23) {
                    Intent intent = new Intent();
                    intent.setAction("android.media.action.IMAGE_CAPTURE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    try {
                        startActivityForResult(intent, 1);
                        Toast.makeText(this, R.string.eu_t_startcamera, 0).show();
                    } catch (ActivityNotFoundException e) {
                        // no camera app: ignored
                    }
                } else {
                    RuntimePermissions.requestPermissions(this, new String[]{"android.permission.CAMERA"}, null, 0);
                }
            } else if (action == 28) {
                // Action 28 builds the track display dialog; MapOverlay.dialogCount is raised when
                // it opens.
                MainActAction refreshAction = new MainActAction(this, 6);
                MapOverlay.dialogCount++;
                View view = getLayoutInflater().inflate(R.layout.disptrack, null);
                int recentDays = SettingsStore.getRtc2(this);
                TabHost host = (TabHost) view.findViewById(R.id.tabhostDTrack);
                host.setup();
                SettingApplier tabFactory = SettingAct.newCompatHelper();
                TabHost.TabSpec spec = host.newTabSpec("tab1").setContent(R.id.llDispTracksT1);
                TabHost.TabSpec spec1 = host.newTabSpec("tab2").setContent(R.id.llDispTracksT2);
                host.addTab(tabFactory.setTabIndicator(spec, this, getString(R.string.tc_disptrack_3)));
                host.addTab(tabFactory.setTabIndicator(spec1, this,
                        getString(R.string.tc_disptrack_4, Integer.valueOf(recentDays))));
                host.addTab(tabFactory.setTabIndicator(host.newTabSpec("tab5").setContent(R.id.llDispTracksT5), this,
                        getString(R.string.tc_disptrack_13, Integer.valueOf(recentDays))));
                host.addTab(tabFactory.setTabIndicator(host.newTabSpec("tab3").setContent(R.id.llDispTracksT3), this,
                        getString(R.string.tc_disptrack_8)));
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.track_menu)
                        .setTitle(R.string.tc_disptrack_dt).setView(view)
                        .setPositiveButton(R.string.gma_title, new DialogClickListener7(this, 3))
                        .setNegativeButton(R.string.dialog_close, new ChoiceClickListener(2))
                        .show();
                TrackStore.populateTrackDialog(this, view, refreshAction, dialog);
                // The first tab opens unless its list is empty, in which case the second does.
                host.setCurrentTab(((LinearLayout) view.findViewById(R.id.llDispTracksT1cont))
                        .getChildCount() == 0 ? 1 : 0);
                dialog.setOnDismissListener(new MainDismissListener(this, 0));
                ((LinearLayout) view.findViewById(R.id.llDispTracksAlarmDesc))
                        .setVisibility(YtlogObserver.isYtlogAvailableFor(this) ? 0 : 8);
                view.findViewById(R.id.btnDispTracksDrawOrder)
                        .setOnClickListener(new MenuActionListener(this, dialog, 7));
                TrackStore.populateFavorites(dialog, view, this, refreshAction);
                boolean loggedIn;
                // Sign-in state enables or relabels the buttons that need a server session.
                if (TorvetroInitAct.getSavedToken(this) != null) {
                    loggedIn = true;
                } else {
                    loggedIn = false;
                }
                view.findViewById(R.id.disptrackBtnT31).setOnClickListener(new MenuActionListener(dialog, this, 8));
                if (!loggedIn) {
                    ((Button) view.findViewById(R.id.disptrackBtnT31)).setText(R.string.gma_yreco_login);
                }
                view.findViewById(R.id.disptrackBtnT35).setOnClickListener(new MenuActionListener(this, dialog, 9));
                view.findViewById(R.id.disptrackBtnT35).setVisibility(!loggedIn ? 8 : 0);
                view.findViewById(R.id.disptrackBtnT37)
                        .setOnClickListener(new MenuActionListener(dialog, this, 10));
                view.findViewById(R.id.disptrackBtnT33)
                        .setOnClickListener(new MenuActionListener(dialog, this, 11));
                view.findViewById(R.id.disptrackBtnT33).setEnabled(loggedIn);
                EditText yearText = (EditText) view.findViewById(R.id.edtDispTrackT3yr);
                view.findViewById(R.id.disptrackBtnT34)
                        .setOnClickListener(new AutoHideCloseListener(this, (Object) yearText, dialog, 5));
                view.findViewById(R.id.disptrackBtnT34).setEnabled(loggedIn);
                View moreButton = (Button) view.findViewById(R.id.disptrackBtnT36);
                moreButton.setOnClickListener(
                        new AutoHideCloseListener((Object) this, (Object) dialog, (Object) moreButton, 4));
                moreButton.setTag(Integer.valueOf(1));
                moreButton.setEnabled(loggedIn);
                host.setOnTabChangedListener(new TrackTabChangeListener(dialog, view, this, refreshAction));
                return;
            } else if (action == 46) {
                Waypoint center = getCurrentPoint();
                // Action 46 runs only for a centre inside Japan, as GeoUtil.isInJapan decides.
                if (GeoUtil.isInJapan((int) (center.lon * 1E06), (int) (center.lat * 1E06))) {
                    GlesMapAct.saveGpxInBackground(this, (float) center.lat, (float) center.lon, -1);
                    return;
                }
                Toast.makeText(this, R.string.ma_t_3dmap_japanonly, 1).show();
                return;
            } else if (action == 31) {
                // Actions 31, 32, 33, 34 and 37 choose types 0, 2, 3, 4 and 7 directly.
                this.pendingMapType = 0;
                changeMapMode(0, null, false);
                return;
            } else if (action == 32) {
                this.pendingMapType = 2;
                changeMapMode(2, null, false);
                return;
            } else if (action == 33) {
                this.pendingMapType = 3;
                changeMapMode(3, null, false);
                return;
            } else if (action == 34) {
                this.pendingMapType = 4;
                changeMapMode(4, null, false);
                return;
            } else if (action == 37) {
                this.pendingMapType = 7;
                changeMapMode(7, null, false);
                return;
            } else if (action == 43) {
                // Action 43 in tile mode 8 opens the tile list instead of switching.
                if (this.mapType == 8) {
                    TileMapUtil.showTileMapListDialog(this, false, new MainActAction(this, 7));
                    return;
                }
                this.pendingMapType = 8;
                changeMapMode(8, null, false);
                return;
            } else if (action >= 55 && action <= 63) {
                // Actions 55 to 63 pick tile source action - 55, so action 57 picks source 2. Its
                // id becomes the selected setting, reloaded in place in mode 8 and switched to
                // otherwise; with no source at that index nothing happens.
                CellSourceParser source = (CellSourceParser) TileMapUtil.indexTileMaps(this).get(action - 55);
                if (source != null) {
                    StatusInfo setting = TileMapUtil.loadSettings(this);
                    setting.count = source.id;
                    TileMapUtil.saveSettings(this, setting);
                    if (this.mapType == 8) {
                        this.tileMapView.reloadMap();
                        return;
                    }
                    this.pendingMapType = 8;
                    changeMapMode(8, null, false);
                    return;
                }
            } else if (action == 51 || action == 54) {
                boolean forceReload;
                // With "R", the tile view reloads, and a relief alpha change to or from 0 forces a
                // rebuild: 0 to 40 forces it, 30 to 40 does not.
                if (this.tileMapView != null && "R".equals(this.pendingMenuArg)) {
                    if (this.tileMapView.layerAlpha1 != SettingsStore.getStartPrefs(this).getInt("OSHSV2", 0)
                            && (this.tileMapView.layerAlpha1 == 0
                            || SettingsStore.getStartPrefs(this).getInt("OSHSV2", 0) == 0)) {
                        log("OsmRelief zero changed");
                        forceReload = true;
                    } else {
                        forceReload = false;
                    }
                    this.tileMapView.reloadMap();
                    this.pendingMenuArg = null;
                } else {
                    forceReload = false;
                }
                int newMode;
                // 51 selects type 9 and 54 type 10.
                if (action == 51) {
                    newMode = 9;
                } else {
                    newMode = 10;
                }
                this.pendingMapType = newMode;
                changeMapMode(newMode, null, forceReload);
                return;
            } else if (action == 47) {
                // Action 47 shows the quick map panel; its dismissal goes to ReliefDismissListener
                // with the traffic and relief states from before.
                View view = getLayoutInflater().inflate(R.layout.main_ndsub_map, null);
                ToggleButton trafficToggle = (ToggleButton) view.findViewById(R.id.tglGmapTraffic);
                boolean googleOff = AppUtil.getVersionName(this).endsWith("-g-off");
                int[] intervals = SettingsStore.atIntervals;
                boolean traffic = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PGUTRAF2", false);
                if (googleOff) {
                    trafficToggle.setVisibility(8);
                    view.findViewById(R.id.txtndCategGmap).setVisibility(8);
                } else {
                    trafficToggle.setChecked(traffic);
                }
                boolean overlayEnabled = CommonGraphics.reliefEnabled;
                int currentMode = this.mapType;
                AlertDialog dialog = new AlertDialog.Builder(this).setView(view)
                        .setPositiveButton(R.string.dialog_close, new ChoiceClickListener(14))
                        .show();
                dialog.setOnDismissListener(
                        new ReliefDismissListener(trafficToggle, traffic, this, currentMode, overlayEnabled));
                ArrayList highlighted = AppUtil.loadMenuIds(this);
                boolean extraModeEnabled = getSharedPreferences("STRT", 0).getBoolean("SFM", false);
                TreeMap sources = TileMapUtil.indexTileMaps(this);
                // Exactly 19 slots are walked, so AppUtil.mapManageCodes and AppUtil.mapManageButtonIds need at
                // least 19 entries, paired by index.
                for (int index = 0; index < 19; index++) {
                    int mode = AppUtil.mapManageCodes[index];
                    Button modeButton = (Button) view.findViewById(AppUtil.mapManageButtonIds[index]);
                    // Button 34 shows only while SFM is on, and 32 and 33 never in "-g-off"
                    // builds.
                    if (!extraModeEnabled && mode == 34 || googleOff && (mode == 32 || mode == 33)) {
                        modeButton.setVisibility(8);
                    } else {
                        if (mode >= 55 && mode <= 63) {
                            // Tile buttons need a source at mode - 55 and take its name; their
                            // icon comes from shortcut mode - 54, so button 55 uses shortcut 1.
                            int sourceIndex = mode - 55;
                            if (sources.isEmpty() || !sources.containsKey(sourceIndex)) {
                                modeButton.setVisibility(8);
                                continue;
                            }
                            modeButton.setText(((CellSourceParser) sources.get(Integer.valueOf(sourceIndex))).name);
                            BitmapDrawable icon = TileMapUtil.loadShortcutDrawable(this, mode - 54);
                            if (icon != null) {
                                modeButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                            }
                        }
                        // Ids saved in the menu list are drawn in one color, the rest in another.
                        modeButton.setTextColor(highlighted.contains(Integer.valueOf(mode)) ? -16711936 : -1);
                        modeButton.setTag(Integer.valueOf(mode));
                        if (GeoUtil.indexOfInt(AppUtil.menuOrder, mode) >= 0) {
                            modeButton.setOnLongClickListener(AppUtil.syncLock);
                        }
                        // false when the button selects the map mode already shown
                        boolean changesMode = (mode != 31 || currentMode != 0) && ((mode != 32 || currentMode != 2)
                                && (mode != 33 || currentMode != 3) && (mode != 34 || currentMode != 4)
                                && (mode != 51 || currentMode != 9)) && (mode != 54 || currentMode != 10);
                        modeButton.setOnClickListener(new DialogButtonClickListener(this, dialog, view, changesMode));
                        // Button 49 shows the overlay's on/off icon and its three carrier boxes
                        // only when the overlay exists.
                        if (mode == 49) {
                            DenpaMapUtil overlay = MapOverlay.trailState;
                            if (overlay != null) {
                                modeButton.setVisibility(0);
                                LayerSettings settings = overlay.settings;
                                boolean shown = settings.enabled;
                                modeButton.setCompoundDrawablesWithIntrinsicBounds(shown
                                        ? R.drawable.denpa_on
                                        : R.drawable.denpa_off, 0, R.drawable.longtap, 0);
                                view.findViewById(R.id.llndDenpaDetail).setVisibility(shown ? 0 : 8);
                                CompoundButton checkD = (CheckBox) view.findViewById(R.id.chkDenpaCtD);
                                CompoundButton checkA = (CheckBox) view.findViewById(R.id.chkDenpaCtA);
                                CompoundButton checkS = (CheckBox) view.findViewById(R.id.chkDenpaCtS);
                                List carriers = settings.keyList;
                                checkD.setChecked(carriers.contains("D"));
                                checkA.setChecked(carriers.contains("A"));
                                checkS.setChecked(carriers.contains("S"));
                                int[] checkIds = {R.id.chkDenpaCtD, R.id.chkDenpaCtA, R.id.chkDenpaCtS};
                                for (int checkIndex = 0; checkIndex < 3; checkIndex++) {
                                    ((CheckBox) view.findViewById(checkIds[checkIndex]))
                                            .setOnCheckedChangeListener(new CheckChangeListener(this, overlay,
                                                    checkD, checkA, checkS, 1));
                                }
                            }
                        }
                        modeButton.setOnTouchListener(AppUtil.touchHandler);
                    }
                }
                ReliefSeekHelper.setup(this, view, R.string.mapmode_relief_seek_s, R.string.mapmode_relief_seek_s2,
                        true);
                return;
            } else if (action == 49) {
                // Action 49 flips the overlay, saves it, drops its cache and redraws.
                DenpaMapUtil overlay = MapOverlay.trailState;
                if (overlay != null) {
                    LayerSettings settings = overlay.settings;
                    settings.enabled = !settings.enabled;
                    DenpaMapUtil.saveSettings(this, settings);
                    overlay.clearCache();
                    invalidateMap();
                    return;
                }
            } else if (action == 48 && MapOverlay.navState == null) {
                // Action 48 opens the GeoJSON manager only while no editor is active; with one
                // active nothing happens.
                GeoJsonUtil.showManageDialog(this, false, true, new MainActCallback(this, 0));
                return;
            } else if (action == 50) {
                GeoJsonFigureEditor editor = MapOverlay.navState;
                if (editor == null) {
                    MainActCallback callback = new MainActCallback(this, 1);
                    ArrayList files = GeoJsonUtil.listGeoJsonInfos(this, Collections.EMPTY_LIST,
                            GeoJsonUtil.getPrefs(this).getInt("p10", 1), false, null);
                    GeoJsonUtil.expandedIds = new HashSet<>();
                    int size = files.size();
                    // The new figure id is one above the largest: ids 1, 4 and 2 give 5, and no
                    // files give 1.
                    int maxId = 0;
                    int index = 0;
                    while (index < size) {
                        Object file = files.get(index);
                        index++;
                        maxId = Math.max(maxId, ((PaintConfig) file).id);
                    }
                    GeoJsonUtil.startEditMode(this, maxId + 1, null, callback);
                    return;
                }
                // A second action 50 ends the edit.
                editor.finishEditing();
                MapOverlay.navState = null;
                log("gjEditor = null");
                return;
            } else if (action == 30) {
                // Action 30 toggles the measure tool; the map redraws either way.
                GeoMeasure measure = geoMeasure;
                if (measure == null) {
                    GeoMeasure newMeasure = new GeoMeasure(this, measureDescView);
                    geoMeasure = newMeasure;
                    if (newMeasure.useVibration) {
                        AppUtil.checkVbdi4App(newMeasure.activity);
                    }
                    newMeasure.startMode(1);
                } else {
                    measure.finish(false);
                    geoMeasure = null;
                    log("geoMeasure = null");
                }
                invalidateMap();
                return;
            } else if (action == 29) {
                // Action 29 (also -1) closes an open drawer, or opens it, hides the bottom stack
                // and posts action 8 after 1 s.
                if (this.drawerLayout != null) {
                    if (drawerLayout.isDrawerOpen(drawerContent)) {
                        this.drawerLayout.closeDrawer(drawerContent);
                        return;
                    }
                    this.drawerLayout.openDrawer(drawerContent);
                    findViewById(R.id.mainStackBottom).setVisibility(8);
                    mainHandler.postDelayed(new MainActAction(this, 8), 1000L);
                    if (this.googleMapView != null) {
                        invalidateMap();
                        return;
                    }
                }
            } else if (action == 52) {
                // Action 52 opens an external app when its version is at least 1, else its store
                // page.
                if (!AppUtil.isPackageAtLeast(1, this, "com.selrovio.screenonkeep")) {
                    startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse("market://details?id=com.selrovio.screenonkeep")));
                } else {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.setClassName("com.selrovio.screenonkeep", "com.selrovio.screenonkeep.MainAct");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // ignored
                    }
                }
            }
        } else {
            // With auto-tracking saved as on, both 2 and 18 stop it and save the flag as off.
            if (SettingsStore.getStartPrefs(this).getBoolean("PK_ATR", false)) {
                stopTracking();
                SettingsStore.saveAtrFlag(appContext, false);
                updateTrackState();
                return;
            }
            // 18 starts with the saved settings; 2 shows the start dialog.
            if (action == 18) {
                startTracking();
                return;
            }
            View view = getLayoutInflater().inflate(R.layout.trackstart, null);
            RadioGroup intervalGroup = (RadioGroup) view.findViewById(R.id.trackstart_gi);
            RadioGroup methodGroup = (RadioGroup) view.findViewById(R.id.trackstart_gm);
            CheckBox sleepDisableBox = (CheckBox) view.findViewById(R.id.trackstart_sleep_disable);
            CheckBox autoStartBox = (CheckBox) view.findViewById(R.id.trackstart_autostart);
            ViewUtil.setLinkText((TextView) view.findViewById(R.id.trackstart_descLink),
                    getString(R.string.bjh_hidedistauto), new MainActAction(this, 5));
            // The radio for the saved interval is checked; an interval not among the first four
            // entries falls back to the second radio.
            int interval = SettingsStore.getAtInterval(this);
            int[] intervals = SettingsStore.atIntervals;
            int intervalId;
            if (interval == intervals[0]) {
                intervalId = R.id.trackstart_gi0;
            } else if (interval == intervals[1]) {
                intervalId = R.id.trackstart_gi1;
            } else if (interval == intervals[2]) {
                intervalId = R.id.trackstart_gi2;
            } else if (interval == intervals[3]) {
                intervalId = R.id.trackstart_gi3;
            } else {
                intervalId = R.id.trackstart_gi1;
            }
            intervalGroup.check(intervalId);
            // Method 0 is GPS only and 3 network only; the default 4 and any other value select
            // the combined choice.
            int locationMethod = PreferenceManager.getDefaultSharedPreferences(this).getInt("PK_LMETHOD", 4);
            int methodId;
            if (locationMethod == 0) {
                methodId = R.id.trackstart_gm0;
            } else if (locationMethod == 3) {
                methodId = R.id.trackstart_gm1;
            } else {
                methodId = R.id.trackstart_gm2;
            }
            methodGroup.check(methodId);
            boolean fusedDefault = Build.VERSION.SDK_INT >= 28;
            // With the fused provider (default on API 28 and later) the network-only choice is
            // hidden, and a saved network-only choice moves to the combined one.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PK_LOCATION_USE_FUSED", fusedDefault)) {
                view.findViewById(R.id.trackstart_gm1).setVisibility(8);
                if (methodId == R.id.trackstart_gm1) {
                    methodGroup.check(R.id.trackstart_gm2);
                }
            }
            // Providers are checked once here; a grayed choice can still be picked.
            boolean networkEnabled = gpsController.locationManager.isProviderEnabled("network");
            boolean gpsEnabled = gpsController.locationManager.isProviderEnabled("gps");
            // grey out methods whose provider is off
            if (!networkEnabled) {
                ((RadioButton) view.findViewById(R.id.trackstart_gm1)).setTextColor(Color.parseColor("#a0a0a0"));
            }
            if (!gpsEnabled) {
                ((RadioButton) view.findViewById(R.id.trackstart_gm0)).setTextColor(Color.parseColor("#a0a0a0"));
            }
            if (!networkEnabled && !gpsEnabled) {
                ((RadioButton) view.findViewById(R.id.trackstart_gm2)).setTextColor(Color.parseColor("#a0a0a0"));
            }
            sleepDisableBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("PK_AUTOTRACK_SLEEP_DISABLE", true));
            autoStartBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("PK_AUTOTRACK_AUTOSTART", false));
            // A failure to show the dialog is rethrown only in debug mode.
            try {
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_mylocation)
                        .setTitle(R.string.ma_autotrack_dt).setView(view)
                        .setPositiveButton(R.string.ma_autotrack_d_ok,
                                new TrackStartDialogListener(this, methodGroup, intervalGroup, sleepDisableBox,
                                        autoStartBox, networkEnabled, gpsEnabled))
                        .setNegativeButton(R.string.dialog_close,
                                new MultiActionClickListener2(this, sleepDisableBox, autoStartBox, 10))
                        .show();
            } catch (Exception e) {
                if (debugMode) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
    // ---- from MainAct.5.java
	public final void updateZoomControls() {
		// --- ZoomControl
		if (mapType == 4) {
			// Type 4: with rotation from GPS both zoom buttons stay on; otherwise zoom in needs a
			// level index above 0, and zoom out stops once the scale reaches the last level
			// index's value.
			YahooMapView v = yahooMapView;
			ZoomControls z = zoomControls;
			if (MapOverlay.rotationFromGps) {
				z.setZoomInEnabled(true);
				z.setZoomOutEnabled(true);
			} else {
				int[] sa = v.getSelectedIds();
				z.setZoomInEnabled(sa[3] > 0);
				// Zoom out stops once the current scale reaches the largest allowed; the
				// high-resolution mode 1 uses its own limit.
				z.setZoomOutEnabled(sa[2] <= v.getZoomLevels()[v.getMaxLevelIndex()] ? false
										: true);
			}

		} else if (mapType == 0) {
			CyberJpMapView v = cyberJpMapView;
			ZoomControls z = zoomControls;
			if (MapOverlay.rotationFromGps) {
				z.setZoomInEnabled(true);
				z.setZoomOutEnabled(true);
			} else {
				int[] sa = v.getZoomState();
				z.setZoomInEnabled(sa[0] > 0);
				z.setZoomOutEnabled(
						sa[0] >= CyberJpMapView.maxZoomLevel ? false : true);
			}
			// copyright text of the map
			Activity ac = v.activity;
			if (ac != null) {
				TextView text = (TextView) ac
						.findViewById(R.id.txtCymap_copyright);
				String s = v.getCopyright().replace("\n", "");
				text.setText(s);
			}

		} else if (mapType == 2 || mapType == 3) {
			// Types 2 and 3: the update is posted to the map view's handler; nothing happens
			// before the view exists.
			GoogleMapV2View v = googleMapView;
			if (v != null) {
				ZoomControls z = zoomControls;
				v.handler.post(new TrackTaskRunnable(v, 23, z));
			}

		} else if (mapType == 7) {
			ExternalMapView v = externalMapView;
			ZoomControls z = zoomControls;
			// Type 7: zoom in needs an index above 0 and zoom out one below the last; with 10
			// levels index 9 turns zoom out off.
			int sz = GeoUtil.findRotatedIndex(ExternalMapView.zoomLevels,
					v.zoomScale);
			z.setZoomInEnabled(sz > 0);
			z.setZoomOutEnabled(
					sz >= ExternalMapView.zoomLevels.length - 1 ? false
							: true);

		} else if (mapType == 8 || mapType == 9 || mapType == 10) {
			// Types 8 to 10: the limits are the view's own minZoomIndex and maxZoomIndex.
			TileMapView v = tileMapView;
			ZoomControls z = zoomControls;
			if (MapOverlay.rotationFromGps) {
				z.setZoomInEnabled(true);
				z.setZoomOutEnabled(true);
			} else {
				int[] sa = v.getSelectedIds();
				z.setZoomInEnabled(sa[0] > v.minZoomIndex);
				z.setZoomOutEnabled(
						sa[0] >= v.maxZoomIndex ? false : true);
			}
			if (v.mainActivity != null) {
				String s = v.copyrightText().replace("\n", "");
				TextView text = (TextView) v.mainActivity
						.findViewById(R.id.txtCymap_copyright);
				text.setText(s);
			}
		}

		// The bar is made invisible rather than gone, so it keeps its space in the layout.
		if (zoomControls != null) {
			zoomControls.setVisibility(
					MapOverlay.showZoomBar ? View.VISIBLE : View.INVISIBLE);
		}

		// 上ツールバー
		View llMainCommonTop = findViewById(R.id.llMainCommonTop);
		// Layouts without the top bar skip this.
		if (llMainCommonTop != null)
			llMainCommonTop.setVisibility(
					DispSettingAct.isTopBarVisible(this) ? View.VISIBLE : View.GONE);

	}

	/**
	 * Sets the one-shot argument, then runs action cId, which reads and clears it.
	 */
	public final void setMessageAndRefresh(String msg, int cId) {
		pendingMenuArg = msg;
		handleMenuCommand(cId);
	}

	/**
	 * Starts location updates for auto-tracking. Without fine location permission it asks with
	 * code 103 and returns; onRequestPermissionsResult calls it again on a grant. When no usable
	 * provider is on it toasts and returns before PK_ATR is saved, so the flag stays as it was.
	 */
	public final void startLocation() {
		int[] requestCodes = RuntimePermissions.requestCodes;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			RuntimePermissions.requestPermissions(this,
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					"",
					103);
			return;
		}

		final GpsController l = gpsController;

		// Cleared first, so pauseProcess sees running updates and calls stopGps.
		l.cancelled = false;

		int[] atIntervals = SettingsStore.atIntervals;
		// Keep-screen-on (default on) is undone by stopGps.
		if (PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("PK_AUTOTRACK_SLEEP_DISABLE", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			logDebug("KEEP_SCREEN_ON");
		}

		final Context context = l.context;

		// 対応するProviderをuseLocProviderに集める
		int methodSetting = PreferenceManager.getDefaultSharedPreferences(
				context).getInt("PK_LMETHOD", 4);
		GpsController.log("methodSetting=" + methodSetting);

		GpsController.log("startGps");
		// An interval of 1 s or less counts as auto tracking and turns on long restarts.
		boolean autoTracking = SettingsStore.getAtInterval(context).intValue() <= 1;
		l.autoTracking = autoTracking;
		l.longRestart = autoTracking;
		l.detectMode = 2;

		List<String> useLocProvider = new ArrayList<String>();
		// Method 0 needs GPS and 3 needs network; any other uses whichever of the two is on,
		// failing only when neither is. networkRequireLevel is 0 for GPS only and 100 otherwise.
		if (methodSetting == 0) {
			String nm = LocationManager.GPS_PROVIDER;
			if (l.locationManager.isProviderEnabled(nm)) {
				useLocProvider.add(nm);
			} else {
				Toast.makeText(context, R.string.gc_1, Toast.LENGTH_LONG).show();
				updateAutoTrackButton();
				return;
			}
			l.networkRequireLevel = 0L;
		} else if (methodSetting == 3) {
			String nm = LocationManager.NETWORK_PROVIDER;
			if (l.locationManager.isProviderEnabled(nm)) {
				useLocProvider.add(nm);
			} else {
				Toast.makeText(context, R.string.gc_network_disabled,
						Toast.LENGTH_LONG).show();
				updateAutoTrackButton();
				return;
			}
			l.networkRequireLevel = 100L;
		} else {
			if (l.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				useLocProvider.add(LocationManager.GPS_PROVIDER);
			if (l.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				useLocProvider.add(LocationManager.NETWORK_PROVIDER);

			if (useLocProvider.isEmpty()) {
				Toast.makeText(context, R.string.gc_no_provider, Toast.LENGTH_LONG)
						.show();
				updateAutoTrackButton();
				return;
			}
			l.networkRequireLevel = 100L;
		}
		GpsController.log("useLocProvider=" + useLocProvider + ",networkRequireLevel="
				+ l.networkRequireLevel);
		// The progress handler's first message is sent at once; stopGps removes it.
		androidx.appcompat.app.ProgressHandler handler = new androidx.appcompat.app.ProgressHandler(l.activity);
		l.searchHandler = handler;
		handler.removeMessages(0);
		handler.sendMessageDelayed(handler.obtainMessage(0), 0L);
		GpsController.log("Handler started");

		boolean useFused = PreferenceManager.getDefaultSharedPreferences(l.context)
				.getBoolean("PK_LOCATION_USE_FUSED",
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);

		if (useFused) {
			if (l.locationCallback == null) {
				l.locationCallback = new GpsCallback();
			}

			// 秒ms変換
			int atMilliSec = Math.max(
					SettingsStore.getAtInterval(l.context).intValue(),
					1) * 1000;
			// Seconds to milliseconds with a floor of 1 s: an interval of 0 gives 1000 ms and 5
			// gives 5000; the same value is passed as both intervals.
			GpsCallback bmActCb = l.locationCallback;
			Context ctx = l.context;
			long interval = atMilliSec;

			GpsLocationListener listener = new GpsLocationListener(l);
			FollowUpRunnable onFailure = new FollowUpRunnable(26);

			// Started under GpsCallback.lock, the lock stopGps takes to remove it.
			synchronized (GpsCallback.lock) {
				bmActCb.start(ctx, interval, interval, methodSetting, listener,
						onFailure);
			}

		} else {
			// The wake lock is taken only on this path; stopGps releases it on the matching path.
			if (l.wakeLock != null) {
				l.wakeLock.acquire();
				GpsController.log("wakelock acuired");
			}
			for (String provider : useLocProvider) {
				l.startRequest(provider);
			}
		}

		// Saved only after a provider was started, so a failed start leaves the flag alone.
		SettingsStore.saveAtrFlag(this, true);

		// PK_COMPASS_GARROW (default on) also starts compass mode 3.
		if (PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("PK_COMPASS_GARROW", true)) {
			compassControl.start(3);
		}

		updateAutoTrackButton();
	}

	/**
	 * Rebuilds the parallel per-bookmark arrays from bookmarkList; all are reallocated to the
	 * record count, so index i means the same bookmark in each. A NullPointerException while
	 * parsing ends the rebuild early (rethrown in debug), leaving later slots at their defaults
	 * and the skip flags unsynced. refreshSafely wraps it against re-entry.
	 */
	public final void rebuildArrays() {
		if (bookmarkList == null)
			return;
		// Works on a copy, which becomes bookmarkList at the end.
		ArrayList<String> lines = new ArrayList<String>(bookmarkList);
		final int sz = lines.size();

		colorIndexes = new int[sz];
		colorIndexes2 = new int[sz];
		menuLabels = new String[sz];
		categories = null;
		rawBuffer = new byte[sz];
		selectedIndex2 = -1;
		altitudes = new int[sz];
		shortValues = new short[sz];
		enabledFlags = new boolean[sz];

		hashB.clear();
		extras.clear();
		// Cached photo bitmaps are recycled and cleared along with the index maps.
		clearPhotoBitmapCache();

		byteBuf = new byte[sz];
		extraBytes = new byte[sz];

		logDebug("UpdateBkAry 1:" + sz);

		List<String> batchLoadLines = new ArrayList<String>();
		String batchLoadLabel = getString(R.string.mx_batchloadbtn2);

		final BookmarkEntry entry = new BookmarkEntry();
		// One entry and one 21-slot holder are reused for every record; each value is copied out
		// into the arrays before the next parse.
		String[] mapHolder = new String[21];
		for (int i = 0; i < sz; ++i) {
			try {
				entry.parseInto(lines.get(i), mapHolder);
			} catch (NullPointerException e) {
				if (debugMode) {
					throw e;
				}
				return;
			}

			this.colorIndexes[i] = (int) (1e6 * entry.lon);
			this.colorIndexes2[i] = (int) (1e6 * entry.lat);
			this.menuLabels[i] = entry.label;
			if (batchLoadLabel.equals(this.menuLabels[i])) {
				batchLoadLines.add(lines.get(i));
			}
			final byte g1 = rawBuffer[i] = entry.type;

			if (entry.groupIdByte == 1) {
				selectedIndex2 = i;
			}

			// byteB 1 multiplies by 1000: shortA 3 gives 3000.
			int u = entry.byteB == 1 ? 1000 : 1;
			altitudes[i] = entry.shortA * u;
			// A pin index of -1 falls back to altitudeCode; anything below 0 or at or past
			// pinCount then becomes 0.
			this.shortValues[i] = entry.shortC != -1 ? entry.shortC
					: entry.altitudeCode;

			if (this.shortValues[i] < 0) {
				int[] pinDrawableIds = CommonGraphics.pinDrawableIds;
				this.shortValues[i] = 0;
			} else if (this.shortValues[i] >= CommonGraphics.pinCount) {
				this.shortValues[i] = 0;
			}

			this.enabledFlags[i] = entry.checked;

			if (g1 == 2) {
				Pair p = new Pair(entry.timestamp, entry.flagsInt);
				hashB.put(i, p);
			}

			if (entry.sortOrder != 0) {
				extras.put(i, entry.sortOrder);
			}
		}

		logDebug("UpdateBkAry 2");

		// Fills the freshly sized skip flags by count.
		this.syncBookmarkSkipMode();
		bookmarkList = lines;

		// Records whose label equals the batch-load string go to a background dispatch unless
		// hasLocation is set.
		if (!batchLoadLines.isEmpty() && !hasLocation) {
			DispatchTask a = new DispatchTask(this, 6, batchLoadLines);
			BookmarkStorage.runInBackground(a);
		}

		logDebug("UpdateBkAry 3");

		// Only the first rebuild empties cache and starts background action 11.
		if (!this.bookmarksLoaded) {
			this.bookmarksLoaded = true;
			cache.clear();
			BookmarkStorage.runInBackground(new MainActAction(this, 11));
		}

		logDebug("UpdateBkAry 4");

	}

	// null if the message bar is hidden or holds no entry
	public final BookmarkEntry getSelectedItem() {
		// jumpHistViews[0] is expected to carry a LabelIndex tag whenever it is visible.
		if (jumpHistViews[0].getVisibility() != View.VISIBLE) {
			return null;
		}
		// The tag label is the history id that jumpToBookmark stored (the bookmark's regDate as
		// text); parseLine reads it into a new entry.
		String s1 = ((LabelIndex) jumpHistViews[0].getTag()).label;
		if (TextUtils.isEmpty(s1))
			return null;
		else {
			BookmarkEntry entry = new BookmarkEntry();
			entry.parseLine(s1);
			return entry;
		}
	}

	public final int getMapScale() {
		// Map types 2 and 3: the scale whose Google level (zoomMaxLevels) is the camera's.
		if (mapType == 2 || mapType == 3) {
			return GeoUtil.findRotatedIndex(GoogleMapV2View.zoomMaxLevels, googleMapView.getSelectedIds()[1]);
		} else if (mapType == 4) {
			// Type 4 reports its scale index as its first selected id; other types map their zoom
			// index through YahooMapView.defaultScales.
			int[] sa = yahooMapView.getSelectedIds();
			return sa[0];
		} else {
			return YahooMapView.defaultScales[getScaleIndex()];
		}
	}

    // ---- from MainAct.6.java
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles results of started activities by request code. Codes 2 and 6 are handled first,
        // and code 6 then refreshes track levels. After that, codes 6, 21 and 14 with extras
        // remove and load tracks, and everything else goes through the request-code chain.
        if (requestCode == 2 || requestCode == 6) {
            logDebug("onActivityResult: ACT_BOOKMARK_VIEW or ACT_GPX_MANAGE:" + resultCode);
            // A result with extras carries record points only for 6 ("poi"); a result without
            // extras hands a chosen point through SharedPreferences "SelectViewResult".
            if (resultCode == RESULT_OK) {
                if (intent != null && intent.getExtras() != null) {
                    if (requestCode == 6) {
                        Bundle extras = intent.getExtras();
                        if (extras != null && extras.getString("poi") != null) {
                            pointsY = TorvetroAct.parsePoints(extras.getString("poi"));
                            updateYrecButtons();
                        }
                    }
                } else {
                    // The selected point is handed over through shared preferences
                    SharedPreferences prefs = getSharedPreferences("SelectViewResult", 0);
                    float x = prefs.getFloat("x", 0.0F);
                    float y = prefs.getFloat("y", 0.0F);
                    String name = prefs.getString("name", "");
                    String desc = prefs.getString("desc", "");
                    int type = prefs.getInt("type", 0);
                    long regDate = prefs.getLong("regdate", 0L);
                    int locMode = prefs.getInt("locmode", 0);
                    short color = (short) prefs.getInt("color", 0);
                    // Colors below 0 or at or past pinCount become 0: with a pinCount of 20, 25
                    // becomes 0.
                    if (color >= 0) {
                        if (color >= CommonGraphics.pinCount) {
                            color = 0;
                        }
                    } else {
                        int[] pinColors = CommonGraphics.pinColors;
                        color = 0;
                    }
                    short pinColor = CommonGraphics.clampPinIndex((short) prefs.getInt("pcolor", -1));
                    int apIndex = prefs.getInt("apindex", 0);
                    int groupId = prefs.getInt("groupid", 0);
                    logDebug("x=" + x + ",y=" + y);
                    this.bookmarkList = BookmarkEntry.loadRecords(this);
                    double lat = y;
                    double lon = x;
                    // x and y are degrees, longitude first; the bookmark joins the jump history,
                    // then the map moves and redraws.
                    jumpToBookmark(lon, lat, name, desc, type, regDate, locMode, color, false, pinColor, apIndex, groupId);
                    postTrackPosition(lon, lat, true);
                    refreshOverlay();
                }
            } else if (requestCode == 2) {
                try {
                    // A cancelled bookmark view still redraws the map from scratch; failures are
                    // ignored.
                    updateMapMode(true);
                } catch (Exception ignore) {
                }
            }
        }

        if (requestCode == 6 && layerStack != null) {
            // After the track manager returns, whatever the result, each shown segment takes its
            // level and parent index from its saved record, and the track paints reload.
            BookmarkAction bookmarkAction = new BookmarkAction(this);
            for (TrackData segment : layerStack.segments) {
                TrackRecord info = bookmarkAction.get(segment.name);
                segment.level = info.extraFlags;
                segment.parentIndex = info.extraIndex;
            }
            ui.MapState.loadTrackPaints(this);
        }

        // The test groups as (not 6, 21 or 14) or no intent or no extras, so only 6, 21 and 14
        // with extras reach the else branch.
        if (requestCode != 6 && requestCode != 21 && requestCode != 14 || intent == null || intent.getExtras() == null) {
            if (requestCode == 3) {
                logDebug("onActivityResult: ACT_VOICE_RECOGNIZE");
                if (resultCode == RESULT_OK) {
                    // The first recognition result, with spaces removed, becomes the search word.
                    ArrayList<String> matches = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
                    if (matches.size() > 0) {
                        String searchWord = matches.get(0).replace(" ", "");
                        mainHandler.post(new MainActTask2(this, searchWord, 1));
                    }
                }
            } else if (requestCode == 4) {
                logDebug("onActivityResult: ACT_SETTING");
                updateOrientation();
                updateLayout();
                updateZoomControls();
                ui.MapState.loadTrackPaints(this);
                // The 16-bit tile setting is read again after the settings change.
                useRgb565 = Storage.isPrtilcEnabled(this);
            } else if (requestCode == 16) {
                logDebug("onActivityResult: ACT_DISP_SETTING");
                try {
                    refreshSettings();
                } catch (Exception ex) {
                    if (debugMode) {
                        throw new RuntimeException(ex);
                    }
                }
            } else if (requestCode == 93) {
                logDebug("onActivityResult: INTENT_CODE_VOICE_FOR_BOOKMARK_ADD");
                // The first recognition candidate becomes the new bookmark's name; a cancelled or
                // empty recognition still opens the register dialog, with no name.
                String val = "";
                if (resultCode == RESULT_OK && intent != null) {
                    ArrayList<String> matches = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
                    if (matches != null && !matches.isEmpty()) {
                        val = matches.get(0);
                    }
                }
                mainHandler.post(new MainActTask2(this, val, 2));
            } else if (requestCode == 7) {
                logDebug("onActivityResult: ACT_LOCATIONSETTING_FOR_EXIT");
                CyberJpMapView.finishAfterLocationSetting(this);
            } else {
                String recordedFilename = null;
                Waypoint arrivalPoint = null;
                if (requestCode == 8) {
                    // Code 8: the recording's file path is read from the returned URI's "_data"
                    // column, copied into the photo folder, the original deleted, and the register
                    // dialog opened at the map centre with type 1.
                    Waypoint currL = getCurrentPoint();
                    MyLocDialog.debugLog("onSoundRecordCallback");
                    if (intent == null) {
                        MyLocDialog.debugLog("intent is null");
                    } else if (intent.getData() != null) {
                        Cursor cursor = managedQuery(intent.getData(), null, "", null, null);
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            recordedFilename = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                        }
                        long milliSec = System.currentTimeMillis();
                        String saveFileName = MyLocDialog.photoFilePath(this, milliSec, 1);
                        if (saveFileName != null) {
                            MyLocDialog.debugLog("recordedFilename=" + recordedFilename);
                            MyLocDialog.debugLog("saveFileName=".concat(saveFileName));
                            try {
                                File original = new File(recordedFilename);
                                BookmarkStorage.copyFile(original, new File(saveFileName));
                                if (original.delete()) {
                                    MyLocDialog.debugLog("deleted:" + recordedFilename);
                                } else {
                                    MyLocDialog.debugLog("delete failed:" + recordedFilename);
                                }
                                int groupId = SettingsStore.getLastBookmarkGroupId(this);
                                BookmarkAct.showRegisterDialog(this, new Handler(), "", "", groupId, currL.lon, currL.lat, -milliSec, 1,
                                        false, this.bookmarkListener, true, (short) -1);
                            } catch (IOException e3) {
                                MyLocDialog.debugLog(e3.toString());
                                Toast.makeText(this, R.string.mld_sound_save_err, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else if (requestCode == 9) {
                    logDebug("onActivityResult: INTENT_CODE_VOICE_TRACK_SAVE");
                    String name4;
                    if (resultCode == RESULT_OK) {
                        ArrayList<String> matches = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
                        // An empty list, or a result that is not OK, falls back to
                        // GeoMeasure.name.
                        name4 = matches.size() > 0 ? matches.get(0).replace(" ", "") : GeoMeasure.name;
                    } else {
                        name4 = GeoMeasure.name;
                    }
                    mainHandler.post(new MainActTask2(this, name4, 3));
                } else if (requestCode == 10) {
                    if (resultCode == RESULT_OK) {
                        hasPendingResult = MyLocDialog.handleCameraResult(this, intent);
                    }
                } else if (requestCode == 11) {
                    if (resultCode == RESULT_OK) {
                        hasPendingResult = MyLocDialog.handlePhotoSelectResult(this, intent);
                    }
                } else if (requestCode == 13) {
                    logDebug("onActivityResult: ACT_YAMARECOACT");
                    if (resultCode == RESULT_OK) {
                        Bundle extras = intent.getExtras();
                        // The record list passes a temporary file path in "PL"; the file is read
                        // and deleted before parsing.
                        File tempGpx = new File(extras.getString("PL"));
                        String points = BookmarkStorage.readFileString(tempGpx);
                        tempGpx.delete();
                        pointsY = TorvetroAct.parsePoints(points);
                        updateYrecButtons();
                        refreshOverlay();
                    } else {
                        Toast.makeText(this, R.string.ma_t_yrec_nodata, Toast.LENGTH_LONG).show();
                    }
                } else if (requestCode == 15) {
                    if (GeoJsonUtil.supportsSaf() && resultCode == RESULT_OK) {
                        GeoJsonUtil.saveSafUri(this, "[SAF@EXTMIMPORT]", intent.getData());
                    }
                    // The map-select dialog reopens on its third tab, whether or not a URI was
                    // saved.
                    showMapSelectDialog(2);
                } else if (requestCode == 20) {
                    if (GeoJsonUtil.supportsSaf() && resultCode == RESULT_OK) {
                        GeoJsonUtil.saveSafUri(this, "[SAF@GJIMPORT]", intent.getData());
                    }
                    // The GeoJSON manager reopens with its first flag set after the URI is saved.
                    GeoJsonUtil.showManageDialog(this, true, false, new MainActCallback(this, 3));
                } else if (requestCode == 17) {
                    // Picked files are copied into the cache folder and the first becomes
                    // "TMUIMP"; with none picked, the path saved earlier is used again.
                    File tmsDir = new File(getCacheDir(), "SafV19ChoiceFile");
                    ArrayList al = new ArrayList<>();
                    if (intent != null) {
                        if (intent.getClipData() == null) {
                            File outFile = BookmarkStorage.saveUriToFile(this, tmsDir, intent.getData(), false);
                            if (outFile != null) {
                                al.add(outFile);
                            }
                        } else {
                            for (int index = 0; index < intent.getClipData().getItemCount(); index++) {
                                File outFile = BookmarkStorage.saveUriToFile(this, tmsDir, intent.getClipData().getItemAt(index).getUri(), false);
                                if (outFile != null) {
                                    al.add(outFile);
                                }
                            }
                        }
                    }
                    if (al.size() > 0) {
                        SettingsStore.putPrefString(this, "TMUIMP", ((File) al.get(0)).getAbsolutePath());
                    }
                    String importPath = SettingsStore.getPrefString(this, "TMUIMP");
                    TileMapUtil.logDebug("imptile:" + importPath);
                    if (!TextUtils.isEmpty(importPath)) {
                        TileMapUtil.showEditLayerDialog(this, BookmarkStorage.readFileString(new File(importPath)), false, new ResetRunnable(3));
                    }
                } else if (requestCode == 30) {
                    // A cancelled shortcut creation with an existing shortcut file asks what to do
                    // with it; otherwise the result goes to a background task.
                    File tmsFile = TileMapUtil.shortcutFile(this, getSharedPreferences("tmutil", 0).getInt("s1", 0));
                    if (resultCode != RESULT_OK && tmsFile.exists()) {
                        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.dialog_confirm)
                                .setMessage(R.string.tmu_customshortcut_canceled_dm)
                                .setPositiveButton(R.string.dialog_yes, new ChoiceClickListener(19))
                                .setNegativeButton(R.string.dialog_no, new DialogClickListener(4, tmsFile))
                                .show();
                    } else {
                        BookmarkStorage.runInBackground(new UiTask(intent, this, tmsFile, 14, false));
                    }
                } else if (requestCode == 28) {
                    MainActAction action = new MainActAction(this, 9);
                    File mbtilesDir = AppUtil.getMbtilesDir(this);
                    DispatchTask cont = new DispatchTask(7, this, action);
                    // The import count is 0 with no intent, 1 for a single URI and the clip count
                    // otherwise; 0 shows an error and runs the follow-up at once.
                    int impCount;
                    if (intent == null) {
                        impCount = 0;
                    } else if (intent.getClipData() == null) {
                        impCount = 1;
                    } else {
                        impCount = intent.getClipData().getItemCount();
                    }
                    if (impCount == 0) {
                        Toast.makeText(this, R.string.exmu_err1, Toast.LENGTH_SHORT).show();
                        cont.run();
                    } else {
                        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.dialog_confirm)
                                .setMessage(getString(R.string.mbtu_import_confirm,
                                Integer.valueOf(impCount)))
                                .setPositiveButton(R.string.dialog_ok,
                                new DialogClickHandler3(this, intent, mbtilesDir, cont, 8, false))
                                .setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(18)).show()
                                .setOnCancelListener(new CancelHandler(9, cont));
                    }
                } else if (requestCode == 18 && resultCode == RESULT_OK) {
                    if (intent.getExtras() != null) {
                        // Both coordinates 0 count as no point.
                        double r1 = intent.getDoubleExtra("R1", 0.0);
                        double r2 = intent.getDoubleExtra("R2", 0.0);
                        if (r1 != 0.0 || r2 != 0.0) {
                            arrivalPoint = new Waypoint();
                            arrivalPoint.lon = r1;
                            arrivalPoint.lat = r2;
                        }
                    }
                    if (arrivalPoint != null) {
                        postTrackPosition(arrivalPoint.lon, arrivalPoint.lat, true);
                    }
                } else if (requestCode == 23) {
                    BookmarkFactory.handleResult(this, resultCode, intent);
                } else if (requestCode == 24) {
                    Toast.makeText(this,
                            resultCode == RESULT_OK ? R.string.gma_bt_send_ok
                            : R.string.gma_bt_send_err, Toast.LENGTH_SHORT).show();
                } else if (requestCode == 25) {
                    // Failure returns at once; success wipes and recreates the "temp" folder and
                    // extracts into it on a ChizTask thread behind a progress dialog.
                    Bundle extras = intent != null ? intent.getExtras() : null;
                    if (resultCode != RESULT_OK || extras == null) {
                        Toast.makeText(this, R.string.gma_bt_recv_err, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String p1 = extras.getString("p1");
                    File tmpDir = new File(p1);
                    String sdCardRoot = SdCardManageAct.getChizroidSdPath(this);
                    File gpxDirTmp = new File(sdCardRoot, "temp");
                    BookmarkStorage.deleteRecursively(gpxDirTmp);
                    gpxDirTmp.mkdirs();
                    if (!gpxDirTmp.exists()) {
                        Toast.makeText(this, R.string.sa_disable_sdcard_dm, Toast.LENGTH_LONG).show();
                    } else {
                        DetachSafeProgressDialog progressDialog = BookmarkStorage.createProgressDialog(this, getString(R.string.yrrx_savegpx1));
                        progressDialog.show();
                        new ChizTask(tmpDir, gpxDirTmp, this, progressDialog, 1).start();
                    }
                } else if (requestCode == 26) {
                    GeoJsonUtil.onSafResult(this, intent, resultCode, "[SAF@GJEXPORT]");
                } else if (requestCode == 29) {
                    GeoJsonUtil.onSafResult(this, intent, resultCode, "[SAF@BACKEXPORT]");
                } else if (requestCode == 27) {
                    // Code 27 runs action 10 after 1 s.
                    new Handler().postDelayed(new MainActAction(this, 10), 1000L);
                }
            }
        } else {
            // Remove the tracks listed in "rg" and load the ones in "rt"
            String removeData = intent.getExtras().getString("rg");
            logDebug("RG:" + removeData);
            // The current external URL is saved before removal, so it can be put back below.
            String currentUrl = extraUrl;
            if (!TextUtils.isEmpty(removeData)) {
                for (String r : TextUtils.split(removeData, ",")) {
                    // Stops once the last track is gone, since layerStack is then null.
                    if (layerStack == null) {
                        break;
                    }
                    if (!TextUtils.isEmpty(r)) {
                        int index = 0;
                        while (true) {
                            TrackData[] segments = layerStack.segments;
                            if (index >= segments.length) {
                                break;
                            }
                            if (r.equals(segments[index].name)) {
                                // Segment index 0 is the current track, so TrackChart.removeTrack
                                // gets index - 1.
                                TrackChart.removeTrack(this, index - 1);
                                // Removing the last track leaves layerStack null, so the layer mode is
                                // reset and the scan of this name stops.
                                if (layerStack == null) {
                                    updateLayerMode(-1);
                                    break;
                                }
                            }
                            index++;
                        }
                    }
                }
            }
            Parcelable[] parcels = intent.getExtras().getParcelableArray("rt");
            if (parcels != null && parcels.length > 0) {
                // If removing tracks cleared extraUrl and the same URL is among the tracks to
                // load, it is restored.
                if (currentUrl != null && extraUrl == null) {
                    for (Parcelable parcel : parcels) {
                        if (((Storage.AutoLoadTrackInfo) parcel).fileName.equals(currentUrl)) {
                            extraUrl = currentUrl;
                            break;
                        }
                    }
                }
                autoLoadTracks(parcels);
            }
        }
    }

    /**
     * Only the screen size and the zoom-control layout update; the activity gets the change
     * itself, so its layout is not rebuilt.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        logDebug("onConfigurationChanged");
        DisplayMetrics metrics = AppUtil.getDisplayMetrics(this);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        AppUtil.layoutZoomControls(mapType, densityScale, zoomControls, findViewById(R.id.mainStackBottom),
                (TextView) findViewById(R.id.txtCymap_copyright));
    }
    // ---- from MainAct.7.java
    @Override
    public final void onDestroy() {
        logDebug("onDestroy");

        super.onDestroy();
    }

    /**
     * In multi-window mode an activity can be paused while still visible, so pausing is left to
     * onStop there; otherwise it happens here.
     */
    @Override
    public final void onPause() {
        logDebug("onPause");
        if (!AppUtil.isInMultiWindow(this)) pauseProcess();
        super.onPause();
    }

    /**
     * Routes permission answers: 103 restarts location and 106 to 108 run pendingTask. Other codes
     * go to RuntimePermissions.handleResult for the two permission sets, and only when neither
     * handles them are 101 and 102 acted on here.
     */
    @Override
    public final void onRequestPermissionsResult(final int requestCode, String[] permissions, final int[] grantResults) {
        logDebug("onRequestPermissionsResult:"+requestCode);
        if (requestCode==103) {
            if (RuntimePermissions.isGranted(grantResults)) {
                startLocation();
            }
        } else if (requestCode==106 || requestCode==107 || requestCode==108) {
            if (RuntimePermissions.isGranted(grantResults)) {
                if (pendingTask!=null) pendingTask.run();
            }
        } else if (!RuntimePermissions.handleResult(this, requestCode, grantResults, RuntimePermissions.permissions, RuntimePermissions.requestCodes, new MainActAction(this, 16))
                && !RuntimePermissions.handleResult(this, requestCode, grantResults, RuntimePermissions.storagePermissions, RuntimePermissions.storageRequestCodes, new MainActAction(this, 17))) {
            RuntimePermissions.logDebug("onRequestNecessaryPermissionsResult:" + requestCode);
            if (requestCode == 101) {
                // A storage grant (101) applies the defaults and starts a fresh MainAct before
                // finishing this one; a denial only finishes.
                if (grantResults.length>0 && grantResults[0]==0) {
                    applyDefaultSettings();
                    Intent intent = new Intent(this, MainAct.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            } else if (requestCode == 102) {
                // 102 restarts regardless of the answer.
                applyDefaultSettings();
                Intent intent = new Intent(this, MainAct.class);
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        logDebug("onResume");

        // Outside multi-window, resuming happens here; inside it, onStart does it.
        if (!AppUtil.isInMultiWindow(this)) resumeProcess();
    }

    /**
     * Dismisses the live view's state, registers for marker broadcasts, reloads the compass
     * drawer, and resumes here in multi-window mode.
     */
    @Override
    public final void onStart() {
        logDebug("onStart");
        super.onStart();

        MapViewCallback mapView = getCurrentMapView();
        if (mapView != null) mapView.dismiss();

        // Start to receive Marker position from other threads
        updateReceiver = new MainActUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selrovio.chizroid.MAINACT_BKJUMPEDXY");
        if (Build.VERSION.SDK_INT>=34) {
            registerReceiver(updateReceiver, filter, 4);
        } else {
            registerReceiver(updateReceiver, filter);
        }

        if (MapOverlay.compassDrawer!=null) {
            // The compass drawer reloads in the background and calls action 18 when done.
            MapOverlay.compassDrawer.reloadAsync(Collections.EMPTY_SET, new MainActAction(this, 18));
        }

        if (AppUtil.isInMultiWindow(this)) resumeProcess();
    }

    /**
     * Stop-time work in order: pause in multi-window mode, unregister the receiver, stop the
     * compass drawer, then (unless agreePending) trim the tile cache, purge work files, save the
     * rotation mode, and when flagPending is set release storage access, purge downloads and temp
     * files and end the process.
     */
    @Override
    public final void onStop() {
        logDebug("onStop");

        if (AppUtil.isInMultiWindow(this)) pauseProcess();

        if (updateReceiver!=null)   {
            unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }

        if (MapOverlay.compassDrawer !=null) MapOverlay.compassDrawer.stopRequested = true;

        if (agreePending) {
            logDebug("Skip onStop process for agree process");
            super.onStop();
            return;
        }

        // Delete too old files
        if (!SettingsStore.isMapViewOffline(this)) {
            int limitMb = SettingsStore.getCacheSizeLimit(this);
            if (limitMb != 0) {
                File[] cacheFiles = BookmarkStorage.listFilesSafe(getCacheDir(), null);
                // About 45 KB per file is allowed: a 100 MB limit gives 100 × 1024 / 45 = 2275
                // files. At most 100 of the excess go per stop, oldest first.
                int limitNum = (int) (limitMb * 1024 / 45.0F);
                int deleteNum = cacheFiles.length - limitNum;
                ImageCache.log("fileNum=" + cacheFiles.length + ", limitNum=" + limitNum);
                if (deleteNum > 0) {
                    if (deleteNum > 100) deleteNum = 100;
                    ImageCache.log("delete " + deleteNum + " files");

                    // Oldest files first
                    TreeMap sorted = new TreeMap<>();
                    for (int i=0; i<cacheFiles.length; i++) {
                        File f = cacheFiles[i];
                        sorted.put(f.lastModified(), f.getPath());
                    }
                    Iterator it = sorted.entrySet().iterator();
                    int deleted = 0;
                    while (deleted < deleteNum && it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        new File((String) entry.getValue()).delete();
                        deleted++;
                        ImageCache.log("deleted (" + entry.getKey() + "):" + (String) entry.getValue());
                    }
                } else {
                    ImageCache.log("deleteForCacheSizeLimit: Delete not required");
                }
            }
        } else {
            logDebug("Skip: deleteForCacheSizeLimit");
        }

        // Purge old files in workout dir (older than now-24h)
        File[] workoutFiles = BookmarkStorage.listFilesSafe(new File(SdCardManageAct.getWorkPath(this, getCacheDir().getAbsolutePath(), true), "workout"), null);
        // 86,400,000 ms is 24 hours; only files ending in ".chizroid" are considered.
        long limitTime = System.currentTimeMillis() - 86400000L;
        for (File f : workoutFiles) {
            if (f.isFile() && f.getName().endsWith(".chizroid") && f.lastModified() < limitTime) {
                boolean r = f.delete();
                BookmarkStorage.logFileDebug("Delete:" + f.getAbsolutePath() + ":" + r);
            }
        }

        if (flagPending) {
            // The saved auto-track flag becomes the auto-start preference, so the next start
            // follows it.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PK_AUTOTRACK_AUTOSTART", false)) {
                SettingsStore.saveAtrFlag(appContext, true);
            } else {
                SettingsStore.saveAtrFlag(appContext, false);
            }

            if (System.currentTimeMillis() - ui.MapState.lastDrawTime < 2000L) {
                logDebug("Resque");
                // Setting 53 (the main menu button) is switched back on and written at once, so
                // the next start has a way into the menu.
                DispSettingAct.putBooleanSetting(this, 53, true, true);
            }

            PickListener saf = MapOverlay.safAccess;
            if (saf != null) {
                // The storage provider client is released and every reference to it dropped.
                ContentProviderClient client = (ContentProviderClient) saf.b;
                if (client != null) {
                    client.release();
                    saf.b = null;
                    if (debugMode) {
                        Log.d("**chiz SafUtil", "cpc released");
                    }
                }
                saf.c = null;
                saf.d = null;
                MapOverlay.safAccess = null;
            }
        }

        SharedPreferences.Editor editor;

        editor = getSharedPreferences("STRT", MODE_PRIVATE).edit();
        editor.putBoolean("PK_IHU", compassInitialized);
        // Written with commit, synchronously, since the process may end further down.
        editor.commit();

        MapViewCallback mapView = getCurrentMapView();
        // The live view gets its refresh call.
        if (mapView != null) mapView.refresh();

        // Purge downloaded map files which are not in the md5 list
        if (flagPending && !BatchDownloaderService.isRunning(this) && !ExternalImportService.isServiceRunning(this)) {
            // Skipped while the batch download or external import service runs.
            File[] files = BookmarkStorage.listFilesSafe(AsyncLoadTask.cacheFile(this, "0").getParentFile(), new ExtensionFilter(4));
            if (debugMode) GpxUtil.logDebug("files=" + files.length);

            if (files.length>0) {
                // Obtain Md5 List
                File f = TrackStore.getMetaFile(this);

                ArrayList md5list = new ArrayList<>();
                // Reads the md5 list under TrackStore.lock so it is never read while half written.
                synchronized (TrackStore.lock) {
                    String c = BookmarkStorage.readFileString(f);

                    String[] lns = c.split("\n");
                    for (int i=0; i<lns.length; i++) {
                        String[] sp = lns[i].split("\t");
                        if (sp.length>7) md5list.add(sp[7]);  //7:fn md5
                    }
                }
                GpxUtil.logDebug("md5List=" + md5list.size());

                for (File file : files) {
                    String fn = file.getName();
                    // A file name keeps characters 6 up to length - 4 as its digest: a
                    // 20-character name keeps characters 6 to 15. A file whose digest is not in
                    // the list is deleted.
                    fn = fn.substring(6);
                    fn = fn.substring(0, fn.length() - 4);

                    if (debugMode) GpxUtil.logDebug("fn:" + fn);
                    if (!md5list.contains(fn)) {
                        boolean r = file.delete();
                        GpxUtil.logDebug("del:" + file.getAbsolutePath() + ":" + r);
                    }
                }
            }


            // Delete track cache, RouteLab.gpx ,remote.gpx etc.
            final String sdPath = SdCardManageAct.getSdTrackPath(this);
            new File(sdPath, "RouteLab.gpx").delete();
            new File(sdPath, "remote.gpx").delete();
            new File(sdPath, "kmic.gpx").delete();
            BookmarkStorage.deleteRecursively(new File(sdPath, "zipimp"));

            File dirProc = new File(getCacheDir(), "proc");
            if (!dirProc.exists()) dirProc.mkdirs();
            BookmarkStorage.deleteRecursively(dirProc);

            BookmarkStorage.deleteRecursively(new File(getCacheDir(), "externalImportActTemp"));

            // delete send dir cache
            GlUtils.logDebug("delSendDir START");
            File sendDirTrack = GlUtils.getTrackCacheDir(this);
            if (sendDirTrack.exists()) {
                // The send folder keeps up to 1000 files and the PDF point folder 50; the "wpt"
                // folder is removed only when it is empty, as File.delete fails on a non-empty
                // folder.
                BookmarkStorage.deleteOldFiles(sendDirTrack, 1000, 0);
            }

            File sendDirPdf = new File(SdCardManageAct.getSdTrackPath(this), "pdfprint");
            if (sendDirPdf.exists()) {
                File subDir = new File(sendDirPdf, "trkpoint");
                if (subDir.exists()) {
                    BookmarkStorage.deleteOldFiles(subDir, 50, 0);
                }
                subDir = new File(sendDirPdf, "wpt");
                if (subDir.exists()) {
                    subDir.delete();
                }
            }
            GlUtils.logDebug("delSendDir END");

            AltitudeTileLoader.clearCacheDirs(this);

            // The process ends here, so super.onStop below runs only when flagPending is off.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        super.onStop();
    }

    public final ArrayList getItemList() {
        return itemList;
    }

    /**
     * Returns the live map view's centre, retrying up to 8 times 500 ms apart when the view is
     * absent or getCenter throws NullPointerException, so it can block the calling thread for
     * about 4 s before throwing IllegalStateException. changeMapMode catches that; most menu
     * actions do not.
     */
    public final Waypoint getCurrentPoint() {
        for (int i=0;i<8;i++) {
            MapViewCallback mapView = getCurrentMapView();
            if (mapView !=null) {
                try {
                    double[] center = mapView.getCenter();
                    // center[0] is the longitude and center[1] the latitude, as persistState
                    // stores them as CX and CY.
                    return new Waypoint("", center[0], center[1]);
                } catch (NullPointerException e) {
                    if (MainAct.debugMode) e.printStackTrace();
                }
            }
            logDebug("retry="+i);
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }
        throw new IllegalStateException("MapView is null:"+mapType);
    }


    // MapView methods //////////////////////////////////////

    public final MapViewCallback getCurrentMapView() {
        // Types 2 and 3 share the Google view and 8 to 10 the tile view; any other type returns
        // null.
        switch(mapType) {
            case 0: return cyberJpMapView;
            case 2:
            case 3:
                return googleMapView;
            case 4: return yahooMapView;
            case 7: return externalMapView;
            case 8:
            case 9:
            case 10:
                return tileMapView;
        }
        return null;
    }

    public final int getMapX() {
        return getCurrentMapView().getSelectedIds()[0];
    }

    public final int getMapY() {
        int[] ids = getCurrentMapView().getSelectedIds();
        // Types 0 and 8 to 10 report Y at index 0, the same as X; other types at index 1.
        if (mapType==0 || mapType==8 || mapType==9 || mapType==10) return ids[0];
        return ids[1];
    }

    public final void hideProgress() {
        // progressBar and infoText are set and nulled together, so one check covers both.
        if (progressBar!=null) {
            progressBar.setVisibility(View.INVISIBLE);
            infoText.setVisibility(View.GONE);
            infoText.setText("");
        }
    }

    public final boolean isProgressHidden() {
        boolean b = true;
        // False while the re-cache button or the spinner is visible.
        if (menuIconButton!=null && menuIconButton.getVisibility()==View.VISIBLE) b = false;
        else if (progressBar!=null && progressBar.getVisibility()==View.VISIBLE) b = false;
        return b;
    }

    /**
     * Builds a track intent for each requested track whose cache file is readable, with its saved
     * level and parent index, and loads them all in one DeferredTask on the UI thread; unreadable
     * ones are skipped without notice.
     */
    public final void autoLoadTracks(Parcelable[] autoLoadList) {
        ArrayList trackIntents = new ArrayList<>();
        BookmarkAction action = new BookmarkAction(this);
        for(int idx=0;idx<autoLoadList.length;idx++) {
            Storage.AutoLoadTrackInfo info = (Storage.AutoLoadTrackInfo) autoLoadList[idx];
            String trackId = info.fileName;
            String markerId = info.title;
            int color = info.type;
            File f = AsyncLoadTask.cacheFile(this, trackId);
            if (!f.canRead()) continue;
            logDebug("Autoload");
            TrackRecord tr = action.get(trackId);

            trackIntents.add(GpxUtil.createBookmarkIntent(this, f, trackId, markerId, color, tr.extraFlags, tr.extraIndex));
        }
        if (!trackIntents.isEmpty()) {
            runOnUiThread(new DeferredTask(this, trackIntents, null, true));
        }
    }

    /**
     * Re-applies display settings after they change: menu, scale bar, icon scale, zoom controls,
     * map state, chart text, text sizes, photo cache and status color.
     */
    public final void refreshSettings() {
        AppUtil.rebuildMenuStack(this);
        mapScale.baseSize = ScaleBar.computeBaseSize(this, MainAct.densityScale);

        // Update scale of text and icon
        float sc = DispSettingAct.getIconZoomFactor(this);
        // The factor is floored at 0.2 and applied only when it differs from the current one.
        sc = Math.max(sc, 0.2f);
        if (sc != CommonGraphics.displayScale) {
            CommonGraphics.displayScale = sc;
            CommonGraphics.applyScale(appContext);
        }

        // Labels are reloaded only when the common label cache has been emptied.
        if (DispSettingAct.commonLabelCache == null) BookmarkEntry.reloadAll(this);

        // Re-arrange zoom icon position
        if (zoomControls !=null) {
            zoomControls.setVisibility(MapOverlay.showZoomBar ? View.VISIBLE : View.INVISIBLE);
            AppUtil.layoutZoomControls(mapType, MainAct.densityScale, zoomControls, findViewById(R.id.mainStackBottom),
                    (TextView) findViewById(R.id.txtCymap_copyright));
        }

        new ui.MapState(this);

        // Reload text size factor of TrackChart
        if (layerStack != null) {
            float ts = layerStack.textScale;
            layerStack.loadSettings(this);
            // When the layerStack text scale changes, every layer whose durationText is not "-" is set to
            // "L".
            if (layerStack.textScale != ts) {
                if (trackPointDesc != null) {
                    for(int layerIdx=0;layerIdx<trackPointDesc.length;layerIdx++) {
                        if ("-".equals(trackPointDesc[layerIdx].timeMark)==false) trackPointDesc[layerIdx].timeMark = "L";
                    }
                }
            }
        }

        updateTextSizes();

        // Cached photo bitmaps are recycled and cleared.
        clearPhotoBitmapCache();

        View rMCT = findViewById(R.id.llMainCommonTop);
        if (rMCT !=null) {
            rMCT.setVisibility(DispSettingAct.isTopBarVisible(this) ? View.VISIBLE : View.GONE);
        }

        //Status background color
        View statusBg = findViewById(R.id.vStatusBackground);
        // Only a visible status background is recolored.
        if (statusBg !=null && statusBg.getVisibility()==View.VISIBLE) {
            statusBg.setBackgroundColor(ui.MapState.getDimColor());
        }
    }

    // ---- start: the lifecycle that the members above imply

    /** No track points yet. */
    public static final TrackPointInfo[] emptyTrackPoints = new TrackPointInfo[0];

    /**
     * Messages reach the log only in debug mode.
     */
    public static void logDebug(String msg) {
        if (debugMode) {
            Log.d("**chiz MainAct", msg);
        }
    }

    /**
     * Same as logDebug.
     */
    public static void log(String msg) {
        logDebug(msg);
    }

    /**
     * Sets up process-wide statics and helpers, then builds the map of the saved or linked type.
     * Display values come first because later setup reads them; the storage permission request
     * does not stop the rest of onCreate. Type, centre and zoom come from "STRT", and a geo link
     * overrides type and centre.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logDebug("onCreate");
        appContext = getApplicationContext();
        // Created here, so it belongs to the main thread's looper.
        mainHandler = new Handler();
        DisplayMetrics metrics = AppUtil.getDisplayMetrics(this);
        densityScale = metrics.density;
        density = metrics.density;
        displayDensity = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // the tile memory caches hold the screen's tiles at two levels (at least 20), times the
        // memory cache factor of the settings (PK_MEMCACHE_SIZER)
        defaultZoom = (int) (Math.max(20, (screenWidth / 256 + 2) * (screenHeight / 256 + 2) * 2)
                * Storage.getMemCacheSizeRatio(this));
        fixMapOrientation = Storage.isMapViewFixOrient(this);
        // Storage is asked for first (101); the answer restarts the activity with the defaults.
        String[] needed = RuntimePermissions.storagePermissions;
        // Request 101; its answer restarts the activity, so this first run goes on with the
        // defaults.
        if (ContextCompat.checkSelfPermission(this, needed[0]) != PackageManager.PERMISSION_GRANTED) {
            RuntimePermissions.requestPermissions(this, needed, "", 101);
        }
        // Also runs again after a granted 101, before the restart.
        applyDefaultSettings();
        // the 29 backup track slots (TrackChart.segments 1..29): points, point times, descriptions
        cachedPageLists = new ArrayList(Collections.nCopies(29, emptyIntArray));
        cachedIndexLists = new ArrayList(Collections.nCopies(29, emptyIntArray));
        cachedInfoLists = new ArrayList(Collections.nCopies(29, null));
        cachedFlagLists = new ArrayList(Collections.nCopies(29, emptyTrackPoints));
        trackBkPointTime = new ArrayList(Collections.nCopies(29, null));
        mapScale = new ScaleBar(this);
        // the child-screen pane of the map views (TileMapView, GoogleMapV2View, the gestures)
        dataSource = new DockSplitter(this);
        // the DEM tiles that every map view's altitude at the centre is read from (AltitudeHelper)
        altitudeLoader = new AltitudeTileLoader(this, 15);
        // its sizes and the compass-button setting first, as GlesMapAct does
        CompassController.initDisplayMetrics(this);
        compassControl = new CompassController(this);
        gpsController = new GpsController(this, mainHandler, bookmarkListener, this);
        // tiles in 16-bit colour (setting "reduce tile colours"), before the state's bitmap options take it
        useRgb565 = Storage.isPrtilcEnabled(this);
        // the map's display state (sizes, paints, the GeoJSON layers), as a display-settings change renews it
        new ui.MapState(this);
        SharedPreferences start = getSharedPreferences("STRT", MODE_PRIVATE);
        // Defaults: rotation off, type 0, a fixed starting centre, zoom index 4.
        compassInitialized = start.getBoolean("PK_IHU", false);
        mapType = start.getInt("MT", 0);
        double lat = start.getFloat("CY", 35.681236F);
        double lon = start.getFloat("CX", 139.767125F);
        int zoom = start.getInt("ZI", 4);
        // A link replaces the type and centre but keeps the saved zoom.
        androidx.appcompat.widget.IntentLink link = readLink(getIntent());
        if (link != null) {
            mapType = link.mapMode;
            lat = ((Waypoint) link.position).lat;
            lon = ((Waypoint) link.position).lon;
        }
        // Any type outside the known sets falls back to 0.
        if (mapType == 4) {
            setupYahooView(lon, lat, zoom);
        } else if (mapType == 2 || mapType == 3) {
            setupGoogleView(lon, lat, zoom);
        } else if (mapType == 7) {
            setupExternalView(lon, lat, zoom, start.getString("MU", ""));
        } else if (mapType >= 8 && mapType <= 10) {
            setupTileView(lon, lat, zoom, mapType);
        } else {
            mapType = 0;
            setupCyberJpView(lon, lat, zoom);
        }
        started = true;
    }

    /**
     * What a geo: link opening the app asks for (a home-screen shortcut, another app's map link):
     * its map type (b) and point (c); null when it names no point.
     */
    public final androidx.appcompat.widget.IntentLink readLink(Intent intent) {
        androidx.appcompat.widget.IntentLink link = TrackStore.parseIntent(this, intent);
        // A track file handed by the logger or the track list (bkfile, bkgpxfile) is loaded as a track.
        if (link != null && link.points != null) new TrackLoadTask(this, intent, (ArrayList<Waypoint>) link.points).execute();
        Waypoint point = link == null ? null : (Waypoint) link.position;
        // A point at exactly 0,0 counts as no point.
        return point != null && (point.lat != 0 || point.lon != 0) ? link : null;
    }

    /** A link opened while the map runs (singleTask) moves the map there, in the link's map type. */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        androidx.appcompat.widget.IntentLink link = readLink(intent);
        if (link != null) {
            // A matching type skips changeMapMode, so only the position moves.
            if (link.mapMode != mapType) {
                changeMapMode(link.mapMode, null, false);
            }
            postTrackPosition(((Waypoint) link.position).lon, ((Waypoint) link.position).lat, true);
        }
    }

    /** Tiles drawn with the current tracks; emptied whenever the tracks change. */
    public final HashMap pendingTiles = new HashMap<>();
    /** While on, a loaded track does not move the map (the position is followed instead). */
    public boolean autoLocate;
    /** The track the nearest-track choice keeps to: 0 the current track, n the layer n - 1, -1 none. */
    public int forcedTrackIndex = -1;

    /** The visible layers follow the current track's point descriptions after a load. */
    public final void updateCurrentLayers() {
        visibleLayers = layerArray;
    }

    /** After the chart switched to another track: the map and the track buttons show it. */
    public final void refreshTracks() {
        updateTrackButtons();
        refreshOverlay();
    }

    /** The selected track (its TrackChart segment index), -1 for none. */
    public final void setTrackSelection(int index) {
        selectedIndex = index;
    }

    /** The jump history lives as long as the process: a new layout shows the entries kept so far. */
    public final void loadJumpHistory() {
        // Created only once; later calls keep the list, so history survives new layouts.
        if (jumpHistIds == null) {
            jumpHistIds = new ArrayList();
        }
    }

    /**
     * Puts a bookmark jumped to at the head of the jump history and shows it: its name, then its
     * description lines. x and y are the longitude and latitude; regDate identifies the bookmark.
     */
    public final void jumpToBookmark(double x, double y, String name, String desc, int type, long regDate, int locMode,
            int color, boolean fromHistory, short pinColor, int apIndex, int groupId) {
        // The bookmark joins the marks (BKP/XY, which the map and the marker list show), in the
        // record form BookmarkAct.markGroup writes; a mark with the same time is replaced.
        if (bookmarkList == null) {
            // Records are loaded on first use when bookmarkList has not been filled yet.
            bookmarkList = BookmarkEntry.loadRecords(this);
        }
        String record = BookmarkEntry.createRecord(this, x, y, name, desc, type, regDate, locMode, apIndex,
                (short) color, fromHistory, pinColor, false, -1, -1, 0, groupId);
        // A record with the same regDate is replaced in place; otherwise it is added at the end,
        // and the whole list is saved.
        int marked = BookmarkEntry.indexOfTimestamp(bookmarkList, regDate);
        if (marked >= 0) {
            bookmarkList.set(marked, record);
        } else {
            bookmarkList.add(record);
        }
        BookmarkEntry.saveRawList(this, bookmarkList);
        loadJumpHistory();
        String id = String.valueOf(regDate);
        // Example: ids [A, B, C] and a jump to B give [B, A, C]; a new id is inserted at the head
        // with no limit on length.
        int old = jumpHistIds.indexOf(id);
        ArrayList titles = new ArrayList();
        if (jumpHistTitles != null) {
            titles.addAll(Arrays.asList(jumpHistTitles));
        }
        if (old >= 0) {
            jumpHistIds.remove(old);
            titles.remove(old);
        }
        jumpHistIds.add(0, id);
        titles.add(0, name);
        jumpHistTitles = (String[]) titles.toArray(new String[titles.size()]);
        // An empty desc gives the title-only form; otherwise name and desc are split into lines:
        // "Peak" with "1200m\nview" gives ["Peak", "1200m", "view"], of which the rows show the
        // first two.
        jumpHistLines = TextUtils.isEmpty(desc) ? null : (name + "\n" + desc).split("\n");
        currentJumpHist = 0;
        showJumpHistory(0);
    }

    /** The player buttons and links show while a track is loaded; the first one plays or pauses. */
    public final void updatePlayerPanel() {
        // The player controls show only while a chart exists; the first button's image shows pause
        // while the player runs.
        int visibility = layerStack != null ? View.VISIBLE : View.GONE;
        View startPause = findViewById(R.id.btnCommon_playerStartPause);
        startPause.setVisibility(visibility);
        startPause.setBackgroundResource(activeTrackPoint != null && activeTrackPoint.running
                ? R.drawable.play_pause : R.drawable.play_start);
        // The stop button also needs a player.
        findViewById(R.id.btnCommon_playerStop).setVisibility(activeTrackPoint != null ? visibility : View.GONE);
        findViewById(R.id.txtCommonLinkPlaySpeed).setVisibility(visibility);
        findViewById(R.id.txtCommonLinkPlayPref).setVisibility(visibility);
    }

    /** Clears what the map view of the current type has drawn, before another type takes over. */
    public final void resetOverlays() {
        MapViewCallback mapView = getCurrentMapView();
        if (mapView != null) {
            mapView.clear();
        }
    }

    /**
     * Before a GeoJSON figure edit starts (GeoJsonUtil.startEditMode): the editor takes over the
     * measure panel, so an open measurement ends first, as action 30 ends it.
     */
    public final void prepareEdit() {
        if (geoMeasure != null) {
            geoMeasure.finish(false);
            geoMeasure = null;
        }
    }

    /** Before a jump into the chosen map: the shown view's overlays go, and the pending type becomes the map type. */
    public final void prepareJump() {
        // resetOverlays runs while mapType still names the old view.
        resetOverlays();
        mapType = pendingMapType;
    }

    /**
     * Places the compass for a w x h map view: CompassController.compassX/compassY, from which the
     * compass, its button (setting 16, to its right), the zoom label (setting 56, to its left) and
     * the tile map's layer button (below the compass button) are drawn and hit-tested. It sits at
     * the bottom left, beside the zoom controls, inside the window insets.
     */
    public final void updateCompassPosition(int w, int h) {
        // x is the left inset plus the offset plus 5 dp, capped at half the width; y keeps 80 dp
        // above the bottom inset but stays below the top inset plus touchSize. Example at density
        // 3 with no insets and an offset of 40: x is 55, and a height of 1800 gives y 1560.
        Rect insets = MapOverlay.windowInsets;
        int left = DispSettingAct.isZoomModeButtonOn(this) ? -ui.MapState.labelLeft : CompassController.iconHalfSize;
        CompassController.compassX = Math.min(insets.left + left + (int) (5.0F * density), w / 2);
        CompassController.compassY = Math.max(insets.top + CompassController.touchSize,
                h - insets.bottom - (int) (80.0F * density));
    }

    /**
     * The map has stopped: the status row drops its progress display. True when it was showing,
     * so the map redraws.
     */
    public final boolean refreshStatus() {
        boolean shown = !isProgressHidden();
        hideProgress();
        return shown;
    }

    /** Redraws the map after bookmarks, layers or settings changed; full also clears it first. */
    public final void updateMapMode(boolean full) {
        MapViewCallback mapView = getCurrentMapView();
        if (mapView == null) {
            return;
        }
        // full also clears the view before it is redrawn.
        if (full) {
            mapView.clear();
        }
        // refresh() stops a view (onStop); a redraw is the view's invalidate
        ((View) mapView).invalidate();
    }

    /** Selects a track layer (-1: none) and brings the point panel and its buttons in line. */
    public final void updateLayerMode(int layer) {
        // Hides the point description, then brings buttons, player and map in line.
        selectedLayer = layer;
        showTrackPointDesc(-1);
        updateTrackButtons();
        updatePlayerPanel();
        refreshOverlay();
    }

    /**
     * Width for the zoom controls beside the compass: at most a third of the screen, and never
     * under 96 dp; 0 keeps the measured width.
     */
    public static int layoutCompass(float density, int screenWidth, int measuredWidth) {
        // Example at density 3 on a 1080 px screen: the cap is max(360, 288) = 360, so a measured
        // 400 gives 360 and 300 gives 0.
        int max = Math.max(screenWidth / 3, (int) (96 * density));
        return measuredWidth > max ? max : 0;
    }

    /** While the button stays held (tag "1"), steps the selected track point every 150 ms. */
    public static void startRepeatAction(int dir, Button button, MainAct act) {
        // Each step posts the next one 150 ms later; the chain stops once the button's tag is no
        // longer "1".
        if (!"1".equals(button.getTag())) {
            return;
        }
        act.showTrackPoint(dir);
        mainHandler.postDelayed(new DeferredAction(dir, 3, act, button), 150L);
    }

    /** The window's insets reach the common panel: its padding follows MapOverlay.windowInsets. */
    public static void applyStatusBarInset(MainAct act, Rect rect, int kind) {
        // The insets are stored first, so bindButtons pads with them; without the panel in the
        // current layout only the store happens.
        MapOverlay.windowInsets.set(rect);
        if (act.findViewById(R.id.llMainCommon) != null) {
            act.bindButtons();
        }
    }

    /** The place search of the search dialog, with a progress dialog; japanOnly keeps it to Japan. */
    public static void startChimeiSearch(MainAct act, String word, boolean japanOnly) {
        // The Japan-only flag is stored statically, so the next search dialog starts from it.
        LocationSearcher.isJapanese = japanOnly;
        DetachSafeProgressDialog dialog = BookmarkStorage.createProgressDialog(act,
                act.getString(R.string.progress_searching_chimei) + "\n" + word);
        dialog.show();
        new LocationSearcher(act, word, dialog, mainHandler).start();
    }

    /** Binds the common panel of the layout just set and lays it out. */
    public final void initViews() {
        // bindButtons first, since updateLayout reads panel fields it sets.
        bindButtons();
        updateLayout();
    }

    /**
     * Brings the activity back after pauseProcess: orientation, GPS when auto-tracking is saved
     * on, a pending photo, the compass in its saved rotation mode, and a redraw.
     */
    public final void resumeProcess() {
        logDebug("resumeProcess");
        resumed = true;
        paused = false;
        updateOrientation();
        // Following my position starts again where it was left on.
        if (SettingsStore.getStartPrefs(this).getBoolean("PK_ATR", false)) {
            startLocation();
        }
        // A photo taken or picked for "photo here" (requests 10/11) is saved at the map centre.
        if (hasPendingResult) {
            hasPendingResult = false;
            // getCurrentPoint may wait and throw when the view is not ready.
            MyLocDialog.applyRegistPhoto(this, getCurrentPoint());
        }
        // the compass listens while the map shows, in the rotation mode it was left in
        if (getCurrentMapView() != null) {
            switchRenderer(compassInitialized, getCurrentMapView());
        }
        refreshOverlay();
    }

    /**
     * Stops GPS only when running, stops the compass and saves the map position; onPause or, in
     * multi-window mode, onStop calls it.
     */
    public final void pauseProcess() {
        logDebug("pauseProcess");
        paused = true;
        resumed = false;
        if (gpsController != null && !gpsController.cancelled) {
            stopGps();
        }
        compassControl.stop();
        persistState();
    }

    /** Keeps the map type, centre, zoom and external map URL for the next start. */
    public final void persistState() {
        // Saves type, centre and external key to "STRT"; the zoom index "ZI" is written only in
        // type 0, so other types start with the last saved type-0 index.
        MapViewCallback mapView = getCurrentMapView();
        SharedPreferences.Editor editor = getSharedPreferences("STRT", MODE_PRIVATE).edit();
        editor.putInt("MT", mapType);
        if (mapView != null) {
            double[] center = mapView.getCenter();
            editor.putFloat("CX", (float) center[0]);
            editor.putFloat("CY", (float) center[1]);
        }
        if (mapType == 0 && cyberJpMapView != null) {
            editor.putInt("ZI", cyberJpMapView.zoomIndex);
        }
        if (externalUrl != null) {
            editor.putString("MU", externalUrl);
        }
        // apply writes in the background, unlike the commit in onStop.
        editor.apply();
    }

    public final MapViewCallback getMapCallback() {
        return getCurrentMapView();
    }

    /** Redraws the map with its overlays. */
    public final void refreshOverlay() {
        // Map views are Views, so an invalidate redraws the map and its overlays.
        MapViewCallback mapView = getCurrentMapView();
        if (mapView != null) {
            ((View) mapView).invalidate();
        }
    }

    public final void invalidateMap() {
        refreshOverlay();
    }

    public final void startTracking() {
        startLocation();
    }

    public final void stopTracking() {
        stopGps();
    }

    public final void updateTrackState() {
        updateAutoTrackButton();
    }

    /** Shows the date of the tiles on screen, or nothing before a tile has been seen. */
    public final void updateCachedDate() {
        // 0 takes the branch that sets the no-data text and leaves visibility as it is, unless
        // cache info is hidden.
        updateLastCachedLabel(0L);
    }

    /** The zoom index of the map shown, in its own table. */
    public final int getZoomIndex() {
        MapViewCallback mapView = getCurrentMapView();
        // Type 0 reads its zoomIndex field; other types report their first selected id and need a
        // live view.
        if (mapType == 0) {
            return cyberJpMapView.zoomIndex;
        }
        return mapView.getSelectedIds()[0];
    }

    public final int getScaleIndex() {
        // getMapScale uses this for types other than 2, 3 and 4.
        return getZoomIndex();
    }

    /** A map area framed on the map views (microdegrees, top above bottom) with its paint (a plain red line); null for none. */
    public Rect highlightRect;
    public android.graphics.Paint highlightPaint = ui.MapState.redPaint;

    /** The map centre came to bookmark index (of bookmarkList) on a map view: it is the selected mark. */
    public final void selectMarker(int index) {
        selectedMarker = index;
    }

    /** A map view asked for a tile it has not got yet: the progress bar shows until hideProgress. */
    public final void notifyTileMissing() {
        // Only shows the spinner; hideProgress hides it again.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /** A status line from a map view, such as the zoom level it changed to, for the progress message. */
    public final void setStatusText(String text) {
        statusMessage = text;
        // The text is kept even when the layout has no message view.
        if (infoText != null) {
            infoText.setText(text);
        }
    }
}
