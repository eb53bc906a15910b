package com.selrovio.chizroid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import androidx.emoji2.text.p_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import compat.PermissionCompat;

import app.ui.BookmarkEntry;
import app.ui.BookmarkStorage;
import app.ui.CommonGraphics;
import app.ui.CompassController;
import app.ui.DispatchTask;
import app.ui.DockSplitter;
import app.ui.GeoUtil;
import app.ui.GpsController;
import app.ui.GpsLocationListener;
import app.ui.LabelIndex;
import app.ui.MainActAction;
import app.ui.MainActCallback;
import app.ui.MapOverlay;
import app.ui.Marker;
import app.ui.Pair;
import app.ui.RuntimePermissions;
import app.ui.SettingsStore;
import app.ui.TrackTaskRunnable;

import location.BookmarkTouchListener;

public class MainAct extends Activity implements Marker {
	public static boolean debugMode;

	public static final Object lock = new Object();

	public static float displayDensity = 1.0F;

	public boolean fixedZoom;

	public GpsController auxCtrl;

	public int mapType;

	public ArrayList bookmarkList;

	public int[] colorIndexes;

	public String lastFileName;

	public int[] colorIndexes2;
	public String[] menuLabels;
	public String[] categories;

	public DockSplitter dataSource;

	public byte[] rawBuffer;

	public boolean gpsRunning;

	// altitude; multiplied by 1000 when the entry's unit flag is 1
	public int[] altitudes;

	public CompassController compassControl;

	// pin index per bookmark, 0 when out of range
	public short[] shortValues;

	public CyberJpMapView cyberJpMapView;

	public boolean[] enabledFlags;

	public YahooMapView yahooMapView;
	public ExternalMapView externalMapView;
	public TileMapView tileMapView;

	public byte[] byteBuf;
	public byte[] extraBytes;

	public GoogleMapV2View googleMapView;

	public boolean bookmarksLoaded;

	public ZoomControls zoomControls;

	public boolean hasLocation;

	public ArrayList itemList;

	public View contentView2;

	public final HashMap extras = new HashMap<>();

	public int selectedIndex2 = -1;

	public final HashMap<Integer, Pair> hashB = new HashMap<>();

	public final Map cache = Collections.synchronizedMap(new HashMap<>());

	public final TextView[] textViewPair = new TextView[2];

	public final MainActCallback bookmarkListener = new MainActCallback(this, 4);

