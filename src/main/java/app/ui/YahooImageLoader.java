/*
 * Runs a background thread that takes the latest view-center request posted by signalLoad, works
 * out which tiles cover the view at the current zoom, and fills an in-memory bitmap cache from the
 * disk cache, storing a copy of the no-cache bitmap where a tile is missing. Tiles and metadata
 * queued by enqueueTile, reloadTile and enqueueMetaTask are drained between tiles by
 * processPending and processMeta, and ones still missing go to the LoaderThread as
 * TileCacheRunnable or CacheTask jobs. Callbacks queued with a tile are posted to the UI handler
 * once it is in memory. Static helpers fetch rainfall for batches of coordinates from the Yahoo
 * weather place API and keep each result in a file for ten minutes.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.YahooMapView;

import app.ui.ByteSearcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Worker thread that turns the latest view-center request into memory and disk cache lookups for
 * every tile in view. Tiles missing from both are handed to the LoaderThread, which runs in the
 * background.
 */
public final class YahooImageLoader extends Thread {
    /**
     * decrypt builds a BookmarkLabelApplier from these bytes and reads its state array S.
     */
    public static final byte[] keyBytes = "RC4_KEY_PLACEHOLDER".getBytes();
    /**
     * Hex strings decrypted one at a time by nextAppId, in round-robin order; each result becomes
     * the appid query parameter of a weather request.
     */
    public static final String[] encodedAppIds = 
        {"251FE9EF3B3E0723BE049E94F9493CEEB61D7B03D6F3D9EBBB09690E3D2F1DF58FBF9B996D2C2B6EFA23A32F4D2FD8EE0CB992FA11D99E34494D8EBCADC314CD",
        "3262B8E506654C23BE049D95D15568C1CB1E713AC19F85D7BF267A770F271FDC92B8A38162702A7CEB1086114510F7C1288DE2E009B2876C7E65D7DDC28171CF",
        "6668E7CF334B0723BE049CC1CE455BF1CA647015D1FC9AE78254547E053138DD9FD4BAB04E290544C5049E315E33EECB3DBF96CB21C6D069415580F3F2C753FC",
        "3618FFBE1B6C5823BE049FE18D7446C1E1164C30DFC4DEEFB43E457D380328C685988D90452F395298099C2C7922EAF03CDE90C90BEDB30F711F8DDDCDC46CFA",
        "1979CDBE39414C23BE049DDBE7676CD8DC176A29AF88FBD08E1D560B1B1D39C28FA5AF990E5029509E119C1A2E20D8D832BCB1F61DD7820A4D148DE2A9F913E7",
        "0561BAD508680323BE049DE4F5714CADD2615D32C0CCDCFAAF2F7F4E1E1B22C5CB8DADA4717B0E479B39B4062C0BC6CD2B91A2D826F2A11B376D97DCCFE070CA",
        "3046EFBF08577223BE049CD0EB4D5EEBD5376B23A1F2DFEFB42E4F482F171AD8869BB3BE657D066FD61ABF1F5336FBC453A8BFA328DDB1145240B5CDABC362DA",
        "0D7EE0E4357D7623BE049DE4D46B4FE4D2125F0EF6DF9CFCBD217E697B1D3DE19485B8AE444B0657FD1F99254D4BF7E44ADCE3CA0AD8A015606281BCCE8065C2",
        "275BEBE8354C7623BE049C8CC83644D3F11B6E00EFCDF1D09E59647379185CC390AACCCA78583600DD0A815C4C1DEFB15C9986F021D6982B5049D4CAF8C655DB",
        "2241EDC3337A5C23BE049CE5CC526FD5BE1F0B01E0D5CFFE93170F6608145FE98DABB194174D4F07F91BB05A423090F65680E7FD11D7BD6F7C44D2C1DB8670EC"};

    /**
     * Part of every tile key; processPending drops tiles of other zoom levels only while it is 0.
     */
    public static int priorityMode = 0;
    /**
     * One permit, created in the constructor; signalLoad releases it and the idle loop in run
     * waits on it. While null, signalLoad returns without doing anything.
     */
    public static Semaphore fetchPermit;
    public static boolean initialized;
    /**
     * Holds "x y span" from the latest signalLoad, empty when nothing is waiting; a newer call
     * overwrites an unread one, so only the last request is swept.
     */
    public static String pendingRequest = "";
    /**
     * Index of the next entry nextAppId decrypts; it wraps back to 0 after the last.
     */
    public static int currentAppIdIndex = 0;
    /**
     * Set in the constructor from MainAct.defaultZoom and used as the capacity of both the bitmap
     * and the metadata cache.
     */
    public static int bitmapCacheSize;

