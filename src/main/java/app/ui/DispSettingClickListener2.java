/*
 * Responds to a row picked in a display-settings menu dialog. The mode chooses which menu the row
 * belongs to, and the choice is the tapped row's index. Every path dismisses the menu first, then
 * usually opens a choice dialog bound to a preference key such as "F46", with a title, label and
 * value arrays, a preselected row and an optional follow-up. The labels and values given at
 * construction are reused for the many two-way settings.
 */
package app.ui;

import android.content.DialogInterface;

import app.dispatch.MultiRoleHolder;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.R;

public final class DispSettingClickListener2 implements DialogInterface.OnClickListener {

	public final int mode;

	public final DispSettingAct act;

	public final String[] labels;
	public final String[] values;

	public DispSettingClickListener2(DispSettingAct act, String[] labels, String[] values, int mode) {
		this.mode = mode;
		this.act = act;
		this.labels = labels;
		this.values = values;
	}

	@Override
	public final void onClick(DialogInterface dialog, int choice) {
		switch (this.mode) {
		// The menu is dismissed before the next dialog opens, so only one dialog is ever stacked.
		// In modes 0 and 1, a choice outside the handled rows just closes the menu.
		case 0:
			dialog.dismiss();
			// The same strings serve as both labels and stored values. The preselected row is
			// found by looking up "16" rather than using a fixed index.
			String[] vals = new String[] { "8", "10", "12", "14", "16", "18", "20", "22", "24", "26", "28" };
			if (choice == 0) {
				DispSettingAct.showChoiceDialog(this.act, "F46", this.act.getString(R.string.bsa_cat_fontsize), vals, vals, GeoUtil.indexOfString("16", vals), null);
			} else if (choice == 1) {
				DispSettingAct.showChoiceDialog(this.act, "F47", this.act.getString(R.string.bsa_cat_fontsize), vals, vals, GeoUtil.indexOfString("16", vals), null);
			} else if (choice == 2) {
				String[] dispdesc = new String[] { this.act.getString(R.string.dsp_trackbutton_all), this.act.getString(R.string.dsp_trackbutton_desc), this.act.getString(R.string.dsp_trackbutton_none) };
				// The values are paired with the descriptions by position: all gives "1",
				// description gives "2", none gives "0". The default row 1 therefore stores "2".
				String[] dispval = new String[] { "1", "2", "0" };
				DispSettingAct.showChoiceDialog(this.act, "F3", this.act.getString(R.string.tdx_showtrackname), dispdesc, dispval, 1, new ClickTask(11, this));
			} else if (choice == 3) {
				String[] descbutton = new String[] { this.act.getString(R.string.dsa_scrollingsimple_always), this.act.getString(R.string.dsa_scrollingsimple_childonly), this.act.getString(R.string.dsa_scrollingsimple_off) };
				// The values run 2, 1, 0 to match the always, child-only and off labels. Row 1
				// preselects "1".
				String[] valsbutton = new String[] { String.valueOf(2), String.valueOf(1), String.valueOf(0) };
				DispSettingAct.showChoiceDialog(this.act, "F50", this.act.getString(R.string.dsa_scrollingsimple_t), descbutton, valsbutton, 1, new androidx.emoji2.text.FollowUpRunnable(7));
			} else if (choice == 4) {
				DispSettingAct.showChoiceDialog(this.act, "F26", this.act.getString(R.string.dsa_buttontransparent), this.labels, this.values, 0, null);
			}
			break;
		case 1:
			dialog.dismiss();
			if (choice == 0) {
				String[] size = new String[] { "8", "10", "12", "14", "16", "18", "20", "22", "24", "26", "28" };
				DispSettingAct.showChoiceDialog(this.act, "F45", this.act.getString(R.string.bsa_cat_fontsize), size, size, GeoUtil.indexOfString("16", size), null);
			} else if (choice == 1) {
				// From here, each two-way setting reuses the shared labels and values and differs
				// only in key, title, default row and the follow-up task.
				DispSettingAct.showChoiceDialog(this.act, "F4", this.act.getString(R.string.bsa_bookmark_showdesc_t), this.labels, this.values, 1, new androidx.emoji2.text.FollowUpRunnable(8));
			} else if (choice == 2) {
				DispSettingAct.showChoiceDialog(this.act, "F24", this.act.getString(R.string.dsa_buttontransparent), this.labels, this.values, 0, null);
			} else if (choice == 3) {
				DispSettingAct.showChoiceDialog(this.act, "F22", this.act.getString(R.string.dsa_shortmes), this.labels, this.values, 0, new androidx.emoji2.text.FollowUpRunnable(9));
			} else if (choice == 4) {
				String[] descbuton = new String[] { this.act.getString(R.string.dsa_scrollingsimple_always), this.act.getString(R.string.dsa_scrollingsimple_childonly), this.act.getString(R.string.dsa_scrollingsimple_off) };
				String[] valsbuton = new String[] { String.valueOf(2), String.valueOf(1), String.valueOf(0) };
				DispSettingAct.showChoiceDialog(this.act, "F49", this.act.getString(R.string.dsa_scrollingsimple_t), descbuton, valsbuton, 1, new androidx.emoji2.text.FollowUpRunnable(10));
			} else if (choice == 5) {
				DispSettingAct.showChoiceDialog(this.act, "F23", this.act.getString(R.string.dsa_straightangle), this.labels, this.values, 0, new androidx.emoji2.text.FollowUpRunnable(11));
			} else if (choice == 6) {
				// Labels come from a resource array while values stay the shared values array, and
				// they are paired by position.
				DispSettingAct.showChoiceDialog(this.act, "F35", this.act.getString(R.string.dsa_bk_arrivaltime_t), this.act.getResources().getStringArray(R.array.dsa_bk_arrivaltime), this.values, 0, new androidx.emoji2.text.FollowUpRunnable(12));
			} else if (choice == 7) {
				DispSettingAct.showChoiceDialog(this.act, "F59", this.act.getString(R.string.dsa_bk_showicon_at_label), this.labels, this.values, 1, new androidx.emoji2.text.FollowUpRunnable(13));
			}
			break;
		default:
			dialog.dismiss();
			// This longer size list is for on-map text. The "25" lookup lands on index 11 and "18"
			// on index 7.
			String[] size = new String[] { "8", "10", "11", "12", "14", "15", "17", "18", "20", "21", "23", "25", "27", "28", "30", "32", "35", "36", "38", "40", "43", "45", "47", "50", "52", "55", "57", "60", "62", "65", "67", "70" };
			if (choice == 0) {
				// The two on-map font entries differ by key, default size and the TextSizeRunnable
				// variant, 0 or 1.
				DispSettingAct.showChoiceDialog(this.act, "F6", this.act.getString(R.string.bsa_bookmark_mapfontsize_t), size, size, GeoUtil.indexOfString("25", size), new TextSizeRunnable(this, 0));
			} else if (choice == 1) {
				DispSettingAct.showChoiceDialog(this.act, "F48", this.act.getString(R.string.bsa_bookmark_mapfontsize_t), size, size, GeoUtil.indexOfString("18", size), new TextSizeRunnable(this, 1));
			} else if (choice == 2) {
				// Opens a dialog for two preferences, 20 and 51, each read with "0" as the
				// fallback.
				DispSettingAct.showSettingPairDialog(this.act, null, DispSettingAct.getPrefString(20, this.act, String.valueOf(0)), DispSettingAct.getPrefString(51, this.act, String.valueOf(0)), new MultiRoleHolder(this.act, 25, (ClickTask) null));
			} else {
				String dspdesc = this.act.getString(R.string.dsa_jumphist_skiplabel);
				androidx.emoji2.text.FollowUpRunnable settingChoiceListener = new androidx.emoji2.text.FollowUpRunnable(16);
				DispSettingAct.showChoiceDialog(this.act, "F32", dspdesc, this.labels, this.values, 1, settingChoiceListener);
			}
		}

	}

}
