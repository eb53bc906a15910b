package androidx.appcompat.app;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import androidx.core.view.ViewPropertyAnimatorCompat;

/**
 * Stand-in for the action-mode state of AppCompat's delegate under its shrunk name (the library
 * keeps it package-private): l the window, A the content root (sub-decor), v the action mode bar,
 * w its popup when it floats and x the runnable that shows that popup, y the bar's running fade, u
 * the current support action mode.
 */
public final class j0_2 {
    public final Window l;
    public final ViewGroup A;
    public View v;
    public PopupWindow w;
    public Runnable x;
    public ViewPropertyAnimatorCompat y;
    public androidx.appcompat.view.ActionMode u;

    public j0_2(Window l, ViewGroup A) {
        this.l = l;
        this.A = A;
    }

    /** Called when the action mode ends; the back key needs no state here. */
    public void J() {
    }
}
