/*
 * Handles a dialog button press in one of three ways, chosen by kind. Kinds 0 and 1 pass a label,
 * an image URI, two hash sets and a follow-up task to BookmarkAct.saveNewLabel. Any other kind
 * reads three number fields into an ImportCounts, writes its counts to preferences and then runs
 * an optional follow-up. The Object fields hold different types per constructor, so each branch
 * casts them back to what its constructor stored.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.selrovio.chizroid.BookmarkAct;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class BookmarkDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final Object first;
    public final Object second;
    public final Object set;
    public final Object set1;
    public final Runnable callback;

    /**
     * Stores the label-saving arguments for kinds 0 and 1. The caller picks kind, and label, URI,
     * the two sets and the task go into first, second, set, set1 and callback in that order.
     */
    public BookmarkDialogClickListener(Activity activity, String label, String imageUri, HashSet emptyLabels, HashSet records, DispatchTask2 duplicateDialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = label;
        this.second = imageUri;
        this.set = emptyLabels;
        this.set1 = records;
        this.callback = duplicateDialog;
    }

    /**
     * Fixes kind at 2, so onClick takes the default branch that reads the three fields and saves
     * the counts.
     */
    public BookmarkDialogClickListener(EditText dirField, ImportCounts counts, EditText fileField, EditText autoField, Activity activity, SaveGpxRunnable fileNames) {
        this.kind = 2;
        this.first = dirField;
        this.second = counts;
        this.set = fileField;
        this.set1 = autoField;
        this.activity = activity;
        this.callback = fileNames;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int autoAreaCount;
        int alarmCount;
        int labelCount;
        switch (this.kind) {
            case 0: {
                String messageTitle = (String) this.first;
                String labelValue = (String) this.second;
                HashSet bookmarkEntries = (HashSet) this.set;
                HashSet depsceneEntries = (HashSet) this.set1;
                DispatchTask2 task = (DispatchTask2) this.callback;
                // Kind 0 passes the two sets as given and an immutable empty set as the third set
                // argument.
                Set<String> emptySet = Collections.emptySet();
                Activity activity = this.activity;
                HashSet bookmarkEntriesCopy = bookmarkEntries;
                HashSet depsceneEntriesCopy = depsceneEntries;
                BookmarkAct.saveNewLabel(activity, messageTitle, labelValue, bookmarkEntriesCopy, depsceneEntriesCopy, emptySet, task);
                break;
            }
            case 1: {
                String messageTitle = (String) this.first;
                String labelValue = (String) this.second;
                HashSet bookmarkEntries = (HashSet) this.set;
                HashSet depsceneEntries = (HashSet) this.set1;
                DispatchTask2 task = (DispatchTask2) this.callback;
                Activity activity = this.activity;
                // Unlike kind 0, kind 1 passes the first set twice and moves the second set into
                // the third set slot.
                BookmarkAct.saveNewLabel(activity, messageTitle, labelValue, bookmarkEntries, bookmarkEntries, depsceneEntries, task);
                break;
            }
            default: {
                EditText firstEdit = (EditText) this.first;
                ImportCounts importCounts = (ImportCounts) this.second;
                EditText secondEdit = (EditText) this.set;
                EditText alarmEdit = (EditText) this.set1;
                Activity transAct = this.activity;
                SaveGpxRunnable alarmRunnable = (SaveGpxRunnable) this.callback;
                // Each field is parsed in its own try block. A blank or non-numeric entry keeps
                // that count's previous value and does not stop the other fields from being read.
                try {
                    labelCount = Integer.parseInt(firstEdit.getText().toString());
                    // Only 0 to 255 is accepted. For example, 300 parses but is dropped, so
                    // trackCount keeps its old value.
                    if (labelCount >= 0 && labelCount <= 255) {
                        importCounts.trackCount = labelCount;
                    }
                } catch (NumberFormatException ignored) {
                }
                try {
                    alarmCount = Integer.parseInt(secondEdit.getText().toString());
                    if (alarmCount >= 0 && alarmCount <= 255) {
                        importCounts.alarmCount = alarmCount;
                    }
                } catch (NumberFormatException ignored) {
                }
                try {
                    autoAreaCount = Integer.parseInt(alarmEdit.getText().toString());
                    // The batch-area count needs at least 1 and has no upper bound, so 0 or a
                    // negative value leaves it unchanged.
                    if (autoAreaCount >= 1) {
                        importCounts.batchAreaCount = autoAreaCount;
                    }
                } catch (NumberFormatException ignored) {
                }

                // All six counts are written, including the three not edited here, so the stored
                // values match the whole ImportCounts. apply queues the write without waiting for
                // it.
                SharedPreferences prefs = GeoJsonUtil.getPrefs(transAct);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("p2", importCounts.bookmarkCount);
                editor.putInt("p3", importCounts.mediaCount);
                editor.putInt("p4", importCounts.trackCount);
                editor.putInt("p5", importCounts.batchAreaCount);
                editor.putInt("p8", importCounts.mapCount);
                editor.putInt("p9", importCounts.alarmCount);
                editor.apply();
                // The follow-up is optional and runs after the write has been queued.
                if (alarmRunnable != null) {
                    alarmRunnable.run();
                }
            }
        }
    }
}
