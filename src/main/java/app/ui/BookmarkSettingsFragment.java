/*
 * Builds the bookmark settings screen in code. onCreatePreferences creates a PreferenceScreen from
 * the PreferenceManager and adds categories in display order. It fills each category with switch,
 * list, edit-text or plain click preferences bound to string keys, then installs the screen at the
 * end. The preference library stores values under those keys, so changing a key string leaves the
 * value saved under the old key unread. Change listeners are callback objects built with a numeric
 * code, and some entries depend on the running API level.
 */
package app.ui;

import android.os.Build;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.selrovio.chizroid.BookmarkSettingAct;
import com.selrovio.chizroid.R;

import app.dispatch.MultiRoleHolder;
import app.parcel2.CompassSensorSource;
import app.ui.DialogUtil;

/**
 * Must be hosted by BookmarkSettingAct, because the preference manager's context is cast to that
 * type.
 */
public class BookmarkSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Assigned in onCreatePreferences and used as the context of every preference created there;
     * null before that call.
     */
    public BookmarkSettingAct settingAct;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager manager = getPreferenceManager();
        // The cast throws a ClassCastException before any preference exists if the manager's
        // context is not a BookmarkSettingAct.
        PreferenceScreen prefScreen = manager.createPreferenceScreen(settingAct = (BookmarkSettingAct) manager.getContext());

        { PreferenceCategory cat = new PreferenceCategory(settingAct, null);
            // The version name is appended directly to the category label, so this category only
            // displays the version and holds no preferences.
            cat.setTitle(getString(R.string.sa_cat_version) + AppUtil.getVersionName(settingAct));
            prefScreen.addPreference(cat); }

        // -------------Display--------------

        {PreferenceCategory catDisp = new PreferenceCategory(settingAct, null);
            catDisp.setTitle(R.string.bsa_cat_disp);
            prefScreen.addPreference(catDisp);

            {SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                pref.setKey("PK_BOOKMARK_DISP_ADDRESS");
                pref.setDefaultValue(Boolean.TRUE);
                pref.setTitle(R.string.bsa_bookmark_dispaddress_t);
                pref.setSummary(R.string.bsa_bookmark_dispaddress_s);
                catDisp.addPreference(pref); }

            {SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                pref.setKey("PK_BM_D_ALT");
                pref.setDefaultValue(Boolean.TRUE);
                pref.setTitle(R.string.bsa_bookmark_dispalt_t);
                pref.setSummary(R.string.bsa_bookmark_dispalt_s);
                catDisp.addPreference(pref); }

            {SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                pref.setKey("PK_BM_D_THUM");
                pref.setDefaultValue(Boolean.TRUE);
                pref.setTitle(R.string.bsa_bookmark_dispthumb_t);
                pref.setSummary(R.string.bsa_bookmark_dispthumb_s);
                catDisp.addPreference(pref); }

            {SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                pref.setKey("PK_BOOKMARK_LINE_REDUCE");
                pref.setDefaultValue(Boolean.FALSE);
                pref.setTitle(R.string.bsa_linereduce_t);
                pref.setSummary(R.string.bsa_linereduce_s);
                // Only some switches get a change listener, and each CompassSensorSource gets its
                // own code: 20 here, 21 for the next one.
                pref.setOnPreferenceChangeListener(new CompassSensorSource(20));
                catDisp.addPreference(pref); }

            {SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                pref.setKey("PK_BM_XY60");
                pref.setDefaultValue(Boolean.FALSE);
                pref.setTitle(R.string.bsa_bookmark_xy60_t);
                pref.setSummary(R.string.bsa_bookmark_xy60_s);
                pref.setOnPreferenceChangeListener(new CompassSensorSource(21));
                catDisp.addPreference(pref); }

            // The photo category is added only on API 29 and later.
            if ( Build.VERSION.SDK_INT>=29 ) {// SDK29 Android10 :bookmark(Photo)
                PreferenceCategory catPhoto = new PreferenceCategory(settingAct, null);
                catPhoto.setTitle(R.string.mlx_btn_photo);
                prefScreen.addPreference(catPhoto);
                SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                // Each API level uses its own key: API 30 and later store under PK_BM_PTMS_11 with
                // default true, and API 29 stores under PK_BM_PTMS_10 with default false. A value
                // saved on 29 is therefore not read after the device moves to 30.
                boolean bDefVal = Build.VERSION.SDK_INT>=30;//SDK30 Android11
                pref.setKey(bDefVal ? "PK_BM_PTMS_11" : "PK_BM_PTMS_10");
                pref.setDefaultValue(bDefVal);
                pref.setTitle(R.string.sa_photo_to_mediastore_t);
                pref.setSummary(R.string.sa_photo_to_mediastore_s);
                catPhoto.addPreference(pref);
            }

            {//font
                PreferenceCategory catDispF = new PreferenceCategory(settingAct, null);
                catDispF.setTitle(R.string.bsa_cat_fontsize);
                prefScreen.addPreference(catDispF);

                // values keep the numbers, the first entry label is replaced by the "system" text
                String[] vals = {"-1","10","13","15","17","20","22","25"};
                // The copy is taken before vals[0] is overwritten, so vals9k still holds "-1" as
                // its first stored value while vals shows the label. All three font-size lists
                // share both arrays.
                String[] vals9k = new String[vals.length];
                System.arraycopy(vals, 0, vals9k, 0, vals.length);
                vals[0] = getString(R.string.gma_group_system);

                {ListPreference pref = new ListPreference(settingAct, null);
                    // The same title resource is passed for all three text arguments here and in
                    // the next two lists.
                    DialogUtil.setupListPreference(pref, "PK_FSIZE_TITLE2", R.string.bsa_fontsize_title_t, R.string.bsa_fontsize_title_t, R.string.bsa_fontsize_title_t);
                    // Default "-1" is the entry that appears with the system label.
                    pref.setEntries(vals); pref.setEntryValues(vals9k); pref.setDefaultValue("-1");
                    pref.setOnPreferenceChangeListener(new CompassSensorSource(22));
                    catDispF.addPreference(pref); }

                {ListPreference pref = new ListPreference(settingAct, null);
                    DialogUtil.setupListPreference(pref, "PK_FSIZE_DESC2", R.string.bsa_fontsize_desc_t, R.string.bsa_fontsize_desc_t, R.string.bsa_fontsize_desc_t);
                    pref.setEntries(vals); pref.setEntryValues(vals9k); pref.setDefaultValue("-1");
                    pref.setOnPreferenceChangeListener(new CompassSensorSource(23));
                    catDispF.addPreference(pref); }

                {ListPreference pref = new ListPreference(settingAct, null);
                    DialogUtil.setupListPreference(pref, "PK_FSIZE_POSITION2", R.string.bsa_fontsize_pos_t, R.string.bsa_fontsize_pos_t, R.string.bsa_fontsize_pos_t);
                    pref.setEntries(vals); pref.setEntryValues(vals9k); pref.setDefaultValue("-1");
                    pref.setOnPreferenceChangeListener(new CompassSensorSource(24));
                    catDispF.addPreference(pref); }
            }

            {PreferenceCategory catDispM = new PreferenceCategory(settingAct, null);
                catDispM.setTitle(R.string.bsa_cat_mapview);
                prefScreen.addPreference(catDispM);

                // One array supplies both labels and stored values, so the list shows the raw
                // numbers 1 and 2.
                final String[] vals={"1","2"};
                {ListPreference pref = new ListPreference(settingAct, null);
                    DialogUtil.setupListPreference(pref, "PK_BOOKMARK_SHOWDISTANCE2", R.string.bsa_showdist_limit_t, R.string.bsa_showdist_limit_s, R.string.bsa_showdist_limit_t);
                    pref.setEntries(vals); pref.setEntryValues(vals); pref.setDefaultValue("2");
                    pref.setOnPreferenceChangeListener(new CompassSensorSource(25));
                    catDispM.addPreference(pref); }

                {
                    SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                    pref.setKey("PK_BOOKMARK_SDER");
                    pref.setDefaultValue(Boolean.TRUE);
                    pref.setTitle(R.string.bsa_distance_enablerouting_t);
                    pref.setSummary(R.string.bsa_distance_enablerouting_s);
                    pref.setOnPreferenceChangeListener(new CompassSensorSource(26));
                    catDispM.addPreference(pref); }

                {
                    Preference pref = new Preference(settingAct, null);
                    pref.setTitle(R.string.bsa_bookmark_markcolor_t);
                    pref.setSummary(R.string.bsa_bookmark_markcolor_s);
                    // A plain Preference with no key stores nothing; it only reacts to clicks
                    // through MultiCallback code 10.
                    pref.setOnPreferenceClickListener(new MultiCallback(10, this));
                    catDispM.addPreference(pref); }

                {
                    String[] vals9k = getResources().getStringArray(R.array.bsa_mapicontab_key);
                    String[] vals2=new String[]{"0","1","2"};
                    ListPreference pref = new ListPreference(settingAct, null);
                    DialogUtil.setupListPreference(pref, "PK_BM_MITAP2", R.string.bsa_mapicontab_t, R.string.bsa_mapicontab_s, R.string.bsa_mapicontab_t);
                    // Labels from the resource array are paired by position with the values 0, 1
                    // and 2, so that array needs three items in this order; the default "1" is the
                    // second entry.
                    pref.setEntries(vals9k); pref.setEntryValues(vals2); pref.setDefaultValue(vals2[1]);
                    pref.setOnPreferenceChangeListener(new CompassSensorSource(27));
                    catDispM.addPreference(pref); }

                {
                    String[] vals9k = getResources().getStringArray(R.array.bsa_showphotodirection);
                    String[] vals2=new String[]{"0","1","2"};
                    ListPreference pref = new ListPreference(settingAct, null);
                    DialogUtil.setupListPreference(pref, "PK_BM_SPD2", R.string.bsa_show_photodirection_t, R.string.bsa_show_photodirection_s, R.string.bsa_show_photodirection_t);
                    // Same position pairing as the list above, with another label array and the
                    // same default "1".
                    pref.setEntries(vals9k); pref.setEntryValues(vals2); pref.setDefaultValue(vals2[1]);
                    pref.setOnPreferenceChangeListener(new CompassSensorSource(18));
                    catDispM.addPreference(pref); }

                {EditTextPreference pref = new EditTextPreference(settingAct, null);
                    pref.setOnBindEditTextListener(new AltitudeHelper(14));
                    pref.setKey("PK_BM_ETHS");
                    // EditTextPreference stores text, so the default "100" is a String and readers
                    // of PK_BM_ETHS get a String.
                    pref.setDefaultValue("100");
                    pref.setTitle(R.string.bas_editorthumbsize_t);
                    pref.setSummary(R.string.bas_editorthumbsize_s);
                    pref.setDialogTitle(R.string.bas_editorthumbsize_t);
                    pref.setDialogMessage(R.string.bas_editorthumbsize_s);
                    catDispM.addPreference(pref); }
            }

            {PreferenceCategory catDialog = new PreferenceCategory(settingAct, null);
                catDialog.setTitle(R.string.bsa_cat_bookmark_dialog);
                prefScreen.addPreference(catDialog);

                {SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                    // Has its own key while reusing the title and summary of PK_BM_D_THUM, so the
                    // list thumbnail setting and the dialog thumbnail setting are stored
                    // separately.
                    pref.setKey("PK_BM_DD_THUM");
                    pref.setDefaultValue(Boolean.TRUE);
                    pref.setTitle(R.string.bsa_bookmark_dispthumb_t);
                    pref.setSummary(R.string.bsa_bookmark_dispthumb_s);
                    pref.setOnPreferenceChangeListener(new CompassSensorSource(19));
                    catDialog.addPreference(pref); }
            }

            //// ------------Etc-----------------
            {PreferenceCategory catEtc = new PreferenceCategory(settingAct, null);
                catEtc.setTitle(R.string.bsa_cat_etc);
                prefScreen.addPreference(catEtc);

                // Added only on API 23 and later, so on older devices this screen neither shows
                // nor writes PK_BM_SQR.
                if (Build.VERSION.SDK_INT >= 23) {
                    SwitchPreferenceCompat prefQrcode = new SwitchPreferenceCompat(settingAct, null);
                    prefQrcode.setKey("PK_BM_SQR");
                    prefQrcode.setDefaultValue(Boolean.TRUE);
                    prefQrcode.setTitle(R.string.bsa_show_qrcode_t);
                    prefQrcode.setSummary(R.string.bsa_show_qrcode_t);
                    catEtc.addPreference(prefQrcode);
                }

                final String[] vals={"50","100","200","500","1000"};
                {ListPreference pref = new ListPreference(settingAct, null);
                    DialogUtil.setupListPreference(pref, "PK_NEAR_LIMIT", R.string.bsa_nearlimit_t, R.string.bsa_nearlimit_s, R.string.bsa_nearlimit_t);
                    // Values double as labels; the default "50" is the first and smallest.
                    pref.setEntries(vals); pref.setEntryValues(vals); pref.setDefaultValue(vals[0]);
                    catEtc.addPreference(pref); }

                {Preference pref = new Preference(settingAct, null);
                    pref.setTitle(R.string.bsa_resetrecent_t);
                    // The number 50 is passed as a format argument into the summary string.
                    pref.setSummary(getString(R.string.bsa_resetrecent_s,50));
                    MultiRoleHolder holder = new MultiRoleHolder(this, pref, 23, false);
                    pref.setOnPreferenceClickListener(holder);
                    catEtc.addPreference(pref); }
            }
        }
        // Installed only after every preference has been added. Categories appear in the order
        // they were added: version, display, photo, font size, map view, dialog, etc.
        setPreferenceScreen(prefScreen);
    }
}
