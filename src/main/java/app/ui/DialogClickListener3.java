/*
 * Routes clicks from many unrelated dialogs through one listener: the kind code chosen at
 * construction selects a switch branch, and owner and extra carry whatever that branch casts them
 * to, such as an editor, an activity, an input field or a string array. Branches read dialog
 * inputs, write preferences, change shared model objects, start activities for a result, or show a
 * progress dialog and pass a task to BookmarkStorage.runInBackground. Several branches hand this
 * listener on inside a further task or nested listener, so later code can read kind, owner and
 * extra back. The rename flow works this way: kind 2 builds a new listener of kind 1 whose owner
 * is the kind 2 listener itself.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.archive.SafDocument;
import app.bookmark.sync.BookmarkSync;
import app.bookmark.sync.GroupLoadThread;
import app.dispatch.DispatchTask;
import app.dispatch.EcBlockGroup;
import app.dispatch.MultiRoleHolder;
import app.dispatch.UiTask;
import app.ui.navigation.Navigator;
import app.ui.DialogUtil;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.BluetoothAct;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.FolderListAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * After construction the object never changes, because its three public final fields are its only
 * state and onClick only reads them. One instance can therefore serve a dialog button on every
 * click without carrying anything from one click to the next.
 */
public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    /**
     * This is the branch selector. The branch decides how owner and extra are cast, so kind must
     * be paired with matching objects at construction or onClick fails with a ClassCastException.
     */
    public final int kind;
    /**
     * Usually the object that opened the dialog. Its type depends on kind: a GeoJsonFigureEditor
     * for 15, a MainAct for 27 and 8, a BookmarkAct for 5, and another DialogClickListener3 for 1.
     */
    public final Object owner;
    /**
     * Per-kind payload: an input view, an option array indexed by which, an activity, a Runnable
     * or a model object. A null value is handled only in kind 8, which checks for it.
     */
    public final Object extra;

    /**
     * Stores the values exactly as given, with no checks. The argument order is owner, kind,
     * extra, unlike the four-argument constructor below.
     */
    public DialogClickListener3(Object owner, int kind, Object extra) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }

    /**
     * which is the tapped list position for the list dialogs (kinds 0, 2, 5, 7, 21 and 22) and is
     * ignored by every other kind.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Each case ends in its own return, so no branch falls through into the next.
        switch (this.kind) {
            // Closes the polygon being drawn, styles it, labels it with its area when that area is
            // positive, and commits it to the figure store for the current layer.
            case 15: {
                GeoJsonFigureEditor editor = (GeoJsonFigureEditor) this.owner;
                MapMarker marker = editor.currentFigure;
                // Copies the first vertex into the final slot so the ring ends where it starts;
                // for example, a triangle held in four slots gets slot 3 set equal to slot 0. The
                // last index in both arrays is taken from the length of lons.
                marker.lons[marker.lons.length - 1] = marker.lons[0];
                marker.lats[marker.lons.length - 1] = marker.lats[0];

                // The fill colour and alpha come from the saved view settings, read from the
                // mapCount and alarmCount fields of the loaded ImportCounts.
                ImportCounts settings = GeoJsonUtil.loadViewSettings(editor.activity);
                editor.currentFigure.fillPaint = new Paint();
                editor.currentFigure.fillPaint.setColor(settings.mapCount);
                editor.currentFigure.fillPaint.setAlpha(settings.alarmCount);

                // Rounds the computed area half up to an int, so 12.5 becomes 13 and 12.4 becomes
                // 12. A result of zero or less skips the label, the cache entries and the
                // label-position step.
                int area = (int) (GeoUtil.polygonArea(editor.currentFigure.lons, editor.currentFigure.lats) + 0.5);
                GeoJsonFigureEditor.logDebug("area=" + area);
                if (area > 0) {
                    editor.currentFigure.computeLabelPosition();

                    MapMarker mm = editor.currentFigure;
                    MainAct mainAct = editor.activity;
                    int[] table = SettingsStore.atIntervals;
                    // PK_GJ_PAT selects the area display pattern. It defaults to 1, and a negative
                    // or non-numeric stored value also falls back to 1, so "-3" and "abc" both
                    // give 1.
                    String str = PreferenceManager.getDefaultSharedPreferences(mainAct).getString("PK_GJ_PAT", String.valueOf(1));
                    int patternId;
                    try {
                        patternId = Integer.parseInt(str);
                        if (patternId < 0) {
                            patternId = 1;
                        }
                    } catch (NumberFormatException e) {
                        patternId = 1;
                    }

                    mm.label = GeoUtil.formatArea(area, patternId);
                    // The numeric area and its formatted text are both cached on the marker under
                    // fixed keys.
                    mm.cache.put("areaValue", area);
                    mm.cache.put("areaText", mm.label);
                }

                ((List) editor.figureStore.polygonsById.get(editor.layerId)).remove(0);

                // add marker
                MapMarker currentMarker = editor.currentFigure;
                // After the layer list's first entry is removed just above, the finished figure is
                // inserted back at index 0. If the layer has no list yet, a new one is created and
                // registered under the layer id.
                List<MapMarker> markerList = (List) editor.figureStore.polygonsById.get(editor.layerId);
                if (markerList == null) {
                    markerList = new ArrayList<>();
                    editor.figureStore.polygonsById.put(editor.layerId, markerList);
                }

                markerList.add(0, currentMarker);
                // The most recent action-history entry is overwritten with 3 rather than a new
                // entry being appended, so the history length stays the same.
                editor.actionHistory.set(editor.actionHistory.size() - 1, Integer.valueOf(3));

                // reset
                editor.currentFigure = null;
                ((Runnable)extra).run();
                return;
            }
            case 23: {
                TrackTaskRunnable listener = (TrackTaskRunnable) this.owner;
                EditText input = (EditText) this.extra;
                int v;
                try {
                    v = Integer.parseInt(input.getText().toString());
                    // Only values strictly between 0 and the SeekBar maximum are applied. With a
                    // maximum of 100, 99 is applied but 0 and 100 are ignored. Non-numeric text is
                    // dropped without any message.
                    if ((v > 0) && (v < ((SeekBar) listener.target).getMax())) {
                        ((SeekBar) listener.target).setProgress(v);
                    }
                } catch (NumberFormatException e) {
                }
                return;
            }
            case 20: {
                // Undoes the last measuring point. Every per-point list is edited while holding
                // the altitudes list's monitor, so other code that synchronizes on that list sees
                // all of them shrink together.
                synchronized (((GeoMeasure) this.owner).altitudes) {
                    ((GeoMeasure) this.owner).segments.remove(Integer.valueOf(((GeoMeasure) this.owner).pointCount));
                    GeoMeasure measure = (GeoMeasure) this.owner;
                    // The segment keyed by the old point count has just been removed. The count is
                    // then decremented, and the new count is the index removed: with 5 points,
                    // index 4 is removed and pointCount becomes 4.
                    int removeIndex = measure.pointCount - 1;
                    measure.pointCount = removeIndex;
                    GeoMeasure.debugLog("removeIndex=" + removeIndex);
                    // The fixed-size E6 arrays are zeroed at that index rather than shrunk, while
                    // each list-backed field below removes the same index.
                    measure.lonE6[removeIndex] = 0;
                    ((GeoMeasure) this.owner).latE6[removeIndex] = 0;
                    ((GeoMeasure) this.owner).longitudes.remove(removeIndex);
                    ((GeoMeasure) this.owner).latitudes.remove(removeIndex);
                    ((GeoMeasure) this.owner).pointTimes.remove(removeIndex);
                    ((GeoMeasure) this.owner).altitudes.remove(removeIndex);
                    ((GeoMeasure) this.owner).segmentDistances.remove(removeIndex);
                    ((GeoMeasure) this.owner).segmentMinutes.remove(removeIndex);
                    // The new last point starts no leg, so its time no longer counts.
                    ((GeoMeasure) this.owner).segmentMinutes.set(removeIndex - 1, null);
                    GeoMeasure measure2 = (GeoMeasure) this.owner;
                    TrackSegment trackSegment = (TrackSegment) this.extra;
                    // A segment ending at the new point count is registered under that count. It
                    // keeps the start and lastEnd of the segment passed in extra, and distances
                    // are then recalculated from the removed index.
                    measure2.segments.put(((GeoMeasure) this.owner).pointCount, new TrackSegment(trackSegment.start, ((GeoMeasure) this.owner).pointCount, trackSegment.lastEnd));
                    ((GeoMeasure) this.owner).recalcDistanceSync(removeIndex);
                }
                ((GeoMeasure) this.owner).activity.refreshOverlay();
                return;
            }
            case 9: {
                // Gets the activity from the payload of the UiTask's DispatchTask, shows a
                // photo-save progress dialog, and queues a DispatchTask of code 22 that carries
                // this listener and the dialog.
                Activity activity = (Activity) ((DispatchTask) ((UiTask) this.owner).owner).payload;
                DetachSafeProgressDialog progressDialog = DialogUtil.showProgress(activity, R.string.mld_prog_photosave, activity);
                BookmarkStorage.runInBackground(new DispatchTask(this, progressDialog, 22, false));
                return;
            }

            case 12: {
                // The chosen row comes from the static TrackStore.selectedItem, not from which.
                // The string at that row must parse as an int, or parseInt throws.
                int idx = TrackStore.selectedItem;
                String val = ((String[]) this.extra)[idx];
                int v = Integer.parseInt(val);
                ClickHandler click = (ClickHandler) this.owner;
                Activity a = (Activity) click.host;

                int[] table = SettingsStore.atIntervals;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("PK_TPSIZ", String.valueOf(v));
                // The size is saved as a string under PK_TPSIZ, and then the TrackTaskRunnable
                // held in click.arg runs.
                ed.apply();
                ((TrackTaskRunnable) click.arg).run();
                return;
            }
            case 16: {
                // Saves the static TrackStore.modeValue plus one under p10, so mode 0 is stored as
                // 1. The owner's action then runs.
                int cnt = 1 + TrackStore.modeValue;
                Activity host = (Activity) this.extra;
                SharedPreferences prefs = GeoJsonUtil.getPrefs(host);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt("p10", cnt);
                ed.apply();
                ((ActionRunnable2)this.owner).run();
                return;
            }

            case 6: {
                // Shows a delete progress dialog and queues a DispatchTask of code 12 that carries
                // this listener and that dialog.
                BookmarkAct act = ((EcBlockGroup) this.owner).activity;

                Dialog progress = BookmarkStorage.createProgressDialog(act, act.getString(R.string.emu_prog_delete));
                progress.show();
                BookmarkStorage.runInBackground(new DispatchTask(this, progress, 12, false));
                return;
            }

            case 22: {
                dialog.dismiss();
                // extra maps list rows to action codes. Code 2 only closes the menu, which was
                // already dismissed above.
                int action = ((int[])this.extra)[which];
                if (action == 2) {
                    return;
                }

                Activity act = ((GpxManageClickListener) this.owner).activity;
                if (action == 3) {
                    // Action 3 offers a share menu with two GpxActionRunnable choices, numbered 0
                    // and 1, and passes null for the third.
                    BluetoothAct.showShareMenu(act, R.string.btf_txt1b,
                            new GpxActionRunnable(this, 0),
                            new GpxActionRunnable(this, 1),
                            null);
                } else if (action == 4) {
                    Intent intent;
                    // With SAF, a document-tree picker opens at the saved track-import tree when
                    // that tree still resolves to a document. Without SAF, a folder list opens at
                    // the saved GPXMANIMP path, or at the root when that path is empty or not
                    // usable.
                    if (GeoJsonUtil.supportsSaf()) {
                        // SAF modeの処理
                        Uri treeUri = GeoJsonUtil.getSafUri(act, "[SAF@TRACKIMPORT]");
                        intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                        if (treeUri != null) {
                            SafDocument doc = SafDocument.fromTreeUri(act, treeUri);
                            if (doc != null) {
                                intent.putExtra("android.provider.extra.INITIAL_URI", doc.uri);
                            }
                        }

                    } else {
                        // Legacy
                        String preFolder = SettingsStore.getPrefString(act, "GPXMANIMP");

                        if (TextUtils.isEmpty(preFolder)
                                || !DialogUtil.isUsablePath(preFolder)) {
                            preFolder = "/";
                        }

                        boolean pendingLaunch = FolderListAct.debugEnabled;
                        intent = FolderListCommon.createIntent(act, preFolder, "GPX", "GPXMANIMP", 0);
                        FolderListCommon.pendingLaunch = false;
                        // The saved legacy path is cleared once the intent is built. Both routes
                        // end in startActivityForResult with request code 105.
                        SettingsStore.putPrefString(act, "GPXMANIMP", "");

                    }
                    act.startActivityForResult(intent, 105);
                }
                return;
            }

            case 25: {
                // Follows the same delete-progress pattern as kind 6. In addition, the dialog gets
                // a kind 10 dismiss handler before it is shown, and it receives progress updates
                // read from a file through handler h.
                MainAct act = (MainAct) this.extra;
                DetachSafeProgressDialog d = BookmarkStorage.createProgressDialog(act, act.getString(R.string.emu_prog_delete));
                d.setOnDismissListener(new DismissHandler3(10, this));
                d.show();
                Handler h = new Handler();
                String message = act.getString(R.string.emu_prog_delete);
                // Any leftover SNdkProgress file in the cache directory is deleted before progress
                // polling and the background task start.
                new File(act.getCacheDir(), "SNdkProgress").delete();
                BookmarkStorage.updateProgressFromFile(act, h, message, d);
                // The queued task is app.ui.DispatchTask with code 2, which is a different class
                // from the app.dispatch DispatchTask imported above.
                BookmarkStorage.runInBackground(new app.ui.DispatchTask(this, 2, d));
                return;
            }

            case 14: {
                int[] ids = {R.id.radBackupAdv1, R.id.radBackupAdv2, R.id.radBackupAdv3};
                View root = (View) this.extra;
                int checkedId = ((RadioGroup)root.findViewById(R.id.radgBackupAdv)).getCheckedRadioButtonId();
                // Maps the checked radio button to its position in ids. Position 2 sets the
                // boolean flag, position 1 reads a number from the text field, and any other
                // position uses 0. For example, option 2 with "7" gives v = 7, and option 3 gives
                // a true flag with v = 0.
                int idx = GeoUtil.indexOfInt(ids, checkedId);
                boolean act = idx == 2;
                int v;
                if (idx != 1) {
                    v = 0;
                } else {
                    try {
                        v = Integer.parseInt(((EditText)root.findViewById(R.id.edtBackupAdv2)).getText().toString());
                    } catch (NumberFormatException ex) {
                        v = 0;
                    }
                }

                boolean checked = ((CheckBox)root.findViewById(R.id.chkBackup_iconConv)).isChecked();
                BackupExportTask task = new BackupExportTask((MainAct) this.owner, act, v, checked);
                // execute with an empty Void array starts the export. The task object is not kept
                // anywhere afterwards.
                task.execute(new Void[0]);
                return;
            }
            case 19: {
                EditText input = (EditText) this.extra;
                String text = input.getText().toString();
                int[] table = GeoUtil.powersOfTwo;
                int value = 0;
                try {
                    value = Integer.parseInt(text);
                } catch (NumberFormatException exception) {
                    value = 0;
                }

                // Only a positive parsed value is used, so blank, non-numeric or zero input never
                // reaches the division. For example, a stored 4000 divided by an entered 2 is
                // saved as 2000.0.
                if (value > 0) {
                    GeoMeasure measure = ((WalkSpeedDialogListener) this.owner).owner;
                    float speedKmPerHour = (float) measure.walkSpeedMetersPerHour / value;
                    GeoMeasure.saveToFile(measure, true, speedKmPerHour);
                }
                return;
            }
            case 3: {
                Activity owner = (Activity) this.extra;
                boolean debug = BluetoothAct.debugMode;
                CheckBox checkBox = (CheckBox) this.owner;
                // The checkbox state is saved as P3 in the private bttha preferences before the
                // Bluetooth screen opens with p4 = 1 and request code 103.
                SharedPreferences prefs = owner.getSharedPreferences("bttha", owner.MODE_PRIVATE);
                prefs.edit()
                        .putBoolean("P3", checkBox.isChecked())
                        .apply();
                Intent intent = new Intent(owner, BluetoothAct.class);
                intent.putExtra("p4", 1);
                owner.startActivityForResult(intent, 103);
                return;
            }

            case 26: {
                // Each cached entry is an Integer position into the adapter's items, and the
                // matching items are collected in cache order. lastIndex is the count minus one,
                // so 3 cached hits pass 2. When the cache is empty, nothing happens.
                if (LocationSearcher.cachedResults.size() > 0) {
                    ArrayList tmpList = new ArrayList();
                    for (Object o : LocationSearcher.cachedResults) {
                        int i = (Integer) o;
                        tmpList.add((YamareLink) ((SearchResultAdapter) this.extra).items.get(i));
                    }
                    int lastIndex = LocationSearcher.cachedResults.size() - 1;
                    ((androidx.appcompat.app.PickListener) this.owner).onHitsPicked(lastIndex, tmpList);
                }
                return;
            }
            case 21: {
                dialog.dismiss();
                // The tapped row index is used directly as the selected route index.
                int selectedRouteIndex = which;
                MainAct act = (MainAct) this.extra;
                // The index is stored on the activity before the owner task runs, so the task sees
                // the new selection.
                act.selectedRouteIndex = selectedRouteIndex;
                ((MainActTask) this.owner).run();
                return;
            }
            case 7: {
                // The option string at the tapped row must parse as a float. A value of 1.5
                // becomes 15 tenths, 2.0 becomes 20, and 1.0 becomes 0.
                float size = Float.parseFloat(((String[]) this.extra)[which]);
                // a size of 1.0 is stored as 0
                int sizeTenths = (int) ((size == 1.0f ? 0.0f : size) * 10.0f);
                DialogButtonListener sizeListener = (DialogButtonListener) this.owner;
                ColorPickerDialog dialog2 = sizeListener.dialog;
                // The button tag is replaced only when the value has changed; the new tag keeps
                // the old tag's first element and pairs it with the new tenths. The size dialog
                // closes in either case.
                if (sizeTenths != dialog2.sizeTenths) {
                    PinButtonBinder setting = dialog2.sizeSetting;
                    Pair tag = new Pair((String) ((Pair) setting.button.getTag()).first, sizeTenths);
                    setting.button.setTag(tag);
                }
                sizeListener.dialog.dismiss();
                return;
            }
            case 13: {
                ClickTask task = new ClickTask(23, this);
                ToolbarClickListener listener = (ToolbarClickListener) this.owner;
                String fileName = ((String[]) this.extra)[0];
                MainAct mainAct = listener.activity;
                // The folder to delete is the first string in extra, resolved under the custom map
                // directory. A BookmarkConfirmTask in mode 4 receives the folder, the shown
                // progress dialog, the activity and a ClickTask of code 23 built on this listener.
                File baseDir = new File(ExternalMapUtil.getCustomDir(mainAct), fileName);
                ExternalMapUtil.logDebug("delete:" + baseDir.getAbsolutePath());
                Dialog progressDialog = BookmarkStorage.createProgressDialog(mainAct, mainAct.getString(R.string.emu_prog_delete));
                progressDialog.show();
                BookmarkStorage.runInBackground(
                        new BookmarkConfirmTask(baseDir, progressDialog, mainAct, task, 4)
                );
                return;
            }

            case 5: {
                dialog.dismiss();
                // extra maps rows to action codes. Only codes 0, 1, 4, 5 and 8 to 14 do anything,
                // and any other code only closes the menu.
                int action = ((int[])this.extra)[which];
                BookmarkAct act = (BookmarkAct) this.owner;
                if (action == 0) {
                    act.handleMenu(1);
                } else if (action == 1) {
                    new BookmarkImporter(act.groupNames, act.groupIndexToId).showImportDialog(act);
                } else if (action == 4) {
                    // Action 4 builds the CSV export dialog by hand. The three type radios share
                    // one listener, the first type is preselected, and the encoding and line-feed
                    // groups start on their first option.
                    final BookmarkImporter importer = new BookmarkImporter(act.groupNames, act.groupIndexToId);

                    String downloadDir;
                    if (GeoJsonUtil.supportsSaf()) {
                        // Under SAF no directory prefix is used, so the suggested name is just
                        // bookmark.csv. Otherwise the name is the SD bookmark path, then a
                        // separator, then that file name.
                        downloadDir = "";
                    } else {
                        downloadDir = SdCardManageAct.getSdBookmarkPath(act);
                    }

                    View view = act.getLayoutInflater().inflate(R.layout.bookmark_export, null);
                    EditText editText = (EditText) view.findViewById(R.id.bmex_savename);

                    RadioButton radioButton1 = (RadioButton) view.findViewById(R.id.bmex_type_1);
                    RadioButton radioButton2 = (RadioButton) view.findViewById(R.id.bmex_type_2);
                    RadioButton radioButton3 = (RadioButton) view.findViewById(R.id.bmex_type_3);
                    RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.bmex_type_grp);
                    TextView descTextView = (TextView) view.findViewById(R.id.bmex_typedesc);

                    CheckChangeListener checkChangeListener = new CheckChangeListener(view, descTextView, radioButton1, radioButton3, editText, 0);
                    radioButton1.setOnCheckedChangeListener(checkChangeListener);
                    radioButton2.setOnCheckedChangeListener(checkChangeListener);
                    radioButton3.setOnCheckedChangeListener(checkChangeListener);
                    radioButton1.setChecked(true);

                    final TextView textView = (TextView) view.findViewById(R.id.bmex_groupcount);
                    // The group arrays are sized from the importer's context list and filled by
                    // position. Each id is looked up in loadDate under the same index, so every
                    // index below the list size needs an Integer entry there.
                    int[] groupIds = new int[((ArrayList) importer.context).size()];
                    String[] groupNames = new String[((ArrayList) importer.context).size()];
                    for (int i = 0; i < ((ArrayList) importer.context).size(); i++) {
                        groupIds[i] = (Integer) ((HashMap) importer.loadDate).get(i);
                        groupNames[i] = (String) ((ArrayList) importer.context).get(i);
                    }
                    final GroupListDialog dialog2 = new GroupListDialog(act, 1, groupNames, groupIds, 0);
                    view.findViewById(R.id.bmex_groupchoice)
                            .setOnClickListener(new BookmarkClickHandler(importer, dialog2, act, textView, view, editText));

                    // The group-count label starts from the size of loadedUrls.
                    textView.setText(act.getString(R.string.bmex_groupcount, ((ArrayList) importer.loadedUrls).size()));
                    view.findViewById(R.id.bmex_groupall).setOnClickListener(new AutoHideCloseListener((Object) importer, (Object) textView, (Object) act, 1));
                    editText.setText((!GeoJsonUtil.supportsSaf() ? DialogUtil.newBuilder(downloadDir).append(File.separator).toString() : "") + "bookmark.csv");

                    ((RadioGroup)view.findViewById(R.id.csvex_enc_grp)).check(R.id.csvex_enc_1);
                    ((RadioGroup)view.findViewById(R.id.csvex_feed_grp)).check(R.id.csvex_feed_1);

                    RadioButton radio_enc_1 = (RadioButton) view.findViewById(R.id.csvex_enc_1);
                    RadioButton radio_feed_1 = (RadioButton) view.findViewById(R.id.csvex_feed_1);
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.csvex_outalt);
                    int[] table = SettingsStore.atIntervals;
                    // The altitude checkbox starts from PK_BM_D_ALT and defaults to checked.
                    checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(act).getBoolean("PK_BM_D_ALT", true));

                    final CheckBox checkBox2 = (CheckBox) view.findViewById(R.id.bmex_resizephoto);
                    final EditText editText2 = (EditText) view.findViewById(R.id.bmex_resizepx);

                    // The resize checkbox drives a CheckVisibilityListener bound to the pixel
                    // field, and that field starts at 640.
                    checkBox2.setOnCheckedChangeListener(new CheckVisibilityListener(view, editText2, 0));
                    editText2.setText("640");

                    AlertDialog dialog3 = new AlertDialog.Builder(act)
                            .setTitle(R.string.ba_csvexp_btn1)
                            .setView(view)
                            .show();

                    // The soft keyboard is kept hidden when the dialog opens, even though the
                    // dialog contains text fields.
                    dialog3.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    view.findViewById(R.id.bmex_btnexport)
                            .setOnClickListener(new BookmarkExportClick(importer, act, editText, radioButton1, radioButton2, dialog3, radio_enc_1, radio_feed_1, checkBox, radioButton3, checkBox2, editText2));

                    // The share listener gets the same widget references as the export listener,
                    // plus the directory prefix.
                    view.findViewById(R.id.bmex_btnshare)
                            .setOnClickListener(new BookmarkExportClickListener(importer, act, editText, downloadDir, dialog3, radioButton1, radio_enc_1, radio_feed_1, checkBox, radioButton2, radioButton3, checkBox2, editText2));

                    view.findViewById(R.id.bmex_btnclose)
                            .setOnClickListener(new DismissDialogClickListener(dialog3, 1));
                    // Binds the folder-pick button to the bookmark-export SAF key with request
                    // code 111.
                    GeoJsonUtil.setupSafButton(act, view.findViewById(R.id.btnFolderPick), "[SAF@BKMKEXPORT]", 111);

                } else if (action == 5) {
                    BookmarkAct.runWithProgress(act, act.groupNames, act.groupIndexToId, false,
                            new BookmarkCallback(this, 0));

                } else if (action == 8) {
                    BluetoothAct.showShareMenu(act, R.string.btf_txt1a,
                            new BookmarkTaskRunnable(this, 0),
                            new BookmarkTaskRunnable(this, 1),
                            new BookmarkTaskRunnable(this, 2));
                } else if (action == 9) {
                    // Actions 9 and 10 need more than one group name; with one group or none they
                    // do nothing.
                    if (act.groupNames.size() > 1) {
                        BookmarkAct.runWithProgress(act, act.groupNames, act.groupIndexToId, true,
                                new BookmarkCallback(this, 1));
                    }
                } else if (action == 10) {
                    if (act.groupNames.size() > 1) {
                        GroupListDialog dialog4 = BookmarkAct.buildGroupChooser(act, act.groupNames, act.groupIndexToId, true);
                        String title = act.getString(R.string.ba_gpxexp_dt1);
                        dialog4.show(act, new BookmarkCallback(this, 2), null, title, true);
                    }
                } else if (action == 11) {
                    // Action 11 opens the arrival-alarm list for request code 109. It passes the
                    // static centre as floats (P3 from centerY, P4 from centerX), the current
                    // group id, and false as P6.
                    double lat = BookmarkAct.centerY;
                    double lon = BookmarkAct.centerX;
                    int groupId = act.groupId;
                    boolean debug = ArrivalAlarmList2Act.debug;
                    Intent intent = new Intent(act, ArrivalAlarmList2Act.class);
                    intent.putExtra("P3", (float) lat);
                    intent.putExtra("P4", (float) lon);
                    intent.putExtra("P5", groupId);
                    intent.putExtra("P6", false);
                    act.startActivityForResult(intent, 109);
                } else if (action == 12) {
                    // Actions 12 and 13 both load the current group on a new GroupLoadThread
                    // behind a progress dialog, and differ in the final mode argument, 0 or 1.
                    // Action 13 also sets a BookmarkTaskRunnable of code 3 as the sync callback
                    // before starting.
                    BookmarkSync sync = new BookmarkSync(act);
                    int groupId = act.groupId;
                    DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog(act, act.getString(R.string.yrrx_savegpx1));
                    progress.show();
                    new GroupLoadThread(sync, act, groupId, progress, 0).start();
                } else if (action == 13) {
                    BookmarkSync sync = new BookmarkSync(act);
                    sync.callback = new BookmarkTaskRunnable(this, 3);
                    int groupId = act.groupId;
                    DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog(act, act.getString(R.string.yrrx_savegpx1));
                    progress.show();
                    new GroupLoadThread(sync, act, groupId, progress, 1).start();
                } else if (action == 14) {
                    Navigator.open(act, 110);
                }
                return;
            }

            case 18: {
                GeoJsonListAdapter adapter = (GeoJsonListAdapter) ((ActionRunnable2)this.owner).owner;
                boolean[] subItemIndex = (boolean[]) this.extra;
                // extra holds the four hide flags in a fixed order: unselected, selected, not in
                // filter, in filter. The visible list is rebuilt only after all four are set.
                adapter.hideUnselected = subItemIndex[0];
                adapter.hideSelected = subItemIndex[1];
                adapter.hideNotInFilter = subItemIndex[2];
                adapter.hideInFilter = subItemIndex[3];
                adapter.rebuildVisibleItems();
                return;
            }

            case 2: {
                dialog.dismiss();
                BatchLoadArea area = (BatchLoadArea) this.extra;
                BatchListItemClickListener clickListener = (BatchListItemClickListener) this.owner;
                BatchLoader batchLoader = clickListener.owner;

                // Row 0 closes the list dialog and opens the area settings, row 1 asks for a new
                // name, and row 2 asks to delete just this area. Any other row only closes the
                // menu.
                if (which == 0) {
                    clickListener.dialog.dismiss();
                    batchLoader.showAreaConfig(area, false);
                } else if (which == 1) {
                    EditText editText = new EditText(batchLoader.activity);
                    // Input type 1 is the plain text class.
                    editText.setInputType(1);
                    editText.setText(area.name);
                    // The OK button is wired to kind 1, with this listener as owner and the
                    // EditText as extra; kind 1 uses that to reach the area and the list.
                    new AlertDialog.Builder(batchLoader.activity)
                            .setIcon(R.drawable.icon)
                            .setIcon(android.R.drawable.ic_menu_edit)
                            .setTitle(R.string.bl_rename_dt)
                            .setView(editText)
                            .setPositiveButton(R.string.dialog_ok, new DialogClickListener3(this, 1, editText))
                            .setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(8))
                            .show();
                } else if (which == 2) {
                    BatchLoader.showDeleteConfirm(batchLoader, batchLoader.activity, Collections.singletonList(area));
                }
                return;
            }
            case 1: {
                DialogClickListener3 listener = (DialogClickListener3) this.owner;
                // Runs for the rename OK button. owner is the kind 2 listener, so its extra is the
                // area and its owner is the list-item listener. The text is stored as typed, even
                // when empty, and the area is saved before the list is repopulated.
                BatchLoadArea area = (BatchLoadArea) listener.extra;
                area.name = ((EditText) this.extra).getText().toString();

                BatchListItemClickListener clickListener = (BatchListItemClickListener) listener.owner;
                BatchLoader.saveArea(clickListener.owner.activity, area, false);

                BatchListItemClickListener clickListener2 = (BatchListItemClickListener) listener.owner;
                clickListener2.owner.populateList();
                return;
            }

            case 0: {
                dialog.dismiss();
                // The last option is excluded from page switching. With 4 options, rows 0 to 2
                // select a page, while row 3 only closes the dialog.
                int selectedIndex = ((String[]) this.extra).length - 1;
                if (which < selectedIndex) {
                    ((ArrivalAlarmClickListener) this.owner).activity.viewPager.setCurrentItem(which);
                }
                return;
            }

            case 24: {
                GpxManageAct act = (GpxManageAct) this.owner;
                int sortMode;
                int i = act.zipChoiceIndex;
                // Maps the stored choice 0, 1 or 2 to sort mode 1, 2 or 3; any other choice passes
                // -1.
                if (i == 0) {
                    sortMode = 1;
                } else if (i == 1) {
                    sortMode = 2;
                } else if (i == 2) {
                    sortMode = 3;
                } else {
                    sortMode = -1;
                }
                act.handleZipImport((String) this.extra, sortMode);
                return;
            }
            case 17: {
                DialogClickHandler listener = (DialogClickHandler) this.owner;
                GeoJsonListAdapter adapter = (GeoJsonListAdapter) listener.dep4;
                MainAct act = (MainAct) listener.dep2;
                EditText editText = (EditText) this.extra;
                PaintConfig file = (PaintConfig) listener.dep0;
                // The owner's dep fields supply the entry, activity and adapter. The entry is
                // renamed from the dialog text, observers are notified, and then its metadata is
                // saved.
                file.name = editText.getText().toString();
                adapter.notifyObservers();
                GeoJsonUtil.saveGeoJsonMeta(act, file);
                return;
            }
            case 10: {
                // Uses the same pattern as kind 9, but the activity comes from the holder's first
                // field and the background work is a TrackTaskRunnable of code 0.
                Activity act = (Activity) ((MultiRoleHolder) this.owner).first;
                DetachSafeProgressDialog progress = DialogUtil.showProgress(act, R.string.mld_prog_photosave, act);
                BookmarkStorage.runInBackground(new TrackTaskRunnable(this, 0, progress));
                return;
            }
            case 4: {
                EditText editText = (EditText) this.extra;
                String text = editText.getText().toString();
                int groupId;
                // Blank input means group 0. Any other text must parse as an int, or parseInt
                // throws.
                if (TextUtils.isEmpty(text)) {
                    groupId = 0;
                } else {
                    groupId = Integer.parseInt(text);
                }

                // The bookmark activity is reached through a chain of owner and source fields that
                // starts at the BookmarkTask.
                BookmarkAct act = (BookmarkAct) ((BookmarkTaskRunnable) ((androidx.appcompat.app.PickListener) ((BookmarkTask) this.owner).owner.source).d).owner.owner;
                // The pending action is stored on the activity as pendingAction and also passed to
                // requestIfNeeded with request code 107.
                androidx.emoji2.text.JobUiRunnable handler = (androidx.emoji2.text.JobUiRunnable) (act.pendingAction = new androidx.emoji2.text.JobUiRunnable(groupId, 3, this));
                RuntimePermissions.requestIfNeeded(act, RuntimePermissions.nearbyPermissionsAlias, 107, handler);
                return;
            }

            case 11: {
                DispSettingClickListener listener = (DispSettingClickListener) this.owner;
                EditText editText = (EditText) this.extra;
                String text = editText.getText().toString();

                int alpha;
                try {
                    alpha = Integer.parseInt(text);
                    // Alpha must be between 0 and 255 inclusive. Out-of-range or non-numeric text
                    // returns without saving anything.
                    if ((alpha < 0) || (alpha > 255)) {
                        return;
                    }
                } catch (NumberFormatException e) {
                    return;
                }

                DispSettingAct activity = listener.activity;
                try {
                    // Saves alpha as setting 41, then rebuilds the scale-bar paints with alpha and
                    // the int from setting 40. That lookup is given the PK_GRIDWIDTH value as its
                    // third argument, which defaults to 1 and stays 1 when non-numeric.
                    DispSettingAct.putStringSetting(41, activity, String.valueOf(alpha));
                    int[] table = SettingsStore.atIntervals;
                    String gridWidthText = PreferenceManager.getDefaultSharedPreferences(activity)
                            .getString("PK_GRIDWIDTH", String.valueOf(1));
                    int gridWidth = 1;
                    try {
                        gridWidth = Integer.parseInt(gridWidthText);
                    } catch (NumberFormatException e) {
                    }
                    ScaleBar.initPaints(DispSettingAct.getIntSetting(activity, 40, gridWidth), alpha);
                } catch (NumberFormatException e) {
                }
                return;
            }

            case 27: {
                // The share type indexes GeoUtil.allFormats. Ids 7 and 8 open an external map or a
                // street view at the waypoint, 12 starts print-area selection, and every other id
                // goes through ShareDialog.
                int mapTypeId = GeoUtil.allFormats[((MainAct) this.owner).shareType];
                int zoomLevel = ((MainAct) this.owner).getMapScale();
                Waypoint waypoint = (Waypoint) this.extra;
                if (mapTypeId == 7) {
                    GeoUtil.openMapApp((MainAct) this.owner, null, waypoint.lon, waypoint.lat, zoomLevel);
                } else if (mapTypeId == 8) {
                    GeoUtil.openStreetView((MainAct) this.owner, waypoint.lat, waypoint.lon, zoomLevel);
                } else if (mapTypeId == 12) {
                    if (((MainAct) this.owner).printUtil == null) {
                        MainAct act = (MainAct) this.owner;
                        act.printUtil = new PdfPrintUtil();
                    }

                    PdfPrintUtil printUtil = ((MainAct) this.owner).printUtil;
                    float lat = (float) waypoint.lat;
                    float lon = (float) waypoint.lon;
                    // When isPackageAtLeast fails, a VIEW intent for the package's store page is
                    // started and printUtil is cleared, so the next attempt builds a new helper.
                    if (!AppUtil.isPackageAtLeast(1, (MainAct) this.owner, "com.selrovio.chizpdf")) {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.selrovio.chizpdf"));
                        ((MainAct) this.owner).startActivity(intent);
                        ((MainAct) this.owner).printUtil = null;
                    } else {
                        printUtil.loadRange((MainAct) this.owner);
                        // A null rangeSize after loadRange abandons printing by clearing
                        // printUtil.
                        if (printUtil.rangeSize == null) {
                            ((MainAct) this.owner).printUtil = null;
                        } else {
                            // x first, as setPosition(getCenter()) and drawPrintArea keep it
                            printUtil.latitude = lon;
                            printUtil.longitude = lat;
                            printUtil.bindButtons((MainAct) this.owner);
                            ((MainAct) this.owner).refreshOverlay();
                        }
                    }
                } else {
                    // The screen-view id is read from the mapMode of the view used for mapType 4,
                    // and only when that type is active; otherwise it stays 0.
                    int screenViewId = 0;
                    if (((MainAct) this.owner).mapType == 4) {
                        screenViewId = ((MainAct) this.owner).yahooMapView.mapMode;
                    }

                    ShareDialog shareDialog = new ShareDialog((MainAct) this.owner, mapTypeId, waypoint, zoomLevel, screenViewId);
                    // Format 10 shares the on-screen map, so it needs the view for the current
                    // mapType: 0, 4, 7, or 8 to 10. Any other type shows a long error toast and
                    // returns without opening the share dialog.
                    if (mapTypeId == 10) {
                        if (((MainAct) this.owner).mapType == 0) {
                            shareDialog.shareScreenView = ((MainAct) this.owner).cyberJpMapView;
                        } else if (((MainAct) this.owner).mapType == 4) {
                            shareDialog.shareScreenView = ((MainAct) this.owner).yahooMapView;
                        } else if (((MainAct) this.owner).mapType == 7) {
                            shareDialog.shareScreenView = ((MainAct) this.owner).externalMapView;
                        } else if ((((MainAct) this.owner).mapType == 8)
                                || (((MainAct) this.owner).mapType == 9)
                                || (((MainAct) this.owner).mapType == 10)) {
                            shareDialog.shareScreenView = ((MainAct) this.owner).tileMapView;
                        } else {
                            Toast.makeText((MainAct) this.owner, R.string.ma_t_screenshare_err, 1).show();
                            return;
                        }
                    }
                    shareDialog.showShareDialog();
                }
                return;
            }

            case 8: {
                MainAct act = (MainAct) this.owner;
                String waypointText = (String) this.extra;
                Pair result = null;
                // A null extra skips the lookup. A parsed timestamp other than 0 is looked up by
                // date; otherwise the first of the name matches is used. The message is the
                // match's integer key as text, or null when nothing matched.
                if (waypointText != null) {
                    BookmarkEntry entry = new BookmarkEntry();
                    entry.parseLine(waypointText);

                    if (entry.timestamp != 0L) {
                        result = BookmarkStorage.findBookmarkByDate(act, entry.timestamp);
                    } else {
                        ArrayList<Waypoint> foundWaypoints = BookmarkStorage.findBookmarksByName(act, entry.name, true);
                        if (!foundWaypoints.isEmpty()) {
                            Waypoint selectedWaypoint = foundWaypoints.get(0);
                            result = new Pair(selectedWaypoint.sortKey, selectedWaypoint);
                        }
                    }
                }

                String message = result != null ? String.valueOf(((Integer) result.first).intValue()) : null;
                act.setMessageAndRefresh(message, 1);
                return;
            }
            case 28: {
                MainAct act = (MainAct) this.owner;
                DispatchRunnable2 listener = (DispatchRunnable2) this.extra;
                int[] table = SettingsStore.atIntervals;
                SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(act)
                        .edit();
                // Turns off the GPS-settings confirmation preference, then posts the runnable from
                // extra to the main handler instead of running it inline.
                preferences.putBoolean("PK_GPS_SETTING_CONFIRM", false);
                preferences.apply();
                MainAct.mainHandler.post(listener);
                return;
            }
            // Every kind not listed above lands here, and owner must then be a
            // DeleteListener.
            default: {
                DeleteListener listener = (DeleteListener) this.owner;
                // The first string in extra is the file to delete. It goes into a
                // BookmarkConfirmTask together with a shown progress dialog and a
                // DispatchRunnable2 of code 11 built on this listener.
                String fileName = ((String[]) this.extra)[0];
                DispatchRunnable2 checker = new DispatchRunnable2(11, this);
                Activity activity = listener.activity;
                DetachSafeProgressDialog progress = DialogUtil.showProgress(activity, R.string.emu_prog_delete, activity);
                BookmarkStorage.runInBackground(new BookmarkConfirmTask(activity, fileName, progress, checker));
                return;
            }
        }
    }

    // Same fields as the other constructor, but extra comes first
    public DialogClickListener3(Object extra, Object owner, int kind, boolean unused) {
        this.kind = kind;
        this.extra = extra;
        this.owner = owner;
    }
}
