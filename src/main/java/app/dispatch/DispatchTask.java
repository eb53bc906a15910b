/*
 * Runs one of many small jobs chosen by an integer case id, using two untyped slots, payload and
 * context, whose real types depend on the case. A caller builds an instance with the id and two
 * objects, then hands it to a thread, a Handler or runOnUiThread, and run() casts the slots and
 * does the job. Background cases such as 12, 22 and 23 finish by posting a UiTask or DispatchTask2
 * back to the UI thread, while the others update views, adapters, maps or job state directly. Case
 * 2 reuses one instance to drain a queue, storing each polled runnable in payload. Case 4 hands a
 * job to unlockAndDispatch.
 */
package app.dispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.IntentLink;

import com.selrovio.chizroid.BluetoothAct;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import compat.ActivityCallbacks;

import download.DownloadHolder;

import scheduling.Scheduler;

import app.ui.BackgroundTask;
import app.ui.BatchLoadAdapter;
import app.ui.BatchLoadArea;
import app.ui.BatchLoader;
import app.ui.BookmarkClickListener;
import app.ui.BookmarkEntry;
import app.ui.BookmarkListAdapter;
import app.ui.BookmarkListAdapter2;
import app.ui.BookmarkLoadTask;
import app.ui.BookmarkRowAdapter;
import app.ui.BookmarkRunner;
import app.ui.BookmarkStorage;
import app.ui.BookmarkTaskRunnable;
import app.ui.CheckedModeListener;

import app.ui.DetachSafeProgressDialog;
import app.ui.DialogClickHandler;
import app.ui.DialogClickListener;
import app.ui.DialogClickListener3;
import app.ui.DispatchTask2;
import app.ui.FinishTarget;
import app.ui.GroupListDialog;
import app.ui.LocationLoaderThread;
import app.ui.MapItemsLoader;
import app.ui.MergeDialogTask;
import app.ui.MultiCallback;
import app.ui.MultiCallback2;
import app.ui.Pair;
import app.ui.PairCallback;
import app.ui.PhotoUpdateTask;
import app.ui.RadioFilterWorker;
import app.ui.TrackTabDialog;
import app.ui.ViewClickHandler;
import app.ui.Waypoint;
import app.ui.YtlogObserver;

