/*
 * Holds a 16-float matrix for android.opengl.Matrix, set to identity on creation.
 */
package app.geojson;

import android.opengl.Matrix;

public final class Mat4 {

    public final float[] values = new float[16];

    public static final Mat4 IDENTITY = new Mat4();


    public Mat4() {

        Matrix.setIdentityM(values, 0);
    }
}
