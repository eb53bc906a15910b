/*
 * Runnable that carries a target object, two integer coordinates and a kind code, and on run does
 * the work chosen by kind. Kind 0 builds label text for bookmarks near the coordinates
 * (micro-degrees) into the main activity's categories array. It fills entries from caches first
 * and batches up to ten uncached altitude and ten uncached kind-4 lookups, fetched after the loop.
 * Kinds 1, 2, 4, 5 and 6 pass the coordinates to a map view's scroll method, kind 3 stores two
 * indices on a GeoMeasure, and any other kind calls kanseiStep on a GlesMapView. The label pass
 * stops early whenever MapOverlay.showMeasure is false, and its finally block resets
 * BookmarkEntry.loaded.
 */
package app.ui;

import app.geojson.AltitudeTileLoader;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.ExternalMapView;
import com.selrovio.chizroid.GoogleMapV2View;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TileMapView;
import com.selrovio.chizroid.YahooMapView;
import com.selrovio.chizroid.gles20.GlesMapView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class Action implements Runnable {

	public final Object target;	// もとのthis
	/**
	 * Longitude in millionths of a degree for label and scroll kinds; kind 3 reuses it as an
	 * index, where a negative value means leave the GeoMeasure unchanged.
	 */
	public final int lonE6;
	public final int latE6;
	/**
	 * Chooses the branch in run; target must be of the type that branch casts to.
	 */
	public final int kind;

	public
	Action(Object t, int x, int y, int k){
		kind = k;
		target = t;
		lonE6 = x;
		latE6 = y;
	}

	@Override
	public 
	final void run() {
		int lat = latE6;
		int lon = lonE6;
		Object t = target;
		// A target of the wrong type throws ClassCastException; only the default branch catches
		// it, since the case 0 cast sits before its try.
		switch (kind){
			case 0 : {	//ExLabel
				MainAct mact = (MainAct) t;
				try{
				// Nothing to label; the finally block still resets BookmarkEntry.loaded.
				if (mact.bookmarkList == null || mact.bookmarkList.isEmpty()){
					return;
				}

				int altIndex;
				{
					// Setting 51 is read from storage once and then served from the static cache
					// while that stays non-null.
					Integer tmp = DispSettingAct.commonLabelNameCache;
					if (tmp != null) {
						altIndex = tmp;
					} else {
						altIndex = DispSettingAct.getIntSetting(
								mact, 51,
								0);
						DispSettingAct.commonLabelNameCache = altIndex;
					}
				}

				// Dividing converts micro-degrees to degrees, e.g. 35681236 becomes about
				// 35.681236.
				List<BookmarkEntry> nearbyBookmarks = BookmarkEntry.findNearby(mact, lon / 1e6f, lat / 1e6f, false, 50, true);

				// categories runs parallel to bookmarkList, so indexes from indexOfLatLon can be
				// used directly; it is reallocated empty whenever the sizes differ.
				if (mact.categories == null || mact.categories.length != mact.bookmarkList.size()){
					mact.categories = new String[mact.bookmarkList.size()];
				}
				boolean withSlope;
				{
					Boolean tmp = DispSettingAct.cachedRainEnabled;
					if (tmp != null) {
						withSlope = tmp;
					} else {
						withSlope = DispSettingAct.getBooleanSetting(
								mact, 52,
								true);
						DispSettingAct.cachedRainEnabled = withSlope;
					}
				}

				// Uncached bookmarks beyond ten per batch, and queued ones until their fetch
				// returns, fall through and get plain label text this run.
				final int FETCH_LIMIT = 10;
				// The G lists feed the rainfall fetch and the A lists the altitude fetch; index ii
				// in each lat, lng and entries list refers to the same bookmark.
				ArrayList<Float> reqLatsG = new ArrayList<Float>();
				ArrayList<Float> reqLngsG = new ArrayList<Float>();
				ArrayList<BookmarkEntry> reqEntries = new ArrayList<BookmarkEntry>();
				ArrayList<Double> reqLatsA = new ArrayList<Double>();
				ArrayList<Double> reqLngsA = new ArrayList<Double>();
				ArrayList<BookmarkEntry> reqEntriesA = new ArrayList<BookmarkEntry>();


				for (int ii = 0 ; ii < nearbyBookmarks.size() ; ii++) {

					// Checked per bookmark so the pass ends as soon as the flag is cleared;
					// entries already written stay.
					if (!MapOverlay.showMeasure) {
						BookmarkEntry.logDebug("Break ExLabel");
						return;
					}

					BookmarkEntry bkm = nearbyBookmarks.get(ii);
					// -1 on a bookmark means use the common setting; 0 means no extra label,
					// leaving its categories slot as it was.
					int algo = bkm.altIndex;
					if (algo == -1) {
						algo = altIndex;
					}

					if (algo == 0) {
						continue;
					}

					if (algo == 8){	//標高
						// A cache hit writes the final text and skips the rest of the loop; a miss
						// queues the point for the batch fetch.
						Integer cached = AltitudeWorker.getCachedAltitude(mact, bkm.lon, bkm.lat);
						if (cached != null){
							int bki = BookmarkEntry.indexOfLatLon(
								mact.bookmarkList, bkm.lonMicro, bkm.latMicro);
							if(bki >= 0){
								mact.categories[bki] = BookmarkEntry.formatAltitudeDescription(
									cached, mact, bkm.label);
								continue;
							}
						} else if (reqLatsA.size() < FETCH_LIMIT){
							reqLatsA.add(bkm.lat);
							reqLngsA.add(bkm.lon);
							reqEntriesA.add(bkm);
						}
					}

					if (algo == 4) {
						float lat_f = (float) bkm.lat;
						float lng_f = (float) bkm.lon;
						Pair cached = YahooImageLoader.loadRainCache(
							mact, lat_f, lng_f);
						if (cached != null){
							int bki = BookmarkEntry.indexOfLatLon(
								mact.bookmarkList, bkm.lonMicro, bkm.latMicro);
							if(bki >= 0){
								mact.categories[bki] = BookmarkEntry.formatPairValues(
									cached, bkm.label, withSlope);
								continue;
							}
						} else if (reqLatsG.size() < FETCH_LIMIT){
							reqLatsG.add(lat_f);
							reqLngsG.add(lng_f);
							reqEntries.add(bkm);
						}
					}

					String sunrise = null;
					String suffix = null;
					// Kinds 5 to 7 compute sun times at the tile altitude, or 10 m without one;
					// kind 6 shows the sunrise text, kind 7 the maxY/maxX time, and kind 5 appends
					// sunrise after the route text.
					if (algo == 5 || algo == 6 || algo == 7) {	//日の出日の入
						float lat_f = (float) bkm.lat;
						float lng_f = (float) bkm.lon;
						Integer altStr = AltitudeHelper.getAltitudeMeters(mact, lat_f, lng_f);
						if (altStr == null){
							 altStr = 10;	//標高タイル無いなら10m固定
						}
						SunTimes st = new SunTimes();
						st.computeSunTimes(mact, Calendar.getInstance(), lat_f, lng_f, altStr);
						sunrise = "\uD83C\uDF04" + st.minY + ":" +
							TrackPointInfo.padTwo(st.minX);
						if (algo == 6) {
							suffix = sunrise;
						} else if (algo == 7) {
							suffix = "\uD83C\uDF05" + st.maxY + ":" +
								TrackPointInfo.padTwo(st.maxX);
						}
					}

					// 経路距離・所要時間・到着時刻
					if (algo == 5 || algo == 1 || algo == 2 || algo == 3) {
						// Route-disabled bookmarks get no route text; kind 5 still appends
						// sunrise.
						if (!bkm.routeDisabled) {
							RouteState route = GeoUtil.findRouteForPoint(mact, bkm, lon, lat);
							if (algo == 1) {
								int dist;
								boolean byRoute;
								// With a route, pointCount is shown as the distance; otherwise the
								// straight-line distance from the bookmark (degrees scaled back to
								// micro-degrees) to the action point is used, and the string
								// resource says which.
								if (route != null) {
									dist = route.pointCount;
									byRoute = true;
								} else {
									dist = GeoUtil.distanceMeters((int) (bkm.lon * 1E06), (int) (bkm.lat * 1E06), lon, lat);
									byRoute = false;
								}
								suffix = mact.getString(byRoute ? R.string.gu_route
										: R.string.gu_straight, GeoUtil.formatDistance(dist));
							} else if (route != null) {
								// segmentIndex is used as seconds: kind 2 shows a duration, kinds
								// 3 and 5 the clock time now plus that many seconds, e.g. 90 adds
								// 90000 ms; zero leaves no suffix.
								int sec = route.segmentIndex;
								if (sec != 0) {
									if (algo == 2) {
										suffix = TrackPointInfo.formatDuration(sec, false);
									} else {
										suffix = TrackPointInfo.formatTime(System.currentTimeMillis() + sec * 1000);
									}
								}
							}
						}
						if (algo == 5) {
							if (suffix == null) {
								suffix = "";
							}
							suffix = suffix + sunrise;
						}
					}

					// A suffix S and label L give "S L"; a null suffix gives just L.
					String text = (suffix != null ? suffix + " " : "") + bkm.label;
					int bki = BookmarkEntry.indexOfLatLon(mact.bookmarkList, bkm.lonMicro, bkm.latMicro);
					if (bki >= 0){
						mact.categories[bki] = text;
					}
				}

				BookmarkEntry.logDebug("Fin ExLabel1");
				// Runs only when an altitude loader exists; a null result marks every queued
				// bookmark with the error text, otherwise alts[ii] is cached and formatted for the
				// entry at the same index.
				if (!reqLatsA.isEmpty() && mact.altitudeLoader != null){
					int[] alts = AltitudeTileLoader.getAltitudes(mact, reqLatsA, reqLngsA, 2, 15, mact.altitudeLoader, true, false);
					for (int ii = 0; ii < reqEntriesA.size(); ii++){
						BookmarkEntry bkm = reqEntriesA.get(ii);
						int bki = BookmarkEntry.indexOfLatLon(mact.bookmarkList, bkm.lonMicro, bkm.latMicro);
						if (bki >= 0){
							if (alts == null){
								mact.categories[bki] = mact.getString(R.string.gm_ave_slope_m_err) + " " + bkm.label;
							} else{
								int alt = alts[ii];
								// 標高キャッシュへ登録
								LocationLoaderThread.cacheAltIndex(mact, reqLngsA.get(ii), reqLatsA.get(ii), alt);
								mact.categories[bki] = BookmarkEntry.formatAltitudeDescription(alts[ii], mact, bkm.label);
							}
						}
					}
				}

				BookmarkEntry.logDebug("Fin ExLabel2");
				if (!reqLatsG.isEmpty()){
					// showMeasure is checked again after the fetch so a cleared flag discards the
					// results; grads index ii lines up with reqEntries.
					ArrayList grads = YahooImageLoader.fetchRainfallBatches(mact, reqLatsG, reqLngsG);
					if (!MapOverlay.showMeasure) {
						BookmarkEntry.logDebug("Break ExLabel");
						return;
					}
					for (int ii = 0 ; ii < reqLatsG.size() ; ii++) {
						BookmarkEntry bkm = reqEntries.get(ii);
						int bki = BookmarkEntry.indexOfLatLon(mact.bookmarkList, bkm.lonMicro, bkm.latMicro);
						if(bki >= 0){
							if (grads == null){
								mact.categories[bki] = mact.getString(R.string.gm_ave_slope_m_err) + " " + bkm.label;
							} else{
								Pair grad = (Pair) grads.get(ii);
								mact.categories[bki] = BookmarkEntry.formatPairValues(grad, bkm.label, withSlope);
							}
						}
					}
				}

				BookmarkEntry.logDebug("Fin ExLabel3");
				}catch (Exception ex) {
					// Failures are swallowed, printed only in debug mode.
					if (MainAct.debugMode) ex.printStackTrace();
				} finally{
					// Runs on every exit from kind 0, including the early returns.
					BookmarkEntry.loaded = false;
				}

				}break;
			case 1 : { //CyberJpMapView
					float[] tmp = CyberJpMapView.zoomScales;
					CyberJpMapView v = (CyberJpMapView) t;
					v.continueScroll(lon, lat);
				}
				break;
			case 2 : { //ExternalMapView
					int[] tmp = ExternalMapView.zoomLevels;
					ExternalMapView v = (ExternalMapView) t;
					v.continueScroll(lon, lat);
				}
				break;
			case 3 : { //GeoMeasure
					GeoMeasure.debugLog("cancel RB");
					if (lon >= 0) {
						GeoMeasure v = (GeoMeasure) t;
						v.lastActiveIndex = lon;
						v.lastNearestOrder = lat;
					}
				}
				break;
			case 4 : { //GoogleMapV2View
					int[] tmp = GoogleMapV2View.zoomLevels;
					GoogleMapV2View v = (GoogleMapV2View) t;
					v.continueScroll(lon, lat);
				}
				break;
			case 5 : { //TileMapView
					int[] tmp = TileMapView.zoomLevels;
					TileMapView v = (TileMapView) t;
					v.startKanseScroll(lon, lat);
				}
				break;
			case 6 : { //YahooMapView
					int[] tmp = YahooMapView.zoomLevels;
					YahooMapView v = (YahooMapView) t;
					v.continueScroll(lon, lat);
				}
				break;
			default : {
					// Any exception, including a failed cast, is ignored.
					try {
						GlesMapView v = (GlesMapView) t;
						boolean tmp = GlesMapView.debugLog;
						v.kanseiStep(lon, lat);
					} catch (Exception ex){
					}
			}
		}
	}

}
