/*
 * Runnable that casts its SelectionListener owner's view to MainAct and calls refreshOverlay; kind
 * 0 and every other kind run the same call.
 */
package app.ui;

import com.selrovio.chizroid.MainAct;

public final class MainActRunnable implements Runnable {

	public final int kind;
	public final SelectionListener owner;

    public MainActRunnable(SelectionListener selectionlistener, int i) {
    	kind = i;
    	owner = selectionlistener;
    }

    @Override
    public final void run() {
    	switch (kind) {
    		case 0: { // '\0'
    			MainAct mainact = (MainAct)owner.view;
    			mainact.refreshOverlay();
    			return;
    		}
    		default: {
    			MainAct mainact1 = (MainAct)owner.view;
    			mainact1.refreshOverlay();
    			break;
    		}
    	}
    	return;
    }
}
