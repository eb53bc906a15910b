/*
 * Gathers the static services behind the map screen's track features. Incoming view intents (geo
 * URIs, map-site and geohash links, bookmark and GPX file extras) become an IntentLink carrying a
 * position, points, zoom index and map mode. Track points live in files of fixed 36-byte
 * little-endian records, and a record whose altitude equals RECORD_BREAK_MARKER starts a new
 * group. readKukanList summarises the groups as each header's record index and time.
 * readPointRecords, removeRecord, copyRecords and the meta.tsv entries keyed by that time take
 * those values. The class also converts latitude/longitude to and from 19-zone plane coordinates
 * and builds the track dialog rows.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.IntentLink;

import callbacks.DialogCallback;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.GoogleMapV2View;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.Storage;
import com.selrovio.chizroid.TorvetroListAct;

import app.ui.SortComparator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every member is static, so state shared between calls sits in the static fields, among them
 * lock, which guards meta.tsv, and selectedItem, which the dialog listeners read.
 */
public abstract class TrackStore {

    public static int stateValue;
    public static int modeValue;
    /**
     * Seventeen choices kept as strings, stepping by 1 from 2 to 6 and then by 2 up to 30.
     */
    public static final String[] valueChoices = {"2", "3", "4", "5", "6", "8", "10", "12", "14", "16", "18", "20", "22", "24",
            "26", "28", "30"};

    // ========================= Intent =========================

