// Stand-in for the Wear support library's CanvasWatchFaceService (not served): a() creates the
// engine, whose a() redraws by handing a canvas of its surface to a(Canvas, Rect).
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public abstract class a extends c {

    public a_2 a() {
        // Null in this stub, where the library's service creates a new engine here.
        return null;
    }

    @Override
    public c.a b() {
        return a();
    }

    public class a_2 extends c.a {

        @Override
        public void a() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder == null ? null : holder.lockCanvas();
            if (canvas != null) {
                a(canvas, holder.getSurfaceFrame());
                holder.unlockCanvasAndPost(canvas);
            }
        }

        public void a(Canvas canvas, Rect bounds) {
        }
    }
}
