/*
 * Keeps the bookmark list as one preference string, stored under key "XY" in the "BKP"
 * preferences, made of comma-joined lines that each hold 21 space-separated fields. It caches the
 * split array, and parseInto and toRawString convert one line to and from the fields of an
 * instance. Static helpers find records by position or timestamp, rank them by distance, rewrite
 * labels or group ids in bulk, and bring the list in line with the waypoints of displayed tracks
 * in syncBookmarkList. The same class builds the three-tab bookmark dialog: showDialog creates the
 * shared dialogState that setupT1Tab, setupT2Tab, setupListView, refreshLists and
 * refreshThumbnails read, so showDialog must run first. Every preference write here goes through
 * saveRawList, which clears the cache so the next loadRawList rereads the stored string.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SettingAct;
import app.ui.SortComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance holds the decoded fields of a single record, and the static helpers all share the
 * line format that toRawString writes.
 */
public final class BookmarkEntry {

	public static boolean loaded;
	/**
	 * Guards reads and writes of the preference string together with cachedEntries; deleteRecords
	 * holds it across load, filter and save, and relies on Java monitors being reentrant when
	 * saveRawList takes it again.
	 */
	public static final Object LOCK = new Object();
	/**
	 * Split form of the stored string, or null when it must be reread; loadRawList fills it and
	 * returns this same array, and saveRawList resets it to null.
	 */
	public static String[] cachedEntries;
	public static final String[] EMPTY_STRINGS = new String[0];
	/**
	 * Replaced by each showDialog call; setupListView, setupT1Tab and setupT2Tab dereference it
	 * without a null check, while refreshLists and refreshThumbnails check it first.
	 */
	public static TrackTabDialog dialogState;
	public boolean checked;
	public byte groupIdByte;
	public byte type;
	/**
	 * Field 20 of a line; -10 when missing or unparsable, the same value migrateGroupIds writes
	 * when no match is found.
	 */
	public int groupId;
	/**
	 * Set only by findNearby, to the distance from the query point; parseInto leaves it untouched.
	 */
	public float distance;
	public int intX;
	public RouteState thumbs;
	public String memo;
	public double lat;
	public int intY;
	public int sortOrder;
	public String name;
	public int trackIndex;
	public int altIndex;
	/**
	 * Display text: parseInto first copies name into it, then lets field 12 override it when
	 * present; createRecord and reloadAll derive it with formatTrackName.
	 */
	public String label;
	/**
	 * Longitude in micro-degrees (field 0), truncated from the double by createRecord; lon (field
	 * 16) keeps full precision, and latMicro and lat pair up the same way.
	 */
	public int lonMicro;
	/**
	 * Used by formatTrackName modes 4 and 5; mode 5 cuts the last three characters, the ":ss"
	 * seconds.
	 */
	public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy/M/d H:mm:ss");
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("H:mm:ss");
	/**
	 * Set only by findNearby to the unparsed line, so a caller can match or delete the exact
	 * stored text.
	 */
	public String rawLine;
	public long timestamp;
	public short shortC;
	public int flagsInt;
	public int latMicro;
	public boolean visible;
	public short shortA;
	public double lon;
	public byte byteB;
	public short altitudeCode;
	// Set for a mark whose label takes no route distance or time (Action kind 0).
	public boolean routeDisabled;
	/**
	 * Reentrancy guard for refreshThumbnails; a call made while another is running returns at
	 * once.
	 */
	public static volatile boolean updating;
	public static final LabelIndex placeholder = new LabelIndex();

	/**
	 * Re-binds check boxes and thumbnail slots of the rows now on screen without re-creating
	 * views. A row's item position is its child index plus the first visible position minus the
	 * header count, so header rows give negative positions and are skipped; with one header and
	 * first visible position 0, child 1 maps to item 0. Nothing happens when the adapter holds
	 * fewer items than the visible range needs.
	 */
	public static void refreshThumbnails(ListView listView, BookmarkListAdapter adapter) {
		if (updating) return;
		updating = true;

		int firstIndex = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
		int childCount = listView.getChildCount();
		ArrayList items = adapter.items;
		int size = items.size();
		if (size >= childCount + firstIndex) {
			for (int i = 0 ; i < childCount; i++) {
				int absPos = i + firstIndex;
				if (absPos >= 0) {
					Waypoint entry = (Waypoint) items.get(absPos);
					if (entry != null) {
						View listRow = listView.getChildAt(i);
						CheckBox checkBox = (CheckBox) listRow.findViewById(R.id.chkBmDispRow);
						adapter.bindCheckBox(checkBox, entry);

						ThumbnailHolder holder = (ThumbnailHolder) listRow.getTag();
						boolean canLoadPhotos = false;
						// Only category 2 entries can show photos, and only while the dialog has a
						// loader in listener_; all other rows have their slots cleared.
						if (entry.category == 2) {
							TrackTabDialog dialogState = BookmarkEntry.dialogState;
							if (dialogState != null && dialogState.listener_ != null) {
								canLoadPhotos = true;
							}
						}
						if (canLoadPhotos) {
							ArrayList<Bitmap> thumbnails = BookmarkEntry.dialogState.listener_.getCachedPhotos(entry);
							if (thumbnails != null) {
								bindThumbnails(holder, thumbnails, true);
							} else {
								// photos not loaded yet: queue the entry and hide the slots
								ConcurrentHashMap textCache = BookmarkEntry.dialogState.listener_.textCache;
								if (textCache != null) {
									textCache.put(entry, 0);
								}
								holder.setThumbsVisibility(View.INVISIBLE);
							}
						} else {
							holder.clearThumbnails();
						}
					}
				}
			}
		}
		updating = false;
	}

	public static void logDebug(String s)
	{
		if (MainAct.debugMode)
			Log.d("**chiz BookmarkJumpHi", s);
	}

