/*
 * Handles the OK press of two settings dialogs. Kind 0 applies a batch-load setup: it reads the
 * radio mode into the BatchLoader, stores the mode index, rebuilds and saves the four layer lists
 * from checked boxes, then either asks again when nothing is chosen or resets the loader and
 * starts point selection. Kind 1 saves the tile-map options to the tmutil preferences and runs a
 * follow-up. Fields hold different types per constructor; in kind 0, spinner and activity hold
 * checkbox lists.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.selrovio.chizroid.DRadioGroup;
import com.selrovio.chizroid.R;

import java.util.ArrayList;

public final class ModeDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final View view;
    public final ArrayList list;
    public final CheckBox checkBox;
    public final Object checkBox1;
    public final ArrayList list1;
    public final Object spinner;
    public final Object activity;

    /**
     * The group lists go into list, list1, spinner and activity in C, H, O, S order, and the id
     * array goes into checkBox1.
     */
    public ModeDialogClickListener(BatchLoader batchLoader, DRadioGroup drg, int[] markButtonIds, ArrayList buttonsC, ArrayList buttonsH, ArrayList buttonsO, ArrayList buttonsS, CheckBox autoAreaCheckBox) {
        kind = 0;
        target = batchLoader;
        view = drg;
        checkBox1 = markButtonIds;
        list = buttonsC;
        this.list1 = buttonsH;
        this.spinner = buttonsO;
        this.activity = buttonsS;
        this.checkBox = autoAreaCheckBox;
    }

    public ModeDialogClickListener(ArrayList list, Button button, CheckBox checkBox, CheckBox checkBox1, ArrayList list1, Spinner spinner, Activity activity, Runnable runnable) {
        this.kind = 1;
        this.list = list;
        this.view = button;
        this.checkBox = checkBox;
        this.checkBox1 = checkBox1;
        this.list1 = list1;
        this.spinner = spinner;
        this.activity = activity;
        this.target = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                DRadioGroup radioGroup = (DRadioGroup) this.view;
                int checkedId = radioGroup.checkedId;
                // Radio 2 selects two-point mode and radio 3 selects fixed mode. Any other id
                // leaves both flags false.
                boolean isTwoPoint = (checkedId == R.id.blc_rad2);
                BatchLoader batchLoader = (BatchLoader) this.target;
                batchLoader.twoPointMode = isTwoPoint;
                batchLoader.fixedMode = (checkedId == R.id.blc_rad3);

                int[] markButtonIds = (int[]) this.checkBox1;
                // The position within markButtonIds is stored, not the raw view id. An id missing
                // from the array saves nothing, so the old BD_DM value stays.
                int idx = ArrayUtil.indexOfInt(markButtonIds, checkedId);
                if (idx >= 0) {
                    SharedPreferences prefs = SettingsStore.getStartPrefs(batchLoader.activity);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("BD_DM", idx);
                    editor.apply();
                }

                // Collect the checked buttons of each group
                ArrayList<CheckBox> selectedMapList = (ArrayList<CheckBox>) this.list;
                // Each layer gets a fresh list before collecting, so selections from a previous
                // run are not carried over.
                batchLoader.layerA = new ArrayList<>();
                BatchLoader.collectChecked(selectedMapList, batchLoader.layerA);

                ArrayList<CheckBox> buttonList = (ArrayList<CheckBox>) this.list1;
                batchLoader.layerB = new ArrayList<>();
                BatchLoader.collectChecked(buttonList, batchLoader.layerB);

                ArrayList<CheckBox> buttonList2 = (ArrayList<CheckBox>) this.spinner;
                batchLoader.layerC = new ArrayList<>();
                BatchLoader.collectChecked(buttonList2, batchLoader.layerC);

                ArrayList<CheckBox> buttonList3 = (ArrayList<CheckBox>) this.activity;
                batchLoader.layerD = new ArrayList<>();
                BatchLoader.collectChecked(buttonList3, batchLoader.layerD);

                // Selections are saved before the total is checked, so an all-empty choice is also
                // stored.
                SettingsStore.saveBdSelection(batchLoader.activity, "C", batchLoader.layerA);
                SettingsStore.saveBdSelection(batchLoader.activity, "H", batchLoader.layerB);
                SettingsStore.saveBdSelection(batchLoader.activity, "O", batchLoader.layerC);
                SettingsStore.saveBdSelection(batchLoader.activity, "S", batchLoader.layerD);

                int total = batchLoader.layerA.size();
                total += batchLoader.layerB.size();
                total += batchLoader.layerC.size();
                total += batchLoader.layerD.size();

                // When no layer is chosen, the user is told so and the level choice is shown
                // again, and the loader state is left as it was.
                if (total == 0) {
                    Context activity = batchLoader.activity;
                    String msg = activity.getString(R.string.bl_t_chooselevel);
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    BatchLoader.showLevelChoice(batchLoader);
                } else {
                    boolean enableAutoArea = this.checkBox.isChecked();
                    BatchLoader.autoAreaDefault = enableAutoArea;
                    // Clears the loader's counters, sets state 1 and bumps the shared
                    // MapOverlay.revision before the selection buttons are shown.
                    batchLoader.pointCount = 0;
                    batchLoader.state = 1;
                    batchLoader.maxArea = 0;
                    MapOverlay.revision++;
                    batchLoader.mapOverlayShown = true;
                    batchLoader.setButtonsVisible(true, batchLoader.fixedMode);
                    // Fixed mode is checked before two-point mode when choosing the hint, although
                    // the radio ids can set only one of them.
                    int msgId = (batchLoader.fixedMode ?
                            R.string.bl_t_selectstart3 :
                            (batchLoader.twoPointMode ? R.string.bl_t_selectstart2 : R.string.bl_t_selectstart));
                    Toast.makeText(batchLoader.activity, msgId, Toast.LENGTH_LONG).show();
                    batchLoader.activity.refreshOverlay();
                }
                break;
            }
            default: {
                ArrayList<?> selectedList = (ArrayList<?>) this.list;
                // An empty list stores 0 as p1. Otherwise the id comes from the CellSourceParser
                // tagged on the button.
                boolean isEmpty = selectedList.isEmpty();
                int idx = 0;
                if (!isEmpty) {
                    Button button = (Button) this.view;
                    CellSourceParser parser = (CellSourceParser) button.getTag();
                    idx = parser.id;
                }

                // The relief level and base alpha are copied unchanged from TileMapUtil statics.
                // Only the two checkboxes and the spinner value come from this dialog.
                int reliefLevel = TileMapUtil.reliefLevel;
                int selectedLevel = ((CheckBox) this.checkBox).isChecked() ? 1 : 0;
                int baseMapAlpha = TileMapUtil.baseMapAlpha;
                int alphaOffset = ((CheckBox) this.checkBox1).isChecked() ? 1 : 0;

                ArrayList<Integer> positionList = (ArrayList<Integer>) this.list1;
                Spinner spinner = (Spinner) this.spinner;
                int selectedPosition = spinner.getSelectedItemPosition();
                // The spinner position indexes positionList, so the list has to be in the same
                // order as the spinner items.
                int selectedValue = positionList.get(selectedPosition).intValue();

                Activity activity = (Activity) this.activity;
                SharedPreferences prefs = activity.getSharedPreferences("tmutil", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("p1", idx);
                editor.putBoolean("p2", selectedLevel != 0);
                editor.putInt("p3", reliefLevel);
                editor.putBoolean("p4", alphaOffset != 0);
                editor.putInt("p5", baseMapAlpha);
                editor.putInt("p6", selectedValue);
                editor.apply();
                // The follow-up runs after apply has queued the preference write.
                Runnable runnable = (Runnable) this.target;
                runnable.run();
            }
        }
    }
}