    // RC4-style stream decryption of a hex-encoded string
    public static String decrypt(String data) {
        // The hex text becomes raw bytes, one output byte per input byte.
        byte[] bDat = AppUtil.hexToBytes(data);
        // A fresh object per call, so each string is decrypted from the same starting state.
        BookmarkLabelApplier b = new BookmarkLabelApplier(keyBytes);
        byte[] r = new byte[bDat.length];
        int i1 = 0;
        int i2 = 0;

        // Each step moves i1 on by one, adds state[i1] to i2, swaps the two entries and XORs the
        // data byte with the entry at their summed index, all mod 256.
        for(int i= 0; i< bDat.length; i++){
            i1++;
            i1&=0xff;
            byte[] state = (byte[]) b.S;
            byte k0 =state[i1];
            // k0 is a signed byte, but the mask still yields the right sum mod 256: i2 = 10 and k0
            // = -56 (0xC8, 200) give -46, and -46 & 0xff = 210 = (10 + 200) mod 256.
            i2+=k0;
            i2&=0xff;
            byte k1=state[i2];
            state[i2]=k0;
            state[i1]=k1;
            // Each byte is masked to 0..255 before the sum, and the sum is masked again so the
            // index stays in range.
            r[i]=(byte)(bDat[i] ^ state[(state[i2]&0xff)+(state[i1]&0xff)&0xff]);
        }

        // Uses the platform default charset.
        return new String(r);
    }

    public static String nextAppId() {
        // Locking on the array lets concurrent callers get distinct entries and keeps the index
        // step and its wrap together: with 10 entries, the call that reads index 9 resets the
        // index to 0.
        synchronized (encodedAppIds) {
            final String result = decrypt(encodedAppIds[currentAppIdIndex++]);
            if (currentAppIdIndex >= encodedAppIds.length) {
                currentAppIdIndex = 0;
            }
            return result;
        }
    }

    public static void log(String msg){
        // Output appears only when either screen's debug flag is set.
        if (MainAct.debugMode || BookmarkAct.debugMode) {
            Log.d("**chiz YahooImageLoader", msg);
        }
    }

    /**
     * Returned by getMetaScales for zoom levels of 16 or less: indoor flag "0" and level index
     * "0".
     */
    public static final String[] emptyMeta = new String[]{"0","0"};


    /**
     * Splits the coordinates into requests of at most 10 points and joins the results in input
     * order; if any batch fails, the whole call returns null. With 23 points the batches are
     * [0,10), [10,20) and [20,23), then nextI = 23 <= lastI = 23 ends the loop. An empty list
     * returns an empty result at once.
     */
    public static ArrayList fetchRainfallBatches(Context appContext, ArrayList lats,ArrayList lons){
        ArrayList result = new ArrayList();
	    int lastPos = lats.size();
	    int lastI = 0;
        final int BATCH_SIZE = 10;

	    while(true){
            int nextI = lastI + BATCH_SIZE;
            if (nextI > lastPos) nextI = lastPos;
            if (nextI <= lastI) break;

            ArrayList r = null;
            try{
                r = fetchRainfall(appContext, lats.subList(lastI, nextI), lons.subList(lastI, nextI));
            }
            catch(Exception ex){
                // In debug mode the failure propagates; otherwise r stays null and the method
                // returns null below.
                if(MainAct.debugMode) throw new RuntimeException(ex);
            }

            if(r==null) return null;
            result.addAll(r);
            lastI = nextI;
	    }

        return result;
    }

