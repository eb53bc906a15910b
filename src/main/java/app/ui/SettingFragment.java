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
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.util.DialogUtil;

import com.selrovio.chizroid.BookmarkSettingAct;
import com.selrovio.chizroid.GpxManageSettingAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.SettingAct;
import com.selrovio.chizroid.gles20.GlesSettingAct;

import java.io.File;

/**
 * Settings fragment that builds one of several preference screens, picked by the int "p0" in its
 * argument bundle; the screen is rebuilt from code each time and no layout resource is used.
 */
public class SettingFragment extends androidx.preference.p_2 {
    public String[] commandLabels;
    public String[] commandValues;
    public SettingAct activity;

    /**
     * Builds the screen for the requested mode. Modes 13, 14 and 16 open a separate settings
     * activity instead and finish this one.
     */
    @Override
    public final void K() {
        // The cast throws ClassCastException unless the object is a SettingAct; every later step
        // uses it as the Context.
        activity = (SettingAct) T.a;

        // Parallel to commandValues: label i is shown for value i, so both arrays must keep the
        // same length (32 each) and the same order. They are shared by the double-tap, center-tap,
        // hardware-key and trackball lists.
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

        // Stored command codes, not list positions. A pair can move to another slot as long as its
        // label moves with it, but changing a number changes what saved settings mean. For
        // example, 10 sits beside menu_zoom_in and 1000 beside menu_no_assign. Every value used as
        // a default below (1000, 10, 11, 0, 1, -1) must stay in this array.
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

        // A missing bundle and a bundle without "p0" both give mode 0, the main screen.
        int nScrMode = 0;
        Bundle arg = this.f_2;
        if (arg != null) nScrMode = arg.getInt("p0", 0);

        // Every branch that reaches the end assigns root; the three activity-launch branches
        // return before it is used.
        PreferenceScreen root = null;
        if (nScrMode == 0) {
            root = buildMainScreen();
        } else if (nScrMode == 1) { //Map view
            root = T.a(activity);
            addVersionInfo(root);
            androidx.preference.PreferenceCategory cat1 = new androidx.preference.PreferenceCategory(activity, null);
            cat1.z(R.string.sa_cat_mapview);
            root.D(cat1);
            Preference prf = new Preference(activity, null);
            prf.z(R.string.sa_mapzoomlevel_t);
            prf.x(R.string.sa_mapzoomlevel_s);
            prf.y0 = new SettingClickHandler(this, 11);
            cat1.D(prf);
            SwitchPreferenceCompat pfChk = new SwitchPreferenceCompat(activity, null);
            pfChk.w("PK_MAPVIEW_FIX_ORIENT");
            pfChk.M0 = Boolean.FALSE; // default: false
            pfChk.z(R.string.sa_mapview_fix_orient_t);
            pfChk.x(R.string.sa_mapview_fix_orient_s);
            pfChk.x0 = new AltitudeHelper(19);
            cat1.D(pfChk);

        } else if (nScrMode == 2) { //Gps
            root = T.a(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.z(R.string.sa_cat_location);
            root.D(cat1);
            SwitchPreferenceCompat pref = new SwitchPreferenceCompat(activity, null);
            pref.w("PK_LOCATION_USE_FUSED");
            pref.z(R.string.sa_fusedlocation_t);
            pref.x(R.string.sa_fusedlocation_s);
            // The default is computed from the running OS: true on API 28 and up, false below. It
            // only applies while the key has never been saved.
            pref.M0 = (Integer.valueOf(Build.VERSION.SDK_INT) >= 28);
            cat1.D(pref);
            SwitchPreferenceCompat prfCheck1 = new SwitchPreferenceCompat(activity, null);
            prfCheck1.w("PK_GPS_SCIRCLE");
            prfCheck1.M0 = Boolean.TRUE;
            prfCheck1.z(R.string.sa_gps_showcircle_t);
            prfCheck1.x(R.string.sa_gps_showcircle_s);
            prfCheck1.x0 = new AltitudeHelper(21);
            cat1.D(prfCheck1);
            SwitchPreferenceCompat prfCheck2 = new SwitchPreferenceCompat(activity, null);
            prfCheck2.w("PK_GPS_SETTING_CONFIRM");
            prfCheck2.z(R.string.sa_gps_setting_confirm_t);
            prfCheck2.x(R.string.sa_gps_setting_confirm_s);
            prfCheck2.M0 = true;
            cat1.D(prfCheck2);
            Preference prf = new Preference(activity, null);
            prf.z(R.string.sa_open_gps_pref_t);
            prf.x(R.string.sa_open_gps_pref_s);
            prf.y0 = new SettingClickHandler(this, 14);
            cat1.D(prf);
            EditTextPreference etp1 = new EditTextPreference(activity, null);
            etp1.n1 = new AltitudeHelper(14);
            etp1.w("PK_LOCATION_ENABLE_MOVECENTER_TIMEOUTSEC");
            etp1.M0 = "3"; //default value
            etp1.z(R.string.sa_location_enablemovecenterto_t);
            etp1.x(R.string.sa_location_enablemovecenterto_s);
            etp1.E(R.string.sa_location_enablemovecenterto_t);
            etp1.D(R.string.sa_location_enablemovecenterto_s);
            etp1.x0 = new AltitudeHelper(22);
            cat1.D(etp1);


        } else if (nScrMode == 3) { //Compass
            root = T.a(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.z(R.string.sa_cat_compass);
            root.D(cat1);
            SwitchPreferenceCompat pref1 = new SwitchPreferenceCompat(activity, null);
            pref1.w("PK_COMPASS_GARROW");
            pref1.z(R.string.sa_compass_garrow_t);
            pref1.x(R.string.sa_compass_garrow_s);
            pref1.M0 = Boolean.TRUE; //default value
            cat1.D(pref1);
            // Labels and stored values are the same strings, so the saved value is the size number
            // itself. The list runs from 10 down to 1.
            String[] sizeLevel = new String[]{"10", "9", "8", "7", "6", "5", "4", "3", "2", "1"};
            ListPreference lp_sz = new ListPreference(activity, null);
            lp_sz.w("PK_COMPASS_GARROW_SIZ");
            lp_sz.z(R.string.sa_garrow_size_t);
            // The 5 passed into the summary matches the default on the line with
            // String.valueOf(5); change both together.
            lp_sz.y(m(R.string.sa_garrow_size_s, 5));
            lp_sz.E(R.string.sa_garrow_size_t);
            lp_sz.m1 = sizeLevel;
            lp_sz.n1 = sizeLevel;
            lp_sz.M0 = String.valueOf(5); //default value
            lp_sz.x0 = new AltitudeHelper(23);
            cat1.D(lp_sz);
            SwitchPreferenceCompat pref3 = new SwitchPreferenceCompat(activity, null);
            pref3.w("PK_COMPASS_GARROW_EL");
            pref3.z(R.string.sa_compass_garrow_extline_t);
            pref3.x(R.string.sa_compass_garrow_extline_s);
            pref3.M0 = Boolean.FALSE; //default value
            pref3.x0 = new AltitudeHelper(24);
            cat1.D(pref3);
            // Ascending 1 to 10, unlike sizeLevel above; the saved text is again the number shown.
            String[] sizeLevel9 = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10",};
            ListPreference lp_sz9 = new ListPreference(activity, null);
            lp_sz9.w("PK_COMPASS_GARROW_EL_W");
            lp_sz9.z(R.string.sa_compass_garrow_extline_width_t);
            lp_sz9.E(R.string.sa_compass_garrow_extline_width_t);
            lp_sz9.m1 = sizeLevel9;
            lp_sz9.n1 = sizeLevel9;
            lp_sz9.M0 = String.valueOf(6); //default value
            lp_sz9.x0 = new AltitudeHelper(25);
            cat1.D(lp_sz9);

            ListPreference pref2 = new ListPreference(activity, null);
            DialogUtil.initPreference(pref2, "PK_COMPASS_STYLE", R.string.sa_compass_style, R.string.sa_compass_style, R.string.sa_compass_style);
            pref2.G(R.array.compass_style_key);
            // The default "2" below must stay one of these two values.
            pref2.n1 = new String[]{"1", "2"}; //key (=saved=list order)
            pref2.M0 = "2"; //default value
            pref2.x0 = new AltitudeHelper(26);
            cat1.D(pref2);

            Preference pref4 = new SwitchPreferenceCompat(activity, null);
            pref4.w("PK_COMPASS_SHOWWHENROTATION2");
            pref4.z(R.string.sa_compass_showrotate_t);
            pref4.x(R.string.sa_compass_showrotate_s);
            pref4.M0 = false; //default value
            pref4.x0 = new AltitudeHelper(27);
            cat1.D(pref4);

            EditTextPreference pref5 = new EditTextPreference(activity, null);
            pref5.w("PK_COMPASS_ADJUST_DEGREE");
            pref5.M0 = "0"; //default value(=String)
            pref5.z(R.string.sa_compass_adjustdegree_t);
            pref5.x(R.string.sa_compass_adjustdegree_s);
            pref5.E(R.string.sa_compass_adjustdegree_t);
            pref5.D(R.string.sa_compass_adjustdegree_s);
            pref5.x0 = new AltitudeHelper(28);
            cat1.D(pref5);

            Preference pref6 = new Preference(activity, null);
            pref6.z(R.string.sa_compass_magnetic_t);
            int[] ads = SettingsStore.atIntervals;
            // The declination is only read here for display. A missing key gives "", which is not
            // a number.
            String s1 = PreferenceManager.getDefaultSharedPreferences(activity).getString("PK_COMPASS_MAGNETIC_DEC", "");
            Float ad = null;
            try {
                // Float.valueOf("") and any non-numeric text throw NumberFormatException, so both
                // show the "unknown" text instead of a number.
                ad = Float.valueOf(s1);
            } catch (NumberFormatException e) {
                ad = null;
            }
            String adText = (ad == null) ?
                    l(R.string.mld_unknown) : m(R.string.sa_compass_magnetic_s1, ad);
            StringBuilder sb1 = DialogUtil.joinWith(adText, " ");
            sb1.append(l(R.string.sa_compass_magnetic_s2));
            pref6.y(sb1.toString());
            pref6.u(false);
            cat1.D(pref6);

        } else if (nScrMode == 4) { //Measure
            root = T.a(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.z(R.string.sa_cat_measure);
            root.D(cat1);
            SwitchPreferenceCompat pref4 = new SwitchPreferenceCompat(activity, null);
            pref4.w("PK_MEASURE_USE_SRTM2");
            pref4.M0 = Boolean.TRUE; //default value
            pref4.z(R.string.sa_measure_use_srtm_t);
            pref4.x(R.string.sa_measure_use_srtm_s);
            cat1.D(pref4);
            // One variable feeds both the default and the summary text, so they cannot drift
            // apart.
            int dem5lim = 50;
            String dem5lims = String.valueOf(dem5lim);
            EditTextPreference pref5 = new EditTextPreference(activity, null);
            pref5.n1 = new AltitudeHelper(14);
            pref5.w("PK_MEASURE_UDLK");
            pref5.M0 = dem5lims; //default value(=String)
            pref5.z(R.string.sa_measure_dem5limitkm_t);
            pref5.y(m(R.string.sa_measure_dem5limitkm_s, dem5lims));
            pref5.E(R.string.sa_measure_dem5limitkm_t);
            pref5.h1 = m(R.string.sa_measure_dem5limitkm_s, dem5lims);
            cat1.D(pref5);

            SwitchPreferenceCompat pref1 = new SwitchPreferenceCompat(activity, null);
            pref1.w("PK_MEASURE_USE_VIB");
            pref1.M0 = Boolean.TRUE; //default value
            pref1.z(R.string.sa_measure_use_vib_t);
            pref1.x(R.string.sa_measure_use_vib_s);
            cat1.D(pref1);
            EditTextPreference pref2 = new EditTextPreference(activity, null);
            pref2.n1 = new AltitudeHelper(14);
            pref2.w("PK_MEASURE_WALK_METER_PER_HOUR");
            // The key name marks the unit as meters per hour; "4800" is 4.8 km per hour. It stays
            // a String because the field stores text.
            pref2.M0 = "4800"; //default value(=String)
            pref2.z(R.string.sa_measure_walk_speed_t);
            pref2.x(R.string.sa_measure_walk_speed_s);
            pref2.E(R.string.sa_measure_walk_speed_dt);
            pref2.D(R.string.sa_measure_walk_speed_dm);
            cat1.D(pref2);

            SwitchPreferenceCompat pref3 = new SwitchPreferenceCompat(activity, null);
            pref3.w("PK_MEASURE_USE_YARD");
            pref3.M0 = Boolean.FALSE; //default value
            pref3.z(R.string.sa_measure_use_yard_t);
            pref3.x(R.string.sa_measure_use_yard_s);
            cat1.D(pref3);

            SwitchPreferenceCompat prefAutoload = new SwitchPreferenceCompat(activity, null);
            prefAutoload.w("PK_MEASURE_AUTOLOAD");
            prefAutoload.M0 = Boolean.TRUE;
            prefAutoload.z(R.string.sa_measure_autoloadsaved_t);
            prefAutoload.x(R.string.sa_measure_autoloadsaved_s);
            cat1.D(prefAutoload);

            ListPreference lp = new ListPreference(activity, null);
            DialogUtil.initPreference(lp, "PK_MEASURE_CONFTIME", R.string.sa_measureconfirm_t, R.string.sa_measureconfirm_s, R.string.sa_measureconfirm_t);
            lp.G(R.array.measure_confirmtime);
            // Each value equals its position (0, 1, 2), which is why the default "2" is also
            // described as an index; it picks the third entry.
            lp.n1 = new String[]{"0", "1", "2"};
            lp.M0 = String.valueOf(2); //index of default value
            cat1.D(lp);

            // As with dem5lim, one value feeds both the default and the dialog message.
            int dv = 20;
            String dvs = String.valueOf(dv);
            EditTextPreference pref6 = new EditTextPreference(activity, null);
            pref6.n1 = new AltitudeHelper(14);
            pref6.w("PK_MEASURE_DIVIDESPAN_PIXELLEN");
            pref6.M0 = dvs; //default value(=String)
            pref6.z(R.string.sa_measure_divide_t);
            pref6.x(R.string.sa_measure_divide_s);
            pref6.E(R.string.sa_measure_divide_dt);
            pref6.h1 = m(R.string.sa_measure_divide_dm, dvs);
            cat1.D(pref6);

        } else if (nScrMode == 5) { //Topograph
            root = T.a(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.z(R.string.sa_cat_topograph);
            root.D(cat1);
            SwitchPreferenceCompat pref4 = new SwitchPreferenceCompat(activity, null);
            pref4.w("PK_NU4500");
            pref4.M0 = Boolean.TRUE; //default value
            pref4.z(R.string.sa_notuse4500_t);
            pref4.x(R.string.sa_notuse4500_s);
            pref4.x0 = new AltitudeHelper(29);
            cat1.D(pref4);
            SwitchPreferenceCompat pref5 = new SwitchPreferenceCompat(activity, null);
            pref5.w("PK_CJCDR");
            pref5.M0 = Boolean.TRUE; //default value
            pref5.z(R.string.sa_topo_childdisablerelief_t);
            pref5.x(R.string.sa_topo_childdisablerelief_s);
            pref5.x0 = new SettingApplier(0);
            cat1.D(pref5);
            SwitchPreferenceCompat pref6 = new SwitchPreferenceCompat(activity, null);
            pref6.w("PK_CUHS");
            pref6.M0 = Boolean.FALSE; //default value
            pref6.z(R.string.sa_usehillshade_t);
            pref6.x(R.string.sa_usehillshade_s);
            pref6.x0 = new SettingApplier(1);
            cat1.D(pref6);
            Preference pref7 = new Preference(activity, null);
            pref7.z(R.string.sa_topo_kiyaku_t);
            pref7.x(R.string.sa_topo_kiyaku_s);
            pref7.y0 = new SettingClickHandler(this, 16);
            cat1.D(pref7);

        } else if (nScrMode == 6) { //ExtMap
            root = T.a(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.z(R.string.sa_cat_extmap);
            root.D(cat1);
            SwitchPreferenceCompat pref1 = new SwitchPreferenceCompat(activity, null);
            pref1.w("PK_EXMAP_AS");
            pref1.M0 = Boolean.TRUE; //default value
            pref1.z(R.string.sa_extmap_auto_t);
            pref1.x(R.string.sa_extmap_auto_s);
            cat1.D(pref1);
            SwitchPreferenceCompat pref2 = new SwitchPreferenceCompat(activity, null);
            pref2.w("PK_EXMAP_SN");
            pref2.M0 = Boolean.TRUE; //default value
            pref2.z(R.string.sa_extmap_showname_t);
            pref2.x(R.string.sa_extmap_showname_s);
            pref2.x0 = new SettingApplier(2);
            cat1.D(pref2);
            EditTextPreference pref3 = new EditTextPreference(activity, null);
            pref3.n1 = new AltitudeHelper(16);
            pref3.w("PK_EXMAP_ND");
            pref3.M0 = "."; //default value(=String)
            pref3.z(R.string.sa_extmap_namedelim_t);
            pref3.x(R.string.sa_extmap_namedelim_s);
            pref3.E(R.string.sa_extmap_namedelim_t);
            pref3.x0 = new SettingApplier(3);
            cat1.D(pref3);
            SwitchPreferenceCompat pref4 = new SwitchPreferenceCompat(activity, null);
            pref4.w("PK_EXMAP_IB");
            pref4.M0 = Boolean.TRUE; //default value
            pref4.z(R.string.sa_extmap_importbulk_t);
            pref4.x(R.string.sa_extmap_importbulk_s);
            cat1.D(pref4);

        } else if (nScrMode == 8) { //Operation
            root = T.a(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.z(R.string.sa_doubletap_t);
            root.D(cat1);
            ListPreference lp1 = new ListPreference(activity, null);
            DialogUtil.initPreference(lp1, "PK_DOUBLETAP_COMMAND", R.string.sa_doubletap_t, R.string.sa_doubletap_s, R.string.sa_doubletap_dt);
            lp1.m1 = commandLabels;
            lp1.n1 = commandValues;
            lp1.M0 = String.valueOf(1000); //default value
            cat1.D(lp1);
            SwitchPreferenceCompat pref5 = new SwitchPreferenceCompat(activity, null);
            pref5.w("PK_RRDBLT");
            pref5.M0 = Boolean.TRUE; //default value
            pref5.z(R.string.sa_dbltap_resetrotation_t);
            pref5.x(R.string.sa_dbltap_resetrotation_s);
            pref5.x0 = new SettingApplier(7);
            cat1.D(pref5);
            ListPreference lp2 = new ListPreference(activity, null);
            DialogUtil.initPreference(lp2, "PK_CTAP_COMMAND", R.string.sa_centertap_t, R.string.sa_centertap_s, R.string.sa_centertap_dt);
            lp2.m1 = commandLabels;
            lp2.n1 = commandValues;
            lp2.M0 = String.valueOf(1000); //default value
            cat1.D(lp2);

        } else if (nScrMode == 9) { //Storage
            root = T.a(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.z(R.string.sa_cat_save);
            root.D(cat1);
            // When the track folder path contains the package name, a second category is added and
            // cat1 is pointed at it. Every item below then lands under that heading, and the first
            // category is left empty.
            if (SdCardManageAct.getSdTrackPath(activity).contains(activity.getPackageName())) {
                // the following items go into this category
                cat1 = new PreferenceCategory(activity, null);
                cat1.z(R.string.sa_deletewhen_uninstall);
                root.D(cat1);
            }
            Preference pref0 = null;
            // The "p1" flag in the private "BkStorage" file decides between the bookmark folder
            // display with the legacy restore item and the SD-card switch. Both cases never appear
            // together.
            if (activity.getSharedPreferences("BkStorage", Context.MODE_PRIVATE).getBoolean("p1", false)) {
                pref0 = new Preference(activity, null);
                pref0.z(R.string.bsa_saving_t);
                pref0.y(m(R.string.gmsa_saving_s, BookmarkStorage.getBookmarkRootDir(activity)));
                cat1.D(pref0);
                String sdPath = SdCardManageAct.getChizroidSdPath(activity);
                // Probes slots 0 to 199 in turn, so up to 200 file-existence checks run while the
                // screen is built if no legacy file exists.
                for (int pnum = 0; pnum < 200; pnum++) {
                    String path0 = BookmarkStorage.getBookmarkFilePath(sdPath, pnum);
                    if (new File(path0).exists()) {
                        pref0 = new Preference(activity, null);
                        pref0.z(R.string.sa_restore_legacybookmark_t);
                        pref0.x(R.string.sa_restore_legacybookmark_s);
                        cat1.D(pref0);
                        pref0.y0 = new SettingClickHandler(this, 18);
                        // Stops at the first file found, so the restore item is added at most
                        // once, whatever the number of legacy files.
                        break;
                    }
                }
            } else {
                SwitchPreferenceCompat pref4 = new SwitchPreferenceCompat(activity, null);
                pref4.w("PK_BOOKMARK_USE_SD");
                pref4.z(R.string.bsa_bookmark_sdcard_t);
                String s2;
                // The summary shows the bookmark folder only while SD storage is on; otherwise it
                // shows the cmx_gc_1 text.
                if (SettingsStore.isBookmarkOnSd(activity)) {
                    s2 = BookmarkStorage.getBookmarkRootDir(activity);
                } else {
                    s2 = l(R.string.cmx_gc_1);
                }
                pref4.y(m(R.string.bsa_bookmark_sdcard_s, s2));
                pref4.M0 = false; //default value
                pref4.x0 = new RouteApi(this, pref4, 6, false);
                cat1.D(pref4);
            }
            Preference pref5 = new Preference(activity, null);
            pref5.z(R.string.gmsa_saving_t);
            pref5.y(m(R.string.gmsa_saving_s, SdCardManageAct.getSdTrackPath(activity)));
            cat1.D(pref5);
            pref5 = new Preference(activity, null);
            pref5.z(R.string.sa_saving_cache_t);
            pref5.x(R.string.sa_cacheman_s);
            pref5.y0 = new SettingClickHandler(this, 19);
            cat1.D(pref5);
            pref5 = new Preference(activity, null);
            pref5.z(R.string.sa_sdcardman_t);
            pref5.x(R.string.sa_sdcardman_s);
            pref5.y0 = new SettingClickHandler(this, 20);
            cat1.D(pref5);

            // Equality, not a lower bound: the item appears on API 19 only.
            if (android.os.Build.VERSION.SDK_INT == 19) {
                pref5 = new Preference(activity, null);
                pref5.z(R.string.scka_appname);
                pref5.x(R.string.sa_sdcopykitkat_s);
                pref5.y0 = new SettingClickHandler(this, 21);
                cat1.D(pref5);
            }

        } else if (nScrMode == 10) { //Detail
            root = buildDisplayScreen();
        } else if (nScrMode == 11) { //Ytfree
            root = T.a(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.z(R.string.sa_cat_ytfree);
            root.D(cat1);
            SwitchPreferenceCompat pref1 = new SwitchPreferenceCompat(activity, null);
            pref1.w("PK_YTLOG_GSIALT");
            pref1.z(R.string.sa_ytlog_gsialt_t);
            pref1.x(R.string.sa_ytlog_gsialt_s);
            pref1.M0 = Boolean.TRUE; //default value
            cat1.D(pref1);

            Preference pref7 = new Preference(activity, null);
            pref7.z(R.string.sa_ytlog_clear_tracksetting);
            pref7.x(R.string.sa_ytlog_clear_tracksetting);
            pref7.y0 = new RouteApi(this, pref7, 7, false);
            // Passes true only when the saved line color for 1001 is non-zero.
            pref7.u(SettingsStore.getTrackLineColor(activity, 1001) != 0);
            cat1.D(pref7);

            PreferenceCategory cat2 = new PreferenceCategory(activity, null);
            cat2.z(R.string.sa_cat_ytgold);
            root.D(cat2);

            // Either of the two package names counts; both items below take this same flag.
            boolean ytgInstalled = (AppUtil.isPackageInstalled(activity, "com.selrovio.ytlog_g")
                        || AppUtil.isPackageInstalled(activity, "com.selrovio.ytlog_gau"));
            Preference pref2 = new Preference(activity, null);
            pref2.z(R.string.sa_skipupdate_set_t);
            pref2.x(R.string.sa_skipupdate_set_s);
            pref2.y0 = new SettingClickHandler(this, 24);
            pref2.u(ytgInstalled);
            cat2.D(pref2);

            ListPreference lp1 = new ListPreference(activity, null);
            DialogUtil.initPreference(lp1, "PK_YTG_UPDATE", R.string.sa_ytg_uptime_t, R.string.sa_ytg_uptime_s, R.string.sa_ytg_uptime_dt);
            lp1.G(R.array.ytg_uptime_key);
            lp1.H(R.array.ytg_uptime_value);
            lp1.M0 = "1500"; //String, equals to value
            lp1.x0 = new SettingApplier(15);
            cat2.D(lp1);
            lp1.u(ytgInstalled);

        } else if (nScrMode == 12) { //Help
            root = T.a(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.z(R.string.sa_cat_help);
            root.D(cat1);
            Preference pref7 = new Preference(activity, null);
            pref7.z(R.string.sa_help_t);
            pref7.x(R.string.sa_help_s);
            pref7.y0 = new SettingClickHandler(this, 26);
            cat1.D(pref7);

        } else if (nScrMode == 13) { //Bookmark
            // Finishing removes the empty settings activity from the back stack, and the return
            // skips the end of the method so no screen is set on an activity that is closing.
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
            root = T.a(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.z(R.string.gsu_title);
            root.D(cat1);

            SwitchPreferenceCompat pref1 = new SwitchPreferenceCompat(activity, null);
            pref1.w("PK_GJ_LSSS");
            pref1.M0 = true; //Default:true
            pref1.z(R.string.sa_geojson_list_showstyle_t);
            pref1.x(R.string.sa_geojson_list_showstyle_s);
            cat1.D(pref1);
            SwitchPreferenceCompat pref2 = new SwitchPreferenceCompat(activity, null);
            pref2.w("PK_GJ_MWMR");
            pref2.M0 = false; //Default:false
            pref2.z(R.string.sa_geojson_markerrot_t);
            pref2.x(R.string.sa_geojson_markerrot_s);
            pref2.x0 = new SettingApplier(4);
            cat1.D(pref2);

            EditTextPreference pref3 = new EditTextPreference(activity, null);
            pref3.n1 = new AltitudeHelper(14);
            pref3.w("PK_GJ_LS");
            pref3.M0 = "2"; //default value(=String)
            pref3.z(R.string.sa_geojson_simplify_t);
            pref3.x(R.string.sa_geojson_simplify_s);
            pref3.E(R.string.sa_geojson_simplify_t);
            pref3.D(R.string.sa_geojson_simplify_s);
            pref3.x0 = new SettingApplier(5);
            cat1.D(pref3);

            SwitchPreferenceCompat pref4 = new SwitchPreferenceCompat(activity, null);
            pref4.w("PK_GJ_EOPL");
            pref4.M0 = Boolean.FALSE; //Default:false
            pref4.z(R.string.sa_geojson_enable_over_polygon_label_t);
            pref4.x(R.string.sa_geojson_enable_over_polygon_label_t);
            pref4.x0 = new SettingApplier(6);
            cat1.D(pref4);

            {
                // Values are "1" to "3" and labels are formatted with the same number, so the
                // saved value matches the shown choice. The default "1" is the first entry.
                String[] ary1 = new String[3];
                String[] ary2 = new String[3];
                int i_cnt;
                for (i_cnt = 0; i_cnt < 3; i_cnt++) {
                    ary1[i_cnt] = m(R.string.sa_gj_proplen_sel, i_cnt + 1);
                    ary2[i_cnt] = String.valueOf(i_cnt + 1);
                }
                ListPreference lst3 = new ListPreference(activity, null);
                lst3.w("PK_GJ_PDT");
                lst3.z(R.string.sa_gj_proplen_t);
                lst3.y(m(R.string.sa_gj_proplen_s, "distText"));
                lst3.E(R.string.sa_gj_proplen_t);
                lst3.m1 = ary1;
                lst3.n1 = ary2;
                lst3.M0 = "1";
                cat1.D(lst3);
            }
            {
                // Same pattern with four entries, "1" to "4".
                String[] ary1 = new String[4];
                String[] ary2 = new String[4];
                int i_cnt;
                for (i_cnt = 0; i_cnt < 4; i_cnt++) {
                    ary1[i_cnt] = m(R.string.sa_gj_proparea_sel, i_cnt + 1);
                    ary2[i_cnt] = String.valueOf(i_cnt + 1);
                }
                ListPreference lst3 = new ListPreference(activity, null);
                lst3.w("PK_GJ_PAT");
                lst3.z(R.string.sa_gj_proparea_t);
                lst3.y(m(R.string.sa_gj_proparea_s, "areaText"));
                lst3.E(R.string.sa_gj_proparea_t);
                lst3.m1 = ary1;
                lst3.n1 = ary2;
                lst3.M0 = "1";
                cat1.D(lst3);
            }

        } else if (nScrMode == 18) { //child screen map
            root = T.a(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.z(R.string.dsa_childmap_t);
            root.D(cat1);

            Preference pressSc = new Preference(activity, null);
            pressSc.z(R.string.sa_childscale_t);
            pressSc.x(R.string.sa_childscale_s);
            pressSc.y0 = new SettingClickHandler(this, 12);
            cat1.D(pressSc);

            SwitchPreferenceCompat pref1 = new SwitchPreferenceCompat(activity, null);
            pref1.w("PK_MAPVIEW_USE_CHILDSCROLL");
            pref1.M0 = Boolean.TRUE; //default value
            pref1.z(R.string.sa_map_childscroll_t);
            pref1.x(R.string.sa_map_childscroll_s);
            pref1.x0 = new AltitudeHelper(20);
            cat1.D(pref1);

            // Labels run 0.1 to 1.0 while saved values run "1" to "10", so the stored number is
            // ten times the shown one. The default "5" shows as 0.5.
            String[] sb1 = {"0.1", "0.2", "0.3", "0.4", "0.5", "0.6",
                    "0.7", "0.8", "0.9", "1.0"};
            String[] sb2 = {"1", "2", "3", "4", "5", "6",
                    "7", "8", "9", "10"};
            ListPreference lst1 = new ListPreference(activity, null);
            DialogUtil.initPreference(lst1, "PK_SMALLMAP_BS"
                    , R.string.sa_smallmap_bkscale_t, R.string.sa_smallmap_bkscale_s
                    , R.string.sa_smallmap_bkscale_t);
            lst1.m1 = sb1;
            lst1.n1 = sb2;
            lst1.M0 = "5"; //default value
            lst1.x0 = new SettingClickHandler(this, 13);
            cat1.D(lst1);

        } else if (nScrMode == 15) { //wmt
            root = T.a(activity);
            addVersionInfo(root);
            PreferenceCategory cat1 = new PreferenceCategory(activity, null);
            cat1.z(R.string.sa_cat_wmt);
            root.D(cat1);

            SwitchPreferenceCompat pref1 = new SwitchPreferenceCompat(activity, null);
            pref1.w("PK_WMT_SN");
            pref1.M0 = Boolean.TRUE; //default value
            pref1.z(R.string.sa_wmt_showname_t);
            pref1.x(R.string.sa_wmt_showname_s);
            cat1.D(pref1);

            ListPreference lst3 = new ListPreference(activity, null);
            DialogUtil.initPreference(lst3, "PK_WMT_LAYB", R.string.sa_layerbutton_t, R.string.sa_layerbutton_s, R.string.sa_layerbutton_t);
            lst3.G(R.array.sa_layerbutton);
            // Values equal their position, so the default "0" is the first entry of
            // sa_layerbutton.
            lst3.n1 = new String[]{"0", "1", "2"};
            lst3.M0 = String.valueOf(0); //default value
            cat1.D(lst3);

        } else {
            root = buildMainScreen();
        }

        // Reached only with a non-null root built by one of the branches above.
        L(root);
    }

    /**
     * Adds a category whose title shows the app version. Every screen calls this first, so it is
     * always the top entry.
     */
    public final void addVersionInfo(PreferenceScreen root) {
        PreferenceCategory cat = new PreferenceCategory(activity, null);
        // The three parts are joined without a separator, so any spacing before the version must
        // come from the sa_cat_version text. For example, a debuggable build ends with " (DEBUG
        // BUILD)".
        cat.A(l(R.string.sa_cat_version) + AppUtil.getVersionName(activity) + (AppUtil.isDebuggable(activity) ? " (DEBUG BUILD)" : ""));
        root.D(cat);
    }

    /**
     * Builds the detail screen for mode 10. The hardware-key and trackball lists reuse
     * commandLabels and commandValues, so K must fill them before this runs.
     */
    public final PreferenceScreen buildDisplayScreen() {
        PreferenceScreen root = T.a(activity);
        addVersionInfo(root);

        // Detail section
        PreferenceCategory cat0 = new PreferenceCategory(activity, null);
        cat0.z(R.string.sa_cat_detail);
        root.D(cat0);

        // cat0 gets no items; it only serves as a heading above the categories that follow.
        PreferenceCategory cat1 = new PreferenceCategory(activity, null);
        cat1.z(R.string.sa_cat_scroll);
        root.D(cat1);
        ListPreference lPref2 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref2, "PK_KANSEI_F"
                , R.string.sa_kansei_step_t, R.string.sa_kansei_step_s
                , R.string.sa_kansei_step_t);
        lPref2.G(R.array.kansei_step_key);
        lPref2.H(R.array.kansei_step_value);
        // Kept as a String so it compares equal to the saved text.
        lPref2.M0 = "22"; //String, equals to value
        lPref2.x0 = new SettingApplier(8);
        cat1.D(lPref2);
        EditTextPreference pref2 = new EditTextPreference(activity, null);
        pref2.n1 = new AltitudeHelper(14);
        pref2.w("PK_DTLAS");
        pref2.M0 = "150"; //String
        pref2.z(R.string.sa_drawtimelimit_t);
        pref2.x(R.string.sa_drawtimelimit_s);
        pref2.E(R.string.sa_drawtimelimit_t);
        // "150" is written twice, here and as the default above, with no shared variable; change
        // both together.
        pref2.h1 = m(R.string.sa_drawtimelimit_dm, "150");
        pref2.x0 = new SettingApplier(9);
        cat1.D(pref2);

        PreferenceCategory cat2 = new PreferenceCategory(activity, null);
        cat2.z(R.string.sa_cat_pinch);
        root.D(cat2);
        ListPreference lPref3 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref3, "PK_PIN_SEN"
                , R.string.sa_pinchsence_t, R.string.sa_pinchsence_s
                , R.string.sa_pinchsence_t);
        lPref3.G(R.array.pinch_sense_key);
        lPref3.H(R.array.pinch_sense_value);
        // Also a String; it must match the saved text exactly, for example "1.5", not "1.50".
        lPref3.M0 = "1.5"; //String, equals to value
        lPref3.x0 = new SettingApplier(10);
        lPref3.u(true);
        cat2.D(lPref3);
        SwitchPreferenceCompat pref3 = new SwitchPreferenceCompat(activity, null);
        pref3.w("PK_PIN_ROT");
        pref3.M0 = Boolean.TRUE; //default value
        pref3.z(R.string.sa_pinchrotate_t);
        pref3.x(R.string.sa_pinchrotate_s);
        pref3.x0 = new SettingApplier(11);
        cat2.D(pref3);

        PreferenceCategory cat3 = new PreferenceCategory(activity, null);
        cat3.z(R.string.sa_cat_hardkey);
        root.D(cat3);
        ListPreference lPref4 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref4, "PK_VOL_UP_COMMAND", R.string.sa_vol_up_cmd_t, R.string.sa_vol_up_cmd_s, R.string.sa_vol_up_cmd_t);
        // Defaults below are 10, 11, 0 and 1. Each must exist in commandValues, or the list has no
        // entry to match the saved value.
        lPref4.m1 = commandLabels;
        lPref4.n1 = commandValues;
        lPref4.M0 = String.valueOf(10); //default value
        cat3.D(lPref4);
        ListPreference lPref5 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref5, "PK_VOL_DOWN_COMMAND", R.string.sa_vol_down_cmd_t, R.string.sa_vol_down_cmd_s, R.string.sa_vol_down_cmd_t);
        lPref5.m1 = commandLabels;
        lPref5.n1 = commandValues;
        lPref5.M0 = String.valueOf(11); //default value
        cat3.D(lPref5);
        ListPreference lPref6 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref6, "PK_SEARCH_BTN_COMMAND", R.string.sa_search_btn_cmd_t, R.string.sa_search_btn_cmd_s, R.string.sa_search_btn_cmd_t);
        lPref6.m1 = commandLabels;
        lPref6.n1 = commandValues;
        lPref6.M0 = String.valueOf(0); //default value
        cat3.D(lPref6);
        ListPreference lPref7 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref7, "PK_CAMERA_BTN_COMMAND", R.string.sa_camera_btn_cmd_t, R.string.sa_camera_btn_cmd_s, R.string.sa_camera_btn_cmd_t);
        lPref7.m1 = commandLabels;
        lPref7.n1 = commandValues;
        lPref7.M0 = String.valueOf(1); //default value
        cat3.D(lPref7);
        Preference psscc = new Preference(activity, null);
        psscc.z(R.string.sa_keyshortcut_t);
        psscc.x(R.string.sa_keyshortcut_s);
        psscc.y0 = new SettingClickHandler(this, 23);
        cat3.D(psscc);

        // Other section
        PreferenceCategory cat7 = new PreferenceCategory(activity, null);
        cat7.z(R.string.sa_cat_etc);
        root.D(cat7);
        // Ordered from largest to smallest, with "0" last. The default keys[1] is "0.03".
        String[] keys = new String[]{"0.04", "0.03", "0.02", "0"};
        ListPreference lPref5d1 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref5d1, "PK_SRFA"
                , R.string.sa_sliderotatefactor_t, R.string.sa_sliderotatefactor_s
                , R.string.sa_sliderotatefactor_t);
        lPref5d1.G(R.array.cal_flicksense_key);
        lPref5d1.n1 = keys;
        lPref5d1.M0 = keys[1]; //default value
        lPref5d1.x0 = new SettingApplier(12);
        cat7.D(lPref5d1);
        // The fullscreen switch is offered only on devices with a navigation bar that are not
        // legacy devices; elsewhere the key keeps whatever was saved before.
        if (!ViewUtil.hasNoNavBar && !ViewUtil.isLegacyDevice) {
            SwitchPreferenceCompat pref5f = new SwitchPreferenceCompat(activity, null);
            pref5f.w("PK_FULSCR");
            pref5f.M0 = Boolean.FALSE; //default value
            pref5f.z(R.string.sa_fullscreen_t);
            pref5f.x(R.string.sa_fullscreen_s);
            cat7.D(pref5f);
        }
        // Added only when the detector object exists.
        if (DeviceCompat.is01Detector != null) {
            SwitchPreferenceCompat pref5s = new SwitchPreferenceCompat(activity, null);
            pref5s.w("PK_IS01FUL");
            pref5s.M0 = Boolean.FALSE; //default value
            pref5s.z(R.string.sa_is01full_t);
            pref5s.x(R.string.sa_is01full_s);
            cat7.D(pref5s);
        }
        SwitchPreferenceCompat pref5i = new SwitchPreferenceCompat(activity, null);
        pref5i.w("PK_UHWC2");
        // The default depends on the OS: true from API 24 (N) upward, false below.
        pref5i.M0 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N; //default value
        pref5i.z(R.string.sa_hardcanvas_t);
        // On API 28 and up a different summary text is shown; the key and default stay the same.
        pref5i.x(MapOverlay.isAndroid28Plus ? R.string.sa_hardcanvas_s2 : R.string.sa_hardcanvas_s);
        cat7.D(pref5i);
        SwitchPreferenceCompat pref5g = new SwitchPreferenceCompat(activity, null);
        pref5g.w("PRTILC");
        pref5g.M0 = Boolean.TRUE;
        pref5g.z(R.string.sa_reducetilecolor_t);
        pref5g.x(R.string.sa_reducetilecolor_s);
        cat7.D(pref5g);
        SwitchPreferenceCompat pref6 = new SwitchPreferenceCompat(activity, null);
        pref6.w("SKIP_TRACKPOINT");
        pref6.z(R.string.gmsa_skiptrackpoint_t);
        pref6.x(R.string.gmsa_skiptrackpoint_s);
        pref6.M0 = Boolean.TRUE; //Default: true
        cat7.D(pref6);
        ListPreference lPrefMem = new ListPreference(activity, null);
        // One array serves as both labels and values, so the saved text is the multiplier shown.
        // The default "1.0" must be written exactly as in the array.
        String[] sbmc = {"0.4", "0.6", "0.8", "1.0", "1.2", "1.4", "1.6", "1.8", "2.0"};
        DialogUtil.initPreference(lPrefMem, "PK_MEMCACHE_SIZER"
                , R.string.sa_memcache_limit_t, R.string.sa_memcache_limit_s
                , R.string.sa_memcache_limit_t);
        lPrefMem.m1 = sbmc;
        lPrefMem.n1 = sbmc;
        lPrefMem.M0 = "1.0"; //default value
        cat7.D(lPrefMem);
        SwitchPreferenceCompat pref7 = new SwitchPreferenceCompat(activity, null);
        pref7.w("PKAGH");
        pref7.M0 = Boolean.TRUE;
        pref7.z(R.string.sa_keywordgeohash_t);
        pref7.x(R.string.sa_keywordgeohash_s);
        cat7.D(pref7);
        SwitchPreferenceCompat pref = new SwitchPreferenceCompat(activity, null);
        pref.w("PK_VBDI");
        pref.M0 = Boolean.FALSE;
        pref.z(R.string.sa_vibdisable_t);
        pref.x(R.string.sa_vibdisable_s);
        pref.x0 = new SettingApplier(13);
        cat7.D(pref);
        ListPreference lPref8 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref8, "PK_EXITDM2"
                , R.string.sa_exitdialog_mode_t, R.string.sa_exitdialog_mode_s
                , R.string.sa_exitdialog_mode_dt);
        lPref8.G(R.array.exitdlg_mode_key);
        lPref8.H(R.array.exitdlg_mode_value);
        lPref8.M0 = "2"; //default value
        cat7.D(lPref8);

        PreferenceCategory cat8 = new PreferenceCategory(activity, null);
        cat8.z(R.string.sa_cat_trackball);
        root.D(cat8);
        ListPreference lPref9 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref9, "PK_TRACKBALL_SENSE", R.string.sa_trackball_sense_t, R.string.sa_trackball_sense_s, R.string.sa_trackball_sense_dt);
        lPref9.G(R.array.trackball_sense_key);
        lPref9.H(R.array.trackball_sense_value);
        lPref9.M0 = "60"; //default value
        lPref9.x0 = new SettingApplier(14);
        cat8.D(lPref9);
        ListPreference lPref10 = new ListPreference(activity, null);
        DialogUtil.initPreference(lPref10, "PK_TRACKBALL_COMMAND", R.string.sa_trackball_command_t, R.string.sa_trackball_command_s, R.string.sa_trackball_command_dt);
        lPref10.m1 = commandLabels;
        lPref10.n1 = commandValues;
        // -1 is the value paired with the menu_hidden_open_menu label in commandValues.
        lPref10.M0 = String.valueOf(-1); //default value
        cat8.D(lPref10);

        return root;
    }

    /**
     * Builds the top-level list. The items appear in the order they are added here, and each one
     * opens its section through its click handler. The int given to each handler is that handler's
     * own code, not the nScrMode of the screen it leads to. For example, the map view item passes
     * 10 while that screen is mode 1.
     */
    public final PreferenceScreen buildMainScreen() {
        PreferenceScreen root = T.a(activity);
        addVersionInfo(root);

        PreferenceCategory cat = new PreferenceCategory(activity, null); //main screen
        cat.z(R.string.menu_etc);
        root.D(cat);

        Preference pref2a2 = new Preference(activity, null);
        pref2a2.z(R.string.sa_cat_mapview);
        pref2a2.y0 = new SettingClickHandler(this, 10);
        cat.D(pref2a2);
        Preference pref2a1 = new Preference(activity, null);
        pref2a1.z(R.string.dsa_childmap_t);
        pref2a1.y0 = new SettingClickHandler(this, 15);
        cat.D(pref2a1);

        Preference pref2f = new Preference(activity, null);
        pref2f.z(R.string.sa_cat_location);
        pref2f.y0 = new SettingClickHandler(this, 17);
        cat.D(pref2f);
        Preference pref2 = new Preference(activity, null);
        pref2.z(R.string.sa_cat_compass);
        pref2.y0 = new SettingClickHandler(this, 22);
        cat.D(pref2);
        Preference pref2b = new Preference(activity, null);
        pref2b.z(R.string.sa_cat_measure);
        pref2b.y0 = new SettingClickHandler(this, 25);
        cat.D(pref2b);
        Preference pref2d = new Preference(activity, null);
        pref2d.z(R.string.sa_cat_topograph);
        pref2d.y0 = new SettingClickHandler(this, 27);
        cat.D(pref2d);
        Preference pref2c = new Preference(activity, null);
        pref2c.z(R.string.sa_cat_extmap);
        pref2c.y0 = new SettingClickHandler(this, 28);
        cat.D(pref2c);
        Preference pref2e = new Preference(activity, null);
        pref2e.z(R.string.sa_cat_wmt);
        // This item and the GeoJson item use PreferenceClickListener with codes 1 and 0. Those
        // codes belong to that class and are separate from the SettingClickHandler codes.
        pref2e.y0 = new PreferenceClickListener(this, 1);
        cat.D(pref2e);
        Preference prff = new Preference(activity, null);
        prff.z(R.string.gsu_title);
        prff.y0 = new PreferenceClickListener(this, 0);
        cat.D(prff);
        Preference pref3d = new Preference(activity, null);
        pref3d.z(R.string.mnx_3dmap);
        pref3d.y0 = new SettingClickHandler(this, 0);
        cat.D(pref3d);
        Preference pref2g = new Preference(activity, null);
        pref2g.z(R.string.sa_bookmark_t);
        pref2g.y0 = new SettingClickHandler(this, 1);
        cat.D(pref2g);
        Preference pref3b = new Preference(activity, null);
        pref3b.z(R.string.sa_trackplay);
        pref3b.y0 = new SettingClickHandler(this, 2);
        cat.D(pref3b);
        Preference pref3c = new Preference(activity, null);
        pref3c.z(R.string.sa_doubletap_t);
        pref3c.y0 = new SettingClickHandler(this, 3);
        cat.D(pref3c);
        Preference pref4 = new Preference(activity, null);
        pref4.z(R.string.sa_cat_save);
        pref4.y0 = new SettingClickHandler(this, 4);
        cat.D(pref4);
        Preference pref5 = new Preference(activity, null);
        pref5.z(R.string.sa_cat_detail);
        pref5.y0 = new SettingClickHandler(this, 5);
        cat.D(pref5);
        Preference pref7a = new Preference(activity, null);
        pref7a.z(R.string.sa_cat_ytfree);
        pref7a.y0 = new SettingClickHandler(this, 6);
        cat.D(pref7a);
        Preference pref7 = new Preference(activity, null);
        pref7.z(R.string.sa_cat_help);
        pref7.y0 = new SettingClickHandler(this, 7);
        cat.D(pref7);
        // The bulletin-board item exists only when the lang_id resource is "1". The string
        // comparison is null-safe because the literal is on the left.
        if ("1".equals(activity.getString(R.string.lang_id))) {
            Preference pref8 = new Preference(activity, null);
            pref8.z(R.string.sa_openbbs_t);
            pref8.x(R.string.sa_openbbs_s);
            pref8.y0 = new SettingClickHandler(this, 8);
            cat.D(pref8);
        }
        Preference pref9 = new Preference(activity, null);
        pref9.z(R.string.sa_credit_t);
        pref9.y0 = new SettingClickHandler(this, 9);
        cat.D(pref9);
        return root;
    }
}
