/*
 * Lists entries around a point from the P1, P2 and P3 float extras. onCreate sets up thumbnail
 * sizes, date formatting, an LRU image cache and the list adapter, then starts a
 * WadachiFetchThread with a callback. refreshVisibleRows redraws only the rows on screen from
 * items, cachedKeys and cachedKeys2 while holding a lock on the activity. On stop, when
 * shuttingDown is set, cached bitmaps are released and queued files are deleted.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import app.ui.AppUtil;
import app.ui.DispatchRunnable2;
import app.ui.ImageLoader2;
import app.ui.ItemClickHandler;
import app.ui.MultiRowAdapter;
import app.ui.ViewUtil;
import app.ui.WadachiFetchThread;
import app.ui.WadachiItemClickListener;

import com.selrovio.chizroid.wadachi.WadachiEntry;

/**
 * 指定位置周辺のワダチ一覧画面
 */
public class WadachiListAct extends Activity {

	public static boolean debug;

	/**
	 * 200 by 173 density-independent units converted to pixels in onCreate, e.g. 400 by 346 at
	 * density 2.0.
	 */
	public int thumbWidth;
	public int thumbHeight;
	/**
	 * Empty bitmap of thumbnail size, shown invisibly in rows whose image has not arrived.
	 */
	public Bitmap placeholderBitmap;
    
    public MultiRowAdapter adapter;
    
    /**
     * Raw list of WadachiEntry objects, shared with the adapter; its size appears in the title.
     */
    public ArrayList items;
	public String[] weekNames; 
	public SimpleDateFormat timeFormat;
	/**
	 * Read in onStop: caches and queued files are released only when this is true.
	 */
	public boolean shuttingDown;
	/**
	 * Maps entry id to thumbnail bitmap; a present key may hold null.
	 */
	public Map cachedKeys2;
	/**
	 * Ids of entries whose rows show content; rows for any other id have every view hidden.
	 */
	public final HashSet cachedKeys = new HashSet();
    public ListView listView;

    /**
     * Files deleted in onStop only when shuttingDown is set.
     */
    public final ArrayList filesToDelete = new ArrayList();
    public final WadachiItemClickListener browserClickListener = new WadachiItemClickListener(this, 1);
    public final WadachiItemClickListener shareClickListener = new WadachiItemClickListener(this, 2);
    public final WadachiItemClickListener saveClickListener = new WadachiItemClickListener(this, 3);

    /**
     * Title is the list title, the item count in parentheses, then the app name, e.g. " (3)" for
     * three items; with null items the count is left out.
     */
    public final void updateTitle() {
        final ArrayList items2 = this.items;
        final String centerStr = items2 == null ? "" : " (" + items2.size() + ")";
        this.setTitle(this.getString(R.string.wla_title) + centerStr + " | " + this.getString(R.string.app_name));
    }
    
	@Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	debug = AppUtil.isDebuggable(this);

    	log("onCreate");

        final float density = AppUtil.getDisplayMetrics(this).density;
        thumbWidth = (int)(200 * density);
        thumbHeight = (int)(173 * density);
        
