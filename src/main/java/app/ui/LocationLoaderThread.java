/*
 * Runs one of three background loops, chosen by the constructor: mode 0 resolves addresses, mode 1
 * resolves altitudes and mode 2 decodes photo thumbnails. In modes 0 and 1, entries placed in
 * imageCache act as the pending queue and textCache holds finished strings. In mode 2 the roles
 * swap: enqueueKey fills textCache as the queue and imageCache keeps the decoded bitmaps. Results
 * reach the UI only through handler.post, usually a StringFieldSetter followed by the callback, so
 * field updates and the callback run in post order on the handler's thread. Setting stopRequested
 * ends the loop after the current item.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.dispatch.DispatchTask;

public final class LocationLoaderThread extends Thread {
    public final Activity activity;
    public final Handler handler;
    public final Runnable callback;
    /**
     * Checked at the top of each loop, after each item and before each sleep. Being volatile, a
     * write from another thread is seen by the running loop without locking.
     */
    public volatile boolean stopRequested;

    // モード0/1では文字列キャッシュ、モード2ではサムネイル取得待ちのキュー
    public final ConcurrentHashMap textCache=new ConcurrentHashMap();
    /**
     * 0 = address loader, 1 = altitude loader, 2 (and any other value) = thumbnail keeper; fixed
     * by which constructor was used.
     */
    public final int mode;
    // モード0/1では取得待ちのキュー、モード2ではサムネイルのキャッシュ
    public final Map imageCache;

    public LocationLoaderThread(BookmarkAct act, Handler handler, BookmarkTask2 callback) {
        this.mode = 0;
        this.imageCache=new ConcurrentHashMap();
        activity=act;
        this.handler=handler;
        this.callback=callback;
    }
    /**
     * The byte argument is never read; it only tells this overload apart so that it selects mode
     * 1.
     */
    public LocationLoaderThread(BookmarkAct act, Handler handler, BookmarkTask2 callback, byte b) {
        this.mode = 1;
        this.imageCache=new ConcurrentHashMap();
        activity=act;
        this.handler=handler;
        this.callback=callback;
    }
    public LocationLoaderThread(Activity act, Handler handler, Runnable callback) {
        this.mode = 2;
        activity=act;
        this.handler=handler;
        this.callback=callback;
        // In mode 2 this maps a capture time in milliseconds to a list of Bitmaps. It is wrapped
        // in a synchronized map because getCachedPhotos and the worker loop both use it.
        this.imageCache = Collections.synchronizedMap( new LruCache(0, (byte) 0));
    }

    /**
     * 撮影時刻をキーに、キャッシュ済みのサムネイル一覧を返す。
     * @return キャッシュになければnull
     */
    public ArrayList getCachedPhotos(Waypoint k) {
        // The key is the autoboxed long from k.time, which matches the autoboxed long t stored by
        // the mode 2 loop. The result is null until at least one bitmap for that time has been
        // decoded, and also after the map is cleared on stop.
        return (ArrayList)imageCache.get( k.time.getTime() );
    }
    /**
     * サムネイル取得待ちのキューに登録する。
     */
    public void enqueueKey(BookmarkEntry b) {
        if( textCache != null ) {
            // Only category and time are set; the mode 2 loop skips every key whose category is
            // not 2. The stored value 0 is never read, because only keys are used.
            Waypoint k=new Waypoint();
            k.category = b.type;
            k.time = new Date(b.timestamp);
            textCache.put(k, 0);
        }
    }
    public static void cacheAltIndex(Context cxt, double lat, double lon, int ind) {
        // The key uses coordinates narrowed to float, the same form used for the "AD-" address
        // keys, so the same point maps to the same key text. The altitude is stored as decimal
        // text, including the failure value -1000.
        ImageCache.saveCache(cxt,"ALT-"+(float) lat+"-"+(float) lon,0, String.valueOf(ind).getBytes(),false,false);
    }
    public static String readCachedAddress(Context cxt, double lat, double lon) {

        // The float-narrowed key matches the one written by the mode 0 loop after a remote lookup,
        // so an address saved earlier is found again here.
        byte[] ca = ImageCache.loadCache(cxt,"AD-"+(float)lat+"-"+(float)lon,0, false, AltitudeWorker.cacheDate, false);
        if( ca != null ) {
            AltitudeWorker.logDebug("disk cache hit");
            // The bytes are decoded with the platform default charset, which matches
            // adr.getBytes() used when saving.
            return new String( ca );
        }
        else {
            return null;
        }
    }

    @Override
    public final void run() {
        switch(mode) {
            case 0:
            AltitudeWorker.logDebug("AddressLoader start");
                    // Each pass walks the whole queue once and then sleeps 300 ms, so new entries
                    // wait at most one pass plus the sleep.
                    while( ! stopRequested ) {
                        // 全てのキューを処理してスリープ
                        for( Iterator itr = imageCache.entrySet().iterator(); itr.hasNext(); ) {
                            // 1)キューを取り出し
                            Map.Entry e = (Map.Entry)itr.next();
                            Waypoint k = (Waypoint)e.getKey();
                            // This in-memory key uses the full double text joined by a space,
                            // unlike the disk keys, which narrow to float.
                            String loc = k.lat+" "+k.lon;

                            // 2)テキストキャッシュ内に住所がすでに登録済みかチェック
                            String adr = (k.lat == 0 && k.lon == 0) ? "" : (String)textCache.get(loc);

                            if( adr != null ) {
                                // Removing through the iterator is supported by the
                                // ConcurrentHashMap views. Entries added during the pass may or
                                // may not be seen before the next pass.
                                itr.remove(); // textキャッシュにあるのでキューから削除だけ
                                AltitudeWorker.logDebug("instance cache hit:"+loc);
                                // キャッシュ上にあれば即通知
                                handler.post( new StringFieldSetter(k, adr, 0) );
                                // The setter is posted before the callback, so the callback runs
                                // after the field has been updated.
                                handler.post( (BookmarkTask2)callback );
                                continue;
                            }

                            // 3)住所登録・通知処理
                            try {
                                // ディスクキャッシュチェック
                                itr.remove(); // キューを消す
                                // The cast needs a BookmarkAct, which only the first two
                                // constructors accept.
                                BookmarkAct act = (BookmarkAct)activity;
                                adr = readCachedAddress(act , k.lat , k.lon);

                                if( adr == null ) {
                                    AltitudeWorker.logDebug("Address remote query:"+loc);
                                    // reverseGeocode takes longitude before latitude, the opposite
                                    // of the cache keys.
                                    adr = LocationSearcher.reverseGeocode((BookmarkAct)activity,(float)k.lon,(float)k.lat);
                                    if( ! TextUtils.isEmpty(adr) ) {
                                        // Only non-empty answers are written to disk, so an empty
                                        // result is queried again the next time the point is
                                        // queued.
                                        ImageCache.saveCache(act, "AD-"+(float)k.lat+"-"+(float)k.lon, 0, adr.getBytes(), false, false);
                                    }
                                }
                                handler.post( new StringFieldSetter(k, adr, 1) );
                                handler.post( (BookmarkTask2)callback );
                                // 住所文字列キャッシュへの追加
                                if( adr.length() > 0 ) textCache.put(loc, adr);
                            } catch (IOException e1) {
                                AltitudeWorker.logDebug( e1.toString() );
                                // テキストキャッシュには追加しない。
                                handler.post( new DispatchTask(this, k, 25, false) );
                                handler.post( (BookmarkTask2)callback );
                            }
                            // Lets a long queue be abandoned in the middle of a pass instead of
                            // waiting for the pass to finish.
                            if( stopRequested ) break;
                        }
                        // An interrupt only cuts the sleep short; the loop then checks
                        // stopRequested again.
                        if( ! stopRequested )  try { Thread.sleep(300); } catch ( InterruptedException e1 ) { }
                    }
            AltitudeWorker.logDebug("AddressLoader stop");
            break;

            case 1:
            AltitudeWorker.logDebug("AltLoader start");
                    while( ! stopRequested ) {
                        try {
                            // The loop sleeps first, for 1 s, so that points queued close together
                            // end up in one batched remote query.
                            Thread.sleep(1000);
                        } catch ( InterruptedException e ) {
                        }
                        if( stopRequested ) break;

                        // まとめて問い合わせる地点
                        ArrayList    netreq = null;

                        // 全てのキューを処理してスリープ
                        for(Iterator itr = imageCache.entrySet().iterator(); itr.hasNext() ; ) {
                            // 1)キューを取り出し
                            Map.Entry e = (Map.Entry)itr.next();
                            Waypoint k = (Waypoint)e.getKey();
                            String loc = k.lat+" "+k.lon;

                            // 2)テキストキャッシュ内に標高がすでに登録済みかチェック
                            String alt = (k.lat == 0 && k.lon == 0) ? "" : (String)textCache.get(loc);

                            if( alt != null ) {
                                itr.remove(); // textキャッシュにあるのでキューから削除だけ
                                AltitudeWorker.logDebug("instance cache hit:"+loc);
                                // キャッシュ上にあれば即通知
                                handler.post( new StringFieldSetter(k, alt, 2) );
                                continue;
                            }

                            // 3)処理
                            itr.remove(); // キューを消す
                            // A disk-cache lookup; null means that this point has no stored
                            // altitude.
                            Integer ival = AltitudeWorker.getCachedAltitude((BookmarkAct)activity, k.lat, k.lon);

                            if( ival == null ) {
                                AltitudeWorker.logDebug("Alt remote query:"+loc);
                                if( netreq == null ) netreq = new ArrayList();
                                netreq.add( k );
                                // Uncached points are collected and sent together after the loop
                                // instead of one request per point.
                                continue;
                            } else {
                                // The integer is formatted through the ba_alt_desc string
                                // resource.
                                alt = ((BookmarkAct)activity).getString( R.string.ba_alt_desc, new Object[] {ival} );
                                handler.post( new StringFieldSetter(k, alt, 3) );
                                // キャッシュに登録
                                textCache.put(loc, alt);
                            }
                            if( stopRequested ) break;
                        }// endfor
                        // Posted once per pass, even when the queue was empty, and before any
                        // results of the batched query arrive.
                        handler.post( (BookmarkTask2)callback );

                        // 4)文字列キャッシュへの追加と通知。
                        if( netreq != null ) {
                            String ng_alt = ((BookmarkAct)activity).getString(R.string.ba_alt_loaderror);
                            int len=netreq.size();
                            ArrayList pts=new ArrayList(len);
                            ArrayList elvs=new ArrayList(len);
                            for(Iterator itr=netreq.iterator(); itr.hasNext();) {
                                Waypoint k=(Waypoint)itr.next();
                                // Each coordinate is narrowed to float and widened back, matching
                                // the precision of the disk keys. Longitudes go into pts and
                                // latitudes into elvs, which are passed as (elvs, pts).
                                double lon=(float)k.lon;
                                double lat=(float)k.lat;
                                pts.add( lon );
                                elvs.add( lat );
                            }
                            // altvals is read by the same index as netreq, so the result for
                            // netreq.get(n) is altvals[n].
                            int[] altvals = AltitudeHelper.queryAltitudes((BookmarkAct)activity, elvs, pts, false, false);
                            if( altvals != null ) {
                                for( int ind = 0; ind < netreq.size(); ind++ ) {
                                    Waypoint k = (Waypoint)netreq.get(ind);
                                    String alt;
                                    // For example, altvals {120, -1000} gives the formatted "120"
                                    // text for the first point and the ba_alt_loaderror text for
                                    // the second.
                                    int ai = altvals[ ind ];
                                    // -1000は取得失敗
                                    if( ai != -1000 ) {
                                        alt = ((BookmarkAct)activity).getString(R.string.ba_alt_desc, new Object[] {ai} );
                                    } else {
                                        alt = ng_alt;
                                    }
                                    handler.post( new StringFieldSetter(k, alt, 4) );
                                    cacheAltIndex( (BookmarkAct)activity, k.lat, k.lon, altvals[ind]);
                                    String loc = k.lat+" "+k.lon;
                                    // The error text is cached too, so later requests for this
                                    // point in this instance show the error again without a new
                                    // query.
                                    textCache.put(loc, alt);
                                }
                            }
                            else {
                                // When the whole batch returns null, every point gets the error
                                // text and nothing is cached, so queuing a point again makes it
                                // query again.
                                for( Iterator it = netreq.iterator(); it.hasNext(); ) {
                                    Waypoint k = (Waypoint)it.next();
                                    handler.post( new StringFieldSetter(k, ng_alt, 5) );
                                }
                            }
                        }
                    }
            AltitudeWorker.logDebug("AltLoader stop");
            break;

            case 2:
            default:
            AltitudeWorker.logDebug("ThumbnailKeeper start");
            while( ! stopRequested ) {
                // In this mode textCache is the queue filled by enqueueKey.
                Iterator i = textCache.entrySet().iterator();

                while( i.hasNext() && ! stopRequested ) {
                    Map.Entry e = (Map.Entry)i.next();
                    Waypoint k = (Waypoint)e.getKey();
                    long t=k.time.getTime();
                    // The key is removed before its photos are loaded, so each queued key is
                    // handled once per enqueue.
                    i.remove();

                    // Only category 2 keys whose time is not already in imageCache are processed.
                    if( k.category != 2 || imageCache.containsKey(t) ) {
                        continue;
                    }
                    List l = MyLocDialog.listPhotoPaths(activity, t);
                    if( l.isEmpty() ) {
                        AltitudeWorker.logDebug("updatePhoto: path is empty");
                        continue;
                    }
                    ArrayList res=new ArrayList();
                    for( Iterator it = l.iterator(); it.hasNext(); ) {
                        String path = (String)it.next();
                        AltitudeWorker.logDebug("path="+path);

                        // サムネイル取得
                        Bitmap nbt = CommonGraphics.decodeScaledBitmap(100,100
                            ,path,true);
                        // Photos are decoded scaled to a 100×100 bound; a file that fails to
                        // decode is skipped and the others are still used.
                        if( nbt == null ) {
                            AltitudeWorker.logDebug("updatePhoto: bitmap is null");
                            continue;
                        }
                        res.add(nbt);
                    }
                    // Stored only when at least one bitmap was decoded, so a time without any
                    // decodable photo is tried again the next time it is queued.
                    if( res.size() > 0 ) imageCache.put(t, res);
                    // Posted after every processed key, whether or not anything was stored.
                    handler.post( callback );
                }
                if( ! stopRequested ) try { Thread.sleep(600); } catch ( InterruptedException e1 ) { }
            }

            AltitudeWorker.logDebug("freeAllCacheData");
            if( imageCache == null ) {
                AltitudeWorker.logDebug("imageCache == null");
            } else {
                int cnt=0;
                // After stopping, every list slot and every map value is set to null so that the
                // bitmaps are no longer referenced. The keys stay, which makes getCachedPhotos
                // return null for them.
                for( Iterator it = imageCache.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry e = (Map.Entry)it.next();
                    ArrayList b_a = (ArrayList)e.getValue();
                    for(int i=0; i < b_a.size(); i++ ) {
                        ((ArrayList)e.getValue()).set(i, null);
                        ++cnt;
                    }
                    e.setValue(null);
                }
                AltitudeWorker.logDebug(cnt+" Bitmaps reference set null.");
            }
            AltitudeWorker.logDebug("ThumbnailKeeper stop");
        }
    }
}
