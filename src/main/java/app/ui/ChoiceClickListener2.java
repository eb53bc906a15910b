/*
 * Opens a color-picker ContentDialog on click, preloaded with a color chosen by `mode`: mode 0
 * reads a stored track line color, mode 1 reads a color from a PaintConfig. Each mode passes this
 * listener to MultiCallback with its own code, 22 or 29.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public final class ChoiceClickListener2 implements View.OnClickListener {

    public final int mode;
    public final Activity activity;
    public final TextView[] views;
    public final int index;
    public final Object data;

    // mode 0: track line color
    public ChoiceClickListener2(Activity a, int i, TextView[] t, TrackTaskRunnable runnable) {
        this.mode = 0;
        this.activity = a;
        this.index = i;
        this.views = t;
        this.data = runnable;
    }

    // mode 1: paint config color edit
    public ChoiceClickListener2(Activity a, TextView[] t, int i, PaintConfig pc) {
        this.mode = 1;
        this.activity = a;
        this.views = t;
        this.index = i;
        this.data = pc;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                MultiCallback callback = new MultiCallback(22, this);

                // Indexes 3 and 4 map to the stored slots 1000 and 1001, and every other index is
                // lowered by one, e.g. index 1 reads slot 0 and index 2 reads slot 1.
                int j = this.index;
                if (j == 3) {
                    j = 1000;
                } else if (j == 4) {
                    j = 1001;
                } else {
                    j--;
                }

                int color = SettingsStore.getTrackLineColor(this.activity, j);
                new ContentDialog(this.activity, callback, color).show();
                break;
            }
            default: {
                MultiCallback callback = new MultiCallback(29, this);

                PaintConfig paintConfig = (PaintConfig) this.data;
                // Index 0 edits the main color; any other index edits outlineColor.
                int color = (this.index == 0) ? paintConfig.color : paintConfig.outlineColor;

                new ContentDialog(this.activity, callback, color).show();
                break;
            }
        }
    }
}