public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(); any value other than 0 to 28 falls to the default branch, which
     * treats the slots as a progress dialog and its message text.
     */
    public final int caseId;
    /**
     * Second object slot, typed per case, for example a Handler in case 28, a worker.TaskQueue in
     * case 2 or a Typeface in case 0.
     */
    public final Object context;
    /**
     * Not final because case 2 overwrites it with each runnable it polls from the queue.
     */
    public Object payload;

    /**
     * Takes the slots in payload-first order; a caller that swaps payload and context makes the
     * casts in run() throw ClassCastException.
     */
    public DispatchTask(Object payload, int caseId, Object context) {
        this.caseId = caseId;
        this.payload = payload;
        this.context = context;
    }

    /**
     * Takes the same fields with context first, so each caller must match its argument order to
     * the constructor it picks.
     */
    public DispatchTask(Object context, Object payload, int caseId, boolean ignored) {
        this.caseId = caseId;
        this.context = context;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Each case casts payload and context to the types it expects; return and break both end
        // run() because nothing follows the switch.
        switch (this.caseId) {
            case 28: {
                // Payload is the activity and context the handler, and both go straight to
                // trimCache.
                MainAct activity = (MainAct) this.payload;
                Handler handler = (Handler) this.context;
                CyberJpMapView.trimCache(activity, handler);
                return;
            }
            case 27: {
                // Posts the runnable held in context onto the handler in payload, so it runs later
                // on that handler's thread.
                Handler handler = (Handler) this.payload;
                Runnable task = (Runnable) this.context;
                handler.post(task);
                return;
            }
            case 26: {
                PhotoUpdateTask outer = (PhotoUpdateTask) this.context;
                MainAct activity = (MainAct) outer.owner;
                Pair pair = (Pair) this.payload;
                // Stores the pair under the outer task's photo id in the activity's syncMap; a
                // later pair for the same id replaces the earlier one.
                activity.syncMap.put(outer.photoId, pair);
                break;
            }
            case 25: {
                LocationLoaderThread outer = (LocationLoaderThread) this.context;
                // Sets the item's extra field to the localized load-error string for the item in
                // payload.
                String text = ((BookmarkAct) outer.activity).getString(R.string.ba_address_loaderror);
                Waypoint item = (Waypoint) this.payload;
                item.extra = text;
                return;
            }
            case 24: {
                MultiCallback2 outer = (MultiCallback2) this.payload;
                app.ui.DispatchTask target = (app.ui.DispatchTask) outer.target;
                MainAct activity = (MainAct) target.owner;
                // Skips the update once the activity is finishing, so a late result does not touch
                // a closing screen.
                if (!activity.isFinishing()) {
                    ArrayList<Waypoint> list = (ArrayList<Waypoint>) this.context;
                    MainAct owner = (MainAct) target.owner;
                    // The list is assigned before refreshSafely and updateMapMode run, so both see
                    // the new bookmarks.
                    owner.bookmarkList = list;
                    owner.refreshSafely();
                    owner.updateMapMode(false);
                }
                return;
            }
            case 23: {
                // SDカードと設定からブックマークを集め、先頭20件の一覧を作る
                Activity activity = (Activity) this.payload;
                List<Waypoint> list = new ArrayList<>();

                String dataDir = SdCardManageAct.getSdBookmarkPath(activity);
                // Probes numbered bookmark files 0 to 199 in the bookmark directory; missing
                // numbers are skipped, so gaps are allowed, and no index above 199 is read.
                for (int i = 0; i < 200; i++) {
                    String filePath = BookmarkStorage.getBookmarkFilePath(dataDir, i);
                    File bookmarkFile = new File(filePath);
                    if (bookmarkFile.exists()) {
                        BookmarkStorage.logBookmarkDebug("exists:" + bookmarkFile.getAbsolutePath());
                        List<Waypoint> fromFile = BookmarkStorage.readAllPosList(bookmarkFile);
                        list.addAll(fromFile);
                    }
                }
                BookmarkStorage.logBookmarkDebug("SD all:" + list.size());

                // Second source: a meta string in preferences, one line per file with
                // tab-separated fields; blank meta skips this part, and lines with fewer than
                // three fields are ignored.
                SharedPreferences legacyPrefs = activity.getSharedPreferences("CMETA", 0);
                String metaStr = legacyPrefs.getString("0", "");
                BookmarkStorage.logBookmarkDebug("Pref meta:" + metaStr);
                if (!TextUtils.isEmpty(metaStr)) {
                    String[] metaLines = metaStr.split("\n");
                    for (int i = 0; i < metaLines.length; i++) {
                        String[] metaParts = metaLines[i].split("\t");
                        if (metaParts.length >= 3) {
                            BookmarkStorage.logBookmarkDebug("Pref fno:" + metaParts[0]);
                            try {
                                // A first field that is not a number throws NumberFormatException,
                                // and the catch below drops only that line while later lines are
                                // still read.
                                int no = Integer.parseInt(metaParts[0]);
                                // In each numbered preferences file the key is the bookmark line
                                // and the value its name; both are cast to String before parsing.
                                Map<String, ?> prefs = BookmarkStorage.getPosPrefs(activity, no).getAll();
                                Iterator<? extends Map.Entry<String, ?>> itr = prefs.entrySet().iterator();
                                while (itr.hasNext()) {
                                    Map.Entry<String, ?> e = itr.next();
                                    String bmLine = (String) e.getKey();
                                    String bmName = (String) e.getValue();
                                    Waypoint item = BookmarkStorage.parseBookmark(bmLine, bmName);
                                    list.add(item);
                                }
                            } catch (NumberFormatException e) {
                                // skip
                            }
                        }
                    }
                }

                // Preview shows at most 20 items, each as a bullet, name and comment with no
                // separator; 25 items give 20 lines plus a trailing ellipsis, exactly 20 give 20
                // lines and no ellipsis.
                StringBuilder sb = new StringBuilder();
                int max = 20;
                for (int i = 0; i < Math.min(max, list.size()); i++) {
                    Waypoint item = list.get(i);
                    sb.append("・");
                    sb.append(item.name);
                    sb.append(item.comment);
                    sb.append("\n");
                }
                if (list.size() > max) {
                    sb.append("・・・");
                }

                // The full list, file entries first and then preference entries, goes to the UI
                // thread with the preview text in UiTask mode 4.
                UiTask ui = new UiTask(this, list, sb, 4);
                activity.runOnUiThread(ui);
                return;
            }
            case 22: {
                // 名前と登録日時が重複しないように調整してから保存する
                DialogClickListener3 listener = (DialogClickListener3) this.context;

                // The listener's owner is a UiTask whose primary slot holds the bookmark list and
                // whose owner is a DispatchTask carrying the activity as payload.
                UiTask task = (UiTask) listener.owner;

                try {
                    ArrayList<Waypoint> list = (ArrayList<Waypoint>) task.primary;
                    int size = list.size();
                    // nameSet starts empty, so names are made unique only within this batch,
                    // whereas registration times are checked against the stored dates too.
                    HashSet<String> nameSet = new HashSet<>(size);
                    Set<Long> regDateSet = BookmarkStorage.getRegDates((Activity) ((DispatchTask) task.owner).payload);

                    ArrayList<Waypoint> items = (ArrayList<Waypoint>) task.primary;
                    Iterator<Waypoint> items1 = items.iterator();
                    while (items1.hasNext()) {
                        Waypoint item = items1.next();

                        int cnt = 1;
                        String item1 = item.name;
                        String name = item1;
                        // The counter restarts at 1 for each item; three items named A become A, A
                        // (1) and A (2).
                        while (nameSet.contains(name)) {
                            name = item1 + " (" + cnt + ")";
                            cnt++;
                        }
                        BookmarkStorage.logBookmarkDebug("unique name:" + name);
                        nameSet.add(name);
                        item.name = name;

                        Date regDate = item.time;
                        long msec = regDate.getTime();
                        // Bumps the time by one millisecond until it is free; if 1000 and 1001 are
                        // taken, an item at 1000 gets 1002, and adding it to the set keeps later
                        // items off it.
                        while (regDateSet.contains(msec)) {
                            msec++;
                        }
                        BookmarkStorage.logBookmarkDebug("unique regDate:" + new Date(msec));
                        regDateSet.add(msec);
                        item.time = new Date(msec);
                    }

                    Activity act2 = (Activity) ((DispatchTask) task.owner).payload;
                    String str = (String) listener.extra;
                    // The target group is found or created by the name held in listener.extra
                    // before merging, so the items are saved into that group id.
                    int targetId = BookmarkAct.findOrCreateGroup(act2, str);

                    BookmarkStorage.mergeAndSave((Activity) ((DispatchTask) task.owner).payload, (ArrayList<Waypoint>) task.primary, targetId, false, false);
                } catch (Throwable e) {
                    // 失敗を UI スレッドへ通知する
                    Activity activity3 = (Activity) ((DispatchTask) task.owner).payload;
                    // On failure, reports false through UiTask mode 2 before rethrowing, so the UI
                    // hears of it even though the throwable then leaves run().
                    app.ui.UiTask uiTask = new app.ui.UiTask(this, false, 2);
                    activity3.runOnUiThread(uiTask);
                    throw e;
                }
                // 成功を UI スレッドへ通知する
                Activity activity3 = (Activity) ((DispatchTask) task.owner).payload;
                // The success path reports true through the same mode-2 UiTask after the merge has
                // returned.
                app.ui.UiTask uiTask = new app.ui.UiTask(this, true, 2);
                activity3.runOnUiThread(uiTask);
                return;
            }
            case 21: {
                BookmarkClickListener outer = (BookmarkClickListener) this.context;
                BookmarkRowAdapter rowAdapter = outer.panel;
                Context activity = rowAdapter.activity;
                BookmarkEntry item = (BookmarkEntry) this.payload;
                String alarmMsg = activity.getString(R.string.ma_t_alarm_set, item.name);
                // Duration 0 is Toast.LENGTH_SHORT; the message embeds the entry's name.
                Toast.makeText(activity, alarmMsg, 0).show();
                // The row's checked flag is set only while the dialog state exists; its index
                // comes from the entry's position in the adapter items, and observers are notified
                // afterwards.
                if (BookmarkEntry.dialogState != null) {
                    BookmarkRowAdapter rowAdapter2 = outer.panel;
                    int index = rowAdapter2.items.indexOf(item);
                    rowAdapter2.checkedFlags[index] = true;
                    rowAdapter2.notifyObservers();
                }
                return;
            }
            case 20: {
                // ルート一覧が表示中なら更新する
                TrackTabDialog dialogState = BookmarkEntry.dialogState;
                // Rebuilds only when the route list exists and is shown; the new adapter is kept
                // in dialogState, and setupListView runs after setAdapter.
                if (dialogState != null && dialogState.routeList != null && dialogState.routeList.isShown()) {
                    MapItemsLoader loadTask = (MapItemsLoader) this.context;
                    ArrayList<BookmarkEntry> entries = (ArrayList<BookmarkEntry>) this.payload;
                    MainAct mainAct = loadTask.activity;
                    BookmarkListAdapter adapter = new BookmarkListAdapter(mainAct, entries);
                    BookmarkEntry.dialogState.routeAdapter = adapter;
                    BookmarkEntry.dialogState.routeList.setAdapter(adapter);
                    BookmarkEntry.setupListView(mainAct, BookmarkEntry.dialogState.routeList);
                }
                return;
            }
            case 19: {
                // ウェイポイント一覧が表示中なら更新する
                TrackTabDialog dialogState = BookmarkEntry.dialogState;
                // Same as the route case but for the waypoint list, storing the adapter in
                // waypointAdapter.
                if (dialogState != null && dialogState.waypointList != null && dialogState.waypointList.isShown()) {
                    MapItemsLoader loadTask = (MapItemsLoader) this.context;
                    ArrayList<BookmarkEntry> entries = (ArrayList<BookmarkEntry>) this.payload;
                    MainAct mainAct = loadTask.activity;
                    BookmarkListAdapter adapter = new BookmarkListAdapter(mainAct, entries);
                    BookmarkEntry.dialogState.waypointAdapter = adapter;
                    BookmarkEntry.dialogState.waypointList.setAdapter(adapter);
                    BookmarkEntry.setupListView(mainAct, BookmarkEntry.dialogState.waypointList);
                }
                return;
            }
            case 18: {
                BackgroundTask task = (BackgroundTask) this.context;
                // Dismisses the progress dialog first, then shows the message as a long toast
                // (duration 1) only when it is not null.
                BookmarkStorage.dismissSafely((DetachSafeProgressDialog) task.argument);
                DialogClickHandler handler = (DialogClickHandler) task.target;
                String msg = (String) this.payload;
                if (msg != null) {
                    Toast.makeText(((MergeDialogTask) handler.dep1).context, msg, 1).show();
                }
                BookmarkRunner r1 = ((MergeDialogTask) handler.dep1).importData;
                // Runs the import runnable when one is set; with none the case just ends.
                if (r1 != null) {
                    r1.run();
                    return;
                }
                break;
            }
            case 17: {
                String str = (String) this.payload;
                Activity activity = ((FinishTarget) this.context).activity;
                // The close button gets DialogClickListener case 9 bound to this task, so the
                // click handler can reach it.
                new AlertDialog.Builder(activity).setTitle(R.string.bfi_importfile).setMessage(str).setPositiveButton(R.string.dialog_close, new DialogClickListener(9, this)).show();
                break;
            }
            case 16: {
                Bitmap img = (Bitmap) this.payload;
                UiTask task2 = (UiTask) this.context;
                ImageView view = (ImageView) task2.owner;
                // The UiTask's owner is the ImageView; the click handler is case 2 bound to this
                // task, so it can reach the bitmap through payload.
                view.setImageBitmap(img);
                view.setOnClickListener(new ViewClickHandler(2, this));
                return;
            }
            case 15: {
                // Passes a DispatchTask2 case 27 bound to this task as the follow-up for the
                // settings dialog.
                DispatchTask2 next = new DispatchTask2(27, this);
                Activity activity = (Activity) this.payload;
                YtlogObserver.showAutoHideSettings(activity, next);
                return;
            }
            case 14: {
                BookmarkListAdapter2 wrapper = (BookmarkListAdapter2) this.context;
                BookmarkAct activity = wrapper.activity;
                LocationLoaderThread loader = activity.addressLoader;
                // Registers the TextView under the activity's dummyItem only when the loader and
                // its map both exist; a later call replaces the earlier view for that key.
                if (loader != null) {
                    Waypoint dummy = activity.dummyItem;
                    TextView tv = (TextView) this.payload;
                    ConcurrentHashMap<Waypoint, TextView> cache = (ConcurrentHashMap<Waypoint, TextView>) loader.imageCache;
                    if (cache != null) {
                        cache.put(dummy, tv);
                    }
                }
                return;
            }
            case 13: {
                Activity activity = ((BookmarkLoadTask) this.context).activity;
                BookmarkLoadTask loadTask = (BookmarkLoadTask) this.context;
                PairCallback pair = loadTask.callback;
                GroupListDialog groupDialog = (GroupListDialog) this.payload;
                // Shows the group dialog with the load task's callback; the other arguments are
                // null or false.
                groupDialog.show(activity, null, pair, null, false);
                return;
            }
            case 12: {
                DialogClickListener3 listener = (DialogClickListener3) this.context;
                EcBlockGroup outer = (EcBlockGroup) listener.owner;
                try {
                    // Deletes each group id from listener.extra in list order, passing the
                    // activity's group map and marked list.
                    ArrayList<Integer> list = (ArrayList<Integer>) listener.extra;
                    Iterator<Integer> itr = list.iterator();
                    while (itr.hasNext()) {
                        int id = itr.next().intValue();
                        BookmarkAct activity2 = (BookmarkAct) outer.activity;
                        BookmarkAct.deleteGroup(activity2, activity2.groupMap, id, activity2.markedList);
                    }
                } finally {
                    // UIスレッドへ戻す
                    BookmarkAct activity3 = (BookmarkAct) outer.activity;
                    // Sits in finally, so DispatchTask2 case 21 reaches the UI thread even when a
                    // delete throws, and the exception still propagates afterwards.
                    DispatchTask2 next2 = new DispatchTask2(21, this);
                    activity3.runOnUiThread(next2);
                }
                return;
            }
            case 11: {
                String msg = (String) this.payload;
                RadioFilterWorker filterWorker = (RadioFilterWorker) this.context;
                CheckedModeListener listener = (CheckedModeListener) filterWorker.modeListener;
                // Writes the message into the mode listener's input field.
                listener.inputText.setText(msg);
                return;
            }
            case 10: {
                BookmarkAct activity = (BookmarkAct) this.context;
                Handler handler = activity.handler;
                String name = (String) this.payload;
                // Reads the static voiceText, centerX, centerY and pendingColor when the task
                // runs, not when it was built, so later changes to them are picked up.
                String note = BookmarkAct.voiceText;
                int group = activity.groupId;
                double x = BookmarkAct.centerX;
                double y = BookmarkAct.centerY;
                MultiCallback cb = new MultiCallback(2, this);
                short color = BookmarkAct.pendingColor;
                // Passes MultiCallback case 2 bound to this task as the dialog callback; the time
                // and count arguments are zero.
                BookmarkAct.showRegisterDialog(activity, handler, name, note, group, x, y, 0L, 0, false, cb, false, color);
                return;
            }
            case 9: {
                File file = (File) this.payload;
                BookmarkAct activity = (BookmarkAct) ((BookmarkTaskRunnable) this.context).owner.owner;
                // Starts the receive screen for the file with request code 104, which the
                // activity's result handling must match.
                BluetoothAct.launchForResult(activity, file, R.string.bta_recv_wait2, 104);
                return;
            }
            case 8: {
                BackgroundTask task = (BackgroundTask) this.context;
                BatchLoadAdapter adapter = (BatchLoadAdapter) task.target;
                String timestamp = (String) this.payload;
                // Stores the payload string in cacheMap keyed by the area's timestamp field, then
                // saves the area.
                adapter.owner.cacheMap.put(((BatchLoadArea) task.argument).timestamp, timestamp);
                BatchLoadArea area = (BatchLoadArea) task.argument;
                BatchLoader.saveArea(adapter.owner.activity, area, false);
                // 全て完了したら button を変える
                if (adapter.owner.cacheMap.size() == adapter.owner.items.size() - 1) {
                    BatchLoader owner = adapter.owner;
                    TextView btn = owner.button;
                    if (btn != null) {
                        // Clears the refreshing flag together with the button text, only when a
                        // button exists.
                        owner.refreshing = false;
                        btn.setText(R.string.bl_refresh);
                    }
                }
                // Notifies each registered observer so the list redraws, then clears
                // searchStarted.
                HashSet<DataSetObserver> observers = (HashSet<DataSetObserver>) adapter.observers;
                Iterator<DataSetObserver> iterator = observers.iterator();
                while (iterator.hasNext()) {
                    DataSetObserver observer = iterator.next();
                    observer.onChanged();
                }
                adapter.searchStarted = false;
                return;
            }
            case 7: {
                // 停止メソッドをリフレクションで呼ぶ
                Object target = this.payload;
                Object token = this.context;
                try {
                    // Prefers the stop method that takes a reason string when it was found,
                    // otherwise calls the two-argument form.
                    Method stopWithReason = compat.Recreator.stopWithReason;
                    if (stopWithReason != null) {
                        stopWithReason.invoke(target, token, Boolean.FALSE, "AppCompat recreation");
                    } else {
                        Method stopSimple = compat.Recreator.stopSimple;
                        stopSimple.invoke(target, token, Boolean.FALSE);
                    }
                } catch (RuntimeException e) {
                    // A plain RuntimeException whose message starts with "Unable to stop" is
                    // rethrown; other RuntimeExceptions are dropped and other throwables are
                    // logged.
                    if (e.getClass() == RuntimeException.class
                            && e.getMessage() != null
                            && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                } catch (Throwable t) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t);
                }
                break;
            }
            case 6: {
                Application application = (Application) this.payload;
                ActivityCallbacks callbacks = (ActivityCallbacks) this.context;
                // Payload is the Application and context the callbacks object to unregister.
                application.unregisterActivityLifecycleCallbacks(callbacks);
                break;
            }
            case 5: {
                ActivityCallbacks callbacks = (ActivityCallbacks) this.payload;
                Object activity = this.context;
                // Stores the activity from context on the callbacks object in payload.
                callbacks.activity = activity;
                break;
            }
            case 4: {
                // Adds the job to the gate's queue under the gate's lock.
                unlockAndDispatch();
                return;
            }
            case 3: {
                // For a cancelled job, done is checked and set under the job's lock, so this path
                // calls finish at most once, and finish runs outside the lock.
                if (((tasks.Job) this.payload).cancelled) {
                    tasks.Job job = ((tasks.Holder) this.context).job;
                    Object obj;
                    obj = job.lock;
                    synchronized (obj) {
                        if (job.done) {
                            return;
                        }
                        job.done = true;
                        job.cancelled = true;
                    }
                    job.dispatcher.finish(job);
                    return;
                }

                Object result;
                try {
                    // Runs the continuation on the job; a WrappedError passes its cause to fail
                    // when that cause is an Exception, otherwise the wrapper itself.
                    result = ((tasks.Holder) this.context).task.then((tasks.Job) this.payload);
                } catch (tasks.WrappedError e) {
                    tasks.WrappedError wrapped = e;
                    if (wrapped.getCause() instanceof Exception) {
                        ((tasks.Holder) this.context).job.fail((Exception) wrapped.getCause());
                        return;
                    }
                    ((tasks.Holder) this.context).job.fail(wrapped);
                    return;

                } catch (Exception e) {
                    ((tasks.Holder) this.context).job.fail(e);
                    return;
                }

                ((tasks.Holder) this.context).job.complete(result);
                return;
            }
            case 2: {
                // 16件処理しても残っていれば再スケジュールする
                int count = 0;
                do {
                    try {
                        ((Runnable) this.payload).run();
                    } catch (Throwable t) {
                        DownloadHolder.logError(logging.LogTag.TAG, t);
                    }
                    Runnable next = ((worker.TaskQueue) this.context).poll();
                    if (next == null) {
                        return;
                    }
                    this.payload = next;
                } while (++count < 16);

                worker.TaskQueue queue = (worker.TaskQueue) this.context;
                Scheduler scheduler = queue.scheduler;
                scheduler.reschedule(queue, this);
                return;
            }
            case 1: {
                java.util.function.Consumer<Object> holder = (java.util.function.Consumer<Object>) this.payload;
                // Hands the context object to the consumer held in payload.
                holder.accept(this.context);
                return;
            }
            case 0: {
                font.MapListener listener = (font.MapListener) this.payload;
                TextView textView = (TextView) listener.textView;
                // Applies the typeface only when the listener still has a text view.
                if (textView != null) {
                    textView.setTypeface((Typeface) this.context);
                    return;
                }
                break;
            }
            default: {
                ProgressDialog dialog = (ProgressDialog) this.payload;
                // Updates the message only when the dialog exists and is showing; otherwise
                // nothing happens.
                if (dialog != null && dialog.isShowing()) {
                    dialog.setMessage((String) this.context);
                    return;
                }
                return;
            }
        }
    }

    private final void unlockAndDispatch() {
        // Synchronizing on the gate's lock keeps this add from overlapping other code that locks
        // the same object around the queue.
        synchronized (((tasks.Gate) this.context).lock) {
            ((tasks.Gate) this.context).queue.add((tasks.Job) this.payload);
        }
    }
}
