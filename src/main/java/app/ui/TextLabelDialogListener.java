package app.ui;

import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * On confirm, turns the typed text into a text-label marker at the tapped position in the editor's
 * current layer. Empty text closes the dialog without changes. Otherwise the text is remembered in
 * preference "p6" and a filled, stroked, anti-aliased paint is built from the style object. The
 * tap offset is converted through the matrix into a map point and then into screen coordinates
 * from the editor's scale, view size, zoom and scroll. The marker is pushed to the front of the
 * layer, the layer is added to the draw order, edit history records 2 and the refresher is
 * cleared.
 */
public final class TextLabelDialogListener implements DialogInterface.OnClickListener {
    public final EditText textInput;
    public final ImportCounts textStyle;
    public final int offsetX;
    public final int offsetY;
    public final Matrix matrix;
    public final MapViewCallback refresher;
    public final GeoJsonFigureEditor editor;

    public TextLabelDialogListener(GeoJsonFigureEditor editor, EditText textInput,
                                   ImportCounts textStyle, int offsetX, int offsetY,
                                   Matrix matrix, MapViewCallback refresher) {
        this.editor = editor;
        this.textInput = textInput;
        this.textStyle = textStyle;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.matrix = matrix;
        this.refresher = refresher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Editable text = this.textInput.getText();

        String text2 = text.toString();

        // Empty input returns before the preference is written, so the last saved label text stays
        // as it was.
        if (TextUtils.isEmpty(text2)) return;

        int[] afterX = new int[1];
        int[] afterY = new int[1];

        GeoJsonFigureEditor editor2 = this.editor;
        GeoJsonUtil.getPrefs(editor2.activity).edit().putString("p6", text2).apply();
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        // Text size scales the style's batchAreaCount by screen density; the colour comes from
        // bookmarkCount.
        paint.setTextSize(textStyle.batchAreaCount * editor2.density);
        paint.setStrokeWidth(2.0f);
        paint.setColor(textStyle.bookmarkCount);

        int maxStack = this.offsetY;
        Matrix mat = this.matrix;
        int[] tmpPoint = editor2.toMapPoint(this.offsetX, maxStack, mat);

        // x = px / mapScale * viewWidth / zoomX + viewX - scrollX; for example, px 500, mapScale
        // 1, viewWidth 1000, zoomX 2000, viewX 10 and scrollX 0 give 260.
        afterX[0] = (int) (tmpPoint[0] / editor2.mapScale * editor2.viewWidth
                / editor2.zoomX + editor2.viewX - editor2.scrollX);

        // y is measured downward from viewY, so a larger map y places the label higher on screen:
        // viewY - scrollY - py / mapScale * viewHeight / zoomY.
        afterY[0] = (int) (editor2.viewY - editor2.scrollY - tmpPoint[1]
                / editor2.mapScale * editor2.viewHeight / editor2.zoomY);

        MapMarker mm = new MapMarker();
        int layerId = editor2.layerId;

        mm.id = layerId;
        mm.strokePaint = paint;
        mm.fillPaint = null;
        mm.label = text2;
        // Screen x and y go into lons and lats as one-element arrays.
        mm.lons = afterX;
        mm.lats = afterY;
        mm.cache = new HashMap<String, Object>();
        mm.cache.put("name", "");
        List layer =
                (List) editor2.figureStore.markersById.get(editor2.layerId);
        // The layer list is created on first use and stored under layerId, so the first label in a
        // new layer still has a list to go into.
        if (layer == null) {
            layer = new ArrayList<>();
            editor2.figureStore.markersById.put(editor2.layerId, layer);
        }

        // Inserting at index 0 puts the new label ahead of the layer's existing markers.
        layer.add(0, mm);
        editor2.figureStore.appendToDrawOrder(editor2.layerId);
        editor2.actionHistory.add(Integer.valueOf(2));
        this.refresher.clear();
    }
}
