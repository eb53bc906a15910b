package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

// EXIF 저장/기록 헬퍼입니다.
public final class ExifWriter {
    /**
     * path is the file saveAttributes edits; shiftX and shiftY are the coordinates handed to
     * rewriteWithExif when that edit throws.
     */
    public String path;
    public float shiftX;
    public float shiftY;
    public final r5.d exifStreamWriter = new r5.d(1);

    /**
     * A null value adds no tag, so metadata missing from the source leaves no entry.
     */
    public static void putNumberTag(x5.c_2 dir, v5.f tag, Number v) throws o5.d {
        if (v != null) {
            dir.d(x5.d.a(tag, 77, v));
        }
    }

    /**
     * Re-encodes the image as a quality-100 JPEG, rebuilds the camera tags from what was read,
     * sets the coordinates and replaces srcFile. Returns true only when srcFile was replaced.
     * Errors inside the try are logged and give false; failures before it, such as creating the
     * temp file, propagate.
     */
    public boolean rewriteWithExif(final File srcFile, final float yy, final float xx) throws IOException {
        File fneworg = null;
        boolean done = false;
        FileOutputStream fos = null;
        // File.createTempFile needs a prefix of at least 3 characters, hence the padding. The temp
        // file sits beside the source so the final rename stays in one directory.
        fneworg = File.createTempFile(srcFile.getName().length() < 3 ? srcFile.getName().concat("___") : srcFile.getName(), null, srcFile.getAbsoluteFile().getParentFile());

        // 1. Save exif information
        String path = srcFile.getAbsolutePath();
        ExifInfo eInfo = GeoJsonUtil.readExifMetadata(path);
        long lastUpdated = srcFile.lastModified();
        Bitmap bmp = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
        byte[] imageBodyBuffer = null;

        // 2. Create new bitmap
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        // The re-encoded JPEG carries none of the old tags, which is why eInfo was read first.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, temp);
        GeoJsonUtil.logExif("bmp loaded:" + srcFile.getAbsolutePath());
        try {
            temp.flush();
            imageBodyBuffer = temp.toByteArray();
            temp.close();
        } catch (IOException e1) {
        }

        try {
            fos = new FileOutputStream(fneworg);
            fos.write(imageBodyBuffer, 0, imageBodyBuffer.length);
            fos.flush();
            fneworg.setLastModified(lastUpdated);
            GeoJsonUtil.logExif("bmp saved:" + fneworg.getAbsolutePath());
            // 3. Build new exif from the saved information.
            x5.g_2 exifContainer = new x5.g_2(77);
            {
                x5.c_2 cameraDir = exifContainer.c();
                if (eInfo.make != null) {
                    cameraDir.d(x5.d.b(v5.b_2.h, 77, eInfo.make));
                }
                if (eInfo.model != null) {
                    cameraDir.d(x5.d.b(v5.b_2.i, 77, eInfo.model));
                }

                putNumberTag(cameraDir, v5.b_2.o, eInfo.orientation);
                putNumberTag(cameraDir, v5.b_2.k, eInfo.xResolution);
                putNumberTag(cameraDir, v5.b_2.l, eInfo.yResolution);
                putNumberTag(cameraDir, v5.b_2.q_3, eInfo.exposureTime);
                putNumberTag(cameraDir, v5.b_2.r, eInfo.fNumber);
                putNumberTag(cameraDir, v5.b_2.u_3, eInfo.resolutionUnit);
                if (eInfo.dateTimeOriginal != null) {
                    cameraDir.d(x5.d.b(v5.b_2.p, 77, eInfo.dateTimeOriginal));
                }
                putNumberTag(cameraDir, v5.b_2.j, eInfo.isoSpeed);
                putNumberTag(cameraDir, v5.b_2.t, eInfo.focalLength);
                putNumberTag(cameraDir, v5.b_2.s, eInfo.flash);
                putNumberTag(cameraDir, v5.b_2.v, eInfo.whiteBalance);
                putNumberTag(cameraDir, v5.b_2.w, eInfo.exposureBias);
            }

            // Coordinates go in as (xx, yy); saveAttributes passes shiftX as xx and shiftY as yy.
            exifContainer.e(xx, yy);

            // 4. Save exif.
            writeTempAndRename(fneworg, exifContainer);
            GeoJsonUtil.logExif("Exif updated:" + fneworg.getAbsolutePath());

            // The source is deleted before the rename; if either step fails, done stays false.
            if (!srcFile.delete() || !fneworg.renameTo(srcFile)) {
                GeoJsonUtil.logExif("rename failed." + fneworg + ":" + srcFile);
                return false;
            }
            GeoJsonUtil.logExif("fixed:" + srcFile);
            done = true;
        } catch (FileNotFoundException fnfe) {
            GeoJsonUtil.logExif(fnfe.toString());
        } catch (IOException e) {
            GeoJsonUtil.logExif(e.toString());
        } catch (o5.d ewe1) {
            GeoJsonUtil.logExif(ewe1.toString());
        } catch (o5.c_2 efe) {
            GeoJsonUtil.logExif(efe.toString());
        } finally {
            // The decoded bitmap is recycled on every path out of the try.
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
            // After a successful rename the temp file no longer exists; otherwise the leftover is
            // removed here.
            if (fneworg.exists()) {
                boolean bOldDelete = fneworg.delete();
                GeoJsonUtil.logExif("delete:" + fneworg.getAbsolutePath() + ":" + bOldDelete);
            }
        }
        return done;
    }

