/*
 * Opens a ContentDialog for a marker image on click, using the Integer tag on the image view at
 * click time and a MultiCallback that carries this listener.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import com.selrovio.chizroid.MainAct;

public final class MarkerClickListener implements View.OnClickListener {
    public final MainAct activity;
    public final boolean flag;
    public final ImageView imageView;
    public final float scale;
    public final Integer tag;

    public MarkerClickListener(MainAct activity, Integer num, float f, boolean z, ImageView imageView) {
        this.activity = activity;
        this.tag = num;
        this.scale = f;
        this.flag = z;
        this.imageView = imageView;
    }

    @Override
    public final void onClick(View view) {
        MultiCallback callback = new MultiCallback(21, this);
        // Read from the view on each click rather than from the tag field, so a tag changed after
        // construction is honoured.
        int index = ((Integer) this.imageView.getTag()).intValue();
        MainAct act = this.activity;
        new ContentDialog(act, callback, index).show();
    }
}
