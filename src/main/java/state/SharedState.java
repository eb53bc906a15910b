/*
 * One static int shared by every user in the process, starting at 0.
 */
package state;

/** State shared by the main screen's dialogs: how many times the track dialog was opened. */
public final class SharedState {
    public static int trackDialogCount;
}
