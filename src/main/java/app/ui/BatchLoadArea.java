/*
 * Stores, loads and draws map areas, each given either by a rectangle or by a polygon of integer
 * map coordinates. loadAreas and saveAreas convert each area to one encrypted line of
 * space-separated fields, and the field order on save must match the positional parse on load. The
 * draw methods turn map coordinates into screen pixels with the same scaling, and they cache
 * derived values on the area itself: status text, screen point arrays, label centroid and bounding
 * box. drawVisibleAreas reads the areas cached in BatchLoader and checks each one against the
 * current viewport.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selrovio.chizroid.MainAct;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class BatchLoadArea {

    /**
     * Rectangle corners in map units. They are used when there is no polygon, and they also give
     * the midpoint when the centroid cannot be computed.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int typeCode;
    public int sizeCode;
    public int colorCode;
    public int styleCode;
    public boolean visible;
    /**
     * A value other than -1 is turned into the three id lists at load time and then reset to -1.
     */
    public int pendingType;
    public String name;
    /**
     * Polygon vertices, parallel to ys. Stays null when the saved field is empty.
     */
    public ArrayList xs;
    public ArrayList ys;
    /**
     * Label anchor in map units. Both values 0 mean it has not been computed yet, so a centroid
     * that is exactly 0,0 is computed again on each draw.
     */
    public int gravityX;
    public int gravityY;
    /**
     * Cached status line for the label. It is filled on the first labelled draw.
     */
    public String text;
    public ArrayList typeIds;
    public ArrayList sizeIds;
    public ArrayList colorIds;
    public ArrayList extraIdsA;
    public ArrayList extraIdsB;
    /**
     * Screen-space copies of the vertices, reused between draws to avoid allocating.
     */
    public int[] screenXs;
    public int[] screenYs;
    public long timestamp;

    /**
     * Bounding box cache for drawVisibleAreas. A null bboxMinX means the box has not been built
     * yet.
     */
    public Integer bboxMinX;
    public Integer bboxMaxX;
    public Integer bboxMinY;
    public Integer bboxMaxY;

    public BatchLoadArea() {
        super();

        this.typeIds = new ArrayList();
        this.sizeIds = new ArrayList();
        this.colorIds = new ArrayList();
        this.extraIdsA = new ArrayList();
        this.extraIdsB = new ArrayList();
    }

    /**
     * Fills typeList and colorList for a single legacy code: 0 adds two type ids and five color
     * ids, 12 adds only the two type ids, and any other code adds nothing.
     */
    public static void addSizeIds(int type, ArrayList typeList, ArrayList colorList) {
        if (type == 0) {
            typeList.addAll(Arrays.asList(15, 16));
            colorList.addAll(Arrays.asList(8, 10, 12, 14, 16));
            return;
        }
        if (type == 12) {
            typeList.addAll(Arrays.asList(15, 16));
        }
    }

    public static void drawAreas(boolean noLabel, BatchLoadArea[] areas, boolean[] selected, CommonGraphics graphics, int width, int height, int mapLeft, int mapTop, int mapWidth, int mapHeight, int offsetX, int offsetY) {
        int index = 0;
        while (index < areas.length) {
            BatchLoadArea area = areas[index];
            String label = null;
            // With noLabel the label stays null and no text is drawn. Otherwise the label is the
            // name and the status text on two lines.
            if (!noLabel) {
                label = area.name;
            }
            if (!noLabel) {
                if (area.text == null) {
                    area.text = BatchLoader.getAreaStatus(MainAct.appContext, area, true);
                }
                StringBuilder labelBuilder = new StringBuilder().append(label).append("\n");
                labelBuilder.append(area.text);
                label = labelBuilder.toString();
            }
            if ((area.xs != null) && (!area.xs.isEmpty())) {
                if (area.screenXs == null) {
                    area.screenXs = new int[area.xs.size()];
                    area.screenYs = new int[area.xs.size()];
                }
                int j = 0;
                while (j < area.screenXs.length) {
                    int x = ((Integer) area.xs.get(j)).intValue() + offsetX;
                    int y = ((Integer) area.ys.get(j)).intValue() + offsetY;
                    // Scales map units to pixels in long arithmetic so the product cannot overflow
                    // int. The y axis is flipped because map y grows upward. Example: width 1000,
                    // mapLeft 0, mapWidth 2000 and x 500 give screenX 250.
                    int screenX = (int) ((long) width * (x - mapLeft) / mapWidth);
                    int screenY = (int) ((long) height * (mapTop - y) / mapHeight);
                    area.screenXs[j] = screenX;
                    area.screenYs[j] = screenY;
                    j++;
                }
                if ((area.gravityX == 0) && (area.gravityY == 0)) {
                    double[] centroid = new double[2];
                    double[] pointXs = new double[area.xs.size()];
                    int k = 0;
                    double[] pointYs = new double[area.xs.size()];
                    while (k < area.xs.size()) {
                        pointXs[k] = ((Integer) area.xs.get(k)).intValue();
                        pointYs[k] = ((Integer) area.ys.get(k)).intValue();
                        k++;
                    }
                    // If the centroid cannot be computed, the label falls back to the middle of
                    // the rectangle, for example left 100 and right 300 give gravityX 200.
                    if (!GeoUtil.polygonCentroid(pointXs, pointYs, centroid)) {
                        area.gravityX = ((area.left + area.right) / 2);
                        area.gravityY = ((area.top + area.bottom) / 2);
                        logDebug("calcPolygonGravity:Failed");
                    } else {
                        area.gravityX = ((int) centroid[0]);
                        area.gravityY = ((int) centroid[1]);
                        logDebug("calcPolygonGravity:Success");
                    }
                }
                int labelMapX = area.gravityX + offsetX;
                int labelMapY = area.gravityY + offsetY;
                int labelX = (int) ((long) width * (labelMapX - mapLeft) / mapWidth);
                int labelY = (int) ((long) height * (mapTop - labelMapY) / mapHeight);
                graphics.drawPolyline(area.screenXs, area.screenYs, selected[index] ? MapPaints.selectedAreaPaint : MapPaints.areaPaint, 0, MapPaints.outlinePaint);
                if (!TextUtils.isEmpty(label)) {
                    // Text coordinates are multiplied by graphics.zoom. A one-line label is moved
                    // down by half the text size, and two lines are drawn one text size apart.
                    if (!label.contains("\n")) {
                        graphics.canvas.drawText(label, labelX * graphics.zoom, labelY * graphics.zoom + CommonGraphics.labelTextSize / 2, CommonGraphics.boxLabelPaint);
                    } else {
                        String[] labelLines = TextUtils.split(label, "\n");
                        graphics.canvas.drawText(labelLines[0], labelX * graphics.zoom, labelY * graphics.zoom, CommonGraphics.boxLabelPaint);
                        graphics.canvas.drawText(labelLines[1], labelX * graphics.zoom, labelY * graphics.zoom + CommonGraphics.labelTextSize, CommonGraphics.boxLabelPaint);
                    }
                }
            } else {
                int boxLeft = area.left + offsetX;
                int boxTop = area.top + offsetY;
                int boxRight = area.right + offsetX;
                int boxBottom = area.bottom + offsetY;
                // Without a polygon, the rectangle corners go through the same map-to-screen
                // scaling, and drawBox draws the label itself.
                int screenLeft = (int) ((boxLeft - mapLeft) * (long) width / mapWidth);
                int screenTop = (int) ((mapTop - boxTop) * (long) height / mapHeight);
                int screenRight = (int) ((long) width * (boxRight - mapLeft) / mapWidth);
                int screenBottom = (int) ((mapTop - boxBottom) * (long) height / mapHeight);
                graphics.drawBox(screenLeft, screenTop, screenRight, screenBottom, label, selected[index]);
            }
            index++;
        }
    }

    /**
     * Draws the loader's fixed points: a polyline in fixed mode, otherwise a rectangle between the
     * first two points, so at least two points are needed there.
     */
    public static void drawLines(BatchLoader loader, CommonGraphics graphics, int width, int height, int mapLeft, int mapTop, int mapWidth, int mapHeight, int offsetX, int offsetY) {
        int n;
        int count = loader.fixedX.length;
        int[] xs = new int[count];
        int[] ys = new int[loader.fixedX.length];
        for (n = 0; n < count; ++n) {
            xs[n] = (int) (((long) width) * (loader.fixedX[n] + offsetX - mapLeft) / mapWidth);
            ys[n] = (int) (((long) height) * (mapTop - loader.fixedY[n] - offsetY) / mapHeight);
        }
        if (loader.fixedMode) {
            graphics.drawPolyline(xs, ys, MapPaints.linePaint, 0, MapPaints.outlinePaint);
            return;
        }
        // The outline paint is drawn first so the line paint lies on top of it.
        graphics.drawRect(xs[0], ys[0], xs[1], ys[1], MapPaints.outlinePaint);
        graphics.drawRect(xs[0], ys[0], xs[1], ys[1], MapPaints.linePaint);
    }

    public static ArrayList loadAreas(Context context, File file) {
        ArrayList areas = new ArrayList();
        String content = BookmarkStorage.readFileString(file);
        logDebug("load:" + file.getAbsolutePath());
        if (!TextUtils.isEmpty(content)) {
            String[] lines = content.split("\n");
            logDebug("lines=" + lines.length);
            int len = lines.length;
            for (int i = 0; i < len; i++) {
                String line = lines[i];
                BatchLoadArea loaded = null;
                if (!TextUtils.isEmpty(line)) {
                    // Each line is decrypted with the first key. A result that is empty, has no
                    // space or has fewer than 10 fields is tried again with the class name as the
                    // key.
                    String decoded = AppUtil.decryptString(context, "CHIZBLA", line);
                    if ((TextUtils.isEmpty(decoded)) || (!decoded.contains(" ")) || (TextUtils.split(decoded, " ").length < 10)) {
                        logDebug("dec fallback");
                        decoded = AppUtil.decryptString(context, BatchLoadArea.class.getCanonicalName(), line);
                    }
                    if (!TextUtils.isEmpty(decoded)) {
                        String[] fields = TextUtils.split(decoded, " ");
                        BatchLoadArea area = new BatchLoadArea();
                        try {
                            // Fields 0 to 11 are fixed. If a number in them does not parse, the
                            // NumberFormatException is caught and that line is skipped.
                            area.name = SettingsStore.urlDecode(fields[0]);
                            area.left = Integer.parseInt(fields[1]);
                            area.top = Integer.parseInt(fields[2]);
                            area.right = Integer.parseInt(fields[3]);
                            area.bottom = Integer.parseInt(fields[4]);
                            area.typeCode = Integer.parseInt(fields[5]);
                            area.sizeCode = Integer.parseInt(fields[6]);
                            area.colorCode = Integer.parseInt(fields[7]);
                            area.styleCode = Integer.parseInt(fields[8]);
                            area.visible = "Y".equals(fields[9]);
                            area.pendingType = Integer.parseInt(fields[10]);
                            area.timestamp = Long.parseLong(fields[11]);
                            int idx = 12;
                            // Optional groups are read in order, each only if enough fields
                            // remain: three id lists, then xs and ys, then extraIdsA, then
                            // extraIdsB. Example: 19 fields fill all of them, while 12 fields keep
                            // the empty lists from the constructor.
                            if (fields.length - idx >= 3) {
                                area.typeIds = GeoUtil.parseIntList(fields[12]);
                                area.sizeIds = GeoUtil.parseIntList(fields[13]);
                                area.colorIds = GeoUtil.parseIntList(fields[14]);
                                idx = 15;
                            }
                            if (fields.length - idx >= 2) {
                                if (!TextUtils.isEmpty(fields[idx])) {
                                    area.xs = GeoUtil.parseIntList(fields[idx]);
                                }
                                idx++;
                                if (!TextUtils.isEmpty(fields[idx])) {
                                    area.ys = GeoUtil.parseIntList(fields[idx]);
                                }
                                idx++;
                            }
                            if (fields.length - idx >= 1) {
                                if (!TextUtils.isEmpty(fields[idx])) {
                                    area.extraIdsA = GeoUtil.parseIntList(fields[idx]);
                                }
                                idx++;
                            }
                            if ((fields.length - idx >= 1) && (!TextUtils.isEmpty(fields[idx]))) {
                                area.extraIdsB = GeoUtil.parseIntList(fields[idx]);
                            }
                            // An old single type code is converted into the id lists.
                            if (area.pendingType != -1) {
                                // The lists are replaced instead of appended to, so ids read from
                                // fields 12 to 14 are dropped when a legacy code is present.
                                area.typeIds = new ArrayList();
                                area.sizeIds = new ArrayList();
                                area.colorIds = new ArrayList();
                                addSizeIds(area.pendingType, area.typeIds, area.colorIds);
                                area.pendingType = -1;
                            }
                            loaded = area;
                        } catch (NumberFormatException ex) { }
                    }
                }
                if (loaded != null) {
                    areas.add(loaded);
                }
            }
        }
        return areas;
    }

    public static void logDebug(String message) {
        if (MainAct.debugMode) {
            Log.d("**chiz BatchLoadArea", message);
        }
    }

    /**
     * Writes every area again as one hex-encrypted line under the first key that loadAreas tries,
     * and replaces the file contents.
     */
    public static void saveAreas(Context context, File file, ArrayList areas) {
        StringBuilder content = new StringBuilder();
        Iterator iterator = areas.iterator();
        while (iterator.hasNext()) {
            BatchLoadArea area = (BatchLoadArea) iterator.next();
            StringBuilder line = new StringBuilder();
            // The name goes through urlEncode, mirrored by urlDecode on load, and is always field
            // 0 of the space-separated line.
            line.append(SettingsStore.urlEncode(area.name));
            line.append(" ");
            line.append(area.left);
            line.append(" ");
            line.append(area.top);
            line.append(" ");
            line.append(area.right);
            line.append(" ");
            line.append(area.bottom);
            line.append(" ");
            line.append(area.typeCode);
            line.append(" ");
            line.append(area.sizeCode);
            line.append(" ");
            line.append(area.colorCode);
            line.append(" ");
            line.append(area.styleCode);
            line.append(" ");
            line.append(area.visible ? "Y" : "N");
            line.append(" ");
            line.append(area.pendingType);
            line.append(" ");
            line.append(area.timestamp);
            line.append(" ");
            line.append(TextUtils.join(",", area.typeIds));
            line.append(" ");
            line.append(TextUtils.join(",", area.sizeIds));
            line.append(" ");
            line.append(TextUtils.join(",", area.colorIds));
            line.append(" ");
            if ((area.xs == null) || (area.xs.isEmpty())) {
                // empty xs and ys fields
                line.append("  ");
            } else {
                line.append(TextUtils.join(",", area.xs));
                line.append(" ");
                line.append(TextUtils.join(",", area.ys));
                line.append(" ");
            }
            line.append(TextUtils.join(",", area.extraIdsA));
            line.append(" ");
            line.append(TextUtils.join(",", area.extraIdsB));
            line.append(" ");
            content.append(AppUtil.encryptToHex(context, "CHIZBLA", line.toString().getBytes()));
            content.append("\n");
        }
        BookmarkStorage.writeStringToFile(file, content.toString(), false, false);
        logDebug("saved:" + file.getAbsolutePath());
    }

    /**
     * Updates each cached area according to whether its bounding box
     * overlaps the visible map region.
     */
    public static void drawVisibleAreas(MainAct activity, int mapCenterX,
                                        int mapCenterY, int viewWidth, int viewHeight, int scrollX, int scrollY) {
        // Nothing happens unless automatic areas are on. The area list is loaded into BatchLoader
        // once and then reused.
        if (!BatchLoader.autoAreaDefault) {
            return;
        }

        if (BatchLoader.cachedAreas == null) {
            BatchLoader.cachedAreas = BatchLoader.loadAreas(activity);
        }
        ArrayList areas = BatchLoader.cachedAreas;

        // Viewport bounds in map units. The top edge has the smaller y because map y grows upward,
        // so it is centre minus view height.
        int leftEdge = mapCenterX - scrollX;
        int rightEdge = mapCenterX + viewWidth - scrollX;
        int topEdge = mapCenterY - viewHeight - scrollY;
        int bottomEdge = mapCenterY - scrollY;

        for (Object area : areas) {
            BatchLoadArea loadArea = (BatchLoadArea) area;
            // The box is built once from the polygon vertices, or from the rectangle sorted so min
            // is at most max, and it is cached on the area.
            if (loadArea.bboxMinX == null) {
                BatchLoadArea.logDebug("Create ba.bbox");
                if (loadArea.xs != null && !loadArea.xs.isEmpty()) {
                    loadArea.bboxMinX = Integer.MAX_VALUE;
                    loadArea.bboxMaxX = Integer.MIN_VALUE;
                    loadArea.bboxMinY = Integer.MAX_VALUE;
                    loadArea.bboxMaxY = Integer.MIN_VALUE;

                    for (int p = 0; p < loadArea.xs.size(); p++) {
                        Integer xVal = (Integer) loadArea.xs.get(p);
                        Integer yVal = (Integer) loadArea.ys.get(p);
                        if (xVal > loadArea.bboxMaxX) {
                            loadArea.bboxMaxX = xVal;
                        }
                        if (xVal < loadArea.bboxMinX) {
                            loadArea.bboxMinX = xVal;
                        }
                        if (yVal > loadArea.bboxMaxY) {
                            loadArea.bboxMaxY = yVal;
                        }
                        if (yVal < loadArea.bboxMinY) {
                            loadArea.bboxMinY = yVal;
                        }
                    }
                } else {
                    loadArea.bboxMinX = Math.min(loadArea.left, loadArea.right);
                    loadArea.bboxMaxX = Math.max(loadArea.left, loadArea.right);
                    loadArea.bboxMinY = Math.min(loadArea.top, loadArea.bottom);
                    loadArea.bboxMaxY = Math.max(loadArea.top, loadArea.bottom);
                }
            }
            int minX = loadArea.bboxMinX;
            int minY = loadArea.bboxMinY;
            int maxX = loadArea.bboxMaxX;
            int maxY = loadArea.bboxMaxY;

            // The ranges overlap when either end of the box lies inside the view or the box spans
            // the whole view. Example: view x 100 to 200 and box 50 to 250 match only the third
            // clause.
            boolean containsX = (minX >= leftEdge && minX <= rightEdge)
                    || (maxX >= leftEdge && maxX <= rightEdge)
                    || (minX < leftEdge && maxX > rightEdge);
            boolean containsY = (minY >= topEdge && minY <= bottomEdge)
                    || (maxY >= topEdge && maxY <= bottomEdge)
                    || (minY < topEdge && maxY > bottomEdge);

            // Every area is updated on each call, with false for overlapping areas and true for
            // areas outside the view.
            if (containsX && containsY) {
                // Area overlaps the visible region.
                BatchLoader.updateSelected(activity, loadArea, false);
            } else {
                // Area lies outside the visible region.
                BatchLoader.updateSelected(activity, loadArea, true);
            }
        }

        BatchLoader batchLoader = activity.tileSourceSettings;
        if (!batchLoader.hasBatchSet) {
            batchLoader.hasBatchSet = true;
        }
    }
}
