/*
 * Opens SwSettingInternalAct and finishes immediately, so this activity does not stay on the back
 * stack.
 */
package com.selrovio.chizroid.smart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SwSettingAct extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SwSettingInternalAct.class));
        finish();
    }

}
