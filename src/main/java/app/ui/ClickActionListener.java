/*
 * Click listener that runs its stored UiUpdateTask on every click; the kind value is kept, but
 * every kind runs the same action.
 */
package app.ui;

import android.view.View;

public final class ClickActionListener implements View.OnClickListener {
	public final UiUpdateTask action;
	public final int kind;
	
	public ClickActionListener(UiUpdateTask pAction, final int kind) {
		this.kind = kind;
		action = pAction;
		
	}

	@Override
	public void onClick(View v) {
		switch (kind) {
		case 0:
	        action.run();
	        break;
	        
		default:
			action.run();
	        break;
		    
		}
	}
}
