/*
 * Plain mutable fields for one comment; order is 0 and the strings are null until set.
 */
package torvetro;

/**
 * One comment on a record (getCommentlist); order is the sort key of ItemComparator(8).
 */
public final class Comment {
    public int order;
    public String header;
    public String body;
    public int postedAt;
    public String author;
}
