/*
 * Takes a watch-face engine through its lifecycle by hand: create, a 320-pixel surface, then
 * visible. It feeds a map update to the receivers the service registered and checks the pixels
 * that a(canvas, bounds) leaves on a bitmap. After a(true) the same call is checked again, on a
 * screen filled with blue first so untouched pixels would show.
 */
package com.selrovio.ytwearface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;


import com.selrovio.ytlog_wear.ParamStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;

/** The map watch face as the watch drives it: visible and interactive, then ambient. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWatchFaceServiceTest {

    @Test
    public void drawsTheMapWhenInteractiveAndTheTimeWhenAmbient() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ParamStore.saveLastParam(ctx, "320,320,0,15,139767125,35681236,139767125,35681236,0,0,0,0,,0,0,,-1000,,");
        MyWatchFaceService service = Robolectric.setupService(MyWatchFaceService.class);
        android.support.wearable.watchface.a.a_2 engine =
                (android.support.wearable.watchface.a.a_2) service.onCreateEngine();
        // The calls follow the watch's order; onCreate gets no surface holder here.
        engine.onCreate(null);
        engine.onSurfaceChanged(null, 0, 320, 320);
        engine.onVisibilityChanged(true);

        // the phone's map (solid green) and a fix with altitude 120 and heading 90
        Bitmap map = Bitmap.createBitmap(340, 340, Bitmap.Config.ARGB_8888);
        // 340 pixels, larger than the 320 screen, and solid green, so any visible map pixel reads
        // as Color.GREEN.
        map.eraseColor(Color.GREEN);
        File png = new File(ctx.getFilesDir(), "map0.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            map.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent update = new Intent("com.selrovio.ytlog_wear.MAPUPDATE");
        // The same fields as the saved parameter, plus opt, 120, m and 90 at the end.
        update.putExtra("p1", "320,320,0,15,139767125,35681236,139767125,35681236,0,0,0,0,,0,0,opt,120,m,90");
        update.putExtra("p2", png.getAbsolutePath());
        // Android hands the receivers a service registered the service itself as their context.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Only receivers whose filter has the MAPUPDATE action get the intent.
            if (w.intentFilter.hasAction(update.getAction())) w.broadcastReceiver.onReceive(service, update);
        }

        Bitmap screen = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        engine.a(new Canvas(screen), new Rect(0, 0, 320, 320));
        // (40,280) is in the lower-left, clear of the centre mark, so it must show the map.
        assertEquals(Color.GREEN, screen.getPixel(40, 280));
        // the position mark is an arrow along the heading: east of the centre, not north of it
        int reach = (int) (7 * com.selrovio.ytlog_wear.MapData.density);
        // At heading 90, the pixel reach to the right of (160,160) must be red, while the pixel
        // the same distance above stays map green.
        assertEquals(Color.RED, screen.getPixel(160 + reach, 160));
        assertEquals(Color.GREEN, screen.getPixel(160, 160 - reach));

        engine.a(true);
        // Blue first, so the black checked at (40,280) proves the call painted the background.
        screen.eraseColor(Color.BLUE);
        engine.a(new Canvas(screen), new Rect(0, 0, 320, 320));
        assertEquals(Color.BLACK, screen.getPixel(40, 280));
        // the time, white, in the middle band
        int lit = 0;
        // Rows 110 to 169 across the full width; more than 100 non-black pixels means something
        // was drawn in that band.
        for (int y = 110; y < 170; y++) {
            for (int x = 0; x < 320; x++) if (screen.getPixel(x, y) != Color.BLACK) lit++;
        }
        assertTrue(lit > 100);
    }
}
