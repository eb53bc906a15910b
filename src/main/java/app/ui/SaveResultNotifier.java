/*
 * Announces a save on the SaveAttribThread's activity with a message formatted from title and
 * subtitle. Kind 1 shows it through ViewUtil.showWithAction with a map-link action bound to
 * TaskRunnable(2, this) and a 3000 duration; any other kind shows it as a short toast.
 */
package app.ui;

import android.os.Handler;
import android.widget.Toast;

import com.selrovio.chizroid.R;

public final class SaveResultNotifier implements Runnable {
    public final int kind;
    public final String title;
    public final int secondValue;

    @Override
    public void run() {
        if (kind == 1) {
            // A Handler built with no arguments uses the current thread's Looper, so run needs a
            // thread that has one.
            Handler h = new Handler();
            String s1 = owner.activity.getString(R.string.ba_t_saved_first, title, subtitle);
            String action = owner.activity.getString(R.string.yla_showmaplink);
            TaskRunnable taskRunnable = new TaskRunnable(2, this);
            ViewUtil.showWithAction(owner.activity, h,s1,action, 3000, taskRunnable);
        } else {
            Toast.makeText(owner.activity, owner.activity.getString(R.string.ba_t_saved_first, title, subtitle), 0).show();
        }
    }
        public final String subtitle;

    /**
     * shownCnt becomes kind, path becomes the title and fname2 the subtitle.
     */
    public SaveResultNotifier(SaveAttribThread caller, int shownCnt, String path, String fname2, String[] keep, int valueStart, int valueEnd, long start) {
        this.owner = caller;
        this.kind = shownCnt;
        this.title = path;
        this.subtitle = fname2;
        this.labels = keep;
        this.firstValue = valueStart;
        this.secondValue = valueEnd;
        this.timestamp = start;
    }

    public final long timestamp;
    public final SaveAttribThread owner;
    public final String[] labels;

    public final int firstValue;
}
