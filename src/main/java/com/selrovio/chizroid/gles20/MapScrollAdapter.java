/*
 * Adapts MapScrollHandler to the map activity. Scroll offsets go to the activity's moveMapTo with
 * false, and recenter calls the map view's moveMapTo at (0, 0) with true.
 */
package com.selrovio.chizroid.gles20;

final class MapScrollAdapter implements MapScrollHandler {

    final GlesMapAct map;

    MapScrollAdapter(final GlesMapAct self) {
        map = self;
    }

    @Override
    public final void scrollBy(final int dx, final int dy) {
        map.moveMapTo(dx, dy, false);
    }

    @Override
    public final void recenter() {
        map.mapView.moveMapTo(0, 0, true);
    }
}
