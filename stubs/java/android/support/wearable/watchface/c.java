// Stand-in for the Wear support library's WatchFaceService (com.google.android.support:wearable, not
// served), under the shrunk names the watch face calls: b() creates the engine; the engine's a(Bundle)
// takes the device properties, b() the minute tick, a(boolean) the ambient switch, c() tells ambient,
// a(WatchFaceStyle) sets the style and a() asks for a redraw; isVisible() follows the host's
// onVisibilityChanged. The watch that calls these is not here.
package android.support.wearable.watchface;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

public abstract class c extends WallpaperService {

    public abstract c.a b();

    @Override
    public Engine onCreateEngine() {
        return b();
    }

    public class a extends WallpaperService.Engine {
        private boolean ambient;
        private boolean visible;
        private WatchFaceStyle style;

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Overrides that skip super leave isVisible false here, unlike the platform.
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        public void a(Bundle properties) {
        }

        public void b() {
        }

        public void a(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        public final boolean c() {
            return ambient;
        }

        public final void a(WatchFaceStyle style) {
            // Only stored here; the library also sends the style to the system.
            this.style = style;
        }

        public void a() {
        }
    }
}
