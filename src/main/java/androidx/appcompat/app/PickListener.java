/*
 * One listener class serves several dialogs, and kind decides which callback is in use:
 * onPreferenceChange for the storage switch, onHitsPicked for search hits, onResult for the group
 * export and accept for a pin colour. The generic fields b, c and d are cast to what each callback
 * expects, so a listener must be built with the objects its kind needs. showApiDisabledDialog is a
 * static helper that needs no instance.
 */
package androidx.appcompat.app;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import android.text.TextUtils;

import app.ui.BookmarkSaveTask;
import app.ui.BookmarkStorage;
import app.ui.ConfirmState;
import app.ui.DetachSafeProgressDialog;
import app.ui.ResultCallback4;
import app.ui.ReverseGeocodeRunnable;
import app.ui.SdCardClickListener;
import app.ui.SdCardSettingsFragment;
import app.ui.ShortCallback;
import app.ui.ClickHandler;
import app.ui.CommonGraphics;
import app.ui.YamareLink;

import com.selrovio.chizroid.MainAct;

import java.util.ArrayList;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

/**
 * The app's listener that several screens share, chosen by kind: each kind takes what the user
 * picked (a switch, search hits, a group, a pin colour). d is the owner, b and c the two
 * objects it works on. Kind 17 is the SD card switch of the storage screen: d the
 * SdCardSettingsFragment, b the internal storage switch and c the SD card switch. Kind 15 takes the
 * place search's picked hits (onHitsPicked): d the MainAct, b the search text, c the history URL. Kind 10 is
 * the group chosen for the Bluetooth exchange (BookmarkTaskRunnable 0): d the BookmarkTaskRunnable,
 * b the work folder, c the empty temp folder; the group is written there (ConfirmState 0).
 */
public final class PickListener implements Preference.OnPreferenceChangeListener, ResultCallback4, ShortCallback {
    public final int kind;
    public Object b;
    public Object c;
    public Object d;
    public boolean flag;

    /**
     * b, c and d start out null and must be set before any callback that reads them.
     */
    public PickListener(int kind) {
        this.kind = kind;
    }

    public PickListener(Object d, Object b, Object c, int kind, boolean flag) {
        this.kind = kind;
        this.d = d;
        this.b = b;
        this.c = c;
        this.flag = flag;
    }

    /**
     * Switching the SD card on asks first, and SdCardClickListener stores the SD path on OK or
     * unchecks the switch again on cancel. Switching it off goes back to internal storage.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SdCardManageAct act = ((SdCardSettingsFragment) d).activity;
        // Both branches return true, so the switch takes the new value at once. Turning it on
        // shows the SD path as the question and leaves the decision to SdCardClickListener.
        if ((Boolean) newValue) {
            new AlertDialog.Builder(act)
                    .setTitle(R.string.scma_set2_t)
                    .setMessage(SdCardManageAct.getSdPath(act))
                    .setPositiveButton(R.string.dialog_ok, new SdCardClickListener(this, 0))
                    .setNegativeButton(R.string.dialog_cancel, new SdCardClickListener(this, 1))
                    .show();
            return true;
        }
        // Turning it off stores false under SDMAN_UES and clears all five path statics. It then
        // checks the internal storage switch b, so one of the two switches stays on.
        PreferenceManager.getDefaultSharedPreferences(act).edit().putBoolean("SDMAN_UES", false).apply();
        SdCardManageAct.chizroidPath = SdCardManageAct.bookmarkPath = SdCardManageAct.cachePath = null;
        SdCardManageAct.mediaPath = SdCardManageAct.trackPath = null;
        ((SwitchPreferenceCompat) b).setChecked(true);
        return true;
    }

    /**
     * Kind 15: each picked hit (YamareLink) that is no bookmark yet is saved as one, as a single hit
     * is (named after the hit or the search text); the map centres on the hit at index, which is
     * marked on the map, or jumped to when it is a bookmark already.
     */
    public void onHitsPicked(int index, ArrayList links) {
        MainAct host = (MainAct) d;
        long now = System.currentTimeMillis();
        for (int i = 0; i < links.size(); i++) {
            YamareLink link = (YamareLink) links.get(i);
            if (link.layer == null) {
                // The name starts from the hit's name, or from the search text b when that is
                // empty, and passes through uniqueDefaultName.
                String name = BookmarkStorage.uniqueDefaultName(host, TextUtils.isEmpty(link.name) ? (String) b : link.name);
                // A non-empty history URL c is stored for every hit; otherwise each hit builds its
                // own URL.
                String url = TextUtils.isEmpty((String) c) ? link.buildUrl() : (String) c;
                // The time now + i keeps the saved hits apart: three hits picked together get now,
                // now + 1 and now + 2.
                BookmarkStorage.saveBookmarkPref(host, name, link.lon, link.lat, url, now + i);
                if (i == index) {
                    BookmarkStorage.runWithProgress(host, host.getString(R.string.mld_prog_photosave), new BookmarkSaveTask(host, link.lon, link.lat, name, now + i, 1));
                }
            } else if (i == index) {
                // A hit at index that already has a layer runs ReverseGeocodeRunnable under the
                // progress dialog instead. Other existing bookmarks are left untouched.
                BookmarkStorage.runWithProgress(host, host.getString(R.string.mld_prog_photosave), new ReverseGeocodeRunnable(this, link.lon, link.lat, link, 0));
            }
        }
        // The map centres on the hit at index whichever branch ran for it. An empty list, or an
        // index outside links, makes get throw IndexOutOfBoundsException.
        YamareLink centre = (YamareLink) links.get(index);
        host.postTrackPosition(centre.lon, centre.lat, true);
    }

    /** Kind 10: the chosen group is exported for the Bluetooth exchange on a worker thread. */
    @Override
    public void onResult(int index, int groupId, String groupName) {
        // The owner chain of d leads to the activity that hosts the progress dialog.
        android.app.Activity act = (android.app.Activity) ((app.ui.BookmarkTaskRunnable) d).owner.owner;
        DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog(act, act.getString(R.string.bw_exporting_zip));
        // The dialog is shown before the thread starts, and it is handed to ConfirmState together
        // with the group id and name.
        progress.show();
        new ConfirmState(this, groupId, groupName, progress).start();
    }

    /**
     * The place lookup of LocationSearcher.resolveGoogleMapsUrl (b its activity) refused: the
     * service is not available now, as RouteApi.showApiDisabledDialog tells of the route search.
     * TimeoutRunnable kind 0 runs it on the main thread; kind 1 tells of a lookup that timed out.
     */
    public static void showApiDisabledDialog(android.app.Activity act) {
        // The close button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(act)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.mbu_apidisabled_dm)
                .setPositiveButton(R.string.dialog_close, null)
                .show();
    }

    /** Kind 11: the picked pin colour goes into the list's pending map under the bookmark key and onto its button. */
    @Override
    public void accept(short value) {
        ((java.util.Map) ((ClickHandler) d).arg).put(b, value);
        ((android.widget.ImageButton) c).setImageResource(CommonGraphics.pinDrawableIds[value]);
    }
}
