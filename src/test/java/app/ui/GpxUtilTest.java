package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The GPX reader's rules the import jobs rest on: a route is read as a track, an empty file is refused,
 * a track is thinned by the shape it keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class GpxUtilTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void routeIsReadAsTrack() throws Exception {
        File f = new File(ctx.getCacheDir(), "route.gpx");
        BookmarkStorage.writeStringToFile(f, "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"x\"><rte><name>R</name>"
                + "<rtept lat=\"35.5\" lon=\"139.5\"></rtept><rtept lat=\"35.25\" lon=\"139.75\"></rtept></rte></gpx>", false, false);
        InfoRecord track = (InfoRecord) GeoJsonUtil.loadGpxFile(ctx, f, false).get(0);
        assertEquals(2, track.points.length);
        assertEquals(35500000, track.points[0].latE6);
    }

    @Test
    public void thinningWeighsThePointsAlreadyRemoved() {
        // eastward, 0.1 degree apart: a small kink (1), a two-point bump (3, 4), a bend (5)
        int[][] lonLat = {{0, 0}, {100000, 3000}, {200000, 0}, {300000, 5000}, {400000, 5000}, {500000, 0}, {600000, -20000}};
        DateTimeFields[] track = new DateTimeFields[lonLat.length];
        for (int i = 0; i < track.length; i++) {
            track[i] = new DateTimeFields();
            track[i].lonE6 = lonLat[i][0];
            track[i].latE6 = lonLat[i][1];
        }
        java.util.List kept = new GpxUtil().simplifyRoute(track, 5);
        // one bump point alone costs least; once it is gone the other carries the whole bump, so
        // the kink goes next
        assertEquals(5, kept.size());
        assertFalse(kept.contains(track[1]));
        assertTrue(kept.contains(track[3]) || kept.contains(track[4]));
    }

    @Test(expected = WrapperException.class)
    public void emptyGpxIsRefused() throws Exception {
        File f = new File(ctx.getCacheDir(), "empty.gpx");
        BookmarkStorage.writeStringToFile(f, "", false, false);
        GeoJsonUtil.loadGpxFile(ctx, f, false);
    }
}
