/*
 * Mutable data holder with public fields and no behavior of its own; nothing checks or links the
 * values, so callers fill and read the fields directly.
 */
package torvetro;

public final class RecordSummary {
    public int id;
    public String title;
    public int total;
    public int rank;
    public boolean isPrivate;
    public String url;
    public String description;
    public String thumbUrl;
    public String name;
    public int latE6;
    public int lonE6;
    public boolean hasDetail;
    public String detailCode;
    public String detailText;
    public String detailValue;
}
