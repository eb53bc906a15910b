/*
 * Builds the bookmark edit dialog and writes its changes back to storage. showEditDialog, reached
 * directly or through editBookmarkByName, fills an inflated form from a CoordinateText and the
 * Waypoint and keeps some state in view tags. saveBookmarkForm later reads the same views and tags
 * and applies changes in a fixed order: group move, display scale, group kind, name and memo,
 * position, then pin color. Each change rewrites the matching BookmarkEntry line, found by the
 * bookmark's current position, and the group storage in BookmarkStorage; position and name changes
 * are also carried over to a registered distance alarm. The instance methods reset and
 * onPositionPicked drive the state field used while a new position is picked on the map.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import actions.BookmarkAction;
import app.dispatch.DispatchTask;
import app.dispatch.UiTask;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.DRadioGroup;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Bookmark (waypoint) edit dialog and the helpers that save its changes
 * (name, memo, group, position, pin color).
 */
public final class BookmarkEditor {

	/**
	 * Static, so a format chosen in one dialog carries into the next; showEditDialog sets it from
	 * the compass display mode only when that mode changes, and saveBookmarkForm unboxes it, so it
	 * must have been set before a save.
	 */
	public static Integer coordFormat; //1=60進緯度経度 2=10進緯度経度 3=UTM 4=MGRS 5=平面直角座標
	/**
	 * Compass display mode last seen by showEditDialog; it stays null until the first dialog,
	 * which forces coordFormat to be set.
	 */
	public static Integer lastDisplaySetting;
	public static Integer lastSelectedGroup;
	/**
	 * Holds every coordinate row of the form; showCoordRows hides all of them before showing the
	 * rows of one format.
	 */
	public static final int[] coordRowIds = {
		R.id.llbklat60,R.id.llbklon60,R.id.llbklatlon10
		,R.id.llbkutm,R.id.llbkmgrs,R.id.llbkJpRect};

	public int pendingFlag;
	public int pendingIndex;
	/**
	 * Context, bookmark and group used by reset and onPositionPicked; they must be assigned before
	 * a pick completes.
	 */
	public MainAct mainActivity;
	public Waypoint bookmark;
	public int groupId;
	/**
	 * Button shown during a pick; reset and onPositionPicked both hide it, remove its listener and
	 * drop the reference.
	 */
	public Button overlayView;
	public int state = 0; //0=初期状態 1=位置変更待ち 2=位置変更完了

