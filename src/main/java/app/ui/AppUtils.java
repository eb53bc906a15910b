/*
 * Static helpers that query a companion app's content provider and parse its text replies, pack
 * and unpack zip archives, format coordinates as grid codes, fetch altitudes from a web service,
 * hand files to other apps through intents, show EXIF details and sort the GPX list. unzip and
 * zipFiles use the static BUFFER both as their copy buffer and as their lock, and each resets the
 * shared progress counter before reporting it to its tracker. Every provider query passes through
 * queryYtlog, queryString and queryBytes, which turn any failure into an empty string rather than
 * an exception. The file-sharing helpers use the SDK level to choose between a cached copy behind
 * a content URI and a plain file URI.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.GDriveImporter;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.SdCopyKitkatAct;

import gpxsort.DistanceComparator;
import app.ui.SortComparator;
import app.ui.DialogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.zip.CRC32;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * Declared abstract and given only static members, so it serves as a namespace and is never
 * instantiated.
 */
public abstract class AppUtils {
    /**
     * Count of items handled in the current unzip or zipFiles run; each run resets it to 0 and
     * passes every new value to its tracker.
     */
    public static int progress;
    public static int pending;
    /**
     * Result of the last single-point altitude lookup: first is the "lat lon" key string, second
     * is the altitude as an Integer.
     */
    public static Pair altCache;
    // grid letters, I and O left out
    public static final String[] GRID_LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R",
            "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Shared copy buffer for unzip and addFilesToZip, and also the monitor that unzip and zipFiles
     * lock, so only one archive job can use it at a time.
     */
    public static final byte[] BUFFER = new byte[4096];

    /**
     * A start time at or before the epoch (0 ms) counts as unset, and offsetMs is then read as
     * epoch milliseconds; for example, startTime 0 with offsetMs 5000 gives a date 5 s after the
     * epoch.
     */
    public static Date getRecordDate(TimeRecord timeRecord) {
        return timeRecord.startTime.getTime() > 0 ? timeRecord.startTime : new Date(timeRecord.offsetMs);
    }

    /**
     * Logs only when either screen's debug flag is set.
     */
    public static void logPhoto(String logmsg) {
        if (MainAct.debugMode || BookmarkAct.debugMode) {
            Log.d("**chiz PhotoUtil", logmsg);
        }
    }

    /**
     * Returns an empty list unless one of the two companion packages is installed at its minimum
     * version; otherwise the reply lines are turned into RouteInfo items.
     */
    public static ArrayList queryYtlogEntries(Context c, HashMap<Integer, String> m, String str, Waypoint wp, int x) {
        ArrayList<RouteInfo> hotlist = new ArrayList<>();
        if (!AppUtil.isPackageAtLeast(504, c, "com.selrovio.ytlog_g") && !AppUtil.isPackageAtLeast(204, c, "com.selrovio.ytlog_gau")) {
            return hotlist;
        }
        // The query joins "ll-" plus x, the fixed 20, the URL-encoded text (or nothing) and, when
        // a waypoint is given, its lat and lon, using commas through DialogUtil.append.
        String query = "ll-" + x + ",20";
        StringBuilder append = DialogUtil.append(query, ",");
        if (TextUtils.isEmpty(str)) {
            str = "";
        } else {
            str = SettingsStore.urlEncode(str);
        }
        query = append.append(str).toString();
        if (wp != null) {
            query = DialogUtil.append(query, ",").append(wp.lat).append(",").append(wp.lon).toString();
        }
        logYtlog("q=" + query);
        String resp = queryYtlog(c, query);
        logYtlog(resp);
        if (!TextUtils.isEmpty(resp)) {
            RouteInfo info;
            // Each non-empty line must hold at least six tab-separated columns, with integers in
            // the first two; otherwise the parse exception reaches the caller and no list is
            // returned.
            for (String src : resp.split("\n")) {
                if (!TextUtils.isEmpty(src)) {
                    String[] itm = TextUtils.split(src, "\t");
                    info = new RouteInfo();
                    info.x = Integer.parseInt(itm[0]);
                    info.y = Integer.parseInt(itm[1]);
                    info.title = itm[2];
                    // Column 3 carries line breaks as a literal backslash-n, which is expanded
                    // here; column 4 is not read.
                    info.path = itm[3].replace("\\n", "\n");
                    info.url = itm[5];
                    // A note is attached only when the caller supplies a map keyed by the same id
                    // as info.x, such as the one queryGlMap builds.
                    if (m != null) {
                        if (m.containsKey(info.x)) {
                            info.note = (String) m.get(info.x);
                        }
                    }
                    hotlist.add(info);
                }
            }
        }
        return hotlist;
    }

