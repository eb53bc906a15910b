/*
 * Hosts GlesSettingFragment inside the setting_main container and passes the launching intent's
 * extras to it as arguments, then applies window insets to that container.
 */
package com.selrovio.chizroid.gles20;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selrovio.chizroid.R;

import app.ui.ViewUtil;

import app.geojson.GlesSettingFragment;

public class GlesSettingAct extends AppCompatActivity {
    @Override
    public final void onCreate(final Bundle instanceState) {
        super.onCreate(instanceState);
        setContentView(R.layout.setting);

        // The fragment is added only on first creation; after a recreation the FragmentManager
        // restores the existing one, so adding it again would duplicate it.
        if(instanceState == null) {
            Bundle args = getIntent().getExtras();
            Fragment page = new GlesSettingFragment();
            page.setArguments( args );

            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction
                    = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.setting_main, page);

            fragmentTransaction.commit();
        }

        // Window insets対応
        View rootView = findViewById(R.id.setting_main);
        ViewUtil.applyWindowInsets(rootView);

    }
}