	public final void updateZoomControls() {
		// --- ZoomControl
		if (mapType == 4) {
			YahooMapView v = yahooMapView;
			ZoomControls z = zoomControls;
			// While rotation follows GPS, both zoom buttons stay enabled regardless of the current
			// level.
			if (MapOverlay.rotationFromGps) {
				z.setZoomInEnabled(true);
				z.setZoomOutEnabled(true);
			} else {
				int[] sa = v.getZoomState();
				z.setZoomInEnabled(sa[3] > 0);
				// Zoom out stops once the current scale reaches the largest allowed; satellite
				// style 1 uses its own limit.
				z.setZoomOutEnabled(sa[2] <= v.getScales()[v.mapStyle
						== 1 ? YahooMapView.satMaxScaleIndex
								: YahooMapView.maxScaleIndex] ? false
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
			GoogleMapV2View v = googleMapView;
			if (v != null) {
				ZoomControls z = zoomControls;
				// The Google map view updates its buttons on its own handler rather than here.
				v.handler.post(new TrackTaskRunnable(v, 23, z));
			}

		} else if (mapType == 7) {
			ExternalMapView v = externalMapView;
			ZoomControls z = zoomControls;
			int sz = GeoUtil.findRotatedIndex(ExternalMapView.zoomLevels,
					v.zoomLevel);
			// Index 0 of zoomLevels disables zoom in and the last index disables zoom out.
			z.setZoomInEnabled(sz > 0);
			z.setZoomOutEnabled(
					sz >= ExternalMapView.zoomLevels.length - 1 ? false
							: true);

		} else if (mapType == 8 || mapType == 9 || mapType == 10) {
			TileMapView v = tileMapView;
			ZoomControls z = zoomControls;
			if (MapOverlay.rotationFromGps) {
				z.setZoomInEnabled(true);
				z.setZoomOutEnabled(true);
			} else {
				int[] sa = v.getZoomState();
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

		if (zoomControls != null) {
			zoomControls.setVisibility(
					MapOverlay.showZoomBar ? View.VISIBLE : View.INVISIBLE);
		}

		// 上ツールバー
		View llMainCommonTop = findViewById(R.id.llMainCommonTop);
		if (llMainCommonTop != null)
			llMainCommonTop.setVisibility(
					DispSettingAct.isTopBarVisible(this) ? View.VISIBLE : View.GONE);

	}

	public final void setMessageAndRefresh(String msg, int cId) {
		lastFileName = msg;
		handleMenuCommand(cId);
	}

	public final void startLocation() {
		int[] requestCodes = RuntimePermissions.requestCodes;
		// Without fine location, only the request (code 103) is made; nothing below runs on this
		// call.
		if (PermissionCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			RuntimePermissions.requestPermissions(this,
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					"",
					103);
			return;
		}

		final GpsController l = auxCtrl;

		l.cancelled = false;

		int[] atIntervals = SettingsStore.atIntervals;
		if (PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("PK_AUTOTRACK_SLEEP_DISABLE", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			logDebug("KEEP_SCREEN_ON");
		}

		final Context context = l.context;

		// 対応するProviderをuseLocProviderに集める
		int methodSetting = PreferenceManager.getDefaultSharedPreferences(
				context).getInt("PK_LMETHOD", 4);
		GpsController.logLoc("methodSetting=" + methodSetting);

		GpsController.logLoc("startGps");
		// Auto tracking means an interval of one second or less; it also turns on long restarts.
		boolean autoTracking = SettingsStore.getAtInterval(context).intValue() <= 1;
		l.autoTracking = autoTracking;
		l.longRestart = autoTracking;
		l.detectMode = 2;

		List<String> useLocProvider = new ArrayList<String>();
		// Method 0 uses GPS alone and 3 network alone, each aborting if that provider is off; any
		// other value, default 4, takes whichever of the two is enabled.
		if (methodSetting == 0) {
			String nm = LocationManager.GPS_PROVIDER;
			if (l.locationManager.isProviderEnabled(nm)) {
				useLocProvider.add(nm);
			} else {
				Toast.makeText(context, R.string.gc_1, Toast.LENGTH_LONG).show();
				updateAutoTrackButton();
				return;
			}
			l.networkBackoff = 0L;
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
			l.networkBackoff = 100L;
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
			l.networkBackoff = 100L;
		}
		GpsController.logLoc("useLocProvider=" + useLocProvider + ",networkRequireLevel="
				+ l.networkBackoff);
		androidx.appcompat.app.h_2 handler = new androidx.appcompat.app.h_2(l.activity);
		l.progressDialog = handler;
		// Clear any pending message 0 first so only one is queued, then send it at once.
		handler.removeMessages(0);
		handler.sendMessageDelayed(handler.obtainMessage(0), 0L);
		GpsController.logLoc("Handler started");

		// Fused location is the default from Android P on; otherwise each provider is requested
		// directly.
		boolean useFused = PreferenceManager.getDefaultSharedPreferences(l.context)
				.getBoolean("PK_LOCATION_USE_FUSED",
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);

		if (useFused) {
			if (l.locationCallback == null) {
				l.locationCallback = new BookmarkTouchListener();
			}

			// 秒ms変換
			int atMilliSec = Math.max(
					SettingsStore.getAtInterval(l.context).intValue(),
					1) * 1000;
			BookmarkTouchListener bmActCb = l.locationCallback;
			Context ctx = l.context;
			long interval = atMilliSec;

			GpsLocationListener listener = new GpsLocationListener(l);
			p_2 p_ = new p_2(26);

			synchronized (BookmarkTouchListener.lock) {
				bmActCb.start(ctx, interval, interval, methodSetting, listener,
						p_);
			}

		} else {
			// The wake lock is taken before provider requests start, only on the non-fused path.
			if (l.wakeLock != null) {
				l.wakeLock.acquire();
				GpsController.logLoc("wakelock acuired");
			}
			for (String provider : useLocProvider) {
				l.startRequest(provider);
			}
		}

		SettingsStore.setAtr(this, true);

		if (PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("PK_COMPASS_GARROW", true)) {
			compassControl.start(3);
		}

		updateAutoTrackButton();
	}

	public final void rebuildArrays() {
		if (bookmarkList == null)
			return;
		// Work on a copy, so all arrays below share its size even if bookmarkList is swapped while
		// parsing.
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
		clearPhotoBitmapCache();

		byteBuf = new byte[sz];
		extraBytes = new byte[sz];

		logDebug("UpdateBkAry 1:" + sz);

		List<String> batchLoadLines = new ArrayList<String>();
		String batchLoadLabel = getString(R.string.mx_batchloadbtn2);

		final BookmarkEntry entry = new BookmarkEntry();
		String[] mapHolder = new String[21];
		for (int i = 0; i < sz; ++i) {
			// A line that fails to parse ends the rebuild outside debug mode, leaving the new
			// arrays partly filled and bookmarkList not yet replaced by the copy.
			try {
				entry.parseInto(lines.get(i), mapHolder);
			} catch (NullPointerException e) {
				if (debugMode) {
					throw e;
				}
				return;
			}

			// Coordinates are kept as truncated microdegrees, so 139.767125 becomes 139767125 and
			// 35.681236 becomes 35681236.
			this.colorIndexes[i] = (int) (1e6 * entry.lon);
			this.colorIndexes2[i] = (int) (1e6 * entry.lat);
			this.menuLabels[i] = entry.label;
			if (batchLoadLabel.equals(this.menuLabels[i])) {
				batchLoadLines.add(lines.get(i));
			}
			// The type is read into g1 once; type 2 entries later get a timestamp pair in hashB
			// keyed by list index.
			final byte g1 = rawBuffer[i] = entry.type;

			if (entry.groupIdByte == 1) {
				// If several entries carry group byte 1, the last one wins; -1 remains when none
				// does.
				selectedIndex2 = i;
			}

			// With unit flag 1, a stored 12 becomes 12000.
			int u = entry.byteB == 1 ? 1000 : 1;
			altitudes[i] = entry.shortA * u;
			// A shortC of -1 means unset, so the altitude code stands in as the pin index.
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

			// Only non-zero sort orders are stored; a missing key means 0.
			if (entry.sortOrder != 0) {
				extras.put(i, entry.sortOrder);
			}
		}

		logDebug("UpdateBkAry 2");

		this.syncBookmarkSkipMode();
		bookmarkList = lines;

		// Entries labelled with the batch-load string are handed to a background task, but only
		// while no location is held.
		if (!batchLoadLines.isEmpty() && !hasLocation) {
			DispatchTask a = new DispatchTask(this, 6, batchLoadLines);
			BookmarkStorage.startThread(a);
		}

		logDebug("UpdateBkAry 3");

		// The cache is cleared and the loader thread started once, on the first rebuild only.
		if (!this.bookmarksLoaded) {
			this.bookmarksLoaded = true;
			cache.clear();
			BookmarkStorage.startThread(new MainActAction(this, 11));
		}

		logDebug("UpdateBkAry 4");

	}

	// null if the message bar is hidden or holds no entry
	public final BookmarkEntry getSelectedItem() {
		// textViewPair[0] is expected to carry a LabelIndex tag whenever it is visible.
		if (textViewPair[0].getVisibility() != View.VISIBLE) {
			return null;
		}
		String s1 = ((LabelIndex) textViewPair[0].getTag()).label;
		if (TextUtils.isEmpty(s1))
			return null;
		else {
			BookmarkEntry entry = new BookmarkEntry();
			entry.parseLine(s1);
			return entry;
		}
	}

	public final int getMapScale() {
		// Map types 2 and 3 have no scale here; callers must not ask for one with them.
		if (mapType == 2 || mapType == 3) {
			throw new NullPointerException();
		} else if (mapType == 4) {
			int[] sa = yahooMapView.getZoomState();
			return yahooMapView.getScales()[sa[3]];
		} else {
			return YahooMapView.defaultScales[getScaleIndex()];
		}
	}

}
