/*
 * An Activity that hands itself to bbb.a on creation and forwards permission results to another
 * bbb.a overload.
 */
package com.selrovio.chizroid.gles20;

import android.app.Activity;
import android.os.Bundle;

import com.selrovio.chizroid.bbb;

public class VrPermissionAct extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bbb.a(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The permissions array is dropped; only the request code, grant results and a new dr
		// holding this activity are passed.
		bbb.a(requestCode, grantResults, new dr(this));
	}

}