	/**
	 * Saves the contents of the bookmark edit form.
	 *
	 * @param groupId      group of the bookmark before editing
	 * @param activity     parent activity
	 * @param dismissTask  the editor view
	 * @param savedTask    edit context (may hold the map entry of the bookmark)
	 * @param callbackTask called with the form contents when saving is complete
	 * @param bm           the bookmark being edited
	 */
	public static void saveBookmarkForm(int groupId, final Activity activity, final View dismissTask,
									   final BookmarkAction savedTask
									   , final ResultCallback2 callbackTask
									   , final Waypoint bm) {

		// -- Scale dialog controls
		final CheckBox bmdisp_sc = (CheckBox)dismissTask.findViewById(R.id.bmdisp_sc);
		final EditText bmdisp_edtsc = (EditText)dismissTask.findViewById(R.id.bmdisp_edtsc);
		final RadioGroup bmdisp_scg = (RadioGroup)dismissTask.findViewById(R.id.bmdisp_scg);
		// Radio ids in index order; the position of the checked one is stored as byteB, so it is 0
		// or 1.
		final int[] bmdisp_pnid = {R.id.bmdisp_sc1 ,R.id.bmdisp_sc2};

		// -- Get group selection tag
		final Button btnspi_groupselect = (Button)dismissTask.findViewById(R.id.btnspi_groupselect);
		// The group button's tag is the chosen group id; it is only set when the group selector is
		// built (MainAct with a map entry), so a null tag keeps the bookmark in groupId.
		final Integer nextgroupIdObj = (Integer)btnspi_groupselect.getTag();
		final int nextgroupId;
		if(nextgroupIdObj==null) {
			nextgroupId = groupId;
		} else {
			nextgroupId = nextgroupIdObj.intValue();
		}

		final String groupName = ((EditText)dismissTask.findViewById(R.id.bksave_groupname)).getText().toString();

		// Form values are copied into a fresh CoordinateText so that the early-return paths can
		// hand the typed values to DialogTask and DialogClickListener2.
		final CoordinateText coordInfo = new CoordinateText();
		final String[] zone = coordInfo.zoneParts;
		final String[] lon = coordInfo.lonParts;
		final String[] lat = coordInfo.latParts;

		// latLabel holds the name, trimmed so that a name of only spaces becomes empty, and
		// lonLabel holds the memo; the decimal fields go to latText and lonText.
		coordInfo.latLabel = ((EditText)dismissTask.findViewById(R.id.bookmarkset_edit1)).getText().toString().trim();
		coordInfo.lonLabel = ((EditText)dismissTask.findViewById(R.id.bookmarkset_edit2)).getText().toString();
		coordInfo.latText = ((EditText)dismissTask.findViewById(R.id.bookmarkset_edit3)).getText().toString();
		coordInfo.lonText = ((EditText)dismissTask.findViewById(R.id.bookmarkset_edit4)).getText().toString();

		// Degree, minute and second texts for the sexagesimal format, kept as raw strings until
		// the chosen format is known.
		lat[0] = ((EditText)dismissTask.findViewById(R.id.bookmarkset_latD)).getText().toString();
		lat[1] = ((EditText)dismissTask.findViewById(R.id.bookmarkset_latM)).getText().toString();
		lat[2] = ((EditText)dismissTask.findViewById(R.id.bookmarkset_latS)).getText().toString();
		lon[0] = ((EditText)dismissTask.findViewById(R.id.bookmarkset_lonD)).getText().toString();
		lon[1] = ((EditText)dismissTask.findViewById(R.id.bookmarkset_lonM)).getText().toString();
		lon[2] = ((EditText)dismissTask.findViewById(R.id.bookmarkset_lonS)).getText().toString();

		// Only the south and west choices are recorded; any other checked state counts as north or
		// east.
		coordInfo.isSouth = ((DRadioGroup)dismissTask.findViewById(R.id.bke_radg1)).checkedId == R.id.bke_rad1S;
		coordInfo.isWest = ((DRadioGroup)dismissTask.findViewById(R.id.bke_radg2)).checkedId == R.id.bke_rad2W; //no needs for isN ,isE
		coordInfo.coordText = ((EditText)dismissTask.findViewById(R.id.bookmarkset_utm)).getText().toString();
		coordInfo.coordTextAlt = ((EditText)dismissTask.findViewById(R.id.bookmarkset_mgrs)).getText().toString();
		// Plane-rectangular zone number comes from the zone button's tag, which showEditDialog
		// sets to a String, followed by the X and Y texts.
		zone[0] =(String)dismissTask.findViewById(R.id.bmeBtnJpRectZ).getTag();
		zone[1] = ((EditText)dismissTask.findViewById(R.id.bookmarkset_jpRectX)).getText().toString();
		zone[2] = ((EditText)dismissTask.findViewById(R.id.bookmarkset_jpRectY)).getText().toString();
		final View btnColor = dismissTask.findViewById(R.id.bmeBtnColor);
		final View btnLabelEx = dismissTask.findViewById(R.id.bmeBtnLabelEx);

		// Only a move into group -1 from another group is refused; a bookmark already in -1
		// passes. coordInfo carries the typed values so they are not lost.
		if(nextgroupId==-1 && nextgroupId!=groupId) {
			Toast.makeText(activity, R.string.be_t_movegroup_err, Toast.LENGTH_LONG).show();
			//ふたたびダイアログ表示.
			activity.runOnUiThread(new DialogTask(groupId,activity,savedTask,callbackTask,coordInfo,bm));
			return;
		}

		// Unless category is 1, it is recomputed from the photos listed for the bookmark's time:
		// none gives 0, any gives 2.
		if(bm.category != 1) bm.category = MyLocDialog.listPhotoPaths(activity, bm.time.getTime()).isEmpty() ? 0 : 2;

		// The duplicate check is skipped when both name and group are unchanged, and for a new
		// group (100000); otherwise an existing bookmark with the new name in the target group
		// stops the save with a warning.
		if(!(bm.name.equals(coordInfo.latLabel) && nextgroupId == groupId)
			&& nextgroupId != 100000 //新グループを追加した場合は名前のチェックはいらない
			&& BookmarkStorage.loadBookmark(nextgroupId, activity, coordInfo.latLabel) != null) {
			//同一名称のブックマーク重複警告

			final AlertDialog.Builder dialog2 = new AlertDialog.Builder(activity);
			dialog2.setTitle(coordInfo.latLabel);
			dialog2.setMessage(R.string.dialog_bookmark_add_duplicate);
			dialog2.setPositiveButton(
				R.string.dialog_ok,
				new DialogClickListener2(groupId,activity,savedTask,callbackTask,coordInfo,bm));
			dialog2.show();
			return;
		}
		//名称が空の場合は何もしない
		if(coordInfo.latLabel.length() == 0) return;

		// By here the name is non-empty, since an empty one ended the save just above without
		// calling the callback. ngaid is the group the bookmark ends up in; all later storage
		// calls use it.
		int ngaid = nextgroupId;
		if(ngaid==100000) {
			logDebug("new group");
			// The new group's name is made unique against existing groups only when one was typed;
			// an empty name is passed on as it is.
			LinkedHashMap<Integer,String[]> gmap = BookmarkStorage.loadBookmarkMap(activity);
			//自動的に重複しない名前をつける.
			String newgname = !TextUtils.isEmpty(groupName) ? BookmarkAct.uniqueGroupName(gmap,groupName) : groupName;
			// The last key in insertion order is found by copying the keys into an array; element
			// 1 of its value, parsed as an integer, goes to addGroup, whose return value becomes
			// the target group id.
			int size = gmap.keySet().size();
			Integer[] ar = new Integer[size];
			gmap.keySet().toArray(ar);
			ngaid = BookmarkAct.addGroup(activity, gmap, Integer.parseInt((gmap.get(ar[size-1]))[1]), newgname, (short)-1);
		}

		// Reached for a plain move and also right after creating a group, since the new id differs
		// from groupId.
		if(ngaid != groupId) {
			logDebug("change group:"+groupId+"->"+ngaid);
			//グループを移動しブックマーク名を変更

			String newn = coordInfo.latLabel;
			androidx.emoji2.text.FollowUpRunnable postprocess = new androidx.emoji2.text.FollowUpRunnable(1);
			LinkedHashMap<Integer,String[]> gmap = BookmarkStorage.loadBookmarkMap(activity);
			// gidx maps list position to group id in map order with -1 (unsorted) appended last;
			// groups 5 and 9 give {0:5, 1:9, 2:-1}.
			ArrayList<String> gnames = new ArrayList<String>();
			HashMap<Integer,Integer> gidx = new HashMap<Integer,Integer>();
			int n = 0;
			for(Map.Entry<Integer,String[]> e : gmap.entrySet()) {
				gnames.add(e.getValue()[0]);
				gidx.put(n, e.getKey());
				n++;
			}
			gidx.put(gidx.size(), -1);
			gnames.add(activity.getString(R.string.ba_groupname_sh));
			//移動元グループの位置
			int srcIdx = 0;
			for(Map.Entry<Integer,Integer> e : gidx.entrySet()) {
				if(e.getValue().intValue() == groupId) {
					srcIdx = e.getKey();
					break;
				}
			}
			int srcGroupId = gidx.get(srcIdx);
			boolean fromUnsorted = srcGroupId == -1;
			List<Waypoint> chklst = Collections.singletonList(bm);
			// The static rename fields on BookmarkAct are set just before applyNewNames so that
			// they hold this single new name when it runs.
			BookmarkAct.silentRename = false;
			BookmarkAct.newNames = new String[] {newn};
			//グループを移動
			BookmarkAct.applyNewNames(activity, chklst, srcGroupId, ngaid, fromUnsorted, postprocess, gmap);
		}

		// Display scale is kept only on the map record; savedTask.entry is null when the editor
		// was opened without one, and then this step is skipped.
		BookmarkEntry entry = (BookmarkEntry)savedTask.entry;
		if(entry != null) {
			ArrayList<String> listEntry = BookmarkEntry.loadRecords(activity);
			// Finds the record by the entry's micro-degree coordinates, longitude passed first.
			int idxEntry = BookmarkEntry.indexOfLatLon(listEntry, entry.lonMicro, entry.latMicro);
			if (idxEntry >= 0) {
				BookmarkEntry bme = new BookmarkEntry();
				bme.parseLine(listEntry.get(idxEntry));

				//表示縮尺セット
				bme.shortA = 0;
				// Both fields are cleared first, so an unchecked box or unparsable text saves no
				// scale.
				bme.byteB = 0;
				if (bmdisp_sc.isChecked()) {
					//ユーザは縮尺設定あり.
					try {
						// parseShort limits the scale to 32767: '50000' throws and leaves shortA
						// at 0. '25000' with the second radio checked gives shortA 25000 and byteB
						// 1.
						bme.shortA = Short.parseShort(bmdisp_edtsc.getText().toString());
						int bme_sc2idx = GeoUtil.indexOfInt(bmdisp_pnid, bmdisp_scg.getCheckedRadioButtonId());
						bme.byteB = (byte) bme_sc2idx;
					} catch(NumberFormatException e) {
						//空文字列などのとき
					}
				}

				listEntry.set(idxEntry, bme.toRawString());
				BookmarkEntry.saveRawList(activity, listEntry);
			}
		}


		//グループ種別
		final Pair lgstag = (Pair)btnLabelEx.getTag();
		// The label button's tag is a pair of numeric strings, group kind and order, set in
		// showEditDialog and possibly changed by its click listener.
		int finaltargetgid = Integer.parseInt((String)lgstag.first);
		int finaltargetOrd = Integer.parseInt((String)lgstag.second);
		if(finaltargetgid != bm.groupId || finaltargetOrd != bm.groupOrder) {
			//グループ種別変更
			ArrayList<String> listEntry = BookmarkEntry.loadRecords(activity);
			// The record is found by the bookmark's position, so this step has to run before
			// updatePosition changes it.
			int idxEntry = BookmarkEntry.indexOfPosition(listEntry, bm.lat, bm.lon);
			if (idxEntry >= 0) {
				// A kind or order of -1 takes the default from the target group's offsets: at[0]
				// for the kind, at[1] for the order.
				int[] at = BookmarkAct.parseGroupOffsets(
						(String[])BookmarkStorage.loadBookmarkMap(activity).get(ngaid));
				BookmarkEntry bme = new BookmarkEntry();
				bme.parseLine(listEntry.get(idxEntry));
				bme.groupId = (finaltargetgid == -1 ? at[0] : finaltargetgid);
				bme.sortOrder = (finaltargetOrd == -1 ? at[1] : finaltargetOrd);
				bme.label = BookmarkEntry.formatTrackName(activity, bme.groupId, bme.name, bme.lon, bme.lat, bme.timestamp);
				listEntry.set(idxEntry, bme.toRawString());
				BookmarkEntry.saveRawList(activity, listEntry);
			}
			// bm keeps the raw tag values, including -1, while the record holds the resolved ones.
			bm.groupId = finaltargetgid;
			bm.groupOrder = finaltargetOrd;
			BookmarkStorage.updateBookmark(ngaid, activity, bm.name, bm);
		}
		//グループ種別 ここまで

		final String newname = coordInfo.latLabel;
		final String newmem = coordInfo.lonLabel;
		// Name and memo are saved together when either differs; updateNameAndMemo gets a freshly
		// loaded record list, so it sees the scale and kind changes written above.
		if(newname.equals(bm.name)==false || newmem.equals(bm.comment)==false) {
			//名称やメモが変化した
			updateNameAndMemo(activity, bm, ngaid, newname, newmem, BookmarkEntry.loadRecords(activity));
		}

		// Unboxing needs coordFormat to be set, which showEditDialog does on its first run.
		int fmt = coordFormat;

		double[] newll = null;
		// Any parse error, an out-of-range zone, an unmatched pattern or an unknown format leaves
		// newll null, and then the position stays as it was.
		try {
			if(fmt==2) {
				//緯度経度（10進経緯度）
				newll = new double[] {Double.parseDouble(coordInfo.latText), Double.parseDouble(coordInfo.lonText)};

			} else if(fmt==1) {
				//従来の緯度経度（60進経緯度）
				final double newLatD =
					Double.parseDouble(lat[2]) / 3600.0
						+ ((double)Integer.parseInt(lat[1]) / 60.0 + (double)Integer.parseInt(lat[0]));
				// The sign is applied after summing, so south flips the whole value: 35, 40, 30
				// with south gives -(35 + 40/60 + 30/3600) = -35.675. Degrees and minutes go
				// through parseInt, so '35.5' in the degree field throws.
				final double signLat = (double)(coordInfo.isSouth ? -1 : 1);
				final double newLonD =
					Double.parseDouble(lon[2]) / 3600.0
						+ ((double)Integer.parseInt(lon[1]) / 60.0 + (double)Integer.parseInt(lon[0]));
				final double signLon = (double)(coordInfo.isWest ? -1 : 1);
				newll = new double[] {newLatD * signLat, newLonD * signLon};
			} else if(fmt==3) {
				//UTM
				String utm = LocationSearcher.normalizeMgrs(coordInfo.coordText);
				// A null from normalizeMgrs means the text was not accepted, and the position is
				// kept.
				newll = (utm==null ? null : GeoJsonUtil.utmToLatLon(utm));
			} else if(fmt==4) {
				//MGRS
				String n = coordInfo.coordTextAlt;
				String smgrs;
				// After trimming and upper-casing, the text must be 2 digits, 3 letters and two
				// groups of 4 digits with no spaces, as in '54SUE12345678'; empty text or a
				// mismatch gives null.
				if(TextUtils.isEmpty(n)
						|| !(smgrs = LocationSearcher.toAsciiDigits(n.trim().toUpperCase(Locale.ENGLISH)))
							.matches("^([0-9]{2})([A-Z]{3})([0-9]{4})([0-9]{4})$")) {
					smgrs = null;
				}
				newll = (smgrs==null ? null : GeoJsonUtil.mgrsToLatLon(smgrs));
			} else if(fmt==5) {
				//日本独自
				final int zone1 = Integer.parseInt(zone[0]);
				final double xcoord = Double.parseDouble(zone[1])
						, ycoord = Double.parseDouble(zone[2]);
				// Only zones 1 to 19 are converted; any other zone yields null without throwing.
				newll = (zone1>=1 && zone1<=19 ? TrackStore.utmToLatLon(xcoord,ycoord,zone1) : null);

			} else {
				// Thrown only to fall into the catch below and yield null.
				throw new IllegalStateException("format="+fmt);
			}
		} catch(Exception e){
			newll = null;
		}

		// Exact comparison, so a form that reproduces the same doubles writes nothing.
		if(newll!=null && (newll[0]!=bm.lat || newll[1]!=bm.lon)) {
			//位置変更
			updatePosition(activity, bm, ngaid, newll[0], newll[1]);
		}

		// The color button is read only while visible; its tag pair is the pin index as a String
		// and the sort value as an Integer, matching what showEditDialog stores.
		if(btnColor.getVisibility()==View.VISIBLE) {
			Pair tag = (Pair)btnColor.getTag();
			short ci = CommonGraphics.parsePinIndexLenient((String)tag.first);
			int sort = (Integer)tag.second;
			if(ci!=bm.iconId || sort!=bm.pointType) {
				setPinColor(activity, bm, ngaid, ci, sort);
			}
		}
		// Reached only when no early return fired; the callback receives the submitted form
		// values.
		callbackTask.onResult(coordInfo);
	}

