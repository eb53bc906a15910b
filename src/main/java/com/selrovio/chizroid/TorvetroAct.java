/*
 * Fetches points of interest near a latitude and longitude through the API client. It uses the
 * token that TorvetroInitAct saved and caches the JSON of each successful fetch in a file named by
 * a 7-character geohash. onCreate reads the category extras, or closes the screen with a login
 * toast when no token is saved. Otherwise it builds the client and starts the request: a progress
 * dialog, a delayed task after 20 seconds and a background task. When the network fetch throws
 * IOException, loadPois reads instead the cache file sharing the longest geohash prefix.
 */
package com.selrovio.chizroid;

import torvetro.Poi;
import torvetro.RecordSummary;
import torvetro.TorvetroApi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import api.ApiException;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.AppUtil;
import app.ui.BackgroundTask;
import app.ui.BookmarkStorage;
import app.ui.DetachSafeProgressDialog;
import app.ui.DispatchRunnable2;
import app.ui.DispatchTask;
import app.ui.GeoHash;
import app.ui.SettingsStore;

/**
 * ヤマレコのPOI取得画面
 */
public class TorvetroAct extends Activity {

    /**
     * Filled from the CM and CMO extras in onCreate; they stay 0 and null when the intent carries
     * no extras.
     */
    public int categoryId;
    public String categoryOption;

    /**
     * Created and shown by doTorvetroRequest; onStop dismisses it and clears the field if it is
     * still showing.
     */
    public DetachSafeProgressDialog progressDialog;
    /**
     * Built in onCreate only when a saved token exists.
     */
    public TorvetroApi apiClient;

	/**
	 * Set from AppUtil.isDebuggable in onCreate; when true, parsePoints rethrows parse failures
	 * instead of returning an empty array.
	 */
	public static boolean debug;

	public static void log(final String s) {
		// Logs in debug builds or when MainAct.debugMode is set.
		if (!debug && !MainAct.debugMode) {
			return;
		}
		Log.d("**chiz TorvetroAct", s);
	}

	/**
	 * Parses newline-separated records of comma-separated fields: id, URL-encoded name, then
	 * latitude and longitude in degrees. Detail fields are read only when a line has more than
	 * seven fields, and field 6 is never read. Degrees become integer microdegrees, e.g. 35.5
	 * becomes 35500000, with the int cast truncating toward zero. Null or empty input gives an
	 * empty array.
	 */
	public static RecordSummary[] parsePoints(final String s) {
		if (s == null || "".equals(s)) {
			return new RecordSummary[0];
		}

		final String[] arr = s.split("\n");
		final RecordSummary[] rt = new RecordSummary[arr.length];
		int i = 0;

		try {
			while (i < arr.length) {
				final RecordSummary r = new RecordSummary();
				final String[] arr2 = arr[i].split(",");
				r.id = Integer.parseInt(arr2[0]);
				r.name = SettingsStore.urlDecode(arr2[1]);
				r.latE6 = (int) (Double.parseDouble(arr2[2]) * 1000000);
				r.lonE6 = (int) (Double.parseDouble(arr2[3]) * 1000000);
				if (arr2.length > 7) {
					r.hasDetail = true;
					r.detailCode = arr2[4];
					r.detailText = SettingsStore.urlDecode(arr2[5]);
					r.detailValue = arr2[7];
				} else {
					r.hasDetail = false;
				}
				rt[i] = r;
				++i;
			}
			return rt;
		} catch (final Exception e) {
			// One malformed line, such as a missing field or a non-numeric id, discards every
			// record. Debug builds rethrow it wrapped in RuntimeException; others return an empty
			// array.
			if (TorvetroAct.debug) {
				throw new RuntimeException(e);
			} else {
				return new RecordSummary[0];
			}
		}
	}

