/*
 * Runs on a worker thread and builds a checkbox table of bookmark groups for a selection dialog.
 * It matches local groups against a cached cloud list, and mode picks the variant: 0 for the
 * local/cloud comparison, anything else for a cloud-only import list. Views are built off the UI
 * thread and handed to the UI thread through runOnUiThread. A cleanup task is always posted in a
 * finally block.
 */
package app.bookmark.sync;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.cache.CacheStore;

import app.ui.BookmarkStorage;
import app.ui.CheckVisibilityListener;
import app.ui.CommonGraphics;
import app.ui.DetachSafeProgressDialog;
import app.ui.DispatchTask3;

public final class GroupLoadThread extends Thread {
  public final BookmarkSync loader;
  public final Activity activity;
  /**
   * The id of the group to highlight as the current one. It is compared with the keys of the local
   * bookmark map.
   */
  public final int selectedId;
  public final DetachSafeProgressDialog settings;
  /**
   * 0 runs runLegacy, and any other value runs runImport.
   */
  public final int mode;

  public GroupLoadThread(BookmarkSync loader, Activity activity, int groupId, DetachSafeProgressDialog settings, int mode) {
    this.mode = mode;
    this.loader = loader;
    this.activity = activity;
    this.selectedId = groupId;
    this.settings = settings;
  }

