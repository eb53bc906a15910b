/*
 * Handles long presses in three list screens: modes 0 and 1 open a group menu on the bookmark or
 * GPX screen only while that screen's mode is 0, and any other mode shows an action list for the
 * pressed TorvetroItem. Every branch returns true, which consumes the long press.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TorvetroListAct;

import torvetro.TorvetroItem;

public final class LongClickHandler implements AdapterView.OnItemLongClickListener {
   public final int mode;
   public final Activity activity;

   public LongClickHandler(Activity a, int i5) {
      this.mode = i5;
      this.activity = a;
   }

   @Override
   public final boolean onItemLongClick(AdapterView adapter, View view, int index, long id) {
      switch(this.mode) {
      case 0:
         BookmarkAct a = (BookmarkAct)this.activity;
         if (a.searchMode == 0) {
            BookmarkAct.showGroupMenu(a, index);
         }

         return true;
      case 1:
         GpxManageAct b = (GpxManageAct)this.activity;
         if (b.navMode == 0) {
            GpxManageAct.showGroupMenu(b, index);
         }

         return true;
      default:
         TorvetroListAct activity = (TorvetroListAct)this.activity;
         TorvetroItem item = (TorvetroItem)activity.itemList.get(index);
         TorvetroListAct.log("LC:recid=" + item.id);
         String[] labels = activity.getResources().getStringArray(R.array.yrl_longclick);
         boolean isFav = TorvetroListAct.indexOfFavorite(activity, Integer.valueOf(item.id)) >= 0;
         boolean isLiked = activity.favIds.contains(Integer.valueOf(item.id));
         // Action ids pick labels from the yrl_longclick array in this order; the third entry is 6
         // if the item is a favourite and 5 if not, the fourth 2 if its id is in favIds and 1 if
         // not.
         int[] actionIds = new int[]{3, 4, isFav ? 6 : 5, isLiked ? 2 : 1, 0};
         (new AlertDialog.Builder(activity)).setTitle(item.title).setItems(GeoUtil.pickStrings(labels, actionIds), new MultiActionClickListener2(this, actionIds, item, 17)).show();
         return true;
      }
   }
}
