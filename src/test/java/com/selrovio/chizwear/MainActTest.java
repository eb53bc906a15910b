/*
 * Robolectric tests of the watch app's start screen and map screen. MainAct either falls back to
 * InfoAct after a wait or, when a last map parameter is stored, starts WMapAct2 with it. The last
 * test drives WMapAct2's surface callbacks by hand through a background and foreground cycle and
 * checks drawing and touch resume.
 */
package com.selrovio.chizwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;


import com.selrovio.ytlog_wear.CyberJpMapView;
import com.selrovio.ytlog_wear.ParamStore;
import com.selrovio.ytlog_wear.WMapAct2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The watch app's start screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActTest {

    @Test
    public void showsTheGuideWhenThePhoneDoesNotAnswer() {
        MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
        // Advancing the main looper's clock by 12 seconds runs every delayed task due by then,
        // which is where the fallback to the guide is expected to happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        Intent guide = shadowOf(act).getNextStartedActivity();
        assertEquals(InfoAct.class.getName(), guide.getComponent().getClassName());
        // The default -1 distinguishes a missing extra from the expected 0.
        assertEquals(0, guide.getIntExtra("p1", -1));
    }

    @Test
    public void opensTheMapWithAParameterOfTheLast12Hours() {
        Context ctx = RuntimeEnvironment.getApplication();
        String param = "320,320,0,15,139767125,35681236,139767125,35681236,0,0,0,0,,0,0";
        // Stored before the activity is built, so MainAct finds it during setup and must forward
        // it unchanged as extra p1.
        ParamStore.saveLastParam(ctx, param);

        MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();

        Intent map = shadowOf(act).getNextStartedActivity();
        assertEquals(WMapAct2.class.getName(), map.getComponent().getClassName());
        assertEquals(param, map.getStringExtra("p1"));
    }

    @Test
    public void theMapDrawsAndTakesTouchAgainAfterItsSurfaceIsDestroyedInTheBackground() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = WMapAct2.createIntent(ctx, "320,320,0,15,139767125,35681236,139767125,35681236,0,0,0,0,,0,0");
        ActivityController<WMapAct2> map = Robolectric.buildActivity(WMapAct2.class, intent).setup();
        CyberJpMapView view = (CyberJpMapView) ((ViewGroup) map.get().findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = view.getHolder();
        // Robolectric provides no real surface, so the callbacks are invoked directly, created
        // before changed, as the system orders them.
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 0, 320, 320);

        // to the background and back: the surface goes and a new one comes
        map.pause().stop();
        view.surfaceDestroyed(holder);
        map.restart().start().resume();
        view.surfaceCreated(holder);
        // Taken after surfaceCreated but before surfaceChanged, so the check below proves that
        // surfaceChanged on a recreated surface requests a redraw.
        int drawn = view.getDisplayRequestCount();
        view.surfaceChanged(holder, 0, 320, 320);

        assertTrue(view.getDisplayRequestCount() > drawn);
        // true means the view consumed the touch down at (100, 100).
        assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0)));
    }
}
