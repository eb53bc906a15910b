package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The GPX writer and reader the export and import jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GpxUtilTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static DateTimeFields point(int latE6, int lonE6, int ele, long time) {
        DateTimeFields p = new DateTimeFields();
        p.year = latE6;
        p.month = lonE6;
        p.day = ele;
        p.timeMillis = time;
        return p;
    }

    @Test
    public void exportedGpxReadsBackToSamePoints() throws Exception {
        File f = new File(ctx.getCacheDir(), "walk.gpx");
        GpxUtil.writeGpxFile("Walk", "d", f, Collections.singletonList(Arrays.asList(
                point(35500000, 139500000, 120, 1700000000000L),
                point(35250000, 139750000, 140, 1700000060000L))), "Chizroid", "", 0, -1);
        ArrayList tracks = GeoJsonUtil.loadGpxFile(ctx, f, true);
        assertEquals(1, tracks.size());
        InfoRecord track = (InfoRecord) tracks.get(0);
        assertEquals("Walk", track.memo);
        assertEquals(2, track.tiles.length);
        assertEquals(35250000, track.tiles[1].year);
        assertEquals(139750000, track.tiles[1].month);
        assertEquals(140, track.tiles[1].day);
        assertEquals(1700000060000L, track.tiles[1].toDate().getTime());
    }

    @Test
    public void routeIsReadAsTrack() throws Exception {
        File f = new File(ctx.getCacheDir(), "route.gpx");
        BookmarkStorage.writeStringToFile(f, "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"x\"><rte><name>R</name>"
                + "<rtept lat=\"35.5\" lon=\"139.5\"></rtept><rtept lat=\"35.25\" lon=\"139.75\"></rtept></rte></gpx>", false, false);
        InfoRecord track = (InfoRecord) GeoJsonUtil.loadGpxFile(ctx, f, false).get(0);
        assertEquals(2, track.tiles.length);
        assertEquals(35500000, track.tiles[0].year);
    }

    @Test(expected = WrapperException.class)
    public void emptyGpxIsRefused() throws Exception {
        File f = new File(ctx.getCacheDir(), "empty.gpx");
        BookmarkStorage.writeStringToFile(f, "", false, false);
        GeoJsonUtil.loadGpxFile(ctx, f, false);
    }
}
