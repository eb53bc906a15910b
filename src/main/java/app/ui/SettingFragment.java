/*
 * Builds the settings UI as a tree of androidx preference screens, choosing one screen by the
 * integer argument "p0" and installing it with setPreferenceScreen. onCreatePreferences first
 * caches the hosting SettingAct in activity and fills the parallel commandLabels/commandValues
 * arrays, because the operation, hardware-key and trackball lists reuse them as entries and stored
 * values. Most modes build their screen inline; mode 0 and unknown modes go to buildMainScreen,
 * mode 10 goes to buildDisplayScreen, and modes 13, 14 and 16 start another activity and finish
 * this one instead. Every built screen opens with the version category from addVersionInfo. Rows
 * with a key persist their value in shared preferences, while keyless rows only carry click or
 * change handlers built with an integer code.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.ui.DialogUtil;

import com.selrovio.chizroid.BookmarkSettingAct;
import com.selrovio.chizroid.GpxManageSettingAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.SettingAct;
import com.selrovio.chizroid.gles20.GlesSettingAct;

import java.io.File;

/**
 * A PreferenceFragmentCompat whose whole tree is created in code rather than from XML, so every
 * key, default and entry array below is the single place where that setting's screen-side contract
 * is defined.
 */
public class SettingFragment extends PreferenceFragmentCompat {
    /**
     * Display labels for the assignable map commands. Each index pairs with the same index in
     * commandValues, so both arrays must keep the same length and order.
     */
    public String[] commandLabels;
    /**
     * Stored values for the same commands, held as strings because ListPreference saves entry
     * values as text. A saved choice is therefore one of these strings, and the label shown is the
     * one at the matching index in commandLabels.
     */
    public String[] commandValues;
    /**
     * Set on every onCreatePreferences call and used as the Context for each preference, string
     * lookup and category built in this class, so no builder may run before it is assigned.
     */
    public SettingAct activity;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The cast throws ClassCastException unless the preference manager's context is a
        // SettingAct instance; the rest of the class relies on that typed reference.
        activity = (SettingAct) getPreferenceManager().getContext();

        // Thirty-two labels, matched by position to the 32 values that follow. Inserting a label
        // without inserting its value at the same index would shift every later label onto the
        // wrong stored command.
        commandLabels = new String[]{
                activity.getString(R.string.menu_no_assign),
                activity.getString(R.string.menu_zoom_in),
                activity.getString(R.string.menu_zoom_out),
                activity.getString(R.string.menu_hidden_open_menu),
                activity.getString(R.string.menu_moveto_chimei),
                activity.getString(R.string.menu_bookmark),
                activity.getString(R.string.bmdx_bookmark),
                activity.getString(R.string.ba_menu_track_manage),
                activity.getString(R.string.ma_trackdesc_menu2),
                activity.getString(R.string.menu_map_manage),
                activity.getString(R.string.menu_update_pos),
                activity.getString(R.string.menu_update_pos_force),
                activity.getString(R.string.menu_scale),
                activity.getString(R.string.menu_share_print),
                activity.getString(R.string.menu_etc),
                activity.getString(R.string.ma_myloc_dt),
                activity.getString(R.string.dialog_bookmark_add),
                activity.getString(R.string.menu_add_bookmark_silent),
                activity.getString(R.string.mlx_btn_photo),
                activity.getString(R.string.sa_startmap),
                activity.getString(R.string.menu_streetview),
                activity.getString(R.string.menu_offline),
                activity.getString(R.string.menu_gpssetting),
                activity.getString(R.string.menu_screenoff),
                activity.getString(R.string.menu_searchyamareco),
                activity.getString(R.string.menu_startyamamemo),
                activity.getString(R.string.menu_startcamera),
                activity.getString(R.string.mnx_3dmap),
                activity.getString(R.string.mnx_route),
                activity.getString(R.string.gsu_title),
                activity.getString(R.string.gju_editfigure),
                activity.getString(R.string.sa_screenkeepon),
        };

        // Worked pairing: index 0 pairs menu_no_assign with "1000", index 1 pairs menu_zoom_in
        // with "10", index 3 pairs menu_hidden_open_menu with "-1", and index 6 pairs
        // bmdx_bookmark with "1". The list defaults below pick their default by one of these value
        // strings, so each default must appear here or the list opens with no row checked.
        commandValues = new String[]{
                String.valueOf(1000),
                String.valueOf(10),
                String.valueOf(11),
                String.valueOf(-1),
                String.valueOf(0),
                String.valueOf(38),
                String.valueOf(1),

                String.valueOf(28),
                String.valueOf(17),
                String.valueOf(4),
                String.valueOf(2),
                String.valueOf(18),
                String.valueOf(3),
                String.valueOf(6),
                String.valueOf(5),

                String.valueOf(20),
                String.valueOf(41),
                String.valueOf(44),
                String.valueOf(21),
                String.valueOf(53),
                String.valueOf(42),
                String.valueOf(15),
                String.valueOf(16),
                String.valueOf(19),
                String.valueOf(22),
                String.valueOf(24),
                String.valueOf(25),
                String.valueOf(46),
                String.valueOf(30),
                String.valueOf(48),
                String.valueOf(50),
                String.valueOf(52),
        };

        // Mode 0, the main screen, is used when no arguments bundle exists or it lacks "p0".
        int nScrMode = 0;
        Bundle arg = getArguments();
        if (arg != null) nScrMode = arg.getInt("p0", 0);

