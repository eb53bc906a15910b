package app.ui;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

/**
 * Builds the storage settings screen in code. The three switches are also stored in fields on the
 * activity.
 */
public class SdCardSettingsFragment extends androidx.preference.p_2 {

	public SdCardManageAct activity;

	@Override
	public final void K() {
		activity = (SdCardManageAct)T.a;
		PreferenceScreen psRoot = T.a(activity);

		// バージョン
        PreferenceCategory pcVersion = new PreferenceCategory(activity, null);
        pcVersion.A(l(R.string.sa_cat_version) + AppUtil.getVersionName(activity));
        psRoot.D(pcVersion);

		PreferenceCategory pcSet = new PreferenceCategory(activity, null);
		pcSet.z(R.string.scma_cat_set);
		psRoot.D(pcSet);

		activity.sdPathPreference = new SwitchPreferenceCompat(activity, null);
		SwitchPreferenceCompat sdPathPreference = activity.sdPathPreference;
		sdPathPreference.z(R.string.scma_set1_t);
		sdPathPreference.y(l(R.string.scma_set1_s) + SdCardManageAct.getInPath(activity));
		sdPathPreference.M0 = Boolean.TRUE;
		pcSet.D(sdPathPreference);

		activity.cachePreference = new SwitchPreferenceCompat(activity, null);
		SwitchPreferenceCompat cachePreference = activity.cachePreference;
		cachePreference.M0 = Boolean.FALSE;
		cachePreference.z(R.string.scma_set2_t);
		cachePreference.y(l(R.string.scma_set2_s) + SdCardManageAct.getSdPath(activity));
		pcSet.D(cachePreference);

		// This applies only on API 29 and later when no SD path is stored.
		if (Build.VERSION.SDK_INT >= 29 && TextUtils.isEmpty(SdCardManageAct.getSdPath(activity))) {
    		cachePreference.u(false);
    	}
		sdPathPreference.x0 = new SdCardPrefListener(this, cachePreference, 0);

		cachePreference.x0 = new androidx.appcompat.app.u0_2(this, sdPathPreference, cachePreference, 17, false);

    	activity.safPreference = new SwitchPreferenceCompat(activity, null);
    	SwitchPreferenceCompat safPreference = activity.safPreference;
        // The SAF Uri is cached in GeoJsonUtil.pendingUri. Only a null cache triggers a lookup, so
        // a null result is looked up again the next time the screen is built.
        Uri uri = GeoJsonUtil.pendingUri;
        if (uri == null) {
			uri = GeoJsonUtil.getSafUri(activity, "P1");
			GeoJsonUtil.pendingUri = uri;
		}
		safPreference.D(uri != null);

		// The two switches always receive opposite values derived from isSdPathEnabled.
		boolean sdPathEnabled = SdCardManageAct.isSdPathEnabled(activity);
		sdPathPreference.D(!sdPathEnabled);
		cachePreference.D(sdPathEnabled);
		// The editable path entry exists only below API 29. If setSdPath rejects the stored path,
		// the storage helper's default path is shown instead.
		if (Build.VERSION.SDK_INT < 29) {
			EditTextPreference editPreference = new EditTextPreference(activity, null);
			if (SdCardManageAct.setSdPath(activity, SdCardManageAct.getSdPath(activity))) {
				editPreference.M0 = SdCardManageAct.getSdPath(activity);
			} else {
				editPreference.M0 = SdCardManageAct.newStorageHelper().getDefaultPath(activity);
			}
			editPreference.z(R.string.scma_sdpath_t);
			editPreference.x(R.string.scma_sdpath_s);
			editPreference.E(R.string.scma_sdpath_dt);
			editPreference.D(R.string.scma_sdpath_dm);
			editPreference.x0 = new SdCardPrefListener(this, cachePreference, 1);
			pcSet.D(editPreference);
		}

		safPreference.z(R.string.scma_saf_t);
		safPreference.x(R.string.scma_saf_s);
		safPreference.x0 = new SdCardPrefListener(this, safPreference, 2);

		boolean isQorLater;
		// True from API 21 upward.
		if (Build.VERSION.SDK_INT < 21) {
			isQorLater = false;
		} else {
			isQorLater = true;
		}
		safPreference.u(isQorLater); // SDKバージョンからSAF制御

		pcSet.D(safPreference);

        PreferenceCategory pcCopy = new PreferenceCategory(activity, null);
        pcCopy.z(R.string.scma_cat_copy);
        psRoot.D(pcCopy);

        Preference copyPreference = new Preference(activity, null);
        copyPreference.z(R.string.scma_copy1_t);
        copyPreference.x(R.string.scma_copy1_s);
        copyPreference.y0 = new MultiCallback2(10,this);
        pcCopy.D(copyPreference);

        // Reads cachePreference, so this must stay after that preference's setup above.
        if (!cachePreference.g()) {
        	copyPreference.u(false);
        }

		L(psRoot);
	}
}
