package androidx.preference;

import android.content.DialogInterface;

import app.geojson.MenuActionTask;

/**
 * Dialog item and OK handlers picked by kind (the app's own class under this name). Kind 1 is the
 * 3D map's relief menu (owner MenuActionTask): item 1 shows the hillshade under the map (GRUHS),
 * item 0 the elevation colours, and the copyright line follows. Kinds 2 to 6 are the kmicloud
 * bookmark exchange's OK buttons and still wait for that exchange (see the bookmarks notes).
 */
public final class f implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;

    public f(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (kind == 1) {
            MenuActionTask task = (MenuActionTask) owner;
            task.activity.getSharedPreferences("STRT", 0).edit().putBoolean("GRUHS", which == 1).apply();
            task.activity.updateCopyrightText();
        }
    }
}
