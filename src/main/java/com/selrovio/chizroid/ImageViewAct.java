/*
 * Displays the image file whose path comes in the "p" extra, and closes at once when the path is
 * missing or the file does not exist. The Share, Open and Info buttons are wired to
 * ViewClickListener with indexes 0, 1 and 2. Info is shown only for .jpg or .jpeg files. A
 * non-empty "p3" subject fills the subject text and adds a link.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import app.ui.ActionRunnable2;
import app.ui.AppUtil;
import app.ui.ViewClickListener;
import app.ui.ViewUtil;

public class ImageViewAct extends Activity {
    public static boolean debuggable;
    public String imagePath;
    public String extraText;
    public String subject;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static, so the debug flag is shared with any code that reads ImageViewAct.debuggable.
        debuggable = AppUtil.isDebuggable(this);
        if (debuggable) {
            Log.d("**chiz ImageViewAct", "onCreate");
        }

        Bundle extras = this.getIntent().getExtras();
        this.imagePath = extras.getString("p");
        View myView = null;
        // Only an existing file gets a layout; otherwise the activity finishes without calling
        // setContentView.
        if (this.imagePath != null && (new File(this.imagePath)).exists()) {
            this.extraText = extras.getString("p2", "");
            this.subject = extras.getString("p3", "");
            this.setTitle("012345678901234567890123456789012345678901234567890123456789");
            // Feature 5 is FEATURE_INDETERMINATE_PROGRESS. Android requires requestWindowFeature
            // before setContentView, so this order must stay.
            this.requestWindowFeature(5);
            this.setContentView(R.layout.imageview);
            View mainView = this.findViewById(R.id.flMain);
            ViewUtil.applyInsets(mainView);
            myView = this.findViewById(R.id.btnImageViewShare);
            myView.setOnClickListener(new ViewClickListener(this, 0));
            myView = this.findViewById(R.id.btnImageViewOpen);
            myView.setOnClickListener(new ViewClickListener(this, 1));
            myView = this.findViewById(R.id.btnImageViewInfo);
            // The extension check is case-insensitive after lowercasing, so "IMG.JPG" shows the
            // Info button.
            String fileName = (new File(this.imagePath)).getName().toLowerCase();
            if (!fileName.endsWith(".jpg") && !fileName.endsWith(".jpeg")) {
                myView.setVisibility(View.GONE);
            } else {
                myView.setVisibility(View.VISIBLE);
            }
            myView.setOnClickListener(new ViewClickListener(this, 2));

            // The subject and link are set only for a non-empty "p3"; with no subject both views
            // keep their layout defaults.
            if (!TextUtils.isEmpty(this.subject)) {
                ((TextView) this.findViewById(R.id.txtImageViewSubject)).setText(this.subject);
                TextView linkView = this.findViewById(R.id.txtImageViewLink);
                String linkText = this.getString(R.string.tsx_desc);
                ViewUtil.setLinkText(linkView, linkText, new ActionRunnable2(29, this));
            }
        } else {
            this.finish();
        }

    }
}