	/**
	 * numOfData is passed straight to the API. On success the raw array is stored under key "0" of
	 * a JSON object, written to the cache file, and cache files older than 30 days are deleted.
	 */
	public final Poi[] loadPois(final float pLat, final float pLon,
			final int numOfData) throws ApiException, IOException, JSONException {
		// The 7-character geohash names the cache file; its first 5 characters select candidate
		// files when reading from cache.
		final String geohash = GeoHash.encode(pLat, pLon).substring(
				0, 7);
		log("geohash=" + geohash);

		String json;
		try {
			final JSONArray jArray = this.apiClient.fetchNearbyJson(pLat, pLon, numOfData);
			final JSONObject result = new JSONObject();
			result.put("0", jArray);

            final File poiDir = new File(this.getCacheDir(), "yrpoi");
            if (poiDir.exists() == false) {
                poiDir.mkdirs();
            }
            // save to cache and delete over 30days old files
            {
                final File cache = new File(poiDir, geohash);
                json = result.toString();
                log("saved:" + cache.getAbsolutePath());
                BookmarkStorage.writeStringToFile(cache, json, false, false);
                // 30*24*60*60 is 2,592,000 as an int; multiplying by 1000L makes the result long,
                // since 2,592,000,000 is larger than Integer.MAX_VALUE.
                final long invalid = System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L;
                for (File f : BookmarkStorage.listFilesSafe(poiDir, null)) {
                    if (f.lastModified() < invalid) {
                        f.delete();
                        log("del:" + f.getAbsolutePath());
                    }
                }
            }

			// The result comes from the fetched array, not from the file just written.
			return TorvetroApi.readPoisJson(jArray);
		} catch (final IOException e) {

			// load from cache
			try {
			    final File poiDir = new File(this.getCacheDir(), "yrpoi");
	            if (poiDir.exists() == false) {
	                poiDir.mkdirs();
	            }
				// Only files sharing the first 5 geohash characters are candidates, and the one
				// with the longest common prefix wins. On a tie the first file found is kept,
				// because the test is strict. Example: for xn76ur3, files xn76u9a (5) and xn76urz
				// (6) give xn76urz.
				String geohash2 = geohash.substring(0, 5);
                String bestMatchName = "";
                int bestMatchCount = 0;
                for (File f : BookmarkStorage.listFilesSafe(poiDir, null)) {
                    String name = f.getName();
                    if (name.startsWith(geohash2)) {
                        int cnt = 0;
                        // Counts matching leading characters, stopping at the first difference or
                        // at the end of the shorter string.
                        for (int i = 0; i < Math.min(name.length(), geohash.length()); i++) {
                            if (name.substring(i, i+1).equals(geohash.substring(i, i+1))) {
                                cnt++;
                            } else {
                                break;
                            }
                        }
                        log("CNT:" + cnt + ":" + name);
                        if (cnt > bestMatchCount) {
                            bestMatchName = name;
                            bestMatchCount = cnt;
                            log(" ->");
                        }
                    }
                }
                // With no candidate file the method falls through and rethrows the original
                // IOException.
                if (!TextUtils.isEmpty(bestMatchName)) {
                    final File cache = new File(poiDir, bestMatchName);
                        json = BookmarkStorage.readFileString(cache);
                    log("load:" + cache.getAbsolutePath());
                    JSONObject result = new JSONObject(json);
                    Poi[] pois = TorvetroApi.readPoisJson(result.getJSONArray("0"));
                    
                    // show message
                    final Runnable r = new DispatchRunnable2(29, this);
                    this.runOnUiThread(r);
                    
                    return pois;
                }			    
			} catch (Exception e2) {
				log(e2.toString());
			}
			
			throw e;
		}

	}

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Set before the first log call so that call already sees the debug flag.
    	debug = AppUtil.isDebuggable(this);
    	log("onCreate");

        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            categoryId = extras.getInt("CM", 0);
            categoryOption = extras.getString("CMO");
            log("c=" + categoryId + "," + categoryOption);
        }

        // Without a saved token the screen shows a login toast and finishes before any client or
        // request is created.
        String token = TorvetroInitAct.getSavedToken(this);
        if (token != null) {
        	log("recycle");
        } else {
            Toast.makeText(this, R.string.yra_t_pleaselogin, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        	
        	if (this.apiClient == null) {
        		this.apiClient = new TorvetroApi(token, 2);
        		log("fixed");
                doTorvetroRequest();
        	}
    }

    @Override
    public final void onDestroy() {
    	log("onDestroy");
        super.onDestroy();
    }

    @Override
    public final void onResume() {
    	super.onResume();
    	log("onResume");
    }

    @Override
    public final void onStop() {

    	log("onStop");

        // 後始末
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        super.onStop();
    }


    /**
     * Puts the progress dialog up before the delayed task 21 is scheduled for 20 seconds later and
     * background task 9 is started.
     */
    private void doTorvetroRequest() {
        log("doTorvetroRequest");
        this.progressDialog = BookmarkStorage.createProgressDialog(this, this.getString(R.string.yra_prg1));
        this.progressDialog.show();
        this.cancelWithDelay(20000L);
        
        new BackgroundTask(TorvetroAct.this, 9, this).start();
        
    }

    private void cancelWithDelay(final long delay) {
        // The Handler is bound to the calling thread's looper, so the task runs on that thread
        // after the delay.
        final Handler handler = new Handler();
        final Runnable r = new DispatchTask(this, 21, this);
        handler.postDelayed(r, delay);
    }
}
