/*
 * A receiver that keeps the main activity, an anchor view and a dialog for later use. On the
 * EXIMPORT_R action it posts a ClickTask with code 21 and this receiver, to run one second later.
 */
package com.selrovio.chizroid;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import app.ui.ClickTask;

public class ExternalImportReceiver extends BroadcastReceiver{

	public final MainAct mainAct;
	public final View anchorView;
	public final AlertDialog dialog;

	public ExternalImportReceiver(final MainAct m, final View menuView, final AlertDialog dialog){
		mainAct = m;
		anchorView = menuView;
		this.dialog = dialog;
	}

	@Override
	public final void onReceive(Context context, Intent intent){
		if("com.selrovio.chizroid.EXIMPORT_R".equals(intent.getAction())){
			//受信から1秒後に後続処理を行う
			new Handler().postDelayed(new ClickTask(21, this), 1000);
		}
	}

}
