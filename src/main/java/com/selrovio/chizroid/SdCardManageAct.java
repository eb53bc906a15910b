/*
 * Resolves where the app keeps its files: an SD card root saved under SDMAN_ESP and switched on by
 * SDMAN_UES, the primary shared storage, this app's own external files directory once DPSFQ is
 * set, or a Storage Access Framework tree saved under "P1". setSdPath validates and stores a root,
 * and getWorkPath and the getSd*Path getters build subfolders from it. The getters memoize their
 * results in static fields that only disablePrimaryStorage clears, so later setting changes are
 * not seen until then. As an activity it hosts the SD card settings fragment and receives the SAF
 * folder pick for request code 100, making sure a cache folder exists before the tree is saved.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import java.io.File;

import androidx.core.content.PermissionChecker;
import app.ui.BookmarkStorage;
import app.ui.RuntimePermissions;
import app.ui.GeoJsonUtil;
import app.ui.SdCardSettingsFragment;
import app.ui.AltitudeHelper;
import app.ui.ViewUtil;

import app.archive.SafDocument;
import app.archive.SafHelper;

public class SdCardManageAct extends AppCompatActivity {
	public SwitchPreferenceCompat sdPathPreference;
	/**
	 * Switch that onActivityResult checks after a SAF folder is accepted; that step is skipped
	 * while this is null.
	 */
	public SwitchPreferenceCompat safPreference;
	public SwitchPreferenceCompat cachePreference;
	public static boolean sdPathChecked;
	/**
	 * Lazily filled path caches: null means the next getter call recomputes; disablePrimaryStorage
	 * sets all five back to null.
	 */
	public static String chizroidPath;
	public static String bookmarkPath;
	public static String cachePath;
	public static String mediaPath;
	public static String trackPath;

	/**
	 * Runs at most once unless force is true, because PMCFQ is written before any other check. On
	 * API 29 and later it sets DPSFQ, which makes getPrimaryStoragePath return the app-specific
	 * external directory, switches bookmark storage through BookmarkStorage.setStorageOnSd, and
	 * clears the path caches so they are rebuilt under the new root. An unforced call changes
	 * nothing more while WRITE_EXTERNAL_STORAGE is still granted, and below API 29 only PMCFQ
	 * changes.
	 */
	public static void disablePrimaryStorage(MainAct act, boolean force) {
		SharedPreferences sp = act.getSharedPreferences("SCMART", 0);
		boolean alreadyChecked = sp.getBoolean("PMCFQ", false);
		if (!force && alreadyChecked) {
			return;
		}
		sp.edit().putBoolean("PMCFQ", true).apply();
		if (Build.VERSION.SDK_INT >= 29) {
			if (!force) {
				int[] requestCodes = RuntimePermissions.requestCodes;
				// A result of 0 is PermissionChecker.PERMISSION_GRANTED.
				if (PermissionChecker.checkSelfPermission(act, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
					logDebug("DisablePrimaryStorage:Skip");
					return;
				}
			}
			sp.edit().putBoolean("DPSFQ", true).apply();
			BookmarkStorage.setStorageOnSd(act, true);
			chizroidPath = null;
			mediaPath = null;
			cachePath = null;
			trackPath = null;
			bookmarkPath = null;
			logDebug("DisablePrimaryStorage:Done");
			return;
		}
		logDebug("DisablePrimaryStorage:Skip");
	}

	/**
	 * Accepts only a path of at least two characters starting with the separator; that test runs
	 * before trimming, so " /x" fails. One trailing separator is removed, e.g.
	 * "/storage/ABCD-1234/" becomes "/storage/ABCD-1234". The root is rejected if it equals
	 * primary storage, or if its app folder cannot be created or written; only then is it saved
	 * and true returned.
	 */
	public static boolean setSdPath(Context ctxt, String strNewPath) {
		if (strNewPath != null && strNewPath.length() >= 2 && strNewPath.startsWith(File.separator)) {
			strNewPath = strNewPath.trim();
			if (File.separator.equals(strNewPath.substring(strNewPath.length() - 1))) {
				strNewPath = strNewPath.substring(0, strNewPath.length() - 1);
			}
			logDebug("sdpath fixed:" + strNewPath);
			if (strNewPath.equals(getPrimaryStoragePath(ctxt))) {
				logDebug("Error: sdpath == primarySdPath");
				return false;
			}

			String strMakePath = strNewPath + File.separator + "Android/data/com.selrovio.chizroid/files/chizroid";
			File fMakePath = new File(strMakePath);
			if (!fMakePath.exists()) {
				logDebug("Not exist:" + strMakePath);

				// アプリ固有の外部ディレクトリを用意させる
				File[] lstAppDirs = ctxt.getExternalFilesDirs(null);
				if (lstAppDirs != null) {
					int length = lstAppDirs.length;
				}

				// mkdirs also creates missing parent folders; a false result ends the call without
				// saving anything.
				if (!fMakePath.mkdirs()) {
					logDebug("mkdir failed:" + strMakePath);
					return false;
				}
			} else {
				logDebug("Already exist:" + strMakePath);
			}

			if (!BookmarkStorage.isWritableDir(fMakePath)) {
				logDebug("Not Writable:" + strMakePath);
				return false;
			}

			// The normalized root is stored only after every check passes, so a failed call keeps
			// the previous SDMAN_ESP value.
			SharedPreferences.Editor sEdit = PreferenceManager.getDefaultSharedPreferences(ctxt)
				.edit();
			sEdit.putString("SDMAN_ESP", strNewPath);
			sEdit.apply();

			return true;
		}

		return false;
	}

	public static AltitudeHelper newStorageHelper() {
		if (Build.VERSION.SDK_INT >= 21) {
			return new AltitudeHelper(18);
		}
		return new AltitudeHelper(17);
	}

	/**
	 * Order of choice: the SD app folder when SDMAN_UES is on, then <primary>/chizroid when
	 * usePrimary is set and the API is below 29, else defaultPath. For example, on API 30 with the
	 * SD option off, getCacheWorkPath returns the internal cache directory even with usePrimary
	 * true.
	 */
	public static String getWorkPath(Context ctxt, String defaultPath, boolean usePrimary) {
		if (isSdPathEnabled(ctxt)) {
			return getSdPath(ctxt) + File.separator + "Android/data/com.selrovio.chizroid/files/chizroid";
		}
		if (usePrimary && Build.VERSION.SDK_INT < 29) {
			return getPrimaryStoragePath(ctxt) + File.separator + "chizroid";
		}
		return defaultPath;
	}

	public static String getCacheWorkPath(Context ctxt, boolean usePrimary) {
		return getWorkPath(ctxt, ctxt.getCacheDir().getAbsolutePath(), usePrimary);
	}

	/**
	 * DPSFQ, set by disablePrimaryStorage, swaps the shared storage root for this app's own
	 * external files directory.
	 */
	public static String getPrimaryStoragePath(Context ctxt) {
		if (ctxt.getSharedPreferences("SCMART", 0).getBoolean("DPSFQ", false)) {
			return ctxt.getExternalFilesDir(null).getAbsolutePath();
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * A storage root that exists and is not primary storage, which the SD card never is.
	 */
	public static boolean isUsablePath(Context ctxt, String path) {
		return !path.equals(getPrimaryStoragePath(ctxt)) && new File(path).isDirectory();
	}

	/**
	 * An empty saved value falls back to the path detected by AltitudeHelper.
	 */
	public static String getSdPath(Context ctxt) {
		String sdPath = PreferenceManager.getDefaultSharedPreferences(ctxt).getString("SDMAN_ESP", "");
		if (sdPath.equals("")) {
			return newStorageHelper().getSdCardPath(ctxt);
		}
		return sdPath;
	}

	/**
	 * Defaults to false, so the SD card is used only after SDMAN_UES is set to true.
	 */
	public static boolean isSdPathEnabled(Context ctxt) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean("SDMAN_UES", false);
	}

	/**
	 * Memoized in chizroidPath: the first call fixes the root for the process until
	 * disablePrimaryStorage clears it, so toggling SDMAN_UES later has no effect here. With the SD
	 * option on and root "/storage/ABCD-1234" the result is
	 * "/storage/ABCD-1234/Android/data/com.selrovio.chizroid/files/chizroid"; otherwise it is
	 * "<primary>/chizroid".
	 */
	public static String getChizroidSdPath(Context ctxt) {
		String path = chizroidPath;
		if (path != null) {
			return path;
		}
		if (isSdPathEnabled(ctxt)) {
			chizroidPath = getSdPath(ctxt) + File.separator + "Android/data/com.selrovio.chizroid/files/chizroid";
		} else {
			chizroidPath = getPrimaryStoragePath(ctxt) + File.separator + "chizroid";
		}
		logDebug("usingChizroidSdPath:" + chizroidPath);
		logDebug("getExternalStorageDirectory:" + Environment.getExternalStorageDirectory().getAbsolutePath());
		return chizroidPath;
	}

	public static String getSdBookmarkPath(Context ctxt) {
		String path = bookmarkPath;
		if (path != null) {
			return path;
		}
		// Built on the memoized chizroid root; the folder is created here if missing, and a failed
		// mkdirs is not reported.
		bookmarkPath = getChizroidSdPath(ctxt) + File.separator + "bookmark";
		File dir = new File(bookmarkPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		logDebug("SdBookmarkPath:" + bookmarkPath);
		return bookmarkPath;
	}

	public static String getSdCachePath(Context ctxt) {
		String path = cachePath;
		if (path != null) {
			return path;
		}
		// A SAF tree saved under "P1" by onActivityResult takes precedence over the file system;
		// it is loaded once and kept in GeoJsonUtil.lastUri.
		Uri treeUri = GeoJsonUtil.lastUri;
		if (treeUri == null) {
			treeUri = GeoJsonUtil.getSafUri(ctxt, "P1");
			GeoJsonUtil.lastUri = treeUri;
		}
		if (treeUri != null) {
			// This is a marker, not a file system path: "[SAF]/cache" names the cache folder that
			// onActivityResult made sure exists inside the chosen tree.
			cachePath = "[SAF]" + File.separator + "cache";
		} else {
			cachePath = getChizroidSdPath(ctxt) + File.separator + "cache";
		}
		logDebug("SdCachePath:" + cachePath);
		return cachePath;
	}

	public static String getSdMediaPath(Context ctxt) {
		String path = mediaPath;
		if (path != null) {
			return path;
		}
		// Unlike the bookmark and track getters, this one does not create the folder.
		mediaPath = getChizroidSdPath(ctxt) + File.separator + "bookmark_ext";
		logDebug("SdMediaPath:" + mediaPath);
		return mediaPath;
	}

	public static String getSdTrackPath(Context ctxt) {
		String path = trackPath;
		if (path != null) {
			return path;
		}
		trackPath = getChizroidSdPath(ctxt) + File.separator + "trk";
		File dir = new File(trackPath);
		// mkdirs is attempted whenever no directory is there, and its result is ignored.
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		logDebug("SdTrackPath:" + trackPath);
		return trackPath;
	}

	/**
	 * Silent unless MainAct.debugMode is on.
	 */
	public static void logDebug(String s) {
		if (MainAct.debugMode) {
			Log.d("**chiz SdCardManageAct", s);
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request code 100 is handled; its data carries a document tree URI.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			Uri treeUri = data.getData();
			SafDocument root = SafDocument.fromTreeUri(this, treeUri);
			root.listFiles();
			// A folder with zero or one entry is accepted as is, while one with more entries needs
			// a cache child. E.g. a tree holding only "a.txt" passes and gets a cache folder
			// beside it.
			if (root.listFiles().length > 1) {
				// 空でないフォルダは cache フォルダを含む場合のみ受け付ける
				SafDocument[] children = root.listFiles();
				boolean hasCache = false;
				for (SafDocument child : children) {
					if ("cache".equals(child.getDisplayName())) {
						hasCache = true;
						break;
					}
				}
				if (!hasCache) {
					Toast.makeText(this, R.string.scma_t_saf_newfolder, Toast.LENGTH_LONG).show();
					return;
				}
			}
			// Create the cache directory if it is absent, then look it up again: the URI is saved
			// only when that second lookup finds it, otherwise an error toast is shown.
			if (SafHelper.findFileDirect(root.context, null, root.uri, "cache") == null) {
				SafHelper.createDocument(root.context, root.uri, "vnd.android.document/directory", "cache");
			}
			if (SafHelper.findFileDirect(root.context, null, root.uri, "cache") != null) {
				// Saving under "P1" and setting lastUri is what getSdCachePath later reads to
				// return the [SAF] marker.
				GeoJsonUtil.saveSafUri(this, "P1", treeUri);
				GeoJsonUtil.lastUri = treeUri;
				TwoStatePreference pref = safPreference;
				if (pref != null) {
					pref.setChecked(true);
					Toast.makeText(this, R.string.scma_t_afterset, Toast.LENGTH_LONG).show();
				}
				logDebug("SAF fixed:" + treeUri);
				return;
			}
			Toast.makeText(this, R.string.scma_set_err, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			Bundle extras = getIntent().getExtras();
			Fragment fragment = new SdCardSettingsFragment();
			// Intent extras are passed on unchanged as the fragment's arguments.
			fragment.setArguments(extras);
			transaction.replace(R.id.setting_main, fragment);
			transaction.commit();
		}
		// Insets are applied on every creation, whether the state was restored or not.
		ViewUtil.applyInsets(findViewById(R.id.setting_main));
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		logDebug("onDestroy");
	}

	@Override
	public final void onStop() {
		super.onStop();
		logDebug("onStop");
	}
}
