/*
 * Hosts the bookmark settings fragment and offers a dialog for changing each bookmark's pin color.
 * onCreate places a BookmarkSettingsFragment built from the launch extras, and the lifecycle hooks
 * only log when BookmarkAct's debug flag is set. showColorPicker builds one row per stored
 * bookmark and keeps a pin index for each bookmark id in a map. Every row button's ClickHandler
 * and the OK listener, MultiActionClickListener2, share that same map together with the callback.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

import app.ui.AppUtil;
import app.ui.BookmarkSettingsFragment;
import app.ui.BookmarkStorage;
import app.ui.BookmarkTask2;
import app.ui.ClickHandler;
import app.ui.CommonGraphics;
import app.ui.DialogClickListener5;
import app.ui.MultiActionClickListener2;
import app.ui.BookmarkConfirmTask;
import app.ui.ViewUtil;

public class BookmarkSettingAct extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the existing one and a second replace would swap it out.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction
                    ft = fm.beginTransaction();
            Bundle b = getIntent().getExtras();
            Fragment f = new BookmarkSettingsFragment();
            // The activity's extras become the fragment's arguments unchanged.
            f.setArguments(b);
            ft.replace(R.id.setting_main, f);
            ft.commit();
        }
        ViewUtil.applyInsets(findViewById(R.id.setting_main));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (BookmarkAct.debugMode) {
            Log.d("**chiz BookmarkSetAct", "onDestroy");
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (BookmarkAct.debugMode) {
            Log.d("**chiz BookmarkSetAct", "onStop");
        }
    }

    public static void showColorPicker(final Activity activity, final int selectedBookmarkID, final BookmarkTask2 cb) {
        View v = activity.getLayoutInflater().inflate(R.layout.bm_colorsetting, null);
        // Seeded with each bookmark's current pin index as the rows are built, so the map holds an
        // entry for every row even if none is pressed.
        final Map<Integer, Short> updatedMap = new HashMap<>();
        AlertDialog a = new AlertDialog.Builder(activity).setTitle(R.string.bsa_bookmark_markcolor_t).setView(v).setPositiveButton(R.string.dialog_ok, new MultiActionClickListener2(activity, updatedMap, cb, 5, false)).setNegativeButton(R.string.dialog_cancel, new DialogClickListener5(12)).show();
        float fpx = AppUtil.getDisplayMetrics(activity).density;
        LinearLayout ll1 = (LinearLayout) v.findViewById(R.id.llBmColorBase);
        LinearLayout selledLL = null;
        for (Map.Entry<Integer, String[]> e : ((Map<Integer, String[]>) BookmarkStorage.loadBookmarkMap(activity)).entrySet()) {
            Integer key = e.getKey();
            String[] vls = e.getValue();
            // Each stored value uses index 0 as the row text and index 2 as the pin, which is
            // parsed to an index into CommonGraphics.pinDrawableIds.
            String text = vls[0];
            short color = CommonGraphics.parsePinIndex(vls[2]);
            LinearLayout ll = new LinearLayout(activity);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            // The row for selectedBookmarkID gets green text and is remembered for the delayed
            // task below; at density 2.0 the 8 dp top margin is 16 px.
            boolean isSelectedRow = key == selectedBookmarkID;
            if (isSelectedRow) {
                selledLL = ll;
            }
            android.widget.LinearLayout.LayoutParams pa = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pa.gravity = Gravity.TOP;
            ll.setLayoutParams(pa);
            android.widget.LinearLayout.LayoutParams pa2 = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int px = (int) (8 * fpx);
            pa2.topMargin = px;
            ImageButton ib = new ImageButton(activity);
            // The button's tag holds the bookmark id, and every button's ClickHandler receives the
            // same updatedMap.
            ib.setTag(key);
            updatedMap.put(key, color);
            ib.setImageResource(CommonGraphics.pinDrawableIds[color]);
            ib.setOnClickListener(new ClickHandler(activity, 5, updatedMap));
            ll.addView(ib, pa2);
            TextView tv = new TextView(activity);
            tv.setText(text);
            tv.setPadding((int) (6 * fpx), 0, px, 0);
            tv.setTextColor(isSelectedRow ? Color.GREEN : Color.WHITE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            ll.addView(tv, pa2);
            ll1.addView(ll);
        }
        // After 500 ms, BookmarkConfirmTask receives the dialog, its view, the selected row and
        // the row container; nothing is posted when no bookmark matches selectedBookmarkID.
        if (selledLL != null) {
            new Handler().postDelayed(new BookmarkConfirmTask(a, v, selledLL, ll1, 1), 500);
        }
    }
}
