/*
 * Three checks on the 3D map's logic, run under Robolectric so that android.opengl.Matrix works on
 * the JVM: drag distance to zoom, where the camera matrix puts the eye, and the hyphenated tile
 * key format.
 */
package app.geojson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 3D map's camera (drag zoom and its look-at matrix) and the tile keys its track redraw parses. */
@RunWith(RobolectricTestRunner.class)
public class Map3dRulesTest {

    @Test
    public void dragZoomFollowsTheSquareRootOfTheDragAndStaysBetween1And30() {
        MapCamera camera = new MapCamera();
        // GLES_ZSS "2" in portrait, as GlesMapView sets it
        camera.zoomScale = 20;
        camera.applyZoom(5);
        // With zoomScale 20, sqrt(400) / 20 = 1, so the drag of 400 moves zoom from 5 to 6 and the
        // drag of -400 gives 5.
        camera.setZoomFromDistance(400);
        assertEquals(6f, camera.zoom, 1e-4f);
        camera.setZoomFromDistance(-400);
        assertEquals(5f, camera.zoom, 1e-4f);
        // sqrt(1e6) / 20 = 50, far past either bound, so zoom clamps to 30 and then to 1.
        camera.setZoomFromDistance(1e6);
        assertEquals(30f, camera.zoom, 1e-4f);
        camera.setZoomFromDistance(-1e6);
        assertEquals(1f, camera.zoom, 1e-4f);
    }

    @Test
    public void cameraLooksFromBehindAndAboveAtTheOrigin() {
        MapCamera camera = new MapCamera();
        camera.applyZoom(6);
        float[] eye = new float[4];
        // Transforming the eye point (0, -8, 6) by the camera matrix gives the origin of camera
        // space, which shows where the camera sits.
        Matrix.multiplyMV(eye, 0, camera.cameraMatrix.values, 0, new float[]{0, -8, 6, 1}, 0);
        assertArrayEquals(new float[]{0, 0, 0, 1}, eye, 1e-4f);
        float[] origin = new float[4];
        Matrix.multiplyMV(origin, 0, camera.cameraMatrix.values, 0, new float[]{0, 0, 0, 1}, 0);
        // straight ahead at the eye's distance, sqrt(8^2 + 6^2) = 10
        assertArrayEquals(new float[]{0, 0, -10, 1}, origin, 1e-4f);
        // the view matrix is left alone
        assertArrayEquals(Mat4.IDENTITY.values, camera.viewMatrix.values, 0f);
    }

    @Test
    public void tileKeysRoundTripAndBadKeysGiveNull() {
        // Keys join zoom, x and y with hyphens; a key with too few parts or a non-number part
        // parses to null rather than throwing.
        String key = LayerState.formatKey(12, 3638, 1612);
        assertEquals("12-3638-1612", key);
        assertArrayEquals(new int[]{12, 3638, 1612}, LayerState.parseKey(key));
        assertNull(LayerState.parseKey("12-3638"));
        assertNull(LayerState.parseKey("12-x-1612"));
    }
}
