/*
 * Wraps a storage path that is either a plain file path or a "[SAF"-prefixed storage-access path,
 * and routes reads, writes, listing and naming either to java.io or to GeoJsonUtil and SafHelper.
 * The isSaf flag, set by the constructors that take a context, picks the branch in each operation.
 * Children listed from an SAF directory carry their SafDocument in documentEntry, so later opens
 * use its URI directly instead of resolving the path again.
 */
package app.ui;

import android.content.Context;

import app.archive.SafDocument;
import app.archive.SafHelper;
import app.ui.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class StorageFile {

   public String cachedPath;
   public Context context;
   public SafDocument documentEntry;
   public boolean isSaf;
   public final String path;
   public String mimeType;

   public StorageFile(String path) {
      if (!path.startsWith("[SAF") && !path.startsWith("content://")) {
         this.path = path;
      } else {
         throw new RuntimeException("Disabled:" + path);
      }
   }

   public StorageFile(Context context, String path) {
      this.context = context;
      this.path = path;
      this.isSaf = this.path.startsWith("[SAF");
   }

   public StorageFile(Context context, String dir, String name) {
      this.context = context;
      this.path = PathUtil.appendAll(PathUtil.newBuilder(dir), File.separator, name);
      this.isSaf = this.path.startsWith("[SAF");
   }

   public StorageFile(Context context, String dir, String name, String mimeType) {
      this.context = context;
      this.path = PathUtil.appendAll(PathUtil.newBuilder(dir), File.separator, name);
      this.isSaf = this.path.startsWith("[SAF");
      this.mimeType = mimeType;
   }

   /**
    * A plain path yields its absolute file path. An SAF path resolves its root once into
    * cachedPath, turns it into a readable location via SafHelper.describeUri and appends the file
    * name.
    */
   public String getLocalPath(Context context) {
      String location = this.path;
      if (!this.isSaf) {
         return new File(this.path).getAbsolutePath();
      } else {
         if (this.isSaf) {
            if (this.cachedPath == null) {
               this.cachedPath = GeoJsonUtil.getSafRoot(this.path);
            }

            location = this.cachedPath;
         }

         return SafHelper.describeUri(GeoJsonUtil.getSafUri(context, location)) + File.separator + this.getFileName();
      }
   }

   /**
    * Every branch returns null instead of throwing when no stream can be opened; an entry produced
    * by listChildren opens through its document URI, other SAF paths through
    * GeoJsonUtil.openSafInputStream.
    */
   public InputStream openInputStream2() {
      if (!this.isSaf) {
         try {
            return new FileInputStream(path);
         } catch (FileNotFoundException ex) {
         }
      } else if (this.documentEntry != null) {
         try {
            return context.getContentResolver().openInputStream(this.documentEntry.uri);
         } catch (Exception ex) {
         }
      } else {
         RouteApi source = GeoJsonUtil.openSafInputStream(this.context, this.path);
         if (source != null) {
            return (InputStream) source.payload;
         }
      }

      return null;
   }

   public OutputStream openOutputStream() {
      if (this.isSaf) {
         // The SAF branch passes mimeType, which is set only by the four-argument constructor and
         // otherwise null.
         return GeoJsonUtil.openSafOutputStream(this.context, this.path, this.mimeType);
      } else {
         try {
            return new FileOutputStream(this.path);
         } catch (FileNotFoundException ex) {
            return null;
         }
      }
   }

   public String getFileName() {
      // Takes the text after the last separator, so "dir/a.gpx" gives "a.gpx"; a path without a
      // separator gives lastIndexOf -1 and so the whole path.
      return this.path.substring(this.path.lastIndexOf(File.separator) + 1);
   }

   public StorageFile[] listChildren(FilenameFilter filter) {
      int index;
      if (!this.isSaf) {
         File[] files = new File(this.path).listFiles(filter);
         // listFiles returns null when the directory cannot be read, which makes the method return
         // null.
         if (files != null) {
            ArrayList<StorageFile> children = new ArrayList<StorageFile>(files.length);
            index = 0;

            while(index < files.length) {
               File localFile = files[index];
               if (localFile.lastModified() >= 0L) {
                  children.add(new StorageFile(localFile.getAbsolutePath()));
               }

               ++index;
            }

            return children.toArray(new StorageFile[0]);
         }
      } else if (this.isSaf) {
         // The FilenameFilter is wrapped so it can filter SafDocument entries; the lookup and
         // listing both run while holding GeoJsonUtil.syncLock.
         MultiCallback2 docFilter = new MultiCallback2(9, filter);
         Context ctx = this.context;
         String dir = this.path;
         synchronized(GeoJsonUtil.syncLock) {
            SafDocument document = GeoJsonUtil.findSafDocument(ctx, dir);
            if (document != null) {
               SafDocument[] documents = document.listFilesFiltered(docFilter);
               StorageFile[] children = new StorageFile[documents.length];
               index = 0;

               while(index < documents.length) {
                  children[index] = new StorageFile(ctx, dir, documents[index].getDisplayName());
                  children[index].documentEntry = documents[index];
                  ++index;
               }

               return children;
            }
         }

         return null;
      }

      return null;
   }

   public void copyTo(File target) {
      try {
         // An IOException from the copy is rethrown unchecked.
         BookmarkStorage.copyStreamToFile(target, this.openInputStream2());
      } catch (IOException ex) {
         throw new RuntimeException(ex);
      }
   }
}
