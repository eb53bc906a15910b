/*
 * Turns a free-text query into map locations on a background thread and posts the outcome to a
 * Handler. run() first tries the query as coordinates, in this order: decimal or
 * degree-minute-second latitude/longitude, MGRS with a 100 km square, a zone/easting/northing
 * triple, a grid code, and a geohash. The first form that parses wins, and a geohash posts a
 * rectangle instead of points. Otherwise the query is searched as a name: a Google Maps URL is
 * followed and its place text geocoded, and plain text goes through the bundled data file, the
 * platform Geocoder, the Torvetro POI search, a web landmark geocoder as fallback, and bookmarks.
 * The static lastGeocode and geocoder fields are shared by every instance as a one-entry address
 * cache and a lazily built geocoder.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.TorvetroInitAct;

import api.ApiException;
import app.ui.SortComparator;
import torvetro.Poi;
import torvetro.TorvetroApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * 地名検索するスレッド。
 */
public final class LocationSearcher extends Thread {
	/**
	 * Computed once at class load, so a later change of the default locale is not seen. When true,
	 * run() drops name-search hits outside Japan.
	 */
	public static boolean isJapanese = "ja".equals(Locale.getDefault().getLanguage()); // 言語＝日本語？
	
	/**
	 * Matched as substrings anywhere in the text, so both http and https links, and text around a
	 * link, are recognised.
	 */
	public static final String[] mapUrlPrefixes = {// URLっぽい文字列かの判定に使う
			"//goo.gl/maps/",
			"//maps.google.com/",
			"//maps.app.goo.gl"
	};
	
	/**
	 * True as soon as any prefix occurs in url. A null url throws NullPointerException.
	 */
	public static boolean containsMapUrl(String url) {
		for(String s:mapUrlPrefixes) if (url.contains(s)) return true;
		return false;
	}

	/**
	 * Key is the "lon lat" string built in reverseGeocode and value is its address. Only non-empty
	 * addresses are stored.
	 */
	public static Pair lastGeocode=null; //直前のジオコーディング結果
	/**
	 * Created on first use inside reverseGeocode with the default locale of that moment.
	 */
	public static Geocoder geocoder=null;
	
	/**
	 * Only full-width digits are converted and every other character is kept, e.g. "３５.６" becomes
	 * "35.6".
	 */
	public static String toAsciiDigits(String str){
		return str.replace("０","0").replace("１","1").replace("２","2").replace("３","3").replace("４","4"). 
		replace("５","5").replace("６","6").replace("７","7").replace("８","8").replace("９","9");
	}
	public static void logDebug(String s) { if (MainAct.debugMode) Log.d("**chiz LocationSearcher", s); }
	
	public final MainAct activity;
	public final String query;
	public final DetachSafeProgressDialog callback;
	public final Handler handler;
	/**
	 * Starts as the trimmed query. resolveGoogleMapsUrl prepends the resolved place text and a
	 * newline, and run() scans this text for map URLs.
	 */
	public String placeHistory;
	
	public static HashSet seenKeys;
	public static ArrayList cachedResults;
	
	public LocationSearcher(MainAct activity, String query, DetachSafeProgressDialog callback, Handler h) {
		this.activity = activity;
		// A null query throws here, so run() never sees a null query.
		this.query = query.trim();
		this.placeHistory = this.query;
		this.callback = callback;
		handler = h;
	}
	
	/**
	 * The suffixes are tried in the fixed order 県, 府, 都, 道, and the text up to and including the
	 * first one found is returned. For example, "京都府京都市" returns "京都府" because 府 is checked before
	 * 都, and "北海道札幌市" returns "北海道". Returns null if none is found.
	 */
	public static String extractPrefecture(String in){
		if (in.contains("県")){
			return in.substring(0,in.indexOf("県")+1);
		}
		if (in.contains("府")){
			return in.substring(0,in.indexOf("府")+1);
		}
		if (in.contains("都")){
			return in.substring(0,in.indexOf("都")+1);
		}
		if (in.contains("道")){
			return in.substring(0,in.indexOf("道")+1);
		}
		return null;
	}
	
