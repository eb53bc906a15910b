package com.selrovio.chizroid;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import core.AuxController;
import core.Bookmark;
import core.DrawerMenu;
import core.GeoJsonEditor;
import core.InfoClickHandler;
import core.LinkText;
import core.LocationWatcher;
import core.MainCallback;
import core.MainClickHandler;
import core.MainLongClickHandler;
import core.MainTask;
import core.MainTouchHandler;
import core.MapExtras;
import core.MapListener;
import core.MapState;
import core.MapTool;
import app.ui.MapViewCallback;
import core.MeasureTool;
import core.PendingAction;
import core.PositionUpdate;
import core.Prefs;
import app.ui.ScaleBar;
import core.SizedMap;
import core.SwipeTouchListener;
import core.TileSourceSettings;
import app.ui.TrackPlayer;
import app.ui.TrackPointInfo;
import core.TrackView;
import core.JumpHistTag;
import app.ui.ViewUtil;
import core.YrecClickHandler;

import media.MediaHelper;

import yrec.YrecItem;

/**
 * Main map screen. It binds the common panel views and shows the selected track point, jump
 * history and yrec items.
 */
public class MainAct extends Activity implements MapListener {
    public static boolean started;
    public static int jumpHistColor;
    public static int jumpHistSubColor;
    public static int jumpHistCurrentColor;
    public static Handler mainHandler;
    public static boolean debugMode;
    public static float densityScale = 1.0F;
    public TextView pinchZoomDescView;
    public int[] trackPointLat;
    public TileSourceSettings tileSourceSettings;
    public int[] trackPointLon;
    public long[] trackPointTime;
    public int[] trackPointAlt;
    public TrackView currentTrack;
    public AuxController auxController;
    public int viewWidth;
    public int viewHeight;
    public MeasureTool measureTool;
    public boolean trackLoaded;
    public TextView measureDescView;
    public LocationWatcher locationListener;
    public boolean jumpHistHasMenu;
    public ArrayList bkTrackFiles;
    public Button gpsButton;
    public ArrayList bkTrackNames;
    public Button autoTrackIcon;
    public ArrayList bkTrackPoints;
    public String autoTrackIconCode;
    public ArrayList trackBkPointTime;
    public ArrayList bkTrackLat;
    public Button extmapBackBtn;
    public ArrayList bkTrackLon;
    public TextView trackTitleView;
    public String statusMessage;
    public TextView trackSkipUpdateView;
    public Button actionButtonA;
    public Button actionButtonB;
    public Button kukanSlopeModeBtn;
    public YrecItem[] yrecItems;
    public Button yrecButton1;
    public Button yrecButton2;
    public PendingAction nextAction;
    public Button yrecButton3;
    public int displayMode;
    public Button yrecButton4;
    public int selectedLayer;
    public ArrayList jumpHistIds;
    public int[] iconIds;
    public String pendingPath;
    public int focusIndex;
    public DrawerLayout2 mainDrawer;
    public String[] jumpHistTitles;
    public ScrollView mainDrawerContent;
    public String[] menuLabels;
    public boolean paused;
    public MapExtras mapExtras;
    public Button alarmStopBtn;
    public TrackPlayer player;
    public MediaHelper mediaHelper;
    public short[] markerTypes;
    public boolean[] markerVisible;
    public byte[] markerStates;
    public boolean resumed;
    public volatile int pendingLoads;
    public boolean fullScreen;
    public volatile int pendingDraws;
    public String[] jumpHistLines;
    public ArrayList overlayItems;
    public View photoPositionMark;
    public final HashMap iconCache = new HashMap<>();
    /**
     * -1 means no jump-history entry is current.
     */
    public int currentJumpHist = -1;
    public final Map syncMap = Collections.synchronizedMap(new SizedMap(1, (byte) 0));
    public final Map cache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Two slots: the first carries the title or first line, the second a following line.
     */
    public final TextView[] jumpHistViews = new TextView[2];
    public final ArrayList jumpHistBookmarks = new ArrayList<>();
    public TrackPointInfo[] trackPointDesc = emptyTrackPoints;
    public int selectedTrackPoint = -1;
    /**
     * Slots: 0 time, 1 title, 2 subtitle, 3 altitude.
     */
    public final TextView[] trackDescViews = new TextView[4];
    public final MainTask refreshTask = new MainTask(this, 4);

