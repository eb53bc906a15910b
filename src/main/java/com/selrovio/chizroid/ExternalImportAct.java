/*
 * An activity that imports one file whose path arrives in the "p1" extra. It quits early when the
 * path is empty, when ExternalImportService is already running, when the cache folder can't be
 * made, or when the copy fails. Otherwise it copies the file into a fresh cache folder and gives
 * that folder to a TrackTaskRunnable. The task runs after the notification permission request with
 * code 108.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import app.ui.AppUtil;
import app.ui.BookmarkStorage;
import app.ui.RuntimePermissions;
import app.ui.TrackTaskRunnable;

public class ExternalImportAct extends Activity{
	public static boolean debugEnabled;

	public TrackTaskRunnable importTask;

	@Override
	public final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The assignment stores the debug flag and tests it in one step.
		if(debugEnabled = AppUtil.isDebuggable(this))
			Log.d("**chiz ExternalImpAct", "onCreate");

		Intent intent = getIntent();
		String key = "p1";
		final String fname = intent.getStringExtra(key);
		if(TextUtils.isEmpty(fname)){
			finish();
			return;
		}

		// Only one import runs at a time; a second request shows a message and exits.
		if(ExternalImportService.isServiceRunning(this)){
			Toast.makeText(this, R.string.gdi_prog_3, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		setTitle(this.getString(R.string.eia_title) + "|" + this.getString(R.string.app_name));

		File exdir = new File(getCacheDir(), "externalImportActTemp");

		if(debugEnabled) Log.d("**chiz ExternalImpAct", "import:" + fname + "->" + exdir.getAbsolutePath());

		// The folder is deleted and recreated, so it holds only the file copied below.
		BookmarkStorage.deleteRecursively(exdir);
		exdir.mkdirs();
		if(!exdir.exists()){
			Toast.makeText(this, R.string.sa_disable_sdcard_dm, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		try{
			File file_i = new File(fname);
			File file_o = new File(exdir, file_i.getName());
			BookmarkStorage.copyFile(file_i, file_o);
		}catch(IOException ex){
			Toast.makeText(this, R.string.gdi_t_failed, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// The task is kept in a field so onRequestPermissionsResult can run it later.
		importTask = new TrackTaskRunnable(this, 6, exdir);
		//必要な権限を確認してから取り込みを実行する
		RuntimePermissions.requestIfNeededFromSdk(this, 33, RuntimePermissions.notificationPermissions, 108, importTask);
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
		if(requestCode == 108){
			// The import runs only when the permission is granted; on denial nothing runs here.
			if(RuntimePermissions.isGranted(grantResults)){
				if(importTask != null) importTask.run();
			}
		}
	}
}
