/*
 * Writes a location and an image direction into JPEG EXIF. saveAttributes edits the existing
 * metadata of the file at path without re-encoding. Only if that throws does it fall back to
 * rewriteWithExif, which re-encodes the image, copies saved camera fields into new EXIF and sets a
 * GPS position from shiftY and shiftX. Both routes write through writeTempAndRename, which builds
 * the new file beside the original and then swaps it in.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.GPSTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

// EXIF 저장/기록 헬퍼입니다.
public final class ExifWriter {
    /**
     * File that saveAttributes edits; it must be set before that call.
     */
    public String path;
    /**
     * Fallback coordinates, used only on saveAttributes' exception path: shiftX becomes
     * rewriteWithExif's xx and shiftY its yy.
     */
    public float shiftX;
    public float shiftY;
    public final ExifRewriter exifStreamWriter = new ExifRewriter(77); // JPEG segments are big-endian (Motorola)

    /**
     * Null values are skipped, so a field the source lacked stays absent from the new EXIF; the
     * others are encoded in byte order 77 like the rest of the set.
     */
    public static void putNumberTag(TiffOutputDirectory dir, TagInfo tag, Number v) throws ImageWriteException {
        if (v != null) {
            dir.add(TiffOutputField.create(tag, 77, v));
        }
    }

    /**
     * Rebuilds the whole file and returns true only once a re-encoded copy carrying the saved
     * camera fields and a GPS position has replaced srcFile. Errors inside the try are logged and
     * give false; an IOException from creating the temp file propagates to the caller.
     */
    public boolean rewriteWithExif(final File srcFile, final float yy, final float xx) throws IOException {
        File fneworg = null;
        boolean done = false;
        FileOutputStream fos = null;
        // File.createTempFile rejects prefixes under three characters, so a name like ab becomes
        // ab___. The temp file sits in srcFile's directory so the later renameTo stays on one
        // filesystem.
        fneworg = File.createTempFile(srcFile.getName().length() < 3 ? srcFile.getName().concat("___") : srcFile.getName(), null, srcFile.getAbsoluteFile().getParentFile());

        // 1. Save exif information
        String path = srcFile.getAbsolutePath();
        // Metadata is captured first because the Bitmap.compress round trip below writes no EXIF.
        ExifInfo eInfo = GeoJsonUtil.readExifMetadata(path);
        long lastUpdated = srcFile.lastModified();
        Bitmap bmp = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
        if (bmp == null) {
            GeoJsonUtil.logExif("bmp decode failed:" + path);
            fneworg.delete();
            return false;
        }
        byte[] imageBodyBuffer = null;

        // 2. Create new bitmap
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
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
            TiffOutputSet exifContainer = new TiffOutputSet(77);
            {
                TiffOutputDirectory cameraDir = exifContainer.getOrCreateExifDirectory();
                if (eInfo.make != null) {
                    cameraDir.add(TiffOutputField.create(ExifTagConstants.EXIF_TAG_MAKE, 77, eInfo.make));
                }
                if (eInfo.model != null) {
                    cameraDir.add(TiffOutputField.create(ExifTagConstants.EXIF_TAG_MODEL, 77, eInfo.model));
                }

                putNumberTag(cameraDir, ExifTagConstants.EXIF_TAG_ORIENTATION, eInfo.orientation);
                putNumberTag(cameraDir, ExifTagConstants.EXIF_TAG_XRESOLUTION, eInfo.xResolution);
                putNumberTag(cameraDir, ExifTagConstants.EXIF_TAG_YRESOLUTION, eInfo.yResolution);
                putNumberTag(cameraDir, ExifTagConstants.EXIF_TAG_EXPOSURE_TIME, eInfo.exposureTime);
                putNumberTag(cameraDir, ExifTagConstants.EXIF_TAG_FNUMBER, eInfo.fNumber);
                putNumberTag(cameraDir, ExifTagConstants.EXIF_TAG_RESOLUTION_UNIT, eInfo.resolutionUnit);
                if (eInfo.dateText != null) {
                    cameraDir.add(TiffOutputField.create(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, 77, eInfo.dateText));
                }
                putNumberTag(cameraDir, ExifTagConstants.EXIF_TAG_ISO, eInfo.iso);
                putNumberTag(cameraDir, ExifTagConstants.EXIF_TAG_FOCAL_LENGTH, eInfo.focalLength);
                putNumberTag(cameraDir, ExifTagConstants.EXIF_TAG_FLASH, eInfo.flash);
                putNumberTag(cameraDir, ExifTagConstants.EXIF_TAG_WHITE_BALANCE_1, eInfo.whiteBalance);
                putNumberTag(cameraDir, ExifTagConstants.EXIF_TAG_EXPOSURE_COMPENSATION, eInfo.exposureBias);
            }

            // Sanselan's setGPSInDegrees takes longitude first, so xx becomes the longitude and yy
            // the latitude; on the saveAttributes fallback these are shiftX and shiftY.
            exifContainer.setGPSInDegrees(xx, yy);

            // 4. Save exif.
            if (!writeTempAndRename(fneworg, exifContainer)) {
                // Returning false here still runs the finally block, which recycles the bitmap and
                // closes the stream.
                return false;
            }
            GeoJsonUtil.logExif("Exif updated:" + fneworg.getAbsolutePath());

            // srcFile is deleted before the rename because File.renameTo is not guaranteed to
            // replace an existing target. Between the two steps, the data exists only in fneworg.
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
        } catch (ImageWriteException ewe1) {
            GeoJsonUtil.logExif(ewe1.toString());
        } catch (ImageReadException efe) {
            GeoJsonUtil.logExif(efe.toString());
        } finally {
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
            // After a successful rename the temp file no longer exists; otherwise the leftover is
            // removed here, unless the source is gone and the temp file is the only copy.
            if (fneworg.exists() && srcFile.exists()) {
                boolean bOldDelete = fneworg.delete();
                GeoJsonUtil.logExif("delete:" + fneworg.getAbsolutePath() + ":" + bOldDelete);
            }
        }
        return done;
    }

    /**
     * Stores shiftDeg as the GPS image direction, with reference T, in the file at path while
     * keeping its other EXIF. A false result from writeTempAndRename just logs failure. Only an
     * exception, including a ClassCastException when the metadata is not JPEG metadata, falls back
     * to rewriteWithExif, which writes a position but no direction.
     */
    public void saveAttributes(float shiftDeg) {
        boolean done_v20 = false;
        File f1 = new File(path);

        try {
            JpegImageMetadata exf = (JpegImageMetadata) Sanselan.getMetadata(f1);
            TiffImageMetadata s0 = exf != null ? exf.getExif() : null;
            TiffOutputSet cont = s0 != null ? s0.getOutputSet() : null;
            // With no existing EXIF, a new set with byte order 73 is started. The fields below use
            // whichever order the set has, so they match the file's existing encoding.
            if (cont == null) {
                cont = new TiffOutputSet(73);
            }

            cont.getOrCreateExifDirectory();
            // Directory -3 is created and added when missing, so the removals and additions below
            // always have a target.
            TiffOutputDirectory attributes = cont.findDirectory(-3);
            if (attributes == null) {
                attributes = new TiffOutputDirectory(-3);
                cont.addDirectory(attributes);
            }

            int containerType = cont.byteOrder;
            attributes.removeField(GPSTagConstants.GPS_TAG_GPS_IMG_DIRECTION_REF);
            attributes.add(TiffOutputField.create(GPSTagConstants.GPS_TAG_GPS_IMG_DIRECTION_REF, containerType, "T")); //Mark
            attributes.removeField(GPSTagConstants.GPS_TAG_GPS_IMG_DIRECTION);
            // Rounded half up to whole degrees within 0..359: 12.5 becomes 13, -12.7 (a north
            // reading turned west by the declination) becomes 347. The tag is an unsigned rational.
            // Sanselan 0.97 gives this tag no fixed count, so its create() refuses one value: the field is built directly.
            TagInfo direction = GPSTagConstants.GPS_TAG_GPS_IMG_DIRECTION;
            // The 0..359 range holds while shiftDeg is at least -360.5; below that the int cast
            // and % give a negative result, e.g. -400 gives -39.
            attributes.add(new TiffOutputField(direction, direction.dataTypes[0], 1, direction.dataTypes[0].writeData((double) ((int) (shiftDeg + 360.5f) % 360), containerType))); //shift
            done_v20 = writeTempAndRename(f1, cont);

            if (done_v20) {
                GeoJsonUtil.logExif("saveAttributes finish");
                return;
            }
        } catch (Exception e21) {
            GeoJsonUtil.logExif(e21.toString());
            // 예외가 나면 이미지를 다시 써서 EXIF를 기록합니다.
            try {
                // Its boolean result does not change the outcome: the method returns right after
                // the attempt.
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
     * Writes dst_ret's JPEG with cont as its EXIF into a temp file beside it, then swaps that file
     * in, returning false if the delete or rename fails. Exceptions from the lossless update
     * propagate after the stream is closed, leaving dst_ret untouched.
     */
    public boolean writeTempAndRename(File dst_ret, TiffOutputSet cont) throws IOException, ImageReadException, ImageWriteException {
        File fneworg = File.createTempFile(dst_ret.getName().length() < 3 ? dst_ret.getName().concat("___") : dst_ret.getName(), null, dst_ret.getAbsoluteFile().getParentFile());
        FileOutputStream fos = new FileOutputStream(fneworg);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        try {
            exifStreamWriter.updateExifMetadataLossless(dst_ret, bos, cont);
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
