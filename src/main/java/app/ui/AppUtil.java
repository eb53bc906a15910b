/*
 * Static helpers shared by the map app's screens: package and certificate queries, the main
 * screen's floating button stack and drawer buttons, base-62 and hex conversions, AES string
 * encryption, image sharing through the media store, notifications, geoid asset copying, an
 * mbtiles registry with tile reads, zoom-control margins, bookmark comparators and KML export to
 * an external earth viewer. Most shared state sits in public static fields, so every screen sees
 * the same values. loadMbtilesTile keeps a single database open between calls and swaps it when
 * another source is requested. The stack buttons are driven by a comma-separated code list in
 * private preferences. menuOrder and menuIcons share an index, and that index plus one becomes
 * each generated button's view id.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.ImageViewAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.NotificationDisplay;
import com.selrovio.chizroid.PanoramaViewAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.ZoomControls;

import app.ui.PathUtil;
import mbtiles.MbtilesMeta;
import app.ui.SortComparator;
import state.SharedState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static members and is declared abstract, so it cannot be instantiated directly.
 */
public abstract class AppUtil {
	
	/**
	 * Read through getCachedBool, which replaces null with FALSE on first read; because the field
	 * is public, other code can still assign it directly.
	 */
	public static Boolean cachedBool;
	public static boolean getCachedBool() {
		if (cachedBool == null) {
			cachedBool = Boolean.FALSE;
		}
		return cachedBool;
	}	

	public static boolean activeFlag;
	/** Set by MainLayoutTouchListener kind 1: the press fell in the rightmost 50 dp of a drawer button. */
	public static boolean isRunning;
	public static boolean pendingFlag;
	public static int storedCount;
	/** The position chosen in the bookmark sort dialog (an index into its sort mode ids). */
	public static int mapState;
	public static SharedState sharedState;
	/** Set on the compass sensor's first rotation reading (CompassListener). */
	public static app.parcel2.CompassSensorSource mapSourceType;

	// file name of the currently opened mbtiles database
	public static String openMbtilesName;
	public static SQLiteDatabase mbtilesDb;
	
	/**
	 * Reads the debuggable bit from this app's own ApplicationInfo and reports false if the lookup
	 * fails.
	 */
	public static boolean isDebuggable(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}	
	
