/*
 * Writes GPX text into the app cache folder with BookmarkStorage.writeStringToFile and reads it
 * back through GeoJsonUtil.loadGpxFile. The route's rtept points come back as one InfoRecord's
 * points, and a zero-length file ends in a WrapperException instead of an empty result.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The GPX reader's rules the import jobs rest on: a route is read as a track, an empty file is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class GpxUtilTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void routeIsReadAsTrack() throws Exception {
        File f = new File(ctx.getCacheDir(), "route.gpx");
        BookmarkStorage.writeStringToFile(f, "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"x\"><rte><name>R</name>"
                + "<rtept lat=\"35.5\" lon=\"139.5\"></rtept><rtept lat=\"35.25\" lon=\"139.75\"></rtept></rte></gpx>", false, false);
        // Element 0 of the result is the route, cast to InfoRecord, and its points follow the
        // order of the rtept elements.
        InfoRecord track = (InfoRecord) GeoJsonUtil.loadGpxFile(ctx, f, false).get(0);
        assertEquals(2, track.points.length);
        // Latitudes are held as whole micro-degrees in latE6, so the first rtept's 35.5 becomes
        // 35.5 × 1 000 000 = 35500000.
        assertEquals(35500000, track.points[0].latE6);
    }

    @Test(expected = WrapperException.class)
    public void emptyGpxIsRefused() throws Exception {
        File f = new File(ctx.getCacheDir(), "empty.gpx");
        BookmarkStorage.writeStringToFile(f, "", false, false);
        // Nothing follows the call, so the test passes only if it throws the WrapperException the
        // annotation expects.
        GeoJsonUtil.loadGpxFile(ctx, f, false);
    }
}