    public final void bindButtons() {
        View view = findViewById(com.selrovio.chizroid.R.id.llMainCommon);
        int leftPadding = ViewUtil.getLeftPadding(this, densityScale);
        Rect insets = MapState.windowInsets;
        // The left padding comes from ViewUtil and the right padding is a fixed 5 dp, each plus
        // the window insets. At densityScale 2.0 the right padding is 10 px plus insets.right.
        view.setPadding(leftPadding + insets.left, insets.top, (int) (densityScale * 5.0F) + insets.right, insets.bottom);
        TextView descView1 = (TextView) findViewById(com.selrovio.chizroid.R.id.trackDesc1);
        TextView[] views = trackDescViews;
        views[0] = descView1;
        views[1] = (TextView) findViewById(com.selrovio.chizroid.R.id.trackDesc2);
        views[2] = (TextView) findViewById(com.selrovio.chizroid.R.id.trackDesc3);
        views[3] = (TextView) findViewById(com.selrovio.chizroid.R.id.trackDesc4);
        trackTitleView = (TextView) findViewById(com.selrovio.chizroid.R.id.trackTitle);
        trackSkipUpdateView = (TextView) findViewById(com.selrovio.chizroid.R.id.trackSkipUpdate);
        // Called here, before actionButtonA and actionButtonB are looked up. This is why the hide
        // branch of showTrackPointDetail null-checks actionButtonA. trackDescViews, trackTitleView
        // and trackSkipUpdateView must already be set at this point.
        showTrackPointDesc(-1);
        TextView histView1 = (TextView) findViewById(com.selrovio.chizroid.R.id.jumphistDesc);
        TextView[] histViews = this.jumpHistViews;
        histViews[0] = histView1;
        histViews[1] = (TextView) findViewById(com.selrovio.chizroid.R.id.jumphistDesc2);
        // jumpHistViews must be filled first, because showJumpHistory indexes both slots.
        loadJumpHistory();
        clearTrackNames();
        InfoClickHandler histClick = new InfoClickHandler(this, 1);
        // The swipe threshold is 40 dp, which is 80 px at densityScale 2.0.
        int i = (int) (densityScale * 40.0F);
        SwipeTouchListener swipeListener = new SwipeTouchListener(i, 0, this);
        for (int i1 = 0; i1 < histViews.length; i1++) {
            histViews[i1].setOnClickListener(histClick);
            histViews[i1].setOnTouchListener(swipeListener);
            histViews[i1].setCompoundDrawablePadding((int) (densityScale * 5.0F));
        }
        InfoClickHandler descClick = new InfoClickHandler(this, 2);
        views[0].setOnClickListener(descClick);
        views[1].setOnClickListener(descClick);
        views[2].setOnClickListener(descClick);
        views[3].setOnClickListener(descClick);
        trackTitleView.setOnClickListener(descClick);
        // Only the time and title slots and the track title take touch input. Subtitle and
        // altitude get clicks only.
        MainTouchHandler descTouch = new MainTouchHandler(this, 2);
        views[0].setOnTouchListener(descTouch);
        views[1].setOnTouchListener(descTouch);
        trackTitleView.setOnTouchListener(descTouch);
        updatePlayerPanel();
        trackSkipUpdateView.setOnClickListener(new InfoClickHandler(this, 3));
        int playerState = TrackPlayer.state;
        findViewById(com.selrovio.chizroid.R.id.btnCommon_playerStartPause).setOnClickListener(new InfoClickHandler(this, 8));
        findViewById(com.selrovio.chizroid.R.id.btnCommon_playerStop).setOnClickListener(new InfoClickHandler(this, 9));
        TrackPlayer.bindSpeedLink(this, (TextView) findViewById(com.selrovio.chizroid.R.id.txtCommonLinkPlaySpeed));
        LinkText.setLink((TextView) findViewById(com.selrovio.chizroid.R.id.txtCommonLinkPlayPref),
                getString(com.selrovio.chizroid.R.string.dialog_pref), new MainCallback(this, 21));
        photoPositionMark = findViewById(com.selrovio.chizroid.R.id.photoPositionMark);
        (measureDescView = (TextView) findViewById(com.selrovio.chizroid.R.id.measureDesc)).setText("");
        Button measureButton = (Button) findViewById(com.selrovio.chizroid.R.id.txtndMeasure);
        // Only one tool binds the shared measure and edit buttons. The priority is measureTool,
        // then MapState.gjEditor, then MapState.pendingTool. Each path hides the buttons its tool
        // does not use, and with no tool all three are hidden.
        MeasureTool tool = measureTool;
        if (tool != null) {
            TextView descView = measureDescView;
            tool.descView = descView;
            // Lookups go through the tool's own activity reference rather than this.
            MainAct act = tool.activity;
            tool.fitSpinner = (Spinner) act.findViewById(com.selrovio.chizroid.R.id.measureFitBtn);
            (tool.finishButton = (Button) act.findViewById(com.selrovio.chizroid.R.id.measureFinishBtn))
                    .setText(act.getString(com.selrovio.chizroid.R.string.gm_finish));
            tool.backButton = (Button) act.findViewById(com.selrovio.chizroid.R.id.measureBackBtn);
            tool.settingButton = (Button) act.findViewById(com.selrovio.chizroid.R.id.measureSettingBtn);
            descView.setText(tool.descText);
            descView.setVisibility(0);
            tool.bindViews(act);
            tool.updateViews();
            findViewById(com.selrovio.chizroid.R.id.gjEditStyleBtn).setVisibility(8);
        } else {
            GeoJsonEditor editor = MapState.gjEditor;
            if (editor != null) {
                TextView descView = measureDescView;
                MainAct act = editor.activity;
                editor.fitSpinner = (Spinner) act.findViewById(com.selrovio.chizroid.R.id.measureFitBtn);
                (editor.finishButton = (Button) act.findViewById(com.selrovio.chizroid.R.id.measureFinishBtn))
                        .setText(com.selrovio.chizroid.R.string.cjmv_dt_exit);
                editor.styleButton = (Button) act.findViewById(com.selrovio.chizroid.R.id.gjEditStyleBtn);
                editor.backButton = (Button) act.findViewById(com.selrovio.chizroid.R.id.measureBackBtn);
                editor.descView = descView;
                editor.bindViews(act);
                editor.updateViews();
                findViewById(com.selrovio.chizroid.R.id.measureFitBtn).setVisibility(8);
            } else {
                MapTool pendingTool = MapState.pendingTool;
                if (pendingTool != null) {
                    pendingTool.attach(this);
                } else {
                    findViewById(com.selrovio.chizroid.R.id.measureFitBtn).setVisibility(8);
                    findViewById(com.selrovio.chizroid.R.id.measureFinishBtn).setVisibility(8);
                    findViewById(com.selrovio.chizroid.R.id.gjEditStyleBtn).setVisibility(8);
                }
            }
        }
        gpsButton = (Button) findViewById(com.selrovio.chizroid.R.id.txtndGps);
        mainDrawer = (DrawerLayout2) findViewById(com.selrovio.chizroid.R.id.drawer_layout);
        mainDrawerContent = (ScrollView) findViewById(com.selrovio.chizroid.R.id.left_drawer);
        DrawerMenu.setup(this);
        yrecButton1 = (Button) findViewById(com.selrovio.chizroid.R.id.yrecoBtn1);
        yrecButton2 = (Button) findViewById(com.selrovio.chizroid.R.id.yrecoBtn2);
        yrecButton3 = (Button) findViewById(com.selrovio.chizroid.R.id.yrecoBtn3);
        yrecButton4 = (Button) findViewById(com.selrovio.chizroid.R.id.yrecoBtn4);
        updateYrecButtons();
        (alarmStopBtn = (Button) findViewById(com.selrovio.chizroid.R.id.alarmStopBtn)).setOnClickListener(new MainClickHandler(this, 26));
        Button backButton = (Button) findViewById(com.selrovio.chizroid.R.id.extmapBack);
        extmapBackBtn = backButton;
        // extmapBack may be absent from the layout, so it is bound only when found.
        if (backButton != null) {
            backButton.setOnClickListener(new MainClickHandler(this, 27));
        }
        actionButtonA = (Button) findViewById(com.selrovio.chizroid.R.id.btnTrackNearestPrev);
        actionButtonB = (Button) findViewById(com.selrovio.chizroid.R.id.btnTrackNearestNext);
        actionButtonA.setOnClickListener(new MainClickHandler(this, 28));
        actionButtonA.setOnLongClickListener(new MainLongClickHandler(this, 0));
        actionButtonA.setOnTouchListener(new MainTouchHandler(this, 0));
        actionButtonB.setOnClickListener(new MainClickHandler(this, 29));
        actionButtonB.setOnLongClickListener(new MainLongClickHandler(this, 1));
        actionButtonB.setOnTouchListener(new MainTouchHandler(this, 1));
        (kukanSlopeModeBtn = (Button) findViewById(com.selrovio.chizroid.R.id.btnKukanSlopeViewMode))
                .setOnClickListener(new InfoClickHandler(this, 0));
        pinchZoomDescView = (TextView) findViewById(com.selrovio.chizroid.R.id.txtPinchingZoomDesc);
        // Tile settings and the location watcher may not exist yet. They rebind their own buttons
        // only when present.
        TileSourceSettings settings = tileSourceSettings;
        if (settings != null) {
            settings.bindButtons(true, settings.mode);
        }
        LocationWatcher watcher = locationListener;
        if (watcher != null) {
            watcher.bindButtons(this);
        }
    }

