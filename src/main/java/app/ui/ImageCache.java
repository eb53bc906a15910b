/*
 * Stores and reads cached byte buffers of tile data, either under the app cache directory or under
 * an SD-card cache path that may be a "[SAF]" document path, with optional AES encryption.
 * cachePath chooses the location, and deleteCache, loadCache and saveCache all call it first. It
 * also keeps a static failCount: after a directory cannot be created, the next calls fall back to
 * the internal cache until the count runs down. Each internal-cache entry gets an empty companion
 * file in an "M" subdirectory, and loadCache reports that file's modified time through takenDate.
 * A single key and a shared decrypt Cipher are built on first use and kept in static fields.
 */
package app.ui;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.SdCardManageAct;

import app.archive.SafDocument;

import app.ui.DialogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Abstract holder of static cache helpers and the state they share.
 */
public abstract class ImageCache
{
    /**
     * Only its length is used in this class: loadCache sizes its own read buffer from it, 10240
     * bytes on Lollipop or later and 1024 before that.
     */
    public static final byte[] readBuffer
            = new byte[Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP ? 10240 : 1024];
    /**
     * -1 means no recent failure. A failed mkdir sets 5, and each cachePath call lowers a positive
     * count, so the next three calls use the internal cache and the fourth, at 1, tries the SD
     * card again.
     */
    public static int failCount = -1;

    /**
     * Delete old cache data
     */
    public static void clearCache(Context context) {
        File cacheDir = context.getCacheDir();
        // The whole "M" meta directory goes first, then each cache-directory file accepted by
        // ExtensionFilter(6); each deletion result is logged.
        BookmarkStorage.deleteRecursively(new File(cacheDir, "M"));
        File[] was = BookmarkStorage.listFilesSafe(cacheDir, new ExtensionFilter(6));
        for (File f : was) {
            boolean ret = f.delete();
            log("del:" + f.getAbsolutePath() + ":" + ret);
        }
    }

    // Meta file path: the same file name inside an "M" subdirectory
    public static String metaPath(String path) {
        String sep = File.separator;
        // Example with "/" as separator: "/c/tile.png" splits at the last "/" into "/c" and
        // "/tile.png", giving "/c/M/tile.png". A path with no separator makes lastIndexOf return
        // -1, and substring then throws.
        int p = path.lastIndexOf(sep);
        String before = path.substring(0, p);
        return before + sep + "M" + path.substring(p);
    }

    /**
     * Pathname of cached file
     *
     * @return a [SAF] document path or a file path; never null
     */
    public static String cachePath(Context context, String baseName, int view, boolean isUseSdCard, boolean isEnc, boolean isDeleting) {
        // The countdown runs once per call, before the SD-card choice, so it counts calls rather
        // than time.
        if (failCount > 0) failCount--;
        if (isUseSdCard && failCount <= 1) {
            String indir = SdCardManageAct.getSdCachePath(context);

            // The view number becomes two digits: view 7 gives "07" and view 123 gives "23".
            String dicNo = String.valueOf(view % 100);
            if (dicNo.length() == 1) dicNo = "0" + dicNo;

            StringBuilder sb = DialogUtil.newBuilder(indir);
            String sep = File.separator;
            sb.append(sep);
            // names starting with "W" get a subdirectory named by the part before "-"
            if (!baseName.startsWith("W")) {
                sb.append(isEnc ? "D" : "Y").append(dicNo);// 暗号化してる時は"D"、そうでない時は"Y"
            } else {
                // baseName must contain "-": otherwise indexOf returns -1 and append throws.
                // Example: "W12-abc" with dicNo "07" gives the directory indir/W12/07.
                sb.append(baseName, 0, baseName.indexOf("-"));
                sb.append(sep).append(dicNo);
            }
            String dirPath = sb.toString();

            boolean isSucc = true;
            // Directories are created only when not deleting, and "[SAF]" paths skip both the
            // existence check and mkdirs.
            if (!isDeleting) {
                if (!dirPath.startsWith("[SAF]") && !DialogUtil.pathExists(dirPath)) {
                    log("Not exist:" + dirPath);
                    if (!new File(dirPath).mkdirs()) {
                        log("mkdir failed:" + dirPath);
                        isSucc = false;
                    }
                }
            }
            if (isSucc) {
                String path = DialogUtil.joinPath(dirPath, sep, baseName);
                // A successful SD-card path while failCount is 1 ends the countdown by setting -1
                // and posts FollowUpRunnable 27 to the main handler.
                if (failCount == 1) {
                    failCount = -1;
                    MainAct.mainHandler.post(new androidx.emoji2.text.FollowUpRunnable(27));
                }
                return path;
            } else {
                // Only the first failure from the clear state (-1) posts FollowUpRunnable 28; a
                // repeated failure only resets the count to 5.
                if (failCount == -1) {
                    MainAct.mainHandler.post(new androidx.emoji2.text.FollowUpRunnable(28));
                }
                failCount = 5;
            }
        }

        // Fallback path: the internal cache directory plus baseName. The "M" directory is made
        // here because internal entries keep their meta files in it; if mkdirs fails, that is only
        // logged.
        File dicPath = context.getCacheDir();
        String pathStr = DialogUtil.appendPath(new StringBuilder().append(dicPath.getAbsolutePath()), File.separator, baseName);
        String mpath = dicPath.getAbsolutePath() + File.separator + "M";
        if (!DialogUtil.pathExists(mpath)) {
            log("Not exist:" + mpath);
            if (!new File(mpath).mkdirs()) log("mkdir failed:" + mpath);
        }
        return pathStr;
    }

