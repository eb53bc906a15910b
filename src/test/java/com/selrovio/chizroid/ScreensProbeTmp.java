package com.selrovio.chizroid;
// temporary probe of the screens helper: removed after use
import android.app.Activity;
import android.view.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp")
public class ScreensProbeTmp {
    @Test public void run() throws Exception {
        if (System.getProperty("probe.token") != null) com.selrovio.chizroid.TorvetroInitAct.saveToken(org.robolectric.RuntimeEnvironment.getApplication(), System.getProperty("probe.token"));
        if ("on".equals(System.getProperty("stubs"))) System.setProperty("chizroid.stubs", stubs.server.StubServer.start(0).address());
        android.content.Intent in = Start.intentFor(System.getProperty("start.component"), System.getProperty("start.extras"), System.getProperty("start.data"));
        if (System.getProperty("probe.cmo") != null) in.putExtra("CMO", System.getProperty("probe.cmo"));
        Activity act = Start.launch(in);
        if (System.getProperty("probe.drawer") != null) ((androidx.drawerlayout.widget.DrawerLayout) act.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        Start.settle(act, 1000);
        Start.screenshot(act, new java.io.File("target/probe-" + act.getClass().getSimpleName() + ".png"));
        dump(act.getWindow().getDecorView(), 0);
        android.app.Dialog dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("dlg=" + dlg + " showing=" + (dlg != null && dlg.isShowing()) + " finishing=" + act.isFinishing());
        if (dlg != null && dlg.isShowing()) {
            View root = dlg.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(root.getWidth(), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bmp));
            try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/probe-dialog-" + act.getClass().getSimpleName() + ".png")) { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("DIALOG:");
            dump(root, 1);
        }
    }
    static void dump(View v, int d) {
        if (v.getVisibility() != View.VISIBLE) return;
        int[] xy = new int[2]; v.getLocationInWindow(xy);
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "' col=" + Integer.toHexString(((android.widget.TextView) v).getCurrentTextColor()) : "";
        System.out.println("  ".repeat(d) + v.getClass().getSimpleName() + " " + xy[0] + "," + xy[1] + " " + v.getWidth() + "x" + v.getHeight() + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), d + 1);
    }
}
