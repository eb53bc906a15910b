/*
 * Holds a target and two ints for a later run. run casts target to the type its kind needs, so a
 * target of the wrong type throws ClassCastException.
 */
package app.ui;

import com.selrovio.chizroid.gles20.GlesMapView;

/**
 * A delayed step on a map view, chosen by kind: 7 is one step of the 3D map's inertial scroll
 * (GlesMapView.kanseiStep with the two speeds).
 */
public final class MapViewTask3 implements Runnable {
    public final Object target;
    public final int first;
    public final int second;
    public final int kind;

    public MapViewTask3(Object target, int first, int second, int kind) {
        this.target = target;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any kind other than 7 does nothing. first and second reach kanseiStep in that order.
        switch (kind) {
            case 7:
                ((GlesMapView) target).kanseiStep(first, second);
                break;
        }
    }
}
