/*
 * Guides moving app data on the SD card. When the SD path option is off it shows only an
 * informational dialog and no layout. Otherwise it shows a message naming the source <sd>/chizroid
 * and the target <sd>/Android/data/com.selrovio.chizroid/files/chizroid, with OK and Cancel
 * buttons that both go to SdCopyClickListener and are told apart by modes 0 and 1.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import app.ui.AppUtil;
import app.ui.DismissHandler3;
import app.ui.SdCopyClickListener;
import app.ui.SettingDialogClickListener;

public class SdCopyKitkatAct extends Activity {
	
	/**
	 * Set only when the SD path option is on; they stay null when only the dialog is shown.
	 */
	public File chizroidFile, dataFile;
	public static boolean sdCopyNeeded = false;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reassigned on every creation from AppUtil.isDebuggable, before the branch below.
		sdCopyNeeded = AppUtil.isDebuggable(this);

		File[] dirs = getExternalFilesDirs(null);
		if (dirs != null) {
			int length = dirs.length;
		}

		if (!SdCardManageAct.isSdPathEnabled(this)) {
			//コピーが不要。その旨を表示
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.app_name);
			alert.setMessage(getString(R.string.scka_appname) + "\n" + getString(R.string.scka_notneed));
			alert.setIcon(android.R.drawable.ic_dialog_info);
			alert.setPositiveButton(R.string.dialog_close, new SettingDialogClickListener(3));
			alert.show().setOnDismissListener(new DismissHandler3(17, this));
			// Returning here skips setContentView, so the dialog is all that is shown.
			return;
		}

		setContentView(R.layout.sdcopykitkat);

		String strSdPath = SdCardManageAct.getSdPath(this);
		chizroidFile = new File(strSdPath, "chizroid");
		// For root "/storage/ABCD-1234" this is the same folder SdCardManageAct builds for SD
		// storage: "/storage/ABCD-1234/Android/data/com.selrovio.chizroid/files/chizroid".
		dataFile = new File(strSdPath, "Android/data/com.selrovio.chizroid/files/chizroid");
		String s = getString(R.string.scka_mes,
				chizroidFile.getAbsolutePath(), dataFile.getAbsolutePath());
		((TextView)findViewById(R.id.txtSdCopyKitkatT)).setText(s);

		Button btn = (Button)findViewById(R.id.btnSdCopyKitkatOk);
		btn.setOnClickListener(new SdCopyClickListener(this, 0));

		btn = (Button)findViewById(R.id.btnSdCopyKitkatCancel);
		btn.setOnClickListener(new SdCopyClickListener(this, 1));
	}

}
