/*
 * Serves as several small callbacks chosen by mode. As a preference listener it copies the new
 * value into a cached setting in SettingsStore, as a renderer it decodes a cached tile bitmap, and
 * it also sets a tab indicator. Every preference change is accepted.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.TabHost;

import androidx.preference.Preference;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.SettingAct;

import java.io.Serializable;
import java.util.Date;

public final class SettingApplier
implements Preference.OnPreferenceChangeListener, BitmapRenderer2{
	public final int mode;
	public SettingApplier(int mode) {this.mode = mode;
	}
	// Stores the changed preference value into the cached settings selected by mode
	@Override
	public boolean onPreferenceChange(Preference preference, Object obj) {
		// Boolean values are cast directly. String values are parsed as numbers in cases 8, 10,
		// 12, 14 and default, where a non-numeric string throws.
		switch(mode) {
		case 0:
			SettingsStore.cachedFlagI=(Boolean) obj;
			return true;
		case 1:
			return true;
		case 2:
			SettingsStore.cachedFlagJ = (Boolean) obj;
			return true;
		case 3:
			SettingsStore.cachedExmapNd = (String) obj;
			return true;

		case 4:
			SettingsStore.cachedGjMwmr = (Boolean) obj;
			return true;
		case 5:
			// Cases 5 and 9 ignore the new value and clear the cached field to null.
			SettingsStore.cachedGjLs = null;
			return true;
		case 6:
			SettingsStore.cachedGjEopl = (Boolean) obj;
			return true;
		case 7:
			SettingsStore.cachedRrdblt = (Boolean) obj;
			return true;
		case 8:
			int v = Integer.parseInt((String)obj);
			SettingsStore.cachedIntB = v;
			// For example, 500 turns smooth rotation on and 1000 turns it off.
			MapOverlay.smoothRotation = (v < 1000);
			return true;
		case 9:
			SettingsStore.cachedDtlas = null;
			return true;
		case 10:
			SettingsStore.cachedPinSensitivity = Float.valueOf((String)obj);
			return true;
		case 11:
			ui.MapState.pinRotate = SettingsStore.cachedFlagY = (Boolean) obj;
			return true;
		case 12:
			SettingsStore.cachedSrfa = Float.valueOf((String) obj);
			return true;
		case 13:
			SettingsStore.cachedFlagA =  (Boolean) obj;
			return true;
		case 14:
			SettingsStore.cachedTrackballSense = Integer.valueOf((String)obj);
			return true;
		// Any mode not listed above lands here, including 16 and 20, which the other methods use.
		default:
			SettingsStore.cachedYtgUpdate = Integer.valueOf((String) obj);
			SettingAct.logSetting("UPDATED ytgUpdateMsec:" + SettingsStore.cachedYtgUpdate);
			return true;
		}

	}

	@Override
	public Bitmap renderBitmap(int palette, int queryIndex, int x, int y,
			Date requestedAt, float scale) {
		switch(mode){
		case 20:
			return ImageLoader2.decodeCachedBitmap(TileImageLoader.buildCacheName(palette, queryIndex, x, y),palette, true, requestedAt, false);
		}
		return ImageLoader2.decodeCachedBitmap(TileImageLoader.buildCacheName(palette, queryIndex, x, y),palette, true, requestedAt, false);
	}

	@SuppressWarnings("deprecation")
	public TabHost.TabSpec setTabIndicator(TabHost.TabSpec tab, MainAct main, String tag) {
		switch(mode){
		case 16:
			return tab.setIndicator(tag);
		}
		// Mode 16 gets a plain text label. Every other mode gets a custom view built from the tag.
		return tab.setIndicator(new MimiTabView(main,tag));
	}
}
