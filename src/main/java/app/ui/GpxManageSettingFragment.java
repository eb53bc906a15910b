/*
 * Builds a track-settings preference screen in code instead of from XML. The preference manager's
 * context is cast to GpxManageSettingAct, so the fragment only works inside that activity. The
 * boolean argument "p1" hides the map, font and misc categories, leaving the version header and
 * the playback category. Several preferences get change or click listeners built with this
 * fragment or with a numeric code. The PK_PLAY_TIMESPEED switch and the soonf switch are linked:
 * soonf's enabled state is read from the stored PK_PLAY_TIMESPEED value when the screen is built.
 */
package app.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.selrovio.chizroid.GpxManageSettingAct;
import com.selrovio.chizroid.R;

import app.ui.DialogUtil;

public class GpxManageSettingFragment extends PreferenceFragmentCompat {

    /**
     * Host activity, set at the start of onCreatePreferences and used as the context for every
     * preference created.
     */
    public GpxManageSettingAct sa;
    /**
     * Stays false when the fragment has no arguments, so the full screen is shown by default.
     */
    public boolean hideAdvanced;
    /**
     * Kept in a field, unlike the other switches, so it can still be reached after the screen is
     * built.
     */
    public SwitchPreferenceCompat soonf;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Throws ClassCastException if the fragment is hosted by any other context.
        sa = (GpxManageSettingAct) getPreferenceManager().getContext();

        Bundle bday = getArguments();
        if (bday != null) {
            hideAdvanced = bday.getBoolean("p1", false);
        }
        // All categories are added to this root, and it is attached only at the end.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(sa);

        Preference p;
        PreferenceCategory c;

        c = new PreferenceCategory(sa, null);
        // Holds no preferences and acts as a header showing the version name appended to the
        // label.
        c.setTitle(getString(R.string.sa_cat_version) + AppUtil.getVersionName(sa));

        root.addPreference(c);


        if (!hideAdvanced) {
            c = new PreferenceCategory(sa, null);
            c.setTitle(R.string.gmsa_catmap);
            root.addPreference(c);

            p = new SwitchPreferenceCompat(sa, null);
            p.setKey("PK_ALTCH_MALT");
            p.setTitle(R.string.gmsa_useminalt_t);
            p.setSummary(R.string.gmsa_useminalt_s);
            p.setDefaultValue(true);
            c.addPreference(p);


            // Three parallel arrays: display labels, stored string values, and the matching
            // integers. They must have the same length and order.
            String[] keys = getResources().getStringArray(R.array.track_mabiki_key);
            String[] strvals = getResources().getStringArray(R.array.track_mabiki_strvalue);
            int[] intvals = getResources().getIntArray(R.array.track_mabiki_value);

            int mabidef = SettingsStore.getMabiDefault(sa);
            // Finds where the current default appears in intvals and takes the label at that
            // position, so the summary shows the label for the stored integer.
            String selectedKey = keys[GeoUtil.indexOfInt(intvals, mabidef)];




            ListPreference lp = new ListPreference(sa, null);
            lp.setKey("PK_MABIDEF2");
            lp.setTitle(R.string.gmsa_mabiki_def_t);
            // The summary is fixed when the screen is built; the listener is given the same arrays
            // and this preference.
            lp.setSummary(getString(R.string.gmsa_mabiki_def_s, selectedKey));
            lp.setDialogTitle(R.string.gmsa_mabiki_def_t);
            lp.setEntries(keys);
            lp.setEntryValues(strvals);
            lp.setDefaultValue("0");
            ListPreference lpf = lp;
            lp.setOnPreferenceChangeListener(new BookmarkImporter(this, intvals, keys, lpf));
            c.addPreference(lp);

            p = new SwitchPreferenceCompat(sa, null);
            p.setKey("PK_TSWM");
            p.setTitle(R.string.gmsa_showwithoutmove_t);
            p.setSummary(R.string.gmsa_showwithoutmove_s);
            p.setDefaultValue(false);
            c.addPreference(p);

            lp = new ListPreference(sa, null);
            DialogUtil.initListPreference(lp, "PK_TLABK", R.string.gmsa_linkedbookmark_t, R.string.gmsa_linkedbookmark_s, R.string.gmsa_linkedbookmark_t);
            lp.setEntries(getResources().getStringArray(R.array.gmsa_linkedbookmark));
            // Stored values "0" to "2" match the gmsa_linkedbookmark entries by position, so that
            // array must hold exactly three items.
            lp.setEntryValues(new String[]{"0", "1", "2"});
            lp.setDefaultValue("0");
            c.addPreference(lp);
        }

