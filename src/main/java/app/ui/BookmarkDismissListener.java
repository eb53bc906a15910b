/*
 * Persists the import dialog's current choices when it closes. The checked type radio button, the
 * selected group spinner position and the group-by-file checkbox each go under their own key in
 * the activity's private preferences.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

/**
 * Saves the bookmark import dialog settings to the activity preferences when it is dismissed.
 */
public final class BookmarkDismissListener implements DialogInterface.OnDismissListener {

    public final BookmarkImporter bimp;
    public final BookmarkAct activity;
    public final View view;

    public BookmarkDismissListener(BookmarkImporter bimp, BookmarkAct activity, View view) {
        this.bimp = bimp;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        SharedPreferences.Editor edit = activity.getPreferences(Context.MODE_PRIVATE).edit();
        int[] typs = BookmarkImporter.bmimTypeIds;
        int tt = BookmarkImporter.checkedRadioIndex(view, typs);
        edit.putInt("P1", tt);
        // The position is stored, not the group itself, so the saved value only picks the same
        // group while the spinner's items keep their order.
        int iGr = ((Spinner) view.findViewById(R.id.bmim_spigroup)).getSelectedItemPosition();
        edit.putInt("P2", iGr);
        boolean bGrByFi = ((CheckBox) view.findViewById(R.id.bmim_chkgroupbyfile)).isChecked();
        edit.putBoolean("P5", bGrByFi);
        // commit writes synchronously, so the values are on disk before onDismiss returns.
        edit.commit();
    }
}
