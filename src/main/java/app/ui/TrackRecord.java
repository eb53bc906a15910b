/*
 * A track entry that is saved as a string array: fromStrings reads the fields by position, and
 * toStrings writes them back in the same order.
 */
package app.ui;

public final class TrackRecord {
    public String name;
    public String path;
    public String uuid;
    public int pointCount;
    public String description;
    public int colorIndex;
    public String category;
    public boolean visible;
    public int zoomLevel;
    public String comment;
    public int sortOrder;
    public int extraFlags = 0;
    public int extraIndex = -1;

    /**
     * Needs at least 7 fields. Indexes 3 and 5 must be integers, or NumberFormatException
     * propagates. Index 7 is not read, so visible is always true. Fields 8 to 12 are optional and
     * fall back to defaults when absent or not numeric; comment stays null when there is no index
     * 9.
     */
    public static TrackRecord fromStrings(String[] fields) {
        TrackRecord r = new TrackRecord();
        r.name = fields[0];
        r.path = fields[1];
        r.uuid = fields[2];
        r.pointCount = Integer.parseInt(fields[3]);
        r.description = fields[4];
        r.colorIndex = Integer.parseInt(fields[5]);
        r.category = fields[6];
        r.visible = true;
        r.zoomLevel = 0;

        if (fields.length > 8) {
            int zoomLevel = 0;
            try {
                zoomLevel = Integer.parseInt(fields[8]);
            } catch (NumberFormatException e) {
            }
            r.zoomLevel = zoomLevel;
        }

        if (fields.length > 9) {
            r.comment = fields[9];
        }

        r.sortOrder = 0;

        if (fields.length > 10) {
            int sortOrder = 0;
            try {
                sortOrder = Integer.parseInt(fields[10]);
            } catch (NumberFormatException e) {
            }
            r.sortOrder = sortOrder;
        }

        // Both are read only when index 12 exists, so an array of length 12 keeps the defaults 0
        // and -1 even if index 11 holds a number.
        if (fields.length > 12) {
            int extraFlags = r.extraFlags;
            try {
                extraFlags = Integer.parseInt(fields[11]);
            } catch (NumberFormatException e) {
            }
            r.extraFlags = extraFlags;
            int extraIndex = r.extraIndex;
            try {
                extraIndex = Integer.parseInt(fields[12]);
            } catch (NumberFormatException e) {
            }
            r.extraIndex = extraIndex;
        }

        return r;
    }

    /**
     * Always 13 entries, with visible written as 1 or 0 at index 7. Reading the result back
     * through fromStrings restores every field except visible, which comes back true.
     */
    public final String[] toStrings() {
        return new String[]{this.name, this.path, this.uuid, String.valueOf(this.pointCount),
                this.description, String.valueOf(this.colorIndex), this.category,
                this.visible ? "1" : "0", String.valueOf(this.zoomLevel), this.comment,
                String.valueOf(this.sortOrder), String.valueOf(this.extraFlags), String.valueOf(this.extraIndex)};
    }
}
