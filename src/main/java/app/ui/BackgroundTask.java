/*
 * Runs one background job chosen by taskId, so network, file and cache work stays off the UI
 * thread. The constructors store taskId, target and argument. run() switches on taskId, and each
 * branch casts target and argument to the types that job expects. Most branches end by posting a
 * dispatch object through runOnUiThread, carrying this task, a code number and any result, so the
 * result is handled on the UI thread. Several branches post from a finally block, which means the
 * UI hears back even when the job throws.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.RadioButton;

import app.dispatch.DispatchTask;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.WadachiListAct;
import com.selrovio.chizroid.TorvetroAct;

import exchange.ExchangeImporter;
import app.bookmark.sync.SelectionState;
import app.cache.CacheStore;
import app.ui.SpeechHelper;
import com.selrovio.chizroid.wadachi.WadachiEntry;
import torvetro.ExportRecord;
import torvetro.Poi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Runs one of several background jobs, selected by taskId.
 */
public final class BackgroundTask extends Thread {
   /**
    * Selects the branch in run(). Values 0 to 12 have their own case, and any other value runs the
    * default cache-delete branch.
    */
   public final int taskId;
   /**
    * Job input whose type depends on taskId, for example a WadachiEntry for 8, a URL string for 5,
    * or the text to speak for 7.
    */
   public final Object argument;
   /**
    * Object the job reports to or reads state from; each case casts it to the type it expects.
    */
   public final Object target;

   public BackgroundTask(Object target, int taskId, Object argument) {
      this.taskId = taskId;
      this.target = target;
      this.argument = argument;
   }

   /**
    * Builds job 11, which runs YtlogObserver.applyArmedAttributes on the activity and then calls
    * the given Runnable.
    */
   public BackgroundTask(MainAct act, Runnable task) {
      this.taskId = 11;
      this.argument = act;
      this.target = task;
   }

   /**
    * Downloads a GPX file, caches it and reads its waypoint count, first track name and point
    * count. It then renders a route thumbnail from the thinned points and posts code 24 to the
    * list. A failed download returns without posting anything.
    */
   private final void downloadWadachi() {
      ItemClickHandler download = (ItemClickHandler)this.target;
      TrackReducer reducer = new TrackReducer();
      WadachiEntry entry = (WadachiEntry)this.argument;
      String url = entry.url;
      WadachiListAct.log("url:" + url);
      byte[] data;
      try {
         data = ImageLoader2.fetchBytes(url);
         // A null body is turned into an exception, so the single catch handles both the failure
         // and the early return.
         if(data == null) {
            throw new IOException();
         }
      } catch (Exception e) {
         WadachiListAct.log(e.getMessage());
         return;
      }

      WadachiListAct activity = (WadachiListAct)download.target;
      try {
         File file = WadachiListAct.gpxCacheFile(activity, entry);
         BookmarkStorage.writeBytesToFile(file, data, false);
         WadachiListAct.log("saved:" + data.length + ":" + file.getAbsolutePath());
         // Registers the cached file in the activity's filesToDelete list.
         activity.filesToDelete.add(file);
         entry.markerCount = GpxUtil.parseGpxAsWpt(activity, file, false).lists[0].size();
         // Only the first track is read. An empty track list throws here, and the outer catch just
         // logs it.
         ArrayList tracks = GeoJsonUtil.loadGpxFile(activity, file, false);
         entry.name = ((InfoRecord)tracks.get(0)).memo;
         entry.pointCount = ((InfoRecord)tracks.get(0)).points.length;
         DateTime[] points = ((InfoRecord)tracks.get(0)).points;
         WadachiListAct.log("loaded. prepare mabiki:" + points.length);
         int length = points.length;
         GeoPoint[] geoPoints = new GeoPoint[length];
         for(int i = 0; i < points.length; i++) {
            GeoPoint geoPoint = new GeoPoint();
            geoPoints[i] = geoPoint;
            DateTime point = points[i];
            geoPoint.lat = point.latE6 / 1E06;
            geoPoint.lon = point.lonE6 / 1E06;
         }

         // A track with no points throws on this index, and the outer catch logs it, so no
         // thumbnail is made.
         GeoPoint first = geoPoints[0];
         // The points hold integers scaled by 1E6, kept here in degrees: 35500000 becomes 35.5.
         float startLat = (float) first.lat;
         float startLon = (float) first.lon;
         // length becomes the last index. For 5 points it is 4; for a single point, start and end
         // are the same point.
         length--;
         GeoPoint last = geoPoints[length];
         float endLat = (float) last.lat;
         float endLon = (float) last.lon;
         // Thins the point array by passing 80 to TrackReducer.reduce, and the result is used as
         // the path drawn on the thumbnail.
         ArrayList reduced = reducer.reduce(geoPoints, 80);
         // The endpoints are passed longitude first, then latitude.
         Bitmap bitmap = BookmarkStorage.loadRouteMapImage(activity, startLon, startLat, endLon, endLat, activity.thumbWidth, activity.thumbHeight, reduced);
         Map thumbnails = activity.cachedKeys2;
         // If the thumbnail map is null the bitmap is dropped and the UI is not told.
         if(thumbnails != null) {
            thumbnails.put(entry.id, bitmap);
            activity.runOnUiThread(new DispatchRunnable2(24, this));
         }
      } catch (Exception e) {
         WadachiListAct.log(e.getMessage());
      }
   }

