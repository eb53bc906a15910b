/*
 * Handles a dialog button by collecting the chosen zoom and map settings. The ids of the checked
 * radio buttons are mapped to value strings through parallel id and value arrays. Checked override
 * boxes can replace either value with "-1". The handler then saves the remember checkbox and
 * passes the zoom and map pair to the callback.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.selrovio.chizroid.DispSettingAct;

public final class DispSettingsSaver implements DialogInterface.OnClickListener {

   public final CheckBox overrideMapBox;
   public final String overrideText;
   public final Activity activity;
   public final RadioGroup zoomGroup;
   public final String[] mapValues;
   public final CheckBox overrideZoomBox;
   public final RadioGroup mapGroup;
   public final String[] zoomValues;
   public final int[] zoomIndexes;
   public final CheckBox rememberBox;
   public final int[] mapIndexes;
   public final StringPairListener callback;

   public DispSettingsSaver(String[] zoomValues, int[] zoomIndexes, RadioGroup zoomGroup, String[] mapValues, int[] mapIndexes, RadioGroup mapGroup, String overrideText, CheckBox overrideZoomBox, CheckBox overrideMapBox, Activity activity, CheckBox rememberBox, StringPairListener callback) {
      this.callback = callback;
      this.zoomValues = zoomValues;
      this.zoomIndexes = zoomIndexes;
      this.zoomGroup = zoomGroup;
      this.mapValues = mapValues;
      this.mapIndexes = mapIndexes;
      this.mapGroup = mapGroup;
      this.overrideText = overrideText;
      this.overrideZoomBox = overrideZoomBox;
      this.overrideMapBox = overrideMapBox;
      this.activity = activity;
      this.rememberBox = rememberBox;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // indexOfInt finds the position of the checked button id in zoomIndexes, and that position
      // then selects from zoomValues, so both arrays must line up index for index.
      int index = GeoUtil.indexOfInt(this.zoomIndexes, this.zoomGroup.getCheckedRadioButtonId());
      String zoom = this.zoomValues[index];
      // The map choice is resolved in the same way, with mapIndexes kept parallel to mapValues.
      index = GeoUtil.indexOfInt(this.mapIndexes, this.mapGroup.getCheckedRadioButtonId());
      String map = this.mapValues[index];
      // The override checkboxes are read only when overrideText is non-null; otherwise the radio
      // choices are used as they are.
      if (this.overrideText != null) {
         if (this.overrideZoomBox.isChecked()) {
            // "-1" replaces the radio selection when the zoom override box is checked.
            zoom = String.valueOf(-1);
         }

         if (this.overrideMapBox.isChecked()) {
            map = String.valueOf(-1);
         }
      }

      boolean remember = this.rememberBox.isChecked();
      // Setting 52 stores the remember flag before the callback runs.
      DispSettingAct.putBooleanSetting(this.activity, 52, remember, false);
      // The static is cleared before the callback, so any code the callback reaches sees
      // cachedRainEnabled as null.
      DispSettingAct.cachedRainEnabled = null;
      // The callback receives zoom first and map second.
      this.callback.onEvent(zoom, map);
   }
}
