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
        Activity act = Start.launch(Start.intentFor(System.getProperty("start.component"), System.getProperty("start.extras"), null));
        Start.settle(act, 1000);
        Start.frame(act);
        dump(act.getWindow().getDecorView(), 0);
    }
    static void dump(View v, int d) {
        if (v.getVisibility() != View.VISIBLE) return;
        int[] xy = new int[2]; v.getLocationInWindow(xy);
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "' col=" + Integer.toHexString(((android.widget.TextView) v).getCurrentTextColor()) : "";
        System.out.println("  ".repeat(d) + v.getClass().getSimpleName() + " " + xy[0] + "," + xy[1] + " " + v.getWidth() + "x" + v.getHeight() + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), d + 1);
    }
}
