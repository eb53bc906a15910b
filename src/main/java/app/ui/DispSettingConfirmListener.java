/*
 * Runs when the display settings dialog is confirmed. The value arrays turn each group's checkedId
 * into the stored code, and a chart code of 4 ends in a follow-up gradient dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.selrovio.chizroid.DRadioGroup;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.R;

/**
 * Reads three radio groups and two text fields, saves them under keys 34, 36, 37, 63 and 64, then
 * applies them to DisplayPrefs.
 */
public final class DispSettingConfirmListener implements DialogInterface.OnClickListener {

        public final DispSettingAct activity;
        /**
         * Lookup arrays passed to GeoUtil.indexOfInt together with a group's checkedId; the result
         * is the code that gets saved.
         */
        public final int[] altValues;
        public final View dialogView;
        public final int[] distValues;
        public final EditText distEdit;
        public final int[] altRangeValues;
        public final EditText altRangeEdit;

		public DispSettingConfirmListener(DispSettingAct activity,
                                         int[] altValues,
                                         View dialogView,
                                         int[] distValues,
                                         EditText distEdit,
                                         int[] altRangeValues,
                                         EditText altRangeEdit
                                         ) {
            this.activity = activity;
            this.altValues = altValues;
            this.dialogView = dialogView;
            this.distValues = distValues;
            this.distEdit = distEdit;
            this.altRangeValues = altRangeValues;
            this.altRangeEdit = altRangeEdit;
        }

			@Override
			public final void onClick(DialogInterface dialog, int item) {
				int v = ((DRadioGroup) dialogView.findViewById(R.id.radgDsa_alt)).checkedId;
				// This result becomes the chart code: it is saved under 34, decides showGridLines
				// and picks the palette.
				int avRadioCode = GeoUtil.indexOfInt(altValues, v);
				int sel = ((DRadioGroup) dialogView.findViewById(R.id.radgDsa_alt_distrange)).checkedId;
				int altDistRef = GeoUtil.indexOfInt(distValues, sel);
				String str2 = distEdit.getText().toString();
				// An empty field counts as 0. Non-numeric or out-of-range text also counts as 0.
				int altDistRadius = TextUtils.isEmpty(str2) ? 0
						: PathUtil.NumUtil.parseIntDef(str2, 0);
				sel = ((DRadioGroup) dialogView.findViewById(R.id.radgDsa_alt_altrange)).checkedId;
				int altRadReference = GeoUtil.indexOfInt(altRangeValues, sel);
				str2 = altRangeEdit.getText().toString();
				int altRadRadius = TextUtils.isEmpty(str2) ? 0
						: PathUtil.NumUtil.parseIntDef(str2, 0);

				// save the settings
				String value = String.valueOf(avRadioCode);
				DispSettingAct.putStringSetting(34, activity, value);
				value = String.valueOf(altDistRef);
				DispSettingAct.putStringSetting(36, activity, value);
				value = String.valueOf(altDistRadius);
				DispSettingAct.putStringSetting(37, activity, value);
				value = String.valueOf(altRadReference);
				DispSettingAct.putStringSetting(63, activity, value);
				value = String.valueOf(altRadRadius);
				DispSettingAct.putStringSetting(64, activity, value);

				// Any chart code other than 0 turns grid lines on.
				DisplayPrefs.showGridLines = avRadioCode!=0;
				// A reference code of 0 zeroes only the radius used at runtime. For example,
				// altDistRef 0 with 500 typed stores "500" under 37 but sets chartKmRange to 0.
				if(altDistRef==0) altDistRadius=0;
				DisplayPrefs.chartKmRange = altDistRadius;
				if(altRadReference==0) altRadRadius=0;
				DisplayPrefs.chartAltRange = altRadRadius;
				
				TrackChart.applyPalette(avRadioCode);

				// Reads key 34 back with 4 as the default; on 4, a gradient dialog opens with the
				// tc_speedcolor_dt string and SettingApplier mode 22.
				if(DispSettingAct.getIntSetting(activity, 34, 4)==4){
					String tkeys = activity.getString(R.string.tc_speedcolor_dt);
					TrackChart.showGradientDialog(activity,tkeys,new SettingApplier(22)); 
				}
					
			}

        }