        //---------- [starts] cat Play ----------
        c = new PreferenceCategory(sa, null);
        // The same title resource is formatted with "(2D)".
        c.setTitle(getString(R.string.gmsa_playing_t, "(2D)"));

        root.addPreference(c);

        p = new SwitchPreferenceCompat(sa, null);
        p.setKey("PK_PLAY_TIMESPEED");
        p.setTitle(R.string.gmsa_playing_timespeed_t);
        p.setSummary(R.string.gmsa_playing_timespeed_s);
        p.setDefaultValue(true);
        c.addPreference(p);
        // The listener is tagged 0; the photo-size list below uses tag 1 on the same listener
        // class.
        p.setOnPreferenceChangeListener(new PrefChangeListener(this, 0));

        soonf = new SwitchPreferenceCompat(sa, null);
        soonf.setKey("PK_PLAY_IGNL");
        soonf.setTitle(R.string.gsa_play_ignore_longtime_t);
        soonf.setSummary(R.string.gsa_play_ignore_longtime_t);
        soonf.setDefaultValue(true);
        c.addPreference(soonf);

        // Uses the same key and default (true) as the switch above, so on a first run with nothing
        // stored, soonf starts enabled.
        soonf.setEnabled(PreferenceManager.getDefaultSharedPreferences(sa).getBoolean("PK_PLAY_TIMESPEED", true));

        ListPreference lp = new ListPreference(sa, null);
        DialogUtil.initListPreference(lp, "PK_PLAYSPEED", R.string.gmsa_playspeed_t, R.string.gmsa_playspeed_s, R.string.gmsa_playspeed_t);
        // One array serves as both labels and values, so the shown text equals the stored string.
        // The default "40" must be one of its items to appear selected.
        lp.setEntryValues(GpxManageSettingAct.playSpeeds); lp.setEntries(GpxManageSettingAct.playSpeeds);

        lp.setDefaultValue("40");
        c.addPreference(lp);

        p = new SwitchPreferenceCompat(sa, null);
        p.setKey("PK_PLAYSARROW");
        p.setTitle(R.string.gmsa_play_showarrow);
        p.setSummary(R.string.gmsa_play_showarrow);
        p.setDefaultValue(true);
        c.addPreference(p);

        p = new SwitchPreferenceCompat(sa, null);
        p.setKey("PK_PLAYSHIDEE");
        p.setTitle(R.string.gmsa_play_simple_t);
        p.setSummary(R.string.gmsa_play_simple_s);
        p.setDefaultValue(true);
        c.addPreference(p);

        p = new SwitchPreferenceCompat(sa, null);
        p.setKey("PK_PLAY_SHOWSPEED");
        p.setTitle(R.string.gmsa_playing_showspeed_t);
        p.setSummary(R.string.gmsa_playing_showspeed_s);
        p.setDefaultValue(true);
        c.addPreference(p);
        //---------- [endsx] cat Play ----------

