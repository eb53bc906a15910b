/*
 * Filled by one search and read by the picker; index i in each list describes the same row.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a bookmark keyword search (BookmarkStorage.buildPickerDialogData): parallel lists
 * of row labels, Pair(group, name) entries and the matched waypoints.
 */
public final class PickerData {
	public ArrayList<String> labels;
	public ArrayList entries;
	public List<Waypoint> points;
}