    /**
     * Sends one request for all points and returns a Pair per Feature in response order. The i-th
     * Feature is matched to the i-th coordinate and also written to that point's cache file.
     * Returns null when the fetch gives no bytes.
     */
    public static ArrayList fetchRainfall(Context appContext, List lats,List lons) {

        StringBuilder sb = new StringBuilder();
        for(int i=0;i<lats.size();i++){
            // Points are sent as "lon,lat" pairs separated by %20, an encoded space.
            if(i>0) sb.append("%20");
            sb.append(lons.get(i)).append(",").append(lats.get(i));
        }
        ArrayList result = new ArrayList();

        // Each request takes the next app id in rotation.
        String query = "appid=" + nextAppId() +
            "&coordinates=" + sb.toString();
        String url = "https://map.yahooapis.jp/weather/V1/place?" + query;
        log("weather request coordinates=" + sb.toString());
        byte[] xmlB = ImageLoader2.fetchBytes(url);
        if(xmlB==null) return null;
        ByteSearcher bs = new ByteSearcher(xmlB);
        if(MainAct.debugMode) log(new String(xmlB));

        byte[] target = "<Feature>".getBytes();
        byte[] targetEnd = "</Feature>".getBytes();
        boolean hasMore = true;
        int pos = 0;
        int i = 0;
        // Stops when the Features run out, the data ends, or one result per coordinate has been
        // read.
        while(hasMore && pos<bs.data.length && i<lats.size()){
            int k = bs.indexOf(target,pos);
            if(k>=0){
                int k2 = k + 9; //<Feature>のぶん
                k = bs.indexOf(targetEnd, k2);
                String onePos = bs.substringRange(k2, k);
                // rain0 is the first Rainfall value and rain1 the largest of the later ones;
                // either stays -1 when missing. 10 is the length of "<Rainfall>".
                int pos0 = onePos.indexOf("<Rainfall>");
                float rain0 = -1f;
                float rain1 = -1f;
                if(pos0>=0){ //最初にあったものを"天気は問わず"の降雨量とする
                    k=onePos.indexOf("</Rainfall>",pos0);
                    if(k>pos0)  rain0 =  (float)(Double.parseDouble(onePos.substring(pos0+10,k)));
                }

                // Each search starts after the previous tag, so every later Rainfall element is
                // seen once.
                while((pos0=onePos.indexOf("<Rainfall>", pos0 + 10))>=0){
                    int i33 = onePos.indexOf("</Rainfall>",pos0);
                    if(i33>pos0){
                        double r4=Double.parseDouble(onePos.substring(pos0+10,i33));
                        if(r4 > rain1) rain1= (float)r4;
                    }
                }

                result.add(new Pair(rain0,rain1));

                // The list elements are cast to Float, so callers must supply Float values.
                File cacheFile=rainCacheFile(appContext, (Float)lats.get(i), (Float)lons.get(i));
                // Stored as "rain0 rain1" separated by a space, the form loadRainCache splits.
                BookmarkStorage.writeStringToFile(cacheFile,String.valueOf(rain0)+" " + String.valueOf(rain1),false, false);

                i++;
                // The next search resumes past the body of the Feature just read.
                pos=onePos.length()+k2;
            }
            else{
                hasMore=false;
            }
        }

        return result;
    }


    public static File rainCacheFile(Context appContext, float lat, float lon) {
	    // The name comes from the float text of both values, for example "WR-35.5-139.7" in the
	    // app cache directory.
	    File dir = appContext.getCacheDir();
        File f = new File(dir, "WR-" + lat + "-" + lon);
        return f;
    }

    public static Pair loadRainCache(Context appContext, float lat, float lon) {
        File f = rainCacheFile(appContext, lat, lon);
        // A missing file, or one whose modification time is exactly at the ten-minute limit,
        // counts as a miss.
        if(!f.exists() || f.lastModified() <= (System.currentTimeMillis() - 600000)){ //10分より古ければ
            return null;
        }

        String s = BookmarkStorage.readFileString(f);
        if(MainAct.debugMode) log("RainCache loaded:" + f.getAbsolutePath() + "," + s);

        try {
            String[] ss = TextUtils.split(s, " ");
            float f0 = (float) Double.parseDouble(ss[0]);
            float f1 = (float) Double.parseDouble(ss[1]);

            return new Pair(f0, f1);
        }
        catch(Exception ex) {
            return null;
        }
    }

