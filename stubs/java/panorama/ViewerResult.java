// Stand-in for Play services' panorama result (play-services-panorama, not served): the load status
// and the intent that opens the device's panorama viewer, null when the photo is no panorama.
package panorama;

import android.content.Intent;

import com.google.android.gms.common.api.Result;

public final class ViewerResult implements Result {
    public final Status status;
    public final Intent viewerIntent;

    public ViewerResult(int code, Intent viewerIntent) {
        this.status = new Status(code);
        this.viewerIntent = viewerIntent;
    }

    @Override
    public com.google.android.gms.common.api.Status getStatus() {
        return new com.google.android.gms.common.api.Status(status.code);
    }

    /** code 0 is success; a positive code is an error, as in Play services' status codes. */
    public static final class Status {
        public final int code;

        public Status(int code) {
            this.code = code;
        }
    }
}
