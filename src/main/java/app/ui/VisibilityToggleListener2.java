package app.ui;

import android.view.View;
import android.widget.CompoundButton;

// 체크 상태에 따라 태그에 담긴 뷰를 보이거나 숨깁니다.
public final class VisibilityToggleListener2 implements CompoundButton.OnCheckedChangeListener {
    /**
     * The button's tag must hold a View; 0 and 8 are View.VISIBLE and View.GONE.
     */
    @Override
    public void onCheckedChanged(CompoundButton btn, boolean checked) {
        ((View) btn.getTag()).setVisibility(checked ? 0 : 8);
    }
}
