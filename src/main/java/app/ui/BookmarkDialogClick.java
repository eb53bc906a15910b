/*
 * Dialog click handler whose behaviour is fixed by the option number given at construction. Only
 * options 19 and 22 do anything: they copy the tapped item index into the static
 * BookmarkAct.pendingIndex.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.BookmarkAct;

public final class BookmarkDialogClick implements DialogInterface.OnClickListener {

	public final int option;

	public BookmarkDialogClick(int i) {
		option = i;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Options outside 0 to 22 match no case, so like the empty cases they leave all state
		// untouched.
		switch (this.option) {
			case 0: {
				//noop
				break;
			}
			case 1: {
				//noop
				break;
			}
			case 2: {
				break;
			}
			case 3: {
				break;
			}
			case 4: {
				break;
			}
			case 5: {
				break;
			}
			case 6: {
				break;
			}
			case 7: {
				break;
			}
			case 8: {
				break;
			}
			case 9: {
				break;
			}
			case 10:
				break;
			case 11: {
				break;
			}
			case 12: {
				break;
			}
			case 13: {
				break;
			}
			case 14: {
				break;
			}
			case 15: {
				break;
			}
			case 16: {
				break;
			}
			case 17: {
				break;
			}
			case 18: {
				break;
			}
			case 19: {
				// This overwrites any earlier pending index, and nothing in this class reads it
				// back.
				BookmarkAct.pendingIndex = which;
				break;
			}
			case 20: {
				break;
			}
			case 21:
				break;
			case 22: {
				BookmarkAct.pendingIndex = which;
				break;
			}
		}
	}
}
