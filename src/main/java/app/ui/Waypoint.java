/*
 * Holds one bookmarked point and converts it to and from two text forms: a space-separated line
 * read by parseLine and written by toLine, and a tab-separated record read by parseTsv and written
 * by toTsv. Both readers start from clear() and fill fields by position, so each writer must keep
 * the order its reader expects. parseLatLon separately reads a plain comma-separated pair.
 */
package app.ui;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Waypoint
{
    public String name;
    public String comment;
    public double lat;
    public double lon;
    public Date time;
    public String extra;
    public float speed;
    public int rank;
    /** How many leading postal-code characters a place search hit shares with the query (0 to 9). */
    public int matchFactor;
    public String tag;

    public int category;
    public int subType;
    public byte colorIndex;
    public short iconId;

    public int mode;
    public String photo;
    public String note;
    public int groupId;
    public int groupOrder;
    public int pointType;
    public long serial;

    public boolean hidden;
    public int sortKey;
    public String label;
    public int seq;

    /**
     * Used only to read times that lack the L prefix; both writers emit the L form.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Leaves every field at its Java default except lat, which starts at 1000, unlike clear(),
     * which sets it to 0.
     */
    public Waypoint()
    {
        lat = 1000.d;
    }

    /**
     * x is the longitude and y the latitude; ids start at -1 as in clear(), while mode, photo and
     * note keep their Java defaults.
     */
    public Waypoint(String n, double x, double y)
    {
        this.name = n;
        this.comment = null;
        this.lon = x;
        this.lat = y;
        this.time = null;
        this.extra = null;
        this.rank = 0;
        this.tag = null;
        this.category = 0;
        this.subType = 0;
        this.colorIndex = 0;
        this.iconId = -1;
        this.groupId = -1;
        this.groupOrder = -1;
        this.pointType = 0;
        this.serial = 0;
    }

    /**
     * Resets the fields the text forms store; speed, matchFactor, hidden, sortKey, label and seq
     * keep their values, so a reused object carries them over.
     */
    public void clear()
    {
        this.name = null;
        this.comment = null;
        this.lat = 0;
        this.lon = 0;
        this.time = null;
        this.extra = null;
        this.rank = 0;
        this.tag = null;
        this.category = 0;
        this.subType = 0;
        this.colorIndex = 0;
        this.iconId = -1;
        this.mode = 0;
        this.photo = null;
        this.note = null;
        this.groupId = -1;
        this.groupOrder = -1;
        this.pointType = 0;
        this.serial = 0;
    }

    /**
     * Lat and lon are parsed outside the try, so a bad or missing coordinate throws to the caller;
     * a later field that fails stops parsing, keeping what came before and the clear() values
     * after.
     */
    public static void parseLine(Waypoint wp, String line)
    {
        wp.clear();

        wp.name = null;

        // TextUtils.split keeps empty tokens, so an empty comment written by toLine still holds
        // its slot.
        String[] sa = TextUtils.split(line, " ");
        wp.lat = Double.parseDouble(sa[0]);
        wp.lon = Double.parseDouble(sa[1]);

        if(sa.length > 2) {
            try {
                // A time starting with L is milliseconds since the epoch; anything else goes
                // through dateFormat.
                if (sa[2].startsWith("L")) {
                    wp.time = new Date(Long.parseLong(sa[2].substring(1)));
                } else {
                    wp.time = dateFormat.parse(sa[2]);
                }

                if (sa.length > 3) {
                    // Restores spaces that toLine wrote as the literal text \x20.
                    wp.comment = BookmarkStorage.unescapeNewlines(sa[3]).replace("\\x20", " ");
                }
                if (sa.length > 4) {
                    wp.category = PathUtil.NumUtil.parseIntDef(sa[4], wp.category);
                }
                if (sa.length > 5) {
                    wp.subType = PathUtil.NumUtil.parseIntDef(sa[5], wp.subType);
                }
                if (sa.length > 6) {
                    wp.iconId = CommonGraphics.clampPinIndex(PathUtil.NumUtil.parseShortDef(sa[6], wp.iconId));
                }
                // Mode, photo and note are read only together, when all three tokens exist.
                if (sa.length > 9) {
                    wp.mode = PathUtil.NumUtil.parseIntDef(sa[7], wp.mode);
                    wp.photo = BookmarkStorage.unescapeNewlines(sa[8]).replace("\\x20", " ");
                    wp.note = BookmarkStorage.unescapeNewlines(sa[9]).replace("\\x20", " ");
                }
                // Group id and order are likewise read only as a pair.
                if (sa.length > 11) {
                    wp.groupId = PathUtil.NumUtil.parseIntDef(sa[10], wp.groupId);
                    wp.groupOrder = PathUtil.NumUtil.parseIntDef(sa[11], wp.groupOrder);
                }
                if (sa.length > 12) {
                    wp.pointType = PathUtil.NumUtil.parseIntDef(sa[12], wp.pointType);
                }
                if (sa.length > 13) {
                    wp.serial = PathUtil.NumUtil.parseLongDef(sa[13], wp.serial);
                }
            } catch (ParseException | NumberFormatException e) {
                // already cleared
            }
        }
    }

    /**
     * Reads tab-separated fields by index 0 to 16 in toTsv's order; an empty line leaves the
     * cleared object, and fields past 16 are ignored.
     */
    public static void parseTsv(Waypoint wp, String line)
    {
        wp.clear();

        int index = 0;
        int cx = 0;

        while(index < line.length()) {
            int end = line.indexOf("\t", index);

            String elem;
            if (end < 0) {
                elem = line.substring(index);
            } else {
                elem = line.substring(index, end);
            }
            // Trimming also drops the newline toTsv adds after the last field.
            elem = elem.trim();

            // note: wp.tag isn't saved

            if (cx == 0) wp.name = BookmarkStorage.unescapeNewlines(elem);
            else if (cx == 1) {
                try {
                    // Bad coordinates become IllegalArgumentException carrying the whole line, bad
                    // numbers read with parseInt, parseByte or parseLong throw
                    // NumberFormatException, and a time dateFormat cannot read just stays null.
                    wp.lat = Double.parseDouble(elem);
                } catch (NumberFormatException e) {
                    throw new java.lang.IllegalArgumentException("Invalid tsv parseNumX:" + line);
                }
            } else if (cx == 2) {
                try {
                    wp.lon = Double.parseDouble(elem);
                } catch (NumberFormatException e) {
                    throw new java.lang.IllegalArgumentException("Invalid tsv parseNumY:" + line);
                }
            } else if (cx == 3) {
                if(elem.startsWith("L")) {
                    wp.time = new Date(Long.parseLong(elem.substring(1)));
                } else {
                    try {
                        wp.time = dateFormat.parse(elem);
                    }catch(ParseException e) {
                        // already cleared
                    }
                }
            } else if(cx == 4) {
                // Empty numeric fields keep their clear() values.
                if(!TextUtils.isEmpty(elem)) wp.rank = Integer.parseInt(elem);
            } else if(cx == 5) {
                wp.comment = BookmarkStorage.unescapeNewlines(elem);
            } else if(cx == 6) {
                if(!TextUtils.isEmpty(elem)) wp.category = Integer.parseInt(elem);
            } else if(cx == 7) {
                if(!TextUtils.isEmpty(elem)) wp.subType = Integer.parseInt(elem);
            } else if(cx == 8) {
                if(!TextUtils.isEmpty(elem)) wp.colorIndex = Byte.parseByte(elem);
            } else if(cx == 9) {
                wp.iconId = CommonGraphics.clampPinIndex(PathUtil.NumUtil.parseShortDef(elem, (short) -1));
            } else if(cx == 10) {
                if(!TextUtils.isEmpty(elem)) wp.mode = Integer.parseInt(elem);
            } else if(cx == 11) {
                wp.photo = BookmarkStorage.unescapeNewlines(elem);
            } else if(cx == 12) {
                wp.note = BookmarkStorage.unescapeNewlines(elem);
            } else if(cx == 13) {
                if (!TextUtils.isEmpty(elem)) wp.groupId = Integer.parseInt(elem);
            } else if(cx == 14) {
                if (!TextUtils.isEmpty(elem)) wp.groupOrder = Integer.parseInt(elem);
            } else if(cx == 15) {
                if (!TextUtils.isEmpty(elem)) wp.pointType = Integer.parseInt(elem);
            } else if(cx == 16) {
                if (!TextUtils.isEmpty(elem)) wp.serial = Long.parseLong(elem);
            }

            // A line ending without a tab stops here; a trailing tab ends the loop through index
            // instead, so its empty last field is never read.
            if (end < 0) break;
            index = end + 1;

            cx++;
        }
    }

    /**
     * Splits at the first comma only: "35.5,139.5" gives {35.5, 139.5}, while null, no comma,
     * "1,2,3" or a non-number gives null.
     */
    public static double[] parseLatLon(String s)
    {
        if(s == null) return null;

        String[] sa = s.split(",", 2);
        if(sa.length != 2) return null;

        try {
            return new double[]{Double.parseDouble(sa[0]), Double.parseDouble(sa[1])};
        }catch(NumberFormatException e) {
            return null;
        }
    }

    /**
     * Writes only lat and lon when time is null; otherwise 14 tokens in parseLine's order, with
     * time as L plus milliseconds and spaces in text fields written as \x20 so splitting keeps
     * each field whole. Name, rank, colorIndex and tag are never written.
     */
    public String toLine()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(lat).append(" ");
        sb.append(lon);

        if(time != null) {
            sb.append(" L").append(time.getTime());
            sb.append(" ");
            sb.append(comment == null ? "" : BookmarkStorage.escapeTsvField(comment).replace(" ", "\\x20"));
            sb.append(" ");
            sb.append(category);
            sb.append(" ");
            sb.append(subType);
            sb.append(" ");
            sb.append(iconId);
            sb.append(" ");
            sb.append(mode);
            sb.append(" ");
            sb.append(photo == null ? "" : BookmarkStorage.escapeTsvField(photo).replace(" ", "\\x20"));
            sb.append(" ");
            sb.append(note == null ? "" : BookmarkStorage.escapeTsvField(note).replace(" ", "\\x20"));
            sb.append(" ");
            sb.append(groupId);
            sb.append(" ");
            sb.append(groupOrder);
            sb.append(" ");
            sb.append(pointType);
            sb.append(" ");
            sb.append(serial);
        }

        return sb.toString();
    }

    /**
     * A null time is replaced by the current time on the object itself, so the record always has a
     * time; fields follow parseTsv's indices 0 to 16 and the record ends with a newline.
     */
    public String toTsv()
    {
        if(time == null) time = new Date();
        StringBuilder sb = new StringBuilder();
        sb.append(name == null ? "" : BookmarkStorage.escapeTsvField(name)) //0
          .append("\t")
          .append(lat)
          .append("\t")
          .append(lon)
          .append("\t").append("L").append(time.getTime())
          .append("\t").append(rank) //4
          .append("\t").append(comment == null ? "" : BookmarkStorage.escapeTsvField(comment))
          .append("\t").append(category)
          .append("\t").append(subType)
          .append("\t").append(colorIndex)
          .append("\t").append(iconId)
          .append("\t").append(mode)
          .append("\t").append(photo == null ? "" : BookmarkStorage.escapeTsvField(photo)) //11
          .append("\t").append(note == null ? "" : BookmarkStorage.escapeTsvField(note))
          .append("\t").append(groupId)
          .append("\t").append(groupOrder)
          .append("\t").append(pointType)
          .append("\t").append(serial)
          .append("\n");
        return sb.toString();
    }
}