    public static IntentLink parseIntent(MainAct activity, Intent intent) {
        // An intent without a data URI yields null here even when it carries bookmark extras,
        // because the extras are only looked at after this check.
        if (intent.getData() == null) return null;

        Uri uri = intent.getData();
        logIntent("intent=" + uri.toString());

        Bundle extras = intent.getExtras();
        // Bookmark-file extras are read by parseBookmarkIntent. Here only a result with an empty
        // points list and zoomIndex = 0 is returned, and the URI is not parsed.
        if (extras != null && (extras.getString("bkfile") != null || extras.getString("bkgpxfile") != null)) {
            IntentLink result = new IntentLink();
            result.points = new ArrayList<>();
            result.position = new Waypoint();
            result.zoomIndex = 0;
            return result;
        }

        IntentLink result = new IntentLink();

        // Local type codes for the URI shapes handled below. GEOHASH leaves early through its own
        // search branch, and GSI selects the second of the two query parsers.
        final int PAR = 0;
        final int GMAP = 1;
        final int GSI = 2;
        final int GEOHASH = 3;

        int type = PAR;
        String[] parts;

        String uriStr = uri.toString();
        if ("geo".equals(uri.getScheme())) {
            type = PAR;
            // substring(4) drops the four-character scheme prefix and the split keeps everything
            // after the first '?' together. For example 'geo:35.1,139.2?z=15' gives ['35.1,139.2',
            // 'z=15'], while a URI without '?' gives a single part and no query handling.
            parts = uriStr.substring(4).split("\\?", 2);
        } else if ("http".equals(uri.getScheme()) && "geohash.org".equals(uri.getHost())) {
            type = GEOHASH;
            // The path without its leading '/' becomes the search text passed to LocationSearcher
            // below.
            parts = new String[]{uri.getPath().substring(1)};
        } else if ("http".equals(uri.getScheme()) && uriStr.contains("?")) {
            String host = uri.getHost();
            if ("maps.google.co.jp".equals(host) || "maps.google.com".equals(host)) {
                type = GMAP;
                // The first part '0,0' parses to zero latitude and longitude, which the nonzero
                // check below ignores, so for these hosts only the query can set the position.
                parts = new String[]{"0,0", uriStr.split("\\?", 2)[1]};
            } else if ("watchizu.gsi.go.jp".equals(host)) {
                type = GSI;
                // Same two-part layout as the previous branch; the GSI parser below reads
                // latitude/longitude or b/l from this query.
                parts = new String[]{"0,0", uriStr.split("\\?", 2)[1]};
            } else {
                return null;
            }
        } else {
            // Any other scheme, an http URI on an unlisted host or an http URI without a query
            // string ends with null.
            return null;
        }

        logIntent("type=" + type);

        // The place lookup is started here with a progress dialog and MainAct.mainHandler, and the
        // method returns at once. The result's position is an empty Waypoint, so the caller gets a
        // non-null result before the search has finished.
        if (type == GEOHASH) {
            String placeName = parts[0];
            DetachSafeProgressDialog dialog = BookmarkStorage.createProgressDialog(
                    activity, activity.getString(R.string.progress_searching_chimei) + "\n" + placeName);
            dialog.show();
            LocationSearcher qst = new LocationSearcher(activity, placeName, dialog, MainAct.mainHandler);
            qst.start();
            result.position = new Waypoint();
            return result;
        }

        // The Waypoint constructor takes longitude before latitude, as the calls in
        // parseBookmarkIntent show, so latLon[0] is latitude. A point at exactly 0,0 is treated as
        // absent, which leaves room for the query parameters to supply one.
        double[] latLon = Waypoint.parseLatLon(parts[0]);
        if (latLon != null && (latLon[0] != 0 || latLon[1] != 0)) {
            result.position = new Waypoint("", latLon[1], latLon[0]);
            logIntent("intent path (y,x)=" + ((Waypoint) result.position).lon + "," + ((Waypoint) result.position).lat);
        }

        // Without a query string the result rests on the coordinates from the path alone, and is
        // null if those were absent.
        if (parts.length > 1) {
            HashMap<String, String> queries = parseQuery(parts[1]);
            if (type == PAR || type == GMAP) {
                if (queries.get("z") != null) {
                    try {
                        int zoom = Integer.valueOf(queries.get("z"));
                        // Levels are in descending order; a level below the requested one selects the previous index
                        int zoomIdx = -1;
                        // The loop stops at the first listed level that is below z and takes the
                        // index before it, or takes the exact match. A z above the first level
                        // stops at i = 0 and gives -1. A z below every level never breaks. Both of
                        // these cases, and a non-numeric z, leave zoomIndex unchanged.
                        for (int i = 0; i < 17; i++) {
                            int level = GoogleMapV2View.zoomLevels[i];
                            if (level == zoom) {
                                zoomIdx = i;
                                break;
                            } else if (level < zoom) {
                                zoomIdx = i - 1;
                                break;
                            }
                        }
                        if (zoomIdx >= 0) {
                            result.zoomIndex = zoomIdx;
                            logIntent("zoomLevelIndexGoogleMap=" + result.zoomIndex);
                        }
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (queries.get("map") != null) {
                    String map = queries.get("map");
                    // Each letter selects a mapMode number; 'c' and 'm' share 0, and an unknown
                    // letter keeps whatever mapMode the result already had.
                    if ("c".equals(map)) {
                        result.mapMode = 0;
                    } else if ("y".equals(map)) {
                        result.mapMode = 4;
                    } else if ("g".equals(map)) {
                        result.mapMode = 2;
                    } else if ("s".equals(map)) {
                        result.mapMode = 3;
                    } else if ("m".equals(map)) {
                        result.mapMode = 0;
                    }
                    logIntent("mapMode=" + result.mapMode);
                }

                // name outlives the pn step. If the q branch finds no '(...)' label, the pn value
                // becomes the name of the q position.
                String name = "";
                if (queries.get("pn") != null) {
                    name = queries.get("pn");
                    logIntent("name[pn]=" + (name));
                    if (result.position != null)
                        ((Waypoint) result.position).name = name;
                }
                // q is read only while no position exists, so coordinates from the path win over
                // it, and pn alone names a path position.
                if (queries.get("q") != null && result.position == null) {
                    String qv1 = queries.get("q");
                    logIntent("qv1='" + qv1 + "'");
                    qv1 = qv1.replace("loc:", "");
                    // A '(' at index 0 is not taken as a label. Otherwise the name is the text
                    // between the first '(' and the first ')', e.g. '35.1,139.2 (Camp)' gives
                    // 'Camp'.
                    if (qv1.indexOf("(") > 0) {
                        int pos_start = qv1.indexOf("(");
                        int pos_end = qv1.indexOf(")");
                        if (pos_end > pos_start) {
                            name = qv1.substring(pos_start + 1, pos_end);
                            logIntent("name[q]=" + (name));
                        }
                    }
                    // The greedy pattern removes everything from the first '(' to the last ')',
                    // leaving only the coordinate text for parseLatLon.
                    qv1 = qv1.replaceAll("\\(.*\\)", "");
                    qv1 = qv1.trim();
                    logIntent("qv2='" + qv1 + "'");
                    double[] xyq = Waypoint.parseLatLon(qv1);
                    if (xyq != null) {
                        result.position = new Waypoint(name, xyq[1], xyq[0]);
                        logIntent("intent q (y,x)=" + ((Waypoint) result.position).lon + "," + ((Waypoint) result.position).lat);
                    } else {
                        // Text that is not coordinates becomes a place or postal-code search, as
                        // in the geohash case, with the same empty-Waypoint result. The 'dsc'
                        // extra, when non-empty, is given to the searcher as placeHistory, and a
                        // map URL in it adds a line to the progress message.
                        String zipcodeStr = LocationSearcher.formatPostalCode(qv1);
                        String desc = intent.getStringExtra("dsc");

                        logIntent("desc=" + desc);

                        String msg = activity.getString(R.string.progress_searching_chimei) + "\n" + zipcodeStr;
                        String dialogMsg = LocationSearcher.containsMapUrl(desc)
                                ? msg + "\n" + "by Google Places API" : msg;
                        DetachSafeProgressDialog dialog = BookmarkStorage.createProgressDialog(activity, dialogMsg);
                        dialog.show();
                        LocationSearcher searcher = new LocationSearcher(activity, zipcodeStr, dialog, MainAct.mainHandler);
                        if (!TextUtils.isEmpty(desc)) searcher.placeHistory = desc;
                        searcher.start();
                        result.position = new Waypoint();
                    }
                }
                // ll is the last query source tried for the position, used only when neither the
                // path nor q produced one.
                if (queries.get("ll") != null && result.position == null) {
                    double[] xyll = Waypoint.parseLatLon(queries.get("ll"));
                    if (xyll != null) {
                        result.position = new Waypoint("", xyll[1], xyll[0]);
                        logIntent("intent ll (y,x)=" + ((Waypoint) result.position).lon + "," + ((Waypoint) result.position).lat);
                    }
                }
            } else if (type == GSI) {
                // The latitude/longitude pair takes precedence. The b/l pair is tried only when
                // that first condition fails and no position exists yet.
                if (queries.get("latitude") != null && queries.get("longitude") != null && result.position == null) {
                    double[] xyll = Waypoint.parseLatLon(queries.get("latitude") + "," + queries.get("longitude"));
                    if (xyll != null) {
                        result.position = new Waypoint("", xyll[1], xyll[0]);
                        logIntent("intent (latitude,longitude)=" + ((Waypoint) result.position).lon + "," + ((Waypoint) result.position).lat);
                    }
                } else if (queries.get("b") != null && queries.get("l") != null && result.position == null) {
                    String b = queries.get("b");
                    String l = queries.get("l");
                    // b must have six digits and l seven before any '.', e.g. b '351234.5' and l
                    // '1394512.3'. Other shapes are ignored silently, and a NumberFormatException
                    // from GeoUtil.parseDms is only logged, leaving the position null.
                    if (b.split("\\.")[0].length() == 6 && l.split("\\.")[0].length() == 7) {
                        try {
                            double dlat = GeoUtil.parseDms(b);
                            double dlon = GeoUtil.parseDms(l);
                            result.position = new Waypoint("", dlon, dlat);
                            logIntent("intent (b,l)=" + ((Waypoint) result.position).lon + "," + ((Waypoint) result.position).lat);
                            // A successful b/l parse also forces mapMode 0 and zoomIndex 2,
                            // overriding nothing else since the GSI branch reads no z or map
                            // values.
                            result.mapMode = 0;
                            logIntent("mapMode=" + result.mapMode);
                            result.zoomIndex = 2;
                            logIntent("zoomLevelIndexGoogleMap=" + result.zoomIndex);
                        } catch (NumberFormatException e) {
                            logIntent("intent (b,l):NumberFormatException");
                        }
                    }
                }
            }
        }

        // Null here means no usable coordinates were found. The geohash and search paths never end
        // as null because they always set an empty Waypoint.
        if (result.position == null) return null;
        return result;
    }

    /**
     * Splits on '&' and then on the first '=' only, so a value may itself contain '='. Pairs
     * without '=' are dropped, a repeated key keeps its last value, and only values are
     * URL-decoded. Example: 'z=15&q=a%20b&x' gives {z=15, q=a b}. UTF-8 is a charset every Java
     * platform must support, so the RuntimeException path is not expected to run.
     */
    public static HashMap<String, String> parseQuery(String query) {
        String[] queries = query.split("&");
        HashMap<String, String> queriesMap = new HashMap<>();
        for (int i = 0; i < queries.length; i++) {
            String[] kv = queries[i].split("=", 2);
            if (kv.length > 1) {
                try {
                    queriesMap.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
                logIntent("(k,v)=(" + kv[0] + "," + kv[1] + ")");
            }
        }
        return queriesMap;
    }

    public static IntentLink parseBookmarkIntent(Context mc, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getString("bkfile") != null) {
            String file = extras.getString("bkfile");
            boolean openLast = extras.getBoolean("bklast", false);
            IntentLink result = new IntentLink();
            logIntent("parseBookmarkFile. file=" + file + ", openLast=" + openLast);
            List<Waypoint> trackPoints;
            if (file.startsWith("content://")) {
                trackPoints = BookmarkStorage.parsePosList(AppUtils.queryString(mc, file));
            } else {
                trackPoints = BookmarkStorage.readAllPosList(new File(file));
            }
            result.points = trackPoints;
            logIntent("trackPoints count=" + trackPoints.size());
            // An empty bkfile still yields a result, with the empty point list and the position
            // saved by SettingsStore. The GPX branch below returns null for the same case.
            if (trackPoints.size() == 0) {
                logIntent("file empty");
                result.position = SettingsStore.loadPosition(mc);
                return result;
            }
            result.position = openLast
                    ? new Waypoint("", (trackPoints.get(trackPoints.size() - 1)).lon, (trackPoints.get(trackPoints.size() - 1)).lat)
                    : new Waypoint("", (trackPoints.get(0)).lon, (trackPoints.get(0)).lat);
            return result;
        } else if (extras != null && extras.getString("bkgpxfile") != null) {
            // These extras are written into the caller's own Intent object, so any later reader of
            // that same intent sees them.
            intent.putExtra("mrver", 502);
            intent.putExtra("autoup", false);
            String file = extras.getString("bkgpxfile");
            boolean openLast = extras.getBoolean("bklast", false);
            IntentLink result = new IntentLink();
            logIntent("parseGpxFile. file=" + file + ", openLast=" + openLast);
            try {
                File fh = new File(file);
                List listData = GeoJsonUtil.loadGpxFile(mc, fh, true);
                // Only the first element from loadGpxFile is used. Its points become waypoints named
                // 1, 2, 3..., with latE6 and lonE6 divided by 10^6 into lat and lon.
                DateTime[] points = ((InfoRecord) listData.get(0)).points;
                List<Waypoint> trackPoints = new ArrayList<>(points.length);
                for (int i = 0; i < points.length; i++) {
                    DateTime wpt = points[i];
                    Waypoint tp = new Waypoint();
                    tp.name = String.valueOf(i + 1);
                    tp.lat = wpt.latE6 / 1E6f;
                    tp.lon = wpt.lonE6 / 1E6f;
                    tp.time = wpt.toDate();
                    // The GPX point's altitude and signal are carried over in the rank and
                    // colorIndex fields of the waypoint.
                    tp.rank = wpt.altitude;
                    tp.colorIndex = wpt.signal;
                    trackPoints.add(tp);
                }
                result.points = trackPoints;
                logIntent("trackPoints count=" + trackPoints.size());
                if (trackPoints.size() == 0) {
                    logIntent("file empty");
                    return null;
                }
                result.position = openLast
                        ? new Waypoint("", (trackPoints.get(trackPoints.size() - 1)).lon, (trackPoints.get(trackPoints.size() - 1)).lat)
                        : new Waypoint("", (trackPoints.get(0)).lon, (trackPoints.get(0)).lat);
                return result;
            } catch (Exception e) {
                logIntent(e.toString());
            }
        }
        return null;
    }

    // ========================= Record file =========================

    /**
     * Reads a TimeRecord list from a binary record file or its text-mode cache.
     */
    public static ArrayList<TimeRecord> readKukanList(Context ctx, int trFileIdx) {
        File f = getRecordFile(ctx, trFileIdx);
        logTrackFile("readKukanList. f=" + f.getAbsolutePath());

        // --- Fast path: valid text cache file ---
        if (BookmarkStorage.isCacheFresh(ctx, trFileIdx)) {
            // The fast path is taken only when BookmarkStorage reports the cache fresh. An
            // unreadable or empty cache file leaves cached null and falls through to the binary
            // parse, which rewrites the cache.
            boolean verbose = GpxManageAct.debugEnabled;
            File cache = BookmarkStorage.getCacheFile(ctx, trFileIdx);
            ArrayList<TimeRecord> cached = null;
            if (!cache.canRead()) {
                BookmarkStorage.logCacheDebug("Can't read:" + cache.getAbsolutePath());
            } else {
                String cacheNew = BookmarkStorage.readFileString(cache);
                if (!cacheNew.equals("")) {
                    BookmarkStorage.logCacheDebug("use cache file:" + cache.getAbsolutePath());
                    // Each cache line has eight tab fields: name, start ms, end ms, kind, level,
                    // flags, status and offsetMs. Shorter lines are skipped, and the list is
                    // returned even when every line was skipped and it is empty.
                    String[] lines = cacheNew.split("\n");
                    cached = new ArrayList<>(lines.length);
                    for (String line : lines) {
                        TimeRecord tr = new TimeRecord();
                        String[] items = line.split("\t");
                        if (items.length < 8) {
                            if (verbose) BookmarkStorage.logCacheDebug("load, skip from cache:" + line);
                        } else {
                            tr.name = items[0];
                            tr.startTime = new Date(Long.parseLong(items[1]));
                            tr.endTime = new Date(Long.parseLong(items[2]));
                            tr.kind = Integer.parseInt(items[3]);
                            tr.level = Integer.parseInt(items[4]);
                            tr.flags = Integer.parseInt(items[5]);
                            tr.status = Integer.parseInt(items[6]);
                            tr.offsetMs = Long.parseLong(items[7]);
                            cached.add(tr);
                            if (verbose) BookmarkStorage.logCacheDebug("load from cache:" + line);
                        }
                    }
                } else {
                    BookmarkStorage.logCacheDebug("Empty file:" + cache.getAbsolutePath());
                }
            }
            if (cached != null) return cached;
        }

        // --- Slow path: parse binary data record by record ---
        ArrayList<TimeRecord> result = new ArrayList<>();

        // An empty record file gives an empty list and writes no cache.
        if (f.length() == 0) return result;

        InputStream fis = null;

        try {
            fis = new BufferedInputStream(new FileInputStream(f.getAbsolutePath()));

            byte[] buf = new byte[BYTES_PER_RECORD];
            DateTimeFields pt = new DateTimeFields();
            // blockStart is the time of the first point in the open group (0 until one is seen),
            // blockEnd the latest record's time, prevStart the open group's header time and
            // pointCount the header's record index.
            boolean isFirst = true;
            long blockStart = 0, blockEnd = 0;
            long prevStart = 0;
            int pointCount = 0;
            int recIdx = 0;
            while (fis.read(buf) != -1) {
                decodeRecord(pt, buf, false);

                // The first record is treated as a header whatever its altitude. Trace for records
                // H0, p1, p2, H3, p4, where H carries the marker: H3 closes {flags 0, start t1,
                // end t2, offsetMs t0}, and the tail adds {flags 3, start t4, end t4, offsetMs
                // t3}. flags thus holds the header's record index and offsetMs the header's time.
                if (!isFirst && pt.altitude != RECORD_BREAK_MARKER) {
                    if (blockStart == 0) blockStart = pt.timeMillis;
                } else {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        // A header directly after another header leaves blockStart at 0. That
                        // empty group gets startTime at epoch 0 and endTime equal to the previous
                        // header's time.
                        TimeRecord lr = new TimeRecord();
                        lr.flags = pointCount;
                        lr.startTime = new Date(blockStart);
                        lr.endTime = new Date(blockEnd);
                        lr.status = trFileIdx;
                        lr.offsetMs = prevStart;
                        result.add(lr);
                    }
                    prevStart = pt.timeMillis;
                    pointCount = recIdx;
                    blockStart = 0;
                }
                // Updated after a group is closed, so the closed group's end time excludes the
                // header that closed it.
                blockEnd = pt.timeMillis;
                recIdx++;
            }
            // Last block (file does not end with a break marker)
            if (blockStart == 0) blockStart = pt.timeMillis;
            TimeRecord lr = new TimeRecord();
            lr.flags = pointCount;
            lr.startTime = new Date(blockStart);
            lr.endTime = new Date(blockEnd);
            lr.status = trFileIdx;
            lr.offsetMs = prevStart;
            result.add(lr);

            // Save the text cache for next time
            BookmarkStorage.saveListCache(ctx, trFileIdx, result);

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (IOException e) {}
            }
        }

        // After an I/O error the groups read so far are returned and no cache is saved, so the
        // next call parses the binary file again.
        return result;
    }