    /**
     * With no yrecItems, all four buttons are hidden. Otherwise they are shown and given handlers.
     */
    public final void updateYrecButtons() {
        if (yrecItems != null) {
            View view = yrecButton1;
            boolean isMedia = false;
            view.setVisibility(0);
            yrecButton2.setVisibility(0);
            yrecButton3.setVisibility(0);
            yrecButton4.setVisibility(0);
            YrecItem[] items = yrecItems;
            // The first item alone decides media mode for all buttons. An empty array counts as
            // non-media.
            if (items.length > 0 && items[0].isMedia) {
                isMedia = true;
            }
            yrecButton1.setOnClickListener(new YrecClickHandler(this, isMedia, 0));
            yrecButton2.setText(isMedia ? com.selrovio.chizroid.R.string.mx_yrec_btn3 : com.selrovio.chizroid.R.string.mx_yrec_btn2);
            yrecButton2.setOnClickListener(new YrecClickHandler(this, isMedia, 1));
            yrecButton3.setOnClickListener(new MainClickHandler(this, 5));
            yrecButton4.setOnClickListener(new MainClickHandler(this, 6));
            return;
        }
        yrecButton1.setVisibility(8);
        yrecButton2.setVisibility(8);
        yrecButton3.setVisibility(8);
        yrecButton4.setVisibility(8);
    }

