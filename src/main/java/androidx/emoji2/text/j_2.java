package androidx.emoji2.text;

import android.content.Context;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.Date;

import app.ui.BookmarkEntry;
import app.ui.BookmarkStorage;
import app.ui.PhotoSaveThread;
import app.ui.Waypoint;

/**
 * The app's runnable that several screens post to the UI thread once a background job ends, chosen
 * by kind; value is the job's count or limit, v0 its owner. Kind 10: the altitude query of a long
 * route fell back to the 10 m elevation tiles (value is the limit in km, v0 the context). Kind 12:
 * a photo was saved (v0 the PhotoSaveThread, value the last bookmark group): a photo with no
 * bookmark of its time becomes a photo bookmark (category 2) at the thread's point in that group;
 * then the screen's bookmarks are shown again.
 */
public final class j_2 implements Runnable {
    public final int value;
    public final int kind;
    public final Object v0;

    public j_2(int value, int kind, Object v0) {
        this.value = value;
        this.kind = kind;
        this.v0 = v0;
    }

    @Override
    public void run() {
        switch (kind) {
            case 10:
                Context context = (Context) v0;
                Toast.makeText(context, context.getString(R.string.gaa_t_dem10, value), Toast.LENGTH_LONG).show();
                break;
            case 12: {
                PhotoSaveThread saved = (PhotoSaveThread) v0;
                if (BookmarkStorage.findBookmarkByDate(saved.activity, saved.photoTimestamp) == null) {
                    Waypoint point = saved.waypoint;
                    String name = point.name != null && !point.name.isEmpty() ? point.name
                            : Waypoint.dateFormat.format(new Date(saved.photoTimestamp));
                    BookmarkStorage.addBookmark(saved.activity, name, point.comment, point.lon, point.lat, value,
                            saved.photoTimestamp, 2, point.iconId, 0);
                }
                if (saved.activity instanceof BookmarkAct) {
                    ((BookmarkAct) saved.activity).refreshAllLists();
                } else if (saved.activity instanceof MainAct) {
                    MainAct main = (MainAct) saved.activity;
                    main.bookmarkList = BookmarkEntry.loadRecords(main);
                    main.refreshOverlay();
                }
                break;
            }
            default:
                break;
        }
    }
}