    /**
     * Returns the number of entries in a record file, using the text cache if fresh.
     */
    public static int readKukanListSize(Context ctx, int trFileIdx) {
        logTrackFile("readKukanListSize. f=" + getRecordFile(ctx, trFileIdx).getAbsolutePath());

        // Returns -1 when the count is unknown without parsing: a stale cache over a non-empty
        // file, or an unreadable cache. Returns 0 for an empty record file or an empty cache, and
        // otherwise the cache's line count, which may include lines readKukanList would skip.
        if (!BookmarkStorage.isCacheFresh(ctx, trFileIdx)) {
            if (getRecordFile(ctx, trFileIdx).length() == 0) {
                logTrackFile(" -zero");
                return 0;
            }
            logTrackFile(" -unk");
            return -1;
        }

        logTrackFile(" -use cache");
        File cache = BookmarkStorage.getCacheFile(ctx, trFileIdx);
        if (!cache.canRead()) {
            BookmarkStorage.logCacheDebug("Can't read:" + cache.getAbsolutePath());
            return -1;
        }

        String cacheNew = BookmarkStorage.readFileString(cache);
        if (cacheNew.equals("")) {
            BookmarkStorage.logCacheDebug("Empty file:" + cache.getAbsolutePath());
            return 0;
        }

        BookmarkStorage.logCacheDebug("use cache file:" + cache.getAbsolutePath());

        // split drops trailing empty strings, so a final newline adds nothing to the count.
        return cacheNew.split("\n").length;
    }

    /**
     * Reads a single record at the given index from a binary file.
     */
    public static DateTimeFields readRecordAt(int index, File f) {
        DateTimeFields point = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            // Detail mode reads signal from offset 28. The result is null when fewer than 36 bytes
            // remain at the index, e.g. past the end of the file; I/O errors surface as
            // RuntimeException.
            raf.seek(index * BYTES_PER_RECORD);
            byte[] buf = new byte[BYTES_PER_RECORD];
            if (raf.read(buf) == BYTES_PER_RECORD) {
                point = new DateTimeFields();
                decodeRecord(point, buf, true);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (raf != null) {
                try { raf.close(); } catch (IOException e) {}
            }
        }
        return point;
    }

    /**
     * Parses a record at a given index from an already-loaded byte array.
     */
    public static DateTimeFields parseRecordAt(byte[] buf, int index) {
        DateTimeFields point = null;
        try {
            // Unlike readRecordAt, the whole file is already in buf, so repeated lookups by index
            // need no file access.
            int startPos = index * BYTES_PER_RECORD;
            byte[] subBuf = new byte[BYTES_PER_RECORD];
            // An index past the end makes arraycopy throw. The result is then null, or the
            // exception is rethrown when MainAct.debugMode is on.
            System.arraycopy(buf, startPos, subBuf, 0, BYTES_PER_RECORD);
            point = new DateTimeFields();
            decodeRecord(point, subBuf, true);
        } catch (Exception e) {
            if (MainAct.debugMode) throw new RuntimeException(e);
        }
        return point;
    }

    /**
     * Decodes a single record into a DateTimeFields.
     */
    public static void decodeRecord(DateTimeFields pt, byte[] bs, boolean isDetail) {
        int pos = 0;
        // Record layout, all little-endian: bytes 0..3 latE6, 4..7 lonE6, 8..9 altitude, 10..17
        // time in ms, 18..19 accuracy, then the signal byte. Outside detail mode only the first 23
        // bytes are read.
        pt.latE6 = readInt32(bs, pos); pos += 4;
        pt.lonE6 = readInt32(bs, pos); pos += 4;
        // readSignedShort turns bytes D0 8A into 208 + 256 * 138 = 35536. That is above
        // Short.MAX_VALUE, so it becomes 35536 - 65536 = -30000, which is the break marker.
        pt.altitude = readSignedShort(bs, pos); pos += 2;
        // TimeMillis is a 64-bit little-endian field
        long tm = 0;
        tm += readUnsignedChar(bs, pos);
        tm += 256L * readUnsignedChar(bs, pos + 1);
        tm += 65536L * readUnsignedChar(bs, pos + 2);
        tm += 16777216L * readUnsignedChar(bs, pos + 3);
        tm += 4294967296L * readUnsignedChar(bs, pos + 4);
        tm += 1099511627776L * readUnsignedChar(bs, pos + 5);
        tm += 281474976710656L * readUnsignedChar(bs, pos + 6);
        tm += 72057594037927936L * readUnsignedChar(bs, pos + 7);
        pos += 8;
        pt.timeMillis = tm;
        pt.accuracy = readSignedShort(bs, pos);
        // Signed byte at offset 28 in detail mode, otherwise at offset 22
        pt.signal = bs[isDetail ? 28 : 22];
    }

