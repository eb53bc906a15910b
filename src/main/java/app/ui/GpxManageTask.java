/*
 * Runs one of several actions on a GpxManageAct, chosen by `kind`, directly on the activity's
 * fields. Kind 0 handles the search box. An empty keyword returns to navMode 0 and reloads the
 * groups; any other keyword sets navMode 1 and rebuilds the group list from tracks and groups
 * whose text contains the keyword. Kind 2 refreshes everything, kind 3 restores a remembered
 * selection after a refresh, and kind 1 or any unknown kind finishes the activity. Case 0 always
 * hides the soft keyboard at the end.
 */
package app.ui;

import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GpxManageTask implements Runnable {
    public final int kind;
    public final GpxManageAct activity;

    public GpxManageTask(GpxManageAct activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        GpxManageAct a = this.activity;
        switch (kind) {
            case 0: {
                EditText keywordEdit = (EditText) a.findViewById(R.id.edtBkNdSearch);
                String keyword = keywordEdit.getText().toString();
                // An empty box leaves search mode; anything else, even spaces, starts a search.
                if (!TextUtils.isEmpty(keyword)) {
                    a.navMode = 1;
                    if (keyword == null) {
                        a.groupKeys = null;
                    } else {
                        ArrayList<String> displayList = new ArrayList<>();
                        a.groupKeys = new ArrayList<>();

                        // All track records are loaded once; each group's child records are looked
                        // up in this map by offsetMs, and children with no entry are skipped.
                        LinkedHashMap trackRecords = TrackStore.loadEntries(a);

                        for (Object entryObj : a.groupMap.entrySet()) {
                            Map.Entry entry1 = (Map.Entry) entryObj;

                            Integer categoryId = (Integer) entry1.getKey();
                            String[] catRec = (String[]) entry1.getValue();
                            String categoryName = catRec[0];

                            ArrayList<TimeRecord> childTimes = TrackStore.readKukanList(a, categoryId);
                            int childCount = childTimes.size();

                            for (int j = 0; j < childCount; j++) {
                                TimeRecord childTime = childTimes.get(j);
                                String[] trackRec = (String[]) trackRecords.get(childTime.offsetMs);
                                if (trackRec != null) {
                                    TrackRecord tr = TrackRecord.fromStrings(trackRec);
                                    // Matching uses String.contains, so it is case-sensitive, and
                                    // a track that matches in both name and path is still added
                                    // once.
                                    if (tr.name.contains(keyword) || tr.path.contains(keyword)) {
                                        displayList.add(tr.name + " : " + categoryName);
                                        // displayList and groupKeys are appended in
                                        // lockstep, so list position i maps to key i. Both must
                                        // always grow together.
                                        a.groupKeys.add(new Pair(categoryId, tr.category));
                                    }
                                }
                            }

                            // The group's own row is added after its matching tracks, with null as
                            // the second element of its Pair instead of a track category.
                            if (categoryName.contains(keyword)) {
                                displayList.add(categoryName);
                                a.groupKeys.add(new Pair(categoryId, null));
                            }
                        }

                        // A new adapter is built for every search, so results from an earlier
                        // search are not kept.
                        a.groupAdapter = new BookmarkGroupAdapter(a, a, displayList);
                        a.groupListView.setAdapter(a.groupAdapter);

                        TextView titleView = (TextView) a.findViewById(R.id.txtBkNdTitle);
                        // The title shows the keyword, and the cancel and recent buttons are set
                        // to 0 (View.VISIBLE).
                        titleView.setText(a.getString(R.string.ba_ndtitle_keyword, keyword));

                        ((ImageButton) a.findViewById(R.id.btnBkNdSearchCancel)).setVisibility(0);
                        ((ImageButton) a.findViewById(R.id.btnBkNdRecent)).setVisibility(0);
                    }
                } else {
                    a.navMode = 0;
                    a.reloadGroups();
                }

                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) a.getSystemService("input_method");
                imm.hideSoftInputFromWindow(keywordEdit.getWindowToken(), 0);
                break;
            }
            case 1: {
                a.finish();
                break;
            }
            case 2: {
                if (GpxManageAct.debugEnabled) {
                    // no log
                }
                a.refreshAll();
                break;
            }
            case 3: {
                try {
                    // The origin mark becomes the pending key and is cleared before the list is refreshed.
                    // Any exception is swallowed and printed only in debug mode.
                    a.pendingKey = a.originMark;
                    a.originMark = null;
                    a.refreshSafe();

                    a.currentAdapter.notifyObservers();
                    // Selection runs after the adapter is notified, so the saved key is looked up
                    // in the refreshed list.
                    a.selectTrackByKey(a.pendingKey);
                } catch (Exception e) {
                    if (GpxManageAct.debugEnabled) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            default: {
                a.finish();
                break;
            }
        }
    }
}
