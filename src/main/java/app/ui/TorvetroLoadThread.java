/*
 * Background thread that fetches the plans for one index from a TorvetroApi and keeps those with
 * isTrack equal to 1. The kept list goes to a TrackTaskRunnable (code 1) run on the UI thread of
 * the MainAct taken from the callback's listener. Any exception is logged and replaced by an empty
 * list, so the runnable is posted once on either path. In both cases the finally block then posts
 * TaskRunnable(0, this) on the constructor's activity, which gives that runnable access to this
 * thread's fields such as the dialog.
 */
package app.ui;

import android.app.Activity;

import app.dispatch.MultiRoleHolder;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.TorvetroAct;

import java.util.ArrayList;

import torvetro.Plan;
import torvetro.TorvetroApi;

public final class TorvetroLoadThread extends Thread {
    public final TorvetroApi source;
    public final int index;
    public final MultiRoleHolder callback;
    public final Activity activity;
    public final DetachSafeProgressDialog dialog;

    public TorvetroLoadThread(
            TorvetroApi source, int index, MultiRoleHolder callback, Activity activity,
            DetachSafeProgressDialog dialog) {
        this.source = source;
        this.index = index;
        this.callback = callback;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        MultiRoleHolder holder;
        AutoHideCloseListener listener;
        Activity activity = this.activity;
        holder = this.callback;
        // holder.second must be an AutoHideCloseListener whose third is a MainAct, or the casts
        // throw.
        listener = (AutoHideCloseListener) holder.second;

        try {
            Plan[] plans =
                    this.source.getPlans(this.index);

            ArrayList ar = new ArrayList<>();
            // If getPlans returns null, this loop throws a NullPointerException, which the catch
            // below turns into an empty result.
            for (Plan p : plans) {
                if (p.isTrack == 1) {
                    ar.add(p);
                    TorvetroAct.log(
                            "#" + p.place + ":" + p.isTrack);
                }
            }
            TrackTaskRunnable r = new TrackTaskRunnable(holder, 1, ar);
            ((MainAct) listener.third).runOnUiThread(r);
        } catch (Exception e) {
            TorvetroAct.log("ERROR:" + e.getMessage());
            if (TorvetroAct.debug) {
                e.printStackTrace();
            }
            ArrayList ar = new ArrayList<>();

            TrackTaskRunnable r = new TrackTaskRunnable(holder, 1, ar);
            ((MainAct) listener.third).runOnUiThread(r);
            // The return still runs the finally block, so TaskRunnable is posted on the error path
            // too.
            return;
        } finally {
            activity.runOnUiThread(new TaskRunnable(0, this));
        }
    }
}
