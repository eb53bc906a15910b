/*
 * Receives messages from the watch and answers them. The message path picks the action: four map
 * paths call handleMapRequest with different GPS and reply flags, one cancels a running GPS
 * session, and one returns route distance info. handleMapRequest parses the comma-separated
 * request, or for a short one falls back to the stored and last-known positions. It chooses a map
 * mode and a zoom level from that mode's level table and saves both, then either starts
 * GpsControlService for a fix or sends the map data at once. buildAndSendMapData adds the optional
 * scale-bar and picker fields and sends through WearSender, attaching a rendered image in reply
 * mode.
 */
package com.selrovio.chizroid.wear;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.selrovio.chizroid.AppInstallChecker;
import app.ui.GeoUtil;
import app.ui.ScaleBar;
import com.selrovio.chizroid.smart.ImageProvider;
import com.selrovio.chizroid.smart.MapTransform;
import com.selrovio.chizroid.smart.SipQuery;
import com.selrovio.chizroid.smart.SwGeoUtil;
import com.selrovio.chizroid.smart.SwPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MobileDataListenerService extends WearableListenerService {

    public static boolean debugEnabled = false;

    @Override
    public final void onMessageReceived(MessageEvent mei) {
        String msg;

        Context context = getBaseContext();
        // Refreshed on every message, so logging follows the package's current debuggable flag.
        debugEnabled = AppInstallChecker.isDebuggable(context);

        String mPath = mei.getPath();
        byte[] bData = mei.getData();

        // Flags per path: p8 replies without GPS, p9 replies after a GPS fix, pc sends periodic
        // GPS parameter updates, and pd sends parameters without GPS; a null payload becomes an
        // empty string.
        if ("/com.selrovio.ytlog_wear.p8".equals(mPath)) {
            log("open mappage");

            handleMapRequest(context, (bData == null) ? "" : new String(bData), false, true);

        } else if ("/com.selrovio.ytlog_wear.p9".equals(mPath)) {
            log("open mappage gps");

            handleMapRequest(context, (bData == null) ? "" : new String(bData), true, true);

        } else if ("/com.selrovio.ytlog_wear.pc".equals(mPath)) {
            log("open maplocation gps");

            handleMapRequest(context, (bData == null) ? "" : new String(bData), true, false);


        } else if ("/com.selrovio.ytlog_wear.pd".equals(mPath)) {
            log("query mapparam");

            handleMapRequest(context, (bData == null) ? "" : new String(bData), false, false);

        } else if ("/com.selrovio.ytlog_wear.pb".equals(mPath)) {
            log("open mappage gps cancel");

            // Cancelling stops GPS and the service and sends nothing back.
            GpsWrapper.stopGps(context);

        } else if ("/com.selrovio.ytlog_wear.bd".equals(mPath)) {
            msg = (bData == null) ? "" : new String(bData);
            log("query bkdistinfo:" + msg);
            // The request text is replaced by the route lines computed from it, and the result is
            // sent on the p114 path.
            msg = SwGeoUtil.getRouteLines(context, msg);
            new WearSender(context).sendBkDistInfo(msg);
        }
    }

    private static void log(String msg) {
        if (debugEnabled) Log.d("**ytwear MobileDataL", msg);
    }

    /**
     * Zoom level tables keyed by boxed map mode, filled on first use and kept for the life of the
     * process; a null table is not cached, so it is fetched again next time.
     */
    private static Map levelsByMode = new HashMap();

    private static void handleMapRequest(Context context, String param, boolean singleGpsFix, boolean replyMode) {
        // 0,1: tile size, 2: map mode, 3: zoom, 4,5: position, 6: level offset,
        // 9,10: forwarded values, 11: last map mode, 12: extra data, 13-15: button labels
        String[] splData = TextUtils.split(param, ",");
        // Fields 0 and 1 are parsed in both branches, and a field that is not an integer throws
        // NumberFormatException out of the handler.
        int x = Integer.parseInt(splData[0]);
        int y = Integer.parseInt(splData[1]);
        int pmapMode;
        int zoom;
        int lon, lat;
        int yImposition;
        int imposition, imposition2;
        int mapMode;
        String extraData;
        boolean isGpsLoaded;
        // A full request needs at least 13 fields, and the button labels are stored only when at
        // least 16 are present.
        if (splData.length > 2) {
            pmapMode = Integer.parseInt(splData[2]);
            zoom = Integer.parseInt(splData[3]);
            lon = Integer.parseInt(splData[4]);
            lat = Integer.parseInt(splData[5]);
            yImposition = Integer.parseInt(splData[6]);
            // fields 7 and 8 are only validated
            Integer.parseInt(splData[7]);
            Integer.parseInt(splData[8]);
            imposition = Integer.parseInt(splData[9]);
            imposition2 = Integer.parseInt(splData[10]);
            mapMode = Integer.parseInt(splData[11]);
            extraData = splData[12];
            if (splData.length > 15) {
                String psos0 = splData[13];
                String psos1 = splData[14];
                String psos2 = splData[15];
                // The three labels are saved synchronously with commit under BTNL1 to BTNL3 in the
                // SW2ST preferences.
                SharedPreferences pref = context.getSharedPreferences("SW2ST", Context.MODE_PRIVATE);
                SharedPreferences.Editor edt = pref.edit();
                edt.putString("BTNL1", psos0);
                edt.putString("BTNL2", psos1);
                edt.putString("BTNL3", psos2);
                edt.commit();
            }
            // isGpsLoaded later becomes addPickerCodes, so full requests get no picker field.
            isGpsLoaded = false;
        } else {
            // A short request starts from the last stored position and gets no reply if none
            // exists; the GPS provider's last known fix, when present, replaces that position in
            // microdegrees.
            int[] lonLatFetched = SipQuery.fetchLastPosition(context);
            if (lonLatFetched == null) return;

            lon = lonLatFetched[0];
            lat = lonLatFetched[1];

            LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location loc = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc != null) {
                lon = (int) (loc.getLongitude() * 1000000);
                lat = (int) (loc.getLatitude() * 1000000);
            }
            // Uses the last saved mode, or element 2 of the fetched array if none has been saved.
            mapMode = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("SW_LASTM", lonLatFetched[2]);
            extraData = "";
            isGpsLoaded = true;
            // -1 differs from any stored mode that is not -1, so the availability check below runs
            // for short requests.
            pmapMode = -1;
            imposition = 0;
            zoom = 0;
            imposition2 = 0;
            yImposition = 0;
        }

        if (pmapMode != mapMode) {
            // skip map modes that are not in use
            Set availableTypes = SwPreferences.getUsageSet(context);
            // The checks form the chain 0, 4, 7, 8, 0, each tested once: mode 4 with usage value 1
            // missing but 2 present becomes 7 and then gets zoom 10, while a 0 reached from 8 is
            // not tested again.
            if (mapMode == 0 && !availableTypes.contains(0)) mapMode = 4;
            if (mapMode == 4 && !availableTypes.contains(1)) mapMode = 7;
            if (mapMode == 7 && !availableTypes.contains(2)) mapMode = 8;
            if (mapMode == 8 && !availableTypes.contains(3)) mapMode = 0;

            // Entering mode 7 forces zoom 10, and leaving it, when pmapMode is 7, resets zoom to
            // 15.
            if (mapMode == 7) zoom = 10;
            else if (pmapMode == 7) zoom = 15;
        } else {
            mapMode = pmapMode;
        }

        // A zero zoom, which short requests always have, becomes 10 for mode 7, otherwise the last
        // saved level, and 15 if that is also 0.
        if (zoom == 0) zoom = (mapMode == 7) ? 10 : SwPreferences.getLastZone(context);
        if (zoom == 0) zoom = 15;

        Integer iMapMode = mapMode;
        int zoomLevel;

        log("fixZoomByMapMode:" + iMapMode + "," + zoom + "," + yImposition);

        if (levelsByMode.get(iMapMode) == null) {

            int[] lvs = ImageProvider.getMapLevels(context, mapMode);
            if (lvs != null) {
                levelsByMode.put(iMapMode, lvs);
                log(Arrays.toString(lvs));
            }
        }
        int[] levels = (int[]) levelsByMode.get(iMapMode);
        int tpos;
        // The table index is GeoUtil.findRotatedIndex plus the level offset, so an offset of +1
        // picks the next entry. An index outside the table yields -1 and nothing is sent.
        if (levels != null && (tpos = GeoUtil.findRotatedIndex(levels, zoom) + yImposition) >= 0
                && tpos < levels.length) {
            zoomLevel = levels[tpos];
            log(" ->" + zoomLevel);
        } else zoomLevel = -1;

        // Without a usable level nothing is saved or sent, so the watch gets no answer.
        if (zoomLevel < 0) return;
        // The level and mode saved here feed the next short request through getLastZone and
        // SW_LASTM.
        SwPreferences.setLastZone(context, zoomLevel);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("SW_LASTM", mapMode);
        edit.commit();

        // GPS requests go through the service: reply mode passes interval 0 for one immediate fix
        // sent with an image, and the other mode passes 5000 for a fix sent as parameters every 5
        // seconds.
        if (singleGpsFix) {

            GpsControlService.start(context, isGpsLoaded, mapMode, x, y, lon, lat, zoomLevel,
                    extraData, replyMode, !replyMode ? 5000 : 0);

        } else if (replyMode) {

            // imposition and imposition2, fields 9 and 10, fill the two forwarded slots of the
            // outgoing message.
            sendMapDataAsReply(context, isGpsLoaded, mapMode, x, y, lon, lat, zoomLevel, imposition, imposition2, extraData);

        } else {

            sendMapData(context, isGpsLoaded, mapMode, x, y, lon, lat, zoomLevel, imposition, imposition2, extraData);

        }
    }

    /**
     * Sends the map message as parameters only, on the p110 path.
     */
    public static void sendMapData(Context context, boolean addPickerCodes,
                                   int mapMode, int x, int y,
                                   int midPosLon, int midPosLat, int zoom,
                                   int yImposition, int yImposition2, String msgData) {
        buildAndSendMapData(context, addPickerCodes, mapMode, x, y, midPosLon, midPosLat,
                zoom, yImposition, yImposition2, msgData, false);
    }

    /**
     * Sends the map message together with a map image rendered by SipQuery, as an asset.
     */
    public static void sendMapDataAsReply(Context context, boolean addPickerCodes,
                                          int mapMode, int x, int y,
                                          int midPosLon, int midPosLat, int zoom,
                                          int yImposition, int yImposition2, String msgData) {
        buildAndSendMapData(context, addPickerCodes, mapMode, x, y, midPosLon, midPosLat,
                zoom, yImposition, yImposition2, msgData, true);
    }

    /**
     * Message order: size, mode, zoom, centre, the two forwarded values, two zeros, the scale span
     * in pixels and in metres, the picker field, the two corner values, and the caller's data
     * last. The scale values stay 0 when the scale bar is off, when the mode is not 0, 4, 7 or 8,
     * or when mode 7 has no usable transform.
     */
    private static void buildAndSendMapData(Context context, boolean addPickerCodes,
                                            int mapMode, int x, int y,
                                            int midPosLon, int midPosLat, int zoom,
                                            int yImposition, int yImposition2, String msgData,
                                            boolean replyMode) {
        int scaleSpanPixels = 0;
        int scaleSpanMeters = 0;
        int cornerLon = 0;
        int cornerLat = 0;
        if (SwPreferences.isSsbEnabled(context)) {
            ScaleBar sb = new ScaleBar(context, 0);
            // The scale bar is anchored at half the width, so an x of 320 gives an xr of 160.
            int xr = x / 2;
            if (mapMode != 0 && mapMode != 8) {
                if (mapMode != 4) {
                    MapTransform mapTransform;
                    // Nonzero c and g guard the two divisions; a and e are scaled by 1E6 before
                    // dividing.
                    if (mapMode == 7
                            && (mapTransform = SipQuery.fetchMapTransform(context, mapMode, x, y, midPosLon, midPosLat, zoom)) != null
                            && mapTransform.c != 0 && mapTransform.g != 0) {
                        int transLon = (int) (mapTransform.a * 1E06F / mapTransform.c);
                        int transLat = (int) (mapTransform.e * 1E06F / mapTransform.g);
                        float transLonF = transLon;
                        // Mode 7 passes zoom in tenths, so 150 becomes 15.0.
                        sb.updateFromGeoFixed(midPosLon, midPosLat, xr, x, zoom / 10.0F, transLonF);
                        scaleSpanPixels = sb.scaleSpanPixels;
                        scaleSpanMeters = sb.scaleSpanMeters;
                        // Both corner values are the converted coordinates multiplied by the
                        // transform's i.
                        cornerLon = (int) (transLonF * mapTransform.i);
                        cornerLat = (int) (transLat * mapTransform.i);
                    }
                } else {
                    sb.updateFromGeoAerial(midPosLon, midPosLat, xr, zoom, x);
                    scaleSpanPixels = sb.scaleSpanPixels;
                    scaleSpanMeters = sb.scaleSpanMeters;
                }
            } else {
                sb.updateFromGeoDefault(midPosLon, midPosLat, xr, zoom, x);
                scaleSpanPixels = sb.scaleSpanPixels;
                scaleSpanMeters = sb.scaleSpanMeters;
            }
        }
        String pickerParam = "";
        // Picker field layout is hud:szb:grade:timeout:fixed:codes, for example 1:1:0:3000:0:12
        // 34; fixed is 1 when at most one map type is in use, and the hotkey codes are joined by
        // spaces.
        if (addPickerCodes) {
            boolean hud = SwPreferences.isPassengerEnabled(context);
            boolean szb = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SW_SZB", true);
            boolean GradeBar = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SW_SGB", true);
            int waitMillis = SwPreferences.getMotionTimeout(context);
            boolean wheelModeFixed1 = SwPreferences.getUsageSet(context).size() <= 1;

            pickerParam = (hud ? "1" : "0") + ":" + (szb ? "1" : "0") + ":" + (GradeBar ? "1" : "0") + ":";

            pickerParam += waitMillis + ":" + (wheelModeFixed1 ? "1" : "0");

            pickerParam += ":" + TextUtils.join(" ", SwPreferences.getHotkeyCodes(context));
        }
        //end of addPickerCodes

        msgData = x + "," + y + "," + mapMode + "," +
                zoom + "," + midPosLon + "," + midPosLat + "," + yImposition + ","
                + yImposition2 + ","
                + 0 + "," + 0
                + "," + scaleSpanPixels + "," + scaleSpanMeters
                + "," + pickerParam + "," + cornerLon + "," + cornerLat + "," + msgData;
        // Each message gets a new sender with its own client, which disconnects after sending
        // because autoDisconnect starts as true.
        WearSender wSend = new WearSender(context);

        // Replies go out as an asset on p107 when picker codes were added, otherwise on p106;
        // non-replies send parameters only.
        if (replyMode) {
            wSend.sendMapTile(addPickerCodes, msgData,
                    SipQuery.fetchMapImage(context, mapMode, x, y, midPosLon, midPosLat, zoom));
        } else {
            wSend.sendMapParams(msgData);
        }
    }
}
