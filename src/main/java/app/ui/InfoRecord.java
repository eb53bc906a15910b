package app.ui;

public final class InfoRecord {
    public String name = "";
    public String memo = "";
    public String source = "";
    public String extra = "";
    public DateTime[] tiles;
    public int level = 0;
    public int color = -1;

    public InfoRecord() {
    }

    /**
     * Copy constructor. tiles gets a new array but shares its DateTime elements; a null tiles
     * stays null.
     */
    public InfoRecord(InfoRecord other) {
        this.name = other.name;
        this.memo = other.memo;
        this.source = other.source;

        if (other.tiles != null) {
            this.tiles = other.tiles.clone();
        }

        this.extra = other.extra;
        this.level = other.level;
        this.color = other.color;
    }
}
