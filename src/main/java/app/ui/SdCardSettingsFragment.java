/*
 * Builds the storage settings screen in code for SdCardManageAct. A version header comes first,
 * then a settings category with switches for the primary storage path, the SD card cache and SAF
 * access, plus an SD path text field below API 29. A copy category with one action follows. The
 * switches are stored on the activity and wired to SdCardPrefListener, PickListener and
 * MultiCallback2 handlers. Initial states come from SdCardManageAct and a cached SAF Uri, and the
 * screen is attached only at the end with setPreferenceScreen.
 */
package app.ui;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

public class SdCardSettingsFragment extends PreferenceFragmentCompat {

	public SdCardManageAct activity;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// The preference manager's context must be an SdCardManageAct, or this cast throws.
		activity = (SdCardManageAct)getPreferenceManager().getContext();
		PreferenceScreen psRoot = getPreferenceManager().createPreferenceScreen(activity);

		// バージョン
        PreferenceCategory pcVersion = new PreferenceCategory(activity, null);
        pcVersion.setTitle(getString(R.string.sa_cat_version) + AppUtil.getVersionName(activity));
        psRoot.addPreference(pcVersion);

		PreferenceCategory pcSet = new PreferenceCategory(activity, null);
		pcSet.setTitle(R.string.scma_cat_set);
		psRoot.addPreference(pcSet);

		// Kept in an activity field, so each rebuild replaces the activity's reference with a new
		// switch.
		activity.sdPathPreference = new SwitchPreferenceCompat(activity, null);
		SwitchPreferenceCompat sdPathPreference = activity.sdPathPreference;
		sdPathPreference.setTitle(R.string.scma_set1_t);
		sdPathPreference.setSummary(getString(R.string.scma_set1_s) + SdCardManageAct.getPrimaryStoragePath(activity));
		sdPathPreference.setDefaultValue(Boolean.TRUE);
		pcSet.addPreference(sdPathPreference);

		activity.cachePreference = new SwitchPreferenceCompat(activity, null);
		SwitchPreferenceCompat cachePreference = activity.cachePreference;
		cachePreference.setDefaultValue(Boolean.FALSE);
		cachePreference.setTitle(R.string.scma_set2_t);
		cachePreference.setSummary(getString(R.string.scma_set2_s) + SdCardManageAct.getSdPath(activity));
		pcSet.addPreference(cachePreference);

		// On API 29 and up, the cache switch is disabled while no SD path is known.
		if (Build.VERSION.SDK_INT >= 29 && TextUtils.isEmpty(SdCardManageAct.getSdPath(activity))) {
    		cachePreference.setEnabled(false);
    	}
		sdPathPreference.setOnPreferenceChangeListener(new SdCardPrefListener(this, cachePreference, 0));

		cachePreference.setOnPreferenceChangeListener(new androidx.appcompat.app.PickListener(this, sdPathPreference, cachePreference, 17, false));

    	activity.safPreference = new SwitchPreferenceCompat(activity, null);
    	SwitchPreferenceCompat safPreference = activity.safPreference;
        // The SAF Uri is cached in GeoJsonUtil.lastUri. Only a null cache triggers a lookup, so
        // a null result is looked up again the next time the screen is built.
        Uri uri = GeoJsonUtil.lastUri;
        if (uri == null) {
			uri = GeoJsonUtil.getSafUri(activity, "P1");
			GeoJsonUtil.lastUri = uri;
		}
		safPreference.setChecked(uri != null);

		// The two switches are set opposite each other. When isSdPathEnabled is true the cache
		// switch is on and the primary path switch is off, and the reverse otherwise; this
		// overrides their default values.
		boolean sdPathEnabled = SdCardManageAct.isSdPathEnabled(activity);
		sdPathPreference.setChecked(!sdPathEnabled);
		cachePreference.setChecked(sdPathEnabled);
		if (Build.VERSION.SDK_INT < 29) {
			EditTextPreference editPreference = new EditTextPreference(activity, null);
			// If setSdPath accepts the current path, that path becomes the text default; otherwise
			// the storage helper's detected SD card path does.
			if (SdCardManageAct.setSdPath(activity, SdCardManageAct.getSdPath(activity))) {
				editPreference.setDefaultValue(SdCardManageAct.getSdPath(activity));
			} else {
				editPreference.setDefaultValue(SdCardManageAct.newStorageHelper().getSdCardPath(activity));
			}
			editPreference.setTitle(R.string.scma_sdpath_t);
			editPreference.setSummary(R.string.scma_sdpath_s);
			editPreference.setDialogTitle(R.string.scma_sdpath_dt);
			editPreference.setDialogMessage(R.string.scma_sdpath_dm);
			editPreference.setOnPreferenceChangeListener(new SdCardPrefListener(this, cachePreference, 1));
			pcSet.addPreference(editPreference);
		}

		safPreference.setTitle(R.string.scma_saf_t);
		safPreference.setSummary(R.string.scma_saf_s);
		safPreference.setOnPreferenceChangeListener(new SdCardPrefListener(this, safPreference, 2));

		boolean isQorLater;
		// True from API 21 upward, so the SAF switch is disabled only below API 21.
		if (Build.VERSION.SDK_INT < 21) {
			isQorLater = false;
		} else {
			isQorLater = true;
		}
		safPreference.setEnabled(isQorLater); // SDKバージョンからSAF制御

		pcSet.addPreference(safPreference);

        PreferenceCategory pcCopy = new PreferenceCategory(activity, null);
        pcCopy.setTitle(R.string.scma_cat_copy);
        psRoot.addPreference(pcCopy);

        Preference copyPreference = new Preference(activity, null);
        copyPreference.setTitle(R.string.scma_copy1_t);
        copyPreference.setSummary(R.string.scma_copy1_s);
        copyPreference.setOnPreferenceClickListener(new MultiCallback2(10,this));
        pcCopy.addPreference(copyPreference);

        // Copying is enabled only if the cache switch was checked when the screen was built, which
        // follows isSdPathEnabled above.
        if (!cachePreference.isChecked()) {
        	copyPreference.setEnabled(false);
        }

		setPreferenceScreen(psRoot);
	}
}
