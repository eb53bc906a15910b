/*
 * Applies the edits from a track-group settings dialog when its button is clicked. onClick reads
 * spinners, text fields, a radio group and button tags into the shared TrackRecord and serialises
 * it. When startFlag is set, it also stores the entry, asks AsyncLoadTask whether a cache must
 * expire, and renames linked groups in linkedMap so that none repeats a name already used before
 * saving that map. It then dismisses the dialog and hands the serialised strings, the tag value
 * and text, and the expiry flag to the callback.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.selrovio.chizroid.GpxManageAct;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class GpxSaveClickListener3 implements DialogInterface.OnClickListener {
    public final Spinner unitSpinner;
    public final Spinner categorySpinner;
    public final int[] unitValues;
    public final String[] categoryNames;
    public final EditText hoursInput;
    public final EditText minutesInput;
    public final RadioGroup directionGroup;
    public final int[] directionIds;
    public final Button tagButton;
    public final int defaultValue;
    public final EditText nameInput;
    public final TrackRecord group;
    public final EditText nameField;
    public final EditText descField;
    public final LinearLayout extraLayout;
    public final Button firstButton;
    public final Button secondButton;
    public final boolean startFlag;
    public final Activity activity;
    public final Long trackId;
    public final int id;
    public final String name;
    public final int typeCode;
    public final HashSet linkedSet;
    public final LinkedHashMap linkedMap;
    public final ResultCallback callback;

    public GpxSaveClickListener3(Spinner unitSpinner, int[] unitValues, Spinner categorySpinner, String[] categoryNames,
            EditText hoursInput, EditText minutesInput, RadioGroup directionGroup, int[] directionIds, Button tagButton,
            int defaultValue, EditText nameInput, TrackRecord group, EditText nameField, EditText descField,
            LinearLayout extraLayout, Button firstButton, Button secondButton, boolean startFlag, Activity activity,
            Long trackId, int id, String name, int typeCode, HashSet linkedSet, LinkedHashMap linkedMap,
            ResultCallback callback) {
        this.unitSpinner = unitSpinner;
        this.unitValues = unitValues;
        this.categorySpinner = categorySpinner;
        this.categoryNames = categoryNames;
        this.hoursInput = hoursInput;
        this.minutesInput = minutesInput;
        this.directionGroup = directionGroup;
        this.directionIds = directionIds;
        this.tagButton = tagButton;
        this.defaultValue = defaultValue;
        this.nameInput = nameInput;
        this.group = group;
        this.nameField = nameField;
        this.descField = descField;
        this.extraLayout = extraLayout;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.startFlag = startFlag;
        this.activity = activity;
        this.trackId = trackId;
        this.id = id;
        this.name = name;
        this.typeCode = typeCode;
        this.linkedSet = linkedSet;
        this.linkedMap = linkedMap;
        this.callback = callback;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        // Spinner positions index straight into the parallel arrays unitValues and categoryNames,
        // so each array needs at least as many entries as its spinner has items.
        int colorIndex = this.unitValues[this.unitSpinner.getSelectedItemPosition()];
        String category = this.categoryNames[this.categorySpinner.getSelectedItemPosition()];
        String hoursText = this.hoursInput.getText().toString();
        boolean expired = false;
        int hours = 0;
        // Empty or non-numeric text leaves hours at 0 instead of failing, and minutes below work
        // the same way.
        try {
            hours = Integer.parseInt(hoursText);
        } catch (NumberFormatException e) {
        }
        String minutesText = this.minutesInput.getText().toString();
        int minutes = 0;
        try {
            minutes = Integer.parseInt(minutesText);
        } catch (NumberFormatException e2) {
        }
        // The offset is in minutes. For example, "1" hour and "30" minutes give 90, which becomes
        // -90 when the checked radio button is not the first entry of directionIds.
        int offset = (hours * 60) + minutes;
        if (this.directionGroup.getCheckedRadioButtonId() != this.directionIds[0]) {
            offset = -offset;
        }
        Pair tag = (Pair) this.tagButton.getTag();
        int tagValue;
        String tagText;
        // With no tag on the button, the default value and an empty text are used. A tag value of
        // 100000 takes the text typed into nameInput instead of the tag's own string.
        if (tag == null) {
            tagValue = this.defaultValue;
            tagText = "";
        } else {
            tagValue = (Integer) tag.first;
            tagText = tagValue == 100000 ? this.nameInput.getText().toString() : (String) tag.second;
        }
        // The old name and old sort order are kept so the cache-expiry check and the linked rename
        // can compare them after the record is overwritten.
        String oldName = this.group.name;
        // Line breaks are removed so the stored name stays on one line.
        this.group.name = this.nameField.getText().toString().replace("\n", "");
        this.group.path = this.descField.getText().toString();
        this.group.colorIndex = colorIndex;
        this.group.description = category;
        this.group.zoomLevel = offset;
        int oldSortOrder = this.group.sortOrder;
        // A timeScale of 0 is stored as 100.
        this.group.sortOrder = GpxManageAct.timeScale == 0 ? 100 : GpxManageAct.timeScale;
        // Visibility 0 is View.VISIBLE. Only then do the two buttons' Integer tags overwrite
        // extraFlags and extraIndex.
        if (this.extraLayout.getVisibility() == 0) {
            this.group.extraFlags = (Integer) this.firstButton.getTag();
            this.group.extraIndex = (Integer) this.secondButton.getTag();
        }
        // Serialising after every field is set means the stored entry and the callback both see
        // the new values.
        String[] strings = this.group.toStrings();
        if (this.startFlag) {
            TrackStore.putEntry(this.activity, this.trackId, strings);
            expired = AsyncLoadTask.expireCacheIfNeeded(this.activity, this.group.category, this.id, colorIndex, this.name, category, this.typeCode, offset, oldSortOrder, this.group.sortOrder);
            // Linked groups are renamed only when there are some and the group's name has actually
            // changed.
            if (!(this.linkedSet.isEmpty() || this.group.name.equals(oldName))) {
                GpxManageAct.logDebug("Start Rename Linked BkGroup:" + this.linkedSet.size());
                Iterator it = this.linkedSet.iterator();
                while (it.hasNext()) {
                    // Keys into linkedMap are the first element of each Pair in linkedSet, and
                    // pairs with no entry in the map are skipped.
                    String[] linked = (String[]) this.linkedMap.get(((Pair) it.next()).first);
                    if (linked == null) {
                        continue;
                    }
                    // Append "(n)" until the name is not used by any group yet.
                    String newName = this.group.name;
                    // The scan over all values restarts after every clash. For example, if "Walk"
                    // and "Walk(1)" are both taken, the candidate goes from "Walk" to "Walk(1)"
                    // and then settles on "Walk(2)".
                    int suffix = 1;
                    nameCheck:
                    while (true) {
                        for (String[] values : (Collection<String[]>) this.linkedMap.values()) {
                            if (newName.equals(values[0])) {
                                newName = this.group.name + "(" + suffix + ")";
                                suffix++;
                                continue nameCheck;
                            }
                        }
                        break;
                    }
                    if (GpxManageAct.debugEnabled) {
                        GpxManageAct.logDebug("Rename Linked BkGroup:" + linked[0] + "->" + newName);
                    }
                    // Writing into the array changes the map's value in place, which is why saving
                    // linkedMap below persists the new names.
                    linked[0] = newName;
                }
                BookmarkStorage.saveMetaMap(this.activity, this.linkedMap, false);
            }
        }
        // The dialog is dismissed before the callback runs, so the callback never sees it still
        // open.
        dialogInterface.dismiss();
        this.callback.onResult(strings, tagValue, tagText, expired);
    }
}