	/**
	 * An altitude of -1000 yields "- " plus text instead of the resource string; e.g. 250 gives
	 * the gaa_altdesc text for 250, a space, then text.
	 */
	public static String formatAltitudeDescription(int altitude, Context context, String text)
	{
		if (altitude == -1000) {
			return DialogUtil.concat("- ", text);
		}
		return context.getString(R.string.gaa_altdesc, Integer.valueOf(altitude)) + " " + text;
	}

	/**
	 * Formats a pair as "first/second suffix", each value printing as "0" when zero, with one
	 * decimal when positive and "-" when negative, so (0, -2) with suffix "m" gives "0/- m". With
	 * withLevelTag the prefix test looks at either value: (0.5, 3.0) gets "#155#", (0.5, 12.0)
	 * gets "#156#", and a pair with both below 1 gets none.
	 */
	public static String formatPairValues(Pair values, String suffix, boolean withLevelTag)
	{
		StringBuilder sb = new StringBuilder();
		float first = (Float) values.first;
		String secondStr = "-";
		StringBuilder head = sb.append(first == 0.0F ? "0" : first > 0.0F ? GpxUtil.formatOneDecimal(first) : "-")
				.append("/");
		Float secondObj = (Float) values.second;
		float second = secondObj;
		if (second == 0.0F) {
			secondStr = "0";
		} else if (second > 0.0F) {
			secondStr = GpxUtil.formatOneDecimal(second);
		}
		String text = DialogUtil.concat(head, secondStr, " ", suffix);
		if (withLevelTag) {
			Float firstObj = (Float) values.first;
			// values of 1 or more get a "#155#" prefix, 10 or more a "#156#" prefix
			if (!(firstObj < 1.0F) || !(secondObj < 1.0F)) {
				return new StringBuilder("#")
						.append(!(firstObj.floatValue() >= 10.0F) && !(secondObj.floatValue() >= 10.0F) ? 155 : 156)
						.append("#").append(text).toString();
			}
		}
		return text;
	}

	/**
	 * Stores the list's measured width less 45 density-scaled pixels in dialogState.selectedTab,
	 * so the list must already be measured and showDialog must have run, then installs touch and
	 * item-click handlers.
	 */
	public static void setupListView(final MainAct mainAct, final ListView listView)
	{
		dialogState.selectedTab = listView.getMeasuredWidth() - (int) (MainAct.densityScale * 45.0F);
		listView.setOnTouchListener(new MainLayoutTouchListener(0));
		listView.setOnItemClickListener(new androidx.appcompat.app.ItemClickDispatcher(listView, mainAct, 2));
	}

	/**
	 * Reads the stored list once and hands the same ArrayList to both adapters, so a change
	 * through one regList shows in the other; does nothing before showDialog has run.
	 */
	public static void refreshLists(Context context)
	{
		if (dialogState != null)
		{
			ArrayList newList = loadRecords(context);
			if (dialogState.waypointAdapter != null) {
				dialogState.waypointAdapter.regList = newList;
				refreshThumbnails(dialogState.waypointList, dialogState.waypointAdapter);
			}
			if (dialogState.routeAdapter != null) {
				dialogState.routeAdapter.regList = newList;
				refreshThumbnails(dialogState.routeList, dialogState.routeAdapter);
			}
		}
	}

	/**
	 * The header check keeps rightPane from being added twice when the tab is shown again, and the
	 * adapter is built only once, by a background MapItemsLoader that receives the progress
	 * dialog.
	 */
	public static void setupT2Tab(MainAct compat, View view) {
		dialogState.waypointList = (ListView)view.findViewById(R.id.lvBmDispT2);
		if (dialogState.waypointList.getHeaderViewsCount() == 0)
		{
			dialogState.waypointList.addHeaderView(dialogState.rightPane);
		}
		if (dialogState.waypointAdapter == null)
		{
			logDebug("build T2");
			DetachSafeProgressDialog pd = BookmarkStorage.createProgressDialog(
				compat, compat.getString(R.string.yrrx_savegpx1));
			pd.show();
			BookmarkStorage.runInBackground(new MapItemsLoader(compat, pd, 0));
		}
	}

	/**
	 * Recomputes every record's label with formatTrackName, as needed after the label setting
	 * changes, and saves the list. One instance and one 21-slot buffer serve all lines; because
	 * loadRawList returns the cached array, its elements are replaced in place until saveRawList
	 * clears the cache.
	 */
	public static void reloadAll(Context context) {
		BookmarkEntry tmpParsed = new BookmarkEntry();
		String[] jh = loadRawList(context);
		String[] lineParsed = new String[21];

		for (int i = 0; i < jh.length; i++) {
			tmpParsed.parseInto(jh[i], lineParsed);
			tmpParsed.label = formatTrackName(context, tmpParsed.trackIndex, tmpParsed.name, tmpParsed.lon, tmpParsed.lat, tmpParsed.timestamp);
			jh[i] = tmpParsed.toRawString();
		}
		saveRawList(context, Arrays.asList(jh));
	}

	/**
	 * Returns the first record within 0.00002 degrees of the point on both axes, or -1. A line
	 * with more than 16 tokens supplies full-precision lat and lon from tokens 15 and 16; a
	 * shorter one falls back to micro-degrees in tokens 0 and 1, e.g. "139767123" becomes
	 * 139.767123. Lines that fail to parse are skipped.
	 */
	public static int indexOfPosition(ArrayList orgRegList, double searchLat, double searchLon)
	{
		int resIdx = -1;
		for (int i = 0; i < orgRegList.size(); i++)
		{
			String saveLineStr = (String)orgRegList.get(i);
			String[] parsedLatLon = saveLineStr.split(" ");
			try
			{
				double curLon;
				double curLat;
				if (parsedLatLon.length > 16)
				{
					curLat = Double.parseDouble(parsedLatLon[15]);
					curLon = Double.parseDouble(parsedLatLon[16]);
				}
				else
				{
					curLon = Integer.parseInt(parsedLatLon[0]) / 1000000.0D;
					curLat = Integer.parseInt(parsedLatLon[1]) / 1000000.0D;
				}

				if (Math.abs(searchLon - curLon) <= 0.00002D && Math.abs(searchLat - curLat) <= 0.00002D) {
					return i;
				}
			}
			catch (NumberFormatException e)
			{
			}
		}
		return resIdx;
	}

