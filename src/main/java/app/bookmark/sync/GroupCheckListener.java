/*
 * Keeps a BookmarkSync selection set in step with a group checkbox. Kind 0 updates checkedGroups,
 * and any other kind updates checkedNewGroups. The group name is the element added on check and
 * removed on uncheck.
 */
package app.bookmark.sync;

import android.widget.CompoundButton;

public final class GroupCheckListener implements CompoundButton.OnCheckedChangeListener {
  public final String groupName;
  public final int kind;

  public final GroupLoadThread loadThread;

  public GroupCheckListener(GroupLoadThread loadThread, String str, int i) {
    this.kind = i;
    this.loadThread = loadThread;
    this.groupName = str;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    // Both branches act only on the loader's sets. They leave the checkbox and the view untouched.
    switch (this.kind) {
      case 0:
        String str = this.groupName;
        GroupLoadThread loadThread = this.loadThread;
        if (isChecked) {
          loadThread.loader.checkedGroups.add(str);
        } else {
          loadThread.loader.checkedGroups.remove(str);
        }
        return;
      default:
        String str2 = this.groupName;
        GroupLoadThread loadThread2 = this.loadThread;
        if (isChecked) {
          loadThread2.loader.checkedNewGroups.add(str2);
        } else {
          loadThread2.loader.checkedNewGroups.remove(str2);
        }
        return;
    }
  }
}
