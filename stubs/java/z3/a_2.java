// Stand-in for the Sony SmartExtension SDK's ControlExtension (not served, shrunk to z3.a_2): one
// watch screen that the host starts, resumes, pauses and stops; showBitmap puts an image on the
// watch, here kept as the screen's last image since no watch is connected.
package z3;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class a_2 {
    protected final Context context;
    protected final String hostAppPackageName;
    public Bitmap shownBitmap;

    public a_2(String hostAppPackageName, Context context) {
        this.hostAppPackageName = hostAppPackageName;
        this.context = context;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    protected void showBitmap(Bitmap bitmap) {
        shownBitmap = bitmap;
    }
}