	/**
	 * Matches the decimal text of the micro-degree fields exactly, longitude first as in field
	 * order, so a point whose micro-degrees differ by one is missed; -1 when none match.
	 */
	public static int indexOfLatLon(List orgRegList, int searchLonE6, int searchLatE6)
	{
		int resIdx = -1;
		String searchLonStr = String.valueOf(searchLonE6);
		String searchLatStr = String.valueOf(searchLatE6);
		for (int i = 0; i < orgRegList.size(); i++)
		{
			String saveLineStr = (String)orgRegList.get(i);
			String[] parsedLatLon = saveLineStr.split(" ");
			if ((searchLonStr.equals(parsedLatLon[0])) && (searchLatStr.equals(parsedLatLon[1])))
			{
				return i;
			}
		}
		return resIdx;
	}

	/**
	 * Returns the first record whose field 5 equals timestamp, or -1; a line with an unparsable
	 * coordinate or timestamp throws NumberFormatException out of parseInto.
	 */
	public static int indexOfTimestamp(ArrayList jh, long timestamp)
	{
		BookmarkEntry tmpParsed = new BookmarkEntry();
		String[] lineParsed = new String[21];
		for (int i = 0; i < jh.size(); i++)
		{
			String regiStr = (String)jh.get(i);
			tmpParsed.parseInto(regiStr, lineParsed);

			if (tmpParsed.timestamp == timestamp)
			{
				return i;
			}
		}
		return -1;
	}

	//return HashSet<Pair<listId, ImportCounts2>>
	public static HashSet matchBookmarks(LinkedHashMap regExistingHash, String[] showingTrackNameList)
	{
		HashSet res = new HashSet();

		for (Map.Entry e : (Set<Map.Entry>) regExistingHash.entrySet()) {
			String[] values = (String[]) e.getValue();
			String curTrkName = ((String[]) e.getValue())[0];

			int perenIdx = curTrkName.indexOf("(");
			if (perenIdx >= 1) {
				curTrkName = curTrkName.substring(0, perenIdx).trim();
			}

			short icon = CommonGraphics.parsePinIndex(values[2]);

			int[] ok_error_cnt = BookmarkAct.parseGroupOffsets(values);

			for (int i = 0; i < showingTrackNameList.length; i++)
			{
				String regTrkName = showingTrackNameList[i];
				int pIdx = regTrkName.indexOf("(");
				if (pIdx >= 1)
				{
					regTrkName = regTrkName.substring(0, pIdx).trim();
				}
				if (curTrkName.equals(regTrkName))
				{
					Integer listId = (Integer)e.getKey();

					ImportCounts2 ic = new ImportCounts2();
					ic.kind = icon;
					ic.okCount = ok_error_cnt[0];
					ic.errCount = ok_error_cnt[1];

					res.add(new Pair(listId, ic));
					logDebug("BKON:" + listId.intValue() + ":" + curTrkName);
				}
			}

		}

		return res;
	}

	/**
	 * Builds the set of stored track names with the same parenthesis-stripping rule as
	 * containsName, so that method can test a name against it; entries with null values are
	 * skipped.
	 */
	public static HashSet<String> collectNames(Context context)
	{
		HashSet<String> s = new HashSet();

		for (Map.Entry e : (Set<Map.Entry>) (Set) TrackStore.loadTrackMap(context).entrySet()) {
			String[] v = (String[]) e.getValue();
			if (v != null) {
				String n = v[0];
				int idxPrn = n.indexOf("(");
				if (idxPrn >= 1) {
					n = n.substring(0, idxPrn).trim();
				}
				s.add(n);
			}
		}
		return s;
	}

	/**
	 * The header check keeps leftPane from being added twice; leftPane must already be set, as
	 * showDialog does before calling this, and restartThread is passed on to the background task.
	 */
	public static void setupT1Tab(View contentView, MainAct mainAct, final boolean restartThread)
	{
		dialogState.trackList = (ListView)contentView.findViewById(R.id.lvBmDispT1);
		if (dialogState.trackList.getHeaderViewsCount() == 0)
		{
			dialogState.trackList.addHeaderView(dialogState.leftPane);
		}

		BookmarkStorage.runInBackground(new TaskRunnable2(mainAct, contentView, restartThread, 1));
	}

	/**
	 * Fills the five slots in order; slots past the list size get a null bitmap but keep their
	 * visibility. With animate, a slot not yet visible fades in from 0.1 to full alpha over 500
	 * ms.
	 */
	public static void bindThumbnails(ThumbnailHolder holder, ArrayList<Bitmap> thumbnails, boolean animate) {
		for (int i = 0; i < 5; i++) {
			ImageView imageView = holder.thumbs[i];
			if (i < thumbnails.size()) {
				imageView.setImageBitmap((Bitmap) thumbnails.get(i));
				if (animate && imageView.getVisibility() != View.VISIBLE) {
					AlphaAnimation animation = new AlphaAnimation(0.1F, 1.0F);
					animation.setDuration(500L);
					imageView.startAnimation(animation);
				}
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setImageBitmap(null);
			}
		}
	}

	/**
	 * Strips the suffix from a "(" at index 1 or later before testing membership; a "(" at index 0
	 * leaves the name whole.
	 */
	public static boolean containsName(HashSet trackNames, String checkingTrackName)
	{
		int pIdx = checkingTrackName.indexOf("(");
		if (pIdx >= 1) {
			checkingTrackName = checkingTrackName.substring(0, pIdx).trim();
		}
		return trackNames.contains(checkingTrackName);
	}

