/*
 * Dialog whose content is a ColorWheelView for the given index, built in onCreate with the
 * activity and a MultiCallback that carries this dialog; a touch outside closes it.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.selrovio.chizroid.R;

public final class ContentDialog extends Dialog {
    public final Activity activity;
    public final int index;
    public final IndexCallback listener;

    public ContentDialog(Activity activity, IndexCallback listener, int index) {
        super(activity);
        this.listener = listener;
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        MultiCallback callback = new MultiCallback(13, this);
        setCanceledOnTouchOutside(true);
        setContentView(new ColorWheelView(this.activity, callback, this.index));
        setTitle(R.string.cpd_title);
    }
}