    /**
     * Appends a record to a binary file.
     */
    public static void appendRecord(File kmFile, float lat, float lon, float alt, long time) {
        // A static synchronized method also locks TrackStore.class, so appends wait for the whole
        // of a running removeRecord, not only its rename step. The record carries flag 0, and a
        // file that cannot be opened surfaces as RuntimeException.
        synchronized (TrackStore.class) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(kmFile.getAbsolutePath(), true);
                writeRecord(fos, lat, lon, alt, time, 0);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } finally {
                if (fos != null) {
                    try { fos.close(); } catch (IOException e) {}
                }
            }
        }
    }

    /**
     * Writes a single binary record.
     */
    public static void writeRecord(OutputStream os, float lat, float lon, float alt, long time, int flag) {
        // Degrees become integer millionths through float multiplication and truncation toward
        // zero, e.g. 35.5 becomes 35500000. alt is truncated to whole units and stored in 16 bits,
        // so values outside -32768..32767 wrap. An alt of exactly -30000 writes a record that
        // every reader treats as a group header.
        final int pix = (int) (lat * 1E06F);
        final int piy = (int) (lon * 1E06F);
        final int pixalt = (int) alt;
        try {
            byte[] buf = new byte[BYTES_PER_RECORD];
            int pos = 0;
            writeInt32(buf, pos, pix); pos += 4;
            writeInt32(buf, pos, piy); pos += 4;
            writeInt16(buf, pos, (short) pixalt); pos += 2;
            writeInt64(buf, pos, time); pos += 8;
            // Bytes 18..21 are zero and flag goes to byte 22, which decodeRecord reads as signal
            // outside detail mode; bytes 23..35 stay zero.
            writeInt16(buf, pos, (short) 0); pos += 2;
            buf[pos++] = 0;
            buf[pos++] = 0;
            buf[pos] = (byte) flag;
            os.write(buf, 0, buf.length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the point records following the given index up to the next break marker.
     */
    public static ArrayList<DateTimeFields> readPointRecords(Context ctx, int startIndex, int trFileIdx) {
        // Starts one record past startIndex, the header, and stops at the next header or at the
        // end of the file. Example: H0 p1 p2 H3 with startIndex 0 gives p1 and p2. A missing file
        // gives an empty list, and a partial last record is not returned.
        File f = getRecordFile(ctx, trFileIdx);
        logTrackFile("readRecList. f=" + f.getAbsolutePath());

        ArrayList<DateTimeFields> list = new ArrayList<>();
        if (f.exists() == false) {
            return list;
        }

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            raf.seek((startIndex + 1) * BYTES_PER_RECORD);
            byte[] buf = new byte[BYTES_PER_RECORD];
            while (raf.read(buf) == BYTES_PER_RECORD) {
                DateTimeFields pt = new DateTimeFields();
                decodeRecord(pt, buf, false);
                if (pt.altitude == RECORD_BREAK_MARKER) {
                    break;
                }
                list.add(pt);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (raf != null) {
                try { raf.close(); } catch (IOException e) {}
            }
        }
        return list;
    }

    /**
     * Removes the record group starting at the given index and replaces the file with the result.
     */
    public static synchronized void removeRecord(Context ctx, int startIndex, int trFileIdx) {
        // The temp and backup names are 0.tmp and 0.bak whatever trFileIdx is, so every record
        // file shares the same backup slot.
        File src = getRecordFile(ctx, trFileIdx);
        File dest = new File(ensureTrackDir(ctx), "0.tmp");

        logTrackFile("src. f=" + src.getAbsolutePath());
        logTrackFile("dest. f2=" + dest.getAbsolutePath());

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(src.getAbsolutePath()));
            bos = new BufferedOutputStream(new FileOutputStream(dest.getAbsolutePath()));
            byte[] buf = new byte[BYTES_PER_RECORD];
            // removePhase starts at startIndex and ends at the next header, which is written
            // again. The header at startIndex and its points are dropped. Example: H0 p1 H2 p3
            // with startIndex 0 leaves H2 p3. A startIndex past the end copies every record
            // unchanged.
            boolean removePhase = false;
            DateTimeFields pt = new DateTimeFields();
            int lineIndex = 0;
            while (bis.read(buf) != -1) {
                if (removePhase) {
                    // This check runs before the startIndex test, so the starting header's own
                    // marker does not end the phase at once.
                    decodeRecord(pt, buf, false);
                    if (pt.altitude == RECORD_BREAK_MARKER) {
                        removePhase = false;
                    }
                }
                if (lineIndex == startIndex) {
                    removePhase = true;
                }
                if (!removePhase) {
                    bos.write(buf);
                }
                lineIndex++;
            }
        } catch (FileNotFoundException e) {
            // Either file failing to open returns here with the record file unchanged.
            return;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (bos != null) {
                try { bos.flush(); bos.close(); } catch (IOException e) {}
            }
            if (bis != null) {
                try { bis.close(); } catch (IOException e) {}
            }
            logTrackFile("removeRecList. FINISH");
        }

        // The swap keeps the previous file as 0.bak. Any older backup is deleted, src moves to
        // 0.bak, and then the temp file takes src's name. Failures are only logged; if the second
        // rename fails, the records remain only under the backup name.
        synchronized (TrackStore.class) {
            String trackDir = ensureTrackDir(ctx);
            File srcOld = new File(trackDir + File.separator + "0.bak");
            srcOld.delete();
            if (src.renameTo(srcOld)) {
                logTrackFile("rename success. " + src.getAbsolutePath() + "->" + srcOld.getAbsolutePath());
                if (dest.renameTo(src)) {
                    logTrackFile("rename success. " + dest.getAbsolutePath() + "->" + src.getAbsolutePath());
                } else {
                    logTrackFile("rename failed. " + dest.getAbsolutePath() + "->" + src.getAbsolutePath());
                }
            } else {
                logTrackFile("rename failed. " + src.getAbsolutePath() + "->" + srcOld.getAbsolutePath());
            }
        }
    }

    /**
     * Appends the record group starting at the given index of one file to another file.
     */
    public static void copyRecords(Context ctx, int startIndex, int fromIdx, int toIdx) {
        // Uses the same phase logic as removeRecord but writes only the records inside the phase,
        // appending them to toIdx's file. Example: H0 p1 H2 with startIndex 0 appends H0 p1. A
        // missing source is ignored silently, and the destination is created if absent.
        File srcFile = getRecordFile(ctx, fromIdx);
        File destFile = getRecordFile(ctx, toIdx);

        logTrackFile("copyRecList. fsrc=" + srcFile.getAbsolutePath());
        logTrackFile("copyRecList. fdest=" + destFile.getAbsolutePath());

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(srcFile.getAbsolutePath()));
            bos = new BufferedOutputStream(new FileOutputStream(destFile.getAbsolutePath(), true));
            byte[] buf = new byte[BYTES_PER_RECORD];
            boolean copyPhase = false;
            DateTimeFields pt = new DateTimeFields();
            int lineIndex = 0;
            while (bis.read(buf) != -1) {
                if (copyPhase) {
                    decodeRecord(pt, buf, false);
                    if (pt.altitude == RECORD_BREAK_MARKER) {
                        copyPhase = false;
                    }
                }
                if (lineIndex == startIndex) {
                    copyPhase = true;
                }
                if (copyPhase) {
                    bos.write(buf);
                }
                lineIndex++;
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (bos != null) {
                try { bos.flush(); bos.close(); } catch (IOException e) {}
            }
            if (bis != null) {
                try { bis.close(); } catch (IOException e) {}
            }
            logTrackFile("copyRecList. FINISH");
        }
    }

    // ====================== Entry persistence ========================

    public static void saveEntries(Context ctx, LinkedHashMap<Long, String[]> map) {
        StringBuilder sb = new StringBuilder();
        // The whole file is rewritten in map order, one line per key followed by each value
        // escaped by escapeTsvField. Holding lock covers building and writing, and because the
        // monitor is reentrant, putEntry can call this while already holding it.
        synchronized (lock) {
            for (Map.Entry<Long, String[]> en : map.entrySet()) {
                String s = en.getKey().toString();
                for (int i = 0; i < en.getValue().length; i++) {
                    String br = BookmarkStorage.escapeTsvField(en.getValue()[i]);
                    s += ("\t" + br);
                }
                s += "\n";
                sb.append(s);
            }
            BookmarkStorage.writeStringToFile(getMetaFile(ctx), sb.toString(), false, false);
        }
    }

    /**
     * A read-modify-write of the whole file under one hold of lock, so two putEntry calls cannot
     * lose each other's entry. An existing id keeps its position in the LinkedHashMap and has its
     * values replaced; a new id goes to the end.
     */
    public static void putEntry(Context ctx, Long id, String[] entry) {
        synchronized (lock) {
            LinkedHashMap<Long, String[]> map = loadEntries(ctx);
            map.put(id, entry);
            saveEntries(ctx, map);
        }
    }

    // ====================== Group table ========================

    /** Saves group definitions to gpxm.tsv. */
    public static void saveGroupTable(Context mc, HashMap<Integer, String[]> table) {
        // Only vals[0] and vals[1] are written, as key, vals[0] and vals[1] per line, which is the
        // exact three-field shape loadGroupTable accepts.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, String[]> en : table.entrySet()) {
            Integer tbno = en.getKey();
            String[] vals = en.getValue();
            String s = vals[0];
            String sGrp = vals[1];
            sb.append(tbno + "\t" + s + "\t" + sGrp + "\n");
        }
        File of = new File(SdCardManageAct.getSdTrackPath(mc) + File.separator + "gpxm.tsv");
        BookmarkStorage.writeStringToFile(of, sb.toString(), false, false);
    }

    /** Loads group definitions from gpxm.tsv, falling back to default groups. */
    public static LinkedHashMap<Integer, String[]> loadGroupTable(android.content.Context context) {
        File f = new File(SdCardManageAct.getSdTrackPath(context) + File.separator + "gpxm.tsv");
        String data = BookmarkStorage.readFileString(f);
        LinkedHashMap<Integer, String[]> table;
        if (data.length() == 0) {
            table = new LinkedHashMap<>();
        } else {
            // Rows are ordered by their third field, parsed as an integer, and then keyed by the
            // first. Example: lines '7\tA\t2' and '3\tB\t1' give {3=[B,1], 7=[A,2]} in that order.
            // Rows without exactly three fields are dropped, and of two rows with the same third
            // field only the later is kept.
            TreeMap<Integer, String[]> treeMap = new TreeMap<>();
            String[] lines = data.split("\n");
            for (String s : lines) {
                String[] ss = s.split("\t");
                if (ss.length == 3) {
                    treeMap.put(Integer.valueOf(ss[2]), new String[]{ss[0], ss[1], ss[2]});
                }
            }

            table = new LinkedHashMap<>();
            for (String[] ss : treeMap.values()) {
                table.put(Integer.valueOf(ss[0]), new String[]{ss[1], ss[2]});
            }
        }

        // A missing, empty or wholly unusable file yields ABC_GCOUNT default groups numbered 0..4.
        // Group 0 uses the system label, and group 3, for instance, gets the group label followed
        // by '3', with '3' as its second value.
        if (table.isEmpty()) {
            for (int i = 0; i < ABC_GCOUNT; i++) {
                int gno = i;
                table.put(gno, new String[]{
                    gno == 0
                        ? context.getString(R.string.gma_group_system)
                        : context.getString(R.string.ba_group) + gno,
                    String.valueOf(gno)
                });
            }
        }

        return table;
    }

    /** The stored tracks by id, as the track dialogs and exports ask for them: loadEntries. */
    public static LinkedHashMap<Long, String[]> loadTrackMap(Context context) {
        return loadEntries(context);
    }

    /** Loads entries from the metadata file. */
    public static LinkedHashMap<Long, String[]> loadEntries(Context context) {
        File meta = getMetaFile(context);
        synchronized (lock) {
            String data = BookmarkStorage.readFileString(meta);
            LinkedHashMap<Long, String[]> map = new LinkedHashMap<>();
            String[] lines = data.split("\n");
            for (String line : lines) {
                String[] f = line.split("\t");
                if (f.length >= 2) {
                    try {
                        long key = Long.parseLong(f[0]);
                        String[] values = new String[f.length - 1];
                        for (int i = 0; i < values.length; i++) {
                            values[i] = BookmarkStorage.unescapeNewlines(f[i + 1]);
                        }
                        map.put(key, values);
                    } catch (NumberFormatException e) {
                    }
                }
            }
            return map;
        }
    }

    // ======================= Path helpers ============================

    /** Returns the track directory, creating it if needed. */
    public static String ensureTrackDir(Context context) {
        String trackDir = SdCardManageAct.getSdTrackPath(context);
        // A failed mkdirs is only logged and the path is returned anyway, so callers learn of the
        // problem when opening files in it.
        if (!new File(trackDir).exists()) {
            logTrackFile("Not exist:" + trackDir);
            boolean p = new File(trackDir).mkdirs();
            if (!p) {
                logTrackFile("mkdir failed:" + trackDir);
            }
        }
        return trackDir;
    }

    /** Returns the yreco directory, creating it if needed. */
    public static File getTrackDir(Context context) {
        // Unlike ensureTrackDir, this directory lives under the cache work path, and the mkdirs
        // result is not checked.
        String archeTop = SdCardManageAct.getCacheWorkPath(context, true);
        File archeTrackDir = new File(archeTop + File.separator + "yreco");
        if (!archeTrackDir.exists()) {
            archeTrackDir.mkdirs();
        }
        return archeTrackDir;
    }

    // ======================= File path helpers ========================

    /** Returns the metadata file. */
    public static File getMetaFile(Context context) {
        // Every lookup goes through ensureTrackDir, so even a read-only query creates the track
        // directory when it is missing.
        String trackDir = ensureTrackDir(context);
        return new File(trackDir + File.separator + "meta.tsv");
    }

    /** Returns the binary record file for the given index. */
    public static File getRecordFile(Context context, int trFileIdx) {
        String trackDir = ensureTrackDir(context);
        // Index 2, for example, maps to '2.dat' in the track directory.
        return new File(trackDir + File.separator + String.valueOf(trFileIdx) + ".dat");
    }

    // ========================= Format conversion =========================

    /**
     * Generates an ID string from the current time in seconds divided by
     * a random value (1-15), followed by that value in hex.
     */
    /**
     * The time token that the companion apps' providers check: the epoch seconds divided by a
     * random n (1 to 15) in hex, then n as one hex digit; the provider multiplies them back and
     * refuses a time more than a minute off.
     */
    /** The entry chosen in a single-choice dialog (DialogClickListener9 4 and 6), read when it is confirmed (the track point size: ClickHandler 7, DialogClickListener3 12). */
    public static int selectedItem;

    /**
     * Example: sec 100 and n 7 give 100 / 7 = 14, which is 'e' in hex, followed by '7', so the
     * token is 'e7'. Integer division drops the remainder, so n times the quotient is at most 14
     * seconds below sec.
     */
    public static String queryToken() {
        long sec = System.currentTimeMillis() / 1000L;
        int n = 1 + new java.util.Random().nextInt(15);
        return Long.toHexString(sec / n) + Integer.toHexString(n);
    }

    /**
     * Same scheme as queryToken, with the divisor drawn from Math.random as (int)(r * 15) + 1.
     * That is again 1..15, so the suffix is always one hex digit.
     */
    public static String makeRandomId() {
        int rd = (int) (Math.random() * (15)) + 1;
        long u = System.currentTimeMillis() / 1000;
        return Long.toHexString(u / rd) + Long.toHexString(rd);
    }

    /**
     * Origin latitude and longitude (degrees) of each coordinate zone, indexed by zone ID - 1.
     */
    public static final double[] zoneLatitudes = {33, 33, 36, 33, 36, 36, 36, 36, 36, 40, 44, 44, 44, 26, 26, 26, 26, 20, 26};
    public static final double[] zoneLongitudes = {129.5, 131, 132 + 10.0 / 60, 133.5, 134 + 20.0 / 60, 136, 137 + 10.0 / 60, 138.5, 139 + 50.0 / 60, 140 + 50.0 / 60, 140 + 15.0 / 60, 142 + 15.0 / 60, 144 + 15.0 / 60, 142, 127.5, 124, 131, 136, 154};

    /**
     * Picks the zone whose origin is closest by squared degree differences, with longitude
     * unweighted, and ties keep the lower zone. Returns 1..19. Example: (35.7, 139.7) is 0.09 +
     * 0.0178 from zone 9's origin (36, 139.833...), nearer than any other origin, so 9 is
     * returned.
     */
    public static int nearestZoneId(double lat, double lon) {
        double minL = Double.MAX_VALUE;
        int minI = 0;
        for (int i = 0; i < 19; i++) {
            double clat = zoneLatitudes[i];
            double clon = zoneLongitudes[i];
            double l = (clat - lat) * (clat - lat) + (clon - lon) * (clon - lon);
            if (l < minL) {
                minI = i;
                minL = l;
            }
        }
        int minIf = minI + 1;
        return minIf;
    }

    // ==================== Intent ヘルパー ====================

    public static void logIntent(final String s) {
        if (!MainAct.debugMode) return;
        Log.d("**chiz IntentParser", s);
    }

    // ==================== 測地変換 ====================

    public static double[] seriesCoefficients(double n) {
        // Returns six coefficients of the meridian-arc series in the third flattening n, truncated
        // at n^5. Element 0 multiplies the latitude itself and forms kA in both converters, while
        // elements 1..5 multiply sin(2j·phi).
        return new double[]{
            1.0 + (n * n) / 4 + (n * n * n * n) / 64,
            -3.0 / 2 * (n - (n * n * n) / 8 - (n * n * n * n * n) / 64),
            15.0 / 16 * (n * n - (n * n * n * n) / 4),
            -35.0 / 48 * (n * n * n - (5 * n * n * n * n * n) / 16),
            (315.0 * (n * n * n * n)) / 512,
            -(693.0 * (n * n * n * n * n)) / 1280
        };
    }

    /** Converts latitude/longitude to plane coordinates {x (northing), y (easting)} of the given zone. */
    public static double[] latLonToUtm(double lat, double lon, int zoneId) {
        // Zone IDs outside 1..19 are rejected before the origin tables are indexed with zoneId -
        // 1.
        if (zoneId <= 0 || zoneId > 19) {
            throw new IllegalArgumentException("zoneId=" + zoneId);
        }

        // n is the third flattening of GRS80, the same value used by utmToLatLon, so the two
        // converters stay inverse to each other.
        final double n = 0.0016792203946287445;
        // k0 * a / (1 + n) for the GRS80 ellipsoid with k0 = 0.9999
        final double scaledRadius = 6.366807912604471E06;

        final double phiZero = Math.toRadians(zoneLatitudes[zoneId - 1]);
        final double lonZero = Math.toRadians(zoneLongitudes[zoneId - 1]);

        lat = Math.toRadians(lat);
        lon = Math.toRadians(lon);
        double[] Bcoeffs = seriesCoefficients(n);

        // alpha[0] is 0.0 and unused; the loops start at 1 so that alpha[j] pairs with the 2j
        // terms of the transverse Mercator series.
        double[] alpha = {
            0.0,
            1.0 / 2 * n - 2.0 / 3 * (n * n) + 5.0 / 16 * (n * n * n) + 41.0 / 180 * (n * n * n * n)
            - 127.0 / 288 * (n * n * n * n * n),
            13.0 / 48 * (n * n) - 3.0 / 5 * (n * n * n) + 557.0 / 1440 * (n * n * n * n)
            + 281.0 / 630 * (n * n * n * n * n),
            61.0 / 240 * (n * n * n) - 103.0 / 140 * (n * n * n * n)
            + 15061.0 / 26880 * (n * n * n * n * n),
            49561.0 / 161280 * (n * n * n * n) - 179.0 / 168 * (n * n * n * n * n),
            34729.0 / 80640 * (n * n * n * n * n)
        };

        // kA is the rectifying radius scaled by k0. SphiZero is the meridian arc from the equator
        // to the zone's origin latitude, subtracted below so that x is measured from the origin.
        final double kA = Bcoeffs[0] * scaledRadius;
        double SphiZero = 0.0;
        for (int j = 1; j < Bcoeffs.length; j++) {
            SphiZero += Bcoeffs[j] * Math.sin(2 * j * phiZero);
        }
        SphiZero = (Bcoeffs[0] * phiZero + SphiZero) * scaledRadius;

        double t = lon - lonZero;
        double t_ = Math.cos(t);
        double gamma = Math.sin(t);

        // eccFactor is the first eccentricity, since e = 2·sqrt(n)/(1+n) for third flattening n,
        // and T is the tangent of the conformal latitude.
        double eccFactor = 2 * Math.sqrt(n) / (1 + n);
        double T = Math.sinh(GeoUtil.atanh(Math.sin(lat)) - eccFactor * GeoUtil.atanh(eccFactor * Math.sin(lat)));
        double T_ = Math.sqrt(1.0 + T * T);
        // localXi and localEta are the spherical transverse Mercator coordinates of the conformal
        // point, before the alpha series adds the ellipsoidal correction.
        double localXi = Math.atan(T / t_);
        double localEta = GeoUtil.atanh(gamma / T_);
        double Xi = localXi;
        for (int j = 1; j < alpha.length; j++) {
            Xi += (alpha[j]
                    * Math.sin(2 * j * localXi)
                    * Math.cosh(2 * j * localEta));
        }
        double Eta = localEta;
        for (int j = 1; j < alpha.length; j++) {
            Eta += (alpha[j]
                    * Math.cos(2 * j * localXi)
                    * Math.sinh(2 * j * localEta));
        }

        // x grows northward from the origin latitude and y eastward from the origin meridian, both
        // in metres scaled by k0, so the origin itself maps to {0, 0}.
        double x = Xi * kA - SphiZero;
        double y = Eta * kA;
        return new double[]{x, y};
    }

    /** Converts plane coordinates x (northing), y (easting) of the given zone to {latitude, longitude}. */
    public static double[] utmToLatLon(double x, double y, int zoneId) {
        if (zoneId <= 0 || zoneId > 19) {
            throw new IllegalArgumentException("zoneId=" + zoneId);
        }

        final double n = 0.0016792203946287445;
        // k0 * a / (1 + n) for the GRS80 ellipsoid with k0 = 0.9999
        final double scaledRadius = 6.366807912604471E06;
        final double phiZero = Math.toRadians(zoneLatitudes[zoneId - 1]);
        final double lonZero = Math.toRadians(zoneLongitudes[zoneId - 1]);
        double[] Bcoeffs = seriesCoefficients(n);

        double[] beta = {
            0.0,
            1.0 / 2 * n - 2.0 / 3 * (n * n) + 37.0 / 96 * (n * n * n) - 1.0 / 360 * (n * n * n * n)
            - 81.0 / 512 * (n * n * n * n * n),
            1.0 / 48 * (n * n) + 1.0 / 15 * (n * n * n) - 437.0 / 1440 * (n * n * n * n)
            + 46.0 / 105 * (n * n * n * n * n),
            17.0 / 480 * (n * n * n) - 37.0 / 840 * (n * n * n * n) - 209.0 / 4480 * (n * n * n * n * n),
            4397.0 / 161280 * (n * n * n * n) - 11.0 / 504 * (n * n * n * n * n),
            4583.0 / 161280 * (n * n * n * n * n)
        };

        final double kA = Bcoeffs[0] * scaledRadius;
        double SphiZero = 0.0;
        for (int j = 1; j < Bcoeffs.length; j++) {
            double sn = Bcoeffs[j] * Math.sin(2 * j * phiZero);
            SphiZero += sn;
        }

        // Reverses the forward step: the origin's arc is added back to x and both coordinates are
        // divided by kA. The beta series is then subtracted to recover the spherical xi and eta.
        double xiScaled = ((Bcoeffs[0] * phiZero + SphiZero) * scaledRadius + x) / kA;
        double etaScaled = y / kA;

        double xi = xiScaled;
        for (int j = 1; j < beta.length; j++) {
            double Sn = beta[j] * Math.sin(2 * j * xiScaled) * Math.cosh(2 * j * etaScaled);
            xi -= Sn;
        }

        double eta = etaScaled;
        for (int j = 1; j < beta.length; j++) {
            double Sn = beta[j] * Math.cos(2 * j * xiScaled) * Math.sinh(2 * j * etaScaled);
            eta -= Sn;
        }

        // chi is the conformal latitude. The Ds series, with terms up to n^6, turns it into
        // geodetic latitude.
        double chi = Math.asin(Math.sin(xi) / Math.cosh(eta));

        double latD = chi;
        {
            double deltaP = 0;
            double[] Ds = {
                0.0,
                2 * n - 2.0 / 3 * (n * n) - 2 * (n * n * n) + 116.0 / 45 * (n * n * n * n)
                + 26.0 / 45 * (n * n * n * n * n) - 2854.0 / 675 * (n * n * n * n * n * n),
                7.0 / 3 * (n * n) - 8.0 / 5 * (n * n * n) - 227.0 / 45 * (n * n * n * n)
                + 2704.0 / 315 * (n * n * n * n * n) + 2323.0 / 945 * (n * n * n * n * n * n),
                56.0 / 15 * (n * n * n) - 136.0 / 35 * (n * n * n * n)
                - 1262.0 / 105 * (n * n * n * n * n) + 73814.0 / 2835 * (n * n * n * n * n * n),
                4279.0 / 630 * (n * n * n * n) - 332.0 / 35 * (n * n * n * n * n)
                - 399572.0 / 14175 * (n * n * n * n * n * n),
                4174.0 / 315 * (n * n * n * n * n) - 144838.0 / 6237 * (n * n * n * n * n * n),
                601676.0 / 22275 * (n * n * n * n * n * n)
            };
            for (int j = 1; j < Ds.length; j++) {
                double Sn = Ds[j] * Math.sin((double) 2 * j * chi);
                deltaP += Sn;
            }
            latD = chi + deltaP;
        }

        // Longitude is the angle from the origin meridian plus lonZero. For example x = y = 0
        // gives eta = 0 and lonD = lonZero, and the latitude series returns the zone's origin
        // latitude.
        double localLambda = Math.atan(Math.sinh(eta) / Math.cos(xi));
        double lonD = localLambda + lonZero;

        return new double[]{Math.toDegrees(latD), Math.toDegrees(lonD)};
    }

    // ==================== その他 ====================

    private static final int ABC_GCOUNT = 5;

    // ==================== バイト変換 ====================

    /** Writes a 16-bit value into the byte array in little-endian order. */
    public static void writeInt16(byte[] bs, int pos, short i64) {
        // i64 is a short promoted to int with sign extension. Masking with 0xFF00 before >>> 8
        // keeps only the high byte, e.g. -30000 writes D0 and then 8A.
        bs[pos++] = (byte) ((i64) & 0xFF);
        bs[pos++] = (byte) ((i64 & 0xFF00) >>> 8);
    }

    /** Writes a 32-bit value into the byte array in little-endian order. */
    public static void writeInt32(byte[] bs, int pos, int i) {
        // Least significant byte first. 0xFF000000 is a negative int literal, and >>> keeps the
        // shift unsigned, so the top byte arrives as 0..255 before the cast.
        bs[pos++] = (byte) ((i) & 0xFF);
        bs[pos++] = (byte) ((i & 0xFF00) >>> 8);
        bs[pos++] = (byte) ((i & 0xFF0000) >>> 16);
        bs[pos++] = (byte) ((i & 0xFF000000) >>> 24);
    }

    /** Reads a signed 16-bit little-endian value from the byte array. */
    public static int readSignedShort(byte[] bs, int pos) {
        // Each byte is lifted to 0..255 by adding 256 when negative, and sums above
        // Short.MAX_VALUE wrap by 65536, e.g. FF FF gives 65535 - 65536 = -1.
        long result = 0;
        result += (bs[pos] < 0 ? bs[pos] + 256 : bs[pos]) + 256 * (bs[pos + 1] < 0 ? bs[pos + 1] + 256 : bs[pos + 1]);
        if (result > Short.MAX_VALUE) {
            result -= 65536;
        }
        return (int) result;
    }

    /** Writes a 32-bit value into the byte array in little-endian order, with the value before the offset. */
    public static void writeInt32Alt(byte[] bs, int i, int pos) {
        bs[pos++] = (byte) ((i) & 0xFF);
        bs[pos++] = (byte) ((i & 0xFF00) >>> 8);
        bs[pos++] = (byte) ((i & 0xFF0000) >>> 16);
        bs[pos++] = (byte) ((i & 0xFF000000) >>> 24);
    }

    /** Reads a 32-bit little-endian value from the byte array. */
    public static int readInt32(byte[] bs, int pos) {
        long result = 0;
        // The terms are int arithmetic, so a top byte of 128 or more overflows into the sign bit,
        // which gives the two's-complement reading: FF FF FF FF sums to -1.
        result += (bs[pos] < 0 ? bs[pos] + 256 : bs[pos]) + 256 * (bs[pos + 1] < 0 ? bs[pos + 1] + 256 : bs[pos + 1]) + 65536 * (bs[pos + 2] < 0 ? bs[pos + 2] + 256 : bs[pos + 2]) + 16777216 * (bs[pos + 3] < 0 ? bs[pos + 3] + 256 : bs[pos + 3]);
        return (int) result;
    }

    /** Reads a 32-bit little-endian value from the byte array. */
    public static int readInt32Alt(byte[] bs, int pos) {
        long result = 0;
        result += (bs[pos] < 0 ? bs[pos] + 256 : bs[pos]) + 256 * (bs[pos + 1] < 0 ? bs[pos + 1] + 256 : bs[pos + 1]) + 65536 * (bs[pos + 2] < 0 ? bs[pos + 2] + 256 : bs[pos + 2]) + 16777216 * (bs[pos + 3] < 0 ? bs[pos + 3] + 256 : bs[pos + 3]);
        return (int) result;
    }

    public static void writeInt64(byte[] bs, int pos, long i64) {
        // The long masks keep every byte, e.g. a time of 0x0102 writes 02 and 01 followed by six
        // zero bytes.
        bs[pos++] = (byte) ((i64) & 0xFF);
        bs[pos++] = (byte) ((i64 & 0xFF00) >>> 8);
        bs[pos++] = (byte) ((i64 & 0xFF0000) >>> 16);
        bs[pos++] = (byte) ((i64 & 0xFF000000) >>> 24);
        bs[pos++] = (byte) ((i64 & 0xFF00000000L) >>> 32);
        bs[pos++] = (byte) ((i64 & 0xFF0000000000L) >>> 40);
        bs[pos++] = (byte) ((i64 & 0xFF000000000000L) >>> 48);
        bs[pos++] = (byte) ((i64 & 0xFF00000000000000L) >>> 56);
    }

    private static int readUnsignedChar(byte[] bs, int pos) {
        int result = 0;
        // Maps a signed byte to 0..255, e.g. -1 becomes 255, so the time bytes can be weighted
        // without sign errors.
        result += bs[pos] < 0 ? bs[pos] + 256 : bs[pos];
        return result;
    }

    public static void logTorvetro(final String message) {
        if (!TorvetroListAct.debug) return;
        Log.d("**chiz TorvetroListWk", message);
    }

    /** The record list's worker log (TorvetroListAct, its thumbnail and track renderers). */
    public static void log(final String message) {
        logTorvetro(message);
    }

    /** Debug log of the track lists and their files (recent and nearby tracks, cache cleaning). */
    public static void logDebug(final String message) {
        logTrackFile(message);
    }

    public static void logTrackFile(final String message) {
        // Logs when either MainAct.debugMode or GpxManageAct.debugEnabled is set; log and logDebug
        // forward here and to logTorvetro under their own flags.
        if (!MainAct.debugMode && !GpxManageAct.debugEnabled) return;
        Log.d("**chiz TrackFileAcce", message);
    }

    /**
     * Picks the gesture handler depending on the pinch sensitivity setting.
     */
    public static GestureHandler createGestureHandler(android.content.Context ctx) {
        float pinSens = SettingsStore.getPinSensitivity(ctx);

        // The threshold is strict: a sensitivity of exactly 1000 already selects AltitudeHelper.
        if (pinSens < 1000.0F) {
            return new TwoFingerGestureState(ctx);
        } else {
            return new AltitudeHelper(13);
        }
    }

    /**
     * Guards meta.tsv: loadEntries, saveEntries and putEntry all hold it while reading or writing
     * that file.
     */
    public static final Object lock = new Object();
    /**
     * Every record is 36 bytes, the unit for seeks, reads and writes. writeRecord fills bytes
     * 0..22 and leaves the rest zero.
     */
    private static final int BYTES_PER_RECORD = 36;
    /**
     * A decoded 16-bit altitude equal to this value marks a group header for readKukanList,
     * readPointRecords, removeRecord and copyRecords.
     */
    static final int RECORD_BREAK_MARKER = -30000;

    // ==================== ダイアログ構築 ====================

    /**
     * Collects the loaded track layers (including the current track) with their notes.
     */
    public static void collectFavorites(MainAct act, ArrayList favList, HashSet favNames, ArrayList favNameIdx) {
        // i runs from -1 to 28 through ui.MapState.mapId. Layer -1 is the current track, and
        // layerStack.entries is indexed by layerId + 1, so entries[0] belongs to it.
        for (int i = -1; i < 29; i++) {
            int layerId = ui.MapState.mapId(i);
            // A layer whose cached index list is an empty int[] is skipped, so only layers with
            // content reach the dialog.
            if (layerId >= 0 && ((int[]) act.cachedIndexLists.get(layerId)).length == 0) {
                continue;
            }

            if (layerId == -1 && act.layerStack == null) {
                continue;
            }

            String note = act.layerStack.segments[layerId + 1].note;
            // Only the current track's note is rewritten. An empty note becomes '', which
            // buildTrackRows shows as not available. A note on an unnamed track gets a leading
            // tab, which buildTrackRows strips and reads as isLastEmpty, showing the disk button
            // instead of the favorite buttons.
            if (layerId == -1) {
                if (StringUtil.isNotEmpty(note)) {
                    if (act.layerStack.segments[layerId + 1].name == null) {
                        note = "\t" + note;
                    }
                } else {
                    note = "";
                }
            }

            // favList and favNameIdx gain one entry per kept layer in the same order; favNames,
            // being a set, collapses equal names.
            favList.add(new Pair(Integer.valueOf(layerId), note));
            favNames.add(act.layerStack.segments[layerId + 1].name);
            favNameIdx.add(Integer.valueOf(layerId));
        }
    }

    /**
     * Fills a track list container; mode 1 lists the loaded tracks, mode 2 the recent tracks.
     */
    public static void buildTrackRows(final MainAct act, final View dialogView, final LinearLayout container, final ArrayList dataList, final int mode, final ArrayList recentTArray, final HashSet favNames, final Runnable iniPfDoneCB, final AlertDialog alertDialog) {

        // Mode 1 needs the auto-load and route-alarm maps and mode 2 the meta entries. The unused
        // ones stay null, so each mode's branch below touches only its own maps.
        final LinkedHashMap<Long, String[]> entries = (mode != 1) ? loadEntries(act) : null;
        final LinkedHashMap rtc2Map = (mode == 1) ? SettingsStore.loadAutoLoadTracks(act) : null;
        final LinkedHashMap routeAlarmMap = (mode == 1) ? YtlogObserver.loadRouteAlarms(act) : null;
        // Starts with every stored alarm key, and keys still here after the loop are purged. In
        // mode 2 the set starts empty, so nothing is purged.
        final HashSet routeAlarmToRemove = new HashSet(
                (routeAlarmMap != null) ? routeAlarmMap.keySet() : Collections.EMPTY_SET
        );

        container.removeAllViews();
        final boolean canUseYtlog = YtlogObserver.isYtlogAvailableFor(act);
        final String naText = act.getString(R.string.ma_trackdesc_na);
        final float displayScale = MainAct.densityScale;
        final float rowSpacing = 5 * displayScale;

        // -2 and -1 are the wrap-content and match-parent size constants, and the gravity 16 set
        // below centres the icon vertically.
        final LinearLayout.LayoutParams lpEntryRow = new LinearLayout.LayoutParams(-2, -2);
        lpEntryRow.bottomMargin = (int) rowSpacing;

        final LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(-2, -2);
        lpIcon.gravity = 16;

        for (Object item : dataList) {
            Pair rowData = (Pair) item;
            int rowIndex = (Integer) rowData.first;
            String rowText = (String) rowData.second;

            // Row text rules: '' means no description and shows naText. A leading tab marks a row
            // that gets the disk button instead of the favorite and auto-load buttons, and the tab
            // is removed before display.
            boolean isEmptyEntry = "".equals(rowText);
            boolean isLastEmpty = rowText.startsWith("\t");
            if (isLastEmpty) rowText = rowText.substring(1);

            ImageView divider = new ImageView(act);
            divider.setBackgroundColor(Color.parseColor("#A0ffffff"));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, 1);
            dividerParams.bottomMargin = (int) rowSpacing;
            container.addView(divider, dividerParams);

            TextView entryTextView = new TextView(act);
            entryTextView.setTextSize(1, 20.0f);
            entryTextView.setPadding((int) rowSpacing, 0, 0, 0);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);

            LinearLayout entryRowLayout = new LinearLayout(act);
            entryRowLayout.setOrientation(0);
            entryRowLayout.setLayoutParams(lpEntryRow);

            if (mode == 1) {

                boolean drawBorder = (!isEmptyEntry && !isLastEmpty);
                // rowIndex -1, the current track, uses the default track paint, while loaded
                // layers use the paint for their own index.
                int colorCode = rowIndex + 1 <= 0
                        ? ui.MapState.getTrackPaint(act).getColor()
                        : ui.MapState.getTrackPaint(act, rowIndex).getColor();
                Bitmap bitmap = ui.MapState.createBarBitmap(displayScale, colorCode, drawBorder);

                ImageView iconImageView = new ImageView(act);
                iconImageView.setImageBitmap(bitmap);
                entryRowLayout.addView(iconImageView, lpIcon);
                // The colour rides in the icon's tag, and only bordered icons, those of described
                // rows without a tab, get the marker click listener.
                iconImageView.setTag(Integer.valueOf(colorCode));
                if (drawBorder) {
                    iconImageView.setOnClickListener(new MarkerClickListener(act, rowIndex, displayScale, drawBorder, iconImageView));
                }

                entryTextView.setTextColor(-1);
                if (!isEmptyEntry) {
                    entryTextView.setText(rowText);
                } else {
                    entryTextView.setText(naText);
                }
            } else if (!isEmptyEntry) {

                // rowIndex indexes recentTArray directly. populateTrackDialog numbers the rows by
                // position in a sorted subList view, and sorting that view reorders the same range
                // of recentTArray.
                RecentTrack track = (RecentTrack) recentTArray.get(rowIndex);

                entryTextView.setTextColor(Color.parseColor("#30ffff"));
                ViewUtil.setLinkText(entryTextView, rowText, new BookmarkDeleteRequest(act, alertDialog, track, mode, 2));
                textParams.bottomMargin = (int) (10 * displayScale);
            } else {

                entryTextView.setText(naText);
                entryTextView.setTextColor(-1);
            }

            entryRowLayout.addView(entryTextView, textParams);
            container.addView(entryRowLayout);

            LinearLayout actionRowLayout = new LinearLayout(act);
            actionRowLayout.setOrientation(0);
            actionRowLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            int iconMargin = (int) displayScale;

            if (mode == 1) {

                String mapName = act.layerStack.segments[rowIndex + 1].name;
                int selectedIdx = act.layerStack.segments[rowIndex + 1].selectedIndex;
                // Runs once per row: when no track is selected, any extra URL is cleared and the
                // saved md5 is emptied.
                if (act.selectedIndex < 0 && !TextUtils.isEmpty(act.extraUrl)) {
                    act.extraUrl = null;
                    SettingsStore.saveAftMd5(act, "");
                }
                ImageButton eraseBtn = new ImageButton(act);
                eraseBtn.setImageResource(R.drawable.erase);
                ViewUtil.styleImageButton(eraseBtn);
                eraseBtn.setTag(new Pair(rowIndex, entryTextView));
                // 0 and 8 are VISIBLE and GONE, so rows without a description have no erase
                // button, though it still receives the click handler.
                int eraseVisibility = !isEmptyEntry ? 0 : 8;
                eraseBtn.setVisibility(eraseVisibility);
                eraseBtn.setOnClickListener(new BookmarkClickHandler(act, dialogView, iniPfDoneCB, alertDialog, rtc2Map, mapName));
                LinearLayout.LayoutParams lpErase = new LinearLayout.LayoutParams(-2, -2);
                lpErase.leftMargin = iconMargin;
                lpErase.bottomMargin = (int) rowSpacing;
                actionRowLayout.addView(eraseBtn, lpErase);

                ImageButton checkBtn = new ImageButton(act);
                checkBtn.setImageResource(R.drawable.flag_sg);
                ViewUtil.styleImageButton(checkBtn);
                checkBtn.setTag(rowIndex);
                // The action code passed with the dialog selects what MenuActionListener does, and
                // the row index travels in the button's tag.
                checkBtn.setOnClickListener(new MenuActionListener(act, alertDialog, 2));
                LinearLayout.LayoutParams lpCheck = new LinearLayout.LayoutParams(-2, -2);
                lpCheck.leftMargin = iconMargin;
                lpCheck.bottomMargin = (int) rowSpacing;
                actionRowLayout.addView(checkBtn, lpCheck);

                ImageButton retStartBtn = new ImageButton(act);
                retStartBtn.setImageResource(R.drawable.play_start);
                ViewUtil.styleImageButton(retStartBtn);
                retStartBtn.setTag(rowIndex);
                retStartBtn.setOnClickListener(new MenuActionListener(act, alertDialog, 3));
                LinearLayout.LayoutParams lpRetStart = new LinearLayout.LayoutParams(-2, -2);
                lpRetStart.leftMargin = iconMargin;
                lpRetStart.bottomMargin = (int) rowSpacing;
                actionRowLayout.addView(retStartBtn, lpRetStart);

                ImageButton moveBtn = null;
                if (isLastEmpty) {
                    moveBtn = new ImageButton(act);
                    moveBtn.setImageResource(R.drawable.disk);
                    ViewUtil.styleImageButton(moveBtn);
                    moveBtn.setTag(new Pair(rowIndex, rowText));
                    MapSaveClickListener moveListener = new MapSaveClickListener(moveBtn, act, selectedIdx, dialogView, iniPfDoneCB, alertDialog);
                    moveBtn.setOnClickListener(moveListener);
                    LinearLayout.LayoutParams lpMove = new LinearLayout.LayoutParams(-2, -2);
                    lpMove.leftMargin = iconMargin;
                    lpMove.bottomMargin = (int) rowSpacing;
                    actionRowLayout.addView(moveBtn, lpMove);
                }

                Storage.AutoLoadTrackInfo autoLoadInfo = null;
                ImageButton favoriteBtn = null;
                if (!isLastEmpty && !isEmptyEntry) {
                    // A row counts as favorite when its layer name is a key of the auto-load map,
                    // and favorites keep their route alarms when the purge runs after the loop.
                    boolean isFavorite = rtc2Map.containsKey(mapName);
                    autoLoadInfo = new Storage.AutoLoadTrackInfo(mapName, selectedIdx, rowText);
                    favoriteBtn = new ImageButton(act);
                    favoriteBtn.setImageResource(isFavorite ? R.drawable.star_b : R.drawable.star);
                    ViewUtil.styleImageButton(favoriteBtn);
                    favoriteBtn.setOnClickListener(new ClickHandler(act, 6, mapName));
                    LinearLayout.LayoutParams lpFav = new LinearLayout.LayoutParams(-2, -2);
                    lpFav.leftMargin = iconMargin;
                    lpFav.bottomMargin = (int) rowSpacing;
                    actionRowLayout.addView(favoriteBtn, lpFav);

                    if (isFavorite) {
                        routeAlarmToRemove.remove(mapName);
                    }

                    ImageButton autoLoadBtn = new ImageButton(act);
                    // The lock icon is highlighted when rowIndex equals act.selectedIndex - 1,
                    // e.g. selectedIndex 1 highlights layer 0.
                    autoLoadBtn.setImageResource(rowIndex == act.selectedIndex - 1 ? R.drawable.tracklock_b : R.drawable.tracklock);
                    ViewUtil.styleImageButton(autoLoadBtn);
                    autoLoadBtn.setTag(new Pair(rowIndex, rowText));
                    autoLoadBtn.setOnClickListener(new ActionClickListener2(act, mapName, dialogView, iniPfDoneCB, alertDialog));
                    LinearLayout.LayoutParams lpAutoLoad = new LinearLayout.LayoutParams(-2, -2);
                    lpAutoLoad.leftMargin = iconMargin;
                    lpAutoLoad.bottomMargin = (int) rowSpacing;
                    actionRowLayout.addView(autoLoadBtn, lpAutoLoad);
                }

                if (!isLastEmpty) {
                    // Rows without a favorite button, which are those without a description, key
                    // their alarm as '0' with a label built from the current time. Other rows use
                    // the layer name and row text.
                    StringPair alarmKey;
                    if (favoriteBtn == null) {
                        SimpleDateFormat sdf = new SimpleDateFormat(act.getString(R.string.dtdu_hm));
                        String timeStr = sdf.format(new Date()) + act.getString(R.string.dtdu_tresult);
                        alarmKey = new StringPair("0", timeStr);
                    } else {
                        alarmKey = new StringPair(mapName, rowText);
                    }
                    // routeAlarmMap is non-null here because this branch runs only in mode 1.
                    boolean isAlarmSet = routeAlarmMap.containsKey(alarmKey.key);
                    ImageButton alarmBtn = new ImageButton(act);
                    alarmBtn.setImageResource(isAlarmSet ? R.drawable.alarm_b : R.drawable.alarm);
                    ViewUtil.styleImageButton(alarmBtn);
                    alarmBtn.setTag(new Pair(alarmKey, favoriteBtn));
                    alarmBtn.setOnClickListener(new ActionClickListener3(act, 0));
                    LinearLayout.LayoutParams lpAlarm = new LinearLayout.LayoutParams(-2, -2);
                    lpAlarm.leftMargin = iconMargin;
                    lpAlarm.bottomMargin = (int) rowSpacing;
                    actionRowLayout.addView(alarmBtn, lpAlarm);
                    alarmBtn.setVisibility(canUseYtlog ? 0 : 8);

                    if (favoriteBtn != null) {
                        // Set last because the alarm button exists only now. The favorite handler
                        // thus receives both the auto-load info and the alarm button, while the
                        // alarm button's tag holds the favorite button or null.
                        favoriteBtn.setTag(new Pair(autoLoadInfo, alarmBtn));
                    }
                }

            } else {

                RecentTrack track = (RecentTrack) recentTArray.get(rowIndex);
                String[] meta = entries.get(track.trackId);

                // Both buttons are disabled when the track's meta entry names a layer that is
                // already loaded (meta[6] in favNames); with no meta entry they stay enabled.
                boolean playEnabled = meta == null || !favNames.contains(meta[6]);
                Button playBtn = new Button(act);
                playBtn.setText(R.string.tc_disptrack_5);
                ViewUtil.styleButton(playBtn);
                playBtn.setTag(new Pair(track, entryTextView));
                playBtn.setEnabled(playEnabled);
                playBtn.setOnClickListener(new ActionClickListener2(playBtn, act, alertDialog, dialogView, iniPfDoneCB));
                LinearLayout.LayoutParams lpPlay = new LinearLayout.LayoutParams(-2, -2);
                lpPlay.leftMargin = (int) (10 * displayScale);
                lpPlay.bottomMargin = (int) rowSpacing;
                actionRowLayout.addView(playBtn, lpPlay);

                Button altBtn = new Button(act);
                altBtn.setTag(track);
                altBtn.setEnabled(playEnabled);
                // A description of '2' selects the GSI altitude label, while any other
                // description, or no meta entry, selects the GPX one.
                TrackRecord trackRecord = meta != null ? TrackRecord.fromStrings(meta) : null;
                String altLabel = act.getString(R.string.dtdu_alt,
                        act.getString(
                            trackRecord != null && "2".equals(trackRecord.description)
                                ? R.string.dtdu_altmode_gsi
                                : R.string.dtdu_altmode_gpx
                        )
                );
                altBtn.setText(altLabel);
                ViewUtil.styleButton(altBtn);
                altBtn.setOnClickListener(new MenuActionListener(act, alertDialog, 4));
                // lpPlay is shared by both buttons, so the altitude button gets the same margins
                // as the play button.
                actionRowLayout.addView(altBtn, lpPlay);
            }

            container.addView(actionRowLayout);
        }

        // Alarm keys not matched by a favorite loaded track are removed from a freshly loaded copy
        // of the stored map. The route alarm check is then restarted with that map and a
        // FollowUpRunnable(25).
        if (!routeAlarmToRemove.isEmpty()) {
            LinkedHashMap cleanedMap = YtlogObserver.loadRouteAlarms(act);
            for (Object removedName : routeAlarmToRemove) {
                logTrackDialog("routeAlarmGabage:" + removedName);
                cleanedMap.remove(removedName);
            }
            YtlogObserver.startRouteAlarmCheck(act, cleanedMap, new androidx.emoji2.text.FollowUpRunnable(25));
        }
    }

    public static void logTrackDialog(final String message) {
        // Same gating as logTrackFile, under the dialog's own tag.
        if (!MainAct.debugMode && !GpxManageAct.debugEnabled) return;
        Log.d("**chiz DispTrackDialogU", message);
    }

    // ==================== お気に入り ====================

    /**
     * Populates the favorites section (llDispTracksFavs).
     */
    public static void populateFavorites(final AlertDialog dialog, final View view, final MainAct act, final MainActAction iniPfDoneCB) {
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.llDispTracksFavs);
        ll.removeAllViews();
        ArrayList list = TorvetroListAct.loadFavorites(act);
        // An empty list only makes the empty label visible; the loop below then adds no rows.
        if (list.isEmpty()) {
            TextView tvEmpty = (TextView) view.findViewById(R.id.dispTracksFavsEmpty);
            tvEmpty.setVisibility(View.VISIBLE);
        }
        // Rows appear in the reverse of loadFavorites' order.
        Collections.reverse(list);

        for (Object item : list) {
            Pair pd = (Pair) item;
            Integer index = (Integer) pd.first;
            String note = (String) pd.second;

            TextView noteTv = new TextView(act);
            noteTv.setText(note);
            noteTv.setPadding((int) (5 * MainAct.densityScale), 0, 0, 0);
            noteTv.setTextColor(-1);
            noteTv.setTextSize(1, 20.0f);
            LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(-2, -2);
            ll.addView(noteTv, noteLp);

            LinearLayout btnLl = new LinearLayout(act);
            btnLl.setOrientation(0);
            LinearLayout.LayoutParams btnLlLp = new LinearLayout.LayoutParams(-2, -2);
            btnLl.setLayoutParams(btnLlLp);

            Button openBtn = new Button(act);
            openBtn.setText(R.string.yrrx_open);
            // All three buttons carry the same (index, note) pair. Open and browse differ only in
            // their action code, and release uses its own listener.
            openBtn.setTag(new Pair(index, note));
            openBtn.setOnClickListener(new MenuActionListener(act, dialog, 5));
            LinearLayout.LayoutParams openBtnLp = new LinearLayout.LayoutParams(-2, -2);
            openBtnLp.leftMargin = (int) (5 * MainAct.densityScale);
            openBtnLp.bottomMargin = (int) (15 * MainAct.densityScale);
            btnLl.addView(openBtn, openBtnLp);

            Button browseBtn = new Button(act);
            browseBtn.setText(R.string.yrrx_browser);
            browseBtn.setTag(new Pair(index, note));
            browseBtn.setOnClickListener(new MenuActionListener(act, dialog, 6));
            LinearLayout.LayoutParams browseBtnLp = new LinearLayout.LayoutParams(-2, -2);
            browseBtnLp.leftMargin = (int) (5 * MainAct.densityScale);
            browseBtnLp.bottomMargin = (int) (15 * MainAct.densityScale);
            btnLl.addView(browseBtn, browseBtnLp);

            Button releaseBtn = new Button(act);
            releaseBtn.setText(R.string.yrrx_release);
            releaseBtn.setTag(new Pair(index, note));
            releaseBtn.setOnClickListener(new ButtonClickListener(dialog, view, act, iniPfDoneCB));
            LinearLayout.LayoutParams releaseBtnLp = new LinearLayout.LayoutParams(-2, -2);
            releaseBtnLp.leftMargin = (int) (5 * MainAct.densityScale);
            releaseBtnLp.bottomMargin = (int) (15 * MainAct.densityScale);
            btnLl.addView(releaseBtn, releaseBtnLp);

            ll.addView(btnLl);
        }
    }

    // ==================== トラック一覧 ====================

    /**
     * Registers the newest recorded track as a recent track, refreshes the dialog
     * and loads the track's points when its metadata is available.
     */
    public static void registerLatestTrack(MainAct act, String name, View view, Runnable runnable, AlertDialog dialog) {
        // Reads the groups of record file 0 and takes the last one. This relies on readKukanList
        // returning at least one group, which it does for any non-empty file. The group's header
        // index (flags) and header time (offsetMs) register the recent track.
        ArrayList<TimeRecord> records = readKukanList(act, 0);
        TimeRecord last = records.get(records.size() - 1);
        RecentTrack.add(act, name, last.flags, 0, last.offsetMs);
        populateTrackDialog(act, view, runnable, dialog);
        // The same two values find the points after the header and the meta entry keyed by the
        // header time. Only when both exist is the track shown through DialogCallback with code 3.
        ArrayList<DateTimeFields> points = readPointRecords(act, last.flags, 0);
        String[] meta = loadEntries(act).get(last.offsetMs);
        if (!points.isEmpty() && meta != null) {
            logTrackDialog("Loaded auto show track");
            TrackRecord record = TrackRecord.fromStrings(meta);
            DialogCallback callback = new DialogCallback(act, record, view, runnable, dialog, 3);
            callback.run();
        }
    }

    public static void populateTrackDialog(final MainAct act, final View view, final Runnable iniPfDoneCB, final AlertDialog dialog) {
        HashSet favNames = new HashSet<>();
        ArrayList dataList = new ArrayList<>();
        ArrayList noNameFavList = new ArrayList<>();

        // dataList collects the loaded layers for the first section, and favNames their names,
        // which mode 2 uses to disable tracks already loaded.
        collectFavorites(act, dataList, favNames, noNameFavList);

        // With no loaded tracks the DTDUDO preferences are cleared, so reloading empties
        // ui.MapState.idMap.
        if (dataList.isEmpty()) {
            act.getSharedPreferences("DTDUDO", 0).edit().clear().apply();
            loadColorCache(act);
        }

        buildTrackRows(act, view, (LinearLayout) view.findViewById(R.id.llDispTracksT1cont), dataList, 1, null, null, iniPfDoneCB, dialog);

        // dataList is reused for the recent-track section, now holding (position, name) pairs.
        dataList = new ArrayList<>();
        final ArrayList recentTArray = RecentTrack.load(act, true);
        final int rtc2n = SettingsStore.getRtc2(act);
        // Only the first rtc2n recent tracks are shown. subList is a view, so sorting it reorders
        // that range of recentTArray itself.
        final List subList = recentTArray.subList(0, Math.min(rtc2n, recentTArray.size()));

        Comparator comparator = null;
        // Sort setting 29: '1' and '2' pick SortComparator 28 and 29, and '3' sorts by distance
        // from the current point in millionths of a degree. '0' or any other value keeps the
        // loaded order.
        String sort = DispSettingAct.getPrefString(29, act, "0");
        if (!"0".equals(sort)) {
            if ("1".equals(sort)) {
                comparator = new SortComparator(28);
            } else if ("2".equals(sort)) {
                comparator = new SortComparator(29);
            } else if ("3".equals(sort)) {
                Waypoint currentPos = act.getCurrentPoint();
                int x = (int) (currentPos.lat * 1E6);
                int y = (int) (currentPos.lon * 1E6);
                comparator = new DistanceComparator3(x, y);
            }
        }

        if (comparator != null) {
            Collections.sort(subList, comparator);
        }

        for (int i = 0; i < subList.size(); i++) {
            RecentTrack t = (RecentTrack) subList.get(i);
            dataList.add(new Pair(Integer.valueOf(i), t.name));
        }
        TextView t2title = (TextView) view.findViewById(R.id.dispTracksT2title);
        // The title takes rtc2n as its format argument, with a different string when there are no
        // recent rows.
        t2title.setText(act.getString(dataList.isEmpty() ? R.string.tc_disptrack11 : R.string.tc_disptrack11b, Integer.valueOf(rtc2n)));
        buildTrackRows(act, view, (LinearLayout) view.findViewById(R.id.llDispTracksT2cont), dataList, 2, recentTArray, favNames, iniPfDoneCB, dialog);

        ViewUtil.setLinkText((TextView) view.findViewById(R.id.dispTracksYtgLink), act.getString(R.string.dtdu_load_ytg), new BookmarkConfirmTask(act, view, iniPfDoneCB, dialog, 2));
        ((ImageButton) view.findViewById(R.id.btnDispTracksT2menu)).setOnClickListener(new ButtonClickListener(act, view, iniPfDoneCB, dialog));
    }

    /**
     * Reloads the track color cache from the "DTDUDO" preferences.
     */
    public static void loadColorCache(final android.content.Context ctx) {
        // Each key's first character is dropped and the rest parsed as the id, e.g. a key 'k12'
        // with value 5 maps 12 to 5. Keys that do not parse and values that are not Integers are
        // skipped.
        final Map<String, ?> m = ctx.getSharedPreferences("DTDUDO", 0).getAll();
        // Clearing and refilling happen under idMap's own monitor, so readers that also
        // synchronize on it see either the old or the new contents.
        synchronized (ui.MapState.idMap) {
            ui.MapState.idMap.clear();
            for (final Map.Entry<String, ?> e : m.entrySet()) {
                try {
                    final int k = Integer.parseInt(e.getKey().substring(1));
                    ui.MapState.idMap.put(k, (Integer) e.getValue());
                } catch (final Exception ignored) {
                }
            }
        }
    }

}
