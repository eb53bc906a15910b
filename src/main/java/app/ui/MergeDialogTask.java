/*
 * Builds and shows the import merge dialog. It inflates a layout, fills in the counts of added,
 * modified and deleted bookmarks, and presets one check box per list. The OK button gives
 * DialogClickHandler the first radio button, the three check boxes and this task, whose fields
 * carry the import data for that handler and for the delete-list link.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.List;

public final class MergeDialogTask implements Runnable {
    public final int importCount;
    public final Context context;
    public final BookmarkRunner importData;
    public final List importList;
    public final ArrayList modifiedItems;
    public final ArrayList deletedItems;
    public final String sourceName;
    public final short importType;
    public final ArrayList pendingItems;
    public final ArrayList addedItems;
    /**
     * Six fields (context, importList, importType, importCount, pendingItems and importData) are
     * never read by run; they are kept for the handlers that receive this task.
     */
    public final Activity activity;

    public MergeDialogTask(Activity activity, String sourceName, ArrayList addedItems,
                           ArrayList modifiedItems, ArrayList deletedItems,
                           Context context, List importList, short importType, int importCount,
                           ArrayList pendingItems, BookmarkRunner importData) {
        this.activity = activity;
        this.sourceName = sourceName;
        this.addedItems = addedItems;
        this.modifiedItems = modifiedItems;
        this.deletedItems = deletedItems;
        this.context = context;
        this.importList = importList;
        this.importType = importType;
        this.importCount = importCount;
        this.pendingItems = pendingItems;
        this.importData = importData;
    }

    @Override
    public final void run() {
        View importMergeView = this.activity.getLayoutInflater().inflate(R.layout.bookmark_impmarge, null);
        LinearLayout llmi = (LinearLayout) importMergeView.findViewById(R.id.bmimm_llmarge);
        CompoundButton rsmi1 = (RadioButton) importMergeView.findViewById(R.id.bmimm_type_1);
        RadioButton rsmi2 = (RadioButton) importMergeView.findViewById(R.id.bmimm_type_2);
        rsmi2.setText(this.activity.getString(R.string.bfi_marge1, this.sourceName));
        // The listeners are attached before the first button is checked, so if the layout leaves
        // it unchecked, its listener also runs for the initial state.
        rsmi1.setOnCheckedChangeListener(new RadioVisibilityListener2(llmi, rsmi2, 0));
        rsmi2.setOnCheckedChangeListener(new RadioVisibilityListener2(llmi, rsmi2, 1));
        rsmi1.setChecked(true);
        TextView txtadd = (TextView) importMergeView.findViewById(R.id.bmimm_txtadd);
        // All three counts use the same format string; when the deleted count is non-zero it is
        // rewritten below as a link.
        txtadd.setText(this.activity.getString(R.string.bfi_marge2, this.addedItems.size()));
        TextView txtmod = (TextView) importMergeView.findViewById(R.id.bmimm_txtmod);
        txtmod.setText(this.activity.getString(R.string.bfi_marge2, this.modifiedItems.size()));
        TextView txtdel = (TextView) importMergeView.findViewById(R.id.bmimm_txtdel);
        txtdel.setText(this.activity.getString(R.string.bfi_marge2, this.deletedItems.size()));

        CheckBox chckadd = (CheckBox) importMergeView.findViewById(R.id.bmimm_chkadd);
        CheckBox chckmod = (CheckBox) importMergeView.findViewById(R.id.bmimm_chkmod);
        CheckBox chckdel = (CheckBox) importMergeView.findViewById(R.id.bmimm_chkdel);
        // An empty list leaves its box unchecked and disabled, so zero modified items gives a
        // cleared box that the user cannot tick.
        chckadd.setChecked(this.addedItems.size() > 0);
        chckadd.setEnabled(this.addedItems.size() > 0);
        chckmod.setChecked(this.modifiedItems.size() > 0);
        chckmod.setEnabled(this.modifiedItems.size() > 0);
        chckdel.setChecked(this.deletedItems.size() > 0);
        chckdel.setEnabled(this.deletedItems.size() > 0);
        // Only a non-empty delete list turns its count into a tappable link, whose ClickTask
        // receives this task.
        if (this.deletedItems.size() > 0) {
            txtdel.setTextColor(Color.parseColor("#30ffff"));
            ViewUtil.setLinkText(txtdel,
                    this.activity.getString(R.string.bfi_marge2b, this.deletedItems.size()),
                    new ClickTask(0, this));
        }

        AlertDialog.Builder ai_dlg = new AlertDialog.Builder(this.activity);
        ai_dlg.setIcon(R.drawable.ic_folder);
        ai_dlg.setTitle(R.string.bfi_marge4);
        ai_dlg.setView(importMergeView);
        ai_dlg.setPositiveButton(R.string.dialog_ok,
                new DialogClickHandler(this, rsmi1, chckadd, chckmod, chckdel, 0));

        ai_dlg.setNegativeButton(R.string.dialog_cancel, new DialogClickListener5(8));
        ai_dlg.show();
    }
}