        weekNames = this.getResources().getStringArray(R.array.yr_week);
        timeFormat = new SimpleDateFormat(this.getString(R.string.yra_timeformat));
        {
	        // イメージキャッシュ用のインスタンスを作成する
            cachedKeys2 = ImageLoader2.newLruCache(20, false);
        }
        placeholderBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.RGB_565); //prepare empty bitmap
        
        final Bundle extras = this.getIntent().getExtras();
        // The launching intent must carry extras, since getExtras is used without a null check.
        final float pLat = extras.getFloat("P1");
        final float pLon = extras.getFloat("P2");
        final float rad = extras.getFloat("P3");
        
        log("llr=" + pLat + "," + pLon + "," + rad);

        // requestWindowFeature must come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setContentView(R.layout.wadachi_list);
        ViewUtil.prepareRoot(this.findViewById(R.id.flMain));

        items = new ArrayList();
        updateTitle();

        // ListView
        listView = (ListView) findViewById(R.id.listRt);
        adapter = new MultiRowAdapter(this, this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickHandler(4, WadachiListAct.this));
        
        // Close button
        ((Button)this.findViewById(R.id.btnRtClose)).setOnClickListener(new WadachiItemClickListener(this, 0));
        
        // The thread starts last, after the list, adapter and progress indicator are in place.
        final DispatchRunnable2 callback = new DispatchRunnable2(25, this);
        WadachiFetchThread t = new WadachiFetchThread(this, pLat, pLon, rad, callback);
        
        this.setProgressBarIndeterminateVisibility(true);
        
        this.findViewById(R.id.txtRtTitle).setVisibility(View.VISIBLE);

        t.start();
    }
	

	@Override
	public final void onStop() {
		log("onStop");
		log("isShutdownProcess=" + shuttingDown);

		if (shuttingDown) {
			log("freeAllCacheData");
			// キャッシュした画像を破棄する
			if (cachedKeys2 != null) {
				int removed = 0;
				// Values are set to null instead of removing entries, so keys stay while bitmap
				// references are dropped.
				for (Iterator iterator = cachedKeys2.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry) iterator.next();
					entry.setValue(null);
					++removed;
				}
				log(removed + " Bitmaps reference set null.");
				System.gc();
			}
			cachedKeys.clear();

			// Each delete result is only logged; a file that fails to delete stays in the list.
			for (ListIterator it = filesToDelete.listIterator(); it.hasNext(); ) {
				final File f = (File)it.next();
				boolean rt = f.delete();
				log("del:" + f.getAbsolutePath() + ":" + rt);				
			}
		}
		
		super.onStop();
	}

	/**
	 * Names the file by entry id in the SD track directory, e.g. id 42 gives wdc_42.gpx.
	 */
	public static File gpxCacheFile(final WadachiListAct ctx, final WadachiEntry rti) {
		return new File(SdCardManageAct.getSdTrackPath(ctx), "wdc_" + rti.id + ".gpx");
	}

	/**
	 * Locks on the activity so callers that synchronize on it never run this concurrently. It
	 * returns early when the activity is finishing or when there is no list view or item.
	 */
	public static void refreshVisibleRows(final WadachiListAct ctx) {
		synchronized (ctx) {
			if (ctx.isFinishing()) {
				return;
			}

			if (ctx.listView == null || ctx.items.isEmpty()) {
				return;
			}

			final int firstVisible = ctx.listView.getFirstVisiblePosition();
			final int rowCount = ctx.listView.getChildCount();

			// Row i on screen maps to item firstVisible + i; e.g. first position 10 with 4 rows
			// redraws items 10 to 13.
			for (int i = 0; i < rowCount; ++i) {
				final View row = ctx.listView.getChildAt(i);
				final WadachiEntry rti = (WadachiEntry) ctx.items.get(firstVisible + i);

				final ImageView thumbView = (ImageView) row.findViewById(R.id.rt_img1);
				final Button browserButton = (Button) row.findViewById(R.id.btnRt_browser);
				final Button shareButton = (Button) row.findViewById(R.id.btnRt_share);
				final Button saveButton = (Button) row.findViewById(R.id.btnRt_save);
				final TextView markerNumText = (TextView) row.findViewById(R.id.rt_ltext2);
				final TextView descriptionText = (TextView) row.findViewById(R.id.rt_ltext8);

				// Three states: an id not in cachedKeys hides everything. One in cachedKeys
				// without a bitmap shows the invisible placeholder and the wla_prg1 text. One with
				// a bitmap shows the bitmap, the marker count and any non-blank description.
				if (ctx.cachedKeys.contains(rti.id)) {
					final Bitmap thumbBitmap = (Bitmap) ctx.cachedKeys2.get(rti.id);

					if (thumbBitmap != null) {
						// The fade from 0.3 to full opacity over 500 ms runs only when the image
						// was hidden, so refreshing an image already shown does not animate it
						// again.
						if (thumbView.getVisibility() == View.INVISIBLE) {
							final Animation imageAnim = new AlphaAnimation(0.3F, 1.0F);
							imageAnim.setDuration(500L);
							thumbView.setAnimation(imageAnim);
						}
						thumbView.setImageBitmap(thumbBitmap);
						thumbView.setVisibility(View.VISIBLE);
					} else {
						thumbView.setImageBitmap(ctx.placeholderBitmap);
						thumbView.setVisibility(View.INVISIBLE);
					}

					browserButton.setVisibility(View.VISIBLE);
					browserButton.setOnClickListener(ctx.browserClickListener);
					// Each button carries its entry as tag while one listener per button kind
					// serves every row.
					browserButton.setTag(rti);

					shareButton.setVisibility(View.VISIBLE);
					shareButton.setOnClickListener(ctx.shareClickListener);
					shareButton.setTag(rti);

					saveButton.setVisibility(View.VISIBLE);
					saveButton.setOnClickListener(ctx.saveClickListener);
					saveButton.setTag(rti);

					if (thumbBitmap == null) {
						markerNumText.setText(R.string.wla_prg1);
						markerNumText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						markerNumText.setVisibility(View.VISIBLE);
						descriptionText.setVisibility(View.GONE);
					} else {
						final String markerLabel = ctx.getString(R.string.wla_markernum, rti.markerCount);
						markerNumText.setText(markerLabel);
						markerNumText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pin_blue, 0, 0, 0);
						markerNumText.setVisibility(View.VISIBLE);

						// Descriptions that are null, empty or only whitespace hide the text view.
						if (TextUtils.isEmpty(rti.description) || "".equals(rti.description.trim())) {
							descriptionText.setVisibility(View.GONE);
						} else {
							descriptionText.setText(rti.description);
							descriptionText.setVisibility(View.VISIBLE);
						}
					}
				} else {
					thumbView.setImageDrawable(null);
					thumbView.setVisibility(View.GONE);
					browserButton.setVisibility(View.GONE);
					shareButton.setVisibility(View.GONE);
					saveButton.setVisibility(View.GONE);
					markerNumText.setVisibility(View.GONE);
					descriptionText.setVisibility(View.GONE);
				}
			}

		}
	}

	public static void log(final String s) {
		if (debug) {
			Log.d("**chiz WadachiListAct", s);
		}
	}

}
