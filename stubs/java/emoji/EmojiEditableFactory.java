package emoji;

import android.text.Editable;
import android.text.SpannableStringBuilder;

/**
 * Stand-in for AndroidX emoji2's editable factory (in emoji2-views-helper, not served here): the
 * one shared factory, made under LOCK, that gives an emoji EditText its Editable.
 */
public final class EmojiEditableFactory extends Editable.Factory {
    public static final Object LOCK = new Object();
    public static volatile EmojiEditableFactory instance;

    @Override
    public Editable newEditable(CharSequence source) {
        // Plain builder; emoji2's factory uses its own SpannableBuilder.
        return new SpannableStringBuilder(source);
    }
}