    public static boolean deleteCache(Context context, String baseName, int view, boolean isUseSdCard, boolean isEnc) {
        // isDeleting is false here, so looking up the path can create the directory the file is
        // deleted from.
        String pathStr = cachePath(context, baseName, view, isUseSdCard, isEnc, false);
        File f;
        boolean d1 = false;
        boolean d2 = false;

        // A SAF entry has no meta file, so the SAF deletion result is returned directly.
        if (pathStr.startsWith("[SAF]")) {
            boolean isDel = GeoJsonUtil.deleteSafDocument(context, pathStr);
            log("del:" + pathStr + ":" + isDel);
            return isDel;
        } else {
            f = new File(pathStr);
            // A file that is not there leaves d1 false, so the method returns false even when
            // there was nothing to delete.
            if (f.exists()) {
                d1 = f.delete();
            }
            log("del:" + pathStr + ":" + d1);

            // Meta files are written only when isUseSdCard is false, so with the SD card the meta
            // step counts as done.
            if (!isUseSdCard) {
                String mpath = metaPath(pathStr);
                File mf = new File(mpath);
                if (mf.exists()) {
                    d2 = mf.delete();
                }
                log("delete:" + mpath + ":" + d2);
            } else {
                d2 = true;
            }
        }
        return d1 && d2;
    }

    /**
     * Load cache file and convert to tileBuf
     *
     * @return null if cache file not found, or failed
     */
    public static byte[] loadCache(Context context, String baseName, int view, boolean isUseSdCard, Date takenDate, boolean isEnc) {

        byte[] pixel1 = null;
        InputStream in = null;
        ByteArrayOutputStream bo = null;
        RouteApi doc = null;
        File f = null;
        try {
            // Any I/O failure while opening or reading returns null, as does a SAF document that
            // cannot be opened.
            String pathStr = cachePath(context, baseName, view, isUseSdCard, isEnc, false);
            long s = 0;
            if (pathStr.startsWith("[SAF]")) {
                doc = GeoJsonUtil.openSafInputStream(context, pathStr);
                if (doc == null) return null;
                in = (InputStream) doc.payload;
            } else {
                f = new File(pathStr);
                in = new BufferedInputStream(new FileInputStream(pathStr));
            }
            // Reads the whole stream into memory in readBuffer-sized chunks; the 80 KB starting
            // capacity only affects how often the buffer grows.
            bo = new ByteArrayOutputStream(80 * 1024);
            byte[] temp = new byte[readBuffer.length];
            while (true) {
                int size = in.read(temp);
                if (size == -1) break;
                bo.write(temp, 0, size);
            }
            pixel1 = bo.toByteArray();
            bo.close();
            bo = null;

            if (!isUseSdCard && doc == null) { // not SAF, not ExtSD
                s = System.currentTimeMillis();
                // Only the data file's time is touched, not the meta file's, so takenDate keeps
                // reporting when the meta file was made.
                f.setLastModified(s);// touch
            }
            // takenDate is an output parameter: a SAF document gives its last-modified time, an
            // internal entry its meta file's time (takenDate is left unchanged if there is none),
            // and an SD-card file its own time.
            if (doc != null) {
                takenDate.setTime(((SafDocument) doc.context).getLastModified());
            } else {
                if (!isUseSdCard) {
                    String metaPath = metaPath(pathStr);
                    File metaFile = new File(metaPath);
                    if (metaFile.exists()) takenDate.setTime(metaFile.lastModified());
                } else {
                    takenDate.setTime(f.lastModified());
                }
            }
            if (MainAct.debugMode) log("Loaded from cache dir:" + pathStr + "(" + s + ")");

        } catch (FileNotFoundException e) {
            if (in != null) {
                try{in.close();}catch(IOException ex){}
            }
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try{in.close();}catch(IOException ex){}
            }
            if(bo != null){
                try{bo.close();}catch(IOException ex){}
            }
        }
        // Decryption runs after the streams are closed; if it fails, decodeCrypt returns null, so
        // the caller sees the same null as for a missing entry.
        if (isEnc && pixel1 != null) {
            pixel1 = decodeCrypt(context, pixel1);
        }

