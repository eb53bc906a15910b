/*
 * Shows bookmark groups as swipeable list pages plus a last page with group id -1, and holds the
 * static helpers that add, move, delete and rename bookmarks and groups, keep a capped list of
 * recently used points, set and clear map marks and alarms, and write GPS data into photos.
 * onCreate finds the views and calls loadGroups, which maps each tab index to a group id; onResume
 * picks the tab and starts up to three loader threads, which onPause stops again. setupListAdapter
 * loads and sorts each page into a row list framed by a null add row and a blank row, and
 * updateVisibleItems fills only the rows on screen, queuing address, distance and thumbnail
 * requests into the loaders' maps. Tapping a point writes it to the SelectViewResult preferences
 * and finishes with RESULT_OK. Static fields such as newNames, alarmList and centerX/centerY carry
 * state between dialogs, listeners and activity instances.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;


import app.dispatch.DispatchTask;
import app.dispatch.EcBlockGroup;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;

import java.io.File;
import java.io.IOException;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import factory.BookmarkFactory;

import org.apache.sanselan.formats.tiff.TiffImageMetadata;

import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import app.ui.StringUtil;

import app.ui.AdapterUpdater;
import app.ui.AppUtil;
import app.ui.AppUtils;
import app.ui.BookmarkActionListener;
import app.ui.BookmarkHolder;
import app.ui.BookmarkMenuListener;
import app.ui.GpxDeleteRequest;
import app.ui.BackKeyListener;
import app.ui.BookmarkActListener;
import app.ui.BookmarkAddClickListener;
import app.ui.BookmarkCallback2;
import app.ui.BookmarkCallback3;
import app.ui.BookmarkDialogClick;
import app.ui.BookmarkDismissListener2;
import app.ui.BookmarkEntry;
import app.ui.BookmarkGroupAdapter2;
import app.ui.BookmarkImporter;
import app.ui.BookmarkLabelApplier;
import app.ui.BookmarkListAdapter2;
import app.ui.BookmarkLoadTask;
import app.ui.BookmarkNameDialogListener;
import app.ui.BookmarkPhotoClick;
import app.ui.BookmarkSpeechListener;
import app.ui.BookmarkStepRunnable;
import app.ui.BookmarkStorage;
import app.ui.BookmarkSyncTask;
import app.ui.BookmarkTask2;
import app.ui.BookmarkTouchListener;
import app.ui.CheckedModeListener;
import app.ui.ClickHandler2;
import app.ui.CommonGraphics;
import app.ui.DetachSafeProgressDialog;
import app.ui.DialogButtonClickListener2;
import app.ui.DialogClickListener3;
import app.ui.DialogClickListener5;
import app.ui.DialogClickListener6;
import app.ui.DialogClickListener8;
import app.ui.DispatchTask2;
import app.ui.EditorActionListener2;
import app.ui.ExifWriter;
import app.ui.GeoJsonUtil;
import app.ui.GeoUtil;
import app.ui.GpxSaveTask;
import app.ui.GroupListDialog;
import app.ui.GroupSortAdapter;
import app.ui.InputActionListener;
import app.ui.ItemClickHandler;
import app.ui.LocationLoaderThread;
import app.ui.LongClickHandler;
import app.ui.MainActionRunnable;
import app.ui.MapOverlay;
import app.ui.MultiActionClickListener2;
import app.ui.MyLocDialog;
import app.ui.OptionClickListener2;
import app.ui.Pair;
import app.ui.PairCallback;
import app.ui.PhotoGalleryAdapter;
import app.ui.PhotoGalleryClickListener;
import app.ui.PhotoWatermarkClickListener;
import app.ui.RuntimePermissions;
import app.ui.SettingsStore;
import app.ui.StorageFile;
import app.ui.TaggedValue;
import app.ui.ThumbnailHolder;
import app.ui.ViewClickHandler;
import app.ui.ViewUtil;
import app.ui.Waypoint;
import app.ui.YtlogObserver;

/**
 * Acts as the click and long-click listener of every page list: setupListAdapter registers this
 * instance on each ListView it builds.
 */
