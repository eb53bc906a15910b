/*
 * Groups many unrelated callbacks and helpers in one class, with the mode field deciding how the
 * untyped context and payload fields are read. Each constructor fixes a mode and fills those two
 * fields, and each interface method casts them to the types its mode expects. Static helpers ask
 * the Google Routes API for an encoded polyline, decode such polylines into coordinate text, and
 * run ZXing grid sampling, distance and counting on points. Instance methods collect Sanselan JPEG
 * segments, spread window insets over ViewPager pages, hold colour lists with positions from 0 to
 * 1, and answer preference, dialog, import and click events. Calling a method on an instance built
 * for a mode with other field types ends in ClassCastException.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.PerspectiveTransform;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;
import com.google.zxing.datamatrix.detector.ResultPointsAndTransitions;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.WadachiListAct;
import com.selrovio.chizroid.TorvetroListAct;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.formats.jpeg.JpegConstants;
import org.apache.sanselan.formats.jpeg.JpegImageParser;
import org.apache.sanselan.formats.jpeg.exifRewrite.JFIFPieceSegment;
import org.apache.sanselan.formats.jpeg.exifRewrite.JFIFPieceSegmentExif;
import org.apache.sanselan.formats.jpeg.segments.App2Segment;
import org.apache.sanselan.formats.jpeg.segments.JFIFSegment;
import org.apache.sanselan.formats.jpeg.segments.SOFNSegment;
import org.apache.sanselan.formats.jpeg.segments.UnknownSegment;

/**
 * Instance methods take their inputs from context and payload, cast to the types the matching
 * constructor stored. For example, onApplyWindowInsets works only on an instance built by the
 * ViewPager constructor.
 */
public final class RouteApi implements ResultCallback3, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, IndexCallback, ViewClickHandler2, ResultCallback, OnApplyWindowInsetsListener {
    /**
     * Static and shared by every instance. The Activity constructor overwrites it from
     * AppUtil.isDebuggable, and both debugLog and the request and response dumps in
     * fetchRoutePolyline check it.
     */
    public static boolean debugLogging = false;
    public final int mode;
    /**
     * Untyped slot whose meaning depends on mode: for example a BitMatrix, a Rect, a colour array,
     * an Activity or a marker list.
     */
    public Object context;
    /**
     * Second untyped slot, also mode dependent: for example a detector, a ViewPager, a position
     * array, a segment list or a callback.
     */
    public Object payload;

    /**
     * General constructor for modes whose two slots the caller fills directly.
     */
    public RouteApi(Object context, int mode, Object payload) {
        this.mode = mode;
        this.context = context;
        this.payload = payload;
    }

    /**
     * Mode 21. The WhiteRectangleDetector constructor may throw NotFoundException, which
     * propagates to the caller. countTransitions and isInBounds later read context as this
     * BitMatrix.
     */
    public RouteApi(BitMatrix image) throws NotFoundException {
        this.mode = 21;
        this.context = image;
        this.payload = new WhiteRectangleDetector(image);
    }

    /**
     * Returns true when the quota URL yields a non-null body and false otherwise. The exception is
     * a FileNotFoundException whose message contains 403, which becomes an IllegalAccessException
     * carrying the URL, so callers can tell a refusal apart from an empty answer.
     */
    public static boolean checkQuota(RouteApi api) throws IllegalAccessException {
        try {
            // keeps the FileNotFoundException catch below valid
            if (false) {
                throw (FileNotFoundException) null;
            }
            if (ImageLoader2.fetchBytesStrict("http://quota.example/routeProxy/queryQuota.php") != null) {
                return true;
            }
        } catch (FileNotFoundException e) {
            if (e.getMessage().contains("403")) {
                throw new IllegalAccessException("http://quota.example/routeProxy/queryQuota.php");
            }
        }
        return false;
    }

