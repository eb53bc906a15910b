package compat;

import java.lang.reflect.Method;

/**
 * Stand-in for AppCompat's activity recreator internals that app.dispatch.DispatchTask kind 7
 * (library code swept into the app, started by nothing in the app) reads: the ActivityThread stop
 * methods, looked up by reflection as the library does; null where the platform has none.
 */
public final class Recreator {
    public static final Method stopWithReason = find(Object.class, boolean.class, String.class);
    public static final Method stopSimple = find(Object.class, boolean.class);

    private static Method find(Class<?>... params) {
        try {
            Class<?> thread = Class.forName("android.app.ActivityThread");
            params[0] = Class.forName("android.os.IBinder");
            Method m = thread.getDeclaredMethod("performStopActivity", params);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }
}
