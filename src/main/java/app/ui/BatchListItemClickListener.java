/*
 * Handles taps on rows of the area-loading list dialog, branching on the read-only flag and then
 * on the owner's select mode. In read-only mode a tap only shows a notice. In select mode a tap
 * toggles the row's position in owner.selectedIndices and redraws the rows. Otherwise, row 0 opens
 * the level choice and closes this dialog, and any other row opens a function menu for that area,
 * handled by DialogClickListener3.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.selrovio.chizroid.R;

//エリア読み込みダイアログのリスト項目クリックリスナー
public final class BatchListItemClickListener implements AdapterView.OnItemClickListener {
    public final BatchLoader owner;
    public final boolean readOnly;
    public final AlertDialog dialog;

    public BatchListItemClickListener(BatchLoader aOwner, boolean bRO, final AlertDialog aDialog) {
        owner = aOwner;
        readOnly = bRO;
        dialog = aDialog;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        if( readOnly ) {
            Toast.makeText(owner.activity, R.string.bl_t_readonly, Toast.LENGTH_SHORT).show();
        } else if(owner.selectMode) {
            if (position == 0) return; //先頭行は選択対象外
            if (owner.selectedIndices.contains(position)) {
                owner.selectedIndices.remove(position);
            } else {
                owner.selectedIndices.add(position);
            }
            owner.updateRowViews();
        } else {
            if( position == 0 ) {
                BatchLoader.showLevelChoice(owner);
                dialog.dismiss();
            } else {
                // Positions index owner.items directly, and row 0 is handled above, so every row
                // from 1 on must hold a BatchLoadArea or this cast fails.
                BatchLoadArea a = (BatchLoadArea) owner.items.get(position);

                Resources r = owner.activity.getResources();
                String[] aFuncs = r.getStringArray(R.array.batchload_area_func);
                new AlertDialog.Builder(owner.activity).setTitle(a.name)
                    .setItems(aFuncs, new DialogClickListener3(this, 2, a))
                    .show();
            }
        }
    }
}
