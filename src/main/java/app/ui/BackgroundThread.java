/*
 * A Thread that runs the given runnable at the priority set when it is built.
 */
package app.ui;

/**
 * A worker thread for BookmarkStorage.runInBackground. The priority is given at construction
 * (Thread.MIN_PRIORITY is 1, NORM_PRIORITY 5).
 */
public final class BackgroundThread extends Thread {
	public BackgroundThread(int priority, Runnable runnable) {
		super(runnable);
		setPriority(priority);
	}
}
