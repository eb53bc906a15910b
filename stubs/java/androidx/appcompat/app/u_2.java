package androidx.appcompat.app;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListener;

/**
 * Stand-in for AppCompat's animation listeners under their shrunk names (kind-coded; the library
 * keeps them package-private). Kind 2: the action mode bar has faded out, so it leaves the layout.
 */
public final class u_2 implements ViewPropertyAnimatorListener {
    public final int kind;
    public final Object target;

    public u_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationStart(View view) {
    }

    @Override
    public void onAnimationEnd(View view) {
        if (kind == 2) {
            // Only hides the bar here; the library also kills its mode and drops the fade.
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(View view) {
    }
}
