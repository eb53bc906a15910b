/*
 * Immutable pairing of an owner with a timestamp and an index, all set once in the constructor.
 */
package app.ui;

public final class TimedOwner {
	public final AutoHideCloseListener owner;
	public final long timestamp;
	public final int index;

	public TimedOwner(AutoHideCloseListener owner, long timestamp, int index) {
		this.owner = owner;
		this.timestamp = timestamp;
		this.index = index;
	}
}