	/**
	 * Only 7- or 8-character input is considered. Three hyphen forms are removed and exactly 7
	 * digits must remain after full-width conversion, e.g. "１２３ー４５６７" gives "〒123-4567". Any other
	 * input comes back unchanged, and null returns null.
	 */
	public static String formatPostalCode(String in){
		if (in == null) return in;
		if (in.length() != 7 && in.length() != 8) return in;
		logDebug("in="+in);
		String nohyphon = in.replace("-","").replace("\u30fc","").replace("\uff0d","");
		logDebug("nohyphon="+nohyphon);
		if (nohyphon.length()!=7) {
			logDebug("nohyphon length != 7");
			return in;
		}
		nohyphon = toAsciiDigits(nohyphon);
		if (! nohyphon.matches("^[0-9]+$")) {
			logDebug("nohyphon not digit");
			return in;
		}
		
		
		return "〒"+nohyphon.substring(0,3)+"-"+nohyphon.substring(3,7);
	}
	
	/** 「54S 123 456」形式の文字列を「54 S 123 456」に整形する。該当しなければ null。 */
	public static String normalizeMgrs(String str) {
		if (TextUtils.isEmpty(str)) {
			return null;
		}
		// Locale.ENGLISH keeps upper-casing independent of the device locale. Splitting on a
		// single space means a double space yields an empty part, and the length check then
		// rejects the text.
		String[] parts = toAsciiDigits(str.trim().toUpperCase(Locale.ENGLISH)).split(" ");
		if (parts.length != 3) {
			return null;
		}
		if (!parts[0].matches("^[0-9]+[A-Z]$")) {
			return null;
		}
		if (parts[1].matches("^[0-9]+$") && parts[2].matches("^[0-9]+$")) {
			String zone = parts[0];
			// For example, "54s 123 456" becomes "54 S 123 456".
			return zone.substring(0, zone.length() - 1) + " " + zone.substring(zone.length() - 1) + " " + parts[1] + " " + parts[2];
		}
		return null;
	}
	
	
	/**
	 * Downloads the link and parses rcvMime[0], as filled by the download, as the URL to inspect.
	 * Results are YamareLinks. A "/maps/place/" path is geocoded as place text, while a "q"
	 * parameter holding coordinates gives one link directly. Any exception ends the work and
	 * returns the links collected so far, unless debug mode rethrows it.
	 */
	public final ArrayList resolveGoogleMapsUrl(Context actx, String googleMapUrl) {
		ArrayList ret = new ArrayList();
		
		try {
			//URLを展開
			String ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36";
			String[] rcvMime = new String[1];
			GeoJsonUtil.downloadBytes(googleMapUrl, ua, rcvMime);
			logDebug("Loaded:"+googleMapUrl);				
			
			final String finalUrl = rcvMime[0];
			logDebug("FinalUrl:"+finalUrl);
			final String locStr = "/maps/place/";
			int p0 = finalUrl.indexOf(locStr);
			int p1=0;
			String placeNameFromUrl= null;
			String placeZipCodeFromUrl= null;
			String placePrefectureNameFromUrl= null;
			String placeNameAndAddressFromUrl = null;
			String q=null;//Google検索文字列
			if(p0 > 0)
			{
				// The place text is the path segment after "/maps/place/", up to the next slash,
				// URL-decoded. If there is no later slash, substring throws and the catch below
				// handles it.
				p1 = finalUrl.indexOf("/", p0 + locStr.length() +1);
				placeNameAndAddressFromUrl = StringUtil.urlDecode(finalUrl.substring(p0 + locStr.length(), p1));
			}
			else{
				//Google検索文字列を分析する
				String[] splittedGUrl = finalUrl.split("\\?", 2);
				HashMap qs = TrackStore.parseQuery(splittedGUrl[1]);
				if(qs.get("q") != null){
					q = ((String)qs.get("q")).trim();
					logDebug("qYxUrl="+q);
					double []ll = Waypoint.parseLatLon(q);
					if (ll!=null){
						YamareLink yl = new YamareLink();
						yl.lat=ll[0];
						yl.lon=ll[1];
						yl.name=query;
						ret.add(yl);
						logDebug("qURL:"+ll[0]+","+ll[1]);
					}
				}
			}
			logDebug("placeNameAndAddressFromUrl=" + placeNameAndAddressFromUrl);	
			// Place text starting with 〒 is split into at most three parts: postal code, address
			// and place name. For example, "〒100-0001 東京都千代田区千代田 皇居" gives zip "〒100-0001" (9
			// characters), prefecture "東京都" and name "皇居".
			if(placeNameAndAddressFromUrl != null && placeNameAndAddressFromUrl.startsWith("〒"))
			{
				String parts[] = placeNameAndAddressFromUrl.split(" ", 3);
				if (parts.length == 3) {
					placeNameFromUrl = parts[2];
					placePrefectureNameFromUrl=extractPrefecture(parts[1]);
				}
				if (parts.length > 0) {
					if (parts[0].startsWith("〒") && parts[0].length()>=9) { // 郵便番号7桁+2
						placeZipCodeFromUrl=parts[0];
					}

				}
			}
			logDebug("placeNameFromUrl="+placeNameFromUrl);	
			logDebug("placePrefectureNameFromUrl="+placePrefectureNameFromUrl);	
			logDebug("placeZipCodeFromUrl="+placeZipCodeFromUrl);					
			String queryText = placeNameAndAddressFromUrl;
			logDebug("queryText=" + queryText);

			// A q-parameter URL ends here with only its coordinate link, or none, and placeHistory
			// is left unchanged.
			if ( TextUtils.isEmpty(queryText)) {
				return ret;
			}
				
			// the place lookup tells the user when it has no answer within 40 s
			TimeoutRunnable timeout = new TimeoutRunnable(new androidx.appcompat.app.PickListener(null, activity, null, 0, false), 1);
			// The timeout is posted 40 s ahead and removed once searchPlaces returns, so it runs
			// only if the search takes longer than that.
			handler.postDelayed(timeout, 40000L);
			ArrayList gplaceHits = searchPlaces(actx, queryText);
			handler.removeCallbacks(timeout);
			logDebug("gplace hit:" + gplaceHits.size());
			int maxMatchFactor=0;
			// Scoring happens only with a postal code and more than one hit. Each hit is
			// reverse-geocoded, and its score counts the leading characters of its 9-character
			// "〒ddd-dddd" that equal the URL's code. For example, URL "〒100-0001" against
			// "〒100-0005" scores 8.
			if(placeZipCodeFromUrl != null && gplaceHits.size() > 1) {
				//マッチ度で絞り込み（逆引き住所の郵便番号と先頭から何文字一致するか）
				for(Object waypointObj : gplaceHits) {
					Waypoint waypoint= (Waypoint)waypointObj;
					String adr = reverseGeocode(actx, waypoint.lon, waypoint.lat);
					int matchFactor=0;
					{
						// Reads the 9 characters starting at the first 〒 in the address. An
						// address with no 〒 keeps a score of 0.
						int placeOfZipcode = adr.indexOf("〒");
						if (placeOfZipcode >=0  && adr.length() >= 9 )
						{
							String zipCode = adr.substring(placeOfZipcode, placeOfZipcode+9);
							
							for(int i=0;i<9;i++){
								if(zipCode.substring(i, i+1).equals(placeZipCodeFromUrl.substring(i, i+1))){
									matchFactor++;
								}else{
									break;
								}
							}
							logDebug("zipCode,matchFactor="+zipCode+","+matchFactor);
						}
					}
					if 	(matchFactor>maxMatchFactor) {
						maxMatchFactor=matchFactor;
					}
					waypoint.matchFactor = matchFactor;
				}
			}
			logDebug("maxMatchFactor="+maxMatchFactor);
			// Hits whose score is at least the maximum are kept, so ties all pass. Without
			// scoring, maxMatchFactor stays 0.
			for(Object waypointObj : gplaceHits) {
				Waypoint waypoint= (Waypoint)waypointObj;
				if (waypoint.matchFactor >= maxMatchFactor)
				{
					YamareLink t1 = new YamareLink();						
					t1.lat = waypoint.lat;
					t1.lon = waypoint.lon;
					// The name parsed from the URL is preferred, and the full place text is used
					// otherwise.
					t1.name = placeNameFromUrl !=null?placeNameFromUrl:queryText;
					ret.add(t1);
				}
			}
			placeHistory = queryText + "\n" + placeHistory;
		}
		catch (Exception e){
			// Outside debug mode the failure is swallowed and the partial list is returned. In
			// debug mode it is rethrown unchecked, which ends this thread.
			if (MainAct.debugMode)
				throw new RuntimeException(e);
		}
		return ret;
	}
	
