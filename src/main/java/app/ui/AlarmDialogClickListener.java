/*
 * Applies alarm settings to a set of waypoints when a dialog button is pressed. The constructor
 * fixes the mode and the type of each generic field, so each branch's casts depend on which
 * constructor was used. Mode 0 copies the radio-group choices onto the selected alarms and onto
 * their matching entries in ArrivalAlarmList2Act, saves them, then runs owner. Mode 1 opens a
 * second confirmation dialog whose handlers receive this listener. Mode 2 builds new alarm entries
 * from dialog input merged with matching bookmark values, then rewrites the stored alarm list
 * under a lock. It then saves the bookmarks it changed, grouped by sortKey, and runs host.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.DRadioGroup;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class AlarmDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * These slots hold different types in each mode; the constructors show which object goes
     * where.
     */
    public final Object radio;
    public final Object host;
    public final Object owner;
    public final Object third;
    public final KeyEvent.Callback second;
    public final Object pattern;
    public final View first;
    public final View button;
    public final TextView editA;
    public final TextView editB;
    public final int mode;

    /**
     * Mode 1 stores the import task in owner and the checkboxes and runnable in the other slots.
     * Only owner is read here; the listeners built in mode 1 receive this and can reach the rest.
     */
    public AlarmDialogClickListener(BackupImportTask backupImportTask, CheckBox checkBox, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5, CheckBox checkBox6, CheckBox checkBox7, CheckBox checkBox8, ExitAfterToastRunnable exitAfterToastRunnable) {
        mode = 1;
        owner = backupImportTask;
        first = checkBox;
        second = checkBox2;
        third = checkBox3;
        editA = checkBox4;
        editB = checkBox5;
        button = checkBox6;
        radio = checkBox7;
        host = checkBox8;
        pattern = exitAfterToastRunnable;
    }

    /**
     * Mode 2 slots work as follows. editA holds an integer text and editB the note template, which
     * is used only when the checkbox in first is ticked. button's tag holds the photo string.
     * owner is an optional runnable run first. second is the activity, third the waypoint list,
     * radio the prefer-existing-values option, pattern the placeholder and host the final
     * runnable.
     */
    public AlarmDialogClickListener(EditText editText, EditText editText2, CheckBox checkBox, ImageButton imageButton, Runnable runnable, Activity activity, List arrayList, RadioButton radioButton, String str, Runnable runnable2) {
        mode = 2;
        editA = editText;
        editB = editText2;
        first = checkBox;
        button = imageButton;
        owner = runnable;
        second = activity;
        third = arrayList;
        radio = radioButton;
        pattern = str;
        host = runnable2;
    }

    /**
     * Mode 0 slots hold three radio groups, two text fields, the button carrying the photo tag,
     * the selected waypoints in radio, the activity in host, the placeholder in pattern and the
     * completion runnable in owner.
     */
    public AlarmDialogClickListener(DRadioGroup dRadioGroup, DRadioGroup dRadioGroup2, DRadioGroup dRadioGroup3, EditText editText, EditText editText2, ImageButton imageButton, ArrayList arrayList, ArrivalAlarmList2Act arrivalAlarmList2Act, String currentPhotoPath, Runnable runnable) {
        mode = 0;
        first = dRadioGroup;
        second = dRadioGroup2;
        third = dRadioGroup3;
        editA = editText;
        editB = editText2;
        button = imageButton;
        radio = arrayList;
        host = arrivalAlarmList2Act;
        pattern = currentPhotoPath;
        owner = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0: {
                boolean z;
                boolean z2;
                boolean z3;
                boolean z4;
                boolean z5;
                String parseInt;
                String str;
                DRadioGroup dRadioGroup = (DRadioGroup) first;
                DRadioGroup dRadioGroup2 = (DRadioGroup) second;
                DRadioGroup dRadioGroup3 = (DRadioGroup) third;
                int i2 = dRadioGroup.checkedId;
                int i3 = dRadioGroup2.checkedId;
                int i4 = dRadioGroup3.checkedId;
                // In each group the first button means leave this attribute unchanged. So z, z2
                // and z3 are true only when another button in the group is checked.
                if (i2 == R.id.radAlarmRadius1) {
                    z = false;
                } else {
                    z = true;
                }
                if (i3 == R.id.radAlarmSound1) {
                    z2 = false;
                } else {
                    z2 = true;
                }
                if (i4 == R.id.radAlarmSpeak1) {
                    z3 = false;
                } else {
                    z3 = true;
                }
                // z4 is true when no photo string applies. That happens when the sound group is
                // untouched or radAlarmSound2 is chosen; in the second case each selected
                // waypoint's photo becomes an empty string.
                if (z2) {
                    if (i3 == R.id.radAlarmSound2) {
                        z4 = true;
                    } else {
                        z4 = false;
                    }
                } else {
                    z4 = true;
                }
                // z5 plays the same role for the note. Choosing radAlarmSpeak2 gives an empty
                // template, which clears the note.
                if (z3) {
                    if (i4 == R.id.radAlarmSpeak2) {
                        z5 = true;
                    } else {
                        z5 = false;
                    }
                } else {
                    z5 = true;
                }
                parseInt = ((EditText) editA).getText().toString();
                // Empty or non-numeric text leaves i5 at 0, which is then written as the mode if
                // the first group was changed.
                int i5 = 0;
                try {
                    i5 = Integer.parseInt(parseInt);
                } catch (NumberFormatException e) {
                }
                if (z5) {
                    str = "";
                } else {
                    str = ((EditText) editB).getText().toString();
                }
                // The variable parseInt is reused from here on to hold the photo string taken from
                // the button tag.
                parseInt = "";
                if (!(z4 || button.getTag() == null)) {
                    parseInt = (String) button.getTag();
                }
                ArrayList arrayList2 = new ArrayList();
                HashMap hashMap = new HashMap();
                Iterator it = ((ArrayList) radio).iterator();
                while (true) {
                    Waypoint waypoint2;
                    String str3;
                    boolean changed;
                    if (!it.hasNext()) {
                        break;
                    }
                    waypoint2 = (Waypoint) it.next();
                    // Finds the matching stored alarm in the activity's sortedAlarms; it may be
                    // null, and then only the selected waypoint is updated.
                    Waypoint waypoint = ArrivalAlarmList2Act.lookupAlarm(((ArrivalAlarmList2Act) host).sortedAlarms, waypoint2);
                    if (z) {
                        waypoint2.mode = i5;
                        if (waypoint != null) {
                            waypoint.mode = i5;
                        }
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (z2) {
                        waypoint2.photo = parseInt;
                        // The stored entry only takes a non-empty photo. A clearing choice
                        // therefore empties the selected waypoint's value while the stored entry
                        // keeps its old one.
                        if (!(waypoint == null || TextUtils.isEmpty(parseInt))) {
                            waypoint.photo = parseInt;
                        }
                        changed = true;
                    }
                    if (z3) {
                        if (TextUtils.isEmpty(str)) {
                            str3 = "";
                        } else {
                            // Every occurrence of pattern is replaced by the waypoint's name. For
                            // example, if pattern is NAME, the template "near NAME" gives "near
                            // Lake" for a waypoint named Lake.
                            str3 = str.replace((String) pattern, waypoint2.name);
                        }
                        waypoint2.note = str3;
                        if (!(waypoint == null || TextUtils.isEmpty(str3))) {
                            waypoint.note = str3;
                        }
                        changed = true;
                    }
                    // Changed waypoints go to arrayList2 for the batch update, and their stored
                    // matches are grouped by sortKey for saveBookmarksByGroup.
                    if (changed) {
                        arrayList2.add(waypoint2);
                        if (waypoint != null) {
                            if (hashMap.get(waypoint.sortKey) == null) {
                                hashMap.put(waypoint.sortKey, new ArrayList());
                            }
                            ((List) hashMap.get(waypoint.sortKey)).add(waypoint);
                        }
                    }
                }
                final ArrivalAlarmList2Act arrivalAlarmList2Act = (ArrivalAlarmList2Act) host;
                // The batch update is skipped when nothing changed, but saveBookmarksByGroup is
                // still called, possibly with an empty map.
                if (!arrayList2.isEmpty()) {
                    YtlogObserver.updateBookmarksBatch(arrivalAlarmList2Act, arrayList2);
                }
                BookmarkStorage.saveBookmarksByGroup(arrivalAlarmList2Act, hashMap);
                ((Runnable) owner).run();
                return;
            }
            case 1:
                // The OK, Cancel and cancel handlers all receive this listener, which gives them
                // the checkboxes and runnable stored by the mode-1 constructor.
                new AlertDialog.Builder(((BackupImportTask) owner).context).setTitle(R.string.dialog_confirm).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.gdi_load_dm2)
                        .setPositiveButton(R.string.dialog_ok, new GDriveImportClickListener(this, 1))
                        .setNegativeButton(R.string.dialog_cancel, new GDriveImportClickListener(this, 0))
                        .setOnCancelListener(new CancelHandler(4, this))
                        .show();
                return;
            default: {
                String obj = ((EditText) editA).getText().toString();
                int i6 = 0;
                try {
                    i6 = Integer.parseInt(obj);
                } catch (NumberFormatException e2) {
                }
                String obj2 = ((EditText) editB).getText().toString();
                String str5 = "";
                // The note template from editB is used only when the checkbox is ticked; otherwise
                // the new entries get an empty note unless an existing note is kept below.
                if (((CheckBox) first).isChecked()) {
                    str5 = obj2;
                }
                String str6 = "";
                if (button.getTag() != null) {
                    str6 = (String) button.getTag();
                }
                // owner may be null in this mode. When present, it runs before any loading or
                // saving.
                Runnable runnable = (Runnable) owner;
                if (runnable != null) {
                    runnable.run();
                }
                ConcurrentHashMap buildAlarmMap = ArrivalAlarmList2Act.buildAlarmMap((Activity) second, (List) third);
                HashMap hashMap2 = new HashMap();
                // The option is stored in a static field, so its value stays set for later readers
                // of YtlogObserver.useBookmarkAttrib.
                YtlogObserver.useBookmarkAttrib = ((RadioButton) radio).isChecked();
                // fileLock is held across load, merge and save, so other code using the same lock
                // cannot change the alarm list between the read and the write.
                synchronized (YtlogObserver.fileLock) {
                    ArrayList loadArmList = YtlogObserver.loadArmList((Activity) second);
                    ArrayList arrayList3 = new ArrayList((loadArmList.size() + ((List) third).size()));
                    final Iterator it2 = ((List) third).iterator();
                    while (it2.hasNext()) {
                        int i7;
                        String photo;
                        Waypoint waypoint3 = (Waypoint) it2.next();
                        String str7 = "";
                        if (!TextUtils.isEmpty(str5)) {
                            str7 = str5.replace((String) pattern, waypoint3.name);
                        }
                        Waypoint lookupAlarm2 = ArrivalAlarmList2Act.lookupAlarm(buildAlarmMap, waypoint3);
                        if (lookupAlarm2 != null) {
                            boolean changed;
                            // The mode is chosen in order. With the option on and a positive
                            // existing mode, the existing mode is kept. A non-positive or equal i6
                            // is used as is. Otherwise i6 overwrites the bookmark. Example:
                            // existing 200 and i6 300 gives 200 with the option on, and writes 300
                            // with the option off.
                            if (YtlogObserver.useBookmarkAttrib && lookupAlarm2.mode > 0) {
                                i7 = lookupAlarm2.mode;
                                changed = false;
                            } else if (i6 <= 0 || i6 == lookupAlarm2.mode) {
                                i7 = i6;
                                changed = false;
                            } else {
                                lookupAlarm2.mode = i6;
                                i7 = i6;
                                changed = true;
                            }
                            // The photo follows the same precedence, with an empty string meaning
                            // none. The bookmark is changed only for a non-empty value that
                            // differs from its own.
                            if (YtlogObserver.useBookmarkAttrib && !TextUtils.isEmpty(lookupAlarm2.photo)) {
                                photo = lookupAlarm2.photo;
                            } else if (TextUtils.isEmpty(str6) || str6.equals(lookupAlarm2.photo)) {
                                photo = str6;
                            } else {
                                lookupAlarm2.photo = str6;
                                photo = str6;
                                changed = true;
                            }
                            // With the option on, a non-empty existing note replaces the generated
                            // one. Otherwise a non-empty generated note that differs is written
                            // into the bookmark.
                            if (YtlogObserver.useBookmarkAttrib && !TextUtils.isEmpty(lookupAlarm2.note)) {
                                str7 = lookupAlarm2.note;
                            } else if (!TextUtils.isEmpty(str7) && !str7.equals(lookupAlarm2.note)) {
                                lookupAlarm2.note = str7;
                                changed = true;
                            }
                            if (changed) {
                                if (hashMap2.get(lookupAlarm2.sortKey) == null) {
                                    hashMap2.put(lookupAlarm2.sortKey, new ArrayList());
                                }
                                ((List) hashMap2.get(lookupAlarm2.sortKey)).add(lookupAlarm2);
                                if (MainAct.debugMode || BookmarkAct.debugMode) {
                                    YtlogObserver.logDebug("fpModify:" + lookupAlarm2.toLine());
                                }
                            }
                        } else {
                            // Without a matching bookmark, the dialog's values are used unchanged
                            // for the new entry.
                            i7 = i6;
                            photo = str6;
                        }
                        // The new entry copies only name, lat and lon from the source waypoint;
                        // mode, photo and note come from the rules above.
                        Waypoint waypoint4 = new Waypoint();
                        waypoint4.name = waypoint3.name;
                        waypoint4.lat = waypoint3.lat;
                        waypoint4.lon = waypoint3.lon;
                        waypoint4.mode = i7;
                        waypoint4.photo = photo;
                        waypoint4.note = str7;
                        arrayList3.add(waypoint4);
                    }
                    // The loop walks backwards so that removing an index does not shift entries
                    // not yet visited. Each stored entry with the same point as a new one is
                    // dropped, so re-adding a point replaces it rather than duplicating it.
                    for (int size = loadArmList.size() - 1; size >= 0; size--) {
                        final Iterator it3 = arrayList3.iterator();
                        while (it3.hasNext()) {
                            Waypoint waypoint5 = (Waypoint) it3.next();
                            if (YtlogObserver.isSamePoint(waypoint5, (Waypoint) loadArmList.get(size))) {
                                loadArmList.remove(size);
                                break;
                            }
                        }
                    }
                    loadArmList.addAll(arrayList3);
                    YtlogObserver.saveAlarmList((Activity) second, loadArmList);
                }
                // Bookmarks are saved after the lock is released, then host runs as the completion
                // step.
                BookmarkStorage.saveBookmarksByGroup((Activity) second, hashMap2);
                ((Runnable) host).run();
            }
        }
    }
}
