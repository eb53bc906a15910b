/*
 * Hosts GpxManageSettingFragment inside the setting layout and passes it the launching intent's
 * extras as its arguments. Stop and destroy are logged when GpxManageAct.debugEnabled is set.
 */
package com.selrovio.chizroid;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.GpxManageSettingFragment;
import app.ui.ViewUtil;

public class GpxManageSettingAct extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.setting);
        // Adds the fragment only on a fresh start. After recreation the FragmentManager restores
        // the existing fragment, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Bundle extras = this.getIntent().getExtras();
            Fragment fragment = new GpxManageSettingFragment();
            fragment.setArguments(extras);
            transaction.replace(R.id.setting_main, fragment);
            transaction.commit();
        }

        View settingView = this.findViewById(R.id.setting_main);
        // Runs on every create, including after recreation, because the view hierarchy is rebuilt
        // each time.
        ViewUtil.applyInsets(settingView);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (GpxManageAct.debugEnabled) {
            Log.d("**chiz GpxManageSett", "onDestroy");
        }

    }

    @Override
    public final void onStop() {
        super.onStop();
        if (GpxManageAct.debugEnabled) {
            Log.d("**chiz GpxManageSett", "onStop");
        }

    }

    /**
     * Twelve values in descending order from 100 down to 2, stored as strings.
     */
    public static final String[] playSpeeds = new String[]{"100", "90", "80", "70", "60", "50", "40", "30", "20", "10", "5", "2"};
}
