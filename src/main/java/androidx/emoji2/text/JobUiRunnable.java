/*
 * Carries out the follow-up of a background job, with the action picked by kind. Every other input
 * is read from owner, which each case casts to its own type, so an owner of the wrong type for a
 * kind fails with ClassCastException. The value field means only what its case gives it, such as a
 * done count, a limit or a failed count. Most cases update a progress dialog or show a toast.
 * Kinds 11 and 16 open new dialogs whose buttons hand the work on to other listeners.
 */
package androidx.emoji2.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.Date;
import java.util.List;

import app.bookmark.sync.DeferredAction;
import app.bookmark.sync.GpxSyncTask;
import app.ui.BatchExportThread;
import app.ui.BookmarkEntry;
import app.ui.BookmarkStorage;
import app.ui.ChizTask;
import app.ui.ConfirmState;
import app.ui.FileCopyTask;
import app.ui.GnoMoveTask;
import app.ui.PhotoSaveThread;
import app.ui.ViewUtil;
import app.ui.Waypoint;

/**
 * The app's runnable that several screens post to the UI thread once a background job ends, chosen
 * by kind; value is the job's count or limit, owner the object that posts it. Kind 3: the Bluetooth send of a
 * bookmark group with photos has its permissions (owner the photo-size dialog's DialogClickListener3 4,
 * value the size): DispatchTask2 15 zips and sends the files.
 * Kinds 5 to 8: a background job's progress, value of its total done, shown in its progress dialog:
 * 5 the track export (BatchExportThread), 6 the folder copy or delete (FileCopyTask), 7 the move
 * of tracks to a group (GnoMoveTask), 8 the track delete (ConfirmState). Kind 14: the live track
 * got fixes (owner the YtlogObserver, value the points now held) while its updates are not skipped:
 * the map moves to the newest fix.
 * Kind 11: MBTiles files copied. Kind 10: the altitude query of a long
 * route fell back to the 10 m elevation tiles (value is the limit in km, owner the context). Kind 12:
 * a photo was saved (owner the PhotoSaveThread, value the last bookmark group): a photo with no
 * bookmark of its time becomes a photo bookmark (category 2) at the thread's point in that group;
 * then the screen's bookmarks are shown again. Kind 15: the cloud GeoJSON download ended (owner the
 * ChizTask 5, value the layers that failed). Kind 16: the download compare's confirmation (owner the
 * GpxSyncTask).
 */
public final class JobUiRunnable implements Runnable {
    /**
     * Its meaning depends on kind; cases that don't use it ignore it.
     */
    public final int value;
    public final int kind;
    /**
     * Each case casts this to the type its kind expects.
     */
    public final Object owner;

