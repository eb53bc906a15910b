/*
 * Builds the SmartWatch2 settings screens in code instead of from XML. The int extra "m2" picks
 * the page. A value of 1 gives six button mappings, and anything else gives the general page.
 * Choices are stored by the preference framework under keys beginning "SW_". Map-mode choice uses
 * a multi-choice dialog whose flags come from SmartWatchPrefs and are held in a static array
 * shared with the dialog's listeners.
 */
package com.selrovio.chizroid.smart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.selrovio.chizroid.R;
import app.ui.AppUtils;

import smartwatch.SmartWatchPrefs;

public class SwSettingInternalAct extends android.preference.PreferenceActivity
{
	/**
	 * Default action per button entry, indexed by entry number minus one. Each value is a menuKeys
	 * value: 0 means no assignment, 1 zoom in, 2 zoom out and 3 map select. For example, SW_HKCP4
	 * (button 1, long press) defaults to 2, which is zoom out.
	 */
	public static final int[] defaultMapModes = new int[]{1,2,0,2,1,0};
	/**
	 * Filled by showMapModeDialog and passed to the dialog as its checked items, so its length
	 * follows the stored flags.
	 */
	static boolean[] selectedMapModes;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		int reqCode = i.getIntExtra("m1", 0);

        setTitle(getString(R.string.app_name));

		// A missing extra gives 0, which opens the general page.
		int xmlId = i.getIntExtra("m2", 0);
		PreferenceScreen screen;

