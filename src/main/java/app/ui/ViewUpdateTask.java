/*
 * Runnable whose six Object slots are read differently by mode. Mode 0 sums the sizes of the
 * matching bookmark files and, when the total is 500 MB or more, picks an image size limit, then
 * passes the choice to a TrackTaskRunnable on the UI thread. Mode 1 copies five strings into the
 * EditTexts of a DialogOrRouteTask. Mode 2 shows the upload dialog, and adds a clickable merge
 * link when the sync thread has results.
 */
package app.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.bookmark.sync.DeferredAction;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.util.ArrayList;

public final class ViewUpdateTask implements Runnable {
    public final Object valueA, valueB, valueC, valueD, valueE, valueF;
    public final int mode;

    /**
     * In mode 1 the strings go to: s2 → checked, s → extra1, s3 → extra2, s4 → extra3, s5 →
     * extra4.
     */
    public ViewUpdateTask(DialogOrRouteTask owner, String s2, String s, String s3, String s4, String s5) {
        this.mode = 1;
        this.valueF = owner;
        this.valueD = s2;
        this.valueA = s;
        this.valueB = s3;
        this.valueC = s4;
        this.valueE = s5;
    }

    /**
     * In mode 2, valueB is the dialog's content view and valueC the text view that may become the
     * merge link; the three checkboxes are kept in valueA, valueD and valueE.
     */
    public ViewUpdateTask(BookmarkSyncThread owner, TextView tv2, View v, CheckBox cb1, CheckBox cb2, CheckBox cb3) {
        this.mode = 2;
        this.valueF = owner;
        this.valueC = tv2;
        this.valueB = v;
        this.valueA = cb1;
        this.valueD = cb2;
        this.valueE = cb3;
    }

    public ViewUpdateTask(MainAct owner, View v, TextView tv2, String s, DetachSafeProgressDialog pd, AlertDialog.Builder b) {
        this.mode = 0;
        this.valueA = owner;
        this.valueB = v;
        this.valueC = tv2;
        this.valueD = s;
        this.valueE = pd;
        this.valueF = b;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0:
                final MainAct act = (MainAct)this.valueA;
                Integer objValue = null;
                try {
                    ExtensionFilter filter = new ExtensionFilter(7);
                    String dir = BookmarkStorage.getSdCardBookmarkDir(act);
                    File[] files = BookmarkStorage.listFilesInPath(dir, filter);
                    // A long total means sums above 2 GB do not overflow.
                    long totalSize = 0L;
                    for (File f : files) {
                        totalSize += f.length();
                    }
                    MyLocDialog.debugLog("files,totalSize=" + files.length + "," + totalSize);
                    // 合計が500MB以上なら、最小辺より小さい最大のサイズを選ぶ
                    if (totalSize >= 524288000L) {
                        final int targetSize = MyLocDialog.minImageSide(act);
                        // The first size below minImageSide is chosen, largest first. For example,
                        // a side of 1500 gives 1024; a side of 320 or less matches nothing and
                        // objValue stays null.
                        final int[] sizes = {2048, 1024, 640, 320};
                        outer:
                        for (int size : sizes) {
                            if (size < targetSize) {
                                objValue = size;
                                break outer;
                            }
                        }
                    }
                } finally {
                    // Because this is in finally, the UI step is posted even if listing throws, in
                    // which case objValue is null.
                    final TrackTaskRunnable tr = new TrackTaskRunnable(this, 9, objValue);
                    act.runOnUiThread(tr);
                }
                break;
            case 1:
                final DialogOrRouteTask task = (DialogOrRouteTask)valueF;
                ((EditText) task.checked).setText((String) valueD);
                ((EditText) task.extra1).setText((String) valueA);
                ((EditText) task.extra2).setText((String) valueB);
                ((EditText) task.extra3).setText((String) valueC);
                ((EditText) task.extra4).setText((String) valueE);
                break;
            case 2:
                final BookmarkSyncThread bst = (BookmarkSyncThread)valueF;
                ArrayList result = (ArrayList)bst.secondTarget;
                // Only a non-empty secondTarget list recolours the text and turns it into a link
                // that shows the count through bfi_marge2b.
                if (result.size() > 0) {
                    ((TextView)valueC).setTextColor(Color.parseColor("#30ffff"));
                    ViewUtil.setClickableText((TextView)valueC,
                        bst.activity.getString(R.string.bfi_marge2b, new Object[] { Integer.valueOf(result.size()) }),
                        new DeferredAction(2, this));
                }
                // The upload dialog is shown whether or not there are results, with valueB as its
                // content.
                new AlertDialog.Builder(bst.activity)
                    .setIcon(R.drawable.ic_folder)
                    .setTitle(R.string.ku_upload2_dt)
                    .setView((View)valueB)
                    .setPositiveButton(R.string.dialog_ok, new androidx.preference.DialogAnswerListener(5, this))
                    .setNegativeButton(R.string.dialog_cancel, new DialogChoiceListener(22))
                    .show();
                break;
        }
    }
}
