/*
 * Shows one of two info texts with a close button: mode 0 shows the first and mode 1 the second,
 * passed in the launching intent's "p1" extra. Closing the mode 0 screen launches the mode 1
 * screen right away, so a user sees both texts in turn, and closing the second one ends the chain.
 */
package com.selrovio.chizwear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selrovio.chizroid.R;

public class InfoAct extends Activity {

    private static void launchInfo(Activity act, int mode) {
        Intent intent = new Intent(act, InfoAct.class);
        intent.putExtra("p1", mode);
        act.startActivity(intent);
    }

    public static void launchInfo(Activity act) {
        launchInfo(act, 0);
    }

    public static void launchInfoAlt(Activity act) {
        launchInfo(act, 1);
    }

    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        String s1 = getString(R.string.cwia_info1);

        Intent intent = getIntent();
        // A missing extra reads as 0, so a launch without "p1" shows the first text.
        mode = intent.getIntExtra("p1", 0);
        if (mode == 1) s1 = getString(R.string.cwia_info2);

        TextView txt = (TextView) this.findViewById(R.id.txtInfo1);
        txt.setText(s1);

        final View btn = this.findViewById(R.id.btnClose);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // 通常の案内を閉じたら、続けて別の案内を表示
                if (mode == 0) InfoAct.launchInfoAlt(InfoAct.this);
            }
        });
    }

}
