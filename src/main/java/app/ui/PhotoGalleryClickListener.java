/*
 * Opens a menu for a tapped photo in the gallery, reading its path from the static adapter in
 * BookmarkAct. The menu comes from a string array, and an extra item for choosing the
 * representative photo is put in front when allowed. ConfirmDialogClickListener gets the position,
 * the path and whether that extra item is present.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

public final class PhotoGalleryClickListener implements AdapterView.OnItemClickListener {

    public final Activity activity;
    public final boolean allowRepresentative;
    public final long itemId;
    public final Gallery gallery;
    public final AlertDialog dialog;

    public PhotoGalleryClickListener(Activity activity, boolean allowRepresentative, long itemId, Gallery gallery, AlertDialog dialog) {
        this.activity = activity;
        this.allowRepresentative = allowRepresentative;
        this.itemId = itemId;
        this.gallery = gallery;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        String path = (String) BookmarkAct.photoAdapter.paths.get(position);
        String[] menuItems = this.activity.getResources().getStringArray(R.array.photo_gal_menu);
        boolean withRepresentative = false;
        // The extra item is offered only if the constructor allows it, there are at least two
        // photos and the tapped photo is not the current one in oldIndex.
        if ((allowRepresentative) && (BookmarkAct.photoAdapter.paths.size() > 1) && (BookmarkAct.oldIndex != position)) {
            withRepresentative = true;
        }
        if (withRepresentative) {
            // The extra item takes index 0 and moves every array item down by one, so the listener
            // needs the flag to map the choice back.
            String[] extendedItems = new String[menuItems.length + 1];
            extendedItems[0] = activity.getString(R.string.ba_reprensentive_photo);
            System.arraycopy(menuItems, 0, extendedItems, 1, menuItems.length);
            menuItems = extendedItems;
        }
        // The title shows the 1-based position, for example the third photo, position 2, shows 3.
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.ba_photo_galmenu_t, new Object[]{Integer.valueOf(position + 1)})).setItems(menuItems, new ConfirmDialogClickListener(this, withRepresentative, position, path)).show();
    }
}
