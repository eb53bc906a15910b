/*
 * Holds the arguments for one of two deferred actions, chosen by the constructor used. In mode 0
 * it opens the bookmark edit dialog with the stored id, activity, action, callback, coordinate
 * text and waypoint. In mode 1 it hands an ActionRunnable2 with code 8, wrapping this task, to
 * BookmarkStorage.runInBackground. The Object fields hold different types in each mode, so each
 * must be read with the cast that its mode's constructor implies.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.selrovio.chizroid.MainAct;

import java.text.SimpleDateFormat;

import actions.BookmarkAction;

public final class DialogTask implements Runnable {
    public final Object context;
    public final int id;
    public final Object result;
    public final Object handler;
    public final Object state;

    public final Object dialog;
    public final int mode;

    public DialogTask(int anInt, Activity activity, BookmarkAction bookmarkAction, ResultCallback2 resultCallback2, CoordinateText coordinateText, Waypoint waypoint) {
         this.mode = 0;
        this.context = activity;
        this.id = anInt;
        this.result = waypoint;
        this.handler = coordinateText;
        this.state = resultCallback2;
        this.dialog = bookmarkAction;
    }

    public DialogTask(String text, SimpleDateFormat sdf, MainAct act, GeoJsonParser handler, int requestCode, AlertDialog dialog) {
        this.mode = 1;

        this.context = text;
        this.result = sdf;
        this.handler = act;
        this.state = handler;
        this.id = requestCode;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        switch (this.mode){
            case 0:
                BookmarkEditor.showEditDialog(this.id, (Activity) this.context, (BookmarkAction) this.dialog, (ResultCallback2) this.state, (CoordinateText)this.handler, (Waypoint) this.result);
                break;
            default:
                BookmarkStorage.runInBackground((Runnable) new ActionRunnable2(8, this));
                break;
        }
    }
}