	// Returns up to maxCount bookmark entries sorted by distance from the query point
	public static List findNearby(Context context, float queryLon, float queryLat, boolean skipChecked, int maxCount, boolean fromScreenOnly)
	{
		if (context instanceof MainAct) {
			try {
				logDebug("NearElem from MainAct. fromScreenOnly=" + fromScreenOnly);
				MainAct mainAct = (MainAct) context;

				List workingList = new ArrayList(mainAct.colorIndexes.length);
				float distSelected = 0.0F;
				for (int i = 0; i < mainAct.colorIndexes.length; i++)
				{
					if ((skipChecked) && (mainAct.enabledFlags[i])) {
						continue;
					}
					double lonCheck = mainAct.colorIndexes2[i] / 1000000.0D;
					double latCheck = mainAct.colorIndexes[i] / 1000000.0D;
					float distAng = (float) GpxUtil.distanceMeters(queryLat, queryLon, lonCheck, latCheck);
					// The selected index is kept out of the sort and inserted first afterwards, so
					// it leads the result whatever its distance and counts toward maxCount;
					// fromScreenOnly keeps only indexes present in extraMap.
					if (i == mainAct.selectedIndex2) {
						distSelected = distAng;
					}
					else if (fromScreenOnly) {
						if (mainAct.extraMap.containsKey(i))
							workingList.add(new Pair(Integer.valueOf(i), Float.valueOf(distAng)));
					}
					else {
						workingList.add(new Pair(Integer.valueOf(i), Float.valueOf(distAng)));
					}
				}

				logDebug("NearElem from MainAct 1:" + workingList.size());

				Collections.sort(workingList, new SortComparator(7));

				logDebug("NearElem from MainAct 2");

				if (mainAct.selectedIndex2 >= 0) {
					workingList.add(0, new Pair(Integer.valueOf(mainAct.selectedIndex2), Float.valueOf(distSelected)));
				}
				if (workingList.size() > maxCount) {
					// subList gives a view backed by workingList; cutting before the parse loop
					// means only kept records are parsed.
					workingList = workingList.subList(0, maxCount);
				}

				logDebug("NearElem from MainAct 3:" + workingList.size());

				List resultList = new ArrayList(workingList.size());

				// The buffer is reused, but each result needs its own BookmarkEntry because the
				// list keeps them.
				String[] parsedLine = new String[21];
				for (Pair entry : (List<Pair>) workingList) {
					String rawRecord = (String) mainAct.bookmarkList.get(((Integer) entry.first).intValue());

					BookmarkEntry parsed = new BookmarkEntry();
					parsed.parseInto(rawRecord, parsedLine);
					parsed.rawLine = rawRecord;
					parsed.distance = (((Float) entry.second).floatValue());

					resultList.add(parsed);
				}

				logDebug("NearElem from MainAct FIN");

				return resultList;
			} catch (Exception e) {
			}

			logDebug("NearElem EXIT");
			return new ArrayList();
		}

		String[] jh = loadRawList(context);
		if (jh.length == 0) {
			return new ArrayList();
		}
		List distList = new ArrayList(jh.length);
		String[] lineParsed = new String[21];
		for (int i = 0; i < jh.length; i++) {
			String rawItem = jh[i];
			BookmarkEntry tm = new BookmarkEntry();
			tm.parseInto(rawItem, lineParsed);
			// skipChecked drops records whose field 11 is "1".
			if ((!skipChecked) || (!tm.checked)) {
				tm.rawLine = rawItem;

				float distAng = (float) GpxUtil.distanceMeters(queryLat, queryLon, tm.lat, tm.lon);
				tm.distance = distAng;

				distList.add(tm);
			}
		}

		Comparator c = new SortComparator(8);

		Collections.sort(distList, c);

		// When cut, the returned list is a subList view of distList.
		if (distList.size() > maxCount) {
			distList = distList.subList(0, maxCount);
		}
		return distList;
	}

