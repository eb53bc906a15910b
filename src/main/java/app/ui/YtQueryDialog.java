/*
 * Builds a dialog that lists query results from an external log app and starts the first request.
 * showDialog inflates the layout and adds the title header once. It attaches an empty
 * MultiRowAdapter with click and scroll handlers, and shows the keyword search row only when the
 * app check passes. It then shows the dialog, sets stage to 1 and calls startRequest. startRequest
 * reveals progressText, clears ready and starts a BackgroundTask carrying a TaskRunnable, so it
 * depends on showDialog having assigned progressText.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class YtQueryDialog {
    public final MultiCallback callback;
    public Activity activity;
    public AlertDialog dialog;
    public int stage;
    public TextView progressText;
    public ListView listView;
    public MultiRowAdapter adapter;
    public boolean ready;
    public boolean loading;
    public Waypoint selected;
    public String query;
    public HashMap extras;

    public YtQueryDialog(Activity act, MultiCallback callback){
        this.activity = act;
        this.callback = callback;
    }
    /**
     * Giving a point switches the header to the second title string and keeps the keyword search
     * row hidden.
     */
    public YtQueryDialog(Activity act, Waypoint point, MultiCallback cb) {
        this(act, cb);
        this.selected = point;
    }

    public final void showDialog() {
        View view = ((LayoutInflater)this.activity.getSystemService("layout_inflater")).inflate(R.layout.ytlog_query, null);
        this.listView = (ListView)view.findViewById(R.id.lvYtlogQuery);
        // The header is added only when the list has none, so it is never added twice.
        if (this.listView.getHeaderViewsCount() == 0) {
            View h3 = this.activity.getLayoutInflater().inflate(R.layout.ytlog_query_header, null);
            ((TextView)h3.findViewById(R.id.txtYtQueryTitle)).setText((this.selected == null) ? R.string.yqx_title : R.string.yqx_title2);
            this.listView.addHeaderView(h3);
        }
        this.adapter = new MultiRowAdapter(this.activity, new ArrayList());
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new ItemClickHandler(6, this));
        this.listView.setOnScrollListener(new ScrollListener(2, this));

        // Keyword search is only offered by a recent enough log app and when no point is given
        if (AppUtil.isPackageAtLeast(801, this.activity, "com.selrovio.ytlog_g") && this.selected == null) {
            view.findViewById(R.id.llYtlogQuerySearch).setVisibility(View.VISIBLE);
            EditText editText = (EditText) view.findViewById(R.id.edtYtlogQueryWord);
            // The search button and the keyboard's search action both run this one DispatchTask,
            // code 29, which holds the edit text.
            DispatchTask dispatchTask = new DispatchTask(this, 29, editText);
            view.findViewById(R.id.btnYtlogQuerySearch).setOnClickListener(new ViewClickHandler(14, dispatchTask));
            // 1 is InputType.TYPE_CLASS_TEXT and 3 is EditorInfo.IME_ACTION_SEARCH, so the
            // keyboard shows a search key.
            editText.setInputType(1);
            editText.setImeOptions(3);
            editText.setOnEditorActionListener(new EditorActionListener2(dispatchTask, 2));
        }

        this.progressText = (TextView)view.findViewById(R.id.txtYtlogQueryProgress);
        this.dialog = (new AlertDialog.Builder(this.activity)).setTitle(R.string.dtdu_load_ytg).setIcon(R.drawable.icon_ytgold32).setView(view).setPositiveButton(R.string.dialog_close, new DialogChoiceListener(9)).show();
        // The dismiss listener is set after show, and it receives every dismissal, including the
        // close button with listener code 9.
        this.dialog.setOnDismissListener(new DismissHandler3(20, this));
        this.stage = 1;
        startRequest();
    }

    public final void startRequest() {
        // 0 is View.VISIBLE, so progress shows while the request runs.
        this.progressText.setVisibility(0);
        TaskRunnable task = new TaskRunnable(5, this);
        AppUtils.logYtlog("doYtRequest");
        // ready is cleared before the background task starts, so it never reads true from an
        // earlier request.
        this.ready = false;
        new BackgroundTask(this, 12, task).start();
    }
}