    /**
     * Sends one origin and destination to computeRoutes and returns the first route's encoded
     * polyline, or null when posting or reading the reply fails. routeType 2 walks and sends no
     * routeModifiers, 0 drives with tolls and highways allowed, and any other value drives
     * avoiding both; for example, 1 gives DRIVE with avoidTolls and avoidHighways true.
     */
    public static String fetchRoutePolyline(RouteApi api, String apiKey, int routeType, double fromLat, double fromLon, double toLat, double toLon) {
        String polyline;
        JSONObject request = new JSONObject();
        try {
            request.put("origin", new JSONObject().put("location", new JSONObject().put("latLng", new JSONObject().put("latitude", fromLat).put("longitude", fromLon)))).put("destination", new JSONObject().put("location", new JSONObject().put("latLng", new JSONObject().put("latitude", toLat).put("longitude", toLon)))).put("travelMode", routeType == 2 ? "WALK" : "DRIVE").put("computeAlternativeRoutes", false).put("polylineQuality", "OVERVIEW").put("polylineEncoding", "ENCODED_POLYLINE");
            if (routeType != 2) {
                request.put("routeModifiers", new JSONObject().put("avoidTolls", routeType != 0).put("avoidHighways", routeType != 0));
            }
            if (debugLogging) {
                debugLog("REQUEST");
                debugLog(request.toString());
            }
            // api.context must be an Activity here, as the Activity constructor leaves it in mode
            // 2.
            GeoJsonUtil.loadAppIdentity((Activity) api.context);
            try {
                // The third argument names routes.polyline.encodedPolyline, the only reply field
                // read below.
                JSONObject response = GeoJsonUtil.postJsonWithKey(
                        "https://routes.googleapis.com/directions/v2:computeRoutes", apiKey,
                        "routes.polyline.encodedPolyline", request);
                if (debugLogging) {
                    debugLog("RES");
                    debugLog(response.toString());
                }
                // An empty routes array makes getJSONObject(0) throw JSONException, which the
                // catch below turns into null.
                polyline = response.getJSONArray("routes").getJSONObject(0)
                        .getJSONObject("polyline").getString("encodedPolyline");
            } catch (IOException | JSONException e) {
                if (!debugLogging) {
                    return null;
                }
                e.printStackTrace();
                return null;
            }
            return polyline;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // Decodes an encoded polyline into space-separated "lat,lon" pairs.
    public static String decodePolyline(String str) {
        // Each number is a run of 5-bit groups, each group stored as a character offset by 63; a
        // group of 32 or more means another group follows. lat and lon are running sums of the
        // decoded deltas. For example, "A@" gives deltas 1 and -1 and returns 1.0E-5,-1.0E-5.
        StringBuilder sb = new StringBuilder();
        int length = str.length();
        int index = 0;
        int lat = 0;
        int lon = 0;
        while (index < length) {
            int value;
            int result = 0;
            int shift = 0;
            do {
                // A truncated string makes charAt run past the end and throw
                // StringIndexOutOfBoundsException. An empty string skips the loop and returns an
                // empty string.
                value = str.charAt(index++) - 63;
                result |= (value & 31) << shift;
                shift += 5;
            } while (value >= 32);
            // The low bit marks a negative delta, stored as the bitwise complement of the shifted
            // magnitude; for example, result 1 gives ~0, which is -1.
            lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            result = 0;
            shift = 0;
            do {
                value = str.charAt(index++) - 63;
                result |= (value & 31) << shift;
                shift += 5;
            } while (value >= 32);
            lon += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            // Coordinates travel as integers in units of 1e-5 degrees, so dividing by 100000
            // restores degrees.
            sb.append(lat / 100000.0d);
            sb.append(",");
            sb.append(lon / 100000.0d);
            sb.append(" ");
        }
        // trim drops the space left after the last pair.
        return sb.toString().trim();
    }

    public static void showApiDisabledDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.mnx_route)
                .setMessage(R.string.gra_apidisabled_dm)
                .setPositiveButton(R.string.dialog_close, new GpxManageDialogListener(14))
                .show();
    }

    /**
     * Logs under a fixed tag only while debugLogging is true, so callers need no check of their
     * own.
     */
    public static void debugLog(String str) {
        if (debugLogging) {
            Log.d("**chiz GRoutApi", str);
        }
    }