public class BookmarkAct extends Activity
    implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

  /**
   * Map center read from the cx and cy extras in onCreate; it seeds dummyItem, is the position of
   * bookmarks added from a page's top row, and is passed with y first to the list comparator.
   * Being static, it keeps the previous values when an intent carries no extras.
   */
  public static double centerX;
  public static double centerY;
  public static int pendingIndex;
  public static long pendingRegDate;
  public static int pendingCode;
  public static String pendingName;
  public static short pendingColor;
  // The register form kept across speech input (request 93): group, memo, date and category.
  public static int savedMode;
  public static String voiceText;
  public static long lastTime;
  public static int savedCategory;
  /**
   * Set by showRegisterDialog to the subType of the stored bookmark being reopened, or to 0 when
   * the dialog registers a new point.
   */
  public static int oldIndex;
  /**
   * Filled by the group alarm action (group menu code 9) so that the ringtone-picker result,
   * request 106, can reopen the alarm dialog with the same points; onActivityResult ignores
   * request 106 while this is null.
   */
  public static ArrayList alarmList;
  public static List alarmGroups;
  public static String alarmTitle;
  /**
   * Returned by getSpeechResult whenever speech input is cancelled or yields no text.
   */
  public static String defaultText;
  /**
   * Gallery adapter of the last photo register dialog shown from this activity or MainAct; each
   * such dialog replaces it.
   */
  public static PhotoGalleryAdapter photoAdapter;
  /**
   * Set in onCreate from whether the app is debuggable. Besides gating logDebug, it turns some
   * swallowed errors into thrown ones (applyNewNames, selectItemByName) and makes setupListAdapter
   * return an empty list when sorting fails.
   */
  public static boolean debugMode;
  public static int lastGroupId;
  /**
   * When true, moveWithUniqueName takes the first free name without asking and runs the move at
   * once.
   */
  public static boolean silentRename;
  /**
   * Target names by item index for a batch move. moveWithUniqueName fills a slot when a rename is
   * needed and checks candidates against all slots, so two moved items cannot take the same new
   * name; applyNewNames reads slot j for batch item j, where an empty string skips the item and
   * null keeps its name.
   */
  public static String[] newNames;
  /**
   * Filter button icons indexed by filterMode, which onCreate starts at 0.
   */
  public static final int[] trackIcons = new int[] {
          R.drawable.track_on,
          R.drawable.track_off,
          R.drawable.track_red,
  };
  /**
   * Each show flag is read from preferences in onResume and decides whether its
   * LocationLoaderThread runs; onPause stops every loader and nulls its field, so loaders exist
   * only while the activity is resumed.
   */
  public boolean showAddress;
  public LocationLoaderThread addressLoader;
  public boolean showDistance;
  public LocationLoaderThread distanceLoader;
  public boolean showThumbs;
  public LocationLoaderThread thumbLoader;
  public float density;
  /**
   * Raw mark record lines as loaded by BookmarkEntry.loadRecords. The item menu and item click
   * look up a point's mark here by coordinates, so it must be reloaded after marks change, as
   * reloadGroups and markGroups do.
   */
  public ArrayList markedList;
  public boolean batchMode;
  /**
   * Positions of checked rows in batch mode, kept sorted by the TreeSet; cleared each time batch
   * mode is switched on.
   */
  public TreeSet batchSelection;
  public int listWidth;
  public boolean longClickEnabled;
  public boolean photoPending;
  /**
   * Guards refreshList against being entered again while it runs.
   */
  public volatile boolean refreshing;
  /**
   * Empty-named point at the map center, used in place of a page's null top row when rows are
   * filled or its menu is built.
   */
  public Waypoint dummyItem;
  public String openName;
  /**
   * Rows of the current page: for a real group index 0 is null (the add row), then the sorted
   * points, then a blank-named point; the page with id -1 has no null row.
   */
  public ArrayList items;
  public ListView listView;
  public HashMap groupIndexToId;      // pos(tab order) => id
  public LinkedHashMap groupMap;      // id => name,order,color
  public AdapterUpdater pagerAdapter;
  public ViewPager viewPager;
  public ArrayList groupNames;
  public BookmarkListAdapter2 currentAdapter;
  public boolean isRecentMode;
  public BookmarkGroupAdapter2 drawerAdapter;
  public ListView drawerList;
  public DrawerLayout drawerLayout;
  public LinearLayout drawerPanel;
  public int filterMode;
  public int searchMode;
  public ArrayList cachedList;
  public int groupIndex;
  public int groupId;
  /**
   * Run by onRequestPermissionsResult when request 106 or 107 is granted.
   */
  public Runnable pendingAction;
  public Handler handler;
  /**
   * Tab to open on the first resume: -1 selects the last tab, a value of 0 or more is a group id
   * to look up, and -2 (the default of the og extra and the value after use) restores the tab
   * saved by onPause.
   */
  public int initialGroup = -1;
  /**
   * Adapters and list views of built pages, both keyed by group id; refreshAllLists expects every
   * id in viewsByGroup to have an adapter in listsByGroup.
   */
  public final HashMap listsByGroup = new HashMap();
  public final HashMap viewsByGroup = new HashMap();
  /**
   * When not null, selectGroup refreshes the new page's adapter and scrolls to the first point
   * with this name.
   */
  public String searchQuery = null;
  public final BookmarkActListener actListener = new BookmarkActListener(this, 3);

  /**
   * Moves the bookmark registered at regDate to the end of the recent list, the newest position,
   * and saves the list. The list is loaded with existence checks, so entries whose bookmarks are
   * gone are dropped by this save too. With 50 entries and no match, the first entry is removed
   * before the append, keeping the count at 50; nothing is written when no bookmark has that date.
   */
  public static void addRecent(Context ctx, long regDate) {
    Pair retVal = BookmarkStorage.findBookmarkByDate(ctx, regDate);
    if (retVal == null) {
      logDebug("Not found regDate:" + regDate);
      return;
    }
    Waypoint pData = (Waypoint) retVal.second;
    if (BookmarkAct.debugMode || MainAct.debugMode)
      logDebug("Find:" + pData.toTsv());
    TaggedValue n = new TaggedValue();
    n.tag = pData.name;
    n.index = pData.sortKey;
    n.timestamp = regDate;

    // 登録済みかチェック
    ArrayList rbkList = loadRecent(ctx, false, true);
    Iterator itr2 = rbkList.iterator();
    while (itr2.hasNext()) {
      TaggedValue rbk = (TaggedValue) itr2.next();
      // Only the first entry with the same timestamp is removed, and the loop stops right away
      // because removing through the list would break the iterator.
      if (regDate == rbk.timestamp) {
        rbkList.remove(rbk);
        logDebug("remove dup:" + rbk.toString());
        break;
      }
    }

    // Only one entry is dropped here, so the count stays at 50 only if the stored list held at
    // most 50.
    if (rbkList.size() >= 50) {
      logDebug("remove0:" + ((TaggedValue) rbkList.get(0)).toString());
      rbkList.remove(0);
    }
    rbkList.add(n);
    logDebug("add:" + n.toString());
    saveRecent(ctx, rbkList);
  }

  /**
   * Deletes a group with all its points: first the marks matched to the points by registration
   * date, then each point's mark at its coordinates and its alarm, collecting media paths instead
   * of deleting them, then the group entry, its stored point list and its custom map. The
   * collected media files are removed through runInBackground, off the calling thread. The
   * caller's photoPaths list is the record list that clearMarks searches.
   */
  public static void deleteGroup(Context act, LinkedHashMap groupMap, int groupId, ArrayList photoPaths) {
    ArrayList posList = BookmarkStorage.loadPosList(act, groupId);
    // 一時マーク解除
    clearMarks(act, posList, true, photoPaths, false);

    ArrayList existingRecords = BookmarkEntry.loadRecords(act);
    ArrayList mediaFilePaths = new ArrayList();
    Iterator itPoses = posList.iterator();
    while (itPoses.hasNext()) {
      Waypoint pos = (Waypoint) itPoses.next();
      // groupDel is true, so each point's own storage entry is kept here; clearPosList below
      // removes the whole list at once.
      deleteBookmark(act, groupId, false, existingRecords, pos, true, mediaFilePaths);
    }

    // groupMap is changed in place and then saved, so the caller's map no longer holds the group
    // afterwards.
    groupMap.remove(groupId);//remove Group
    BookmarkStorage.saveMetaMap(act, groupMap, false);

    BookmarkStorage.clearPosList(act, groupId);
    AppUtil.deleteCustomMap(act, groupId);

    if (!mediaFilePaths.isEmpty()) {
      // メディアファイルは別スレッドで削除
      BookmarkStorage.runInBackground(new DispatchTask2(23, mediaFilePaths));
    }
  }

  /**
   * Removes one point with its files, mark and alarm. With defaultGroup true the point lives in
   * default storage and its media is not touched; with groupDel true the storage entry is left for
   * the caller to clear. Category 1 has one file path of kind 1, category 2 any number of photos;
   * when mediaFilePaths is given they are only collected. The mark search uses existingRecords as
   * passed, so a caller deleting many points can load the records once.
   */
  public static void deleteBookmark(Context act, int groupId, boolean defaultGroup, ArrayList existingRecords, Waypoint myPos, boolean groupDel, ArrayList mediaFilePaths) {
    // mediaFilePathsが指定された場合、メディアファイルは削除せずリストに集める
    String posName = myPos.name;
    if (defaultGroup) {
      if (!groupDel) {
        BookmarkStorage.deleteDefaultBookmark(act, posName);
      }
    } else {
      if (!groupDel) {
        BookmarkStorage.deleteBookmark(groupId, act, posName);
      }
      if (myPos.category == 1) {
        if (mediaFilePaths != null) {
          mediaFilePaths.add(MyLocDialog.photoFilePath(act, myPos.time.getTime(), 1));
        } else {
          String filePath = MyLocDialog.photoFilePath(act, myPos.time.getTime(), 1);
          if (filePath != null) {
            File f = new File(filePath);
            if (f.delete()) {
              MyLocDialog.debugLog("deleteMediaFile: delete success:" + filePath);
            } else {
              MyLocDialog.debugLog("deleteMediaFile: delete Failed:" + filePath);
            }
          }
        }
      } else if (myPos.category == 2) {
        if (mediaFilePaths != null) {
          mediaFilePaths.addAll(MyLocDialog.listPhotoPaths(act, myPos.time.getTime()));
        } else {
          for (String filePath : (List<String>) MyLocDialog.listPhotoPaths(act, myPos.time.getTime())) {
            File f = new File(filePath);
            if (f.delete()) {
              MyLocDialog.debugLog("deleteMediaFile: delete success:" + filePath);
            } else {
              MyLocDialog.debugLog("deleteMediaFile: delete Failed:" + filePath);
            }
          }
        }
      }
    }
    // マークもリセット
    int ymI = BookmarkEntry.indexOfPosition(existingRecords, myPos.lat, myPos.lon);
    logDebug("Delete: bookmarkJumpedXY[" + ymI + "]");
    // Only the first record at the point's coordinates is deleted.
    if (ymI >= 0) {
      List l = Collections.singletonList((String) existingRecords.get(ymI));
      BookmarkEntry.deleteRecords(act, l);
    }

    // The alarm at the same coordinates is removed for every point, default group or not.
    YtlogObserver.removeAlarmAt(act, myPos.lat, myPos.lon);
  }

  /**
   * Adds a point under a name not yet used in group tid and returns that name; x and y are in
   * millionths of a degree, so x = 139767000 stores longitude 139.767. Taken names get a numbered
   * suffix with a space: with "Home" and "Home (1)" present, the result is "Home (2)". With
   * register set, any mark already at the same coordinates is replaced by a new one carrying the
   * group's pin color.
   */
  public static String addBookmark(Context act, int tid, String name, String desc,
                                   double x, double y, long regdate, short col, boolean register) {
    List posList = BookmarkStorage.loadPosList(act, tid);
    Set usedNames = new HashSet(posList.size());
    for (int i = 0; i < posList.size(); i++) {
      Waypoint pos = (Waypoint) posList.get(i);
      usedNames.add(pos.name);
    }
    String desiredName = name;
    int suffix = 1;
    while (usedNames.contains(desiredName)) {
      desiredName = name + " (" + suffix + ")";
      suffix++;
    }
    double lon = x / 1E6;
    double lat = y / 1E6;
    BookmarkStorage.addBookmark(act, desiredName, desc, lon, lat, tid, regdate, 0, col, 0);
    if (register) {
      // ブックマークに登録した場合は、マークも付けてあげる
      ArrayList raw = BookmarkEntry.loadRecords(act);
      int markIdx = BookmarkEntry.indexOfPosition(raw, lat, lon);
      if (markIdx >= 0) {
        raw.remove(markIdx);
      }
      // The old record at this position was removed first, so the position ends with the one
      // record created here.
      raw.add(BookmarkEntry.createRecord(
              act, lon, lat, desiredName, desc, 0, regdate, 0, 0,
              BookmarkAct.getGroupColor(act, tid), false, col, false, -1, -1, 0, tid));
      BookmarkEntry.saveRawList(act, raw);
    }
    return desiredName;
  }

  /**
   * Writes the bookmark position into the GPS EXIF tags of every photo registered at regdate,
   * skipping null paths and panoramic XMP photos. A photo that cannot be read, or for which
   * neither the metadata rewrite nor the fallback succeeds, sets the error flag, and one toast
   * after the loop reports all failures together.
   */
  public static void saveExifPosition(Context act, ExifWriter ex2, double x, double y, long regdate) {
    boolean isWriteError = false; //写真保存エラーフラグ
    for (String filePath : (List<String>) MyLocDialog.listPhotoPaths(act, regdate)) {
      if (filePath == null || GeoJsonUtil.isPanoramaXmp(filePath)) {
        continue;
      }
      File photoFile = new File(filePath);
      ex2.path = photoFile.getAbsolutePath();

      if (photoFile.canRead()) {
        // The axes are crossed here and crossed back in setGPSInDegrees(longitude, latitude), so
        // EXIF receives x as the longitude and y as the latitude. The float cast limits precision.
        // Near 139 degrees one float step is 2^-16,
        // about 0.0000153 degrees or roughly 1.7 m.
        float xf = (float) y;
        float yf = (float) x;
        File f = new File(ex2.path);
        boolean ret = false;
        boolean done = false;
        try {
          // A photo whose metadata is not JPEG makes this cast throw, which sends it to the
          // fallback in the catch block like any read error.
          JpegImageMetadata exif = (JpegImageMetadata) Sanselan.getMetadata(f);
          TiffImageMetadata exifSrc;
          if (exif != null) {
            exifSrc = exif.getExif();
          } else {
            exifSrc = null;
          }
          TiffOutputSet exifData = null;
          if (exifSrc != null) {
            exifData = exifSrc.getOutputSet();
          }
          // Without existing EXIF a new output set is built so the GPS tags can still be added.
          if (exifData == null) {
            exifData = new TiffOutputSet(73);
          }
          exifData.setGPSInDegrees(yf, xf);
          // When writeTempAndRename returns false no exception is raised and done stays false, so
          // the photo is counted as failed below.
          if (ex2.writeTempAndRename(f, exifData)) {
            GeoJsonUtil.logExif("saveAttributes finish");
            ret = true;
            done = true;
          }
        } catch (Exception e) {
          // The fallback rewrites the photo with the two float coordinates; only an IOException
          // from it leaves done false.
          GeoJsonUtil.logExif(e.toString());
          try {
            ret = ex2.rewriteWithExif(f, xf, yf);
            done = true;
          } catch (IOException e2) {
            GeoJsonUtil.logExif(e2.toString());
          }
        }
        if (!done) {
          GeoJsonUtil.logExif("saveAttributes failed");
          ret = false;
        }
        if (ret) {
          continue;
        }
      }
      // Reached both for unreadable photos and for failed writes; successful photos continue
      // before this line.
      isWriteError = true;
    }

    //エラーが発生した場合
    if (isWriteError) {
      Toast.makeText(act, R.string.ba_exif_error, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Rewrites the whole recent list in its given order, oldest first. Names are URL-encoded so a
   * space or newline inside a name cannot break the space and newline splits that loadRecent
   * relies on. apply writes in the background.
   */
  public static void saveRecent(Context ctx, ArrayList rbkList) {
    // name gid regDate\n...
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < rbkList.size(); i++) {
      if (i > 0) {
        sb.append("\n");
      }
      TaggedValue rbk = (TaggedValue) rbkList.get(i);
      sb.append(SettingsStore.urlEncode(rbk.tag));
      sb.append(" ");
      sb.append(rbk.index);
      sb.append(" ");
      sb.append(rbk.timestamp);
    }
    SharedPreferences pref = ctx.getSharedPreferences("RBMARK", Context.MODE_PRIVATE);
    SharedPreferences.Editor sp = pref.edit();
    sp.putString("2", sb.toString());
    sp.apply();
  }

  /**
   * Builds and shows the register dialog for a new point, or a read-only dialog for a point
   * already stored. A positive regdate is looked up first; when it is found in a real group, the
   * stored group and coordinates replace gid, xx and yy, and the name, memo and auto-input fields
   * are hidden. A negative regdate skips the lookup but its absolute value still names the photos.
   * Types 1 and 2 change the wording, and type 2 adds EXIF, gallery and camera controls. Saving,
   * cancelling and speech are handled by the listeners attached here.
   */
  public static void showRegisterDialog(
          Activity act, final Handler handler, final String name, final String pos,
          int gid, double xx, double yy, long regdate, int type, final boolean holdFlag,
          final BookmarkCallback3 listener, final boolean showGroup, short color) {
    final boolean isCanVoiceRecognition = AppUtil.isSpeechAvailable(act);
    final String nameItem = name;
    Pair nowPos;
    if (regdate > 0) {
      nowPos = BookmarkStorage.findBookmarkByDate(act, regdate);
    } else {
      nowPos = null;
    }
    final long regDateAbs = Math.abs(regdate);
    final Waypoint oldWaypoint;
    boolean oldVersion;
    // A result with group -1 comes from the default list and is handled like a new point.
    if (nowPos != null && !((Integer) nowPos.first).equals(-1)) {
      gid = (Integer) nowPos.first;
      oldWaypoint = (Waypoint) nowPos.second;
      xx = oldWaypoint.lon;
      yy = oldWaypoint.lat;
      oldIndex = oldWaypoint.subType;
      logDebug("oldVersion:" + gid + ":" + oldWaypoint.toTsv());
      oldVersion = true;
    } else {
      oldIndex = 0;
      oldWaypoint = null;
      oldVersion = false;
    }
    // gid -1, the id of the last page, is rejected unless an existing bookmark supplied its group.
    if (gid < 0) {
      throw new IllegalArgumentException(StringUtil.concatInt("gid=", gid));
    }

    final double xx_FixedValue = xx;
    final double yy_FixedValue = yy;

    String desc;
    String title;

    if (oldVersion) {
      title = oldWaypoint.name;
      desc = act.getString(R.string.ba_overwrite_ds);
    } else {
      if (type == 1) {
        title = act.getString(R.string.ba_add_sound_dt);
        desc = act.getString(R.string.ba_add_sound_ds);
      } else if (type == 2) {
        title = act.getString(R.string.ba_add_photo_dt);
        desc = act.getString(R.string.ba_add_photo_ds);
      } else {
        title = act.getString(R.string.prompt_savename);
        desc = act.getString(R.string.ba_savename_ds);
      }
    }

    LayoutInflater inflater = act.getLayoutInflater();
    View view = inflater.inflate(R.layout.bookmark_reg, null);
    final EditText editTextName = (EditText) view.findViewById(R.id.bksave_name);
    final EditText editTextDesc = (EditText) view.findViewById(R.id.bksave_desc);
    final EditText editTextGroup = (EditText) view.findViewById(R.id.bksave_groupname);
    final RadioGroup radioGroupAuto = (RadioGroup) view.findViewById(R.id.bksave_autoinput);

    if (oldVersion) {
      editTextName.setVisibility(View.GONE);
      editTextDesc.setVisibility(View.GONE);
      radioGroupAuto.setVisibility(View.GONE);
    } else {
      String namePart = nameItem == null ? "" : nameItem;
      editTextName.setText(namePart);
      editTextDesc.setText(pos);
    }

    final CheckBox chkUseExif = (CheckBox) view.findViewById(R.id.bksave_useexif);
    final ExifWriter ex = new ExifWriter();
    chkUseExif.setVisibility(View.GONE);

    // For photos, the GPS already in the EXIF of the kind-2 file decides whether the checkbox
    // offers to overwrite or to add coordinates; the checkbox stays hidden when the file is
    // missing or unreadable.
    if (type == 2) {
      String filePath = MyLocDialog.photoFilePath(act, regDateAbs, 2);
      if (filePath != null) {
        File photoFile = new File(filePath);
        ex.path = photoFile.getAbsolutePath();

        if (photoFile.canRead()) {
          float[] latLon = GeoJsonUtil.readExifGps(ex.path);
          if (latLon != null) {
            GeoJsonUtil.logExif("getLatLong success:" + latLon[0] + "," + latLon[1]);
            // The pair from readExifGps is stored with index 0 in shiftY and index 1 in shiftX.
            ex.shiftY = latLon[0];
            ex.shiftX = latLon[1];

            chkUseExif.setText(R.string.ba_exif_overwrite);
          } else {
            GeoJsonUtil.logExif("getLatLong failed");
            chkUseExif.setText(R.string.ba_exif_add);
          }

          chkUseExif.setVisibility(View.VISIBLE);
        } else {
          logDebug("saveToBookmark: Can't access photoFile");
        }
      } else {
        logDebug("saveToBookmark: Position is null");
      }
    }

    // グループを変更できるようにする
    final Button btnSpiGroup = (Button) view.findViewById(R.id.btnspi_groupselect);
    final LinkedHashMap groupMap = BookmarkStorage.loadBookmarkMap(act);
    // One extra slot holds the create-group entry with id 100000, which saveBookmarkEntry treats
    // as a request to make a new group.
    final String[] groupNames = new String[groupMap.size() + 1];
    final int[] groupIds = new int[groupMap.size() + 1];

    if (!oldVersion) {
      if (showGroup) {
        int pointer = 0;
        Iterator itr = groupMap.entrySet().iterator();
        while (itr.hasNext()) {
          Map.Entry entry = (Map.Entry) itr.next();
          int curGroupId = (Integer) entry.getKey();
          String[] gp = (String[]) entry.getValue();
          groupIds[pointer] = curGroupId;
          groupNames[pointer] = gp[0];
          pointer++;
        }
        groupIds[pointer] = 100000;
        groupNames[pointer] = act.getString(R.string.ba_addgroup);

        // If gid is not among the listed groups, the first group is preselected.
        int iniSelect = GeoUtil.indexOfInt(groupIds, gid);
        if (iniSelect < 0) {
          iniSelect = 0;
        }
        btnSpiGroup.setText(groupNames[iniSelect]); //初期値を設定
        GroupListDialog groupListDlg = new GroupListDialog(act, 1, groupNames, groupIds, iniSelect);
        btnSpiGroup.setOnClickListener(new DialogButtonClickListener2(groupListDlg, act, btnSpiGroup, editTextGroup, 0));
        btnSpiGroup.setTag(gid);
        btnSpiGroup.setVisibility(View.VISIBLE); // ボタンを表示
      }
    }

    final ImageButton btnColor = (ImageButton) view.findViewById(R.id.bksave_btn_color);
    // The button tag carries the current pin color as text; -1 shows the no-pin image.
    btnColor.setTag(String.valueOf(color));

    if (!oldVersion) {
      view.findViewById(R.id.bksave_ll_color).setVisibility(View.VISIBLE);
      btnColor.setVisibility(View.VISIBLE);
      btnColor.setImageResource(
              (color == -1) ? R.drawable.pin_none
                      : CommonGraphics.pinDrawableIds[color]);
      btnColor.setOnClickListener(new ClickHandler2(act, 0));
    }

    final TextView txtDesc = (TextView) view.findViewById(R.id.bksave_title);
    txtDesc.setText(desc);

    // The positive listener receives every field, both the signed and the absolute regdate and the
    // group map; for an existing point its button reads Close.
    AlertDialog.Builder spi = new AlertDialog.Builder(act)
            .setIcon(oldVersion ? R.drawable.pin_blue : android.R.drawable.ic_input_add)
            .setTitle(title)
            .setView(view)
            .setPositiveButton(oldVersion ? R.string.dialog_close : R.string.dialog_regist, new BookmarkAddClickListener(oldVersion, editTextName, regDateAbs, editTextDesc, btnSpiGroup, gid, btnColor, color, act, xx_FixedValue, yy_FixedValue, type, chkUseExif, ex, holdFlag, listener, editTextGroup, groupMap, handler, regdate, showGroup));

    if (!oldVersion) {
      spi.setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(23));
    }

    // Speech input is offered only for new points and only when recognition is available on the
    // device.
    if (isCanVoiceRecognition && !oldVersion) {
      spi.setNeutralButton(R.string.dialog_speak, new BookmarkSpeechListener(editTextName, type, regdate, btnSpiGroup, gid, editTextDesc, btnColor, act));
    }

    AlertDialog nowDialog = spi.show();
    // Keeps the soft keyboard hidden when the dialog opens.
    nowDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // When opened from MainAct, MapOverlay.pressedIndex is increased by one.
    boolean isMainAct = act instanceof MainAct;
    if (isMainAct) {
      MapOverlay.pressedIndex++;
    }

    nowDialog.setOnDismissListener(new BookmarkDismissListener2(act, oldVersion, oldWaypoint, regDateAbs, xx_FixedValue, yy_FixedValue, gid, chkUseExif, ex, listener, holdFlag));

    // 自動入力モードの場合
    radioGroupAuto.setOnCheckedChangeListener(new CheckedModeListener(act, xx_FixedValue, yy_FixedValue, nowDialog, radioGroupAuto, editTextName));

    // The gallery and camera controls are added only for photo points shown from MainAct or this
    // activity; the gallery adapter is kept in the static photoAdapter.
    if (type == 2 && (isMainAct || act instanceof BookmarkAct)) {
      // ブックマーク保存ダイアログに ギャラリー を表示
      final Gallery gal = (Gallery) view.findViewById(R.id.bksave_gal);
      photoAdapter = new PhotoGalleryAdapter(act, regDateAbs);
      gal.setAdapter(photoAdapter);
      gal.setOnItemClickListener(new PhotoGalleryClickListener(act, oldVersion, regDateAbs, gal, nowDialog));

      final CheckBox chk = (CheckBox) view.findViewById(R.id.bksave_photo_withdirection);
      SharedPreferences pref = act.getSharedPreferences("STRT", Context.MODE_PRIVATE);
      // The with-direction choice starts from the PHOTOWD flag in STRT preferences, false when
      // unset.
      chk.setChecked(pref.getBoolean("PHOTOWD", false));
      chk.setVisibility(View.VISIBLE);

      final Button btnCamera = (Button) view.findViewById(R.id.bksave_btn_1);
      btnCamera.setVisibility(View.VISIBLE);
      PhotoWatermarkClickListener cll = new PhotoWatermarkClickListener(act, nowDialog, chk, regDateAbs);
      btnCamera.setOnClickListener(cll);

      final String aftereTakePhotoHere =
              "\n(MENU- " +
                      act.getString(R.string.menu_etc) + " - " +
                      act.getString(R.string.sa_bookmark_t) + ")";

      final TextView editTextDesc2 = (TextView) view.findViewById(R.id.bksave_camera_save_desc);
      editTextDesc2.setVisibility(View.VISIBLE);

      // The preference key and its default depend on the API level: on API 30 or later
      // PK_BM_PTMS_11 defaults to true, below it PK_BM_PTMS_10 defaults to false. For example API
      // 31 with no saved value shows desc1, while API 29 with the flag off hides the text.
      boolean isOver30 = (Build.VERSION.SDK_INT >= 30);
      if (PreferenceManager.getDefaultSharedPreferences(act).getBoolean((isOver30 ? "PK_BM_PTMS_11" : "PK_BM_PTMS_10"), isOver30)) {
        editTextDesc2.setText(act.getString(R.string.ba_camera_save_desc1) + aftereTakePhotoHere);
      } else {
        if (Build.VERSION.SDK_INT >= 30) {
          editTextDesc2.setText(act.getString(R.string.ba_camera_save_desc2) + aftereTakePhotoHere);
        } else {
          editTextDesc2.setVisibility(View.GONE);
        }
      }

      final Button btnView = (Button) view.findViewById(R.id.bksave_btn_2);
      btnView.setVisibility(View.VISIBLE);
      btnView.setOnClickListener(new BookmarkPhotoClick(act, nowDialog, regDateAbs));

      // Android13以上の場合説明を表示
      TextView photoExifDesc = (TextView) view.findViewById(R.id.bksave_photo_picker_exifdesc);
      // The photo picker EXIF note appears only on API 33 and later.
      if (Build.VERSION.SDK_INT >= 33) {
        photoExifDesc.setVisibility(View.VISIBLE);
        ViewUtil.setHintDescription(photoExifDesc, act.getString(R.string.ba_photo_picker_exifdesc_t), new MainActionRunnable(act, 0));
      }
    }
  }

  /**
   * Parses the two label type strings, using -1 for any text that is not a number, shows a
   * progress dialog and runs a BookmarkSyncTask in the background with the selected and added
   * groups, the selected points, the dialog and ques.
   */
  public static void saveNewLabel(final Activity act, String lbTypeS, String lbExTypeS,
                                  final HashSet lbSelectedGroupIds, final HashSet lbSelectedPosIds,
                                  Set lbAddedGroupIds, final DispatchTask2 ques) {
    int lbType = -1;
    try {
      lbType = Integer.parseInt(lbTypeS);
    } catch (NumberFormatException e) {
    }
    int lbExType = -1;
    try {
      lbExType = Integer.parseInt(lbExTypeS);
    } catch (NumberFormatException e) {
    }
    logDebug("newLabel(Ex)Type=" + lbType + "," + lbExType);

    // プログレスダイアログ表示
    DetachSafeProgressDialog dialog = StringUtil.showProgress(act, R.string.mld_prog_photosave, act);

    BookmarkSyncTask task = new BookmarkSyncTask(act,
            lbSelectedGroupIds, lbType, lbSelectedPosIds, lbExType,
            lbAddedGroupIds, dialog, ques);

    BookmarkStorage.runInBackground(task);
  }

  /**
   * Renames or regroups the recent entry whose timestamp equals regDate and saves the list; null
   * arguments leave that field unchanged. The list is loaded without existence checks, so entries
   * of deleted bookmarks survive the rewrite, and nothing is saved when no entry matches.
   */
  public static void updateRecent(Context ctx, long regDate, String newName, Integer newGid) {
    // 登録済みかチェック
    ArrayList rbkList = loadRecent(ctx, false, false);
    Iterator itr = rbkList.iterator();
    while (itr.hasNext()) {
      TaggedValue rbk = (TaggedValue) itr.next();
      if (regDate == rbk.timestamp) {
        if (newName != null) {
          rbk.tag = newName;
          if (debugMode || MainAct.debugMode) logDebug("name changed");
        }
        if (newGid != null) {
          rbk.index = newGid;
          if (debugMode || MainAct.debugMode) logDebug("gid changed");
        }
        logDebug(" ->" + rbk.toString());
        saveRecent(ctx, rbkList);
        break;
      }
    }
  }

  /**
   * Runs the choice picked from showGroupMenu for the tab at groupIndex; menuIndex is the code
   * from that menu, not the row position. selectedGroupArr is the array stored in act.groupMap,
   * holding name, order, pin color and the two values parseGroupOffsets reads, so edits to it
   * change the map.
   */
  public static void onGroupMenu(BookmarkAct act, int groupIndex, int menuIndex) {
    Integer selectedGroupKey = (Integer) act.groupIndexToId.get(groupIndex);
    int selectedGroup = selectedGroupKey;
    logDebug("selectedGroup=" + selectedGroup + "menuId=" + menuIndex);
    String[] selectedGroupArr = (String[]) act.groupMap.get(selectedGroupKey); //name,order

    if (menuIndex == 0) {
      String oldGroupName = selectedGroupArr[0];
      EditText gNameEdit = new EditText(act);
      gNameEdit.setText(oldGroupName);

      AlertDialog gNameDialog = new AlertDialog.Builder(act)
              .setIcon(R.drawable.ic_folder)
              .setTitle(R.string.ba_group_rename_t)
              .setMessage(R.string.ba_linktotrack)
              .setView(gNameEdit)
              .setPositiveButton(R.string.dialog_ok, new MultiActionClickListener2(act, selectedGroupArr, gNameEdit, 4))
              .setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(26))
              .show();

      gNameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
      gNameEdit.setImeOptions(EditorInfo.IME_ACTION_GO);
      gNameEdit.setOnEditorActionListener(new InputActionListener(act, selectedGroupArr, gNameEdit, gNameDialog, 0));
      return;
    }
    if (menuIndex == 1) {
      // Passing the selected group's order value inserts the new group directly after it in tab
      // order; tabs and lists are then rebuilt.
      int newGroupId = addGroup(act, act.groupMap, Integer.parseInt(selectedGroupArr[1]), null, (short) -1);
      act.loadGroups();
      Toast.makeText(act, act.getString(R.string.ba_t_groupadded, ((String[]) act.groupMap.get(newGroupId))[0]), Toast.LENGTH_LONG).show();
      act.pagerAdapter.notifyDataSetChanged();
      act.viewPager.setCurrentItem(act.groupIndex);
      act.refreshAllLists();
      return;
    }
    if (menuIndex == 2) {
      // The last remaining group cannot be deleted.
      if (act.groupMap.size() == 1) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(act);
        dlg.setTitle("");
        dlg.setMessage(R.string.ba_group_delete_err);
        dlg.setPositiveButton(R.string.dialog_ok, new BookmarkDialogClick(27));
        dlg.show();
        return;
      }
      AlertDialog.Builder dlg = new AlertDialog.Builder(act);
      dlg.setTitle(selectedGroupArr[0]);
      // An empty group gets a different confirmation text.
      if (BookmarkStorage.loadPosCount(act, selectedGroup) == 0) {
        dlg.setMessage(R.string.ba_group_delete_nd_prompt);
      } else {
        dlg.setMessage(R.string.ba_group_delete_prompt);
      }
      OptionClickListener2 oo = new OptionClickListener2(selectedGroup, 1, act);
      dlg.setPositiveButton(R.string.dialog_ok, oo);
      dlg.setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(28));
      dlg.show();
      return;
    }
    if (menuIndex == 3) { // the group saved as GPX (more menu code 10), named after it, as the export dialog saves one
      // ':', '/' and the full-width tilde become '-', so a group named Trip:A/B is saved as
      // Trip-A-B.gpx. A null target from the file helper cancels the export.
      String fileName = selectedGroupArr[0].replace(":", "-").replace("/", "-").replace("～", "-") + ".gpx";
      StorageFile target = GeoJsonUtil.createFileWrapper(act, "[SAF@BKMKEXPORT]", fileName, "application/gpx+xml", SdCardManageAct.getSdBookmarkPath(act), false);
      if (target != null) {
        new app.ui.GpxExportTask(act, target, new ArrayList(Collections.singletonList(selectedGroupKey)), selectedGroupArr[0], false).execute();
      }
      return;
    }
    if (menuIndex == 5) { //sort
      GroupSortAdapter.showSortDialog(act, act.groupMap, 0, 1, null,
              new BookmarkActListener(act, 5), null);
      return;
    }
    if (menuIndex == 6) { //group all mark
      ArrayList rbkList = BookmarkEntry.loadRecords(act);
      // markGroup appends new records to rbkList in place, so the list is saved only when it added
      // at least one.
      int added = act.markGroup(BookmarkStorage.loadPosList(act, selectedGroup), selectedGroup, rbkList);
      Toast.makeText(act, act.getString(R.string.ba_t_groupmark, added), Toast.LENGTH_SHORT).show();
      if (added > 0) {
        BookmarkEntry.saveRawList(act, rbkList);
        act.markedList = rbkList;
        act.refreshAllLists();
      }
    } else if (menuIndex == 7) { //group all clear mark
      ArrayList rbkList = BookmarkEntry.loadRecords(act);
      // clearMarks matches this group's points by registration date, deletes the records itself
      // and also removes their alarms, so only the cached marks need reloading.
      int removed = clearMarks(act, BookmarkStorage.loadPosList(act, selectedGroup), true, rbkList, true);
      Toast.makeText(act, act.getString(R.string.ba_t_batchmark_off, removed), Toast.LENGTH_SHORT).show();
      if (removed > 0) {
        act.markedList = BookmarkEntry.loadRecords(act);
        act.refreshAllLists();
      }
    } else if (menuIndex == 8) { //group change color
      BookmarkSettingAct.showColorPicker(act, selectedGroup, new BookmarkTask2(act, 11));
    } else if (menuIndex == 11) {
      // The group's two label values, each -1 when unset or not a number, prefill the pair dialog.
      int[] offsets = parseGroupOffsets(selectedGroupArr);
      DispSettingAct.showSettingPairDialog(act,
              selectedGroupArr[0],
              String.valueOf(offsets[0]),
              String.valueOf(offsets[1]),
              new BookmarkLabelApplier(act, selectedGroupArr, selectedGroup));
    } else if (menuIndex == 9 || menuIndex == 10) {
      // Code 9 keeps the points, group and title in static fields for the ringtone-picker round
      // trip; code 10 removes every stored alarm at any point of this group.
      ArrayList list;
      if (selectedGroup != -1) {
        list = BookmarkStorage.loadPosList(act, selectedGroup);
      } else {
        list = BookmarkStorage.loadDefaultPosList(act);
      }
      if (menuIndex == 9) {
        alarmList = list;
        alarmGroups = Collections.singletonList(selectedGroupKey);
        alarmTitle = act.getString(R.string.ba_t_alarm_set, selectedGroupArr[0]);
        YtlogObserver.showAlarmDialog(act, list, true, null, new BookmarkTask2(act, 12), new BookmarkTask2(act, 13));
        return;
      }
      ArrayList alist = YtlogObserver.loadArmList(act);
      Iterator itrArmList = alist.iterator();
      // Iterator.remove keeps the walk valid while alarms are dropped; the inner loop stops at the
      // first matching point.
      while (itrArmList.hasNext()) {
        Waypoint alarm = (Waypoint) itrArmList.next();
        for (int i = 0; i < list.size(); i++) {
          if (YtlogObserver.isSamePoint(alarm, (Waypoint) list.get(i))) {
            itrArmList.remove();
            break;
          }
        }
      }
      YtlogObserver.saveAlarmList(act, alist);
      Toast.makeText(act, act.getString(R.string.ba_t_alarm_reset, selectedGroupArr[0]), Toast.LENGTH_LONG).show();
    } else if (menuIndex == 12) {
      // Runs only when at least one real group exists besides the last tab, passing the tab names
      // and index map to the background task.
      if (act.groupNames.size() > 1) {
        runWithProgress(act, act.groupNames, act.groupIndexToId, true, new EcBlockGroup(act, selectedGroup));
      }
    }
  }

  /**
   * Renames a group after removing newlines and tabs from the new name. An empty result, or a name
   * equal to any group's name including the group's own current name, shows an error instead.
   * groupMeta is edited in place and act.groupMap is saved, so the edit is stored when groupMeta
   * is one of that map's values; the title is then updated for the current group.
   */
  public static void renameGroup(BookmarkAct act, String[] groupMeta, String newName) {
    String name = newName.replace("\n", "").replace("\t", "");
    if (!"".equals(name)) {
      boolean duplicated = false;
      Iterator itr = act.groupMap.values().iterator();
      while (itr.hasNext()) {
        if (((String[]) itr.next())[0].equals(name)) {
          duplicated = true;
          break;
        }
      }
      if (!duplicated) {
        groupMeta[0] = name;
        BookmarkStorage.saveMetaMap(act, act.groupMap, false);
        act.loadGroups();
        String[] current = (String[]) act.groupMap.get(act.groupId);
        if (current != null) {
          act.setTitle(current[0] + " | " + act.getString(R.string.menu_bookmark));
        }
        return;
      }
    }
    AlertDialog.Builder dlg = new AlertDialog.Builder(act);
    dlg.setTitle("");
    dlg.setMessage(R.string.ba_group_rename_err);
    dlg.setPositiveButton(R.string.dialog_ok, new DialogClickListener5(0));
    dlg.show();
  }

  /**
   * Builds the group menu as a list of codes that onGroupMenu later receives. For a real group
   * with points, the first code is 6 while any point lacks a mark and 7 otherwise, and when the
   * alarm service is available the second is 9 while any point lacks an alarm and 10 otherwise. A
   * group whose points are all marked and armed gets {7, 10, 0, 1, 2, 5, 8, 11, 12, 4}. An empty
   * group skips these, and the last tab offers only code 4.
   */
  public static void showGroupMenu(BookmarkAct act, int groupIndex) {
    String[] tableOfStrs = act.getResources().getStringArray(R.array.ba_groupmenu);
    String title;
    int[] codes;

    if ((Integer) act.groupIndexToId.get(groupIndex) != -1) {
      int groupId = (Integer) act.groupIndexToId.get(groupIndex);
      title = ((String[]) act.groupMap.get(groupId))[0];

      ArrayList storage = BookmarkEntry.loadRecords(act);
      ArrayList source = BookmarkStorage.loadPosList(act, groupId);

      MyLocDialog compare = new MyLocDialog(storage);
      boolean atLeastOneUnmarked = false;
      for (int i = 0; i < source.size(); i++) {
        Waypoint r = (Waypoint) source.get(i);
        if (compare.findRecordIndex(r.lat, r.lon) < 0) {
          atLeastOneUnmarked = true;
          break;
        }
      }

      // The alarm list is loaded only when the group has points; the check stops at the first
      // point without a matching alarm.
      if (YtlogObserver.isYtlogAvailable(act)) {
        boolean atLeastOneUnarmed = false;
        if (!source.isEmpty()) {
          ArrayList as = YtlogObserver.loadArmList(act);
          for (int i = 0; i < source.size(); i++) {
            Waypoint r = (Waypoint) source.get(i);
            boolean contains = false;
            for (int j = 0; j < as.size(); j++) {
              if (YtlogObserver.isSamePoint((Waypoint) as.get(j), r)) {
                contains = true;
                break;
              }
            }
            if (!contains) {
              atLeastOneUnarmed = true;
              break;
            }
          }
        }
        if (source.isEmpty()) {
          codes = new int[]{0, 1, 2, 5, 8, 11, 12, 4};
        } else {
          codes = new int[]{
                  atLeastOneUnmarked ? 6 : 7,
                  atLeastOneUnarmed ? 9 : 10, 0, 1, 2, 5, 8, 11, 12, 4};
        }
      } else {
        if (source.isEmpty()) {
          codes = new int[]{0, 1, 2, 5, 8, 11, 12, 4};
        } else {
          codes = new int[]{
                  atLeastOneUnmarked ? 6 : 7,
                  0, 1, 2, 5, 8, 11, 12, 4};
        }
      }
    } else {
      codes = new int[]{4};
      title = act.getString(R.string.ba_groupname_sh);
    }

    // pickStrings takes the menu texts in code order, so the codes array fixes both the texts and
    // their order.
    String[] texts = GeoUtil.pickStrings(tableOfStrs, codes);
    logDebug("position=" + groupIndex);
    new AlertDialog.Builder(act)
            .setTitle(title)
            .setItems(texts, new DialogClickListener8(act, codes, groupIndex, 1))
            .show();
  }

  /**
   * Offers every tab except the current one and the last one as move targets. nGroups leaves out
   * two tabs, or one when the current tab is the last: with groups A, B, C plus the last tab and B
   * current, the choices are A and C; from the last tab they are A, B and C. Nothing is shown for
   * an empty selection or when no target remains.
   */
  public static void moveToGroup(BookmarkAct act, final ArrayList selectedIndexes, Runnable onComplete) {
    HashMap metaDataIdMap = act.groupIndexToId;
    LinkedHashMap groupMap = act.groupMap;
    ArrayList groupNames = act.groupNames;
    int currentTabIndex = act.groupIndex;
    int fromGroupId = act.groupId;
    boolean isRecentMode = act.isRecentMode;

    if (!selectedIndexes.isEmpty()) {
      int addr = isRecentMode ? 1 : 2;
      int nGroups = groupNames.size() - addr;
      if (nGroups > 0) {
        int[] groups = new int[nGroups];
        String[] opts = new String[nGroups];
        int nxt = 0;
        for (int jk = 0; jk < groupNames.size() - 1; jk++) {
          if (jk != currentTabIndex) {
            groups[nxt] = (Integer) metaDataIdMap.get(jk);
            opts[nxt] = (String) groupNames.get(jk);
            nxt++;
          }
        }
        GroupListDialog moveDialog = new GroupListDialog(act, 1, opts, groups, 0);
        String title = act.getString(R.string.ba_move_group_t);
        BookmarkCallback2 cb = new BookmarkCallback2(
                act, selectedIndexes, fromGroupId, isRecentMode, onComplete, groupMap);
        moveDialog.show(act, cb, null, title, true);
      }
    }
  }

  /**
   * Asks before deleting the selected rows. The message follows the last selected point of
   * category 1 or 2 in iteration order, so a sound followed by a photo gets the photo text; the
   * title is the single name or a count. Nothing is shown for an empty selection or a list of at
   * most one row.
   */
  public static void confirmDelete(BookmarkAct act, AbstractSet selectedItem, DispatchTask2 ques) {
    if (!selectedItem.isEmpty() && act.items.size() > 1) {
      ArrayList posList = new ArrayList();
      Iterator itr = selectedItem.iterator();
      int info = R.string.ba_del_dm;
      while (itr.hasNext()) {
        Integer d = (Integer) itr.next();
        Waypoint pos = (Waypoint) act.items.get(d);
        posList.add(pos);
        if (pos.category == 1) {
          info = R.string.ba_del_dm_sound;
        } else if (pos.category == 2) {
          info = R.string.ba_del_dm_photo;
        }
      }
      String gm;
      if (posList.size() == 1) {
        Waypoint pos = (Waypoint) posList.get(0);
        gm = pos.name;
      } else {
        gm = act.getString(R.string.ba_batchname_dt, posList.size());
      }

      AlertDialog.Builder ad = new AlertDialog.Builder(act)
              .setTitle(gm)
              .setMessage(info)
              .setPositiveButton(R.string.dialog_ok,
                      new MultiActionClickListener2(act, selectedItem, ques, 3))
              .setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(20));
      ad.show();
    }
  }

  public static void showShortcutDialog(final BookmarkAct act,
                                        final double x, final double y,
                                        final String name) {
    final EditText editTextName = new EditText(act);
    editTextName.setText(name);

    new AlertDialog.Builder(act)
            .setIcon(R.drawable.icon)
            .setTitle(R.string.ba_shortcutname_dt)
            .setView(editTextName)
            .setPositiveButton(R.string.dialog_ok, new DialogClickListener6(act, editTextName, x, y))
            .setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(21))
            .show();
  }

  /**
   * Builds a group chooser from the tabs, leaving out the last tab when excludeRecentTab is set,
   * plus a name-to-count map for its filter. The count for id -1 is the number of entries in the
   * settings preferences; other groups use their stored point count.
   */
  public static GroupListDialog buildGroupChooser(Context ctx, ArrayList groupNames,
                                                  HashMap groupIndexToId, boolean excludeRecentTab) {
    int size = groupNames.size() - (excludeRecentTab ? 1 : 0);
    int[] ids = new int[size];
    String[] namesArray = new String[size];
    HashMap filterMap = new HashMap();
    for (int i = 0; i < size; i++) {
      ids[i] = (Integer) groupIndexToId.get(i);
      namesArray[i] = (String) groupNames.get(i);
      int posCount = (ids[i] == -1)
              ? BookmarkStorage.getSettingsPrefs(ctx).getAll().size()
              : BookmarkStorage.loadPosCount(ctx, ids[i]);
      filterMap.put(namesArray[i], String.valueOf(posCount));
    }
    GroupListDialog chooser = new GroupListDialog(ctx, 1, namesArray, ids, 0);
    chooser.filterMap = filterMap;
    return chooser;
  }

  /**
   * Stores a new point and reports it to listener. gid 100000 means the create-group entry was
   * chosen: the new group gets a unique form of groupName, or the default name when it is empty,
   * and is placed after the last group in map order. A regdate of 0 becomes the current time. The
   * group used is saved as LSBGID, and for photos the EXIF is written only when the checkbox was
   * both shown and checked.
   */
  public static void saveBookmarkEntry(Activity act, String name, String pos, double xx, double yy,
                                       int gid, long regdate, int type, CheckBox chkUseExif, ExifWriter ex, boolean holdFlag,
                                       boolean showGroup, BookmarkCallback3 listener, String groupName, LinkedHashMap groupMap,
                                       short color, int category) {
    if (gid == 100000) {  // 新規作成
      String address = !TextUtils.isEmpty(groupName) ? uniqueGroupName(groupMap, groupName) : null;
      int last = groupMap.keySet().size();
      Integer[] keys = new Integer[last];
      groupMap.keySet().toArray(keys);
      // Requires groupMap to hold at least one group; its last key's order value anchors the
      // insert.
      gid = addGroup(act, groupMap, Integer.parseInt(((String[]) groupMap.get(keys[last - 1]))[1]), address, (short) -1);
    }

    if (regdate == 0) {
      regdate = System.currentTimeMillis();
    }
    BookmarkStorage.addBookmark(act, name, pos, xx, yy, gid, regdate, type, color, 0);

    //最後に登録したグループを保存
    SharedPreferences pref = act.getSharedPreferences("STRT", Context.MODE_PRIVATE);
    SharedPreferences.Editor sp2 = pref.edit();
    sp2.putInt("LSBGID", gid);
    sp2.apply();

    if (type == 2 && chkUseExif.getVisibility() == View.VISIBLE && chkUseExif.isChecked()) {
      saveExifPosition(act, ex, xx, yy, regdate);
    }

    if (listener != null) {
      String[] gMeta = (String[]) BookmarkStorage.loadBookmarkMap(act).get(gid);

      // A group missing from storage gives pin color 0 and an empty name to the listener.
      listener.accept(xx, yy, name, type, regdate,
              gMeta != null ? CommonGraphics.parsePinIndex(gMeta[2]) : (short) 0,
              holdFlag, showGroup, gMeta != null ? gMeta[0] : "", color, category, gid);
    }
  }

  /**
   * Formats a point as longitude,latitude, in degrees-minutes-seconds when PK_BM_XY60 is set. The
   * flag is read once and cached in SettingsStore.cachedFlagQ, so a later change is seen only
   * after that cache is cleared. The decimal form goes through float, which keeps about seven
   * significant digits.
   */
  public static String formatPosition(Context ctx, Waypoint data) {
    if (SettingsStore.cachedFlagQ == null) {
      SettingsStore.cachedFlagQ = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("PK_BM_XY60", false);
    }
    boolean dms = SettingsStore.cachedFlagQ;
    if (dms) {
      String lon = GeoUtil.formatDms(data.lon);
      String lat = GeoUtil.formatDms(data.lat);
      return lon + "," + lat;
    }
    float x2 = (float) data.lon;
    float y2 = (float) data.lat;
    return x2 + "," + y2;
  }

  /**
   * Creates a group placed just after order value maxOldPosition and returns its id, the largest
   * existing id plus one (1 for an empty map). Every group with a larger order moves down by one:
   * with orders 0, 1, 2 and maxOldPosition 1, the old 2 becomes 3 and the new group takes 2. The
   * default name is the group label followed by the new id plus one, and a color outside the pin
   * range becomes the id modulo 7.
   */
  public static int addGroup(Context context, LinkedHashMap metaDataIdMap, int maxOldPosition, String gname, short col) {// 新たに追加したIDを返す
    int maxNewId = 0;
    Iterator itr = metaDataIdMap.keySet().iterator();
    while (itr.hasNext()) {
      int cint = (Integer) itr.next();
      if (cint > maxNewId) {
        maxNewId = cint;
      }
    }
    maxNewId++;
    // 現在のポジションより大きいポジション値に+1する
    itr = metaDataIdMap.values().iterator();
    while (itr.hasNext()) {
      String[] current = (String[]) itr.next();
      int position = Integer.parseInt(current[1]);
      if (position > maxOldPosition) {
        position++;
        current[1] = String.valueOf(position);
      }
    }
    if (TextUtils.isEmpty(gname)) {
      gname = context.getString(R.string.ba_group) + (maxNewId + 1);
    }
    String pins;
    if ((col >= 0) && (col < CommonGraphics.pinCount)) {
      pins = String.valueOf(col);
    } else {
      pins = String.valueOf(maxNewId % 7);
    }
    metaDataIdMap.put(maxNewId,
            new String[]{gname, String.valueOf(maxOldPosition + 1), pins});

    BookmarkStorage.saveMetaMap(context, metaDataIdMap, false);

    // Clearing makes the new id start with no points and no custom map even if storage still held
    // data under it.
    BookmarkStorage.clearPosList(context, maxNewId);
    AppUtil.deleteCustomMap(context, maxNewId);
    return maxNewId;
  }

  /**
   * Moves item index to toGroup under a name free both in the target group and among newNames,
   * trying name(1), name(2) and so on. With silentRename the first free candidate is stored in
   * newNames and the move runs at once; otherwise a dialog offers OK, all OK or cancel and its
   * listeners carry on, so this method returns before the move when the dialog is shown. newNames
   * must have a slot for index.
   */
  public static void moveWithUniqueName(int index, int fromGroup, int toGroup,
                                        BookmarkAct act, Runnable callback,
                                        ArrayList items, LinkedHashMap migration, boolean deleteOriginal) {
    BookmarkStepRunnable finalAction = new BookmarkStepRunnable(
            index, fromGroup, toGroup, act, callback, items, migration, deleteOriginal);
    String place = ((Waypoint) items.get(index)).name;
    boolean uniqueNeeded = BookmarkStorage.loadBookmark(toGroup, act, place) != null;
    if (!uniqueNeeded) {
      for (int s = 0; s < BookmarkAct.newNames.length; s++) {
        if (place.equals(BookmarkAct.newNames[s])) {
          uniqueNeeded = true;
          break;
        }
      }
    }
    if (uniqueNeeded) {
      int attempt = 1;
      while (true) {
        String nameCandidate = place + "(" + attempt + ")";
        uniqueNeeded = BookmarkStorage.loadBookmark(toGroup, act, nameCandidate) != null;
        if (!uniqueNeeded) {
          for (int i = 0; i < BookmarkAct.newNames.length; i++) {
            if (nameCandidate.equals(BookmarkAct.newNames[i])) {
              uniqueNeeded = true;
              break;
            }
          }
        }
        if (!uniqueNeeded) {
          if (BookmarkAct.silentRename) {
            BookmarkAct.newNames[index] = nameCandidate;
            finalAction.run();
            break;
          }
          AlertDialog.Builder dialog = new AlertDialog.Builder(act);
          dialog.setTitle(place);
          dialog.setMessage(act.getString(
                  R.string.ba_move_group_error, nameCandidate));
          dialog.setPositiveButton(R.string.dialog_ok,
                  new BookmarkNameDialogListener(
                          index, nameCandidate, finalAction, 0));
          dialog.setNeutralButton(R.string.dialog_allok,
                  new BookmarkNameDialogListener(
                          index, nameCandidate, finalAction, 1));
          dialog.setNegativeButton(R.string.dialog_cancel,
                  new OptionClickListener2(index, finalAction));
          dialog.show();
          // The loop ends once the dialog is shown; the remaining work is left to the dialog
          // listeners.
          break;
        }
        attempt++;
      }
    } else {
      finalAction.run();
    }
  }

  /**
   * Shows a progress dialog and runs a BookmarkLoadTask in the background with it and callback.
   */
  public static void runWithProgress(Activity act, ArrayList posList,
                                     HashMap metaHolder, boolean restricted, PairCallback callback) {
    DetachSafeProgressDialog progress = StringUtil.showProgress(act, R.string.mld_prog_photosave, act);
    BookmarkStorage.runInBackground(new BookmarkLoadTask(act, posList, metaHolder, restricted, callback, progress));
  }

  /**
   * Returns groupName if no group uses it, else the first free of groupName(1), groupName(2) and
   * so on: with Trip and Trip(1) taken the result is Trip(2). Empty input returns null.
   */
  public static String uniqueGroupName(LinkedHashMap groupMap, String groupName) {
    if (TextUtils.isEmpty(groupName)) {
      return null;
    }
    String candidate = groupName;
    int suffix = 1;
    while (true) {
      logDebug("gname:uniq:" + candidate);
      boolean used = false;
      for (String[] meta : (Collection<String[]>) groupMap.values()) {
        if (meta[0].equals(candidate)) {
          used = true;
          break;
        }
      }
      if (!used) {
        logDebug(" ->OK");
        return candidate;
      }
      logDebug(" ->NG");
      candidate = groupName + "(" + suffix + ")";
      suffix++;
    }
  }

  /**
   * Moves each batch item to group destId under newNames[j], skipping an empty name, keeping the
   * old one for null, and skipping a name already used in destId (throwing in debug mode). For a
   * moved item the recent entry gets the new group, the old entry is deleted from sourceId or from
   * default storage when fromMigration is set, the point is added to destId and then saved again
   * with a fresh serial and a name without newlines. A mark at its coordinates takes the
   * destination's pin color and group id. callback runs once after all items.
   */
  public static void applyNewNames(Activity owner, List batch, int sourceId,
                                   int destId, boolean fromMigration,
                                   Runnable callback, LinkedHashMap metaDataIdMap) {
    for (int j = 0; j < batch.size(); j++) {
      Waypoint item = (Waypoint) batch.get(j);
      String nameBefore = item.name;
      String nameAfter = BookmarkAct.newNames[j];
      if ("".equals(nameAfter)) {
        continue;
      }
      if (nameAfter == null) {
        nameAfter = nameBefore;
      }
      if (BookmarkStorage.loadBookmark(destId, owner, nameAfter) != null) {
        if (BookmarkAct.debugMode) {
          throw new IllegalStateException(StringUtil.concatStrings("DUP NAME:", nameAfter));
        }
        continue;
      }
      updateRecent(owner, item.time.getTime(), null, destId);
      if (fromMigration) {
        BookmarkStorage.deleteDefaultBookmark(owner, nameBefore);
      } else {
        BookmarkStorage.deleteBookmark(sourceId, owner, nameBefore);
      }
      BookmarkStorage.addBookmark(owner, nameAfter, item.comment, item.lon,
              item.lat, destId, item.time.getTime(), item.category,
              item.iconId, 0);
      item.serial = System.currentTimeMillis();
      item.name = nameAfter.replace("\n", "");
      // The second write depends on where bookmarks live: on SD the whole point map of destId is
      // rewritten, otherwise one preference line is committed synchronously.
      if (SettingsStore.isBookmarkOnSd(owner)) {
        LinkedHashMap sdPoses = BookmarkStorage.loadPosMap(owner, destId);
        sdPoses.put(item.name, item);
        BookmarkStorage.saveMapAsList(owner, sdPoses, destId, false);
      } else {
        SharedPreferences.Editor sp = BookmarkStorage.getPosPrefs(owner, destId).edit();
        sp.putString(item.name, item.toLine());
        sp.commit();
      }
      // Records are reloaded for each item; metaDataIdMap must contain destId whenever a mark
      // exists at the item's position.
      ArrayList rawList = BookmarkEntry.loadRecords(owner);
      int at = BookmarkEntry.indexOfPosition(rawList, item.lat, item.lon);
      if (at >= 0) {
        BookmarkEntry current = new BookmarkEntry();
        current.parseLine((String) rawList.get(at));
        current.altitudeCode = CommonGraphics.parsePinIndex(
                ((String[]) metaDataIdMap.get(destId))[2]);
        current.groupId = destId;
        rawList.set(at, current.toRawString());
        BookmarkEntry.saveRawList(owner, rawList);
      }
    }
    callback.run();
  }

  /**
   * Loads the stored group map on every call and returns the group's pin index, 0 when the group
   * is unknown.
   */
  public static short getGroupColor(Context ctx, int groupId) {
    String[] meta = (String[]) BookmarkStorage.loadBookmarkMap(ctx).get(groupId);
    if (meta != null) {
      return CommonGraphics.parsePinIndex(meta[2]);
    }
    return 0;
  }

  /**
   * Returns the label values stored at meta[3] and meta[4]; a null meta gives {-1, -1} and an
   * entry that is not a number gives -1. A non-null meta needs at least five entries.
   */
  public static int[] parseGroupOffsets(String[] meta) {
    if (meta == null) {
      return new int[]{-1, -1};
    }
    int groupDelta = -1;
    int orderDelta = -1;
    try {
      groupDelta = Integer.parseInt(meta[3]);
    } catch (NumberFormatException e) {
    }
    try {
      orderDelta = Integer.parseInt(meta[4]);
    } catch (NumberFormatException e) {
    }
    return new int[]{groupDelta, orderDelta};
  }

  /**
   * Returns the id of the first group whose name equals groupName exactly, in stored map order, or
   * creates it after the last group. The stored map must hold at least one group.
   */
  public static int findOrCreateGroup(Context ctx, String groupName) {
    LinkedHashMap metaMap = BookmarkStorage.loadBookmarkMap(ctx);
    Iterator<Map.Entry> entries = metaMap.entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry entry = entries.next();
      int id = (Integer) entry.getKey();
      String[] meta = (String[]) entry.getValue();
      if (groupName.equals(meta[0])) {
        return id;
      }
    }
    // 見つからないので新規登録
    int lastIndex = metaMap.keySet().size();
    Integer[] lastIds = new Integer[lastIndex];
    metaMap.keySet().toArray(lastIds);
    return addGroup(ctx, metaMap, Integer.parseInt(((String[]) metaMap.get(lastIds[lastIndex - 1]))[1]), groupName, (short) -1);
  }

  /**
   * Returns the first recognition result with all spaces removed, so tokyo tower becomes
   * tokyotower; a cancelled result or an empty list returns defaultText.
   */
  public static String getSpeechResult(Intent intent, int resultCode) {
    if (resultCode == Activity.RESULT_OK) {
      ArrayList<String> results = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
      if (results.size() > 0) {
        return results.get(0).replace(" ", "");
      }
      return defaultText;
    }
    return defaultText;
  }

  /**
   * Reads the list written by saveRecent, oldest first, or newest first when negate is set; an
   * absent key gives an empty list and lines with fewer than three fields are skipped. With
   * verifyExistent, an entry of group -1 must match a default point by timestamp and any other
   * entry a point of its group by name; each group's points are loaded once and kept in exists for
   * the following lines.
   */
  public static ArrayList loadRecent(Context ctx, boolean negate, boolean verifyExistent) {
    ArrayList result = new ArrayList();
    SharedPreferences pref = ctx.getSharedPreferences("RBMARK", Context.MODE_PRIVATE);
    String str = pref.getString("2", null);

    if (str != null) {
      Map exists = new HashMap();
      String[] rgb2 = str.split("\n");
      for (int i = 0; i < rgb2.length; i++) {
        String[] splited = rgb2[i].split(" ");
        if (splited.length >= 3) {
          TaggedValue item = new TaggedValue();
          item.tag = SettingsStore.urlDecode(splited[0]);
          item.index = Integer.parseInt(splited[1]);
          item.timestamp = Long.parseLong(splited[2]);
          // レコード削除など既に無くなっているものがあるかもしれないのでチェック。
          boolean foundInList = !verifyExistent;
          if (verifyExistent) {
            if (item.index == -1) {
              List posPoints = (List) exists.get(-1);
              if (posPoints == null) {
                posPoints = BookmarkStorage.loadDefaultPosList(ctx);
                exists.put(-1, posPoints);
              }
              Iterator itr = posPoints.iterator();
              while (itr.hasNext()) {
                Date time = ((Waypoint) itr.next()).time;
                if ((time != null) && (time.getTime() == item.timestamp)) {
                  foundInList = true;
                  break;
                }
              }
            } else {
              List posPoints = (List) exists.get(item.index);
              if (posPoints == null) {
                posPoints = BookmarkStorage.loadPosList(ctx, item.index);
                exists.put(item.index, posPoints);
              }
              for (Waypoint pos : (List<Waypoint>) posPoints) {
                if (pos.name.equals(item.tag)) {
                  foundInList = true;
                  break;
                }
              }
            }
          }
          if (foundInList) {
            result.add(item);
            if (BookmarkAct.debugMode) logDebug(item.toString());
          } else {
            if (BookmarkAct.debugMode) logDebug("already deleted:" + item.toString());
          }
        }
      }

      // Reverses into a new list: entries e1, e2, e3 come back as e3, e2, e1.
      if (negate) {
        ArrayList result2 = new ArrayList(result.size());
        for (int i2 = 0; i2 < result.size(); i2++) {
          result2.add(result.get(result.size() - i2 - 1));
        }
        return result2;
      }
    }
    return result;
  }

  /**
   * Logs only while this activity's or MainAct's debug flag is set.
   */
  public static void logDebug(String msg) {
    if (!debugMode && !MainAct.debugMode) {
      return;
    }
    Log.d("**chiz BookmarkAct", msg);
  }

  /**
   * Deletes the mark records belonging to the given points and returns how many lines were
   * deleted. With groupDel the records are matched by registration date through a timestamp map,
   * where a later line with the same timestamp replaces an earlier one; otherwise by coordinates.
   * rbkList itself is left unchanged, since deleteRecords works on storage. With checkArmList,
   * alarms at any of the points are removed too and their count is shown in a toast.
   */
  public static int clearMarks(Context act, List posList, boolean groupDel, ArrayList rbkList, boolean checkArmList) {
    ArrayList toBeDeletedLines = new ArrayList();

    if (groupDel) {
      // 登録日時でマークを検索する
      HashMap jhByRegDate = new HashMap();

      // One 21-slot array is reused by parseInto for every line.
      String[] items = new String[21];
      for (int i = 0; i < rbkList.size(); i++) {
        String line = (String) rbkList.get(i);
        BookmarkEntry mj = new BookmarkEntry();
        mj.parseInto(line, items);
        jhByRegDate.put(mj.timestamp, line);
      }
      logDebug("jhByRegDate:" + jhByRegDate.size());

      for (int i = 0; i < posList.size(); i++) {
        Waypoint pos = (Waypoint) posList.get(i);
        String retVal = (String) jhByRegDate.get(pos.time.getTime());
        if (retVal != null) {
          toBeDeletedLines.add(retVal);
        }
      }
    } else {
      // 座標でマークを検索する
      MyLocDialog dlg = new MyLocDialog(rbkList);

      for (int i = 0; i < posList.size(); i++) {
        Waypoint p = (Waypoint) posList.get(i);
        int toBeClearedIdx = dlg.findRecordIndex(p.lat, p.lon);
        if (toBeClearedIdx >= 0) {
          toBeDeletedLines.add((String) rbkList.get(toBeClearedIdx));
        }
      }
    }

    if (!toBeDeletedLines.isEmpty()) {
      BookmarkEntry.deleteRecords(act, toBeDeletedLines);
    }

    if (checkArmList) { // 通知も同時に解除
      ArrayList isMymarkList = YtlogObserver.loadArmList(act);
      int alarmCount = 0;
      // Walking from the end lets remove(index) drop an alarm without shifting the entries still
      // to be visited.
      for (int isMarkListIdx = isMymarkList.size() - 1; isMarkListIdx >= 0; isMarkListIdx--) {
        Waypoint alp = (Waypoint) isMymarkList.get(isMarkListIdx);
        for (int posIdx = 0; posIdx < posList.size(); posIdx++) {
          if (YtlogObserver.isSamePoint(alp, (Waypoint) posList.get(posIdx))) {
            isMymarkList.remove(isMarkListIdx);
            alarmCount++;
            break;
          }
        }
      }

      if (alarmCount > 0) YtlogObserver.saveAlarmList(act, isMymarkList);
      if (alarmCount > 0) {
        Toast.makeText(act, act.getString(R.string.ba_arralarm_reset_d, alarmCount), Toast.LENGTH_SHORT).show();
      }
    }
    return toBeDeletedLines.size();
  }

  /**
   * Appends a mark record for each point of group gid to ytlogPointsList, which the caller must
   * save, and returns how many were added. Records use the group's pin color and label values, but
   * a point's own groupId or groupOrder replaces them when not -1. Points already marked at their
   * coordinates are skipped, and addedKey skips a second point with the same lat and lon in this
   * call: three points, one marked and two sharing coordinates, add 1. Added points also enter the
   * recent list, saved once.
   */
  public int markGroup(List posList, int gid, ArrayList ytlogPointsList) {
    String[] getGpVal = (String[]) groupMap.get(gid);
    short pinIndex = (getGpVal != null) ? CommonGraphics.parsePinIndex(getGpVal[2]) : 0;
    int[] offsets = parseGroupOffsets(getGpVal);

    List entriesToAdd = new ArrayList(posList.size());
    MyLocDialog compare = new MyLocDialog(ytlogPointsList);
    Set addedKey = new HashSet();

    int result = 0;
    Iterator itr2 = posList.iterator();
    while (itr2.hasNext()) {
      Waypoint item = (Waypoint) itr2.next();

      // 地点個別のラベル種別があればグループ設定より優先
      int labelType = offsets[0];
      if (item.groupId != -1) {
        labelType = item.groupId;
      }
      int labelExType = offsets[1];
      if (item.groupOrder != -1) {
        labelExType = item.groupOrder;
      }

      String mjLine = BookmarkEntry.createRecord(
              this,
              item.lon, item.lat,
              item.name, item.comment, item.category,
              item.time.getTime(),
              0,
              item.subType, pinIndex, false,
              item.iconId, false, labelType,
              labelExType, item.pointType, gid);

      int rbkJumpedIndex = compare.findRecordIndex(item.lat, item.lon);

      if (rbkJumpedIndex < 0) {    // 重複チェック
        String key = item.lat + " " + item.lon;
        if (!addedKey.contains(key)) {
          addedKey.add(key);
          ytlogPointsList.add(mjLine);
          result++;
          entriesToAdd.add(item);
        }
      } else {
        logDebug("Duplicate skip." + mjLine);
      }
    }

    // 最近使ったものは覚える
    if (!entriesToAdd.isEmpty()) {
      ArrayList rbkList = loadRecent(this, false, true);
      Iterator itr3 = entriesToAdd.iterator();
      while (itr3.hasNext()) {
        Waypoint n = (Waypoint) itr3.next();
        long regDate = n.time.getTime();
        TaggedValue rbk = new TaggedValue();
        rbk.tag = n.name;
        rbk.index = gid;
        rbk.timestamp = regDate;

        // 登録済みであれば削除。
        Iterator itr4 = rbkList.iterator();
        while (itr4.hasNext()) {
          TaggedValue rbk2 = (TaggedValue) itr4.next();
          if (rbk2.timestamp == regDate) {
            rbkList.remove(rbk2);
            logDebug("remove dup:" + rbk2.toString());
            break;
          }
        }

        // Applies the same 50-entry cap as addRecent to each added point.
        if (rbkList.size() >= 50) {
          logDebug("remove0:" + rbkList.get(0).toString());
          rbkList.remove(0);
        }
        rbkList.add(rbk);
        logDebug("add:" + rbk.toString());
      }
      saveRecent(this, rbkList);
    }

    return result;
  }

  /**
   * Reloads marks before rebuilding tabs and lists so every row shows the current mark state.
   */
  public void reloadGroups() {
    markedList = BookmarkEntry.loadRecords(this);
    loadGroups();
    pagerAdapter.notifyDataSetChanged();
    viewPager.setCurrentItem(this.groupIndex);
    refreshAllLists();
  }

  /**
   * Returns true when the back action was used: an open drawer is closed, or batch mode is left
   * through handleMenu(5); false otherwise.
   */
  public boolean closeDrawerIfOpen() {
    // メニューが開いている場合：閉じる
    // バッチモード中の場合：キャンセルする
    if (drawerLayout.isDrawerOpen(drawerPanel)) {
      drawerLayout.closeDrawer(drawerPanel);
      return true;
    }
    if (batchMode) {
      handleMenu(5);
      return true;
    }
    return false;
  }

  /**
   * Returns the tapped point to the caller through the SelectViewResult preferences and finishes
   * with RESULT_OK. Coordinates are stored as floats, locmode is 1 when the point's mark flag was
   * set, and color is the current group's pin index, 0 when the group is unknown. The point is
   * also moved to the end of the recent list.
   */
  public void returnSelection(int position, boolean resultMarked) {
    Waypoint myPos = (Waypoint) items.get(position);

    String[] getGpVal = (String[]) groupMap.get(groupId);
    short pinColor = (getGpVal != null) ? CommonGraphics.parsePinIndex(getGpVal[2]) : 0;

    double xLoc = myPos.lon;
    double yLoc = myPos.lat;
    String posName = myPos.name;
    String posText = myPos.comment;
    int category = myPos.category;
    long regdate = myPos.time.getTime();
    short ejYu = myPos.iconId;
    int altitudeCode = myPos.subType;
    int groupIdVal = groupId;

    SharedPreferences sp = this.getSharedPreferences("SelectViewResult", Context.MODE_PRIVATE);
    SharedPreferences.Editor sp2 = sp.edit();
    sp2.putFloat("x", (float) xLoc);
    sp2.putFloat("y", (float) yLoc);
    sp2.putString("name", posName);
    sp2.putString("desc", posText);
    sp2.putInt("type", category);
    sp2.putLong("regdate", regdate);
    sp2.putInt("locmode", resultMarked ? 1 : 0);
    sp2.putInt("color", pinColor);
    sp2.putInt("pcolor", ejYu);
    sp2.putInt("apindex", altitudeCode);
    sp2.putInt("groupid", groupIdVal);
    sp2.apply();
    addRecent(this, regdate);

    setResult(RESULT_OK);
    finish();
  }

  /**
   * Refreshes the visible rows once, dropping a call that arrives while one is running.
   */
  public void refreshList() {
    if (refreshing) {
      return;
    }
    refreshing = true;
    updateVisibleItems();
    refreshing = false;
  }

  /**
   * Points items and listView at the current group's page and fills only the rows now on screen.
   * It returns early when the page is not built yet. A null row is filled from dummyItem, and the
   * trailing blank row keeps its text.
   */
  public synchronized void updateVisibleItems() {
    currentAdapter = (BookmarkListAdapter2) listsByGroup.get(groupId);
    if (currentAdapter != null) items = currentAdapter.items;
    listView = (ListView) viewsByGroup.get(groupId);

    if ((listView == null) || (items == null)) {
      logDebug("RVA:skip." + (listView == null) + "/" + (items == null));
      return;
    }

    int firstVisibleItem = listView.getFirstVisiblePosition();
    int numOfVisibleItems = listView.getChildCount();

    // First visible 10 with 8 rows on screen needs at least 18 items; a shorter list means view
    // and data are out of step, so nothing is touched.
    if (items.size() < firstVisibleItem + numOfVisibleItems) {
      // 表示中の行よりデータが少なければ無視
      return;
    }

    for (int i = 0; i < numOfVisibleItems; i++) {
      final View item = listView.getChildAt(i);
      final int position = firstVisibleItem + i;
      final Waypoint pos = (Waypoint) items.get(position);

      // True for a point with an empty name, such as the trailing blank row; such rows are never
      // queued for address or distance.
      boolean isRefreshText = ((pos != null) && ("".equals(pos.name)));
      Waypoint target = (pos != null) ? pos : dummyItem;

      if (showAddress) {
        final TextView address = (TextView) item.findViewById(R.id.ltext_middle);
        // extra holds a loaded address; without it the row shows a loading text and the loader's
        // map gets the point with the TextView to update.
        String addressText = target.extra;
        if (addressText != null) {
          address.setText(addressText);
        } else if (pos == null || !isRefreshText) {    // 末尾の空行はこのまま。
          address.setText(R.string.ba_address_loading);
          logDebug("queryRVA:" + position);
          if (addressLoader != null) {
            ConcurrentHashMap requestMap = (ConcurrentHashMap) addressLoader.textCache;
            if (requestMap != null) {
              requestMap.put(target, address);
            }
          }
        }
      }

      if (showDistance) {
        final TextView distance = (TextView) item.findViewById(R.id.ltext5);
        // The distance text is cached in tag; a missing one queues the point with the value 0 in
        // the distance loader's map.
        String distanceText = target.tag;
        if (distanceText != null) {
          distance.setText(distanceText);
        } else if (pos == null || !isRefreshText) {    // 末尾の空行はこのまま。
          distance.setText(R.string.ba_address_loading);
          logDebug("query:" + position);
          if (distanceLoader != null) {
            ConcurrentHashMap requestMap = (ConcurrentHashMap) distanceLoader.textCache;
            if (requestMap != null) {
              requestMap.put(target, 0);
            }
          }
        }
      }

      if (showThumbs) {
        final ThumbnailHolder holder = (ThumbnailHolder) item.getTag();
        // Thumbnails apply only to photo points: cached bitmaps are laid out now, otherwise the
        // point is queued and the thumbnails are hidden until loaded.
        if ((pos != null) && (pos.category == 2)) {
          if (thumbLoader != null) {
            ArrayList thumbs = thumbLoader.getCachedPhotos(pos);

            if (thumbs != null) {
              showThumbnails(item, holder, thumbs);
            } else {
              ConcurrentHashMap textCache = thumbLoader.textCache;
              if (textCache != null) textCache.put(pos, 0);
              holder.setThumbsVisibility(View.INVISIBLE);
            }
          } else {
            holder.clearThumbnails();
          }
        } else {
          holder.clearThumbnails();
        }
      }

      // The batch checkbox shows only for named points, checked when the row position is in
      // batchSelection.
      final CheckBox batchCheckbox = (CheckBox) item.findViewById(R.id.chkBatch);
      if ((pos != null) && !"".equals(pos.name)) {
        batchCheckbox.setVisibility(batchMode ? View.VISIBLE : View.GONE);
        batchCheckbox.setChecked(batchSelection.contains(position));
      } else {
        batchCheckbox.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Rebuilds every built page by refilling its adapter's item list, then updates the title and the
   * visible rows. Each id in viewsByGroup must also have an adapter in listsByGroup.
   */
  public void refreshAllLists() {
    Iterator itr = viewsByGroup.entrySet().iterator();

    while (itr.hasNext()) {
      Map.Entry entry = (Map.Entry) itr.next();

      int id = (Integer) entry.getKey();
      ListView lv = (ListView) entry.getValue();
      BookmarkListAdapter2 low = (BookmarkListAdapter2) listsByGroup.get(id);

      ArrayList before = low.items;
      low.items = setupListAdapter(id, before, lv);
    }

    updateTitle();
    refreshList();
  }

  /**
   * Titles the window with the group name, or the fixed name of the last tab in recent mode,
   * followed by the bookmark label.
   */
  public void updateTitle() {
    if (!isRecentMode) {
      setTitle(((String[]) groupMap.get(groupId))[0] + " | " + getString(R.string.menu_bookmark));
      return;
    }
    setTitle(getString(R.string.ba_groupname_sh) + " | " + getString(R.string.menu_bookmark));
  }

  /**
   * Lays out up to 20 thumbnails left to right, starting a new row when the summed bitmap width
   * exceeds the row width minus 13 dp. With 300 px available and 120 px bitmaps, thumbnails 0 and
   * 1 share the first row at 240 px, thumbnail 2 reaches 360 and goes below thumbnail 0, and
   * thumbnail 3 goes right of 2. The first thumbnail keeps its own layout params; unused slots
   * lose their bitmap.
   */
  public void showThumbnails(View item, ThumbnailHolder holder, ArrayList thumbs) {
    int desiredListWidth = item.getWidth() - (int) (density * 13.0F);
    int firstThumbInRowIdx = 0;
    int widthSum = 0;
    for (int i = 0; i < 20; i++) {
      ImageView thumbView = holder.thumbs[i];
      if (i < thumbs.size()) {
        thumbView.setImageBitmap((Bitmap) thumbs.get(i));
        thumbView.setVisibility(View.VISIBLE);

        widthSum += ((Bitmap) thumbs.get(i)).getWidth();
        if (i > 0) {
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          if (widthSum > desiredListWidth) {
            // 幅を超えたので新しい行を開始。直前の行の先頭の下につける。
            params.addRule(RelativeLayout.BELOW, ThumbnailHolder.thumbIds[firstThumbInRowIdx]);

            widthSum = ((Bitmap) thumbs.get(i)).getWidth();
            firstThumbInRowIdx = i;
          } else {
            // 同じ行。直前のアイテムの右につける。
            params.addRule(RelativeLayout.RIGHT_OF, ThumbnailHolder.thumbIds[i - 1]);
            // 行の先頭と上端をそろえる
            params.addRule(RelativeLayout.ALIGN_TOP, ThumbnailHolder.thumbIds[firstThumbInRowIdx]);
          }
          thumbView.setLayoutParams(params);
        }
      } else {
        // あまりは非表示
        thumbView.setImageBitmap(null);
      }
    }
  }

  /**
   * Loads group listId, or the default list for -1, sorts it and sets a new adapter on lv2,
   * returning the row list. The passed list is cleared and refilled instead of replaced, so
   * references to it stay valid. A real group gets a null add row first and a blank point is
   * appended to any non-empty list: a group of two points becomes [null, p1, p2, blank], while an
   * empty -1 page stays empty. Later errors are swallowed and the list built so far is returned.
   */
  public ArrayList setupListAdapter(int listId, ArrayList tmpAlpItemList, ListView lv2) {
    ArrayList outList;
    boolean isRecentMode;
    try {
      if (tmpAlpItemList == null) {
        outList = new ArrayList();
      } else {
        tmpAlpItemList.clear();
        outList = tmpAlpItemList;
      }
      isRecentMode = listId == -1;
    } catch (Exception e) {
      return tmpAlpItemList;
    }

    List posList;
    try {
      if (isRecentMode) {
        posList = BookmarkStorage.loadDefaultPosList(this);
      } else {
        posList = BookmarkStorage.loadPosList(this, listId);
      }
    } catch (Exception e) {
      return outList;
    }

    try {
      // The comparator gets the stored center with latitude first. A sort failure is ignored
      // outside debug mode, leaving the stored order; in debug mode it is printed and the still
      // empty list is returned.
      Comparator itemComparator = AppUtil.getBookmarkComparator(this, centerY, centerX, listId);
      if (itemComparator != null) Collections.sort(posList, itemComparator);
    } catch (Exception e) {
      if (debugMode) {
        e.printStackTrace();
        return outList;
      }
    }

    try {
      if (!isRecentMode) {
        tmpAlpItemList = outList;
        tmpAlpItemList.add(null);
      }
      outList.addAll(posList);

      // 最後尾に空行追加
      if (outList.size() > 0) {
        outList.add(new Waypoint("", 0.0, 0.0));
      }

      BookmarkListAdapter2 stlaq = new BookmarkListAdapter2(this, this, outList, listId);

      lv2.setAdapter(stlaq);
      lv2.setOnItemClickListener(this);
      lv2.setOnItemLongClickListener(this);

      // Fast scroll is forced on only below API 24.
      if (Build.VERSION.SDK_INT < 24) {
        lv2.setFastScrollEnabled(true);
        lv2.setFastScrollAlwaysVisible(true);
      }

      View.OnTouchListener listener = new BookmarkTouchListener(this, 1);

      lv2.setOnTouchListener(listener);
      listsByGroup.put(listId, stlaq);
      logDebug("ADPload:" + listId);
      // Only the current page refreshes its visible rows right away.
      if (listId == groupId) {
        updateVisibleItems();
      }
    } catch (Exception e) {
    }

    return outList;
  }

  /**
   * Rebuilds the current page after a search or filter change. In recent mode an empty result gets
   * a toast, which works because the blank row is added only to non-empty lists.
   */
  public void refreshSearchResults() {
    // 一覧最新化
    items = setupListAdapter(groupId, items, listView);
    refreshList();
    updateTitle();

    // リストが空のときはトースト表示
    if (isRecentMode) {
      if ((items != null) && (items.isEmpty())) { // 検索結果0件
        Toast.makeText(this, R.string.ba_search_zero, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Rebuilds the tab names and the tab-index-to-id map from stored groups in map order and appends
   * the last tab with id -1. The tab of the current groupId is kept when it still exists, else tab
   * 0 is used. This method only ever sets isRecentMode to true; selectGroup sets it either way.
   * Outside search mode the drawer returns to its normal state.
   */
  public void loadGroups() {
    groupNames = new ArrayList();
    groupMap = BookmarkStorage.loadBookmarkMap(this);
    groupIndexToId = new HashMap();

    int gcti = 0;
    Iterator iline = groupMap.entrySet().iterator();
    while (iline.hasNext()) {
      Map.Entry entry = (Map.Entry) iline.next();
      Integer curGid = (Integer) entry.getKey();
      String[] gp = (String[]) entry.getValue();
      groupNames.add(gp[0]);    // [gname,order]
      logDebug("metaDataIdMap: i=" + gcti + ":id=" + curGid);
      groupIndexToId.put(gcti, curGid);
      gcti++;
    }

    // The last tab's index equals the number of real groups, e.g. 3 for three groups.
    int recentId = groupIndexToId.size();
    groupIndexToId.put(recentId, -1);
    groupNames.add(getString(R.string.ba_groupname_sh));

    groupIndex = 0;
    iline = groupIndexToId.entrySet().iterator();
    while (iline.hasNext()) {
      Map.Entry mcu = (Map.Entry) iline.next();
      if (((Integer) mcu.getValue()) == groupId) {
        this.groupIndex = (Integer) mcu.getKey();
        break;
      }
    }

    groupId = (Integer) groupIndexToId.get(groupIndex);

    if (this.groupId == -1) {
      this.isRecentMode = true;
    }
    if (searchMode == 0) {
      cachedList = null;

      drawerAdapter = new BookmarkGroupAdapter2(this, this, groupNames);
      drawerList.setAdapter(drawerAdapter);

      TextView txtBkNdTitle = (TextView) this.findViewById(R.id.txtBkNdTitle);
      txtBkNdTitle.setText(R.string.ba_ndtitle_normal);

      ImageButton btnBkNdSearchCancel = (ImageButton) this.findViewById(R.id.btnBkNdSearchCancel);
      btnBkNdSearchCancel.setVisibility(View.GONE);

      ImageButton btnBkNdRecent = (ImageButton) this.findViewById(R.id.btnBkNdRecent);
      btnBkNdRecent.setVisibility(View.VISIBLE);

      View chkBkNdGroupFilter = this.findViewById(R.id.chkBkNdGroupFilter);
      chkBkNdGroupFilter.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Switches to tab index, wrapping around: with four tabs, 4 becomes 0 and -1 becomes 3, and an
   * index with no entry also falls back to 0. With clearQueue set, pending address and distance
   * requests of the old page are dropped; thumbnail requests stay.
   */
  public void selectGroup(int index, boolean clearQueue) {
    if (clearQueue) {
      // 住所・標高の取得待ちを破棄
      if (addressLoader != null) {
        ConcurrentHashMap requestMap = (ConcurrentHashMap) addressLoader.textCache;
        if (requestMap != null) {
          requestMap.clear();
        }
      }
      if (distanceLoader != null) {
        ConcurrentHashMap requestMap = (ConcurrentHashMap) distanceLoader.textCache;
        if (requestMap != null) {
          requestMap.clear();
        }
      }
    }
    if (index >= groupIndexToId.size()) {
      index = 0;
    } else if (index < 0) {
      index = groupIndexToId.size() - 1;
    }
    if (groupIndexToId.get(index) == null) {
      index = 0;
    }
    this.groupIndex = index;
    groupId = (Integer) groupIndexToId.get(index);
    isRecentMode = groupId == -1;
    updateVisibleItems();
    if (searchQuery != null) {
      currentAdapter.refresh();
      selectItemByName(searchQuery);
    }
    updateTitle();
    drawerAdapter.notifyDataSetChanged();
  }

  /**
   * Shows the long-press menu for a row, returning false in batch mode so the long press is not
   * consumed. Codes pick texts from dialog_bookmark_longclick: the add row gets {4, 5, 16, 7, 9},
   * the last tab {0, 2, 3, 8, 9}, and a real point adds 1 for category 1 or 12 for category 2, 10
   * or 11 by whether its mark has groupIdByte 1, and 14 or 15 by whether an alarm exists when the
   * alarm service is available. The blank row shows nothing; other categories get only 9.
   */
  public boolean showItemMenu(int position) {
    if (batchMode) {
      return false;
    }

    String[] ta = this.getResources().getStringArray(R.array.dialog_bookmark_longclick);
    Waypoint myPos;
    if (items.get(position) == null) {
      myPos = dummyItem;
    } else {
      myPos = (Waypoint) items.get(position);
    }

    boolean bookmarkJumpedXY = BookmarkEntry.indexOfPosition(markedList, myPos.lat, myPos.lon) >= 0;

    // Text 0 is replaced so it reads as mark off for a marked point and mark on otherwise.
    ta[0] = this.getString(bookmarkJumpedXY ? R.string.ba_batchmark_off : R.string.ba_batchmark_on);

    boolean soundCat = false;
    boolean alarmSet = false;
    if (items.get(position) != null) {
      ArrayList rbkList = markedList;
      int i = BookmarkEntry.indexOfPosition(rbkList, myPos.lat, myPos.lon);
      if (i >= 0) {
        BookmarkEntry mj = new BookmarkEntry();
        mj.parseLine((String) rbkList.get(i));
        soundCat = (mj.groupIdByte == 1);
      }
      alarmSet = YtlogObserver.hasAlarmAt(this, myPos.lat, myPos.lon);
    }
    boolean needArmSetting = YtlogObserver.isYtlogAvailable(this);

    int[] toBeShown;
    if (items.get(position) == null) {
      toBeShown = new int[]{4, 5, 16, 7, 9};
    } else if ("".equals(myPos.name)) {
      return (true);
    } else if (isRecentMode) {
      toBeShown = new int[]{0, 2, 3, 8, 9};
    } else {
      if (myPos.category == 0) {
        if (needArmSetting) toBeShown = new int[]{0, (soundCat ? 11 : 10),
                (alarmSet ? 15 : 14),
                2, 3, 4, 5, 6, 16, 7, 8, 9};
        else toBeShown = new int[]{0, (soundCat ? 11 : 10), 2, 3, 4, 5, 6, 16, 7, 8, 9};
      } else if (myPos.category == 1) {
        if (needArmSetting) toBeShown = new int[]{0, (soundCat ? 11 : 10), (alarmSet ? 15 : 14), 1, 2, 3, 4, 5, 6, 16, 7, 8, 9};
        else toBeShown = new int[]{0, (soundCat ? 11 : 10), 1, 2, 3, 4, 5, 6, 16, 7, 8, 9};
      } else if (myPos.category == 2) {
        if (needArmSetting) toBeShown = new int[]{0, (soundCat ? 11 : 10), (alarmSet ? 15 : 14), 12, 2, 3, 4, 5, 6, 16, 7, 8, 9};
        else toBeShown = new int[]{0, (soundCat ? 11 : 10), 12, 2, 3, 4, 5, 6, 16, 7, 8, 9};
      } else {
        toBeShown = new int[]{9};
      }
    }

    String[] tb = GeoUtil.pickStrings(ta, toBeShown);

    new AlertDialog.Builder(this)
            .setTitle(myPos.name)
            .setItems(tb, new BookmarkMenuListener(this, toBeShown, myPos, bookmarkJumpedXY, position))
            .show();
    return (true);
  }

  /**
   * Handles each returned request by code: 93 speech input, 103 and 104 send and receive, 5
   * settings, 105 import folder, 106 ringtone, 107 camera, 108 photo pick, 109 a delayed task, 110
   * filter, 111 export folder. The early returns of request 104 skip the super call at the end.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    logDebug("onActivityResult:" + requestCode + ":" + resultCode);
    if (requestCode == 93) {
      logDebug("INTENT_CODE_VOICE_RECOGNIZE_FOR_ADD");
      String spoken = getSpeechResult(intent, resultCode);
      // The spoken text is handed on through a DispatchTask run on the UI thread.
      runOnUiThread(new DispatchTask(this, spoken, 10, false));
    } else if (requestCode == 103) {
      Toast.makeText(this,
              resultCode == RESULT_OK ? R.string.gma_bt_send_ok : R.string.gma_bt_send_err,
              Toast.LENGTH_SHORT).show();
    } else if (requestCode == 104) {
      Bundle extras = intent != null ? intent.getExtras() : null;
      if (resultCode == RESULT_OK && extras != null) {
        File received = new File(extras.getString("p1"));
        // The temp folder is deleted and recreated so no files from an earlier receive remain; if
        // it still does not exist, storage is reported as unusable.
        File tempDir = new File(SdCardManageAct.getWorkPath(this, getCacheDir().getAbsolutePath(), false), "temp");
        BookmarkStorage.deleteRecursively(tempDir);
        tempDir.mkdirs();
        if (!tempDir.exists()) {
          Toast.makeText(this, R.string.sa_disable_sdcard_dm, Toast.LENGTH_LONG).show();
          return;
        }
        // Extra p3 equal to 1 imports the received file directly; otherwise it must be a zip
        // holding bookmark.gpx.
        if (extras.getInt("p3") == 1) {
          BookmarkImporter.importFiles(this, 2, Collections.singletonList(new StorageFile(received.getAbsolutePath())), 100002, false);
        } else {
          boolean unzipped = AppUtils.unzip(received, tempDir, null);
          File gpxFile = new File(tempDir, "bookmark.gpx");
          if (!unzipped || !gpxFile.exists()) {
            Toast.makeText(this, R.string.gma_bt_recv_err, Toast.LENGTH_SHORT).show();
            return;
          }
          GpxSaveTask task = new GpxSaveTask(this, gpxFile, true);
          task.showResult = true;
          task.saveSettings = null;
          task.execute(new Void[0]);
        }
      } else {
        Toast.makeText(this, R.string.gma_bt_recv_err, Toast.LENGTH_SHORT).show();
      }
    } else if (requestCode == 5) {
      loadGroups();
    } else if (requestCode == 105) {
      if (GeoJsonUtil.supportsSaf() && resultCode == RESULT_OK) {
        GeoJsonUtil.saveSafUri(this, "[SAF@BKMKIMPORT]", intent.getData());
      }
      // The import dialog opens whatever the picker result was; a granted folder is saved first.
      new BookmarkImporter(groupNames, groupIndexToId).showImportDialog(this);
    } else if (requestCode == 106 && alarmList != null) {
      Uri uri = null;
      if (resultCode == RESULT_OK) {
        uri = (Uri) intent.getExtras().get("android.intent.extra.ringtone.PICKED_URI");
        if (uri != null) {
          logDebug(":" + uri.toString());
        }
      }
      YtlogObserver.showAlarmDialog(this, alarmList, true, uri, new BookmarkTask2(this, 7), new BookmarkTask2(this, 8));
    } else if (requestCode == 107) {
      if (resultCode == RESULT_OK) {
        // photoPending is consumed in onResume, which applies the photo to the bookmark saved
        // under PHOTOARD.
        photoPending = MyLocDialog.handleCameraResult(this, intent);
      }
    } else if (requestCode == 108) {
      if (resultCode == RESULT_OK) {
        photoPending = MyLocDialog.handlePhotoSelectResult(this, intent);
      }
    } else if (requestCode == 109) {
      new Handler().postDelayed(new BookmarkTask2(this, 9), 100L);
    } else if (requestCode == 110) {
      if (BookmarkFactory.handleFilterResult(this, resultCode, intent)) {
        refreshSearchResults();
      }
    } else if (requestCode == 111) {
      GeoJsonUtil.onSafResult(this, intent, resultCode, "[SAF@BKMKEXPORT]");
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Finishes at once when bookmarks are set to live on SD storage that is not writable. Otherwise
   * reads the map center, starting group and name to open from the intent, builds the layout and
   * wires every button, the drawer and the pager; loadGroups must run after drawerList is found
   * because it sets the drawer adapter.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    debugMode = AppUtil.isDebuggable(this);
    if (SettingsStore.isBookmarkOnSd(this) && !BookmarkStorage.isWritableDir(new File(SdCardManageAct.getSdBookmarkPath(this)))) {
      Toast.makeText(this, R.string.sa_disable_sdcard_dm, Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    DisplayMetrics metrics = AppUtil.getDisplayMetrics(this);
    density = metrics.density;
    // listWidth is the screen width minus 100 dp; with density 2.0 on a 1080 px screen it is 880.
    listWidth = metrics.widthPixels - (int) (density * 100.0F);
    setTitle(getString(R.string.menu_bookmark) + " | " + getString(R.string.app_name));
    handler = new Handler();
    markedList = BookmarkEntry.loadRecords(this);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      centerX = extras.getDouble("cx", 0.0);
      centerY = extras.getDouble("cy", 0.0);
      initialGroup = extras.getInt("og", -2);
      openName = extras.getString("on");
    }
    // dummyItem is built after the extras are read so it sits at the new center.
    dummyItem = new Waypoint("", centerX, centerY);
    setContentView(R.layout.bookmark);

    View mainView = findViewById(R.id.flMain);
    BookmarkActListener insetsListener = new BookmarkActListener(this, 0);
    if (ViewUtil.useWindowInsets) {
      ViewUtil.attachDragHandler(mainView, true, true, insetsListener);
    }
    Button btnView5 = (Button) findViewById(R.id.bk_view_button5);
    btnView5.setVisibility(View.VISIBLE);
    btnView5.setOnClickListener(new BookmarkHolder(this, 10));

    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawerPanel = (LinearLayout) findViewById(R.id.left_drawer);
    drawerList = (ListView) findViewById(R.id.list_bookmarkNd);
    drawerList.setEmptyView(findViewById(R.id.txtBkNdEmpty));
    loadGroups();
    drawerList.setOnItemClickListener(new ItemClickHandler(1, this));
    drawerList.setOnItemLongClickListener(new LongClickHandler(this, 0));

    BookmarkTask2 searchTask = new BookmarkTask2(this, 10);
    EditText edtSearch = (EditText) findViewById(R.id.edtBkNdSearch);
    ((ImageButton) findViewById(R.id.btnBkNdSearch)).setOnClickListener(new ViewClickHandler(0, searchTask));
    edtSearch.setInputType(InputType.TYPE_CLASS_TEXT);
    edtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    edtSearch.setOnEditorActionListener(new EditorActionListener2(searchTask, 0));
    edtSearch.setOnKeyListener(new BackKeyListener(this, 0));
    ((ImageButton) findViewById(R.id.btnBkNdSearchCancel)).setOnClickListener(new BookmarkHolder(this, 11));
    ((ImageButton) findViewById(R.id.btnBkNdRecent)).setOnClickListener(new BookmarkHolder(this, 0));

    filterMode = 0;
    ImageButton filterButton = (ImageButton) findViewById(R.id.chkBkNdGroupFilter);
    filterButton.setTag(filterMode);
    filterButton.setImageResource(trackIcons[filterMode]);
    filterButton.setOnClickListener(new BookmarkHolder(this, 1));

    ((Button) findViewById(R.id.btnBkGroupList)).setOnClickListener(new BookmarkHolder(this, 2));
    ((Button) findViewById(R.id.btnBkGroup)).setOnClickListener(new BookmarkHolder(this, 3));
    ((Button) findViewById(R.id.btnBkBatch)).setOnClickListener(new BookmarkHolder(this, 4));
    ((LinearLayout) findViewById(R.id.llBatchEditButtons)).setVisibility(View.GONE);
    // Batch mode starts off with an empty selection and its buttons hidden.
    batchSelection = new TreeSet();
    batchMode = false;
    ((Button) findViewById(R.id.btnBatchCancel)).setOnClickListener(new BookmarkHolder(this, 5));
    ((Button) findViewById(R.id.btnBatchAll)).setOnClickListener(new BookmarkHolder(this, 6));
    ((ImageButton) findViewById(R.id.ibtnBEditMove)).setOnClickListener(new BookmarkHolder(this, 7));
    ((ImageButton) findViewById(R.id.ibtnBEditMark)).setOnClickListener(new BookmarkHolder(this, 8));
    ((ImageButton) findViewById(R.id.ibtnBEditDelete)).setOnClickListener(new BookmarkHolder(this, 9));

    pagerAdapter = new AdapterUpdater(this, 1);
    viewPager = (ViewPager) findViewById(R.id.viewpager);
    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(new BookmarkActListener(this, 1));
    viewPager.setOnTouchListener(new BookmarkTouchListener(this, 0));
  }

  /**
   * Item ids 4, 2 and 3 are the menuId values handleMenu receives.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    logDebug("onCreateOptionsMenu");
    menu.add(0, 4, 0, R.string.ba_menu_listreverse).setIcon(android.R.drawable.ic_menu_sort_by_size);
    menu.add(0, 2, 0, R.string.menu_etc).setIcon(android.R.drawable.ic_menu_preferences);
    menu.add(0, 3, 0, R.string.ba_menu_more).setIcon(android.R.drawable.ic_menu_more);
    return true;
  }

  /**
   * In batch mode a tap toggles the row's checkbox, and with long-click mode on it opens the item
   * menu. The null add row opens the register dialog for the current group at the map center, a
   * named point is returned to the caller with its mark flag, and the blank row does nothing.
   */
  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    if (batchMode) {
      CheckBox box = (CheckBox) view.findViewById(R.id.chkBatch);
      if (box.isEnabled()) {
        box.setChecked(!box.isChecked());
      }
      return;
    }
    if (longClickEnabled) {
      showItemMenu(position);
      return;
    }
    if (items.get(position) == null) {
      showRegisterDialog(this, this.handler, "", "", groupId, centerX, centerY, 0L, 0, false,
              new BookmarkActListener(this, 2), false, (short) -1);
      return;
    }
    if (!"".equals(((Waypoint) items.get(position)).name)) {
      Waypoint myPos = (Waypoint) items.get(position);
      ArrayList rbkList = markedList;
      boolean marked = false;
      int idx = BookmarkEntry.indexOfPosition(rbkList, myPos.lat, myPos.lon);
      if (idx >= 0) {
        BookmarkEntry mj = new BookmarkEntry();
        mj.parseLine((String) rbkList.get(idx));
        marked = mj.groupIdByte == 1;
      }
      returnSelection(position, marked);
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
    return showItemMenu(position);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    handleMenu(item.getItemId());
    return true;
  }

  /**
   * Stops the loader threads and drops them so onResume starts fresh ones, then saves the tab
   * index under RT in RBK preferences for the next resume.
   */
  @Override
  public void onPause() {
    logDebug("onPause");
    if (addressLoader != null) {
      addressLoader.stopRequested = true;
      addressLoader = null;
    }
    if (distanceLoader != null) {
      distanceLoader.stopRequested = true;
      distanceLoader = null;
    }
    if (thumbLoader != null) {
      thumbLoader.stopRequested = true;
      thumbLoader = null;
    }
    int tabIndex = this.groupIndex;
    SharedPreferences.Editor sp = getSharedPreferences("RBK", Context.MODE_PRIVATE).edit();
    sp.putInt("RT", tabIndex);
    sp.apply();
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    logDebug("onPrepareOptionsMenu");
    menu.findItem(4).setVisible(!batchMode);
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Requests 106 and 107 run pendingAction when granted; other codes are tried against the general
   * permission table and, if not handled there, the storage table.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode != 106 && requestCode != 107) {
      if (!RuntimePermissions.handleResult(this, requestCode, grantResults, RuntimePermissions.permissions,
              RuntimePermissions.requestCodes, new BookmarkTask2(this, 0))) {
        RuntimePermissions.handleResult(this, requestCode, grantResults, RuntimePermissions.storagePermissions,
                RuntimePermissions.storageRequestCodes, new BookmarkTask2(this, 1));
      }
    } else if (RuntimePermissions.isGranted(grantResults)) {
      if (pendingAction != null) {
        pendingAction.run();
      }
    }
  }

  /**
   * Applies a pending camera or picked photo, chooses the tab and restarts the loaders.
   * initialGroup -1 opens the last tab and a group id opens that group's tab, tab 0 if absent;
   * both then set it to -2 so later resumes restore the tab onPause saved. A saved index past the
   * end wraps to 0 in selectGroup. A name from the intent is selected after one second.
   */
  @Override
  public void onResume() {
    super.onResume();
    logDebug("onResume");
    if (photoPending) {
      photoPending = false;
      Pair found = BookmarkStorage.findBookmarkByDate(this,
              getSharedPreferences("STRT", Context.MODE_PRIVATE).getLong("PHOTOARD", 0L));
      if (found != null) {
        MyLocDialog.applyRegistPhoto(this, (Waypoint) found.second);
      }
    }
    if (initialGroup == -1) {
      groupIndex = groupIndexToId.size() - 1;
      initialGroup = -2;
    } else if (initialGroup >= 0) {
      groupIndex = 0;
      for (Map.Entry entry : (Set<Map.Entry>) groupIndexToId.entrySet()) {
        if (((Integer) entry.getValue()) == initialGroup) {
          groupIndex = (Integer) entry.getKey();
          break;
        }
      }
      initialGroup = -2;
    } else {
      int savedTab = getSharedPreferences("RBK", Context.MODE_PRIVATE).getInt("RT", 0);
      // Mapping 0 to null and back leaves the saved index unchanged.
      Integer tab = savedTab == 0 ? null : savedTab;
      SettingsStore.logDebug("loadBookmarkTabIndexForResume(RT)=" + savedTab);
      groupIndex = tab == null ? 0 : tab;
    }
    selectGroup(groupIndex, false);
    viewPager.setCurrentItem(groupIndex);
    if (!TextUtils.isEmpty(openName)) {
      new Handler().postDelayed(new BookmarkTask2(this, 3), 1000L);
    }
    SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(this);
    // Each display option defaults to on when unset.
    showAddress = defPref.getBoolean("PK_BOOKMARK_DISP_ADDRESS", true);
    if (showAddress) {
      addressLoader = new LocationLoaderThread(this, new Handler(), new BookmarkTask2(this, 4));
      addressLoader.start();
    } else {
      addressLoader = null;
    }
    showDistance = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PK_BM_D_ALT", true);
    if (showDistance) {
      distanceLoader = new LocationLoaderThread(this, new Handler(), new BookmarkTask2(this, 5), (byte) 0);
      distanceLoader.start();
    } else {
      distanceLoader = null;
    }
    showThumbs = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PK_BM_D_THUM", true);
    if (showThumbs) {
      thumbLoader = new LocationLoaderThread((Activity) this, new Handler(), (Runnable) new BookmarkTask2(this, 6));
      thumbLoader.start();
      // Returning here keeps the new thumbnail loader; the line below runs only when thumbnails
      // are off.
      return;
    }
    thumbLoader = null;
  }

  @Override
  public void onStop() {
    logDebug("onStop");
    super.onStop();
  }

  /**
   * Runs options menu and footer actions by id: 1 clears all marks after confirmation, 2 opens
   * settings with request 5 so groups reload on return, 3 shows the extra menu, 4 the sort dialog
   * and 5 toggles batch mode.
   */
  public void handleMenu(int menuId) {
    if (menuId == 1) {
      boolean hasAlarm = YtlogObserver.loadArmList(this).size() > 0;
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.ba_menu_clear_mark);
      builder.setIcon(R.drawable.pin_blue);
      builder.setMessage(hasAlarm ? R.string.ba_menu_clear_mark_alarm_s : R.string.ba_menu_clear_mark_s);
      builder.setPositiveButton(R.string.dialog_ok, new BookmarkActionListener(this, hasAlarm, 0));
      builder.setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(17));
      builder.show();
      return;
    }
    if (menuId == 2) {
      startActivityForResult(new Intent(this, BookmarkSettingAct.class), 5);
      return;
    }
    if (menuId == 3) {
      // The bookmark actions of DialogClickListener3 kind 5, by their codes.
      int[] codes = {1, 4, 10, 8, 5, 0, 9, 11, 14, 12, 13};
      new AlertDialog.Builder(this)
              .setItems(GeoUtil.pickStrings(getResources().getStringArray(R.array.ba_menu_more), codes), new DialogClickListener3(this, 5, codes))
              .show();
      return;
    }
    if (menuId == 4) {
      int currentGroupId = this.groupId;
      ArrayList currentItems = items;
      BookmarkTask2 afterSort = new BookmarkTask2(this, 2);
      String[] sortModes = getResources().getStringArray(R.array.list_sortmode);
      int[] modeIds = {0, 1, 2, 5, 6, 3, 4};
      // A custom map file preselects sort id 4; otherwise BKSORTMOD, 2 when unset, is turned into
      // its position in modeIds, so id 5 is preselected at position 3 and id 4 at position 6.
      if (AppUtil.getCustomMapFile(this, currentGroupId, false).exists()) {
        AppUtil.mapState = GeoUtil.indexOfInt(modeIds, 4);
      } else {
        AppUtil.mapState = GeoUtil.indexOfInt(modeIds,
                PreferenceManager.getDefaultSharedPreferences(this).getInt("BKSORTMOD", 2));
      }
      new AlertDialog.Builder(this)
              .setTitle(R.string.ba_menu_listreverse)
              .setSingleChoiceItems(GeoUtil.pickStrings(sortModes, modeIds), AppUtil.mapState, new DialogClickListener5(15))
              .setPositiveButton(R.string.dialog_ok, new GpxDeleteRequest(modeIds, currentItems, this, currentGroupId, afterSort))
              .setNegativeButton(R.string.dialog_cancel, new DialogClickListener5(14))
              .show();
      return;
    }
    if (menuId == 5) {
      if (batchMode) {
        batchMode = false;
      } else {
        ArrayList currentItems = items;
        // Batch mode needs at least one point: a real group with one point has three rows (add
        // row, point, blank), the last tab two (point, blank).
        if (currentItems != null && (currentItems.size() >= 3 || this.groupId == -1 && items.size() >= 2)) {
          batchSelection.clear();
          batchMode = true;
        }
      }
      LinearLayout v = (LinearLayout) this.findViewById(R.id.llBookmarkFootButtons);
      v.setVisibility(batchMode ? View.GONE : View.VISIBLE);

      v = (LinearLayout) this.findViewById(R.id.llBatchEditButtons);
      v.setVisibility(batchMode ? View.VISIBLE : View.GONE);

      refreshList();
    }
  }

  /**
   * Scrolls the current list to the first non-null row with this name; errors are swallowed unless
   * in debug mode.
   */
  public void selectItemByName(String name) {
    try {
      for (int i = 0; i < items.size(); i++) {
        Waypoint pos = (Waypoint) items.get(i);
        if (pos != null && pos.name.equals(name)) {
          listView.setSelection(i);
          return;
        }
      }
    } catch (Exception e) {
      if (BookmarkAct.debugMode) {
        throw e;
      }
    }
  }

  /**
   * Marks every point of the listed groups, using the default list for -1. One record list is
   * shared by all groups, so a point marked for an earlier group counts as already marked, and the
   * list is saved, cached and shown once if anything was added.
   */
  public void markGroups(List gids) {
    ArrayList ytlogPointsList = BookmarkEntry.loadRecords(this);
    int count = 0;
    Iterator iterator = gids.iterator();
    while (iterator.hasNext()) {
      int gid = (Integer) iterator.next();
      logDebug("Map mark group: gid=" + gid);
      List posList;
      if (gid == -1) {
        posList = BookmarkStorage.loadDefaultPosList(this);
      } else {
        posList = BookmarkStorage.loadPosList(this, gid);
      }
      int result = markGroup(posList, gid, ytlogPointsList);
      logDebug("added " + result + " points");
      count += result;
    }
    if (count > 0) {
      BookmarkEntry.saveRawList(this, ytlogPointsList);
      markedList = ytlogPointsList;
      Toast.makeText(this, getString(R.string.ba_t_groupmark, count), Toast.LENGTH_SHORT).show();
      refreshAllLists();
    }
  }
}
