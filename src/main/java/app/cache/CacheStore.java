/*
 * Talks to the companion app's content provider. readLines fetches a path and splits the reply
 * into lines, each loader splits those lines on tabs into its record type, and writeUri builds the
 * URI that every write uses. Readers return null when the reply is null, except listCacheEntries,
 * which returns an empty list. Writers turn provider errors into -1 or null, except
 * uploadCjProperty, which drops them, and call, which lets them reach the caller.
 */
package app.cache;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import app.bookmark.sync.CloudEntry;
import app.bookmark.sync.GroupSummary;
import app.bookmark.sync.SelectionState;
import app.ui.AppUtils;
import app.ui.BookmarkStorage;
import app.ui.ProviderQuery;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The exchange with the cloud companion app (package com.selrovio.kmicloud) through its content
 * provider. Reads go through AppUtils.queryBytes (the path, then the time token as the query) and
 * give UTF-8 text, one record a line, fields separated by tabs; null when the app is missing or
 * refuses. Writes are inserts and updates whose URI carries the same token.
 * Bookmark groups: "cbgnames" (name, sort order, key), "cblist/OFFSET/GROUP" (a page of up to 100
 * entries: base-36 id, bookmark name, registration time in ms), "cbexist/T1,T2,..." (those of the
 * registration times the cloud holds), "cbentries/ID,ID,..." (the lines CloudEntry.parseLine reads),
 * "cbupload" (the lines CloudEntry.toContentValues writes). GeoJSON layers: "cjlist" (index, title,
 * key, groups, logger groups), "cjdownload/ID", "cjpropdownload/ID", "cjupload", "cjpropupload".
 */
public final class CacheStore {
    /**
     * Every read and write path is appended to this base.
     */
    public static final String BASE = "content://com.selrovio.kmicloud/";

    static String[] readLines(Activity act, String path) {
        byte[] data = AppUtils.queryBytes(act, BASE + path);
        if (data == null) return null;
        String text = new String(data, StandardCharsets.UTF_8);
        // An empty reply gives zero lines; String.split would otherwise return one empty line. A
        // trailing newline adds no line, because split drops trailing empty strings.
        return text.isEmpty() ? new String[0] : text.split("\n");
    }

    static Uri writeUri(String path) {
        // Adds the token as t=, joined with & when the path already has a query. For example,
        // cjpropupload?i=5 gets &t=, while cbupload gets ?t=.
        return Uri.parse(BASE + path + (path.contains("?") ? "&" : "?") + "t=" + ProviderQuery.params());
    }

    /** The cloud's bookmark groups (list "cbgnames"), or null. */
    public static ArrayList<GroupSummary> loadList(Activity act, String list) {
        String[] lines = readLines(act, list);
        if (lines == null) return null;
        ArrayList<GroupSummary> out = new ArrayList<>();
        for (String line : lines) {
            // Limit -1 keeps trailing empty fields, so a line with an empty key still has three
            // fields.
            String[] xs = line.split("\t", -1);
            GroupSummary g = new GroupSummary();
            g.groupName = xs[0];
            // A missing order becomes 0 and a missing key becomes null; a non-numeric order throws
            // NumberFormatException.
            g.sortOrder = xs.length > 1 ? Integer.parseInt(xs[1]) : 0;
            g.groupKey = xs.length > 2 ? xs[2] : null;
            out.add(g);
        }
        return out;
    }

    /** A page of the group's entries from offset (empty past the end), or null. */
    public static ArrayList<CloudEntry> fetchEntries(int offset, Activity act, String group) {
        // The group name is URL-encoded, so a slash inside it can't add a path segment.
        String[] lines = readLines(act, "cblist/" + offset + "/" + Uri.encode(group));
        if (lines == null) return null;
        ArrayList<CloudEntry> out = new ArrayList<>();
        for (String line : lines) {
            String[] xs = line.split("\t", -1);
            CloudEntry e = new CloudEntry();
            // The id is parsed in base 36 as a long and then cast to int; for example, zz gives
            // 35*36+35 = 1295.
            e.entryId = (int) Long.parseLong(xs[0], 36);
            // Each entry records its group in name, the bookmark name in label and the
            // registration time as text in extra.
            e.name = group;
            e.label = xs[1];
            e.extra = xs[2];
            out.add(e);
        }
        return out;
    }

