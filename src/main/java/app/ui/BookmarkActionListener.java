/*
 * Dialog click handler that runs one of four bookmark actions chosen by the constructor's action
 * code, casting target to the type that action needs. Codes 0 and 2 save an empty mark list, and
 * also an empty alarm list when flag is set, then refresh the bookmark screen or the main map.
 * Code 1 formats one waypoint as text ending in a map URL, then copies or shares it. Any other
 * code sets every bookmark's checked state to flag, saving and redrawing only if something
 * changed.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;

public final class BookmarkActionListener implements DialogInterface.OnClickListener {

   public final Object target; //BookmarkAct, BookmarkMenuListener, MenuClickListener, MainAct
   /**
    * Meaning depends on action: also clear alarms for codes 0 and 2, copy rather than share for
    * code 1, and the checked value to apply for any other code.
    */
   public final boolean flag;
   public final int action;
   public BookmarkActionListener(Object o, boolean am, final int aAction) {
       action = aAction;
       target = o;
       flag = am;
   }

   @Override
    public void onClick(DialogInterface dialog, int which) {
        switch( action ){
        case 0: {
            ArrayList<String> m = new ArrayList<>();
            BookmarkAct e = (BookmarkAct)target;
            // Saving an empty list clears the stored marks, and markedList is then reloaded from
            // storage rather than set from the local list.
            BookmarkEntry.saveRawList(e, m);
            e.markedList = BookmarkEntry.loadRecords(e);
            int am = R.string.ba_mark_cleared;
            if( flag ) {
                YtlogObserver.saveAlarmList(e, new ArrayList<>());
                am = R.string.ba_mark_alarm_cleared;
            }
            Toast.makeText(e, am, Toast.LENGTH_SHORT).show();
            e.refreshAllLists();
        }
        break;
        case 1: {
            // The zoom is looked up in GeoUtil.basicMapTypes through a static index that is read
            // at click time.
            int zoom = GeoUtil.basicMapTypes[BookmarkAct.pendingIndex];

            BookmarkMenuListener tagValue = (BookmarkMenuListener)target;
            Waypoint it = tagValue.bookmark;
            String sMapUrl = GeoUtil.buildMapUrl(it.lat, it.lon, zoom);
            // An empty URL means nothing is copied or shared. Tag, extra and name are prepended in
            // that order, so the text reads name, extra, tag, URL, one per line. Tag and extra are
            // skipped when they equal the load-error placeholder strings.
            if (sMapUrl.length() > 0) {
                Context cx = tagValue.act;
                if (it.tag != null && it.tag.length() > 0 && !it.tag.equals(cx.getString(R.string.ba_alt_loaderror))) {
                    sMapUrl = it.tag + "\n" + sMapUrl;
                }
                if (it.extra != null && it.extra.length() > 0 && !it.extra.equals(cx.getString(R.string.ba_address_loaderror))) {
                    sMapUrl = it.extra + "\n" + sMapUrl;
                }
                if (it.name != null && it.name.length() > 0) {
                    sMapUrl = it.name + "\n" + sMapUrl;
                }

                BookmarkAct.logDebug(sMapUrl);

                if (flag) {
                    AppUtils.copyToClipboard(cx, sMapUrl);
                    Toast.makeText(cx, R.string.ba_t_copy_done, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, sMapUrl);
                    try {
                        cx.startActivity(Intent.createChooser(intent, null));
                    } catch (ActivityNotFoundException ex) {
                        //共有先がない場合は何もしない
                    }
                }
            }
        }
        break;
        case 2: {
            ArrayList<String> buf = new ArrayList<>();
            MenuClickListener clickListener = ((MenuClickListener)target);
            MainAct c = clickListener.activity;
            BookmarkEntry.saveRawList(c, buf);
            // The activity keeps the same empty list that was just saved, so memory and storage
            // agree without a reload.
            c.bookmarkList = buf;
            c.refreshSafely();
            c.clearTrackNames();
            c.clearPhotoBitmapCache();

            int amKey = R.string.ba_mark_cleared;
            if(flag) {
                YtlogObserver.saveAlarmList(c, new ArrayList<>());
                amKey = R.string.ba_mark_alarm_cleared;
            }
            Toast.makeText(c, amKey, Toast.LENGTH_SHORT).show();
            c.refreshOverlay();
            BookmarkEntry.setupT1Tab(clickListener.view, c, false);
            BookmarkEntry.dialogState.timeFlags.clear();
            BookmarkEntry.refreshLists(c);
        }
        break;
        default: {
            // Shared scratch buffer passed to parseInto for every entry.
            String[] shortBuffer = new String[21];
            int changed = 0;
            for(int i=0; i<((MainAct)target).bookmarkList.size(); i++){
                BookmarkEntry it = new BookmarkEntry();
                it.parseInto((String) ((MainAct)target).bookmarkList.get(i), shortBuffer);

                // Only entries whose checked state differs are rewritten and counted. With none
                // changed, nothing is saved or redrawn, but the toast still reports 0.
                if(it.checked!=flag) {
                    it.checked = flag;
                    ((MainAct)target).bookmarkList.set(i, it.toRawString());
                    changed++;
                }
            }
            if(changed>0) {
                BookmarkEntry.saveRawList(((MainAct)target), ((MainAct)target).bookmarkList);
                ((MainAct)target).refreshSafely();
                if(flag){
                    ((MainAct)target).clearTrackNames();
                    ((MainAct)target).clearPhotoBitmapCache();
                    ((MainAct)target).refreshOverlay();
                }
            }
            // The changed count is passed as the format argument of the chosen message.
            Toast.makeText(((MainAct)target), ((MainAct)target).getString(flag?R.string.t_yo_hidedesc_off:R.string.t_yo_hidedesc_on, changed), Toast.LENGTH_LONG).show();
        }
        break;
        }
    }
}