    public final void clearTrackNames() {
        jumpHistLines = null;
        showJumpHistory(-1);
    }

    public final void updateAutoTrackButton() {
        // PK_ATR defaults to false. autoTrackIconCode always names the drawable set in the same
        // branch. autoTrackIcon is optional.
        if (Prefs.get(this).getBoolean("PK_ATR", false)) {
            gpsButton.setCompoundDrawablesWithIntrinsicBounds(com.selrovio.chizroid.R.drawable.myloc2a, 0,
                    com.selrovio.chizroid.R.drawable.menu_close, 0);
            autoTrackIconCode = "2a";
            gpsButton.setText(com.selrovio.chizroid.R.string.ma_autotrack_stop);
            View view = autoTrackIcon;
            if (view != null) {
                view.setBackgroundResource(com.selrovio.chizroid.R.drawable.myloc2a);
                return;
            }
        } else {
            gpsButton.setCompoundDrawablesWithIntrinsicBounds(com.selrovio.chizroid.R.drawable.myloc1, 0,
                    com.selrovio.chizroid.R.drawable.menu_close, 0);
            autoTrackIconCode = "1";
            gpsButton.setText(com.selrovio.chizroid.R.string.ma_autotrack_dt);
            View view = autoTrackIcon;
            if (view != null) {
                view.setBackgroundResource(com.selrovio.chizroid.R.drawable.myloc1);
            }
        }
    }