    /**
     * Sets the primary clip as a single plain-text item labelled "text_data", replacing whatever
     * the clipboard held.
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cbman = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String[] mimeTypes = new String[1];
        mimeTypes[0] = "text/plain";
        cbman.setPrimaryClip(new ClipData(new ClipDescription("text_data", mimeTypes), new ClipData.Item(text)));
    }

    /**
     * Extracts every file entry of targfile under dir and returns true only if all of them were
     * written and passed their CRC check; files written before a failure stay on disk.
     */
    public static boolean unzip(File targfile, File dir, IndexListener tracker) {
        synchronized (BUFFER) {
            progress = 0;
            OutputStream out = null;
            ZipFile zip = null;
            InputStream in = null;
            // an I/O failure while writing an entry is rethrown, one while reading the archive only returns false
            boolean writing = false;
            try {
                zip = new ZipFile(targfile);
                // A separator is appended to the canonical base so the prefix test matches whole
                // folder names; without it, a base of /a/out would also accept /a/outer/x.
                String basePath = dir.getCanonicalPath();
                if (!basePath.endsWith(File.separator)) {
                    basePath += File.separator;
                }
                Enumeration entries = zip.getEntries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    File targ = new File(dir, entry.getName());
                    // An entry such as "../x" resolves outside dir and aborts the whole extraction
                    // with false.
                    if (!targ.getCanonicalPath().startsWith(basePath)) {
                        logZip("invalid entry:" + entry.getName());
                        return false;
                    }
                    in = zip.getInputStream(entry);
                    File parent = targ.getParentFile();
                    // Parent folders of nested entries are created on demand, since directory
                    // entries are skipped above.
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    writing = true;
                    // An existing file at the target path is overwritten, not appended to.
                    out = new BufferedOutputStream(new FileOutputStream(targ.getAbsolutePath(), false));
                    CRC32 crc = new CRC32();
                    while (true) {
                        int len = in.read(BUFFER);
                        if (len < 0) {
                            break;
                        }
                        out.write(BUFFER, 0, len);
                        crc.update(BUFFER, 0, len);
                    }
                    out.flush();
                    out.close();
                    out = null;
                    // Copies the entry's stored time onto the extracted file, after the stream has
                    // been closed.
                    targ.setLastModified(entry.getTime());
                    in.close();
                    in = null;
                    writing = false;
                    // A stored CRC of -1 means the archive records none, so the check is skipped;
                    // a mismatch returns false but leaves the written file in place.
                    long entryCrc = entry.getCrc();
                    if (entryCrc != -1 && entryCrc != crc.getValue()) {
                        logZip("CRC failed:" + entry.getName());
                        return false;
                    }
                    if (tracker != null) {
                        // The tracker sees a running count of extracted files starting at 1;
                        // skipped directories are not counted.
                        tracker.onSelected(++progress);
                    }
                }
                logZip("decode finished");
                return true;
            } catch (IOException ex) {
                logZip(ex.toString());
                if (writing) {
                    throw new RuntimeException(ex);
                }
                return false;
            } finally {
                // Streams closed on the normal path were set to null, so only streams still open
                // after an early return or exception are closed here; a failure to close the zip
                // is ignored.
                BookmarkStorage.closeOutput(out);
                BookmarkStorage.closeInput(in);
                if (zip != null) {
                    try {
                        zip.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Does not lock BUFFER itself and relies on zipFiles holding that lock around the call.
     */
    public static void addFilesToZip(ZipOutputStream zos, String folderRoot, File[] files, MultiCallback mutiTracker) {
        if (files != null) {
            for (File src : files) {
                // Recurses into folders without adding an entry for them, so empty folders do not
                // appear in the archive.
                if (src.isDirectory()) {
                    addFilesToZip(zos, folderRoot, src.listFiles(), mutiTracker);
                } else {
                    InputStream in = null;
                    try {
                        String path = src.getAbsolutePath();
                        // Each file path must start with folderRoot followed by one separator; for
                        // example, root /sd/trk and file /sd/trk/a/b.gpx give the entry name
                        // a/b.gpx, with backslashes turned into slashes.
                        ZipEntry entry = new ZipEntry(path.substring(folderRoot.length() + 1).replace('\\', '/'));
                        zos.putNextEntry(entry);
                        in = new BufferedInputStream(new FileInputStream(new File(path)));
                        while (true) {
                            int len = in.read(BUFFER);
                            if (len < 0) {
                                break;
                            }
                            zos.write(BUFFER, 0, len);
                        }
                        entry.setTime(src.lastModified());
                    } catch (IOException ex) {
                        // Read and write failures become unchecked exceptions, which abort the
                        // whole archive.
                        throw new RuntimeException(ex);
                    } finally {
                        BookmarkStorage.closeInput(in);
                    }
                }
                // The count rises for folders as well as files, so it can exceed the number of
                // entries written.
                if (mutiTracker != null) {
                    mutiTracker.onSelected(++progress);
                }
            }
        }
    }

    /**
     * Builds zipFile from the given files while holding the BUFFER lock; the finally block closes
     * the stream, which also finishes the archive.
     */
    public static void zipFiles(File zipFile, String folderRoot, File[] files, boolean sjis, MultiCallback tracker) {
        synchronized (BUFFER) {
            progress = 0;
            ZipOutputStream zos = null;
            try {
                zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
                // MS932 is the Windows Japanese code page, used for entry names so that archive
                // tools on that platform read Japanese file names correctly.
                if (sjis) {
                    zos.setEncoding("MS932");
                }
                addFilesToZip(zos, folderRoot, files, tracker);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                BookmarkStorage.closeOutput(zos);
            }
        }
    }

    /**
     * One file per day count in the track folder; when it exists, sortGpxList sorts by distance
     * instead of using the saved sort mode.
     */
    public static File getGpxCustomFile(Context context, int daycount) {
        return new File(SdCardManageAct.getSdTrackPath(context), "gpxscust" + daycount);
    }

    /**
     * Places the file in an "expapp" folder under the app cache, creating the folder but not the
     * file.
     */
    public static File getCacheFile(Context context, String fname) {
        File fileDir = new File(context.getCacheDir(), "expapp");
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        return new File(fileDir, fname);
    }

    /**
     * API level 23 is Android 6.0, from which the file-sharing helpers use content URIs instead of
     * file URIs.
     */
    public static boolean isSdk23Plus() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * Returns four grid letters followed by the hundredths of a minute of longitude and of
     * latitude; for example, 35.5, 139.75 gives "XJEF 4500 3000".
     */
    public static String formatLatLon(double lat, double lon) {
        String[] gridlet = GRID_LETTERS;
        // Folds longitude into the range from -180 exclusive to 180 inclusive, so 190 becomes
        // -170.
        if (lon <= -180.0d) {
            lon += 360.0d;
        } else if (lon > 180.0d) {
            lon -= 360.0d;
        }
        // Negative values are floored so the minute part stays positive: -0.5 gives degree -1 and
        // 30 minutes.
        int ilat = lat < 0.0d ? (int) Math.floor(lat) : (int) lat;
        double dmlat = (lat - ((double) ilat)) * 60.0d;
        int ilon = lon < 0.0d ? (int) Math.floor(lon) : (int) lon;
        double dmlon = (lon - ((double) ilon)) * 60.0d;
        // Shifts latitude to 0..180; the letters are then degree/15 and degree%15, e.g. 125 gives
        // index 8 "J" and index 5 "F".
        ilat += 90;
        String gplat;
        // Latitudes that fall outside 0..180 after the shift are rejected.
        if (ilat < 0 || ilat > 180) {
            throw new IllegalArgumentException("lat=" + lat);
        }
        gplat = gridlet[ilat / 15];
        String gplat2 = gridlet[ilat % 15];
        ilon += 180;
        if (ilon < 0 || ilon > 360) {
            throw new IllegalArgumentException("lon=" + lon);
        }
        String gplon = gridlet[ilon / 15];
        String gplon2 = gridlet[ilon % 15];
        // Minutes are scaled to hundredths and truncated, padded with leading zeros and cut to
        // four digits, so 45.0 becomes "4500" and 3.5 becomes "0350".
        String smlat = "000" + ((int) (dmlat * 100.0d));
        String smlon = "000" + ((int) (dmlon * 100.0d));
        return gplon + gplat + gplon2 + gplat2 + " " + smlon.substring(smlon.length() - 4) + " " + smlat.substring(smlat.length() - 4);
    }

    /**
     * Logs only in the main screen's debug mode.
     */
    public static void logYtlog(String logmsg) {
        if (MainAct.debugMode) {
            Log.d("**chiz YtlogQuery", logmsg);
        }
    }

    /**
     * Logs only when the importer or bookmark screen debug flag is set.
     */
    public static void logZip(String logmsg) {
        if (GDriveImporter.debugEnabled || BookmarkAct.debugMode) {
            Log.d("**chiz ZipUtil", logmsg);
        }
    }

    // fills altlist[start..last] from the altitude API; a single point is cached
    public static boolean fetchAltitudes(float[] lats, float[] lons, int[] altlist, int start, int last) {
        // The method fills only altlist indexes start through last, taken from the reply's Id
        // values; entries the reply does not cover keep their old values.
        if (MainAct.debugMode) {
            YahooImageLoader.log("query: start=" + start + ",last=" + last);
        }
        String sakey;
        // Only a request whose arrays hold exactly one point can use the cache, keyed by the "lat
        // lon" text; a hit fills altlist[0] without any network call.
        if (lats.length == 1) {
            sakey = lats[0] + " " + lons[0];
            if (altCache != null) {
                if (((String) altCache.first).equals(sakey)) {
                    altlist[0] = ((Integer) altCache.second).intValue();
                    YahooImageLoader.log("single cache:" + altlist[0]);
                    return true;
                }
            }
        } else {
            sakey = null;
        }
        // Points are sent as one flat list "lat,lon,lat,lon" for the indexes start through last
        // inclusive; start 2 and last 3 send the points at indexes 2 and 3.
        StringBuilder latlons = new StringBuilder();
        for (int i = start; i <= last; i++) {
            if (i > start) {
                latlons.append(",");
            }
            latlons.append(lats[i]);
            latlons.append(",");
            latlons.append(lons[i]);
        }
        HashMap para = new HashMap<>();
        para.put("appid", YahooImageLoader.nextAppId());
        para.put("coordinates", latlons.toString());
        byte[] resp;
        try {
            // A network failure returns false and leaves altlist unchanged.
            resp = GeoJsonUtil.postForm("https://map.yahooapis.jp/alt/V1/getAltitude", para);
        } catch (IOException e) {
            return false;
        }
        String xml = new String(resp);
        YahooImageLoader.log(xml);
        boolean isend = false;
        int curid = -1;
        int offset = 0;
        // Scans each Feature block for an Id and an Altitude; the Id counts from 1 within this
        // request, so with start 10, Id 3 writes altlist[12].
        while (!isend && offset < xml.length()) {
            int pos = xml.indexOf("<Feature>", offset);
            if (pos >= 0) {
                pos += 9;
                offset = xml.indexOf("<Id>", pos);
                int idEnd;
                if (offset >= 0 && (idEnd = xml.indexOf("</Id>", offset)) > offset) {
                    offset += 4;
                    curid = (Integer.parseInt(xml.substring(offset, idEnd)) - 1) + start;
                } else {
                    // A Feature without an Id reuses the previous index; if no Id has been seen
                    // yet the index stays at -1, and the next altitude found makes the method
                    // return false.
                    offset = pos;
                }
                int altStart = xml.indexOf("<Altitude>", offset);
                if (altStart >= 0) {
                    int altEnd = xml.indexOf("</Altitude>", altStart);
                    if (altEnd > altStart) {
                        altStart += 10;
                        // Rounds by adding 0.5 and truncating, so 12.5 becomes 13 but -2.7 becomes
                        // -2; a non-numeric value throws out of the method.
                        int alt = (int) (Double.parseDouble(xml.substring(altStart, altEnd)) + 0.5d);
                        if (curid < 0) {
                            if (MainAct.debugMode) {
                                YahooImageLoader.log("curId invalid. alt=" + alt);
                            }
                            return false;
                        }
                        altlist[curid] = alt;
                        if (MainAct.debugMode) {
                            YahooImageLoader.log("altlist[" + curid + "]=" + alt);
                        }
                        // Moves the search start past this altitude so the next Feature is looked
                        // for after it.
                        offset = altStart;
                    }
                }
            } else {
                isend = true;
            }
        }
        // Caches whatever altlist[0] holds after parsing, even if the reply held no altitude for
        // it.
        if (sakey != null) {
            altCache = new Pair(sakey, Integer.valueOf(altlist[0]));
        }
        return true;
    }

    /**
     * Returns integer pairs from the companion's "cur" reply, or null when the package is missing,
     * the reply is empty or the reply does not mark the data as current.
     */
    public static synchronized Pair[] queryCurrent(MainAct context) {
        boolean available = AppUtil.isPackageAtLeast(427, context, "com.selrovio.ytlog_g") || AppUtil.isPackageInstalled(context, "com.selrovio.ytlog_gau");
        if (!available) {
            return null;
        }
        logYtlog("queryYTC");
        String retstr;
        File fc = new File(context.getCacheDir().getAbsolutePath(), "ytlog_rp-cur");
        // A cached reply less than 5000 ms old is reused; for example, a cache written 3 s ago is
        // read from disk instead of querying again.
        if (!fc.exists() || fc.lastModified() <= System.currentTimeMillis() - 5000) {
            retstr = queryYtlog(context, "cur");
            // An empty reply from a failed query is cached too, so calls during the next 5 s also
            // return null.
            BookmarkStorage.writeStringToFile(fc, retstr, false, false);
        } else {
            retstr = BookmarkStorage.readFileString(fc);
            logYtlog("loaded cache." + fc.getAbsolutePath());
        }
        if (retstr.length() <= 0) {
            return null;
        }
        String[] rows = retstr.split("\n");
        // Row 0 is not read; the data counts as current only when the third comma field of row 1
        // is "1".
        boolean current = (rows.length <= 1 || rows[1].split(",").length <= 2) ? false : "1".equals(rows[1].split(",")[2]);
        if (!current) {
            return null;
        }
        // Rows from index 2 on each hold two comma-separated integers; a reply with exactly two
        // rows gives an empty array.
        Pair[] rset = new Pair[(rows.length - 2)];
        for (int i = 0; i < rows.length - 2; i++) {
            String r = rows[i + 2];
            String[] parts = r.split(",");
            rset[i] = new Pair(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]));
        }
        return rset;
    }

    /**
     * Builds an id-to-name map from the tab-separated "gl" reply; any exception, such as a
     * malformed line, stops parsing and returns the entries read so far.
     */
    public static HashMap queryGlMap(Context context) {
        HashMap<Integer, String> glnmap = new HashMap();
        try {
            String resp = queryYtlog(context, "gl");
            if (!TextUtils.isEmpty(resp)) {
                for (String src : resp.split("\n")) {
                    if (!TextUtils.isEmpty(src)) {
                        String[] itm = TextUtils.split(src, "\t");
                        glnmap.put(Integer.valueOf(Integer.parseInt(itm[0])), itm[1]);
                    }
                }
            }
        } catch (Exception ex) {
            if (MainAct.debugMode) {
                ex.printStackTrace();
            }
        }
        return glnmap;
    }

    /**
     * Three-way result: "1" gives true, "0" gives false, and anything else gives null, including
     * the empty string from a failed query.
     */
    public static Boolean queryYtlogFlag(Context context) {
        logYtlog("queryYTI");
        String ret = queryYtlog(context, "c0");
        if ("1".equals(ret)) {
            return Boolean.valueOf(true);
        }
        if ("0".equals(ret)) {
            return Boolean.valueOf(false);
        }
        return null;
    }

    /**
     * Addresses the companion's content provider, with the query text as the URI path.
     */
    public static String queryYtlog(Context context, String query) {
        return queryString(context, "content://com.selrovio.ytlog.rp/" + query);
    }

    /**
     * A failed read becomes an empty string; bytes are decoded with the platform default charset.
     */
    public static String queryString(Context context, String urlPart) {
        byte[] ret = queryBytes(context, urlPart);
        return ret == null ? "" : new String(ret);
    }

    /**
     * Appends ProviderQuery.params() as the URI query; any exception, including a missing
     * provider, gives null.
     */
    public static byte[] queryBytes(Context context, String urlPart) {
        try {
            ContentResolver cr = context.getContentResolver();
            return BookmarkStorage.readStreamBytes(cr.openInputStream(Uri.parse(urlPart + "?" + ProviderQuery.params())));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies the file into the cache "expapp" folder under filename, or under its own name when
     * filename is null, then attaches a content URI from the package's ".file" FileProvider
     * authority.
     */
    public static void attachFileUri(Context context, Intent intent, File file, String extra, String filename) {
        try {
            File dest = getCacheFile(context, filename == null ? file.getName() : filename);
            // A file that already sits at the cache path is used as is, since copying it onto
            // itself would fail.
            if (dest.getAbsolutePath().equals(file.getAbsolutePath())) {
                String str = "Skip copy for FP:" + dest.getAbsolutePath();
                if (MainAct.debugMode || BookmarkAct.debugMode || GpxManageAct.debugEnabled || SdCopyKitkatAct.sdCopyNeeded) {
                    Log.d("**chiz FileProviderU", str);
                }
            } else {
                BookmarkStorage.copyFile(file, dest);
            }
            String fpcont = context.getPackageName() + ".file";
            // With an extra name the URI goes into that extra; without one it becomes the intent
            // data.
            if (extra != null) {
                intent.putExtra(extra, FileProvider.getUriForFile(context, fpcont, dest));
            } else {
                intent.setData(FileProvider.getUriForFile(context, fpcont, dest));
            }
            // Flag 1 is the platform's read-URI-permission grant, letting the receiving app open
            // the content URI.
            intent.addFlags(1);
        } catch (IOException e) {
        }
    }

    /**
     * From API 23 a cached copy is attached as a content URI; on older levels the original file is
     * attached directly as a file URI.
     */
    public static void setFileDataUri(Context context, Intent intent, File file) {
        if (isSdk23Plus()) {
            attachFileUri(context, intent, file, null, null);
        } else {
            intent.setData(Uri.fromFile(file));
        }
    }

    public static void putFileStreamExtra(Context context, Intent intent, File tgt, String filename) {
        // The same key as Intent.EXTRA_STREAM, used by share intents.
        String STREAM = "android.intent.extra.STREAM";
        if (isSdk23Plus()) {
            attachFileUri(context, intent, tgt, STREAM, filename);
        } else {
            intent.putExtra(STREAM, Uri.fromFile(tgt));
        }
    }

    /**
     * Attaches every file as a list under the stream extra, using the same rule as setFileDataUri:
     * cached copies behind content URIs from API 23, file URIs before that.
     */
    public static void putFilesExtra(Context context, Intent intent, ArrayList<File> fileList) {
        if (isSdk23Plus()) {
            try {
                File tmpdir = new File(context.getCacheDir(), "expapp");
                if (!tmpdir.exists()) {
                    tmpdir.mkdirs();
                }
                String fpcont = context.getPackageName() + ".file";
                ArrayList<Uri> uris = new ArrayList();
                Iterator it = fileList.iterator();
                while (it.hasNext()) {
                    File file = (File) it.next();
                    // Copies are named only by file name, so two source files with the same name
                    // target the same cached path.
                    File copyf = new File(tmpdir, file.getName());
                    BookmarkStorage.copyFile(file, copyf);
                    uris.add(FileProvider.getUriForFile(context, fpcont, copyf));
                }
                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                intent.addFlags(1);
                return;
            } catch (IOException e) {
                return;
            }
        }
        ArrayList<Uri> urlList = new ArrayList();
        Iterator iter = fileList.iterator();
        while (iter.hasNext()) {
            File src = (File) iter.next();
            urlList.add(Uri.fromFile(src));
        }
        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", urlList);
    }

    public static void showExifDialog(Activity activity, String path, boolean addPath) {
        // An EditText stands in for the TextView, so the user can select and copy the text.
        TextView tview = new EditText(activity);
        StringBuilder buf = new StringBuilder();
        Float dig = GeoJsonUtil.readExifDirection(path);
        if (dig != null) {
            // Rounds the direction to the nearest whole degree, e.g. 123.6 gives 124.
            int ix = (int) (0.5f + dig.floatValue());
            buf.append(activity.getString(R.string.gu_angle) + ":" + String.valueOf(ix) + "°");
            buf.append("\n");
        }
        ExifInfo exi = GeoJsonUtil.readExifMetadata(path);
        if (exi != null) {
            StringBuilder exifBuf = new StringBuilder();
            if (exi.dateText != null) {
                try {
                    // The EXIF date is reformatted as yyyy/MM/dd HH:mm:ss; if it cannot be parsed,
                    // the date line is left out.
                    Date date = ExifInfo.EXIF_DATE_FORMAT.parse(exi.dateText);
                    exifBuf.append(activity.getString(R.string.pu_date, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date)));
                    exifBuf.append("\n");
                } catch (Exception e) {
                }
            }
            if (exi.make != null) {
                exifBuf.append(activity.getString(R.string.eu_exif_make, exi.make));
                exifBuf.append("\n");
            }
            if (exi.model != null) {
                exifBuf.append(activity.getString(R.string.eu_exif_model, exi.model));
                exifBuf.append("\n");
            }
            if (exi.iso != null) {
                exifBuf.append(activity.getString(R.string.eu_exif_iso, exi.iso));
                exifBuf.append("\n");
            }
            if (exi.exposureTime != null) {
                // Shows the shutter speed as the whole reciprocal of the exposure time, so 0.004 s
                // is shown as 250; the raw exposure value is used only when no time is present.
                exifBuf.append(activity.getString(R.string.eu_exif_shut, Integer.valueOf((int) (1.0d / exi.exposureTime.doubleValue()))));
                exifBuf.append("\n");
            } else if (exi.exposure != null) {
                exifBuf.append(activity.getString(R.string.eu_exif_shut, exi.exposure));
                exifBuf.append("\n");
            }
            if (exi.fNumber != null) {
                // Rounds to two decimals by scaling, adding 0.5 and truncating: 2.8049 becomes
                // 2.8.
                exifBuf.append(activity.getString(R.string.eu_exif_fno, Float.valueOf(((float) ((int) ((exi.fNumber.doubleValue() * 100.0d) + 0.5d))) / 100.0f)));
                exifBuf.append("\n");
            }
            if (exi.focalLength != null) {
                exifBuf.append(activity.getString(R.string.eu_exif_flen, Float.valueOf(((float) ((int) ((exi.focalLength.doubleValue() * 100.0d) + 0.5d))) / 100.0f)));
                exifBuf.append("\n");
            }
            String exifstr = exifBuf.toString();
            // Drops the trailing newline of the EXIF block; the newline appended after it puts the
            // optional path on its own line.
            if (!"".equals(exifstr)) {
                exifstr = exifstr.substring(0, exifstr.length() - 1);
            }
            buf.append(exifstr);
            buf.append("\n");
        }
        if (addPath) {
            buf.append(path);
        }
        tview.setText(buf.toString());
        new AlertDialog.Builder(activity).setView(tview).setPositiveButton(R.string.dialog_close, new ChoiceClickListener(23)).show();
    }

    public static void sortGpxList(GpxManageAct context, LinkedHashMap ghmap, ArrayList keylist, int currentCount) {
        Comparator ycomp = null;
        // If the custom file for this day count exists, the list is sorted by distance; otherwise
        // the saved mode "GPXMSORTMOD" (default 2) picks the comparator.
        if (getGpxCustomFile(context, currentCount).exists()) {
            ycomp = new DistanceComparator(context, ghmap, currentCount);
        } else {
            int[] gpxCustomDef = SettingsStore.atIntervals;
            // Any mode other than 0, 1 or 2 leaves ycomp null, and the list is not sorted.
            switch (PreferenceManager.getDefaultSharedPreferences(context).getInt("GPXMSORTMOD", 2)) {
                case 0:
                    ycomp = new ArrivalAlarmComparator(ghmap, 1);
                    break;
                case 1:
                    ycomp = new SortComparator(22);
                    break;
                case 2:
                    ycomp = new SortComparator(21);
                    break;
            }
        }
        if (ycomp != null) {
            try {
                // An IllegalArgumentException from the sort, such as a comparator that breaks its
                // contract, is ignored, and keylist keeps whatever order the sort left.
                Collections.sort(keylist, ycomp);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    // The watch companions ask these (smart/*).
    public static boolean isDebug(Context context) {
        return AppUtil.isDebuggable(context);
    }

    /**
     * Returns the same debuggable check as isDebug.
     */
    public static boolean isDebugEnabled(Context context) {
        return AppUtil.isDebuggable(context);
    }

    public static String getVersionName(Context context) {
        return AppUtil.getVersionName(context);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return AppUtil.isPackageInstalled(context, packageName);
    }

    public static boolean isPackageVersionInstalled(int version, Context context, String packageName) {
        // The minimum version comes first, matching the order of AppUtil.isPackageAtLeast.
        return AppUtil.isPackageAtLeast(version, context, packageName);
    }

    /** The SmartWatch 2 host app is installed. */
    public static boolean isSmartWatch2Available(Activity act) {
        return AppUtil.isPackageInstalled(act, "com.sonymobile.smartconnect.smartwatch2");
    }

    public static String getAppPackage(Context context) {
        return context.getPackageName();
    }

    /** Refuses a last path segment that leaves its folder, as YtlogProvider does. */
    public static void checkUri(Uri uri) {
        try {
            // Canonicalizing collapses "..", so a segment such as "../etc" resolves outside the
            // fixed folder and is refused; a null segment throws NullPointerException from the
            // File constructor, which the catch does not handle.
            if (!new File("/notexist", uri.getLastPathSegment()).getCanonicalPath().startsWith("/notexist")) {
                throw new IllegalArgumentException();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The query carries the time token of YtlogProvider: a hex value whose last digit multiplies
     * the rest into epoch seconds, less than a minute off.
     */
    public static boolean isTrustedUri(Uri uri) {
        try {
            String qs = uri.getQuery();
            // For example, the query "1dcd65002" gives multiplier 2 and prefix 0x1dcd6500 =
            // 500,000,000, so 1,000,000,000 seconds; this passes only if the clock is within 60 s
            // of that.
            int inc = Integer.parseInt(qs.substring(qs.length() - 1), 16);
            long sec = Long.parseLong(qs.substring(0, qs.length() - 1), 16) * inc;
            return Math.abs(System.currentTimeMillis() / 1000 - sec) < 60;
        } catch (Exception e) {
            return false;
        }
    }
}
