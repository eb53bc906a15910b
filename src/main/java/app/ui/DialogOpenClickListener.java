/*
 * Click handler that opens a ContentDialog on the stored activity. Kind 0 shows the bookmark count
 * from ImportCounts with a MultiCallback of kind 26; any other kind shows the map count with kind
 * 27. Each MultiCallback receives this listener, which holds the stored view and counts.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public final class DialogOpenClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final TextView view;
    public final ImportCounts info;

    public void onClick(View view) {
        switch (this.kind) {
            case 0:
                new ContentDialog(this.activity, new MultiCallback(26, this), this.info.bookmarkCount).show();
                return;
            default:
                new ContentDialog(this.activity, new MultiCallback(27, this), this.info.mapCount).show();
                return;
        }
    }


    public DialogOpenClickListener(Activity activity, TextView textView, ImportCounts importCounts, int i) {
        this.kind = i;
        this.activity = activity;
        this.view = textView;
        this.info = importCounts;
    }
}