    public final Object lock = new Object();
    /**
     * Read by run and processPending on this thread and set from others, hence volatile.
     */
    public volatile boolean stopRequested;
    public LoaderThread fetcher;
    /**
     * bitmapCache is keyed by buildSpaceKey strings; metaCache by "x y zoom" tile indexes as built
     * in processMeta.
     */
    public final Map bitmapCache,metaCache;
    /**
     * Cache time of each bitmap, keyed like bitmapCache; no-cache copies get no entry.
     */
    public final ConcurrentHashMap bitmapTimes;
    public int zoomLevel,viewSpanPx;
    /**
     * pendingTiles maps space keys to the callback to post when the tile is ready; pendingMeta
     * maps "x y zoom" in raw coordinates to its task.
     */
    public final ConcurrentHashMap pendingTiles,pendingMeta;
    public final Handler uiHandler;
    public MapViewTask2 pendingTask;

    /**
     * Tile size per zoom level, in the units of the x and y values given to signalLoad;
     * widthDegrees holds each divided by 1,000,000, so level 6 gives 13.14816.
     */
    public static final float[] tileWidths = {
            0,
            1,2,3,4,5,
            13148160,6574080,3287040,1643520,821760,410880,205440,102720,51360,25680
            ,12840,6420,3220,1610,805,403
    };
    public static final float[] tileHeights = {
            0,
            1,2,3,4,5,
            13160000,6580000,3290000,1645000,824320,412160
            ,206080,103040,51520,25760
            ,12880,6440,3220,1610,805
            ,402.6f
    };

    /**
     * Creates the caches and starts the LoaderThread; this thread itself runs only once the caller
     * starts it. fetchPermit is static, so each new instance replaces it.
     */
    public YahooImageLoader(int halfSpanPx, int zoomLevel, Handler uiHandler, int threadNum) {
        viewSpanPx = halfSpanPx * 2;
        this.zoomLevel = zoomLevel;
        this.uiHandler = uiHandler;

        bitmapCacheSize = MainAct.defaultZoom;
        log("BITMAP_CACHE_SIZE=" + bitmapCacheSize);

        bitmapCache = ImageLoader2.newLruCache(bitmapCacheSize,true);
        bitmapTimes = new ConcurrentHashMap();
        metaCache = Collections.synchronizedMap(new LruCache(bitmapCacheSize));
        pendingTiles = new ConcurrentHashMap();
        pendingMeta = new ConcurrentHashMap();
        fetchPermit = new Semaphore(1);
	    fetcher = new LoaderThread(threadNum);
	    fetcher.start();
    }


    /** New view size: the swept span follows the width, as in the constructor. */
    public void resize(int halfSpanPx, int height, int notifySize) {
        // Only the span changes; the caches keep their capacity.
        viewSpanPx = halfSpanPx * 2;
    }

    /** A tile from the disk cache only, as the sweep in run() reads it; date receives its time. */
    public static Bitmap loadCachedTile(int tileX, int tileY, int zoomLevel, int priorityMode, Date date) {
        return ImageLoader2.decodeCachedBitmap(buildTileKey(tileX, tileY, zoomLevel, priorityMode), tileX,
                SettingsStore.isYahooCacheOnSd(MainAct.appContext), date, false);
    }

    public void setZoomLevel(int zoomLevel){
        log("new level=" + zoomLevel);
        // run copies zoomLevel into curZoom once per sweep, so changing it mid-sweep makes the
        // rest of that sweep skip its tiles unless they match an inset zoom.
        this.zoomLevel=zoomLevel;
    }

    public static String buildTileKey(int tileX, int tileY, int zoomLevel, int priorityMode) {
        // Disk-cache name: priority 0, x 12, y 34, zoom 15 give "Y0-12-34-15".
        return "Y" + priorityMode + "-" + tileX + "-" + tileY + "-" + zoomLevel;
    }

    public static String buildSpaceKey(int tileX, int tileY, int zoomLevel, int priorityMode) {
        // Memory key in the order parseTileKey reads it: the same tile gives "12 34 15 0".
        return tileX + " " + tileY + " " + zoomLevel + " " + priorityMode; //TODO StringBuilder使う
    }

    public Long getCachedTime(int tileX,int tileY,int zoom,int priorityMode){
        String s=buildSpaceKey(tileX,tileY,zoom, priorityMode);
        // Null when the tile is not held or is a no-cache copy.
        return (Long)bitmapTimes.get(s);
    }


