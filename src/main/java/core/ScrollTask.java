/*
 * Runnable that passes its stored velocities to TileMapView.startKanseScroll when run.
 */
package core;

import com.selrovio.chizroid.TileMapView;

/** One 20 ms step of TileMapView's inertial scroll: it scrolls on with the remaining speed. */
public final class ScrollTask implements Runnable {
    public final TileMapView view;
    public final int velocityX;
    public final int velocityY;
    public final int kind;

    public ScrollTask(TileMapView view, int velocityX, int velocityY, int kind) {
        this.view = view;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The same velocities are passed on each run of this instance, since the fields are final.
        view.startKanseScroll(velocityX, velocityY);
    }
}
