package androidx.fragment.app;

import android.view.View;

/**
 * Stand-in for a fragment-library internal (a pending view operation: its final state and the
 * fragment whose view it applies to) that app.dispatch.UiTask kind 1 reads; that kind is library
 * code swept into the app and nothing in the app creates it.
 */
public class q0_2 {
    public int a;
    public Owner c;

    public static class Owner {
        public View E;
    }
}
