/*
 * Starts MainAct with and without a saved parameter and checks which activity it opens next.
 */
package com.selrovio.chizwear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import com.selrovio.ytlog_wear.ParamStore;
import com.selrovio.ytlog_wear.WMapAct2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The watch app's start screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActTest {

    @Test
    public void showsTheGuideWhenThePhoneDoesNotAnswer() {
        MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
        // Advancing the main looper 12 seconds runs the delayed work posted so far; with no reply
        // in that time, MainAct must have started InfoAct with p1 set to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        Intent guide = shadowOf(act).getNextStartedActivity();
        assertEquals(InfoAct.class.getName(), guide.getComponent().getClassName());
        assertEquals(0, guide.getIntExtra("p1", -1));
    }

    @Test
    public void opensTheMapWithAParameterOfTheLast12Hours() {
        Context ctx = RuntimeEnvironment.getApplication();
        String param = "320,320,0,15,139767125,35681236,139767125,35681236,0,0,0,0,,0,0";
        // The parameter is saved moments before MainAct starts, so it falls within the 12 hours in
        // the test's name.
        ParamStore.saveLastParam(ctx, param);

        MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();

        Intent map = shadowOf(act).getNextStartedActivity();
        assertEquals(WMapAct2.class.getName(), map.getComponent().getClassName());
        // The saved string is passed on unchanged as p1.
        assertEquals(param, map.getStringExtra("p1"));
    }
}
