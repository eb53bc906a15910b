package emoji;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/**
 * Stand-in for AndroidX emoji2's EditText watcher (in emoji2-views-helper, not served here): typed
 * or pasted text is turned into emoji spans once EmojiCompat has loaded its metadata.
 */
public final class EmojiTextWatcher implements TextWatcher {
    private final EditText editText;

    public EmojiTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (editText.isInEditMode() || before > count || !(s instanceof Spannable) || !EmojiCompat.isConfigured()) {
            return;
        }
        EmojiCompat compat = EmojiCompat.get();
        // No init callback while loading, unlike emoji2, which processes the text once loading
        // ends.
        if (compat.getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            compat.process(s, start, start + count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