    public static void signalLoad(int xpos, int ypos, int spanPx){
        if(pendingRequest==null || fetchPermit==null){
        	return;
        }
        // The same class lock run takes to read and clear pendingRequest, so a request is never
        // half-written.
        synchronized(YahooImageLoader.class){
            pendingRequest = xpos + " " + ypos + " " + spanPx;
            // a tile request starts: the map view shows the tile date for a second and holds the
            // missing-tile notice 300 ms from here
            MapOverlay.loadStartTime = System.currentTimeMillis();
            // Each call adds a permit, so a waiting idle loop wakes at once.
            fetchPermit.release();
        }
    }


    @Override
    public void run() {
        log("ImageLoader started.");

        int xpos = 0;
        int ypos = 0;
        int spanPx = 0;
        // decodeCachedBitmap stores each tile's cache time here.
        final Date d = new Date(0);

        loop:
        while(!stopRequested){
            synchronized(YahooImageLoader.class){
                // When no new request has arrived, xpos and ypos keep their values, which are 0
                // after any finished sweep.
                if(pendingRequest.length()>0){
                    final String req = pendingRequest;
                    pendingRequest="";

                    int i =req.indexOf(" ");
                    xpos = Integer.parseInt(req.substring(0,i));
                    int i2=i+1;
                    i = req.indexOf(" ",i2);
                    ypos = Integer.parseInt(req.substring(i2,i));
                    spanPx = Integer.parseInt(req.substring(i+1));
                }
            }
            // A 0 in either coordinate means no request, so a request at x or y 0 is treated the
            // same.
            if(xpos==0 || ypos==0){
                if(!pendingTiles.isEmpty()){
                    processPending();
                }
                else if(!pendingMeta.isEmpty()){
                    processMeta();
                }
                else{
                    try {
                        // Waits up to 2 seconds for signalLoad; the result and any interrupt are
                        // ignored, since the loop rechecks everything anyway.
                        fetchPermit.tryAcquire(2000, TimeUnit.MILLISECONDS);
                    }
                    catch(InterruptedException ex) {
                    }
                }

            }
            else{
                // One zoom value for the whole sweep, so every tile index below uses the same tile
                // size.
                final int curZoom = zoomLevel;
                double widthDeg = widthDegrees[curZoom];
                double heightDeg = heightDegrees[curZoom];
                float tileW = tileWidths[curZoom];
                float tileH = tileHeights[curZoom];

                double d0 = GeoUtil.lonPixelScale(ypos);

                // Shifts the center by half a tile before the tile range is computed.
                int xpos2 = xpos + (int)(tileW / 2);
                int ypos2 = ypos + (int)(tileH / 2);

                final long halfPixelUnit = 1000000L;
                // Half the view span in coordinate units; the int cast truncates the divisor: at
                // level 6, 300 / 13.14816 is about 22.8, cast to 22, so a span of 480 gives 480 *
                // 1,000,000 / 2 / 22 = 10,909,090.
                int dx = (int)(viewSpanPx * halfPixelUnit / 2 / (int)(300 / widthDeg));
                int dy = (int)(spanPx * halfPixelUnit / 2 / (int)(d0 / heightDeg));

                // Floor of the edges over the tile size gives the first and last tile column and
                // row in view.
                int storeStartXTile = (int)Math.floor((long)(xpos2 - dx) / tileW);
                int storeMaxYTile = (int)Math.floor((long)(ypos2 + dy) / tileH);
                int storeLastXTile = (int)Math.floor((long)(xpos2 + dx) / tileW);
                int storeMinYTile = (int)Math.floor((long)(ypos2 - dy) / tileH);

                // Columns left to right, and within each column rows from the highest index down.
                for(int j=storeStartXTile; j<=storeLastXTile; j++){
                    for(int k=storeMaxYTile; k>=storeMinYTile; k--){

                        // Queued tiles and metadata are served before each tile, so a long sweep
                        // does not hold them back.
                        if(!pendingTiles.isEmpty()){
                            processPending();
                        }
                        if(stopRequested) break loop;
                        if(!pendingMeta.isEmpty()){
                            processMeta();
                        }
                        if(stopRequested) break loop;

                        final int priorityMode = YahooImageLoader.priorityMode;
                        String key=buildSpaceKey(j,k,curZoom, priorityMode);

                        // Present tiles, including no-cache copies, are not read from disk again.
                        if(bitmapCache.containsKey(key)){
                            continue;
                        }
                        // A zoom change mid-sweep drops the tile and its queued callback; inset
                        // zooms are still loaded.
                        if(curZoom != zoomLevel
                            && curZoom != YahooMapView.insetZoomNear
                            && curZoom != YahooMapView.insetZoomFar
                            ){
                            //pri=1でも表示ズームレベル以外は捨てる

                            log("skipped:"+key);

                            pendingTiles.remove(key);
                            continue;
                        }

                        Bitmap bitmap = ImageLoader2.decodeCachedBitmap(
                    		buildTileKey(j,k,curZoom,priorityMode),j, SettingsStore.isYahooCacheOnSd(MainAct.appContext),d,false);
                        if(bitmap!=null){
                            bitmapCache.put(key,bitmap);
                            bitmapTimes.put(key,d.getTime());
                            if(pendingTiles.containsKey(key)){
                                // This callback is posted directly, without the 500 ms movement
                                // check in finishTask.
                                uiHandler.post((Runnable)pendingTiles.get(key));
                            }

                            log("cached:"+key);

                        }
                        else {
                            // A missing tile is stored as an RGB_565 copy of the no-cache bitmap,
                            // so later sweeps skip it until reloadTile drops it.
                            Bitmap noImage = ui.MapState.getNoCacheBitmap(MainAct.appContext);
                            Bitmap blank = Bitmap.createBitmap(noImage.getWidth(), noImage.getHeight(),
                                    Bitmap.Config.RGB_565);
                            new Canvas(blank).drawBitmap(noImage, 0.0F, 0.0F, null);
                            bitmapCache.put(key,blank);
                            if(pendingTiles.containsKey(key)){
                                uiHandler.post((Runnable)pendingTiles.get(key));
                            }
                        }

                        // In both cases the tile leaves the queue, so processPending does not
                        // handle it again.
                        pendingTiles.remove(key);

                    }
                }

                // Resetting the center makes the next pass wait for a new request.
                xpos = ypos = 0;
            }

        }

        // The loader is stopped only after the loop ends and is not used again.
        if(fetcher!=null){
            fetcher.setStop();
            fetcher=null;
        }

        ImageLoader2.recycleBitmaps(bitmapCache);

        log("ImageLoader stopped.");
    }

