/*
 * Hosts ChartSettingFragment for the chart settings, passes it the launching intent's extras, and
 * pads the root below the top inset.
 */
package com.selrovio.chizroid;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;

import app.ui.ChartSettingFragment;
import app.ui.ViewUtil;

public class ChartSettingAct extends AppCompatActivity {
    private static void log(String msg) {
        // Logs only when ChartAct.debug is set, which ChartAct does in its onCreate.
        if (ChartAct.debug) Log.d("**chiz ChartSettingAct", msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        // Runs only on first creation; after a recreation the fragment manager restores the
        // existing fragment, so adding another would duplicate it.
        if (savedInstanceState == null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            Bundle params = getIntent().getExtras();
            Fragment fragment = new ChartSettingFragment();
            fragment.setArguments(params);
            transaction.replace(R.id.setting_main, fragment);
            transaction.commit();
        }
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
