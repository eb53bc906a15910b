package yrec;

/**
 * One record shown on the yrec buttons of the main screen: a media item (photo "1", note "2",
 * sound "3", video "4") with its image URL, or a record with its id and success count.
 */
public final class YrecItem {
    public boolean isMedia;
    public String type = "";
    public String name = "";
    public String comment = "";
    public String imgUrl;
    public int id;
    public int succ;
    public int total;
}