	@Override
	public final void run() {
		// An empty query posts error code 0 and does no search.
		if (TextUtils.isEmpty(query)) {
			handler.post(new ChimeiErrorRunnable(this,0));
			return;
		}
		
		double[] ll = null;
		YamareLink latLonLink = null;
		final Context actx = activity;
		
		ArrayList result = new ArrayList();
		
		if (query != null && query.length()!=0 ) {
			// Full-width digits and commas are normalised, and the first space becomes a comma, so
			// "35.6 139.7" parses as "35.6,139.7".
			String latLonText = toAsciiDigits(query).replace("，", ",").replaceFirst(" " , ",");
			ll = Waypoint.parseLatLon(latLonText);
			if(ll != null) {
				logDebug("parsed as lat,long:"+latLonText);
				latLonLink = new YamareLink();
				// If either value lies within ±10000, the pair is used as it stands. Only when
				// both exceed that, e.g. "353000,1394500", is each half reparsed with
				// GeoUtil.parseDms.
				if( ll[0] <= 10000 && ll[0] >= -10000 ){
					latLonLink.lat=ll[0];
					latLonLink.lon=ll[1];
				}
				else
				{
					if(ll[1] <= 10000 && ll[1] >= -10000 ) {
						latLonLink.lat=ll[0];
						latLonLink.lon=ll[1];
					}
					else {
						// 両方の値が大きすぎる場合は度分秒として解釈する
						String[] sp2 = latLonText.split(",", 2);
						latLonLink.lat = GeoUtil.parseDms(sp2[0]);
						latLonLink.lon = GeoUtil.parseDms(sp2[1]);
						logDebug("parsed DMSS");
					}
				}
			}
		}
		
		if (latLonLink != null) {
			result.add(latLonLink);
		}
		else {
			//utm
			String utm100km = null;
			if (!TextUtils.isEmpty(query)) {
				utm100km = toAsciiDigits(query.trim().toUpperCase(Locale.ENGLISH));
				// Accepts only two digits, three letters and eight digits with no spaces, e.g.
				// "54SUE12345678"; the spaced form is tried next by normalizeMgrs.
				if (!utm100km.matches("^([0-9]{2})([A-Z]{3})([0-9]{4})([0-9]{4})$")) utm100km = null;
			}
			logDebug("utm100km:"+utm100km);
			YamareLink mgrsLink = null;
			if (utm100km != null) {
				try {
					ll = GeoJsonUtil.mgrsToLatLon(utm100km);
					mgrsLink = new YamareLink();
					mgrsLink.lat = ll[0];
					mgrsLink.lon = ll[1];
				} catch (Exception e) {
					logDebug(e.toString());
					mgrsLink = null;
				}
			}
			// Each parser runs only when the previous one produced nothing. A parse exception is
			// logged and falls through to the next form.
			if( mgrsLink != null) {
				result.add(mgrsLink);
			}
			else {
				String utm = normalizeMgrs(query);
				logDebug("utm:"+utm);
				YamareLink utmLink = null;
				if (utm != null) {
					try {
						ll = GeoJsonUtil.utmToLatLon(utm);
						utmLink = new YamareLink();
						utmLink.lat = ll[0];
						utmLink.lon = ll[1];
					} catch (Exception e) {
						logDebug(e.toString());
						utmLink = null;
					}
				}
				if( utmLink != null) {
					result.add(utmLink);
				}
				else {
					AltitudeHelper aTmpAltHelper = new AltitudeHelper(10);
					YamareLink gridLink = null;
					try {
						ll = aTmpAltHelper.parseGridCode(query);
						if (ll != null) {
							gridLink = new YamareLink();
							gridLink.lat=ll[0];
							gridLink.lon=ll[1];
						}
					} catch (Exception e) {
						logDebug(e.toString());
						gridLink = null;
					}
					if( gridLink != null) {
						result.add(gridLink);
					}
					else {
						// The geohash check runs only while the PKAGH preference is true, which is
						// its default. A single character missing from GeoHash.decodeMap rules the
						// query out.
						if(PreferenceManager.getDefaultSharedPreferences(actx).getBoolean("PKAGH", true))
						{
							//GeoHash文字列かのチェック
							boolean isGeohash = true;
							for (char c : query.toCharArray()) {
								if (GeoHash.decodeMap.get(c) != null)
									continue;
								isGeohash = false;
								break;
							}
							Rect r = null;
							if (isGeohash) {
								try {
									GeoHashArea gh = GeoHash.decode(query);
									logDebug("parsed GH:"+gh.centerLat+","+gh.centerLon);
									// The geohash area becomes a Rect in microdegrees: left is
									// minLon, top is minLat, right is maxLon and bottom is maxLat.
									// It is posted instead of a point list, and run() returns
									// without a name search.
									r = new Rect((int) (gh.minLon * 1E06), (int) (gh.minLat * 1E06),
											(int) (gh.maxLon * 1E06), (int) (gh.maxLat * 1E06));
								} catch (Exception e) {
									logDebug("Can't parse GHash:" + query);
									r = null;
								}
							}
							else logDebug("Not GHash:" + query);
							if (r != null) {
								handler.post(new DispatchTask(this, 3, r));
								return;
							}
						}
					}
				}
			}
		}
		//緯経度以外の場合
		try {
			// The name search runs only when no coordinate form matched.
			if (result.isEmpty()) {
				//緯経度ではないので地名として検索
				ArrayList<YamareLink> result_tmp = new ArrayList <> ();
				ArrayList ueahel = null;
				// Only the first extracted URL that contains a map prefix is resolved.
				if (placeHistory != null && containsMapUrl(placeHistory)) {
					ArrayList urls = HtmlUrlUtils.extractUrls(placeHistory, false);
					String mapUrl = null;
					for (Object urlObj : urls) {
						String url = (String) urlObj;
						if (containsMapUrl(url)) {
							mapUrl = url;
							break;
						}
					}
					if (mapUrl != null) {
						ueahel = resolveGoogleMapsUrl(actx, mapUrl);
					}
				}
				// When a map URL was found, its result replaces every other source, even when it
				// is empty. The Japan filter and the bookmark search are then skipped too.
				if (ueahel != null) {
					// URLなら他の検索は不要
					result_tmp.addAll(ueahel);
				} else {
					// Order of sources: data file, Android geocoder, Torvetro POIs. Text starting
					// with "〒" skips the data file and POIs, and a map URL in the query skips the
					// geocoder.
					if (!query.startsWith("〒") && !(placeHistory != null && containsMapUrl(placeHistory))) {
						//NOT「〒」始まり
						result_tmp.addAll(searchDataFile(actx, query));
					}

					if (!containsMapUrl(query)) {
						Locale locale = Locale.getDefault();
						Geocoder local_geocoder = new Geocoder(actx, locale);
						result_tmp.addAll(geocodeWithAndroid(local_geocoder, query));
					}

					if (!query.startsWith("〒") && !(placeHistory != null && containsMapUrl(placeHistory))) {
						//NOT「〒」始まり
						//ヤマレコキーワード検索
						result_tmp.addAll(searchTorvetroPois(actx, query));
					}

					logDebug("result=" + result_tmp.size());
												
					// The web geocoder is a fallback, asked only when the data file, platform
					// geocoder and POI search together found nothing.
					if (result_tmp.size() == 0 && !containsMapUrl(query)) {
						logDebug("Call Yahoo geocoder:" + query);
						result_tmp = geocodeYahoo(query);
					}
					
					logDebug("result=" + result_tmp.size());
					
					if (isJapanese) {
						//日本国外の結果を除く
						int i = result_tmp.size();
						// Walks backwards so remove(i) never shifts an element that has not been
						// visited yet. Bookmarks are added after this loop and are never filtered
						// out.
						for (; --i >= 0; ) {
							YamareLink link = (YamareLink) result_tmp.get(i);
							int lon6 = (int) (link.lon * 1E6);
							int lat6 = (int) (link.lat * 1E6);
							if (!GeoUtil.isInJapan(lon6, lat6)) {
								result_tmp.remove(i);
								logDebug("Not JAPAN removed:" + link.name);
							}
						}
					}

					// ブックマーク検索
					ArrayList addRes = searchBookmarks(actx, query);
					result_tmp.addAll(addRes);
				}

				if (result_tmp.size() != 0) {
					// A single hit is passed on as is, without reverse geocoding or a label.
					if (result_tmp.size() == 1) {
						result.add(result_tmp.get(0));

					} else {
						// 同一地点は名前付きのものを優先して1件にまとめる
						HashMap tmpMap = new HashMap();
						// Hits are keyed by their exact "lon lat", and put replaces any earlier
						// hit with the same key, so the last hit at each point remains. A hit with
						// an empty address and a null name is skipped. A named hit is labelled
						// "name\taddress". An IOException from reverseGeocode jumps to the catch
						// below.
						for (int i = 0; i < result_tmp.size(); i++) {
							YamareLink yamarelinkResult = (YamareLink) result_tmp.get(i);
							logDebug("i=" + i);
							String adr = reverseGeocode(actx.getApplicationContext(), yamarelinkResult.lon, yamarelinkResult.lat );
							String adrKey = yamarelinkResult.lon + " " + yamarelinkResult.lat;
							if (!(adr.length() > 0 || yamarelinkResult.name != null)) continue;
							if (!TextUtils.isEmpty(yamarelinkResult.name)) {
								adr = yamarelinkResult.name + "\t" + adr;
								if (tmpMap.containsKey(adrKey))  tmpMap.remove(adrKey);
							}
							yamarelinkResult.label = adr;
							tmpMap.put(adrKey, yamarelinkResult);
						}
						// HashMap order is arbitrary, which is why the list is sorted afterwards.
						Set adrSet = tmpMap.entrySet();
						Iterator adrIt = adrSet.iterator();
						while (adrIt.hasNext()) {
							Map.Entry me = (Map.Entry)adrIt.next();
							result.add((YamareLink)me.getValue());
						}
					}
				}
			}
			
			//sorting
			if (result.size() > 1) { // ソートする必要性がある場合だけ
				Collections.sort(result,  new SortComparator(25));
			}
			// The list is posted even when it is empty.
			handler.post(new DispatchTask(this, 4, result));
			
		} catch (IOException e) {
			logDebug("IOEx:" + e.getMessage());
			// Reported as error code 1, separate from the empty-query code.
			handler.post(new ChimeiErrorRunnable(this, 1)); // io error
		}
	}
	
