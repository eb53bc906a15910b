package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.dispatch.MultiRoleHolder;
import app.archive.SafDocument;
import app.ui.navigation.Navigator;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.GoogleMapV2View;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.SettingAct;
import com.selrovio.chizroid.TorvetroInitAct;
import com.selrovio.chizroid.TorvetroListAct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Handles taps on items in menu dialogs shown over the main activity. The action chosen at
 * construction picks the behaviour. Most actions dismiss the dialog and then call
 * handleMenuCommand, open another dialog or start an activity. Item data travels in the tapped
 * view's tag: an Integer index for actions 2 and 3, a RecentTrack for 4, and a Pair of an id and a
 * string for 5 and 6. The two constructors differ only in argument order and set the same three
 * fields.
 */
public final class MenuActionListener implements View.OnClickListener {

	public final int action;
	public final AlertDialog dialog;
	public final MainAct activity;

	public MenuActionListener(MainAct activity, AlertDialog dialog, int action) {
		this.action = action;
		this.activity = activity;
		this.dialog = dialog;
	}

	public MenuActionListener(AlertDialog dialog, MainAct activity, int action) {
		this.action = action;
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		switch (this.action) {
		case 0:
			Navigator.open(this.activity, 23);
			this.dialog.dismiss();
			break;
		case 1:
			// Unlike most actions, this one leaves the menu open while the pair dialog is shown.
			DispSettingAct.showSettingPairDialog(this.activity, null, DispSettingAct.getPrefString(20, this.activity, String.valueOf(0)),
					DispSettingAct.getPrefString(51, this.activity, String.valueOf(0)), new MultiRoleHolder(this.activity, 25, new ClickTask(1, this)));
			break;
		case 2: {
			int lt = ((Integer)view.getTag()).intValue();
			AlertDialog.Builder ld = new AlertDialog.Builder(this.activity);
			ld.setItems(new String[] { this.activity.getString(R.string.ma_trackdesc_menu3), this.activity.getString(R.string.ma_trackdesc_menu4) },
					new OptionClickListener2(lt, 3, this));
			ld.show();
			break;
		}
		case 3: {
			TrackPlayer track = this.activity.activeTrackPoint;
			// With no active player, or with one whose running flag is set, the player-mode list
			// is shown. Otherwise the player is flagged as stopped and released, and the menu
			// closes.
			if (track == null || track.running) {
				int ti = ((Integer)view.getTag()).intValue();
				AlertDialog.Builder ld = new AlertDialog.Builder(this.activity);
				ld.setTitle(R.string.ma_trackdesc_player);
				ld.setItems(this.activity.getResources().getStringArray(R.array.player_mode), new OptionClickListener2(ti, 4, this));
				ld.show();
			} else {
				track.stopped = true;
				this.activity.activeTrackPoint = null;
				this.dialog.dismiss();
			}
			break;
		}
		case 4: {
			RecentTrack item = (RecentTrack)view.getTag();
			MainAct mainact = this.activity;
			// The track is looked up by id in the freshly loaded map. A null result means the
			// stored track no longer has that id, so the user is told, the menu closes and command
			// 28 runs instead.
			String[] line = (String[])TrackStore.loadTrackMap(mainact).get(item.trackId);
			if (line == null) {
				Toast.makeText(mainact, R.string.dtdu_t_trackmodified, 1).show();
				this.dialog.dismiss();
				mainact.handleMenuCommand(28);
			} else {
				final TrackRecord record = TrackRecord.fromStrings(line);
				final Long trackId = item.trackId;
				final View itemView = view;
				String[] sc = mainact.getResources().getStringArray(R.array.track_altadjust_key);
				String[] sc2 = mainact.getResources().getStringArray(R.array.track_altadjust_value);
				String orgtext = record.description;
				// The choice dialog is bound to the key "PGATEMP", so the current description is
				// written there first. commit writes synchronously, so the value is stored before
				// the dialog opens.
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mainact).edit();
				edit.putString("PGATEMP", orgtext);
				edit.commit();
				SettingAct.showSingleChoiceDialog(mainact, "PGATEMP", mainact.getString(R.string.tsx_alttitle), sc, sc2, new ActionRunnable(mainact, orgtext, record, trackId, itemView, 0));
			}
			break;
		}

		case 5: {
			Pair all = (Pair)view.getTag();
			int mid = ((Integer)all.first).intValue();
			String splace = (String)all.second;
			MainAct mainact = this.activity;
			// The dialog and activity launch are skipped when the activity is gone or finishing.
			if (mainact != null && !mainact.isFinishing()) {
				this.dialog.dismiss();
				Intent ii = new Intent(mainact, TorvetroListAct.class);
				ii.putExtra("D", mid);
				mainact.startActivity(ii);
			}
			break;
		}
		case 6: {
			Pair all = (Pair)view.getTag();
			int mid = ((Integer)all.first).intValue();
			String splace = (String)all.second;
			MainAct mainact = this.activity;
			if (mainact != null && !mainact.isFinishing()) {
				this.dialog.dismiss();
				Intent ii = new Intent("android.intent.action.VIEW");
				// getRecordUrl's result for the id is opened with a generic VIEW intent, which
				// Android hands to any app that accepts it.
				ii.setData(Uri.parse(TorvetroListAct.getRecordUrl(mid, false)));
				mainact.startActivity(ii);
			}
			break;
		}
		case 7: {
			HashSet trackIdList = new HashSet();
			ArrayList trackNamePairList = new ArrayList();
			ArrayList trackview = new ArrayList();

			// The three lists are filled in step, with index i of each describing the same
			// favourite track.
			TrackStore.collectFavorites(this.activity, trackNamePairList, trackIdList, trackview);

			LinkedHashMap nameMap = new LinkedHashMap();

			for (int i = 0; i < trackNamePairList.size(); ++i) {
				String sb = (String)((Pair)trackNamePairList.get(i)).second;
				// An empty name gets the "not available" text and tab characters are removed. For
				// example, a second favourite named "A\tB" becomes the entry {"2", "AB"}.
				if (sb.equals("")) {
					sb = this.activity.getString(R.string.ma_trackdesc_na);
				} else if (sb.contains("\t")) {
					sb = sb.replace("\t", "");
				}

				String[] prop = new String[] { String.valueOf(i + 1), sb };
				int key = ((Integer)trackview.get(i)).intValue();
				// The map key comes from the view list. A repeated key replaces the earlier value
				// but keeps its original position in the LinkedHashMap.
				nameMap.put(Integer.valueOf(key), prop);
				TrackStore.log("key=" + key + ",v=" + prop[0] + " " + prop[1]);
			}

			Toast.makeText(this.activity, R.string.dtdu_t_trackorder_desc, Toast.LENGTH_SHORT).show();
			// Column 1 (the name) is the label. Passing null for colour makes every row white.
			GroupSortAdapter.showSortDialog(this.activity, nameMap, 1, 0, null, new MultiRoleHolder(this.activity, 27, this.dialog), new DialogActionRunnable(this.activity, this.dialog, 1));
			break;
		}
		case 8: {
			this.dialog.dismiss();
			this.activity.handleMenuCommand(22);
			break;
		}
		case 9: {
			TorvetroInitAct.signOut(this.activity);
			this.dialog.dismiss();
			break;
		}
		case 10: {
			this.dialog.dismiss();
			this.activity.handleMenuCommand(45);
			break;
		}
		case 11: {
			this.dialog.dismiss();
			this.activity.handleMenuCommand(26);
			break;
		}
		case 12: {
			Intent intent;
			// With the Storage Access Framework, a tree picker opens, starting at the previously
			// saved import folder when one resolves. Otherwise the app's own folder list starts at
			// "/".
			if (GeoJsonUtil.supportsSaf()) {
				Uri uri = GeoJsonUtil.getSafUri(this.activity, "[SAF@EXTMIMPORT]");
				intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
				if (uri != null) {
					SafDocument du = SafDocument.fromTreeUri(this.activity, uri);
					if (du != null) {
						intent.putExtra("android.provider.extra.INITIAL_URI", du.uri);
					}
				}
			} else {
				intent = FolderListCommon.createIntent(this.activity, "/", "", "EXTMAPIMP", 0);
				FolderListCommon.pendingLaunch = false;
			}
			// The result comes back to the activity under request code 15.
			this.activity.startActivityForResult(intent, 15);
			
			Dialog dlg = this.dialog;
			// The menu is dismissed only if it is still showing.
			if (dlg.isShowing()) {
				dlg.dismiss();
			}
			break;
		}
		default: {
			this.dialog.dismiss();
			MainAct mainact = this.activity;
			// State is saved before the storage dialogs open.
			mainact.persistState();
			int maxs = GoogleMapV2View.zoomMaxLevels[mainact.mapType];
			String cp = SdCardManageAct.getSdCachePath(mainact);
			// A cache path marked "[SAF]" cannot be measured here, so only an information dialog
			// is shown.
			if (cp.startsWith("[SAF]")) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(mainact);
				dlg.setIcon(android.R.drawable.ic_dialog_info);
				dlg.setTitle(R.string.msx_capacity);
				dlg.setMessage(R.string.iccu_saf_notsupported);
				dlg.setPositiveButton(R.string.dialog_close, new ChoiceClickListener(3));
				dlg.show();
			} else {
				View ve = mainact.getLayoutInflater().inflate(R.layout.map_managestorage, null);
				AlertDialog md = new AlertDialog.Builder(mainact).setTitle(R.string.iccu_capacitylist_dt).setView(ve).setNegativeButton(R.string.dialog_close, new DialogClickListener7(mainact, 5)).show();
				RadioGroup rg = (RadioGroup)ve.findViewById(R.id.managemapmode_group);
				View noopv = ve.findViewById(R.id.txtMapStorageProgress);
				noopv.setVisibility(View.VISIBLE);
				// The capacity types are added in the order 1, 3 to 8, then 2, which sets the
				// radio button order.
				ArrayList<MapCapacityType> lst = new ArrayList();
				lst.add(new MapCapacityType(1));
				lst.add(new MapCapacityType(3));
				lst.add(new MapCapacityType(4));
				lst.add(new MapCapacityType(5));
				lst.add(new MapCapacityType(6));
				lst.add(new MapCapacityType(7));
				lst.add(new MapCapacityType(8));
				lst.add(new MapCapacityType(2));
				CacheCapacityHelper.addCapacityOptions(mainact, rg, lst);
				// The same flag object goes to the background measuring task and to the dismiss
				// handler, which links closing the dialog to the running task.
				BoolHolder stopflag = new BoolHolder();
				BookmarkStorage.runInBackground(new ActionRunnable(mainact, stopflag, lst, rg, noopv, 2));
				md.setOnDismissListener(new DismissHandler3(11, stopflag));
				View btn = ve.findViewById(R.id.btnmanagestorage_viewmap);
				btn.setOnClickListener(new AutoHideCloseListener(rg, mainact, md, 12, false));
			}
		}}
	}
}
