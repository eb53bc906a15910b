/*
 * Fills the shared CommonGraphics relief statics from the saved settings, then labels the slider
 * and sets its position. It then installs one of two listeners: this class, which only updates the
 * level and the label, or a SeekBarListener that also redraws a preview bitmap. The preview path
 * needs a preview view, map type 0 and a cached relief tile at the map's centre.
 */
package core;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.CommonGraphics;
import app.ui.GeoUtil;
import app.ui.ImageLoader2;
import app.ui.ReliefTextCallback;
import app.ui.SeekBarListener;
import app.ui.SettingsStore;
import app.ui.ViewUtil;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

/**
 * Binds the relief slider of the map dialogs (txtRelief_seek, mapmode_relief_seek) to the working
 * relief level CommonGraphics.reliefLevel, which the dialog's own OK or dismiss listener saves.
 * The label names the relief kind, hillshade (CommonGraphics.reliefEnabled, setting PK_CUHS) or
 * elevation colours; a tap on it offers the kind (ReliefTextCallback, DialogClickListener kind 13),
 * which the compact dialog (shortLabel) saves at once and the map-select dialog on OK. Where the
 * dialog has a preview (imgRelief_preview) and the GSI map has a relief tile at its centre,
 * SeekBarListener also shows that tile at the level.
 */
public final class ReliefSeekHelper implements SeekBar.OnSeekBarChangeListener {
    public final MainAct activity;
    public final TextView label;

    public ReliefSeekHelper(MainAct activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    public static void setup(MainAct activity, View view, int colourText, int hillshadeText, boolean shortLabel) {
        // The three statics are set in this order because the label resource depends on
        // reliefEnabled, and both listeners later format labels from reliefLabelResId.
        CommonGraphics.reliefLevel = SettingsStore.getReliefF(activity);
        CommonGraphics.reliefEnabled = SettingsStore.isCuhs(activity);
        CommonGraphics.reliefLabelResId = CommonGraphics.reliefEnabled ? hillshadeText : colourText;
        TextView label = (TextView) view.findViewById(R.id.txtRelief_seek);
        SeekBar bar = (SeekBar) view.findViewById(R.id.mapmode_relief_seek);
        // The label string is formatted with the current level as its argument, so the resource
        // must take one.
        ViewUtil.setLinkText(label, activity.getString(CommonGraphics.reliefLabelResId, CommonGraphics.reliefLevel),
                new ReliefTextCallback(activity, hillshadeText, colourText, label, shortLabel));
        bar.setProgress(CommonGraphics.reliefLevel);
        ImageView preview = (ImageView) view.findViewById(R.id.imgRelief_preview);
        // A missing preview view or a map type other than 0 skips the tile lookup, and the slider
        // gets the plain listener.
        Bitmap relief = preview == null || activity.mapType != 0 ? null : centreReliefTile(activity.cyberJpMapView);
        if (relief == null) {
            bar.setOnSeekBarChangeListener(new ReliefSeekHelper(activity, label));
            return;
        }
        // the map-select dialog previews the relief tile at the map's centre as the level moves
        SeekBarListener listener = new SeekBarListener(label, activity, relief,
                Bitmap.createBitmap(relief.getWidth(), relief.getHeight(), Bitmap.Config.ARGB_8888), new Paint(Paint.FILTER_BITMAP_FLAG), preview);
        // Draws the preview once at the stored level, so it is correct before the slider is first
        // moved.
        CommonGraphics.applyRelief(relief, listener.scaledBitmap, listener.paint, preview, CommonGraphics.reliefLevel);
        preview.setVisibility(View.VISIBLE);
        bar.setOnSeekBarChangeListener(listener);
    }

    /** The relief tile the GSI map has drawn at its centre (CyberJpMapView.drawReliefTiles), or null. */
    static Bitmap centreReliefTile(CyberJpMapView map) {
        // A negative overlayZoom or a missing loader means there is no tile to look up.
        if (map == null || map.tileLoader == null || CyberJpMapView.overlayZoom < 0) {
            return null;
        }
        int[] px = new int[2];
        // The centre is in 1e-6 degrees and becomes world pixels at overlayZoom; dividing by 256
        // gives the tile index, so pixel (58200, 25800) is tile (227, 100).
        GeoUtil.microDegToPixel((int) map.centerX, (int) map.centerY, CyberJpMapView.overlayZoom, px);
        // Tile kind 3 is looked up when useCuhs is set, otherwise 2; a tile not in the cache gives
        // null.
        return (Bitmap) map.tileLoader.imageCache.get(ImageLoader2.makeTileKey(px[0] / 256, px[1] / 256, CyberJpMapView.overlayZoom, map.useCuhs ? 3 : 2));
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // This only changes the working value; nothing is saved here.
        CommonGraphics.reliefLevel = progress;
        ViewUtil.setLabelText(label, activity.getString(CommonGraphics.reliefLabelResId, progress));
    }

    /**
     * Required by the interface; touches need no handling here.
     */
    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
