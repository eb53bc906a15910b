/*
 * Holds one cloud group's name, sort order and key, as read from the cached "cbgnames" list.
 */
package app.bookmark.sync;

public final class GroupSummary {
  public String groupName;
  public int sortOrder;
  public String groupKey;
}
