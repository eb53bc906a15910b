package app.ui;

public final class InfoRecord {
    public String name = "";
    public String memo = "";
    public String source = "";
    public String extra = "";
    public DateTime[] points;
    public int level = 0;
    public int color = -1;

    public InfoRecord() {
    }

    /**
     * Copy constructor. points gets a new array but shares its DateTime elements; a null points
     * stays null.
     */
    public InfoRecord(InfoRecord other) {
        this.name = other.name;
        this.memo = other.memo;
        this.source = other.source;

        if (other.points != null) {
            this.points = other.points.clone();
        }

        this.extra = other.extra;
        this.level = other.level;
        this.color = other.color;
    }
}
