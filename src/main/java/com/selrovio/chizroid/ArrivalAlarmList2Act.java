/*
 * Shows the stored arrival alarms as swipeable pages, one list per bookmark group, and lets the
 * user sort, batch-edit, delete, import and export them as CSV. onCreate wires the buttons and the
 * ViewPager. onResume either runs a pending import or reloads the lists through reloadTask or
 * groupReloadTask. loadGroupAdapter fills one page by filtering the stored alarm list through
 * sortedAlarms, the map from an alarm's coordinate key to its bookmark. Deletions and attribute
 * edits go back to the store through YtlogObserver and keep positionIndex, the map from coordinate
 * key to stored index, in step. Scroll state is saved in onPause and restored only when returning
 * from a picker, via the "p2" flag.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.ui.SpeechHelper;

import java.io.File;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import app.ui.AdapterUpdater;
import app.ui.AlarmDialogClickListener;
import app.ui.AlarmDismissListener;
import app.ui.ArrivalAlarmComparator;
import app.ui.AlarmListClickListener;
import app.ui.AlarmListTask;
import app.ui.AppUtil;
import app.ui.AppUtils;
import app.ui.ArrivalAlarmAdapter;
import app.ui.ArrivalAlarmCancelListener;
import app.ui.ArrivalAlarmClickListener;
import app.ui.ArrivalAlarmDialogListener;
import app.ui.BookmarkDialogClick;
import app.ui.BookmarkEntry;
import app.ui.BookmarkStorage;
import app.ui.ChizTask;
import app.ui.ClickHandler;
import app.ui.DetachSafeProgressDialog;
import app.ui.DistanceComparator;
import app.ui.GeoJsonUtil;
import app.ui.MediaStopCancelListener;
import app.ui.MultiCallback;
import app.ui.MultiTouchListener;
import app.ui.OptionClickListener;
import app.ui.Pair;
import app.ui.ScrollListener;
import app.ui.SettingsStore;
import app.ui.StorageFile;
import app.ui.TtsInitListener;
import app.ui.ViewUtil;
import app.ui.Waypoint;
import app.ui.YtlogObserver;

import app.ui.SortComparator;

public class ArrivalAlarmList2Act extends Activity {

    /**
     * Radio button id last chosen for the batch dialog's radius group; 0 means select the first
     * button. soundOption and speakOption work the same way.
     */
    public static int radiusOption;
    public static int soundOption;
    public static int speakOption;
    /**
     * Range prefilled into the batch dialog, but only when greater than zero.
     */
    public static int batchRange;
    /**
     * Sound URI used as the batch dialog's play-button tag when no ringtone was just picked.
     */
    public static String defaultSoundUri;
    public static boolean soundPlaying;
    // 一括編集時の共通読み上げ文字列
    public static String speakWord;

    /**
     * Static, so one player is shared by every instance; stopAlarmSound stops and releases it.
     */
    public static MediaPlayer alarmPlayer;

    public float paramX;
    public float paramY;
    public float originX;
    public float originY;
    /**
     * Stays -1 when the intent has no extras; if extras exist but lack "P5", onCreate sets it to
     * -100.
     */
    public int initialIndex = -1;
    public boolean fromBookmark;
    public File importFile;

    public boolean useAltSetting;

    public String lastKey;


    public LinearLayout headerSpacer;

    public static final Pattern NUMERIC_PATTERN = Pattern.compile("^[0-9]+$");

    public ArrivalAlarmAdapter adapter;
    public ArrayList<Waypoint> alarmList;
    public ListView listView;

    public int currentPos;
    public int currentGroup;
    /**
     * Maps alarmKey strings to the bookmark Waypoint for that point, as built by buildAlarmMap;
     * null until the first full reload.
     */
    public ConcurrentHashMap sortedAlarms;
    /**
     * Maps alarmKey strings to the index in the stored alarm list; deleteAlarms relies on it to
     * find which stored rows to remove.
     */
    public ConcurrentHashMap positionIndex;
    /**
     * Holds adapter positions, not stored indices, of the rows checked in batch mode.
     */
    public TreeSet<Integer> selectedSet;
    public boolean batchMode;
    /**
     * Index of the row whose sound is playing; -1 means none.
     */
    public int playingIndex = -1;
    public SpeechHelper tts;
    /**
     * Items kept so the batch dialog can be reopened after the ringtone picker returns with
     * request code 12.
     */
    public static ArrayList batchList;

    /**
     * Set when a file is chosen under request code 11, then consumed by the next onResume.
     */
    public boolean importPending;

    // 行表示の更新中
    public volatile boolean refreshing;

    /**
     * Not touched in this class.
     */
    public int pendingSelect;

    public ViewPager viewPager;
    public AdapterUpdater pagerAdapter;
    /**
     * groupIndexMap maps a pager page number to a group id, and groupNames maps a group id to a
     * String array whose first element is the shown name.
     */
    public ArrayList groupList;
    public LinkedHashMap groupNames;
    public HashMap groupIndexMap;
    public int currentSort;

    /**
     * Mode 1 is the full reload onResume runs while sortedAlarms is null; mode 2 is the reload it
     * runs afterwards.
     */
    public final AlarmListTask reloadTask = new AlarmListTask(this,1);
    public final AlarmListTask groupReloadTask = new AlarmListTask(this,2);

    /**
     * Keyed by group id, so each pager page keeps its own adapter and ListView.
     */
    public final HashMap adapters = new HashMap();
    public final HashMap<Integer, ListView> listViews = new HashMap();

    public static boolean debug;
    // read by MainAct when the list returns a point
    public static boolean active;

    @SuppressWarnings("unchecked")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debug = AppUtil.isDebuggable(this);
        Intent i = getIntent();
        if (i != null && i.getExtras() != null) {
            // P1 to P4 default to 0 when absent; originX/originY are later used as the reference
            // point for distance sorting.
            paramX = i.getExtras().getFloat("P1", 0);
            paramY = i.getExtras().getFloat("P2", 0);
            logDebug("paramX=" + this.paramX + ",paramY=" + this.paramY);
            originX = i.getExtras().getFloat("P3", 0);
            originY = i.getExtras().getFloat("P4", 0);
            initialIndex = i.getExtras().getInt("P5", -100);
            fromBookmark = i.getExtras().getBoolean("P6");
            String impFileName = i.getExtras().getString("P7");
            // An import file name makes onResume offer to import that file instead of showing the
            // normal reload.
            if (!TextUtils.isEmpty(impFileName)) {
                importFile = new File(impFileName);
            }
        }

        // Cleared on every create, so no key from an earlier instance is carried over.
        lastKey = null;

        useAltSetting = YtlogObserver.isYtlogAvailableFor(this);

        setContentView(R.layout.arrivalalarm2);
        ViewUtil.prepareRootView(findViewById(R.id.flMain));

        final float density = AppUtil.getDisplayMetrics(this).density;
        headerSpacer = new LinearLayout(this);
        // A 1-pixel-wide spacer 50 dp tall; at density 2.0 that is 100 pixels.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(1,(int)(50*density));
        headerSpacer.setLayoutParams(lp);

        //アラーム読込ボタン処理
        findViewById(R.id.btnAlarmFile).setOnClickListener(new ArrivalAlarmClickListener(this,0));

        //ソート処理
        final View.OnClickListener btnListner = new ArrivalAlarmClickListener(this,1);
        View btnGroupList = findViewById(R.id.btnBkGroupList);
        btnGroupList.setOnClickListener(btnListner);

        findViewById(R.id.btnBkSort).setOnClickListener(new ArrivalAlarmClickListener(this,2));

        //一括編集処理
        this.selectedSet = new TreeSet();
        batchMode = false;

        // The batch bar starts hidden; toggleBatchMode swaps it with the footer buttons.
        findViewById(R.id.btnBkBatch).setOnClickListener(new ArrivalAlarmClickListener(this,3));
        final View batchLayout = findViewById(R.id.llBatchEditButtons);
        batchLayout.setVisibility(View.GONE);

        this.selectedSet = new TreeSet();
        batchMode = false;

        findViewById(R.id.btnBatchCancel).setOnClickListener(new ArrivalAlarmClickListener(this,4));
        findViewById(R.id.btnBatchAll).setOnClickListener(new ArrivalAlarmClickListener(this,5));
        findViewById(R.id.ibtnBEditEdit).setOnClickListener(new ArrivalAlarmClickListener(this,6));
        findViewById(R.id.ibtnBEditDelete).setOnClickListener(new ArrivalAlarmClickListener(this,7));

        // Page changes and touches on the pager are handled by MultiCallback and
        // MultiTouchListener, both created with code 0.
        pagerAdapter =new AdapterUpdater(this, 0);
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new MultiCallback(0, this));
        viewPager.setOnTouchListener(new MultiTouchListener(0, this));




        // Shows a 5-second message when in debug mode or on Android 10 or later, and the named
        // package is not installed at version 9011 or above.
        if((MainAct.debugMode || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && !AppUtil.isPackageAtLeast(9011, this, "com.selrovio.ytlog_g")){
            ViewUtil.showTimedMessage(this, new Handler(), getString(R.string.yq_t_ytlogver), null, 5000, null);
        }


    }

    @Override
    public final void onPause() {
        logDebug("onPause");
        // The sound is stopped first so no playback continues once the activity is no longer in
        // the foreground.
        stopAlarmSound();
        if (tts != null) {
            // Speaking is stopped and the engine shut down under the helper's lock; onResume
            // builds a new engine because tts is set to null here.
            synchronized (tts.lock) {
                try {
                    if (tts.tts != null && ((TextToSpeech) tts.tts).isSpeaking()) ((TextToSpeech) tts.tts).stop();
                    if (tts.tts != null) ((TextToSpeech) tts.tts).shutdown();
                    tts.tts = null;
                } catch (Throwable t) {
                }
            }
            tts = null;
        }
        if(this.listView!=null) {
            // The first visible row goes under "p1" and the pager page under "p3"; readScrollState
            // returns them as (page, row).
            int current = this.listView.getFirstVisiblePosition();
            SharedPreferences sp = this.getSharedPreferences("AAL2A", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            e.putInt("p1", current);
            e.putInt("p3", this.currentPos);
            e.commit();
        }
        // Clearing "p2" here means a later plain resume skips scroll restore; onActivityResult
        // sets it true again, and it runs before onResume.
        setAlarmFlag(this, false); //fromPreviewはここでfalseに。
        super.onPause();
    }

    /**
     * Stores whether the next return should restore the scroll state; readScrollState checks the
     * flag.
     */
    public static void setAlarmFlag(Context act, boolean fromPreview) {
        SharedPreferences sp = act.getSharedPreferences("AAL2A", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("p2", fromPreview);
        e.commit();
    }
    @Override
    public final void onResume() {
        super.onResume();
        logDebug("onResume");
        // A new engine is made on each resume after onPause shut the old one down; failures leave
        // tts.tts null.
        if (tts == null) {
            tts = new SpeechHelper(this);
            try {
                tts.tts = new TextToSpeech(this, new TtsInitListener(tts));
            } catch (Throwable t) {
            }
        }
      // Import from an intent file takes priority over everything else; if the file yields no
      // alarms, the activity finishes.
      if(this.importFile!=null){
	    List list = ArrivalAlarmList2Act.loadAlarmsFromFile(this.importFile);
	    if(!list.isEmpty()){
		    AlertDialog.Builder al = new AlertDialog.Builder(this);
	        al.setTitle(R.string.dialog_confirm);
	        al.setMessage(R.string.aala_import_dm);
	        al.setPositiveButton(R.string.dialog_ok, new AlarmListClickListener(this,list,1));
	        al.setNegativeButton(R.string.dialog_cancel, new ArrivalAlarmDialogListener(this,1));
	        AlertDialog dl = al.show();
	        dl.setOnCancelListener(new ArrivalAlarmCancelListener(this,1));
	    }else{
	        finish();
	    }
    }else{
      // Reached after a file was picked for import: the saved path is read back from the "AALIMP"
      // setting.
      if (importPending) {
        importPending = false;
        String importFileName = SettingsStore.getPrefString(this, "AALIMP");
        if (!TextUtils.isEmpty(importFileName)) {
            List list = ArrivalAlarmList2Act.loadAlarmsFromFile(new File(importFileName));

            if (!list.isEmpty()) {
                final ArrayList curList = YtlogObserver.loadArmList(this);
                // An empty store is replaced without asking; otherwise a confirmation dialog runs
                // the import in mode 0.
                if (curList.isEmpty()) {
                    //もし登録が１件もなければ無条件に置き換える
                    importAlarms(list,reloadTask);
                } else {
                    AlertDialog.Builder al = new AlertDialog.Builder(this);
                    al.setTitle(R.string.dialog_confirm);
                    al.setMessage(R.string.aala_import_dm);
                    al.setPositiveButton(R.string.dialog_ok, new AlarmListClickListener(this,list,0));
                    al.setNegativeButton(R.string.dialog_cancel, new ArrivalAlarmDialogListener(this,0));
                    AlertDialog dl = al.show();
                    dl.setOnCancelListener(new ArrivalAlarmCancelListener(this,0));
                }
            }
        }
      }else{
        // The first resume does a full reload; later resumes only reload the groups.
        if(this.sortedAlarms==null) {
            this.reloadTask.run();
        } else {
            this.groupReloadTask.run();
        }
      }
    }
   }

    @Override
    public final void onStop() {
        logDebug("onStop");
        super.onStop();
    }




    /**
     * Shows a progress dialog and hands the list, the dialog and the callback to a ChizTask
     * started in mode 0; the callback is the reload to run afterwards.
     */
    public final void importAlarms(final List list,final Runnable callBack) {
        DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog(this, getString(R.string.yrrx_savegpx1));
        progress.show();
        new ChizTask(this, list, progress, callBack, 0).start();
    }

    /**
     * Reads the text in the format writeAlarmsCsv writes. Each line is lat,lon in integer
     * millionths of a degree, then name, and optionally mode, sound, and note fields.
     * "12345678,-98765432,Home,2" gives lat 12.345678, lon -98.765432, name "Home", mode 2. A
     * missing file returns the immutable empty list.
     */
    public static List loadAlarmsFromFile(File file) {
        if (!file.exists()) return Collections.EMPTY_LIST;
        ArrayList emptyList = new ArrayList();
        String impStr = BookmarkStorage.readFileTextDetect(file);
        logDebug("ld:" + file.getAbsolutePath());
        String[] ls = TextUtils.split(impStr, "\n");
        logDebug("ln:" + ls.length);
        for (String s : ls) {
            // Trimming strips the "\r" left by the CRLF line endings that writeAlarmsCsv writes.
            s = s.trim();
            String[] ss = TextUtils.split(s, ",");
            // Lines with fewer than three fields are skipped. A parse error skips only that line,
            // and a row with an empty name is dropped.
            if (ss.length >= 3) {
                try {
                    Waypoint wp = new Waypoint();
                    wp.lat = Integer.parseInt(ss[0]) / 1E6f;
                    wp.lon = Integer.parseInt(ss[1]) / 1E6f;
                    wp.name = ss[2];
                    if (ss.length > 3) wp.mode = Integer.parseInt(ss[3]);
                    if (ss.length > 4) wp.photo = ss[4];
                    if (ss.length > 5) wp.note = ss[5];
                    if (!TextUtils.isEmpty(wp.name)) emptyList.add(wp);
                } catch (Exception e) {
                    if (debug) e.printStackTrace();
                }
            }
        }
        return emptyList;
    }

    /**
     * Returns (page, row) saved by onPause, but only while the "p2" flag is set; otherwise it
     * returns (-1, -1).
     */
    public static Pair readScrollState(Context context) {
        SharedPreferences sp = context.getSharedPreferences("AAL2A", Context.MODE_PRIVATE);
        Integer scrollIndex = (Integer)(-1);
        Integer firstTop = (Integer)(-1);

        if(sp.getBoolean("p2",false)){
            int pos = sp.getInt("p1", -1);
            int group = sp.getInt("p3",-1);
            return new Pair(Integer.valueOf(group),Integer.valueOf(pos));
        }else{
            return new Pair(scrollIndex, firstTop);
        }
    }

    /**
     * Restores the row only when both saved values are non-negative, so a missing or cleared state
     * leaves the list where it is; errors from setSelection are ignored.
     */
    public static void restoreScrollPosition(ArrivalAlarmList2Act act) {
        Pair state = readScrollState(act);
        int group = (Integer) state.first;
        int pos = (Integer) state.second;
        if (group >= 0 && pos >= 0) {
            try {
                act.listView.setSelection(pos);
            } catch (Exception e) {
            }
        }
    }

    public static void logDebug(String log) {
        // Logs only when the app is debuggable or MainAct's debug mode is on.
        if (!debug && !MainAct.debugMode) return;
        Log.d("**chiz ArAlarmList2Act", log);
    }

    /**
     * Returns null when no bookmark is stored for the waypoint's coordinates.
     */
    public static Waypoint lookupAlarm(Map map, Waypoint wp) {
        return (Waypoint) map.get(alarmKey(wp));
    }

    /**
     * Keys by the float coordinates as text, for example lat 12.5 and lon 34.25 give "12.5 34.25";
     * points with equal coordinates share a key.
     */
    public static String alarmKey(Waypoint wp) {
        return wp.lat + " " + wp.lon;
    }
    /**
     * Matches each alarm to a stored bookmark. First it parses every raw bookmark line for its
     * timestamp, then it fetches the bookmarks for those timestamps. For each alarm, the first
     * bookmark that isSamePoint accepts is stored under the alarm's key. Alarms with no match get
     * no entry. The work grows with alarms times bookmarks.
     */
    public static ConcurrentHashMap buildAlarmMap(Context ctx, List alarms) {
        ConcurrentHashMap result = new ConcurrentHashMap();
        String[] raw = BookmarkEntry.loadRawList(ctx);
        BookmarkEntry entry = new BookmarkEntry();
        List keys = new ArrayList();
        // One buffer is reused for every parsed line instead of allocating one per line.
        String[] maybeBuf = new String[21];
        for (String s : raw) {
            entry.parseInto(s, maybeBuf);
            keys.add(Long.valueOf(entry.timestamp));
        }
        Pair[] pairs = BookmarkStorage.findBookmarksByDates(ctx, keys);
        for (Waypoint wp : (List<Waypoint>) alarms) {
            for (int i = 0; i < raw.length; i++) {
                // pairs is indexed in step with raw, since the timestamp keys were collected in
                // raw's order; null slots had no bookmark.
                Pair p = pairs[i];
                if (p != null) {
                    Waypoint existing = (Waypoint)p.second;
                    if (YtlogObserver.isSamePoint(existing, wp)) {
                        result.put(alarmKey(wp), existing);
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static void exportCsv(ArrivalAlarmList2Act act, String fileName, boolean share) {
        ArrayList list = YtlogObserver.loadArmList(act);
        // Does nothing when no file name is given or there are no stored alarms.
        if (!TextUtils.isEmpty(fileName) && !list.isEmpty()) {
            ConcurrentHashMap map = act.sortedAlarms;
            // Sorted using the bookmark map so the exported order follows the bookmarks.
            Collections.sort(list, new ArrivalAlarmComparator(map, 0));
            StorageFile target = GeoJsonUtil.createFileWrapper(act, "[SAF@AARMEXPORT]", fileName, "text/csv", SdCardManageAct.getSdBookmarkPath(act), share);
            if (target != null) {
                try {
                    String path = target.path;
                    writeAlarmsCsv(list, target);
                    logDebug("Saved :" + path);
                    // Sharing sends the written file through a chooser, and a device with no
                    // handler is ignored. Otherwise a dialog shows where the file was saved.
                    if (share) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/csv");
                        AppUtils.putFileStreamExtra(act, intent, new File(path), null);
                        try {
                            act.startActivity(Intent.createChooser(intent, null));
                        } catch (ActivityNotFoundException e) {
                        }
                    } else {
                        AlertDialog.Builder al = new AlertDialog.Builder(act);
                        al.setTitle(act.getString(R.string.ka_export_dt, "CSV"));
                        al.setMessage(target.getLocalPath(act));
                        al.setPositiveButton(R.string.dialog_ok, new BookmarkDialogClick(4));
                        al.show();
                    }
                } catch (Exception e) {
                    Toast.makeText(act, act.getString(R.string.ka_export_err_dt, "CSV"), Toast.LENGTH_LONG).show();
                    if (debug) {
                        // In debug builds the failure is rethrown after the toast so it is not
                        // hidden.
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Writes one CRLF-terminated line per alarm. Coordinates become integer millionths truncated
     * toward zero, so 12.345678 becomes 12345678. A null sound or note is written as an empty
     * field, which loadAlarmsFromFile reads back.
     */
    public static void writeAlarmsCsv(ArrayList items, StorageFile target) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            Waypoint wp = (Waypoint) o;
            sb.append(String.valueOf((int) (wp.lat * 1E6)));
            sb.append(",");
            sb.append(String.valueOf((int) (wp.lon * 1E6)));
            sb.append(",");
            sb.append(wp.name);
            sb.append(",");
            sb.append(wp.mode);
            sb.append(",");
            sb.append(wp.photo != null ? wp.photo : "");
            sb.append(",");
            sb.append(wp.note != null ? wp.note : "");
            sb.append("\r\n");
        }
        BookmarkStorage.writeString(target.openOutputStream(), sb.toString(), true);
    }

    /**
     * Builds one pager page. It keeps only stored alarms whose matching bookmark has sortKey equal
     * to memo, so alarms without a bookmark never appear. It sorts them, then attaches a new
     * adapter to the given ListView. Any exception is swallowed and the list is returned as far as
     * it got.
     */
    public final ArrayList loadGroupAdapter(final int memo, ArrayList alarmList1, ListView listView) {
        try{
            // A passed-in list is cleared and refilled rather than replaced, so whatever else
            // holds it sees the new contents.
            if(alarmList1==null) {
                alarmList1 = new ArrayList();
            } else {
                alarmList1.clear();
            }

            ArrayList arrayList = YtlogObserver.loadArmList(this);
            for (Iterator it = arrayList.iterator(); it.hasNext();) {
                Waypoint next = (Waypoint)it.next();
                Waypoint matched = lookupAlarm(this.sortedAlarms, next);
                if (matched == null || matched.sortKey != memo) {
                    it.remove();
                }
            }

            float origX = this.originX;
            float origY = this.originY;

            Comparator comparator = null;
            // Setting 28: "0" and "1" pick SortComparator modes 3 and 4, and "2" sorts by distance
            // from the origin point; any other value keeps the stored order.
            String sortKey = DispSettingAct.getPrefString(28, ArrivalAlarmList2Act.this, "0");
            if (sortKey.equals("0")) {
                comparator = new SortComparator(3);
            } else if (sortKey.equals("1")) {
                comparator = new SortComparator(4);
            } else if (sortKey.equals("2")) {
                comparator = new DistanceComparator(origX, origY);
            }

            if (comparator != null) {
                Collections.sort(arrayList, comparator);
            }

            alarmList1.addAll(arrayList);

            ArrivalAlarmAdapter lvaa= new ArrivalAlarmAdapter(this, this, alarmList1);
            listView.setAdapter(lvaa);

            // Fast scroll is forced on only below API 24.
            if (Build.VERSION.SDK_INT < 24){
                listView.setFastScrollEnabled(true);
                listView.setFastScrollAlwaysVisible(true);
            }
            ScrollListener scrollListener = new ScrollListener(0, this);
            listView.setOnScrollListener(scrollListener);

            adapters.put(memo, lvaa);
            logDebug("ADPload:"+memo);

            // Rows are resynchronised only when the page just loaded is the group on screen.
            if(memo==currentGroup) refreshRowViews();

        } catch (Exception e) {

        }

        return alarmList1;
    }
    /**
     * Points adapter, alarmList and listView at the current group. It then sets each visible row's
     * batch checkbox from selectedSet. A child index maps to an adapter position as first visible
     * position + index − header count: with 1 header and first visible 3, child 0 is item 2. It is
     * synchronized so concurrent callers do not interleave.
     */
    public final synchronized void refreshRowViews() {
        adapter = (ArrivalAlarmAdapter) adapters.get(currentGroup);
        if (adapter != null) {
            alarmList=adapter.items;
        }

        listView = (ListView) listViews.get(currentGroup);
        // Skips quietly when the current group's page has no ListView or adapter yet.
        if ((listView == null) || (alarmList == null)) {
            logDebug("RVA:skip."+(listView==null)+"/"+(alarmList==null));
            return;
        }

        int hc = listView.getHeaderViewsCount();
        int firstPos = listView.getFirstVisiblePosition();
        int childCount = listView.getChildCount();


        for (int i = 0; i < childCount; i++) {
            View s = listView.getChildAt(i);
            if (s == null) continue;
            final CheckBox cb = (CheckBox) s.findViewById(R.id.chkBatch);
            if (cb != null) {
                cb.setChecked(selectedSet.contains(firstPos + i - hc));
                setRowBatchState(s);
            }
        }
    }

    /**
     * Builds a new map and swaps it in whole, so readers never see a half-built index; duplicate
     * coordinates keep the last index.
     */
    public final void rebuildPositionIndex(ArrayList alarmList) {
        ConcurrentHashMap rebuilt = new ConcurrentHashMap();

        for (int i = 0; i < alarmList.size(); i++) {
            Waypoint wp = (Waypoint) alarmList.get(i);
            rebuilt.put(alarmKey(wp), i);
        }
        positionIndex = rebuilt;
    }

    /**
     * Removes the selected rows from the page list, from the last position down so earlier
     * positions stay valid. Their stored indices, looked up through positionIndex, are then
     * removed from the stored list. The list is saved, and the index, adapter and title are
     * refreshed.
     */
    public final void deleteAlarms(AbstractSet positions) {
        TreeSet delPositions = new TreeSet();
        // 後ろから削除するためソート済み TreeSet の逆順で処理
        for (int i = alarmList.size() - 1; i >= 0; i--) {
            if (positions.contains(i)) {
                Waypoint wp = (Waypoint) alarmList.get(i);
                // Expects positionIndex to hold an entry for each shown alarm.
                int realIdx = (Integer) this.positionIndex.get(alarmKey(wp));
                if(debug) logDebug("delIndex:"+i+"->"+realIdx);
                // Stored indices are negated so the ascending TreeSet iterates them from largest
                // to smallest: real 2 and 5 become -5, -2, so 5 is removed before 2 and index 2 is
                // not shifted.
                delPositions.add(-realIdx);
                alarmList.remove(i);
            }
        }

        ArrayList dbList= YtlogObserver.loadArmList(this);
        Iterator it = delPositions.iterator();
        while(it.hasNext()){
            int i = (int)(Integer)it.next();
            i *= -1;
            dbList.remove(i);
            if(debug) logDebug("removed:"+i);
        }

        YtlogObserver.saveAlarmList(this,dbList);

        // positionIndex も再構築
        this.rebuildPositionIndex(dbList);
        adapter.refresh();
        this.updateTitle();
    }



    /**
     * Wraps page numbers: with 3 pages, 3 becomes 0 and -1 becomes 2. A page with no group id
     * falls back to 0. It then sets the page and its group id and refreshes the rows and title.
     */
    public static void selectGroup(ArrivalAlarmList2Act from, int group) {
        if(group >= from.groupIndexMap.size()) {
            group=0;
        }else if(group < 0) {
            group = from.groupIndexMap.size()-1;
        }

        if(from.groupIndexMap.get(group) == null) {
            group = 0;
        }

        from.currentPos = group;
        from.currentGroup = (Integer) from.groupIndexMap.get(from.currentPos);
        from.refreshRowViews();
        from.updateTitle();
    }



    /**
     * Title is "no data" when there are no groups. Otherwise it shows the group name and the
     * current list size; group -1 uses a fixed group label instead of groupNames.
     */
    public final void updateTitle() {
        if (this.groupIndexMap == null || this.groupIndexMap.isEmpty()) {
            this.setTitle(getString(R.string.gma_t_nodata) + " | " + getString(R.string.bdx_editalarm));
            return;
        }

        String listNumStr = "";
        if (this.alarmList != null) {
            listNumStr = " (" + this.alarmList.size() + ")";
        }

        if (this.currentGroup == -1) {
            this.setTitle(getString(R.string.ba_groupname_sh) + listNumStr + " | "
                    + getString(R.string.bdx_editalarm));
            return;
        }
        String g[] = (String[]) this.groupNames.get(this.currentGroup);
        this.setTitle(g[0] + listNumStr + " | " + getString(R.string.bdx_editalarm));
    }

    /**
     * Saves the alarm, then rebuilds positionIndex from the reloaded store since the save may
     * change stored indices. Then it copies changed attributes onto the matching bookmark and
     * saves only that bookmark's group.
     */
    public final void updateAlarmAttributes(Waypoint alarm) {
        logDebug("updatePos:" + alarm.name);
        boolean needUpdate = false;

        YtlogObserver.setAlarm(this,alarm, true);
        rebuildPositionIndex(YtlogObserver.loadArmList(this));

        Waypoint existing = (Waypoint) this.sortedAlarms.get(alarmKey(alarm));
        if (existing != null) {
            // A mode of 0 or less, or an empty sound or note, never overwrites the bookmark's
            // value; only non-empty, different values are copied.
            if (alarm.mode > 0 && alarm.mode != existing.mode) {
                existing.mode = alarm.mode;
                needUpdate = true;
            }
            if (!TextUtils.isEmpty(alarm.photo) && !alarm.photo.equals(existing.photo)) {
                existing.photo = alarm.photo;
                needUpdate = true;
            }
            if (!TextUtils.isEmpty(alarm.note) && !alarm.note.equals(existing.note)) {
                existing.note = alarm.note;
                needUpdate = true;
            }

            if (needUpdate) {

                HashMap data = new HashMap();
                data.put(existing.sortKey, Collections.singletonList(existing));
                BookmarkStorage.saveBookmarksByGroup(this, data);
                if(debug) logDebug("saved Alm attribs."+alarm.mode+":"+alarm.photo+":"+alarm.note);
            }
        }
    }

    public final void stopAlarmSound() {
        if (alarmPlayer != null) {
            alarmPlayer.stop();
            alarmPlayer.release();
            alarmPlayer = null;
        }
        this.playingIndex = -1;
    }

    /**
     * Entering batch mode needs at least one row and clears the old selection; leaving keeps the
     * selection until the next entry.
     */
    public final void toggleBatchMode() {

        if (batchMode) {
            this.batchMode = false;
        } else {
            if (this.alarmList != null && this.alarmList.size() >= 1) {
                this.selectedSet.clear();
                this.batchMode = true;
            }
        }

        final View footButton = findViewById(R.id.llBookmarkFootButtons);
        footButton.setVisibility(batchMode?View.GONE:View.VISIBLE);
        final View batchLayout = findViewById(R.id.llBatchEditButtons);
        batchLayout.setVisibility(batchMode?View.VISIBLE:View.GONE);

        // The refreshing flag keeps a nested call from refreshing the rows while a refresh is
        // already under way.
        if(refreshing) return;
        refreshing=true;
        this.refreshRowViews();
        refreshing=false;
    }

    /** Back leaves batch mode first; false lets the normal back handling run. */
    public final boolean exitBatchIfActive() {
        if (batchMode) {
            toggleBatchMode();
            return true;
        }
        return false;
    }

    /**
     * In batch mode a row shows only its checkbox, hides its second line and sound-choice button,
     * and disables its sound and speak checkboxes.
     */
    public final void setRowBatchState(View row) {
        row.findViewById(R.id.chkBatch).setVisibility(this.batchMode?View.VISIBLE:View.GONE);
        row.findViewById(R.id.llaaRow2).setVisibility(this.batchMode?View.GONE:View.VISIBLE);
        row.findViewById(R.id.chkAlarmSound).setEnabled(!this.batchMode);
        row.findViewById(R.id.btnAlarmSoundChoice).setVisibility(this.batchMode?View.GONE:View.VISIBLE);
        row.findViewById(R.id.chkAlarmSpeak).setEnabled(!this.batchMode);
    }

    /**
     * Shows the batch-edit dialog for the selected items. The play button's sound is the URI just
     * picked, else defaultSoundUri, and it is disabled when there is neither. Fields are prefilled
     * from the static batch settings. OK hands all inputs to AlarmDialogClickListener, which later
     * runs onComplete.
     */
    public static void showBatchEditDialog(final ArrivalAlarmList2Act act, ArrayList selectedItems, Uri activityResultSoundUri, final Runnable onComplete) {
        final LayoutInflater li = act.getLayoutInflater();
        final View layoutRoot = li.inflate(R.layout.arrival_alarm_batchedit, null);
        String defaultWord = act.getString(R.string.yo_alarmreg_wordkey);

        final EditText edtRange = (EditText)layoutRoot.findViewById(R.id.edtAlarmRegRange);
        final EditText edtSpeakWord = (EditText)layoutRoot.findViewById(R.id.edtAlarmRegSpeakWord);
        final DRadioGroup dradRadius = (DRadioGroup)layoutRoot.findViewById(R.id.radgAlarmRadius);
        final DRadioGroup dradSound = (DRadioGroup)layoutRoot.findViewById(R.id.radgAlarmSound);
        final DRadioGroup dradSpeak = (DRadioGroup)layoutRoot.findViewById(R.id.radgAlarmSpeak);
        final ImageButton btnPlay = (ImageButton)layoutRoot.findViewById(R.id.btnAlarmSoundPlay);
        if(activityResultSoundUri != null) {
            btnPlay.setTag(activityResultSoundUri.toString());
        } else if(defaultSoundUri != null) {
            btnPlay.setTag(defaultSoundUri);
        }
        btnPlay.setOnClickListener(new ClickHandler(act,0,btnPlay));
        btnPlay.setEnabled(btnPlay.getTag()!=null);

        AlertDialog.Builder  alert = new AlertDialog.Builder(act);
        alert.setIcon(R.drawable.edit)
                .setTitle(act.getString(R.string.aal2_batchedit, selectedItems.size()))
                .setView(layoutRoot)
                .setPositiveButton(R.string.dialog_ok, new AlarmDialogClickListener(dradRadius, dradSound, dradSpeak, edtRange, edtSpeakWord, btnPlay, selectedItems, act, defaultWord, onComplete))
                .setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(2));

        final AlertDialog dialog = alert.show();
        if (batchRange > 0)
            edtRange.setText(String.valueOf(batchRange));
        if (!TextUtils.isEmpty(speakWord)) {
            edtSpeakWord.setText(speakWord);
        } else {
            edtSpeakWord.setText(defaultWord);
        }
        RadioButton rbtn;
        // A stored option of 0 means nothing chosen yet, so the first radio button of each group
        // is checked.
        rbtn = (RadioButton)layoutRoot.findViewById(radiusOption==0?R.id.radAlarmRadius1:radiusOption);
        rbtn.setChecked(true);
        rbtn = (RadioButton)layoutRoot.findViewById(soundOption==0?R.id.radAlarmSound1:soundOption);
        rbtn.setChecked(true);
        rbtn = (RadioButton)layoutRoot.findViewById(speakOption==0?R.id.radAlarmSpeak1:speakOption);
        rbtn.setChecked(true);

        final ImageButton btnChoice = (ImageButton)layoutRoot.findViewById(R.id.btnAlarmSoundChoice);
        btnChoice.setOnClickListener(new OptionClickListener(dradRadius, dradSound, dradSpeak, edtRange, btnPlay, edtSpeakWord, dialog, act));
        dialog.setOnDismissListener(new AlarmDismissListener(0));
        dialog.setOnCancelListener(new MediaStopCancelListener(0));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("rc="+requestCode);
        // Codes 20 and above carry an alarm's stored index: 23 means index 3. The picked ringtone
        // URI is saved into that alarm's photo field, with an index bounds check.
        if (requestCode >= 20) {
            if (resultCode == Activity.RESULT_OK) {
                final int indexAll = requestCode - 20;
                logDebug("indexAll="+indexAll);
                Uri uri = (Uri) data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    logDebug(":"+uri.toString());

                    ArrayList dbList = YtlogObserver.loadArmList(this);
                    if(indexAll >= 0 && indexAll < dbList.size()) {
                        Waypoint wp = (Waypoint)dbList.get(indexAll);
                        wp.photo = uri.toString();
                        this.updateAlarmAttributes(wp);
                        adapter.refresh();
                    }
                }
            }
            // The flag is set even when the picker is cancelled, so the scroll position is
            // restored on the following onResume.
            setAlarmFlag(ArrivalAlarmList2Act.this, true);
            return;
        }else if (requestCode == 12 && batchList!=null) {
            Uri rbuf = null;
            if (resultCode == Activity.RESULT_OK) {
                rbuf = (Uri) data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (rbuf != null) logDebug(":" + rbuf.toString());
            }
            setAlarmFlag(ArrivalAlarmList2Act.this, true);
            showBatchEditDialog(this, batchList, rbuf,new AlarmListTask(this,0));
            return;
        } else if (requestCode == 11) {
            // Every chosen item is copied to the same cache file path. The first result's path is
            // stored under "AALIMP", and onResume imports it because importPending is set.
            this.importPending=true;
            final File cacheDir = this.getCacheDir();
            final File saveFile = new File(cacheDir,"SafV19ChoiceFile");
            List<File> importList = new ArrayList<>();
            if (data != null) {
                if (data.getClipData() == null) {
                    Uri uri = data.getData();
                    File res = BookmarkStorage.saveUriToFile(this, saveFile, uri, false);
                    if (res != null) importList.add(res);
                } else {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        Uri uri = data.getClipData().getItemAt(i).getUri();
                        File res = BookmarkStorage.saveUriToFile(this, saveFile, uri, false);
                        if(res != null) importList.add(res);
                    }
                }
            }
            if(importList.size()>0){
                SettingsStore.putPrefString(this, "AALIMP", importList.get(0).getAbsolutePath());
            }
        } else if (requestCode == 13) { //エクスポート（共通処理）
            // Export results for the "[SAF@AARMEXPORT]" target are handed to GeoJsonUtil.
            GeoJsonUtil.onSafResult(this, data, resultCode, "[SAF@AARMEXPORT]");
        }
    }
}
