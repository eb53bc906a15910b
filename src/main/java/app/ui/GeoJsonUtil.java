/*
 * Static helpers behind the GeoJSON layer screens and several import paths. Each layer lives in
 * one directory as a numbered N.gj data file with an N.pp settings file. listGeoJsonInfos lists,
 * scans and sorts these, and parseGeoJsonMeta and saveGeoJsonMeta read and write the settings in
 * one fixed line order. Storage Access Framework paths of the form "[ROOT]sub/dir/file" are
 * resolved to documents under syncLock, and the shared caches are used only for the SETTSAFROOT
 * root. The rest covers EXIF reading and geotagged JPEG rewriting, CSV and GPX loading with
 * route-to-track conversion, lat/lon, UTM and MGRS conversion, HTTP calls through one lazily built
 * OkHttp client, and dialogs whose listeners share the public static fields.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.adobe.internal.xmp.XMPMeta;
import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.coords.MGRSCoord;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.xmp.XmpDirectory;
import app.dispatch.UiTask;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeoJsonUtil {

    /**
     * Keys in the "GJU" preferences returned by getPrefs. P_GROUP holds the selected layer ids,
     * loadViewSettings reads the PKEY_* keys, and startEditMode reads P_GEOJSON_MODE.
     */
    private static final String P_GROUP = "p1";
    private static final String PKEY_VIEW_OUTLINE = "p2";
    private static final String PKEY_VIEW_LINE_WIDTH = "p3";
    private static final String PKEY_VIEW_ALPHA = "p4";
    private static final String PKEY_VIEW_TEXT_SIZE = "p5";
    private static final String PKEY_EDIT_OUTLINE = "p8";
    private static final String PKEY_EDIT_ALPHA = "p9";
    private static final String P_GEOJSON_MODE = "p7";

    /**
     * Preference key in PREFS_NAME_IMPORT under which the GeoJSON import folder's tree URI is
     * saved. It is also the bracketed root that getSafRoot returns for paths under that folder.
     */
    static final String SAF_ROOT_GEOJSON = "[SAF@GJIMPORT]";

    /**
     * Root that getSafRoot returns for any path starting with "[SAF]". getSafClient hands out the
     * shared ContentProviderClient, and with it the failed-path set and the directory cache, only
     * for this root.
     */
    static final String SETTSAFROOT = "P1";

    /**
     * Preferences file that holds tree URIs as strings, keyed by root; saveSafUri writes it and
     * getSafUri reads it.
     */
    private static final String PREFS_NAME_IMPORT = "SCMA_SF";

    /**
     * Created on first use by getHttpClient and reused for every later request.
     */
    public static OkHttpClient httpInstance;
    /**
     * Filled once, together with signatureHash, by loadAppIdentity and sent as request headers by
     * postJsonWithKey, so that method needs loadAppIdentity to have run first.
     */
    public static String packageName;
    public static String signatureHash;
    /**
     * Static UI state shared between the dialogs built here and their listener classes.
     * showManageDialog and showCsvImportDialog reset most of it each time they open.
     */
    public static boolean editStarted;
    public static HashSet expandedIds;
    public static ArrayList selectedGroupIds;
    public static int rowHeight;
    public static boolean orderChanged;
    public static boolean listExpanded;
    public static int savedPosition;
    public static boolean needsReload;
    public static Uri lastUri;
    public static HashSet selectedTargets;
    public static boolean importConfirmed;
    public static HashSet importCheckBoxes;
    public static boolean pendingFlag;
    public static int pendingCount;
    public static final DrawOrderClickListener sharedAction = new DrawOrderClickListener(1);
    /**
     * Monitor held by findSafDocument, openSafOutputStream, openSafInputStream and
     * deleteSafDocument, so the shared failed-path set and directory cache are changed by one
     * thread at a time.
     */
    public static final Object syncLock = new Object();

    public static void logGeoJson(String msg) {
        // Output is written when either GeoJsonParser.debug or GpxManageAct.debugEnabled is set;
        // both other log helpers follow the same pattern with their own switches.
        if (GeoJsonParser.debug || GpxManageAct.debugEnabled) Log.d("**chiz GeoJsonUtil", msg);
    }

    public static void logExif(String msg) {
        if (MainAct.debugMode) {
            Log.d("**chiz ExifUtil", msg);
        }
    }

    public static void logNdk(String msg) {
        if (MainAct.debugMode || GpxManageAct.debugEnabled) {
            Log.d("**chiz NdkWrapper", msg);
        }
    }

    /**
     * Tree URIs are used only from API 21 up. Below that, resolveImportPath, setupSafButton and
     * createFileWrapper fall back to plain paths or a hidden button.
     */
    public static boolean supportsSaf() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The directory is created on each call when it is missing, so callers can write into it at
     * once. A failed mkdirs is not reported.
     */
    public static File getGeoJsonDir(Context context) {
        File dir = new File(new StringBuilder().append(SdCardManageAct.getChizroidSdPath(context))
                .append(File.separator).append("geojson").toString());
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Drops the last three characters and parses the rest, so "12.gj" gives 12 and "abc.gj" gives
     * null. "12.pp" would also give 12, which is why listGeoJsonInfos checks the .gj suffix first.
     */
    public static Integer parseGeoJsonId(File f) {
        String name = f.getName();
        try {
            return Integer.parseInt(name.substring(0, name.length() - 3));
        } catch (Exception e) {
            return null; // skip files not in N.gj format
        }
    }

    /**
     * Data file N.gj and settings file N.pp share the numeric id N in the same directory.
     */
    public static File getGeoJsonFile(Context context, int id) {
        return new File(getGeoJsonDir(context), id + ".gj");
    }

    public static File getSettingsFile(Context context, int id) {
        return new File(getGeoJsonDir(context), id + ".pp");
    }

    /**
     * Takes the largest id among the .gj files and adds one, so an empty directory gives 1 and ids
     * 2 and 7 give 8. The empty id list selects all files, and orderby 0 with no scan keeps this
     * pass cheap.
     */
    public static int nextGeoJsonId(Context context) {
        int maxId = 0;
        for (final PaintConfig info :
                listGeoJsonInfos(context, Collections.<Integer>emptyList(), 0, false, null)) {
            if (info.id > maxId) maxId = info.id;
        }
        return maxId + 1;
    }

    /**
     * Loads the whole file through GeoJsonParser and returns the total number of features across
     * polygons, circles, lines and markers, each map holding one list per id. For example, 2
     * polygons and 3 markers give 5.
     */
    public static int countGeoJsonPoints(Context context, File f, MultiCallback2 cb) {
        final GeoJsonParser parser = new GeoJsonParser(context.getApplicationContext(), 1.0f);
        parser.loadFromZip(f, cb);
        int polygons = 0;
        for (Object l : parser.polygonsById.values()) {
            polygons += ((List) l).size();
        }
        int circles = 0;
        for (Object l : parser.circlesById.values()) {
            circles += ((List) l).size();
        }
        int lines = 0;
        for (Object l : parser.linesById.values()) {
            lines += ((List) l).size();
        }
        int markers = 0;
        for (Object l : parser.markersById.values()) {
            markers += ((List) l).size();
        }
        return polygons + circles + lines + markers;
    }

    /**
     * After zips are expanded, each input file is copied to the next free id, and a settings file
     * is created that holds only the source file name, which parseGeoJsonMeta later reads as the
     * layer name. With next id 5 and two sources the result is 5.gj/5.pp and 6.gj/6.pp. Returns
     * false when an IOException ends the loop; files already copied stay.
     */
    public static boolean copyGeoJsonFiles(Context context, ArrayList<File> srcs) {
        int nextId = nextGeoJsonId(context);

        final File cacheDir = new File(context.getCacheDir(), "gjzip");
        try {
            // the file helpers may fail with an undeclared IOException
            if (false) {
                throw (IOException) null;
            }
            // Clearing first removes leftovers of an earlier run, so the numbered subdirectories
            // made by expandZipsToJson start empty. The finally block clears the directory again
            // on every exit.
            BookmarkStorage.deleteRecursively(cacheDir);
            cacheDir.mkdirs();
            final ArrayList<File> targs = expandZipsToJson(cacheDir, srcs);

            for (File src : targs) {
                File targ = getGeoJsonFile(context, nextId);
                BookmarkStorage.copyFile(src, targ);
                logGeoJson("copied:" + src.getAbsolutePath() + "->" + targ.getAbsolutePath());
                // create pp file with the file name as first line
                String name = src.getName();
                File pf = getSettingsFile(context, nextId);
                // The settings file has just one line, so every other field keeps its PaintConfig
                // default until the layer is saved with saveGeoJsonMeta.
                BookmarkStorage.writeStringToFile(pf, name, false, false);
                logGeoJson("created:" + pf.getAbsolutePath());
                nextId++;
            }
        } catch (IOException e) {
            return false;
        } finally {
            BookmarkStorage.deleteRecursively(cacheDir);
        }
        return true;
    }

    /**
     * Writes each entry as key=value followed by a comma, in HashMap iteration order, so {a=1}
     * gives "a=1," with the trailing comma. Keys and values must be Strings or the casts throw.
     */
    public static String joinMapToString(HashMap map) {
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            sb.append((String) entry.getKey());
            sb.append("=");
            sb.append((String) entry.getValue());
            sb.append(",");
        }
        return sb.toString();
    }

    /** A CSV field without its surrounding double quotes; a doubled quote inside stands for one. */
    public static String unquote(String field) {
        final String t = field.trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            // Example: "a""b" with its outer quotes becomes a"b. A field shorter than two
            // characters, such as a lone quote, comes back trimmed but otherwise unchanged.
            return t.substring(1, t.length() - 1).replace("\"\"", "\"");
        }
        return t;
    }

    public static void checkLatLonRange(double lat, double lon) {
        // Latitude may equal both -90 and 90, but longitude 180 is rejected while -180 is
        // accepted.
        if (lat < -90.0 || lat > 90.0 || lon < -180.0 || lon >= 180.0) {
            throw new IllegalArgumentException("Legal ranges: latitude [-90,90], longitude [-180,180).");
        }
    }

    /**
     * Each zip is unpacked into its own numbered subdirectory (1, 2, ...) of dst and contributes
     * the files whose lowercased names contain ".geojson" or ".json". Any input that is not a zip
     * is passed through unfiltered. A zip that fails to unpack contributes nothing.
     */
    public static ArrayList<File> expandZipsToJson(File dst, List<File> lst) {
        final ArrayList<File> ret = new ArrayList<File>();
        int i = 1;
        for (File f : lst) {
            String fn = f.getName().toLowerCase(Locale.ENGLISH);
            if (fn.endsWith(".zip")) {
                File cd = new File(dst, String.valueOf(i));
                cd.mkdirs();
                i++;
                if (AppUtils.unzip(f, cd, null)) {
                    File[] files = cd.listFiles();
                    // When the archive holds a single top-level folder, that folder's contents are
                    // listed instead, one level deep only. Files in deeper subfolders are not
                    // collected.
                    if (files != null && files.length == 1 && files[0].isDirectory()) {
                        files = files[0].listFiles();
                    }
                    if (files != null) {
                        for (File f2 : files) {
                            fn = f2.getName().toLowerCase(Locale.ENGLISH);
                            if (fn.contains(".geojson") || fn.contains(".json")) {
                                ret.add(f2);
                            }
                        }
                    }
                }
            } else {
                ret.add(f);
            }
        }
        return ret;
    }

    public static void parseGeoJsonMeta(String text, PaintConfig mi) {
        String[] values = TextUtils.split(text, "\n");
        mi.name = values[0]; //title
        try {
            short c = CommonGraphics.clampPinIndex((short) Integer.parseInt(values[1]));
            // A -1 from clampPinIndex leaves the current pinIndex unchanged instead of storing it.
            if (c != -1) mi.pinIndex = c;

            mi.color = Integer.parseInt(values[2]);
            int lw = Integer.parseInt(values[3]);
            // Widths of 0 or less, or 50 or more, are ignored rather than rejected, keeping the
            // default. Alpha values outside 0..255 are handled the same way just below.
            if (lw > 0 && lw < 50) {
                mi.lineWidth = lw;
            }

            int ca = Integer.parseInt(values[4]);
            if (ca >= 0 && ca <= 255) {
                mi.alpha = ca;
            }

            mi.outlineColor = Integer.parseInt(values[5]);

            int oa = Integer.parseInt(values[6]);
            if (oa >= 0 && oa <= 255) {
                mi.outlineAlpha = oa;
            }

            if (values.length > 7) {
                // Booleans are stored as "1"; any other text, including "0" or an empty line,
                // reads as false.
                mi.dashed = "1".equals(values[7]);
            }

            if (values.length > 8) {
                mi.rounded = "1".equals(values[8]);
            }

            if (values.length > 9) {
                mi.showPointLabel = "1".equals(values[9]);
            }

            if (values.length > 10 && !TextUtils.isEmpty(values[10])) {
                mi.pointLabelKey = values[10];
            }

            if (values.length > 11) {
                mi.showPolygonLabel = "1".equals(values[11]);
            }

            if (values.length > 12 && !TextUtils.isEmpty(values[12])) {
                mi.polygonLabelKey = values[12];
            }

            if (values.length > 13 && !TextUtils.isEmpty(values[13])) {
                // The options line holds tab-separated values, matching TextUtils.join with a tab
                // in saveGeoJsonMeta.
                mi.options = TextUtils.split(values[13], "\t");
            }

            if (values.length > 14) {
                mi.visible = "1".equals(values[14]);
            }

            if (values.length > 15) {
                mi.updatedAt = Long.parseLong(values[15]);
            }

            if (values.length > 16) {
                mi.iconScale = Integer.parseInt(values[16]);
            }

            if (values.length > 17) {
                mi.showLineLabel = "1".equals(values[17]);
            }

            if (values.length > 18 && !TextUtils.isEmpty(values[18])) {
                mi.lineLabelKey = values[18];
            }

            if (values.length > 21) {
                mi.forceDefaultPin = "1".equals(values[19]);
                mi.ignoreLineStyle = "1".equals(values[20]);
                mi.ignoreFillStyle = "1".equals(values[21]);
            }

            if (values.length > 23) {
                mi.latE6 = Integer.parseInt(values[22]);
                mi.lonE6 = Integer.parseInt(values[23]);
            }

            if (values.length > 27) {
                mi.scanState = Integer.parseInt(values[24]); // data loaded flag
                mi.hasPoints = "1".equals(values[25]);
                mi.hasLines = "1".equals(values[26]);
                mi.hasPolygons = "1".equals(values[27]);
            }

        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Writes all 28 fields, one per line, in the exact index order parseGeoJsonMeta reads, with
     * booleans as "1" or "0" and options joined by tabs. A change to the order in one method must
     * be made in the other. Id 0 is refused; nextGeoJsonId never hands it out.
     */
    public static void saveGeoJsonMeta(Context context, PaintConfig mi) {
        if (mi.id == 0) {
            throw new IllegalArgumentException("id=0");
        }
        final File propFile = getSettingsFile(context, mi.id);
        final String text = mi.name + "\n"
                + mi.pinIndex + "\n"
                + mi.color + "\n"
                + mi.lineWidth + "\n"
                + mi.alpha + "\n"
                + mi.outlineColor + "\n"
                + mi.outlineAlpha + "\n"
                + (mi.dashed ? "1" : "0") + "\n"
                + (mi.rounded ? "1" : "0") + "\n"
                + (mi.showPointLabel ? "1" : "0") + "\n"
                + mi.pointLabelKey + "\n"
                + (mi.showPolygonLabel ? "1" : "0") + "\n"
                + mi.polygonLabelKey + "\n"
                + TextUtils.join("\t", mi.options) + "\n"
                + (mi.visible ? "1" : "0") + "\n"
                + mi.updatedAt + "\n"
                + mi.iconScale + "\n"
                + (mi.showLineLabel ? "1" : "0") + "\n"
                + mi.lineLabelKey + "\n"
                + (mi.forceDefaultPin ? "1" : "0") + "\n"
                + (mi.ignoreLineStyle ? "1" : "0") + "\n"
                + (mi.ignoreFillStyle ? "1" : "0") + "\n"
                + mi.latE6 + "\n"
                + mi.lonE6 + "\n"
                + mi.scanState + "\n" // data loaded flag (0=not yet)
                + (mi.hasPoints ? "1" : "0") + "\n"
                + (mi.hasLines ? "1" : "0") + "\n"
                + (mi.hasPolygons ? "1" : "0");

        BookmarkStorage.writeStringToFile(propFile, text, false, false);
    }

    /**
     * Returns null when the N.pp file is missing or empty. The id field of the returned object is
     * not set here; only what the file holds is filled in.
     */
    public static PaintConfig loadGeoJsonInfo(Context context, int id) {
        final File propFile = getSettingsFile(context, id);
        if (!propFile.exists()) return null;

        final String text = BookmarkStorage.readFileString(propFile);
        if (TextUtils.isEmpty(text)) return null;

        final PaintConfig mi = new PaintConfig();
        parseGeoJsonMeta(text, mi);
        return mi;
    }

    /**
     * Builds one PaintConfig per N.gj file whose id is in ids, or for every file when ids is
     * empty, using the file name as the name until the N.pp file overrides it. With scanPointOnly,
     * entries whose scanState is 0 are scanned once for points, lines and polygons, and the result
     * is saved so later calls skip them. Only entries that have a .pp file are scanned.
     */
    public static ArrayList<PaintConfig> listGeoJsonInfos(Context context, List<Integer> ids, int orderby,
            final boolean scanPointOnly, DetachSafeProgressDialog pd) {
        final ArrayList<PaintConfig> infos = new ArrayList<PaintConfig>();
        final File dir = getGeoJsonDir(context);

        final File[] files = BookmarkStorage.listFilesSafe(dir, null);

        for (final File f : files) {
            final String fn = f.getName();
            if (!fn.endsWith(".gj")) continue;

            try {
                final Integer id = parseGeoJsonId(f);
                // An unparsable name gives a null id, and unboxing it throws here; the catch below
                // then skips that file unless debug mode rethrows.
                final int intId = id;

                if (ids.isEmpty() || ids.contains(id)) {
                    final PaintConfig mi = new PaintConfig();
                    mi.id = intId;
                    // This name is kept only when no settings file exists or its text is empty.
                    mi.name = fn; // store file name first

                    File pf = getSettingsFile(context, intId);
                    if (pf.exists()) {
                        final String text = BookmarkStorage.readFileString(pf);
                        if (!TextUtils.isEmpty(text)) {
                            parseGeoJsonMeta(text, mi);
                        }

                        // pd == null lets background callers scan everything. A dismissed progress
                        // dialog stops further scans while the rest of the list is still built.
                        if (scanPointOnly && mi.scanState == 0 && (pd == null || pd.isShowing())) {
                            logGeoJson("START:" + f.getAbsolutePath());
                            final boolean[] ret = GeoJsonParser.scanFile(f);
                            mi.hasPoints = ret[0];
                            mi.hasLines = ret[1];
                            mi.hasPolygons = ret[2];
                            mi.scanState = 1;
                            logGeoJson("END:" + ret[0] + "," + ret[1] + "," + ret[2]);
                            // Persisting scanState 1 with the three flags is what keeps each file
                            // from being parsed again on later listings.
                            saveGeoJsonMeta(context, mi);
                        }
                    }
                    infos.add(mi);
                }
            } catch (Exception e) {
                if (GeoJsonParser.debug) throw e;
                // ignore: make list with better info as possible
            }
        }

        // orderby 1, 3 and 2 pick SortComparator with 13, 14 and 15. orderby 4 uses
        // GeoSortComparator with the current map point when the context is MainAct, and null
        // otherwise. Any other value keeps listFilesSafe's order.
        if (infos.size() > 1) {
            Comparator c = null;
            Waypoint current = null;
            if (context instanceof MainAct) {
                current = ((MainAct) context).getCurrentPoint();
            }
            if (orderby == 1) {
                c = new SortComparator(13);
            } else if (orderby == 3) {
                c = new SortComparator(14);
            } else if (orderby == 2) {
                c = new SortComparator(15);
            } else if (orderby == 4) {
                c = new GeoSortComparator(context, current);
            }

            if (c != null) {
                Collections.sort(infos, c);
            }
        }
        return infos;
    }

    /**
     * The empty check matters: passing an empty list to listGeoJsonInfos would return every layer
     * instead of none.
     */
    public static List<PaintConfig> getSelectedGeoJsons(Context context) {
        final List<Integer> ids = getGroupIds(context);
        if (ids.isEmpty()) return Collections.EMPTY_LIST;

        return listGeoJsonInfos(context, ids, 0, false, null);
    }

    /**
     * Parses one waypoint per non-empty line with columns name, lat, lon, comment and icon index;
     * extra columns are ignored. Returns two lists: index 0 holds rows with a name and coordinates
     * in range, index 1 holds the rest. Each line's time is one millisecond after the previous
     * one, starting now, so the times keep file order.
     */
    public static List[] loadCsvFile(File file) {
        final String text = BookmarkStorage.readFileString(file);
        logGeoJson("loadCsvFile: file loaded");
        final ArrayList<Waypoint> valid = new ArrayList<Waypoint>();
        final ArrayList<Waypoint> invalid = new ArrayList<Waypoint>();
        final String[] lines = text.split("\n");
        long time = System.currentTimeMillis();
        for (int i = 0; i < lines.length; i++) {
            // Trimming also drops a trailing carriage return, so files with CRLF line ends parse
            // the same as LF.
            final String line = lines[i].trim();
            if (line.length() == 0) continue;

            final Waypoint wp = new Waypoint();
            wp.clear();
            // 10000 lies outside any valid coordinate, so a missing or unparsable lat or lon fails
            // the range check and the row goes to the invalid list.
            wp.lon = 10000.0;
            wp.lat = 10000.0;
            int pos = 0;
            int col = 0;
            while (pos < line.length()) {
                final int sep = line.indexOf(",", pos);
                // Example: the line Tokyo,35.68,139.76,Station,3 gives name Tokyo, lat 35.68, lon
                // 139.76, comment Station and pin index 3 after clampPinIndex.
                final String value = unquote(sep < 0 ? line.substring(pos) : line.substring(pos, sep));
                if (col == 0) {
                    wp.name = value;
                } else if (col == 1) {
                    try {
                        wp.lat = Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        // keep invalid marker
                    }
                } else if (col == 2) {
                    try {
                        wp.lon = Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        // keep invalid marker
                    }
                } else if (col == 3) {
                    wp.comment = value;
                } else if (col == 4) {
                    short icon = wp.iconId;
                    final int[] icons = CommonGraphics.pinDrawableIds;
                    try {
                        icon = Short.parseShort(value);
                    } catch (NumberFormatException e) {
                        // keep current icon
                    }
                    // An unparsable icon keeps the waypoint's current iconId, which is still
                    // passed through clampPinIndex.
                    wp.iconId = CommonGraphics.clampPinIndex(icon);
                }
                if (sep < 0) {
                    break;
                }
                pos = sep + 1;
                col++;
            }
            // Time advances for invalid rows too, so each timestamp reflects the line's position
            // among the non-empty lines.
            final long nextTime = 1L + time;
            wp.time = new Date(time);
            final String name = wp.name;
            // Example: a row with lat 91 or an empty name goes to the invalid list and is logged.
            if (name != null && !"".equals(name) && Math.abs(wp.lat) <= 90.0 && Math.abs(wp.lon) <= 180.0) {
                valid.add(wp);
            } else {
                invalid.add(wp);
                logGeoJson("csv err:".concat(line));
            }
            time = nextTime;
        }
        return new List[]{valid, invalid};
    }

    /**
     * Builds EXIF for jpgOut from src's metadata and writes it around jpgIn's image data, with the
     * width and height tags set to the given size. It first reuses Sanselan's output set from src.
     * If that gives nothing, it rebuilds a set from readExifMetadata plus readExifGps. If both
     * give nothing, jpgIn is copied unchanged. Returns true when a file was written.
     */
    public static boolean writeGeotaggedJpeg(File src, File jpgIn, File jpgOut,
            final int jpgWidth, final int jpgHeight) {
        logExif("#" + src.getAbsolutePath() + ":" + jpgIn.getAbsolutePath());
        TiffOutputSet oset = null;
        try {
            final JpegImageMetadata imageMeta = (JpegImageMetadata) Sanselan.getMetadata(src);
            if (imageMeta != null) {
                TiffImageMetadata attrInfo = imageMeta.getExif();
                if (attrInfo != null) {
                    oset = attrInfo.getOutputSet();
                    final int bo = oset.byteOrder;

                    final TiffOutputDirectory s = oset.getOrCreateExifDirectory();
                    final TagInfo t = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH;
                    // The old width and height fields are removed before the new ones are added,
                    // so the directory holds only the new values.
                    s.removeField(t);
                    final TagInfo t2 = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH;
                    s.removeField(t2);

                    putExifTag(s, t, jpgWidth, bo);
                    putExifTag(s, t2, jpgHeight, bo);

                    logExif("reuse oset");
                }
            }
        } catch (Exception e) {
            // Any failure while reusing src's metadata is only logged, and oset stays null or
            // partly updated for the checks below.
            logExif(e.toString());
        }
        if (oset == null) {
            ExifInfo exif = readExifMetadata(src.getAbsolutePath());
            if (exif != null) {
                exif.imageWidth = jpgWidth;
                exif.imageHeight = jpgHeight;
                try {
                    oset = buildOsetFromExif(exif);
                    float[] point = readExifGps(src.getAbsolutePath());
                    if (point != null) {
                        // readExifGps returns {lat, lon}, while setGPSInDegrees takes longitude
                        // first, hence index 1 before index 0.
                        oset.setGPSInDegrees(point[1], point[0]);
                    }
                    logExif("new oset");
                } catch (ImageWriteException e) {
                    // A write error while building the set is rethrown unchecked, so it leaves
                    // this method instead of falling back to a plain copy.
                    throw new RuntimeException(e);
                }
            }
        }
        // The plain copy counts as success, so a true result does not mean new EXIF was written.
        if (oset == null) {
            logExif("oset null");
            try {
                BookmarkStorage.copyFile(jpgIn, jpgOut);
            } catch (Exception e) {
                logExif(e.toString());
                return false;
            }
            return true;
        }
        OutputStream os = null;
        try {
            os = new FileOutputStream(jpgOut);
            os = new BufferedOutputStream(os);

            // Lossless rewrite: only the EXIF segment is replaced while jpgIn's image data is
            // streamed into os. The finally block closes the buffered stream, which also closes
            // the file.
            new ExifRewriter(1).updateExifMetadataLossless(jpgIn, os, oset);
            return true;
        } catch (Exception e) {
            logExif(e.toString());
        } finally {
            if (os != null) try {
                os.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return false;
    }

    /**
     * Null values are skipped, which lets buildOsetFromExif pass ExifInfo fields that were never
     * filled straight through.
     */
    public static void putExifTag(TiffOutputDirectory s, TagInfo tagInfo, Number n, int byteOrder) throws ImageWriteException {
        if (n != null) {
            s.add(TiffOutputField.create(tagInfo, byteOrder, n));
        }
    }

    /**
     * Creates a fresh output set that holds only the listed camera fields, each added only when
     * present, using byte order 77 for the set and for every field.
     */
    public static TiffOutputSet buildOsetFromExif(ExifInfo ex) throws ImageWriteException {
        final TiffOutputSet s = new TiffOutputSet(77);
        final TiffOutputDirectory e = s.getOrCreateExifDirectory();
        TagInfo t = ExifTagConstants.EXIF_TAG_MAKE;
        if (ex.make != null) {
            e.add(TiffOutputField.create(t, 77, ex.make));
        }

        t = ExifTagConstants.EXIF_TAG_MODEL;
        if (ex.model != null) {
            e.add(TiffOutputField.create(t, 77, ex.model));
        }

        putExifTag(e, ExifTagConstants.EXIF_TAG_ISO, ex.iso, 77);
        putExifTag(e, ExifTagConstants.EXIF_TAG_EXPOSURE_TIME, ex.exposureTime, 77);
        putExifTag(e, ExifTagConstants.EXIF_TAG_FNUMBER, ex.fNumber, 77);
        putExifTag(e, ExifTagConstants.EXIF_TAG_SHUTTER_SPEED_VALUE, ex.shutterSpeedValue, 77);
        putExifTag(e, ExifTagConstants.EXIF_TAG_APERTURE_VALUE, ex.aperture, 77);
        putExifTag(e, ExifTagConstants.EXIF_TAG_FOCAL_LENGTH, ex.focalLength, 77);

        t = ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL;
        if (ex.dateText != null) {
            e.add(TiffOutputField.create(t, 77, ex.dateText));
        }

        putExifTag(e, ExifTagConstants.EXIF_TAG_ORIENTATION, ex.orientation, 77);
        putExifTag(e, ExifTagConstants.EXIF_TAG_FLASH, ex.flash, 77);
        putExifTag(e, ExifTagConstants.EXIF_TAG_WHITE_BALANCE_1, ex.whiteBalance, 77);
        putExifTag(e, ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, ex.imageWidth, 77);
        putExifTag(e, ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, ex.imageHeight, 77);
        return s;
    }

    public static void showItemMenu(MainAct act, AlertDialog dialog, GeoJsonListAdapter adapter, PaintConfig info,
            MainActCallback mcb) {
        // The menu entries come from the gsu_manage_menu array. DialogClickHandler receives the
        // chosen layer, the manage dialog and its adapter, so the handler can refresh or close
        // them.
        final String[] items = act.getResources().getStringArray(R.array.gsu_manage_menu);
        new AlertDialog.Builder(act).setTitle(info.name)
                .setItems(items, new DialogClickHandler(info, act, dialog, adapter, mcb, 2))
                .show();
    }

    /**
     * Only a successful picker result is kept: the returned tree URI is persisted under
     * importRoot. A cancelled result leaves the saved URI as it was.
     */
    public static void onSafResult(Activity act, Intent data, int resultCode, String importRoot) {
        if (resultCode == Activity.RESULT_OK) {
            final Uri fixUri = data.getData();
            saveSafUri(act, importRoot, fixUri);
            final String msg = "SAF fixed:" + fixUri;
            if (MainAct.debugMode) {
                Log.d("**chiz SafUtil", msg);
            }
        }
    }

    /**
     * Returns everything after the first "]", minus one leading separator: "[SAF@GJIMPORT]/a/b.gj"
     * gives "a/b.gj", and "[X]" alone gives "". A path with no "]" comes back whole, again minus a
     * leading separator.
     */
    public static String stripBracketPrefix(String path) {
        if (path.length() <= path.indexOf("]") + 1) {
            return "";
        }
        String ret = path.substring(path.indexOf("]") + 1);
        if (ret.startsWith(File.separator)) ret = ret.substring(1, ret.length());
        return ret;
    }

    /**
     * Example: "[SAF@GJIMPORT]/a/b.gj" gives "[SAF@GJIMPORT]", which is also the preference key of
     * its tree URI. Any "[SAF]..." path maps to SETTSAFROOT instead, and a path without "]" gives
     * the empty string.
     */
    public static String getSafRoot(String path) {
        if (path.startsWith("[SAF]")) {
            return SETTSAFROOT;
        }
        return path.substring(0, path.indexOf("]") + 1);
    }

    /**
     * Resolves "[ROOT]sub/.../name" to a document. It returns null when the root has no saved URI,
     * the root's tree document when the sub-path is empty, and otherwise the named file inside its
     * parent directory. With the shared client, paths that failed once are answered with null,
     * without any query, until openSafOutputStream removes them.
     */
    public static app.archive.SafDocument findSafDocument(Context context, String path) {
        final String root = getSafRoot(path);
        if (getSafUri(context, root) == null) {
            return null; // 失効確定
        }
        final String sub = stripBracketPrefix(path);

        final ContentProviderClient cpc = getSafClient(root);
        synchronized (syncLock) {
            final HashSet failedSet;

            if (cpc != null) {
                failedSet = (HashSet) MapOverlay.safAccess.c;
                if (failedSet.contains(path)) { // ファイルが取得出来なかったPATHは調べない
                    return null;
                }
            } else {
                failedSet = null;
            }

            // resolveSafDocument returns the directory that holds the last segment, creating
            // missing directories on the way.
            app.archive.SafDocument dt = resolveSafDocument(context, root, sub, cpc);
            if (dt == null) {
                if (failedSet != null) {
                    failedSet.add(path);
                }
                return null;
            }

            // An empty sub-path means the tree root itself is the answer, so no file lookup
            // follows.
            if (sub.length() != 0) {
                final String[] subs = sub.split(File.separator);
                final String fileName = subs[subs.length - 1];

                // Only the last segment is looked up here, in the directory found above.
                dt = app.archive.SafHelper.findFileDirect(dt.context, cpc, dt.uri, fileName);
            }

            // ファイルが取得出来なかったPATHを追加する
            if (failedSet != null && dt == null) {
                failedSet.add(path);
            }
            return dt;
        }
    }

    /**
     * Returns null for any other root, or when MapOverlay.safAccess is unset. Callers then use a
     * ContentResolver and skip both caches.
     */
    public static ContentProviderClient getSafClient(String root) {
        if (MapOverlay.safAccess != null && root.equals(SETTSAFROOT)) {
            return (ContentProviderClient) MapOverlay.safAccess.b;
        }
        return null;
    }

    /**
     * Walks the tree from the root's saved URI down to the directory that holds the last segment
     * of nakedPath, creating each missing directory; any failure returns null. Example: "a/b/c.gj"
     * gives cache key "a/b" and walks "a" then "b", while "c.gj" alone returns the tree root. With
     * the shared client, results are cached by that key. A cached null counts as a miss, so a
     * failed walk is tried again next time.
     */
    public static app.archive.SafDocument resolveSafDocument(Context context, String root, String nakedPath,
            ContentProviderClient cpc) {
        final HashMap dirFileCache;

        if (getSafClient(root) != null) {
            // use cache
            dirFileCache = (HashMap) MapOverlay.safAccess.d;
        } else {
            dirFileCache = null;
        }

        final String separator = File.separator;
        final String sub;
        if (nakedPath.contains(separator)) {
            sub = nakedPath.substring(0, nakedPath.lastIndexOf(separator));
        } else {
            sub = ""; // rootPath
        }

        // キャッシュ確認
        if (dirFileCache != null) {
            app.archive.SafDocument cached = (app.archive.SafDocument) dirFileCache.get(sub);
            if (cached != null) {
                final String msg = "used dirFileCache:" + sub;
                if (MainAct.debugMode) {
                    Log.d("**chiz SafUtil", msg);
                }
                return cached;
            }
        }

        // getSafUri is not checked again here; both callers check it before calling.
        app.archive.SafDocument dt = app.archive.SafDocument.fromTreeUri(context, getSafUri(context, root));
        final String[] subs = nakedPath.split(separator);
        if (subs.length == 1) { // no sub-path
            if (dirFileCache != null) {
                dirFileCache.put("", dt);
            }
            return dt;
        }

        // subs2 drops the final segment, which is the file name and not a directory to walk.
        final int count = subs.length - 1;
        final String[] subs2 = new String[count];
        System.arraycopy(subs, 0, subs2, 0, count);
        final Context docContext = dt.context;
        final ContentResolver resolver;
        // Exactly one of cpc and resolver is used for the queries below, chosen once before the
        // walk.
        if (cpc == null) {
            resolver = docContext.getContentResolver();
        } else {
            app.archive.SafHelper.logDebug("use CPC findFileSequence:" + count);
            resolver = null;
        }

        // walk down the directories, creating missing ones; any failure gives null
        app.archive.SafDocument result = null;
        Uri docUri = dt.uri;
        try {
            for (int i = 0; i < count; i++) {
                final String name = subs2[i];
                final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(docUri,
                        DocumentsContract.getDocumentId(docUri));
                app.archive.SafHelper.logDebug("query start");
                final String[] projection = app.archive.SafHelper.projection;
                final Cursor cursor;
                // Each row is read with column 0 as the document id and column 1 as the display
                // name, so SafHelper.projection must keep that order.
                if (cpc != null) {
                    cursor = cpc.query(childrenUri, projection, null, null, null);
                } else {
                    cursor = resolver.query(childrenUri, projection, null, null, null);
                }
                boolean found = false;
                try {
                    app.archive.SafHelper.logDebug("query finish");
                    while (cursor.moveToNext()) {
                        final String docId = cursor.getString(0);
                        if (name.equals(cursor.getString(1))) {
                            docUri = DocumentsContract.buildDocumentUriUsingTree(docUri, docId);
                            found = true;
                            break;
                        }
                    }
                } finally {
                    if (cursor != null) {
                        app.archive.SafHelper.closeCursor(cursor);
                    }
                }
                if (!found) {
                    // A missing directory is created instead of failing, so even lookups for
                    // reading can add empty directories.
                    docUri = app.archive.SafHelper.createDocument(docContext, docUri, "vnd.android.document/directory", name);
                }
                // Each step's document becomes the parent for the next query, so docUri always
                // points at the deepest directory reached so far.
                dt = new app.archive.SafDocument(docContext, docUri);
            }
            result = dt;
        } catch (Exception e) {
            // not found
        }

        if (dirFileCache != null) {
            dirFileCache.put(sub, result);
        }

        return result;
    }

    /**
     * Opens a stream for writing at a SAF path, creating the file and any missing parent
     * directories; mimeType defaults to application/octet-stream. Returns null when the root has
     * no saved URI, the directory or file cannot be made, or the provider refuses the open. The
     * caller owns the stream and must close it.
     */
    public static OutputStream openSafOutputStream(Context context, String path, String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }
        final String root = getSafRoot(path);
        if (getSafUri(context, root) == null) {
            return null; // 失効確定
        }
        final String sub = stripBracketPrefix(path);

        final ContentProviderClient cpc = getSafClient(root);
        synchronized (syncLock) {
            // Removing the path from the failed set lets later reads find the file this call may
            // create.
            if (cpc != null) {
                // 書き込み時、復活可能性あり
                ((HashSet) MapOverlay.safAccess.c).remove(path);
            }

            final app.archive.SafDocument dir = resolveSafDocument(context, root, sub, cpc);
            if (dir == null) return null;

            final String[] subs = sub.split(File.separator);
            final String fileName = subs[subs.length - 1];

            // An existing file is reused and its content is opened for writing. Otherwise a new
            // document of mimeType is created in the parent directory.
            app.archive.SafDocument dt = app.archive.SafHelper.findFileDirect(dir.context, cpc, dir.uri, fileName);
            if (dt == null) {
                final Uri parentUri = dir.uri;
                final Context docContext = dir.context;
                final Uri fileUri = app.archive.SafHelper.createDocument(docContext, parentUri, mimeType, fileName);
                dt = fileUri != null ? new app.archive.SafDocument(docContext, fileUri) : null;
                if (dt == null) return null;
            }

            try {
                return context.getContentResolver().openOutputStream(dt.uri);
            } catch (FileNotFoundException e) {
                return null; // 失効検知
            }
        }
    }

    /**
     * Does the same lookup as findSafDocument. On success, the document and its open input stream
     * are wrapped in a RouteApi with the stream in payload, and the caller must close it.
     */
    public static RouteApi openSafInputStream(Context context, String path) {
        synchronized (syncLock) {
            // findSafDocument takes syncLock again; Java monitors are reentrant, so this does not
            // block.
            app.archive.SafDocument dt = findSafDocument(context, path);
            if (dt != null) {
                try {
                    final RouteApi hld = new RouteApi(dt, 0, null);
                    hld.payload = context.getContentResolver().openInputStream(dt.uri);
                    return hld;
                } catch (FileNotFoundException e) {
                    return null; // 失効検知
                }
            }
        }
        return null;
    }

    /**
     * Returns the provider's delete result, or false when the path does not resolve or the
     * document is already gone.
     */
    public static boolean deleteSafDocument(Context context, String path) {
        synchronized (syncLock) {
            app.archive.SafDocument dt = findSafDocument(context, path);
            if (dt != null) {
                boolean result = false;
                final Context doCx = dt.context;
                final Uri doUri = dt.uri;
                try {
                    result = DocumentsContract.deleteDocument(doCx.getContentResolver(), doUri);
                } catch (FileNotFoundException e) {
                    // 失効確定
                }
                return result;
            }
        }
        return false;
    }

    /**
     * Ids are stored as one comma-separated string, so "3,7" gives [3, 7], and non-numeric entries
     * are skipped. The empty case returns the immutable Collections.EMPTY_LIST, so callers must
     * copy it before changing it, as showManageDialog does.
     */
    public static List<Integer> getGroupIds(Context context) {
        final String value = getPrefs(context).getString(P_GROUP, "");
        if (TextUtils.isEmpty(value)) {
            return Collections.EMPTY_LIST;
        }
        final String[] strings = TextUtils.split(value, ",");
        final ArrayList<Integer> ints = new ArrayList<Integer>();
        for (String s : strings) {
            try {
                ints.add(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                // skip broken entry
            }
        }
        return ints;
    }

    /**
     * Writes the inverse of getGroupIds, e.g. [3, 7] gives "3,7". apply() makes the value visible
     * to getGroupIds at once while the disk write happens later.
     */
    public static void saveGroupIds(Context context, List<Integer> groupIds) {
        final StringBuilder sb = new StringBuilder();
        for (Integer id : groupIds) {
            if (sb.length() != 0) sb.append(",");
            sb.append(id);
        }
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(P_GROUP, sb.toString());
        editor.apply();
    }

    /**
     * bookmarkCount gets PKEY_VIEW_OUTLINE (default red), mediaCount PKEY_VIEW_LINE_WIDTH (5),
     * trackCount PKEY_VIEW_ALPHA (255) and batchAreaCount PKEY_VIEW_TEXT_SIZE (20). mapCount gets
     * PKEY_EDIT_OUTLINE (red) and alarmCount PKEY_EDIT_ALPHA (100).
     */
    public static ImportCounts loadViewSettings(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        final ImportCounts ret = new ImportCounts();
        ret.bookmarkCount = prefs.getInt(PKEY_VIEW_OUTLINE, Color.RED);
        ret.mediaCount = prefs.getInt(PKEY_VIEW_LINE_WIDTH, 5);
        ret.trackCount = prefs.getInt(PKEY_VIEW_ALPHA, 255);
        ret.batchAreaCount = prefs.getInt(PKEY_VIEW_TEXT_SIZE, 20);

        ret.mapCount = prefs.getInt(PKEY_EDIT_OUTLINE, Color.RED);
        ret.alarmCount = prefs.getInt(PKEY_EDIT_ALPHA, 100);
        return ret;
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("GJU", Context.MODE_PRIVATE);
    }

    /**
     * Reads the tab-separated "id,order" pairs from the dorder file in the GeoJSON directory, so
     * "3,0\t7,1" gives {3=0, 7=1}. Any failure stops parsing and keeps the pairs read so far; in
     * debug mode the failure is rethrown.
     */
    public static HashMap<Integer, Integer> loadDisplayOrder(Context context) {
        final File orderFile = new File(getGeoJsonDir(context), "dorder");
        final HashMap<Integer, Integer> current = new HashMap<Integer, Integer>();
        try {
            final String[] ary = BookmarkStorage.readFileString(orderFile).split("\t");
            for (String e : ary) {
                // Empty pieces, such as the one after a trailing tab, are skipped rather than
                // treated as broken pairs.
                if (TextUtils.isEmpty(e)) continue;
                final String[] s2 = e.split(",");
                final int id = Integer.parseInt(s2[0]);
                final int or = Integer.parseInt(s2[1]);
                current.put(id, or);
            }
        } catch (Exception e) {
            if (GeoJsonParser.debug) throw e;
        }
        return current;
    }

    /**
     * Takes the last path segment of the URI's string form and passes it through
     * SettingsStore.urlDecode for display.
     */
    public static String getUriFileName(Uri u) {
        return SettingsStore.urlDecode(new File(u.toString()).getName());
    }

    /**
     * Taking the persistable read and write grant keeps the tree URI usable after the app
     * restarts. A null URI stores an empty string, which getSafUri treats as no folder.
     */
    public static void saveSafUri(Activity act, String uriKey, Uri fixUri) {
        if (fixUri != null) {
            final ContentResolver cr = act.getContentResolver();
            cr.takePersistableUriPermission(fixUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // save 'Uri' into SharedPreferences
        final SharedPreferences.Editor edit =
                act.getSharedPreferences(PREFS_NAME_IMPORT, Context.MODE_PRIVATE).edit();
        edit.putString(uriKey, fixUri == null ? "" : fixUri.toString());

        edit.apply();
    }

    /**
     * The work directory is cleared and recreated, and the progress dialog is shown, before
     * BackgroundTask4 starts with the list, dialog, directory and finish callback.
     */
    public static void importGeoJsonFilesAsync(Activity activity, List list, Runnable onFinish) {
        final File workDir = new File(activity.getCacheDir(), "importGeoJsonFileAsync");
        BookmarkStorage.deleteRecursively(workDir);
        workDir.mkdirs();
        final DetachSafeProgressDialog pd =
                BookmarkStorage.createProgressDialog(activity, activity.getString(R.string.gsu_importprog));
        pd.show();
        new BackgroundTask4(list, pd, workDir, activity, onFinish).start();
    }

    /**
     * Runs once per process: after packageName is set, later calls return at once. signatureHash
     * is the first signer's fingerprint with colons removed, so "AB:CD:EF" becomes "ABCDEF", and
     * it stays empty if the lookup fails. API 28 and up read signingInfo; older versions read the
     * signatures array.
     */
    public static void loadAppIdentity(Context context) {
        if (packageName != null) {
            return;
        }
        packageName = AppUtil.getPackageName(context);
        String fingerprint = "";
        try {
            final PackageManager packageManager = context.getPackageManager();
            final String pkg = context.getPackageName();
            fingerprint = Build.VERSION.SDK_INT >= 28
                    ? AppUtil.getSignatureFingerprint(
                            packageManager.getPackageInfo(pkg, 134217728).signingInfo.getApkContentsSigners()[0])
                    : AppUtil.getSignatureFingerprint(packageManager.getPackageInfo(pkg, 64).signatures[0]);
        } catch (Exception e) {
            // keep empty
        }
        signatureHash = fingerprint.replace(":", "");
    }

    /**
     * Reports a panorama when the dumped XMP text contains "/panorama/". A missing XMP directory
     * or any read failure gives false.
     */
    public static boolean isPanoramaXmp(String path) {
        try {
            XmpDirectory xmpVal = (XmpDirectory) ImageMetadataReader.readMetadata(new File(path)).getFirstDirectoryOfType(XmpDirectory.class);
            logExif("START XMP");
            if (xmpVal != null) {
                final XMPMeta xmpMeta = xmpVal.getXMPMeta();
                if (xmpMeta != null) {
                    final StringBuffer buf = new StringBuffer(512);
                    buf.append(xmpMeta.dumpObject());
                    final String s = buf.toString();
                    if (s != null && s.contains("/panorama/")) {
                        logExif("isPano");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            logExif("Unable to extract XMP metadata from image at " + path + e);
        }
        return false;
    }

    /**
     * Returns the empty string for coordinates that UtmProjection rejects with
     * IllegalArgumentException.
     */
    public static String toUtmString(double lat, double lon) {
        final UtmProjection formatter = new UtmProjection();
        try {
            return formatter.toUtm(lat, lon);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Formats an MGRS code and returns "" for rejected coordinates. When the result contains the
     * all-zero digit pattern, the code is computed again with MGRSCoord at precision 5. The first
     * space-separated part is kept whole, and only the first four characters of the second and
     * third parts are kept.
     */
    public static String toMgrsString(double lat, double lon, boolean spaced) {
        final GridCodeFormatter formatter = new GridCodeFormatter();
        final String result;
        try {
            result = formatter.formatCode(lat, lon, spaced);
        } catch (IllegalArgumentException e) {
            return "";
        }
        // Because && binds tighter than ||, this reads as spaced with "0000 0000" or unspaced with
        // "00000000".
        if (spaced && result.contains("0000 0000") || !spaced && result.contains("00000000")) {
            // convert again with precision 5 and cut the digits down to 4
            final String mgrs = MGRSCoord.fromLatLon(Angle.fromDegrees(lat), Angle.fromDegrees(lon), null, 5).toString();
            if (mgrs == null) {
                throw new IllegalArgumentException("String Is Null");
            }
            if (mgrs.length() == 0) {
                throw new IllegalArgumentException("String Is Empty");
            }
            final String[] parts = mgrs.split(" ");
            final StringBuilder sb = new StringBuilder();
            sb.append(parts[0]);
            if (spaced) {
                sb.append(" ");
            }
            sb.append(parts[1].substring(0, 4));
            if (spaced) {
                sb.append(" ");
            }
            return sb.append(parts[2].substring(0, 4)).toString();
        }
        return result;
    }

    /**
     * The bytes go through a uniquely named temp file because loadGpxFile works on files. The file
     * is deleted even when parsing throws.
     */
    public static ArrayList loadGpxBytes(Context context, byte[] data) throws WrapperException {
        final File tmp = new File(context.getCacheDir(), "loadGpxFile-pgcb" + System.currentTimeMillis());
        try {
            BookmarkStorage.writeBytesToFile(tmp, data, false);
            logNdk("saved:" + tmp.getAbsolutePath());
            return loadGpxFile(context, tmp, false);
        } finally {
            tmp.delete();
        }
    }

    /**
     * Collects camera fields from the IFD0, Exif SubIFD and XMP directories into an ExifInfo. If
     * either EXIF directory is absent, the resulting exception makes the whole method return null.
     * The date prefers DateTimeOriginal over IFD0 DateTime, orientation defaults to 0, and
     * isPanorama comes from the XMP text.
     */
    public static ExifInfo readExifMetadata(String path) {
        try {
            Metadata metad = ImageMetadataReader.readMetadata(new File(path));
            ExifInfo exi = new ExifInfo();
            logExif("ED:" + path);
            ExifIFD0Directory exifDir = (ExifIFD0Directory) metad.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (exifDir.containsTag(TAG_MAKE)) {
                String content = exifDir.getString(TAG_MAKE);
                logExif("make:" + content);
                exi.make = content;
            }

            if (exifDir.containsTag(TAG_MODEL)) {
                String content = exifDir.getString(TAG_MODEL);
                logExif("model:" + content);
                exi.model = content;
            }

            if (exifDir.containsTag(TAG_ORIENTATION)) {
                int content = exifDir.getInt(TAG_ORIENTATION);
                logExif("orientation:" + content);
                exi.orientation = content;
            } else {
                exi.orientation = 0;
            }

            ExifSubIFDDirectory subDir = (ExifSubIFDDirectory) metad.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (subDir.containsTag(TAG_DATETIME_ORIGINAL)) {
                String content = subDir.getString(TAG_DATETIME_ORIGINAL);
                logExif("dateTimeOrg:" + content);
                exi.dateText = content;
            } else if (exifDir.containsTag(TAG_DATETIME)) {
                String content = exifDir.getString(TAG_DATETIME);
                logExif("dateTime:" + content);
                exi.dateText = content;
            }
            if (subDir.containsTag(TAG_ISO_EQUIVALENT)) {
                // Some files store ISO as an array; when getInt fails, the first element is used.
                int i;
                try {
                    i = subDir.getInt(TAG_ISO_EQUIVALENT);
                } catch (MetadataException e) {
                    logExif("ISO as intary");
                    i = subDir.getIntArray(TAG_ISO_EQUIVALENT)[0];
                }
                logExif("ISO:" + i);
                exi.iso = i;
            }

            if (subDir.containsTag(TAG_EXPOSURE_TIME)) {
                double i = subDir.getDouble(TAG_EXPOSURE_TIME);
                logExif("Exposure time:" + i);
                // A zero or negative exposure time is not stored.
                if (i > 0) exi.exposureTime = i;
            }
            if (subDir.containsTag(TAG_FNUMBER)) {
                double i = subDir.getDouble(TAG_FNUMBER);
                logExif("F number:" + i);
                exi.fNumber = i;
            }
            if (subDir.containsTag(TAG_FOCAL_LENGTH)) {
                double i = subDir.getDouble(TAG_FOCAL_LENGTH);
                logExif("Focal Length:" + i);
                exi.focalLength = i;
            }
            if (subDir.containsTag(TAG_SHUTTER_SPEED)) {
                double expo = subDir.getDouble(TAG_SHUTTER_SPEED);
                // The tag holds an APEX value, so the denominator is 2 to that power, rounded: 7.0
                // gives 128.5, which truncates to 128 and is stored in exposure, while the raw
                // value goes to shutterSpeedValue.
                int i = (int) (Math.pow(2.0d, expo) + 0.5d);
                logExif("Shutter speed:" + i);
                exi.exposure = i;
                exi.shutterSpeedValue = expo;
            }
            if (subDir.containsTag(TAG_APERTURE)) {
                double i = subDir.getDouble(TAG_APERTURE);
                logExif("Aperture:" + i);
                exi.aperture = i;
            }
            if (subDir.containsTag(TAG_FLASH)) {
                int i = subDir.getInt(TAG_FLASH);
                logExif("flash:" + i);
                exi.flash = i;
            }
            if (subDir.containsTag(TAG_WHITE_BALANCE)) {
                int i = subDir.getInt(TAG_WHITE_BALANCE);
                logExif("whiteBalance:" + i);
                exi.whiteBalance = i;
            }
            if (subDir.containsTag(TAG_EXIF_IMAGE_WIDTH)) {
                int i = subDir.getInt(TAG_EXIF_IMAGE_WIDTH);
                logExif("imageWidth:" + i);
                exi.imageWidth = i;
            }
            if (subDir.containsTag(TAG_EXIF_IMAGE_HEIGHT)) {
                int i = subDir.getInt(TAG_EXIF_IMAGE_HEIGHT);
                logExif("imageHeight:" + i);
                exi.imageHeight = i;
            }

            {
                XmpDirectory xmpVal = (XmpDirectory) metad.getFirstDirectoryOfType(XmpDirectory.class);
                exi.isPanorama = false;
                if (xmpVal != null) {
                    final XMPMeta xm = xmpVal.getXMPMeta();
                    if (xm != null) {
                        StringBuffer buf = new StringBuffer(512);
                        buf.append(xm.dumpObject());
                        String s = buf.toString();
                        if (s != null && s.contains("/panorama/")) {
                            exi.isPanorama = true;
                            // simple text parse of the XMP source
                            int tagStart = s.indexOf("SourcePhotosCount");
                            if (tagStart > 0) {
                                tagStart += 1;
                                try {
                                    tagStart = s.indexOf("\"", tagStart) + 1;
                                    int tagEnd = s.indexOf("\"", tagStart);
                                    Integer i = Integer.valueOf(s.substring(tagStart, tagEnd));
                                    logExif("gpanoSourcePhotosCount:" + i.intValue());
                                } catch (Exception e) {
                                    logExif(e.toString());
                                }
                            }
                        }
                    }
                }
            }
            logExif("isPanorama:" + exi.isPanorama);

            return exi;
        } catch (Exception e) {
            logExif("4:Unable to extract EXIF metadata from image at " + path + e);
            return null;
        }
    }

    /**
     * Lists the given StorageFile targets as checked rows. Every path starts in selectedTargets
     * and every box in importCheckBoxes, which the listeners update. With withGroup, a group
     * chooser is shown whose first entry, id 100000 with the add-group label, is the initial
     * choice, followed by the saved groups. The callback goes to the confirm, dismiss and cancel
     * handlers.
     */
    public static void showCsvImportDialog(Activity activity, List list, String title, ResultCallback3 callback,
            boolean withGroup) {
        final float density = AppUtil.getDisplayMetrics(activity).density;
        importCheckBoxes = new HashSet<>();
        selectedTargets = new HashSet<>(list.size());
        for (StorageFile target : (List<StorageFile>) list) {
            selectedTargets.add(target.path);
        }
        final int padV = (int) (10.0F * density);
        final TableLayout table = new TableLayout(activity);
        for (StorageFile target : (List<StorageFile>) list) {
            final ViewGroup row = new TableRow(activity);
            final CompoundButton check = new CheckBox(activity);
            check.setChecked(true);
            check.setOnCheckedChangeListener(new CheckChangeListener3(0, target));
            row.addView(check);
            importCheckBoxes.add(check);
            final TextView label = new TextView(activity);
            label.setText(target.getFileName());
            label.setPadding((int) (5.0F * density), padV, 0, padV);
            label.setTextColor(-1);
            label.setTextSize(1, 15.0F);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(label);
            // Column 1 holds the label. Making it shrinkable and stretchable lets long names fill
            // the row and end in an ellipsis.
            table.setColumnShrinkable(1, true);
            table.setColumnStretchable(1, true);
            table.addView(row, new TableLayout.LayoutParams(-1, -2));
        }
        final View view = activity.getLayoutInflater().inflate(R.layout.csv_importlist, null);
        ((LinearLayout) view.findViewById(R.id.llCsvImportList)).addView(table);
        ((Button) view.findViewById(R.id.btnCsvImportAll)).setOnClickListener(new DrawOrderClickListener(0));
        final Button groupButton = (Button) view.findViewById(R.id.btnspi_groupselect);
        if (withGroup) {
            final HashMap groups = BookmarkStorage.loadBookmarkMap(activity);
            final String[] names = new String[groups.size() + 1];
            final int[] ids = new int[groups.size() + 1];
            ids[0] = 100000;
            names[0] = activity.getString(R.string.ba_addgroup);
            int i = 1;
            for (Map.Entry entry : (Set<Map.Entry>) groups.entrySet()) {
                final Integer key = (Integer) entry.getKey();
                final String[] value = (String[]) entry.getValue();
                ids[i] = key;
                names[i] = value[0];
                i++;
            }
            groupButton.setText(names[0]);
            final GroupListDialog chooser = new GroupListDialog(activity, 2, names, ids, 0);
            groupButton.setOnClickListener(new AutoHideCloseListener(chooser, activity, groupButton, 3));
            // The tag carries the current choice as an (id, name) pair, starting at the first
            // entry.
            groupButton.setTag(new Pair(Integer.valueOf(ids[0]), names[0]));
            view.findViewById(R.id.llCsvImportGroup).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.llCsvImportGroup).setVisibility(View.GONE);
        }
        final Dialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(view)
                .setPositiveButton(R.string.max_external5, new InputDialogClickListener(activity, withGroup, groupButton, callback))
                .setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(19)).show();
        // Reset after show(), so only a later confirm can set it before the dismiss handler runs.
        importConfirmed = false;
        dialog.setOnDismissListener(new DismissHandler3(4, callback));
        dialog.setOnCancelListener(new CancelHandler(2, callback));
    }

    /**
     * Date lookup order is SubIFD DateTimeOriginal, then IFD0 DateTime, then SubIFD
     * DateTimeDigitized, parsed with ExifInfo.EXIF_DATE_FORMAT. Returns null when none is present,
     * a directory is missing or parsing fails.
     */
    public static Date readExifDate(String path) {
        logExif("Attempting to extract EXIF date/time from image at " + path);
        try {
            String dateStr = null;
            Metadata metad = ImageMetadataReader.readMetadata(new File(path));
            ExifIFD0Directory exifDir = (ExifIFD0Directory) metad.getFirstDirectoryOfType(ExifIFD0Directory.class);
            ExifSubIFDDirectory subDir = (ExifSubIFDDirectory) metad.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (subDir.containsTag(TAG_DATETIME_ORIGINAL)) {
                dateStr = subDir.getString(TAG_DATETIME_ORIGINAL);
                logExif("TAG_DATETIME_ORIGINAL");
            } else if (exifDir.containsTag(TAG_DATETIME)) {
                dateStr = exifDir.getString(TAG_DATETIME);
                logExif("TAG_DATETIME");
            } else if (subDir.containsTag(TAG_DATETIME_DIGITIZED)) {
                dateStr = subDir.getString(TAG_DATETIME_DIGITIZED);
                logExif("TAG_DATETIME_DIGITIZED");
            }
            logExif("tag value:" + dateStr);
            if (dateStr != null) {
                return ExifInfo.EXIF_DATE_FORMAT.parse(dateStr);
            } else {
                logExif("No date/time tags were found");
                return null;
            }
        } catch (Exception e) {
            logExif("Unable to extract EXIF metadata from image at " + path + e);
            return null;
        }
    }

    /**
     * Opens the layer management dialog with an empty list and fills it in BackgroundTask2 behind
     * a progress dialog. expandedIds survives between openings unless reset is set, and
     * selectedGroupIds is a fresh mutable copy of the saved selection. rowHeight is 50 dp in
     * pixels, and orderChanged and editStarted start false. With openRegister, the folder register
     * dialog opens on top.
     */
    public static void showManageDialog(MainAct act, boolean openRegister, boolean reset, MainActCallback mcb) {
        if (reset || expandedIds == null) {
            expandedIds = new HashSet<>();
        }
        if (reset) {
            listExpanded = false;
        }
        final View view = act.getLayoutInflater().inflate(R.layout.geojson_manage, null);
        final AlertDialog dialog = new AlertDialog.Builder(act).setIcon(R.drawable.mmicon_geojson)
                .setTitle(R.string.gsu_title).setView(view)
                .setNegativeButton(R.string.dialog_close, new DialogClickListener9(0)).show();
        dialog.setOnDismissListener(new DismissHandler3(7, mcb));
        selectedGroupIds = new ArrayList<>(getGroupIds(act));
        rowHeight = (int) (AppUtil.getDisplayMetrics(act).density * 50.0F);
        orderChanged = false;
        final ListView listView = (ListView) view.findViewById(R.id.gj_list);
        final UiTask itemAction = new UiTask(act, dialog, mcb, 10, false);
        final ArrayList list = new ArrayList<>();
        final GeoJsonListAdapter adapter = new GeoJsonListAdapter(act, list, itemAction);
        listView.setAdapter(adapter);
        listView.setOnTouchListener(new MultiTouchListener(5, listView));
        listView.setOnItemClickListener(new GeoJsonItemClickListener(adapter, act, dialog, mcb));
        listView.setOnItemLongClickListener(new ItemLongClickListener(adapter, act, dialog, mcb));
        editStarted = false;
        if (openRegister) {
            showSafRegisterDialog(act, dialog, mcb);
        }
        final DetachSafeProgressDialog pd =
                BookmarkStorage.createProgressDialog(act, act.getString(R.string.mld_prog_photosave));
        pd.show();
        new BackgroundTask2(act, pd, adapter, 1).start();
    }

    /**
     * Reads the GPS image direction as a float, logging the reference tag only in debug mode.
     * Returns null when the GPS directory or the tag is absent, or when reading fails.
     */
    public static Float readExifDirection(String path) {
        try {
            Directory dirV = ImageMetadataReader.readMetadata(new File(path)).getFirstDirectoryOfType(GpsDirectory.class);
            if (dirV instanceof GpsDirectory) {
                GpsDirectory gpsDirectory = (GpsDirectory) dirV;
                if (MainAct.debugMode) logExif("ref=" + gpsDirectory.getString(TAG_GPS_IMG_DIRECTION_REF));
                Rational r = gpsDirectory.getRational(TAG_GPS_IMG_DIRECTION);
                logExif("dir=" + r);
                if (r != null) {
                    float d = r.floatValue();
                    logExif("direction=" + d);
                    return d;
                }
            }
        } catch (Exception e) {
            logExif("3:Unable to extract EXIF metadata from image at " + path + e);
        }
        return null;
    }

    /**
     * Signs url with HMAC-SHA1. The key is URL-safe Base64 and is mapped to the standard alphabet
     * before decoding. The signed text is the path plus "?" plus the query. The Base64 signature
     * is mapped back to the URL-safe alphabet and appended as &signature=.
     */
    public static String signUrl(String key, URL url) throws InvalidKeyException, NoSuchAlgorithmException {
        final byte[] keyBytes = Base64.decode(key.replace('-', '+').replace('_', '/'), 0);
        final SecretKeySpec spec = new SecretKeySpec(keyBytes, "HmacSHA1");
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(spec);
        final String resource = url.getPath() + "?" + url.getQuery();
        final String signature = Base64.encodeToString(mac.doFinal(resource.getBytes()), Base64.NO_WRAP)
                .replace('+', '-').replace('/', '_');
        return url.getProtocol() + "://" + url.getHost() + resource + "&signature=" + signature;
    }

    /**
     * Converts the degree, minute and second rationals to decimal degrees, negated for S or W; for
     * example 35, 30, 36 gives 35 + 0.5 + 0.01 = 35.51. Returns {lat, lon}, or null on any
     * exception or when either value is NaN.
     */
    public static float[] readExifGps(String path) {
        float[] point = null;
        try {
            Directory dirV = ImageMetadataReader.readMetadata(new File(path)).getFirstDirectoryOfType(GpsDirectory.class);
            if (dirV instanceof GpsDirectory) {
                GpsDirectory gpsDirectory = (GpsDirectory) dirV;

                Rational[] latTemp = gpsDirectory.getRationalArray(TAG_GPS_LATITUDE);
                float lat = latTemp[0].floatValue() + latTemp[1].floatValue() / 60.0f + latTemp[2].floatValue() / 3600.0f;

                Rational[] lngTemp = gpsDirectory.getRationalArray(TAG_GPS_LONGITUDE);
                float lng = lngTemp[0].floatValue() + lngTemp[1].floatValue() / 60.0f + lngTemp[2].floatValue() / 3600.0f;

                if ("S".equals(gpsDirectory.getString(TAG_GPS_LATITUDE_REF))) {
                    lat = -lat;
                }
                if ("W".equals(gpsDirectory.getString(TAG_GPS_LONGITUDE_REF))) {
                    lng = -lng;
                }

                point = new float[]{lat, lng};
            }
        } catch (Exception e) {
            logExif("3:Unable to extract EXIF metadata from image at " + path + e);
            point = null;
        }
        if (point != null && (Float.isNaN(point[0]) || Float.isNaN(point[1]))) {
            return null;
        }
        return point;
    }

    /**
     * Closes the manage dialog if it is still open, setting editStarted only in that case. It then
     * installs a GeoJsonFigureEditor for layer id as MapState.navState and counts the session. The
     * editor's mode comes from P_GEOJSON_MODE in the GJU prefs (default 1), and drawing starts at
     * state 0 before refreshUi.
     */
    public static void startEditMode(MainAct act, int id, AlertDialog dialog, MainActCallback mcb) {
        if (!BookmarkStorage.isDialogDismissed(dialog)) {
            editStarted = true;
            dialog.dismiss();
        }
        final RouteApi finishCallback = new RouteApi(act, 0, mcb);
        final GeoJsonFigureEditor editor = new GeoJsonFigureEditor(act, id, finishCallback);
        MapState.navState = editor;
        MapState.editSessionCount++;
        final MainAct main = editor.activity;
        main.prepareEdit();
        editor.mode = main.getSharedPreferences("GJU", Context.MODE_PRIVATE).getInt(P_GEOJSON_MODE, 1);
        editor.drawState = 0;
        editor.refreshUi();
    }

    /**
     * Returns 0 when the tag is absent, and on any failure, including a tag string that is not an
     * integer.
     */
    public static int readExifOrientation(String path) {
        try {
            ExifIFD0Directory ed = (ExifIFD0Directory) ImageMetadataReader.readMetadata(new File(path)).getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (!ed.containsTag(TAG_ORIENTATION)) {
                logExif("Orientation tag not found");
                return 0;
            }
            String tmp = ed.getString(TAG_ORIENTATION);
            logExif("Exif orientation tag value:" + tmp);
            return Integer.parseInt(tmp);
        } catch (Exception e) {
            logExif("Unable to extract EXIF metadata from image at " + path + e);
            return 0;
        }
    }

    /**
     * Shows the import register dialog with the current import folder, taken from
     * resolveImportPath with the GJSONIMP setting as the pre-SAF fallback. The folder, import and
     * download buttons each get a listener holding both this dialog and the manage dialog. The
     * download button's label and action depend on what AppUtil.isPackageAtLeast reports.
     */
    public static void showSafRegisterDialog(final MainAct act, final AlertDialog geoJsonDialog,
            final MainActCallback mcb) {
        final View alertView = act.getLayoutInflater().inflate(R.layout.geojson_register, null);
        final AlertDialog alert = new AlertDialog.Builder(act).setView(alertView)
                .setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(1))
                .show();
        final String defPath = resolveImportPath(act, SAF_ROOT_GEOJSON, SettingsStore.getPrefString(act, "GJSONIMP"));
        final TextView tvMsg = (TextView) alertView.findViewById(R.id.txtGjRegister);
        tvMsg.setText(act.getString(R.string.gsu_importmes, defPath));
        alertView.findViewById(R.id.gj_importFolder)
                .setOnClickListener(new AutoHideCloseListener((Object) act, (Object) alert, (Object) geoJsonDialog, 8));
        alertView.findViewById(R.id.gj_import)
                .setOnClickListener(new ButtonClickListener(act, alert, geoJsonDialog, mcb));
        final Button btnKmicDl = (Button) alertView.findViewById(R.id.gj_kmicdownload);
        final boolean installed = AppUtil.isPackageAtLeast(201, act, "com.selrovio.kmicloud");
        btnKmicDl.setText(installed ? R.string.ku_download1_dt : R.string.ku_open_play);
        btnKmicDl.setOnClickListener(new GpxSaveClickListener2(installed, act, alert, geoJsonDialog, mcb));
    }

    /**
     * On SAF devices this is the folder name from the saved tree URI, or "" when none is saved.
     * Otherwise it is defVal, or "/" when defVal is empty.
     */
    public static String resolveImportPath(Activity act, String subPath, String defVal) {
        final String fpath;
        if (supportsSaf()) {
            final Uri saveFolder = getSafUri(act, subPath);
            if (saveFolder != null) {
                fpath = getUriFileName(saveFolder);
            } else {
                fpath = ""; // SAF recovering
            }
        } else {
            fpath = TextUtils.isEmpty(defVal) ? "/" : defVal;
        }
        return fpath;
    }

    public static Uri getSafUri(Context context, String path) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME_IMPORT, Context.MODE_PRIVATE);
        final String uriV = prefs.getString(path, "");
        if (TextUtils.isEmpty(uriV)) {
            return null;
        }

        return Uri.parse(uriV);
    }

    /**
     * The button is hidden below API 21, but the click listener is attached either way.
     */
    public static void setupSafButton(Activity activity, View view, String safRoot, int requestCode) {
        view.setVisibility(supportsSaf() ? View.VISIBLE : View.GONE);
        view.setOnClickListener(new ActionClickListener4(activity, safRoot, requestCode, 1));
    }

    /**
     * Chooses where a new file goes. With toCache, it uses the cache directory on API 23 and up
     * and dirPath below. Otherwise it uses a SAF document under safRoot when that root's URI is
     * saved. Without a saved URI, SAF-capable devices get null after MainActionRunnable mode 5 is
     * posted to the UI thread, and older devices get a plain file in dirPath.
     */
    public static StorageFile createFileWrapper(Activity activity, String safRoot, String fileName, String contentType,
            String dirPath, boolean toCache) {
        if (toCache) {
            if (AppUtils.isSdk23Plus()) {
                final File f = new File(activity.getCacheDir(), fileName);
                return new StorageFile(f.getAbsolutePath());
            }
            final File f = new File(dirPath, fileName);
            return new StorageFile(f.getAbsolutePath());
        }
        if (getSafUri(activity, safRoot) == null) {
            if (supportsSaf()) {
                activity.runOnUiThread(new MainActionRunnable(activity, 5));
                return null;
            }
            final File f = new File(dirPath, fileName);
            return new StorageFile(f.getAbsolutePath());
        }
        return new StorageFile(activity, safRoot, fileName, contentType);
    }

    /**
     * Posts postData as a form with an OAuth Authorization header and parses the response body as
     * JSON. A null key or value throws before any request is made, and a non-2xx status throws
     * IOException with the code.
     */
    public static JSONObject postFormWithAuth(String url, String token, HashMap postData)
            throws IOException, JSONException {
        final FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry entry : (Set<Map.Entry>) postData.entrySet()) {
            final String key = (String) entry.getKey();
            final String value = (String) entry.getValue();
            if (key == null) {
                throw new NullPointerException("name == null");
            }
            if (value == null) {
                throw new NullPointerException("value == null");
            }
            form.add(key, value);
        }
        final Request.Builder request = new Request.Builder();
        request.url(url);
        request.addHeader("Authorization", "OAuth " + token);
        request.addHeader("User-Agent", ImageLoader2.userAgent);
        request.post(form.build());
        final Request built = request.build();
        final OkHttpClient client = getHttpClient();
        final Response response = client.newCall(built).execute();
        if (!response.isSuccessful()) throw new IOException(
                "res code=" + response.code());

        return new JSONObject(response.body().string());
    }

    /**
     * Does the same form post without the Authorization header and returns the raw response bytes.
     */
    public static byte[] postForm(String url, HashMap postData) throws IOException {
        final FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry entry : (Set<Map.Entry>) postData.entrySet()) {
            final String key = (String) entry.getKey();
            final String value = (String) entry.getValue();
            if (key == null) {
                throw new NullPointerException("name == null");
            }
            if (value == null) {
                throw new NullPointerException("value == null");
            }
            form.add(key, value);
        }
        final Request.Builder request = new Request.Builder();
        request.url(url);
        request.addHeader("User-Agent", ImageLoader2.userAgent);
        request.post(form.build());
        final Request built = request.build();
        final OkHttpClient client = getHttpClient();
        final Response response = client.newCall(built).execute();
        if (!response.isSuccessful()) throw new IOException(
                "res code=" + response.code());

        return response.body().bytes();
    }

    /**
     * Posts jobj as JSON with the API key, field mask and app identity headers. packageName and
     * signatureHash must be set by loadAppIdentity first, since OkHttp rejects null header values.
     * Non-2xx responses throw IOException carrying the code.
     */
    public static JSONObject postJsonWithKey(String url, String apiKey, String fields, JSONObject jobj)
            throws IOException, JSONException {
        final String data = jobj.toString();

        final Request.Builder request = new Request.Builder();
        request.url(url);
        request.addHeader("User-Agent", ImageLoader2.userAgent);
        request.addHeader("Content-Type", "application/json");
        request.addHeader("X-Goog-Api-Key", apiKey);
        request.addHeader("X-Goog-FieldMask", fields);
        request.addHeader("X-Android-Package", packageName);
        request.addHeader("X-Android-Cert", signatureHash);

        // resolve the content type and its charset, defaulting to utf-8
        MediaType withCharsetType = null;
        MediaType contentType = null;
        try {
            contentType = MediaType.get("application/json");
        } catch (IllegalArgumentException e) {
            // leave null
        }
        // "application/json" carries no charset, so the type becomes "application/json;
        // charset=utf-8" and the body is encoded as UTF-8. A declared charset would be used
        // instead.
        Charset charset = StandardCharsets.UTF_8;
        if (contentType != null) {
            Charset declared;
            try {
                final Charset charsetName = contentType.charset();
                if (charsetName != null) {
                    declared = charsetName;
                } else {
                    declared = null;
                }
            } catch (IllegalArgumentException e) {
                declared = null;
            }
            if (declared == null) {
                final String typeText = contentType + "; charset=utf-8";
                try {
                    withCharsetType = MediaType.get(typeText);
                } catch (IllegalArgumentException e) {
                    // leave null
                }
                contentType = withCharsetType;
            } else {
                charset = declared;
            }
        }
        final byte[] bytes = data.getBytes(charset);
        final int length = bytes.length;
        final long arrayLength = bytes.length;
        final long offset = 0;
        final long count = length;
        final byte[] emptyBytes = new byte[0];
        if ((offset | count) < 0L || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException();
        }
        request.post(RequestBody.create(contentType, bytes));
        final Request built = request.build();

        // Logs the request line and headers only in debug mode; the body bytes are not logged.
        if (MainAct.debugMode) {
            final String requestText = built.toString();
            if (MainAct.debugMode) {
                Log.d("**chiz OkHttpU", requestText);
            }
            final String headersText = built.headers().toString();
            if (MainAct.debugMode) {
                Log.d("**chiz OkHttpU", headersText);
            }
        }

        final OkHttpClient client = getHttpClient();
        final Response response = client.newCall(built).execute();

        final boolean debug = MainAct.debugMode;
        final ResponseBody body = response.body();
        if (debug && body != null) {
            // Only the body object's toString is logged, not its content, so body.string() below
            // can still read the one-time stream.
            final String obj = body.toString();
            if (MainAct.debugMode) Log.d("**chiz OkHttpU", obj);
        }
        if (!response.isSuccessful()) throw new IOException(
                "res code=" + response.code());

        return new JSONObject(body.string());
    }

    /**
     * Sends a GET with the given User-Agent. When redir is given, redir[0] receives the final URL
     * after any redirects OkHttp followed, even if the status then fails. Non-2xx responses throw
     * IOException with the code.
     */
    public static byte[] downloadBytes(String fullUrl, String userAgent, String[] redir) throws IOException {
        HttpUrl httpUrl = null;
        try {
            httpUrl = HttpUrl.get(fullUrl);
        } catch (IllegalArgumentException e) {
            // leave null
        }
        final HttpUrl.Builder urlBuilder = httpUrl.newBuilder();

        final Request.Builder request = new Request.Builder();
        request.url(urlBuilder.build());
        request.addHeader("User-Agent", userAgent);
        final Request built = request.build();

        final OkHttpClient client = getHttpClient();
        final Response response = client.newCall(built).execute();
        if (redir != null) redir[0] = response.request().url().toString();
        if (!response.isSuccessful()) throw new IOException(
                "res code=" + response.code());

        return response.body().bytes();
    }

    /**
     * Returns the live body stream; the caller must close it to release the connection.
     */
    public static InputStream openUrlStream(String fullUrl) throws IOException {
        HttpUrl httpUrl = null;
        try {
            httpUrl = HttpUrl.get(fullUrl);
        } catch (IllegalArgumentException e) {
            // leave null
        }
        final HttpUrl.Builder urlBuilder = httpUrl.newBuilder();

        final Request.Builder request = new Request.Builder();
        request.url(urlBuilder.build());
        request.addHeader("User-Agent", ImageLoader2.userAgent);
        final Request built = request.build();

        final OkHttpClient client = getHttpClient();
        final Response response = client.newCall(built).execute();
        if (!response.isSuccessful()) throw new IOException(
                "res code=" + response.code());

        return response.body().byteStream();
    }

    /**
     * Builds the shared client once, under the class lock, with 6 s connect and 15 s read timeouts
     * and retries on connection failure. Below API 21 it installs a TLS 1.2 socket factory and
     * lists a TLS 1.2 spec, then compatible TLS, then cleartext. If that setup throws, the
     * defaults stay.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpInstance == null) {
            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(6000L, TimeUnit.MILLISECONDS);
            builder.readTimeout(15000L, TimeUnit.MILLISECONDS);
            builder.retryOnConnectionFailure(true);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, null, null);
                    builder.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()));

                    final ConnectionSpec.Builder ssl = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
                    ssl.tlsVersions(TlsVersion.TLS_1_2);
                    final ConnectionSpec cs = ssl.build();

                    final List<ConnectionSpec> connSpecs = new ArrayList<ConnectionSpec>();
                    connSpecs.add(cs);
                    connSpecs.add(ConnectionSpec.COMPATIBLE_TLS);
                    connSpecs.add(ConnectionSpec.CLEARTEXT);

                    builder.connectionSpecs(Collections.unmodifiableList(connSpecs));
                } catch (Exception ex) {
                    // ignore
                }
            }

            // Stand-in setting: with -Dchizroid.stubs=HOST:PORT every request for https://H/P?Q goes
            // to the loopback stand-in server as http://HOST:PORT/H/P?Q.
            final String stubs = System.getProperty("chizroid.stubs");
            if (stubs != null && !stubs.isEmpty()) {
                builder.addInterceptor(chain -> {
                    final HttpUrl u = chain.request().url();
                    final String q = u.encodedQuery();
                    return chain.proceed(chain.request().newBuilder().url("http://" + stubs + "/" + u.host()
                            + u.encodedPath() + (q == null ? "" : "?" + q)).build());
                });
            }
            httpInstance = builder.build();
        }
        return httpInstance;
    }

    /**
     * Accepts only a two-digit zone, three letters and 4+4 digits without spaces. It appends a 0
     * to each digit group to reach the five-digit form and lets MGRSCoord parse it, so
     * "54SUE12345678" becomes "54SUE 12340 56780". Returns {lat, lon}; other input throws
     * IllegalArgumentException.
     */
    public static double[] mgrsToLatLon(String mgrUtm) {
        final Matcher matcher = Pattern.compile("^([0-9]{2})([A-Z]{3})([0-9]{4})([0-9]{4})$").matcher(mgrUtm);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Illegal Utm 100km:" + mgrUtm);
        }
        final String zone = matcher.group(1);
        final String letters = matcher.group(2);
        final String eastingDigits = matcher.group(3);
        final String northingDigits = matcher.group(4);
        final String mgrUtm100k = new StringBuilder().append(zone).append(letters).append(" ")
                .append(eastingDigits).append("0 ").append(northingDigits).append("0").toString();
        Log.d("**chiz", "mgrUtm=" + mgrUtm100k);
        if (mgrUtm100k == null || mgrUtm100k.length() == 0) {
            throw new IllegalArgumentException("String Is Null");
        }

        // Remove the spaces from the string
        final MGRSCoord coord = MGRSCoord.fromString(mgrUtm100k, null);
        return new double[]{coord.getLatitude().degrees, coord.getLongitude().degrees};
    }

    /**
     * Inverse transverse Mercator on WGS84 for input of the form "zone letter easting northing",
     * e.g. "54 S 500000 3900000". Letters A, C-H and J-M count as southern, where the northing is
     * measured from the 10,000,000 m false northing. Any other letter, lowercase included, counts
     * as northern, while an empty letter matches at index 0 and counts as southern.
     */
    public static double[] utmToLatLon(String mgrUtm) {
        final double[] der = {0.0, 0.0};
        final String[] utm = mgrUtm.split(" ");
        final int zoneNumber = Integer.parseInt(utm[0]);
        final String zoneLetter = utm[1];
        final double east = Double.parseDouble(utm[2]);
        final double north = Double.parseDouble(utm[3]);

        final String hem;
        if ("ACDEFGHJKLM".indexOf(zoneLetter) > -1) {
            hem = "S";
        } else {
            hem = "N";
        }

        // k0 = 0.9996, a = 6378137, e = 0.081819191, e1sq = 0.006739497
        final double mu = (hem.equals("S") ? 1E07 - north : north) / 0.9996 / ((1.0
                - Math.pow(0.081819191, 2.0) / 4.0 - Math.pow(0.081819191, 4.0) * 3.0 / 64.0
                - Math.pow(0.081819191, 6.0) * 5.0 / 256.0) * 6.378137E06);

        // Calculate the Footprint Latitude
        final double oneMinusESq = 1.0 - 0.081819191 * 0.081819191;
        // mu above is the rectifying latitude: the meridian distance divided by k0 and the
        // meridian-arc factor. ei is e1 = (1 - sqrt(1 - e^2)) / (1 + sqrt(1 - e^2)), the term of
        // the footpoint series.
        final double ei = (1.0 - Math.pow(oneMinusESq, 0.5)) / (Math.pow(oneMinusESq, 0.5) + 1.0);
        final double ca = ei * 3.0 / 2.0 - Math.pow(ei, 3.0) * 27.0 / 32.0;
        final double cb = Math.pow(ei, 2.0) * 21.0 / 16.0 - Math.pow(ei, 4.0) * 55.0 / 32.0;
        final double cc = Math.pow(ei, 3.0) * 151.0 / 96.0;
        final double cd = Math.pow(ei, 4.0) * 1097.0 / 512.0;
        final double phi1a = Math.sin(mu * 2.0) * ca + mu;
        final double phi1b = Math.sin(mu * 4.0) * cb + phi1a;
        final double phi1c = Math.sin(mu * 6.0) * cc + phi1b;
        // phi1, the footpoint latitude in radians, is mu plus the four sine terms.
        final double phi1 = Math.sin(mu * 8.0) * cd + phi1c;

        // Calculate the rest of the ellipsoidal coefficients
        final double n = 6.378137E06 / Math.pow(1.0 - Math.pow(Math.sin(phi1) * 0.081819191, 2.0), 0.5);
        final double r = oneMinusESq * 6.378137E06 / Math.pow(1.0 - Math.pow(Math.sin(phi1) * 0.081819191, 2.0), 1.5);
        final double fact1 = Math.tan(phi1) * n / r;
        // dEast is 500000 minus easting, the reverse of the usual sign, which is why lon below is
        // the central meridian minus longitude. With east = 500000, d is 0, so lon is exactly the
        // central meridian and latitude is phi1 in degrees.
        final double dEast = 500000.0 - east;
        final double d = dEast / (n * 0.9996);
        final double t = Math.pow(Math.tan(phi1), 2.0);
        final double c = Math.pow(Math.cos(phi1), 2.0) * 0.006739497;

        //Calculate latitude
        final double part2 = Math.pow(d, 4.0) * (10.0 * c + (t * 3.0 + 5.0) - c * 4.0 * c - 9.0 * 0.006739497) / 24.0;
        final double part3 = Math.pow(d, 6.0)
                * (45.0 * t * t + (298.0 * c + (90.0 * t + 61.0)) - 252.0 * 0.006739497 - c * 3.0 * c)
                / 720.0;

        //Calculate longitude
        final double lonPart2 = Math.pow(d, 3.0) * (t * 2.0 + 1.0 + c) / 6.0;
        final double lonPart3Factor = Math.pow(t, 2.0) * 24.0
                + (0.006739497 * 8.0 + (28.0 * t + (5.0 - c * 2.0) - Math.pow(c, 2.0) * 3.0));
        final double longitude = (dEast / (n * 0.9996) - lonPart2 + Math.pow(d, 5.0) * lonPart3Factor / 120.0)
                / Math.cos(phi1) * 180.0 / 3.141592653589793;
        final double latitude = (phi1 - (d * d / 2.0 + part2 + part3) * fact1) * 180.0 / 3.141592653589793;

        final double centralMeridian;
        if (zoneNumber > 0) {
            // Zone 54 gives 54 * 6 - 183 = 141 degrees; zone 0 or less gives 3.
            centralMeridian = (double) (zoneNumber * 6) - 183.0;
        } else {
            centralMeridian = 3.0;
        }
        final double lon = centralMeridian - longitude;
        // Southern results are negated because the series above ran on the distance from the false
        // northing.
        der[0] = hem.equals("S") ? -latitude : latitude;
        der[1] = lon;
        return der;
    }

    /**
     * RTEFIN, RTEPSTART and RTEPSTART2 are each six characters long, which lets convertRteToTrk
     * compare one six-character window against all three.
     */
    private static final String RTEFIN = "</rte>";
    private static final String TRKSTART = "<trk><trkseg>";
    private static final String TRKPSTART = "<trkpt";
    private static final String TRKPSTART2 = "</trkp";
    private static final String RTEPSTART = "<rtept";
    private static final String RTEPSTART2 = "</rtep";
    private static final String TRKEND = "</trkseg></trk>";

    /**
     * Rewrites GPX route markup as track markup. <rte> becomes <trk><trkseg>, </rte> becomes
     * </trkseg></trk>, and the <rtept and </rtep prefixes become <trkpt and </trkp. Everything
     * else is copied byte for byte, jumping from one "<" to the next. Without any <rte>, the input
     * is written out unchanged. A "no space" IOException is thrown as WrappedIOException and other
     * failures as WrapperException.
     */
    public static void convertRteToTrk(byte[] ba, File outFile) throws WrapperException {
        final ByteSearcher searcher = new ByteSearcher(ba);

        final int rteIndex = searcher.indexOf("<rte>".getBytes(), 0);
        if (rteIndex == -1) {
            BookmarkStorage.writeBytesToFile(outFile, ba, false);
            logNdk("rte copied to:" + outFile.getAbsolutePath());
            return;
        }
        logNdk("start rte process.");
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(outFile, false));

            os.write(ba, 0, rteIndex);

            // Example: <gpx><rte><rtept lat="1"/></rte></gpx> becomes <gpx><trk><trkseg><trkpt
            // lat="1"/></trkseg></trk></gpx>; the text before the first <rte> was already written
            // above.
            int pos = rteIndex;
            while (pos < ba.length) {
                int t;
                // <rte> is five characters, so it is checked with its own window before the shared
                // six-character one.
                if ("<rte>".equals(searcher.substringRange(pos, pos + 5))) {
                    os.write(TRKSTART.getBytes());
                    t = 5;
                } else {
                    final String cand = searcher.substringRange(pos, pos + RTEFIN.length());
                    if (RTEFIN.equals(cand)) {
                        os.write(TRKEND.getBytes());
                        t = RTEFIN.length();
                    } else if (RTEPSTART.equals(cand)) {
                        os.write(TRKPSTART.getBytes());
                        t = RTEPSTART.length();
                    } else if (RTEPSTART2.equals(cand)) {
                        os.write(TRKPSTART2.getBytes());
                        t = RTEPSTART2.length();
                    } else {
                        t = 0;
                    }
                }
                if (t == 0) {
                    // no change
                    int ix = searcher.indexOf("<".getBytes(), pos + 1);
                    if (ix == -1) {
                        // finish
                        os.write(ba, pos, ba.length - pos);
                        break;
                    }
                    t = ix - pos;
                    os.write(ba, pos, t);
                }
                pos += t;
            }

            logNdk("-->finish:" + outFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            throw new WrapperException(e);
        } catch (IOException e) {
            final String msg = e.toString();
            if (msg != null && msg.toLowerCase(Locale.ENGLISH).contains("no space")) {
                throw new WrappedIOException(e);
            }
            throw new WrapperException(e);
        } finally {
            // Flushing in finally writes out whatever was buffered even when an exception ended
            // the loop.
            if (os != null) try {
                os.flush();
                os.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Only data with "Zepp" found by a search limited to 500 is changed; anything else is returned
     * as is. The data is cut after each "</trkpt", and " >" is replaced by ">" in each piece
     * before the pieces are joined again, so <trkpt lat="1" > becomes <trkpt lat="1">.
     */
    public static byte[] convertZeppToGpx(byte[] ba) throws WrapperException {
        ByteSearcher searcher = new ByteSearcher(ba);
        if (searcher.indexOf("Zepp".getBytes(), 0, 500) < 0) {
            return ba;
        }

        logNdk("Convert:Zepp");

        final byte[] targ = "</trkpt".getBytes();
        int i = 0;
        boolean fin = false;
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String cut;
        try {
            while (!fin) {
                int k = searcher.indexOf(targ, i);
                if (k < 0) {
                    // With no further "</trkpt", the last piece runs to the end of the data and
                    // the loop ends after writing it.
                    k = searcher.data.length;
                    fin = true;
                } else {
                    k += targ.length;
                }
                cut = searcher.substringRange(i, k);
                cut = cut.replace(" >", ">");
                bos.write(cut.getBytes());
                i = k;
            }

        } catch (IOException e) {
            throw new WrapperException(e);
        }

        return bos.toByteArray();
    }

    /**
     * Reads src, applies the Zepp fix and the route-to-track conversion into a temp cache file,
     * then parses that file with GpxUtil.parseGpxTracks. The temp file is deleted however this
     * ends. Empty or unreadable input throws WrapperException.
     */
    public static ArrayList loadGpxFile(Context context, File src, boolean wantElev) throws WrapperException {
        final File dst2 = new File(context.getCacheDir(), "loadGpxFile-parse" + System.currentTimeMillis());

        try {
            try {
                final byte[] ba = BookmarkStorage.readFileBytes(src);
                if (ba == null || ba.length == 0) throw new WrapperException(
                        new IllegalArgumentException("ba is empty"));
                byte[] baW = convertZeppToGpx(ba); // Zepp対応
                // The conversion writes to dst2 and the parser reads it back, so the parser sees
                // track markup in place of route markup.
                convertRteToTrk(baW, dst2); // RTE->TRK変換
            } catch (IOException e) {
                throw new WrapperException(e);
            }

            Log.i("**chiz", "LGF:J");
            final byte[] creatorMark = GpxUtil.creatorPrefix;
            try {
                return GpxUtil.parseGpxTracks(BookmarkStorage.readFileBytes(dst2), wantElev);
            } catch (IOException e) {
                throw new WrapperException(e);
            }
        } finally {
            dst2.delete();
        }
    }

    /**
     * EXIF tag numbers passed to metadata-extractor directories. The GPS ones use GPS IFD
     * numbering and only apply to GpsDirectory.
     */
    private static final int TAG_MAKE = 0x010f;
    private static final int TAG_MODEL = 0x0110;
    private static final int TAG_APERTURE = 0x9202;
    private static final int TAG_DATETIME_DIGITIZED = 0x9004;
    private static final int TAG_DATETIME_ORIGINAL = 0x9003;
    private static final int TAG_DATETIME = 0x0132;
    private static final int TAG_GPS_IMG_DIRECTION = 0x0011;
    private static final int TAG_GPS_IMG_DIRECTION_REF = 0x0010;
    private static final int TAG_GPS_LONGITUDE_REF = 0x0003;
    private static final int TAG_GPS_LONGITUDE = 0x0004;
    private static final int TAG_GPS_LATITUDE_REF = 0x0001;
    private static final int TAG_GPS_LATITUDE = 0x0002;
    private static final int TAG_ISO_EQUIVALENT = 0x8827;
    private static final int TAG_WHITE_BALANCE = 0x9208;
    private static final int TAG_EXIF_IMAGE_HEIGHT = 0xa003;
    private static final int TAG_EXIF_IMAGE_WIDTH = 0xa002;
    private static final int TAG_ORIENTATION = 0x0112;
    private static final int TAG_FLASH = 0x9209;
    private static final int TAG_SHUTTER_SPEED = 0x9201;
    private static final int TAG_FOCAL_LENGTH = 0x920a;
    private static final int TAG_EXPOSURE_TIME = 0x829a;
    private static final int TAG_FNUMBER = 0x829d;

}
