// Stand-in for the cloud companion app's provider (com.selrovio.kmicloud, another app, not in this
// project): authority com.selrovio.kmicloud. It keeps in memory what the app uploads through it and
// serves it back in the forms app.cache.CacheStore reads (that class names each path):
// bookmark groups ("cbgnames": name, sort order = the pin of the group's last upload, key), pages of
// a group's entries ("cblist/OFFSET/GROUP", 100 a page), registration times it holds ("cbexist/..."),
// whole entries ("cbentries/ID,..."), and the lines of "cbupload" (CloudEntry.toContentValues:
// id 0 adds, another id replaces, the selected flag deletes; a group is listed while it holds an
// entry); GeoJSON layers ("cjupload", "cjpropupload?i=", "cjlist", "cjdownload/ID",
// "cjpropdownload/ID", "cjdelete?i="). Every call must carry the time token (ProviderQuery): the
// query of a read, the t parameter of a write; anything else is refused.
// Tests and runs register it with Robolectric.setupContentProvider(CloudProvider.class, AUTHORITY)
// and install the package at version 201 or later (the app checks it for the GeoJSON exchange).
package com.selrovio.kmicloud;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class CloudProvider extends ContentProvider {
    public static final String AUTHORITY = "com.selrovio.kmicloud";
    static final int PAGE = 100;

    static final class Entry {
        String group, label, extra, data;
        long updated;
    }

    static final class Layer {
        int index;
        String group, ytGroup, data, prop = "";
    }

    /** Group name -> {sort order, key}. */
    private final Map<String, String[]> groups = new LinkedHashMap<>();
    private final TreeMap<Integer, Entry> entries = new TreeMap<>();
    private final TreeMap<Integer, Layer> layers = new TreeMap<>();
    private int lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    static boolean tokenValid(String token) {
        try {
            int n = Integer.parseInt(token.substring(token.length() - 1), 16);
            long sec = Long.parseLong(token.substring(0, token.length() - 1), 16) * n;
            return n > 0 && Math.abs(System.currentTimeMillis() / 1000L - sec) < 60;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("\t", "\\t");
    }

    /** The part of the path after the authority, decoded ("cblist/0/My group"). */
    static String path(Uri uri) {
        List<String> segs = uri.getPathSegments();
        return String.join("/", segs);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uri.getQuery() == null || !tokenValid(uri.getQuery())) {
            throw new FileNotFoundException(uri.toString());
        }
        List<String> segs = uri.getPathSegments();
        if (segs.isEmpty()) throw new FileNotFoundException(uri.toString());
        String what = segs.get(0);
        String arg = segs.size() > 1 ? segs.get(1) : "";
        StringBuilder sb = new StringBuilder();
        byte[] answer = null;
        switch (what) {
            case "cbgnames":
                for (Map.Entry<String, String[]> g : groups.entrySet()) {
                    if (!holds(g.getKey())) continue;
                    sb.append(g.getKey()).append('\t').append(g.getValue()[0]).append('\t').append(g.getValue()[1]).append('\n');
                }
                break;
            case "cblist": {
                if (segs.size() < 3) throw new FileNotFoundException(uri.toString());
                int offset = Integer.parseInt(arg);
                int n = 0;
                for (Map.Entry<Integer, Entry> e : entries.entrySet()) {
                    if (!e.getValue().group.equals(segs.get(2))) continue;
                    if (n++ < offset) continue;
                    if (n > offset + PAGE) break;
                    sb.append(Integer.toString(e.getKey(), 36)).append('\t').append(e.getValue().label).append('\t')
                            .append(e.getValue().extra).append('\n');
                }
                break;
            }
            case "cbexist":
                for (String t : arg.split(",")) {
                    for (Entry e : entries.values()) {
                        if (e.extra.equals(t)) {
                            sb.append(t).append('\n');
                            break;
                        }
                    }
                }
                break;
            case "cbentries":
                for (String id : arg.split(",")) {
                    if (id.isEmpty()) continue;
                    Entry e = entries.get((int) Long.parseLong(id, 36));
                    if (e == null) continue;
                    sb.append(id).append('\t').append(escape(e.data)).append('\t').append(e.updated / 1000L).append('\n');
                }
                break;
            case "cjlist":
                for (Map.Entry<Integer, Layer> l : layers.entrySet()) {
                    Layer y = l.getValue();
                    sb.append(y.index).append('\t').append(y.prop.split("\n", 2)[0]).append('\t')
                            .append(Integer.toString(l.getKey(), 36)).append('\t').append(y.group).append('\t')
                            .append(y.ytGroup).append('\n');
                }
                break;
            case "cjdownload":
            case "cjpropdownload": {
                Layer y = layers.get(Integer.parseInt(arg));
                if (y == null) throw new FileNotFoundException(uri.toString());
                answer = ("cjdownload".equals(what) ? y.data : y.prop).getBytes(StandardCharsets.UTF_8);
                break;
            }
            default:
                throw new FileNotFoundException(uri.toString());
        }
        if (answer == null) answer = sb.toString().getBytes(StandardCharsets.UTF_8);
        try {
            File out = File.createTempFile("kmicloud", ".txt", getContext().getCacheDir());
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(answer);
            }
            return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    private boolean holds(String group) {
        for (Entry e : entries.values()) {
            if (e.group.equals(group)) return true;
        }
        return false;
    }

    private static void checkWrite(Uri uri) {
        String t = uri.getQueryParameter("t");
        if (t == null || !tokenValid(t)) throw new SecurityException("refused: " + uri);
    }

    /** "cbupload": the lines of CloudEntry.toContentValues; the count applied. */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        checkWrite(uri);
        if (!"cbupload".equals(path(uri)) || values.getAsString("v") == null) return 0;
        int applied = 0;
        for (String line : values.getAsString("v").split("\n")) {
            if (line.isEmpty()) continue;
            // id, group, pin, name, registration time, data, (unused), delete flag, hash
            String[] xs = line.split("\t", -1);
            int id = Integer.parseInt(xs[0]);
            if ("1".equals(xs[7])) {
                if (entries.remove(id) != null) applied++;
                continue;
            }
            Entry e = new Entry();
            e.group = xs[1];
            e.label = xs[3];
            e.extra = xs[4];
            e.data = xs[5].replace("\\t", "\t");
            e.updated = System.currentTimeMillis();
            if (id == 0 || !entries.containsKey(id)) id = ++lastId;
            entries.put(id, e);
            String[] g = groups.get(e.group);
            if (g == null) {
                groups.put(e.group, new String[]{xs[2], "g" + Integer.toString(groups.size() + 1, 36)});
            } else {
                g[0] = xs[2];
            }
            applied++;
        }
        return applied;
    }

    /** "cjupload" (d data, i layer index, g group, y logger group): a new layer, or the one of that index. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        checkWrite(uri);
        String what = path(uri);
        if ("cjupload".equals(what)) {
            int index = values.getAsInteger("i");
            Integer id = null;
            for (Map.Entry<Integer, Layer> l : layers.entrySet()) {
                if (l.getValue().index == index) id = l.getKey();
            }
            Layer y = id == null ? new Layer() : layers.get(id);
            if (id == null) id = ++lastId;
            y.index = index;
            y.data = values.getAsString("d");
            y.group = values.getAsString("g") == null ? "" : values.getAsString("g");
            y.ytGroup = values.getAsString("y") == null ? "" : values.getAsString("y");
            layers.put(id, y);
            return Uri.parse("content://" + AUTHORITY + "/cjupload/" + id);
        }
        if ("cjpropupload".equals(what)) {
            Layer y = layers.get(Integer.parseInt(uri.getQueryParameter("i")));
            if (y == null) return null;
            y.prop = values.getAsString("d");
            return uri;
        }
        return null;
    }

    /** "cjdelete?i=ID": the layer is removed. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        checkWrite(uri);
        if (!"cjdelete".equals(path(uri))) return 0;
        return layers.remove(Integer.parseInt(uri.getQueryParameter("i"))) == null ? 0 : 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
