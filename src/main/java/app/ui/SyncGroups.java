/*
 * Loads the stored bookmark map once and collects its group names into a set. Every later
 * membership test runs against that set, so many tests cost a single load.
 */
package app.ui;

import android.content.Context;

import java.util.HashSet;
import java.util.Map;

/**
 * Which bookmark groups may be left out of a sync digest (BookmarkStorage.buildSyncDigest) when
 * they hold nothing but a loaded track's start and goal bookmarks. Those groups are made by
 * BookmarkAct.findOrCreateGroup under any name, so every group is a candidate.
 */
public final class SyncGroups {
	public static HashSet getDefaultOnlyGroups(Context ct) {
		HashSet names = new HashSet();
		for (Object value : BookmarkStorage.loadBookmarkMap(ct).values()) {
			// Each map value is a String[] whose first element is the group name; duplicate names
			// fold into one set entry.
			names.add(((String[]) value)[0]);
		}
		return names;
	}

	public static boolean isDefaultOnly(HashSet groups, String groupName) {
		return groups.contains(groupName);
	}
}
