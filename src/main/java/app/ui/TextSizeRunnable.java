/*
 * Reapplies a label text size from DispSettingAct's stored integer settings to the shared
 * CommonGraphics paints. Kind 0 reads setting 6 with default 25 and assigns it to labelTextSize
 * and three paints directly; any other kind reads setting 48 with default 18 and passes it to
 * setLabelTextSize.
 */
package app.ui;

import com.selrovio.chizroid.DispSettingAct;

public final class TextSizeRunnable implements Runnable {
    public final DispSettingClickListener2 owner;
    public final int kind;

    public TextSizeRunnable(DispSettingClickListener2 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                CommonGraphics.labelTextSize = DispSettingAct.getIntSetting(this.owner.act, 6, 25);
                CommonGraphics.pinStrokePaint.setTextSize((float) CommonGraphics.labelTextSize);
                CommonGraphics.pinFillPaint.setTextSize((float) CommonGraphics.labelTextSize);
                CommonGraphics.boxLabelPaint.setTextSize((float) CommonGraphics.labelTextSize);
                return;
            default:
                CommonGraphics.setLabelTextSize(DispSettingAct.getIntSetting(this.owner.act, 48, 18));
                return;
        }
    }
}
