package app.geojson;

import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.p_2;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesSettingAct;

import app.ui.AltitudeHelper;
import app.ui.AppUtil;

import app.ui.StringUtil;

/**
 * Builds the 3D map settings screen in code: a version header, then the 3D map, playback and
 * detail categories, plus a VR category on VR builds only.
 */
public class GlesSettingFragment extends p_2 {
	public GlesSettingAct activity;
	public SwitchPreferenceCompat ignoreLongTimePref;
	@Override
	public final void K() {
		// The cast throws ClassCastException unless T.a is a GlesSettingAct.
		this.activity = (GlesSettingAct) T.a;
		PreferenceScreen ps = T.a(activity);
		Preference p;
		PreferenceCategory pc2;

		PreferenceCategory pc = new PreferenceCategory(activity, null);
		// The version name from AppUtil follows the resource text directly, with no separator
		// added here.
		pc.A(l(R.string.sa_cat_version)+AppUtil.getVersionName(activity));
		ps.D(pc);

		pc = new PreferenceCategory(activity, null);
		pc.z(R.string.mnx_3dmap);
		ps.D(pc);
		
		EditTextPreference tp = new EditTextPreference(activity, null);
		tp.n1 = new AltitudeHelper(14);
		tp.w("GLES_IS");
		tp.M0 = "70";
		tp.z(R.string.glsa_iconsize_t);
		tp.x(R.string.glsa_iconsize_s);
		tp.E(R.string.glsa_iconsize_t);
		tp.D(R.string.glsa_iconsize_s);
		pc.D(tp);
		
		tp = new EditTextPreference(activity, null);
		tp.n1 = new AltitudeHelper(15);
		tp.w("GLES_ZF");
		tp.M0 = "1.5";
		tp.z(R.string.glsa_zfactor_t);
		tp.x(R.string.glsa_zfactor_s);
		tp.E(R.string.glsa_zfactor_t);
		tp.D(R.string.glsa_zfactor_s);
		pc.D(tp);
		
		ListPreference lp = new ListPreference(activity, null);
		StringUtil.setListPreference(
				lp, 
				"GLES_TC", 
				R.string.gsa_trackcolor_t, 
				R.string.gsa_trackcolor_s, 
				R.string.gsa_trackcolor_t);
		// These labels pair with the values on the next line by position, so both arrays must stay
		// the same length.
		lp.m1 = new String[] {
				l(R.string.gsa_trackcolor_s1), 
				l(R.string.gsa_trackcolor_s2)};
		lp.n1 = new String[] {"0","1"};
		// String.valueOf(1) yields "1", the second of the two values above.
		lp.M0 = String.valueOf(1);
		pc.D(lp);
		// The index passed to PrefChangeListener tells its uses apart: 0 here, and 1 for the
		// time-speed switch.
		lp.x0 = new PrefChangeListener(this, 0);

		pc2 = new PreferenceCategory(activity, null);
		pc2.A(m(R.string.gmsa_playing_t, "(3D, VR)"));
		ps.D(pc2);

		SwitchPreferenceCompat spc = new SwitchPreferenceCompat(activity, null);
		// This key must match the "GLES_TPTS" literal read below for ignoreLongTimePref.
		spc.w("GLES_TPTS");
		spc.z(R.string.gmsa_playing_timespeed_t);
		spc.x(R.string.gmsa_playing_timespeed_s);
		// Keep this TRUE in step with the true fallback passed to getBoolean for the same key
		// below.
		spc.M0 = Boolean.TRUE;
		pc2.D(spc);
		spc.x0 = new PrefChangeListener(this, 1);
		
		// Held in a field, unlike the other switches, so it stays reachable after this method
		// returns.
		this.ignoreLongTimePref = new SwitchPreferenceCompat(activity, null);
		this.ignoreLongTimePref.w("GLES_TPNLT");
		this.ignoreLongTimePref.z(R.string.gsa_play_ignore_longtime_t);
		this.ignoreLongTimePref.x(R.string.gsa_play_ignore_longtime_t);
		this.ignoreLongTimePref.M0 = Boolean.TRUE;
		pc2.D(ignoreLongTimePref);
		// only enabled while the time-speed switch is on
		ignoreLongTimePref.u(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("GLES_TPTS", true));
		
		spc = new SwitchPreferenceCompat(activity, null);
		spc.w("GLES_TPST");
		spc.M0 = Boolean.TRUE;
		spc.z(R.string.gsa_play_showtime_t);
		spc.x(R.string.gsa_play_showtime_t);
		pc2.D(spc);
		
		spc = new SwitchPreferenceCompat(activity, null);
		spc.w("GLES_TPSPL");
		spc.M0 = Boolean.TRUE;
		spc.z(R.string.gsa_play_showlabel_t);
		spc.x(R.string.gsa_play_showlabel_t);
		pc2.D(spc);
		
		tp = new EditTextPreference(activity, null);
		tp.n1 = new AltitudeHelper(14);
		tp.w("GLES_TPPLS");
		tp.M0 = "70";
		tp.z(R.string.gsa_playerlabel_size_t);
		tp.x(R.string.gsa_playerlabel_size_s);
		tp.E(R.string.gsa_playerlabel_size_t);
		tp.D(R.string.gsa_playerlabel_size_s);
		pc2.D(tp);

		pc = new PreferenceCategory(activity, null);
		pc.z(R.string.sa_cat_detail);
		ps.D(pc);

		lp = new ListPreference(activity, null);
		StringUtil.setListPreference(
				lp, 
				"GLES_ZSS", 
				R.string.glsa_zshiftsense_t, 
				R.string.glsa_zshiftsense_s, 
				R.string.glsa_zshiftsense_t);
		// The three values below must line up, in order, with the items of
		// R.array.gles_zshift_key.
		lp.G(R.array.gles_zshift_key);
		lp.n1 = new String[] {"1", "2", "3"};
		lp.M0 = "2";
		pc.D(lp);

		lp = new ListPreference(activity, null);
		StringUtil.setListPreference(
				lp, 
				"GLES_QM", 
				R.string.gsa_qualitymode_t, 
				R.string.gsa_qualitymode_s, 
				R.string.gsa_qualitymode_t);
		// The three values below must line up, in order, with the items of
		// R.array.gles_qualitymode_key.
		lp.G(R.array.gles_qualitymode_key);
		lp.n1 = new String[] {"0", "1", "2"};
		lp.M0 = "0";
		pc.D(lp);

		p = new SwitchPreferenceCompat(activity, null);
		p.w("GLES_UWH");
		p.M0 = Boolean.TRUE;
		p.z(R.string.gsa_wmt_hireso_t);
		p.x(R.string.gsa_wmt_hireso_s);
		pc.D(p);
		
		// The VR category and its keys are added only when the version name ends with "VR".
		if(AppUtil.getVersionName(activity).endsWith("VR")){
			pc = new PreferenceCategory(activity, null);
			pc.z(R.string.glsa_vr);
			ps.D(pc);
			
			p = new SwitchPreferenceCompat(activity, null);
			p.w("GLES_VSBT");
			p.M0 = Boolean.TRUE;
			p.z(R.string.glsa_vrbutton_t);
			p.x(R.string.glsa_vrbutton_t);
			pc.D(p);
			
			p = new SwitchPreferenceCompat(activity, null);
			p.w("GLES_VDLMO");
			p.M0 = Boolean.FALSE;
			p.z(R.string.gsa_disable_lookingmenu_t);
			p.x(R.string.gsa_disable_lookingmenu_s);
			pc.D(p);
			
			tp = new EditTextPreference(activity, null);
			tp.n1 = new AltitudeHelper(14);
			tp.w("GLES_VRSRA");
			tp.M0 = "100";
			tp.z(R.string.glsa_vrstd_reliefalpha_t);
			tp.x(R.string.glsa_vrstd_reliefalpha_s);
			tp.E(R.string.glsa_vrstd_reliefalpha_t);
			tp.D(R.string.glsa_vrstd_reliefalpha_s);
			pc.D(tp);

			tp = new EditTextPreference(activity, null);
			tp.n1 = new AltitudeHelper(14);
			tp.w("GLES_VRWRA3");
			tp.M0 = "0";
			tp.z(R.string.glsa_vrwmt_reliefalpha_t);
			tp.x(R.string.glsa_vrwmt_reliefalpha_s);
			tp.E(R.string.glsa_vrwmt_reliefalpha_t);
			tp.D(R.string.glsa_vrwmt_reliefalpha_s);
			pc.D(tp);

			tp = new EditTextPreference(activity, null);
			tp.w("GLES_VRERA3");
			tp.M0 = "0";
			tp.z(R.string.glsa_vrext_reliefalpha_t);
			tp.x(R.string.glsa_vrext_reliefalpha_s);
			tp.E(R.string.glsa_vrext_reliefalpha_t);
			tp.D(R.string.glsa_vrext_reliefalpha_s);
			pc.D(tp);
			
			spc = new SwitchPreferenceCompat(activity, null);
			spc.w("GLES_VRSADD");
			spc.M0 = Boolean.TRUE;
			spc.z(R.string.bsa_bookmark_dispaddress_t);
			spc.x(R.string.bsa_bookmark_dispaddress_t);
			pc.D(spc);
		}
		
		// Runs only after every category and entry has been added to ps.
		L(ps);
	}
}