    /** Those of the registration times that the cloud already holds, or null. */
    public static ArrayList<Long> findExistingIds(Activity act, ArrayList<Long> times) {
        // The times are joined with commas into the path; for example, [100, 200] asks for
        // cbexist/100,200.
        String[] lines = readLines(act, "cbexist/" + TextUtils.join(",", times));
        if (lines == null) return null;
        ArrayList<Long> out = new ArrayList<>();
        // A non-numeric line throws NumberFormatException.
        for (String line : lines) out.add(Long.valueOf(line));
        return out;
    }

    /** The full entries of the given ids (CloudEntry.parseLine lines), or null. */
    public static ArrayList<CloudEntry> loadEntries(Activity act, List<CloudEntry> entries) {
        StringBuilder ids = new StringBuilder();
        for (CloudEntry e : entries) {
            if (ids.length() > 0) ids.append(',');
            // This is the reverse of the base-36 parse in fetchEntries, so ids go back in the same
            // form.
            ids.append(Integer.toString(e.entryId, 36));
        }
        String[] lines = readLines(act, "cbentries/" + ids);
        if (lines == null) return null;
        ArrayList<CloudEntry> out = new ArrayList<>();
        for (String line : lines) {
            CloudEntry e = CloudEntry.parseLine(line);
            // Lines that parseLine rejects with null are skipped, so the result can be shorter
            // than the request.
            if (e != null) out.add(e);
        }
        return out;
    }

    /** Adds, changes and (selected) deletes the entries; the count applied, or -1. */
    public static int uploadEntries(Activity act, List<CloudEntry> entries) {
        try {
            // Sent as an update, and the provider's returned row count is passed back as the count
            // applied.
            return act.getContentResolver().update(writeUri("cbupload"), CloudEntry.toContentValues(entries), null, null);
        } catch (RuntimeException e) {
            // A provider failure becomes -1, which DialogAnswerListener kind 5 shows as the upload
            // error.
            return -1;
        }
    }

    /** The GeoJSON layers kept in the cloud (empty when none or unreachable). */
    public static ArrayList<SelectionState> listCacheEntries(Activity act) {
        ArrayList<SelectionState> out = new ArrayList<>();
        String[] lines = readLines(act, "cjlist");
        // An unreachable cloud gives the same empty list as having no layers, so callers can't
        // tell the two apart.
        if (lines == null) return out;
        for (String line : lines) {
            String[] xs = line.split("\t", -1);
            SelectionState s = new SelectionState();
            s.index = Integer.parseInt(xs[0]);
            s.title = xs[1];
            s.token = xs[2];
            // An empty group field gives an empty array, not an array holding one empty string.
            s.selectedGroups = TextUtils.isEmpty(xs[3]) ? new String[0] : xs[3].split(",");
            s.selectedYtGroups = TextUtils.isEmpty(xs[4]) ? new String[0] : xs[4].split(",");
            out.add(s);
        }
        return out;
    }

    /** A layer's data ("cjdownload") or properties ("cjpropdownload"), or null. */
    public static byte[] downloadData(Integer id, Activity act, String path) {
        // The id becomes the last segment of the path.
        return AppUtils.queryBytes(act, BASE + path + "/" + id);
    }

    /** Uploads the layer file; the cloud's id of the layer, or null. */
    public static Integer uploadCjJson(Activity act, File file, int index, String group, String ytGroup) {
        try {
            ContentValues v = new ContentValues();
            // The whole file is read into memory and sent as text under d.
            v.put("d", new String(BookmarkStorage.readFileBytes(file), StandardCharsets.UTF_8));
            v.put("i", index);
            v.put("g", group);
            v.put("y", ytGroup);
            Uri uri = act.getContentResolver().insert(writeUri("cjupload"), v);
            // The new layer's id is the last segment of the returned URI; a non-numeric segment
            // throws and ends up as null.
            return uri == null ? null : Integer.valueOf(uri.getLastPathSegment());
        } catch (Exception e) {
            return null;
        }
    }

    /** Uploads a layer's settings file to path, with query naming the layer ("i=ID"). */
    public static void uploadCjProperty(Activity act, File file, String path, String query) {
        try {
            ContentValues v = new ContentValues();
            v.put("d", new String(BookmarkStorage.readFileBytes(file), StandardCharsets.UTF_8));
            // query is placed before writeUri adds the token, so the URI becomes path?query&t=...
            act.getContentResolver().insert(writeUri(path + "?" + query), v);
        } catch (Exception e) {
        }
    }

    /** Asks the cloud to carry out path ("cjdelete") on what query names ("i=ID"). */
    public static void call(Activity act, String path, String query) {
        // Sent as a delete on the provider, and any exception reaches the caller.
        act.getContentResolver().delete(writeUri(path + "?" + query), null, null);
    }
}