	/**
	 * An installed package is one the package manager can resolve by name; only
	 * NameNotFoundException is caught, so any other failure propagates to the caller.
	 */
	public static boolean isPackageInstalled(Context ctx, String packname) {
		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getApplicationInfo(packname, 0);
			return true;
		} catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
	}	

	/**
	 * An absent package gives 0, which isPackageAtLeast compares like any real code, so every
	 * requirement of 1 or more fails for a missing package.
	 */
	public static int getPackageVersionCode(Context ctx, String packname) {
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(packname, 0);
			if (MainAct.debugMode) {
				Log.d("**chiz DeployUtil", "packname=" + packname + ":exist ver=" + pi.versionCode);
			}
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException ex) {
			return 0;
		}
	}
	
	public static boolean isPackageAtLeast(int ver, Context ctx, String packname) {
		int curver = getPackageVersionCode(ctx, packname);
		if (MainAct.debugMode) {
			Log.d("**chiz DeployUtil", "packname=" + packname + ":exist ver=" + curver + ", require=" + ver);
		}
		// Example: installed code 45 with requirement 44 gives true; a missing package gives 0 >=
		// 44, which is false.
		return curver >= ver;

	}	

	/**
	 * Companion package names checked in this order by verifyAppSignature; only the first one
	 * found installed is examined.
	 */
	public static final String[] ytlogPackages = { "com.selrovio.ytlog_g", "com.selrovio.ytlog_gau" };

	// checks the own signing certificate and, if installed, that of the companion app
	public static Handler verifyAppSignature(Context ctx, Handler w) {

		// Returns the handler it was given when the certificate check passes and null otherwise,
		// so callers test the result for null. The expected prefix and suffix of the certificate's
		// character form depend on whether this build is debuggable.
		boolean isApp4debug = isDebuggable(ctx);
		String pref2ck, suffix2ck;
		if (isApp4debug) {
			pref2ck = "308201"; // debug
			suffix2ck = "1aee";
		} else {
			pref2ck = "308203"; // release
			suffix2ck = "7a4b";
		}

		PackageManager pm = ctx.getPackageManager();
		try {
			// Only the first signature is compared, using its hex character form.
			String sig = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
			if (sig.startsWith(pref2ck) && sig.endsWith(suffix2ck)) {
				// The loop stops at the first installed companion, whose certificate must end in
				// either accepted suffix or the whole check fails. If no companion is installed,
				// the app's own certificate alone decides the result.
				for (String pk : ytlogPackages) {
					if (isPackageInstalled(ctx, pk)) {
						String sig2 = pm.getPackageInfo(pk, PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
						if (!sig2.endsWith("1aee") && !sig2.endsWith("7a4b")) {
							return null;
						}
						break;
					}
				}
				return w;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		// An unresolvable package falls through to here as well as a mismatched own certificate.
		return null;
	}

	/**
	 * A version code below 44, including 0 when com.google.earth is absent, or at or above the
	 * upper bound counts as incompatible. exportToGoogleEarth relies on this check before it
	 * launches the viewer.
	 */
	public static boolean isGoogleEarthCompatible(Context ctx) {
		int ver = getPackageVersionCode(ctx, "com.google.earth");
		return ver >= 44 && ver < 232695891;
	}		
	
	
	/**
	 * On API 24 and later the multi-window query is looked up by reflection, and any failure
	 * leaves the result false; on older releases the result is always false.
	 */
	public static boolean isInMultiWindow(MainAct act) {
		boolean isMultiWin = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				Method m = act.getClass().getMethod("isInMultiWindowMode");
				m.setAccessible(true);
				Object ret = m.invoke(act);
				// Boolean.TRUE.equals treats a null or non-Boolean return as false.
				isMultiWin = Boolean.TRUE.equals(ret);
			} catch (Exception e) {
				if (MainAct.debugMode) {
					e.printStackTrace();
				}
			}
		}

		if (MainAct.debugMode) {
			Log.d("**chiz SystemUtil", "isMultiWindow=" + isMultiWin);
		}

		return isMultiWin;
	}

	/**
	 * Both log helpers write only when MainAct.debugMode is set, each under its own fixed tag.
	 */
	public static void logMbtiles(String S) {
		if (MainAct.debugMode) {
			Log.d("**chiz MbtilesUtil", S);
		}
	}
	
	public static void logExternal(String S) {
		if (MainAct.debugMode) {
			Log.d("**chiz ExternalUtil", S);
		}
	}	

	/**
	 * Holds the transformation name cached by getCipher. Because it is public, assigning it
	 * elsewhere changes what getCipher requests.
	 */
	public static String cipherTransform;
	
	// builds the cipher transformation name from encoded bytes
	public static synchronized Cipher getCipher() {
		// The transformation name is derived from a fixed byte table on first use and reused
		// afterwards; the synchronized method keeps the first build from racing.
		if (cipherTransform == null) {
			StringBuilder sb = new StringBuilder();
			byte bs2a[] = { 71, 75, 89 };
			for (int j = 0; j < 3; ++j) {
				byte bs4onetime[] = { (byte) ((bs2a[j] + 1) ^ 9) };
				sb.append(new String(bs4onetime));
			}
			cipherTransform = sb.toString();
		}

		// Each call returns a fresh Cipher that the caller must init itself. An unavailable
		// transformation yields null, which encryptToHex turns into a RuntimeException and
		// decryptString into an empty string.
		try {
			Cipher crypt = Cipher.getInstance(cipherTransform);
			return crypt;
		} catch (Exception e) {
			return null;
		}
	}	

	
	/**
	 * Prepares synchronously on the calling thread, then starts looped playback. An IOException
	 * returns null; other exceptions from the player propagate.
	 */
	public static MediaPlayer startLoopingPlayer(Context ctx, Uri uri) {
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(ctx, uri);
			mp.prepare();
			mp.setLooping(true);
			mp.start();
			return mp;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Speech input counts as available when at least one activity resolves the recognize-speech
	 * action.
	 */
	public static boolean isSpeechAvailable(Activity act) {
		boolean available = act.getPackageManager().queryIntentActivities(
				new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0).size() != 0;
		if (MainAct.debugMode) {
			if (available) {
				Log.d("**chiz DeployUtil", "speakEnabled");
			} else {
				Log.d("**chiz DeployUtil", "speakDisabled");
			}
		}
		return available;
	}	
	
	/**
	 * Parallel to mapManageCodes, 19 entries each: entry i of both arrays names the same
	 * map-manage button and its menu code.
	 */
	public static final int mapManageButtonIds[] = {
		R.id.txtndMapManage,
		R.id.txtndMM_cy,
		R.id.txtndMM_y,
		R.id.txtndMM_gn,
		R.id.txtndMM_gs,
		R.id.txtndMM_cu,
		R.id.txtndMM_wmt,
		R.id.txtndMM_denpa,
		R.id.txtndMM_gsivector,
		R.id.txtndMM_osm,
		R.id.txtndMM_wmt1,	
		R.id.txtndMM_wmt2,	
		R.id.txtndMM_wmt3,	
		R.id.txtndMM_wmt4,	
		R.id.txtndMM_wmt5,	
		R.id.txtndMM_wmt6,	
		R.id.txtndMM_wmt7,	
		R.id.txtndMM_wmt8,	
		R.id.txtndMM_wmt9,
	};
	/**
	 * Codes 55 to 63 line up with the wmt1 to wmt9 buttons and are the tile-map shortcut codes
	 * that rebuildMenuStack prunes.
	 */
	public static final int mapManageCodes[] = {
		4, 31, 34, 32, 33, 37, 43, 49, 51, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63,		
	};	
	
	// rebuilds the button stack on the main screen from the selected menu codes
	public static void rebuildMenuStack(MainAct act) {
		// Tears down and recreates the floating button column. Earlier generated buttons are
		// removed, stale shortcut codes are pruned from the saved list, and one button per
		// selected code is stacked upward from the menu button or the stack-bottom anchor.
		float displayScale = CommonGraphics.displayScale;
		RelativeLayout layout = (RelativeLayout) act.findViewById(R.id.rlMainStack);
		TreeMap wmtsMap = null;
		// Cleared first so the field stays null when no code 2 button gets rebuilt.
		act.myLocationButton = null;
		// Ids 1 to 32 are exactly the ids given below (index + 1 over the 32-entry menuOrder), so
		// only generated buttons are removed.
		for (int id = 1; id <= 32; id++) {
			View view = layout.findViewById(id);
			if (view != null) {
				layout.removeView(view);
			}
		}

		ArrayList<Integer> menuIds = loadMenuIds(act);
		boolean removed = false;
		// Walks backwards so that removing by index never shifts an entry still to be visited.
		for (int idx = menuIds.size() - 1; idx >= 0; idx--) {
			int code = menuIds.get(idx);
			// Code c in 55 to 63 needs key c - 55 in the tile-map index; for example, 57 needs key
			// 2. A shortcut whose map is gone is dropped from the list.
			if (code >= 55 && code <= 63) {
				if (wmtsMap == null) {
					// The index is built lazily, only when a shortcut code is present.
					wmtsMap = TileMapUtil.indexTileMaps(act);
				}
				if (!wmtsMap.containsKey(code - 55)) {
					menuIds.remove(idx);
					removed = true;
				}
			}
		}
		// The pruned list is written back so the next loadMenuIds, including the highlighting in
		// setupMenuButtons, no longer sees the dropped codes.
		if (removed) {
			SharedPreferences pref = act.getSharedPreferences("MLURT", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = pref.edit();
			ed.putString("p0", TextUtils.join(",", menuIds));
			ed.apply();
		}

		// Setting 53 (default true) decides whether the menu button is shown. When it is hidden,
		// the stack and the three track buttons anchor to mainStackBottom instead.
		int anchorId = R.id.btnMainMenu;
		act.findViewById(R.id.btnMainMenu).setVisibility(View.VISIBLE);
		act.findViewById(R.id.btnMainMenu).setVisibility(DispSettingAct.getBooleanSetting(act, 53, true) ? View.VISIBLE : View.GONE);
		if (act.findViewById(R.id.btnMainMenu).getVisibility() == View.GONE) {
			anchorId = R.id.mainStackBottom;
		}
		((RelativeLayout.LayoutParams) act.findViewById(R.id.btnTrackNearestPrev).getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, anchorId);
		((RelativeLayout.LayoutParams) act.findViewById(R.id.btnTrackNearestNext).getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, anchorId);
		((RelativeLayout.LayoutParams) act.findViewById(R.id.btnKukanSlopeViewMode).getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, anchorId);

		// Buttons are 40 dp squares; the margin comes from setting 11 (default 6 dp) and is
		// applied above and below each button, so at scale 2.0 the default gives 12 px.
		int btnSize = (int) (40.0F * displayScale);
		int btnMargin = (int) (DispSettingAct.getIntSetting(act, 11, 6) * displayScale);
		int mapType = act.mapType;
		// Buttons are placed in menuOrder sequence from the bottom up. The first selected code
		// sits directly above the anchor and each later one above the previous, so later menuOrder
		// entries end up higher on screen.
		for (int i = 0; i < 32; i++) {
			int icon = menuIcons[i];
			int code = menuOrder[i];
			// the switch button of the map type being shown is not placed
			if (menuIds.contains(code) && (code != 31 || mapType != 0) && (code != 32 || mapType != 2) && (code != 33 || mapType != 3)
					&& (code != 34 || mapType != 4) && (code != 43 || mapType != 8) && (code != 51 || mapType != 9) && (code != 54 || mapType != 10)) {
				// View id i + 1 ties the button to its menuOrder slot, which the removal loop
				// above relies on. The tag carries the menu code for the shared click listener of
				// kind 7.
				Button button = new Button(act);
				button.setId(i + 1);
				button.setTag(Integer.valueOf(code));
				button.setBackgroundResource(icon);
				// Shortcut buttons load their drawable with index code - 54 (1 to 9), one more
				// than the key checked in the pruning loop, and keep the static icon when none is
				// found.
				if (code >= 55 && code <= 63) {
					BitmapDrawable drawable = TileMapUtil.loadShortcutDrawable(act, code - 54);
					if (drawable != null) {
						button.setBackground(drawable);
					}
				}
				button.setOnClickListener(new MainActClickListener(act, 7));
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(btnSize, btnSize);
				params.topMargin = btnMargin;
				params.bottomMargin = btnMargin;
				params.addRule(RelativeLayout.ABOVE, anchorId);
				layout.addView(button, params);
				anchorId = button.getId();
				// The code 2 button is kept on the activity, and it is re-set on every rebuild.
				if (code == 2) {
					act.myLocationButton = button;
				}
			}
		}
	}

	/**
	 * Configures the drawer's fixed buttons from the parallel arrays mainMenuButtonIds and
	 * mainMenuCodes. Codes in the hidden list are set to GONE. Every other button gets its code as
	 * tag, green text when the code is in the stack list and white otherwise, and the click
	 * listener of kind 4.
	 */
	public static void setupMenuButtons(MainAct act) {

		act.drawerLayout.drawerListener = new MainActCallback(act, 10);		
		
		// Both lists are read once up front, so the colors reflect the preferences at the moment
		// of this call.
		ArrayList<Integer> hiddenList = loadHiddenMenuIds(act);
		ArrayList<Integer> menuIds = loadMenuIds(act);

		for (int i = 0; i < mainMenuButtonIds.length; i++) {
			Button btn = (Button) act.findViewById(mainMenuButtonIds[i]);
			int code = mainMenuCodes[i];
			if (hiddenList.contains(code)) {
				btn.setVisibility(View.GONE);
			} else {
				btn.setVisibility(View.VISIBLE);
				btn.setTag(Integer.valueOf(code));
				btn.setTextColor(menuIds.contains(Integer.valueOf(code)) ? Color.GREEN : Color.WHITE);
				btn.setOnClickListener(new MainActClickListener(act, 4));

				// Code 29 belongs to the menu button and follows setting 53, as in
				// rebuildMenuStack. Codes that can appear in the stack also get a long-click
				// handler.
				if (code == 29) {
					btn.setVisibility(DispSettingAct.getBooleanSetting(act, 53, true) ? View.VISIBLE : View.GONE);
				} else if (GeoUtil.indexOfInt(AppUtil.menuOrder, code) >= 0) {
					btn.setOnLongClickListener(new ToolbarLongClickListener(act, 2));
				}

				// Every visible drawer button shares the single static touchHandler instance.
				btn.setOnTouchListener(AppUtil.touchHandler);	
			}
		}
		
		Button btnClose = (Button) act.findViewById(R.id.txtndClose);
		btnClose.setOnClickListener(new MainActClickListener(act, 5));
		btnClose.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		Button btnRestore = (Button) act.findViewById(R.id.txtndRestore);
		btnRestore.setOnClickListener(new MainActClickListener(act, 6));
		btnRestore.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);		
	}

	/**
	 * Parallel to mainMenuCodes, 16 entries each: position i pairs a drawer button id with its
	 * menu code.
	 */
	public static final int mainMenuButtonIds[] = {
		R.id.btnMainMenu,
		R.id.txtndMeasure,
		R.id.txtndGps,
		R.id.txtndMyloc,
		R.id.txtndSearch, // 0
		R.id.txtndTracklog,
		R.id.txtndBookmark,
		R.id.txtndBookmarkList, // 1
		R.id.txtndShare,		
		R.id.txtndMapManage,
		R.id.txtndPref,
		R.id.txtndDispPref,
		R.id.txtndBackup,
		R.id.txtndMM_select,
		R.id.txtndMM_3d,
		R.id.txtndGeoJson,		
	};
	
	public static final int mainMenuCodes[] = {
		29, 30, 2, 20, 0, 28, 38, 1, 6, 4, 5, 39, 40, 47, 46, 48,
	};
	
	/**
	 * Parses the comma-separated p0 string; the default selects codes 47, 38, 28, 2 and 20. Pieces
	 * that fail to parse are skipped, so an empty stored string (split yields one empty piece)
	 * gives an empty list. Duplicates are kept.
	 */
	public static ArrayList<Integer> loadMenuIds(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences("MLURT", Context.MODE_PRIVATE);
		String str = pref.getString("p0", "47,38,28,2,20");
		String strList[] = str.split(",");

		ArrayList<Integer> menuIds = new ArrayList<Integer>();
		for (String s: strList) {
			try {
				menuIds.add(Integer.valueOf(Integer.parseInt(s)));
			} catch (NumberFormatException nfe) {
			}
		}
		return menuIds;
	}

	/**
	 * Adds the code when absent or removes one occurrence when present; Integer.valueOf makes
	 * remove match by value rather than by index. apply updates the in-memory preferences at once,
	 * so the immediate rebuild already reads the new list.
	 */
	public static void toggleMenuId(MainAct act, int code) {
		ArrayList<Integer> menuIds = loadMenuIds(act);
		if (!menuIds.contains(code)) {
			menuIds.add(Integer.valueOf(code));
		} else {
			menuIds.remove(Integer.valueOf(code));
		}
		SharedPreferences pref = act.getSharedPreferences("MLURT", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString("p0", TextUtils.join(",", menuIds));
		ed.apply();
		rebuildMenuStack(act);
	}

	/**
	 * TextUtils.split returns an empty array for an empty string, so the default yields an empty
	 * list, and unparsable pieces are skipped.
	 */
	public static ArrayList<Integer> loadHiddenMenuIds(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences("MLURT", Context.MODE_PRIVATE);
		String str = pref.getString("p1", "");
		String strList[] = TextUtils.split(str, ",");

		ArrayList<Integer> acceptableIds = new ArrayList<Integer>();
		for (String s : strList) {
			try {
				acceptableIds.add(Integer.valueOf(Integer.parseInt(s)));
			} catch (NumberFormatException nfe) {
			}
		}
		return acceptableIds;
	}


	/**
	 * An empty list is stored as an empty string, which loadHiddenMenuIds reads back as an empty
	 * list.
	 */
	public static void saveHiddenMenuIds(Context ctx, ArrayList<Integer> list) {
		SharedPreferences pref = ctx.getSharedPreferences("MLURT", Context.MODE_PRIVATE);
		String str = list.isEmpty() ? "" : TextUtils.join(",", list);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString("p1", str);
		ed.apply();
	}	

	/**
	 * Listener instances created once with the class and shared across all screens. touchHandler
	 * is attached to every visible drawer button.
	 */
	public static final MainLayoutTouchListener touchHandler = new MainLayoutTouchListener(2);
	public static final ButtonTagLongClickListener syncLock = new ButtonTagLongClickListener();
	public static final MainLayoutTouchListener secondaryTouchHandler = new MainLayoutTouchListener(1);

	/**
	 * Parallel to menuIcons, 32 entries each: slot i gives the menu code and default background of
	 * the stack button with view id i + 1.
	 */
	public static final int menuOrder[] = {
		40, 5, 39, 46, 48, 47,
		51, 54, 63, 62, 61, 60, 59, 58, 57, 56, 55, 43, 37, 33, 32, 34, 31, 4,
		6, 1, 38, 28, 0, 20, 2, 30,
	};
	
	public static final int menuIcons[] = {
		R.drawable.menu_upload,		
		R.drawable.menu_pref, 
		R.drawable.menu_pref,
		R.drawable.mmicon_3d, 
		R.drawable.mmicon_geojson,
		R.drawable.mmicon_select,
		R.drawable.mmicon_gsivec,
		R.drawable.mmicon_osm,
		R.drawable.mmicon_wmt9,
		R.drawable.mmicon_wmt8,
		R.drawable.mmicon_wmt7,
		R.drawable.mmicon_wmt6,
		R.drawable.mmicon_wmt5,
		R.drawable.mmicon_wmt4,
		R.drawable.mmicon_wmt3,
		R.drawable.mmicon_wmt2,
		R.drawable.mmicon_wmt1,			
		R.drawable.mmicon_wmt, 
		R.drawable.mmicon_cu,
		R.drawable.mmicon_gs,
		R.drawable.mmicon_gn,
		R.drawable.mmicon_y, 
		R.drawable.mmicon_cy,
		R.drawable.menu_mapmanage,
		R.drawable.menu_share,
		R.drawable.menu_bookmarklist,
		R.drawable.menu_bookmark,
		R.drawable.track_btn,
		R.drawable.menu_search,
		R.drawable.mylocinfo,
		R.drawable.myloc1,
		R.drawable.measure_btn, };
	
	/**
	 * Returns this app's own versionCode, or 0 if the lookup fails.
	 */
	public static int getVersionCode(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException ex) {
			return 0;
		}
	}

	/**
	 * A null context or a failed lookup both give an empty string.
	 */
	public static String getVersionName(Context ctx) {
		if (ctx == null) {
			return "";
		}
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			return "";
		}
	}	

	/**
	 * Reads four bytes as a little-endian value. A short read, including end of file, returns
	 * errRetVal. Example: bytes 01 02 00 00 give 1 + 2 * 256 = 513; a top byte of 0x80 or more
	 * wraps the int sum to a negative value.
	 */
	public static int readLittleEndianInt(RandomAccessFile raf, int errRetVal) throws IOException {
		byte bs4[] = new byte[4];
		int len = raf.read(bs4);
		if (len != 4) {
			return errRetVal;
		}
		int ret = (bs4[0] < 0 ? bs4[0] + 256 : bs4[0])
				+ ((bs4[1] < 0 ? bs4[1] + 256 : bs4[1]) * 256)
				+ ((bs4[2] < 0 ? bs4[2] + 256 : bs4[2]) * 0x10000)
				+ ((bs4[3] < 0 ? bs4[3] + 256 : bs4[3]) * 0x1000000);
		return ret;
	}

	/**
	 * Digits 0-9, A-Z and a-z carry the values 0-9, 10-35 and 36-61, the same alphabet toBase62
	 * emits. Characters are walked from the last one, with j as the power of 62. Characters
	 * outside these ranges add nothing but still use up a power.
	 */
	public static long parseBase62(final String str) {
		char charray[] = str.toCharArray();

		long val = 0;
		for (int i = charray.length - 1, j = 0; i > -1; --i, ++j) {
			final int c = charray[i];

			if ('0' <= c && c <= '9') {
				val = (long) PathUtil.addPower(62.0, j, c - '0', val);
			} else if ('A' <= c && c <= 'Z') {
				val = (long) PathUtil.addPower(62.0, j, c - 'A' + 10, val);
			} else if ('a' <= c && c <= 'z') {
				val = (long) PathUtil.addPower(62.0, j, c - 'a' + 36, val);
			}
		}
		return val;
	}

	/**
	 * Emits digits least significant first and then reverses them. Example: 72 gives 72 % 62 = 10
	 * ('A'), then 1 ('1'), so the result is "1A". A negative value skips the loop and returns an
	 * empty string.
	 */
	public static String toBase62(long val) {
		if (val == 0) {
			return "0";
		}

		StringBuilder sb = new StringBuilder();
		while (val > 0) {
			final int i = (int) (val % 62);
			if (i < 10) {
				sb.append(i);

			} else if (i < 36) {
				sb.append((char) (i - 10 + 'A'));
			} else {
				sb.append((char) (i - 36 + 'a'));
			}
			val /= 62;
		}
		return new String(sb.reverse());
	}

	/**
	 * Below API 29 nothing is written and true is returned. From API 29 a pending image row is
	 * inserted under a fixed Pictures subfolder, the file is copied into it, and the row is then
	 * marked not pending. Any exception, including a null uri from insert, returns false.
	 */
	public static boolean saveImageScoped(Context ctx, File bftsave) {
		if (Build.VERSION.SDK_INT < 29) {
			return true;
		}

		ContentResolver resolver = ctx.getContentResolver();
		Uri uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

		// placeholder entry, image data is written afterwards
		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.Images.Media.TITLE, bftsave.getName());
		contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, bftsave.getName());
		contentValues.put(MediaStore.Images.Media.MIME_TYPE, MimeUtil.getMimeType(bftsave.getName()));
		contentValues.put(MediaStore.MediaColumns.IS_PENDING, Boolean.TRUE);
		String rpth = Environment.DIRECTORY_PICTURES + "/Chizroid"; 
		contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, rpth);

		try {
			uri = resolver.insert(uri, contentValues);
			logExternal("INS uri:" + uri.toString());

			OutputStream os = resolver.openOutputStream(uri);
			BookmarkStorage.copyFileToStream(bftsave, os);

			contentValues = new ContentValues();
			contentValues.put(MediaStore.Images.Media.IS_PENDING, Boolean.FALSE);
			resolver.update(uri, contentValues, null, null);
			logExternal("UPD uri:" + uri.toString());

			return true;

		} catch (Exception ex) {
			if (MainAct.debugMode) {
				ex.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * A JPEG on API 23 and later is shared directly. Older releases first copy it to the export
	 * file on primary storage and share the copy, rethrowing a copy failure unchecked. Anything
	 * else is offered through a VIEW chooser, and a missing handler is ignored.
	 */
	public static void shareExportedImage(Activity act, File bftsend, boolean isJpeg) {
		if (isJpeg) {
			if (AppUtils.isSdk23Plus()) {
				shareImage(act, bftsend, true);

			} else {
				File bftsend2 = getExportFile(act, true);
				try {
					BookmarkStorage.copyFile(bftsend, bftsend2);
					
					logExternal("cp:" + bftsend.getAbsolutePath() + "->" + bftsend2.getAbsolutePath());
					
				} catch (IOException e1) {
					throw new RuntimeException(e1);
				}
				shareImage(act, bftsend2, true);
			}

		} else {
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setType("image/jpeg");
			AppUtils.setFileDataUri(act, it, bftsend);
			try {
				act.startActivity(Intent.createChooser(it, null));
			} catch (ActivityNotFoundException e) {
			}
		}
	}

	/**
	 * API 23 and later attach the file as a stream extra through AppUtils. Older releases
	 * re-register the image with the media store and share the content uri returned by the insert.
	 */
	public static void shareImage(Activity act, File file, boolean isJpeg) {

		String mime = isJpeg ? "image/jpeg" : "image/png";
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mime);

		if (AppUtils.isSdk23Plus()) {
			AppUtils.putFileStreamExtra(act, intent, file, null);

		} else {
			String origPath = file.getAbsolutePath();

			Uri.fromFile(file);

			ContentResolver resolver = act.getContentResolver();

			// the file is copied aside, its media store entry removed and then registered again
			File file2 = new File(file.getParentFile(), "__" + file.getName());
			// A side copy named with a "__" prefix is made first, so the file can be restored
			// after its media store row is deleted; a copy failure is rethrown unchecked.
			try {
				BookmarkStorage.copyFile(file, file2);

				logExternal("cp:" + file.getAbsolutePath() + "->" + file2.getAbsolutePath());
				
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			int delRows = resolver.delete(externalUri, MediaStore.Images.ImageColumns.DATA + " = ?", new String[] { origPath });

			logExternal("del:" + origPath + ":delRows=" + delRows);
			
			// The original is restored from the side copy only when the delete removed at least
			// one row. The side copy is deleted afterwards either way.
			if (delRows > 0) {
				try {
					BookmarkStorage.copyFile(file2, file);
					
					logExternal("cp:" + file2.getAbsolutePath() + "->" + file.getAbsolutePath());

				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			boolean delresult = file2.delete();

			logExternal("del:" + file2.getAbsolutePath() + ":" + delresult);
			
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
			values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, Long.valueOf(System.currentTimeMillis()));
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mime);
			values.put(MediaStore.Images.ImageColumns.DATA, origPath);

			Uri uri = resolver.insert(externalUri, values);
			
			logExternal("INS uri:" + uri.toString());

			intent.putExtra(Intent.EXTRA_STREAM, uri);
		}

		try {
			act.startActivity(Intent.createChooser(intent, null));
		} catch (ActivityNotFoundException e) {
		}
	}	
	
	/**
	 * The name is fixed as export.jpg or export.png, so each export overwrites the previous one.
	 * The directory is the cache dir on API 23 and later, otherwise a folder on primary storage,
	 * created on demand.
	 */
	public static File getExportFile(Context ctx, boolean isJpeg) {
		File expDir;
		if (AppUtils.isSdk23Plus()) {
			expDir = ctx.getCacheDir();
		} else {
			expDir = new File(SdCardManageAct.getPrimaryStoragePath(ctx),
					"chizroid");
		}
		if (!expDir.exists()) {
			expDir.mkdirs();
		}
		File expfile = new File(expDir, "export.".concat(isJpeg ? "jpg" : "png"));
		return expfile;
	}	
	
	/**
	 * Files that GeoJsonUtil identifies as panorama XMP open the panorama viewer with only the
	 * path. All others open the image viewer with the path and the lat and lon strings in extras
	 * p, p2 and p3.
	 */
	public static void openImageViewer(Context ctx, File file, String lat, String lon) {

		if (GeoJsonUtil.isPanoramaXmp(file.getAbsolutePath())) {
			Intent it = new Intent(ctx, PanoramaViewAct.class);
			it.putExtra("p", file.getAbsolutePath());
			ctx.startActivity(it);

		} else {
			Intent it = new Intent(ctx, ImageViewAct.class);
			it.putExtra("p", file.getAbsolutePath());
			it.putExtra("p2", lat);
			it.putExtra("p3", lon);
			ctx.startActivity(it);
		}
	}	
	
	// scales the times relative to the first point (percent), then shifts them (minutes)
	public static void adjustTrackTimes(TrackRecord trk, ArrayList<DateTimeFields> destry) {

		// sortOrder is read as a percentage, with 0 and 100 both meaning no scaling; the first
		// point never moves. Example: a point 10 minutes after the first with sortOrder 150 ends
		// up 15 minutes after it, using truncating long division.
		if (trk.sortOrder != 0 && trk.sortOrder != 100 && !destry.isEmpty()) {
			long t = destry.get(0).timeMillis;
			for (DateTimeFields ad : destry) {
				ad.timeMillis = (ad.timeMillis - t) * trk.sortOrder / 100L + t;
			}
			logExternal("tscale:" + trk.sortOrder + " fin");
		}

		// zoomLevel is read as minutes; for example, 5 adds 300000 ms to every time, after any
		// scaling.
		if (trk.zoomLevel != 0) {
			long mills = trk.zoomLevel * 60000;
			for (DateTimeFields adj: destry) {
				adj.timeMillis += mills;
			}
			
			logExternal("tshift:" + mills + " fin");
		}
	}	
	
	/**
	 * Builds an auto-cancelling notification on channel nc1 whose tap opens NotificationDisplay
	 * with the id as an extra, through a one-shot immutable PendingIntent with request code 0.
	 * With a service, the notification is posted only through startForeground, and only when
	 * SdkVersion.isLollipop; otherwise it goes through NotificationManager.
	 */
	public static void showNotification(Context ctx, int icon, String title, String contextStr, int nId, Service servcie) {
		NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, "nc1");
		
		int sdk = Build.VERSION.SDK_INT;
		Intent it;

		// On API 27 and later the activity is addressed by class name on a MAIN action instead of
		// by an explicit Class.
		if (sdk >= 27) {			
			it = new Intent("android.intent.action.MAIN");
			it.setClassName(ctx.getPackageName(), NotificationDisplay.class.getCanonicalName());
			
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.putExtra("id", nId);
		} else {
			it = new Intent(ctx, NotificationDisplay.class);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.putExtra("id", nId);
		}

		nb.setContentIntent(PendingIntent.getActivity(ctx, 0,
				it, PendingIntent.FLAG_ONE_SHOT
						| PendingIntent.FLAG_IMMUTABLE));

		nb.setTicker(title);
		nb.setSmallIcon(icon);
		nb.setContentTitle(title);
		nb.setContentText(contextStr);
		long now = System.currentTimeMillis();
		nb.setWhen(now);
		nb.setAutoCancel(true);

		Notification nt = nb.build();

		// On API 31 and later a service's notification is rebuilt to show immediately instead of
		// with the system's deferral.
		if (sdk >= 31 && servcie != null) {
			nt = Notification.Builder.recoverBuilder(ctx, nt).setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE).build();
		}

		if (servcie != null) {
			if (SdkVersion.isLollipop) {
				servcie.startForeground(nId, nt);
			}
			return;
		}
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(nId, nt);
	}

	public static void cancelNotification(Context ctx, int nId) {
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(nId);
	}
	
	/**
	 * Reads PK_VBDI from the default preferences once and caches it in SettingsStore.vbdiChecked.
	 * Later calls use that cached value. While it is false, every call dispatches background task
	 * 17.
	 */
	public static void checkVbdi4App(final Context serv) {

		Boolean cached = SettingsStore.vbdiChecked;
		boolean checked;
		if (cached != null) {
			checked = cached;
		} else {
			checked = PreferenceManager.getDefaultSharedPreferences(serv).getBoolean("PK_VBDI", false);
			SettingsStore.vbdiChecked = checked;
		}
		if (checked) {
			return;
		}

		BookmarkStorage.runInBackground(new DispatchRunnable2(17, serv));
	}	
	
	
	/**
	 * Uses fixed id 102 and no service, so the notification is posted normally and a new one
	 * replaces the previous one.
	 */
	public static void showDownloadNotification(Context ctx, String title, String contextStr) {
		showNotification(ctx, android.R.drawable.stat_sys_download_done, title, contextStr, 102, null);
	}	
	
	/**
	 * Returns the package name from PackageInfo, or an empty string if the lookup fails.
	 */
	public static String getPackageName(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			return pi.packageName;
		} catch (PackageManager.NameNotFoundException ex) {
			return "";
		}
	}	

	/**
	 * SHA-1 of the certificate bytes as uppercase hex pairs joined by colons. For a Byte, %02X
	 * prints the unsigned value, so bytes 0A and -1 give "0A:FF". The trailing colon is trimmed.
	 */
	public static String getSignatureFingerprint(Signature signature) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA1").digest(signature.toByteArray());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			sb.append(String.format("%02X:", Byte.valueOf(digest[i])));
		}
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * Builds a custom-scheme POI uri with the position as lat,lon and an optional URL-encoded
	 * title, then opens it. If nothing handles the uri, the store listing for the handling app is
	 * opened instead.
	 */
	public static void sendToNavicon(Activity act, double lon, double lat, String title) {
		StringBuilder sb = new StringBuilder("navicon://navicon.denso.co.jp/setPOI?ver=1.4");
		// The float cast keeps about seven significant digits, so 35.1234567 becomes roughly
		// 35.12346.
		sb.append("&ll=" + (float) lat + "," + (float) lon);
		sb.append("&appName=NAVICON_APP_ID");
		if (!TextUtils.isEmpty(title)) {
			sb.append("&title=");
			sb.append(SettingsStore.urlEncode(title));
		}
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setData(Uri.parse(sb.toString()));
		try {
			act.startActivity(it);
			Toast.makeText(act, R.string.eu_t_navicon, Toast.LENGTH_SHORT).show();
		} catch (ActivityNotFoundException e) {
			act.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=jp.co.denso.navicon.view")));
		}
	}
	
	public static DisplayMetrics getDisplayMetrics(Activity act) {
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
	
	public static final int exportFormatIds[] = { R.id.expformat1, R.id.expformat2, R.id.expformat3 };

	public static final ExtensionFilter defaultListener = new ExtensionFilter(0);	

	/**
	 * Encrypts with the key from buildAesKey and the transformation from getCipher and returns
	 * uppercase hex. Any failure, including a null cipher, is rethrown unchecked, whereas
	 * decryptString returns an empty string.
	 */
	public static String encryptToHex(Context ctx, String salt, byte[] clear) {

		SecretKeySpec skeySpec = buildAesKey(ctx, salt);
		try {
			Cipher cipher = getCipher();
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(clear);
			return toHex(encrypted);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes two uppercase hex digits per byte with zero padding: -1 becomes 255 and "FF", 5
	 * becomes "05".
	 */
	public static String toHex(byte[] buf) {
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < buf.length; i++) {
			int s = buf[i] < 0 ? buf[i] + 256 : buf[i];
			if (s < 0x10)
				buff.append("0");
			buff.append(Integer.toString(s, 16).toUpperCase());
		}
		return buff.toString();
	}

	/**
	 * Consumes two characters per byte and shifts values of 0x80 and up into byte range, so "FF"
	 * gives 255 - 256 = -1. An odd-length string makes the final substring throw, and a non-hex
	 * character throws NumberFormatException.
	 */
	public static byte[] hexToBytes(String strHex) {
		int l = strHex.length();
		byte[] re = new byte[l / 2];
		for (int i = 0, j = 0; i < l;) {
			int high = Integer.parseInt(strHex.substring(i, ++i), 16) * 0x10;
			int low = Integer.parseInt(strHex.substring(i, ++i), 16);

			int b = high + low;
			if (b >= 0x80)
				b -= 0x100;
			re[j++] = (byte) b;
		}
		return re;
	}

	// 128-bit key: bytes 1..16, overwritten by the salt followed by the package name
	public static SecretKeySpec buildAesKey(Context ctx, String salt) {
		// Only the first 16 bytes of salt plus package name, in the default charset, are used.
		// Example: a 12-byte combination leaves key bytes 13 to 16 at their defaults 13, 14, 15
		// and 16. Any salt of 16 bytes or more makes the package name irrelevant.
		byte skey[] = new byte[16];
		for (int i = 0; i < 16; ++i) {
			skey[i] = (byte) (i + 1);
		}

		byte keybase[] = ((new StringBuilder()).append(salt).append(getPackageName(ctx)))
				.toString().getBytes();

		System.arraycopy(keybase, 0, skey, 0, Math.min(16, keybase.length));

		SecretKeySpec skeySpec = new SecretKeySpec(skey, "AES");
		return skeySpec;
	}

	/**
	 * Any failure, such as bad hex, a wrong key, a padding error or a null cipher, returns an
	 * empty string. The plaintext is decoded with the platform default charset.
	 */
	public static String decryptString(Context ctx, String salt, String strHex) {

		String clear;
		try {
			SecretKeySpec skeySpec = buildAesKey(ctx, salt);
			byte[] enc = hexToBytes(strHex);
			Cipher cipher = getCipher();
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			clear = new String(cipher.doFinal(enc));
		} catch (Exception e) {
			return "";
		}

		return clear;
	}
	
	/**
	 * The geoid data lives at a fixed file name in the cache directory; ensureGeoidFile copies it
	 * there from the assets when it is missing.
	 */
	public static String getGeoidPath(Context ctx) {
		return ctx.getCacheDir().getAbsolutePath() + File.separator + "0_geoid.dat";
	}	

	// copies the geoid data from the assets into the cache directory when missing
	public static void ensureGeoidFile(Context ctx) throws IOException {
		// Only existence is checked, so an existing file is never rewritten. The copy runs in 1 KB
		// chunks. Open, read and write errors propagate to the caller, while close errors are
		// swallowed.
		String pth = getGeoidPath(ctx);
		if (!PathUtil.exists(pth)) {
			if (GpxManageAct.debugEnabled)
				Log.d("**chiz GeoidUtil", pth + " not exists.");
			InputStream is = null;
			FileOutputStream os = null;
			try {
				is = ctx.getAssets().open("0_geoid.dat");
				os = new FileOutputStream(pth);
				byte[] buff = new byte[1024];
				int len;
				while ((len = is.read(buff)) != -1) {
					os.write(buff, 0, len);
				}
				if (GpxManageAct.debugEnabled)
					Log.d("**chiz GeoidUtil", "created. " + pth);

			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e2) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e2) {
					}
				}
			}
		}
	}	
	
	public static final String[] exportExtensions = { 
		"gpx", "kml", "kml", 
	};

	/**
	 * Applied to the color-pick button's text each time setupExportFormat runs.
	 */
	public static int textColor;
	
	/**
	 * Wires the export view: the format radio group's listener gets the color button, the file
	 * name field and the multi-segment GPX row and checkbox, and the color button opens option
	 * dialog kind 0.
	 */
	public static void setupExportFormat(Activity act, final View vw, final boolean trkmode) {

		RadioGroup expfrmg = (RadioGroup) vw.findViewById(R.id.expformat_g);

		Button b = (Button) vw.findViewById(R.id.btnColorPick);
		EditText expfileet = (EditText) vw.findViewById(R.id.exp_savename);
		View llsegs = vw.findViewById(R.id.llExpMultisegGpx);
		CheckBox expsegs = (CheckBox) vw.findViewById(R.id.expMultisegGpx);

		expfrmg.setOnCheckedChangeListener(new ExportFormatListener(b, vw, trkmode, llsegs, expsegs, expfileet));
		b.setTextColor(textColor);
		b.setOnClickListener(new OptionDialogListener(act, b, 0));
	}

	
	/**
	 * Shows the mbtiles dialog with one row per registered source, sorted by SortComparator kind
	 * 26. Each row has delete and set-default buttons tagged with {id, name}, and both buttons
	 * also get the dialog and the callback. Pick mode hides the import button.
	 */
	public static void showMbtilesDialog(final Activity act, final boolean pickMode, final Runnable callback) {

		final View vw = act.getLayoutInflater().inflate(R.layout.tilemap_mbtiles_edit, null);

		AlertDialog dialog = new AlertDialog.Builder(act)
				.setIcon(R.drawable.layerbtn)
				.setTitle(R.string.tmex_dt)
				.setView(vw)
				.setNegativeButton(R.string.dialog_close, new ConfirmClickListener2(act, pickMode, callback, 0))
				.show();

		vw.findViewById(R.id.btnMbtilesImport).setOnClickListener(new FileChoiceClickListener(dialog, act));

		if (pickMode) {
			vw.findViewById(R.id.btnMbtilesImport).setVisibility(View.GONE);
		}

		// The count field of the tile-map settings serves as the default source id compared
		// against each row below.
		int defaultId = TileMapUtil.loadSettings(act).count;

		ViewGroup llMaps = (LinearLayout) vw.findViewById(R.id.llMbtilesMapList);
		llMaps.removeAllViews();

		ArrayList<CellSourceParser> mbList = new ArrayList<CellSourceParser>(AppUtil.loadMbtilesList(act));
		Collections.sort(mbList, new SortComparator(26));

		// Each row is preceded by a 2 dp gray divider. A final divider with a 20 dp bottom margin
		// closes a non-empty list.
		for (CellSourceParser mapSource : mbList) {
			View cl = new ImageView(act);
			cl.setBackgroundColor(Color.GRAY);
			LinearLayout.LayoutParams clpm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (2 * CommonGraphics.displayScale));
			clpm.leftMargin = clpm.rightMargin = (int) (15 * CommonGraphics.displayScale);
			clpm.topMargin = clpm.bottomMargin = (int) (5 * CommonGraphics.displayScale);
			llMaps.addView(cl, clpm);

			LinearLayout llItem = new LinearLayout(act);
			llItem.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			llItem.setLayoutParams(prms);

			TextView tv = new TextView(act);
			// For these sources urlTemplate holds the mbtiles file name, which loadMbtilesTile
			// opens from the mbtiles folder.
			tv.setText(mapSource.name + " (" + mapSource.urlTemplate + ")");
			tv.setPadding((int) (5 * CommonGraphics.displayScale), 0, 0, 0);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			prms = new LinearLayout.LayoutParams(0, (int) (60 * CommonGraphics.displayScale));
			prms.weight = 1.0f;
			prms.leftMargin = (int) (10 * CommonGraphics.displayScale);
			llItem.addView(tv, prms);

			Button btnDelete = new Button(act);
			btnDelete.setText(R.string.max_external7);
			btnDelete.setTag(new String[] { String.valueOf(mapSource.id), mapSource.name });
			btnDelete.setOnClickListener(new DeleteListener(act, dialog, callback, 0));
			prms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			prms.topMargin = prms.rightMargin = (int) (10 * CommonGraphics.displayScale);
			llItem.addView(btnDelete, prms);

			Button btnSetDefault = new Button(act);
			btnSetDefault.setText(R.string.max_external8);
			btnSetDefault.setTag(new String[] { String.valueOf(mapSource.id), mapSource.name });
			btnSetDefault.setOnClickListener(new DeleteListener(act, dialog, callback, 1));
			// The current default's set-default button is disabled, so it cannot be chosen again.
			btnSetDefault.setEnabled(defaultId != mapSource.id);
			prms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			prms.topMargin = (int) (10 * CommonGraphics.displayScale);
			prms.rightMargin = (int) (5 * CommonGraphics.displayScale);
			llItem.addView(btnSetDefault, prms);

			llMaps.addView(llItem);
		}

		if (mbList.size() > 0) {
			View cl = new ImageView(act);
			cl.setBackgroundColor(Color.GRAY);
			LinearLayout.LayoutParams clpm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (2 * CommonGraphics.displayScale));
			clpm.leftMargin = clpm.rightMargin = (int) (15 * CommonGraphics.displayScale);
			clpm.topMargin = (int) (5 * CommonGraphics.displayScale);
			clpm.bottomMargin = (int) (20 * CommonGraphics.displayScale);
			llMaps.addView(cl, clpm);
		}
	}
	
	/**
	 * Reads mblist from the mbtiles folder, one source per line parsed by CellSourceParser. Lines
	 * that fail to parse are dropped, and a missing or empty file gives an empty list.
	 */
	public static ArrayList<CellSourceParser> loadMbtilesList(Context ctx) {
		ArrayList<CellSourceParser> mbList = new ArrayList<>();
		File mblist = new File(getMbtilesDir(ctx), "mblist");
		if (!mblist.exists()) {
			return mbList;
		}

		String mbListStr = BookmarkStorage.readFileString(mblist);
		logMbtiles("loaded:" + mblist.getAbsolutePath());

		if (!TextUtils.isEmpty(mbListStr)) {
			for (String mbStr : mbListStr.split("\n")) {
				CellSourceParser mapSource = CellSourceParser.parse(ctx, mbStr, null, false);
				if (mapSource != null) {
					mbList.add(mapSource);
				}
			}
			logMbtiles("->mbList:" + mbList.size());
		}

		return mbList;
	}

	/**
	 * Rewrites the whole file with one newline-terminated toConfigString line per source. The
	 * first false flag matches exportToGoogleEarth's opening write, which appends later chunks
	 * with true.
	 */
	public static void saveMbtilesList(Context ctx, ArrayList<CellSourceParser> mbList) {
		File mblist = new File(getMbtilesDir(ctx), "mblist");
		StringBuilder sb = new StringBuilder();
		for (CellSourceParser mapSource : mbList) {
			sb.append(mapSource.toConfigString());
			sb.append("\n");
		}
		BookmarkStorage.writeStringToFile(mblist, sb.toString(), false, false);
		logMbtiles("saved:" + mblist.getAbsolutePath());
	}

	/**
	 * Ids are compared as strings, matching the String tags on the dialog buttons. Only the first
	 * match is renamed, and the list is saved even when nothing matched.
	 */
	public static void renameMbtiles(Context ctx, String id, String name) {
		ArrayList<CellSourceParser> mbList = loadMbtilesList(ctx);
		for (CellSourceParser mapSource : mbList) {
			if (String.valueOf(mapSource.id).equals(id)) {
				mapSource.name = name;
				break;
			}
		}
		saveMbtilesList(ctx, mbList);
	}
	
	/**
	 * Reads the metadata table into a map and falls back to the file name when the name is empty.
	 * It then collects the distinct zoom levels between 5 and 18. An open failure propagates; any
	 * later failure returns null, and the database is closed in every case.
	 */
	public static MbtilesMeta readMbtilesInfo(File file) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		MbtilesMeta mi;
		try {
			Cursor cursor = db.query("metadata", new String[] { "name", "value" }, null, null, null, null, null);
			LinkedHashMap<String, String> metaMap = new LinkedHashMap<String, String>();
			if (cursor.moveToFirst()) {
				do {
					metaMap.put(cursor.getString(0), cursor.getString(1));
				} while (cursor.moveToNext());
			}
			cursor.close();

			mi = new MbtilesMeta();
			mi.name = TextUtils.isEmpty(metaMap.get("name")) ? file.getName() : metaMap.get("name");
			mi.description = TextUtils.isEmpty(metaMap.get("description")) ? "" : metaMap.get("description");
			TreeSet<Integer> zoomOfDb = new TreeSet<Integer>();

			// Only zoom levels 5 to 18 are considered, and group by yields each level once.
			cursor = db.rawQuery("select zoom_level from tiles where zoom_level between 5 and 18 group by zoom_level", null);
			if (cursor.moveToFirst()) {
				do {
					zoomOfDb.add(cursor.getInt(0));
				} while (cursor.moveToNext());
			}
			cursor.close();

			// A file without tiles in that range is rejected with null.
			if (zoomOfDb.isEmpty()) {
				logMbtiles("Invalid: zoomLevel");
				return null;
			}

			mi.zoomLevels = new int[zoomOfDb.size()];
			int zoomIndex = 0;
			// The TreeSet iterates in ascending order. Example: tiles at 12, 14 and 16 give
			// zoomLevels {12, 14, 16}, minZoom 12 and maxZoom 16.
			for (int z : zoomOfDb) {
				((int[]) mi.zoomLevels)[zoomIndex++] = z;
			}
			int[] zoomLevels = (int[]) mi.zoomLevels;
			mi.minZoom = zoomLevels[0];
			mi.maxZoom = zoomLevels[zoomLevels.length - 1];
			logMbtiles(mi.toSummary());

		} catch (Exception e) {
			if (MainAct.debugMode) {
				e.printStackTrace();
			}
			return null;

		} finally {
			db.close();
		}
		return mi;
	}

	// reads one tile image from the mbtiles database of the given source
	public static Bitmap loadMbtilesTile(Context ctx, HashMap sourceMap, int x, int y, int zoom, int sourceId) {
		// sourceMap caches lookups by source id, including null results, so an unknown id is
		// looked up only once per map. One database is open app-wide at a time, in mbtilesDb and
		// openMbtilesName.
		if (!sourceMap.containsKey(sourceId)) {
			CellSourceParser loaded = TileMapUtil.findTileMapById(ctx, sourceId);
			sourceMap.put(sourceId, loaded);
		}
		CellSourceParser mapSource = (CellSourceParser) sourceMap.get(sourceId);
		if (mapSource != null) {
			try {
				// Requesting a different file closes the current database and opens the new one
				// read-only, so alternating between sources reopens a file on every switch.
				if (!mapSource.urlTemplate.equals(openMbtilesName)) {
					SQLiteDatabase db = mbtilesDb;
					if (db != null) {
						db.close();
						logMbtiles("closed:" + openMbtilesName);
						openMbtilesName = null;
					}
					mbtilesDb = SQLiteDatabase.openDatabase(new File(getMbtilesDir(ctx), mapSource.urlTemplate).getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
					openMbtilesName = mapSource.urlTemplate;
					logMbtiles("opened:" + openMbtilesName);
				}
				// x, y and zoom are bound directly to tile_column, tile_row and zoom_level, so
				// callers must pass the row numbering stored in the file. No matching row gives
				// null.
				Cursor cursor = mbtilesDb.rawQuery("select tile_data from tiles where tile_column=? and tile_row=? and zoom_level=?",
						new String[] { String.valueOf(x), String.valueOf(y), String.valueOf(zoom) });
				if (!cursor.moveToFirst()) {
					cursor.close();
					return null;
				}
				byte[] blob = cursor.getBlob(cursor.getColumnIndex("tile_data"));
				logMbtiles("loaded x/y/z=" + x + "/" + y + "/" + zoom);
				cursor.close();
				return BookmarkStorage.decodeBitmap(blob);
			} catch (Exception e) {
				if (MainAct.debugMode) {
					// In debug mode failures are rethrown unchecked; otherwise the tile is
					// reported missing with null.
					throw new RuntimeException(e);
				}
				return null;
			}
		}
		return null;
	}

	
	/**
	 * Sets the bottom margins of the zoom controls, the view klay and the restriction text
	 * according to the map mode. Visible zoom controls count as 45 dp. If any of the three views
	 * is null, nothing is changed.
	 */
	public static void layoutZoomControls(int mapMode, float displayScale, ZoomControls zc, View klay, TextView restrictText) {

		if (zc == null || klay == null || restrictText == null) {
			return;
		}

		// Example at scale 2.0 with the controls visible in mode 2: zcVisible 90, controls margin
		// 56, klay margin 146.
		int zcVisible = zc.getVisibility() == View.VISIBLE ? (int) (45.0F * displayScale) : 0;
		int zcInBottomMargin, klBottomMargin;
		int textBottomMargin = 0;
		restrictText.setVisibility(View.VISIBLE);

		// Modes 2 and 3 lift the controls 28 dp and hide the text, with klay sitting above the
		// controls.
		if (mapMode == 2 || mapMode == 3) {
			zcInBottomMargin = (int) (displayScale * 28.0F);
			klBottomMargin = zcVisible + zcInBottomMargin;
			restrictText.setVisibility(View.INVISIBLE);

		} else {
			if (zcVisible == 0) {
				zcInBottomMargin = 0;
			} else {
				zcInBottomMargin = (int) (-3.0F * displayScale);
			}

			// Mode 7 hides the text. Elsewhere a visible control is pulled down 3 dp, and the text
			// sits above the controls with klay above the text.
			if (mapMode == 7) {
				klBottomMargin = zcVisible + zcInBottomMargin;
				restrictText.setVisibility(View.INVISIBLE);

			} else {
				int wrapLine = (int) (16.0F * displayScale);
				String restr = restrictText.getText().toString();

				int cszX;
				if (!TextUtils.isEmpty(restr)) {
					int screenWidth = MainAct.screenWidth;
					// The text may use the screen width minus the chart width from
					// TrackChart.computeSize and another 15 dp.
					cszX = screenWidth - ((Integer) TrackChart.computeSize(displayScale, screenWidth, MainAct.screenHeight).first).intValue()
							- (int) (15.0F * displayScale);
					int res = cszX - restrictText.getPaddingLeft() - restrictText.getPaddingRight();

					Paint paint = restrictText.getPaint();
					String tag = LayoutLog.tag;
					int breakPoint;
					int lines = 0;
					// counts the lines the text wraps into
					do {
						// breakText returns how many characters fit in res pixels. The loop ends
						// when it returns 0, which happens for the emptied remainder or when not
						// even one character fits.
						breakPoint = paint.breakText(restr, true, res, null);
						LayoutLog.log("lineBreakPoint=" + breakPoint);
						if (breakPoint != 0) {
							lines++;
							restr = restr.substring(breakPoint);
							LayoutLog.log("lines=" + lines + ",txt=" + restr);
						}
					} while (breakPoint != 0);

					if (lines > 1) {
						wrapLine = (int) (lines * 14 * displayScale);
					} else {
						cszX = RelativeLayout.LayoutParams.WRAP_CONTENT;
					}
				} else {
					cszX = RelativeLayout.LayoutParams.WRAP_CONTENT;
				}

				((RelativeLayout.LayoutParams) restrictText.getLayoutParams()).width = cszX;
				textBottomMargin = zcInBottomMargin + zcVisible;
				klBottomMargin = textBottomMargin + wrapLine;
			}
		}

		((RelativeLayout.LayoutParams) zc.getLayoutParams()).bottomMargin = zcInBottomMargin;
		((RelativeLayout.LayoutParams) restrictText.getLayoutParams()).bottomMargin = textBottomMargin;
		((RelativeLayout.LayoutParams) klay.getLayoutParams()).bottomMargin = klBottomMargin;
	}	
	
	
	/**
	 * A custom order file for the folder id aid takes precedence over the preference.
	 */
	public static Comparator getBookmarkComparator(BookmarkAct act, double nowLat, double nowLon, int aid) {

		if (getCustomMapFile(act, aid, false).exists()) {
			return new DrawOrderComparator(act, aid);
		}

		int dtorder[] = SettingsStore.atIntervals;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
		// BKSORTMOD (default 2) selects the comparator. 0 gives SortComparator kind 10; 1 and 2
		// give DateOrderComparator field 1 with true or false; 3 gives distance from the given
		// position; 5 and 6 give field 0 with true or false.
		int sortmod = pref.getInt("BKSORTMOD", 2);

		if (sortmod == 0) {
			return new SortComparator(10);
		}
		if (sortmod == 1) {
			return new DateOrderComparator(1, true);
		}
		if (sortmod == 2) {
			return new DateOrderComparator(1, false);
		}
		if (sortmod == 3) {
			return new DistanceComparator2(nowLat, nowLon);
		}
		if (sortmod == 5) {
			return new DateOrderComparator(0, true);
		}
		if (sortmod == 6) {
			return new DateOrderComparator(0, false);
		}
		// Mode 4 and any unknown value return null, which callers must handle.
		return null;
	}	

	/**
	 * The file name is bkscust joined with aid by PathUtil.concatInt. It lives in the bookmark
	 * root, or in the SD bookmark path when external is set.
	 */
	public static File getCustomMapFile(Context ctx, int aid, boolean external) {
		String dir = external ? SdCardManageAct.getSdBookmarkPath(ctx) : BookmarkStorage.getBookmarkRootDir(ctx);
		return new File(dir, PathUtil.concatInt("bkscust", aid));
	}

	public static void deleteCustomMap(Context ctx, int aid) {
		File cust = getCustomMapFile(ctx, aid, false);
		if (cust.exists()) {
			cust.delete();
		}
	}

	/**
	 * Lives under the app's SD folder and is created on demand, so callers always get the
	 * directory path back.
	 */
	public static File getMbtilesDir(Context ctx) {
		File dir = new File(SdCardManageAct.getChizroidSdPath(ctx), "mbtiles");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * A timed track whose first and last times are equal is refused with a toast; this test
	 * applies only with two or more points. A missing or incompatible viewer stops the export as
	 * well. The output always goes to google_earth.kml in the track folder and is overwritten each
	 * time.
	 */
	public static void exportToGoogleEarth(Activity act, String bkname, ArrayList<DateTimeFields> ads, boolean hasTime) {
		if (hasTime && ads.size() >= 2 && ads.get(0).timeMillis == ads.get(ads.size() - 1).timeMillis) {
			Toast.makeText(act, R.string.gma_notimedata, Toast.LENGTH_LONG).show();
			return;
		}

		if (!AppUtil.isGoogleEarthCompatible(act)) {
			Toast.makeText(act, R.string.ka_no_gearth, Toast.LENGTH_SHORT).show();
			return;
		}

		byte[] basename = GpxUtil.creatorPrefix;
		String dirname = SdCardManageAct.getSdTrackPath(act);
		if (!PathUtil.exists(dirname)) {
			GpxUtil.logDebug("initSdCard: Not exist:" + dirname);
			if (!new File(dirname).mkdirs()) {
				GpxUtil.logDebug("initSdCard: mkdir failed:" + dirname);
				return;
			}
		}
		File file = new File(PathUtil.appendToString(PathUtil.newBuilder(dirname), File.separator, "google_earth.kml"));

		String bestPath;

		if (hasTime) {
			// tour KML with time stamps, written in chunks
			String escName = bkname.replace("]]>", "]]&gt;");
			// Times are set in UTC, so format3339(false) writes full UTC timestamps for every
			// <when> element.
			Time time = new Time("UTC");
			DateTimeFields first = ads.get(0);
			time.set(first.timeMillis);
			BookmarkStorage.writeStringToFile(file,
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"\nxmlns:gx=\"http://www.google.com/kml/ext/2.2\" >\n<Document>\n<open>1</open>\n<visibility>1</visibility>\n<name><![CDATA["
					+ escName
					+ "]]></name>\n<Style id=\"track\">\n<LineStyle><color>7f0000ff</color><width>4</width></LineStyle>\n<IconStyle>\n<scale>1.3</scale>\n<Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon>\n</IconStyle>\n</Style>\n<Style id=\"start\"><IconStyle>\n<scale>1.3</scale>\n<Icon><href>http://maps.google.com/mapfiles/kml/paddle/grn-circle.png</href></Icon>\n<hotSpot x=\"32\" y=\"1\" xunits=\"pixels\" yunits=\"pixels\"/>\n</IconStyle></Style>\n<Style id=\"end\"><IconStyle>\n<scale>1.3</scale>\n<Icon><href>http://maps.google.com/mapfiles/kml/paddle/red-circle.png</href></Icon>\n<hotSpot x=\"32\" y=\"1\" xunits=\"pixels\" yunits=\"pixels\"/>\n</IconStyle></Style>\n<Placemark>\n<name><![CDATA["
					+ bkname.concat(" (S)").replace("]]>", "]]&gt;")
					+ "]]></name>\n<description><![CDATA[]]></description>\n<TimeStamp><when>"
					+ time.format3339(false)
					+ "</when></TimeStamp>\n<styleUrl>#start</styleUrl>\n<Point>\n<coordinates>" + first.lonE6 / 1E06F
					+ "," + first.latE6 / 1E06F + "," + first.altitude
					+ "</coordinates>\n</Point>\n</Placemark>\n<Placemark id=\"tour\">\n<name><![CDATA["
					+ bkname.replace("]]>", "]]&gt;")
					+ "]]></name>\n<description><![CDATA[]]></description>\n<styleUrl>#track</styleUrl>\n<gx:MultiTrack>\n<altitudeMode>clampToGround</altitudeMode>\n<gx:interpolate>1</gx:interpolate>\n<gx:Track>\n",
					false, false);

			StringBuilder sb = new StringBuilder();
			// Points are buffered and appended to the file after every 200 points (indices 199,
			// 399 and so on), which bounds the builder's size. The remainder goes out together
			// with the closing tags.
			for (int index = 0; index < ads.size(); index++) {
				DateTimeFields ad = ads.get(index);
				time.set(ad.timeMillis);
				sb = sb.append("<when>").append(time.format3339(false)).append("</when><gx:coord>")
						.append(ad.lonE6 / 1E06F).append(" ").append(ad.latE6 / 1E06F).append(" ").append(ad.altitude)
						.append("</gx:coord>\n");
				if (index % 200 == 199) {
					BookmarkStorage.writeStringToFile(file, sb.toString(), true, false);
					sb = new StringBuilder();
				}
			}
			StringBuilder tail = sb.append("</gx:Track>\n").append("</gx:MultiTrack>\n")
					.append("</Placemark>\n");

			DateTimeFields last = ads.get(ads.size() - 1);
			time.set(last.timeMillis);
			BookmarkStorage.writeStringToFile(file,
					tail.append("<Placemark>\n").append("<name><![CDATA[")
					.append(bkname.concat(" (E)").replace("]]>", "]]&gt;")).append("]]></name>\n")
					.append("<description><![CDATA[]]></description>\n").append("<TimeStamp><when>")
					.append(time.format3339(false)).append("</when></TimeStamp>\n")
					.append("<styleUrl>#end</styleUrl>\n").append("<Point>\n").append("<coordinates>")
					.append(last.lonE6 / 1E06F).append(",").append(last.latE6 / 1E06F).append(",").append(last.altitude)
					.append("</coordinates>\n").append("</Point>\n").append("</Placemark>\n")
					.append("</Document></kml>\n").toString(), true, false);
			GpxUtil.logDebug("saved tour kml to SD:" + file.getAbsolutePath());
			bestPath = file.getAbsolutePath();
		} else {
			// The untimed export delegates to GpxUtil.writeKmlFile with line color -65536
			// (0xFFFF0000); a null path returned on failure stops the launch below.
			bestPath = GpxUtil.writeKmlFile(bkname, "Chizroid", file, ads, -65536, false);
		}

		if (bestPath == null) {
			return;
		}

		Intent it;
		if (hasTime) {
			it = new Intent(Intent.ACTION_VIEW);
			it.addCategory(Intent.CATEGORY_DEFAULT);
			// The extra names the Placemark id "tour" written into the timed KML above.
			it.putExtra("com.google.earth.EXTRA.tour_feature_id", "tour");
		} else {
			it = new Intent(Intent.ACTION_VIEW);
			it.addCategory(Intent.CATEGORY_DEFAULT);
		}
		// The viewer activity is targeted by explicit class name; the compatibility check above
		// has already required that package to be installed.
		it.setClassName("com.google.earth", "com.google.earth.EarthActivity");
		it.setType("application/vnd.google-earth.kml+xml");
		AppUtils.setFileDataUri(act, it, new File(bestPath));
		act.startActivity(it);
	}

	/**
	 * Zips the parallel arrays into DateTimeFields by index, so every array must be at least
	 * lats.length long. The result is always exported as a timed tour.
	 */
	public static void exportTourToGoogleEarth(Activity act, String bkname, int[] lats, int[] lons, long[] times, int[] alts) {
		ArrayList<DateTimeFields> ads = new ArrayList<DateTimeFields>(lats.length);
		for (int i = 0; i < lats.length; i++) {
			DateTimeFields ad = new DateTimeFields();
			ad.latE6 = lats[i];
			ad.lonE6 = lons[i];
			ad.timeMillis = times[i];
			ad.altitude = alts[i];
			ads.add(ad);
		}
		exportToGoogleEarth(act, bkname, ads, true);
	}
	
}
