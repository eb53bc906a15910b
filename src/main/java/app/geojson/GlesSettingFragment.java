/*
 * Builds the 3D map settings screen entirely in code, with no XML, inside onCreatePreferences. It
 * adds a version header, 3D map options, playback options (3D, VR) and detail options, each
 * preference with a key and a default value. A VR category is added only when the version name
 * ends with "VR". The time-speed switch and the track-colour list get change listeners that are
 * told apart by an index. The ignore-long-time switch is kept in a field, and its enabled state
 * comes from the stored time-speed value.
 */
package app.geojson;

import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesSettingAct;

import app.ui.AltitudeHelper;
import app.ui.AppUtil;

import app.ui.StringUtil;

public class GlesSettingFragment extends PreferenceFragmentCompat {
	public GlesSettingAct activity;
	public SwitchPreferenceCompat ignoreLongTimePref;
	@Override
	public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
		// The hosting context must be a GlesSettingAct, or this cast throws.
		this.activity = (GlesSettingAct) getPreferenceManager().getContext();
		// Preferences are attached to this screen one category at a time, and the finished screen
		// is installed only at the end of the method.
		PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(activity);
		Preference p;
		PreferenceCategory pc2;

		PreferenceCategory pc = new PreferenceCategory(activity, null);
		// The category is used as a header: its title is the version label followed by the app's
		// version name.
		pc.setTitle(getString(R.string.sa_cat_version)+AppUtil.getVersionName(activity));
		ps.addPreference(pc);

		pc = new PreferenceCategory(activity, null);
		pc.setTitle(R.string.mnx_3dmap);
		ps.addPreference(pc);
		
		EditTextPreference tp = new EditTextPreference(activity, null);
		// The edit field is set up through AltitudeHelper with argument 14; the z-factor field
		// below uses 15.
		tp.setOnBindEditTextListener(new AltitudeHelper(14));
		tp.setKey("GLES_IS");
		// Values are stored as strings, so numeric defaults such as "70" and "1.5" are given as
		// text.
		tp.setDefaultValue("70");
		tp.setTitle(R.string.glsa_iconsize_t);
		tp.setSummary(R.string.glsa_iconsize_s);
		tp.setDialogTitle(R.string.glsa_iconsize_t);
		tp.setDialogMessage(R.string.glsa_iconsize_s);
		pc.addPreference(tp);
		
		tp = new EditTextPreference(activity, null);
		tp.setOnBindEditTextListener(new AltitudeHelper(15));
		tp.setKey("GLES_ZF");
		tp.setDefaultValue("1.5");
		tp.setTitle(R.string.glsa_zfactor_t);
		tp.setSummary(R.string.glsa_zfactor_s);
		tp.setDialogTitle(R.string.glsa_zfactor_t);
		tp.setDialogMessage(R.string.glsa_zfactor_s);
		pc.addPreference(tp);
		
		ListPreference lp = new ListPreference(activity, null);
		StringUtil.setListPreference(
				lp, 
				"GLES_TC", 
				R.string.gsa_trackcolor_t, 
				R.string.gsa_trackcolor_s, 
				R.string.gsa_trackcolor_t);
		lp.setEntries(new String[] {
				getString(R.string.gsa_trackcolor_s1), 
				getString(R.string.gsa_trackcolor_s2)});
		// The values line up by position with the two entries, so the default "1" selects the
		// second entry.
		lp.setEntryValues(new String[] {"0","1"});
		lp.setDefaultValue(String.valueOf(1));
		pc.addPreference(lp);
		// The index passed to PrefChangeListener tells this list (0) apart from the time-speed
		// switch (1).
		lp.setOnPreferenceChangeListener(new PrefChangeListener(this, 0));

		pc2 = new PreferenceCategory(activity, null);
		pc2.setTitle(getString(R.string.gmsa_playing_t, "(3D, VR)"));
		ps.addPreference(pc2);

		SwitchPreferenceCompat spc = new SwitchPreferenceCompat(activity, null);
		spc.setKey("GLES_TPTS");
		spc.setTitle(R.string.gmsa_playing_timespeed_t);
		spc.setSummary(R.string.gmsa_playing_timespeed_s);
		spc.setDefaultValue(Boolean.TRUE);
		pc2.addPreference(spc);
		spc.setOnPreferenceChangeListener(new PrefChangeListener(this, 1));
		
		// Held in a field so that the preference can still be reached after the screen is built.
		this.ignoreLongTimePref = new SwitchPreferenceCompat(activity, null);
		this.ignoreLongTimePref.setKey("GLES_TPNLT");
		this.ignoreLongTimePref.setTitle(R.string.gsa_play_ignore_longtime_t);
		this.ignoreLongTimePref.setSummary(R.string.gsa_play_ignore_longtime_t);
		this.ignoreLongTimePref.setDefaultValue(Boolean.TRUE);
		pc2.addPreference(ignoreLongTimePref);
		// only enabled while the time-speed switch is on
		ignoreLongTimePref.setEnabled(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("GLES_TPTS", true));
		
		spc = new SwitchPreferenceCompat(activity, null);
		spc.setKey("GLES_TPST");
		spc.setDefaultValue(Boolean.TRUE);
		spc.setTitle(R.string.gsa_play_showtime_t);
		spc.setSummary(R.string.gsa_play_showtime_t);
		pc2.addPreference(spc);
		
