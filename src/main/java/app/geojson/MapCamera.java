package app.geojson;

import android.opengl.Matrix;

public final class MapCamera {

    public float heightScale;
    public float zoomScale;
    public boolean zoomLocked;
    public Float zoom;
    public float markerScale = 1.0F;

    public final Mat4 viewMatrix = new Mat4();

    public final Mat4 cameraMatrix = new Mat4();


    public final void applyZoom(float z) {

        zoom = z;
        Mat4 tmpMatrix = new Mat4();
        // The eye sits at (0, -8, zoom) and looks at the origin with y up. The result goes into
        // cameraMatrix, and viewMatrix is left untouched.
        Matrix.setLookAtM(tmpMatrix.values, 0, 0, -8, zoom, 0, 0, 0, 0, 1, 0);
        System.arraycopy(tmpMatrix.values, 0, cameraMatrix.values, 0, 16);
    }


    public final void setZoomFromDistance(double dragDistance) {

        double ah, bb, cc;

        // ドラッグ距離の平方根でズームを変化させ、1～30に制限
        ah = Math.sqrt(Math.abs(dragDistance));
        bb = Math.signum(dragDistance) * ah;
        // zoom is unboxed here, so setZoom must have run at least once first.
        cc = zoom;

        // For example, a drag of 400 gives 20. With a divisor of 10 that adds 2, so zoom 5 becomes
        // 7. A negative drag subtracts.
        float z = (float)(bb / zoomScale + cc);
        if(z < 1) z = 1;
        if(z > 30) z = 30;

        applyZoom(z);
    }
}