        // Stays null only on the branches that start another activity and return; every other
        // branch assigns a screen before setPreferenceScreen runs.
        PreferenceScreen root = null;
        if (nScrMode == 0) {
            root = buildMainScreen();
        } else if (nScrMode == 1) { //Map view
            // Each inline mode follows the same order: create an empty screen, add the version
            // header, then add one titled category that receives the mode's rows.
            root = getPreferenceManager().createPreferenceScreen(activity);
            addVersionInfo(root);
            androidx.preference.PreferenceCategory cat1 = new androidx.preference.PreferenceCategory(activity, null);
            cat1.setTitle(R.string.sa_cat_mapview);
            root.addPreference(cat1);
            // Keyless row: it stores nothing and acts only through its click handler code 11.
            Preference prf = new Preference(activity, null);
            prf.setTitle(R.string.sa_mapzoomlevel_t);
            prf.setSummary(R.string.sa_mapzoomlevel_s);
            prf.setOnPreferenceClickListener(new SettingClickHandler(this, 11));
            cat1.addPreference(prf);
            SwitchPreferenceCompat pfChk = new SwitchPreferenceCompat(activity, null);
            pfChk.setKey("PK_MAPVIEW_FIX_ORIENT");
            // A switch's default is applied only while its key is still absent from storage; an
            // already-saved value always wins.
            pfChk.setDefaultValue(Boolean.FALSE); // default: false
            pfChk.setTitle(R.string.sa_mapview_fix_orient_t);
            pfChk.setSummary(R.string.sa_mapview_fix_orient_s);
            pfChk.setOnPreferenceChangeListener(new AltitudeHelper(19));
            cat1.addPreference(pfChk);

        } else if (nScrMode == 2) { //Gps
            root = getPreferenceManager().createPreferenceScreen(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.setTitle(R.string.sa_cat_location);
            root.addPreference(cat1);
            SwitchPreferenceCompat pref = new SwitchPreferenceCompat(activity, null);
            pref.setKey("PK_LOCATION_USE_FUSED");
            pref.setTitle(R.string.sa_fusedlocation_t);
            pref.setSummary(R.string.sa_fusedlocation_s);
            // Defaults on only for SDK 28 and later, so an untouched install on an older device
            // starts with this switch off.
            pref.setDefaultValue((Integer.valueOf(Build.VERSION.SDK_INT) >= 28));
            cat1.addPreference(pref);
            SwitchPreferenceCompat prfCheck1 = new SwitchPreferenceCompat(activity, null);
            prfCheck1.setKey("PK_GPS_SCIRCLE");
            prfCheck1.setDefaultValue(Boolean.TRUE);
            prfCheck1.setTitle(R.string.sa_gps_showcircle_t);
            prfCheck1.setSummary(R.string.sa_gps_showcircle_s);
            prfCheck1.setOnPreferenceChangeListener(new AltitudeHelper(21));
            cat1.addPreference(prfCheck1);
            SwitchPreferenceCompat prfCheck2 = new SwitchPreferenceCompat(activity, null);
            prfCheck2.setKey("PK_GPS_SETTING_CONFIRM");
            prfCheck2.setTitle(R.string.sa_gps_setting_confirm_t);
            prfCheck2.setSummary(R.string.sa_gps_setting_confirm_s);
            prfCheck2.setDefaultValue(true);
            cat1.addPreference(prfCheck2);
            Preference prf = new Preference(activity, null);
            prf.setTitle(R.string.sa_open_gps_pref_t);
            prf.setSummary(R.string.sa_open_gps_pref_s);
            // The click handler code differs from the mode 1 row, so each row binds to its own
            // handler case.
            prf.setOnPreferenceClickListener(new SettingClickHandler(this, 14));
            cat1.addPreference(prf);
            EditTextPreference etp1 = new EditTextPreference(activity, null);
            // The same AltitudeHelper(14) bind listener is attached to the other text fields whose
            // defaults are digit strings, except PK_COMPASS_ADJUST_DEGREE, which has none.
            etp1.setOnBindEditTextListener(new AltitudeHelper(14));
            etp1.setKey("PK_LOCATION_ENABLE_MOVECENTER_TIMEOUTSEC");
            // EditTextPreference stores text, so the default is the string "3" and readers of this
            // key must parse it as a number themselves.
            etp1.setDefaultValue("3"); //default value
            etp1.setTitle(R.string.sa_location_enablemovecenterto_t);
            etp1.setSummary(R.string.sa_location_enablemovecenterto_s);
            etp1.setDialogTitle(R.string.sa_location_enablemovecenterto_t);
            etp1.setDialogMessage(R.string.sa_location_enablemovecenterto_s);
            etp1.setOnPreferenceChangeListener(new AltitudeHelper(22));
            cat1.addPreference(etp1);


        } else if (nScrMode == 3) { //Compass
            root = getPreferenceManager().createPreferenceScreen(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.setTitle(R.string.sa_cat_compass);
            root.addPreference(cat1);
            SwitchPreferenceCompat pref1 = new SwitchPreferenceCompat(activity, null);
            pref1.setKey("PK_COMPASS_GARROW");
            pref1.setTitle(R.string.sa_compass_garrow_t);
            pref1.setSummary(R.string.sa_compass_garrow_s);
            pref1.setDefaultValue(Boolean.TRUE); //default value
            cat1.addPreference(pref1);
            // Entries run from "10" down to "1", so the largest size is listed first; labels and
            // stored values are the same strings.
            String[] sizeLevel = new String[]{"10", "9", "8", "7", "6", "5", "4", "3", "2", "1"};
            ListPreference lp_sz = new ListPreference(activity, null);
            lp_sz.setKey("PK_COMPASS_GARROW_SIZ");
            lp_sz.setTitle(R.string.sa_garrow_size_t);
            // The summary is formatted once with 5, the same number as the default below, and does
            // not change when another size is picked.
            lp_sz.setSummary(getString(R.string.sa_garrow_size_s, 5));
            lp_sz.setDialogTitle(R.string.sa_garrow_size_t);
            lp_sz.setEntries(sizeLevel);
            lp_sz.setEntryValues(sizeLevel);
            // Must equal one of the entry strings ("5" is in sizeLevel) so the dialog opens with
            // that row checked.
            lp_sz.setDefaultValue(String.valueOf(5)); //default value
            lp_sz.setOnPreferenceChangeListener(new AltitudeHelper(23));
            cat1.addPreference(lp_sz);
            SwitchPreferenceCompat pref3 = new SwitchPreferenceCompat(activity, null);
            pref3.setKey("PK_COMPASS_GARROW_EL");
            pref3.setTitle(R.string.sa_compass_garrow_extline_t);
            pref3.setSummary(R.string.sa_compass_garrow_extline_s);
            pref3.setDefaultValue(Boolean.FALSE); //default value
            pref3.setOnPreferenceChangeListener(new AltitudeHelper(24));
            cat1.addPreference(pref3);
            // Unlike sizeLevel this list ascends, "1" at the top to "10" at the bottom; the
            // trailing comma adds no element, so it still holds ten.
            String[] sizeLevel9 = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10",};
            ListPreference lp_sz9 = new ListPreference(activity, null);
            lp_sz9.setKey("PK_COMPASS_GARROW_EL_W");
            lp_sz9.setTitle(R.string.sa_compass_garrow_extline_width_t);
            lp_sz9.setDialogTitle(R.string.sa_compass_garrow_extline_width_t);
            lp_sz9.setEntries(sizeLevel9);
            lp_sz9.setEntryValues(sizeLevel9);
            // The default "6" sits at index 5 of sizeLevel9.
            lp_sz9.setDefaultValue(String.valueOf(6)); //default value
            lp_sz9.setOnPreferenceChangeListener(new AltitudeHelper(25));
            cat1.addPreference(lp_sz9);

            ListPreference pref2 = new ListPreference(activity, null);
            DialogUtil.initPreference(pref2, "PK_COMPASS_STYLE", R.string.sa_compass_style, R.string.sa_compass_style, R.string.sa_compass_style);
            // Labels come from the compass_style_key array resource, which must hold exactly two
            // items to line up with the two values below.
            pref2.setEntries(R.array.compass_style_key);
            pref2.setEntryValues(new String[]{"1", "2"}); //key (=saved=list order)
            // "2" selects the second label of compass_style_key.
            pref2.setDefaultValue("2"); //default value
            pref2.setOnPreferenceChangeListener(new AltitudeHelper(26));
            cat1.addPreference(pref2);

            // Declared as Preference but built as a switch, so it still persists a boolean under
            // its key.
            Preference pref4 = new SwitchPreferenceCompat(activity, null);
            pref4.setKey("PK_COMPASS_SHOWWHENROTATION2");
            pref4.setTitle(R.string.sa_compass_showrotate_t);
            pref4.setSummary(R.string.sa_compass_showrotate_s);
            pref4.setDefaultValue(false); //default value
            pref4.setOnPreferenceChangeListener(new AltitudeHelper(27));
            cat1.addPreference(pref4);

            EditTextPreference pref5 = new EditTextPreference(activity, null);
            pref5.setKey("PK_COMPASS_ADJUST_DEGREE");
            // Stored as text "0"; this text field has no bind listener, unlike the digit fields
            // elsewhere.
            pref5.setDefaultValue("0"); //default value(=String)
            pref5.setTitle(R.string.sa_compass_adjustdegree_t);
            pref5.setSummary(R.string.sa_compass_adjustdegree_s);
            pref5.setDialogTitle(R.string.sa_compass_adjustdegree_t);
            pref5.setDialogMessage(R.string.sa_compass_adjustdegree_s);
            pref5.setOnPreferenceChangeListener(new AltitudeHelper(28));
            cat1.addPreference(pref5);

            Preference pref6 = new Preference(activity, null);
            pref6.setTitle(R.string.sa_compass_magnetic_t);
            int[] ads = SettingsStore.atIntervals;
            // Reads through the framework android.preference.PreferenceManager's default shared
            // preferences rather than this fragment's androidx manager.
            String s1 = PreferenceManager.getDefaultSharedPreferences(activity).getString("PK_COMPASS_MAGNETIC_DEC", "");
            Float ad = null;
            // A missing key or stored text that is not a number makes Float.valueOf throw
            // NumberFormatException, which leaves ad null.
            try {
                ad = Float.valueOf(s1);
            } catch (NumberFormatException e) {
                ad = null;
            }
            // With a parsed value, for example "7.5", the summary starts with
            // sa_compass_magnetic_s1 formatted with 7.5; otherwise it starts with the mld_unknown
            // text.
            String adText = (ad == null) ?
                    getString(R.string.mld_unknown) : getString(R.string.sa_compass_magnetic_s1, ad);
            // The summary is the first part as returned by DialogUtil.joinWith for " ", followed
            // by the sa_compass_magnetic_s2 text.
            StringBuilder sb1 = DialogUtil.joinWith(adText, " ");
            sb1.append(getString(R.string.sa_compass_magnetic_s2));
            pref6.setSummary(sb1.toString());
            // Disabled so the row only shows the value; the summary is computed once here and is
            // rebuilt only when this screen is created again.
            pref6.setEnabled(false);
            cat1.addPreference(pref6);

        } else if (nScrMode == 4) { //Measure
            root = getPreferenceManager().createPreferenceScreen(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.setTitle(R.string.sa_cat_measure);
            root.addPreference(cat1);
            SwitchPreferenceCompat pref4 = new SwitchPreferenceCompat(activity, null);
            pref4.setKey("PK_MEASURE_USE_SRTM2");
            pref4.setDefaultValue(Boolean.TRUE); //default value
            pref4.setTitle(R.string.sa_measure_use_srtm_t);
            pref4.setSummary(R.string.sa_measure_use_srtm_s);
            cat1.addPreference(pref4);
            // One number feeds the stored default, the summary and the dialog message, so changing
            // 50 here keeps all three in step.
            int dem5lim = 50;
            String dem5lims = String.valueOf(dem5lim);
            EditTextPreference pref5 = new EditTextPreference(activity, null);
            pref5.setOnBindEditTextListener(new AltitudeHelper(14));
            pref5.setKey("PK_MEASURE_UDLK");
            pref5.setDefaultValue(dem5lims); //default value(=String)
            pref5.setTitle(R.string.sa_measure_dem5limitkm_t);
            pref5.setSummary(getString(R.string.sa_measure_dem5limitkm_s, dem5lims));
            pref5.setDialogTitle(R.string.sa_measure_dem5limitkm_t);
            pref5.setDialogMessage(getString(R.string.sa_measure_dem5limitkm_s, dem5lims));
            cat1.addPreference(pref5);

            SwitchPreferenceCompat pref1 = new SwitchPreferenceCompat(activity, null);
            pref1.setKey("PK_MEASURE_USE_VIB");
            pref1.setDefaultValue(Boolean.TRUE); //default value
            pref1.setTitle(R.string.sa_measure_use_vib_t);
            pref1.setSummary(R.string.sa_measure_use_vib_s);
            cat1.addPreference(pref1);
            EditTextPreference pref2 = new EditTextPreference(activity, null);
            pref2.setOnBindEditTextListener(new AltitudeHelper(14));
            pref2.setKey("PK_MEASURE_WALK_METER_PER_HOUR");
            // Text "4800"; as with other EditTextPreference keys, the saved value is a string the
            // reader must parse.
            pref2.setDefaultValue("4800"); //default value(=String)
            pref2.setTitle(R.string.sa_measure_walk_speed_t);
            pref2.setSummary(R.string.sa_measure_walk_speed_s);
            pref2.setDialogTitle(R.string.sa_measure_walk_speed_dt);
            pref2.setDialogMessage(R.string.sa_measure_walk_speed_dm);
            cat1.addPreference(pref2);

            SwitchPreferenceCompat pref3 = new SwitchPreferenceCompat(activity, null);
            pref3.setKey("PK_MEASURE_USE_YARD");
            pref3.setDefaultValue(Boolean.FALSE); //default value
            pref3.setTitle(R.string.sa_measure_use_yard_t);
            pref3.setSummary(R.string.sa_measure_use_yard_s);
            cat1.addPreference(pref3);

            SwitchPreferenceCompat prefAutoload = new SwitchPreferenceCompat(activity, null);
            prefAutoload.setKey("PK_MEASURE_AUTOLOAD");
            prefAutoload.setDefaultValue(Boolean.TRUE);
            prefAutoload.setTitle(R.string.sa_measure_autoloadsaved_t);
            prefAutoload.setSummary(R.string.sa_measure_autoloadsaved_s);
            cat1.addPreference(prefAutoload);

            ListPreference lp = new ListPreference(activity, null);
            DialogUtil.initPreference(lp, "PK_MEASURE_CONFTIME", R.string.sa_measureconfirm_t, R.string.sa_measureconfirm_s, R.string.sa_measureconfirm_t);
            lp.setEntries(R.array.measure_confirmtime);
            // Stored values equal list positions, "0" to "2", so the measure_confirmtime resource
            // must hold three labels.
            lp.setEntryValues(new String[]{"0", "1", "2"});
            // Because each value equals its index, the string "2" is both the third value and
            // index 2, which is what the trailing note relies on.
            lp.setDefaultValue(String.valueOf(2)); //index of default value
            cat1.addPreference(lp);

            // Like dem5lim, dv drives both the default and the dialog message so they cannot drift
            // apart.
            int dv = 20;
            String dvs = String.valueOf(dv);
            EditTextPreference pref6 = new EditTextPreference(activity, null);
            pref6.setOnBindEditTextListener(new AltitudeHelper(14));
            pref6.setKey("PK_MEASURE_DIVIDESPAN_PIXELLEN");
            pref6.setDefaultValue(dvs); //default value(=String)
            pref6.setTitle(R.string.sa_measure_divide_t);
            pref6.setSummary(R.string.sa_measure_divide_s);
            pref6.setDialogTitle(R.string.sa_measure_divide_dt);
            pref6.setDialogMessage(getString(R.string.sa_measure_divide_dm, dvs));
            cat1.addPreference(pref6);

        } else if (nScrMode == 5) { //Topograph
            root = getPreferenceManager().createPreferenceScreen(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.setTitle(R.string.sa_cat_topograph);
            root.addPreference(cat1);
            SwitchPreferenceCompat pref4 = new SwitchPreferenceCompat(activity, null);
            pref4.setKey("PK_NU4500");
            pref4.setDefaultValue(Boolean.TRUE); //default value
            pref4.setTitle(R.string.sa_notuse4500_t);
            pref4.setSummary(R.string.sa_notuse4500_s);
            // Change listeners on this screen use AltitudeHelper for the first switch and
            // SettingApplier for the next two; each SettingApplier code from 0 to 15 appears
            // exactly once in this class.
            pref4.setOnPreferenceChangeListener(new AltitudeHelper(29));
            cat1.addPreference(pref4);
            SwitchPreferenceCompat pref5 = new SwitchPreferenceCompat(activity, null);
            pref5.setKey("PK_CJCDR");
            pref5.setDefaultValue(Boolean.TRUE); //default value
            pref5.setTitle(R.string.sa_topo_childdisablerelief_t);
            pref5.setSummary(R.string.sa_topo_childdisablerelief_s);
            pref5.setOnPreferenceChangeListener(new SettingApplier(0));
            cat1.addPreference(pref5);
            SwitchPreferenceCompat pref6 = new SwitchPreferenceCompat(activity, null);
            pref6.setKey("PK_CUHS");
            pref6.setDefaultValue(Boolean.FALSE); //default value
            pref6.setTitle(R.string.sa_usehillshade_t);
            pref6.setSummary(R.string.sa_usehillshade_s);
            pref6.setOnPreferenceChangeListener(new SettingApplier(1));
            cat1.addPreference(pref6);
            Preference pref7 = new Preference(activity, null);
            pref7.setTitle(R.string.sa_topo_kiyaku_t);
            pref7.setSummary(R.string.sa_topo_kiyaku_s);
            // Keyless link row; code 16 is used only here.
            pref7.setOnPreferenceClickListener(new SettingClickHandler(this, 16));
            cat1.addPreference(pref7);

        } else if (nScrMode == 6) { //ExtMap
            root = getPreferenceManager().createPreferenceScreen(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.setTitle(R.string.sa_cat_extmap);
            root.addPreference(cat1);
            SwitchPreferenceCompat pref1 = new SwitchPreferenceCompat(activity, null);
            pref1.setKey("PK_EXMAP_AS");
            pref1.setDefaultValue(Boolean.TRUE); //default value
            pref1.setTitle(R.string.sa_extmap_auto_t);
            pref1.setSummary(R.string.sa_extmap_auto_s);
            cat1.addPreference(pref1);
            SwitchPreferenceCompat pref2 = new SwitchPreferenceCompat(activity, null);
            pref2.setKey("PK_EXMAP_SN");
            pref2.setDefaultValue(Boolean.TRUE); //default value
            pref2.setTitle(R.string.sa_extmap_showname_t);
            pref2.setSummary(R.string.sa_extmap_showname_s);
            pref2.setOnPreferenceChangeListener(new SettingApplier(2));
            cat1.addPreference(pref2);
            EditTextPreference pref3 = new EditTextPreference(activity, null);
            // Uses bind listener code 16, not 14, matching that this field's default "." is not a
            // digit string.
            pref3.setOnBindEditTextListener(new AltitudeHelper(16));
            pref3.setKey("PK_EXMAP_ND");
            // The default delimiter is the one-character text ".".
            pref3.setDefaultValue("."); //default value(=String)
            pref3.setTitle(R.string.sa_extmap_namedelim_t);
            pref3.setSummary(R.string.sa_extmap_namedelim_s);
            pref3.setDialogTitle(R.string.sa_extmap_namedelim_t);
            pref3.setOnPreferenceChangeListener(new SettingApplier(3));
            cat1.addPreference(pref3);
            SwitchPreferenceCompat pref4 = new SwitchPreferenceCompat(activity, null);
            pref4.setKey("PK_EXMAP_IB");
            pref4.setDefaultValue(Boolean.TRUE); //default value
            pref4.setTitle(R.string.sa_extmap_importbulk_t);
            pref4.setSummary(R.string.sa_extmap_importbulk_s);
            cat1.addPreference(pref4);

        } else if (nScrMode == 8) { //Operation
            root = getPreferenceManager().createPreferenceScreen(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.setTitle(R.string.sa_doubletap_t);
            root.addPreference(cat1);
            ListPreference lp1 = new ListPreference(activity, null);
            DialogUtil.initPreference(lp1, "PK_DOUBLETAP_COMMAND", R.string.sa_doubletap_t, R.string.sa_doubletap_s, R.string.sa_doubletap_dt);
            // Reuses the shared command arrays, so this list offers the same 32 commands as the
            // hardware-key and trackball lists.
            lp1.setEntries(commandLabels);
            lp1.setEntryValues(commandValues);
            // "1000" is index 0 of commandValues, the entry labelled menu_no_assign.
            lp1.setDefaultValue(String.valueOf(1000)); //default value
            cat1.addPreference(lp1);
            SwitchPreferenceCompat pref5 = new SwitchPreferenceCompat(activity, null);
            pref5.setKey("PK_RRDBLT");
            pref5.setDefaultValue(Boolean.TRUE); //default value
            pref5.setTitle(R.string.sa_dbltap_resetrotation_t);
            pref5.setSummary(R.string.sa_dbltap_resetrotation_s);
            pref5.setOnPreferenceChangeListener(new SettingApplier(7));
            cat1.addPreference(pref5);
            ListPreference lp2 = new ListPreference(activity, null);
            DialogUtil.initPreference(lp2, "PK_CTAP_COMMAND", R.string.sa_centertap_t, R.string.sa_centertap_s, R.string.sa_centertap_dt);
            lp2.setEntries(commandLabels);
            lp2.setEntryValues(commandValues);
            // Same default as the double-tap list, so both start on the menu_no_assign entry.
            lp2.setDefaultValue(String.valueOf(1000)); //default value
            cat1.addPreference(lp2);

        } else if (nScrMode == 9) { //Storage
            root = getPreferenceManager().createPreferenceScreen(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.setTitle(R.string.sa_cat_save);
            root.addPreference(cat1);
            // When the track path lies inside a directory named after the package, cat1 is
            // replaced by a second category titled sa_deletewhen_uninstall; the first category is
            // left as an empty heading and every later row of this mode lands in the new one.
            if (SdCardManageAct.getSdTrackPath(activity).contains(activity.getPackageName())) {
                // the following items go into this category
                cat1 = new PreferenceCategory(activity, null);
                cat1.setTitle(R.string.sa_deletewhen_uninstall);
                root.addPreference(cat1);
            }
            Preference pref0 = null;
            // The boolean "p1" in the private "BkStorage" preferences decides between showing the
            // fixed bookmark folder and offering the PK_BOOKMARK_USE_SD switch.
            if (activity.getSharedPreferences("BkStorage", Context.MODE_PRIVATE).getBoolean("p1", false)) {
                pref0 = new Preference(activity, null);
                pref0.setTitle(R.string.bsa_saving_t);
                // Display-only row: no key and no click handler.
                pref0.setSummary(getString(R.string.gmsa_saving_s, BookmarkStorage.getBookmarkRootDir(activity)));
                cat1.addPreference(pref0);
                String sdPath = SdCardManageAct.getChizroidSdPath(activity);
                // Probes numbered bookmark files 0 to 199 and adds one restore row for the first
                // that exists; break stops the scan, so at most one restore row is ever added. If
                // file 3 exists but 0 to 2 do not, the loop runs four times.
                for (int pnum = 0; pnum < 200; pnum++) {
                    String path0 = BookmarkStorage.getBookmarkFilePath(sdPath, pnum);
                    if (new File(path0).exists()) {
                        pref0 = new Preference(activity, null);
                        pref0.setTitle(R.string.sa_restore_legacybookmark_t);
                        pref0.setSummary(R.string.sa_restore_legacybookmark_s);
                        cat1.addPreference(pref0);
                        pref0.setOnPreferenceClickListener(new SettingClickHandler(this, 18));
                        break;
                    }
                }
            } else {
                SwitchPreferenceCompat pref4 = new SwitchPreferenceCompat(activity, null);
                pref4.setKey("PK_BOOKMARK_USE_SD");
                pref4.setTitle(R.string.bsa_bookmark_sdcard_t);
                String s2;
                // The summary shows the bookmark root directory when bookmarks are on the SD card,
                // otherwise the cmx_gc_1 text; it is fixed at build time.
                if (SettingsStore.isBookmarkOnSd(activity)) {
                    s2 = BookmarkStorage.getBookmarkRootDir(activity);
                } else {
                    s2 = getString(R.string.cmx_gc_1);
                }
                pref4.setSummary(getString(R.string.bsa_bookmark_sdcard_s, s2));
                pref4.setDefaultValue(false); //default value
                // The RouteApi listener receives this switch itself along with code 6.
                pref4.setOnPreferenceChangeListener(new RouteApi(this, pref4, 6, false));
                cat1.addPreference(pref4);
            }
            Preference pref5 = new Preference(activity, null);
            pref5.setTitle(R.string.gmsa_saving_t);
            // Shows the track save path as text only; it has no key or handler.
            pref5.setSummary(getString(R.string.gmsa_saving_s, SdCardManageAct.getSdTrackPath(activity)));
            cat1.addPreference(pref5);
            pref5 = new Preference(activity, null);
            pref5.setTitle(R.string.sa_saving_cache_t);
            pref5.setSummary(R.string.sa_cacheman_s);
            pref5.setOnPreferenceClickListener(new SettingClickHandler(this, 19));
            cat1.addPreference(pref5);
            pref5 = new Preference(activity, null);
            pref5.setTitle(R.string.sa_sdcardman_t);
            pref5.setSummary(R.string.sa_sdcardman_s);
            pref5.setOnPreferenceClickListener(new SettingClickHandler(this, 20));
            cat1.addPreference(pref5);

            // Checks for exactly API level 19, so neither earlier nor later releases show this
            // row.
            if (android.os.Build.VERSION.SDK_INT == 19) {
                pref5 = new Preference(activity, null);
                pref5.setTitle(R.string.scka_appname);
                pref5.setSummary(R.string.sa_sdcopykitkat_s);
                pref5.setOnPreferenceClickListener(new SettingClickHandler(this, 21));
                cat1.addPreference(pref5);
            }

        } else if (nScrMode == 10) { //Detail
            // Mode 10 delegates to buildDisplayScreen, which depends on the command arrays filled
            // above.
            root = buildDisplayScreen();
        } else if (nScrMode == 11) { //Ytfree
            root = getPreferenceManager().createPreferenceScreen(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.setTitle(R.string.sa_cat_ytfree);
            root.addPreference(cat1);
            SwitchPreferenceCompat pref1 = new SwitchPreferenceCompat(activity, null);
            pref1.setKey("PK_YTLOG_GSIALT");
            pref1.setTitle(R.string.sa_ytlog_gsialt_t);
            pref1.setSummary(R.string.sa_ytlog_gsialt_s);
            pref1.setDefaultValue(Boolean.TRUE); //default value
            cat1.addPreference(pref1);

            Preference pref7 = new Preference(activity, null);
            pref7.setTitle(R.string.sa_ytlog_clear_tracksetting);
            pref7.setSummary(R.string.sa_ytlog_clear_tracksetting);
            // A RouteApi with code 7 acts as a click listener here, while code 6 above was a
            // change listener, so the same class serves both roles.
            pref7.setOnPreferenceClickListener(new RouteApi(this, pref7, 7, false));
            // Enabled only when getTrackLineColor returns non-zero for 1001; the state is read
            // once when the screen is built.
            pref7.setEnabled(SettingsStore.getTrackLineColor(activity, 1001) != 0);
            cat1.addPreference(pref7);

            PreferenceCategory cat2 = new PreferenceCategory(activity, null);
            cat2.setTitle(R.string.sa_cat_ytgold);
            root.addPreference(cat2);

            // True when either of two package names is installed; both rows of the second category
            // are enabled only in that case.
            boolean ytgInstalled = (AppUtil.isPackageInstalled(activity, "com.selrovio.ytlog_g")
                        || AppUtil.isPackageInstalled(activity, "com.selrovio.ytlog_gau"));
            Preference pref2 = new Preference(activity, null);
            pref2.setTitle(R.string.sa_skipupdate_set_t);
            pref2.setSummary(R.string.sa_skipupdate_set_s);
            pref2.setOnPreferenceClickListener(new SettingClickHandler(this, 24));
            pref2.setEnabled(ytgInstalled);
            cat2.addPreference(pref2);

            ListPreference lp1 = new ListPreference(activity, null);
            DialogUtil.initPreference(lp1, "PK_YTG_UPDATE", R.string.sa_ytg_uptime_t, R.string.sa_ytg_uptime_s, R.string.sa_ytg_uptime_dt);
            lp1.setEntries(R.array.ytg_uptime_key);
            lp1.setEntryValues(R.array.ytg_uptime_value);
            // The default must equal one of the strings in the ytg_uptime_value array resource for
            // a row to be checked.
            lp1.setDefaultValue("1500"); //String, equals to value
            lp1.setOnPreferenceChangeListener(new SettingApplier(15));
            cat2.addPreference(lp1);
            // Enabling after adding to the category works because enabled state may be changed at
            // any time on an attached preference.
            lp1.setEnabled(ytgInstalled);

        } else if (nScrMode == 12) { //Help
            root = getPreferenceManager().createPreferenceScreen(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.setTitle(R.string.sa_cat_help);
            root.addPreference(cat1);
            Preference pref7 = new Preference(activity, null);
            pref7.setTitle(R.string.sa_help_t);
            pref7.setSummary(R.string.sa_help_s);
            pref7.setOnPreferenceClickListener(new SettingClickHandler(this, 26));
            cat1.addPreference(pref7);

        } else if (nScrMode == 13) { //Bookmark
            // Modes 13, 14 and 16 hand over to a separate activity and finish this one; the return
            // skips setPreferenceScreen, which would otherwise run with a null root.
            Intent intent = new Intent(activity, BookmarkSettingAct.class);
            activity.startActivity(intent);
            activity.finish();
            return;

        } else if (nScrMode == 14) { //GpxManage
            Intent intent = new Intent(activity, GpxManageSettingAct.class);
            activity.startActivity(intent);
            activity.finish();
            return;

        } else if (nScrMode == 16) { //3D
            Intent intent = new Intent(activity, GlesSettingAct.class);
            activity.startActivity(intent);
            activity.finish();
            return;

        } else if (nScrMode == 17) { //GeoJson
            root = getPreferenceManager().createPreferenceScreen(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.setTitle(R.string.gsu_title);
            root.addPreference(cat1);

            SwitchPreferenceCompat pref1 = new SwitchPreferenceCompat(activity, null);
            pref1.setKey("PK_GJ_LSSS");
            pref1.setDefaultValue(true); //Default:true
            pref1.setTitle(R.string.sa_geojson_list_showstyle_t);
            pref1.setSummary(R.string.sa_geojson_list_showstyle_s);
            cat1.addPreference(pref1);
            SwitchPreferenceCompat pref2 = new SwitchPreferenceCompat(activity, null);
            pref2.setKey("PK_GJ_MWMR");
            pref2.setDefaultValue(false); //Default:false
            pref2.setTitle(R.string.sa_geojson_markerrot_t);
            pref2.setSummary(R.string.sa_geojson_markerrot_s);
            pref2.setOnPreferenceChangeListener(new SettingApplier(4));
            cat1.addPreference(pref2);

            EditTextPreference pref3 = new EditTextPreference(activity, null);
            pref3.setOnBindEditTextListener(new AltitudeHelper(14));
            pref3.setKey("PK_GJ_LS");
            pref3.setDefaultValue("2"); //default value(=String)
            pref3.setTitle(R.string.sa_geojson_simplify_t);
            pref3.setSummary(R.string.sa_geojson_simplify_s);
            pref3.setDialogTitle(R.string.sa_geojson_simplify_t);
            pref3.setDialogMessage(R.string.sa_geojson_simplify_s);
            pref3.setOnPreferenceChangeListener(new SettingApplier(5));
            cat1.addPreference(pref3);

            SwitchPreferenceCompat pref4 = new SwitchPreferenceCompat(activity, null);
            pref4.setKey("PK_GJ_EOPL");
            pref4.setDefaultValue(Boolean.FALSE); //Default:false
            pref4.setTitle(R.string.sa_geojson_enable_over_polygon_label_t);
            pref4.setSummary(R.string.sa_geojson_enable_over_polygon_label_t);
            pref4.setOnPreferenceChangeListener(new SettingApplier(6));
            cat1.addPreference(pref4);

            {
                // Labels are sa_gj_proplen_sel formatted with 1, 2 and 3 and values are "1" to
                // "3", so label i always matches value i + 1.
                String[] ary1 = new String[3];
                String[] ary2 = new String[3];
                int i_cnt;
                for (i_cnt = 0; i_cnt < 3; i_cnt++) {
                    ary1[i_cnt] = getString(R.string.sa_gj_proplen_sel, i_cnt + 1);
                    ary2[i_cnt] = String.valueOf(i_cnt + 1);
                }
                ListPreference lst3 = new ListPreference(activity, null);
                lst3.setKey("PK_GJ_PDT");
                lst3.setTitle(R.string.sa_gj_proplen_t);
                // The summary is formatted with the literal text "distText", not with the selected
                // value.
                lst3.setSummary(getString(R.string.sa_gj_proplen_s, "distText"));
                lst3.setDialogTitle(R.string.sa_gj_proplen_t);
                lst3.setEntries(ary1);
                lst3.setEntryValues(ary2);
                // "1" is the first of the three values.
                lst3.setDefaultValue("1");
                cat1.addPreference(lst3);
            }
            {
                // Same pattern with four choices: values "1" to "4", labels sa_gj_proparea_sel
                // formatted with 1 to 4.
                String[] ary1 = new String[4];
                String[] ary2 = new String[4];
                int i_cnt;
                for (i_cnt = 0; i_cnt < 4; i_cnt++) {
                    ary1[i_cnt] = getString(R.string.sa_gj_proparea_sel, i_cnt + 1);
                    ary2[i_cnt] = String.valueOf(i_cnt + 1);
                }
                ListPreference lst3 = new ListPreference(activity, null);
                lst3.setKey("PK_GJ_PAT");
                lst3.setTitle(R.string.sa_gj_proparea_t);
                // Formatted with the literal "areaText", fixed at build time like the list above.
                lst3.setSummary(getString(R.string.sa_gj_proparea_s, "areaText"));
                lst3.setDialogTitle(R.string.sa_gj_proparea_t);
                lst3.setEntries(ary1);
                lst3.setEntryValues(ary2);
                lst3.setDefaultValue("1");
                cat1.addPreference(lst3);
            }

        } else if (nScrMode == 18) { //child screen map
            root = getPreferenceManager().createPreferenceScreen(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.setTitle(R.string.dsa_childmap_t);
            root.addPreference(cat1);

            Preference pressSc = new Preference(activity, null);
            pressSc.setTitle(R.string.sa_childscale_t);
            pressSc.setSummary(R.string.sa_childscale_s);
            pressSc.setOnPreferenceClickListener(new SettingClickHandler(this, 12));
            cat1.addPreference(pressSc);

            SwitchPreferenceCompat pref1 = new SwitchPreferenceCompat(activity, null);
            pref1.setKey("PK_MAPVIEW_USE_CHILDSCROLL");
            pref1.setDefaultValue(Boolean.TRUE); //default value
            pref1.setTitle(R.string.sa_map_childscroll_t);
            pref1.setSummary(R.string.sa_map_childscroll_s);
            pref1.setOnPreferenceChangeListener(new AltitudeHelper(20));
            cat1.addPreference(pref1);

            // Labels show a fraction while the stored values are tenths as whole numbers: picking
            // "0.3" stores "3", and the default "5" displays as "0.5".
            String[] sb1 = {"0.1", "0.2", "0.3", "0.4", "0.5", "0.6",
                    "0.7", "0.8", "0.9", "1.0"};
            String[] sb2 = {"1", "2", "3", "4", "5", "6",
                    "7", "8", "9", "10"};
            ListPreference lst1 = new ListPreference(activity, null);
            DialogUtil.initPreference(lst1, "PK_SMALLMAP_BS"
                    , R.string.sa_smallmap_bkscale_t, R.string.sa_smallmap_bkscale_s
                    , R.string.sa_smallmap_bkscale_t);
            lst1.setEntries(sb1);
            lst1.setEntryValues(sb2);
            lst1.setDefaultValue("5"); //default value
            // A SettingClickHandler is used here as a change listener, so that class serves both
            // click and change roles; code 13 is unique to this row.
            lst1.setOnPreferenceChangeListener(new SettingClickHandler(this, 13));
            cat1.addPreference(lst1);

        } else if (nScrMode == 15) { //wmt
            root = getPreferenceManager().createPreferenceScreen(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.setTitle(R.string.sa_cat_wmt);
            root.addPreference(cat1);

            SwitchPreferenceCompat pref1 = new SwitchPreferenceCompat(activity, null);
            pref1.setKey("PK_WMT_SN");
            pref1.setDefaultValue(Boolean.TRUE); //default value
            pref1.setTitle(R.string.sa_wmt_showname_t);
            pref1.setSummary(R.string.sa_wmt_showname_s);
            cat1.addPreference(pref1);

            ListPreference lst3 = new ListPreference(activity, null);
            DialogUtil.initPreference(lst3, "PK_WMT_LAYB", R.string.sa_layerbutton_t, R.string.sa_layerbutton_s, R.string.sa_layerbutton_t);
            lst3.setEntries(R.array.sa_layerbutton);
            // Three stored values "0" to "2", so the sa_layerbutton array resource must hold three
            // labels; the default "0" is its first.
            lst3.setEntryValues(new String[]{"0", "1", "2"});
            lst3.setDefaultValue(String.valueOf(0)); //default value
            cat1.addPreference(lst3);

        } else {
            root = buildMainScreen();
        }

        // Installs the built tree; it is reached on every path except the three that finish the
        // activity.
        setPreferenceScreen(root);
    }

    /**
     * Adds a childless category used as a header line. Its title joins the sa_cat_version text,
     * AppUtil's version name and, when the app is debuggable, " (DEBUG BUILD)", so a debuggable
     * build reads like the normal title followed by that marker.
     */
    public final void addVersionInfo(PreferenceScreen root) {
        PreferenceCategory cat = new PreferenceCategory(activity, null);
        cat.setTitle(getString(R.string.sa_cat_version) + AppUtil.getVersionName(activity) + (AppUtil.isDebuggable(activity) ? " (DEBUG BUILD)" : ""));
        root.addPreference(cat);
    }

    /**
     * Builds the detail screen for mode 10. The hardware-key and trackball lists reuse
     * commandLabels and commandValues, so onCreatePreferences must fill them before this runs.
     */
    public final PreferenceScreen buildDisplayScreen() {
        // Same opening as the inline modes: empty screen, then the version header as the first
        // child.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);
        addVersionInfo(root);

        // Detail section
        PreferenceCategory cat0 = new PreferenceCategory(activity, null);
        // cat0 receives no rows and serves only as a section heading above the categories that
        // follow.
        cat0.setTitle(R.string.sa_cat_detail);
        root.addPreference(cat0);

        PreferenceCategory cat1 = new PreferenceCategory(activity, null);
        cat1.setTitle(R.string.sa_cat_scroll);
        root.addPreference(cat1);
        ListPreference lPref2 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref2, "PK_KANSEI_F"
                , R.string.sa_kansei_step_t, R.string.sa_kansei_step_s
                , R.string.sa_kansei_step_t);
        lPref2.setEntries(R.array.kansei_step_key);
        lPref2.setEntryValues(R.array.kansei_step_value);
        // The default must match a string in kansei_step_value, the array resource holding the
        // stored values for this list.
        lPref2.setDefaultValue("22"); //String, equals to value
        lPref2.setOnPreferenceChangeListener(new SettingApplier(8));
        cat1.addPreference(lPref2);
        EditTextPreference pref2 = new EditTextPreference(activity, null);
        pref2.setOnBindEditTextListener(new AltitudeHelper(14));
        pref2.setKey("PK_DTLAS");
        pref2.setDefaultValue("150"); //String
        pref2.setTitle(R.string.sa_drawtimelimit_t);
        pref2.setSummary(R.string.sa_drawtimelimit_s);
        pref2.setDialogTitle(R.string.sa_drawtimelimit_t);
        // The "150" formatted into the dialog message duplicates the default above, so both must
        // change together.
        pref2.setDialogMessage(getString(R.string.sa_drawtimelimit_dm, "150"));
        pref2.setOnPreferenceChangeListener(new SettingApplier(9));
        cat1.addPreference(pref2);

        PreferenceCategory cat2 = new PreferenceCategory(activity, null);
        cat2.setTitle(R.string.sa_cat_pinch);
        root.addPreference(cat2);
        ListPreference lPref3 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref3, "PK_PIN_SEN"
                , R.string.sa_pinchsence_t, R.string.sa_pinchsence_s
                , R.string.sa_pinchsence_t);
        lPref3.setEntries(R.array.pinch_sense_key);
        lPref3.setEntryValues(R.array.pinch_sense_value);
        // "1.5" must appear in pinch_sense_value; values are stored as text, so readers parse the
        // decimal themselves.
        lPref3.setDefaultValue("1.5"); //String, equals to value
        lPref3.setOnPreferenceChangeListener(new SettingApplier(10));
        // Enabled explicitly, though a new preference is already enabled by default.
        lPref3.setEnabled(true);
        cat2.addPreference(lPref3);
        SwitchPreferenceCompat pref3 = new SwitchPreferenceCompat(activity, null);
        pref3.setKey("PK_PIN_ROT");
        pref3.setDefaultValue(Boolean.TRUE); //default value
        pref3.setTitle(R.string.sa_pinchrotate_t);
        pref3.setSummary(R.string.sa_pinchrotate_s);
        pref3.setOnPreferenceChangeListener(new SettingApplier(11));
        cat2.addPreference(pref3);

        PreferenceCategory cat3 = new PreferenceCategory(activity, null);
        cat3.setTitle(R.string.sa_cat_hardkey);
        root.addPreference(cat3);
        ListPreference lPref4 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref4, "PK_VOL_UP_COMMAND", R.string.sa_vol_up_cmd_t, R.string.sa_vol_up_cmd_s, R.string.sa_vol_up_cmd_t);
        lPref4.setEntries(commandLabels);
        lPref4.setEntryValues(commandValues);
        // Default "10" is index 1 of commandValues, the menu_zoom_in entry; the volume-down
        // default "11" below is menu_zoom_out.
        lPref4.setDefaultValue(String.valueOf(10)); //default value
        cat3.addPreference(lPref4);
        ListPreference lPref5 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref5, "PK_VOL_DOWN_COMMAND", R.string.sa_vol_down_cmd_t, R.string.sa_vol_down_cmd_s, R.string.sa_vol_down_cmd_t);
        lPref5.setEntries(commandLabels);
        lPref5.setEntryValues(commandValues);
        lPref5.setDefaultValue(String.valueOf(11)); //default value
        cat3.addPreference(lPref5);
        ListPreference lPref6 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref6, "PK_SEARCH_BTN_COMMAND", R.string.sa_search_btn_cmd_t, R.string.sa_search_btn_cmd_s, R.string.sa_search_btn_cmd_t);
        lPref6.setEntries(commandLabels);
        lPref6.setEntryValues(commandValues);
        // "0" pairs with index 4 of commandLabels, menu_moveto_chimei.
        lPref6.setDefaultValue(String.valueOf(0)); //default value
        cat3.addPreference(lPref6);
        ListPreference lPref7 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref7, "PK_CAMERA_BTN_COMMAND", R.string.sa_camera_btn_cmd_t, R.string.sa_camera_btn_cmd_s, R.string.sa_camera_btn_cmd_t);
        lPref7.setEntries(commandLabels);
        lPref7.setEntryValues(commandValues);
        // "1" pairs with index 6, bmdx_bookmark, not with the second label.
        lPref7.setDefaultValue(String.valueOf(1)); //default value
        cat3.addPreference(lPref7);
        Preference psscc = new Preference(activity, null);
        psscc.setTitle(R.string.sa_keyshortcut_t);
        psscc.setSummary(R.string.sa_keyshortcut_s);
        // Keyless row; click handler code 23 is used only here.
        psscc.setOnPreferenceClickListener(new SettingClickHandler(this, 23));
        cat3.addPreference(psscc);

        // Other section
        PreferenceCategory cat7 = new PreferenceCategory(activity, null);
        cat7.setTitle(R.string.sa_cat_etc);
        root.addPreference(cat7);
        // Stored values for PK_SRFA; the cal_flicksense_key resource must supply four labels in
        // the same order.
        String[] keys = new String[]{"0.04", "0.03", "0.02", "0"};
        ListPreference lPref5d1 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref5d1, "PK_SRFA"
                , R.string.sa_sliderotatefactor_t, R.string.sa_sliderotatefactor_s
                , R.string.sa_sliderotatefactor_t);
        lPref5d1.setEntries(R.array.cal_flicksense_key);
        lPref5d1.setEntryValues(keys);
        // keys[1] is "0.03", the second entry.
        lPref5d1.setDefaultValue(keys[1]); //default value
        lPref5d1.setOnPreferenceChangeListener(new SettingApplier(12));
        cat7.addPreference(lPref5d1);
        // Added only when both ViewUtil flags are false; on other devices the row is absent but
        // any value already saved under PK_FULSCR stays in storage.
        if (!ViewUtil.hasNoNavBar && !ViewUtil.isLegacyDevice) {
            SwitchPreferenceCompat pref5f = new SwitchPreferenceCompat(activity, null);
            pref5f.setKey("PK_FULSCR");
            pref5f.setDefaultValue(Boolean.FALSE); //default value
            pref5f.setTitle(R.string.sa_fullscreen_t);
            pref5f.setSummary(R.string.sa_fullscreen_s);
            cat7.addPreference(pref5f);
        }
        // The row appears only when DeviceCompat.is01Detector is non-null.
        if (DeviceCompat.is01Detector != null) {
            SwitchPreferenceCompat pref5s = new SwitchPreferenceCompat(activity, null);
            pref5s.setKey("PK_IS01FUL");
            pref5s.setDefaultValue(Boolean.FALSE); //default value
            pref5s.setTitle(R.string.sa_is01full_t);
            pref5s.setSummary(R.string.sa_is01full_s);
            cat7.addPreference(pref5s);
        }
        SwitchPreferenceCompat pref5i = new SwitchPreferenceCompat(activity, null);
        pref5i.setKey("PK_UHWC2");
        // Defaults on for Android N (API 24) and later, off before.
        pref5i.setDefaultValue(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N); //default value
        pref5i.setTitle(R.string.sa_hardcanvas_t);
        // Only the summary text depends on MapOverlay.isAndroid28Plus; the key and default do not.
        pref5i.setSummary(MapOverlay.isAndroid28Plus ? R.string.sa_hardcanvas_s2 : R.string.sa_hardcanvas_s);
        cat7.addPreference(pref5i);
        SwitchPreferenceCompat pref5g = new SwitchPreferenceCompat(activity, null);
        pref5g.setKey("PRTILC");
        pref5g.setDefaultValue(Boolean.TRUE);
        pref5g.setTitle(R.string.sa_reducetilecolor_t);
        pref5g.setSummary(R.string.sa_reducetilecolor_s);
        cat7.addPreference(pref5g);
        SwitchPreferenceCompat pref6 = new SwitchPreferenceCompat(activity, null);
        pref6.setKey("SKIP_TRACKPOINT");
        pref6.setTitle(R.string.gmsa_skiptrackpoint_t);
        pref6.setSummary(R.string.gmsa_skiptrackpoint_s);
        pref6.setDefaultValue(Boolean.TRUE); //Default: true
        cat7.addPreference(pref6);
        ListPreference lPrefMem = new ListPreference(activity, null);
        // These strings serve as both labels and stored values; the default "1.0" is the fourth.
        String[] sbmc = {"0.4", "0.6", "0.8", "1.0", "1.2", "1.4", "1.6", "1.8", "2.0"};
        DialogUtil.initPreference(lPrefMem, "PK_MEMCACHE_SIZER"
                , R.string.sa_memcache_limit_t, R.string.sa_memcache_limit_s
                , R.string.sa_memcache_limit_t);
        lPrefMem.setEntries(sbmc);
        lPrefMem.setEntryValues(sbmc);
        lPrefMem.setDefaultValue("1.0"); //default value
        cat7.addPreference(lPrefMem);
        SwitchPreferenceCompat pref7 = new SwitchPreferenceCompat(activity, null);
        pref7.setKey("PKAGH");
        pref7.setDefaultValue(Boolean.TRUE);
        pref7.setTitle(R.string.sa_keywordgeohash_t);
        pref7.setSummary(R.string.sa_keywordgeohash_s);
        cat7.addPreference(pref7);
        SwitchPreferenceCompat pref = new SwitchPreferenceCompat(activity, null);
        pref.setKey("PK_VBDI");
        pref.setDefaultValue(Boolean.FALSE);
        pref.setTitle(R.string.sa_vibdisable_t);
        pref.setSummary(R.string.sa_vibdisable_s);
        // The only switch in this category with a change listener, SettingApplier code 13.
        pref.setOnPreferenceChangeListener(new SettingApplier(13));
        cat7.addPreference(pref);
        ListPreference lPref8 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref8, "PK_EXITDM2"
                , R.string.sa_exitdialog_mode_t, R.string.sa_exitdialog_mode_s
                , R.string.sa_exitdialog_mode_dt);
        lPref8.setEntries(R.array.exitdlg_mode_key);
        lPref8.setEntryValues(R.array.exitdlg_mode_value);
        // The default must be one of the strings in the exitdlg_mode_value array resource.
        lPref8.setDefaultValue("2"); //default value
        cat7.addPreference(lPref8);

        PreferenceCategory cat8 = new PreferenceCategory(activity, null);
        cat8.setTitle(R.string.sa_cat_trackball);
        root.addPreference(cat8);
        ListPreference lPref9 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref9, "PK_TRACKBALL_SENSE", R.string.sa_trackball_sense_t, R.string.sa_trackball_sense_s, R.string.sa_trackball_sense_dt);
        lPref9.setEntries(R.array.trackball_sense_key);
        lPref9.setEntryValues(R.array.trackball_sense_value);
        // The default must match a string in trackball_sense_value.
        lPref9.setDefaultValue("60"); //default value
        lPref9.setOnPreferenceChangeListener(new SettingApplier(14));
        cat8.addPreference(lPref9);
        ListPreference lPref10 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref10, "PK_TRACKBALL_COMMAND", R.string.sa_trackball_command_t, R.string.sa_trackball_command_s, R.string.sa_trackball_command_dt);
        lPref10.setEntries(commandLabels);
        lPref10.setEntryValues(commandValues);
        // "-1" is index 3 of commandValues, the menu_hidden_open_menu entry.
        lPref10.setDefaultValue(String.valueOf(-1)); //default value
        cat8.addPreference(lPref10);

        return root;
    }

    /**
     * Builds mode 0 as one category of keyless navigation rows; each stores nothing and acts only
     * through its listener, so the row order here is exactly the order shown.
     */
    public final PreferenceScreen buildMainScreen() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);
        addVersionInfo(root);

