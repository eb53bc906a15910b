/*
 * Small static helpers that keep no state: a visibility setter that skips a null view, and three
 * ways of joining strings.
 */
package androidx.fragment.app;

/**
 * String building steps that several classes share: concat joins two strings, appendThree appends
 * three strings to a builder and returns its text, builderOf starts a builder with a string, a
 * number and a string.
 */
public final class StringBuildSteps {
    /** A pending view operation's final state (a View visibility) applied to the view. */
    public static void applyVisibility(android.view.View view, int state) {
        // A null view is skipped instead of throwing.
        if (view != null) {
            view.setVisibility(state);
        }
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String appendThree(StringBuilder sb, String a, String b, String c) {
        // The builder is changed in place, so it keeps the appended text after the call.
        return sb.append(a).append(b).append(c).toString();
    }

    public static StringBuilder builderOf(String a, long n, String b) {
        return new StringBuilder(a).append(n).append(b);
    }
}