		spc = new SwitchPreferenceCompat(activity, null);
		spc.setKey("GLES_TPSPL");
		spc.setDefaultValue(Boolean.TRUE);
		spc.setTitle(R.string.gsa_play_showlabel_t);
		spc.setSummary(R.string.gsa_play_showlabel_t);
		pc2.addPreference(spc);
		
		tp = new EditTextPreference(activity, null);
		tp.setOnBindEditTextListener(new AltitudeHelper(14));
		tp.setKey("GLES_TPPLS");
		tp.setDefaultValue("70");
		tp.setTitle(R.string.gsa_playerlabel_size_t);
		tp.setSummary(R.string.gsa_playerlabel_size_s);
		tp.setDialogTitle(R.string.gsa_playerlabel_size_t);
		tp.setDialogMessage(R.string.gsa_playerlabel_size_s);
		pc2.addPreference(tp);

		pc = new PreferenceCategory(activity, null);
		pc.setTitle(R.string.sa_cat_detail);
		ps.addPreference(pc);

		lp = new ListPreference(activity, null);
		StringUtil.setListPreference(
				lp, 
				"GLES_ZSS", 
				R.string.glsa_zshiftsense_t, 
				R.string.glsa_zshiftsense_s, 
				R.string.glsa_zshiftsense_t);
		// The entry array comes from a resource and must have the same length as the three values
		// given next.
		lp.setEntries(R.array.gles_zshift_key);
		lp.setEntryValues(new String[] {"1", "2", "3"});
		lp.setDefaultValue("2");
		pc.addPreference(lp);

		lp = new ListPreference(activity, null);
		StringUtil.setListPreference(
				lp, 
				"GLES_QM", 
				R.string.gsa_qualitymode_t, 
				R.string.gsa_qualitymode_s, 
				R.string.gsa_qualitymode_t);
		// The three values "0", "1" and "2" pair by position with the resource array; the default
		// "0" is the first.
		lp.setEntries(R.array.gles_qualitymode_key);
		lp.setEntryValues(new String[] {"0", "1", "2"});
		lp.setDefaultValue("0");
		pc.addPreference(lp);

		p = new SwitchPreferenceCompat(activity, null);
		p.setKey("GLES_UWH");
		p.setDefaultValue(Boolean.TRUE);
		p.setTitle(R.string.gsa_wmt_hireso_t);
		p.setSummary(R.string.gsa_wmt_hireso_s);
		pc.addPreference(p);
		
		// The VR category and its five preferences exist only in builds whose version name ends
		// with "VR".
		if(AppUtil.getVersionName(activity).endsWith("VR")){
			pc = new PreferenceCategory(activity, null);
			pc.setTitle(R.string.glsa_vr);
			ps.addPreference(pc);
			
			p = new SwitchPreferenceCompat(activity, null);
			p.setKey("GLES_VSBT");
			p.setDefaultValue(Boolean.TRUE);
			p.setTitle(R.string.glsa_vrbutton_t);
			p.setSummary(R.string.glsa_vrbutton_t);
			pc.addPreference(p);
			
			p = new SwitchPreferenceCompat(activity, null);
			p.setKey("GLES_VDLMO");
			p.setDefaultValue(Boolean.FALSE);
			p.setTitle(R.string.gsa_disable_lookingmenu_t);
			p.setSummary(R.string.gsa_disable_lookingmenu_s);
			pc.addPreference(p);
			
			tp = new EditTextPreference(activity, null);
			tp.setOnBindEditTextListener(new AltitudeHelper(14));
			tp.setKey("GLES_VRSRA");
			tp.setDefaultValue("100");
			tp.setTitle(R.string.glsa_vrstd_reliefalpha_t);
			tp.setSummary(R.string.glsa_vrstd_reliefalpha_s);
			tp.setDialogTitle(R.string.glsa_vrstd_reliefalpha_t);
			tp.setDialogMessage(R.string.glsa_vrstd_reliefalpha_s);
			pc.addPreference(tp);

			tp = new EditTextPreference(activity, null);
			tp.setOnBindEditTextListener(new AltitudeHelper(14));
			tp.setKey("GLES_VRWRA3");
			tp.setDefaultValue("0");
			tp.setTitle(R.string.glsa_vrwmt_reliefalpha_t);
			tp.setSummary(R.string.glsa_vrwmt_reliefalpha_s);
			tp.setDialogTitle(R.string.glsa_vrwmt_reliefalpha_t);
			tp.setDialogMessage(R.string.glsa_vrwmt_reliefalpha_s);
			pc.addPreference(tp);

			// Unlike the two relief-alpha fields above, this field sets no bind listener for its
			// edit field.
			tp = new EditTextPreference(activity, null);
			tp.setKey("GLES_VRERA3");
			tp.setDefaultValue("0");
			tp.setTitle(R.string.glsa_vrext_reliefalpha_t);
			tp.setSummary(R.string.glsa_vrext_reliefalpha_s);
			tp.setDialogTitle(R.string.glsa_vrext_reliefalpha_t);
			tp.setDialogMessage(R.string.glsa_vrext_reliefalpha_s);
			pc.addPreference(tp);
			
			spc = new SwitchPreferenceCompat(activity, null);
			spc.setKey("GLES_VRSADD");
			spc.setDefaultValue(Boolean.TRUE);
			spc.setTitle(R.string.bsa_bookmark_dispaddress_t);
			spc.setSummary(R.string.bsa_bookmark_dispaddress_t);
			pc.addPreference(spc);
		}
		
		// Installed last, after every preference has been added; rootKey is not used.
		setPreferenceScreen(ps);
	}
}