    public Bitmap getBitmap(int xpos, int ypos, int curZoom, int priorityMode) {
        String key = buildSpaceKey(xpos, ypos, curZoom, priorityMode);
        // Null until the tile is loaded; a no-cache copy may be returned.
        Bitmap bitmap = (Bitmap) bitmapCache.get(key);
        return bitmap;
    }

    public void enqueueTile(int x, int y, int zoom, int pri, MapViewTask2 task) {
        String s = buildSpaceKey(x, y, zoom, pri);
        // A second call for the same tile replaces the earlier task.
        pendingTiles.put(s, task);
    }

    /**
     * Reads an expired or reloaded tile again from the cache: the bitmap held for it is dropped
     * and the tile queued like a missing one, task running once it is back.
     */
    public void reloadTile(int x, int y, int zoom, int pri, MapViewTask2 task) {
        String s = buildSpaceKey(x, y, zoom, pri);
        bitmapCache.remove(s);
        bitmapTimes.remove(s);
        pendingTiles.put(s, task);
    }

    /**
     * Reads only the disk cache and returns "indoor,minLevelIndex" such as "1,3", or null when
     * nothing is cached or no map Scales element is found.
     */
    public static String fetchMetadata(int xPos, int yPos, int curZoom, Date createDate) {
        double yMin = heightDegrees[curZoom];
        String filename = "YX-" + xPos + "-" + yPos + "-" + curZoom;
        String metadata = null;
        byte[] metaB = ImageCache.loadCache(MainAct.appContext, filename, xPos, 
            SettingsStore.isYahooCacheOnSd(MainAct.appContext), createDate, false);
        if (metaB != null) {
            ImageLoader2.logDebug("disk cache hit");
            metadata = new String(metaB);
        }

        if (metadata != null) {
            log(metadata);

            boolean indoor = false;
            // indoor is true only when the map-b1 Scales element is not self-closing and contains
            // a Scale for this zoom before its closing tag.
            if (metadata.indexOf("<Scales mode=\"map-b1\"/>") < 0) {
                int st = metadata.indexOf("<Scales mode=\"map-b1\"");
                int fi = metadata.indexOf("</Scales>", st);
                int zi = metadata.indexOf("<Scale zlevel=\"" + curZoom + "\"", st);
                indoor = zi >= 0 && zi < fi;
            }

            int i1 = metadata.indexOf("<Scales mode=\"map\"");
            int i2 = metadata.indexOf("</Scales>", i1);
            // maxZoom ends as the highest zlevel in the map Scales element, never below 1.
            int maxZoom = 1;
            int minLevelIndex = 0;
            if(i1>=0 && i2>=0){
                String s=metadata.substring(i1,i2);
                log("node=" + s);

                String[] ss = s.split("<Scale ");
                for(int i = 0; i < ss.length; i++) {
                    int i3 = ss[i].indexOf("zlevel=");
                    if(i3 >= 0) {
                        int j3 = ss[i].indexOf("\"", i3);
                        int k3 = ss[i].indexOf("\"", j3 + 1);

                        String z = ss[i].substring(j3 + 1, k3);
                        int z2 = Integer.parseInt(z);
                        if(z2 > maxZoom) {
                            maxZoom = z2;
                        }
                    }
                }
                log("zlMax=" + maxZoom);

                // Finds the first index into YahooMapView.zoomLevels whose level is at most
                // maxZoom: if entries 0 and 1 are higher and entry 2 is not, the index is 2. It is
                // capped at 9.
                while(minLevelIndex < 10 && YahooMapView.zoomLevels[minLevelIndex] > maxZoom){
                    minLevelIndex++;
                }
                if(minLevelIndex >= 10) minLevelIndex = 9;

                log("minLevelIndex=" + minLevelIndex);

                return (indoor ? "1" : "0") + "," + minLevelIndex;
            }
        }

        return null;
    }