	/**
	 * Shows the coordinate input rows of one format and hides the others,
	 * advancing to the next format first if {@code b} is true.
	 *
	 * @param dialog  the bookmark editor view
	 * @param state   current format
	 * @param b       if true, advance to the next format
	 * @return the format shown
	 */
	static public int showCoordRows(View dialog, int state, boolean b){
		// Advancing cycles 1→2→3→4→5→1; any other value also advances to 1.
		if(b) {
			state =
				(state==1 ? 2
				: state==2 ? 3
				: state==3 ? 4
				: state==4 ? 5 : 1);
		}
		View ll = null;
		// All six rows are hidden first, so an unknown state without advancing leaves no row
		// visible.
		for(int rid : coordRowIds) {
			ll = dialog.findViewById(rid);
			ll.setVisibility(View.GONE);
		}
		// Format 1 needs two rows, latitude and longitude, each with its own degree, minute and
		// second fields.
		if(state==1) {
			ll = dialog.findViewById(R.id.llbklat60);
			ll.setVisibility(View.VISIBLE);
			ll = dialog.findViewById(R.id.llbklon60);
			ll.setVisibility(View.VISIBLE);
		} else if(state==2){
			ll = dialog.findViewById(R.id.llbklatlon10);
			ll.setVisibility(View.VISIBLE);
		} else if(state==3) {
			ll = dialog.findViewById(R.id.llbkutm);
			ll.setVisibility(View.VISIBLE);
		} else if(state==4) {
			ll = dialog.findViewById(R.id.llbkmgrs);
			ll.setVisibility(View.VISIBLE);
		} else if(state==5) {
			ll = dialog.findViewById(R.id.llbkJpRect);
			ll.setVisibility(View.VISIBLE);
		}
		return state;
	}

