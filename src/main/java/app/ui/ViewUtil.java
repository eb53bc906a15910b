/*
 * Static helpers for the screens. Most public methods are aliases that forward to one
 * implementation per group, so changing that implementation changes every alias. The inset helpers
 * do not pad once: they install a listener that runs each time the window applies insets, and all
 * but attachDragHandler act only when edgeToEdge is true.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** View helpers shared by the screens: window insets, link texts, font sizes and button looks. */
public class ViewUtil {

    /** The window draws behind the system bars (Android 15 and later), so views take the insets. */
    public static boolean edgeToEdge = Build.VERSION.SDK_INT >= 35;
    /**
     * These three copy edgeToEdge once, when the class loads; setting edgeToEdge later leaves them
     * unchanged.
     */
    public static boolean transparentStatusBar = edgeToEdge;
    public static boolean useWindowInsets = edgeToEdge;
    public static boolean enabled = edgeToEdge;
    public static boolean hasNoNavBar;
    /**
     * API level 21 is Android 5.0.
     */
    public static boolean isLegacyDevice = Build.VERSION.SDK_INT < 21;

    /** The folders last opened in the folder lists. */
    public static String lastFolderPath;
    /**
     * Like lastFolderPath, this is static, so it outlives any one screen for the life of the
     * process.
     */
    public static String lastLocalPath;

    // ---- window insets