    /**
     * Samples a width by height grid from the image through the quadrilateral given by the four
     * corners, reading each cell at its centre, which is why the 0.5 offsets appear. The grid's
     * top-left, top-right, bottom-right and bottom-left map to corner1, corner4, corner3 and
     * corner2 in that order. GridSampler throws NotFoundException when a sample falls outside the
     * image.
     */
    public static BitMatrix fillPolygon(BitMatrix image, ResultPoint corner1, ResultPoint corner2, ResultPoint corner3, ResultPoint corner4, int width, int height) throws NotFoundException {
        float right = width - 0.5f;
        float bottom = height - 0.5f;
        return GridSampler.getInstance().sampleGrid(image, width, height,
                PerspectiveTransform.quadrilateralToQuadrilateral(0.5f, 0.5f, right, 0.5f, right, bottom, 0.5f, bottom, corner1.getX(), corner1.getY(), corner4.getX(), corner4.getY(), corner3.getX(), corner3.getY(), corner2.getX(), corner2.getY()));
    }

    /**
     * Returns the distance between the points rounded to an int, not a comparison sign; for
     * example, (0,0) and (3,4) give 5.
     */
    public static int compareDistance(ResultPoint first, ResultPoint second) {
        return MathUtils.round(ResultPoint.distance(first, second));
    }

    /**
     * Counts sightings per point: an absent key is stored as 1 and a present one is incremented.
     * Keys match by ResultPoint equality.
     */
    public static void incrementCount(HashMap hashMap, ResultPoint point) {
        Integer num = (Integer) hashMap.get(point);
        int count = 1;
        if (num != null) {
            count = 1 + num;
        }
        hashMap.put(point, Integer.valueOf(count));
    }

    /**
     * Mode 20. Every onApplyWindowInsets call reuses this same Rect as scratch space.
     */
    public RouteApi(ViewPager viewPager) {
        this.mode = 20;
        this.payload = viewPager;
        this.context = new Rect();
    }

