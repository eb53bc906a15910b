/*
 * Shows a paged list of routes loaded by a background request thread, and keeps visited route IDs
 * and the search condition in the "RTST" preferences. onCreate reads the intent extras and may
 * turn "XY" into a geohash of at most five characters. It then wires the list and its listeners
 * and calls doRequest, which starts RoutelabRequestThread. refreshVisibleItems repaints the rows
 * on screen from selectedId, visitedIds, detailIds and bitmapCache. onStop drops the cached images
 * only when shutdownProcess is set.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovio.chizroid.routelab.RoutelabItem;

import app.ui.AppUtil;
import app.ui.GeoHash;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoutelabListAct extends Activity {
	/**
	 * Stays false until onCreate sets it from AppUtil.isDebuggable, so logDebug and the rethrow in
	 * loadCondition do nothing before then.
	 */
	public static boolean debugMode = false;

	int bitmapWidth, bitmapHeight;
	private float density = 1;
	/**
	 * Filled in onCreate, together with dateFormat, so formatDateWithWeekday must not run before
	 * an instance has been created.
	 */
	static String[] weekdarys;
	static SimpleDateFormat dateFormat;
	static final int visitedTextColor = Color.parseColor("#8899aa");
	static final int selectedTextColor = Color.parseColor("#4040ff");

	// trueならonStopでキャッシュ画像を解放する
	public boolean shutdownProcess;

	private ProgressDialog progressDialog;

	private ListView listView;
	/**
	 * Starts at 1 in onCreate; isLimitReached reads it to cap paging.
	 */
	int page;
	boolean readyForNextPage;
	boolean hasMore;
	RoutelabListAdapter adapter;
	/**
	 * Holds RoutelabItem objects in the order the adapter shows them, because refreshVisibleItems
	 * indexes it by list position.
	 */
	List routeList; // List<RoutelabItem>
	Set visitedIds; // 訪問済みルートのID
	String selectedId; // 選択中ルートのID

	// BitmapCache
	Map bitmapCache; // Map<String, Bitmap>
	Bitmap placeholderBitmap;
	int imageViewId;
	/**
	 * Rows whose ID is in this set show their image, buttons and summary; the other rows are
	 * collapsed.
	 */
	Set detailIds = new HashSet(); // 詳細表示しているルートのID

	String extra1, extra2, extra3;
	/**
	 * Null when no "XY" extra was given.
	 */
	String geohash;

	/**
	 * One listener of each kind serves every row; refreshVisibleItems puts the row's RoutelabItem
	 * in each button's tag.
	 */
	final View.OnClickListener browserListener = new BrowserClickListener(this);
	final View.OnClickListener shareListener = new ShareClickListener(this);
	final View.OnClickListener saveListener = new SaveClickListener(this);

	// 日付と曜日を整形
	static String formatDateWithWeekday(Calendar cal) {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives indexes 0 to 6; the
		// yr_week array needs seven entries.
		String week = weekdarys[cal.get(Calendar.DAY_OF_WEEK) - 1];
		return dateFormat.format(cal.getTime()) + "(" + week + ")";
	}

	static private Set loadVisitedIds(Context c) {
		Set s = new HashSet();
		SharedPreferences sp = c.getSharedPreferences("RTST", 0);
		String vIds = sp.getString("PT", null);
		if (vIds == null)
			return s;

		// saveVisitedIds writes a trailing comma, and String.split drops trailing empty fields, so
		// "a,b," gives the two IDs a and b.
		String[] ids = vIds.split(",");
		for (int i = 0; i < ids.length; i++)
			s.add(ids[i]);

		return s;
	}

	public static void showConditionDialog(Activity a, final float fCenterLongi,
			final float fCenterLati) {

		LayoutInflater inflater = a.getLayoutInflater();
		View layout = inflater.inflate(R.layout.rt_cond, null);

		final EditText edA1 = (EditText) layout.findViewById(R.id.rtc_author1);
		final EditText edA2 = (EditText) layout.findViewById(R.id.rtc_author2);
		final EditText edT1 = (EditText) layout.findViewById(R.id.rtc_tag1);
		final EditText edT2 = (EditText) layout.findViewById(R.id.rtc_tag2);
		final EditText edK = (EditText) layout.findViewById(R.id.rtc_keyword);
		final CheckBox chkUseGH = (CheckBox) layout
				.findViewById(R.id.rtc_chkUseGeohash);

		// The fields start from the last saved condition; the OK listener gets the fields and the
		// center coordinates.
		RouteCondition rc = loadCondition(a);
		edA1.setText(rc.author1);
		edA2.setText(rc.author2);
		edT1.setText(rc.tag1);
		edT2.setText(rc.tag2);
		edK.setText(rc.keyword);
		chkUseGH.setChecked(rc.useGeohash);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(a)
				.setIcon(android.R.drawable.ic_menu_search)
				.setTitle(R.string.rta_cond_dt).setView(layout)
				.setPositiveButton(R.string.dialog_ok,
						new ConditionOkListener(edA1, edA2, edT1, edT2, edK,
								chkUseGH, a, fCenterLongi, fCenterLati))
				.setNegativeButton(R.string.dialog_cancel,
						new ConditionCancelListener());
		alertDialogBuilder.show();
	}

	// 設定保存
	static void saveCondition(Context c, RouteCondition rc) {
		// Writes six comma-terminated fields in this order: the geohash flag, keyword, author1,
		// tag1, author2, tag2. loadCondition reads them back by index 0 to 5, so the two orders
		// must stay in step.
		StringBuilder sb = new StringBuilder();
		sb.append(rc.useGeohash ? "Y" : "N");
		sb.append(",");
		sb.append(Storage.urlEncode(rc.keyword));
		sb.append(",");
		sb.append(Storage.urlEncode(rc.author1));
		sb.append(",");
		sb.append(Storage.urlEncode(rc.tag1));
		sb.append(",");
		sb.append(Storage.urlEncode(rc.author2));
		sb.append(",");
		sb.append(Storage.urlEncode(rc.tag2));
		sb.append(",");
		SharedPreferences.Editor editor = c.getSharedPreferences("RTST", 0).edit();
		editor.putString("PSC3", sb.toString());
		editor.commit();
		logDebug("saved." + sb.toString());
	}

	// 訪問済みルートのIDを保存
	static void saveVisitedIds(Context c, Set ids) {
		StringBuilder sb = new StringBuilder();
		// Set iteration order is not defined, so the stored order of IDs can change between saves.
		for (String id : (Set<String>) ids) {
			sb.append(id);
			sb.append(",");
		}
		String st = sb.toString();
		SharedPreferences.Editor editor = c.getSharedPreferences("RTST", 0).edit();
		editor.putString("PT", st);
		editor.commit();
		logDebug("saved." + st);
	}

	// 他クラスからのデバッグログ用
	static void log(String msg) {
		logDebug(msg);
	}

	// 設定復元
	static private RouteCondition loadCondition(Context a) {
		SharedPreferences sp = a.getSharedPreferences("RTST", 0);
		RouteCondition rc = new RouteCondition();
		String st = sp.getString("PSC3", null);
		if (st == null)
			return rc;

		// A stored string with fewer than six fields makes one of the index reads below throw, and
		// the catch handles that.
		String[] store = TextUtils.split(st, ",");
		if(debugMode)
			logDebug(":"+st+":"+store.length);
		try {
			rc.useGeohash = "Y".equals(store[0]);
			rc.keyword = Storage.urlDecode(store[1]); // keyword
			rc.author1 = Storage.urlDecode(store[2]); // author1
			rc.tag1 = Storage.urlDecode(store[3]); // tag1
			rc.author2 = Storage.urlDecode(store[4]); // author2
			rc.tag2 = Storage.urlDecode(store[5]); // tag2
		} catch (Exception ex) { // 何があっても抜ける
			if(debugMode)
				throw new RuntimeException(ex);
		}

		return rc;
	}

	private static void logDebug(String msg) {
		if (debugMode) // 未初期化には注意
			Log.d("**chiz " + RoutelabListAct.class.getSimpleName(), msg);
	}

	/**
	 * For example, with 37 items, hasMore false and page 1, the title gets " (37+)"; from page 5
	 * on, the limit string replaces "+".
	 */
	final void updateTitle() {
		String limit1 = "";
		if (isLimitReached())
			limit1 = getString(R.string.rta_title_limit);
		else if (!hasMore)
			limit1 = "+";

		String append1 = (routeList == null) ? ""
				: " (" + routeList.size() + limit1 + ")";

		setTitle(getString(R.string.rta_title) + append1 + " | "
				+ getString(R.string.app_name));
	}

	private void freeBitmaps() {
		logDebug("freeAllCacheData");

		// This is still null if onStop runs before onCreate has built the cache.
		if (bitmapCache == null)
			return;

		// 全部nullにする
		int cnt = 0;
		// Values are set to null and the keys are kept, so refreshVisibleItems later shows the
		// placeholder for those IDs.
		for (Iterator i = bitmapCache.entrySet().iterator(); i.hasNext(); cnt++) {
			Map.Entry ent = (Map.Entry) i.next();
			ent.setValue(null); // 参照を切る
		}
		logDebug(cnt + " Bitmaps reference set null.");

		System.gc();
	}

	final void doRequest() {
		RoutelabRequest req = new RoutelabRequest(this);
		logDebug("doRtRequest");

		// Cleared before the thread starts, so further page loads are not triggered while this
		// request runs.
		readyForNextPage = false;

		setProgressBarIndeterminateVisibility(true);
		((TextView) findViewById(R.id.txtRtTitle)).setVisibility(View.VISIBLE);

		RoutelabRequestThread rt = new RoutelabRequestThread(this, this, req);
		rt.start();
	}

	final boolean isLimitReached() {
		// Twenty items per page: page 4 gives 81, which is not over 100, and page 5 gives 101,
		// which reaches the limit.
		return page * 20 + 1 > 100;
	}

	/**
	 * Synchronized, so it can be called from several places without two passes interleaving.
	 */
	final synchronized void refreshVisibleItems() {
		if (isFinishing())
			return;

		if (listView == null || routeList.isEmpty())
			return;

		// 対象となるルートデータの、listView上でのindex
		final int targetRItemIndex = listView
				.getFirstVisiblePosition();

		final int dataCnt = listView.getChildCount();
		RoutelabItem ri;
		for (int i = 0; i < dataCnt; i++) { // i: リスト画面上/アダプタのグラフィック順序
			View view = listView.getChildAt(i);

			ri = (RoutelabItem) routeList.get(targetRItemIndex + i);

			TextView txtRtItemId2 = (TextView) view
					.findViewById(R.id.rt_ltext1);

			// The selected route is shown first, then unvisited routes in white, then visited
			// routes in grey.
			if (selectedId != null && selectedId.equals(ri.id))
				txtRtItemId2.setTextColor(selectedTextColor);
			else if (!visitedIds.contains(ri.id))
				txtRtItemId2.setTextColor(Color.WHITE);
			else
				txtRtItemId2.setTextColor(visitedTextColor);

			final ImageView img1 = (android.widget.ImageView) view
					.findViewById(imageViewId);
			final Button btnBrowser = (Button) view
					.findViewById(R.id.btnRt_browser);
			final Button btnShare = (Button) view
					.findViewById(R.id.btnRt_share);
			final Button btnSave = (Button) view
					.findViewById(R.id.btnRt_save);

			// 詳細部分の表示状態の適用
			final TextView txtRtItemSumm2 = (TextView) view
					.findViewById(R.id.rt_ltext8);

			if (!detailIds.contains(ri.id)) { // 表示部分がOFFの時
				img1.setImageDrawable(null);
				img1.setVisibility(View.GONE);
				btnBrowser.setVisibility(View.GONE);
				btnShare.setVisibility(View.GONE);
				btnSave.setVisibility(View.GONE);
				txtRtItemSumm2.setText("");
				txtRtItemSumm2.setVisibility(View.GONE);
			} else { // 表示部分がONの時
				Bitmap cb = (Bitmap) bitmapCache.get(ri.id);
				// INVISIBLE keeps the layout space; once the bitmap is cached, the next refresh
				// sees INVISIBLE and fades the image in from 0.3 to full alpha over 500 ms.
				if (cb == null) { // 画像がまだダウンロードされていない
					img1.setImageBitmap(placeholderBitmap);
					img1.setVisibility(View.INVISIBLE);
				} else { // 画像がキャッシュから取得された
					if (img1.getVisibility() == View.INVISIBLE) {
						// フェードイン
						AlphaAnimation al = new AlphaAnimation(0.3f, 1f);
						al.setDuration(500);
						img1.setAnimation(al);
					}
					img1.setImageBitmap(cb);
					img1.setVisibility(View.VISIBLE);
				}

				btnBrowser.setVisibility(View.VISIBLE);
				btnBrowser.setOnClickListener(browserListener);
				btnBrowser.setTag(ri);
				btnShare.setVisibility(View.VISIBLE);
				btnShare.setOnClickListener(shareListener);
				btnShare.setTag(ri);
				btnSave.setVisibility(View.VISIBLE);
				btnSave.setOnClickListener(saveListener);
				btnSave.setTag(ri);

				txtRtItemSumm2.setText(ri.summary);
				txtRtItemSumm2.setVisibility(View.VISIBLE);
			}

		}

	}



	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Set first so that every logDebug call after this line can print.
		debugMode = AppUtil.isDebuggable(this);
		logDebug("onCreate");

		density = AppUtil.getDisplayMetrics(this).density;
		// The size is 200×173 density-independent pixels; for example, density 2 gives 400×346
		// pixels for the placeholder bitmap.
		bitmapWidth = (int) (density * 200);
		bitmapHeight = (int) (density * 173);
		imageViewId = R.id.rt_img1;

		// The intent must carry extras, because b is used without a null check.
		Bundle b = getIntent().getExtras();
		extra1 = b.getString("p1");
		extra2 = b.getString("p2");
		extra3 = b.getString("p3");

		String xy = b.getString("XY");
		if(xy != null) {
			// "XY" holds longitude then latitude, so encode gets (y, x). Padding with five spaces
			// before substring(0,5) stops short hashes from throwing: "xn7" becomes "xn7  " and
			// then "xn7" after trim.
			String[] xys = xy.split(",");
			float x = (float) Double.parseDouble(xys[0]);
			float y = (float) Double.parseDouble(xys[1]);
			GeoHash gh = new GeoHash();
			String gha = gh.encode(y, x);
			String ghb = (gha+"     ").substring(0,5).trim();
			logDebug("GH:"+x+","+y+"->"+gha+"->"+ghb);
			geohash = ghb;
		} else {
			geohash = null;
		}

		weekdarys = getResources().getStringArray(R.array.yr_week); // XMLで
		dateFormat = new SimpleDateFormat(getString(R.string.yra_timeformat));

		// bitmapCache must exist before refreshVisibleItems reads it for expanded rows.
		bitmapCache = new core.BoundedMap(20, (byte) 0);

		// 空bitmap
		placeholderBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
				Bitmap.Config.RGB_565);

		// Android requires requestWindowFeature to come before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.rtlist);

	    // routeList and page are set before updateTitle and the adapter, which both read them.
	    routeList = new ArrayList();
        page = 1;
        visitedIds = loadVisitedIds(this);

        updateTitle();
        adapter = new RoutelabListAdapter(this, this, routeList);
        listView = (ListView) findViewById(R.id.listRt);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new ItemClickListener(this));
        listView.setOnItemLongClickListener(new ItemLongClickListener(this));
        listView.setOnScrollListener(new ScrollListener(this));

	    Button btnClose = (Button) findViewById(R.id.btnRtClose);
		btnClose.setOnClickListener(new CloseClickListener(this));

	    // The first page is requested only after the list, adapter and listeners are in place.
	    doRequest();
	}

	@Override
	public void onDestroy() {
		logDebug("onDestroy");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		logDebug("onResume");

		// Repaints on return so that visits or selections made meanwhile show in the row colours.
		refreshVisibleItems();
	}

	@Override
	public void onStop() {
		logDebug("onStop");

		// The dialog is closed and dropped here, so it is not left showing while the activity is
		// stopped.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		logDebug("isShutdownProcess=" + shutdownProcess);
		// Clearing detailIds collapses every row, which matches the images that were just
		// released.
		if (shutdownProcess) {
			freeBitmaps();
			detailIds.clear(); // データの表示部分や画像を消す
			// selected, visited は保持
		}

		super.onStop();
	}



}