  /**
   * Lists local groups, with those also found in the cloud first, in one table. A second table
   * holds cloud groups that exist only in the cloud. Along the way it fills the loader's groupIds
   * and groupPins.
   */
  private void runLegacy() {
    try {
      ArrayList<GroupSummary> groups = CacheStore.loadList(this.activity, "cbgnames");
      // A missing cache reports failure and returns, but the finally block still posts the cleanup
      // task.
      if (groups == null) {
        BookmarkSync.notifyLoadFailed(this.activity);
        return;
      }
      String loadOkGroupName = "";
      ArrayList localGroups = new ArrayList();
      // Each map value must have at least three strings: index 0 is the name and index 2 is a pin
      // text parsed into groupPins.
      Iterator it = BookmarkStorage.loadBookmarkMap(this.activity).entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        Integer groupId = (Integer) entry.getKey();
        String[] xs = (String[]) entry.getValue();
        String groupName = xs[0];
        localGroups.add(groupName);
        this.loader.groupIds.put(groupName, groupId);
        if (this.selectedId == groupId.intValue()) {
          loadOkGroupName = groupName;
        }
        short parsedColor = CommonGraphics.parsePinIndex(xs[2]);
        this.loader.groupPins.put(groupName, (int) parsedColor);
      }
      // addList gets each cloud name with no local match. keyMap keeps the cloud key for each name
      // so the link view can use it.
      ArrayList addList = new ArrayList();
      ArrayList cloudGroups = new ArrayList();
      HashMap keyMap = new HashMap();
      Iterator it2 = groups.iterator();
      while (it2.hasNext()) {
        GroupSummary cloudGroup = (GroupSummary) it2.next();
        String groupName2 = cloudGroup.groupName;
        keyMap.put(groupName2, cloudGroup.groupKey);
        cloudGroups.add(groupName2);
        if (!localGroups.contains(groupName2)) {
          addList.add(groupName2);
        }
      }
      // Two passes put local groups that are also in the cloud first, then local-only groups,
      // keeping local order in each pass. With local A, B, C and cloud C, X, ordered is C, A, B
      // and addList is X.
      ArrayList ordered = new ArrayList();
      Iterator localIt = localGroups.iterator();
      while (localIt.hasNext()) {
        String localName = (String) localIt.next();
        if (cloudGroups.contains(localName)) {
          ordered.add(localName);
        }
      }
      localIt = localGroups.iterator();
      while (localIt.hasNext()) {
        String localName = (String) localIt.next();
        if (!cloudGroups.contains(localName)) {
          ordered.add(localName);
        }
      }
      TableLayout tl = new TableLayout(this.activity);
      Iterator orderedIt = ordered.iterator();
      while (orderedIt.hasNext()) {
        String groupName = (String) orderedIt.next();
        ViewGroup tr = new TableRow(this.activity);
        CompoundButton cb = new CheckBox(this.activity);
        TextView tv = BookmarkSync.createNameView(this.activity, groupName, this.loader.textSize);
        cb.setChecked(false);
        // Cloud groups get one text colour. The later check for the selected group sets a second
        // colour over it, so the selected group's colour wins.
        if (cloudGroups.contains(groupName)) {
          tv.setTextColor(-16711681);
        }
        cb.setOnCheckedChangeListener(new GroupCheckListener(this, groupName, 0));
        tr.addView(cb);
        if (groupName.equals(loadOkGroupName)) {
          tv.setTextColor(-16711936);
        }
        tr.addView(tv);
        // For local-only groups keyMap has no entry, so the link view receives a null key.
        tr.addView(BookmarkSync.createLinkView(this.activity,
            "https://bookmarks.example/cloud/ex/cbm?k=%s",
            groupName,
            (String) keyMap.get(groupName),
            (int) (this.loader.density * 5.0f)));
        // Column 1, the name text, shrinks and stretches so that long names wrap instead of
        // pushing the link off screen.
        tl.setColumnShrinkable(1, true);
        tl.setColumnStretchable(1, true);
        tl.addView(tr, new TableLayout.LayoutParams(-1, -2));
      }
      View dlgView = this.activity.getLayoutInflater().inflate((int) R.layout.kmic_groupselect, null);
      ((LinearLayout) dlgView.findViewById(R.id.llKmiGroupSelectList1)).addView(tl);
      // With nothing to add, the second section is set to visibility 8 (View.GONE).
      if (addList.isEmpty()) {
        dlgView.findViewById(R.id.llKmiGroupSelect2).setVisibility(8);
      } else {
        tl = new TableLayout(this.activity);
        Iterator addIt = addList.iterator();
        while (addIt.hasNext()) {
          String groupName = (String) addIt.next();
          ViewGroup tr = new TableRow(this.activity);
          CompoundButton cb = new CheckBox(this.activity);
          cb.setChecked(false);
          cb.setOnCheckedChangeListener(new GroupCheckListener(this, groupName, 1));
          tr.addView(cb);
          tr.addView(BookmarkSync.createNameView(this.activity, groupName, this.loader.textSize));
          tl.setColumnShrinkable(1, true);
          tl.setColumnStretchable(1, true);
          tl.addView(tr, new TableLayout.LayoutParams(-1, -2));
        }
        ((LinearLayout) dlgView.findViewById(R.id.llKmiGroupSelectList2)).addView(tl);
      }
      ((TextView) dlgView.findViewById(R.id.txtKmiGroupSelect1)).setText(R.string.ku_txtKmiGroupSelect1);
      ((TextView) dlgView.findViewById(R.id.txtKmiGroupSelect1d)).setText(R.string.ku_txtKmiGroupSelect1d);
      ((TextView) dlgView.findViewById(R.id.txtKmiGroupSelect2)).setText(R.string.ku_txtKmiGroupSelect2);
      // The finished dialog view goes to the UI thread with DispatchTask3 kind 6. Kind 6 is the
      // legacy variant, and kind 9 is the import one.
      this.activity.runOnUiThread(new DispatchTask3(this, 6, dlgView));
    } finally {
      // Runs on success, early return or exception, so the UI thread always gets the closing
      // callback.
      this.activity.runOnUiThread(new app.dispatch.MapCallback(28, this));
    }
  }

  /**
   * Lists every cached cloud group with a checkbox, a name and a link, and highlights the
   * currently selected local group by name. Only the first section of the dialog is used.
   */
  private void runImport() {
    String currentSelectedGroupName = "";
    try {
      Iterator it = BookmarkStorage.loadBookmarkMap(this.activity).entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        Integer groupId = (Integer) entry.getKey();
        if (this.selectedId == groupId.intValue()) {
          currentSelectedGroupName = ((String[]) entry.getValue())[0];
        }
      }
      ArrayList cloudGroups = CacheStore.loadList(this.activity, "cbgnames");
      if (cloudGroups == null) {
        BookmarkSync.notifyLoadFailed(this.activity);
      } else {
        TableLayout table = new TableLayout(this.activity);
        Iterator cgIt = cloudGroups.iterator();
        while (cgIt.hasNext()) {
          GroupSummary cloudGroup = (GroupSummary) cgIt.next();
          String groupName = cloudGroup.groupName;
          int sortOrder = cloudGroup.sortOrder;
          // In this path groupPins receives the cloud sortOrder. runLegacy stores a parsed pin
          // index there instead.
          this.loader.groupPins.put(groupName, sortOrder);
          ViewGroup tr = new TableRow(this.activity);
          CompoundButton cb = new CheckBox(this.activity);
          cb.setChecked(false);
          cb.setOnCheckedChangeListener(new CheckVisibilityListener(this, 6, groupName));
          tr.addView(cb);
          TextView tv = BookmarkSync.createNameView(this.activity, groupName, this.loader.textSize);
          if (groupName.equals(currentSelectedGroupName)) {
            tv.setTextColor(-16711936);
          }
          tr.addView(tv);
          tr.addView(BookmarkSync.createLinkView(this.activity,
              "https://bookmarks.example/cloud/ex/cbm?k=%s",
              groupName,
              cloudGroup.groupKey,
              (int) (this.loader.density * 5.0f)));
          table.setColumnShrinkable(1, true);
          table.setColumnStretchable(1, true);
          table.addView(tr, new TableLayout.LayoutParams(-1, -2));
        }
        View dlgView = this.activity.getLayoutInflater().inflate((int) R.layout.kmic_groupselect, null);
        ((LinearLayout) dlgView.findViewById(R.id.llKmiGroupSelectList1)).addView(table);
        // The second section and the description text are hidden, so only the download list
        // remains visible.
        dlgView.findViewById(R.id.llKmiGroupSelect2).setVisibility(8);
        ((TextView) dlgView.findViewById(R.id.txtKmiGroupSelect1)).setText(R.string.ku_txtKmiGroupSelect1_down);
        dlgView.findViewById(R.id.txtKmiGroupSelect1d).setVisibility(8);
        this.activity.runOnUiThread(new DispatchTask3(this, 9, dlgView));
      }
    } finally {
      // DeferredAction kind 3 dismisses the settings dialog once this path ends, whether it
      // finished or failed.
      this.activity.runOnUiThread(new DeferredAction(3, this));
    }
  }

  @Override
  public final void run() {
    if (this.mode != 0) {
      runImport();
      return;
    }
    runLegacy();
  }
}