        PreferenceCategory cat = new PreferenceCategory(activity, null); //main screen
        cat.setTitle(R.string.menu_etc);
        root.addPreference(cat);

        Preference pref2a2 = new Preference(activity, null);
        pref2a2.setTitle(R.string.sa_cat_mapview);
        // The main screen uses SettingClickHandler codes 0 to 10, 15, 17, 22, 25, 27 and 28; each
        // code in this class is bound to a single row.
        pref2a2.setOnPreferenceClickListener(new SettingClickHandler(this, 10));
        cat.addPreference(pref2a2);
        Preference pref2a1 = new Preference(activity, null);
        pref2a1.setTitle(R.string.dsa_childmap_t);
        pref2a1.setOnPreferenceClickListener(new SettingClickHandler(this, 15));
        cat.addPreference(pref2a1);

        Preference pref2f = new Preference(activity, null);
        pref2f.setTitle(R.string.sa_cat_location);
        pref2f.setOnPreferenceClickListener(new SettingClickHandler(this, 17));
        cat.addPreference(pref2f);
        Preference pref2 = new Preference(activity, null);
        pref2.setTitle(R.string.sa_cat_compass);
        pref2.setOnPreferenceClickListener(new SettingClickHandler(this, 22));
        cat.addPreference(pref2);
        Preference pref2b = new Preference(activity, null);
        pref2b.setTitle(R.string.sa_cat_measure);
        pref2b.setOnPreferenceClickListener(new SettingClickHandler(this, 25));
        cat.addPreference(pref2b);
        Preference pref2d = new Preference(activity, null);
        pref2d.setTitle(R.string.sa_cat_topograph);
        pref2d.setOnPreferenceClickListener(new SettingClickHandler(this, 27));
        cat.addPreference(pref2d);
        Preference pref2c = new Preference(activity, null);
        pref2c.setTitle(R.string.sa_cat_extmap);
        pref2c.setOnPreferenceClickListener(new SettingClickHandler(this, 28));
        cat.addPreference(pref2c);
        Preference pref2e = new Preference(activity, null);
        pref2e.setTitle(R.string.sa_cat_wmt);
        // The WMT and GeoJSON rows use PreferenceClickListener codes 1 and 0 instead of
        // SettingClickHandler codes.
        pref2e.setOnPreferenceClickListener(new PreferenceClickListener(this, 1));
        cat.addPreference(pref2e);
        Preference prff = new Preference(activity, null);
        prff.setTitle(R.string.gsu_title);
        prff.setOnPreferenceClickListener(new PreferenceClickListener(this, 0));
        cat.addPreference(prff);
        Preference pref3d = new Preference(activity, null);
        pref3d.setTitle(R.string.mnx_3dmap);
        pref3d.setOnPreferenceClickListener(new SettingClickHandler(this, 0));
        cat.addPreference(pref3d);
        Preference pref2g = new Preference(activity, null);
        pref2g.setTitle(R.string.sa_bookmark_t);
        pref2g.setOnPreferenceClickListener(new SettingClickHandler(this, 1));
        cat.addPreference(pref2g);
        Preference pref3b = new Preference(activity, null);
        pref3b.setTitle(R.string.sa_trackplay);
        pref3b.setOnPreferenceClickListener(new SettingClickHandler(this, 2));
        cat.addPreference(pref3b);
        Preference pref3c = new Preference(activity, null);
        pref3c.setTitle(R.string.sa_doubletap_t);
        pref3c.setOnPreferenceClickListener(new SettingClickHandler(this, 3));
        cat.addPreference(pref3c);
        Preference pref4 = new Preference(activity, null);
        pref4.setTitle(R.string.sa_cat_save);
        pref4.setOnPreferenceClickListener(new SettingClickHandler(this, 4));
        cat.addPreference(pref4);
        Preference pref5 = new Preference(activity, null);
        pref5.setTitle(R.string.sa_cat_detail);
        pref5.setOnPreferenceClickListener(new SettingClickHandler(this, 5));
        cat.addPreference(pref5);
        Preference pref7a = new Preference(activity, null);
        pref7a.setTitle(R.string.sa_cat_ytfree);
        pref7a.setOnPreferenceClickListener(new SettingClickHandler(this, 6));
        cat.addPreference(pref7a);
        Preference pref7 = new Preference(activity, null);
        pref7.setTitle(R.string.sa_cat_help);
        pref7.setOnPreferenceClickListener(new SettingClickHandler(this, 7));
        cat.addPreference(pref7);
        // The BBS row is added only when the lang_id string resource equals "1", so it can differ
        // between localized resource sets.
        if ("1".equals(activity.getString(R.string.lang_id))) {
            Preference pref8 = new Preference(activity, null);
            pref8.setTitle(R.string.sa_openbbs_t);
            pref8.setSummary(R.string.sa_openbbs_s);
            pref8.setOnPreferenceClickListener(new SettingClickHandler(this, 8));
            cat.addPreference(pref8);
        }
        // The credits row is always added last, after the optional BBS row.
        Preference pref9 = new Preference(activity, null);
        pref9.setTitle(R.string.sa_credit_t);
        pref9.setOnPreferenceClickListener(new SettingClickHandler(this, 9));
        cat.addPreference(pref9);
        return root;
    }
}