    public JobUiRunnable(int value, int kind, Object owner) {
        this.value = value;
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3:
                // Passes this runnable as the task's owner, so the task reads value (the chosen
                // photo size) from it.
                new app.ui.DispatchTask2(15, this).run();
                break;
            case 5: {
                BatchExportThread export = (BatchExportThread) owner;
                // The message is the label followed by (done/detail). For example, value 3 with
                // detail 10 appends (3/10).
                export.cancelToken.setMessage(export.activity.getString(R.string.ka_batchedit_export_d1) + "(" + value + "/" + export.detail + ")");
                break;
            }
            case 6: {
                FileCopyTask copy = (FileCopyTask) owner;
                // The task's delete flag picks the delete or the copy label, so this one progress
                // kind serves both jobs.
                copy.progressDialog.setMessage(copy.activity.getString(copy.delete ? R.string.fu_deletestart : R.string.fu_copystart) + "(" + value + "/" + copy.totalCount + ")");
                break;
            }
            case 7: {
                GnoMoveTask move = (GnoMoveTask) owner;
                // The label is fetched through the progress dialog's own context, and count is
                // shown as the total.
                move.cancel.setMessage(move.cancel.getContext().getString(R.string.ba_batchedit_move_d1) + "(" + value + "/" + move.count + ")");
                break;
            }
            case 8: {
                ConfirmState delete = (ConfirmState) owner;
                // Here value and the state's index are passed as the format string's two arguments
                // instead of being appended.
                delete.progress.setMessage(delete.progress.getContext().getString(R.string.ba_batchedit_delete_d2, value, delete.index));
                break;
            }
            case 10:
                Context context = (Context) owner;
                // The owner must be a Context; value fills the number in the message.
                Toast.makeText(context, context.getString(R.string.gaa_t_dem10, value), Toast.LENGTH_LONG).show();
                break;
            case 11: {
                // The MBTiles copy ended (owner the app.ui.DispatchTask kind 8 of MainAct's request 28, its payload
                // the progress dialog): value files were imported; closing the message runs the continuation (DismissHandler3 13).
                app.ui.DialogClickHandler3 copy = (app.ui.DialogClickHandler3) ((app.ui.DispatchTask) owner).owner;
                ((android.app.Dialog) ((app.ui.DispatchTask) owner).payload).dismiss();
                // The handler's second field supplies the context the result dialog is built with.
                Context main = (Context) copy.second;
                // The count is turned into text before formatting. The dismiss listener is set on
                // the shown dialog, so it runs the next step whether the user taps Close or
                // dismisses the dialog another way.
                new AlertDialog.Builder(main).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.tmex_import)
                        .setMessage(main.getString(R.string.gsu_import_count, String.valueOf(value)))
                        .setPositiveButton(R.string.dialog_close, null).show()
                        .setOnDismissListener(new app.ui.DismissHandler3(13, this));
                break;
            }
            case 12: {
                PhotoSaveThread saved = (PhotoSaveThread) owner;
                // A bookmark already carrying the photo's timestamp means nothing is added, so
                // saving the same photo again makes no duplicate.
                if (BookmarkStorage.findBookmarkByDate(saved.activity, saved.photoTimestamp) == null) {
                    Waypoint point = saved.waypoint;
                    // A null or empty waypoint name falls back to the photo time formatted with
                    // Waypoint.dateFormat.
                    String name = point.name != null && !point.name.isEmpty() ? point.name
                            : Waypoint.dateFormat.format(new Date(saved.photoTimestamp));
                    // value is passed as the bookmark group and 2 as the category; the rest comes
                    // from the thread's waypoint.
                    BookmarkStorage.addBookmark(saved.activity, name, point.comment, point.lon, point.lat, value,
                            saved.photoTimestamp, 2, point.iconId, 0);
                }
                // The refresh depends on which screen owns the thread; any other activity gets no
                // refresh.
                if (saved.activity instanceof BookmarkAct) {
                    ((BookmarkAct) saved.activity).refreshAllLists();
                } else if (saved.activity instanceof MainAct) {
                    MainAct main = (MainAct) saved.activity;
                    // Reloads the list from storage before redrawing, so the overlay includes a
                    // bookmark just added above.
                    main.bookmarkList = BookmarkEntry.loadRecords(main);
                    main.refreshOverlay();
                }
                break;
            }
            case 14: {
                MainAct main = ((app.ui.YtlogObserver) owner).mainAct;
                // value counts the points held, so value - 1 is the newest point. Coordinates are
                // stored as millionths of a degree, so 35681236 / 1e6 gives 35.681236.
                main.postTrackPosition(main.baseLons[value - 1] / 1e6, main.baseLats[value - 1] / 1e6, true);
                break;
            }
            case 15: {
                // ChizTask 5 downloaded the ticked GeoJSON layers; value layers failed.
                ChizTask done = (ChizTask) owner;
                // Closes the download's progress dialog before the result is reported.
                BookmarkStorage.dismissSafely(done.cancel);
                Activity act = (Activity) done.first;
                // A nonzero value reports how many layers failed; zero shows the finished message.
                Toast.makeText(act, value > 0 ? act.getString(R.string.ku_t_download_err, value)
                        : act.getString(R.string.ku_download_finish), Toast.LENGTH_LONG).show();
                // The optional follow-up in third runs only when it is set, after the toast.
                if (done.third != null) ((Runnable) done.third).run();
                break;
            }
            case 16: {
                // The download compare (GpxSyncTask) found changes: how many of each kind, value the
                // cloud entries skipped as already here; the ticked kinds are applied by DialogAnswerListener kind 7.
                GpxSyncTask diff = (GpxSyncTask) owner;
                Activity act = diff.activity;
                View view = act.getLayoutInflater().inflate(R.layout.kmic_marge, null);
                // The tag is how DialogAnswerListener kind 7 gets this task's lists back from the
                // OK button.
                view.setTag(diff);
                ((TextView) view.findViewById(R.id.bmimm_txtadd)).setText(act.getString(R.string.bfi_marge2, diff.added.size()));
                // The skipped line is filled only when something was skipped; otherwise it keeps
                // the layout's text.
                if (value > 0) ((TextView) view.findViewById(R.id.bmimm_txtaddskip)).setText(act.getString(R.string.ku_upload_skip, value));
                ((TextView) view.findViewById(R.id.bmimm_txtmod)).setText(act.getString(R.string.bfi_marge2, diff.modified.size()));
                TextView deleted = (TextView) view.findViewById(R.id.bmimm_txtdel);
                deleted.setText(act.getString(R.string.bfi_marge2, diff.deleted.size()));
                // Only when there are deletions does the count become tinted clickable text, which
                // runs DeferredAction kind 4 with this runnable.
                if (!diff.deleted.isEmpty()) {
                    deleted.setTextColor(Color.parseColor("#30ffff"));
                    ViewUtil.setClickableText(deleted, act.getString(R.string.bfi_marge2b, diff.deleted.size()), new DeferredAction(4, this));
                }
                int[] boxes = {R.id.bmimm_chkadd, R.id.bmimm_chkmod, R.id.bmimm_chkdel};
                List[] lists = {diff.added, diff.modified, diff.deleted};
                // A box whose list is empty is cleared and disabled, so a kind with nothing in it
                // can't be applied. The boxes and lists arrays must stay in the same order.
                for (int i = 0; i < boxes.length; i++) {
                    CheckBox box = (CheckBox) view.findViewById(boxes[i]);
                    box.setChecked(!lists[i].isEmpty());
                    box.setEnabled(!lists[i].isEmpty());
                }
                // Cancel does nothing; only OK hands the view to the apply listener.
                new AlertDialog.Builder(act).setIcon(R.drawable.ic_folder).setTitle(R.string.ku_download1_dt).setView(view)
                        .setPositiveButton(R.string.dialog_ok, new androidx.preference.DialogAnswerListener(7, view))
                        .setNegativeButton(R.string.dialog_cancel, null).show();
                break;
            }
            default:
                break;
        }
    }
}
