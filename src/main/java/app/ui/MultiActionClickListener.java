/*
 * Dialog button handler that branches on an action code fixed at construction and casts its single
 * payload object to the type that action expects. The actions include running or posting a
 * runnable, deleting bookmark groups, tagging a button, clearing recent tracks, starting location
 * and choosing a UTM zone. Others cancel background services, open a folder picker, copy data,
 * reset clip preferences, clear caches, dial a number, sign out, and roll back auto-hidden alarms.
 * A payload of the wrong type throws ClassCastException only at click time, so whoever builds the
 * listener must pair each code with its matching payload.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.preference.Preference;

import com.selrovio.chizroid.BatchDownloaderService;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.ExternalImportService;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.NotificationDisplay;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCopyKitkatAct;
import com.selrovio.chizroid.SettingAct;
import com.selrovio.chizroid.YahooMapView;
import com.selrovio.chizroid.TorvetroInitAct;
import com.selrovio.chizroid.TorvetroListAct;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class MultiActionClickListener implements DialogInterface.OnClickListener {

    public final int action;
    public final Object payload;

    public MultiActionClickListener(int action, Object payload)  {
        this.action = action;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                // Runs the payload on the calling thread, unlike action 5, which posts it to
                // MainAct.mainHandler.
                DispatchRunnable2 spb = (DispatchRunnable2) this.payload;
                spb.run();
                break;
            }
            case 1: {
                BookmarkConfirmTask tr = (BookmarkConfirmTask) this.payload;
                Activity ctx = (Activity) tr.target;
                // Records are loaded once, and the same list is passed to every deleteGroup call.
                // The group number is the first element of each pair in the payload's item set.
                ArrayList listTmp = BookmarkEntry.loadRecords(ctx);
                for (Pair keyval : (HashSet<Pair>) tr.items) {
                    int groupnum = (Integer) keyval.first;
                    BookmarkAct.deleteGroup(ctx, (LinkedHashMap) tr.owner, groupnum, listTmp);
                }
                Toast.makeText(ctx, R.string.gma_t_deleted, Toast.LENGTH_SHORT).show();
                break;
            }
            case 2: {
                ButtonClickListener qq = (ButtonClickListener) this.payload;
                // The static GpxManageAct.lastRequest indexes the payload's string array, and the
                // parsed int becomes the button's tag. A non-numeric entry throws
                // NumberFormatException.
                int pos = Integer.parseInt(((String[]) qq.payload)[GpxManageAct.lastRequest]);
                ((Button) qq.extra).setTag(pos);
                break;
            }
            case 3: {
                RouteApi qqq = (RouteApi) this.payload;
                // Saves an empty list through RecentTrack.save, then disables the preference held
                // in the payload.
                RecentTrack.save(((GpxManageSettingFragment) qqq.payload).sa, new ArrayList<>());
                ((Preference) qqq.context).setEnabled(false);
                break;
            }
            case 4: {
                TrackStartDialogListener sdl = (TrackStartDialogListener) this.payload;
                Object syncLock = MainAct.syncLockA;
                sdl.activity.startLocation();
                break;
            }
            case 5: {
                // Posts the runnable to MainAct.mainHandler instead of running it inline, so it
                // runs later on that handler's thread.
                MainAct.mainHandler.post((DispatchRunnable2) this.payload);
                break;
            }

            case 6: {
                ClickHandler clik = (ClickHandler) this.payload;
                MainAct ctx = (MainAct) clik.arg;
                // The offline setting is stored before the toggle is checked.
                SettingsStore.setMapViewOffline(ctx, true);
                ((ToggleButton) clik.host).setChecked(true);
                break;
            }
            case 7: {
                // which is the 0-based row picked in the list, so zones start at 1: row 0 gives 1,
                // and row 2 gives 3. The zone is kept in MapOverlay.savedPosition and stored under
                // "CJRZI" in the start prefs, and the button label is then refreshed from it.
                int pos = which + 1;
                MapOverlay.savedPosition = pos;
                ButtonClickListener dialog2 = (ButtonClickListener) this.payload;
                MyLocDialog dialog3 = (MyLocDialog) dialog2.target;
                SettingsStore.getStartPrefs((MainAct) dialog3.urlGroupIds).edit().putInt("CJRZI", pos).apply();
                String items = ((MainAct) dialog3.urlGroupIds).getString(R.string.be_jprect_zone, String.valueOf(MapOverlay.savedPosition));
                ((Button) dialog2.host).setText(items);
                Waypoint w = (Waypoint) dialog2.payload;
                // The waypoint's latitude and longitude are converted using the chosen zone. The
                // first two results are shown as "a,b" with two decimals each.
                double[] ruv = TrackStore.latLonToUtm(w.lat, w.lon, MapOverlay.savedPosition);
                String s = GpxUtil.formatTwoDecimals(ruv[0]) + "," + GpxUtil.formatTwoDecimals(ruv[1]);
                ((EditText) dialog2.extra).setText(s);
                break;
            }
            case 8: {
                ((MainAct) ((MyLocDialog) this.payload).urlGroupIds).handleMenuCommand(6);
                break;
            }
            case 9: {
                NotificationDisplay notificationDisplay = (NotificationDisplay) this.payload;
                int notificationNo = notificationDisplay.notificationId;
                // Only notification ids 101 and 102 are handled. Each sets its service's static
                // cancel flag, and only when that service reports it is running. Any other id does
                // nothing.
                if (notificationNo == 101) {
                    if (BatchDownloaderService.isRunning(notificationDisplay)) {
                        BatchDownloaderService.stopRequested = true;
                    }
                } else if (notificationNo == 102) {
                    if (ExternalImportService.isServiceRunning(notificationDisplay)) {
                        ExternalImportService.cancelled = true;
                    }
                }
                break;
            }
            case 10: {
                SdCardPrefListener s = (SdCardPrefListener) this.payload;
                // Opens the system folder picker. The result returns to the fragment's activity
                // with request code 100.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                s.fragment.activity.startActivityForResult(intent, 100);
                break;
            }
            case 11: {
                SdCopyKitkatAct st = (SdCopyKitkatAct) this.payload;
                // The target folder is created if it is missing, before the writability check, and
                // the mkdirs result is ignored. If the folder is still not writable, a dialog
                // showing its path replaces the copy.
                if (!st.dataFile.exists()) {
                    st.dataFile.mkdirs();
                }
                boolean existsWriteFile = BookmarkStorage.isWritableDir(st.dataFile);
                if (existsWriteFile) {
                    // Copies from chizroidFile into dataFile with the final flag false.
                    FileCopyTask so = new FileCopyTask(st, st.chizroidFile, st.dataFile, false);
                    so.execute();
                } else {

                    AlertDialog.Builder ad = new AlertDialog.Builder(st);
                    ad.setTitle(R.string.bsa_bookmark_sdcard_dt);
                    ad.setMessage(st.getString(R.string.scma_set_err) + "\n" + st.dataFile.getAbsolutePath());
                    ad.setPositiveButton(R.string.dialog_ok, new CancelListener(4));
                    ad.show();
                }
                break;
            }
            case 12: {
                SettingAct context = (SettingAct) this.payload;
                // Resets six clip keys for each of four map types. Each key is a fixed prefix plus
                // the suffix from getMapTypeSuffix. PK_CLIPmin is the index of id 13 in
                // mapTypeIds, and the other two values count back from the end of the zoom table:
                // with 20 levels, PK_CLIP gets 14 and PK_CLIPsm gets 19.
                int posmap_kari = ArrayUtil.indexOfInt(CyberJpMapView.mapTypeIds, 13);
                int sm = CyberJpMapView.zoomLevels.length - 6;
                int clipsm = CyberJpMapView.zoomLevels.length - 1;
                String keys = SettingsStore.getMapTypeSuffix(0);
                SharedPreferences.Editor sa = PreferenceManager.getDefaultSharedPreferences(context).edit();
                sa.putInt("PK_CLIP".concat(keys), sm);
                sa.putInt("PK_CLIPmin".concat(keys), posmap_kari);
                sa.putInt("PK_CLIPsm".concat(keys), clipsm);
                sa.putInt("PK_CLIPmtype".concat(keys), -1);
                sa.putInt("PK_CLIPmoda".concat(keys), 0);
                sa.putInt("PK_CLIPzoff".concat(keys), -4);
                // Each block uses its own editor and apply call, so each set of six keys is
                // committed asynchronously as one batch.
                sa.apply();

                // The suffix-4 map type uses YahooMapView's zoom table. PK_CLIPmin is the index of
                // the value 14 in that table, and PK_CLIP is three levels from the end instead of
                // six.
                int posmap_kari2 = ArrayUtil.indexOfInt(YahooMapView.zoomLevels, 14);
                int sm2 = YahooMapView.zoomLevels.length - 3;
                int clipsm2 = YahooMapView.zoomLevels.length - 1;
                String keys2 = SettingsStore.getMapTypeSuffix(4);
                SharedPreferences.Editor sa2 = PreferenceManager.getDefaultSharedPreferences(context).edit();
                sa2.putInt("PK_CLIP".concat(keys2), sm2);
                sa2.putInt("PK_CLIPmin".concat(keys2), posmap_kari2);
                sa2.putInt("PK_CLIPsm".concat(keys2), clipsm2);
                sa2.putInt("PK_CLIPmtype".concat(keys2), -1);
                sa2.putInt("PK_CLIPmoda".concat(keys2), 0);
                sa2.putInt("PK_CLIPzoff".concat(keys2), -4);
                sa2.apply();

                // The suffix 8, 7 and 10 blocks get identical values. PK_CLIPmin is the index of
                // id 15, PK_CLIP is eleven from the end and PK_CLIPsm is six from the end, so with
                // 20 levels they get 9 and 14.
                int posmap_pale = ArrayUtil.indexOfInt(CyberJpMapView.mapTypeIds, 15);
                int smpale = CyberJpMapView.zoomLevels.length - 11;
                int sizepale = CyberJpMapView.zoomLevels.length - 6;
                String keyspale = SettingsStore.getMapTypeSuffix(8);
                SharedPreferences.Editor sapale = PreferenceManager.getDefaultSharedPreferences(context).edit();
                sapale.putInt("PK_CLIP".concat(keyspale), smpale);
                sapale.putInt("PK_CLIPmin".concat(keyspale), posmap_pale);
                sapale.putInt("PK_CLIPsm".concat(keyspale), sizepale);
                sapale.putInt("PK_CLIPmtype".concat(keyspale), -1);
                sapale.putInt("PK_CLIPmoda".concat(keyspale), 0);
                sapale.putInt("PK_CLIPzoff".concat(keyspale), -4);
                sapale.apply();


                int posphoto_pale = ArrayUtil.indexOfInt(CyberJpMapView.mapTypeIds, 15);
                int smphoto_pale = CyberJpMapView.zoomLevels.length - 11;
                int sizephoto_pale = CyberJpMapView.zoomLevels.length - 6;
                String keysphoto = SettingsStore.getMapTypeSuffix(7);
                SharedPreferences.Editor saphoto = PreferenceManager.getDefaultSharedPreferences(context).edit();
                saphoto.putInt("PK_CLIP".concat(keysphoto), smphoto_pale);
                saphoto.putInt("PK_CLIPmin".concat(keysphoto), posphoto_pale);
                saphoto.putInt("PK_CLIPsm".concat(keysphoto), sizephoto_pale);
                saphoto.putInt("PK_CLIPmtype".concat(keysphoto), -1);
                saphoto.putInt("PK_CLIPmoda".concat(keysphoto), 0);
                saphoto.putInt("PK_CLIPzoff".concat(keysphoto), -4);
                saphoto.apply();

                int posroad_pale = ArrayUtil.indexOfInt(CyberJpMapView.mapTypeIds, 15);
                int smroad_pale = CyberJpMapView.zoomLevels.length - 11;
                int sizeroad_pale = CyberJpMapView.zoomLevels.length - 6;
                String keysroad = SettingsStore.getMapTypeSuffix(10);
                SharedPreferences.Editor saroad = PreferenceManager.getDefaultSharedPreferences(context).edit();
                saroad.putInt("PK_CLIP".concat(keysroad), smroad_pale);
                saroad.putInt("PK_CLIPmin".concat(keysroad), posroad_pale);
                saroad.putInt("PK_CLIPsm".concat(keysroad), sizeroad_pale);
                saroad.putInt("PK_CLIPmtype".concat(keysroad), -1);
                saroad.putInt("PK_CLIPmoda".concat(keysroad), 0);
                saroad.putInt("PK_CLIPzoff".concat(keysroad), -4);
                saroad.apply();
                // The toast is shown after all four apply calls, whether or not the writes have
                // reached disk yet.
                Toast.makeText(context, R.string.sa_t_set_default, Toast.LENGTH_SHORT).show();
                break;
            }
            case 13: {
                CacheDialogListener pl = (CacheDialogListener) this.payload;
                ImageCache.clearCache(pl.activity);
                // After clearing, the button is disabled and the label changes to the cleared
                // text.
                pl.button.setEnabled(false);
                pl.label.setText(R.string.sa_cache_s2);
                break;
            }
            case 14: {
                SettingsStore.setCyberJpCacheOnSd(((CacheSettingsClickListener) this.payload).activity, true);
                break;
            }
            case 15: {
                SettingClickHandler hl = (SettingClickHandler) this.payload;
                // Copies the shortcut text from the host's string resource to the clipboard, then
                // confirms with a toast.
                AppUtils.copyToClipboard(hl.host.activity, hl.host.getString(R.string.sa_keyshortcut_m));
                Toast.makeText(hl.host.activity, R.string.sa_keyshortcut_clipboard, Toast.LENGTH_SHORT).show();
                break;
            }
            case 16: {
                AutoHideCloseListener actionClickListener = (AutoHideCloseListener) this.payload;
                // Copies from the path in the payload's second field with a null destination and
                // the final flag true, unlike action 11, which passes both folders and false.
                FileCopyTask copyTask = new FileCopyTask((Activity) ((androidx.appcompat.widget.TileMapChoiceListener) actionClickListener.third).activity, new File((String) actionClickListener.second), null, true);
                copyTask.execute();
                break;
            }
            case 17: {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                RouteApi qqq = (RouteApi) this.payload;
                // which selects the number from the payload's string array. ACTION_DIAL opens the
                // dialer with "tel:" plus that number and does not place the call.
                String numstr = ((String[]) qqq.payload)[which];
                intent.setData(Uri.parse("tel:" + numstr));
                ((Activity) qqq.context).startActivity(intent);
                break;
            }
            case 18: {
                TorvetroDialogRunner holder = (TorvetroDialogRunner) this.payload;
                // Signs out through TorvetroInitAct using the TorvetroListAct held as the payload
                // holder's extra.
                TorvetroInitAct.signOut((TorvetroListAct) holder.holder.extra);
                break;
            }
            default: {
                ButtonClickListener bcl = (ButtonClickListener) this.payload;
                ((View) bcl.payload).findViewById(R.id.btnautohide_rollback).setEnabled(false);
                if (YtlogObserver.clearTriggeredAlarms((Activity) bcl.host, false)) {
                    Toast.makeText((Activity) bcl.host, R.string.yto_t_hiderollback_ok, Toast.LENGTH_SHORT).show();
                    // Only a MainAct host reloads its bookmark list and refreshes, so the restored
                    // entries appear there at once.
                    if ((Activity) bcl.host instanceof MainAct) {
                        YtlogObserver.logDebug("reflect");
                        MainAct ma = (MainAct) (Activity) bcl.host;
                        ma.bookmarkList = BookmarkEntry.loadRecords(ma);
                        ma.refreshSafely();
                    }
                    ((AlertDialog) bcl.target).dismiss();
                    ((Runnable) bcl.extra).run();
                } else {
                    Toast.makeText((Activity) bcl.host, R.string.yto_t_hiderollback_ng, Toast.LENGTH_SHORT).show();
                    ((View) bcl.payload).findViewById(R.id.btnautohide_rollback).setEnabled(true);
                }
                break;
            }
        }
    }
}
