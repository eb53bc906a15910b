/*
 * Plain data holder for one plan, filled field by field by TorvetroApi.
 */
package torvetro;

public final class Plan {
    public int planId;
    public String place;
    public int noDate;
    public String start;
    public int isTrack;
    public String pageUrl;
    public String gpx;
}
