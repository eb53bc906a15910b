/*
 * Settings screen that hosts SettingFragment, plus static builders for settings dialogs that other
 * code opens from any Activity. showChildZoomDialog lays out a child zoom editor whose current
 * values are held in button tags, a spinner and radio groups, all handed to
 * ClipSettingsDialogListener for the OK button. showSingleChoiceDialog preselects a stored
 * preference value and leaves saving to PrefSaveClickListener. showMapZoomLevelDialog builds one
 * checkbox per zoom level for two map types, checked from lists loaded through SettingsStore.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import app.ui.GeoUtil;
import app.ui.BatchLoader;
import app.ui.ClipSettingsDialogListener;
import app.ui.MapLayerParams;
import app.ui.MultiActionClickListener2;
import app.ui.OptionClickListener;
import app.ui.PrefSaveClickListener;
import app.ui.RadioGroupListener;
import app.ui.SettingApplier;
import app.ui.SettingDialogClickListener;
import app.ui.SettingFragment;
import app.ui.SettingsStore;
import app.ui.SingleChoiceOpener;
import app.ui.ViewUtil;

public class SettingAct extends AppCompatActivity {

	public static int selectedZoom;


	/**
	 * Picks the helper variant from the API level parsed out of the string Build.VERSION.SDK; any
	 * level of 4 or more takes the first branch.
	 */
	public static SettingApplier newCompatHelper() {
		final int compatVer = Integer.parseInt(android.os.Build.VERSION.SDK);
		SettingApplier helper = null;
		if (compatVer >= 4) {
			helper = new SettingApplier(17);
		} else {
			helper = new SettingApplier(16);
		}
		return helper;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// Only on a fresh start; after recreation the fragment manager restores SettingFragment
		// itself.
		if(savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			Bundle extras = getIntent().getExtras();
			Fragment fragment = new SettingFragment();
			fragment.setArguments(extras);
			transaction.replace(R.id.setting_main, fragment);
			transaction.commit();
		}
		ViewUtil.applyInsets(findViewById(R.id.setting_main));
	}

	@Override
	public final void onStop(){
		logSetting("onStop");
		super.onStop();
	}


	@Override
	public final void onDestroy(){
		logSetting("onDestroy");
		super.onDestroy();
	}

	public static void logSetting(String s){
		if(MainAct.debugMode) Log.d("**chiz SettingAct", s);
	}

	/**
	 * Returns at once for a null or finishing activity, so no dialog is shown over one that is
	 * going away. The dialog is shown before its views are filled in, which still works because
	 * the same view objects live inside it. dispType chooses the title, the zoom tables (4 uses
	 * the Yahoo tables, every other value the CyberJp ones) and whether the map type group is
	 * shown; onSavedCB is passed to the OK listener.
	 */
	public static void showChildZoomDialog(final int dispType, final Activity act, final Runnable onSavedCB) {
		if(act == null || act.isFinishing()) return;

		int[] a_zoom;
		String[] s_zoom;

		LayoutInflater factory = act.getLayoutInflater();
		final View deleteView = factory.inflate(R.layout.childzoom_edit, null);
		final Button btnCz1a = (Button)deleteView.findViewById(R.id.btnCz1a);
		final Button btnCz1b = (Button)deleteView.findViewById(R.id.btnCz1b);
		final Button btnCz2b = (Button)deleteView.findViewById(R.id.btnCz2b);

		final RadioGroup radgCzMapType = (RadioGroup)deleteView.findViewById(R.id.radgCzMapType);

		// Offsets fill 17 slots, with index y holding y - 8: index 0 is -8, 8 is 0, 16 is +8.
		a_zoom = new int[17];
		s_zoom = new String[a_zoom.length];
		for(int y = 0; y < s_zoom.length; y++){
			a_zoom[y] = y - 8;//-8～+8
			s_zoom[y] = String.valueOf(a_zoom[y]);
		}
		final Spinner spiCzZoomOffset = (Spinner)deleteView.findViewById(R.id.spiCzZoomOffset);
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(act, android.R.layout.simple_spinner_item, s_zoom);
		mAdapter.setDropDownViewResource(R.layout.myspinner_dropdown_item);
		spiCzZoomOffset.setAdapter(mAdapter);


		final RadioGroup radgCzZoomMode = (RadioGroup)deleteView.findViewById(R.id.radgCzZoomMode);
		final View rlCzModeManual = deleteView.findViewById(R.id.rlCzModeManual);
		final View rlCzModeAuto = deleteView.findViewById(R.id.rlCzModeAuto);
		//RadioGroup-listener
		View[] children = {rlCzModeManual, rlCzModeAuto};
		// Both panels go to the listener; it is attached before the mode is checked at the end, so
		// that initial check already reaches it.
		radgCzZoomMode.setOnCheckedChangeListener(new RadioGroupListener(0, children));

		int mapTypeId;
		// Only types 0, 8 and 7 make the map type group visible; the others, 10 included, only
		// choose the title and leave the group as the layout declares it, which decides whether
		// the preselection step further down runs.
		if (dispType == 0) {
			radgCzMapType.setVisibility(View.VISIBLE);
			deleteView.findViewById(R.id.txtCzMapTypeAuto).setVisibility(View.VISIBLE);
			mapTypeId = R.string.czx_mode_c;
		} else if (dispType == 8) {
			radgCzMapType.setVisibility(View.VISIBLE);
			deleteView.findViewById(R.id.txtCzMapTypeAuto).setVisibility(View.VISIBLE);
			mapTypeId = R.string.mnx_wmtmap;
		} else if (dispType == 7) {
			radgCzMapType.setVisibility(View.VISIBLE);
			deleteView.findViewById(R.id.txtCzMapTypeAuto).setVisibility(View.VISIBLE);
			mapTypeId = R.string.mnx_custommap;
		} else {
			if (dispType == 10) {
				mapTypeId = R.string.msxml_2g;
			} else {
				mapTypeId = R.string.czx_mode_y;
			}
		}

		//title
		String kakuzi = act.getString(R.string.sa_childscale_t) + ": " + act.getString(mapTypeId);
		AlertDialog.Builder alert = new AlertDialog.Builder(act);
		alert.setTitle(kakuzi);
		alert.setView(deleteView)
				.setPositiveButton(R.string.dialog_ok, new ClipSettingsDialogListener(
						btnCz1a, btnCz1b, btnCz2b, radgCzMapType, radgCzZoomMode, a_zoom, spiCzZoomOffset,
						act, dispType, onSavedCB))
				.setNegativeButton(R.string.dialog_cancel, new SettingDialogClickListener(14));

		alert.show();

		int[] zoomLabels;
		int[] zoomValues;
		if (dispType == 4) {
			zoomLabels = YahooMapView.zoomLevels;
			zoomValues = YahooMapView.INSET_LEVEL_INDEXES;
		} else {
			zoomLabels = CyberJpMapView.zoomLevels;
			zoomValues = CyberJpMapView.childZoomIndexes;
		}
		// zoomOptions is the subset of labels chosen by the index table: entry i is
		// zoomLabels[zoomValues[i]], so with zoomValues {2, 5} it holds the labels at positions 2
		// and 5. zoomLabelOptions lists every label.
		final String[] zoomOptions = new String[zoomValues.length];
		for (int i = 0; i < zoomValues.length; i++) {
			zoomOptions[i] = String.valueOf(zoomLabels[zoomValues[i]]);
		}
		final String[] zoomLabelOptions = new String[zoomLabels.length];
		for (int i = 0; i < zoomLabels.length; i++) {
			zoomLabelOptions[i] = String.valueOf(zoomLabels[i]);
		}

		MapLayerParams layer = SettingsStore.loadClipSettings(act, dispType);
		// The saved indexes travel on the button tags as Integers: zoomBase indexes the full label
		// list, while zoomMin and zoomMax index the subset. A stored index outside its array would
		// throw when the two lines below are built.
		btnCz1a.setTag(layer.zoomBase);
		btnCz1b.setTag(layer.zoomMin);
		btnCz2b.setTag(layer.zoomMax);
		//初期化処理&onClick処理
		final TextView txtCzLine1 = (TextView)deleteView.findViewById(R.id.txtCzLine1);
		final TextView txtCzLine2 = (TextView)deleteView.findViewById(R.id.txtCzLine2);
		txtCzLine1.setText(act.getString(R.string.sa_childlevel_l1,
				zoomLabelOptions[((Integer) btnCz1a.getTag()).intValue()],
				zoomOptions[((Integer) btnCz1b.getTag()).intValue()]));
		txtCzLine2.setText(act.getString(R.string.sa_childlevel_l2,
				zoomLabelOptions[((Integer) btnCz1a.getTag()).intValue()],
				zoomOptions[((Integer) btnCz2b.getTag()).intValue()]));
		// The base button is wired to OptionClickListener, and the min and max buttons to
		// SingleChoiceOpener with modes 0 and 1, each given the text line it shares with the base
		// button.
		deleteView.findViewById(R.id.btnCz1a).setOnClickListener(new OptionClickListener(act, zoomLabelOptions, txtCzLine1, btnCz1a, zoomOptions, btnCz1b, txtCzLine2, btnCz2b, 2));
		deleteView.findViewById(R.id.btnCz1b).setOnClickListener(new SingleChoiceOpener(act, zoomOptions, txtCzLine1, zoomLabelOptions, btnCz1a, btnCz1b, 0));
		deleteView.findViewById(R.id.btnCz2b).setOnClickListener(new SingleChoiceOpener(act, zoomOptions, txtCzLine2, zoomLabelOptions, btnCz1a, btnCz2b, 1));
		if (radgCzMapType.getVisibility() == View.VISIBLE) {
			RadioButton rb;
			// A saved lastZoom of 10 selects radCzMapType2; every other value falls back to
			// radCzMapType0.
			int int_szmode = layer.lastZoom;
			if (int_szmode == 10) {
				rb = (RadioButton)deleteView.findViewById(R.id.radCzMapType2);
			} else {
				rb = (RadioButton)deleteView.findViewById(R.id.radCzMapType0);
			}
			rb.setChecked(true);
		}
		// lastTile holds an offset value, which is mapped back to its slot: 2 gives index 10. A
		// negative result is clamped to slot 0, which is -8.
		int index = GeoUtil.indexOfInt(a_zoom, layer.lastTile);
		spiCzZoomOffset.setSelection(Math.max(index, 0));

		// dirty set to true selects auto mode, and false selects manual.
		radgCzZoomMode.check(layer.dirty ? R.id.radCzZoomModeAuto : R.id.radCzZoomModeManual);
	}

	/**
	 * labels and values are parallel arrays: the dialog shows labels and stores values. The string
	 * stored under key is looked up among values, and an empty or unknown one preselects the first
	 * entry. For values {"a", "b"} and a stored "b", entry 1 starts checked.
	 */
	public static void showSingleChoiceDialog(Activity act, String key, String dialogTxt, String[] labels, String[] values, final Runnable onSavedCB) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
		String appearance = sp.getString(key, "");
		int idx = GeoUtil.indexOfString(appearance, values);
		if(idx < 0) idx = 0;
		new AlertDialog.Builder(act)
			.setTitle(dialogTxt)
			.setSingleChoiceItems(labels, idx, new SettingDialogClickListener(13))
			.setPositiveButton(R.string.dialog_ok, new PrefSaveClickListener(values, sp, key, onSavedCB, 1))
			.setNegativeButton(R.string.dialog_cancel, new SettingDialogClickListener(12))
			.show();
	}

	/**
	 * Builds one checkbox per zoom level for the C and Y maps and checks those found in each saved
	 * list. With no saved list the defaults below apply, which need at least 14 C and 10 Y levels
	 * in the zoomLevels tables. Both checkbox lists are passed to MultiActionClickListener2 for
	 * the OK button.
	 */
	public static void showMapZoomLevelDialog(final Activity a){
		LayoutInflater factory = a.getLayoutInflater();
		View cmpView = factory.inflate(R.layout.mapzoom_levelchoice, null);

		ArrayList<CheckBox> baseC;
		ArrayList<CheckBox> baseY;
		ArrayList<Integer> commLevel;
		RelativeLayout rl;

		// --- C ---
		rl = cmpView.findViewById(R.id.mzlc_llC);
		baseC = BatchLoader.addCheckBoxes(a, rl, CyberJpMapView.zoomLevels);

		// 前回の設定を反映
		commLevel = SettingsStore.loadMzList(a, "C");
		if (commLevel == null) {// 無いときは先頭14レベルを選択させる
			commLevel = new ArrayList<>();
			for (int i = 0; i < 14; i++) commLevel.add(CyberJpMapView.zoomLevels[i]);
		}
		for (CheckBox cb : baseC) {
			// The tag is compared against level values, so membership is checked by value, not by
			// position.
			if (commLevel.contains((Integer)cb.getTag()))
				cb.setChecked(true);
		}

		// --- Y ---
		rl = cmpView.findViewById(R.id.mzlc_llY);
		baseY = BatchLoader.addCheckBoxes(a, rl, YahooMapView.zoomLevels);

		// 前回の設定を反映
		commLevel = SettingsStore.loadMzList(a, "Y");
		if (commLevel == null) {// 無いときは先頭10レベルを選択させる
			commLevel = new ArrayList<>();
			for (int i = 0; i < 10; i++) commLevel.add(YahooMapView.zoomLevels[i]);
		}
		for (CheckBox cb : baseY) {
			if (commLevel.contains((Integer)cb.getTag()))
				cb.setChecked(true);
		}


		new AlertDialog.Builder(a)
			.setIcon(android.R.drawable.ic_dialog_map)
			.setTitle(R.string.sa_mapzoomlevel_t)
			.setView(cmpView)
			.setPositiveButton(R.string.dialog_ok, new MultiActionClickListener2(baseC, a, baseY, 15, false))
			.setNegativeButton(R.string.dialog_cancel, new SettingDialogClickListener(10))
			.show();

	}


}