	/** 住所逆引きする。 */
	public static String reverseGeocode(Context con, double lon, double lat) throws IOException{
		// Lookup order: the one-entry lastGeocode, then the address cache, then up to 5
		// platform-geocoder addresses. An empty answer returns "" and is not cached, so the next
		// call for that point asks the geocoder again.
		String pos = lon + " " + lat;
		if (lastGeocode != null && ((String)lastGeocode .first).equals(pos)) {
			return (String)lastGeocode .second;
		}
		
		String ret = LocationLoaderThread.readCachedAddress(con, lon, lat);
		if (ret != null) {
			return ret;
		}
		
		try{
			if (geocoder==null) {
				Locale locale = Locale.getDefault();
				geocoder= new Geocoder(con, locale);
			}
			List adrs = geocoder.getFromLocation(lat, lon, 5/*最大件数*/);
			// For a point in Japan, only addresses with country code "JP" are considered.
			boolean jp = GeoUtil.isInJapan((int)(lon * 1E6), (int)(lat * 1E6));
			String ar = pickLongestAddress(adrs, jp);
			
			if (! TextUtils.isEmpty(ar)) {
				lastGeocode = new Pair(pos, ar);
				return ar;
			}
			
		}catch(Exception e) {
			logDebug("GeoCoder:"+ e);
			// The exception is logged and then passed on to the caller.
			throw e;
		}
		return "";
	}
	
