/*
 * Tab indicator view that inflates the tab_mimi layout into itself and shows the given text in its
 * mm_mimi TextView; inflating with this view as root attaches the layout, so the lookup finds it.
 */
package app.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrovio.chizroid.R;

public final class MimiTabView extends FrameLayout {

    public MimiTabView(Activity act, String text) {
        super(act);
        LayoutInflater inflater = (LayoutInflater) act.getSystemService("layout_inflater");
        View root = inflater.inflate(R.layout.tab_mimi, this);
        ((TextView) root.findViewById(R.id.mm_mimi)).setText(text);
    }
}
