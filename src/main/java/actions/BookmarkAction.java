/*
 * Holds one bookmark edit request as plain fields: kind is fixed when the object is built, while
 * entry, dialog and tapMode are filled in afterwards.
 */
package actions;

/**
 * The edit request that travels with the bookmark editor: the map entry being edited, the dialog
 * it was opened from, and whether the edit started from a tap on the map.
 */
public class BookmarkAction {
    public final int kind;
    public Object entry;
    public Object dialog;
    public boolean tapMode;

    public BookmarkAction(int kind) {
        this.kind = kind;
    }
}