    public static final double[] widthDegrees = new double[tileWidths.length];
    public static final double[] heightDegrees = new double[tileHeights.length];
    public static final Date epochDate = new Date(0); //reuse日時0

    static {
        // Converts each tile size to degrees by dividing by 1,000,000.
        for(int i = 0; i < widthDegrees.length; i++) {
            widthDegrees[i] = (double)(tileWidths[i] / 1000000.0);  //TODO Yahooのみ1000000.0
        }
        for(int i = 0; i < heightDegrees.length; i++) {
            heightDegrees[i] = (double)(tileHeights[i] / 1000000.0);  //TODO Yahooのみ1000000.0
        }
    }

    /**
     * First pass: tiles already in memory or on disk have their callbacks sent. Second pass: the
     * rest go to the LoaderThread or are dropped by the zoom rule.
     */
    public void processPending(){
        // Filled by parseTileKey with x, y, zoom and priority.
        int[] work = new int[4];
        final Date d = new Date(0);

        for (Iterator it = pendingTiles.entrySet().iterator(); it.hasNext();) {
            if(stopRequested) return;

            Map.Entry entry = (Map.Entry)it.next();
            String s = (String)entry.getKey();
            parseTileKey(s,work);

            if(bitmapCache.containsKey(s)){
                finishTask(entry,it);
            }
            else{
                int x = work[0];

                Bitmap bitmap = ImageLoader2.decodeCachedBitmap(
                    buildTileKey(work[0], work[1],work[2],work[3]),x, SettingsStore.isYahooCacheOnSd(MainAct.appContext), d,false);
                if(bitmap!=null){
                    bitmapCache.put(s,bitmap);
                    bitmapTimes.put(s,d.getTime());
                    finishTask(entry,it);

                    if(MainAct.debugMode) log("pri-cached:" + work[0]+","+work[1]+","+work[2]+","+work[3]);
                }
            }
        }

        for (Iterator it = pendingTiles.entrySet().iterator(); it.hasNext();) {
            if(stopRequested) return;

            // Metadata is served between tiles so it is not held back by a long queue.
            if(!pendingMeta.isEmpty()){
                processMeta();
            }
            if(stopRequested) return;

            Map.Entry entry = (Map.Entry)it.next();
            String s = (String)entry.getKey();
            parseTileKey(s,work);
            if(!bitmapCache.containsKey(s)){
                // A dropped tile still has its callback sent through finishTask.
                if(priorityMode==0
                    && work[2] != zoomLevel //現在のズーム以外は必要ないためスキップ
                    && work[2] != YahooMapView.insetZoomNear
                    && work[2] != YahooMapView.insetZoomFar

                    ){ //優先モード中のみ別レベルを受け付ける

                    finishTask(entry,it);

                    if(MainAct.debugMode) log("skip pri:" + work[0]+","+work[1]+","+work[2]+","+work[3]);
                    continue;
                }

                // The tile leaves pendingTiles here, so this loop does not run its callback.
                fetcher.enqueue(0, s, new TileCacheRunnable(this,work[2], work[0], work[1], work[3], s, 1));
                it.remove();
            }
            else{
                finishTask(entry, it);
            }
        }
    }