    public final void showJumpHistory(int i) {
        Exception e;
        try {
            jumpHistHasMenu = false;
        } catch (Exception e1) {
            e = e1;
            logDebug(e.toString());
            return;
        }
        TextView[] views = this.jumpHistViews;
        int color;
        JumpHistTag tag;
        int index;
        try {
            int i3 = 1;
            String[] titles;
            // A negative index, no titles, or a null title hides both slots and resets the first
            // tag to Bookmark.EMPTY. An index past the end of jumpHistTitles throws and is only
            // logged.
            if (i < 0 || (titles = this.jumpHistTitles) == null || titles[i] == null) {
                views[0].setVisibility(8);
                views[0].setTag(Bookmark.EMPTY);
                views[1].setVisibility(8);
                return;
            }
            if (currentJumpHist == i) {
                color = jumpHistCurrentColor;
            } else {
                color = jumpHistColor;
            }
            tag = new JumpHistTag();
            tag.id = (String) jumpHistIds.get(i);
            String title = this.jumpHistTitles[i];
            tag.color = color;
            // Without jumpHistLines, only the title is shown in the first slot, hidden when the
            // title is empty. All other slots are hidden.
            if (this.jumpHistLines == null) {
                views[0].setText(title);
                views[0].setVisibility(this.jumpHistTitles[i].length() > 0 ? 0 : 8);
                views[0].setBackgroundColor(color);
                views[0].setTag(tag);
                views[0].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                for (; i3 < views.length; i3++) {
                    views[i3].setVisibility(8);
                }
                return;
            }
            index = 0;
        } catch (Exception e1) {
            e = e1;
            logDebug(e.toString());
            return;
        }
        // Each pass fills one slot of jumpHistViews. A menu line breaks to setColor, which skips
        // the bookmark icon but still sets the colour and tag. A slot past the end of
        // jumpHistLines breaks to nextLine and is hidden with no colour or tag. Any exception
        // leaves the loop and is only logged, so slots already done keep their new state.
        while (true) {
            nextLine: {
                setColor: {
                    try {
                        if (index >= views.length) {
                            return;
                        }
                        String[] lines = this.jumpHistLines;
                        if (index >= lines.length) {
                            views[index].setVisibility(8);
                            break nextLine;
                        }
                        views[index].setText(lines[index]);
                        views[index].setVisibility(0);
                        String line = this.jumpHistLines[index];
                        // A "(" after the tab marks a line that opens a menu
                        if (line.indexOf("(") > line.indexOf("\t")) {
                            views[index].setCompoundDrawablesWithIntrinsicBounds(com.selrovio.chizroid.R.drawable.btnmenu50, 0,
                                    0, 0);
                            jumpHistHasMenu = true;
                            break setColor;
                        }
                        views[index].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } catch (Exception e1) {
                        e = e1;
                        break;
                    }
                    ArrayList list = jumpHistBookmarks;
                    try {
                        // jumpHistBookmarks is read by the same index as the lines. Lines beyond
                        // its size get no icon.
                        if (list.size() > index) {
                            // The icon setting is read once from DispSettingAct (key 59, default
                            // true) and then kept in a static.
                            Boolean cached = DispSettingAct.showJumpHistIcons;
                            boolean showIcons;
                            if (cached != null) {
                                showIcons = cached;
                            } else {
                                showIcons = DispSettingAct.readBoolean(this, 59, true);
                                DispSettingAct.showJumpHistIcons = showIcons;
                            }
                            if (showIcons) {
                                Bookmark bookmark = (Bookmark) list.get(index);
                                short icon = bookmark.customIcon;
                                // A customIcon of -1 means none, so the bookmark's regular icon is
                                // used.
                                if (icon == -1) {
                                    icon = bookmark.icon;
                                }
                                int iconRes = ScaleBar.pinDrawableIds[icon];
                                views[index].setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
                            }
                        }
                    } catch (Exception e1) {
                        e = e1;
                        break;
                    }
                }
                try {
                    int lineColor;
                    // The first line uses the current or normal colour, and the others use the sub
                    // colour. Every line gets its own tag with the same id and its own colour.
                    if (index == 0) {
                        lineColor = color;
                    } else {
                        lineColor = jumpHistSubColor;
                    }
                    views[index].setBackgroundColor(lineColor);
                    if (index == 0) {
                        views[0].setTag(tag);
                    } else {
                        JumpHistTag lineTag = new JumpHistTag();
                        lineTag.id = tag.id;
                        lineTag.color = lineColor;
                        views[index].setTag(lineTag);
                    }
                } catch (Exception e1) {
                    e = e1;
                    break;
                }
            }
            try {
                index++;
            } catch (Exception e1) {
                e = e1;
                break;
            }
        }
        logDebug(e.toString());
    }

