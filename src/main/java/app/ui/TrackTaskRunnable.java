/*
 * Runs one of many small UI and background jobs from a single Runnable: the integer kind picks a
 * branch of the switch in run(), and that branch casts target and arg to the types it expects.
 * Branches rewrite bookmark lists, add bookmark markers and track polylines to GeoJSON layers,
 * draw a track-style preview, switch map tile sets, show import and export result dialogs, and
 * prepare zipped GPX or GeoJSON files for sharing. Longer jobs (kinds 0, 12, 13, 15 and the zip
 * path of kind 26) report back by posting another task through runOnUiThread. Kinds 12, 13 and 26
 * stop early once their progress dialog is no longer showing. Both constructors store target and
 * arg in different argument orders, so callers must use the order that matches the kind.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.dispatch.MultiRoleHolder;
import app.ui.DialogUtil;

import com.selrovio.chizroid.BluetoothAct;
import com.selrovio.chizroid.ExternalImportAct;
import com.selrovio.chizroid.ExternalMapView;
import com.selrovio.chizroid.GoogleMapV2View;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.ZoomControls;

import torvetro.Plan;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Runnable whose behaviour is chosen by _runnable_kind. target and arg are
 * cast per kind, so each kind must be paired with the types its case expects, or run() throws
 * ClassCastException.
 */
public final class TrackTaskRunnable implements Runnable
{
    /**
     * Selects the branch in run(). Kinds 0 to 28 have their own case, and any other value,
     * including negatives, falls through to the default time-scale dialog.
     */
    public final int _runnable_kind;
    /**
     * Per-kind payload, usually the result of background work (a list, file, string, map or
     * progress dialog), cast in run() to whatever the chosen case needs.
     */
    public final Object arg;
    /**
     * Per-kind owner object, usually a listener, task or activity that holds the views, dialogs
     * and context the chosen case reads through its fields.
     */
    public final Object target;

    /**
     * Stores the callback as arg and the view as target, which is the reverse of the argument
     * order of the other constructor.
     */
    public TrackTaskRunnable(KeyEvent.Callback callback, View view, int i)
    {
        _runnable_kind = i;
        arg = callback;
        target = view;
    }

    /**
     * The first parameter becomes target and the third becomes arg. This is the form used for
     * every kind whose case reads fields from an owner object.
     */
    public TrackTaskRunnable(Object obj, int i, Object obj2)
    {
        _runnable_kind = i;
        target = obj;
        arg = obj2;
    }

