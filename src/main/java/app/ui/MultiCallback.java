/*
 * A single callback object that implements many listener interfaces. kind chooses a branch inside
 * the methods that switch on it, and target is the object acted upon, cast to whatever type that
 * branch expects. Methods without a switch always assume one target type, so a mismatched kind and
 * target fails with ClassCastException. Several branches write shared static state in
 * CommonGraphics or AppUtil and then redraw or restyle views. onProgress and onSelect are empty.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.Preference;

import app.dispatch.DispatchTask;

import com.cocoahero.android.geojson.Feature;
import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.BookmarkSettingAct;
import com.selrovio.chizroid.DRadioGroup;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import pager.PageChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MultiCallback implements PageChangeListener, ViewClickHandler2, BookmarkCallback3, ResultCallback4, ShortCallback,
		StringPairListener, PairCallback, ResultCallback2, Preference.OnPreferenceClickListener, HashMapCallback, IndexCallback, TextCallback, RadioCallback, IndexListener
{

	/**
	 * Values that no switch names fall through to that method's default branch.
	 */
	public final int kind;
	public final Object target;

	public MultiCallback(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	/**
	 * Writes the custom map file for the bookmark at dl.index. An empty map deletes the file;
	 * otherwise each entry is written as key, comma, value[1], tab, so {5=["x","y"]} gives
	 * "5,y\t". The owner task runs in either case.
	 */
	@Override
	public void onResult(HashMap map2) {
		MultiCallback c = this;
		GpxDeleteRequest dl = (GpxDeleteRequest) c.target;

		File f2 = AppUtil.getCustomMapFile((BookmarkAct) dl.bookmarkAct, dl.index, false);

		if(map2.size() == 0) {
			if(f2.exists()) f2.delete();
		} else {
			StringBuilder sb = new StringBuilder();
			for(Map.Entry<Object, String[]> e : (Set<Map.Entry<Object, String[]>>) map2.entrySet()) {
				// Each value array must hold at least two elements.
				sb.append(e.getKey()).append(",").append(e.getValue()[1]).append("\t");
			}
			BookmarkStorage.writeStringToFile(f2, sb.toString(), false, false);
		}

		((BookmarkTask2) dl.owner).run();
	}

	@Override
	public void onProgress(int total, float avgPerSec) {

	}

	@Override
	public void accept(short i2) {
		// The tag stores the index as text. -1 shows pin_none; any other value indexes
		// pinDrawableIds and must be in range.
		ImageButton b = (ImageButton) this.target;
		b.setTag(String.valueOf(i2));
		b.setImageResource(i2 == -1 ? R.drawable.pin_none : CommonGraphics.pinDrawableIds[(int) i2]);
	}

	@Override
	public void accept(double a, double b, String s, int i, long i2, short size, boolean hidden, boolean b2, String memo, short fg, int bg, int pinSize) {
		// Kind 2 only reloads the bookmark groups. Every other kind forwards all arguments to the
		// main activity's bookmarkListener, then rebuilds the tab and lists.
		switch (kind) {
			case 2:
				BookmarkAct act3 = (BookmarkAct) ((DispatchTask) target).context;
				act3.reloadGroups();
				break;
			default:
				MenuClickListener c1 = (MenuClickListener) target;
				MainAct act1 = c1.activity;

				act1.bookmarkListener.accept(a, b, s, i, i2, size, hidden, b2, memo, fg, bg, pinSize);

				BookmarkEntry.setupT1Tab(c1.view, act1, false);
				BookmarkEntry.refreshLists(act1);
		}
	}

	@Override
	public void onSelect(int which) {

	}

	@Override
	public void onText(String text) {
		// Both branches set the shared labelText before redrawing, so the redraw picks up the new
		// text; kind 14 uses redrawNow instead of redraw.
		switch (kind) {
			case 14:
				MapViewTask4 c2 = (MapViewTask4) target;
				CommonGraphics.labelText = text;
				c2.mapView.redrawNow(0, 0, null, true);
				break;
			default:
				MapTask mapTask = (MapTask) target;
				CommonGraphics.labelText = text;
				mapTask.view.redraw();
		}
	}

	@Override
	public boolean onPreferenceClick(Preference pr) {
		BookmarkSettingsFragment fragment = (BookmarkSettingsFragment) target;
		BookmarkSettingAct.showColorPicker(fragment.settingAct, -1, null);

		// Returning true marks the click as handled.
		return true;
	}

	/**
	 * loadedUrls is replaced with names, and nameKey becomes the first URL or "". The output field
	 * keeps its text up to and including the last '/', then adds the sanitized nameKey and the
	 * suffix of the checked radio. "/out/old.gpx" with nameKey "a:b/c" and suffix ".x" gives
	 * "/out/a-b-c.x"; with no '/' the prefix is empty.
	 */
	@Override
	public void accept(ArrayList urls, ArrayList names) {
		BookmarkClickHandler clickHandler = (BookmarkClickHandler) target;
		BookmarkAct bookmarkAct = (BookmarkAct) clickHandler.action;
		BookmarkImporter importer = (BookmarkImporter) clickHandler.key;
		((ArrayList) importer.loadedUrls).clear();
		((ArrayList) importer.loadedUrls).addAll(names);
		importer.nameKey = urls.isEmpty() ? "" : (String) urls.get(0);
		String msg = bookmarkAct.getString(R.string.bmex_groupcount, ((ArrayList) importer.loadedUrls).size());
		((TextView)clickHandler.label).setText(msg);

		int idx = BookmarkImporter.checkedRadioIndex(clickHandler.anchorView, BookmarkImporter.bmexTypeIds);
		String ext = BookmarkImporter.fileSuffixes[idx];

		EditText txtOut = (EditText)clickHandler.map;
		String outNow = txtOut.getText().toString();
		outNow = outNow.substring(0, outNow.lastIndexOf("/") + 1);

		outNow += ((String)importer.nameKey).replace(":", "-").replace("/", "-").replace("～", "-");
		outNow += ext;

		txtOut.setText(outNow);
	}

	@Override
	public void onRadioSelected(RadioButton r) {
		switch (this.kind) {
			case 15:
				if(r.isChecked()) {
					DRadioGroup rg = (DRadioGroup) target;
					rg.updating = true;

					if (rg.checkedId != -1) {
						rg.setChildChecked(rg.checkedId, false);
					}

					rg.updating = false;
					rg.checkedId = r.getId();
				}
				break;
			default:
				RadioGroupHierarchyListener c6 = (RadioGroupHierarchyListener) this.target;
				if(r.getId() == -1) { r.setId(r.hashCode()); }
				r.setOnCheckedChangeListener(c6.radioGroup.childCheckedListener);
		}
	}

	@Override
	public void onIndexSelected(int which) {
		switch (this.kind) {
			case 13:
				final ContentDialog c8 = (ContentDialog) this.target;
				// The choice is forwarded before the dialog is dismissed.
				c8.listener.onIndexSelected(which);
				c8.dismiss();
				break;
			case 18:
				DispSettingClickListener c12 = (DispSettingClickListener) this.target;
				DispSettingAct act = c12.activity;
				// The colour is saved as setting 44 and the cached cross drawings are cleared, so
				// they are rebuilt with the colour read back; the default is 0xffff0000.
				DispSettingAct.putStringSetting(44, act, String.valueOf(which));
				CommonGraphics.crossCache = null;
				CommonGraphics.crossOutlineCache = null;
				CommonGraphics.crossColor = DispSettingAct.getIntSetting(act, 44, 0xffff0000);
				break;
			case 21:
				MarkerClickListener m1 = (MarkerClickListener) this.target;
				MainAct act2 = m1.activity;
				// segments is indexed by tag + 1.
				TrackData td = act2.layerStack.segments[m1.tag + 1];
				LinkedHashMap trackMap = TrackStore.loadEntries(act2);
				String name = td.name;
				// find the stored record whose name matches the selected layer
				Iterator iterator = trackMap.entrySet().iterator();
				Long trackKey = null;
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					if (entry.getValue() == null) {
						continue;
					}
					TrackRecord rec = TrackRecord.fromStrings((String[]) entry.getValue());
					if (!TextUtils.isEmpty(rec.name) && rec.name.equals(name)) {
						trackKey = (Long) entry.getKey();
						break;
					}
				}
				if(trackKey != null) {
					TrackRecord tr = TrackRecord.fromStrings((String[]) trackMap.get(trackKey));
					tr.extraFlags = which;
					trackMap.put(trackKey, tr.toStrings());
					TrackStore.saveEntries(act2, trackMap);

					Bitmap bm2 = ui.MapState.createBarBitmap(m1.scale, which, m1.flag);
					ImageView iv = m1.imageView;
					iv.setImageBitmap(bm2);
					iv.setTag(which);

					td.level = which;

					ui.MapState.loadTrackPaints(act2);
					act2.refreshOverlay();
				}
				break;
			case 22:
				ChoiceClickListener2 c17 = (ChoiceClickListener2) this.target;
				Activity act1 = c17.activity;
				int idx1 = c17.index;
				// Slot mapping: index 3 maps to 1000, index 4 to 1001, and any other index to
				// index - 1, so index 2 maps to slot 1.
				int colorID = idx1 == 3 ? 1000 : idx1 == 4 ? 1001 : idx1 - 1;
				SettingsStore.setTrackLineColor(act1, colorID, which);

				c17.views[idx1].setTextColor(which);

				TrackTaskRunnable t2 = (TrackTaskRunnable) c17.data;
				// The task is rerun so the new line colour takes effect.
				t2.run();
				break;
			case 24:
				AppUtil.textColor = which;

				final OptionDialogListener c18 = (OptionDialogListener) this.target;
				c18.button.setTextColor(which);
				break;
			case 26:
				DialogOpenClickListener button23 = (DialogOpenClickListener) this.target;
				button23.view.setTextColor(which);
				button23.info.bookmarkCount = which;
				break;
			case 27:
				DialogOpenClickListener button = (DialogOpenClickListener) this.target;
				button.view.setTextColor(which);
				button.info.mapCount = which;
				break;
			default:
				ChoiceClickListener2 c20 = (ChoiceClickListener2) this.target;
				c20.views[c20.index].setTextColor(which);
				// Index 0 sets the fill colour; any other index sets the outline colour.
				if(c20.index == 0) {
					((PaintConfig) c20.data).color = which;
				} else {
					((PaintConfig) c20.data).outlineColor = which;
				}
		}
	}

	@Override
	public void onPageSelected(int index) {
		final ArrivalAlarmList2Act c9 = (ArrivalAlarmList2Act) this.target;
		ArrivalAlarmList2Act.logDebug("onPageSelected:" + index);
		ArrivalAlarmList2Act.selectGroup(c9, index);
	}

	@Override
	public void onResult(CoordinateText point) {
		BookmarkClickListener c11 = (BookmarkClickListener) this.target;
		BookmarkRowAdapter panel = c11.panel;
		MainAct act1 = panel.activity;
		act1.bookmarkList = BookmarkEntry.loadRecords(act1);
		panel.activity.refreshSafely();
		panel.activity.updateMapMode(true);
	}

	@Override
	public void onResult(int which, int id, String text) {
		switch (kind) {
			case 3:
				final DialogButtonClickListener2 c5 = (DialogButtonClickListener2) this.target;
				c5.button.setText(text);
				c5.button.setTag(id);
				// Id 100000 reveals the free-text input and any other id hides it; kinds 3 and 5
				// behave identically.
				if(id == 100000) {
					c5.input.setVisibility(View.VISIBLE);
				} else {
					c5.input.setVisibility(View.GONE);
				}
				break;
			case 5:
				DialogButtonClickListener2 c8 = (DialogButtonClickListener2) this.target;
				c8.button.setText(text);
				c8.button.setTag(id);
				if(id == 100000) {
					c8.input.setVisibility(View.VISIBLE);
				} else {
					c8.input.setVisibility(View.GONE);
				}
				break;
			default:
				AutoHideCloseListener holder = (AutoHideCloseListener) this.target;
				((Button) holder.third).setText(text);
				((Button) holder.third).setTag(new Pair(id, text));
		}
	}

	@Override
	public void onEvent(String text, String value) {
		final DialogButtonClickListener c = (DialogButtonClickListener) this.target;

		((ImageButton)c.target).setTag(new Pair(text, value));
	}

	/**
	 * Adds every distinct, non-empty property name of the feature to the target TreeSet, which
	 * keeps the names sorted and without duplicates. A feature with no properties adds nothing.
	 */
	public void onFeature(Feature feature) {
		MultiCallback c = this;
		TreeSet<String> propKeys = (TreeSet<String>) c.target;

		JSONObject jo= feature.getProperties();
		if(jo == null || jo.names() == null) {
			return;
		}
		int propLen= jo.length();
		GeoJsonParser.log("propLen=" + propLen);
		JSONArray ja= jo.names();
		if(GeoJsonParser.debug) GeoJsonParser.log("ja=" + ja);
		for(int j=0; j<propLen; j++) {
			String keyS = ja.optString(j);
			if(TextUtils.isEmpty(keyS)) {
				// skip properties without a name
				continue;
			}

			// Only array values make optJSONArray non-null; those properties are left out.
			Object o2 = jo.optJSONArray(keyS);
			if(o2 != null) {
				GeoJsonParser.log("invalidProp:" + keyS);
				continue;
			}

			// The contains check lets only newly seen keys be logged.
			if(!propKeys.contains(keyS)) {
				propKeys.add(keyS);
				if(GeoJsonParser.debug) GeoJsonParser.log("newProp:" + keyS);
			}
		}
	}

	@Override
	public void onClick(View view) {
		MultiCallback callback = this;
		final Waypoint tag = (Waypoint) view.getTag();

		final ArrivalAlarmAdapter aa = (ArrivalAlarmAdapter) callback.target;
		final TextView etv = new EditText(aa.activity);
		etv.setText(((TextView) view).getText().toString());
		AlertDialog d1 = new AlertDialog.Builder(aa.activity)
				.setTitle(R.string.aala_speakword_dt)
				.setIcon(R.drawable.edit)
				.setView(etv)
				.setPositiveButton(R.string.dialog_ok, new MultiActionClickListener2(callback, tag, etv, 0))
				.setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(6))
				.create();
		d1.show();
	}

	/**
	 * Depth-first walk; each RadioButton found goes to the target's onRadioSelected, and views
	 * that are neither radios nor groups are ignored.
	 */
	public void bindRadios(View w) {
		if(w instanceof RadioButton) {
			((RadioCallback) this.target).onRadioSelected((RadioButton) w);
		} else if(w instanceof ViewGroup) {
			ViewGroup pa = (ViewGroup) w;
			for(int i= 0, s= pa.getChildCount(); i<s; i++) {
				bindRadios(pa.getChildAt(i));
			}
		}
	}

	@Override
	public void onSelected(int percentage) {

		BackupExportTask task = (BackupExportTask) this.target;
		task.progress += task.stepWeight;
		task.reportProgress(task.progress);
	}
}