        if (!hideAdvanced) {
            //---------- [starts] cat Font ----------
            c = new PreferenceCategory(sa, null);
            c.setTitle(R.string.gmsa_cat_fontsize);
            root.addPreference(c);


            // Starts as the stored values; index 0 is relabelled below while its value stays "-1".
            String[] fs_key = new String[]{"-1", "10", "13", "15", "17", "20", "22", "25"};
            String[] fs_val = new String[8];
            // The copy must be taken before index 0 is replaced. Choosing the first entry then
            // shows the system label but stores "-1".
            System.arraycopy(fs_key, 0, fs_val, 0, 8);
            fs_key[0] = getString(R.string.gma_group_system);

            ListPreference fs;

            fs = new ListPreference(sa, null);
            DialogUtil.initListPreference(fs, "PK_FS_TRKT2", R.string.gmsa_fontsize_title_t, R.string.gmsa_fontsize_title_t, R.string.gmsa_fontsize_title_t);
            fs.setEntries(fs_key);
            fs.setEntryValues(fs_val);
            fs.setDefaultValue("-1");

            // Each font list gets its own helper code (2, 3, 4, 5), and the recent-track list gets
            // 6, so one helper class can tell them apart.
            fs.setOnPreferenceChangeListener(new AltitudeHelper(2));
            c.addPreference(fs);

            fs = new ListPreference(sa, null);
            DialogUtil.initListPreference(fs, "PK_FS_TRKD2", R.string.gmsa_fontsize_desc_t, R.string.gmsa_fontsize_desc_t, R.string.gmsa_fontsize_desc_t);
            fs.setEntries(fs_key);
            fs.setEntryValues(fs_val);
            fs.setDefaultValue("-1");

            fs.setOnPreferenceChangeListener(new AltitudeHelper(3));
            c.addPreference(fs);

            fs = new ListPreference(sa, null);
            DialogUtil.initListPreference(fs, "PK_FS_TRKB2", R.string.gmsa_fontsize_bottom_t, R.string.gmsa_fontsize_bottom_t, R.string.gmsa_fontsize_bottom_t);
            fs.setEntries(fs_key);
            fs.setEntryValues(fs_val);
            fs.setDefaultValue("-1");

            fs.setOnPreferenceChangeListener(new AltitudeHelper(4));
            c.addPreference(fs);


            String[] fjs_key/*例外的にvalに"-1"相当なし*/ = new String[]{"10", "13", "15", "17", "20", "22", "25"};


            fs = new ListPreference(sa, null);
            DialogUtil.initListPreference(fs, "PK_FS_YR", R.string.gmsa_fontsize_torvetro, R.string.gmsa_fontsize_torvetro, R.string.gmsa_fontsize_torvetro);
            fs.setEntries(fjs_key);
            fs.setEntryValues(fjs_key);
            // Labels and values share one array with no "-1" entry, so the default "15" is stored
            // as is.
            fs.setDefaultValue("15");

            fs.setOnPreferenceChangeListener(new AltitudeHelper(5));
            c.addPreference(fs);


            String[] fjs_key_p/*例外的にvalに"-1"相当なし*/ = new String[]{"100", "130", "160", "200", "250", "300", "350", "400", "450"};
            fs = new ListPreference(sa, null);
            DialogUtil.initListPreference(fs, "PK_PS_YR", R.string.gmsa_photosize_torvetro, R.string.gmsa_photosize_torvetro, R.string.gmsa_photosize_torvetro);
            fs.setEntries(fjs_key_p);
            fs.setEntryValues(fjs_key_p);
            // The photo-size list has no system option either; its default "160" is one of the
            // shown sizes.
            fs.setDefaultValue("160");
            fs.setOnPreferenceChangeListener(new PrefChangeListener(this, 1));
            c.addPreference(fs);
            //---------- [endsx] cat Font ----------
        }

        if (!hideAdvanced) {
            //---------- [starts] cat Etc. Setting ----------
            c = new PreferenceCategory(sa, null);
            c.setTitle(R.string.bsa_cat_etc);


            root.addPreference(c);

            p = new SwitchPreferenceCompat(sa, null);
            p.setKey("PK_YRCP_AL");
            p.setTitle(R.string.gmsa_yamarecoph_autoload_t);
            p.setSummary(R.string.gmsa_yamarecoph_autoload_s);
            p.setDefaultValue(true);
            c.addPreference(p);

            String[] nTrk_key = new String[]{"5", "10", "20", "30", "40", "50"};
            lp = new ListPreference(sa, null);
            DialogUtil.initListPreference(lp, "PK_RTC2", R.string.gmsa_recenttrack_t, R.string.gmsa_recenttrack_s, R.string.gmsa_recenttrack_t);
            lp.setEntries(nTrk_key); lp.setEntryValues(nTrk_key);
            // The recent-track count is stored as the chosen string, "30" by default.
            lp.setDefaultValue("30");

            lp.setOnPreferenceChangeListener(new AltitudeHelper(6));
            c.addPreference(lp);


            // A keyless Preference stores nothing and works only as a button through its click
            // listener.
            p = new Preference(sa, null);
            p.setTitle(R.string.gmsa_resetrecent_t);
            // The number 50 is formatted into the summary text.
            p.setSummary(getString(R.string.gmsa_resetrecent_s, 50));

            p.setOnPreferenceClickListener(new RouteApi(this, p, 3, false));
            c.addPreference(p);
            //---------- [endsx] cat Etc. Setting ----------
        }

        // Attached only after every category and preference is in place.
        setPreferenceScreen(root);
    }
}
