/*
 * Builds and shows the upload dialog on the UI thread. It first dismisses the progress dialog,
 * then fills two spinners from group-name lists. When a SelectionState is present, it adds a link
 * to the existing upload and preselects that upload's groups. The spinners and their item arrays
 * go to a DialogClickHandler, which handles OK.
 */
package app.bookmark.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.List;

import app.state.ActivityState;
import app.ui.BookmarkStorage;
import app.ui.DetachSafeProgressDialog;
import app.ui.DialogChoiceListener;
import app.ui.DialogClickHandler;
import app.ui.GeoUtil;

public final class UploadDialogTask implements Runnable {
  public final SelectionState selection;
  public final List ytGroupNames;
  /**
   * When false, the second spinner is shown but cannot be changed.
   */
  public final boolean spinnerEnabled;
  public final ActivityState host;

  public UploadDialogTask(ActivityState activityState, SelectionState selectionState,
      ArrayList arrayList, List list, boolean spinnerEnabled) {
    this.host = activityState;
    this.selection = selectionState;
    this.groupNames = arrayList;
    this.ytGroupNames = list;
    this.spinnerEnabled = spinnerEnabled;
  }

  /**
   * Names for the first spinner. They are shown through BookmarkSync.toDisplayNames and are not
   * used directly as spinner items.
   */
  public final ArrayList groupNames;

  @Override
  public final void run() {
    ActivityState state = host;
    // The progress dialog is dismissed before the upload dialog is built, so the two never show at
    // the same time.
    BookmarkStorage.dismissSafely((DetachSafeProgressDialog) state.progressDialog);
    Activity act = (Activity) state.activity;
    LayoutInflater inflater = act.getLayoutInflater();
    View dlgView = inflater.inflate((int) R.layout.kmic_jsonupload, null);

    LinearLayout linearLayout = (LinearLayout) dlgView.findViewById(R.id.llKmicJsonUp1);
    SelectionState sel = selection;
    // Visibility 8 (View.GONE) hides the link row for a new upload, and 0 shows it for an existing
    // one.
    linearLayout.setVisibility(sel == null ? 8 : 0);
    if (sel != null) {
      // This assumes state.loader is a BookmarkSync. The padding is 5 times density, so density
      // 2.0 gives 10 px.
      float f = ((BookmarkSync) state.loader).density;
      linearLayout.addView(BookmarkSync.createLinkView(act,
          "https://bookmarks.example/cloud/ex/cbjm?k=%s",
          sel.title,
          sel.token,
          (int) (5.0f * f)));
    }

    Spinner spinner = (Spinner) dlgView.findViewById(R.id.kju_spigroup);
    String[] groupItems = BookmarkSync.toDisplayNames(act, groupNames);

    ArrayAdapter adp = new ArrayAdapter(act, android.R.layout.simple_spinner_item, groupItems);
    adp.setDropDownViewResource(R.layout.myspinner_dropdown_item);
    spinner.setAdapter(adp);

    Spinner spinnerYt = (Spinner) dlgView.findViewById(R.id.kju_spiytgroup);
    String[] ytItems = BookmarkSync.toDisplayNames(act, ytGroupNames);

    ArrayAdapter adpYt = new ArrayAdapter(act, android.R.layout.simple_spinner_item, ytItems);
    adpYt.setDropDownViewResource(R.layout.myspinner_dropdown_item);
    spinnerYt.setAdapter(adpYt);

    if (!spinnerEnabled) {
      spinnerYt.setEnabled(false);
    }

    // Only the first saved group in each array is preselected. An empty or null array, or a
    // negative index from indexOfString, leaves that spinner on item 0.
    int idx = 0;
    int idxYt = 0;
    if (sel != null) {
      String[] selectedGroups = sel.selectedGroups;
      if (selectedGroups != null && selectedGroups.length > 0) {
        idx = Math.max(0, GeoUtil.indexOfString(selectedGroups[0], groupItems));
      }
      String[] selectedYtGroups = sel.selectedYtGroups;
      if (selectedYtGroups != null && selectedYtGroups.length > 0) {
        idxYt = Math.max(0, GeoUtil.indexOfString(selectedYtGroups[0], ytItems));
      }
    }
    spinner.setSelection(idx);
    spinnerYt.setSelection(idxYt);

    // The title depends on whether this is a new upload or an existing one. OK passes both
    // spinners and their display arrays to DialogClickHandler kind 5, and Cancel uses
    // DialogChoiceListener kind 17.
    new AlertDialog.Builder(act).
        setIcon(android.R.drawable.ic_dialog_info).
        setTitle(sel == null ? R.string.ku_upload_new : R.string.ku_upload_exist).
        setView(dlgView).
        setPositiveButton(R.string.dialog_ok, new DialogClickHandler(this, spinner, groupItems, spinnerYt, ytItems, 5)).
        setNegativeButton(R.string.dialog_cancel, new DialogChoiceListener(17)).
        show();
  }
}