    @Override
    public void onResult(String[] values, int resultCode, String message, boolean finished) {
        switch (this.mode) {
            case 12: {
                WadachiListAct.log("start imp");
                WadachiListAct listAct = ((WadachiItemClickListener) this.payload).activity;
                File file = (File) this.context;
                GpxSaveTask task = new GpxSaveTask(listAct, file, true);
                task.importSettings = values;
                task.showResult = true;
                task.saveSettings = new androidx.appcompat.widget.CommentLoadOrTrackSave(this, resultCode, message, values, 6);
                task.execute(new Void[0]);
                return;
            }
            default: {
                TorvetroListAct.log("start imp");
                File file = (File) this.payload;
                Activity activity = (Activity) this.context;
                GpxSaveTask task = new GpxSaveTask(activity, file, true);
                task.showResult = true;
                task.saveSettings = new androidx.appcompat.widget.CommentLoadOrTrackSave(this, resultCode, message, values, 7);
                task.execute(new Void[0]);
                return;
            }
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // The pager's own handling runs first. If it consumed the insets, there is nothing to pass
        // on to the children.
        WindowInsetsCompat applied = ViewCompat.onApplyWindowInsets(view, insets);
        if (applied.isConsumed()) {
            return applied;
        }
        Rect rect = (Rect) this.context;
        rect.left = applied.getSystemWindowInsetLeft();
        rect.top = applied.getSystemWindowInsetTop();
        rect.right = applied.getSystemWindowInsetRight();
        rect.bottom = applied.getSystemWindowInsetBottom();
        ViewPager viewPager = (ViewPager) this.payload;
        int childCount = viewPager.getChildCount();
        // Example: a parent top inset of 24, with children reporting 24 and 0, leaves rect.top at
        // 0, so the returned top inset is 0.
        for (int i = 0; i < childCount; i++) {
            WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets(viewPager.getChildAt(i), applied);
            rect.left = Math.min(childInsets.getSystemWindowInsetLeft(), rect.left);
            rect.top = Math.min(childInsets.getSystemWindowInsetTop(), rect.top);
            rect.right = Math.min(childInsets.getSystemWindowInsetRight(), rect.right);
            rect.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), rect.bottom);
        }
        return applied.replaceSystemWindowInsets(rect.left, rect.top, rect.right, rect.bottom);
    }

    // Collects JPEG segments; mode 14 keeps only the requested markers.
    public boolean readSegment(int marker, byte[] markerBytes, byte[] lengthBytes, byte[] data) throws IOException, ImageReadException {
        // Mode 14 is the filtering reader built by the marker constructor. Every other mode
        // expects both context and payload to be ArrayLists.
        if (this.mode != 14) {
            ArrayList segments = (ArrayList) this.context;
            // Outside mode 14, every segment is kept in context. An APP1 whose first four bytes
            // equal EXIF_IDENTIFIER_CODE is also added to payload as JFIFPieceSegmentExif. Shorter or non-matching data is
            // stored as a plain JFIFPieceSegment.
            if (marker != 65505) {
                segments.add(new JFIFPieceSegment(marker, markerBytes, lengthBytes, data));
            } else {
                byte[] header = JpegConstants.EXIF_IDENTIFIER_CODE;
                if (data.length >= 4) {
                    int index = 0;
                    while (true) {
                        if (index >= 4) {
                            JFIFPieceSegmentExif segment = new JFIFPieceSegmentExif(marker, markerBytes, lengthBytes, data);
                            segments.add(segment);
                            ((ArrayList) this.payload).add(segment);
                            return true;
                        }
                        if (data[index] != header[index]) {
                            break;
                        }
                        index++;
                    }
                }
                segments.add(new JFIFPieceSegment(marker, markerBytes, lengthBytes, data));
            }
            return true;
        }
        // 0xFFD9 is the JPEG end-of-image marker. Returning false stops the segment traversal
        // there, while returning true continues it.
        if (marker == 65497) {
            return false;
        }
        // Linear scan of the requested markers. A segment that is not requested is passed over,
        // and reading still continues.
        int[] markers = (int[]) this.context;
        boolean found = false;
        for (int index = 0; index < markers.length; index++) {
            if (markers[index] == marker) {
                found = true;
                break;
            }
        }
        if (!found) {
            return true;
        }
        // 0xFFED passes the filter yet is not stored. Requested markers outside the ranges below
        // are dropped the same way.
        if (marker != 65517) {
            ArrayList segments = (ArrayList) this.payload;
            // 0xFFE2 is tested before the 0xFFE1 to 0xFFEF range so it gets its own type.
            // Reordering these tests would file it as UnknownSegment.
            if (marker == 65506) {
                segments.add(new App2Segment(marker, data));
            } else if (marker == 65504) {
                segments.add(new JFIFSegment(marker, data));
            } else if (marker >= 65472 && marker <= 65487) {
                segments.add(new SOFNSegment(marker, data));
            } else if (marker >= 65505 && marker <= 65519) {
                segments.add(new UnknownSegment(marker, data));
            }
        }
        return true;
    }

    // Counts black/white changes along the line between the two points.
    public ResultPointsAndTransitions countTransitions(ResultPoint from, ResultPoint to) {
        int fromX = (int) from.getX();
        int fromY = (int) from.getY();
        int toX = (int) to.getX();
        int toY = (int) to.getY();
        // On lines steeper than 45 degrees x and y are swapped, so the loop always steps along the
        // longer axis and moves exactly one pixel per step. Each image read swaps the coordinates
        // back.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (steep) {
            int temp = fromX;
            fromX = fromY;
            fromY = temp;
            temp = toX;
            toX = toY;
            toY = temp;
        }
        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        // Bresenham error term; starting at -dx/2 centres the rounding. For example, from (0,0) to
        // (4,1) the loop visits (0,0), (1,0), (2,0) and (3,1).
        int error = -dx / 2;
        int yStep = fromY < toY ? 1 : -1;
        int xStep = fromX < toX ? 1 : -1;
        BitMatrix image = (BitMatrix) this.context;
        // The colour of the first pixel is the starting state, so only later changes count as
        // transitions.
        boolean inBlack = image.get(steep ? fromY : fromX, steep ? fromX : fromY);
        int transitions = 0;
        int y = fromY;
        // The end pixel is never sampled because the loop stops when x reaches toX. A zero-length
        // line returns 0 transitions.
        for (int x = fromX; x != toX; x += xStep) {
            boolean isBlack = image.get(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }
            error += dy;
            if (error > 0) {
                if (y == toY) {
                    break;
                }
                y += yStep;
                error -= dx;
            }
        }
        return new ResultPointsAndTransitions(from, to, transitions);
    }

    /**
     * Mode 17 with two colours: the colours go in context and their positions, 0 and 1, go in
     * payload.
     */
    public RouteApi(int startColor, int endColor) {
        this.mode = 17;
        this.context = new int[]{startColor, endColor};
        this.payload = new float[]{0.0f, 1.0f};
    }

    /**
     * Mode 14: context holds the markers to keep, and payload is the list that readSegment fills.
     */
    public RouteApi(JpegImageParser parser, int[] markers, ArrayList segments) {
        this.mode = 14;
        this.context = markers;
        this.payload = segments;
    }

    /**
     * Each colours element must be an Integer and each positions element a Float. positions must
     * be at least as long as colours, or get throws IndexOutOfBoundsException.
     */
    public RouteApi(ArrayList colors, ArrayList positions) {
        this.mode = 17;
        int size = colors.size();
        this.context = new int[size];
        this.payload = new float[size];
        for (int i = 0; i < size; i++) {
            ((int[]) this.context)[i] = ((Integer) colors.get(i)).intValue();
            ((float[]) this.payload)[i] = ((Float) positions.get(i)).floatValue();
        }
    }

    /**
     * Three colours with the centre one at position 0.5.
     */
    public RouteApi(int startColor, int centerColor, int endColor) {
        this.mode = 17;
        this.context = new int[]{startColor, centerColor, endColor};
        this.payload = new float[]{0.0f, 0.5f, 1.0f};
    }

    /**
     * Mode 2. Sets the shared debugLogging flag for every instance from this activity, and keeps
     * in payload the string that AppUtil.decryptString returns for the fixed tag and hex argument.
     */
    public RouteApi(Activity activity) {
        this.mode = 2;
        debugLogging = AppUtil.isDebuggable(activity);
        this.context = activity;
        this.payload = AppUtil.decryptString(activity, "**chiz GRoutApi",
                "6B010DF47035F781BCBC2E75B3F1978FD044E64587190FBDB72188BA000189838AAB6003BE03BB1464EFD31AB7EEB689");
    }

    /**
     * Same as the first constructor with the two slots in reverse order; the boolean only selects
     * this overload.
     */
    public RouteApi(Object payload, Object context, int mode, boolean ignored) {
        this.mode = mode;
        this.payload = payload;
        this.context = context;
    }

    /**
     * Mode 5 leaves both context and payload null.
     */
    public RouteApi() {
        this.mode = 5;
    }

    @Override
    public void onFinished() {
        ((ActionRunnable2) this.payload).run();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object serializable) {
        String summaryValue;
        Boolean bool = (Boolean) serializable;
        boolean booleanValue = bool.booleanValue();
        SettingFragment settingFragment = (SettingFragment) this.payload;
        if (booleanValue) {
            boolean migrated = false;
            try {
                migrated = BookmarkStorage.migrateIfNeeded(settingFragment.activity);
            } catch (Exception ignored) {
            }
            if (!migrated) {
                AlertDialog.Builder builder = new AlertDialog.Builder(settingFragment.activity);
                builder.setTitle(R.string.bsa_bookmark_sdcard_dt);
                builder.setMessage(R.string.bsa_bookmark_sdcard_dm);
                builder.setPositiveButton(R.string.dialog_ok, new SettingDialogClickListener(17));
                builder.show();
                return false;
            }
        }
        if (bool.booleanValue()) {
            summaryValue = BookmarkStorage.getBookmarkRootDir(settingFragment.activity);
        } else {
            summaryValue = settingFragment.getString(R.string.cmx_gc_1);
        }
        ((SwitchPreferenceCompat) this.context).setSummary(settingFragment.getString(R.string.bsa_bookmark_sdcard_s, summaryValue));
        return true;
    }

    @Override
    public void onIndexSelected(int color) {
        ActionClickListener4 actionClickListener4 = (ActionClickListener4) this.payload;
        ((TextView) ((View) actionClickListener4.data)
                .findViewById(TileMapUtil.colorTextIds[actionClickListener4.value]))
                .setTextColor(color);
        ((View) this.context).setTag(Integer.valueOf(color));
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (this.mode != 3) {
            SettingsStore.setTrackLineColor(((SettingFragment) this.payload).activity, 1001, 0);
            ((Preference) this.context).setEnabled(false);
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                ((GpxManageSettingFragment) this.payload).sa);
        builder.setTitle(R.string.gu_multiseg_dt);
        builder.setMessage(R.string.bsa_resetrecent_dt);
        builder.setPositiveButton(R.string.dialog_ok, new MultiActionClickListener(3, this));
        GpxManageDialogListener cancelListener = new GpxManageDialogListener(28);
        builder.setNegativeButton(R.string.dialog_cancel, cancelListener);
        builder.show();
        return true;
    }

    @Override
    public void onClick(View view) {
        int currentMode = this.mode;
        if (currentMode != 10) {
            if (currentMode != 9) {
                AlertDialog.Builder builder = new AlertDialog.Builder((Activity) this.context)
                        .setTitle(R.string.vu_open_dial);
                MultiActionClickListener itemListener = new MultiActionClickListener(17, this);
                builder.setItems((String[]) this.payload, itemListener).show();
                return;
            }
            Activity activity = (Activity) this.context;
            View content = activity.getLayoutInflater().inflate(R.layout.urllist, null, false);
            ItemListAdapter adapter = new ItemListAdapter(activity, (ArrayList) this.payload);
            ListView listView = (ListView) content.findViewById(R.id.lvUrlList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new androidx.appcompat.app.ItemClickDispatcher(this, 4, adapter));
            new AlertDialog.Builder(activity)
                    .setView(content)
                    .setTitle(R.string.yrrx_open)
                    .setNegativeButton(R.string.dialog_cancel, new DialogChoiceListener(0))
                    .show();
            return;
        }
        String path = TextUtils.isEmpty(ViewUtil.lastFolderPath) ? "/" : ViewUtil.lastFolderPath;
        Activity activity = (Activity) this.context;
        Intent intent = FolderListCommon.createIntent(activity, path, "", null, 2);
        FolderListCommon folderListCommon = new FolderListCommon(activity);
        MultiCallback2 callback = new MultiCallback2(12, this);
        folderListCommon.dialogMode = true;
        folderListCommon.shareHelper = callback;
        // pendingLaunch is shared by every FolderListCommon, and it is cleared before setup runs.
        FolderListCommon.pendingLaunch = false;
        folderListCommon.setup(intent);
    }

    /**
     * True only when x lies in [0, width) and y lies in (0, height) of the image in context.
     */
    public boolean isInBounds(ResultPoint point) {
        float x = point.getX();
        if (x >= 0.0f && x < ((BitMatrix) this.context).getWidth()) {
            float y = point.getY();
            if (y > 0.0f && y < ((BitMatrix) this.context).getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * groupId 0 only reopens the GeoJSON manager. Otherwise GeoJsonUtil.expandedIds must be
     * non-null. With persist false, the id is only added to it and the manager reopens. With
     * persist true, the id is saved once with no duplicates, the selection is applied, then
     * expandedIds is nulled and needsReload cleared.
     */
    public void finishSelection(int groupId, boolean persist) {
        MainActCallback mainActCallback = (MainActCallback) this.payload;
        MainAct mainAct = (MainAct) this.context;
        if (groupId != 0) {
            // The id is added before persist is checked. Non-persisting calls therefore accumulate
            // ids, and the next persisting call applies all of them at once.
            GeoJsonUtil.expandedIds.add(groupId);
            if (persist) {
                ArrayList arrayList = new ArrayList<>(GeoJsonUtil.getGroupIds(mainAct));
                // groupId is autoboxed here, so the check compares by Integer value.
                if (!arrayList.contains(groupId)) {
                    arrayList.add(Integer.valueOf(groupId));
                    GeoJsonUtil.saveGroupIds(mainAct, arrayList);
                }
                mainActCallback.applySelection(GeoJsonUtil.expandedIds, GeoJsonUtil.needsReload);
                GeoJsonUtil.expandedIds = null;
                GeoJsonUtil.needsReload = false;
                return;
            }
        }
        GeoJsonUtil.showManageDialog(mainAct, false, false, mainActCallback);
    }

    @Override
    public void onResult(int resultCode, String message, ArrayList files) {
        if (files.isEmpty()) {
            Toast.makeText((Activity) this.context, R.string.exmu_err1, 0)
                    .show();
            ((ActionRunnable2) this.payload).run();
        } else {
            GeoJsonUtil.importGeoJsonFilesAsync((Activity) this.context, files,
                    (ActionRunnable2) this.payload);
        }
    }
}
