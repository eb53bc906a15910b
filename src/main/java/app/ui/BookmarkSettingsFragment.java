package app.ui;

import android.os.Build;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.p_2;
import androidx.preference.s_2;

import com.selrovio.chizroid.BookmarkSettingAct;
import com.selrovio.chizroid.R;

import app.dispatch.MultiRoleHolder;
import app.parcel2.CompassSensorSource;
import util.DialogUtil;

/**
 * Builds the bookmark settings screen in code; each category is attached to the screen before any
 * preference is put in it.
 */
public class BookmarkSettingsFragment extends p_2 {

    public BookmarkSettingAct settingAct;

    @Override
    public final void K() {
        s_2 manager = this.T;
        PreferenceScreen prefScreen = manager.a(settingAct = (BookmarkSettingAct) manager.a);

        { PreferenceCategory cat = new PreferenceCategory(settingAct, null);
            // This category holds no preferences; its title alone shows the app version after the
            // label.
            cat.A(l(R.string.sa_cat_version) + AppUtil.getVersionName(settingAct));
            prefScreen.D(cat); }

        // -------------Display--------------

        {PreferenceCategory catDisp = new PreferenceCategory(settingAct, null);
            catDisp.z(R.string.bsa_cat_disp);
            prefScreen.D(catDisp);

            {SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                pref.w("PK_BOOKMARK_DISP_ADDRESS");
                pref.M0 = Boolean.TRUE;
                pref.z(R.string.bsa_bookmark_dispaddress_t);
                pref.x(R.string.bsa_bookmark_dispaddress_s);
                catDisp.D(pref); }

            {SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                pref.w("PK_BM_D_ALT");
                pref.M0 = Boolean.TRUE;
                pref.z(R.string.bsa_bookmark_dispalt_t);
                pref.x(R.string.bsa_bookmark_dispalt_s);
                catDisp.D(pref); }

            {SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                pref.w("PK_BM_D_THUM");
                pref.M0 = Boolean.TRUE;
                pref.z(R.string.bsa_bookmark_dispthumb_t);
                pref.x(R.string.bsa_bookmark_dispthumb_s);
                catDisp.D(pref); }

            {SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                // Unlike the switches above, this one and the next default to off.
                pref.w("PK_BOOKMARK_LINE_REDUCE");
                pref.M0 = Boolean.FALSE;
                pref.z(R.string.bsa_linereduce_t);
                pref.x(R.string.bsa_linereduce_s);
                pref.x0 = new CompassSensorSource(20);
                catDisp.D(pref); }

            {SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                pref.w("PK_BM_XY60");
                pref.M0 = Boolean.FALSE;
                pref.z(R.string.bsa_bookmark_xy60_t);
                pref.x(R.string.bsa_bookmark_xy60_s);
                pref.x0 = new CompassSensorSource(21);
                catDisp.D(pref); }

            if ( Build.VERSION.SDK_INT>=29 ) {// SDK29 Android10 :bookmark(Photo)
                PreferenceCategory catPhoto = new PreferenceCategory(settingAct, null);
                catPhoto.z(R.string.mlx_btn_photo);
                prefScreen.D(catPhoto);
                SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                // Android 11 and later read their own key, defaulting to on, while Android 10
                // keeps a separate key defaulting to off, so a value saved under one is never read
                // under the other.
                boolean bDefVal = Build.VERSION.SDK_INT>=30;//SDK30 Android11
                pref.w(bDefVal ? "PK_BM_PTMS_11" : "PK_BM_PTMS_10");
                pref.M0 = bDefVal;
                pref.z(R.string.sa_photo_to_mediastore_t);
                pref.x(R.string.sa_photo_to_mediastore_s);
                catPhoto.D(pref);
            }

            {//font
                PreferenceCategory catDispF = new PreferenceCategory(settingAct, null);
                catDispF.z(R.string.bsa_cat_fontsize);
                prefScreen.D(catDispF);

                // values keep the numbers, the first entry label is replaced by the "system" text
                String[] vals = {"-1","10","13","15","17","20","22","25"};
                // The copy must come before the label swap below; afterwards the two arrays differ
                // only at index 0, where "-1" stays the stored value.
                String[] vals9k = new String[vals.length];
                System.arraycopy(vals, 0, vals9k, 0, vals.length);
                vals[0] = l(R.string.gma_group_system);

                {ListPreference pref = new ListPreference(settingAct, null);
                    DialogUtil.setupListPreference(pref, "PK_FSIZE_TITLE2", R.string.bsa_fontsize_title_t, R.string.bsa_fontsize_title_t, R.string.bsa_fontsize_title_t);
                    // All three font-size lists share these arrays and the "-1" default, so
                    // editing the arrays changes every list at once.
                    pref.m1=vals; pref.n1=vals9k; pref.M0="-1";
                    pref.x0 = new CompassSensorSource(22);
                    catDispF.D(pref); }

                {ListPreference pref = new ListPreference(settingAct, null);
                    DialogUtil.setupListPreference(pref, "PK_FSIZE_DESC2", R.string.bsa_fontsize_desc_t, R.string.bsa_fontsize_desc_t, R.string.bsa_fontsize_desc_t);
                    pref.m1=vals; pref.n1=vals9k; pref.M0="-1";
                    pref.x0 = new CompassSensorSource(23);
                    catDispF.D(pref); }

                {ListPreference pref = new ListPreference(settingAct, null);
                    DialogUtil.setupListPreference(pref, "PK_FSIZE_POSITION2", R.string.bsa_fontsize_pos_t, R.string.bsa_fontsize_pos_t, R.string.bsa_fontsize_pos_t);
                    pref.m1=vals; pref.n1=vals9k; pref.M0="-1";
                    pref.x0 = new CompassSensorSource(24);
                    catDispF.D(pref); }
            }

            {PreferenceCategory catDispM = new PreferenceCategory(settingAct, null);
                catDispM.z(R.string.bsa_cat_mapview);
                prefScreen.D(catDispM);

                final String[] vals={"1","2"};
                {ListPreference pref = new ListPreference(settingAct, null);
                    DialogUtil.setupListPreference(pref, "PK_BOOKMARK_SHOWDISTANCE2", R.string.bsa_showdist_limit_t, R.string.bsa_showdist_limit_s, R.string.bsa_showdist_limit_t);
                    pref.m1=vals; pref.n1=vals; pref.M0="2";
                    pref.x0 = new CompassSensorSource(25);
                    catDispM.D(pref); }

                {
                    SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                    pref.w("PK_BOOKMARK_SDER");
                    pref.M0 = Boolean.TRUE;
                    pref.z(R.string.bsa_distance_enablerouting_t);
                    pref.x(R.string.bsa_distance_enablerouting_s);
                    pref.x0 = new CompassSensorSource(26);
                    catDispM.D(pref); }

                {
                    Preference pref = new Preference(settingAct, null);
                    pref.z(R.string.bsa_bookmark_markcolor_t);
                    pref.x(R.string.bsa_bookmark_markcolor_s);
                    pref.y0 = new MultiCallback(10, this);
                    catDispM.D(pref); }

                {
                    // The resource array supplies labels paired by position with "0","1","2", so
                    // it must hold three items; the default is "1".
                    String[] vals9k = k().getStringArray(R.array.bsa_mapicontab_key);
                    String[] vals2=new String[]{"0","1","2"};
                    ListPreference pref = new ListPreference(settingAct, null);
                    DialogUtil.setupListPreference(pref, "PK_BM_MITAP2", R.string.bsa_mapicontab_t, R.string.bsa_mapicontab_s, R.string.bsa_mapicontab_t);
                    pref.m1 = vals9k; pref.n1 =  vals2; pref.M0 = vals2[1];
                    pref.x0 = new CompassSensorSource(27);
                    catDispM.D(pref); }

                {
                    // Same pairing as above: three labels for "0","1","2", with "1" as the
                    // default.
                    String[] vals9k = k().getStringArray(R.array.bsa_showphotodirection);
                    String[] vals2=new String[]{"0","1","2"};
                    ListPreference pref = new ListPreference(settingAct, null);
                    DialogUtil.setupListPreference(pref, "PK_BM_SPD2", R.string.bsa_show_photodirection_t, R.string.bsa_show_photodirection_s, R.string.bsa_show_photodirection_t);
                    pref.m1 = vals9k; pref.n1 = vals2; pref.M0 = vals2[1];
                    pref.x0 = new CompassSensorSource(18);
                    catDispM.D(pref); }

                {EditTextPreference pref = new EditTextPreference(settingAct, null);
                    pref.n1 = new AltitudeHelper(14);
                    pref.w("PK_BM_ETHS");
                    pref.M0 = "100";
                    pref.z(R.string.bas_editorthumbsize_t);
                    pref.x(R.string.bas_editorthumbsize_s);
                    pref.E(R.string.bas_editorthumbsize_t);
                    pref.D(R.string.bas_editorthumbsize_s);
                    catDispM.D(pref); }
            }

            {PreferenceCategory catDisp = new PreferenceCategory(settingAct, null);
                catDisp.z(R.string.bsa_cat_bookmark_dialog);
                prefScreen.D(catDisp);

                {SwitchPreferenceCompat pref = new SwitchPreferenceCompat(settingAct, null);
                    pref.w("PK_BM_DD_THUM");
                    pref.M0 = Boolean.TRUE;
                    pref.z(R.string.bsa_bookmark_dispthumb_t);
                    pref.x(R.string.bsa_bookmark_dispthumb_s);
                    pref.x0 = new CompassSensorSource(19);
                    catDisp.D(pref); }
            }

            //// ------------Etc-----------------
            {PreferenceCategory catEtc = new PreferenceCategory(settingAct, null);
                catEtc.z(R.string.bsa_cat_etc);
                prefScreen.D(catEtc);

                // The QR-code switch is added only on API 23 and later.
                if (Build.VERSION.SDK_INT >= 23) {
                    SwitchPreferenceCompat prefQrcode = new SwitchPreferenceCompat(settingAct, null);
                    prefQrcode.w("PK_BM_SQR");
                    prefQrcode.M0 = Boolean.TRUE;
                    prefQrcode.z(R.string.bsa_show_qrcode_t);
                    prefQrcode.x(R.string.bsa_show_qrcode_t);
                    catEtc.D(prefQrcode);
                }

                // Values double as labels; the default is the smallest, "50".
                final String[] vals={"50","100","200","500","1000"};
                {ListPreference pref = new ListPreference(settingAct, null);
                    DialogUtil.setupListPreference(pref, "PK_NEAR_LIMIT", R.string.bsa_nearlimit_t, R.string.bsa_nearlimit_s, R.string.bsa_nearlimit_t);
                    pref.m1=vals; pref.n1=vals; pref.M0=vals[0];
                    catEtc.D(pref); }

                {Preference pref = new Preference(settingAct, null);
                    pref.z(R.string.bsa_resetrecent_t);
                    pref.y(m(R.string.bsa_resetrecent_s,50));
                    MultiRoleHolder holder = new MultiRoleHolder(this, pref, 23, false);
                    pref.y0 = holder;
                    catEtc.D(pref); }
            }
        }
        L(prefScreen);
    }
}
