/*
 * Entry screen on the watch: if ParamStore holds a map parameter younger than 12 hours, it opens
 * the map screen at once; otherwise it requests map data sized to the display and waits. A
 * MAINSUCCESS broadcast, caught by the inner receiver registered in onCreate and removed in
 * onDestroy, marks success and closes the screen. If no success arrives within 12 seconds, the
 * info screen is launched instead.
 */
package com.selrovio.chizwear;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.selrovio.chizroid.R;
import com.selrovio.ytlog_wear.AppUtil;
import com.selrovio.ytlog_wear.ParamStore;
import com.selrovio.ytlog_wear.WMapAct2;
import com.selrovio.ytlog_wear.data.MapDataLoader;

public class MainAct extends Activity {

    public static boolean logEnabled;

    /**
     * Builds an explicit intent for this activity in the com.selrovio.chizroid package, flagged as
     * a new task, which Android requires when the caller is not an activity.
     */
    public static Intent createLauncherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setAction("android.intent.category.LAUNCHER");
        intent.setClassName("com.selrovio.chizroid",
                "com.selrovio.chizwear.MainAct");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static void log(String s) {
        if (logEnabled) Log.d("**ytwearW MainAct", s);
    }

    private MainReceiver successReceiver;
    private boolean succeeded;

    public void onSuccess() {
        log("success");

        succeeded = true;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logEnabled = AppUtil.isLogEnabled(this);
        log("onCreate");

        this.setContentView(R.layout.wear_main);

        successReceiver = new MainReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selrovio.ytlog_wear.MAINSUCCESS");
        registerReceiver(successReceiver, intentFilter);

        succeeded = false;
        TextView texv = (TextView) findViewById(R.id.textVer);
        texv.setText("Version " + AppUtil.getVersionName(this));

        // 43200000 ms is 12 hours; TextUtils.isEmpty treats null and "" alike as no recent
        // parameter.
        String strParam = ParamStore.getLastParam(this, 43200000L);
        if (!TextUtils.isEmpty(strParam)) {
            // 12時間以内にパラメタあり → そのまま使う
            sendBroadcast(new Intent("com.selrovio.ytlog_wear.MAINSUCCESS"));

            // 画面表示
            startActivity(WMapAct2.createIntent(this, strParam));
            finish();
        } else {
            // パラメタが無いので、画面サイズを指定してマップをリクエスト
            DisplayMetrics dm = AppUtil.getDisplayMetrics(this);
            // Each side is padded by 30 pixels beyond the screen, so a 320x320 display requests
            // 350x350.
            new MapDataLoader(this, true)
                    .startTransferMapData(this, dm.widthPixels + 30, dm.heightPixels + 30);

            Handler handle = new Handler();
            handle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only onSuccess sets succeeded, so this fires only when no MAINSUCCESS came
                    // within 12 seconds; the post still runs after an earlier finish, and this
                    // check stops it.
                    if (!succeeded) {
                        InfoAct.launchInfo(MainAct.this);
                        finish();
                    }
                }
            }, 12 * 1000);// 12秒以内に転送成功の通知が無ければ案内を表示
        }
    }

    @Override
    protected void onDestroy() {
        log("onDestroy");

        // Pairs with registerReceiver in onCreate; the receiver is an inner class that refers to
        // this activity.
        unregisterReceiver(successReceiver);

        super.onDestroy();
    }

    /** Finishes this screen once the phone has answered (MAINSUCCESS). */
    class MainReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            onSuccess();
        }
    }
}
