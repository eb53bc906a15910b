/*
 * Holds an existing upload's token, title, list index and chosen group names, which the upload
 * dialog uses to fill in its fields.
 */
package app.bookmark.sync;

public final class SelectionState {
  public String token;
  public String[] selectedGroups;
  public String[] selectedYtGroups;
  public int index;
  public String title;
}
