/*
 * An activity that hands its setup and resume work to a FolderListCommon controller built from its
 * own intent.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.ui.AppUtil;
import app.ui.FolderListCommon;

public class FolderListAct extends Activity{
	public static boolean debugEnabled = false;
	public FolderListCommon controller;

	@Override
	public final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		debugEnabled = AppUtil.isDebuggable(this);
		if(debugEnabled) Log.d("**chiz FolderListAct", "onCreate");

		Intent intent = getIntent();

		controller = new FolderListCommon(this);
		controller.setup(intent);
	}

	@Override
	public final void onResume(){
		super.onResume();
		if(debugEnabled) Log.d("**chiz FolderListAct", "onResume");
		// While FolderListCommon.pendingLaunch is set, this activity closes on resume instead of
		// resuming the controller.
		if(FolderListCommon.pendingLaunch){
			finish();
			return;
		}
		controller.resume();
	}
}
