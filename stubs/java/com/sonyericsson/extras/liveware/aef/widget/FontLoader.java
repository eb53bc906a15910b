// Stand-in for the Sony SmartExtension SDK's font loader (not served): a font file of the app's
// assets by name, loaded once.
package com.sonyericsson.extras.liveware.aef.widget;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

class FontLoader {
    private final HashMap<String, Typeface> fonts = new HashMap<>();

    Typeface getTypeface(Context context, String fontFamily) {
        Typeface t = fonts.get(fontFamily);
        if (t == null) {
            t = Typeface.createFromAsset(context.getAssets(), fontFamily);
            fonts.put(fontFamily, t);
        }
        return t;
    }
}
