/*
 * Shows the user's photos as a list inside a dialog and lets them pick one. onCreate sizes a
 * shared bitmap cache from the screen height, inflates the list layout and attaches an adapter and
 * a click listener to it. It then shows the dialog and starts a loader thread that is given the
 * same adapter. queryMediaStore walks the device's images from newest added to oldest and passes
 * each one's modified time and content URI to a callback. onStop dismisses the dialog and empties
 * the cache.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import app.ui.AppUtil;
import app.ui.BitmapLruCache;
import app.ui.BookmarkStorage;

public class PickedPhotoSelectAct extends Activity
{
	private static boolean debug = false;
	AlertDialog dialog;
	final ArrayList photoList = new ArrayList();
	Map bitmapCache;

	static int cacheSize = 20;
	int screenHeightDivisor;

	static void log(String msg) { if (debug) Log.d("**chiz PickedPhot", msg); }

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		debug = AppUtil.isDebuggable(this);
		log("onCreate");

		screenHeightDivisor = 200;

		DisplayMetrics disp = AppUtil.getDisplayMetrics(this);
		// The integer division happens before the multiply: a 1920 px screen gives 1920/200 = 9,
		// times 2.5 = 22.5, truncated to 22. An 800 px screen gives 4 × 2.5 = 10, which the floor
		// raises to 20.
		cacheSize = (int) Math.max(20, disp.heightPixels / screenHeightDivisor * 2.5);
		log("BCS=" + cacheSize);
		// The map is synchronized, so iterating it needs its own lock, which onStop takes before
		// walking the entries.
		bitmapCache = Collections.synchronizedMap(new BitmapLruCache(cacheSize));

		LayoutInflater inflater = getLayoutInflater();
		View lo = inflater.inflate(R.layout.picked_photolist,
				null, false);

		PhotoListAdapter adapter = new PhotoListAdapter(this);

		ListView listViewPhotoList = (ListView)lo.findViewById(R.id.listPickedPhoto);
		listViewPhotoList.setAdapter(adapter);

		listViewPhotoList.setOnItemClickListener(new PhotoItemClickListener(this));

		dialog = new AlertDialog.Builder(this).setView(lo).show();
		dialog.setOnDismissListener(new DialogDismissListener(1, this));

		// The thread starts only after the adapter is attached and the dialog is showing.
		new PhotoLoaderThread(this, adapter).start();
	}

	@Override
	public final void onStop() {
		log("onStop");

		BookmarkStorage.dismissSafely(dialog);
		dialog = null;

		if (bitmapCache != null) {
			int c = 0;
			// Iterating a synchronized map's entry set is only consistent while holding the map's
			// lock.
			synchronized (bitmapCache) {
				Iterator i = ((Map) bitmapCache).entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry entry = (Map.Entry) i.next();
					// Each value is nulled before the clear, and the count is used only for the
					// log line.
					entry.setValue(null);
					c++;
				}
				bitmapCache.clear();
			}
			log(c + " Bitmaps reference set null.");
			System.gc();
		}

		super.onStop();
	}

	static void queryMediaStore(PickedPhotoSelectAct a, PhotoCallback callback) {
		log("START MediaStore");
		final ContentResolver cr = a.getContentResolver();
		Uri baseUri = Media.EXTERNAL_CONTENT_URI;

		Cursor cursor = null;
		try {
			// A null projection returns every column, and rows are sorted newest added first.
			cursor = cr.query(baseUri, null, null, null, Media.DATE_ADDED + " DESC");
			// moveToFirst returns false on an empty result, so the callback is never called when
			// there are no images.
			if (cursor != null && cursor.moveToFirst()) {
				log("MediaCpCnt=" + cursor.getCount());

				int idColumn = cursor.getColumnIndex(Media._ID);
				int nameColumn = cursor.getColumnIndex(Media.DISPLAY_NAME);
				int timeColumn = cursor.getColumnIndex(Media.DATE_MODIFIED);

				do {
					String id = cursor.getString(idColumn);
					Uri ui = Uri.withAppendedPath(baseUri, "" + id);
					String name = cursor.getString(nameColumn);
					long time = cursor.getLong(timeColumn);
					// DATE_MODIFIED is in seconds since the epoch, so it is scaled to milliseconds
					// for the callback.
					long timeMs = time * 1000L;
					String uri = ui.toString();
					log("Media:" + name + ":" + uri);
					callback.onPhoto(timeMs, uri);
				} while (cursor.moveToNext());
			}
		} finally {
			// Runs even if the callback throws, so the cursor is not left open.
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
	}
}
