/*
 * Mutable fields for one record with no behaviour; numbers start at 0 and objects and arrays at
 * null, except genre.
 */
package torvetro;

/**
 * One record (a trip report) of api.torvetro.com, filled by TorvetroApi.readRecord and readRecords;
 * the description fields are filled by the list screen when a row is first shown.
 */
public final class TorvetroItem {
    public int id;
    public String title;
    /**
     * Final, so a reader sets genre.id and genre.name in place instead of assigning a new Genre.
     */
    public final Genre genre = new Genre();
    public String startDate;
    public String endDate;
    public int otherMemberCount;
    public String weather;
    /**
     * One int per means of travel, each 0 until set.
     */
    public int accessTrain, accessBus, accessTaxi, accessCar, accessCable, accessShip, accessPlane, accessBicycle;
    public String accessText;
    public String timeText;
    public String otherInfo;
    public String otherInfo2;
    public int withChild;
    public int cheerCount;
    public int commentCount;
    public int imageCount;
    public TorvetroApi member;
    public TorvetroApi[] members;
    public util.Note[] notes;
    public SplineBatchMover[] photos;
    public String thumbUrl;
    public String summary;
    public String timeDescription;
    public String memberDescription;
}