    public final void postTrackPosition(double lat, double lon, boolean animate) {
        // The pending jump is cleared at once, but the position itself is applied later through
        // mainHandler, not during this call.
        MapState.pendingJump = null;
        MapViewCallback callback = getMapCallback();
        mainHandler.post(new PositionUpdate(callback, lat, lon, animate));
    }

    public final void setPinchZoomDesc(String text) {
        // Null or empty text hides the view.
        if (TextUtils.isEmpty(text)) {
            pinchZoomDescView.setVisibility(8);
            return;
        }
        pinchZoomDescView.setText(text);
        pinchZoomDescView.setVisibility(0);
    }

    public final void updateYrecInfo(int index) {
        // yrecButton3 is hidden only while there are no yrecItems, so this call then does nothing.
        if (yrecButton3.getVisibility() == 8) {
            return;
        }
        // A negative index clears all tags and hides the first button.
        if (index >= 0) {
            YrecItem item = yrecItems[index];
            if (item.isMedia) {
                // Media of type "2" shows name and comment only and clears the second button's
                // tag.
                if (item.type.equals("2")) {
                    yrecButton1.setVisibility(0);
                    yrecButton1.setText(item.name + " " + item.comment);
                    yrecButton2.setTag(null);
                    return;
                }
                TextView view = yrecButton1;
                StringBuilder builder = new StringBuilder();
                String type = item.type;
                String typeLabel;
                if (type.equals("1")) {
                    typeLabel = "\u5199\u771f";
                } else if (type.equals("2")) {
                    typeLabel = "";
                } else if (type.equals("3")) {
                    typeLabel = "\u97f3\u58f0";
                } else {
                    // Any type other than "1" to "4" throws IllegalArgumentException.
                    if (!type.equals("4")) {
                        throw new IllegalArgumentException("type=".concat(type));
                    }
                    typeLabel = "\u52d5\u753b";
                }
                // An empty name is shown as "(No name)". The second button's tag carries the image
                // URL.
                view.setText(builder.append(typeLabel).append("/").append(item.name.equals("") ? "(No name)" : item.name).append(" ")
                        .append(item.comment).toString());
                yrecButton1.setVisibility(0);
                yrecButton2.setTag(item.imgUrl);
                return;
            }
            // For non-media items, the tags carry the id, the name, and "succ total", for example
            // "3 10".
            yrecButton1.setText(getString(com.selrovio.chizroid.R.string.ma_yrec_btn1, item.name));
            yrecButton1.setTag(Integer.valueOf(item.id));
            yrecButton1.setVisibility(0);
            yrecButton2.setTag(item.name);
            yrecButton3.setTag(item.succ + " " + item.total);
            return;
        }
        yrecButton1.setTag(null);
        yrecButton1.setVisibility(8);
        yrecButton2.setTag(null);
        yrecButton3.setTag(null);
    }

