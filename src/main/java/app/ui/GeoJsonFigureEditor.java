/*
 * Provides an on-map figure editor that lets the user draw freehand lines, tap-by-point lines,
 * polygons and text, keeps the figures in a GeoJsonParser store per layer, and writes them out as
 * a GeoJSON FeatureCollection. Touch and tap handlers drive the work: startShape or addFixPoint
 * creates a figure, addVertex or addFixPoint extends it, and finishShape/finishFigure measures and
 * labels it. drawOverlay records the current view geometry, which addVertex and finishFigure later
 * reuse to convert between screen and map coordinates, so it must have run before they are called.
 * Every new figure is inserted at the head of its layer list and its mode is pushed onto
 * actionHistory, which removeLastFigure and handleBack unwind in reverse order. finishEditing
 * hides the controls and, if anything was drawn, opens the save dialog whose handlers end up in
 * saveFigures.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.Geometry;
import com.cocoahero.android.geojson.LineString;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.PositionList;
import com.cocoahero.android.geojson.Ring;
import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeoJsonFigureEditor {

    public final MainAct activity;
    public final int layerId;
    public final RouteApi mapHost;

    public TextView measureDescView;
    public Spinner fitSpinner;
    public Button finishButton;
    public Button styleButton;

    public Button backButton;


    public final GeoJsonParser figureStore;

    public static boolean openMapOnSave = false;

    /**
     * Undo stack of modes, one Integer per figure added; each entry matches the figure at index 0
     * of the list for that mode, so entries must be popped in the same order the figures were
     * inserted.
     */
    public final ArrayList actionHistory = new ArrayList();

    /**
     * Current drawing mode. Modes 1, 3 and 6 draw lines or polygons, mode 2 places text, and modes
     * 4 and 5 appear only as undo entries.
     */
    public int mode;

    /**
     * Figure being drawn; it is already stored in figureStore, so edits to its points show up on
     * the next redraw.
     */
    public MapMarker currentFigure;

    /**
     * 0 when no figure is in progress, 1 while a line or polygon is being built; point-adding and
     * preview code runs only when it is 1.
     */
    public int drawState = 0;

    /**
     * View geometry captured by drawOverlay and reused by addVertex and finishFigure so that their
     * conversions match what was last drawn.
     */
    public int zoomX;
    public int zoomY;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;

    public int scrollX;
    public int scrollY;

    /**
     * Scratch objects reused by every toMapPoint call; the returned array is overwritten on the
     * next call.
     */
    public final Matrix inverseMatrix = new Matrix(); // toMapPoint
    public final float[] tmpPoint = new float[2]; // toMapPoint
    public final int[] tmpIntPoint = new int[2]; // toMapPoint

    /**
     * Zoom of the last drawn frame (gc.zoom); addVertex divides matrix-mapped points by it.
     */
    public float mapScale;

    /**
     * Vertices of the figure in progress as Integers in degrees times 1,000,000 (x is longitude, y
     * is latitude); they are copied into currentFigure with setPoints after every change.
     */
    public final ArrayList pointXs;
    public final ArrayList pointYs;

    /**
     * Wires the editor to the activity's shared measure/edit controls. The description view starts
     * hidden until refreshUi shows it, and the figure store is created with the screen density so
     * stored stroke widths are in pixels.
     */
    public GeoJsonFigureEditor(MainAct act, int lyrId, RouteApi pdf) {

        activity = act;
        layerId = lyrId;
        mapHost = pdf;

        measureDescView = (TextView) activity.findViewById(R.id.measureDesc);
        fitSpinner = (Spinner) activity
                .findViewById(R.id.measureFitBtn);
        fitSpinner.setEnabled(true);
        finishButton = (Button) activity
                .findViewById(R.id.measureFinishBtn);
        finishButton.setText(R.string.cjmv_dt_exit);
        styleButton = (Button) activity
                .findViewById(R.id.gjEditStyleBtn);
        backButton = (Button) activity
                .findViewById(R.id.measureBackBtn);

        logDebug("GeoJsonFigureEditor new Instance");

        // Listeners are attached before density is assigned; this works because bindControls reads
        // MainAct.densityScale directly.
        bindControls(act);

        pointXs = new ArrayList(10);
        pointYs = new ArrayList(10);
        density = MainAct.densityScale;

        measureDescView.setVisibility(View.GONE);

        figureStore = new GeoJsonParser(act.getApplicationContext(), density);
    }

    static {
        Pattern.compile("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}$");
    }

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Adds a ready-made polyline (for example an imported track) to layer lyrId in flm. Points are
     * thinned, the length is measured and formatted into the label, and a comment is copied from
     * the bookmark whose id matches bId. The figure goes to the head of the layer's line list and
     * 4 is pushed onto actionHistory, so removeLastFigure can undo it.
     */
    public static void addPolyline(Context ctx, GeoJsonParser flm, int lyrId, ArrayList actionHistory,
                                   int lats[], int lons[], Paint paint, String name, Collection bookmarks, String bId) {

        MapMarker ml = new MapMarker();
        ml.id = lyrId;
        ml.strokePaint = paint;
        // lats and lons are read in parallel, so lons must be at least as long as lats.
        ArrayList mlats = new ArrayList(lats.length);
        ArrayList mlons = new ArrayList(lats.length);

        int prevLat = 0;
        int prevLon = 0;

        for (int i = 0; i < lats.length; i++) {
            int lat = lats[i];
            int lon = lons[i];

            // Drops a point whose Manhattan distance from the last kept point is 30 units or less
            // (0.00003 degrees). For example, after keeping (35000000, 139000000), the point
            // (35000010, 139000015) differs by 25 and is skipped. prevLat/prevLon start at 0, so
            // the first point is compared with the origin.
            if (Math.abs(lat - prevLat) + Math.abs(lon - prevLon) <= 30)
                continue;

            mlats.add(lat);
            mlons.add(lon);

            prevLat = lat;
            prevLon = lon;
        }

        // setPoints takes longitudes first, then latitudes.
        ml.setPoints(mlons, mlats);

        ml.cache = new HashMap<String, Object>();
        ml.cache.put("name", name);

        int dist = GeoUtil.polylineLength(ml.lons, ml.lats);
        logDebug("dist=" + dist);
        // distance digits setting; falls back to 1 when missing or invalid
        String ddText = PreferenceManager.getDefaultSharedPreferences(ctx).getString("PK_GJ_PDT", String.valueOf(1));
        int dd;
        try {
            dd = Integer.parseInt(ddText);
            if (dd < 0) {
                dd = 1;
            }
        } catch (NumberFormatException nfe) {
            dd = 1;
        }
        ml.label = GeoUtil.formatDistanceDigits(dist, dd);
        ml.cache.put("distValue", dist);
        ml.cache.put("distText", ml.label);

        String cmt = null;

        // Each bookmark row is a String array: index 6 is matched against bId and index 1 becomes
        // the comment. If nothing matches or bId is null, the comment stays null.
        if (bId != null) {
            for (Iterator it = bookmarks.iterator(); it.hasNext(); ) {
                String[] bp = (String[]) it.next();
                if (bId.equals(bp[6])) {
                    cmt = bp[1];
                    break;
                }
            } // for
        }

        ml.cache.put("comment", cmt);

        List lyrset = (List) flm.linesById.get(lyrId);
        if (lyrset == null) {
            lyrset = new ArrayList();
            flm.linesById.put(lyrId, lyrset);
        }
        // Inserting at index 0 keeps the newest figure at the head, which is where
        // removeLastFigure removes it from.
        lyrset.add(0, ml);

        flm.appendToDrawOrder(lyrId);

        if (actionHistory != null) {
            actionHistory.add(4);
        }
    }

    public static int sequence = 0;
    /**
     * Maps spinner positions to modes: position i selects mode modeOrder[i], and refreshUi looks
     * up the position from the mode. For example, mode 3 is at position 2.
     */
    public static final int modeOrder[] = new int[]{1, 6, 3, 2, 4, 5};

    public static void logDebug(String msg) {
        if (MainAct.debugMode) {
            Log.d("**chiz GeoJsonFigEdit", msg);
        }
    }

    /**
     * Drops alpha and writes lowercase RGB; for example 0x803366CC becomes "#3366cc". Callers
     * store the alpha separately as an opacity.
     */
    public static String colorToHex(int c) {
        return "#" + String.format("%02x", Color.red(c))
                + String.format("%02x", Color.green(c))
                + String.format("%02x", Color.blue(c));

    }


    /**
     * Serializes every line, polygon and marker in gjmgr into one FeatureCollection. When appendId
     * is non-zero, the features already in that layer's file come first and the file is rewritten
     * in place. Otherwise the collection replaces layerId's file and fresh metadata is written
     * with label keys that match the cache keys set while drawing. JSONException is rethrown
     * unchecked.
     */
    public static void saveFigures(Context context, GeoJsonParser gjmgr, float density, int layerId, String layerName, int appendId) {

        try {

            FeatureCollection fc = new FeatureCollection();

            List features = fc.getFeatures();

            if (appendId != 0) {
                File gjfile = GeoJsonUtil.getGeoJsonFile(context, appendId);
                GeoJSONObject gj = com.cocoahero.android.geojson.GeoJSON.parse(BookmarkStorage
                        .readFileString(gjfile));

                logDebug("GJ loaded for append:" + appendId);

                String tp = gj.getType();

                // A single non-collection object is added as one Feature; a FeatureCollection
                // contributes each of its features.
                if (!TextUtils.isEmpty(tp)
                        && !tp.equals("FeatureCollection")) {

                    features.add((Feature) gj);
                } else if ("FeatureCollection".equals(tp)) {
                    FeatureCollection gjfc = (FeatureCollection) gj;
                    for (Object o : gjfc.getFeatures()) {
                        features.add((Feature) o);
                    }
                }
            }

            logDebug("base:" + features.size());

            ArrayList<MapMarker> allFigures = new ArrayList<MapMarker>();
            for (List set : (Collection<List>) gjmgr.linesById.values()) {
                allFigures.addAll(set);
            }
            for (List set : (Collection<List>) gjmgr.polygonsById.values()) {
                allFigures.addAll(set);
            }

            // Walks the collected figures from last to first. Lines come before polygons within
            // the list, so polygons are written first and each layer's head (newest) figure is
            // written after older ones in that layer.
            for (int fi = allFigures.size() - 1; fi >= 0; fi--) {
                MapMarker ml = allFigures.get(fi);
                // A figure counts as a polygon exactly when it has a fill paint; stroke-only
                // figures become LineStrings.
                boolean isPolygon = (ml.fillPaint != null);

                Geometry gm;
                PositionList g1 = null;
                if (isPolygon) {
                    gm = new Polygon();
                    g1 = new Ring();
                } else {
                    gm = new LineString();
                }

                int prevLat = 0;
                int prevLon = 0;

                for (int i = 0; i < ml.lats.length; i++) {

                    int lat = ml.lats[i];
                    int lon = ml.lons[i];

                    // Uses the same 30-unit thinning as addPolyline, so points that were dropped
                    // on input are also not written out here.
                    if (Math.abs(lat - prevLat)
                            + Math.abs(lon - prevLon) <= 30)
                        continue;

                    // Stored integers are degrees times 1,000,000, so dividing by 1,000,000 gives
                    // degrees; for example 35681236 becomes 35.681236.
                    Position pos = new Position(
                            lat / 1000000f, lon / 1000000f);
                    if (isPolygon) {
                        g1.addPosition(pos);
                    } else {
                        ((LineString) gm)
                                .addPosition(pos);
                    }

                    prevLat = lat;
                    prevLon = lon;

                }

                if (isPolygon) {
                    ((Polygon) gm).addRing((Ring) g1);
                }

                Feature polylineFeature = new Feature(gm);

                JSONObject json = new JSONObject();

                Paint p = ml.strokePaint;
                json.put("_color", colorToHex(p.getColor()));
                // Alpha 0–255 is scaled to 0–1; 128 gives about 0.502.
                json.put("_opacity", p.getAlpha() / 255f);
                // Stroke width is stored in device pixels and is converted back to
                // density-independent units by dividing by density; a width of 6 at density 2
                // saves as 3.
                json.put("_weight", (int) (p.getStrokeWidth() / density));

                if (isPolygon) {
                    p = ml.fillPaint;
                    json.put("_fillColor", colorToHex(p.getColor()));
                    json.put("_fillOpacity", p.getAlpha() / 255f);
                }

                // Cache entries are written after the style keys, so a cache key with the same
                // name replaces the style value. This is also how name, distText and areaText
                // reach the file.
                if (ml.cache != null) {
                    for (Map.Entry ent : (Set<Map.Entry>) ml.cache.entrySet()) {
                        json.put((String) ent.getKey(), ent.getValue());
                    }
                }
                polylineFeature.setProperties(json);
                features.add(polylineFeature);
                if (MainAct.debugMode) {
                    logDebug(polylineFeature.toJSON().toString());
                }
            } // for

            ArrayList<MapMarker> allMarkers = new ArrayList<MapMarker>();
            for (List set : (Collection<List>) gjmgr.markersById.values()) {
                allMarkers.addAll(set);
            }

            // Markers are written in reverse, like figures. Only the first coordinate of each
            // marker is used.
            for (int fi = allMarkers.size() - 1; fi >= 0; fi--) {

                MapMarker lpm = allMarkers.get(fi);

                Point gm = new Point();
                gm.setPosition(new Position(
                        lpm.lats[0] / 1000000f, lpm.lons[0] / 1000000f));

                Feature pointFeature = new Feature(gm);

                JSONObject pts = new JSONObject();

                Paint pp = lpm.strokePaint;
                // Markers without a stroke paint are saved as icons using their icon key, size and
                // anchor. Text markers become a DivIcon whose HTML carries the font size in
                // density-independent units, the colour and the escaped label.
                if (pp == null) {
                    pts.put("_markerType", "Icon");
                    pts.put("_iconUrl", lpm.iconKey);

                    pts.put(
                            "_iconSize",
                            new JSONArray().put(lpm.iconWidth).put(
                                    lpm.iconHeight));
                    pts.put(
                            "_iconAnchor",
                            new JSONArray().put(lpm.anchorX).put(
                                    lpm.anchorY));
                } else {
                    pts.put("_markerType", "DivIcon");
                    int pSize = (int) (pp.getTextSize() / density);
                    pts.put(
                            "_html",
                            "<div style=\"font-size:" + pSize
                                    + "pt;color:"
                                    + colorToHex(pp.getColor())
                                    + ";\">"
                                    + HtmlUrlUtils
                                    .escapeHtml(lpm.label)
                                    + "</div>");
                }

                if (lpm.cache != null) {
                    for (Map.Entry ent : (Set<Map.Entry>) lpm.cache.entrySet()) {
                        pts.put((String) ent.getKey(), ent.getValue());
                    }
                }
                pointFeature.setProperties(pts);
                features.add(pointFeature);
                if (MainAct.debugMode) {
                    logDebug(pointFeature.toJSON().toString());
                }
            } // for

            logDebug("total fc:" + features.size());

            // A new layer gets metadata whose point, line and polygon labels read the "name",
            // "distText" and "areaText" cache keys; updatedAt is in seconds.
            if (appendId == 0) {

                File gjfile = GeoJsonUtil.getGeoJsonFile(context, layerId);
                BookmarkStorage.writeStringToFile(gjfile, fc.toJSON()
                        .toString(), false, false);
                logDebug("saved:" + gjfile.getAbsolutePath());

                PaintConfig gji = new PaintConfig();
                gji.id = layerId;
                gji.name = layerName;
                gji.showPointLabel = true;
                gji.pointLabelKey = "name";
                gji.showPolygonLabel = true;
                gji.polygonLabelKey = "areaText";
                gji.showLineLabel = true;
                gji.lineLabelKey = "distText";
                gji.updatedAt = System.currentTimeMillis() / 1000L;
                GeoJsonUtil.saveGeoJsonMeta(context, gji);

            } else {

                File gjfile = GeoJsonUtil.getGeoJsonFile(context, appendId);
                BookmarkStorage.writeStringToFile(gjfile, fc.toJSON()
                        .toString(), false, false);
                logDebug("append saved:" + gjfile.getAbsolutePath());

                // The append target keeps its existing metadata except for a new timestamp,
                // visible set to false and lonE6 set to Color.TRANSPARENT.
                PaintConfig g = GeoJsonUtil.loadGeoJsonInfo(context, appendId);
                g.id = appendId;
                g.updatedAt = System.currentTimeMillis() / 1000L;
                g.visible = false;
                g.lonE6 = Color.TRANSPARENT;
                GeoJsonUtil.saveGeoJsonMeta(context, g);
            }
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }


    /**
     * Asks whether to import all raw bookmark entries; the message shows their count. The OK
     * listener receives everything it needs to do the import and call redraw.
     */
    public static void confirmImportBookmarks(final Activity activity, final float density, final GeoJsonParser gjmgr, final int layerId, final ArrayList actionHistory, final Runnable redraw) {

        final String[] bms = BookmarkEntry.loadRawList(activity);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_confirm)
                .setMessage(activity.getString(R.string.gjesx_impbookmark_t, bms.length))
                .setPositiveButton(R.string.dialog_ok, new ExportClickListener(bms, activity, density, layerId, gjmgr, actionHistory, redraw))
                .setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(19))
                .show();
    }


    /**
     * Builds the style dialog from the saved view settings and shows only the sections that apply.
     * Mode 2 (text) shows only the text size; mode 4 hides the fill section and shows how many
     * tracks will be imported. The OK listener reads the edit fields back into the same
     * ImportCounts object and then runs saveRunner.
     */
    public static void showStyleDialog(final Activity activity, int mode, int count, final SaveGpxRunnable saveRunner) {

        final View root = activity.getLayoutInflater().inflate(R.layout.geojson_editorstyle, null);

        final EditText alphaView = (EditText) root.findViewById(R.id.edtGjAlpha1);
        final TextView col1 = (TextView) root.findViewById(R.id.disptrackset_col1);
        final Button width = (Button) root.findViewById(R.id.disptrackset_btnwidth1);

        final EditText fontEdit = (EditText) root.findViewById(R.id.edtGjTextSize);

        final EditText fillAlphaView = (EditText) root.findViewById(R.id.edtGjAlpha2);
        final TextView col2 = (TextView) root.findViewById(R.id.disptrackset_col2);

        final boolean isText = (mode == 2);
        final boolean isTrack = (mode == 4);

        root.findViewById(R.id.llGjEditStyleText).setVisibility(isText ? View.VISIBLE : View.GONE);

        root.findViewById(R.id.llGjEditStyleAlpha).setVisibility(isText ? View.GONE : View.VISIBLE);
        width.setVisibility(isText ? View.GONE : View.VISIBLE);

        root.findViewById(R.id.llGjEditStyleFill).setVisibility(!isText && !isTrack ? View.VISIBLE : View.GONE);

        if (isTrack) {
            final TextView impTrack = (TextView) root.findViewById(R.id.txtGjEditImpTrack);
            impTrack.setText(activity.getString(R.string.gjesx_imptrack_t, count));
            impTrack.setVisibility(View.VISIBLE);
        }

        // Style values live in ImportCounts under odd names: trackCount is stroke alpha,
        // alarmCount fill alpha, batchAreaCount text size, bookmarkCount stroke colour, mapCount
        // fill colour and mediaCount stroke width. addFixPoint and startShape read them the same
        // way.
        final ImportCounts gdfg = GeoJsonUtil.loadViewSettings(activity);

        final Dialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.accx_title1).setView(root)
                .setPositiveButton(R.string.dialog_ok,
                        new BookmarkDialogClickListener(alphaView, gdfg, fillAlphaView, fontEdit, activity, saveRunner))
                .setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(20))
                .show();

        // Fields are filled after show(); the views exist from inflation, so their values appear
        // when the dialog is first drawn.
        alphaView.setText(String.valueOf(gdfg.trackCount));

        fillAlphaView.setText(String.valueOf(gdfg.alarmCount));

        fontEdit.setText(String.valueOf(gdfg.batchAreaCount));

        root.findViewById(R.id.disptrackset_btncol1).setOnClickListener(new DialogOpenClickListener(activity, col1, gdfg, 0));
        col1.setTextColor(gdfg.bookmarkCount);

        root.findViewById(R.id.disptrackset_btncol2).setOnClickListener(new DialogOpenClickListener(activity, col2, gdfg, 1));
        col2.setTextColor(gdfg.mapCount);

        String[] widthAry = new String[]{"1", "2", "3", "4", "5", "6", "8", "10", "12", "14", "16", "18", "20", "22", "24", "26", "28", "30"};

        // Width choices are in density-independent units; the chosen value is later multiplied by
        // density to get the stroke width.
        width.setOnClickListener(new AutoHideCloseListener(widthAry, gdfg, activity, 6, false));

        final Window window = dialog.getWindow();
        // Keeps the soft keyboard closed when the dialog opens, even though it has edit fields.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Counts the tracks to import: one for the base track if baseLats is set, plus one for each of
     * pages 0–28 whose cached latitude array is non-empty. The count is shown in the track style
     * dialog, and SaveGpxRunnable runs on OK.
     */
    public static void showTrackImportStyleDialog(final MainAct act, float density, GeoJsonParser gjmgr, int layerId, ArrayList actionHistory, Runnable redraw) {

        int cntTrk = 0;
        if (act.baseLats != null) {
            cntTrk++;
        }

        for (int pg = 0; pg < 29; pg++) {
            // Expects cachedPageLists to hold an int array for each of pages 0–28; an empty array
            // means the page has no track.
            int lts[] = (int[]) act.cachedPageLists.get(pg);
            if (lts.length > 0) {
                cntTrk++;
            }
        }

        showStyleDialog(act, 4, cntTrk, new SaveGpxRunnable(act, density, gjmgr, layerId, actionHistory, redraw));
    }

    public final float density;

    /**
     * Draws all stored figures and then the live preview of the point-based figure in progress,
     * ending at the pointer (x, y). The view parameters are saved first because addVertex and
     * finishFigure use them to convert coordinates the same way.
     */
    public final void drawOverlay(CommonGraphics gc, ScaleBar scaleBar, int x, int y, int zoomX, int zoomY, int viewX, int viewY, int viewWidth, int viewHeight, int scrollX, int scrollY) {

        this.zoomX = zoomX;
        this.zoomY = zoomY;
        this.viewX = viewX;
        this.viewY = viewY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        mapScale = gc.zoom;

        figureStore.drawOverlay(gc, scaleBar, zoomX, zoomY, viewX, viewY,
                viewWidth, viewHeight, scrollX, scrollY, Long.MAX_VALUE);

        if (mode == 6 && drawState == 1) {
            MapMarker ml = currentFigure;
            if (ml == null)
                return;

            if (ml.lats.length > 0) {
                // Map to screen: x = zoomX * (lon + scrollX - viewX) / viewWidth, and y is flipped
                // because latitude grows upward. The product is computed as long because, for
                // example, 139000000 times a zoomX of 1000 is beyond the int range.
                int lastX = (int) ((long) zoomX
                        * (ml.lons[ml.lats.length - 1] + scrollX - viewX) / viewWidth);
                int lastY = (int) ((long) zoomY
                        * (viewY - ml.lats[ml.lats.length - 1] - scrollY) / viewHeight);

                // In line-by-point mode, draws a rubber-band segment from the last fixed vertex to
                // the pointer.
                gc.drawLine(lastX, lastY, x, y,
                        ml.strokePaint);
            }
        } else if (mode == 3 && drawState == 1) {

            MapMarker ml = currentFigure;
             if (ml == null)
             return;
            if (ml.lats.length > 0) {
                // Polygon preview: all fixed vertices, then the pointer, then the first vertex
                // again, so the outline is closed and filled.
                int xs[] = new int[ml.lats.length + 2];
                int ys[] = new int[xs.length];

                for (int si = 0; si < xs.length - 2; si++) {

                    xs[si] = (int) ((long) zoomX
                            * (currentFigure.lons[si] + scrollX - viewX) / viewWidth);
                    ys[si] = (int) ((long) zoomY
                            * (viewY - currentFigure.lats[si] - scrollY) / viewHeight);
                }
                xs[xs.length - 2] = x;
                ys[xs.length - 2] = y;
                xs[xs.length - 1] = xs[0];
                ys[ys.length - 1] = ys[0];

                gc.drawPolyline(xs, ys, currentFigure.fillPaint, 0, currentFigure.strokePaint);
            }
        }
    }

    /**
     * Leaves edit mode: hides the controls, remembers the last mode under "p7" and clears the
     * navigation state. With an empty undo stack nothing is saved and selection ends at once.
     * Otherwise the save dialog is offered, with a new-name choice and up to five recently updated
     * layers to append to.
     */
    public final void finishEditing() {

        final MainAct activity = this.activity;

        AppUtil.checkVbdi4App(activity);

        measureDescView.setVisibility(View.GONE);
        fitSpinner.setVisibility(View.GONE);
        finishButton.setVisibility(View.GONE);
        styleButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(null);
        SharedPreferences p7p = GeoJsonUtil.getPrefs(activity);
        final int prevMode = mode;
        SharedPreferences.Editor e = p7p.edit();
        e.putInt("p7", prevMode);
        e.apply();

        MapOverlay.navState = null;

        if (actionHistory.isEmpty()) {
            CyberJpMapView.clearEditState(activity);

            mapHost.finishSelection(0, false);
            return;
        }

        final int[] layerNameIds = {R.id.radGjSaveR0, R.id.radGjSaveR1,
                R.id.radGjSaveR2, R.id.radGjSaveR3, R.id.radGjSaveR4,
                R.id.radGjSaveR5,};

        final View vDialog = activity.getLayoutInflater().inflate(
                R.layout.geojson_editorsave, null);

        final EditText editText = (EditText) vDialog
                .findViewById(R.id.edtGjSaveName);
        editText.setText("");

        // Negating updatedAt makes the TreeMap iterate newest first: times 2000 and 1000 become
        // keys -2000 and -1000, so 2000 comes first. Layers with equal timestamps collide, and
        // only the last one read is kept.
        final ArrayList<PaintConfig> layerList = new ArrayList<PaintConfig>(
                6);
        TreeMap<Long, PaintConfig> recentGeoJsonInfos = new TreeMap<Long, PaintConfig>();

        ArrayList g = GeoJsonUtil.listGeoJsonInfos(activity, Collections.EMPTY_LIST, 0, false, null);
        for (Iterator gi = g.iterator(); gi.hasNext(); ) {
            PaintConfig gji = (PaintConfig) gi.next();
            if (gji.updatedAt > 0) {
                recentGeoJsonInfos.put(-(gji.updatedAt), gji);
            }
        }

        for (PaintConfig gji : recentGeoJsonInfos.values()) {
            layerList.add(gji);

            // Stops at five because radios 1–5 hold the recent layers and radio 0 is the default
            // choice.
            if (layerList.size() == 5) {
                break;
            }
        }

        if (layerList.size() > 0) {
            vDialog.findViewById(R.id.txtGjSaveToRecent).setVisibility(
                    View.VISIBLE);
            vDialog.findViewById(layerNameIds[0]).setVisibility(View.VISIBLE);
            // Recent layer li is shown on radio li + 1; DialogClickHandler receives the same id
            // array and list, so it can map the checked radio back to a layer.
            for (int li = 0; li < layerList.size(); li++) {

                RadioButton radio = (RadioButton) vDialog
                        .findViewById(layerNameIds[li + 1]);
                radio.setVisibility(View.VISIBLE);
                radio.setText(layerList.get(li).name);
            }
        }

        ((RadioButton) vDialog.findViewById(layerNameIds[0]))
                .setChecked(true);

        ((CheckBox) vDialog.findViewById(R.id.chkGjSaveOpenMap)).setChecked(openMapOnSave);

        // Save and Discard are handled by separate listeners, and the dismiss listener gets this
        // editor for any clean-up after either path.
        final Dialog dlg = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_input_add)
                .setTitle(R.string.gsu_import_dt)
                .setView(vDialog)
                .setPositiveButton(R.string.dialog_save,
                        new DialogClickHandler(this, vDialog, layerNameIds, layerList, editText, 1))
                .setNegativeButton(R.string.dialog_discard, new DialogClickHandler2(this, 1))
                .show();
        dlg.setOnDismissListener(new DismissHandler3(6, this));
    }

    /**
     * Adds one tapped vertex in line-by-point (6) or polygon (3) mode; other modes ignore the tap.
     * The first tap creates and stores the figure with the saved style, pushes the mode onto
     * actionHistory and locks the mode and style controls until finishFigure or handleBack resets
     * drawState.
     */
    public final void addFixPoint(double lonLat[]) {
        int x, y;
        if (mode == 6 || mode == 3) {
        } else {
            return;
        }

        AppUtil.checkVbdi4App(activity);

        if (this.drawState == 0) {

            final Context ctx = activity;
            ImportCounts gdfg = GeoJsonUtil.loadViewSettings(ctx);

            logDebug("start FixPoint");

            Paint penPaint = new Paint();
            penPaint.setStyle(Paint.Style.STROKE);
            penPaint.setAntiAlias(true);
            penPaint.setStrokeWidth(gdfg.mediaCount * density);
            // setAlpha comes after setColor because setColor also replaces the alpha; the saved
            // opacity therefore wins.
            penPaint.setColor(gdfg.bookmarkCount);
            penPaint.setAlpha(gdfg.trackCount);

            currentFigure = new MapMarker();
            currentFigure.id = layerId;
            currentFigure.strokePaint = penPaint;

            currentFigure.lats = new int[0];
            currentFigure.lons = new int[0];
            currentFigure.altitudes = new int[0];

            currentFigure.cache = new HashMap<String, Object>();
            currentFigure.cache.put("name", "");

            if (mode == 3) {
                currentFigure.fillPaint = new Paint();
                currentFigure.fillPaint.setColor(gdfg.mapCount);
                currentFigure.fillPaint.setAlpha(gdfg.alarmCount);
            }

            // Polygons and lines live in separate maps keyed by layer id. removeLastFigure picks
            // the map from the same mode value pushed onto actionHistory below.
            Map mm = (mode == 3) ? figureStore.polygonsById : figureStore.linesById;
            List ml = (List) mm.get(layerId);
            if (ml == null) {
                ml = new ArrayList();
                mm.put(layerId, ml);
            }
            ml.add(0, currentFigure);

            figureStore.appendToDrawOrder(layerId);

            actionHistory.add(mode);

            pointXs.clear();
            pointYs.clear();

            fitSpinner.setEnabled(false);
            styleButton.setEnabled(false);
            finishButton.setText(R.string.dialog_fix);

            drawState = 1;
        }
        // lonLat is {longitude, latitude} in degrees, and the value is truncated to millionths;
        // 139.7671239 becomes 139767123.
        y = (int) (lonLat[1] * 1000000);
        x = (int) (lonLat[0] * 1000000);
        pointXs.add(x);
        pointYs.add(y);
        currentFigure.setPoints(pointXs, pointYs);

    }

    /**
     * Converts a screen point into the matrix's untransformed space by inverting mat. It returns
     * the shared tmpIntPoint, so callers must read the result before the next call.
     */
    public final int[] toMapPoint(int x, int y, Matrix mat) {
        Matrix miv = inverseMatrix;

        mat.invert(miv);

        tmpPoint[0] = x;
        tmpPoint[1] = y;
        miv.mapPoints(tmpPoint);

        tmpIntPoint[0] = (int) tmpPoint[0];
        tmpIntPoint[1] = (int) tmpPoint[1];

        return tmpIntPoint;
    }

    /**
     * Undo step for the back key. While a point-based figure is being drawn, it removes that
     * figure's last vertex; removing the final vertex drops the figure and restores the idle
     * controls. Otherwise it removes the most recent finished figure, or leaves edit mode when
     * nothing is left to undo.
     */
    public final void handleBack(MapViewCallback cbk) {
        if ((mode == 6 || mode == 3) && drawState == 1) {

            if (!pointXs.isEmpty()) {

                pointXs.remove(pointXs.size() - 1);
                pointYs.remove(pointYs.size() - 1);
                currentFigure.setPoints(pointXs, pointYs);

                logDebug("onBackKey:pline:" + pointXs.size());

                if (pointXs.isEmpty()) {
                    fitSpinner.setEnabled(true);
                    styleButton.setEnabled(true);
                    finishButton.setText(R.string.cjmv_dt_exit);
                    drawState = 0;

                    // This pops the actionHistory entry pushed by addFixPoint, together with the
                    // head figure it created.
                    removeLastFigure();
                }
                if (cbk != null)
                    cbk.clear();
                return;
            }
        }

        if (actionHistory.isEmpty()) {
            finishEditing();
        } else {
            removeLastFigure();
            if (cbk != null)
                cbk.clear();
        }
    }

    /**
     * Begins a gesture at screen point (x, y). Mode 1 creates an empty freehand line at the head
     * of the layer and records its first vertex. Mode 2 asks for a text, pre-filled with the last
     * entry stored under "p6", and the dialog listener places it. cbk must be non-null here,
     * unlike in handleBack.
     */
    public final void startShape(int x, int y, Matrix mat, MapViewCallback cbk) {
        final Context ctx = activity;
        AppUtil.checkVbdi4App(ctx);

        cbk.clear();


        ImportCounts gdfg = GeoJsonUtil.loadViewSettings(ctx);

        if (mode == 1) {

            logDebug("start FreeH");
            drawState = 1;

            Paint penPaint = new Paint();
            penPaint.setStyle(Paint.Style.STROKE);
            penPaint.setAntiAlias(true);
            penPaint.setStrokeWidth(gdfg.mediaCount * density);
            penPaint.setColor(gdfg.bookmarkCount);
            penPaint.setAlpha(gdfg.trackCount);

            currentFigure = new MapMarker();
            currentFigure.id = layerId;
            currentFigure.strokePaint = penPaint;

            currentFigure.lats = new int[0];
            currentFigure.lons = new int[0];
            currentFigure.altitudes = new int[0];

            currentFigure.cache = new HashMap<String, Object>();
            currentFigure.cache.put("name", "");

            List ml = (List) figureStore.linesById.get(layerId);
            if (ml == null) {
                ml = new ArrayList();
                figureStore.linesById.put(layerId, ml);
            }
            ml.add(0, currentFigure);

            figureStore.appendToDrawOrder(layerId);

            actionHistory.add(mode);

            fitSpinner.setEnabled(false);
            pointXs.clear();
            pointYs.clear();
            addVertex(x, y, mat);

        } else if (mode == 2) {

            logDebug("start Text");

            final EditText txtOptEdit = new EditText(ctx);
            txtOptEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            SharedPreferences gjp = ctx.getSharedPreferences("GJU", Context.MODE_PRIVATE);
            txtOptEdit.setText(gjp.getString("p6", ""));
            new AlertDialog.Builder(ctx).setIcon(
                    android.R.drawable.ic_menu_edit)
                    .setTitle(R.string.gjdpx_text)
                    .setView(txtOptEdit)
                    .setPositiveButton(R.string.dialog_ok,
                            new TextLabelDialogListener(this, txtOptEdit, gdfg, x, y, mat, cbk))
                    .setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(21))
                    .show();
        }
    }

    /**
     * Extends the freehand line with a screen point. Returns false only when no freehand figure is
     * in progress.
     */
    public final boolean addVertex(int x, int y, Matrix mat) {
        if (mode != 1 || drawState != 1)
            return false;

        int[] lonLat = toMapPoint(x, y, mat);

        float scale = mapScale;

        // Inverse of the projection in drawOverlay: lon = px / scale * viewWidth / zoomX + viewX -
        // scrollX. For example, px 100, scale 1, viewWidth 2000, zoomX 1000, viewX 500 and scrollX
        // 0 give 700.
        x = (int) (lonLat[0] / scale * viewWidth / zoomX + viewX - scrollX);
        y = (int) (viewY - scrollY - lonLat[1] / scale * viewHeight
                / zoomY);

        // A result of exactly (0, 0) is skipped but still reported as handled.
        if (x == 0 && y == 0)
            return true;

        pointXs.add(x);
        pointYs.add(y);
        currentFigure.setPoints(pointXs, pointYs);

        return true;
    }

    /**
     * Completes a freehand stroke when the touch ends; the callback is wrapped so finishFigure can
     * request a redraw.
     */
    public final void finishShape(MapViewCallback cbk) {
        if (mode == 1 && drawState == 1) {
            finishFigure(new UiUpdateTask(cbk));
        }
    }

    /**
     * Closes the figure in progress. It measures the length into label and cache; polygons also
     * get their area and are released, and freehand lines whose ends nearly meet trigger a
     * confirmation dialog. The display is then redrawn and the controls return to idle. In polygon
     * mode pointXs must hold at least one point.
     */
    public final void finishFigure(Runnable redraw) {
        if (mode == 3) {

            // Repeats the first vertex at the end so the ring is closed before length and area are
            // measured.
            int fx = (Integer) pointXs.get(0);
            int fy = (Integer) pointYs.get(0);

            pointXs.add(fx);
            pointYs.add(fy);

            currentFigure.setPoints(pointXs, pointYs);
        }

        int dist = GeoUtil.polylineLength(currentFigure.lons, currentFigure.lats);
        logDebug("dist=" + dist);

        final Activity ctx = activity;

        // distance digits setting; falls back to 1 when missing or invalid
        String distDigitsText = PreferenceManager.getDefaultSharedPreferences(ctx).getString("PK_GJ_PDT", String.valueOf(1));
        int distDigits;
        try {
            distDigits = Integer.parseInt(distDigitsText);
            if (distDigits < 0) {
                distDigits = 1;
            }
        } catch (NumberFormatException nfe) {
            distDigits = 1;
        }
        currentFigure.label = GeoUtil.formatDistanceDigits(dist, distDigits);
        currentFigure.cache.put("distValue", dist);
        currentFigure.cache.put("distText", currentFigure.label);

        if (mode == 3) {
            // Rounds the area to the nearest whole unit; 12.5 becomes 13. When the area is 0 or
            // negative, the label stays the length text.
            int area = (int) (GeoUtil.polygonArea(currentFigure.lons,
                    currentFigure.lats) + 0.5);

            logDebug("area=" + area);

            if (area > 0) {

                currentFigure.computeLabelPosition();

                // area digits setting; falls back to 1 when missing or invalid
                String ddText = PreferenceManager.getDefaultSharedPreferences(ctx).getString("PK_GJ_PAT", String.valueOf(1));
                int dd;
                try {
                    dd = Integer.parseInt(ddText);
                    if (dd < 0) {
                        dd = 1;
                    }
                } catch (NumberFormatException nfe) {
                    dd = 1;
                }
                currentFigure.label = GeoUtil.formatArea(area, dd);
                currentFigure.cache.put("areaValue", area);
                currentFigure.cache.put("areaText", currentFigure.label);
            }

            // Clearing bounds makes them be recomputed from the closed point set.
            currentFigure.bounds = null;
            currentFigure = null;
        } else {

            final MapMarker line = currentFigure;
            // Only lines with at least 4 points are checked. Their ends are projected to screen
            // pixels, and a Manhattan gap below 15 * density (30 px at density 2) counts as nearly
            // closed.
            if (line.lats.length >= 4) {
                int startX = (int) ((long) zoomX
                        * (line.lons[0] + scrollX - viewX) / viewWidth);
                int startY = (int) ((long) zoomY
                        * (viewY - line.lats[0] - scrollY) / viewHeight);
                int endX = (int) ((long) zoomX
                        * (line.lons[line.lats.length - 1] + scrollX - viewX) / viewWidth);
                int endY = (int) ((long) zoomY
                        * (viewY - line.lats[line.lats.length - 1] - scrollY) / viewHeight);

                double diff = Math.abs(startX - endX) + Math.abs(startY - endY);

                logDebug("diff=" + diff);

                if (diff < 15 * density) {

                    // show() does not block, so the redraw and control reset below run before the
                    // user answers. currentFigure is left set for the dialog listeners to use.
                    new AlertDialog.Builder(ctx)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.dialog_confirm)
                            .setMessage(R.string.gjfe_polygon_conf)
                            .setPositiveButton(R.string.dialog_ok,
                                    new DialogClickListener3(this, 15, redraw))
                            .setNegativeButton(R.string.dialog_cancel, new DialogClickHandler2(this, 0)).show();

                } else {
                    currentFigure = null;
                }
            }
        }

        redraw.run();

        fitSpinner.setEnabled(true);
        styleButton.setEnabled(true);
        finishButton.setText(R.string.cjmv_dt_exit);
        drawState = 0;
    }

    /**
     * Routes the finish and back buttons to the activity with action codes 1 and 2, and the style
     * button back to this editor. The spinner lists six mode names, and its selection listener
     * changes the mode.
     */
    public final void bindControls(final MainAct act) {

        finishButton.setOnClickListener(new ActionClickListener3(act, 1));

        backButton.setOnClickListener(new ActionClickListener3(act, 2));

        styleButton.setOnClickListener(new ViewClickHandler(3, this));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, R.layout.myspinner_small, new String[]{act.getString(R.string.gjfe_mode1), act.getString(R.string.gjfe_mode5),
                act.getString(R.string.gjfe_mode6), act.getString(R.string.gjfe_mode2), act.getString(R.string.gjfe_mode3), act.getString(R.string.gjfe_mode4),});

        adapter.setDropDownViewResource(R.layout.myspinner_dropdown_item);
        fitSpinner.setAdapter(adapter);

        ViewGroup.LayoutParams lp = fitSpinner.getLayoutParams();
        // Spinner width is 125 density-independent pixels.
        lp.width = (int) (125 * MainAct.densityScale);
        fitSpinner
                .setOnItemSelectedListener(new SelectionListener(this, act));
    }

    /**
     * Undoes the most recent addition: pops the last mode and removes the head figure from that
     * mode's list. Modes 1, 4 and 6 are lines, 2 and 5 are markers, and 3 is polygons. Any other
     * value only pops the history entry.
     */
    public final void removeLastFigure() {

        if (!actionHistory.isEmpty()) {
            int lastMode = (Integer) actionHistory.get(actionHistory
                    .size() - 1);
            actionHistory.remove(actionHistory.size() - 1);

            int lyrId = layerId;

            if (lastMode == 1 || lastMode == 6) {
                List lis = (List) figureStore.linesById.get(lyrId);
                lis.remove(0);
            } else if (lastMode == 2) {
                List lis = (List) figureStore.markersById.get(lyrId);
                lis.remove(0);
            } else if (lastMode == 3) {
                List lis = (List) figureStore.polygonsById.get(lyrId);
                lis.remove(0);
            } else if (lastMode == 4) {
                List lis = (List) figureStore.linesById.get(lyrId);
                lis.remove(0);
            } else if (lastMode == 5) {
                List lis = (List) figureStore.markersById.get(lyrId);
                lis.remove(0);
            }
        }
    }

    /**
     * Shows the edit controls for the current mode, selects that mode's spinner position through
     * modeOrder and shows the matching instructions. The back button is shown only on API level 29
     * and above. Modes 4 and 5 get an empty description.
     */
    public final void refreshUi() {
        this.finishButton.setVisibility(View.VISIBLE);

        fitSpinner
                .setSelection(GeoUtil.indexOfInt(modeOrder, mode));
        fitSpinner.setVisibility(View.VISIBLE);
        styleButton.setVisibility(View.VISIBLE);

        this.backButton
                .setVisibility(Build.VERSION.SDK_INT >= 29 ? View.VISIBLE : View.GONE);

        final Context ctx = activity;
        String modeTxt = (mode == 1) ? (ctx
                .getString(R.string.gjfe_freeline_d) + "\n" + ctx
                .getString(R.string.gjfe_rollback)) : (mode == 2) ? (ctx
                .getString(R.string.gjfe_text_d) + "\n" + ctx
                .getString(R.string.gjfe_rollback)) : (mode == 6) ? ctx
                .getString(R.string.gjfe_linebypoint_d) : (mode == 3) ? ctx
                .getString(R.string.gjfe_polygon_d) : "";

        measureDescView.setText(modeTxt);

        measureDescView.setVisibility(View.VISIBLE);
    }

}
