/*
 * Runs one MainAct UI action chosen by kind, passing message as its argument: kind 0 shows a long
 * toast, 1 opens the search dialog, 2 opens the bookmark register dialog, and any other kind opens
 * the measurement save dialog.
 */
package app.ui;

import android.os.Handler;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;

public final class MainActTask2 implements Runnable {

    public final MainAct activity;
    public final String message;
    public final int kind;

    public MainActTask2(MainAct activity, String message, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        String param = this.message;
        MainAct act = this.activity;

        switch (this.kind) {
            case 0:
                Toast.makeText(act, param, Toast.LENGTH_LONG).show();
                return;

            case 1:
                act.showSearchDialog(param);
                return;

            case 2:
                // The register dialog takes its position from the current point, so
                // getCurrentPoint must return non-null here.
                Waypoint wp = act.getCurrentPoint();
                // The dialog is prefilled from BookmarkAct static state (mode, voice text, last
                // time, category and pending color), so it shows whatever those values hold when
                // this runs.
                int tag = BookmarkAct.savedMode;
                String text = BookmarkAct.voiceText;
                Handler handler = MainAct.mainHandler;
                BookmarkAct.showRegisterDialog(
                    act,
                    handler,
                    this.message,
                    text,
                    tag,
                    wp.lat,
                    wp.lon,
                    BookmarkAct.lastTime,
                    BookmarkAct.savedCategory,
                    false,
                    act.bookmarkListener,
                    true,
                    BookmarkAct.pendingColor
                );
                return;

            default:
                GeoMeasure.showSaveDialog(act, param);
        }
    }
}
