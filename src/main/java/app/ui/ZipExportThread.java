/*
 * Exports the given bookmark ids into one zip on a background thread. Each bookmark is written as
 * a GPX file into a temporary "bktemp" work directory, its photos are placed beside it (JPEGs
 * optionally downscaled), and all files are zipped together. An SAF target is zipped into a cache
 * file first and then written to the StorageFile, while a plain target is zipped in place. The
 * work directory is removed on every exit, and a UiTask reports the outcome on the UI thread.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public final class ZipExportThread extends Thread {
   public final BookmarkAct activity;
   public final ArrayList bookmarks;
   public final boolean compressImages;
   public final int imageSize;
   public final DetachSafeProgressDialog progress;
   public final StorageFile sourceFile;

   public ZipExportThread(StorageFile sourceFile, BookmarkAct activity, ArrayList bookmarks, DetachSafeProgressDialog progress, int imageSize, boolean compressImages) {
      super();
      this.sourceFile = sourceFile;
      this.activity = activity;
      this.bookmarks = bookmarks;
      this.progress = progress;
      this.imageSize = imageSize;
      this.compressImages = compressImages;
   }

   @Override
   public final void run() {
      File zipFile;
      if (this.sourceFile.isSaf) {
         // An SAF path is not a file path, so the zip is assembled in a cache file and copied
         // afterwards.
         zipFile = new File(this.activity.getCacheDir(), "createBookmarkZip.tmp");
      } else {
         zipFile = new File(this.sourceFile.path);
      }

      String chizroidPath = SdCardManageAct.chizroidPath;
      File workDir = new File(SdCardManageAct.getWorkPath(this.activity, this.activity.getCacheDir().getAbsolutePath(), false), "bktemp");
      // Leftovers from an earlier run are removed first, so the zip holds only this export's
      // files.
      BookmarkStorage.deleteRecursively(workDir);
      boolean success = false;

      try {
         workDir.mkdirs();
         // The existence check decides, not the result of mkdirs; returning here still runs the
         // finally block, which posts UiTask with success false.
         if (!workDir.exists()) {
            this.activity.runOnUiThread(() -> Toast.makeText(this.activity, R.string.sa_disable_sdcard_dm, 1).show());
            return;
         }

         File resizedTemp = new File(workDir, "zip.tmp");
         zipFile.delete();
         ArrayList<File> entries = new ArrayList<>();
         int number = 0;

         while (number < this.bookmarks.size()) {
            Integer bookmarkId = (Integer)this.bookmarks.get(number);
            // The counter is incremented before naming, so the files are bookmark1.gpx,
            // bookmark2.gpx and so on.
            number++;
            File gpxFile = new File(workDir, "bookmark" + number + ".gpx");
            entries.add(gpxFile);
            String groupNames = BookmarkImporter.groupNames(this.activity, Collections.singletonList(bookmarkId));
            ArrayList photos = new ArrayList();
            GpxExportTask.writeGpx(this.activity, gpxFile, Collections.singletonList(bookmarkId), groupNames, photos, true, null);
            // Progress reads "(bookmark: step/total)" with total = photos + 2; for example,
            // bookmark 1 with 3 photos shows 1/5 after the GPX and then 2/5, 3/5 and 4/5 after
            // each photo.
            BookmarkStorage.setProgressMessage(this.activity, this.progress, this.activity.getString(R.string.bw_exporting_zip) + "(" + number + ": 1/" + (photos.size() + 2) + ")");
            int photoCount = photos.size();
            int done = 0;

            for (int p = 0; p < photoCount; p++) {
               File photo = (File)photos.get(p);
               File target = new File(workDir, photo.getName());
               // Only ".jpg" names, in any case, are resized, and only when imageSize is positive;
               // a failed decode falls back to a plain copy.
               if (this.imageSize > 0 && photo.getName().toLowerCase().endsWith(".jpg")) {
                  Bitmap bitmap = CommonGraphics.decodeScaledBitmap(this.imageSize, this.imageSize, photo.getAbsolutePath(), false);
                  if (bitmap == null) {
                     BookmarkImporter.logBookmark("resize fail:" + photo.getAbsolutePath());
                     BookmarkStorage.copyFile(photo, target);
                  } else {
                     ByteArrayOutputStream stream = new ByteArrayOutputStream();
                     // The resized image is saved at JPEG quality 80 to zip.tmp. The original,
                     // that temp file and the new dimensions then go to writeGeotaggedJpeg to
                     // produce the target, and its result is only logged in debug mode.
                     bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                     byte[] jpeg = stream.toByteArray();
                     BookmarkStorage.writeBytesToFile(resizedTemp, jpeg, false);
                     boolean copied = GeoJsonUtil.writeGeotaggedJpeg(photo, resizedTemp, target, bitmap.getWidth(), bitmap.getHeight());
                     if (BookmarkAct.debugMode) {
                        BookmarkImporter.logBookmark("CE:" + copied);
                     }
                  }
               } else {
                  BookmarkStorage.copyFile(photo, target);
               }

               entries.add(target);
               BookmarkStorage.setProgressMessage(this.activity, this.progress, this.activity.getString(R.string.bw_exporting_zip) + "(" + number + ": " + (done + 2) + "/" + (photos.size() + 2) + ")");
               // cancelling skips the remaining photos of this bookmark
               if (BookmarkStorage.isDialogDismissed(this.progress)) {
                  break;
               }

               done++;
            }
         }

         // Cancelling only breaks the photo loop, so later bookmarks still get their GPX files;
         // this check abandons the export before zipping.
         if (BookmarkStorage.isDialogDismissed(this.progress)) {
            return;
         }

         File[] files = new File[entries.size()];
         entries.toArray(files);
         AppUtils.zipFiles(zipFile, workDir.getAbsolutePath(), files, false, null);
         if (BookmarkStorage.isDialogDismissed(this.progress)) {
            return;
         }

         // For SAF the cache zip is written to the destination and then deleted; a plain target
         // stays where it was built.
         if (this.sourceFile.isSaf) {
            BookmarkStorage.writeSource(zipFile, this.sourceFile);
            zipFile.delete();
         }

         success = true;
      } catch (IOException ignored) {
         // reported as a failed export below
      } finally {
         // Runs on every exit, including cancellation and IOException, so success reaches UiTask
         // as false unless the export completed.
         BookmarkStorage.deleteRecursively(workDir);
         this.activity.runOnUiThread(new UiTask(this, success, 1));
      }
   }
}
