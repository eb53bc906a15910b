/*
 * Runs one of several UI-thread actions on a BookmarkAct, picked by the mode set at construction.
 * The actions are: starting an image pick, refreshing one list or all lists, selecting a pending
 * name, reloading groups into the pager, marking alarm groups, toasting the alarm title, or
 * running a keyword search over the drawer list. Some modes read shared static state on
 * BookmarkAct, such as alarmGroups, alarmTitle, centerX and centerY, so those must be set before
 * the task is posted.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;

public final class BookmarkTask2 implements Runnable {
    public final int mode;
    public final BookmarkAct act;
    public BookmarkTask2(BookmarkAct act, int mode){
        this.mode = mode;
        this.act = act;
    }


    @Override
    public void run() {
        switch (mode){
            case 0:
                int[] intervals = SettingsStore.atIntervals;
                // Passes the long stored under PHOTOARD in the STRT preferences, which is 0 when
                // nothing is stored.
                MyLocDialog.setCameraRegistDate((Activity)this.act, this.act.getSharedPreferences("STRT", 0).getLong("PHOTOARD", 0L));
                break;
            case 1:
                MyLocDialog.startImagePick(this.act);
                break;
            case 2:
                int photoCount = BookmarkAct.pendingCode;
                this.act.refreshAllLists();
                break;
            case 3:
                try {
                    // openName is moved into searchQuery and cleared, so the pending name is used
                    // only once. The visible items are rebuilt and the adapter refreshed before
                    // the item is selected by that name.
                    this.act.searchQuery = this.act.openName;
                    this.act.openName = null;
                    this.act.updateVisibleItems();
                    this.act.currentAdapter.refresh();
                    this.act.selectItemByName(this.act.searchQuery);
                    break;
                } catch (Exception e) {
                    // A failure here is swallowed, and its stack trace is printed only in debug
                    // mode.
                    if (BookmarkAct.debugMode) {
                        e.printStackTrace();
                    }
                }
                break;
            // Modes 4, 5 and 6 share the same single-list refresh.
            case 4:
            case 5:
            case 6:
                int loadGroups = BookmarkAct.pendingCode;
                this.act.refreshList();
                break;
            case 7:
                this.act.markGroups(BookmarkAct.alarmGroups);
                break;
            case 8:
                Toast.makeText((Context)this.act, BookmarkAct.alarmTitle, Toast.LENGTH_LONG).show();
                break;
            case 9:
                try {
                    this.act.loadGroups();
                    // The pager is told about the reloaded groups before the stored group index is
                    // selected. Outside debug mode any failure is ignored; in debug mode it is
                    // rethrown.
                    this.act.pagerAdapter.notifyDataSetChanged();
                    this.act.viewPager.setCurrentItem(this.act.groupIndex);
                } catch (Exception e) {
                    if (BookmarkAct.debugMode) {
                        throw new RuntimeException(e);
                    }
                }
                break;
            case 10:
                EditText m = this.act.findViewById(R.id.edtBkNdSearch);
                String st = m.getText().toString();
                // A non-empty keyword switches searchMode to 1 and fills the drawer with matches.
                // An empty one switches back to mode 0 and reloads the groups.
                if (!TextUtils.isEmpty(st)) {
                    this.act.searchMode = 1;
                    if (st == null) {
                        this.act.cachedList = null;
                    } else {
                        // Matching uses the current centerX and centerY. The entries go to
                        // cachedList, and the labels go to a new drawer adapter.
                        PickerData result = BookmarkStorage.buildPickerDialogData(act, st, (float)BookmarkAct.centerX, (float)BookmarkAct.centerY);
                        this.act.cachedList = (ArrayList)result.entries;
                        this.act.drawerAdapter = new BookmarkGroupAdapter2((BookmarkAct)this.act, this.act, (ArrayList)result.labels);
                        this.act.drawerList.setAdapter(this.act.drawerAdapter);
                        TextView title = this.act.findViewById(R.id.txtBkNdTitle);
                        // While results are shown, the title includes the keyword, the cancel and
                        // recent buttons appear, and the group filter checkbox is hidden.
                        title.setText(this.act.getString(R.string.ba_ndtitle_keyword, new Object[]{st}));
                        ImageButton cancel = this.act.findViewById(R.id.btnBkNdSearchCancel);
                        cancel.setVisibility(View.VISIBLE);
                        ImageButton recentBtn = this.act.findViewById(R.id.btnBkNdRecent);
                        recentBtn.setVisibility(View.VISIBLE);
                        act.findViewById(R.id.chkBkNdGroupFilter).setVisibility(View.GONE);
                    }

                } else {
                    this.act.searchMode = 0;
                    this.act.loadGroups();
                }

                // The keyboard is hidden in both branches, after the search or the reload.
                InputMethodManager imm = (InputMethodManager)this.act.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(m.getWindowToken(), 0);
                break;
            case 11:
                this.act.loadGroups();
                this.act.refreshAllLists();
                break;
            case 12:
                this.act.markGroups(BookmarkAct.alarmGroups);
                break;
            // Mode 12 repeats mode 7, and any unlisted mode shows the same toast as mode 8.
            default:
                Toast.makeText((Context)this.act, BookmarkAct.alarmTitle, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
