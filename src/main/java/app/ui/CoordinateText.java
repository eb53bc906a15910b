/*
 * Holds the text forms of one coordinate for display: decimal latitude and longitude,
 * degree-minute-second parts, two grid strings from GeoJsonUtil, and a zone number with two
 * projected values. setCoordinates fills every field in one call. The zone it uses is shared
 * through BookmarkEditor.lastSelectedGroup, so the first call fixes the zone for later calls for
 * as long as that field stays set.
 */
package app.ui;

public final class CoordinateText {

    public String latText;
    public String lonText;
    public boolean isSouth;
    public boolean isWest;
    public final String latParts[] = new String[3];
    public final String lonParts[] = new String[3];
    public String coordText;
    public String coordTextAlt;
    
    public String latLabel;
    public String lonLabel;
    
    public final String zoneParts[] = new String[3];

    public CoordinateText() {
        int[] intervals = SettingsStore.atIntervals;
    }

    /**
     * Takes latitude first, then longitude.
     */
    public final void setCoordinates(double mLat, double lon) {
        this.latText = String.valueOf(mLat);
        this.lonText = String.valueOf(lon);
        // The signs are kept only in isSouth and isWest, because the degree-minute-second parts
        // below are built from absolute values.
        this.isSouth = mLat < 0.0d;
        this.isWest = lon < 0.0d;
        int[] mLatParts = GeoUtil.toDms(Math.abs(mLat));
        latParts[0] = String.valueOf(mLatParts[0]);
        latParts[1] = String.valueOf(mLatParts[1]);
        // The seconds text joins the third element, a dot, and then the fourth and fifth elements
        // as digits; for example, values 12, 3 and 4 give 12.34.
        latParts[2] = mLatParts[2]
                + "."
                + mLatParts[3]
                + mLatParts[4];
        int[] mLonParts = GeoUtil.toDms(Math.abs(lon));
        lonParts[0] = String.valueOf(mLonParts[0]);
        lonParts[1] = String.valueOf(mLonParts[1]);
        lonParts[2] = mLonParts[2]
                + "."
                + mLonParts[3]
                + mLonParts[4];
        // Both strings are reset first, so an IllegalArgumentException leaves empty text instead
        // of the previous coordinate's. If only the second call throws, coordText keeps its new
        // value.
        this.coordText = "";
        this.coordTextAlt = "";
        try {
            this.coordText = GeoJsonUtil.toUtmString(mLat, lon);
            this.coordTextAlt = GeoJsonUtil.toMgrsString(mLat, lon, false);
        } catch (IllegalArgumentException ignored) {
        }
        // The zone is chosen only while none is set. It is MapOverlay.savedPosition when that is
        // non-null, and otherwise the zone nearest this point.
        if (BookmarkEditor.lastSelectedGroup == null) {
            Integer savedX = MapOverlay.savedPosition;
            BookmarkEditor.lastSelectedGroup = savedX != null ? savedX.intValue() : TrackStore.nearestZoneId(mLat, lon);
        }
        double[] distRef = TrackStore.latLonToUtm(mLat, lon, BookmarkEditor.lastSelectedGroup);
        zoneParts[0] = String.valueOf(BookmarkEditor.lastSelectedGroup);
        zoneParts[1] = GpxUtil.formatTwoDecimals(distRef[0]);
        zoneParts[2] = GpxUtil.formatTwoDecimals(distRef[1]);
    }

}