    public final void showTrackPointDesc(int i) {
        // A time of 0 means no background-track comparison is made.
        showTrackPointDetail(i, 0L);
    }

    public final void showTrackPointDetail(int i, long time) {
        TextView[] views = trackDescViews;
        // The tag is set before any check, so views[0] always carries the index, including -1.
        views[0].setTag(Integer.valueOf(i));
        // The panel is hidden when there is no point (i < 0) or when hideTrackDesc is set.
        if (i >= 0 && !MapState.hideTrackDesc) {
            trackSkipUpdateView.setVisibility(8);
            TrackPointInfo[] points = trackPointDesc;
            // With no point descriptions, nothing is shown or hidden and updateNearestButtons is
            // not called.
            if (points != null) {
                TrackView track = currentTrack;
                // selectedIndex 0 is the main track. Background tracks start at 1, so index 1 maps
                // to trackBkPointTime slot 0, and -1 means the main track is selected.
                int bkIndex = track.selectedIndex - 1;
                String prefix = "";
                done: {
                    try {
                        if (time > 0L && bkIndex >= 0) {
                            // Time difference to the same point of the selected background track
                            long diff = ((long[]) trackBkPointTime.get(bkIndex))[i] - time;
                            if (diff < 0L) {
                                diff = -diff;
                            }
                            // The shown time is the last main-track point time plus the absolute
                            // difference, not the point's own time.
                            long total = trackPointTime[trackPointLat.length - 1] + diff;
                            int seconds = (int) (diff / 1000L);
                            String suffix;
                            if (seconds != 0) {
                                prefix = getString(com.selrovio.chizroid.R.string.ma_trackdesc_est);
                                suffix = "\n(" + TrackPointInfo.formatDuration(seconds, true) + ")";
                            } else {
                                suffix = "";
                            }
                            views[0].setText(prefix + TrackPointInfo.formatDateTime(total) + suffix);
                            views[2].setVisibility(8);
                        } else {
                            if (track.relativeTime) {
                                TextView view = views[0];
                                TrackPointInfo point = points[i];
                                int baseSeconds = track.baseSeconds;
                                float scale = track.timeScale;
                                // "L" marks a duration that is computed lazily
                                if ("L".equals(point.durationText)) {
                                    point.durationText = TrackPointInfo.formatDuration((int) ((point.seconds - baseSeconds) * scale), true);
                                }
                                view.setText(point.durationText);
                            } else {
                                views[0].setText(points[i].getTime());
                            }
                            views[2].setText(trackPointDesc[i].subtitle);
                            views[2].setVisibility(0);
                        }
                        views[1].setText(trackPointDesc[i].title);
                        views[0].setVisibility(0);
                        views[1].setVisibility(0);
                        int selected = currentTrack.selectedIndex;
                        // The title is red (-65536) for the main track and blue (-16776961) for a
                        // background track.
                        views[1].setTextColor(selected == 0 ? -65536 : -16776961);
                        if (currentTrack.track.noAltitude) {
                            views[3].setVisibility(8);
                        } else {
                            views[3].setText(trackPointDesc[i].altitude + "m");
                            views[3].setVisibility(0);
                        }
                        // In skip mode the skip view takes the title's place, but only for the
                        // main track.
                        if (MapState.trackSkipMode && selected == 0) {
                            trackSkipUpdateView.setVisibility(0);
                            trackTitleView.setVisibility(8);
                        } else if (MapState.showTrackTitle) {
                            trackTitleView.setVisibility(0);
                            String title = currentTrack.track.title;
                            if (TrackView.hasTitle(title)) {
                                trackTitleView.setText(title);
                            } else {
                                trackTitleView.setText(com.selrovio.chizroid.R.string.ma_trackdesc_na);
                            }
                        } else {
                            trackTitleView.setVisibility(8);
                        }
                        // measuring is 1 when a measure tool is active and fullDetail is off.
                        int measuring = !MapState.fullDetail && measureTool != null ? 1 : 0;
                        // Read once from DispSettingAct (key 50, default 1) and then kept in a
                        // static.
                        Integer cached = DispSettingAct.trackDescMode;
                        int descMode;
                        if (cached != null) {
                            descMode = cached;
                        } else {
                            descMode = DispSettingAct.readInt(this, 50, 1);
                            DispSettingAct.trackDescMode = descMode;
                        }
                        // The compact form runs in two cases. The first is when fullDetail is off,
                        // descMode is 2 (or 1 while fullScreen), and no player is running. The
                        // second is whenever a measure tool is active without fullDetail. If
                        // neither holds, control breaks to done with the full form. While the
                        // player runs under a compact descMode, only the measuring check can still
                        // select compact.
                        compact: {
                            if (!MapState.fullDetail && (descMode == 2 || descMode == 1 && fullScreen)) {
                                TrackPlayer player = this.player;
                                if (player == null || player.stopped) {
                                    break compact;
                                }
                            }
                            if (measuring == 0) {
                                break done;
                            }
                        }
                        // Compact form: drop details and shorten the texts
                        views[2].setVisibility(8);
                        views[3].setVisibility(8);
                        String timeText = views[0].getText().toString();
                        // Only text with both "/" and a space is shortened. Everything up to the
                        // first space is dropped and the prefix is put back in front. A title
                        // longer than 4 characters becomes its first 4 plus "...", so "Mountain"
                        // becomes "Moun...".
                        if (timeText.contains("/") && timeText.contains(" ")) {
                            String shortTime = prefix + timeText.substring(timeText.indexOf(" ") + 1);
                            views[0].setText(shortTime);
                        }
                        String titleText = trackTitleView.getText().toString();
                        if (titleText.length() > 4) {
                            String shortTitle = titleText.substring(0, 4) + "...";
                            trackTitleView.setText(shortTitle);
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        if (debugMode) {
                            e.printStackTrace();
                            logDebug("**AIndexEx:pointOrder=" + i + ",trackPointDesc=" + trackPointDesc.length + ",trackPointTime="
                                    + trackPointTime.length + ",trackBkPointTime=" + trackBkPointTime.size());
                        }
                    }
                }
                updateNearestButtons();
            }
        } else {
            views[0].setVisibility(8);
            views[1].setVisibility(8);
            views[2].setVisibility(8);
            views[3].setVisibility(8);
            trackTitleView.setVisibility(8);
            // The skip view stays visible in skip mode even with no point selected.
            if (MapState.trackSkipMode) {
                trackSkipUpdateView.setVisibility(0);
            } else {
                trackSkipUpdateView.setVisibility(8);
            }
            View view = actionButtonA;
            if (view != null) {
                view.setVisibility(8);
                actionButtonB.setVisibility(8);
            }
        }
    }
}
