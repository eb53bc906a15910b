/*
 * Opens one of three single-choice dialogs for a display setting, chosen by kind: 0 for grid
 * width, 1 for cross-mark size, and any other value for cross-mark width. Each case reads the
 * stored preference string and turns it into an int. It then preselects the matching entry in
 * choices, which serve as both the labels and the values. Each dialog gets its own callback.
 */
package app.ui;

import android.preference.PreferenceManager;
import android.view.View;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.R;

/**
 * 表示設定画面で、グリッド幅・十字マークのサイズ・十字マークの幅の選択ダイアログを開くクリックハンドラ。
 */
public final class ScaleSettingClickListener implements View.OnClickListener {

    public final DispSettingAct settingsAct;
    public final String[] choices;
    public final int kind;
    
    public ScaleSettingClickListener(DispSettingAct settingsAct, String[] choices, int kind) {
        this.kind = kind;
        this.settingsAct = settingsAct;
        this.choices = choices;
    }
    
    @Override
    public void onClick(View v) {
        switch(kind) {
        case 0:
        	
	        int[] vals = SettingsStore.atIntervals;
	        // Default 1 serves both as the preference fallback and as the value kept when the
	        // stored text is not a number.
	        int tmpScale = 1;
	        String tmps = PreferenceManager.getDefaultSharedPreferences(settingsAct).getString("PK_GRIDWIDTH", String.valueOf(tmpScale));
	        try {
	        	// Parsing normalizes the text before the lookup: a stored '05' becomes 5 and is
	        	// then matched as '5'.
	        	tmpScale = Integer.parseInt(tmps);
	        } catch(NumberFormatException e) {
	        	;
	        }
	        String tmpmsg = settingsAct.getString(R.string.sa_scalegridwidth_t);
	        DispSettingAct.showChoiceDialog(settingsAct, "F40", tmpmsg, choices, choices, GeoUtil.indexOfString(String.valueOf(tmpScale), choices), new ClickTask(14, this));
    		break;  
        case 1:
	        vals = SettingsStore.atIntervals;
	        
	        // Cross size defaults to 100 rather than 1.
	        tmpScale = 100;
	        tmps = PreferenceManager.getDefaultSharedPreferences(settingsAct).getString("PK_CROSSSIZE", String.valueOf(tmpScale));
	        try {
	        	tmpScale = Integer.parseInt(tmps);
	        } catch(NumberFormatException e) {
	        	;
	        }
	        tmpmsg = settingsAct.getString(R.string.sa_crossmarksize_t);
	        DispSettingAct.showChoiceDialog(settingsAct, "F42", tmpmsg, choices, choices, GeoUtil.indexOfString(String.valueOf(tmpScale), choices), new androidx.emoji2.text.FollowUpRunnable(23));
   		
	        break;
        // Every kind other than 0 and 1 edits cross width.
        default:
	        vals = SettingsStore.atIntervals;

	        tmpScale = 1;
	        tmps = PreferenceManager.getDefaultSharedPreferences(settingsAct).getString("PK_CROSSWIDTH", String.valueOf(tmpScale));
	        try {
	        	tmpScale = Integer.parseInt(tmps);
	        } catch(NumberFormatException e) {
	        	;
	        }
	        tmpmsg = settingsAct.getString(R.string.sa_crossmarkwidth_t);
	        DispSettingAct.showChoiceDialog(settingsAct, "F43", tmpmsg, choices, choices, GeoUtil.indexOfString(String.valueOf(tmpScale), choices), new ClickTask(15, this));
   		
	        break;
        }
    }
}
