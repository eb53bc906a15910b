package androidx.fragment.app;

/**
 * String building steps that several classes share: d joins two strings, e appends three strings
 * to a builder and returns its text, f starts a builder with a string, a number and a string.
 */
public final class r0_2 {
    /** A pending view operation's final state (a View visibility) applied to the view. */
    public static void a(android.view.View view, int state) {
        if (view != null) {
            view.setVisibility(state);
        }
    }

    public static String d(String a, String b) {
        return a + b;
    }

    public static String e(StringBuilder sb, String a, String b, String c) {
        return sb.append(a).append(b).append(c).toString();
    }

    public static StringBuilder f(String a, long n, String b) {
        return new StringBuilder(a).append(n).append(b);
    }
}
