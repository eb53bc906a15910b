package core;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.selrovio.chizroid.MainAct;

/**
 * The first two yrec buttons. For a record, button 0 opens the records list on the record's id
 * (menu 27) and button 1 searches its name (menu 0). For media, button 1 opens the image URL that
 * updateYrecInfo put in its tag.
 */
public final class YrecClickHandler implements View.OnClickListener {
    public final MainAct activity;
    public final boolean isMedia;
    public final int button;

    public YrecClickHandler(MainAct activity, boolean isMedia, int button) {
        this.activity = activity;
        this.isMedia = isMedia;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag == null) {
            return;
        }
        if (isMedia) {
            if (button == 1) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tag.toString())));
            }
            return;
        }
        if (button == 0) {
            activity.pendingMenuArg = tag.toString();
            activity.handleMenuCommand(27);
        } else {
            activity.showSearchDialog(tag.toString());
        }
    }
}