   /**
    * Builds a comma-separated export for category 1 (POIs) or 2 (log records) and writes it to a
    * cache file. The file's path goes into the result intent under "PL". Any other category, or
    * any exception, leaves resultCode 0; success sets -1, the values of RESULT_CANCELED and
    * RESULT_OK.
    */
   private final void exportTorvetro() {
      TorvetroAct source = (TorvetroAct)this.target;
      TorvetroAct activity = (TorvetroAct)this.argument;
      Intent intent = new Intent();
      int resultCode = 0;
      try {
         int mode = source.categoryId;
         String debugText = "";
         if(mode == 1) {
            // categoryOption holds two numbers and an int. For "35.5,139.7,3", first is 35.5 and
            // loadPois receives (139.7, 35.5, 3), so the first two values are passed in swapped
            // order.
            String[] params = source.categoryOption.split(",");
            float first = (float)Double.parseDouble(params[0]);
            Poi[] pois = source.loadPois((float)Double.parseDouble(params[1]), first, Integer.parseInt(params[2]));
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < pois.length; i++) {
               if(TorvetroAct.debug) {
                  debugText = debugText + pois[i].name + "(" + pois[i].id + ")\n";
               }

               // A newline goes before every line except the first, so the text has no trailing
               // newline.
               if(i > 0) {
                  builder.append("\n");
               }

               builder.append(pois[i].id);
               builder.append(",");
               // Names are URL-encoded so commas or newlines inside them cannot break the
               // comma-separated format.
               builder.append(SettingsStore.urlEncode(pois[i].name));
               builder.append(",");
               builder.append(pois[i].lat);
               builder.append(",");
               builder.append(pois[i].lon);
            }

            TorvetroAct.log("r=" + debugText);
            File file = new File(activity.getCacheDir(), "yamarecoact");
            BookmarkStorage.writeStringToFile(file, builder.toString(), false, false);
            intent.putExtra("PL", file.getAbsolutePath());
            resultCode = -1;
         } else if(mode == 2) {
            String[] params = source.categoryOption.split(",");
            float first = (float)Double.parseDouble(params[0]);
            float second = (float)Double.parseDouble(params[1]);
            int range = Integer.parseInt(params[2]);
            ExportRecord[] records = source.apiClient.getLogs(second, first, range);
            StringBuilder builder = new StringBuilder();
            DateFormat dateTimeFormat = new SimpleDateFormat("yyyy/M/d HH:mm");
            DateFormat shortFormat = new SimpleDateFormat("M/d HH:mm");
            String recordText = "";
            for(int i = 0; i < records.length; i++) {
               if(TorvetroAct.debug) {
                  recordText = recordText + records[i].type + ":" + records[i].notes;
               }

               ExportRecord record = records[i];
               // Records flagged deleted or private are left out of the export.
               if(record.deleted == 0 && record.privateFlag == 0) {
                  if(i > 0) {
                     builder.append("\n");
                  }

                  builder.append(records[i].id);
                  builder.append(",");
                  builder.append(SettingsStore.urlEncode(records[i].notes));
                  builder.append(",");
                  builder.append(records[i].lat);
                  builder.append(",");
                  builder.append(records[i].lon);
                  builder.append(",");
                  builder.append(records[i].type);
                  // The sixth column is notes for type "1", url for types "3" and "4", and empty
                  // for any other type.
                  String detail = records[i].type.equals("1") ? records[i].notes
                        : records[i].type.equals("3") ? records[i].url : records[i].type.equals("4") ? records[i].url : "";
                  builder.append(",");
                  builder.append(SettingsStore.urlEncode(detail));
                  // created is in seconds; times 1000 gives the milliseconds Date expects. Both
                  // formats use the default locale and time zone.
                  Date date = new Date(records[i].created * 1000L);
                  builder.append(",");
                  builder.append(dateTimeFormat.format(date));
                  builder.append(",");
                  builder.append(shortFormat.format(date));
               }
            }

            TorvetroAct.log("r=" + recordText);
            File file = new File(activity.getCacheDir(), "yamarecoact");
            BookmarkStorage.writeStringToFile(file, builder.toString(), false, false);
            intent.putExtra("PL", file.getAbsolutePath());
            resultCode = -1;
         }
      } catch (Exception e) {
         TorvetroAct.log("ERROR:" + e.getMessage());
         if(TorvetroAct.debug) {
            e.printStackTrace();
         }
      } finally {
         // Runs after success or failure, so the activity finishes with whatever result was
         // reached, unless it is already finishing.
         if(!activity.isFinishing()) {
            activity.setResult(resultCode, intent);
            activity.finish();
         }
      }
   }

   /**
    * Fetches one page of entries for the search dialog and posts it, but only while the dialog is
    * still showing. Failures post code 6 instead.
    */
   private final void searchYtlog() {
      YtQueryDialog search = (YtQueryDialog)this.target;
      try {
         // extras is fetched once and kept on the dialog, so later pages reuse it.
         if(search.extras == null) {
            search.extras = AppUtils.queryGlMap(search.activity);
         }

         // Pages hold 20 entries; stage 1 starts at offset 0 and stage 3 at offset 40.
         int offset = (search.stage - 1) * 20;
         ArrayList records = AppUtils.queryYtlogEntries(search.activity, search.extras, search.query, search.selected, offset);
         AppUtils.logYtlog("recAry=" + records.size());
         Dialog dialog = search.dialog;
         if(dialog != null && dialog.isShowing()) {
            search.activity.runOnUiThread(new DispatchTask3(this, 0, records));
            return;
         }
      } catch (Exception e) {
         AppUtils.logYtlog("ERROR:" + e.getMessage());
         if(MainAct.debugMode) {
            e.printStackTrace();
         }

         search.activity.runOnUiThread(new TaskRunnable(6, this));
      }
   }

   @Override
   public final void run() {
      // Shared by cases. In case 1, a non-null result means a polygon was given and cells are
      // filtered by it; cases 5 and 6 use result as the value they post.
      double[] xs = null;
      Object result = null;
      switch(this.taskId) {
      // Loads the arrival alarms, builds the sorted map and position index, and if a position was
      // passed, finds the alarm at that point. The finally block posts code 0 even if loading
      // throws; the exception then ends the thread.
      case 0: {
         ArrivalAlarmList2Act activity = ((AlarmListTask)this.target).activity;
         try {
            ArrayList alarms = YtlogObserver.loadArmList(activity);
            activity.sortedAlarms = ArrivalAlarmList2Act.buildAlarmMap(activity, alarms);
            activity.rebuildPositionIndex(alarms);
            // A position of 0,0 in both values means none was passed.
            if(activity.paramX != 0.0F || activity.paramY != 0.0F) {
               // Cleared first, so lastKey stays null when no alarm matches.
               activity.lastKey = null;
               Waypoint position = new Waypoint();
               position.lat = activity.paramX;
               position.lon = activity.paramY;
               int size = alarms.size();
               int i = 0;
               while(i < size) {
                  Object item = alarms.get(i);
                  i++;
                  Waypoint alarm = (Waypoint)item;
                  // The first alarm at the same point that is also in the sorted map wins; its
                  // "lat lon" string becomes the active key.
                  if(YtlogObserver.isSamePoint(alarm, position)) {
                     Waypoint match = (Waypoint)activity.sortedAlarms.get(ArrivalAlarmList2Act.alarmKey(alarm));
                     if(match != null) {
                        activity.lastKey = alarm.lat + " " + alarm.lon;
                        activity.currentSort = match.sortKey;
                        break;
                     }
                  }
               }
            }

            ArrivalAlarmList2Act.logDebug("activePosXY=" + activity.lastKey + ",activePosGid=" + activity.currentSort);
         } finally {
            activity.runOnUiThread(new DispatchTask2(0, this));
         }
         return;
      }
      case 1: {
         // Counts how many tiles covering the selected area are already cached and reports
         // "cached/total" to the dialog. keyMaps is filled in a fixed order, and the counting loop
         // relies on that order. Index 0 holds type keys, index 1 size keys, index 2 the grid keys
         // built here, index 3 the extraIdsA keys and index 4 the extraIdsB keys.
         BatchLoader dialog = ((BatchLoadAdapter)this.target).owner;
         MainAct mainAct = dialog.activity;
         ArrayList keyMaps = new ArrayList<>();
         BatchLoadArea selection = (BatchLoadArea)this.argument;
         keyMaps.add(ImageLoader2.buildAreaKeys(selection.typeIds, selection.left, selection.top, selection.right, selection.bottom, 1, selection.xs, selection.ys));
         keyMaps.add(ImageLoader2.buildAreaKeys(selection.sizeIds, selection.left, selection.top, selection.right, selection.bottom, 2, selection.xs, selection.ys));
         ArrayList levels = selection.colorIds;
         int left = selection.left;
         int top = selection.top;
         int right = selection.right;
         int bottom = selection.bottom;
         ArrayList polygonX = selection.xs;
         ArrayList polygonY = selection.ys;
         int gridDefault = YahooImageLoader.priorityMode;
         Map gridKeys = new LinkedHashMap<>();
         double[] ys;
         // Polygon vertices are copied into double arrays for the geometry tests; without a
         // polygon, ys stays null and every cell is kept.
         if(polygonX != null && !polygonX.isEmpty()) {
            xs = new double[polygonX.size()];
            result = xs;
            ys = new double[polygonX.size()];
            int n = 0;
            while(n < polygonX.size()) {
               xs[n] = ((Integer)polygonX.get(n)).intValue();
               ys[n] = ((Integer)polygonY.get(n)).intValue();
               n++;
               result = xs;
            }
         } else {
            ys = null;
         }

         int levelCount = levels.size();
         int levelIndex = 0;
         while(levelIndex < levelCount) {
            Object item = levels.get(levelIndex);
            levelIndex++;
            Integer levelKey = (Integer)item;
            int level = levelKey;
            ArrayList keys = new ArrayList<>();
            // Cell sizes per level come from the loader's width and height tables.
            float cellWidth = YahooImageLoader.tileWidths[level];
            float cellHeight = YahooImageLoader.tileHeights[level];
            // x runs left to right and y runs from top down to bottom, with one extra cell at the
            // right and top. For left 0, right 250, top 250, bottom 0 and size 100, x goes 0 to 3
            // and y goes 3 down to 0.
            int x = (int)Math.floor((long)left / cellWidth);
            int startY = (int)Math.floor((long)top / cellHeight) + 1;
            int endX = (int)Math.floor((long)right / cellWidth) + 1;
            int endY = (int)Math.floor((long)bottom / cellHeight);
            for(; x <= endX; x++) {
               int y = startY;
               while(y >= endY) {
                  String key = YahooImageLoader.buildSpaceKey(x, y, level, 0);
                  collect: {
                     // with a polygon, keep only cells that touch it
                     if(result != null) {
                        float cellY = y;
                        // Cell (x, y) spans half a cell on each side of x*width and y*height, so
                        // it is centred on that product.
                        float minY = (cellY - 0.5F) * cellHeight;
                        float maxY = (cellY + 0.5F) * cellHeight;
                        float cellX = x;
                        float minX = (cellX - 0.5F) * cellWidth;
                        float maxX = (cellX + 0.5F) * cellWidth;
                        int edge = 1;
                        // Checks each polygon edge from vertex edge-1 to vertex edge against the
                        // cell, and keeps the cell on the first hit. After the last edge, the
                        // closing edge back to vertex 0 is tested.
                        while(true) {
                           if(edge >= xs.length) {
                              double lastX = xs[xs.length - 1];
                              double lastY = ys[xs.length - 1];
                              double firstX = xs[0];
                              double firstY = ys[0];
                              double rectMaxX = maxX;
                              double rectMaxY = maxY;
                              double rectMinY = minY;
                              double rectMinX = minX;
                              if(!GeoUtil.segmentIntersectsRect(lastX, lastY, firstX, firstY, rectMinX, rectMaxX, rectMinY, rectMaxY)) {
                                 // With no edge crossing, the cell is still kept if any of its
                                 // four corners lies inside the polygon; otherwise breaking out of
                                 // collect skips the add.
                                 if(GeoUtil.pointInPolygon(xs, ys, rectMinX, rectMinY) || GeoUtil.pointInPolygon(xs, ys, rectMaxX, rectMinY)
                                       || (GeoUtil.pointInPolygon(xs, ys, rectMinX, rectMaxY) || GeoUtil.pointInPolygon(xs, ys, rectMaxX, rectMaxY))) {
                                    break;
                                 }

                                 YahooImageLoader.log("Skip polygon:" + key);
                                 break collect;
                              }
                              break;
                           }

                           int previous = edge - 1;
                           if(GeoUtil.segmentIntersectsRect(xs[previous], ys[previous], xs[edge], ys[edge], minX, maxX, minY, maxY)) {
                              break;
                           }

                           edge++;
                        }
                     }

                     YahooImageLoader.log("AreaKey:" + key);
                     keys.add(key);
                  }

                  y--;
                  result = xs;
               }
            }

            // The LinkedHashMap keeps the levels in their original order, each mapped to its kept
            // cell keys.
            gridKeys.put(levelKey, keys);
         }

         keyMaps.add(gridKeys);
         ArrayList specialLayers = selection.extraIdsA;
         int boundLeft = selection.left;
         int boundTop = selection.top;
         int boundRight = selection.right;
         int boundBottom = selection.bottom;
         ArrayList boundXs = selection.xs;
         ArrayList boundYs = selection.ys;
         int[] typeIds = TileImageLoader.ZOOM_LEVELS;
         keyMaps.add(ImageLoader2.buildAreaKeys(specialLayers, boundLeft, boundTop, boundRight, boundBottom, 2100000001, boundXs, boundYs));
         keyMaps.add(ImageLoader2.buildAreaKeys(selection.extraIdsB, selection.left, selection.top, selection.right, selection.bottom, 3, selection.xs, selection.ys));
         // Reused buffer that each parse call fills with the parts of one key.
         int[] parts = new int[4];
         Date epoch = new Date(0L);
         int cached = 0;
         int total = 0;
         // total counts every key in every group; cached counts the keys whose tile is found.
         for(int group = 0; group < keyMaps.size(); group++) {
            for(Map.Entry entry : (Set<Map.Entry>)((Map)keyMaps.get(group)).entrySet()) {
               List keyList = (List)entry.getValue();
               total += keyList.size();
               for(String key : (List<String>)keyList) {
                  // Grid keys are rebuilt as tile keys and checked only for the existence of their
                  // cache file, without loading the image.
                  if(group == 2) {
                     YahooImageLoader.parseTileKey(key, parts);
                     int gridLevel = parts[0];
                     String tileKey = YahooImageLoader.buildTileKey(gridLevel, parts[1], parts[2], 0);
                     boolean external = SettingsStore.isYahooCacheOnSd(MainAct.appContext);
                     int cacheVersion = ImageCache.failCount;
                     Context context = MainAct.appContext;
                     String path = ImageCache.cachePath(context, tileKey, gridLevel, external, false, true);
                     boolean exists;
                     // Paths with the "[SAF]" prefix are checked by opening a stream, which is
                     // closed again straight away; other paths are checked on the file system.
                     if(path.startsWith("[SAF]")) {
                        RouteApi safFile = GeoJsonUtil.openSafInputStream(context, path);
                        exists = safFile != null && (InputStream)safFile.payload != null;
                        if(exists) {
                           try {
                              ((InputStream)safFile.payload).close();
                           } catch (IOException e) {
                           }
                        }
                     } else {
                        exists = DialogUtil.pathExists(path);
                     }

                     if(exists) {
                        cached++;
                     }
                     continue;
                  }

                  ImageLoader2.parseKey(key, parts);
                  int type = parts[0];
                  int tileX = parts[1];
                  int tileY = parts[2];
                  int zoom = parts[3];
                  // The extraIdsA group is looked up through ImageCache.loadCache; the other
                  // groups use getCachedMapImage.
                  if((group == 3 ? ImageCache.loadCache(MainAct.appContext, TileImageLoader.buildCacheName(type, tileX, tileY, zoom), type, true, epoch, false)
                        : ImageLoader2.getCachedMapImage(type, tileX, tileY, zoom, epoch)) != null) {
                     cached++;
                  }
               }
            }
         }

         int[] counts = {cached, total};
         int cachedCount = counts[0];
         int totalCount = counts[1];
         Activity owner = dialog.activity;
         // Nothing is reported if the activity is gone or finishing.
         if(owner != null && !owner.isFinishing()) {
            boolean complete;
            // Complete only when every key is cached. With 12 of 12 the first string is used,
            // giving its text then "12/12"; an area with 0 keys also counts as complete.
            if(cachedCount == totalCount) {
               complete = true;
            } else {
               complete = false;
            }

            String message = new StringBuilder()
                  .append(dialog.activity.getString(complete ? R.string.bl_areastat_1a : R.string.bl_areastat_1b)).append(cachedCount)
                  .append("/").append(totalCount).toString();
            // The counts and the completion flag are also stored on the selection, along with a
            // reset styleCode.
            selection.sizeCode = cachedCount;
            selection.typeCode = totalCount;
            selection.styleCode = 0;
            selection.visible = complete;
            Activity uiActivity = dialog.activity;
            if(uiActivity != null) {
               uiActivity.runOnUiThread(new DispatchTask(this, message, 8, false));
            }
         }
         return;
      }
      case 2: {
         // Applies the import dialog's choice. The radio button in dep0 picks a plain merge of the
         // imported list; otherwise the stored group is rebuilt from the chosen lists. The message
         // starts as the failure text and changes only after a successful save; the finally block
         // posts it with code 18 either way.
         DialogClickHandler state = (DialogClickHandler)this.target;
         MergeDialogTask sync = (MergeDialogTask)state.dep1;
         String message = sync.context.getString(R.string.gdi_t_failed);
         try {
            if(!((RadioButton)state.dep0).isChecked()) {
               // Every stored point is either changed (the import has a point there) or deleted
               // (it has none), so the group is rebuilt from the lists the boxes choose from.
               ArrayList items = new ArrayList<>();
               // Deleted items are kept unless the dep4 box is checked. The dep3 box picks pending
               // over modified items, and the dep2 box adds the new ones.
               if(!((CheckBox)state.dep4).isChecked()) {
                  items.addAll(sync.deletedItems);
               }

               items.addAll(((CheckBox)state.dep3).isChecked() ? sync.pendingItems : sync.modifiedItems);
               if(((CheckBox)state.dep2).isChecked()) {
                  items.addAll(sync.addedItems);
               }

               // The group is cleared before saving, so it ends up holding only the chosen items.
               BookmarkStorage.clearPosList(sync.context, sync.importCount);
               BookmarkStorage.saveBookmarks(sync.context, items, sync.importCount);
               message = sync.context.getString(R.string.gdi_t_success);
            } else {
               BookmarkImporter.mergeBookmarks(sync.context, sync.importList, sync.sourceName, 100000, sync.importType, null);
               message = sync.context.getString(R.string.bw_t_loaded1, Integer.valueOf(sync.importList.size()));
            }
         } finally {
            sync.activity.runOnUiThread(new DispatchTask(this, message, 18, false));
         }
         return;
      }
      case 3: {
         // Lists a folder for the chooser. Folders are always shown; files are shown only if no
         // extension is set or the name contains "." plus the extension. The list is sorted and
         // posted with the file count, and the finally block posts code 29 even when listing
         // fails.
         FolderListCommon chooser = (FolderListCommon)this.target;
         try {
            ArrayList entries = new ArrayList<>();
            File[] files = BookmarkStorage.listFilesSafe(chooser.basePath, null);
            boolean noFilter = TextUtils.isEmpty(chooser.extraLabel);
            String suffix = noFilter ? "" : "." + chooser.extraLabel.toLowerCase(Locale.ENGLISH);
            int length = files.length;
            int fileCount = 0;
            for(int i = 0; i < length; i++) {
               File file = files[i];
               if(file.isDirectory() || noFilter
                     || file.getName().toLowerCase(Locale.ENGLISH).contains(suffix)) {
                  PrefEntry fileEntry = new PrefEntry();
                  fileEntry.enabled = file.isDirectory();
                  fileEntry.value = file.getAbsolutePath();
                  fileEntry.key = new File(fileEntry.value).getName();
                  entries.add(fileEntry);
                  // fileCount counts only files, not folders.
                  if(!file.isDirectory()) {
                     fileCount++;
                  }
               }
            }

            Collections.sort(entries, FolderListCommon.sharedPool);
            // a null entry stands for the parent folder
            if(!chooser.basePath.getAbsolutePath().equals("/")) {
               entries.add(0, null);
            }

            chooser.activity.runOnUiThread(new DeferredAction(this, entries, fileCount, 2));
         } catch (Exception e) {
            FolderListCommon.log(e.toString());
         } finally {
            chooser.activity.runOnUiThread(new ClickTask(29, this));
         }
         return;
      }
      case 4: {
         // Copies the chosen GeoJSON files. imported stays false if copying throws. The finally
         // block posts the result with code 4 and removes the import cache folder; in debug builds
         // the exception is rethrown after that.
         MultiActionClickListener2 geoJsonImport = (MultiActionClickListener2)this.target;
         Activity activity = (Activity)geoJsonImport.secondArg;
         boolean imported = false;
         try {
            imported = GeoJsonUtil.copyGeoJsonFiles(activity, (ArrayList)geoJsonImport.firstArg);
         } catch (Exception e) {
            if(GeoJsonParser.debug || GpxManageAct.debugEnabled) {
               e.printStackTrace();
               throw new RuntimeException(e);
            }
         } finally {
            activity.runOnUiThread(new UiTask(this, imported, 4));
            BookmarkStorage.deleteRecursively(new File(activity.getCacheDir(), "importGeoJsonFileAsync"));
         }
         return;
      }
      case 5: {
         // The URL decides the import format: "/ex/cbm" imports as "cbx" and "/ex/gpm" as "gpx".
         // Any other URL leaves result null, which is still posted with code 24.
         String url = (String)this.argument;
         boolean isCbm = url.contains("/ex/cbm");
         Activity activity = (GpxManageAct)this.target;
         if(isCbm) {
            result = ExchangeImporter.importUrl(activity, url, "cbx");
         } else if(url.contains("/ex/gpm")) {
            result = ExchangeImporter.importUrl(activity, url, "gpx");
         }

         activity.runOnUiThread(new TrackTaskRunnable(this, 24, result));
         return;
      }
      case 6: {
         // Looks up the altitude for the waypoint. On an exception result stays null, and it is
         // posted with code 10 only if the MainAct is still alive.
         ButtonClickListener request = (ButtonClickListener)this.target;
         try {
            Waypoint item = (Waypoint)request.payload;
            result = ImageLoader2.queryAltitude(item.lat, item.lon);
         } catch (Exception e) {
            MyLocDialog.debugLog(e.toString());
         }

         MyLocDialog lookup = (MyLocDialog)request.target;
         Activity activity = (MainAct)lookup.urlGroupIds;
         if(activity != null && !activity.isFinishing()) {
            ((MainAct)lookup.urlGroupIds).runOnUiThread(new app.ui.DispatchTask(this, 10, result));
         }
         return;
      }
      case 7: {
         // Speaks the argument text if the speech engine is ready; if it is still not ready after
         // the wait, the text is dropped.
         SpeechHelper helper = (SpeechHelper)this.target;
         // give the engine one more second to initialize
         if((TextToSpeech)helper.tts == null || !helper.ready) {
            SystemClock.sleep(1000L);
            SpeechHelper retry = (SpeechHelper)this.target;
            if((TextToSpeech)retry.tts == null || !retry.ready) {
               return;
            }
         }

         try {
            // Any speech in progress is stopped first, so the new text replaces it.
            if(((TextToSpeech)((SpeechHelper)this.target).tts).isSpeaking()) {
               ((TextToSpeech)((SpeechHelper)this.target).tts).stop();
            }

            SpeechHelper current = (SpeechHelper)this.target;
            if((TextToSpeech)current.tts != null) {
               Object lock = current.lock;
               // The helper's lock lets only one thread at a time check isSpeaking and start
               // speaking. Queue mode 0 is QUEUE_FLUSH, which drops anything still queued.
               synchronized(lock) {
                  TextToSpeech tts = (TextToSpeech)((SpeechHelper)this.target).tts;
                  if(tts != null && !tts.isSpeaking()) {
                     ((TextToSpeech)((SpeechHelper)this.target).tts).speak((String)this.argument, 0, null);
                  }
               }
            }
         } catch (Throwable e) {
            // speech errors are ignored
         }
         return;
      }
      case 8:
         downloadWadachi();
         return;
      case 9:
         exportTorvetro();
         return;
      case 10: {
         // Loads the genre list, sorts it with ItemComparator(0) and posts it with code 22; code 1
         // is posted in the finally block even when loading fails.
         Activity activity = (Activity)this.argument;
         try {
            List entries = MultiCallback2.loadGenres(activity);
            Collections.sort(entries, new ItemComparator(0));
            activity.runOnUiThread(new app.ui.DispatchTask(this, 22, entries));
         } finally {
            activity.runOnUiThread(new TaskRunnable(1, this));
         }
         return;
      }
      case 11: {
         // onFinish runs on this background thread, after the attributes are applied or the
         // attempt fails. In debug mode a failure is rethrown once onFinish has run.
         Runnable onFinish = (Runnable)this.target;
         try {
            YtlogObserver.applyArmedAttributes((MainAct)this.argument);
         } catch (Exception e) {
            if(MainAct.debugMode) {
               throw new RuntimeException(e);
            }
         } finally {
            YtlogObserver.logDebug("updateBkAttribByAlarmDef:fin");
            onFinish.run();
         }
         return;
      }
      case 12:
         searchYtlog();
         return;
      default: {
         // Any other taskId sends a "cjdelete" call for the selected layer's index, then posts a
         // follow-up action. The progress dialog is dismissed in the finally block, even if the
         // call fails or reading the holder throws.
         DetachSafeProgressDialog handle = (DetachSafeProgressDialog)this.argument;
         androidx.appcompat.app.CloudLayerEraseListener holder = (androidx.appcompat.app.CloudLayerEraseListener)((DialogClickDispatcher)this.target).data;
         try {
            Activity activity = (Activity)((ChizTask)holder.task).first;
            int id = ((SelectionState)holder.layer).index;
            try {
               // Errors from the call are only printed in debuggable builds, and the follow-up
               // action is still posted.
               CacheStore.call(activity, "cjdelete", "i=" + id);
            } catch (Exception e) {
               if(AppUtil.isDebuggable(activity)) {
                  e.printStackTrace();
               }
            }

            ((Activity)((ChizTask)holder.task).first).runOnUiThread(new app.bookmark.sync.DeferredAction(1, this));
         } finally {
            BookmarkStorage.dismissSafely(handle);
         }
         return;
      }
      }
   }
}
