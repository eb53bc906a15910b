/*
 * Plain holder of a tag, an index and a timestamp, printed as tag:index:timestamp.
 */
package app.ui;

public final class TaggedValue {

    public long timestamp;
    public int index;
    public String tag;

    @Override
    public String toString() {
        return this.tag + ":" + this.index + ":" + this.timestamp;
    }
}
