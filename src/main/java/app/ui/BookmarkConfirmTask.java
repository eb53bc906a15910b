/*
 * Wraps one of eleven deferred jobs in a Runnable, with taskKind choosing the branch in run:
 * refreshing the bookmark screen after an import, scrolling a dialog, opening query dialogs,
 * deleting a map directory or an MBTiles entry, updating progress, showing thumbnails, or swapping
 * the set of loaded GeoJSON features. The four Object fields are untyped slots whose meaning and
 * cast depend on the kind, so a constructor must put values where the chosen branch reads them.
 * Branches running off the UI thread hand their UI work back through runOnUiThread.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TorvetroListAct;

import geojson.LoadProgressCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BookmarkConfirmTask implements Runnable {
   /**
    * Cases 0 to 9 each have their own branch in run; any other value runs the thumbnail fade-in.
    */
   public final int taskKind;
   public final Object target;
   public final Object payload;
   public final Object items;

   public final Object owner;

   public BookmarkConfirmTask(Object target, Object payload, Object items, Object owner, int kind) {
      this.taskKind = kind;
      this.target = target;
      this.payload = payload;
      this.items = items;
      this.owner = owner;
   }

   // Unloads loaded features that are no longer requested, then loads the newly requested ones.
   private final void updateActiveFeatures() {
      GeoJsonParser parser = (GeoJsonParser)this.owner;
      int percentPerItem = 1;
      // The target runnable runs once before the lock is taken, with loading set and progress at
      // 0, and again from finally after loading is cleared, so it sees both states even if loading
      // throws.
      parser.loading = true;
      parser.progress = 0;
      ((Runnable)this.target).run();
      // Reset before any work, so only a stop request raised during this run aborts it.
      parser.stopRequested = false;
      synchronized(parser.lock) {
         HashSet toUnload = new HashSet();
         HashSet toLoad = new HashSet();
         try {
            // Ids passed in payload start in both sets, so they are unloaded and, if still listed
            // in items, loaded again.
            toUnload.addAll((Set)this.payload);
            ArrayList entries = parser.entries;
            int size = entries.size();

            unloadCheck:
            for(int i = 0; i < size; ++i) {
               PaintConfig loaded = (PaintConfig)entries.get(i);
               for(PaintConfig wanted : (List<PaintConfig>)this.items) {
                  if (wanted.id == loaded.id) {
                     continue unloadCheck;
                  }
               }

               toUnload.add(loaded.id);
               GeoJsonParser.log("for unload:" + loaded.id);
            }

            toLoad.addAll((Set)this.payload);

            loadCheck:
            for(PaintConfig wanted : (List<PaintConfig>)this.items) {
               ArrayList current = parser.entries;
               int currentSize = current.size();
               for(int j = 0; j < currentSize; ++j) {
                  PaintConfig loaded = (PaintConfig)current.get(j);
                  if (wanted.id == loaded.id) {
                     continue loadCheck;
                  }
               }

               toLoad.add(wanted.id);
               GeoJsonParser.log("for load:" + wanted.id);
            }

            if (!toUnload.isEmpty()) {
               parser.unloadIds(toUnload);
            }

            if (!parser.stopRequested) {
               if (!((List)this.items).isEmpty()) {
                  // Integer share of the progress bar per item, e.g. 3 items give 33 each; with no
                  // items it stays 1.
                  percentPerItem = 100 / ((List)this.items).size();
               }

               int index = 0;
               for(PaintConfig config : (List<PaintConfig>)this.items) {
                  if (parser.stopRequested) {
                     break;
                  }

                  // index advances only for items whose file exists, so the callback's offset
                  // counts files actually loaded, not list positions.
                  if (toLoad.contains(config.id)) {
                     File file = GeoJsonUtil.getGeoJsonFile(parser.context, config.id);
                     if (file.exists()) {
                        int next = index + 1;
                        parser.loadFromZip(file, new LoadProgressCallback(this, percentPerItem, index));
                        // A stop arriving during loadFromZip discards that partly loaded id;
                        // otherwise the config joins entries, so later runs treat it as loaded.
                        if (parser.stopRequested) {
                           GeoJsonParser.log("Abort and rollback ID:" + config.id);
                           parser.unloadIds(Collections.singleton(config.id));
                        } else {
                           parser.entries.add(config);
                           GeoJsonParser.log("loaded ID:" + config.id);
                        }

                        index = next;
                     }
                  }
               }
            }
         } finally {
            parser.loading = false;
            GeoJsonParser.log("FIN. updateActiveFeaturesAsync");
            // Draw order is rebuilt only when some id was scheduled to change, including when
            // loading stopped partway.
            if (!toUnload.isEmpty() || !toLoad.isEmpty()) {
               parser.reloadDrawOrder();
            }

            ((Runnable)this.target).run();
         }
      }
   }

   @Override
   public final void run() {
      switch(this.taskKind) {
      case 0: {
         BookmarkAct a = (BookmarkAct)this.target;
         a.reloadGroups();
         ArrayList groupIds = (ArrayList)this.payload;
         // Switches the pager to the group whose id is first in payload; if no group has that id,
         // groupIndex falls back to 0.
         if (!groupIds.isEmpty()) {
            int targetGroupId = ((Integer)groupIds.get(0)).intValue();
            int groupIndex = 0;
            for(Map.Entry entry : (Set<Map.Entry>)a.groupIndexToId.entrySet()) {
               if (((Integer)entry.getValue()).intValue() == targetGroupId) {
                  groupIndex = ((Integer)entry.getKey()).intValue();
                  break;
               }
            }

            if (groupIndex != a.groupIndex) {
               a.groupIndex = groupIndex;
               a.viewPager.setCurrentItem(groupIndex);
            }
         }

         FinishTarget finishTarget = (FinishTarget)this.owner;
         AlertDialog.Builder builder = (new AlertDialog.Builder(finishTarget.activity)).setTitle(R.string.bfi_importfile).setMessage((String)this.items);
         // For request code 100002 the import message gets only a close button; any other code
         // offers yes and no.
         if (finishTarget.requestCode == 100002) {
            builder.setNegativeButton(R.string.dialog_close, new DialogClickListener5(5));
         } else {
            builder.setPositiveButton(R.string.dialog_yes, new DialogClickListener(8, this));
            builder.setNegativeButton(R.string.dialog_no, new DialogClickListener5(6));
         }

         builder.show();
         return;
      }
      case 1:
         // Scrolls to the sum of the two layouts' top offsets, and does nothing once the dialog is
         // dismissed.
         if (!BookmarkStorage.isDialogDismissed((AlertDialog)this.target)) {
            ScrollView scrollView = (ScrollView)((View)this.payload).findViewById(R.id.scrBmColorBase);
            int top = ((LinearLayout)this.items).getTop();
            scrollView.smoothScrollTo(0, ((LinearLayout)this.owner).getTop() + top);
         }
         return;
      case 2: {
         MainAct mainAct = (MainAct)this.target;
         // The query dialog opens only if one of the two packages reaches its minimum version;
         // otherwise a toast built with "5.4" is shown.
         if (!AppUtil.isPackageAtLeast(504, mainAct, "com.selrovio.ytlog_g") && !AppUtil.isPackageAtLeast(204, mainAct, "com.selrovio.ytlog_gau")) {
            Toast.makeText(mainAct, mainAct.getString(R.string.dtdu_t_ytgoldver, "5.4"), Toast.LENGTH_SHORT).show();
         } else {
            (new YtQueryDialog(mainAct, new MultiCallback(19, this))).showDialog();
         }
         return;
      }
      case 3: {
         // Opens the query dialog at the current map point, with this task wrapped in
         // MultiCallback 20.
         MainAct mainAct = (MainAct)this.target;
         (new YtQueryDialog(mainAct, mainAct.getCurrentPoint(), new MultiCallback(20, this))).showDialog();
         return;
      }
      case 4:
         try {
            // The cached map list is set to null after deletion; the finally block dismisses the
            // progress dialog and, unless the activity is finishing, posts the owner task to the
            // UI thread even when deletion throws.
            BookmarkStorage.deleteRecursively((File)this.target);
            synchronized(ExternalMapUtil.cacheLock) {
               // Cleared under the same lock other users of the map list take.
               ExternalMapUtil.cachedMaps = null;
            }
         } finally {
            BookmarkStorage.dismissSafely((DetachSafeProgressDialog)this.payload);
            if (!((Activity)this.items).isFinishing()) {
               ((Activity)this.items).runOnUiThread((ClickTask)this.owner);
            }
         }
         return;
      case 5:
         this.updateActiveFeatures();
         return;
      case 6: {
         // Confirms removing linked bookmarks, appending the payload text to the message; OK
         // passes this task to MultiActionClickListener 1.
         Activity activity = (Activity)this.target;
         (new AlertDialog.Builder(activity)).setIcon(R.drawable.pin_blue)
               .setTitle(R.string.gma_remove_linkedbk_t)
               .setMessage(activity.getString(R.string.gma_remove_linkedbk_m) + ((StringBuilder)this.payload).toString())
               .setPositiveButton(R.string.dialog_ok, new MultiActionClickListener(1, this))
               .setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(20)).show();
         return;
      }
      case 7: {
         Activity activity = (Activity)this.target;
         try {
            ArrayList list = AppUtil.loadMbtilesList(activity);
            ArrayList remaining = new ArrayList();
            File file = null;
            int size = list.size();
            // Splits the MBTiles list: the source whose id string equals items names the file to
            // delete and all others are kept; if several match, the last match's file wins.
            for(int i = 0; i < size; ++i) {
               CellSourceParser source = (CellSourceParser)list.get(i);
               if (String.valueOf(source.id).equals((String)this.items)) {
                  file = new File(AppUtil.getMbtilesDir(activity), source.urlTemplate);
                  continue;
               }

               remaining.add(source);
            }

            if (file != null) {
               // A file that is already missing counts as deleted, so the list is saved without
               // the entry; if delete fails, the stored list is left unchanged.
               boolean deleted = true;
               if (file.exists()) {
                  deleted = file.delete();
               }

               AppUtil.logMbtiles("del:" + file.getAbsolutePath() + ":" + deleted);
               if (deleted) {
                  AppUtil.saveMbtilesList(activity, remaining);
               }
            }
         } catch (Throwable e) {
            // The same UI-thread runnable is posted on both the failure and the success path.
            activity.runOnUiThread(new DispatchRunnable2(10, this));
            throw e;
         }

         activity.runOnUiThread(new DispatchRunnable2(10, this));
         return;
      }
      case 8: {
         Handler handler = (Handler)this.payload;
         DetachSafeProgressDialog dialog = (DetachSafeProgressDialog)this.owner;
         BookmarkStorage.updateProgressFromFile((Activity)this.target, handler, (String)this.items, dialog);
         return;
      }
      case 9: {
         // Shows the bitmap held in the activity's cache under the key, then hides the button and
         // clears its tag.
         Bitmap bitmap = (Bitmap)((TorvetroListAct)((BackgroundWorker)this.owner).payload).cache.get((String)this.items);
         ImageView imageView = (ImageView)this.target;
         imageView.setImageBitmap(bitmap);
         imageView.setVisibility(View.VISIBLE);
         View button = (Button)this.payload;
         if (button != null) {
            button.setVisibility(View.GONE);
            button.setTag(null);
         }
         return;
      }
      default: {
         TorvetroListAct activity = (TorvetroListAct)this.owner;
         ThumbnailKeeper keeper = activity.thumbKeeper;
         // Nothing happens without a thumbnail keeper; otherwise the thumbnail fades from 30% to
         // full opacity over 500 ms, is stored in the activity cache under its key, and the
         // placeholder is hidden with its tag cleared.
         if (keeper != null) {
            String key = (String)this.items;
            Bitmap bitmap = keeper.getThumbnail(key);
            Animation animation = new AlphaAnimation(0.3F, 1.0F);
            animation.setDuration(500L);
            ImageView imageView = (ImageView)this.target;
            imageView.setAnimation(animation);
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            activity.cache.put(key, bitmap);
            View placeholder = (View)this.payload;
            if (placeholder != null) {
               placeholder.setVisibility(View.GONE);
               placeholder.setTag(null);
            }
         }
         return;
      }
      }
   }

   /**
    * Same slots as the first constructor but with owner first and a Collection payload, which
    * updateActiveFeatures casts to a Set.
    */
   public BookmarkConfirmTask(Object owner, Object target, Collection payload, Object items, int kind) {
      this.taskKind = kind;
      this.owner = owner;
      this.target = target;
      this.payload = payload;
      this.items = items;
   }

   /**
    * Used by the thumbnail branches: items holds the cache key, target the image view and payload
    * the placeholder.
    */
   public BookmarkConfirmTask(Object owner, String key, ImageView imageView, View placeholder, int kind) {
      this.taskKind = kind;
      this.owner = owner;
      this.items = key;
      this.target = imageView;
      this.payload = placeholder;
   }

   /**
    * Fixes taskKind at 7, the MBTiles removal branch, with items holding the id string compared
    * with each source id.
    */
   public BookmarkConfirmTask(Activity activity, String id, DetachSafeProgressDialog dialog, DispatchRunnable2 r) {
      this.taskKind = 7;
      this.target = activity;
      this.items = id;
      this.payload = dialog;
      this.owner = r;
   }
}
