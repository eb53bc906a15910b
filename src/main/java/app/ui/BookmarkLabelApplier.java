/*
 * Holds two unrelated sets of state in the same fields S, K and i, chosen by the constructor. The
 * byte[] constructor fills S with 0..255 and K with the key repeated, then permutes S with a key
 * schedule; i holds the key length. The no-argument constructor stores colour and width tables
 * that line up with featureClasses. The (BookmarkAct, String[], int) constructor stores the
 * activity, a label array and a position. onEvent uses that third form: it saves and reloads the
 * groups, then sorts the waypoints' times by whether they already carry group data, and either
 * saves the new label at once or asks the user first.
 */
package app.ui;

import android.app.AlertDialog;
import android.graphics.Color;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class BookmarkLabelApplier implements StringPairListener {
	
	/**
	 * Nine class names, in the same order as the nine colours and nine widths built in the
	 * no-argument constructor.
	 */
	public static final String[] featureClasses = {
		"Cstline", "WL", "NOCLASS_WaterArea", "WStrL", "RdEdg", "RailCL", "BldL", "Cntr",
		"NOCLASS_BACKGROUND"};

	public final Object S;
	public final Object K;
	public int i;

	public BookmarkLabelApplier(byte[] key) {
		
	    this.S = new byte[256];
	    this.K = new byte[256];

		// Only keys of 1 to 256 bytes are accepted. Any other length throws before the tables are
		// filled.
		if (key.length < 1 || key.length > 256) {
			throw new IllegalArgumentException(
					"key must be between 1 and 256 bytes");
		} else {
			this.i = key.length;
			byte[] s = (byte[]) S;
			byte[] k = (byte[]) K;
			for (int i = 0; i < 256; i++) {
				s[i] = (byte) i;
				// The key repeats cyclically. For example, a 3-byte key fills k as key[0], key[1],
				// key[2], key[0] and so on.
				k[i] = key[i % this.i];
			}
			// RC4-style key schedule
			int j = 0;
			for (int i = 0; i < 256; i++) {
				byte temp = s[i];
				// temp and k[i] are signed bytes, so values above 127 add as negatives. Masking
				// with 255 still gives the sum mod 256; for example, j=0, temp=-1 and k=1 gives 0,
				// the same as 255+1 taken mod 256.
				j = (j + temp + k[i]) & 255;
				s[i] = s[j];
				s[j] = temp;
			}
		}
	}

	@Override
	public void onEvent(String in, String exLabel) {
		
		// Works only on an instance from the three-argument constructor, where S is the label
		// array and K is the BookmarkAct. The array must have at least five slots.
		String[] wA=(String[])S;
		wA[3]=in;
		wA[4]=exLabel;
		BookmarkAct pa = (BookmarkAct)K;
	
		LinkedHashMap lm = pa.groupMap;
		// The group map is saved and the groups reloaded before the waypoints at position i are
		// read.
		BookmarkStorage.saveMetaMap(pa, lm, false);
		pa.loadGroups();
	
		DispatchTask2 tf = new DispatchTask2(20, this);
	
		HashSet nullGroupSet = new HashSet();
		HashSet nullGroupOrderSet = new HashSet();
		HashSet nonNullLabelSet = new HashSet();
		HashSet selectedLabelSet = new HashSet();
	
		ArrayList wps=BookmarkStorage.loadPosList(pa,this.i);
		
		int cnt = wps.size();
		for (int idx = 0; idx < cnt; idx++) {
			Waypoint wp = (Waypoint)wps.get(idx);
			// Waypoints are keyed by their time in milliseconds, so two waypoints with the same
			// time count once in each set.
			long l  = wp.time.getTime();
			if (wp.groupId == -1)
			{
				nullGroupSet.add(l);
			}
			if (wp.groupOrder == -1)
			{
				nullGroupOrderSet.add(l);
			}
			// A waypoint lands here if either its groupId or its groupOrder is set, that is, not
			// -1.
			if (wp.groupId != -1 || wp.groupOrder != -1)
			{
				nonNullLabelSet.add(l);
			}
			selectedLabelSet.add(l);
		}
		
		BookmarkAct.logDebug("groupLabel(Ex)Using:" + nullGroupSet.size() + "," + nullGroupOrderSet.size());
		// If no waypoint has either field set, the label is saved straight away for the unset
		// sets, with an empty set for the labelled ones, and no dialog is shown.
		if (nonNullLabelSet.isEmpty()) {
	
			BookmarkAct.saveNewLabel(pa, in, exLabel, nullGroupSet, nullGroupOrderSet, Collections.EMPTY_SET, tf);
			return;
		}
		
		// Otherwise the user chooses. Yes passes every waypoint time plus the labelled ones with
		// mode 1; No passes only the times whose group fields are unset, with mode 0.
		new AlertDialog.Builder(pa)
		.setIcon(R.drawable.labelset)
		.setTitle(R.string.dsa_commonlabel_confirm_dt)
		.setMessage(R.string.ba_groupabel_confirm_dm)
		.setPositiveButton(R.string.dialog_yes, new BookmarkDialogClickListener(pa, in, exLabel, selectedLabelSet, nonNullLabelSet, tf, 1))
		.setNegativeButton(R.string.dialog_no, new BookmarkDialogClickListener(pa, in, exLabel, nullGroupSet, nullGroupOrderSet, tf, 0))
		.show();
	}

	public BookmarkLabelApplier() {
 		int[] colors = {
			Color.parseColor("#0000ff"),
			Color.parseColor("#0000ff"),
			Color.parseColor("#00ffff"),
			Color.parseColor("#ff0000"),
			Color.parseColor("#777777"),
			Color.parseColor("#00ff00"),
			Color.parseColor("#ff7722"),
			Color.parseColor("#ccaa55"),
			Color.WHITE
		};
 		
 		int[] widths = {
 			2,
 			2,
 			0,
 			3,
 			2,
 			2,
 			1,
 			1,
 			0
 		};

 		// Entry n of colors and widths belongs to featureClasses[n]. i is not used in this form
 		// and is set to 0.
 		this.S = colors;
 		this.K = widths;
 		this.i = 0;
	}

	public BookmarkLabelApplier(BookmarkAct act, String[] labels, int pos) {
		this.K = act;
		this.S = labels;
		this.i = pos;
	}
}
