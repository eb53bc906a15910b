/*
 * Copies a styling dialog's inputs into a PaintConfig when its button is clicked, then saves it
 * with GeoJsonUtil.saveGeoJsonMeta, adds its id to GeoJsonUtil.expandedIds and runs the afterSave
 * callback. Most controls are handed in through the constructor, while the radio buttons and
 * label-key text fields are looked up from rootView by id at click time. Values are written
 * straight into the shared settings object, so any other holder of that object sees them as soon
 * as each field is set.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.selrovio.chizroid.R;

public final class GjSettingsSaveListener implements DialogInterface.OnClickListener {

    public final EditText opacityInput;
    public final PaintConfig settings;
    public final EditText strokeWidthInput;
    public final View rootView;
    public final CheckBox gjOption1Box;
    public final CheckBox gjOption2Box;
    public final CheckBox gjOption3Box;
    public final SeekBar gjLineWidthBar;
    public final CheckBox gjOption4Box;
    public final CheckBox gjOption5Box;
    public final CheckBox gjOption6Box;
    public final Activity activity;
    public final ActionRunnable2 afterSave;

    public GjSettingsSaveListener(
            EditText opacityInput,
            PaintConfig settings,
            EditText strokeWidthInput,
            View rootView,
            CheckBox gjOption1Box,
            CheckBox gjOption2Box,
            CheckBox gjOption3Box,
            SeekBar gjLineWidthBar,
            CheckBox gjOption4Box,
            CheckBox gjOption5Box,
            CheckBox gjOption6Box,
            Activity activity,
            ActionRunnable2 afterSave) {
        this.opacityInput = opacityInput;
        this.settings = settings;
        this.strokeWidthInput = strokeWidthInput;
        this.rootView = rootView;
        this.gjOption1Box = gjOption1Box;
        this.gjOption2Box = gjOption2Box;
        this.gjOption3Box = gjOption3Box;
        this.gjLineWidthBar = gjLineWidthBar;
        this.gjOption4Box = gjOption4Box;
        this.gjOption5Box = gjOption5Box;
        this.gjOption6Box = gjOption6Box;
        this.activity = activity;
        this.afterSave = afterSave;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PaintConfig s = this.settings;

        // Both numbers share one try block. If the first fails to parse, the second is skipped
        // too. If the second fails, the first value has already been applied. Values outside
        // 0..255 are dropped and the old value is kept, so "300" leaves alpha unchanged. The
        // number read from strokeWidthInput is stored in outlineAlpha.
        try {
            int alpha = Integer.parseInt(this.opacityInput.getText().toString());
            if (alpha >= 0 && alpha <= 255) {
                s.alpha = alpha;
            }
            int outlineAlpha = Integer.parseInt(this.strokeWidthInput.getText().toString());
            if (outlineAlpha >= 0 && outlineAlpha <= 255) {
                s.outlineAlpha = outlineAlpha;
            }
        } catch (NumberFormatException e) {
            // ignore
        }

        View root = this.rootView;
        s.dashed = ((RadioButton) root.findViewById(R.id.radGjMD2)).isChecked();
        s.rounded = ((RadioButton) root.findViewById(R.id.radGjTD2)).isChecked();
        s.showPointLabel = this.gjOption1Box.isChecked();

        String t1 = ((EditText) root.findViewById(R.id.edtGjMarkerLabelPropName)).getText()
                .toString();
        // An empty field keeps the previous key rather than clearing it. The polygon and line keys
        // below follow the same rule.
        if (!TextUtils.isEmpty(t1)) {
            s.pointLabelKey = t1;
        }

        s.showPolygonLabel = this.gjOption2Box.isChecked();

        String t2 = ((EditText) root.findViewById(R.id.edtGjPolygonLabelPropName)).getText()
                .toString();
        if (!TextUtils.isEmpty(t2)) {
            s.polygonLabelKey = t2;
        }

        s.showLineLabel = this.gjOption3Box.isChecked();

        String t3 = ((EditText) root.findViewById(R.id.edtGjLineStringLabelPropName)).getText()
                .toString();
        if (!TextUtils.isEmpty(t3)) {
            s.lineLabelKey = t3;
        }

        // A bar progress of 0 is raised to 1, so iconScale is at least 1. Progress 0 gives 1, and
        // progress 5 gives 5.
        s.iconScale = Math.max(1, this.gjLineWidthBar.getProgress());
        s.forceDefaultPin = this.gjOption4Box.isChecked();
        s.ignoreLineStyle = this.gjOption5Box.isChecked();
        s.ignoreFillStyle = this.gjOption6Box.isChecked();

        // Saving comes before the id is added to expandedIds and before afterSave runs, so the
        // callback runs after both steps.
        GeoJsonUtil.saveGeoJsonMeta(this.activity, s);
        GeoJsonUtil.expandedIds.add(s.id);

        this.afterSave.run();
    }
}
