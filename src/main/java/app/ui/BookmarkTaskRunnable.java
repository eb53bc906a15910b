/*
 * Runs one of four bookmark actions on the BookmarkAct held by a DialogClickListener3, with the
 * mode fixed at construction. Mode 0 prepares a temp folder and opens a group picker for export.
 * Mode 1 removes an old bookmark.zip and requests permissions for a dispatched task, and mode 2
 * requests permissions for an import task. Any other mode reloads all bookmark data and refreshes
 * the screen. Modes 1 and 2 store their task in the activity's pendingAction and also pass it to
 * the permission request.
 */
package app.ui;

import android.widget.Toast;

import androidx.appcompat.app.PickListener;
import app.dispatch.DispatchTask;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;

public final class BookmarkTaskRunnable implements Runnable {
   public final int mode;
   public final DialogClickListener3 owner;

   public BookmarkTaskRunnable(DialogClickListener3 owner, int mode) {
      super();
      this.mode = mode;
      this.owner = owner;
   }

   @Override
   public final void run() {
      DialogClickListener3 listener = this.owner;
      switch(this.mode) {
      default:
         BookmarkAct reloadAct = (BookmarkAct)listener.owner;
         // Records are reloaded before the groups and the adapter refresh, so the pager is rebuilt
         // from fresh data. The current page is restored only after notifyDataSetChanged.
         reloadAct.markedList = BookmarkEntry.loadRecords(reloadAct);
         ((BookmarkAct)listener.owner).loadGroups();
         ((BookmarkAct)listener.owner).pagerAdapter.notifyDataSetChanged();
         ((BookmarkAct)listener.owner).viewPager.setCurrentItem(((BookmarkAct)listener.owner).groupIndex);
         ((BookmarkAct)listener.owner).refreshAllLists();
         break;
      case 0:
         BookmarkAct exportAct = (BookmarkAct)listener.owner;
         // With one group name or none, nothing happens, not even a message.
         if(exportAct.groupNames.size() > 1) {
            // The last group name is left out of the picker: names [A, B, C] give two entries, A
            // and B, with their ids taken from groupIndexToId.
            int[] groupIds = new int[exportAct.groupNames.size() - 1];
            String[] groupNames = new String[exportAct.groupNames.size() - 1];

            for(int index = 0; index < exportAct.groupNames.size() - 1; ++index) {
               groupIds[index] = ((Integer)exportAct.groupIndexToId.get(index)).intValue();
               groupNames[index] = (String)exportAct.groupNames.get(index);
            }

            // The work path falls back to the app cache directory.
            String basePath = SdCardManageAct.getWorkPath(exportAct, exportAct.getCacheDir().getAbsolutePath(), false);
            File tempDir = new File(basePath, "temp");
            // The temp folder is emptied and recreated on each run. If it still does not exist
            // afterwards, the user is told and no picker opens.
            BookmarkStorage.deleteRecursively(tempDir);
            tempDir.mkdirs();
            if(!tempDir.exists()) {
               Toast.makeText(exportAct, R.string.sa_disable_sdcard_dm, 1).show();
            } else {
               int selectedIndex;
               // A groupId of -1 preselects the first entry; otherwise the current group index is
               // preselected.
               if(exportAct.groupId == -1) {
                  selectedIndex = 0;
               } else {
                  selectedIndex = exportAct.groupIndex;
               }

               GroupListDialog dialog = new GroupListDialog(exportAct, 1, groupNames, groupIds, selectedIndex);
               String title = exportAct.getString(R.string.ba_gpxexp_dt1);
               dialog.show(exportAct, new PickListener(this, basePath, tempDir, 10, false), null, title, true);
            }
         }
         break;
      case 1:
         BookmarkAct zipAct = (BookmarkAct)listener.owner;
         String zipDir = SdCardManageAct.getWorkPath(zipAct, zipAct.getCacheDir().getAbsolutePath(), false);
         File zipFile = new File(zipDir, "bookmark.zip");
         // Any bookmark.zip left from an earlier run is removed before the task is set up.
         zipFile.delete();
         String[] permissions = RuntimePermissions.nearbyPermissions;
         DispatchTask task = new DispatchTask(this, zipFile, 9, false);
         zipAct.pendingAction = task;
         RuntimePermissions.requestIfNeeded(zipAct, permissions, 106, task);
         break;
      case 2:
         BookmarkAct importAct = (BookmarkAct)listener.owner;
         String[] aliasPermissions = RuntimePermissions.nearbyPermissionsAlias;
         DispatchTask2 importTask = new DispatchTask2(16, this);
         importAct.pendingAction = importTask;
         RuntimePermissions.requestIfNeeded(importAct, aliasPermissions, 107, importTask);
      }

   }
}