    public void finishTask(Map.Entry entry,Iterator it){
        Runnable run = (Runnable)entry.getValue();
        // The ConcurrentHashMap iterator allows this removal during iteration.
        it.remove();
        // Callbacks within 500 ms of the last map move are dropped: with lastMoveTime 1000 and now
        // 1400, nothing is posted.
        if(System.currentTimeMillis() > (YahooMapView.lastMoveTime + 500) ) {
            ImageLoader2.postThrottled(uiHandler, run);
        }
    }

    /**
     * Reads the four space-separated integers of buildSpaceKey; any other form throws
     * NumberFormatException.
     */
    public static void parseTileKey(String str,int[] result){
        int i1 = str.indexOf(" ");
        result[0] = Integer.parseInt(str.substring(0,i1));
        int i2= i1 + 1;
        i1 = str.indexOf(" ",i2);
        result[1] = Integer.parseInt(str.substring(i2,i1));

        i2=i1+1;
        i1 = str.indexOf(" ",i2);
        result[2] = Integer.parseInt(str.substring(i2,i1));

        result[3] = Integer.parseInt(str.substring(i1+1));
    }

    public void processMeta(){
        // Handles one entry per call; callers must check pendingMeta is not empty, since next()
        // throws on an empty map.
        Iterator it = pendingMeta.entrySet().iterator();
        Map.Entry entry = (Map.Entry)it.next();
        String s = (String)entry.getKey();

        int i1 = s.indexOf(" ");
        int xPos = Integer.parseInt(s.substring(0,i1));
        int i2= i1 + 1;
        i1 = s.indexOf(" ",i2);
        int yPos = Integer.parseInt(s.substring(i2,i1));

        int zoom = Integer.parseInt(s.substring(i1+1));

        // Raw coordinates become tile indexes: at zoom 6, x = 26,300,000 over 13,148,160 gives 2.
        int xPos2 = (int)((long)xPos / tileWidths[zoom]);
        int yPos2 = (int)((long)yPos / tileHeights[zoom]);

        String key2 = xPos2 + " " + yPos2 + " " + zoom;
        log("processMetaRequest:" + key2);

        // When the metadata is already cached, the entry is removed without posting its task.
        if(!metaCache.containsKey(key2)){
            Runnable run0 = (Runnable)entry.getValue();
            String metadata = fetchMetadata(xPos2, yPos2, zoom, epochDate);

            if(metadata != null) {
                metaCache.put(key2, metadata);
                log("metadata (" + xPos2 + " " + yPos2 + " " + zoom + ")=" + metadata);
                uiHandler.post(run0);
            }
            else {
                // The "X" prefix gives this job a key different from the space keys used for
                // tiles.
                fetcher.enqueue(1, "X" + s, new CacheTask(this, xPos2, yPos2, xPos, yPos, zoom, key2));
            }
        }
        // The entry is removed in every case; a missing result comes back through the queued
        // CacheTask.
        it.remove();
    }


    public void enqueueMetaTask(int xPos, int yPos, int curZoom, MapViewTask2 task) {
        // The key is in raw coordinates, not tile indexes; processMeta converts them.
        String key = String.valueOf(xPos) + " " + String.valueOf(yPos) + " " + String.valueOf(curZoom);
        pendingMeta.put(key, task);
    }

    public String[] getMetaScales(int xPos, int yPos, int curZoom){
        // xPos and yPos must be tile indexes to match the metaCache keys; returns null until the
        // metadata is loaded.
        if(curZoom<= 16) return emptyMeta;

        String s = xPos + " " + yPos + " " + curZoom;
        String metadata = (String)metaCache.get(s);
        return metadata!=null ? metadata.split(",") : null;
    }


}
