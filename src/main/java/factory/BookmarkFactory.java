/*
 * Converts between bookmarks and their shared forms. A Waypoint becomes a geo: link for a QR code,
 * and a scanned result is read back as a link through TrackStore.parseIntent. MainAct then jumps
 * to the point, while BookmarkAct stores it in the shown group. A Waypoint also becomes a
 * CloudEntry whose comment holds the whole TSV line, and toWaypoint parses that line back.
 */
package factory;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.IntentLink;

import app.bookmark.sync.CloudEntry;
import app.ui.BookmarkStorage;
import app.ui.TrackStore;
import app.ui.Waypoint;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

/**
 * The bookmark QR code: a bookmark written as a geo: link (latitude first, the name in pn), the
 * form MainAct reads links in (TrackStore.parseIntent), and the scan that the bookmark list's
 * "add from QR" button starts (MainAct request 23).
 */
public final class BookmarkFactory {

    public static String toQrText(Waypoint bm) {
        // Latitude 35.68, longitude 139.76 and name "Tokyo St" give
        // "geo:35.68,139.76?pn=Tokyo%20St"; a null name gives an empty pn.
        return "geo:" + bm.lat + "," + bm.lon + "?pn=" + Uri.encode(bm.name == null ? "" : bm.name);
    }

    /**
     * The scanner's text (its SCAN_RESULT extra) read as a link: its position becomes a mark on
     * the map at the head of the jump history, as a bookmark jumped to.
     */
    public static void handleResult(MainAct act, int resultCode, Intent intent) {
        // A cancelled scan or a missing intent gives null, and the method returns without a toast.
        String text = resultCode == Activity.RESULT_OK && intent != null ? intent.getStringExtra("SCAN_RESULT") : null;
        IntentLink link = text == null ? null : TrackStore.parseIntent(act, new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
        Waypoint bm = link == null ? null : (Waypoint) link.position;
        // A position of exactly 0,0 counts as none, as does a link without a Waypoint.
        if (bm == null || (bm.lat == 0.0 && bm.lon == 0.0)) {
            if (text != null) {
                Toast.makeText(act, R.string.bm_t_qr_unknown, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // An unnamed bookmark is shown under the scanned text itself.
        String name = bm.name == null || bm.name.length() == 0 ? text : bm.name;
        act.jumpToBookmark(bm.lon, bm.lat, name, "", 0, System.currentTimeMillis(), 0, 0, false, (short) 0, -1, -1);
        // The map is moved only after the jump history holds the new mark.
        act.postTrackPosition(bm.lon, bm.lat, true);
    }

    public static void logDebug(String msg) {
        // Logs only when MainAct's debug mode is on.
        if (MainAct.debugMode) {
            Log.d("**chiz BookmarkFactory", msg);
        }
    }

    /**
     * A scanned bookmark QR code (BookmarkAct request 110) is added to the shown group under its
     * name, or the link itself; true when one was added.
     */
    public static boolean handleFilterResult(BookmarkAct act, int resultCode, Intent intent) {
        String text = resultCode == Activity.RESULT_OK && intent != null ? intent.getStringExtra("SCAN_RESULT") : null;
        IntentLink link = null;
        try {
            // Only MainAct runs a place search for a link without a position (a geohash).
            link = text == null ? null : TrackStore.parseIntent(null, new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
        } catch (RuntimeException e) {
        }
        Waypoint bm = link == null ? null : (Waypoint) link.position;
        if (bm == null || (bm.lat == 0.0 && bm.lon == 0.0)) {
            if (text != null) {
                Toast.makeText(act, R.string.bm_t_qr_unknown, Toast.LENGTH_LONG).show();
            }
            return false;
        }
        String name = bm.name == null || bm.name.length() == 0 ? text : bm.name;
        // The bookmark is stored in the group the list is currently showing, act.groupId.
        BookmarkStorage.addBookmark(act, name, "", bm.lon, bm.lat, act.groupId, System.currentTimeMillis(), 0, (short) -1, 0);
        return true;
    }

    /**
     * A local bookmark as a cloud entry of group setName (count is the group's pin): the name, the
     * registration time in ms, and the whole bookmark line as the data.
     */
    public static CloudEntry createItem(int pin, Activity act, String setName, Waypoint wp) {
        CloudEntry e = new CloudEntry();
        e.name = setName;
        e.count = pin;
        e.label = wp.name;
        // The time is stored as milliseconds since the epoch in text form.
        e.extra = String.valueOf(wp.time.getTime());
        // The trim drops the line's leading and trailing whitespace, and toWaypoint parses this
        // text back.
        e.comment = wp.toTsv().trim();
        return e;
    }

    /** The bookmark a full cloud entry holds (its data is a bookmark line, see createItem). */
    public static Waypoint toWaypoint(CloudEntry entry) {
        Waypoint wp = new Waypoint();
        // parseTsv fills the new Waypoint in place from the stored line.
        Waypoint.parseTsv(wp, entry.comment);
        return wp;
    }
}
