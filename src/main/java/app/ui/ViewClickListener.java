/*
 * Handles three ImageViewAct buttons by mode. Modes 0 and 1 share the image at imagePath, passing
 * true or false respectively to the share call. Any other mode shows the image's EXIF dialog.
 */
package app.ui;

import android.view.View;

import com.selrovio.chizroid.ImageViewAct;

import java.io.File;

public final class ViewClickListener implements View.OnClickListener {
    public final ImageViewAct activity;
    public final int mode;

    public ViewClickListener(ImageViewAct activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                {
                    ImageViewAct activity = this.activity;
                    // The path is read at click time, so it reflects any change to imagePath after
                    // this listener was created.
                    String path = activity.imagePath;
                    AppUtil.shareExportedImage(activity, new File(path), true);
                    return;
                }
            case 1:
                {
                    ImageViewAct activity = this.activity;
                    String path = activity.imagePath;
                    AppUtil.shareExportedImage(activity, new File(path), false);
                    return;
                }
            default:
                {
                    ImageViewAct activity = this.activity;
                    // The path counts as external when it contains bookmark_ext, and that flag is
                    // passed on to the EXIF dialog.
                    boolean external = activity.imagePath.contains("bookmark_ext");
                    AppUtils.showExifDialog(activity, activity.imagePath, external);
                    return;
                }
        }
    }
}
