/*
 * Runnable that puts the alarm icon back on an image button, reapplies ViewUtil's style and
 * enables it; kind 0 and every other kind do the same three steps, differing only in their order.
 */
package app.ui;

import android.widget.ImageButton;

import com.selrovio.chizroid.R;

public final class AlarmButtonUpdater implements Runnable {
    public final int kind;
    public final ImageButton button;

    public void run() {
        switch (kind) {
            case 0:
                this.button.setImageResource(R.drawable.alarm);
                ViewUtil.applyStyle(this.button);
                this.button.setEnabled(true);
                return;
            default:
                this.button.setEnabled(true);
                this.button.setImageResource(R.drawable.alarm);
                ViewUtil.applyStyle(this.button);
                return;
        }
    }


    public AlarmButtonUpdater(ImageButton imageButton, int i) {
        this.kind = i;
        this.button = imageButton;
    }
}
