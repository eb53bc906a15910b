/*
 * Runs one of four actions on an ImageViewView: zoom in, zoom out, hide the indeterminate progress
 * indicator, or check that the view has settled after zooming.
 */
package app.ui;

import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.selrovio.chizroid.ImageViewView;
import com.selrovio.chizroid.R;

public final class ImageZoomRunnable implements Runnable {
    public final ImageViewView view;
    public final int kind;

    public ImageZoomRunnable(ImageViewView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Scales by 1.25 and truncates, so 80 becomes 100 and 10 becomes 12.
                this.view.setZoom((int) ((float) this.view.zoomLevel * 1.25F));
                break;
            case 1:
                // Scales by 0.75 and truncates, so 100 becomes 75 and 10 becomes 7.
                this.view.setZoom((int) ((float) this.view.zoomLevel * 0.75F));
                break;
            case 2:
                if (this.view.activity != null)
                    this.view.activity.setProgressBarIndeterminateVisibility(false);
                break;
            default:
                // Acts only when more than a second has passed since the last zoom and that zoom
                // is newer than the one already handled.
                if (this.view.activity != null && System.currentTimeMillis() > this.view.lastZoomTime + 1000L && this.view.lastZoomTime > this.view.unusedTime) {
                    ImageViewView.debugLog("EX: calledScreenStable");
                    // Recording the handled zoom time stops the same zoom from being processed
                    // twice.
                    this.view.unusedTime = this.view.lastZoomTime;
                    ImageViewView.debugLog("force GC");
                    System.gc();
                    // The subject view is looked up only once. While it is null, the subject and
                    // link labels have not yet faded out; fillAfter keeps them invisible after the
                    // 500 ms fade.
                    if (this.view.subjectView == null) {
                        this.view.subjectView = (TextView) this.view.activity.findViewById(R.id.txtImageViewSubject);
                        TextView t = (TextView) this.view.activity.findViewById(R.id.txtImageViewLink);
                        AlphaAnimation ta = new AlphaAnimation(1.0F, 0.0F);
                        ta.setDuration(500L);
                        ta.setFillAfter(true);
                        this.view.subjectView.startAnimation(ta);
                        t.startAnimation(ta);
                    }
                    // A background worker starts only when the zoom level is not 10 and differs
                    // from the saved level.
                    if (this.view.zoomLevel != 10 && this.view.savedZoomLevel != this.view.zoomLevel) {
                        (new BackgroundWorker(2, this)).start();
                    }
                }
        }
    }
}
