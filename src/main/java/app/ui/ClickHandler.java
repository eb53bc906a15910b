/*
 * Routes clicks for many screens through one listener. The action code given at construction picks
 * a branch, and host and arg are cast to whatever that branch needs, so a wrong pairing fails with
 * a ClassCastException at click time. Branches toggle alarm-sound previews, set up batch
 * selection, open pickers and settings dialogs, switch auto-loaded tracks, confirm deletions,
 * share text and flip the compass mode of the GL map. Several branches read or write static fields
 * on other classes, such as the alarm players, selection indices and map heading. Many of the
 * dialog listeners they create are handed this handler back.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.Storage;
import com.selrovio.chizroid.TorvetroListAct;
import com.selrovio.chizroid.gles20.GlesMapAct;

import app.dispatch.MultiRoleHolder;
import app.geojson.TileRenderer;
import app.bookmark.sync.BookmarkSync;
import app.bookmark.sync.SelectionState;

import java.util.GregorianCalendar;
import java.util.LinkedHashMap;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 to 17 have their own branches, and every other value falls
     * to the default branch.
     */
    public final int action;
    /**
     * Meaning depends on the action: an activity for most branches, but a dialog, root view,
     * EditText, ToggleButton, Button, ScrollView, item array or SelectionState for others.
     */
    public final Object host;
    /**
     * Branch-specific payload, for example the BatchLoader, the sound Uri, the GeoMeasure, or the
     * activity itself when host holds a widget.
     */
    public final Object arg;

    public ClickHandler(Object host, int action, Object arg) {
        this.action = action;
        this.host = host;
        this.arg = arg;
    }

    /**
     * The boolean is accepted but not kept, so both constructors yield equivalent handlers.
     */
    public ClickHandler(Object arg, Object host, int action, boolean flag) {
        this.action = action;
        this.arg = arg;
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        Object arg = this.arg;
        Object host = this.host;
        switch (this.action) {
            case 0:
                ImageButton btnPlay = (ImageButton) v;
                // A tap toggles a preview. With no player, or a stopped one, a new looping player
                // is started on the Uri held in arg's tag and kept in the static field that this
                // branch checks on every tap.
                if (ArrivalAlarmList2Act.alarmPlayer == null || !ArrivalAlarmList2Act.alarmPlayer.isPlaying()) {
                    Uri soundUri = Uri.parse((String) ((ImageButton) arg).getTag());
                    ArrivalAlarmList2Act.alarmPlayer = AppUtil.startLoopingPlayer((ArrivalAlarmList2Act) host, soundUri);
                    btnPlay.setImageResource(R.drawable.soundplay_r);
                    return;
                }
                // Otherwise the player is stopped, released and the field cleared, so the next tap
                // builds a fresh player instead of touching a released one.
                if (ArrivalAlarmList2Act.alarmPlayer != null) {
                    ArrivalAlarmList2Act.alarmPlayer.stop();
                    ArrivalAlarmList2Act.alarmPlayer.release();
                    ArrivalAlarmList2Act.alarmPlayer = null;
                }
                btnPlay.setImageResource(R.drawable.soundplay);
                return;
            case 1:
                BatchLoader batchLoader = (BatchLoader) arg;
                // The bottom command bar is looked up and wired only on the first click;
                // selectControls then stays non-null, so later clicks just toggle select mode.
                if (batchLoader.selectControls == null) {
                    View root = (View) host;
                    batchLoader.selectControls = root.findViewById(R.id.llBottomCommand);
                    // Starts INVISIBLE, which keeps its layout space.
                    batchLoader.selectControls.setVisibility(4);
                    // Each bar button gets its own action code: 8 cancel, 0 select all, 1
                    // download, 2 erase.
                    root.findViewById(R.id.btnBatchCancel).setOnClickListener(new BatchActionClickListener(batchLoader, 8));
                    root.findViewById(R.id.btnBatchAll).setOnClickListener(new BatchActionClickListener(batchLoader, 0));
                    root.findViewById(R.id.ibtnBatchDownload).setOnClickListener(new BatchActionClickListener(batchLoader, 1));
                    root.findViewById(R.id.ibtnBatchErase).setOnClickListener(new BatchActionClickListener(batchLoader, 2));
                }
                BatchLoader.toggleSelectMode(batchLoader);
                return;
            // Closes the dialog first and only then runs the task.
            case 2:
                ((AlertDialog) host).dismiss();
                ((BookmarkTaskRunnable) arg).run();
                return;
            case 3:
                MyLocDialog.playVoiceMemo((Activity) host, ((BookmarkEntry) arg).timestamp);
                return;
            case 4:
                // A new Handler bound to the calling thread, the UI thread for a click, is passed
                // to the dialog, which opens at the activity's current map scale.
                Handler handler = new Handler();
                MainAct act = (MainAct) host;
                new MyLocDialog(act, handler, true).showMyLocDialog((Waypoint) arg, act.getMapScale());
                return;
            case 5:
                ImageButton btnColorPick = (ImageButton) v;
                Integer colorTag = (Integer) btnColorPick.getTag();
                // The current color comes from the button's Integer tag; the listener gets this
                // handler, that color and the button to update, with code 11.
                new ColorPickerDialog((Activity) host, false, new androidx.appcompat.app.PickListener(this, colorTag, btnColorPick, 11, false)).show();
                return;
            case 6:
                ImageButton ibtnAutoLoad = (ImageButton) v;
                // The star button's tag is a Pair of the track info and the matching alarm button;
                // fileName is the key in the stored auto-load map.
                Pair contentPair = (Pair) ibtnAutoLoad.getTag();
                Storage.AutoLoadTrackInfo rtnList = (Storage.AutoLoadTrackInfo) contentPair.first;
                ImageButton btnAlarm = (ImageButton) contentPair.second;
                MainAct act2 = (MainAct) host;
                LinkedHashMap<String, Storage.AutoLoadTrackInfo> hmALTracks = SettingsStore.loadAutoLoadTracks(act2);
                // Already auto-loaded: remove it, save, show a short toast and reset the star
                // icon.
                if (hmALTracks.containsKey(rtnList.fileName)) {
                    hmALTracks.remove(rtnList.fileName);
                    SettingsStore.saveAutoLoadTracks(act2, hmALTracks);
                    Toast.makeText(act2, R.string.ma_t_autoloadgpx_3, 0).show();
                    ibtnAutoLoad.setImageResource(R.drawable.star);
                    ViewUtil.refreshImage(ibtnAutoLoad);
                    // The alarm button's own tag pair holds the route-alarm key. If that key has
                    // an alarm, it is dropped, the button disabled, and the route alarm check
                    // restarted with the reduced map and an updater for that button.
                    StringPair warnAltPair = (StringPair) ((Pair) btnAlarm.getTag()).first;
                    LinkedHashMap<String, StringPair> routeAlarms = YtlogObserver.loadRouteAlarms(act2);
                    if (routeAlarms.containsKey(warnAltPair.key)) {
                        routeAlarms.remove(warnAltPair.key);
                        btnAlarm.setEnabled(false);
                        YtlogObserver.startRouteAlarmCheck(act2, routeAlarms, new AlarmButtonUpdater(btnAlarm, 0));
                    }
                } else {
                    // Otherwise the track is added only if its cache file for arg can be read;
                    // when it cannot, the map is left unchanged.
                    boolean readable = AsyncLoadTask.cacheFile(act2, (String) arg).canRead();
                    if (readable) {
                        hmALTracks.put(rtnList.fileName, rtnList);
                        SettingsStore.saveAutoLoadTracks(act2, hmALTracks);
                        ibtnAutoLoad.setImageResource(R.drawable.star_b);
                    }
                    // success is shown briefly, failure for longer
                    Toast.makeText(act2,
                            readable ? act2.getString(R.string.ma_t_autoloadgpx_1, rtnList.title)
                            : act2.getString(R.string.ma_t_autoloadgpx_2), readable ? 0 : 1).show();
                }
                return;
            case 7:
                // Point sizes 2 to 8 as strings; the stored size is matched by its string form to
                // preselect a row.
                String[] adjustItems = {"2", "3", "4", "5", "6", "7", "8"};
                Activity act3 = (Activity) host;
                int nowSize = SettingsStore.getTrackPointSize(act3);
                // The index lives in the static TrackStore.selectedItem and is also the initially
                // checked row; OK passes this handler and the items with code 12.
                TrackStore.selectedItem = GeoUtil.indexOfString(String.valueOf(nowSize), adjustItems);
                new AlertDialog.Builder(act3).setSingleChoiceItems(adjustItems, TrackStore.selectedItem, new DialogClickListener9(6)).setPositiveButton(R.string.dialog_ok, new DialogClickListener3(this, 12, adjustItems)).setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(5)).show();
                return;
            case 8:
                ImageButton btnColor = (ImageButton) v;
                // Opens a color picker whose result goes to a holder with this handler, the tapped
                // button and code 29.
                new ColorPickerDialog((Activity) host, false, new MultiRoleHolder(this, btnColor, 29, false)).show();
                return;
            case 9:
                GeoMeasure MeasureMain = (GeoMeasure) arg;
                MainAct measureAct = (MainAct) host;
                View aaSettingRoot = measureAct.getLayoutInflater().inflate(R.layout.measure_setting, null);
                RadioButton rb;
                // Preselect the fit option: without road fitting fitMode1 is checked; otherwise
                // travelMode 0 checks fitMode21, 1 checks fitMode22 and any other value fitMode20.
                if (!MeasureMain.fitRoadMode) {
                    rb = (RadioButton) aaSettingRoot.findViewById(R.id.measureset_fitMode1);
                } else if (MeasureMain.travelMode == 0) {
                    rb = (RadioButton) aaSettingRoot.findViewById(R.id.measureset_fitMode21);
                } else if (MeasureMain.travelMode == 1) {
                    rb = (RadioButton) aaSettingRoot.findViewById(R.id.measureset_fitMode22);
                } else {
                    rb = (RadioButton) aaSettingRoot.findViewById(R.id.measureset_fitMode20);
                }
                rb.setChecked(true);
                Context cnt = MeasureMain.activity;
                // The three road-fit labels are built as the fitroad text followed by the travel
                // mode text in parentheses.
                RadioButton radUseFit = (RadioButton) aaSettingRoot.findViewById(R.id.measureset_fitMode20);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(cnt.getString(R.string.gm_fitroad1));
                stringBuilder.append(" (");
                stringBuilder.append(cnt.getString(R.string.gm_travelmoode3));
                stringBuilder.append(")");
                radUseFit.setText(stringBuilder.toString());
                radUseFit = (RadioButton) aaSettingRoot.findViewById(R.id.measureset_fitMode21);
                stringBuilder = new StringBuilder();
                stringBuilder.append(cnt.getString(R.string.gm_fitroad1));
                stringBuilder.append(" (");
                stringBuilder.append(cnt.getString(R.string.gm_travelmoode1));
                stringBuilder.append(")");
                radUseFit.setText(stringBuilder.toString());
                radUseFit = (RadioButton) aaSettingRoot.findViewById(R.id.measureset_fitMode22);
                stringBuilder = new StringBuilder();
                stringBuilder.append(cnt.getString(R.string.gm_fitroad1));
                stringBuilder.append(" (");
                stringBuilder.append(cnt.getString(R.string.gm_travelmoode2));
                stringBuilder.append(")");
                radUseFit.setText(stringBuilder.toString());
                ((TextView) aaSettingRoot.findViewById(R.id.mesureset_routeapi_desc)).setText(measureAct.getString(R.string.msx_fitmode_desc, Integer.valueOf(new GregorianCalendar().get(1))));
                RadioButton radUseSrtm_on = (RadioButton) aaSettingRoot.findViewById(R.id.measureset_useSrtm_on);
                RadioButton radUseSrtm_off = (RadioButton) aaSettingRoot.findViewById(R.id.measureset_useSrtm_off);
                if (MeasureMain.useSrtm) {
                    radUseSrtm_on.setChecked(true);
                } else {
                    radUseSrtm_off.setChecked(true);
                }
                // The SRTM choice only applies in measure mode 1; in other modes both radios are
                // disabled and drawn gray instead of white.
                boolean srtmEnabled = MeasureMain.mode == 1;
                radUseSrtm_on.setEnabled(srtmEnabled);
                radUseSrtm_off.setEnabled(srtmEnabled);
                radUseSrtm_on.setTextColor(srtmEnabled ? -1 : -7829368);
                radUseSrtm_off.setTextColor(srtmEnabled ? -1 : -7829368);
                RadioGroup rgUseSrtm = (RadioGroup) aaSettingRoot.findViewById(R.id.measureset_useSrtm);
                LinearLayout srtmPrecisionMode = (LinearLayout) aaSettingRoot.findViewById(R.id.llmesaureset_srtmPrecisionMode);
                rgUseSrtm.setOnCheckedChangeListener(new RadioVisibilityListener(srtmPrecisionMode, radUseSrtm_on));
                // Set once here because the radio was checked before the listener was attached:
                // VISIBLE when on, GONE otherwise.
                srtmPrecisionMode.setVisibility(radUseSrtm_on.isChecked() ? 0 : 8);
                // Precision mode comes from the STRT preferences with default 1: 0 checks mode_1,
                // 2 checks mode_3, and any other value mode_2.
                int nowMode = measureAct.getSharedPreferences("STRT", 0).getInt("MSPM", 1);
                RadioButton radSrtmPrecisionCustom;
                if (nowMode == 0) {
                    radSrtmPrecisionCustom = (RadioButton) aaSettingRoot.findViewById(R.id.mesaureset_srtmPrecisionMode_1);
                } else if (nowMode == 2) {
                    radSrtmPrecisionCustom = (RadioButton) aaSettingRoot.findViewById(R.id.mesaureset_srtmPrecisionMode_3);
                } else {
                    radSrtmPrecisionCustom = (RadioButton) aaSettingRoot.findViewById(R.id.mesaureset_srtmPrecisionMode_2);
                }
                radSrtmPrecisionCustom.setChecked(true);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(measureAct);
                // The value is stored as a string; a non-numeric value such as "abc" keeps the
                // default of 50 in the description.
                String sUdlk = sp.getString("PK_MEASURE_UDLK", String.valueOf(50));
                int udlk = 50;
                try {
                    udlk = Integer.parseInt(sUdlk);
                } catch (NumberFormatException e) {
                    // keep the default
                }
                ((TextView) aaSettingRoot.findViewById(R.id.mesaureset_srtmPrecisionMode_2_desc)).setText(cnt.getString(R.string.msx_srtmPrecisionMode2s, Integer.valueOf(udlk)));
                // Cancel just closes; OK hands the measure, the settings view, the SRTM on radio
                // and the activity to DialogClickHandler3 with code 6.
                new AlertDialog.Builder(measureAct).setTitle(R.string.sa_cat_measure).setIcon(android.R.drawable.ic_menu_preferences).setView(aaSettingRoot).setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(11)).setPositiveButton(R.string.dialog_ok, new DialogClickHandler3(MeasureMain, aaSettingRoot, radUseSrtm_on, measureAct, 6)).show();
                return;
            // Runs the group list callback before dismissing the dialog, the reverse of action 2's
            // order.
            case 10:
                ((GroupListDialog) arg).callback.run();
                ((AlertDialog) host).dismiss();
                return;
            case 11:
                CacheCapacityHelper cch = (CacheCapacityHelper) arg;
                // Counts selected areas; with none selected, nothing happens.
                int checkCount = 0;
                for (AreaItem ai : cch.areas) {
                    if (ai.selected) {
                        checkCount++;
                    }
                }
                if (checkCount != 0) {
                    // state.x holds the capacity type; getCapacityLabel throws for values outside
                    // 1 to 8.
                    int capacityType = cch.state.x;
                    MainAct act4 = (MainAct) host;
                    String capacity = new MapCapacityType(capacityType).getCapacityLabel(act4);
                    // The message shows the count, the capacity label and, when the state tag
                    // holds a number, that number plus 30 passed to formatElapsed (90 is passed as
                    // 120); a null tag shows "---".
                    Integer elapsed = (Integer) cch.state.tag;
                    new AlertDialog.Builder(act4).setIcon(android.R.drawable.ic_menu_delete).setTitle(R.string.dialog_confirm).setMessage(act4.getString(R.string.iccu_deletearea_dm, Integer.valueOf(checkCount), capacity, elapsed == null ? "---" : TrackPointInfo.formatElapsed(act4, elapsed.intValue() + 30))).setPositiveButton(R.string.dialog_ok, new DialogClickListener3(cch, 25, act4)).setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(4)).show();
                }
                return;
            case 12:
                // Turning offline view off needs no confirmation; turning it on first unchecks the
                // toggle and asks, and the OK listener receives this handler.
                MainAct act5 = (MainAct) arg;
                if (SettingsStore.isMapViewOffline(act5)) {
                    SettingsStore.setMapViewOffline(act5, false);
                    return;
                }
                ((ToggleButton) host).setChecked(false);
                new AlertDialog.Builder(act5).setTitle(R.string.sa_freeze_dt).setMessage(R.string.sa_freeze_ds).setPositiveButton(R.string.dialog_ok, new MultiActionClickListener(6, this)).setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(10)).show();
                return;
            case 13:
                // Shares the EditText's text as plain text through a chooser, started from the
                // MainAct held in the dialog's urlGroupIds field.
                Intent intendSend = new Intent("android.intent.action.SEND");
                intendSend.setType("text/plain");
                intendSend.putExtra("android.intent.extra.TEXT", ((EditText) host).getText().toString());
                ((MainAct) ((MyLocDialog) arg).urlGroupIds).startActivity(Intent.createChooser(intendSend, null));
                return;
            case 14:
                // The view's Integer tag is matched against the item strings to preselect a row.
                // The index lives in the static TileMapUtil.spareValue, and OK passes this handler
                // and the tapped view to DialogClickDispatcher with code 5.
                String pm = String.valueOf((Integer) v.getTag());
                String[] pmItems = (String[]) host;
                TileMapUtil.spareValue = GeoUtil.indexOfString(pm, pmItems);
                new AlertDialog.Builder((Activity) arg).setSingleChoiceItems(pmItems, TileMapUtil.spareValue, new SettingDialogClickListener(23)).setPositiveButton(R.string.dialog_ok, new DialogClickDispatcher(this, 5, v)).setNegativeButton(R.string.dialog_cancel, new SettingDialogClickListener(22)).show();
                return;
            // Scrolls to a y offset equal to the measured height of the header's yrd_ll layout.
            case 15:
                ((ScrollView) host).smoothScrollTo(0, ((LinearLayout) ((TorvetroListAct) arg).headerView.findViewById(R.id.yrd_ll)).getHeight());
                return;
            case 16:
                // Same toggle as action 0, but with YtlogObserver's static player and a Uri passed
                // directly in arg.
                ImageButton btnAlarm2 = (ImageButton) v;
                if (YtlogObserver.alarmPlayer == null || !YtlogObserver.alarmPlayer.isPlaying()) {
                    YtlogObserver.alarmPlayer = AppUtil.startLoopingPlayer((Activity) host, (Uri) arg);
                    btnAlarm2.setImageResource(R.drawable.soundplay_r);
                    return;
                }
                if (YtlogObserver.alarmPlayer != null) {
                    YtlogObserver.alarmPlayer.stop();
                    YtlogObserver.alarmPlayer.release();
                    YtlogObserver.alarmPlayer = null;
                }
                btnAlarm2.setImageResource(R.drawable.soundplay);
                return;
            case 17:
                GlesMapAct act6 = (GlesMapAct) arg;
                AppUtil.checkVbdi4App(act6);
                // Flips the compass flag; the button background then shows cpbtn_3 when on and
                // cpbtn_3b when off.
                act6.compassEnabled = !act6.compassEnabled;
                ((Button) host).setBackgroundResource(act6.compassEnabled ? R.drawable.cpbtn_3 : R.drawable.cpbtn_3b);
                if (act6.compassEnabled) {
                    // Compass on: pin rotation off, both headings zeroed and the saved center
                    // reset to 0,0.
                    ui.MapState.pinRotate = false;
                    MapOverlay.heading = 0.0f;
                    MapOverlay.snappedHeading = 0.0f;
                    act6.savedCenterX = 0;
                    act6.savedCenterY = 0;
                } else {
                    boolean curPinRot;
                    // Compass off: pin rotation comes from the PK_PIN_ROT preference (default
                    // true), read once and then served from SettingsStore.cachedFlagY.
                    Boolean prefCached = SettingsStore.cachedFlagY;
                    if (prefCached != null) {
                        curPinRot = prefCached.booleanValue();
                    } else {
                        curPinRot = PreferenceManager.getDefaultSharedPreferences(act6).getBoolean("PK_PIN_ROT", true);
                        SettingsStore.cachedFlagY = Boolean.valueOf(curPinRot);
                    }
                    ui.MapState.pinRotate = curPinRot;
                    // The heading is the map bearing truncated and negated; a bearing of 45.7
                    // gives -45.
                    MapOverlay.heading = MapOverlay.snappedHeading = -(int) act6.mapView.mapState.bearing;
                }
                // A zero-distance pan with tracking shown; then the renderer's touch task is
                // posted to run 1000 ms later.
                act6.mapView.panMap(0, 0, false);
                MapOverlay.showTracking = true;
                TileRenderer renderer = act6.mapView.mapState;
                renderer.handler.postDelayed(renderer.onTouchTask, 1000L);
                return;
            default:
                // Every unlisted action code, negative ones included, lands here. arg must be a
                // ChizTask whose first is an Activity, and host a SelectionState whose title and
                // token fill the URL.
                Activity context1 = (Activity) ((ChizTask) arg).first;
                SelectionState selState = (SelectionState) host;
                BookmarkSync.openFormattedUrl(context1, "https://cloud.example/ex/cbjm?k=%s", selState.title, selState.token);
                return;
        }
    }
}
