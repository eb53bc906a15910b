package com.google.vr.sdk.base;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the Google VR SDK's GvrActivity (the SDK is not served). A plain Activity: the
 * Cardboard trigger is a tap on the VR view given to setGvrView; no headset or VR device is
 * rebuilt.
 */
public class GvrActivity extends Activity {

    public void setGvrView(final GvrView view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onCardboardTrigger();
            }
        });
    }

    public void onCardboardTrigger() {
    }
}