	/**
	 * Names of displayed segments are gathered under MainAct.lock and matched against the bookmark
	 * registry, and each matched group's waypoints are added as new records unless a record
	 * already exists at that spot. Records neither added nor kept and flagged in isNew are then
	 * removed, together with an alarm at the same point. The result is saved, installed as
	 * mainAct.bookmarkList, and the view refreshed.
	 */
	public static void syncBookmarkList(MainAct mainAct) {
		ArrayList showingTrackNameList = new ArrayList();
		synchronized (MainAct.lock) {
			if (mainAct.baseLats != null) {
				showingTrackNameList.add(mainAct.layerStack.segments[0].note);
			}
			// Segment 0 is added when baseLats is set; page list i, for i from 0 to 28, adds
			// segment i + 1 when it is not empty.
			for (int i = 0; i < 29; i++) {
				int[] pgLat = (int[]) mainAct.cachedPageLists.get(i);
				if (pgLat.length > 0) {
					showingTrackNameList.add(mainAct.layerStack.segments[(i + 1)].note);
				}
			}
		}
		logDebug("showingTrackNameList:" + showingTrackNameList.size());
		String[] showingTrackNameListAry = new String[showingTrackNameList.size()];
		showingTrackNameList.toArray(showingTrackNameListAry);

		LinkedHashMap tmpregistryHash = BookmarkStorage.loadBookmarkMap(mainAct);
		HashSet matchTrkNameSet = matchBookmarks(tmpregistryHash, showingTrackNameListAry);

		ArrayList jh = loadRecords(mainAct);
		logDebug("Load jh 0:" + jh.size());

		HashSet prevRemainedRegisrySet = new HashSet();

		boolean isNew[] = new boolean[jh.size()];
		// isNew has one slot per record loaded above and is handed to MyLocDialog with jh; records
		// appended later have indexes past its length.
		MyLocDialog myLoc = new MyLocDialog(jh, isNew);

		HashSet dupCheckDoneLatLonSet = new HashSet();
		logDebug("Load jh 1");
		for (Pair bmpOneGrpUnit : (HashSet<Pair>) matchTrkNameSet) {
			ArrayList<Waypoint> latlonList = BookmarkStorage.loadPosList(mainAct, ((Integer) bmpOneGrpUnit.first).intValue());

			for (Waypoint curLatLon : latlonList) {
				int existsIdx = myLoc.findRecordIndex(curLatLon.lat, curLatLon.lon);

				if (existsIdx < 0) {
					// The key stops two matched groups sharing a point from adding it twice in one
					// run.
					String latLonKey = curLatLon.lat + " " + curLatLon.lon;
					if (!dupCheckDoneLatLonSet.contains(latLonKey)) {
						dupCheckDoneLatLonSet.add(latLonKey);

						double lat = curLatLon.lat;
						double lon = curLatLon.lon;

						String nameStr = curLatLon.name;
						String commentPlusUrl = curLatLon.comment;
						int type = curLatLon.category;
						long timeStamp = curLatLon.time.getTime();
						int record_id = curLatLon.subType;
						short icon = ((ImportCounts2) bmpOneGrpUnit.second).kind;
						short iconSub = curLatLon.iconId;
						int groupId = ((ImportCounts2) bmpOneGrpUnit.second).okCount;
						// A waypoint's own group id and order, when not -1, override the defaults
						// from the registry match.
						if (curLatLon.groupId != -1) {
							groupId = curLatLon.groupId;
						}
						int groupOrder = ((ImportCounts2) bmpOneGrpUnit.second).errCount;
						if (curLatLon.groupOrder != -1) {
							groupOrder = curLatLon.groupOrder;
						}

						// The local groupId is passed as createRecord's groupOrder, which also
						// picks the label mode, the local groupOrder as sortIndex, and the
						// registry key as labelType, which lands in the record's groupId field.
						String entry = createRecord(mainAct, lon, lat, nameStr, commentPlusUrl, type, timeStamp, 0, record_id, icon, false,
							iconSub, true, groupId, groupOrder, curLatLon.pointType, ((Integer) bmpOneGrpUnit.first).intValue());
						jh.add(entry);

						prevRemainedRegisrySet.add(entry);
						continue;
					}
				}
				if (existsIdx >= 0) {
					String entryStr = (String) jh.get(existsIdx);
					prevRemainedRegisrySet.add(entryStr);
					if (MainAct.debugMode) {
						logDebug("Duplicate keep:" + entryStr);
					}
				}
			}
		}
		logDebug("Load jh 2");

		ArrayList<Waypoint> arrList = YtlogObserver.loadArmList(mainAct);

		BookmarkEntry tmpParsed = new BookmarkEntry();
		String[] lineParsed = new String[21];
		Waypoint dummyLatLon = new Waypoint();

		int alarm_delNum = 0;
		// Walks backward so that removing index i does not shift records not yet visited. A record
		// goes only when it is not in the kept set and either lies past the original length or has
		// isNew set; original records with isNew false stay even if no displayed track lists them.
		for (int i = jh.size() - 1; i >= 0; i--) {
			String regi = (String) jh.get(i);

			if ((!prevRemainedRegisrySet.contains(regi)) && ((i >= isNew.length) || (isNew[i] == true))) {
				tmpParsed.parseInto(regi, lineParsed);

				dummyLatLon.lat = tmpParsed.lon;
				dummyLatLon.lon = tmpParsed.lat;

				int aIr = -1;
				for (int j = 0; j < arrList.size(); j++) {
					// Only the first alarm at the same point is dropped, and the count decides
					// whether the alarm list is saved and a notice posted to the UI thread.
					if (YtlogObserver.isSamePoint(dummyLatLon, (Waypoint) arrList.get(j))) {
						aIr = j;
						break;
					}

				}

				if (aIr >= 0) {
					if (MainAct.debugMode)
						logDebug("alarmpos REMOVED:" + ((Waypoint) arrList.get(aIr)).name);
					arrList.remove(aIr);
					alarm_delNum++;
				}
				jh.remove(i);

				if (MainAct.debugMode) {
					logDebug("remove:" + tmpParsed.name);
				}
			}
		}
		logDebug("Load jh 3");
		if (alarm_delNum > 0)
		{
			YtlogObserver.saveAlarmList(mainAct, arrList);
			String msg = mainAct.getString(R.string.ba_arralarm_reset_d, Integer.valueOf(alarm_delNum));

			mainAct.runOnUiThread(new MainActTask2(mainAct, msg, 0));
		}

		saveRawList(mainAct, jh);
		mainAct.bookmarkList = jh;

		mainAct.refreshSafely();

		logDebug("Load jh 4");
	}

	/**
	 * Removes every stored line equal to any string in rows, duplicates included, by exact text,
	 * so rows should be lines as stored, such as rawLine from findNearby; load, filter and save
	 * run under LOCK so no other save interleaves.
	 */
	public static void deleteRecords(Context context, List rows) {
		HashSet removeSet = new HashSet(rows);
		synchronized (LOCK) {
			String[] entries = loadRawList(context);
			ArrayList remaining = new ArrayList(entries.length);
			for (String entry : entries) {
				if (!removeSet.contains(entry)) {
					remaining.add(entry);
				}
			}
			saveRawList(context, remaining);
		}
	}