        return pixel1;
    }

    /**
     * A Cipher keeps state between calls, so both creating the shared cipher and each doFinal on
     * it are done while holding this lock.
     */
    public static final Object cipherLock = new Object();
    /**
     * Created once and set to decrypt with the key from getKey; saveCache encrypts with its own
     * Cipher.
     */
    public static Cipher cipher = null;

    /**
     * Decryption
     *
     * @return null if decryption failed
     */
    private static byte[] decodeCrypt(Context context, byte[] pixel1) {
        long t0=0,t1=0;
        if(MainAct.debugMode) t0=System.currentTimeMillis();

        Key sk = getKey(context);
        byte[] decoded = null;
        try {
            synchronized (cipherLock) {
                // The cipher is initialized only when it is created; doFinal returns a Cipher to
                // its initialized state, so later calls can reuse it.
                if (cipher == null) {
                    cipher = AppUtil.getCipher();
                    cipher.init(Cipher.DECRYPT_MODE, sk);
                }
            }
            Cipher c = cipher;
            if(MainAct.debugMode) t1=System.currentTimeMillis();
            synchronized (cipherLock) { decoded = c.doFinal(pixel1); }

            if(MainAct.debugMode)log("decCrypt:" + pixel1.length + "->" + decoded.length + " ("+(t1-t0)+"+"+(System.currentTimeMillis()-t1)+"msec)");

        } catch (Exception e) {
            log("decCrypt: Failed."+e.getMessage());
        }
        return decoded;
    }

    public static void log(String s) {
        if (MainAct.debugMode) Log.d("**chiz ImageCacheStor", s);
    }

    /**
     * Built once by getKey and then reused for both encryption and decryption.
     */
    public static SecretKeySpec sk = null;

    /**
     * The method is synchronized, so concurrent first calls build the key only once.
     */
    public static synchronized Key getKey(Context context) {
        if (sk != null) return sk;

        // The key starts as the bytes 1 through 16, and the setting's bytes then overwrite the
        // front. A 5-byte setting replaces the first five and keeps 6 through 16 after them; a
        // setting of 16 bytes or more supplies all 16.
        byte[] key = new byte[16];// Key 16byte(128bit)
        for (int i = 0; i < key.length; i++) key[i] = (byte) (i + 1);

        String sp = SettingsStore.getCyberJpCryptKey(context);
        log("makeKey generate");
        byte[] sp1 = sp.getBytes();
        System.arraycopy(sp1, 0, key, 0, key.length > sp1.length ? sp1.length : key.length);


        sk = new SecretKeySpec(key, "AES");

        return sk;
    }

    public static void saveCache(Context context, String baseName, int view, byte[] tileBuf, boolean isUseSdCard, boolean isEnc) {
        // Encryption happens before the path is chosen. A crypto failure is rethrown as
        // RuntimeException, unlike I/O failures, which are ignored.
        if (isEnc && tileBuf != null) {
            long t0=0;
            if(MainAct.debugMode)t0=System.currentTimeMillis();
            Key sk = getKey(context);
            Cipher ci;
            try {
                // Each save gets a fresh Cipher in encrypt mode, separate from the shared decrypt
                // cipher and its lock.
                ci = AppUtil.getCipher();
                ci.init(Cipher.ENCRYPT_MODE, sk);
                byte[] encBuf = ci.doFinal(tileBuf);

                if(MainAct.debugMode)log("encCrypt:" + tileBuf.length + "->" + encBuf.length+" ("+(System.currentTimeMillis()-t0)+"msec)");

                tileBuf = encBuf;
            } catch (Exception e) {
                throw new RuntimeException(e);//Unexpected error
            }
        }
        OutputStream out = null;
        try {
            String path = cachePath(context, baseName, view, isUseSdCard, isEnc, false);
            if (path.startsWith("[SAF]")) {
                out = GeoJsonUtil.openSafOutputStream(context, path, null);
                // If the SAF stream cannot be opened, the save is dropped without any notice.
                if (out == null) {
                    return;
                }
            } else {
                out = new FileOutputStream(path);
            }
            out.write(tileBuf, 0, tileBuf.length);
            out.flush();

            log("Saved to cache dir:" + path);

            // createNewFile leaves an existing meta file alone, so saving again does not change
            // the time that loadCache reports.
            if (!isUseSdCard) {
                String mpath = metaPath(path);

                File mf = new File(mpath);
                boolean isCreated = mf.createNewFile();
                log("create cache meta file:" + mpath + ";" + isCreated);
            }
        } catch (FileNotFoundException e) {
            // If it can't be saved, you don't have to do anything
        } catch (IOException e) {
            // If it can't be saved, you don't have to do anything
        } finally {
            if (out != null) {
                try{out.close();}catch (IOException ex){}
            }
        }
    }
}
