package upload;

import android.app.Activity;

import java.util.List;

/**
 * Stand-in for the upload of synchronised bookmarks to the cloud companion app (a sign-in
 * service that is not rebuilt here): it accepts nothing and always refuses, so the caller
 * (BackgroundTask4's sync upload) reports the upload as aborted.
 */
public final class UploadQueue {
    private UploadQueue() {
    }

    public static void upload(Activity activity, List entries) {
        throw new UnsupportedOperationException("cloud upload is not available");
    }
}
