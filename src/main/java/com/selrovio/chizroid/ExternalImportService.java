/*
 * Imports external bitmap maps in the background: each request names bitmap and map-file pairs or
 * zip archives, which are copied into a cache when SAF-backed and unzipped if needed. For each
 * item, the map file is converted into a "map" file in a new folder under the custom dir, and the
 * bitmap is cut into PNG tiles of at most 300x300 pixels. createImportIntent packs the pairs into
 * one string extra, and onHandleIntent unpacks it and calls importFiles. Progress goes to a
 * throttled notification, and the end brings a result notification and a package-scoped broadcast.
 * The static cancelled flag is cleared per intent and polled between steps.
 */
package com.selrovio.chizroid;

import app.dispatch.MultiRoleHolder;

import torvetro.CommentList;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.BmpBitmap;

import app.loader.GeoJsonParser;

import app.bmp.BitmapException;
import app.bmp.BmpInfoHeader;
import app.bmp.FileBitmap4;
import app.bmp.MixedBitmap;
import app.bmp.CloseablePixelMap;
import app.bmp.Bitmap8;
import app.bmp.Bitmap16;
import app.bmp.Bitmap32;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.Pair;
import app.ui.AppUtil;
import app.ui.AppUtils;
import app.ui.BookmarkStorage;
import app.ui.SettingsStore;
import app.ui.ExternalMapUtil;
import app.ui.SdkVersion;
import app.ui.StorageFile;

public class ExternalImportService extends IntentService {
    /**
     * Application context assigned in onHandleIntent and read by every other instance method, so
     * it is null until an intent is handled.
     */
    public Context context;

    /**
     * Static and volatile so a write from another thread is seen by the worker loop;
     * onHandleIntent resets it to false for each intent.
     */
    public static volatile boolean cancelled;

    public boolean debugLog;

    /**
     * Fraction reported to showProgress; it is reset to 0.1 for each item and raised by
     * progressStep twice per tile toward 0.9.
     */
    public float progress;
    /**
     * Equals 0.8 divided by twice the tile estimate, e.g. a 1000x700 bitmap gives xc=4, yc=3, 24
     * steps, about 0.033 each.
     */
    public float progressStep;

    /**
     * Time of the last progress notification; importFiles zeroes it so the first update is shown
     * at once.
     */
    public long lastUpdateTime;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public ExternalImportService() {
        super("ExternalImportService");
    }