	/**
	 * Joins rows with commas into one preference string, so a line must hold no raw comma; name,
	 * memo and label pass through urlEncode first. commit writes synchronously, and clearing
	 * cachedEntries makes the next loadRawList reread. Null rows or context does nothing.
	 */
	public static void saveRawList(Context context, List rows) {
		if ((rows == null) || (context == null))
		return;
		synchronized (LOCK) {
		SharedPreferences pref = context.getSharedPreferences("BKP", 0);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append((String) rows.get(i));
		}
		SharedPreferences.Editor ep = pref.edit();
		ep.putString("XY", sb.toString());
		ep.commit();
			cachedEntries = null;
		}
	}

	/**
	 * The fast path reads the cache without the lock and returns the cached array itself, so
	 * writing into it changes what later callers see until the next save; an empty stored string
	 * yields the shared EMPTY_STRINGS.
	 */
	public static String[] loadRawList(Context context) {
		String[] cached = cachedEntries;
		if (cached != null) {
			return cached;
		}
		String[] result;
		synchronized (LOCK) {
			SharedPreferences pref = context.getSharedPreferences("BKP", 0);

			String xyListStr = pref.getString("XY", "");

			if (MainAct.debugMode) {
				logDebug("readXYListForBookmarkJumpHistory(XY)=" + xyListStr);
			}
			if (xyListStr.equals(""))
				cachedEntries = EMPTY_STRINGS;
			else {
				cachedEntries = xyListStr.split(",");
			}
			result = cachedEntries;
		}
		return result;
	}

	/**
	 * Copies into a new ArrayList so callers can add and remove records without touching the
	 * cached array.
	 */
	public static ArrayList<String> loadRecords(Context context) {
		String[] entries = loadRawList(context);
		if (entries.length == 0)
			return new ArrayList();
		ArrayList regList = new ArrayList(entries.length);
		regList.addAll(Arrays.asList(entries));
		return regList;
	}

	/**
	 * BookmarkStorage.findBookmarksByDates takes the timestamps in list order and returns an array
	 * read by the same index; a null slot gives -10, the value parseInto uses when field 20 is
	 * missing. Lines are parsed twice because all timestamps must be collected before the lookup.
	 */
	public static void migrateGroupIds(MainAct mainAct) {
		BookmarkEntry tmpParsed = new BookmarkEntry();

		String[] jh = loadRawList(mainAct);
		logDebug("migrateForGroupIdIfNeed.len=" + jh.length);

		String[] lineParsed = new String[21];
		ArrayList regDateList = new ArrayList(jh.length);
		for (int i = 0; i < jh.length; i++) {
			tmpParsed.parseInto(jh[i], lineParsed);
			regDateList.add(Long.valueOf(tmpParsed.timestamp));
		}
		logDebug("regDateList:" + regDateList.size());

		Pair[] resAry = BookmarkStorage.findBookmarksByDates(mainAct, regDateList);
		logDebug("resAry:" + resAry.length);

		for (int i = 0; i < jh.length; i++) {
			Pair gidJm = resAry[i];
			if (gidJm == null) {
				logDebug("GID=NONE. i=" + i);
			}
			tmpParsed.parseInto(jh[i], lineParsed);
			tmpParsed.groupId = (gidJm != null ? ((Integer)gidJm.first).intValue() : -10);
			jh[i] = tmpParsed.toRawString();
		}
		saveRawList(mainAct, Arrays.asList(jh));
		logDebug("savedJh");
	}

	/**
	 * Builds and shows the three-tab dialog, creates a fresh dialogState for the tab and list
	 * helpers, and wires the header buttons. The thumbnail loader thread starts only when the
	 * PK_BM_DD_THUM preference, default true, is on; that value is read once and kept in
	 * SettingsStore.cachedFlagX.
	 */
	public static void showDialog(final MainAct mainAct, final String otherLabel, final Runnable runAfterDismiss)
	{
		final boolean isYtlogAvailable = YtlogObserver.isYtlogAvailable(mainAct);

		LayoutInflater inflater = mainAct.getLayoutInflater();
		View contentView = inflater.inflate(R.layout.bm_dispsetting, null);
		TabHost tabHost = (TabHost)contentView.findViewById(R.id.tabhostBmDispSet);
		tabHost.setup();

		SettingApplier compat = SettingAct.newCompatHelper();
		TabHost.TabSpec tab1Spec = tabHost.newTabSpec("tab1").setContent(R.id.llBmDispSetT1);
		TabHost.TabSpec tab2Spec = tabHost.newTabSpec("tab2").setContent(R.id.llBmDispSetT2);
		TabHost.TabSpec tab3Spec = tabHost.newTabSpec("tab3").setContent(R.id.llBmDispSetT3);
		tabHost.addTab(compat.setTabIndicator(tab1Spec, mainAct, mainAct.getString(R.string.tc_disptrack_3)));
		tabHost.addTab(compat.setTabIndicator(tab2Spec, mainAct, mainAct.getString(R.string.tc_disptrack_4, Integer.valueOf(50))));
		tabHost.addTab(compat.setTabIndicator(tab3Spec, mainAct, mainAct.getString(R.string.tc_disptrack_13, Integer.valueOf(50))));

		AlertDialog.Builder builder = new AlertDialog.Builder(mainAct)
		.setIcon(R.drawable.pin_blue)
			.setTitle(R.string.menu_bookmark).setView(contentView)
			.setPositiveButton(R.string.bmdx_bookmark, new DialogClickListener3(otherLabel, mainAct, 8, false))
			.setNegativeButton(R.string.dialog_close, new DialogClickListener5(11));

		if (YtlogObserver.isYtlogAvailable(mainAct))
			builder.setNeutralButton(R.string.bdx_editalarm, new DialogClickListener7(mainAct, 0));

		AlertDialog dlg = builder.show();

		dialogState = new TrackTabDialog();
		dialogState.adlg = dlg;
		dialogState.rootMain = contentView;
		dialogState.tabHost = tabHost;

		// A null cachedFlagX means the preference has not been read yet.
		boolean doUpdateCache = SettingsStore.cachedFlagX != null;
		boolean updateCheckFlag = true;
		if (doUpdateCache) {
			updateCheckFlag = SettingsStore.cachedFlagX.booleanValue();
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainAct);
			boolean pkBmDdThum = prefs.getBoolean("PK_BM_DD_THUM", true);
			updateCheckFlag = pkBmDdThum;
			SettingsStore.cachedFlagX = Boolean.valueOf(pkBmDdThum);
		}

		if (updateCheckFlag) {
			dialogState.listener_ = new LocationLoaderThread(mainAct, new Handler(), new androidx.emoji2.text.FollowUpRunnable(2));
			dialogState.listener_.start();
		} else {
			dialogState.listener_ = null;
		}

		Window dlgWin = dlg.getWindow();

		// 3 is the soft-input state that keeps the keyboard hidden.
		dlgWin.setSoftInputMode(3);

		MapOverlay.openDialogCount += 1;

		dlg.setOnDismissListener(new DismissHandler2(0, mainAct, runAfterDismiss));

		View contentViewT1Hed = inflater.inflate(R.layout.bm_dispsetting_t1head, null);
		// leftPane must be set before setupT1Tab, which adds it as the track list header.
		dialogState.leftPane =  contentViewT1Hed;
		setupT1Tab(contentView, mainAct, true);

		ImageButton qrSetBut = (ImageButton)contentViewT1Hed.findViewById(R.id.bmdispsetBtn3);
		qrSetBut.setOnClickListener(new AutoHideCloseListener(otherLabel, dlg, mainAct, 2));

		contentViewT1Hed.findViewById(R.id.bmdispsetBtnReset).setOnClickListener(new ResetClickListener(contentView, mainAct, isYtlogAvailable));

		contentViewT1Hed.findViewById(R.id.bmdispsetBtnEraseAll).setOnClickListener(new MenuClickListener(mainAct, contentView, 0));

		contentViewT1Hed.findViewById(R.id.bmdispsetBtnAdd).setOnClickListener(new MenuClickListener(mainAct, contentView, 1));

		View contentViewT1HedButAddQr = contentViewT1Hed.findViewById(R.id.bmdispsetBtnAddQr);

		// Below API level 23 the QR add button is hidden (8 is View.GONE) and gets no listener.
		if (Build.VERSION.SDK_INT < 23) {
			contentViewT1HedButAddQr.setVisibility(8);
		} else {
			contentViewT1HedButAddQr.setOnClickListener(new MenuActionListener(mainAct, dlg, 0));
		}
		contentViewT1Hed.findViewById(R.id.bmdispsetBtnLabelSet).setOnClickListener(new MenuActionListener(mainAct, dlg, 1));

		// rightPane is the header setupT2Tab adds to the waypoint list, so it is set before the
		// tab-change listener is installed.
		dialogState.rightPane = inflater.inflate(R.layout.bm_dispsetting_t2head, null);

		tabHost.setOnTabChangedListener(new MapTabChangeListener(mainAct, contentView, dlg));
	}

	/**
	 * Writes the fields in the slot order parseInto reads, with micro-degree coordinates first and
	 * full-precision lat and lon in slots 15 and 16. An empty name, memo or label leaves its slot
	 * blank between two spaces.
	 */
	public final String toRawString()
	{
		StringBuilder b = new StringBuilder();
		b.append(lonMicro).append(" ").append(latMicro).append(" ");
		if ((name != null) && (name.length() != 0))
			b.append(SettingsStore.urlEncode(name));
		b.append(" ");
		if ((memo != null) && (memo.length() != 0))
			b.append(SettingsStore.urlEncode(memo));
		b.append(" ").append(type).append(" ").append(timestamp);
		b.append(" ").append(groupIdByte).append(" ").append(flagsInt);
		b.append(" ").append(shortA).append(" ").append(byteB);
		b.append(" ").append(altitudeCode);
		b.append(" ").append((checked ? "1" : "0"));
		b.append(" ");
		if (!TextUtils.isEmpty(label)) b.append(SettingsStore.urlEncode(label));
		b.append(" ").append(shortC);
		b.append(" ").append(visible ? "1" : "0");
		b.append(" ").append(lat);
		b.append(" ").append(lon);
		b.append(" ").append(trackIndex);
		b.append(" ").append(altIndex);
		b.append(" ").append(sortOrder);
		b.append(" ").append(groupId);
		return b.toString();
	}

	/**
	 * One-off parse with a fresh buffer; loops use parseInto with a reused buffer instead.
	 */
	public final void parseLine(String str) {
		parseInto(str, new String[21]);
	}

	/**
	 * Fields 0, 1 and 5 throw NumberFormatException when unparsable, and other fields fall back to
	 * defaults. Some pairs are read only when the later field exists: 8 with 9, 15 with 16, 17
	 * with 18, so a line ending after field 8 leaves shortA at 0.
	 */
	public final void parseInto(String str, String[] parsed) {
		Arrays.fill(parsed, null);
		GeoUtil.splitSpaceSeparated(str, parsed);

		lonMicro = Integer.parseInt(parsed[0]);
		latMicro = Integer.parseInt(parsed[1]);

		name = "";
		if (parsed[2] != null) {
			label = name = SettingsStore.urlDecode(parsed[2]);
		}
		memo = "";
		if (parsed[3] != null) {
			memo = SettingsStore.urlDecode(parsed[3]);
		}

		type = 0;
		if (parsed[4] != null) {
			byte tmpByte = 0;
			try { tmpByte = Byte.parseByte(parsed[4]); }
			catch (NumberFormatException e) { }
			type = tmpByte;
		}

		timestamp = 0;
		if (parsed[5] != null) {
			timestamp = Long.parseLong(parsed[5]);
		}

		groupIdByte = 0;
		if (parsed[6] != null) {
			byte tmpByte = 0;
			try { tmpByte = Byte.parseByte(parsed[6]); }
			catch (NumberFormatException e) { }
			groupIdByte = tmpByte;
		}

		flagsInt = 0;
		if (parsed[7] != null) {
			int tmpInt = 0;
			try { tmpInt = Integer.parseInt(parsed[7]); }
			catch (NumberFormatException e) { }
			flagsInt = tmpInt;
		}

		shortA = 0;
		byteB = 0;
		if (parsed[9] != null) {
			short tmpShort = 0;
			try { tmpShort = Short.parseShort(parsed[8]); }
			catch (NumberFormatException e) { }
			shortA = tmpShort;
			byte tmpByte = 0;
			try { tmpByte = Byte.parseByte(parsed[9]); }
			catch (NumberFormatException e) { }
			byteB = tmpByte;
		}

		altitudeCode = 0;
		if (parsed[10] != null) {
			altitudeCode = CommonGraphics.parsePinIndex(parsed[10]);
		}

		checked = false;
		if (parsed[11] != null) {
			checked = "1".equals(parsed[11]);
		}

		if (parsed[12] != null) {
			label = SettingsStore.urlDecode(parsed[12]);
		}

		shortC = -1;
		if (parsed[13] != null) {
			short tmpShort = -1;
			try { tmpShort = Short.parseShort(parsed[13]); }
			catch (NumberFormatException e) { }
			shortC = CommonGraphics.clampPinIndex(tmpShort);
		}

		visible = false;
		if (parsed[14] != null) {
			visible = "1".equals(parsed[14]);
		}

		// Lat and lon start from micro-degrees, e.g. 35681236 becomes 35.681236, and fields 15 and
		// 16 replace them when present; if 15 parses and 16 fails, lat keeps the new value while
		// lon stays from micro-degrees.
		lon = (lonMicro / 1000000D);
		lat = (latMicro / 1000000D);
		if (parsed[16] != null) {
			try {
				lat = Double.parseDouble(parsed[15]);
				lon = Double.parseDouble(parsed[16]);
			}
			catch (NumberFormatException e) { }
		}

		trackIndex = -1;
		altIndex = -1;
		if (parsed[18] != null) {
			int tmpInt = -1;
			try { tmpInt = Integer.parseInt(parsed[17]); }
			catch (NumberFormatException e) { }
			trackIndex = tmpInt;
			tmpInt = -1;
			try { tmpInt = Integer.parseInt(parsed[18]); }
			catch (NumberFormatException e) { }
			altIndex = tmpInt;
		}

		sortOrder = 0;
		if (parsed[19] != null) {
			int tmpInt = 0;
			try { tmpInt = Integer.parseInt(parsed[19]); }
			catch (NumberFormatException e) { }
			sortOrder = tmpInt;
		}

		groupId = -10;
		if (parsed[20] != null) {
			int tmpInt = -10;
			try { tmpInt = Integer.parseInt(parsed[20]); }
			catch (NumberFormatException e) { }
			groupId = tmpInt;
		}
	}

	/**
	 * Builds one stored line without saving it. Coordinates become micro-degrees by truncation, so
	 * lon 139.7671239 gives 139767123, and altIndex outside 0 to pinCount minus 1 becomes 0. The
	 * label comes from formatTrackName with groupOrder as the mode, and several parameters land in
	 * differently named fields: groupIdx in flagsInt, trackIndex in shortC, groupOrder in
	 * trackIndex, sortIndex in altIndex, typeIndex in sortOrder, labelType in groupId.
	 */
	public static String createRecord(Context context, double lon, double lat, String name, String memo, int kind, long timestamp, int legacyGroup, int groupIdx, short altIndex, boolean checked, short trackIndex, boolean labelHidden, int groupOrder, int sortIndex, int typeIndex, int labelType)
	{
		BookmarkEntry entry = new BookmarkEntry();
		entry.lonMicro = ((int)(lon * 1000000.0D));
		entry.latMicro = ((int)(1000000.0D * lat));
		entry.name = name;
		entry.memo = memo;
		entry.type = ((byte)kind);
		entry.timestamp = timestamp;
		entry.groupIdByte = ((byte)legacyGroup);
		entry.flagsInt = groupIdx;

		if (altIndex >= 0) {
			if (altIndex >= CommonGraphics.pinCount)
				altIndex = 0;
		}
		else {
			int[] pins = CommonGraphics.pinDrawableIds;
			altIndex = 0;
		}

		entry.altitudeCode = altIndex;
		entry.checked = checked;
		entry.trackIndex = groupOrder;
		entry.altIndex = sortIndex;
		entry.label = formatTrackName(context, groupOrder, name, lon, lat, timestamp);
		entry.shortC = CommonGraphics.clampPinIndex(trackIndex);
		entry.visible = labelHidden;
		entry.lon = lon;
		entry.lat = lat;
		entry.sortOrder = typeIndex;
		entry.groupId = labelType;
		return entry.toRawString();
	}

	/**
	 * Modes 0, 1, 2, 9 and 10 give the name whole or cut to 4, 5, 3 or 6 characters; 3 gives the
	 * cached altitude, e.g. "512m", or a fallback resource string; 4 and 5 the date-time with and
	 * without seconds; 6 and 7 the time, e.g. "9:07:42" and "9:07"; any other mode an empty
	 * string.
	 */
	public static String formatTrackName(Context context, int groupOrder, String name, double lon, double lat, long timestamp)
	{
		// -1 means the global label mode, read once from setting 20 and kept in
		// DispSettingAct.commonLabelCache.
		int rid = groupOrder;
		if (rid == -1) {
			Integer abls = DispSettingAct.commonLabelCache;
			if (abls != null) {
				rid = abls.intValue();
			} else {
				rid = DispSettingAct.getIntSetting(context, 20, 0);
				DispSettingAct.commonLabelCache = Integer.valueOf(rid);
			}
		}

		if (rid == 0)
			return name;
		if (rid == 1) {
			if (name.length() > 4) {
				return name.substring(0, 4);
			}
			return name;
		}

		if (rid == 2) {
			if (name.length() > 5) {
				return name.substring(0, 5);
			}
			return name;
		}

		if (rid == 9) {
			if (name.length() > 3) {
				return name.substring(0, 3);
			}
			return name;
		}

		if (rid == 10) {
			if (name.length() > 6) {
				return name.substring(0, 6);
			}
			return name;
		}

		if (rid == 3) {
			Integer altVal = AltitudeWorker.getCachedAltitude(context, (float)lon, (float)lat);
			if (altVal != null) return altVal.toString() + "m";
			return context.getString(R.string.mx_batchloadbtn2);
		}

		if (rid == 4)
		{
			return DATE_TIME_FORMAT.format(Long.valueOf(timestamp));
		}

		if (rid == 5) {
			String tmpDt = DATE_TIME_FORMAT.format(Long.valueOf(timestamp));
			return tmpDt.substring(0, tmpDt.length() - 3);
		}

		if (rid == 6) {
			return TIME_FORMAT.format(Long.valueOf(timestamp));
		}

		if (rid == 7) {
			String tmpDt = TIME_FORMAT.format(Long.valueOf(timestamp));
			return tmpDt.substring(0, tmpDt.length() - 3);
		}

		return "";
	}
}