    /**
     * Casts target and arg according to _runnable_kind, does the work for that kind and returns.
     * Several cases post a follow-up task to the UI thread on both success and failure, so a
     * listener waiting for that task is notified even when the work throws.
     */
    @Override
    public final void run(){
     // run() cannot declare checked exceptions, so every Throwable, including those rethrown by
     // the inner catch blocks, is passed on unchanged through sneakyThrow.
     try {
	 switch (_runnable_kind) {
                     // Clears the track links of every stored bookmark, then clears the group
                     // fields of the matching waypoints. The ClickTask(13) follow-up is posted on
                     // the UI thread whether this succeeds or throws.
                     case 0:
                         {
                        final MultiRoleHolder multiRoleHolder9 =
                            (MultiRoleHolder) ((DialogClickListener3) target).owner;
                        try
                        {
                            String as2[];
                            String as9[];
                            ArrayList<Long> arraylist = new ArrayList<Long>();
                            as2 = BookmarkEntry.loadRawList((Activity) multiRoleHolder9.first);
                            // A 21-slot field buffer reused by parseInto for every raw line,
                            // together with the single BookmarkEntry held in the listener's extra
                            // field.
                            as9 = new String[21];
                            // Each raw line is parsed, has trackIndex and altIndex set to -1, and
                            // is written back into the same array slot. Its timestamp is collected
                            // for the date lookup below.
                            for(int k8 = 0; k8 < as2.length; k8++)
                            {
                                String s18 = as2[k8];
                                ((BookmarkEntry)((DialogClickListener3) target).extra).parseInto(s18, as9);
                                ((BookmarkEntry)((DialogClickListener3) target).extra).trackIndex = -1;
                                ((BookmarkEntry)((DialogClickListener3) target).extra).altIndex = -1;
                                as2[k8] = ((BookmarkEntry)((DialogClickListener3) target).extra).toRawString();
                                arraylist.add(Long.valueOf(((BookmarkEntry)((DialogClickListener3) target).extra).timestamp));
                            }

                            // The rewritten lines are saved before the waypoint lookup runs, so
                            // the bookmark list is already updated even if the lookup below fails.
                            BookmarkEntry.saveRawList((Activity) multiRoleHolder9.first, Arrays.asList(as2));
                            // Returns one Pair per timestamp. Null entries are skipped below, so
                            // timestamps with no match leave nothing to update.
                            Pair apair1[] = BookmarkStorage.findBookmarksByDates((Activity) multiRoleHolder9.first, arraylist);
                            HashMap hashmap1 = new HashMap();
                            Pair apair2[] = apair1;
                            int j9 = apair2.length;
                            // Groups the found waypoints by the Integer in pair.first. The map is
                            // created on first use of each key so that the grouped save can write
                            // every group in one call.
                            for(int l = 0; l < j9; l++)
                            {
                                Pair pair = apair2[l];
                                if(pair != null)
                                {
                                    Integer integer1 = (Integer)pair.first;
                                    if(hashmap1.get(integer1) == null)
                                        hashmap1.put(integer1, new ArrayList());
                                    Waypoint waypoint1 = (Waypoint)pair.second;
                                    // Both group fields are set to -1, matching the -1 values
                                    // given to the bookmark's track fields above.
                                    waypoint1.groupId = -1;
                                    waypoint1.groupOrder = -1;
                                    ((List)hashmap1.get(integer1)).add(waypoint1);
                                }
                            }
                            BookmarkStorage.saveBookmarksByGroup((Activity) multiRoleHolder9.first, hashmap1);
                        }catch (Throwable throwable){
                        	((Activity) multiRoleHolder9.first).runOnUiThread(new ClickTask(13, this));
                        	// The follow-up is posted before rethrowing, so the UI side is not
                        	// left waiting when the rewrite fails.
                        	throw throwable;
                        }
                        ((Activity) multiRoleHolder9.first).runOnUiThread(new ClickTask(13, this));
                        break;
                        
                         }

                     // Shows a plan picker for the Plan list in arg. An empty list only shows a
                     // "not found" toast and leaves the owning dialog open.
                     case 1: // '\001'
                         {
                        ArrayList<Plan> arraylist1 = (ArrayList<Plan>) arg;
                        if(arraylist1.isEmpty()){
	                        MainAct mainAct1 = 
	                        	((MainAct) ((AutoHideCloseListener)((MultiRoleHolder)target).second).third);
                       	 	Toast.makeText(mainAct1, R.string.dtdu_plan_notfoud, 0).show();
                       	 	break;	
				        }
                        ((AlertDialog) ((AutoHideCloseListener)((MultiRoleHolder)target).second).first).dismiss();
                        boolean flag2 = false;
                        // At 20 or more plans one extra item is added after all the plans. For
                        // example, 25 plans give 26 items, with index 25 holding the yrx_btnnext
                        // text formatted with 20.
                        if(arraylist1.size() >= 20)
	                        flag2 = true;
                        int i12 = arraylist1.size();
                        String as21[] = new String[i12 + (flag2 ? 1 : 0)];

                           for(int i13 = 0; i13 < arraylist1.size(); i13++)
                           {
                               Plan plan = (Plan)arraylist1.get(i13);
                               // An item is the plan's place followed by " (start)". When noDate
                               // is 1 the start part is left out.
                               String s13 = (new StringBuilder()).append(plan.place).append(plan.noDate != 1 ? DialogUtil.concat(new StringBuilder(" ("), plan.start, ")") : "").toString();
                               as21[i13] = s13;
                           }

                           if(flag2)
                           {
                               int j13 = arraylist1.size();
                               Object aobj6[] = new Object[1];
                               aobj6[0] = Integer.valueOf(20);
                               as21[j13] = ((MainAct) ((AutoHideCloseListener)((MultiRoleHolder)target).second).third).getString(R.string.yrx_btnnext, aobj6);
                           }
                           (new AlertDialog.Builder( (MainAct) ((AutoHideCloseListener)((MultiRoleHolder)target).second).third)).setTitle(R.string.dtdu_plan_dt).setItems(as21, new DialogClickListener(16, this)).show();
					}
                        break;

                     case 2: // '\002'
                         {
                         // Builds the result rows from the NearbyPointsTask state and the list in
                         // arg, passing the constant 5 as the fifth argument.
                         TrackStore.buildTrackRows(
	                     ((NearbyPointsTask)target).act,
	                     ((NearbyPointsTask)target).anchor,
	                     ((NearbyPointsTask)target).layout,
	                     ((NearbyPointsTask)target).results,
	                     5,
	                     ((ArrayList)arg),
	                     ((NearbyPointsTask)target).ids,
	                     ((NearbyPointsTask)target).listener,
	                     ((NearbyPointsTask)target).dialog);
	                     break;	
                         }
                     case 3: // '\003'
                         {
                        FileSaveCallback filesavecallback = (FileSaveCallback)target;
                        // Does nothing if the activity is gone or finishing, or if there is no
                        // view. Otherwise it shows a toast naming arg and fills the track dialog.
                        if(filesavecallback.activity != null && !filesavecallback.activity.isFinishing() && filesavecallback.view != null)
                        {
                            Toast.makeText(filesavecallback.activity, filesavecallback.activity.getString(R.string.tc_t_showmap, (String)arg), 0).show();
                            TrackStore.populateTrackDialog(
	                            filesavecallback.activity,
	                            filesavecallback.view,
	                            filesavecallback.callback,
	                            filesavecallback.dialog);
	                    }
	                    break;	
                         }
                     case 4: // '\004'
                         {
	                    // j10 is the position of the checked gf radio button in gfButtonIds.
	                    // Position 0 draws only dots, position 1 only line segments, and any other
	                    // value draws both.
	                    int j10 = GeoUtil.indexOfInt(TrackChart.gfButtonIds, 
			                    ((RadioGroup)((View)target).findViewById(R.id.trackdisp_gf)).getCheckedRadioButtonId());
            	        CheckBox checkbox = (CheckBox)((View) target).findViewById(R.id.trackdisp_emphasis);
                		CheckBox checkbox1 = (CheckBox)((View) target).findViewById(R.id.trackdisp_transparent);
                		ImageView imageview = (ImageView)((View) target).findViewById(R.id.trackdisp_imgPreview);
		                boolean flag;
		                boolean flag1;
		                int ai[];
		                float f2;
		                int j11;
		                Paint paint;
		                Bitmap bitmap1;
		                Canvas canvas;
		                float f3;
		                flag = checkbox1.isChecked();
		                flag1 = checkbox.isChecked();
		                ai = CommonGraphics.pinDrawableIds;
		                // arg must be the Activity here, used for display density and for the
		                // track line settings. target is the dialog's root View.
		                f2 = AppUtil.getDisplayMetrics(((Activity) arg)).density;
		                paint = new Paint();
		                // The stroke width comes straight from settings and is not multiplied by
		                // density, while the dot size and the outline extra below are.
		                paint.setStrokeWidth(SettingsStore.getTrackLineWidth(((Activity) arg), -1));
		                paint.setColor(SettingsStore.getTrackLineColor(((Activity) arg), -1));
		                j11 = MapOverlay.margin;
		                int l13;
		                int k14;
		                // transparent only when the line is not emphasized
		                paint.setAlpha(!flag1 && flag ? 100 : 255);
		                // The outline Paint is the one held in MapState, not a copy. Its stroke
		                // width set below stays on that Paint after this preview is drawn.
		                Paint paint1 = ui.MapState.outlinePaint;
		                l13 = SettingsStore.getTrackPointSize(((Activity) arg));
		                // The repeat step is based on the point size in pixels. For example,
		                // density 2 and point size 3 give f3 = 6, so the pattern repeats every 24
		                // px.
		                f3 = (float)l13 * f2;
		                Bitmap bitmap = ui.MapState.createDotBitmap(f2, l13, paint.getColor());
		                // Half the dot bitmap's width, used to centre each dot on its position on
		                // the line.
		                int j13 = bitmap.getWidth() / 2;
		                k14 = (int)(f2 * 30F);
		                // The preview is 200 by 30 density-scaled pixels, for example 400 by 60 at
		                // density 2, with the line drawn along its vertical middle f4.
		                bitmap1 = Bitmap.createBitmap((int)(f2 * 200F), k14, android.graphics.Bitmap.Config.ARGB_8888);
		                canvas = new Canvas(bitmap1);
		                canvas.drawColor(-3355444);
		                float f4 = (float)bitmap1.getHeight() / 2.0F;

		                // With a 400 px width and a 24 px step, f5 takes the values 0, 24, … 384,
		                // so the loop runs 17 times. Each segment reaches to the next step, so the
		                // last one is clipped at the edge.
		                for(float f5 = 0.0F; f5 < bitmap1.getWidth(); f5 += 4F * f3)
		                {
		                    // Line segments are drawn only when the selection is not position 0.
		                    if(j10 != 0)
		                    {
		                        float f6 = f5 + 4F * f3;
		                        if(flag1)
		                        {
		                            float f7 = paint.getStrokeWidth();
		                            float f8 = 4F * f2;
		                            // The emphasis outline is the line width plus 4 density-scaled
		                            // pixels. It is drawn first so that the coloured line sits on
		                            // top of it.
		                            paint1.setStrokeWidth(f7 + f8);
		                            canvas.drawLine(f5, f4, f6, f4, paint1);
		                        }
		                        canvas.drawLine(f5, f4, f6, f4, paint);
		                    }
		                    // Dots are drawn only when the selection is not position 1, one per
		                    // step, centred by the half width j13.
		                    if(j10 != 1)
		                    {
		                        float f11 = (float)j13;
		                        canvas.drawBitmap(bitmap, f5 - f11, f4 - f11, null);
		                    }
		                }

		                imageview.setImageBitmap(bitmap1);
	                    break;		
                         }
                     case 5: // '\005'
                         {
                        ((TextView) arg).setVisibility(8);
                        ((View) target).setVisibility(0);
                        break;   
                         }
                     case 6: // '\006'
                         {
                         // Imports the map file in arg for the ExternalImportAct. Completion goes
                         // to ClickTask(20, this).
                         ExternalMapUtil externalmaputil = new ExternalMapUtil((ExternalImportAct) target);
                        File file = (File) arg;
                        externalmaputil.importFromSdCard(new StorageFile(file.getAbsolutePath()), new ClickTask(20, this));
                        break;
                         }
                     case 7: // '\007'
                         {
                        // The same import as kind 6, but for a StorageFile already in arg and the
                        // activity of a ToolbarClickListener. Completion goes to ClickTask(22).
                        ExternalMapUtil externalmaputil1 = new ExternalMapUtil(((ToolbarClickListener) target).activity);
                        ClickTask gpxmanageact16 = new ClickTask(22, this);
                        externalmaputil1.importFromSdCard((StorageFile)arg, gpxmanageact16);
                        break;
                        }

                     case 8: // '\b'
                         {
                        ExternalMapView.log("SW mapId");
                        // Keeps the visible scale when switching to the tile set in arg. For
                        // example, lonScale 3.0 and scaleX 1.5 give f = 2, so a zoomScale of 4
                        // becomes 8 before clamping.
                        float f = ((ExternalMapView) target).lonScale / ((TileInfo) arg).scaleX;
                        int j7 = (int)((float)((ExternalMapView) target).zoomScale * f);
                        int k7;
                        // Keeps the index within minZoom..maxZoom. A result of 8 with maxZoom 6
                        // becomes 6.
                        if(j7 < ExternalMapView.minZoom)
                            k7 = ExternalMapView.minZoom;
                        else
                        if(j7 > ExternalMapView.maxZoom)
                            k7 = ExternalMapView.maxZoom;
                        else
                            k7 = j7;
                        ((ExternalMapView) target).mapId = ((TileInfo) arg).name;
                        ((ExternalMapView) target).setTileInfo((TileInfo) arg);
                        if(((ExternalMapView) target).tileCache != null)
                            ((ExternalMapView) target).tileCache.setMapSettings(((TileInfo) arg).name, (TileInfo) arg);
                        ((ExternalMapView) target).setZoomIndex(k7, true);
                        break;
                        }

                     case 9: // '\t'
                         {
                        // A non-null Integer opens the advanced backup section, selects the second
                        // option and puts the number in its field. A null leaves the section as it
                        // is.
                        Integer integer = (Integer)arg;
                        if(integer != null)
                        {
                            View viewbkcpy4 = (View) ((ViewUpdateTask) target).valueB;
                            viewbkcpy4.findViewById(R.id.llBackupAdv).setVisibility(0);
                            ((TextView) ((ViewUpdateTask) target).valueC).setText((String)((ViewUpdateTask) target).valueD);
                            ((RadioButton)viewbkcpy4.findViewById(R.id.radBackupAdv2)).setChecked(true);
                            ((EditText)viewbkcpy4.findViewById(R.id.edtBackupAdv2)).setText(String.valueOf(integer));
                        }
                        // The progress dialog is dismissed and the prepared builder shown for null
                        // and non-null values alike.
                        BookmarkStorage.dismissSafely((DetachSafeProgressDialog) ((ViewUpdateTask) target).valueE);
                        ((AlertDialog.Builder) ((ViewUpdateTask) target).valueF).show();
                        break;
                        }
                     case 10: // '\n'
                         {
                        // Restarts the folder list at the path of the File in arg, keeping the
                        // list's own label, hint and header mode.
                        FolderListCommon.start2(
	                        (FolderListCommon) target,
	                        ((FolderListCommon) target).activity,
	                        ((File) arg).getAbsolutePath(),
	                        ((FolderListCommon) target).extraLabel,
	                        ((FolderListCommon) target).extraHint,
	                        ((FolderListCommon) target).headerMode);
                          break;
                         }
                     case 11: // '\013'
                         {
                        // Shows arg as a short toast, using the context reached through the
                        // cleanup thread's task state owner.
                        Toast.makeText( ((BackupImportTask) ((DriveImportCleanupThread) target).task.state.owner).context, (String)arg, 0).show();
                        break;  
                         }
                     case 12: // '\f'
                         {
                         // Adds one map marker per bookmark line in the listener's files to
                         // GeoJSON layer k8. UiTask(this, false, 3) is posted on cancel or
                         // failure, and UiTask(this, true, 3) on completion.
                         GeoJsonParser geojsonparser = ((ExportClickListener) target).parser;
                         int k8 = ((ExportClickListener) target).style;
                         Activity activity = ((ExportClickListener) target).activity;
                         try
                         {
                             HashMap hashmap2 = new HashMap();
                             BookmarkEntry bookmarkEntry1 = new BookmarkEntry();
                             // One BookmarkEntry and one 21-slot buffer are reused for every line.
                             // hashmap2 is likewise shared by every MapMarker.create call in this
                             // run.
                             String as4[] = new String[21];
                              for(String s16 : ((ExportClickListener) target).files) {
                                 // Cancellation is checked before each line. Dismissing the
                                 // progress dialog stops the import, and markers already added
                                 // stay in the layer.
                                 if (BookmarkStorage.isDialogDismissed((DetachSafeProgressDialog) arg)) {
                                     activity.runOnUiThread(new UiTask(this,
                                             false, 3));
                                     // Returning from inside the try skips both the catch and the
                                     // success post, so only the false UiTask is sent.
                                     return;
                                 }

                                 bookmarkEntry1.parseInto(s16, as4);
                                 MapMarker mapmarker = MapMarker.create(
                                         activity,
                                         ((ExportClickListener) target).scale, hashmap2, bookmarkEntry1);
                                 mapmarker.id = k8;
                                 mapmarker.cache = new HashMap();
                                 mapmarker.cache.put("name", bookmarkEntry1.label);
                                 mapmarker.cache.put("comment", bookmarkEntry1.memo);
                                 int j16 = ((BookmarkEntry) bookmarkEntry1).type;
                                 // Only bookmark types 1 and 2 look up a photo file. The marker
                                 // gets a mediaName entry only when that path is non-null.
                                 if (j16 == 2 || j16 == 1) {
                                     String s17 = MyLocDialog
                                             .photoFilePath(
                                                     activity,
                                                     bookmarkEntry1.timestamp,
                                                     ((BookmarkEntry) bookmarkEntry1).type);
                                     if (s17 != null) {
                                         File file1 = new File(s17);
                                         mapmarker.cache.put("mediaName",
                                                 file1.getName());
                                     }
                                 }
                                 List list = (List) geojsonparser.markersById.get(k8);
                                 // A layer's list is created on first use and stored back in
                                 // markersById.
                                 if (list == null) {
                                     list = new ArrayList();
                                     geojsonparser.markersById.put(k8, list);
                                 }
                                 // Each new marker is inserted at index 0, so later lines end up
                                 // ahead of earlier ones in the layer's list.
                                 list.add(0, mapmarker);
                                 // Called once per marker, with the same layer id each time.
                                 geojsonparser.appendToDrawOrder(k8);
                                 ArrayList results = ((ExportClickListener) target).entries;
                                 if (results != null) {
                                     // When the listener supplies an entries list, one Integer 5
                                     // is appended per imported marker.
                                     results.add(Integer.valueOf(5));
                                 }
                            }

                        }
                         catch (Throwable throwable) {
                             activity.runOnUiThread(new UiTask(this,
                                     false, 3));
                             throw throwable;
                         }
                         // Reached only when every line was processed without cancellation.
                         activity.runOnUiThread(new UiTask(this,
                                 true, 3));
                        break;
                         }

                     case 13: // '\r'
                         {
                        
                            // Records whether at least one polyline was added. It is passed to
                            // CompletionNotifier on every exit path.
                            boolean flag4 = false;
                        
	                     // The values of the stored track map are loaded once and passed to every
	                     // addPolyline call below.
	                     Collection collection2 = TrackStore.loadTrackMap(((SaveGpxRunnable) target).activity).values();
	                     try
	                     {
	                         ImportCounts importcounts = GeoJsonUtil.loadViewSettings(((SaveGpxRunnable) target).activity);
	                         Paint paint3 = new Paint();
	                         paint3.setStyle(android.graphics.Paint.Style.STROKE);
	                         paint3.setAntiAlias(true);
	                         // The stroke width is importcounts.mediaCount times the task's scale,
	                         // and the color and alpha come from bookmarkCount and trackCount as
	                         // they stand.
	                         paint3.setStrokeWidth((float)importcounts.mediaCount * ((SaveGpxRunnable) target).scale);
	                         paint3.setColor(importcounts.bookmarkCount);
	                         paint3.setAlpha(importcounts.trackCount);
	                         // The base track uses segments[0] and is added only when the activity
	                         // has base latitudes.
	                         if(((SaveGpxRunnable) target).activity.baseLats != null)
	                         {
	                             ArrayList arraylist13 = ((SaveGpxRunnable) target).list;
	                             MainAct mainact6 = ((SaveGpxRunnable) target).activity;
	                             int ai9[] = ((SaveGpxRunnable) target).activity.baseLats;
	                             int ai10[] = ((SaveGpxRunnable) target).activity.baseLons;
	                             TrackData trackdata1 = ((SaveGpxRunnable) target).activity.layerStack.segments[0];
	                             String s15 = trackdata1.name;
	                             String s16 = trackdata1.note;
	                             GeoJsonFigureEditor.addPolyline(mainact6, ((SaveGpxRunnable) target).parser, ((SaveGpxRunnable) target).index, arraylist13, ai9, ai10, paint3, s15, collection2, s16);
	                             flag4 = true;
	                         }

                               // Goes through pages 0 to 28. Page j15 pairs cachedPageLists and
                               // cachedIndexLists entry j15 with segments[j15 + 1], so page 0 uses
                               // segments[1].
                               for(int j15 = 0; j15 < 29; j15++)
                               {
                                   // The cancellation check comes before the empty-page check, so
                                   // it runs on every one of the 29 passes.
                                   if(BookmarkStorage.isDialogDismissed((DetachSafeProgressDialog) arg))
                                   {
                                       ((SaveGpxRunnable) target).activity.runOnUiThread(new CompletionNotifier(this, false, flag4));
                                       return;
                                   }
                                   // Pages with an empty array are skipped without touching flag4.
                                   if(((int[]) ((SaveGpxRunnable) target).activity.cachedPageLists.get(j15)).length == 0)
                                       continue;
                                   ArrayList arraylist14 = ((SaveGpxRunnable) target).list;
                                   MainAct mainact7 = ((SaveGpxRunnable) target).activity;
                                   int ai11[] = (int[]) ((SaveGpxRunnable) target).activity.cachedPageLists.get(j15);
                                   int ai12[] = (int[]) ((SaveGpxRunnable) target).activity.cachedIndexLists.get(j15);
                                   TrackData trackdata2 = ((SaveGpxRunnable) target).activity.layerStack.segments[j15 + 1];
                                   String s17 = trackdata2.name;
                                   String s18 = trackdata2.note;
                                   GeoJsonFigureEditor.addPolyline(mainact7, ((SaveGpxRunnable) target).parser, ((SaveGpxRunnable) target).index, arraylist14, ai11, ai12, paint3, s17, collection2, s18);
                                   flag4 = true;
                               }

                        }
                         catch (Throwable throwable)
                         {
                        ((SaveGpxRunnable) target).activity.runOnUiThread(new CompletionNotifier(this, false, flag4));
                        throw throwable;
                         }
                        ((SaveGpxRunnable) target).activity.runOnUiThread(new CompletionNotifier(this, true, flag4));
                        break;
                     }
                     case 14: // '\016'
                         {
                        // Shows arg followed by a space and the vmr_added text. The close button
                        // is handled by DialogClickListener(26, this).
                        new AlertDialog.Builder( ((MainAct)((DialogTask)((ActionRunnable2) target).owner).handler))
                        .setTitle(R.string.gsu_title).setMessage((String)arg + " " + ((MainAct)((DialogTask)((ActionRunnable2) target).owner).handler).getString(R.string.vmr_added))
                        .setPositiveButton(R.string.dialog_close, new DialogClickListener(26, this)).show();
                        break;

                     }
                     case 15: // '\017'
                         {
                        // Collects the GeoJSON and settings files of each selected layer, then
                        // stores a share task and asks for permissions. ActionRunnable2(9) is
                        // posted in every case through the finally block.
                        DialogClickHandler3 handler = (DialogClickHandler3) target;
                        MainActAction controller = (MainActAction) handler.owner;
                        String s = null;
                        ArrayList list = new ArrayList();
                        try
                        {
                            // HashSet order is unspecified, so which layer gives the title name
                            // depends on iteration order.
                            for(Integer integer : (HashSet<Integer>) handler.second)
                            {
                                int intValue = integer;
                                list.add(GeoJsonUtil.getGeoJsonFile(controller.activity, intValue));
                                list.add(GeoJsonUtil.getSettingsFile(controller.activity, intValue));
                                if(s == null)
                                {
                                    // The layer id's position in the int array in handler.first
                                    // picks its PaintConfig from handler.third. For example, two
                                    // selected layers named A and B give "A..." or "B...".
                                    s = ((PaintConfig) ((ArrayList) handler.third).get(GeoUtil.indexOfInt((int[]) handler.first, intValue))).name;
                                    continue;
                                }
                                // more than one layer: mark the name as shortened
                                if(!s.endsWith("..."))
                                    s = s + "...";
                            }
                            if(!list.isEmpty())
                            {
                                // The zip path is gj.zip in the folder of the first collected
                                // file. That folder is also passed to the share task.
                                String parent = ((File) list.get(0)).getParent();
                                File file = new File(parent, "gj.zip");
                                MainAct mainact = controller.activity;
                                ExportShareTask shareTask = new ExportShareTask(this, s, file, list, parent);
                                // The task is stored on the activity before the permission
                                // request, so the request result can find it under request code
                                // 107.
                                mainact.pendingTask = shareTask;
                                RuntimePermissions.requestIfNeeded(mainact,
                                        RuntimePermissions.nearbyPermissionsAlias, 107, shareTask);
                            }
                        }
                        finally
                        {
                            // Posted even when nothing was selected or an exception propagates.
                            controller.activity.runOnUiThread(new ActionRunnable2(9, this));
                        }
                        break;
                         }
                     case 16: // '\020'
                         {
                        // Starts the Bluetooth screen for the File in arg with request code 25.
                        BluetoothAct.launchForResult(((DialogActionRunnable) target).main,
                                (File) arg, R.string.bta_recv_wait3, 25);
                        break;
                         }
                     case 17: // '\021'
                         {
                        // Dismisses the owner's cancel dialog, then shows arg as a message with a
                        // close button handled by DialogClickListener(27, this).
                        BookmarkStorage.dismissSafely(((ChizTask)target).cancel);
                        (new AlertDialog.Builder((MainAct)((ChizTask)target).third))
                        .setTitle(R.string.btf_txtBtn2).setMessage((String)arg)
                        .setPositiveButton(R.string.dialog_close, new DialogClickListener(27, this)).show();
                        break;
                         }

                     case 18: // '\022'
                         {
                        // arg maps file paths to feature counts. The progress dialog is always
                        // dismissed first. An empty map shows only a "no feature" alert, whose
                        // dismissal runs DismissHandler3(8, this).
                        BookmarkStorage.dismissSafely((DetachSafeProgressDialog)((BackgroundTask4)target).callback);
                        HashMap hashmap3 = (HashMap)arg;
                        Activity activity4 = (Activity)((BackgroundTask4)target).activity;
                        if(hashmap3.size() > 0)
                        {
                            Runnable callbackRunnable = (Runnable)((BackgroundTask4)target).host;
                            StringBuilder stringbuilder1 = new StringBuilder();
                            ArrayList arraylist15 = new ArrayList();
                            stringbuilder1.append(activity4.getString(R.string.gsu_import_found));
                            ArrayList arraylist16 = new ArrayList(hashmap3.keySet());
                            // Paths are sorted with SortComparator(16), so the message lines and
                            // the file list passed to the OK listener share the same order.
                            Collections.sort(arraylist16, new SortComparator(16));
                            Iterator iterator2 = arraylist16.iterator();
                            // Adds each file's name and formatted count as one line of the
                            // message, and the File itself to arraylist15.
                            do
                            {
                                if(!iterator2.hasNext())
                                    break;
                                String s2 = (String)iterator2.next();
                                File file6 = new File(s2);
                                arraylist15.add(file6);
                                String s4 = file6.getName();
                                Integer integer1 = (Integer)hashmap3.get(s2);
                                stringbuilder1.append(s4).append(" ").append(activity4.getString(R.string.gsu_import_count, integer1)).append("\n");
                            } while(true);
                            // Cleared before the dialog is shown. The dismiss listener is attached
                            // to the dialog that show() returns.
                            GeoJsonUtil.pendingFlag = false;
                            (new AlertDialog.Builder(activity4)).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.gsu_import_dt).setMessage(stringbuilder1.toString()).setPositiveButton(R.string.dialog_ok, new MultiActionClickListener2(activity4, arraylist15, callbackRunnable, 7, false)).setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(4)).show().setOnDismissListener( new DismissHandler2(2, activity4, callbackRunnable));
                       }
                        else
                            (new AlertDialog.Builder(activity4)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.gsu_import_dt).setMessage(R.string.gsu_import_nofeature).setNegativeButton(R.string.dialog_close, new GpxManageDialogListener(3)).show().setOnDismissListener(new DismissHandler3(8, this));
                        break;
                         }
                     case 19: // '\023'
                         {
                        // Appends the loaded items in arg to the adapter, rebuilds the visible
                        // list and dismisses the progress dialog stored in payload.
                        BackgroundTask2 backgroundtask = (BackgroundTask2) target;
                        GeoJsonListAdapter geojsonlistadapter = (GeoJsonListAdapter)backgroundtask.extra;
                        ArrayList arraylist17 = (ArrayList)arg;
                        geojsonlistadapter.dataItems.addAll(arraylist17);
                        geojsonlistadapter.rebuildVisibleItems();
                        BookmarkStorage.dismissSafely((DetachSafeProgressDialog)backgroundtask.payload);
	                     break;
                         }
                     case 20: // '\024'
                         {
                        // Applies the PaintConfig in arg to the GeoJSON styles, then posts
                        // ActionRunnable2(14) and clears loadRequested.
                        GeoJsonListAdapter adapter = (GeoJsonListAdapter) target;
                        MainAct mainact8 = adapter.activity;
                        // Exceptions are swallowed. In that case loadRequested keeps its value and no
                        // UI task is posted.
                        try {
                            GeoJsonParser.setMostStyles(mainact8,
                                    (PaintConfig) arg);
                            // Posted before loadRequested is cleared. If setMostStyles throws,
                            // neither step happens.
                            mainact8.runOnUiThread(new ActionRunnable2(
                                            14,this));
                            adapter.loadRequested = false;
                        }
                        catch(Exception exception1)
                        {
                        }
                        break;
                         }
                     case 21: // '\025'
                         {
                        // arg is the saved TrackRecord, or null when saving failed. The progress
                        // dialog in payload is dismissed in the finally block whatever happens.
                        SaveGpxDialogListener market1 = (SaveGpxDialogListener)((BackgroundTask2) target).extra;
                        DetachSafeProgressDialog detachsafeprogressdialog = (DetachSafeProgressDialog)((BackgroundTask2) target).payload;
                        try
                        {
                            TrackRecord market2 = (TrackRecord)arg;
                            MainAct mainact3 = market1.activity;
                            String s2;
                            if(market2 != null)
                                s2 = mainact3.getString(R.string.gm_t_savetrack_ok, new Object[] {
                                    market2.name
                                });
                            else
                                s2 = mainact3.getString(R.string.gm_t_savetrack_err);
                            // A long toast (duration 1) shows either the saved name or the error
                            // text.
                            Toast.makeText(mainact3, s2, 1).show();
                            // Auto-loading runs only after a successful save and while
                            // PK_MEASURE_AUTOLOAD is true, which is the default when unset.
                            if(market2 != null && PreferenceManager.getDefaultSharedPreferences(market1.activity).getBoolean("PK_MEASURE_AUTOLOAD", true))
                            {
                                MainAct mainact4 = market1.activity;
                                List list1 = TrackStore.readKukanList(mainact4, 0);
                                List list2;
                                if(list1.isEmpty())
                                {
                                    list2 = Collections.EMPTY_LIST;
                                } else
                                {
                                    // Only the last TimeRecord of list 0 is used. Its flags select
                                    // which point records are read.
                                    TimeRecord timerecord = (TimeRecord)list1.get(list1.size() - 1);
                                    list2 = TrackStore.readPointRecords(mainact4, timerecord.flags, 0);
                                }
                                // The asynchronous load starts only when points exist, and
                                // MultiCallback2(1, this) receives its result.
                                if(!list2.isEmpty())
                                {
                                    GeoMeasure.debugLog("Loaded auto show track");
                                    MultiCallback2 multicallback2 = new MultiCallback2(1, this);
                                    (new AsyncLoadTask(market1.activity, market2.toStrings(), list2, multicallback2)).execute(new Void[0]);
                                }
                            }
                        }
                        finally
                        {
                            BookmarkStorage.dismissSafely(detachsafeprogressdialog);
                        }
                        break;  
                         }
                     case 22: // '\026'
                         {
                         String  s9 = (String)arg;
                         // A non-null arg is a points description that is loaded into the
                         // GeoMeasure. A null arg shows a timeout toast and calls onComplete,
                         // which the success path does not call.
                         if(s9 != null)
                        {
                            GeoMeasure.debugLog((new StringBuilder()).append("pointsDesc:").append(s9).toString());
                            GeoMeasure measure = (GeoMeasure) ((ApiCallTask) target).callback.target;
                            // loadPoints runs while holding the longitudes list's monitor, so
                            // other code that locks the same list cannot see it half loaded.
                            synchronized (measure.longitudes) {
                                measure.loadPoints(
                                       s9, false, true);
                            }
                            break;
                        }
                        Toast.makeText((Activity)((ApiCallTask) target).helper.context, R.string.wav_t_timeout, 1).show();
                        ((ApiCallTask) target).callback.onComplete();
                        break;
                         }
                     case 23: // '\027'
                         {
                        if((ZoomControls)arg != null)
                        {
                            MainAct mainact2 = ((GoogleMapV2View) target).activity;
                            if(mainact2 != null)
                                mainact2.getClass();
                        }
                        break;
                         }
                     case 24: // '\030'
                         {
                        // Opens the GPX file in arg in the GpxManageAct. A null file does nothing.
                        File file5 = (File)arg;
                        if(file5 != null)
	                        ((GpxManageAct)((BackgroundTask) target).target).openGpxFile(
                                 file5.getAbsolutePath());
	                    break;	
                         }
                     case 25: /* '\031' */
                         {
                        	// The progress dialog is dismissed before either outcome.
                        	BackgroundTask2 backgroundtask1 = (BackgroundTask2) target;
                       	 	BookmarkStorage.dismissSafely((DetachSafeProgressDialog)backgroundtask1.payload);
                        	GpxManageAct gpxmanageact1 = (GpxManageAct)backgroundtask1.extra;
	                        File afile1[] = (File[]) arg;
	                        // With no file, or when importFromStorage returns false, the activity is
	                        // finished. Only the no-file case shows the error toast.
	                        if(afile1 != null && afile1.length >= 1)
	                        {
								// The import uses the folder of the first file only. For example,
								// a first file /a/b/c.gpx imports from /a/b, and any further files
								// in arg are not used.
								if (!gpxmanageact1.importFromStorage(new StorageFile(afile1[0]
			                            .getParentFile().getAbsolutePath()))) {
									gpxmanageact1.finish();
								}
							}else{
								Toast.makeText(gpxmanageact1, R.string.gma_t_gpx_openerr, Toast.LENGTH_SHORT).show();
			                    gpxmanageact1.finish();	
			                }
	                    break;	
                         }
                     case 26: // '\032'
		                 // The target must be a DialogClickHandler3 and arg the progress dialog.
		                 // See zipAndShareTracks.
		                 zipAndShareTracks();
	                    break;		
                         

                     case 27: // '\033'
                         // The same Bluetooth launch as kind 16, but with a different waiting text
                         // and request code 104, for the activity reached through the
                         // GpxActionRunnable holder.
                         BluetoothAct.launchForResult(
                                         ((GpxManageClickListener) ((GpxActionRunnable)target).holder.owner).activity,
                                          (File)arg,
                                          R.string.bta_recv_wait1, 104);
                         break;
                     case 28:
                     	// The target must be a BackgroundTask4 and arg the message string.
                     	showMessageDialog();
	                    break;
                     default:
                         // arg must be an Activity. The number field starts with the current
                         // GpxManageAct.timeScale, and DialogClickListener3(this, 23, et) handles
                         // OK with the field passed in.
                         Activity activity = (Activity) arg;
                         final EditText et = new EditText(activity);
                         et.setText(String.valueOf(GpxManageAct.timeScale));
                         et.setInputType(InputType.TYPE_CLASS_NUMBER);
                         (new AlertDialog.Builder(activity))
                         .setTitle(R.string.tsx_timescale)
                         .setView(et)
                         .setPositiveButton(R.string.dialog_ok, 
                         new DialogClickListener3(this,23,et)).show();
                }
     } catch (Throwable thrown) {
         // Passes the original Throwable on without wrapping, so callers see the real exception
         // type.
         throw sneakyThrow(thrown);
     }
    }
    /**
     * Finishes a GPX background job: dismisses its progress dialog, shows arg as a message, resets
     * loadMode to 0, clears the batch selection and refreshes the lists.
     */
    private void showMessageDialog(){

        BackgroundTask4 searchPlacesTask = (BackgroundTask4) target;
        BookmarkStorage.dismissSafely((DetachSafeProgressDialog) searchPlacesTask.callback);
        GpxManageAct gpxmanageact = (GpxManageAct)searchPlacesTask.host;
        gpxmanageact.loadMode = 0;
        (new AlertDialog.Builder(gpxmanageact)).setTitle(R.string.btf_txtBtn2).setMessage((String)arg).setPositiveButton(R.string.dialog_close, new GpxManageDialogListener(17)).show();
        // The selection is cleared before refreshAll and refreshSafe, so the refreshed lists show
        // nothing selected.
        gpxmanageact.batchSelection.clear();
        gpxmanageact.refreshAll();
        gpxmanageact.refreshSafe();
    }
    /**
     * Writes the chosen tracks as GPX files, zips them into track.zip and hands a share task to
     * the permission request. The temporary files are deleted and ActionRunnable2(26) is posted on
     * every exit.
     */
    private void zipAndShareTracks() {
      try {
        final DialogClickHandler3 store = (DialogClickHandler3) target;
        // store.third is the default share name, store.second the activity, and store.first the
        // names array used when a single track is chosen.
        String selectedFileName = (String) store.third;
        Activity activity = (Activity) store.second;
        File file7 = null;
        File[] afile = null;
        final ArrayList<File> output = new ArrayList<File>();
        try {
            // lastRequest 0 exports several tracks plus a "trackname" file, while any other value
            // exports one track.
            if (GpxManageAct.lastRequest == 0) {
                String s = null;
                // Exports every track except the last. For example, four tracks give track.gpx,
                // track2.gpx and track3.gpx.
                for (int i = 0; i < ((GpxManageClickListener) (((GpxActionRunnable) store.owner).holder.owner)).activity.trackList
                        .size() - 1; i++) {
                    String name = (i == 0 ? "track.gpx" : ("track" + (i+1) + ".gpx"));
                    s = GpxManageAct.buildGpxText(((GpxManageClickListener) (((GpxActionRunnable) store.owner).holder.owner)).activity, i, name);
                    // A null from buildGpxText stops the export. The finally block still deletes
                    // the files made so far.
                    if (s == null)
                        return;
                    output.add(new File(s));
                }
                // Written next to the last exported GPX file and holding the share name, so it is
                // zipped together with the tracks.
                file7 = new File(new File(s).getParentFile(), "trackname");
                BookmarkStorage.writeStringToFile(file7, selectedFileName, false, false);
                output.add(file7);
            } else {
                // Track index lastRequest - 1 is exported, and the name comes from position
                // lastRequest. For example, lastRequest 2 exports track 1 under names[2].
                String s = GpxManageAct.buildGpxText(((GpxManageClickListener) (((GpxActionRunnable) store.owner).holder.owner)).activity, GpxManageAct.lastRequest - 1,
                        "track.gpx");
                if (s == null)
                    return;
                output.add(new File(s));
                selectedFileName = ((String[]) store.first)[GpxManageAct.lastRequest];
            }

            // A progress dialog that is no longer showing counts as cancelled. Nothing is zipped,
            // and the files are still deleted.
            if (!((DetachSafeProgressDialog) arg).isShowing())
                return;

            if (!output.isEmpty()) {
                String s2 = output.get(0).getParent();
                // The zip is built from the files' shared parent folder. It is not in the output
                // list, so it survives the cleanup below.
                File zipFile = new File(s2, "track.zip");
                afile = new File[output.size()];
                output.toArray(afile);
                AppUtils.zipFiles(zipFile, s2, afile, false, null);
                app.dispatch.UiTask pendingAction = new app.dispatch.UiTask(this, selectedFileName, zipFile,
                        11);
                ((GpxManageClickListener) (((GpxActionRunnable) store.owner).holder.owner)).activity.permissionCallback = pendingAction;
                // The UiTask is stored on the activity first, so the result for request code 107
                // can find it.
                RuntimePermissions.requestIfNeeded(activity,
                        RuntimePermissions.nearbyPermissionsAlias,
                        107, pendingAction);
            }
        } finally {
            // the exported files are only needed for building the zip
            if (!output.isEmpty()) {
                // Runs after both normal completion and early returns, removing every GPX file and
                // the trackname file.
                for (File gpxfile : output) {
                    gpxfile.delete();
                }
            }
            // Posted on every exit, including early returns and exceptions.
            activity.runOnUiThread(new ActionRunnable2(26, this));
        }
      } catch (Throwable thrown) {
          // The checked exceptions this method may raise are passed on unchanged through
          // sneakyThrow.
          throw sneakyThrow(thrown);
      }
    }

    // rethrows checked exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call sites T is inferred as RuntimeException, so the compiler needs no throws
        // clause. The cast has no effect at run time and the original Throwable is thrown. The
        // return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