    /**
     * Returns true when any running service entry carries this class's fully qualified name.
     */
    public static boolean isServiceRunning(Context context) {
        String className = ExternalImportService.class.getName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> procs = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo si : procs) {
            if (className.equals(si.service.getClassName())) return true;
        }
        return false;
    }

    /**
     * The import of the chosen pairs: extra "R" holds one "bmpPath<TAB>mapPath" line per pair, with
     * an empty map path for a zip.
     */
    public static Intent createImportIntent(Context context, List pairs) {
        // Paths must hold no tab or newline, since onHandleIntent splits on those characters.
        StringBuilder sb = new StringBuilder();
        for (Object o : pairs) {
            Pair pair = (Pair) o;
            sb.append(((StorageFile) pair.first).path).append('\t');
            // A null second still leaves the tab in place, so the line keeps two fields with an
            // empty map path.
            if (pair.second != null) sb.append(((StorageFile) pair.second).path);
            sb.append('\n');
        }
        Intent intent = new Intent(context, ExternalImportService.class);
        intent.putExtra("R", sb.toString());
        return intent;
    }

    public final void log(String s) {
        if (debugLog) Log.d("**chiz ExternalImportSv", s);
    }

    /**
     * Drops the call unless at least 3000 ms have passed since the last shown update; 0.08 shows
     * as "8%". Notification id 102 replaces the one posted in onHandleIntent.
     */
    public final void showProgress(String name, float nowF) {
        long now = System.currentTimeMillis();
        if (now < lastUpdateTime + 3000) return;
        lastUpdateTime = now;
        String prefix = TextUtils.isEmpty(name) ? "" : name + ": ";
        String prg = prefix + ((int) (nowF * 100)) + "%";
        AppUtil.showNotification(context, android.R.drawable.stat_sys_download, context.getString(R.string.eia_title), prg, 102, null);
    }

    public final void importFiles(ArrayList<Pair<StorageFile, StorageFile>> list) {
        lastUpdateTime = 0;

        // One scratch BMP file, overwritten by every tile and deleted in the finally block.
        File tmpBmp = new File(ExternalMapUtil.getCustomDir(context), "bmpImportTmp");
        File cacheDir = null;
        // Only the first entry decides SAF handling, so all entries are expected to share one
        // storage kind; SAF inputs are copied into a fresh cache folder.
        if (list.size() > 0 && list.get(0).first.isSaf) {
            File app_cache_dir = context.getCacheDir();
            cacheDir = new File(app_cache_dir, "ExternalMapdoImport");
            BookmarkStorage.deleteRecursively(cacheDir);
            cacheDir.mkdirs();
        }
        // Passed unchanged to every tile's copyFrom call.
        boolean skipCe1 = SettingsStore.isExmapIb(context);

        File workDir = null;
        File outDir = null;
        // Declared outside the loop so the finally block can close it after an early return.
        CloseablePixelMap pixelMap = null;
        // Null means success, an empty string means cancelled, and any other value is the error
        // text shown.
        String errMes = null;
        try {
            for (Pair<StorageFile, StorageFile> stor : list) {
                File bmpF, mapF;
                File zipF = null;

                String itemName;
                // The ENGLISH locale keeps the lower-casing of the extension independent of the
                // device language.
                if (stor.first.getFileName().toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
                    if (cacheDir != null) {
                        zipF = new File(cacheDir, stor.first.getFileName());
                        stor.first.copyTo(zipF);
                    } else {
                        zipF = new File(stor.first.path);
                    }
                    bmpF = null;
                    mapF = null;
                    itemName = zipF.getName();
                } else {
                    if (cacheDir != null) {
                        bmpF = new File(cacheDir, stor.first.getFileName());
                        stor.first.copyTo(bmpF);

                        // A non-zip entry needs a map file; a null second throws here and ends up
                        // in the outer catch as a generic failure.
                        mapF = new File(cacheDir, stor.second.getFileName());
                        stor.second.copyTo(mapF);
                    } else {
                        bmpF = new File(stor.first.path);
                        mapF = new File(stor.second.path);
                    }
                    itemName = bmpF.getName();
                }

                // The work folder is cleared before unzipping so files from an earlier archive
                // cannot be picked up.
                if (zipF != null) {
                    File app_cache_dir = context.getCacheDir();
                    workDir = new File(app_cache_dir, "extimpwork");
                    BookmarkStorage.deleteRecursively(workDir);
                    boolean isComp = AppUtils.unzip(zipF, workDir, new MultiRoleHolder(this, itemName, 28, false));
                    // Every return inside the try still runs the finally block, which cleans up
                    // and posts the result.
                    if (cancelled) {
                        errMes = "";
                        return;
                    }
                    if (!isComp) {
                        errMes = context.getString(R.string.exmu_err6);
                        return;
                    }
                    File[] flist = workDir.listFiles();
                    if (flist != null) {
                        // An archive whose only top-level entry is a folder is searched one level
                        // down, and only one.
                        if (flist.length == 1 && flist[0].isDirectory()) {
                            flist = flist[0].listFiles();
                            if (debugLog) log("to subdir:" + flist[0].getAbsolutePath());
                        }
                    }
                    if (flist == null) {
                        errMes = context.getString(R.string.exmu_err6);
                        return;
                    }
                    // Exactly one .bmp and one .map or .hdr may appear; a second match fails with
                    // exmu_err2, and other files are ignored.
                    for (File f : flist) {
                        String fn = f.getName().toLowerCase(Locale.ENGLISH);
                        if (fn.endsWith(".bmp")) {
                            if (bmpF != null) {
                                errMes = context.getString(R.string.exmu_err2);
                                return;
                            }
                            bmpF = f;
                            if (debugLog) log("BMP:" + bmpF.getAbsolutePath());
                        } else if (fn.endsWith(".map") || fn.endsWith(".hdr")) {
                            if (mapF != null) {
                                errMes = context.getString(R.string.exmu_err2);
                                return;
                            }
                            mapF = f;
                            if (debugLog) log("MAP:" + mapF.getAbsolutePath());
                        }
                    }
                }
                if (bmpF == null || mapF == null) {
                    errMes = context.getString(R.string.exmu_err6);
                    return;
                }

                String bmpFn = bmpF.getName();
                // Strips the last four characters, i.e. a ".bmp" extension: "area.bmp" gives
                // "area", used for the folder name and the map conversion.
                String bmpFnWe = bmpFn.substring(0, bmpFn.length() - 4);
                String uniqueFn = BookmarkStorage.uniqueFileName(ExternalMapUtil.getCustomDir(context), bmpFnWe);
                outDir = new File(ExternalMapUtil.getCustomDir(context), uniqueFn);
                if (!outDir.exists()) outDir.mkdirs();
                // On failure, errMes is set while outDir is still non-null, so the finally block
                // deletes the half-built folder.
                try {
                    ExternalMapUtil.convertMapFile(mapF, bmpFnWe, new File(outDir, "map"));
                } catch (Exception e) {
                    if (MainAct.debugMode) e.printStackTrace();
                    log(e.toString());
                    errMes = context.getString(R.string.exmu_err4);
                    return;
                }

                showProgress(itemName, 0.08F);

                try {
                    pixelMap = GeoJsonParser.parse(bmpF.getParent(), bmpF.getName());
                } catch (BitmapException e) {
                    errMes = context.getString(R.string.eis_filenf, bmpF.getName());
                    return;
                }
                // The parsed map must be a BmpBitmap; any other type throws and is reported as a
                // generic failure.
                BmpBitmap source = (BmpBitmap) pixelMap;
                BmpInfoHeader header = source.getInfoHeader();
                log("size=" + header.width + "," + header.height);
                short bitCount = header.getBitsPerPixel();
                log("bc=" + bitCount);

                int xc = header.width / 300 + 1;
                int yc = header.height / 300 + 1;

                int prgAll = xc * yc;
                prgAll *= 2; // two progress steps per tile

                showProgress(itemName, 0.1F);
                progress = 0.1F;
                progressStep = (0.9F - 0.1F) / prgAll;

                CommentList palette = (CommentList) source.palette;
                // The palette bytes are copied into every tile so indexed tiles keep the source
                // colours.
                byte[] mapData = (palette == null) ? null : palette.toBytes();

                // split the source bitmap into tiles of at most 300x300 pixels
                int yt = 0;
                int decH;
                // Edge tiles are cut short: a width of 1000 gives x = 0, 300, 600, 900 with widths
                // 300, 300, 300, 100 and xt 0 to 3.
                for (int y = 0; y < header.height; y += decH, yt++) {
                    decH = 300;
                    if (y + decH > header.height) {
                        decH = header.height - y;
                    }
                    int xt = 0;
                    int decW;
                    for (int x = 0; x < header.width; x += decW, xt++) {
                        decW = 300;
                        if (x + decW > header.width) {
                            decW = header.width - x;
                        }
                        if (cancelled) {
                            errMes = "";
                            return;
                        }
                        BmpBitmap pixelMap2;
                        FileOutputStream out = null;
                        try {
                            // The source bit depth picks the tile class; 24-bit sources use
                            // Bitmap32, 32-bit sources MixedBitmap, and any other depth stops with
                            // exmu_err5.
                            if (bitCount == 4) {
                                pixelMap2 = new FileBitmap4(decW, decH);
                            } else if (bitCount == 8) {
                                pixelMap2 = new Bitmap8(decW, decH);
                            } else if (bitCount == 16) {
                                pixelMap2 = new Bitmap16(decW, decH);
                            } else if (bitCount == 24) {
                                pixelMap2 = new Bitmap32(decW, decH);
                            } else if (bitCount == 32) {
                                pixelMap2 = new MixedBitmap(decW, decH);
                            } else {
                                log("Invalid color=" + bitCount);
                                errMes = context.getString(R.string.exmu_err5);
                                return;
                            }
                            if (mapData != null) {
                                ((CommentList) pixelMap2.palette).setData(mapData);
                            }
                            pixelMap2.copyFrom(decW, decH, source, x, y, skipCe1);
                            // The tile is written as a BMP, then read back and decoded by the
                            // platform so it can be re-encoded as PNG.
                            pixelMap2.save(tmpBmp.getParent(), tmpBmp.getName());

                            if (cancelled) {
                                errMes = "";
                                return;
                            }

                            // First of the two progress steps counted per tile; the second follows
                            // after the PNG is written.
                            showProgress(itemName, progress += progressStep);
                            Bitmap bmp = BookmarkStorage.decodeBitmap(BookmarkStorage.readFileBytes(tmpBmp));
                            if (bmp == null) {
                                errMes = context.getString(R.string.gdi_t_failed);
                                return;
                            }

                            // The tile file location comes from the folder name plus column and
                            // row indices.
                            File tf = ExternalMapUtil.getTileFile(context, uniqueFn, xt, yt);

                            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 256);
                            // PNG is lossless, so the quality argument of 100 has no effect.
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] buf;
                            try {
                                baos.flush();
                                buf = baos.toByteArray();
                                baos.close();
                            } catch (IOException e) {
                                errMes = context.getString(R.string.gdi_t_failed);
                                return;
                            }
                            out = new FileOutputStream(tf);
                            out.write(buf, 0, buf.length);
                            out.flush();

                            log("Saved:" + tf.getAbsolutePath());
                        } catch (IOException e) {
                            if (MainAct.debugMode) e.printStackTrace();
                            errMes = context.getString(R.string.sa_disable_sdcard_dm);
                            return;
                        } finally {
                            try {
                                if (out != null) out.close();
                            } catch (IOException e) {
                            }
                        }

                        showProgress(itemName, progress += progressStep);
                    }
                }
                // Nulling pixelMap after closing keeps the finally block from closing it twice.
                pixelMap.close();
                pixelMap = null;
                // Only cache copies are deleted; when files were used in place, the user's
                // originals stay untouched.
                if (cacheDir != null) {
                    if (zipF != null) zipF.delete();
                    bmpF.delete();
                    mapF.delete();
                }
                showProgress(itemName, 1.0f);
                // Clearing outDir marks the item as finished, so a failure in a later item will
                // not delete this item's folder.
                outDir = null;
            }
            // Drops the cached map list under its lock so the next reader rebuilds it with the new
            // maps.
            synchronized (ExternalMapUtil.cacheLock) {
                ExternalMapUtil.cachedMaps = null;
            }
        } catch (Exception e) {
            if (MainAct.debugMode) e.printStackTrace();
            log(e.toString());
            errMes = context.getString(R.string.gdi_t_failed);
        } finally {
            if (pixelMap != null) pixelMap.close();
            // Only the folder of the item in progress is removed on error or cancel; folders of
            // finished items stay.
            if (errMes != null && outDir != null) {
                if (outDir.exists())
                    BookmarkStorage.deleteRecursively(outDir);
            }
            tmpBmp.delete();
            if (cacheDir != null) BookmarkStorage.deleteRecursively(cacheDir);
            if (workDir != null) BookmarkStorage.deleteRecursively(workDir);
            AppUtil.checkVbdi4App(context);
            AppUtil.cancelNotification(context, 102);
            // Null gives the success text, an empty string the stopped text, and anything else is
            // shown as is.
            String r = errMes == null ? context.getString(R.string.gdi_t_success) : (TextUtils.isEmpty(errMes) ? context.getString(R.string.exmu_stopped) : errMes);
            AppUtil.showDownloadNotification(context, r, context.getString(R.string.app_name));

            Intent intent = new Intent("com.selrovio.chizroid.EXIMPORT_R");
            // Setting the package limits delivery of the completion broadcast to this app.
            intent.setPackage(AppUtil.getPackageName(context));
            sendBroadcast(intent);
            log("stopped.");
        }
    }


    @Override
    public final void onHandleIntent(Intent intent) {
        // IntentService runs this on its worker thread, one intent at a time, so the fields are
        // not shared between imports.
        context = getApplicationContext();
        debugLog = AppUtil.isDebuggable(context);
        MainAct.appContext = context;
        cancelled = false;

        log("onHandleIntent");

        AppUtil.showNotification(context, android.R.drawable.stat_sys_download, context.getString(R.string.eia_title), context.getString(R.string.max_external5), 102, this);

        ArrayList<Pair<StorageFile, StorageFile>> list = new ArrayList<Pair<StorageFile, StorageFile>>();

        // Expects the extra built by createImportIntent: one line per pair.
        String bdl = intent.getStringExtra("R");
        String[] bdle = bdl.split("\n");

        for (String s : bdle) {
            // TextUtils.split keeps trailing empty strings, so "path<TAB>" yields two fields and
            // an empty map path, read as null below.
            String[] ss = TextUtils.split(s, "\t");
            if (ss.length != 2) continue;

            StorageFile bmpF = new StorageFile(context, ss[0]);
            StorageFile mapF = TextUtils.isEmpty(ss[1]) ? null : new StorageFile(context, ss[1]);

            list.add(new Pair<StorageFile, StorageFile>(bmpF, mapF));
        }

        importFiles(list);

        // Removes the notification posted with this service once the import has finished.
        if (SdkVersion.isLollipop) {
            stopForeground(true);
        }
    }
}
