/*
 * Sends the watch's requests to all connected phone nodes as Wearable messages, each on a
 * throwaway GoogleApiClient. Every public method only builds a path and a comma-joined payload and
 * hands them to send. send runs the blocking connect and send on a new thread when async is set,
 * and on the caller's thread otherwise. The two map requests also take loadLock, which the
 * answer's reader releases.
 */
package com.selrovio.ytlog_wear.data;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Sends the watch's requests to the phone as messages (MobileDataListenerService answers them):
 * p8 a map of the last position, p9 a map that follows GPS, pb stops GPS, bd the bookmark
 * distances.
 */
public final class MapDataLoader {
    /** Taken by each map request, released when the phone's answer has been read. */
    public static final Semaphore loadLock = new Semaphore(1);

    private final Context context;
    private final boolean async;

    public MapDataLoader(Context context, boolean async) {
        // The application context is kept, so a loader made from an Activity doesn't hold that
        // Activity.
        this.context = context.getApplicationContext();
        this.async = async;
    }

    /** Asks for a w x h map of the phone's last position. */
    public void startTransferMapData(Context ctx, int w, int h) {
        // tryAcquire never blocks and its result isn't checked, so the request is sent either way;
        // the permit only marks an answer as pending.
        loadLock.tryAcquire();
        send("/com.selrovio.ytlog_wear.p8", w + "," + h);
    }

    /** Asks for maps that follow GPS: size, mode, level, centre (1e-6 degrees), level offset, forwarded values. */
    public void startDisplay(Context ctx, int w, int h, int mapMode, int xe6, int ye6, int level,
                             int levelOffset, int imposition, int imposition2) {
        loadLock.tryAcquire();
        // Level comes before the centre in the payload, unlike the argument order, and mapMode
        // appears twice with a trailing comma; 320x320, mode 0, level 15, offset 0, extras 1 and 2
        // give "320,320,0,15,x,y,0,0,0,1,2,0,".
        send("/com.selrovio.ytlog_wear.p9", w + "," + h + "," + mapMode + "," + level + "," + xe6 + "," + ye6
                + "," + levelOffset + ",0,0," + imposition + "," + imposition2 + "," + mapMode + ",");
    }

    public void stopDisplay() {
        send("/com.selrovio.ytlog_wear.pb", "");
    }

    /** Asks for the distances to the bookmarks within radius pixels of (xe6, ye6). */
    public void load(Context ctx, int xe6, int ye6, int radius) {
        send("/com.selrovio.ytlog_wear.bd", xe6 + "," + ye6 + "," + radius);
    }

    private void send(final String path, final String data) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                GoogleApiClient client = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
                // blockingConnect waits up to 30 s, so a loader made with async false must not be
                // used from the main thread.
                if (!client.blockingConnect(30, TimeUnit.SECONDS).isSuccess()) {
                    Log.d("**ytwearW MapDataLoader", "not connected:" + path);
                    return;
                }
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(client).await();
                // Every connected node gets the message, one after another, each await finishing
                // before the next send.
                for (Node node : nodes.getNodes()) {
                    Wearable.MessageApi.sendMessage(client, node.getId(), path, data.getBytes()).await();
                }
                client.disconnect();
            }
        };
        if (async) new Thread(r).start();
        else r.run();
    }
}