    /**
     * Hands the system bar insets (status bar when top, navigation bar when bottom, and the display
     * cutout) to the handler each time the window applies them.
     */
    public static void attachDragHandler(View view, boolean top, boolean bottom, RectHandler handler) {
        // getInsets on a combined mask returns the largest inset of the chosen types on each edge.
        // With bottom false, the bottom edge reports only a display cutout there.
        final int types = (top ? WindowInsetsCompat.Type.statusBars() : 0)
                | (bottom ? WindowInsetsCompat.Type.navigationBars() : 0) | WindowInsetsCompat.Type.displayCutout();
        // A view holds only one such listener, so this replaces any listener set earlier,
        // including one from the helpers below. Unlike them, it does not check edgeToEdge.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets i = insets.getInsets(types);
            // The mask is passed too, so one handler can tell which bars it was given.
            handler.handleRect(types, new Rect(i.left, i.top, i.right, i.bottom));
            // The insets are returned unconsumed so that child views still receive them.
            return insets;
        });
    }

    /** Pads the view by the system bar insets. */
    public static void applyInsets(View view) {
        // Below API 35 no listener is installed, and the layout's own padding stays.
        if (view == null || !edgeToEdge) return;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // All four sides are overwritten, so padding set in the layout is lost. Applying the
            // insets again sets the same values rather than adding to them.
            v.setPadding(i.left, i.top, i.right, i.bottom);
            return insets;
        });
    }

    /**
     * Three more names for applyInsets.
     */
    public static void applyWindowInsets(View view) { applyInsets(view); }
    public static void prepareRoot(View view) { applyInsets(view); }
    public static void prepareRootView(View view) { applyInsets(view); }

    /** Pads the view's top by the status bar. */
    public static void applyTopInset(View view) {
        if (view == null || !edgeToEdge) return;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            // Only the top changes; the current left, right and bottom padding are kept. On a view
            // that already has applyInsets, this listener replaces that one.
            v.setPadding(v.getPaddingLeft(), insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });
    }

    /** Sets the view's margins to the rect's edges. */
    public static void applyMargins(View view, Rect rect) {
        // Null views are left alone, and so are views whose layout params hold no margins.
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.setMargins(rect.left, rect.top, rect.right, rect.bottom);
        // Setting the params again makes the view lay out with the new margins.
        view.setLayoutParams(lp);
    }

    public static void applyRect(View view, Rect rect) { applyMargins(view, rect); }
    public static void adjustRectForView(View view, Rect rect) { applyMargins(view, rect); }

    public static int getLeftPadding(Context ctx, float density) {
        // ctx is unused. The 5 dp part is truncated, so density 1.5 adds 7 pixels to photoOffsetX
        // and density 2.0 adds 10.
        return CommonGraphics.photoOffsetX + (int) (density * 5.0F);
    }

    // ---- texts

    /** Sets the text size in sp; a size of 0 or less (the settings' default) keeps the layout's. */
    public static void applyFontSize(TextView tv, int size) {
        // sp follows the user's font scale: size 16 at scale 1.3 draws at 20.8 dp.
        if (tv != null && size > 0) tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public static void setTextSafe(TextView tv, int size) { applyFontSize(tv, size); }
    public static void setTextSize(TextView tv, int size) { applyFontSize(tv, size); }

    public static void setText(TextView tv, CharSequence text) {
        // Null views are skipped, so callers may pass a view that their layout lacks.
        if (tv != null) tv.setText(text);
    }

    public static void setLabelText(TextView tv, CharSequence text) { setText(tv, text); }

    /**
     * Shows the text underlined as a link; a click runs the action, a Runnable or a
     * ViewClickHandler2 that gets the clicked view.
     */
    public static void setLinkText(TextView tv, CharSequence text, Object action) {
        SpannableString s = new SpannableString(text);
        // The span covers the whole text. Only an underline marks the link; the colour stays the
        // view's own.
        s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
        tv.setText(s);
        // tv must not be null here. This click listener replaces any earlier one, and an action
        // that is null or of another type makes the click do nothing.
        tv.setOnClickListener(v -> {
            if (action instanceof Runnable) ((Runnable) action).run();
            else if (action instanceof ViewClickHandler2) ((ViewClickHandler2) action).onClick(v);
        });
    }

    /**
     * Every form from here down to bindHint forwards unchanged to setLinkText.
     */
    public static void setLink(TextView tv, CharSequence text, Object action) { setLinkText(tv, text, action); }
    public static void setTextLink(TextView tv, CharSequence text, Object action) { setLinkText(tv, text, action); }
    public static void setActionLink(TextView tv, CharSequence text, Object action) { setLinkText(tv, text, action); }
    public static void setActionText(TextView tv, CharSequence text, Object action) { setLinkText(tv, text, action); }
    public static void setInputText(TextView tv, CharSequence text, Object action) { setLinkText(tv, text, action); }
    public static void setClickableText(TextView tv, CharSequence text, Object action) { setLinkText(tv, text, action); }
    public static void setClickableLink(TextView tv, CharSequence text, Object action) { setLinkText(tv, text, action); }
    public static void setTextWithAction(TextView tv, CharSequence text, Object action) { setLinkText(tv, text, action); }
    public static void setTextAction(TextView tv, CharSequence text, Object action) { setLinkText(tv, text, action); }
    public static void setToggleText(TextView tv, CharSequence text, Object action) { setLinkText(tv, text, action); }
    public static void setLabel(TextView tv, CharSequence text, Object action) { setLinkText(tv, text, action); }
    public static void setHintDescription(TextView tv, CharSequence text, Object action) { setLinkText(tv, text, action); }
    public static void bindMenuLabel(TextView tv, CharSequence text, Object action) { setLinkText(tv, text, action); }
    public static void bindHint(TextView tv, CharSequence text, Object action) { setLinkText(tv, text, action); }

    /** Shows the URL as a link that opens it in a browser; an empty URL hides the view. */
    public static void setUrlLink(Activity act, TextView tv, String url) {
        // Both null and empty URLs hide the view.
        if (TextUtils.isEmpty(url)) {
            tv.setVisibility(View.GONE);
            return;
        }
        // Made visible again, so a view hidden for an earlier empty URL shows once a URL arrives.
        tv.setVisibility(View.VISIBLE);
        // The underline comes from a paint flag rather than a span, so it stays on the view for
        // any later text as well.
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv.setText(url);
        // The URL is parsed only when clicked; the lambda keeps this call's activity and URL.
        tv.setOnClickListener(v -> act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    // ---- buttons

    /** Clears the tint of an image button, so that its image shows in its own colours. */
    public static void styleImageButton(View view) {
        // Other view types are ignored. A null tint list makes the drawable draw untinted.
        if (view instanceof ImageView) ((ImageView) view).setImageTintList(null);
    }

    /**
     * These six names all forward to styleImageButton, so each one only clears the tint.
     */
    public static void styleButton(View view) { styleImageButton(view); }
    public static void applyStyle(View view) { styleImageButton(view); }
    public static void applyButtonStyle(View view) { styleImageButton(view); }
    public static void clearTint(View view) { styleImageButton(view); }
    public static void refreshImage(View view) { styleImageButton(view); }
    public static void showHint(View view) { styleImageButton(view); }

    // ---- messages

    /**
     * Shows a message for the given milliseconds; with an action label, a button with that label
     * runs the action.
     */
    public static void showMessage(Activity act, Handler handler, String message, String actionLabel, int millis, Runnable action) {
        AlertDialog.Builder b = new AlertDialog.Builder(act).setMessage(message);
        // The button appears only when both a label and an action are given. Pressing it runs the
        // action, and the dialog closes as alert buttons do.
        if (actionLabel != null && action != null) b.setPositiveButton(actionLabel, (d, w) -> action.run());
        AlertDialog dialog = b.show();
        // Example: millis 3000 closes the dialog three seconds after it shows. Until then the
        // posted Runnable holds the dialog and the activity.
        handler.postDelayed(() -> {
            // The isShowing check skips a dialog the user has already closed, and the isFinishing
            // check skips an activity that is on its way out.
            if (dialog.isShowing() && !act.isFinishing()) dialog.dismiss();
        }, millis);
    }

    /**
     * This and the two forms below are plain aliases of showMessage.
     */
    public static void showTimedMessage(Activity act, Handler handler, String message, String actionLabel, int millis, Runnable action) {
        showMessage(act, handler, message, actionLabel, millis, action);
    }

    public static void showWithAction(Activity act, Handler handler, String message, String actionLabel, int millis, Runnable action) {
        showMessage(act, handler, message, actionLabel, millis, action);
    }

    public static void showConfirmDialog(Activity act, Handler handler, String message, String actionLabel, int millis, Runnable action) {
        showMessage(act, handler, message, actionLabel, millis, action);
    }
}
