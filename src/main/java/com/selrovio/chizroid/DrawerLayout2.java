/*
 * A DrawerLayout that makes the main screen's bottom stack visible again whenever the drawer
 * closes. The drawer listener is added once, in the constructor. It reads drawerListener at each
 * close, so that field can be set after inflation.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import app.ui.MainActCallback;

/**
 * The main screen's drawer (layout root of main, main_tile, main_y, main_ext, main_gmapv2). Menu 29
 * hides the bottom stack while the drawer opens; closing the drawer shows it again for the
 * activity of drawerListener, which AppUtil.setupMenuButtons sets.
 */
public class DrawerLayout2 extends DrawerLayout {
    public MainActCallback drawerListener;

    public DrawerLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Until drawerListener is set, closing the drawer leaves the bottom stack as it
                // is. The activity's layout must contain mainStackBottom.
                if (drawerListener != null) {
                    drawerListener.activity.findViewById(R.id.mainStackBottom).setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
