/*
 * Handles preference changes by kind. Kind 0 enables or disables the soonf preference to match the
 * new Boolean value; any other kind starts a CacheCleanThread on the track directory. Returning
 * true lets the preference store the new value.
 */
package app.ui;

import java.io.File;
import java.io.Serializable;

public final class PrefChangeListener implements androidx.preference.Preference.OnPreferenceChangeListener {

    public final int kind;
    public final GpxManageSettingFragment owner;

    public PrefChangeListener(GpxManageSettingFragment owner, int i) {
        this.kind = i;
        this.owner = owner;
    }

    @Override
    public final boolean onPreferenceChange(androidx.preference.Preference preference, Object newValue) {
        switch (this.kind) {
            case 0:
                this.owner.soonf.setEnabled((Boolean) newValue);
                break;
            default:
                File file = TrackStore.getTrackDir(this.owner.sa);
                new CacheCleanThread(1, file).start();
                break;
        }

        return true;
    }
}
