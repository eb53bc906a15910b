// Stand-in for the Wear support library's WatchFaceStyle (not served): a() of the builder a(Service)
// gives the style the engine hands to the watch.
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public final String component;

    WatchFaceStyle(String component) {
        this.component = component;
    }

    public static class a {
        private final Service service;

        public a(Service service) {
            this.service = service;
        }

        public WatchFaceStyle a() {
            // Keeps only the service's class name, where the library's builder keeps a
            // ComponentName.
            return new WatchFaceStyle(service.getClass().getName());
        }
    }
}