	/**
	 * Finds a bookmark by timestamp or name (unless one is given) and opens the edit dialog.
	 *
	 * @param mainActivity main activity
	 * @param timestamp    creation time of the bookmark, or 0 to search by name
	 * @param name         name of the bookmark
	 * @param bm           the bookmark, or null to search for it
	 * @param callbackTask called when saving is complete
	 * @param savedTask    edit context
	 */
	public static void editBookmarkByName(MainAct mainActivity
			,final long timestamp, final String name
			, Waypoint bm, final ResultCallback2 callbackTask, final BookmarkAction savedTask) {
		logDebug("EPN:" + timestamp + ":" + name);

		// A given bm skips both lookups.
		if(bm==null) {
			if(timestamp != 0) {
				//タイムスタンプで検索
				Pair rbr = BookmarkStorage.findBookmarkByDate(mainActivity, timestamp);
				// rbr.first is only logged; the Waypoint comes from second, and a null result
				// leaves bm null.
				if(rbr != null) {
					bm = (Waypoint)rbr.second;
					logDebug("HR:" + rbr.first + ":" + bm.name);
				}

			} else {
				ArrayList<Waypoint> list = BookmarkStorage.findBookmarksByName(mainActivity, name, false);
				//同じ名前が複数あれば対象にしない
				if(list.size()==1) bm = (Waypoint)list.get(0);
			}
		}

		// Even a passed-in or timestamp-found bookmark must carry exactly the given name;
		// otherwise the alert below is shown instead of the editor.
		if(bm != null && bm.name.equals(name)) {
			// The group id passed on to the editor is taken from bm.sortKey.
			int groupId = bm.sortKey;
			logDebug("editPositionNameByName: groupId="+groupId+",name="+name);
			// The form starts with the stored name as latLabel, the comment as lonLabel and the
			// stored position given to setCoordinates.
			final CoordinateText coordInfo = new CoordinateText();
			coordInfo.latLabel = bm.name;
			coordInfo.lonLabel = bm.comment;
			coordInfo.setCoordinates(bm.lat, bm.lon);
			showEditDialog(groupId, mainActivity, savedTask, callbackTask, coordInfo, bm);
			return;
		}
		(new AlertDialog.Builder(mainActivity))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.prompt_editbookmark)
			.setMessage(R.string.ma_bookmark_olddata_dm)
			.setPositiveButton(R.string.dialog_ok, new DialogClickListener5(3))
			.show();
		logDebug("editPositionNameByName: Not found. skipped. name="+name);
	}

	/**
	 * Logs only when either activity's debugMode flag is on.
	 */
	public static void logDebug(String s){
		if(MainAct.debugMode || BookmarkAct.debugMode) Log.d("**chiz BookmarkEditor",s);
	}

	/**
	 * Opens the bookmark edit dialog.
	 *
	 * @param groupId      the group of the bookmark (-1 if not in a group)
	 * @param activity     parent activity
	 * @param savedTask    edit context (may hold the map entry of the bookmark)
	 * @param callbackTask called when saving is complete
	 * @param coordInfo    initial contents of the form
	 * @param bm           the bookmark being edited
	 */
	public static void showEditDialog(int groupId, final Activity activity, final BookmarkAction savedTask
		, final ResultCallback2 callbackTask, final CoordinateText coordInfo, final Waypoint bm) {

		// groupId -1 marks an unsorted bookmark; the flag decides which controls are shown and is
		// handed to several listeners.
		final boolean requestRemovePoint = groupId==-1;

		// saveBookmarkForm later reads the same ids from this view, so the ids and tag types set
		// here must match what it reads.
		final View dialog = activity.getLayoutInflater().inflate(R.layout.bookmark_editor, null);

		final CheckBox bmdisp_sc = (CheckBox)dialog.findViewById(R.id.bmdisp_sc);
		final LinearLayout bmdisp_llsc = (LinearLayout)dialog.findViewById(R.id.bmdisp_llsc);
		final EditText bmdisp_edtsc = (EditText)dialog.findViewById(R.id.bmdisp_edtsc);
		final RadioGroup bmdisp_scg = (RadioGroup)dialog.findViewById(R.id.bmdisp_scg);
		final int[] bmdisp_pnid = {R.id.bmdisp_sc1 ,R.id.bmdisp_sc2};

		//名称
		final EditText et1 = (EditText)dialog.findViewById(R.id.bookmarkset_edit1);
		et1.setText(coordInfo.latLabel);
		//メモ(ページURL,ファイルパスなど)
		final EditText et2 = (EditText)dialog.findViewById(R.id.bookmarkset_edit2);
		et2.setText(coordInfo.lonLabel);
		ViewUtil.setUrlLink(
			activity, (TextView)dialog.findViewById(R.id.bmeTxtUrlLink), coordInfo.lonLabel); //URLリンク
		{	//電話リンク(電話番号)
			final TextView btnt = (TextView)dialog.findViewById(R.id.bmeTxtTelNoLink);
			final String memo = coordInfo.lonLabel;
			final List<String> mlist = new ArrayList<String>();
			if(!TextUtils.isEmpty(memo)) {
				// Each match of the phone pattern in the memo becomes one entry; the caption is
				// formatted with the count, so two numbers give a caption with 2.
				Matcher matcher = SettingsStore.phonePattern.matcher(memo);
				while(matcher.find()) {
					mlist.add(matcher.group());
				}
			}
			if(mlist.size()==0) {
				//電話リンクなし
				btnt.setVisibility(View.GONE);
			} else {
				int siz = mlist.size();
				String caption = activity.getString(R.string.bmeTxtTelNoLink, siz);
				String[] array = new String[siz];
				mlist.toArray(array);
				ViewUtil.setActionLink(
					btnt
					,caption
					,new RouteApi(activity, 11, array));
			}
		}
		{	//ファイルパス追加
			ViewUtil.setActionLink(
				 (TextView)dialog.findViewById(R.id.bmeTxtAddFilePath)
				,activity.getString(R.string.vu_add_filepath)
				,new RouteApi(activity, 10, et2)
			);
		}
		//10進緯度経度
		final EditText et3 = (EditText)dialog.findViewById(R.id.bookmarkset_edit3);
		et3.setText(coordInfo.latText);
		final EditText et4 = (EditText)dialog.findViewById(R.id.bookmarkset_edit4);
		et4.setText(coordInfo.lonText);

		{	//地点フォーマット
			// coordFormat is reset only when the compass display mode differs from the one seen
			// last; mode 0 maps to format 2 and any other mode is used as the format number, so a
			// format chosen in the dialog stays until that setting changes.
			int csn = DispSettingAct.getCompassMode(activity);
			if(lastDisplaySetting==null || csn != lastDisplaySetting.intValue()) {
				coordFormat = (csn==0 ? 2 : csn);
				lastDisplaySetting = csn;
			}
		}

		//緯度1
		final EditText et5 = (EditText)dialog.findViewById(R.id.bookmarkset_latD);
		et5.setText((coordInfo.latParts)[0]);
		final EditText et6 = (EditText)dialog.findViewById(R.id.bookmarkset_latM);
		et6.setText((coordInfo.latParts)[1]);
		final EditText et7 = (EditText)dialog.findViewById(R.id.bookmarkset_latS);
		et7.setText((coordInfo.latParts)[2]);
		//経度1
		final EditText et8 = (EditText)dialog.findViewById(R.id.bookmarkset_lonD);
		et8.setText((coordInfo.lonParts)[0]);
		final EditText et9 = (EditText)dialog.findViewById(R.id.bookmarkset_lonM);
		et9.setText((coordInfo.lonParts)[1]);
		final EditText et10 = (EditText)dialog.findViewById(R.id.bookmarkset_lonS);
		et10.setText((coordInfo.lonParts)[2]);
		//南北 東西
		((RadioButton)dialog.findViewById(R.id.bke_rad1S)).setChecked(coordInfo.isSouth);
		((RadioButton)dialog.findViewById(R.id.bke_rad1N)).setChecked(!coordInfo.isSouth);
		((RadioButton)dialog.findViewById(R.id.bke_rad2W)).setChecked(coordInfo.isWest);
		((RadioButton)dialog.findViewById(R.id.bke_rad2E)).setChecked(!coordInfo.isWest);
		//UTM
		((EditText)dialog.findViewById(R.id.bookmarkset_utm)).setText(coordInfo.coordText);
		((EditText)dialog.findViewById(R.id.bookmarkset_mgrs)).setText(coordInfo.coordTextAlt);

		// Shows the rows of the current format without advancing.
		BookmarkEditor.showCoordRows(dialog, coordFormat, false);

		final Button btnJpRectZ = (Button)dialog.findViewById(R.id.bmeBtnJpRectZ);
		final EditText edtJpRectX = (EditText)dialog.findViewById(R.id.bookmarkset_jpRectX);
		final EditText edtJpRectY = (EditText)dialog.findViewById(R.id.bookmarkset_jpRectY);
		{
			//座標系番号変更ボタン
			btnJpRectZ.setOnClickListener(new ActionClickListener2(activity,coordInfo, btnJpRectZ, edtJpRectX, edtJpRectY));
			String[] zone = (coordInfo.zoneParts);
			// The zone is kept as a String in the button's tag; saveBookmarkForm reads it back
			// with a String cast.
			btnJpRectZ.setTag(zone[0]);
			btnJpRectZ.setText(activity.getString(R.string.be_jprect_zone, zone[0]));
			//日本独自座標
			edtJpRectX.setText(zone[1]);
			edtJpRectY.setText(zone[2]);
		}

		ViewUtil.setTextLink(
			(TextView)dialog.findViewById(R.id.bmeTxtChangeLatlonMode),
			activity.getString(R.string.be_changelatlonmode),
			new UiUpdateTask(dialog,0));

		// OK saves through DialogClickListener2 with the form view; the title is only set outside
		// tap mode.
		AlertDialog.Builder dialogbld = new AlertDialog.Builder(activity)
			.setIcon(R.drawable.edit).setView(dialog)
			.setPositiveButton(
				R.string.dialog_ok,
				new DialogClickListener2(groupId,activity,dialog,savedTask,callbackTask,bm))
			.setNegativeButton(R.string.dialog_cancel, new DialogClickListener5(4));
		if(savedTask.tapMode==false)
			dialogbld.setTitle(R.string.prompt_editbookmark);

		BookmarkEntry savedEntry = (BookmarkEntry)savedTask.entry;
		// The move-location button is added only for a map record inside MainAct.
		if(savedEntry != null && activity instanceof MainAct) {
			//座標の変更
			final MainAct mainAct = (MainAct)activity;
			dialogbld.setNeutralButton(R.string.bdx_movelocation, new DialogClickHandler3(savedTask,savedEntry,activity,mainAct,3, false));
		}

		// The dialog is shown before the remaining controls are wired, since several of their
		// listeners need the AlertDialog instance.
		final AlertDialog dialog2 = dialogbld.show();

		//キーボードから入力決定
		et1.setInputType(InputType.TYPE_CLASS_TEXT);
		et1.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Done on the name field is handled by EditorActionListener with the same arguments as the
		// OK button plus the dialog.
		et1.setOnEditorActionListener(new EditorActionListener(dialog2,activity,dialog,groupId,bm,callbackTask,savedTask));

		//ピンの色
		final ImageButton btnColor = (ImageButton)dialog.findViewById(R.id.bmeBtnColor);
		final short csi = bm.iconId;
		// Tag types (String index, Integer sort) must match the casts in saveBookmarkForm. An icon
		// id of -1 shows the no-pin drawable; any other value indexes pinDrawableIds directly.
		btnColor.setTag(new Pair(String.valueOf(csi), Integer.valueOf(bm.pointType)));
		int ri = (csi == -1 ? R.drawable.pin_none : CommonGraphics.pinDrawableIds[csi]);
		btnColor.setImageResource(ri);
		btnColor.setOnClickListener(new MainButtonClickListener(activity, requestRemovePoint));

		//記号種別
		ImageButton bmeBtnLabelEx = (ImageButton)dialog.findViewById(R.id.bmeBtnLabelEx);
		// Group kind and order are stored as Strings because saveBookmarkForm parses both with
		// parseInt.
		bmeBtnLabelEx.setTag(new Pair(String.valueOf(bm.groupId), String.valueOf(bm.groupOrder)));
		bmeBtnLabelEx.setOnClickListener(new DialogButtonClickListener(requestRemovePoint,activity,bmeBtnLabelEx, coordInfo));

		//表示設定
		final Button btn5 = (Button)dialog.findViewById(R.id.bmdispsetBtn5);

		final Button btn6 = (Button)dialog.findViewById(R.id.bmdispsetBtn6);
		final LinearLayout llbksave_group = (LinearLayout)dialog.findViewById(R.id.llbksave_group);

		//削除
		final ImageButton  btn9 = (ImageButton)dialog.findViewById(R.id.bmeBtnDelete);

		// These controls need both a map record and MainAct; otherwise the else branch hides them
		// and the group tag stays unset, so saving keeps the group.
		final BookmarkEntry entry = (BookmarkEntry)savedTask.entry;
		long mgt;

		if(entry != null && activity instanceof MainAct) {
			final MainAct mainAct = (MainAct)activity;

			{	//表示縮尺
				// A positive stored scale pre-checks the box; byteB picks radio 0 or 1, so it has
				// to be within that range.
				if(entry.shortA > 0) {
					bmdisp_sc.setChecked(true);
					bmdisp_edtsc.setText(String.valueOf(entry.shortA));
					bmdisp_scg.check(bmdisp_pnid[entry.byteB]);
					bmdisp_llsc.setVisibility(View.VISIBLE);
				} else {
					bmdisp_sc.setChecked(false);
					bmdisp_edtsc.setText("");
					bmdisp_scg.check(bmdisp_pnid[0]);
					bmdisp_llsc.setVisibility(View.GONE);
				}
				bmdisp_sc.setOnCheckedChangeListener(
					new VisibilityToggleListener4(bmdisp_llsc,0));
			}

			btn6.setOnClickListener(new ClickHandler(activity, 3, entry));
			// btn6 is shown only for grouped records of type 1, btn5 only for records of other
			// types.
			btn6.setVisibility(!requestRemovePoint && entry.type==1 ? View.VISIBLE : View.GONE);

			//メニューダイアログ表示
			btn5.setOnClickListener(new AutoHideCloseListener(entry,activity,mainAct,0));
			btn5.setVisibility(entry.type!=1 ? View.VISIBLE : View.GONE);
			// mgt is the time used further down to list photos for the thumbnails.
			mgt = entry.timestamp;

			btn9.setOnClickListener(new BookmarkDeleteListener(bm, activity, groupId, requestRemovePoint, mainAct, dialog2, savedTask));

			{	//グループ選択
				HashMap<Integer,String[]> gmap = BookmarkStorage.loadBookmarkMap(activity);
				// Two slots follow the groups: -1 for the unsorted list and 100000 for adding a
				// group. With 3 groups the arrays hold 5 entries, -1 at index 3 and 100000 at
				// index 4.
				String[] gnames = new String[gmap.size()+2];
				int[] gids = new int[gmap.size()+2];
				int gi = 0;
				for(Map.Entry<Integer,String[]> e : gmap.entrySet()) {
					gids[gi] = e.getKey();
					gnames[gi] = e.getValue()[0];
					gi++;
				}
				gids[gi] = -1;
				gnames[gi] = activity.getString(R.string.ba_groupname_sh);
				gi++;
				gids[gi] = 100000;
				gnames[gi] = activity.getString(R.string.ba_addgroup);
				int selIdx = GeoUtil.indexOfInt(gids, groupId);
				// An unknown groupId falls back to the first entry for the caption, while the tag
				// below still holds groupId.
				if(selIdx < 0) selIdx = 0;
				final EditText edtGroupName = (EditText)dialog.findViewById(R.id.bksave_groupname);
				final Button btnGroup = (Button)dialog.findViewById(R.id.btnspi_groupselect);
				btnGroup.setText(gnames[selIdx]);
				GroupListDialog selector = new GroupListDialog(activity, 1, gnames, gids, selIdx);
				btnGroup.setOnClickListener(new DialogButtonClickListener2(selector, activity, btnGroup, edtGroupName, 1));
				// The tag starts as groupId, so saving without touching the selector keeps the
				// group.
				btnGroup.setTag(Integer.valueOf(groupId));
			}
			llbksave_group.setVisibility(View.VISIBLE);

			//地点情報
			dialog.findViewById(R.id.bmeLlLocinfo).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.bmeBtnLocInfo).setOnClickListener(new ClickHandler(mainAct, 4, bm));

			// Tap-mode controls are shown only when the editor came from a map tap.
			if(savedTask.tapMode) {
				dialog.findViewById(R.id.bmdisp_lltapmode).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.bmeBtnErase)
					.setOnClickListener(new ButtonClickListener(activity, entry, mainAct, dialog2, 0));

				final ImageButton btnMeas = (ImageButton)dialog.findViewById(R.id.bmeBtnMeas);
				btnMeas.setImageResource(entry.checked ? R.drawable.meas : R.drawable.meas_b);
				btnMeas.setOnClickListener(new ActionClickListener2(entry, dialog, mainAct, activity, btnMeas));
				ViewUtil.setTextLink(
					(TextView)dialog.findViewById(R.id.txtHideJhDesc),
					activity.getString(R.string.bjh_hidedistauto),
					new DispatchTask(activity, 15, dialog2));

				final ImageButton btnTargetLoc = (ImageButton)dialog.findViewById(R.id.bmeBtnTargetLoc);
				btnTargetLoc.setImageResource(entry.groupIdByte == 1 ? R.drawable.tloc_b : R.drawable.tloc);
				btnTargetLoc.setOnClickListener(new ActionClickListener2(entry, btnMeas, mainAct, activity, btnTargetLoc));

				//距離アラーム
				boolean distAlarmEnabled = YtlogObserver.isYtlogAvailable(activity);
				// Distance-alarm controls appear only when YtlogObserver reports itself available;
				// the alarm is identified by the record's lat and lon.
				dialog.findViewById(R.id.bmeLlDistAlarm).setVisibility(distAlarmEnabled ? View.VISIBLE : View.GONE);
				if(distAlarmEnabled) {
					final double alat = entry.lat;
					final double alon = entry.lon;
					boolean hasAlarm = YtlogObserver.hasAlarmAt(activity, alat, alon);
					final TextView txtDistAlarm = (TextView)dialog.findViewById(R.id.bmeTxtDistAlarm);
					ViewUtil.setTextLink(
						txtDistAlarm,
						activity.getString(R.string.be_edit),
						new ArrivalAlarmLaunchTask(dialog2, activity, mainAct, alat, alon, groupId));
					txtDistAlarm.setVisibility(hasAlarm ? View.VISIBLE : View.GONE);
					final ImageButton btnDistAlarm = (ImageButton)dialog.findViewById(R.id.bmeBtnDistAlarm);
					btnDistAlarm.setImageResource(hasAlarm ? R.drawable.alarm_b : R.drawable.alarm);
					btnDistAlarm.setOnClickListener(new AlarmToggleClick(activity, alat, alon, entry, btnDistAlarm, txtDistAlarm));
				}

				ViewUtil.setTextLink(
					(TextView)dialog.findViewById(R.id.bmeTxtShowDialog),
					mainAct.getString(R.string.bmeTxtShowDialog),
					new DialogActionRunnable(dialog2, mainAct));
				ViewUtil.setTextLink(
					(TextView)dialog.findViewById(R.id.bmeTxtBookmarkAct),
					mainAct.getString(R.string.bmdx_bookmark),
					new BookmarkDeleteRequest(dialog2, groupId, bm, mainAct));
			}
		} else {
			// Without a map record or outside MainAct, scale, menu, group and delete controls are
			// hidden and mgt is 0, so thumbnails depend on the block below.
			bmdisp_sc.setVisibility(View.GONE);
			bmdisp_llsc.setVisibility(View.GONE);
			btn5.setVisibility(View.GONE);
			btn6.setVisibility(View.GONE);
			llbksave_group.setVisibility(View.GONE);
			btn9.setVisibility(View.GONE);
			mgt = 0;
		}

		// In BookmarkAct any bookmark whose category is not 1 gets btn5 with a reset listener, and
		// its own time replaces mgt for the photo lookup.
		if(activity instanceof BookmarkAct &&
				bm.category != 1) {
			btn5.setVisibility(View.VISIBLE);
			btn5.setOnClickListener(new ResetClickListener(requestRemovePoint,activity,bm));
			mgt = bm.time.getTime();
		}
		// Thumbnails need btn5 visible and a positive time.
		if(btn5.getVisibility()==View.VISIBLE && mgt > 0l) {
			//写真サムネイル表示
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			// The size preference is stored as text; unparsable or negative values fall back to
			// 100, then it is scaled by densityScale, so 100 at 2.0 gives 200. A value of 0 turns
			// the gallery off.
			String ntxt = pref.getString("PK_BM_ETHS", String.valueOf(100));
			int np;
			try {
				np = Integer.parseInt(ntxt);
			} catch(NumberFormatException e){
				np = 100;
			}
			if(np<0) np = 100;
			np = (int)(np * MainAct.densityScale);
			if(np > 0) {
				List<String> fp = MyLocDialog.listPhotoPaths(activity, mgt);
				if(!fp.isEmpty()) {
					final Gallery gall = (Gallery)dialog.findViewById(R.id.bmrx_gal);
					gall.setVisibility(View.VISIBLE);
					PhotoGalleryAdapter gia = new PhotoGalleryAdapter(activity, fp, np);
					gall.setAdapter(gia);
					gall.setOnItemClickListener(new androidx.appcompat.app.ItemClickDispatcher(gia,activity,1));
				}
			}
		}

		// The QR image needs API 23 or later and the PK_BM_SQR preference, which defaults to on;
		// UiTask builds it in the background.
		final ImageView imqr = (ImageView)dialog.findViewById(R.id.bmeImageQr);
		//QRコード表示
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			if(pref.getBoolean("PK_BM_SQR", true)) {
				BookmarkStorage.runInBackground(
					new UiTask(activity,bm,imqr,2,false));
			} else {
				imqr.setVisibility(View.GONE);
			}
		} else {
			imqr.setVisibility(View.GONE);
		}

		//キーボードの表示抑止
		dialog2.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// For MainAct the open-dialog counter is raised and a dismiss listener attached together.
		if(activity instanceof MainAct) {
			MapOverlay.dialogCount++;
			dialog2.setOnDismissListener(new DismissHandler3(3,activity));
		}
	}

	/**
	 * Ends a pending map pick and returns state to 0; the overlay button is hidden, its listener
	 * removed and the reference dropped, so a later pick starts without it.
	 */
	public final void reset() {
		CyberJpMapView.endLocationPick(mainActivity);
		AppUtil.checkVbdi4App(mainActivity);
		this.state = 0;
		if(overlayView != null) {
			overlayView.setVisibility(View.GONE);
			overlayView.setOnClickListener(null);
			overlayView = null;
		}
	}

	/**
	 * Ends the map pick in every case but applies latlon, latitude first, only while state is 1;
	 * it then saves to the bookmark and groupId fields, reloads the record list into mainActivity,
	 * refreshes the map and sets state 2, so a second call is ignored.
	 */
	public final void onPositionPicked(double[] latlon) {
		CyberJpMapView.endLocationPick(mainActivity);
		if(state == 1) {
			double lt = latlon[0], ln = latlon[1];
			AppUtil.checkVbdi4App(mainActivity);
			updatePosition(mainActivity, bookmark, groupId, lt, ln);
			mainActivity.bookmarkList = BookmarkEntry.loadRecords(mainActivity);
			mainActivity.refreshSafely();
			mainActivity.updateMapMode(true);
			state = 2;
			if(overlayView != null) {
				overlayView.setVisibility(View.GONE);
				overlayView.setOnClickListener(null);
				overlayView = null;
			}
		}
	}

	/**
	 * Group -1 bookmarks get no color change: a MainActionRunnable is posted to the UI thread and
	 * nothing is written.
	 */
	public static void setPinColor(Activity activity, Waypoint bm, int groupId2, short markerColorId, int sort) {
		if(groupId2==-1) {
			activity.runOnUiThread(new MainActionRunnable(activity, 1));
			return;
		}

		//色を設定
		ArrayList<String> listEntry = BookmarkEntry.loadRecords(activity);
		int idxEntry = BookmarkEntry.indexOfPosition(listEntry, bm.lat, bm.lon);
		if (idxEntry >= 0) {
			BookmarkEntry bme = new BookmarkEntry();
			bme.parseLine(listEntry.get(idxEntry));

			// The record stores the clamped index while bm.iconId gets the value as passed.
			bme.shortC = CommonGraphics.clampPinIndex(markerColorId);
			bme.sortOrder = sort;

			listEntry.set(idxEntry, bme.toRawString());
			BookmarkEntry.saveRawList(activity, listEntry);
		}
		bm.iconId = markerColorId;
		bm.pointType = sort;
		// Group storage is looked up by name, so bm.name must still be the stored name.
		BookmarkStorage.updateBookmark(groupId2, activity, bm.name, bm);
	}

	/**
	 * The record is found by bm's old position, so the lookup has to run before bm.lat and bm.lon
	 * change at the end.
	 */
	public static void updatePosition(Context ctx, Waypoint bm, int groupId, final double lat2, final double lon2) {
		//データの中身を変更
		ArrayList<String> listEntry = BookmarkEntry.loadRecords(ctx);
		int idxEntry = BookmarkEntry.indexOfPosition(listEntry, bm.lat, bm.lon);
		if (idxEntry >= 0) {

			BookmarkEntry bme = new BookmarkEntry();
			bme.parseLine(listEntry.get(idxEntry));

			// The cast truncates micro-degrees toward zero: 139.7671234 gives 139767123.
			bme.lonMicro = (int)(lon2 * 1E6);
			bme.latMicro = (int)(1E6 * lat2);
			bme.lon = lon2;
			bme.lat = lat2;
			bme.label = BookmarkEntry.formatTrackName(ctx, bme.groupId, bme.name, lon2, lat2, bme.timestamp);
			listEntry.set(idxEntry, bme.toRawString());
			BookmarkEntry.saveRawList(ctx, listEntry);
		}

		//位置変更があった場合、登録アラームも追従させる
		//登録アラームを一度解除し新しい位置で登録しなおす
		Waypoint alm = YtlogObserver.findAlarmAt(
				ctx, bm.lat, bm.lon); //位置は前のまま
		// The alarm is found and removed at the old position, then set again at the new one with
		// its name, mode, photo and note copied.
		if(alm != null) {
			//移動する
			YtlogObserver.removeAlarmAt(ctx, bm.lat, bm.lon);
			Waypoint moved = new Waypoint();
			moved.name = alm.name;
			moved.lat = lat2;
			moved.lon = lon2;
			moved.mode = alm.mode;
			moved.photo = alm.photo;
			moved.note = alm.note;
			YtlogObserver.setAlarm(ctx, moved, true);
		}

		//データの位置を変更
		if(groupId == -1) {
			// Group -1 bookmarks are stored by name in preferences: the old entry is deleted and
			// saved again with the new position, and this branch returns without updating bm.lat
			// and bm.lon.
			BookmarkStorage.deleteDefaultBookmark(ctx, bm.name);
			BookmarkStorage.saveBookmarkPref(ctx, bm.name, lat2, lon2, bm.comment, bm.time.getTime());
			return;
		}
		bm.lat = lat2;
		bm.lon = lon2;
		BookmarkStorage.updateBookmark(groupId, ctx, bm.name, bm);
	}

	/**
	 * bm.name changes first, so srcname is the only handle on the old name for storage looked up
	 * by it.
	 */
	public static void updateNameAndMemo(Context ctx, Waypoint bm, int groupId, String newname, String newmem, ArrayList<String> list) {
		final String srcname = bm.name;
		bm.name = newname;

		//名前が変わった
		BookmarkAct.updateRecent(ctx, bm.time.getTime(), bm.name, null);

		// Group -1 deletes under the old name and saves under the new one; otherwise
		// updateBookmark replaces the entry found by the old name.
		if(groupId == -1) {
			BookmarkStorage.deleteDefaultBookmark(ctx, srcname);
			BookmarkStorage.saveBookmarkPref(ctx, newname, bm.lat, bm.lon, newmem, bm.time.getTime());
			bm.comment = newmem;

		} else {
			bm.comment = newmem;
			BookmarkStorage.updateBookmark(groupId, ctx, srcname, bm);
		}

		//データの中身を変更
		int idxEntry = BookmarkEntry.indexOfPosition(list, bm.lat, bm.lon);
		// The position is unchanged here, so the record is still found by bm.lat and bm.lon; the
		// label is rebuilt with bm.groupId.
		if (idxEntry >= 0) {
			BookmarkEntry bme = new BookmarkEntry();
			bme.parseLine(list.get(idxEntry));

			bme.name = bm.name;
			bme.memo = bm.comment;
			bme.label = BookmarkEntry.formatTrackName(ctx, bm.groupId, bme.name, bme.lon, bme.lat, bme.timestamp);

			list.set(idxEntry, bme.toRawString());
			BookmarkEntry.saveRawList(ctx, list);
		}
		//データの中身を変更 ここまで

		//名称変更を登録アラームにも反映させる
		Waypoint alm = YtlogObserver.findAlarmAt(ctx, bm.lat, bm.lon);
		// An alarm at the bookmark's position is set again under the new name, keeping its
		// position, mode, photo and note.
		if(alm != null) {
			Waypoint renamed = new Waypoint();
			renamed.name = newname;
			renamed.lat = alm.lat;
			renamed.lon = alm.lon;
			renamed.mode = alm.mode;
			renamed.photo = alm.photo;
			renamed.note = alm.note;
			YtlogObserver.setAlarm(ctx, renamed, true);
		}

	}

}
