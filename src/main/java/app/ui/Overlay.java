/*
 * Contract for map layers: draw onto a canvas, report layer and order.
 */
package app.ui;

import android.graphics.Canvas;

public interface Overlay {
    void drawOn(Canvas canvas);

    int getLayer();

    int getOrder();
}
