/*
 * Reads GPX data by scanning raw bytes and decoded strings for literal tag text rather than with
 * an XML parser, and writes GPX and KML files in chunks through BookmarkStorage. parseGpxTracks
 * turns a file's bytes into InfoRecord objects, one per point list, taking names, colours and
 * widths from the <trk> blocks and points from every <trkpt>. parseGpxAsWpt turns <wpt> elements
 * into Waypoint objects split into accepted and rejected lists, and downloadTorvetroGpx fetches a
 * track, stores it and names it from a matching HTML page. writeGpxFile writes the same extension
 * tags that parseGpxTracks reads back, including the mobile signal, which is held one higher in
 * memory than in the file. simplifyRoute and pathLengthError share the instance fields
 * randomOrders and distanceCache, which simplifyRoute resets on each call of three or more points
 * before it calls pathLengthError.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import app.ui.ByteSearcher;
import app.ui.DialogUtil;

public final class GpxUtil {
    /**
     * Tag patterns are encoded with the platform default charset so ByteSearcher can find them in
     * raw file bytes; each paired *Len field is the opening tag's length, added to a match index
     * to reach the text inside.
     */
    public static final byte[] creatorPrefix = "creator=\"".getBytes();
    public static final int creatorPrefixLen = creatorPrefix.length;
    public static final byte[] nameOpenTag = "<name>".getBytes();
    public static final byte[] nameCloseTag = "</name>".getBytes();
    public static final int nameOpenLen = nameOpenTag.length;
    public static final byte[] descOpenTag = "<desc>".getBytes();
    public static final byte[] descCloseTag = "</desc>".getBytes();
    public static final int descOpenLen = descOpenTag.length;
    public static final byte[] mobileApnOpenTag = "<chizroid:mobile_apn>".getBytes();
    public static final byte[] mobileApnCloseTag = "</chizroid:mobile_apn>".getBytes();
    public static final int mobileApnOpenLen = mobileApnOpenTag.length;
    public static final byte[] metadataOpenTag = "<metadata>".getBytes();
    public static final byte[] metadataCloseTag = "</metadata>".getBytes();
    public static final byte[] lineColorOpenTag = "<chizroid:line_color>".getBytes();
    public static final byte[] lineColorCloseTag = "</chizroid:line_color>".getBytes();
    public static final int lineColorOpenLen = lineColorOpenTag.length;
    public static final byte[] lineWidthOpenTag = "<chizroid:line_width>".getBytes();
    public static final byte[] lineWidthCloseTag = "</chizroid:line_width>".getBytes();
    public static final int lineWidthOpenLen = lineWidthOpenTag.length;
    public static final byte[] trkOpenTag = "<trk>".getBytes();
    public static final byte[] trkCloseTag = "</trk>".getBytes();
    public static final int trkCloseLen = trkCloseTag.length;
    public static final byte[] quoteByte = "\"".getBytes();
    public static final byte[] trkptOpenTag = "<trkpt ".getBytes();
    public static final byte[] trkptCloseTag = "</trkpt>".getBytes();
    public static final byte[] trksegCloseTag = "</trkseg>".getBytes();
    public static final byte[] gtByte = ">".getBytes();
    public static final int trkptOpenLen = trkptOpenTag.length;
    public static final int trkptCloseLen = trkptCloseTag.length;
    /**
     * These lengths are hard-coded character counts used on decoded Strings: 6 is the length of
     * "<time>", 5 of "<ele>", 24 of "<chizroid:mobile_signal>", 5 of "<sym>", and 5 of each of the
     * lat=" and lon=" attribute prefixes.
     */
    public static final int timeOpenLen = 6;
    public static final int eleOpenLen = 5;
    public static final int mobileSignalOpenLen = 24;
    public static final int symOpenLen = 5;
    public static final int gtLen = gtByte.length;
    public static final int latAttrLen = 5;
    public static final int lonAttrLen = 5;
    public static final byte[] wptOpenTag = "<wpt ".getBytes();
    public static final byte[] wptCloseTag = "</wpt>".getBytes();
    public static final int wptOpenLen = wptOpenTag.length;
    public static final int wptCloseLen = wptCloseTag.length;
    /**
     * 6 is the length of "<link " with its trailing space; parseGpxAsWpt also uses a bare 9 for
     * "<regTime>" and "<modTime>" and a bare 6 for href=" and "<type>".
     */
    public static final int linkOpenLen = 6;
    /**
     * random, randomOrders and distanceCache are working state of simplifyRoute and
     * pathLengthError; each simplifyRoute call on three or more points replaces the last two, so
     * an instance holds only its latest run's data.
     */
    public final Random random = new Random();
    public int[][] randomOrders;
    public int[] distanceCache;

    static {
        "<trkseg>".getBytes();
    }

    /**
     * Uses an equirectangular approximation: degrees become radians (0.0174532925 is pi/180), the
     * north-south gap is the latitude difference times the WGS84 equatorial radius 6378137 m, and
     * the east-west gap is scaled by the cosine of the mean latitude. Example: two points on the
     * equator one degree of longitude apart give about 0.01745 × 6378137 ≈ 111,319 m; at 60°
     * latitude the same gap shrinks by cos 60° to about 55,660 m.
     */
    public static double distanceMeters(double lat0, double lon0, double lat1, double lon1) {
        double radLat0 = 0.0174532925f * lat0;
        double radLat1 = 0.0174532925f * lat1;
        double radLon0 = 0.0174532925f * lon0;
        double radLon1 = 0.0174532925f * lon1;
        double dLon = radLon1 - radLon0;
        double dLat = radLat1 - radLat0;
        double xlen = Math.cos(0.5d * (radLat0 + radLat1)) * (dLon * 6378137.0d);
        double ylen = dLat * 6378137.0d;
        return Math.sqrt((ylen * ylen) + (xlen * xlen));
    }

    /**
     * Builds an explicit VIEW intent for MainAct with the geo:0,0 URI and the track's file path,
     * MD5 hex digest, name, number and line style as extras; bklast is always false here.
     */
    public static Intent createBookmarkIntent(Context context, File file, String md5hex, String name, int gpxno, int lineColor, int lineWidth) {
        Intent in = new Intent(context, MainAct.class);
        in.setAction("android.intent.action.VIEW");
        in.setData(Uri.parse("geo:0,0"));
        in.putExtra("bkfile", file.getAbsolutePath());
        in.putExtra("bklast", false);
        in.putExtra("bkdig", md5hex);
        in.putExtra("bkgpxname", name);
        in.putExtra("bkgno", gpxno);
        in.putExtra("trkLineColor", lineColor);
        in.putExtra("trkLineWidth", lineWidth);
        return in;
    }

    /**
     * Rounds half up to one decimal by adding 0.05 and cutting the decimal string one digit after
     * the point: 1.26 becomes about 1.31 and yields "1.3", and 1.25 becomes 1.3 and yields "1.3".
     */
    public static String formatOneDecimal(float aKm) {
        double aKm2 = aKm;
        String kms = String.valueOf(aKm2 + 0.05d);
        int dot = kms.indexOf(".");
        // String.valueOf(double) has no dot only for NaN and the infinities, which get ".0"
        // appended.
        if (dot < 0) {
            return kms.concat(".0");
        }
        return kms.substring(0, dot + 2);
    }

    /**
     * Adds 0.005 with the value's sign, so halves round away from zero for negatives too, then
     * appends a "0" so a one-digit fraction still has two digits before cutting: 0.0 gives "0.0",
     * then "0.00", then "0.00"; 1.234 gives 1.239, then "1.2390", then "1.23".
     */
    public static String formatTwoDecimals(double aKm) {
        String kms = String.valueOf(Math.signum(aKm) * 0.005d + aKm);
        int dot = kms.indexOf(".");
        if (dot < 0) {
            return kms.concat(".00");
        }
        String ret = kms.concat("0");
        return ret.substring(0, dot + 3);
    }

    /**
     * Downloads a GPX file from the given URI, parses it with GeoJsonUtil.loadGpxBytes, and
     * returns null if the download fails, the parse throws WrapperException, or the result has no
     * first record with points. Only after that check are the raw bytes saved to tgpxFile and a
     * companion HTML page fetched to name the records.
     */
    public static ArrayList downloadTorvetroGpx(Context context, Uri yuri, File tgpxFile) {
        String gpxServer = yuri.toString();
        logDebug("GET " + gpxServer);
        byte[] ret = ImageLoader2.fetchBytes(gpxServer);
        String yname = null;
        if (ret == null) {
            return null;
        }
        ArrayList alGPX;
        try {
            alGPX = GeoJsonUtil.loadGpxBytes(context, ret);
            if (alGPX.isEmpty()) {
                logDebug("Torvetro GPX is empty");
                return null;
            }
            // Only the first record's point count is checked; later records may be empty.
            if (((InfoRecord) alGPX.get(0)).points.length == 0) {
                logDebug("Torvetro GPX is empty");
                return null;
            }
            logDebug("Torvetro GPX downloaded. points=" + ((InfoRecord) alGPX.get(0)).points.length);
        } catch (WrapperException e) {
            logDebug("GpxFileException:" + e);
            return null;
        }
        // The file is written before the HTML lookup, so it stays on disk even when naming fails.
        BookmarkStorage.writeBytesToFile(tgpxFile, ret, false);
        // The page URL is derived textually, e.g. .../track-123.gpx becomes .../detail-123.html;
        // when the URI has no "track-", no "detail-" appears, so no page is fetched and durl
        // becomes null, leaving every record's source unchanged.
        String durl = gpxServer.replace("track-", "detail-").replace(".gpx", ".html");
        if (durl.indexOf("detail-") > 0) {
            logDebug("GET " + durl);
            byte[] ret2 = ImageLoader2.fetchBytes(durl);
            if (ret2 != null) {
                // The page is first decoded with the default charset only to find a charset=
                // declaration; the quoted value after it is then used, else EUC-JP.
                String ctype = new String(ret2);
                int sidx = ctype.indexOf("charset=");
                // sidx + 8 skips the 8 characters of "charset="; when charset= is absent sidx is
                // -1 and the sidx > 0 test rejects the match.
                int eidx = ctype.indexOf("\"", sidx + 8);
                if (sidx > 0 && eidx > sidx) {
                    ctype = ctype.substring(sidx + 8, eidx);
                    logDebug("charset='" + ctype + "'");
                } else {
                    ctype = "EUC-JP";
                }
                try {
                    // An unknown charset name throws UnsupportedEncodingException, which clears
                    // durl so the records get no source link and keep their loaded names.
                    String body = new String(ret2, ctype);
                    int sidx2 = body.indexOf("<title>");
                    // 7 is the length of "<title>"; the title text is HTML-unescaped before it
                    // becomes the name.
                    int eidx2 = body.indexOf("</title>", sidx2 + 7);
                    if (sidx2 > 0 && eidx2 > sidx2) {
                        String title = body.substring(sidx2 + 7, eidx2);
                        yname = HtmlUrlUtils.unescapeHtml(title);
                        logDebug("name='" + title + "'");
                    }
                } catch (UnsupportedEncodingException e2) {
                    logDebug("getGpxFromTorvetro:" + e2.toString());
                    durl = null;
                }
            } else {
                durl = null;
            }
        } else {
            durl = null;
        }
        // Every record gets the page title as memo when one was found; with several records each
        // also gets a 1-based suffix, e.g. "Title(1)", "Title(2)".
        for (int i = 0; i < alGPX.size(); i++) {
            InfoRecord gh2 = (InfoRecord) alGPX.get(i);
            if (yname != null) {
                gh2.memo = yname;
            }
            if (alGPX.size() > 1) {
                gh2.memo += "(" + (i + 1) + ")";
            }
            if (durl != null) {
                gh2.source = durl;
            }
        }
        return alGPX;
    }

    /**
     * Returns the absolute path of upload.tsv inside the SD-card track directory given by
     * SdCardManageAct; the file is neither created nor checked.
     */
    public static String uploadTsvPath(Context c) {
        String tpath = SdCardManageAct.getSdTrackPath(c);
        return new File(tpath, "upload.tsv").getAbsolutePath();
    }

    /**
     * Decides whether a file is already registered by comparing its MD5 hex digest with column 6
     * of every entry from TrackStore.loadEntries, returning on the first match. A missing file
     * throws WrapperException wrapping FileNotFoundException, and each stored entry needs a
     * non-null value at index 6 or the equals call throws.
     */
    public static boolean isSameFileLoaded(GpxManageAct gpxManage, File inputFile) throws WrapperException {
        if (!inputFile.exists()) {
            throw new WrapperException(new FileNotFoundException(inputFile.getAbsolutePath()));
        }
        String dig = BookmarkStorage.md5Hex(inputFile);
        for (String[] ss : (Collection<String[]>) TrackStore.loadEntries(gpxManage).values()) {
            String str = ss[6];
            if (str.equals(dig)) {
                if (GpxManageAct.debugEnabled) {
                    logDebug("isSameFileLoaded: matched. " + Arrays.toString(ss));
                }
                return true;
            }
        }
        logDebug("isSameFileLoaded: not matched.");
        return false;
    }

    /**
     * Writes to the Android debug log only when MainAct.debugMode or GpxManageAct.debugEnabled is
     * set; otherwise the message is dropped.
     */
    public static void logDebug(String s) {
        if (MainAct.debugMode || GpxManageAct.debugEnabled) {
            Log.d("**chiz GpxUtil", s);
        }
    }

    /**
     * Parses every <wpt> in the file into a Waypoint and returns a LoadState whose lists[0] holds
     * waypoints that passed validation and lists[1] those that failed, with name and index taken
     * from the text before the first waypoint. When isReservMode is false each waypoint's time is
     * also made unique against hDates. A file that cannot be read yields two empty lists and a
     * null name.
     */
    public static LoadState parseGpxAsWpt(Context context, File file, boolean isReservMode) {
        ArrayList alist = new ArrayList();
        ArrayList rlist = new ArrayList();
        // hDates holds registration times in milliseconds; it is consulted and extended only when
        // isReservMode is false.
        HashSet hDates = BookmarkStorage.getRegDates(context);
        logDebug("parseGpxAsWpt: start");
        byte[] data;
        try {
            data = BookmarkStorage.readFileBytes(file);
            logDebug("file loaded");
        } catch (IOException e) {
            List[] als = {alist, rlist};
            LoadState gh = new LoadState();
            gh.name = null;
            gh.lists = als;
            return gh;
        }
        ByteSearcher bs = new ByteSearcher(data);
        int wi2 = bs.indexOf(wptOpenTag, 0);
        String gName = null;
        short gColor = -1;
        // The header is everything before the first "<wpt "; the test is > 0, so a file that
        // begins with "<wpt " or has no waypoint gets no collection name or colour.
        if (wi2 > 0) {
            String head = bs.substringRange(0, wi2);
            int i1 = head.indexOf("<name>", 0);
            if (i1 >= 0) {
                // For creators other than the two matched here, a first <name> inside a still-open
                // <metadata> is passed over; for those two the first <name> is used even there.
                boolean isByC = head.contains("creator=\"Chizroid") || head.contains("creator=\"KMI clound service");
                if (!isByC) {
                    int mIdx = head.indexOf("<metadata>", 0);
                    if (mIdx >= 0 && mIdx < i1) {
                        int mIdx2 = head.indexOf("</metadata>", mIdx);
                        if (mIdx2 < 0 || mIdx2 > i1) {
                            // the first <name> belongs to <metadata>; use the next one
                            i1 = head.indexOf("<name>", i1 + nameOpenLen);
                        }
                    }
                }
                // If there is no later <name>, indexOf returns -1 and gName stays null.
                if (i1 >= 0) {
                    int i2 = head.indexOf("</name>", i1);
                    if (i2 > i1) {
                        String headName2 = head.substring(i1 + nameOpenLen, i2);
                        // Drops a CDATA wrapper and the whitespace around it, decodes numeric
                        // character entities and turns tabs into spaces; the same cleanup is
                        // applied to waypoint names and descriptions and to track fields in
                        // parseGpxTracks.
                        gName = HtmlUrlUtils.decodeNumericEntities(headName2.replaceAll("\\s*?<!\\[CDATA\\[", "").replaceAll("\\]\\]>\\s*", "")).replace("\t", " ");
                        logDebug("headName='" + gName + "'");
                    }
                }
            }
            // The first <sym> before any waypoint becomes the collection colour returned in
            // LoadState.index; it stays -1 if absent or not a short integer.
            int i3 = head.indexOf("<sym>", 0);
            if (i3 >= 0) {
                int i4 = head.indexOf("</sym>", i3);
                if (i4 > i3) {
                    String sym = head.substring(i3 + symOpenLen, i4);
                    try {
                        gColor = Short.parseShort(sym);
                        logDebug("gColor=" + ((int) gColor));
                    } catch (NumberFormatException e2) {
                        gColor = -1;
                    }
                }
            }
        }
        // One UTC Time object is reused by parseGpxTime as scratch space for every waypoint.
        Time latLonTime = new Time();
        latLonTime.switchTimezone("UTC");
        int wi3 = 0;
        boolean isComplete = false;
        // Each pass finds the next "<wpt " from wi3 and always moves wi3 forward: past </wpt>, to
        // the end of data when </wpt> is missing, or just past "<wpt " when no '>' follows, so the
        // loop ends.
        while (!isComplete && wi3 < data.length) {
            int wptStart = bs.indexOf(wptOpenTag, wi3);
            if (wptStart >= 0) {
                Waypoint wpt = new Waypoint();
                wpt.clear();
                int b1 = bs.indexOf(gtByte, wptStart);
                boolean errFlg;
                String wavPath;
                // This holds whenever any '>' follows, because the match itself starts with '<'.
                if (b1 > wptStart) {
                    int b2 = bs.indexOf(wptCloseTag, b1 + gtLen);
                    String wptA;
                    String wptAll;
                    // Without a closing </wpt> nothing is read from the tag, errFlg sends the
                    // waypoint to the rejected list, and wi3 jumps to the end of data.
                    if (b2 < 0) {
                        wptA = "";
                        errFlg = true;
                        wptAll = "";
                    } else {
                        // wptAll is the decoded text from just after "<wpt " up to </wpt>, and
                        // wptA its attribute part up to the first '>': for <wpt lat="1" lon="2">
                        // starting at 0, '>' is at 20, so wptA takes 20 − 0 − 5 = 15 characters,
                        // lat="1" lon="2".
                        wptAll = bs.substringRange(wptStart + wptOpenLen, b2);
                        wptA = wptAll.substring(0, b1 - wptStart - wptOpenLen);
                        errFlg = false;
                    }
                    int lati = wptA.indexOf("lat=\"");
                    String slat = null;
                    if (lati >= 0) {
                        int e = wptA.indexOf("\"", lati + latAttrLen);
                        if (e > lati) {
                            slat = wptA.substring(lati + latAttrLen, e);
                        }
                    }
                    int loni = wptA.indexOf("lon=\"");
                    String slon = null;
                    if (loni >= 0) {
                        int e2 = wptA.indexOf("\"", loni + lonAttrLen);
                        if (e2 > loni) {
                            slon = wptA.substring(loni + lonAttrLen, e2);
                        }
                    }
                    // An unparsable coordinate throws RuntimeException in either debug mode;
                    // otherwise it only marks the waypoint for the rejected list.
                    if (slat != null && slon != null) {
                        try {
                            wpt.lat = Double.parseDouble(slat);
                            wpt.lon = Double.parseDouble(slon);
                        } catch (NumberFormatException e3) {
                            if (MainAct.debugMode || GpxManageAct.debugEnabled) {
                                throw new RuntimeException(e3);
                            }
                            errFlg = true;
                        }
                    }
                    // The time comes first from <regTime> as epoch milliseconds; only without a
                    // valid one is <time> parsed as RFC 3339, and if that is missing or yields 0
                    // the current time is used.
                    boolean hasRegTime = false;
                    int i5 = wptAll.indexOf("<regTime>", 0);
                    if (i5 >= 0) {
                        int i6 = wptAll.indexOf("</regTime>", i5);
                        if (i6 > i5) {
                            String serial = wptAll.substring(i5 + 9, i6);
                            try {
                                wpt.time = new Date(Long.parseLong(serial));
                                hasRegTime = true;
                            } catch (NumberFormatException e4) {
                            }
                        }
                    }
                    if (!hasRegTime) {
                        int i7 = wptAll.indexOf("<time>", 0);
                        if (i7 >= 0) {
                            int i8 = wptAll.indexOf("</time>", i7);
                            if (i8 > i7) {
                                String dStr = wptAll.substring(i7 + timeOpenLen, i8);
                                try {
                                    // A malformed <time> throws in debug mode and otherwise
                                    // rejects the waypoint; wpt.time stays null until the fallback
                                    // below.
                                    long ts = parseGpxTime(dStr, latLonTime);
                                    logDebug("timemsec=" + ts);
                                    if (ts != 0) {
                                        wpt.time = new Date(ts);
                                        logDebug("use timemsec time");
                                    }
                                } catch (WrapperException e5) {
                                    if (MainAct.debugMode || GpxManageAct.debugEnabled) {
                                        throw new RuntimeException(e5);
                                    }
                                    errFlg = true;
                                }
                            }
                        }
                        if (wpt.time == null) {
                            wpt.time = new Date();
                            logDebug("use Default time");
                        }
                    }
                    // Outside reservation mode each time must differ from every time in hDates, so
                    // a clash is bumped one millisecond at a time: with 1000 and 1001 taken, a new
                    // 1000 becomes 1002. Adding the result to hDates keeps later waypoints of the
                    // same file from reusing it.
                    if (!isReservMode) {
                        if (hDates.contains(wpt.time.getTime())) {
                            logDebug("regDate dup:" + wpt.time.getTime());
                            long dt = wpt.time.getTime();
                            do {
                                dt++;
                            } while (hDates.contains(dt));
                            wpt.time = new Date(dt);
                            logDebug("unique regDate:" + dt);
                        }
                        hDates.add(wpt.time.getTime());
                    }
                    int i9 = wptAll.indexOf("<name>", 0);
                    if (i9 >= 0) {
                        int i10 = wptAll.indexOf("</name>", i9);
                        if (i10 > i9) {
                            String sName = wptAll.substring(i9 + nameOpenLen, i10);
                            wpt.name = HtmlUrlUtils.decodeNumericEntities(sName.replaceAll("\\s*?<!\\[CDATA\\[", "").replaceAll("\\]\\]>\\s*", "")).replace("\t", " ");
                            logDebug("name='" + wpt.name + "'");
                        }
                    }
                    int i11 = wptAll.indexOf("<desc>", 0);
                    if (i11 >= 0) {
                        int i12 = wptAll.indexOf("</desc>", i11);
                        if (i12 > i11) {
                            String sDesc = wptAll.substring(i11 + descOpenLen, i12);
                            wpt.comment = HtmlUrlUtils.decodeNumericEntities(sDesc.replaceAll("\\s*?<!\\[CDATA\\[", "").replaceAll("\\]\\]>\\s*", "")).replace("\t", " ");
                            logDebug("desc='" + wpt.comment + "'");
                        }
                    }
                    // iconId is -1 without a valid <sym>; a parsed value is passed through
                    // CommonGraphics.clampPinIndex.
                    wpt.iconId = -1;
                    int i13 = wptAll.indexOf("<sym>", 0);
                    if (i13 >= 0) {
                        int i14 = wptAll.indexOf("</sym>", i13);
                        if (i14 > i13) {
                            String sIcon = wptAll.substring(i13 + symOpenLen, i14);
                            try {
                                wpt.iconId = CommonGraphics.clampPinIndex(Short.parseShort(sIcon));
                            } catch (NumberFormatException e6) {
                            }
                        }
                    }
                    // serial is read from <modTime> as a long and stays 0 when absent or not
                    // numeric.
                    wpt.serial = 0L;
                    int i15 = wptAll.indexOf("<modTime>", 0);
                    if (i15 >= 0) {
                        int i16 = wptAll.indexOf("</modTime>", i15);
                        if (i16 > i15) {
                            String serial2 = wptAll.substring(i15 + 9, i16);
                            try {
                                wpt.serial = Long.parseLong(serial2);
                            } catch (NumberFormatException e7) {
                            }
                        }
                    }
                    // Scans every <link> element, each ending at the next </link>, or at the next
                    // "/>" when no </link> follows. Only hrefs typed image/jpeg or audio/3gpp (any
                    // case) that are http, https or content URIs or existing paths are attached:
                    // they go newline-separated into wpt.label, and category becomes 1 for voice
                    // or 2 for image, as set by the last attached link.
                    int imgAryCnt = 0;
                    wavPath = "";
                    int s = wptAll.indexOf("<link ", 0);
                    while (s >= 0) {
                        int l2 = wptAll.indexOf("</link>", s);
                        if (l2 < s) {
                            l2 = wptAll.indexOf("/>", s);
                        }
                        // A link with no closing found stops the scan of this waypoint's links.
                        if (l2 <= s) {
                            break;
                        }
                        String linkSection = wptAll.substring(s + linkOpenLen, l2);
                        int hs = linkSection.indexOf("href=\"");
                        if (hs >= 0) {
                            // <type> is looked for only after the href value's closing quote.
                            int he = linkSection.indexOf("\"", hs + 6);
                            if (he > hs) {
                                String hStr = linkSection.substring(hs + 6, he);
                                logDebug("href='" + hStr + "'");
                                String gPath = null;
                                int ti = linkSection.indexOf("<type>", he);
                                if (ti >= 0) {
                                    int te = linkSection.indexOf("</type>", he);
                                    if (te > ti) {
                                        String type = linkSection.substring(ti + 6, te);
                                        logDebug("type='" + type + "'");
                                        if ("image/jpeg".equals(type.toLowerCase(Locale.ENGLISH)) || "audio/3gpp".equals(type.toLowerCase(Locale.ENGLISH))) {
                                            boolean isVoice = "audio/3gpp".equals(type.toLowerCase(Locale.ENGLISH));
                                            // An href without '/' is taken as a file name beside
                                            // the GPX file; imgAryCnt numbers the attached photos
                                            // for photoPathForIndex, while a voice link always
                                            // uses index 1.
                                            if (!hStr.contains("/")) {
                                                hStr = new File(file.getParentFile(), hStr).getAbsolutePath();
                                                logDebug("href2:" + hStr);
                                            }
                                            if (hStr.startsWith("http://") || hStr.startsWith("https://") || hStr.startsWith("content://") || DialogUtil.exists(hStr)) {
                                                gPath = hStr;
                                            }
                                            if (gPath != null) {
                                                imgAryCnt++;
                                                String destPath = isVoice ? MyLocDialog.photoFilePath(context, wpt.time.getTime(), 1) : MyLocDialog.photoPathForIndex(context, wpt.time.getTime(), imgAryCnt);
                                                logDebug("destPath=" + destPath);
                                                if (TextUtils.isEmpty(wpt.label)) {
                                                    wpt.label = gPath;
                                                } else {
                                                    wpt.label += "\n" + gPath;
                                                }
                                                wpt.category = isVoice ? 1 : 2;
                                            } else {
                                                logDebug("Not found:" + gPath);
                                            }
                                        }
                                    }
                                }
                                // a link that is not an attached photo or voice goes into the comment
                                if (gPath == null) {
                                    wavPath = hStr;
                                }
                            }
                        }
                        s = wptAll.indexOf("<link ", l2);
                    }
                    wi3 = b2 < 0 ? data.length : b2 + wptCloseLen;
                } else {
                    wavPath = "";
                    errFlg = false;
                    wi3 = wptStart + wptOpenLen;
                }
                // The last link that was not attached is appended to the comment on a new line,
                // creating the comment if it was null.
                if (!TextUtils.isEmpty(wavPath)) {
                    if (wpt.comment == null) {
                        wpt.comment = "";
                    }
                    wpt.comment = wpt.comment + "\n" + wavPath;
                }
                // A waypoint is accepted only with no parse error, a non-empty name, latitude
                // within ±90 and longitude within ±180; everything else is kept in the rejected
                // list rather than dropped.
                if (!errFlg && wpt.name != null && !"".equals(wpt.name) && Math.abs(wpt.lat) <= 90.0d && Math.abs(wpt.lon) <= 180.0d) {
                    alist.add(wpt);
                    logDebug("-->ok");
                } else {
                    rlist.add(wpt);
                    logDebug("-->NG");
                }
            } else {
                isComplete = true;
            }
        }
        // The IOException path above returns before this, leaving index at its default.
        List[] als = {alist, rlist};
        LoadState gh = new LoadState();
        gh.name = gName;
        gh.lists = als;
        gh.index = gColor;
        return gh;
    }

    /**
     * Parses GPX track bytes in two passes: first each <trk> block yields an InfoRecord of
     * metadata, then every <trkpt> in the whole file is read into DateTime lists. With
     * forceSingle, or with at most one <trkseg>, all points form one list; otherwise each
     * </trkseg> starts a new one. Lists of fewer than two points are dropped, and each remaining
     * list is paired by position with the track record at the same index. A point with no '>', no
     * </trkpt> or a bad number aborts the whole parse with WrapperException.
     */
    public static ArrayList parseGpxTracks(byte[] data, boolean forceSingle) throws WrapperException {
        ByteSearcher bs = new ByteSearcher(data);
        // The file's first creator=" value, if found past offset 0, becomes the name of every
        // track record.
        int cIdx = bs.indexOf(creatorPrefix, 0);
        int cStart = creatorPrefixLen + cIdx;
        int eIdx = bs.indexOf(quoteByte, cStart);
        String creator;
        if (cIdx > 0 && eIdx > cIdx) {
            creator = bs.substringRange(cStart, eIdx).replace("\t", " ");
            logDebug("creator='" + creator + "'");
        } else {
            creator = null;
        }
        ArrayList<InfoRecord> alInfo = new ArrayList<>();
        boolean isComplete = false;
        int pi = 0;
        while (!isComplete && pi < data.length) {
            int trkStart = bs.indexOf(trkOpenTag, pi);
            if (trkStart >= 0) {
                InfoRecord gh = new InfoRecord();
                gh.name = creator;
                // A track runs to its </trk>, or to the end of data when unclosed; every metadata
                // lookup is bounded by that range, so tags of the next track are not picked up.
                int i = bs.indexOf(trkCloseTag, trkStart);
                if (i < 0) {
                    i = data.length;
                }
                // A <metadata> opened inside the track range before the first <name> and not
                // closed before it makes that name belong to the metadata, so the next <name> is
                // used.
                int i2 = bs.indexOf(nameOpenTag, trkStart, i);
                if (i2 >= 0) {
                    int j = bs.indexOf(metadataOpenTag, trkStart, i2);
                    if (j >= 0 && bs.indexOf(metadataCloseTag, j, i2) < 0) {
                        i2 = bs.indexOf(nameOpenTag, i2 + nameOpenLen, i);
                    }
                }
                // Each field needs an opening tag past offset 0 and at least one character of
                // content; otherwise the InfoRecord keeps its default for that field.
                int j2 = bs.indexOf(nameCloseTag, i2, i);
                if (i2 > 0 && j2 > i2 + nameOpenLen) {
                    gh.memo = HtmlUrlUtils.decodeNumericEntities(bs.substringRange(i2 + nameOpenLen, j2).replaceAll("\\s*?<!\\[CDATA\\[", "").replaceAll("\\]\\]>\\s*", "")).replace("\t", " ");
                    logDebug("name='" + gh.memo + "'");
                }
                // desc goes to source and mobile_apn to extra, both cleaned like the name.
                int i3 = bs.indexOf(descOpenTag, trkStart, i);
                int k = bs.indexOf(descCloseTag, i3, i);
                if (i3 > 0 && k > i3 + descOpenLen) {
                    gh.source = HtmlUrlUtils.decodeNumericEntities(bs.substringRange(i3 + descOpenLen, k).replaceAll("\\s*?<!\\[CDATA\\[", "").replaceAll("\\]\\]>\\s*", "")).replace("\t", " ");
                    logDebug("desc='" + gh.source + "'");
                }
                int i4 = bs.indexOf(mobileApnOpenTag, trkStart, i);
                int k2 = bs.indexOf(mobileApnCloseTag, i4, i);
                if (i4 > 0 && k2 > i4 + mobileApnOpenLen) {
                    gh.extra = HtmlUrlUtils.decodeNumericEntities(bs.substringRange(i4 + mobileApnOpenLen, k2).replaceAll("\\s*?<!\\[CDATA\\[", "").replaceAll("\\]\\]>\\s*", "")).replace("\t", " ");
                    logDebug("mobileApn='" + gh.extra + "'");
                }
                // line_color is read with Color.parseColor, which accepts forms such as #RRGGBB or
                // #AARRGGBB, into level; a bad value throws in debug mode and is otherwise
                // ignored.
                int i5 = bs.indexOf(lineColorOpenTag, trkStart, i);
                int k3 = bs.indexOf(lineColorCloseTag, i5, i);
                if (i5 > 0 && k3 > i5 + lineColorOpenLen) {
                    String lineColor = bs.substringRange(i5 + lineColorOpenLen, k3);
                    logDebug("lineColor='" + lineColor + "'");
                    try {
                        gh.level = Color.parseColor(lineColor);
                    } catch (IllegalArgumentException e) {
                        if (MainAct.debugMode || GpxManageAct.debugEnabled) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                int i6 = bs.indexOf(lineWidthOpenTag, trkStart, i);
                int k4 = bs.indexOf(lineWidthCloseTag, i6, i);
                // line_width is stored in color as an int, or -1 when it is not a number;
                // writeGpxFile writes no width for -1.
                if (i6 > 0 && k4 > i6 + lineWidthOpenLen) {
                    String lineWidth = bs.substringRange(i6 + lineWidthOpenLen, k4);
                    int[] widths = GeoUtil.powersOfTwo;
                    int width = -1;
                    try {
                        width = Integer.parseInt(lineWidth);
                    } catch (NumberFormatException e2) {
                    }
                    gh.color = width;
                    logDebug("lineWidth='" + lineWidth + "'");
                }
                alInfo.add(gh);
                // pi moves past </trk>; for an unclosed track this exceeds data.length and ends
                // the loop.
                pi = trkCloseLen + i;
            } else {
                isComplete = true;
            }
        }
        logDebug("gpxH:" + alInfo.size());
        // more than one <trkseg> splits the track into separate segments
        boolean multiSegMode = false;
        // The last <trkseg> is found by a backward byte-by-byte scan; multi-segment mode needs
        // first and last start tags at different offsets, so a single <trkseg> keeps one list.
        if (!forceSingle && bs.indexOf("<trkseg>".getBytes(), 0) >= 0) {
            int firstSeg = bs.indexOf("<trkseg>".getBytes(), 0);
            byte[] segTag = "<trkseg>".getBytes();
            int lastSeg = data.length - segTag.length;
            while (lastSeg >= 0 && !bs.matchesAt(segTag, lastSeg)) {
                lastSeg--;
            }
            multiSegMode = firstSeg != lastSeg;
        }
        logDebug("multiSegMode=" + multiSegMode);
        List<List<DateTime>> trkList = new ArrayList<>();
        List<DateTime> plist = new ArrayList<>();
        int si = 0;
        boolean isComplete2 = false;
        while (!isComplete2 && si < data.length) {
            int ptStart = bs.indexOf(trkptOpenTag, si);
            // In multi-segment mode a </trkseg> lying between the previous point and this one
            // closes the current list before this point is added; in single mode points from all
            // tracks and segments fall into one list.
            if (multiSegMode && ptStart >= 0 && bs.indexOf(trksegCloseTag, si, ptStart) >= 0) {
                logDebug("set plistList:" + plist.size());
                if (plist.size() > 1) {
                    trkList.add(plist);
                } else {
                    logDebug(" ->SKIP");
                }
                plist = new ArrayList<>();
            }
            if (ptStart >= 0) {
                DateTime pt = new DateTime();
                int b1 = bs.indexOf(gtByte, ptStart);
                // Both a '>' and a later </trkpt> are required; either one missing aborts the
                // parse.
                if (b1 < 0) throw new WrapperException(new IllegalStateException("trkpt not closed"));
                if (b1 > ptStart) {
                    int b2 = bs.indexOf(trkptCloseTag, gtLen + b1);
                    if (b2 < 0) {
                        throw new WrapperException(new IllegalStateException("trkpt not closed"));
                    }
                    // Same offset arithmetic as for waypoints: sPt is the attribute text between
                    // "<trkpt " and the first '>'.
                    String sPtAll = bs.substringRange(ptStart + trkptOpenLen, b2);
                    String sPt = sPtAll.substring(0, b1 - ptStart - trkptOpenLen);
                    int i7 = sPt.indexOf("lat=\"");
                    String slat = null;
                    if (i7 >= 0) {
                        int e3 = sPt.indexOf("\"", latAttrLen + i7);
                        if (e3 > i7) {
                            slat = sPt.substring(latAttrLen + i7, e3);
                        }
                    }
                    int i8 = sPt.indexOf("lon=\"");
                    String slon = null;
                    if (i8 >= 0) {
                        int e4 = sPt.indexOf("\"", lonAttrLen + i8);
                        if (e4 > i8) {
                            slon = sPt.substring(lonAttrLen + i8, e4);
                        }
                    }
                    if (slat != null && slon != null) {
                        try {
                            // Degrees are scaled to millionths and truncated toward zero:
                            // 35.6812345 becomes 35681234.
                            pt.latE6 = (int) (Double.valueOf(slat).doubleValue() * 1000000.0d);
                            pt.lonE6 = (int) (Double.valueOf(slon).doubleValue() * 1000000.0d);
                        } catch (NumberFormatException e5) {
                            throw new WrapperException(e5);
                        }
                    }
                    // The time text is stored unparsed in timeText.
                    int i9 = sPtAll.indexOf("<time>", 0);
                    if (i9 >= 0) {
                        int i10 = sPtAll.indexOf("</time>", i9);
                        if (i10 > i9) {
                            String str = sPtAll.substring(i9 + timeOpenLen, i10);
                            if (str.contains("+0900Z</time>")) {
                                str = str.replace("+0900Z</time>", "+09:00</time>");
                            }
                            pt.timeText = str;
                        }
                    }
                    int i11 = sPtAll.indexOf("<ele>", 0);
                    if (i11 >= 0) {
                        int i12 = sPtAll.indexOf("</ele>", i11);
                        if (i12 > i11) {
                            String altStr = sPtAll.substring(i11 + eleOpenLen, i12);
                            try {
                                // Elevation is truncated to whole units, so 12.9 becomes 12; a
                                // non-numeric value aborts the parse.
                                pt.altitude = (int) Double.parseDouble(altStr);
                            } catch (NumberFormatException e6) {
                                throw new WrapperException(e6);
                            }
                        }
                    }
                    int i13 = sPtAll.indexOf("<chizroid:mobile_signal>", 0);
                    if (i13 >= 0) {
                        int i14 = sPtAll.indexOf("</chizroid:mobile_signal>", i13);
                        if (i14 > i13) {
                            String mobileSignalStr = sPtAll.substring(i13 + mobileSignalOpenLen, i14);
                            try {
                                // The stored signal is one more than the file value, and 0 in
                                // memory means no reading: writeGpxFile writes signal − 1 only
                                // when signal > 0, so a file value of 0 is held as 1 and written
                                // back as 0.
                                pt.signal = (byte) (Integer.parseInt(mobileSignalStr) + 1);
                            } catch (NumberFormatException e7) {
                                throw new WrapperException(e7);
                            }
                        }
                    }
                    si = b2 + trkptCloseLen;
                    plist.add(pt);
                }
                continue;
            }
            isComplete2 = true;
        }
        // The final list is flushed here under the same two-point minimum.
        if (plist.size() > 0) {
            logDebug("set plistList:" + plist.size());
            if (plist.size() > 1) {
                trkList.add(plist);
            } else {
                logDebug(" ->SKIP");
            }
        }
        // When there are more lists than tracks, extra lists copy track 0's record with empty memo
        // and source, and a later list named like track 0 is blanked too. Blank names in a
        // multi-list result become track 0's name with a 1-based index: three segments of one
        // track named Walk give Walk, Walk(2) and Walk(3).
        ArrayList<InfoRecord> gpxArray2 = new ArrayList<>();
        for (int i15 = 0; i15 < trkList.size(); i15++) {
            InfoRecord gh3 = new InfoRecord(alInfo.get(i15 < alInfo.size() ? i15 : 0));
            gh3.memo = i15 >= alInfo.size() ? "" : alInfo.get(i15).memo;
            gh3.source = i15 >= alInfo.size() ? "" : alInfo.get(i15).source;
            if (i15 > 0 && gh3.memo.equals(alInfo.get(0).memo)) {
                gh3.memo = "";
            }
            if (TextUtils.isEmpty(gh3.memo) && trkList.size() > 1) {
                gh3.memo = alInfo.get(0).memo + "(" + (i15 + 1) + ")";
            }
            logDebug("name(" + i15 + ")=" + gh3.memo);
            List<DateTime> pList = trkList.get(i15);
            gh3.points = new DateTime[pList.size()];
            pList.toArray(gh3.points);
            DateTime[] pts = gh3.points;
            // A list whose first time is later than its last is reversed into ascending time
            // order; only the two endpoints are compared.
            if (pts.length > 1 && pts[0].toDate().getTime() > pts[pts.length - 1].toDate().getTime()) {
                logDebug("reverse GPX points for GPSies");
                int length = pts.length;
                DateTime[] trkArray = new DateTime[length];
                for (int i16 = 0; i16 < length; i16++) {
                    trkArray[i16] = pts[(length - i16) - 1];
                }
                gh3.points = trkArray;
            }
            gpxArray2.add(gh3);
        }
        return gpxArray2;
    }

    /**
     * Converts GPX time text to epoch milliseconds with Android's Time.parse3339 after padding
     * some forms: null or blank text gives 0, 19-character text with no Z (yyyy-MM-ddTHH:mm:ss)
     * gets Z appended and so is read as UTC, and text with an offset but no three-digit fraction
     * gets .000 inserted before the offset. Text of another length with no Z, + or - throws
     * WrapperException, as does any text parse3339 rejects.
     */
    public static long parseGpxTime(String dStr, Time work) throws WrapperException {
        if (dStr == null || dStr.trim().length() == 0) {
            return 0;
        }
        String dStr2 = dStr;
        if (!dStr.contains("Z")) {
            if (dStr.length() == 19) {
                dStr2 += "Z";
            } else {
                // The offset starts at the last '+', or at the last '-' when there is no '+'.
                int tz0 = dStr.lastIndexOf("+");
                if (tz0 < 0) {
                    tz0 = dStr.lastIndexOf("-");
                }
                if (tz0 < 0) {
                    logDebug("ERR:time='" + dStr + "'");
                    throw new WrapperException(new IllegalArgumentException("time='" + dStr + "'"));
                }
                // The character four before the offset is '.' only for a three-digit fraction, as
                // in ss.SSS+09:00; for ss+09:00 it is a minute digit, so .000 is inserted to give
                // ss.000+09:00.
                String z2 = dStr.substring(tz0 - 4, tz0 - 3);
                if (!z2.equals(".")) {
                    dStr2 = dStr.substring(0, tz0) + ".000" + dStr.substring(tz0);
                }
            }
        }
        try {
            // normalize(false) returns the parsed instant as epoch milliseconds.
            work.parse3339(dStr2);
            return work.normalize(false);
        } catch (TimeFormatException e) {
            logDebug("ERR:time='" + dStr + "'");
            throw new WrapperException(new IllegalArgumentException("time='" + dStr + "'"));
        }
    }

    /**
     * Writes a GPX 1.1 file with one <trk>: header, name and description go out in the first
     * write, then each list in trksegList becomes a <trkseg> of DateTimeFields points, added to
     * the file in chunks of 200. Extension tags appear only for a non-empty APN, a line colour
     * other than 0 and a line width other than -1, the values parseGpxTracks reads back as extra,
     * level and color. aName and aDesc must be non-null. Returns the file's absolute path.
     */
    public static String writeGpxFile(String aName, String aDesc, File gpxFile, List trksegList, String aCreator, String aMobileApn, int aLineColor, int aLineWidth) {
        Time time = new Time();
        time.switchTimezone("UTC");
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<gpx version=\"1.1\" creator=\"").append(aCreator).append("\"\n");
        sb.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
        sb.append("xmlns=\"http://www.topografix.com/GPX/1/1\"\n");
        sb.append("xmlns:chizroid=\"http://www.trailmap.example/ns/gpx\"\n");
        sb.append("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\n");
        sb.append(" http://www.trailmap.example/ns/gpx http://www.trailmap.example/ns/gpx.xsd\">\n");
        sb.append("<trk>\n");
        // "]]>" inside the text would end the CDATA section early, so it is written as "]]&gt;".
        sb.append("<name><![CDATA[").append(aName.replace("]]>", "]]&gt;")).append("]]></name>\n");
        sb.append("<desc><![CDATA[").append(aDesc.replace("]]>", "]]&gt;")).append("]]></desc>\n");
        StringBuilder extStr = new StringBuilder();
        if (!TextUtils.isEmpty(aMobileApn)) {
            extStr.append("<chizroid:mobile_apn>").append(aMobileApn).append("</chizroid:mobile_apn>\n");
        }
        if (aLineColor != 0) {
            extStr.append("<chizroid:line_color>").append(GeoJsonFigureEditor.colorToHex(aLineColor)).append("</chizroid:line_color>\n");
        }
        if (aLineWidth != -1) {
            extStr.append("<chizroid:line_width>").append(aLineWidth).append("</chizroid:line_width>\n");
        }
        if (extStr.length() > 0) {
            sb.append("<extensions>\n").append(extStr).append("</extensions>\n");
        }
        BookmarkStorage.writeStringToFile(gpxFile, sb.toString(), false, false);
        StringBuilder ptStrBuf = new StringBuilder();
        for (List plist : (List<List>) trksegList) {
            ptStrBuf.append("<trkseg>\n");
            for (int i = 0; i < plist.size(); i++) {
                DateTimeFields pt = (DateTimeFields) plist.get(i);
                // Times are formatted as RFC 3339 in UTC.
                time.set(pt.timeMillis);
                String timeStr = time.format3339(false);
                // Coordinates pass through float before printing, so only about seven significant
                // digits are written.
                ptStrBuf.append("<trkpt lat=\"").append(String.valueOf(((float) pt.latE6) / 1000000.0f)).append("\" lon=\"").append(String.valueOf(((float) pt.lonE6) / 1000000.0f)).append("\">");
                ptStrBuf.append("<ele>").append(pt.altitude).append("</ele>");
                ptStrBuf.append("<time>").append(timeStr).append("</time>");
                if (pt.signal > 0) {
                    ptStrBuf.append("<extensions>");
                    ptStrBuf.append("<chizroid:mobile_signal>").append(pt.signal - 1).append("</chizroid:mobile_signal>");
                    ptStrBuf.append("</extensions>");
                }
                ptStrBuf.append("</trkpt>\n");
                // Every 200th point flushes the buffer to the file; the remainder goes out with
                // the closing tags.
                if (i % 200 == 199) {
                    BookmarkStorage.writeStringToFile(gpxFile, ptStrBuf.toString(), true, false);
                    ptStrBuf = new StringBuilder();
                }
            }
            ptStrBuf.append("</trkseg>\n");
        }
        BookmarkStorage.writeStringToFile(gpxFile, DialogUtil.appendToString(ptStrBuf, "</trk>\n", "</gpx>\n"), true, false);
        logDebug("saved gpx to SD:" + gpxFile.getAbsolutePath());
        return gpxFile.getAbsolutePath();
    }

    /**
     * Ensures the SD-card track directory exists, creating it with its parents and returning null
     * if that fails, then writes gplist as a single <trkseg> to basefname inside it through
     * writeGpxFile.
     */
    public static String saveGpxToSdCard(Context c, String name, String desc, String basefname, ArrayList gplist, String aCreator, String aMobileApn, int aLineColor, int aLineWeight) {
        String tpath = SdCardManageAct.getSdTrackPath(c);
        if (!DialogUtil.exists(tpath)) {
            logDebug("initSdCard: Not exist:" + tpath);
            if (!new File(tpath).mkdirs()) {
                logDebug("initSdCard: mkdir failed:" + tpath);
                return null;
            }
        }
        File file = new File(DialogUtil.appendToString(DialogUtil.newBuilder(tpath), File.separator, basefname));
        return writeGpxFile(name, desc, file, Collections.singletonList(gplist), aCreator, aMobileApn, aLineColor, aLineWeight);
    }

    /**
     * Writes one KML Placemark whose line style id is ytlog_t_ followed by the local time to the
     * second. With hasTime the points form a gx:Track, where the i-th <when> pairs with the i-th
     * <gx:coord>, so all times are written before all coordinates; otherwise they form a plain
     * LineString without times. Output is flushed to the file every 200 entries, as in
     * writeGpxFile.
     */
    public static String writeKmlFile(String name, String desc, File tgpxFile, ArrayList<DateTimeFields> pt, int lineColor, boolean hasTime) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
        sb.append("<Document>\n");
        sb.append("<Style id=\"");
        String iname = "ytlog_t_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        sb.append(iname).append("\">");
        sb.append("<LineStyle>\n");
        // Color.argb(a, b, g, r) puts blue in the red slot and red in the blue slot, so the hex
        // reads aabbggrr: opaque red 0xFFFF0000 is written as ff0000ff.
        int a = Color.alpha(lineColor);
        int b = Color.blue(lineColor);
        int g = Color.green(lineColor);
        int r = Color.red(lineColor);
        // KML colors are written as aabbggrr
        sb.append("<color>").append(Integer.toHexString(Color.argb(a, b, g, r))).append("</color>");
        sb.append("<width>4</width>\n");
        sb.append("</LineStyle>");
        sb.append("</Style>\n");
        sb.append("<Placemark>\n");
        sb.append("<name><![CDATA[").append(name.replace("]]>", "]]&gt;")).append("]]></name>\n");
        sb.append("<description><![CDATA[").append(desc.replace("]]>", "]]&gt;")).append("]]></description>\n");
        sb.append("<styleUrl>#").append(iname).append("</styleUrl>\n");
        BookmarkStorage.writeStringToFile(tgpxFile, sb.toString(), false, false);
        sb = new StringBuilder();
        if (hasTime) {
            sb.append("<gx:Track>\n");
            sb.append("<altitudeMode>").append("clampToGround").append("</altitudeMode>\n");
            Time time = new Time();
            time.switchTimezone("UTC");
            for (int i = 0; i < pt.size(); i++) {
                DateTimeFields geoPoint = pt.get(i);
                time.set(geoPoint.timeMillis);
                String timeStr = time.format3339(false);
                sb.append("<when>").append(timeStr).append("</when>\n");
                if (i % 200 == 199) {
                    BookmarkStorage.writeStringToFile(tgpxFile, sb.toString(), true, false);
                    sb = new StringBuilder();
                }
            }
            for (int i2 = 0; i2 < pt.size(); i2++) {
                DateTimeFields geoPoint2 = pt.get(i2);
                // gx:coord is space-separated longitude, latitude, altitude, longitude first.
                sb.append("<gx:coord>").append(String.valueOf(((float) geoPoint2.lonE6) / 1000000.0f)).append(" ").append(String.valueOf(((float) geoPoint2.latE6) / 1000000.0f)).append(" ").append(geoPoint2.altitude).append("</gx:coord>\n");
                if (i2 % 200 == 199) {
                    BookmarkStorage.writeStringToFile(tgpxFile, sb.toString(), true, false);
                    sb = new StringBuilder();
                }
            }
            sb.append("</gx:Track>\n");
        } else {
            sb.append("<LineString>\n");
            sb.append("<altitudeMode>").append("clampToGround").append("</altitudeMode>\n");
            sb.append("<coordinates>\n");
            for (int i3 = 0; i3 < pt.size(); i3++) {
                DateTimeFields geoPoint3 = pt.get(i3);
                // LineString coordinates are comma-separated lon,lat,alt, one point per line.
                sb.append(String.valueOf(((float) geoPoint3.lonE6) / 1000000.0f)).append(",").append(String.valueOf(((float) geoPoint3.latE6) / 1000000.0f)).append(",").append(geoPoint3.altitude).append("\n");
                if (i3 % 200 == 199) {
                    BookmarkStorage.writeStringToFile(tgpxFile, sb.toString(), true, false);
                    sb = new StringBuilder();
                }
            }
            sb.append("</coordinates>\n");
            sb.append("</LineString>\n");
        }
        sb.append("</Placemark>\n");
        sb.append("</Document>\n");
        sb.append("</kml>\n");
        BookmarkStorage.writeStringToFile(tgpxFile, sb.toString(), true, false);
        logDebug("saved kml to SD:" + tgpxFile.getAbsolutePath());
        return tgpxFile.getAbsolutePath();
    }

    /**
     * Returns how far the polyline length moves from preDistance when point gpIdx is skipped. The
     * segment into gpIdx and into points already removed (distanceCache -2) counts as 0, and the
     * next point kept is reached by a straight jump from the last point kept before it. Lengths
     * are in the integer coordinate units of DateTimeFields, not metres.
     */
    public final int pathLengthError(DateTimeFields[] geoPoints, int gpIdx, int preDistance) {
        // last is the index of the most recent point kept; index 0 is always kept and starts the
        // path.
        int totalDistance = 0;
        int last = 0;
        for (int gpIdx2 = 1; gpIdx2 < geoPoints.length; gpIdx2++) {
            int distanceMeters;
            if (gpIdx2 == gpIdx || this.distanceCache[gpIdx2] == -2) {
                continue;
            } else if (gpIdx2 != last + 1) {
                int dx = geoPoints[gpIdx2].lonE6 - geoPoints[last].lonE6;
                int dy = geoPoints[gpIdx2].latE6 - geoPoints[last].latE6;
                distanceMeters = (int) Math.sqrt(((double) dy * dy) + ((double) dx * dx));
            } else if (this.distanceCache[gpIdx2] >= 0) {
                distanceMeters = this.distanceCache[gpIdx2];
            } else {
                int dx2 = geoPoints[gpIdx2].lonE6 - geoPoints[gpIdx2 - 1].lonE6;
                int dy2 = geoPoints[gpIdx2].latE6 - geoPoints[gpIdx2 - 1].latE6;
                distanceMeters = (int) Math.sqrt(((double) dy2 * dy2) + ((double) dx2 * dx2));
                this.distanceCache[gpIdx2] = distanceMeters;
            }
            totalDistance += distanceMeters;
            last = gpIdx2;
        }
        // With gpIdx -1 and preDistance 0 this returns the current path length, as simplifyRoute
        // uses it.
        return Math.abs(preDistance - totalDistance);
    }

    /**
     * Thins a polyline toward targetNum points by repeatedly removing the interior point whose
     * removal changes the path length least; the first and last points are always kept, and kept
     * points are returned in their original order. Arrays of fewer than three points come back
     * unchanged, and with targetNum below 2 removal stops once only the endpoints remain.
     */
    public final ArrayList simplifyRoute(DateTimeFields[] geoPoints, int targetNum) {
        if (geoPoints.length < 3) {
            return new ArrayList(Arrays.asList(geoPoints));
        }
        // Ten random permutations of the interior indices 1..n−2 are prepared; each round scans
        // one chosen at random, and since only a strictly smaller error replaces the current best,
        // equal errors go to whichever comes first in that permutation. For five points each
        // permutation orders 1, 2 and 3.
        this.randomOrders = (int[][]) Array.newInstance(Integer.TYPE, 10, geoPoints.length - 2);
        for (int t = 0; t < 10; t++) {
            boolean[] flg = new boolean[geoPoints.length - 2];
            for (int i = 0; i < flg.length; i++) {
                flg[i] = false;
            }
            int ord_i = 0;
            // Draws random slots and retries taken ones until every slot is placed, giving a
            // uniform permutation.
            while (ord_i < flg.length) {
                int rv = this.random.nextInt(flg.length);
                if (!flg[rv]) {
                    this.randomOrders[t][ord_i] = rv + 1;
                    flg[rv] = true;
                    ord_i++;
                }
            }
        }
        // The cache starts all -1, meaning no segment length is known yet.
        this.distanceCache = new int[geoPoints.length];
        for (int i2 = 0; i2 < this.distanceCache.length; i2++) {
            this.distanceCache[i2] = -1;
        }
        // Length of the whole original polyline in coordinate units, the baseline for each point's
        // first error.
        int totalLen = 0;
        for (int idx = 1; idx < geoPoints.length; idx++) {
            int dx = geoPoints[idx].lonE6 - geoPoints[idx - 1].lonE6;
            int dy = geoPoints[idx].latE6 - geoPoints[idx - 1].latE6;
            int dtmp = (int) Math.sqrt(((double) dy * dy) + ((double) dx * dx));
            totalLen += dtmp;
        }
        // errorList marks the endpoints -1, scores each interior point, and marks removed points
        // -2; only values of 0 or more are candidates for removal.
        int[] errorList = new int[geoPoints.length];
        for (int idx2 = 0; idx2 < errorList.length; idx2++) {
            errorList[idx2] = -1;
            if (idx2 > 0 && idx2 < errorList.length - 1) {
                int tmpErr = pathLengthError(geoPoints, idx2, totalLen);
                errorList[idx2] = tmpErr;
            }
        }
        int removePointNum = 0;
        while (geoPoints.length - removePointNum > targetNum) {
            int[] order = this.randomOrders[this.random.nextInt(10)];
            int minGpIdx = -1;
            int minErr = 0;
            for (int gpIdx2 : order) {
                if ((minGpIdx < 0 || errorList[gpIdx2] < minErr) && errorList[gpIdx2] >= 0) {
                    minErr = errorList[gpIdx2];
                    minGpIdx = gpIdx2;
                }
            }
            // No candidate is left once every interior point has been removed.
            if (minGpIdx < 0) {
                break;
            }
            // Marking both errorList and distanceCache with -2 takes the point out of the
            // candidate scan and makes pathLengthError skip it from now on.
            removePointNum++;
            // -2 marks a removed point
            errorList[minGpIdx] = this.distanceCache[minGpIdx] = -2;
            // the neighbours are scored against the length of the path as it now runs
            totalLen = pathLengthError(geoPoints, -1, 0);
            // Only the errors of the nearest points kept on each side change when a point goes,
            // so only those two are rescored; endpoints are skipped.
            int prevIdx = minGpIdx - 1, nextIdx = minGpIdx + 1;
            while (errorList[prevIdx] == -2) prevIdx--;
            while (errorList[nextIdx] == -2) nextIdx++;
            // The neighbour walks stop at the endpoints, which hold -1 and are never -2. A
            // neighbour is rescored only if it is interior and its error is above 0; one already
            // at 0 keeps it.
            if (prevIdx > 0 && errorList[prevIdx] > 0) {
                int i3 = prevIdx;
                int tmpErr2 = pathLengthError(geoPoints, prevIdx, totalLen);
                errorList[i3] = tmpErr2;
            }
            if (nextIdx < geoPoints.length - 1 && errorList[nextIdx] > 0) {
                int i4 = nextIdx;
                int tmpErr3 = pathLengthError(geoPoints, nextIdx, totalLen);
                errorList[i4] = tmpErr3;
            }
        }
        // Points not marked -2, endpoints included, are copied in index order.
        ArrayList newlist = new ArrayList(targetNum);
        for (int i5 = 0; i5 < errorList.length; i5++) {
            if (errorList[i5] >= -1) {
                newlist.add(geoPoints[i5]);
            }
        }
        return newlist;
    }
}