	/** 最も長い住所（アドレス）を選んで返す。 */
	public static String pickLongestAddress(List adrs, boolean inJp ) {
		String ret = "";
		for(int i = 0; i < adrs.size(); ++i) {
			Address adr = (Address) adrs.get(i);
			if (! inJp || "JP".equals(adr.getCountryCode())) {
				String ar = "";
				String str;
				int k = 0;
				// Address.getAddressLine returns null past the last line, which ends this loop.
				while((str = adr.getAddressLine(k++)) != null) {
					if (!str.equals("日本")){
						ar = androidx.fragment.app.StringBuildSteps.concat(ar, str);
					}
				}
				logDebug("ar=" + ar);
				if(ar.startsWith("〒")) {
					// 先頭の郵便番号を除く
					String parts[] = ar.split(" ", 2);
					if (parts.length > 1) {
						ar = parts[1];
					} else{
						ar = "";
					}
				}
				if( ar.length() > ret.length() && !ar.startsWith("Unnamed")){
					ret = ar;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Makes up to 3 attempts, retrying only on IOException after a 1 s pause. A null address list
	 * ends the loop with an empty result, and three failures also return an empty list.
	 * Coordinates are narrowed to float.
	 */
	public static ArrayList geocodeWithAndroid(Geocoder geoder, String q) {
		ArrayList result = null;
		int i = 0;
		int triedCount=0; //リトライ回数のカウンタ
		while(triedCount<3) {
			try{
				List adrs = geoder.getFromLocationName(q, 10);
				if (adrs != null) {
					result = new ArrayList();
					for(i = 0; i < adrs.size(); ++i) {
						Address adr = (Address) adrs.get(i);
						
						YamareLink h = new YamareLink();
						h.lat = (float)adr.getLatitude();
						h.lon = (float)adr.getLongitude();
						if (!TextUtils.isEmpty(adr.getFeatureName())) {
							String rt = toAsciiDigits(adr.getFeatureName());
							// The feature name is kept only if, with ASCII digits, it is at least
							// as long as the query and is not all digits. For example, the query
							// "富士山" with the feature name "3776" leaves the name null.
							if( rt.length()>= q.length() && ! rt.matches("^[0-9]+$")) {
								h.name = adr.getFeatureName();
							}
						}
						result.add(h);
						logDebug("AndroGC:"+h.name);
					}
				}
				break;
			}catch(IOException e){
				logDebug("IOEx:" + e.getMessage());
				logDebug("Retry Android geocoder call");
				triedCount++;
				try {
					Thread.sleep(1000);
				}catch(InterruptedException ie) {
					;
				}
			}
		}
		if(result != null) return result;
		else return new ArrayList();
	}

	/**
	 * The place search that resolveGoogleMapsUrl scores by postal code: the platform geocoder's
	 * hits for the text, as Waypoints named after the hit.
	 */
	public static ArrayList searchPlaces(Context con, String q) {
		ArrayList hits = new ArrayList();
		// A new Geocoder is built on each call. The name passed to Waypoint may be null when
		// geocodeWithAndroid rejected the feature name.
		for (Object o : geocodeWithAndroid(new Geocoder(con, Locale.getDefault()), q)) {
			YamareLink link = (YamareLink) o;
			hits.add(new Waypoint(link.name, link.lon, link.lat));
		}
		return hits;
	}

	public static ArrayList searchTorvetroPois(Context con, String query) {
		ArrayList result = new ArrayList();
		
		// Without a saved token the search is skipped and an empty list is returned.
		String tok = TorvetroInitAct.getSavedToken(con);		
		if (tok != null) {
			TorvetroApi yapi = new TorvetroApi(tok, 2);
			try {
				logDebug("start torvetro searchPoi:"+query);
				Poi[] pois = yapi.searchPois(query);
				logDebug("rsize="+pois.length);
				for (int i = 0; i < pois.length; i++) {
					YamareLink h = new YamareLink();
					h.lat = pois[i].lat;
					h.lon =  pois[i].lon;
					h.name =  pois[i].name;
					h.code = (int)pois[i].elevation;
					h.photo = pois[i];
					result.add(h);		
				}
			}catch(ApiException e){
				logDebug("NO DATA");
			}catch(Exception e){
				logDebug("queryTorvetro:"+e.toString());				
			}
		}		
		return result;
		
	}
	
	public static ArrayList searchBookmarks(Context con, String q) {
		ArrayList result = new ArrayList();
		
		// The coordinates passed here are 0.0F.
		ArrayList tmpMarkers = (ArrayList) BookmarkStorage.buildPickerDialogData(con, q, 0.0F, 0.0F).points;
		
		HashMap pie = BookmarkStorage.loadBookmarkMap(con);
		for (int i = 0, ni = tmpMarkers.size(); i < ni; ++i) {
			Waypoint w = (Waypoint)tmpMarkers.get(i);
			YamareLink h = new YamareLink();
			h.lat = w.lat;
			h.lon = w.lon;
			h.name = w.name;
			h.code = AltitudeWorker.getCachedAltitude(con, h.lon, h.lat);
			h.layer = w;
			
			String[] bd = (String[]) pie.get(w.sortKey);
			// The pin index comes from field 2 of the bookmark entry under w.sortKey, and is 0
			// when there is no entry.
			h.flags =  (bd!=null? CommonGraphics.parsePinIndex(bd[2]):(short) 0);
			
			result.add(h);
		}
		logDebug("searchBookmark.Hitcount=" + result.size());
		return result;
	}

	/**
	 * Reads the whole loc.tsv asset into memory with the default charset. Each line must have
	 * exactly three tab-separated fields: name, then latitude and longitude as integer
	 * microdegrees, e.g. "35681236" becomes 35.681236. Name fields containing the keyword match.
	 * Hits carry no name.
	 */
	public static ArrayList searchDataFile(Context con, String keyword) throws IOException {
		ArrayList result = new ArrayList();
		
		// Turns ケ into ヶ before matching, so "霞ケ浦" finds a "霞ヶ浦" line.
		keyword = keyword.replace("ケ", "ヶ");
		
		int hl = 1024;
		byte[] ba2 = new byte[hl];
		int ri;
		InputStream iss = null;
		ByteArrayOutputStream oss = null;
		try {
			String loc = "loc.tsv";
			iss = con.getAssets().open(loc);
			oss = new ByteArrayOutputStream();
			// Copying stops when read returns 0 or -1.
			while (0 < (ri = iss.read(ba2))) {
				oss.write(ba2, 0, ri);
			}
			byte[] ba  = oss.toByteArray();
			String wk = new String(ba);
			StringTokenizer st = new StringTokenizer(wk, "\n");
			while (st.hasMoreTokens()) {
				String tk = st.nextToken();
				tk = tk.trim();
				
				String stoken[] = tk.split("\t");
				if (stoken.length == 3 && (stoken[0].equals(keyword) || stoken[0].contains(keyword))) {
					logDebug("searchDataFile.Hit:"+tk);
					float lat, lon;
					lat = (float) Integer.parseInt(stoken[1]) / 1000000f;
					lon = (float) Integer.parseInt(stoken[2]) / 1000000f;
					
					YamareLink h = new YamareLink();
					h.lat = lat;
					h.lon = lon;
					
					result.add(h);
				}
			} // while tokens
			logDebug("searchDataFile.Hitcount=" + result.size());
		}catch(IOException e) {
			throw e;
		}finally{
			BookmarkStorage.closeInput(iss);
			BookmarkStorage.closeOutput(oss);
		}
		
		return result;
	}
	
	/** Yahooジオコーダを呼び出す */
	public static ArrayList geocodeYahoo(String qq) throws UnsupportedEncodingException {
		ArrayList ary = new ArrayList();
		
		// Asks for landmark results as XML, with the query encoded as UTF-8 and an app id from
		// YahooImageLoader.nextAppId.
		String url = "https://map.yahooapis.jp/geocode/cont/V1/contentsGeoCoder?appid=" + YahooImageLoader.nextAppId() + "&category=landmark&output=xml&query=" + URLEncoder.encode(qq, "UTF-8");
		logDebug("url=" + url);
		byte[] rc = ImageLoader2.fetchBytes(url);
		
		if (rc != null) {
			String resp = new String(rc);
			logDebug("Yahoo geocoder response=" + resp);
			
			boolean gel = false;
			int idx = 0;
			int beg, end;
			String wk;
			String coordStr1 = "<Coordinates>";
			String coordStr2 = "</Coordinates>";
			// Each <Coordinates> element holds "lon,lat", e.g. "139.7,35.6" gives lon 139.7 and
			// lat 35.6. Pairs that do not parse are skipped. Scanning stops when there is no
			// further opening tag or a closing tag is missing.
			while( ! gel && idx < resp.length()) {
				beg   = resp.indexOf(coordStr1, idx);
				if (beg >= 0) {
					end   = resp.indexOf(coordStr2, beg);
					if (end > beg) {
						wk = resp.substring(beg + coordStr1.length(), end);
						logDebug("coord='" + wk + "'");
						
						String[] sp = wk.split(",", 2);
						if (sp.length == 2) {
							try {
								float lon = Float.valueOf(sp[0]);
								float lat = Float.valueOf(sp[1]);
								YamareLink h = new YamareLink();
								h.lat = lat;
								h.lon= lon;
								ary.add(h);
							} catch(NumberFormatException e) { }
						}
						// Moving idx to the closing tag makes the next search start after the
						// element just read.
						idx = end;
					} else {
						// 閉じタグがない
						gel = true;
					}
				} else {
					gel = true;
				}
			}
		} else {
			// A null response returns an empty list.
			logDebug("Yahoo geocoder conn error");
		}
		return ary;
	}
	
}
