/*
 * Reveals a hidden section inside view and puts text into textView, both on the thread that runs
 * it. Mode 0 shows the layout with id llBackupAdv, and any other mode shows llTileMapAdvance.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.selrovio.chizroid.R;

public final class VisibilityRunner implements Runnable {
    public final int mode;
    public final View view;
    public final TextView textView;
    public final String text;

    public VisibilityRunner(View view, TextView textView, String text, int mode) {
        this.mode = mode;
        this.view = view;
        this.textView = textView;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                view.findViewById(R.id.llBackupAdv).setVisibility(View.VISIBLE);
                textView.setText(text);
                return;
            default:
                view.findViewById(R.id.llTileMapAdvance).setVisibility(View.VISIBLE);
                textView.setText(text);
        }
    }
}
