/*
 * Plain mutable fields for one log entry with no behaviour; numbers start at 0 and strings at
 * null.
 */
package torvetro;

/**
 * One memo log entry of api.torvetro.com (memoLoglist), read by TorvetroApi.getLogs.
 */
public final class ExportRecord {
    public int id;
    public int uid;
    public float lat;
    public float lon;
    public String notes;
    public String type;
    public int created;
    public int deleted;
    public int privateFlag;
    public String thumbUrl;
    public String url;
}