    /**
     * Writes the mark "T" and the rounded shift into directory -3, keeping existing EXIF when the
     * file has any. Only an exception falls back to rewriteWithExif; a false result from
     * writeTempAndRename just logs the failure.
     */
    public void saveAttributes(float shiftDeg) {
        boolean done_v20 = false;
        File f1 = new File(path);

        try {
            r5.b_2 exf = (r5.b_2) o5.e_2.v(f1);
            u5.i_2 s0 = exf != null ? exf.t0 : null;
            x5.g_2 cont = s0 != null ? s0.b() : null;
            // A file without EXIF gets a fresh container.
            if (cont == null) {
                cont = new x5.g_2(73);
            }

            cont.c();
            // Directory -3 is reused when present, otherwise created and added.
            x5.c_2 attributes = cont.b(-3);
            if (attributes == null) {
                attributes = new x5.c_2(-3);
                cont.a(attributes);
            }

            int containerType = cont.t0;
            attributes.f(v5.c_2.D);
            attributes.d(x5.d.b(v5.c_2.D, containerType, "T")); //Mark
            attributes.f(v5.c_2.E);
            // Adding 0.5 then truncating rounds half up for non-negative values: 12.5 becomes 13,
            // 12.4 becomes 12. Negatives move toward zero: -12.7 becomes -12.
            attributes.d(x5.d.a(v5.c_2.E, containerType, (double) ((int) (shiftDeg + 0.5f)))); //shift
            done_v20 = writeTempAndRename(f1, cont);

            if (done_v20) {
                GeoJsonUtil.logExif("saveAttributes finish");
                return;
            }
        } catch (Exception e21) {
            GeoJsonUtil.logExif(e21.toString());
            // 예외가 나면 이미지를 다시 써서 EXIF를 기록합니다.
            try {
                // The boolean result is ignored, so the method returns here whether or not the
                // rewrite succeeded.
                rewriteWithExif(f1, shiftY, shiftX);
                return;
            }
            catch (IOException e) {
                GeoJsonUtil.logExif(e.toString());
            }
        }

        GeoJsonUtil.logExif("saveAttributes failed");
    }

    /**
     * Writes dst_ret's image with cont into a temp file beside it, then puts that file in its
     * place. Returns false if the delete or the rename fails.
     */
    public boolean writeTempAndRename(File dst_ret, x5.g_2 cont) throws IOException, o5.c_2, o5.d {
        File fneworg = File.createTempFile(dst_ret.getName().length() < 3 ? dst_ret.getName().concat("___") : dst_ret.getName(), null, dst_ret.getAbsoluteFile().getParentFile());
        FileOutputStream fos = new FileOutputStream(fneworg);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        try {
            // dst_ret is read as the source during this write, so it must stay in place until the
            // stream is closed; only then is it deleted.
            exifStreamWriter.i0(dst_ret, bos, cont);
        } finally {
            bos.close();
        }

        if (!dst_ret.delete() || !fneworg.renameTo(dst_ret)) {
            GeoJsonUtil.logExif("rename failed." + fneworg + ":" + dst_ret);
            return false;
        }
        return true;
    }

}
