/*
 * A plain mutable holder. The search columns are filled first, while name, markerCount and
 * pointCount keep null or 0 until the GPX has been read.
 */
package com.selrovio.chizroid.wadachi;

/**
 * One Wadachi report: the five columns of a line of WadachiApi.findNearby's answer, then the
 * track's name and counts once its GPX has been downloaded.
 */
public final class WadachiEntry {
    public String id;
    public String title;
    public String subtitle;
    public String date;
    public String url;
    public String description;
    public String dateDescription;
    public String name;
    public int markerCount;
    public int pointCount;
}
