/*
 * Applies one small view update selected by kind: redrawing coordinate rows, clearing a map view
 * callback, recolouring text, setting a background colour, or showing or hiding the auto-hide
 * options. The second constructor fixes kind 1 and casts the callback to View, so only a callback
 * that is also a View can be passed.
 */
package app.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selrovio.chizroid.R;

public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final View view;

    public UiUpdateTask(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    public UiUpdateTask(MapViewCallback callback) {
        this.kind = 1;
        this.view = (View) callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                int c = BookmarkEditor.coordFormat;
                // showCoordRows returns the format to use next, which is stored back in the shared
                // static so the following call starts from it.
                BookmarkEditor.coordFormat = BookmarkEditor.showCoordRows(this.view, c, true);
                return;
            }
            case 1: {
                final MapViewCallback v = (MapViewCallback) this.view;
                v.clear();
                return;
            }
            case 2: {
                final TextView tv = (TextView) this.view;
                tv.setTextColor(SearchResultAdapter.colorDescription);
                return;
            }
            case 3: {
                try {
                    String colorCode = "#80606060";
                    int cl = Color.parseColor(colorCode);
                    // Any failure while parsing or applying the colour is ignored, leaving the
                    // background as it was.
                    this.view.setBackgroundColor(cl);
                } catch (Exception ignored) {
                }
                break;
            }
            default: {
                final View v = this.view;
                RadioGroup rg = v.findViewById(R.id.radg_autohidemode);
                int id = rg.getCheckedRadioButtonId();
                boolean auto = id == R.id.rad_autohidemode2;

                View control = v.findViewById(R.id.llautohideon);
                // The auto-hide options row is shown only when the second mode is checked and
                // removed from layout otherwise.
                int visibility = auto ? View.VISIBLE : View.GONE;
                control.setVisibility(visibility);
            }
        }
    }
}
