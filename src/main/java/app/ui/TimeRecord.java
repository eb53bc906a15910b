/*
 * Mutable record of a named time span with integer attributes.
 */
package app.ui;

import java.util.Date;

public final class TimeRecord {
	public String name;
	public Date startTime;
	public Date endTime;
	public int kind;
	public int level;
	public int status;
	public int flags;
	public long offsetMs;
}
