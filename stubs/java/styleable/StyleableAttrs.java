// Stand-in for the Sony SmartExtension SDK's styleable arrays (not served): the XML attributes of
// TimeView (font, date format, label array, text size, unit) and TimeLayout (gravity, mode), declared
// in res/values/attrs_wear.xml.
package styleable;

import com.selrovio.chizroid.R;

public final class StyleableAttrs {
    public static final int[] TIME_VIEW = R.styleable.TimeView;
    public static final int[] TIME_LAYOUT = R.styleable.TimeLayout;
}