		if (xmlId == 1) {
			//ハードウェアキーのみのページ

			PreferenceManager manager = getPreferenceManager();
			screen = manager.createPreferenceScreen(this);

			PreferenceCategory hardQers = new PreferenceCategory(this);
			hardQers.setTitle(R.string.sa_hardkey_t);
			screen.addPreference(hardQers);

			String[] menuItems = new String[]{getString(R.string.menu_no_assign),
                    getString(R.string.menu_zoom_in), getString(R.string.menu_zoom_out),
                    getString(R.string.mnx_mapselect)};
			String[] menuKeys = new String[]{String.valueOf(0), String.valueOf(1), String.valueOf(2), String.valueOf(3)};

			// entries 1-3 are short presses of buttons 1-3, entries 4-6 the long presses
			for(int i2 = 1; i2 <= 2*3; i2++)
			{
				// Maps entries 1..6 to buttons 1,2,3,1,2,3. For example, i2 = 5 gives (4 % 3) + 1
				// = 2.
				int b2 = (i2 - 1) % 3 + 1;
				// True for i2 of 4 to 6, the long-press entries.
				boolean isLong = (i2 >= 2*2) ? true : false;

				SharedPreferences prefSw2st = getSharedPreferences("SW2ST", MODE_PRIVATE);
				// Button label saved under BTNL1..3. An empty label gives a title with only a
				// blank after the button text.
				String keyName = prefSw2st.getString("BTNL" + b2, "");

				String title = getString(R.string.sa_hardkey_button_t, b2) + ' ' + keyName + (isLong ? (' ' + getString(R.string.sa_longpress_t)) : "");

				ListPreference w = new ListPreference(this);
				String keyStr = "SW_HKCP" + i2;
				w.setKey(keyStr);
				w.setTitle(title);
				w.setSummary(getString(R.string.sa_hardkey_button_s, b2));
				w.setDialogTitle(title);

				w.setEntries(menuItems);
				w.setEntryValues(menuKeys);

				int defaultAction = defaultMapModes[i2 - 1];
				// ListPreference stores strings, so the default is given as the string form of the
				// menu key.
				w.setDefaultValue(String.valueOf(defaultAction));

				// A label starting with "(" disables the entry. An empty label does not start with
				// "(", so that entry stays enabled.
				boolean isKeyNoExist = keyName.startsWith("(");
				w.setEnabled(!isKeyNoExist);

				hardQers.addPreference(w);
			}

		} else {
			//通常の設定画面
			PreferenceManager manager = getPreferenceManager();
			screen = manager.createPreferenceScreen(this);

			PreferenceCategory version = new PreferenceCategory(this);
			version.setTitle(getString(R.string.sa_cat_version) + AppUtils.getVersionName(getApplicationContext()));
			screen.addPreference(version);

			PreferenceCategory sw = new PreferenceCategory(this);
			sw.setTitle("Sony SmartWatch2");
			screen.addPreference(sw);
			{
				CheckBoxPreference w = new CheckBoxPreference(this);
				String keyStr = "SW_PASG";
				w.setKey(keyStr);
				w.setTitle(R.string.swsa_autogps_t);
				w.setSummary(R.string.swsa_autogps_s);
				w.setDefaultValue(true);
				sw.addPreference(w);
			}

			{
				Preference w = new Preference(this);
				w.setTitle(R.string.swsa_usemap_t);
				w.setSummary(R.string.swsa_usemap_s);
				w.setOnPreferenceClickListener(new MapModeClickListener(this));

				sw.addPreference(w);
			}

			// The same strings serve as shown labels and stored values, so SW_BMFS holds "10" to
			// "25".
			String[] mapfontsize = new String[]{"10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25"};
			{
				ListPreference w = new ListPreference(this);
				String keyStr = "SW_BMFS";
				w.setKey(keyStr);
				w.setTitle(R.string.bsa_bookmark_mapfontsize_t);
				w.setSummary(R.string.bsa_bookmark_mapfontsize_s);
				w.setDialogTitle(R.string.bsa_bookmark_mapfontsize_t);

				w.setEntries(mapfontsize);
				w.setEntryValues(mapfontsize);
				w.setDefaultValue("20");
				sw.addPreference(w);
			}

			{
				CheckBoxPreference w = new CheckBoxPreference(this);
				String keyStr = "SW_SSB";
				w.setKey(keyStr);
				w.setDefaultValue(true);
				w.setTitle(R.string.sa_mapview_showscalebar_t);
				w.setSummary(R.string.sa_mapview_showscalebar_s);
				sw.addPreference(w);
			}
			{
				CheckBoxPreference w = new CheckBoxPreference(this);
				String keyStr = "SW_DTL";
				w.setKey(keyStr);
				w.setDefaultValue(true);
				w.setTitle(R.string.swsa_drawtracklog_t);
				w.setSummary(R.string.swsa_drawtracklog_s);
				sw.addPreference(w);
			}
			// This option is added only when one of the two packages is installed, the first also
			// passing the check against 427. Otherwise SW_DYT is never shown.
			if (AppUtils.isPackageVersionInstalled(427, this, "com.selrovio.ytlog_g")
                    || AppUtils.isPackageInstalled(this, "com.selrovio.ytlog_gau")) {
				CheckBoxPreference w = new CheckBoxPreference(this);
				String keyStr = "SW_DYT";
				w.setKey(keyStr);
				w.setDefaultValue(true);
				w.setTitle(R.string.swsa_drawytlogtrack_t);
				w.setSummary(R.string.swsa_drawytlogtrack_s);
				sw.addPreference(w);
			}

		}
		// Both branches assign screen, so it is always set here.
		setPreferenceScreen(screen);

	}

    public static String[] getMapModeNames(Context ctx) {
		// The order of these five names is the order the dialog pairs with the flags by index.
		String MapModeNames[] = new String[]{ctx.getString(R.string.mx_mapmode_c),
                ctx.getString(R.string.mx_mapmode_y),
                ctx.getString(R.string.mx_mapmode_ex),
                ctx.getString(R.string.mnx_wmtmap),
                ctx.getString(R.string.msxml_2g)};

		return MapModeNames;
	}

	public static void showMapModeDialog(final SwSettingInternalAct ca) {
		String MapModeNames[] = getMapModeNames(ca);
		// The flags are reloaded from storage on each open, so the dialog starts from the saved
		// state.
		selectedMapModes = SmartWatchPrefs.loadUseMapFlags(ca);

		new AlertDialog.Builder(ca)
				.setIcon(android.R.drawable.ic_dialog_map)
				.setTitle(R.string.swsa_usemap_t)
				.setMultiChoiceItems(MapModeNames, selectedMapModes, new MapModeChoiceListener())
				.setPositiveButton(R.string.dialog_ok, new MapModeOkListener(ca))
				.setNegativeButton(R.string.dialog_cancel, new MapModeCancelListener())
				.show();
	}

    @Override
    public final void onResume() {
		super.onResume();
    }

}
