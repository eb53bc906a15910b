/*
 * On every resume, reads the last map type from the default shared preferences, asks ImageProvider
 * for a PNG of that type at the watch size, and shows the decoded bitmap.
 */
package smartwatch;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.selrovio.chizroid.smart.ImageProvider;

/**
 * The watch screen: the map around the last position, rendered by ImageProvider at the watch's
 * 220x176 pixels in the last used map type.
 */
public final class SmartWatchControl extends z3.a_2 {
    public static final int WIDTH = 220, HEIGHT = 176;

    public SmartWatchControl(String hostAppPackageName, Context context) {
        super(hostAppPackageName, context);
    }

    @Override
    public void onResume() {
        // With nothing stored, map type 0 is used.
        int mode = PreferenceManager.getDefaultSharedPreferences(context).getInt("SW_LASTM", 0);
        // The request text is "width,height,mode,0,0", e.g. "220,176,0,0,0" for type 0.
        byte[] png = ImageProvider.renderTile(context, WIDTH + "," + HEIGHT + "," + mode + ",0,0");
        // A null result leaves whatever the screen last showed.
        if (png != null) showBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
    }
}
