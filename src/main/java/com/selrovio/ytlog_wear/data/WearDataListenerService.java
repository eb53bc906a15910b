/*
 * Receives data items from the paired phone and acts on each one by its URI path. Map items carry
 * an asset that fetchAsset copies into the map file on a worker thread through its own
 * GoogleApiClient. After that copy, a callback on the handler releases MapDataLoader's lock and,
 * except for p107, broadcasts MAPUPDATE. Location-only, initial-parameter, bookmark-distance and
 * preference items are passed on as broadcasts, and the location and initial parameters may also
 * be stored in ParamStore for the next launch.
 */
package com.selrovio.ytlog_wear.data;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.selrovio.ytlog_wear.AppUtil;
import app.ui.BookmarkStorage;
import com.selrovio.ytlog_wear.ParamStore;
import com.selrovio.ytlog_wear.WMapAct2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class WearDataListenerService extends WearableListenerService {

    /**
     * Refreshed from AppUtil at the start of every onDataChanged call, so logging follows the
     * current setting.
     */
    public static boolean logEnabled;

    private static void log(String s) {
        if (logEnabled) Log.d("**ytwearW WearDataListe", s);
    }

    /**
     * Holds the most recently started asset client; a finishing fetch clears it only if it is
     * still that latest client.
     */
    private com.google.android.gms.common.api.GoogleApiClient apiClient;

    @Override
    public void onDataChanged(com.google.android.gms.wearable.DataEventBuffer dataEvents) {
        final Context ctx = getBaseContext();
        logEnabled = AppUtil.isLogEnabled(ctx);

        for (Iterator iterator = dataEvents.iterator(); iterator.hasNext();) {
            com.google.android.gms.wearable.DataEvent event = (com.google.android.gms.wearable.DataEvent) iterator.next();
            DataItem item = event.getDataItem();
            final String path = item.getUri().getPath();
            final DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();

            if ("/com.selrovio.ytlog_wear.p106".equals(path)
                    || "/com.selrovio.ytlog_wear.p107".equals(path)) {
                final String param = dataMap.getString("p1");
                log("MAP:" + path + ":" + param);

                final File file = WMapAct2.getMapFile(ctx, param);
                // The old file is removed first, so file.exists() in the callback is true only if
                // this fetch wrote it again.
                file.delete();
                Asset mergedAsset = dataMap.getAsset("p2");
                fetchAsset(ctx, new Handler(), mergedAsset, file, new Runnable() {
                    @Override
                    public void run() {
                        // Posted after the write attempt whether or not the write succeeded, so a
                        // failed write still releases the lock; an unknown asset never posts this
                        // callback.
                        MapDataLoader.loadLock.release();

                        // p107 replaces the file silently; p106 also tells listeners through
                        // MAPUPDATE, sending the parameter and the file path.
                        if (file.exists() && !"/com.selrovio.ytlog_wear.p107".equals(path)) {
                            Intent intent = new Intent("com.selrovio.ytlog_wear.MAPUPDATE");
                            intent.putExtra("p1", param);
                            intent.putExtra("p2", file.getAbsolutePath());
                            sendBroadcast(intent);
                        }
                    }
                });
            } else if ("/com.selrovio.ytlog_wear.p110".equals(path)) {
                //現在地のみ更新
                String param2 = dataMap.getString("p1");

                log("LOCMAP:" + path + ":" + param2);

                Intent intent = new Intent("com.selrovio.ytlog_wear.MAPUPDATE");
                intent.putExtra("p1", param2);
                sendBroadcast(intent);

                // The comma-separated parameter must have at least eight fields, since indexes 2,
                // 6 and 7 are read.
                String[] tmps = TextUtils.split(param2, ",");
                // For example, "a,b,5,c,d,e,0,0" goes to saveLastParam, "a,b,99,c,d,e,0,0" is not
                // stored, and "a,b,5,c,d,e,1,0" goes to saveLastLocParam.
                if ("0".equals(tmps[6]) && "0".equals(tmps[7])) {
                    if (!String.valueOf(99).equals(tmps[2])) {
                        ParamStore.saveLastParam(ctx, param2);
                        log("savedLastParam:" + param2);
                    }
                } else {
                    ParamStore.saveLastLocParam(ctx, param2);
                }
            } else if ("/com.selrovio.ytlog_wear.p115".equals(path)) {
                String mapParam = dataMap.getString("p1");
                log("INITPARAM:" + path + ":" + mapParam);

                // Releases MapDataLoader's lock here as well, without any asset fetch.
                MapDataLoader.loadLock.release();

                //MainActが開いていれば閉じる
                Intent intent = new Intent("com.selrovio.ytlog_wear.MAINSUCCESS");
                sendBroadcast(intent);

                // The map screen opens before the parameter is stored, and a field 2 of "99" keeps
                // the parameter from being stored at all.
                startActivity(WMapAct2.createIntent(this, mapParam));

                String[] tmps = TextUtils.split(mapParam, ",");
                if (!String.valueOf(99).equals(tmps[2])) {
                    ParamStore.saveLastParam(ctx, mapParam);
                    log("savedLastParam:" + mapParam);
                }
            } else if ("/com.selrovio.ytlog_wear.p114".equals(path)
                    || "/com.selrovio.ytlog_wear.p118".equals(path)
                    || "/com.selrovio.ytlog_wear.p116".equals(path)
                    || "/com.selrovio.ytlog_wear.p117".equals(path)) {
                Intent intent;
                String s;
                // Bookmark-distance items (p114, p118) carry their string in extra p3, and
                // preference items (p116, p117) carry it in p4, each under its own action.
                if ("/com.selrovio.ytlog_wear.p114".equals(path)) {
                    s = dataMap.getString("p1");
                    log("BOOKMARKDIST:" + path + ":" + s);
                    intent = new Intent("com.selrovio.ytlog_wear.BKDUPDATE");
                    intent.putExtra("p3", s);
                } else if ("/com.selrovio.ytlog_wear.p118".equals(path)) {
                    s = dataMap.getString("p1");
                    if (logEnabled) log("BOOKMARKDIST_ALTCHART:" + path + ":" + s);
                    intent = new Intent("com.selrovio.ytlog_wear.BKDALTUPDATE");
                    intent.putExtra("p3", s);
                } else if ("/com.selrovio.ytlog_wear.p116".equals(path)) {
                    s = dataMap.getString("p1");
                    log("PREFERENCE:" + path + ":" + s);
                    intent = new Intent("com.selrovio.ytlog_wear.PREFUPDATE");
                    intent.putExtra("p4", s);
                } else {
                    s = dataMap.getString("p1");
                    log("WF_PREFERENCE:" + path + ":" + s);
                    intent = new Intent("com.selrovio.ytlog_wear.WF_PREFUPDATE");
                    intent.putExtra("p4", s);
                }
                sendBroadcast(intent);
            }
        }
    }

    private void fetchAsset(Context ctx, final Handler handler, final Asset asset, final File file, final Runnable done) {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }

        // A one-element array lets the anonymous callbacks reach the client, which is only
        // assigned after build().
        final com.google.android.gms.common.api.GoogleApiClient[] client = new com.google.android.gms.common.api.GoogleApiClient[1];
        client[0] = new com.google.android.gms.common.api.GoogleApiClient.Builder(ctx)
                .addApi(Wearable.API)
                .addConnectionCallbacks(new com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        // await() blocks, so the read runs on a new thread instead of the
                        // connection callback.
                        new Thread() {
                            @Override
                            public void run() {
                                // block on getting Asset contents
                                InputStream assetInputStream = ((DataApi.GetFdForAssetResult) Wearable.DataApi.getFdForAsset(client[0], asset).await()).getInputStream();
                                if (assetInputStream == null) {
                                    log("Requested an unknown Asset.");
                                } else {

                                    try {
                                        byte[] arBuf = BookmarkStorage.readStreamBytes(assetInputStream);
                                        // A null buffer writes nothing, so the file deleted
                                        // earlier stays absent.
                                        if (arBuf != null) {
                                            BookmarkStorage.writeBytesToFile(file, arBuf, false);
                                            log("saved:" + file.getAbsolutePath() + ":" + arBuf.length);
                                        }
                                    } catch (Exception e) {
                                        log(e.toString());
                                    } finally {
                                        try {
                                            assetInputStream.close();
                                        } catch (IOException e) {
                                            // Ignore.
                                        }
                                    }

                                    // done goes through the handler, so the lock release and the
                                    // broadcast run on the handler's thread, not on this worker.
                                    handler.post(done);
                                }

                                // Reached after both outcomes of the stream check, so each fetch
                                // disconnects its own client.
                                client[0].disconnect();
                                if (apiClient == client[0]) {
                                    apiClient = null;
                                }
                            }
                        }.start();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                })
                .build();
        apiClient = client[0];
        // connect() returns at once; the read starts later from onConnected, and
        // onConnectionSuspended does nothing.
        client[0].connect();
        log("start connect for Asset");
    }

}
