/*
 * Holds the state of one cloud exchange, which the dialogs and the threads that fill and read it
 * share. The hash sets collect the names the user ticks, and the maps give each group's id and its
 * pin or order by name. The static helpers build dialog rows, open cloud pages, and log in debug
 * mode. They also read full entries through CacheStore, turning a failed read into CloudException.
 */
package app.bookmark.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.CacheStore;
import app.ui.Waypoint;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * One exchange of bookmark groups (or GeoJSON layers) with the cloud companion app: the local group
 * ids and pin indexes by name, the names the user ticked in the group dialogs, and the small views
 * those dialogs are built from.
 */
public final class BookmarkSync {
    public final Activity activity;
    /** Density and text size of the group dialogs' rows. */
    public final float density;
    /**
     * Fixed at 16 for every instance.
     */
    public final float textSize;
    /** Local group id by group name. */
    public final HashMap<String, Integer> groupIds = new HashMap<>();
    /** Pin index (upload) or cloud sort order (download) by group name. */
    public final HashMap<String, Integer> groupPins = new HashMap<>();
    /** Ticked in the upload dialog: groups the cloud has, and groups new to it. */
    public final HashSet<String> checkedGroups = new HashSet<>();
    public final HashSet<String> checkedNewGroups = new HashSet<>();
    /** Ticked in the download dialog. */
    public final HashSet<String> selectedNames = new HashSet<>();
    /** GeoJSON layers ticked in the layer download dialog. */
    public final HashSet<String> checkedNames = new HashSet<>();
    /** Layers waiting to be downloaded. */
    public final ArrayList pendingItems = new ArrayList();
    /** Runs after an import finished. */
    public Runnable callback;

    public BookmarkSync(Activity activity) {
        this.activity = activity;
        // Read once at construction, so a later change of display density is not picked up.
        this.density = activity.getResources().getDisplayMetrics().density;
        this.textSize = 16.0F;
    }

    public static void log(String msg) {
        // Logs only while MainAct.debugMode is on; otherwise the message is dropped.
        if (MainAct.debugMode) {
            Log.d("**chiz BookmarkSync", msg);
        }
    }

    public static void logDebug(String msg) {
        log(msg);
    }

    /** A cloud read failed: the user is told, on the UI thread. */
    public static void notifyLoadFailed(final Activity activity) {
        // Can be called from a worker thread, because the toast is posted through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.ku_aborted, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void reportError(Activity activity) {
        // Has the same effect as notifyLoadFailed: the aborted toast.
        notifyLoadFailed(activity);
    }

    public static void finishSync(Activity activity) {
        // Also just shows the aborted toast, through notifyLoadFailed.
        notifyLoadFailed(activity);
    }

    /** Whether the cloud copy of a bookmark differs from the local one in what the cloud keeps. */
    public static boolean isChanged(Waypoint local, Waypoint cloud) {
        // TextUtils.equals treats two nulls as equal, so a name missing on both sides counts as
        // unchanged. lat and lon are compared exactly, so any difference counts as a change.
        // Fields not listed here never mark a bookmark as changed.
        return !TextUtils.equals(local.name, cloud.name) || !TextUtils.equals(local.comment, cloud.comment)
                || !TextUtils.equals(local.note, cloud.note) || local.lat != cloud.lat || local.lon != cloud.lon
                || local.iconId != cloud.iconId;
    }

    /** A row's name in the group dialogs. */
    public static TextView createNameView(Activity activity, String name, float textSize) {
        TextView tv = new TextView(activity);
        tv.setText(name);
        // The size is in dip, so it scales with display density.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        return tv;
    }

    /**
     * A link that opens the cloud page of a group or layer (format filled with its key); without a
     * key the cell stays empty.
     */
    public static TextView createLinkView(final Activity activity, final String format, final String name,
            final String key, int padding) {
        TextView tv = new TextView(activity);
        tv.setPadding(padding, 0, padding, 0);
        // A null or empty key leaves the view with no text and no click handler.
        if (!TextUtils.isEmpty(key)) {
            tv.setText(R.string.ku_mapurl_txt);
            // The underline flag is added to the existing paint flags, leaving the others set.
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFormattedUrl(activity, format, name, key);
                }
            });
        }
        return tv;
    }

    /** Opens the cloud page whose address is format with the key filled in. */
    public static void openFormattedUrl(Context context, String format, String title, String key) {
        // The key is URL-encoded before it fills the format; for example, a space in the key
        // becomes %20 in the address.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(format, Uri.encode(key))));
        // The group or layer name goes with the intent as its title.
        intent.putExtra(Intent.EXTRA_TITLE, title);
        context.startActivity(intent);
    }

    /** The names as the dialogs list them; the unnamed group shows its short name. */
    public static String[] toDisplayNames(Activity activity, List names) {
        String[] out = new String[names.size()];
        for (int i = 0; i < out.length; i++) {
            Object name = names.get(i);
            // A null or empty name shows the short name string, so the output has the same length
            // and order as the input.
            out[i] = name == null || TextUtils.isEmpty(name.toString())
                    ? activity.getString(R.string.ba_groupname_sh) : name.toString();
        }
        return out;
    }

    /** The full cloud entries (data and time) of the given ones; CloudException when the cloud can't be read. */
    public static ArrayList<CloudEntry> fetchEntries(Activity activity, ArrayList entries) throws CloudException {
        // An empty request returns an empty list without asking the cloud.
        if (entries.isEmpty()) return new ArrayList<>();
        ArrayList<CloudEntry> out = CacheStore.loadEntries(activity, entries);
        // CacheStore returns null when the read failed, and that becomes CloudException here.
        if (out == null) throw new CloudException();
        return out;
    }
}
