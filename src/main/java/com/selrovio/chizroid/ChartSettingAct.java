package com.selrovio.chizroid;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.a_2;
import androidx.fragment.app.h0_2;
import androidx.fragment.app.r_2;

import app.ui.ChartSettingFragment;
import app.ui.ViewUtil;

public class ChartSettingAct extends AppCompatActivity {
    private static void log(String msg) {
        if (ChartAct.debug) Log.d("**chiz ChartSettingAct", msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        // Runs only on a fresh start. When the activity is recreated with saved state, this block
        // is skipped.
        if (savedInstanceState == null) {
            h0_2 manager = j();
            a_2 transaction = new a_2(manager);
            Bundle params = getIntent().getExtras();
            r_2 fragment = new ChartSettingFragment();
            fragment.I(params);
            transaction.g(R.id.setting_main, fragment);
            transaction.d(false);
        }
        // The top inset is applied on every creation, including restored ones.
        View topLlay = findViewById(R.id.setting_main);
        ViewUtil.applyTopInset(topLlay);
    }

    @Override
    public void onStop() {
        super.onStop();
        log("onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");
    }
}
