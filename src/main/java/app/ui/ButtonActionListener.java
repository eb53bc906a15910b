/*
 * Click handler for a MainAct map button: kind 0 resets cyberJpMapView, kind 1 toggles free zoom
 * on yahooMapView, and any other kind toggles zoom mode on tileMapView.
 */
package app.ui;

import android.view.View;
import android.widget.Button;

import com.selrovio.chizroid.MainAct;

public final class ButtonActionListener implements View.OnClickListener {
    public final MainAct activity;
    public final int kind;
    public final Button button;

    public ButtonActionListener(int kind, Button button, MainAct activity) {
        this.kind = kind;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.activity.cyberJpMapView.resetState();
                this.activity.refreshOverlay();
                // Every kind then refreshes the overlay and disables the clicked button; this
                // handler never enables it again.
                this.button.setEnabled(false);
                return;
            case 1:
                this.activity.yahooMapView.toggleFreeZoom();
                this.activity.refreshOverlay();
                this.button.setEnabled(false);
                return;
            default:
                this.activity.tileMapView.toggleZoomMode();
                this.activity.refreshOverlay();
                this.button.setEnabled(false);
                return;
        }
    }
}
