/*
 * Plain mutable holder of camera, position, exposure and image values; boxed fields start as null
 * and the two booleans start as false.
 */
package app.ui;

import java.text.SimpleDateFormat;

public final class ExifInfo {

    public String make;

    public String model;

    public Double latitude;

    public Double longitude;

    public Double altitude;

    public Double speed;

    public Double direction;

    public String dateText;

    public Integer width;

    public Integer imageWidth;

    public Integer imageHeight;

    public Integer orientation;

    public Integer iso;

    public Integer exposure;

    public Integer flash;

    public Double exposureTime;

    public Double fNumber;

    public Double focalLength;

    public Double shutterSpeedValue;

    public Double aperture;

    public Integer whiteBalance;

    /** Resolution and exposure bias, carried over by ExifWriter when set. */
    public Double xResolution;

    public Double yResolution;

    public Integer resolutionUnit;

    public Double exposureBias;

    public boolean isPanorama;

    /**
     * hasGps is a separate flag; latitude and longitude are not checked against it here.
     */
    public boolean hasGps;

    /**
     * EXIF date-time layout, with colons between year, month and day, unlike the dashed layout of
     * the bookmark list; one instance is shared by all users.
     */
    public static final SimpleDateFormat EXIF_DATE_FORMAT
        = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
}
