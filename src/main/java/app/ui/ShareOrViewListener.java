/*
 * Click handler for TorvetroListAct that either opens text as a link or shares it as plain text,
 * depending on action.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.selrovio.chizroid.TorvetroListAct;

public final class ShareOrViewListener implements View.OnClickListener {
    public final int action;
    public final TorvetroListAct activity;
    public final String text;

    public ShareOrViewListener(TorvetroListAct activity, String text, int action) {
        this.action = action;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View v) {
        // Action 0 parses text as a URI and views it; every other value sends the text through the
        // system chooser.
        switch (this.action) {
            case 0: // url
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(this.text));
                // With no app to handle the intent, the exception is swallowed and the click does
                // nothing.
                try {
                    this.activity.startActivity(intent);
                } catch (ActivityNotFoundException e1) {
                    // no handler for url
                }
                return;
            default: // share text
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", this.text);
                try {
                    // A null title leaves the chooser's title to the system.
                    this.activity.startActivity(Intent.createChooser(share, null));
                } catch (ActivityNotFoundException e2) {
                    // no handler for share
                }
                return;
        }
    }
}
