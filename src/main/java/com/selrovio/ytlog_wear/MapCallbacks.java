/*
 * start registers this receiver for MAPUPDATE and stop unregisters it. Each broadcast passes the
 * "p2" path to load, which decodes the file, keeps the bitmap in the public field and calls the
 * listener. setCenter records the wanted centre and level and calls onReset.
 */
package com.selrovio.ytlog_wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

/**
 * Loads each map image that WearDataListenerService saved (MAPUPDATE with a file in "p2") and tells
 * its listener.
 */
public final class MapCallbacks extends BroadcastReceiver {

    public interface Listener {
        /**
         * Both callbacks have empty defaults, so a listener overrides only the one it needs.
         */
        default void onMapUpdated() {
        }

        default void onReset() {
        }
    }

    private final Context context;
    public final float density;
    private Listener listener;
    private boolean started;
    public Bitmap bitmap;
    /** The centre asked for, in degrees, and its level. */
    public float centerX, centerY;
    public int level;

    public MapCallbacks(Context context, float density) {
        this.context = context;
        this.density = density;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCenter(float x, float y, int level) {
        centerX = x;
        centerY = y;
        this.level = level;
        if (listener != null) listener.onReset();
    }

    public void start() {
        // The flag keeps the receiver registered only once. It also stops stop from unregistering
        // a receiver that is not registered, which throws.
        if (started) return;
        started = true;
        IntentFilter filter = new IntentFilter("com.selrovio.ytlog_wear.MAPUPDATE");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(this, filter);
    }

    public void stop() {
        if (!started) return;
        started = false;
        context.unregisterReceiver(this);
    }

    /** Loads the map file; false when it can't be read. */
    public boolean load(String path) {
        Bitmap b = decode(path);
        // A failed decode keeps the previous bitmap and does not call the listener.
        if (b == null) return false;
        bitmap = b;
        if (listener != null) listener.onMapUpdated();
        return true;
    }

    /** The image file at path, or null when it is missing or no image. */
    public static Bitmap decode(String path) {
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        load(intent.getStringExtra("p2"));
    }
}
