/*
 * Handles clicks for many unrelated dialogs through one DialogInterface.OnClickListener that
 * branches on an integer kind fixed at construction. Each branch casts the shared target object to
 * the holder type it expects and reads the dialog's which index where the dialog offers choices.
 * Branches read and write preferences, delete files, rebuild adapters and lists, or start pickers,
 * exports and background tasks. Several branches finish by posting a follow-up task on a Handler
 * after a short delay, passing this listener along. The kind and target must be paired correctly,
 * because a mismatched target type fails its cast when the click arrives.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.Preference;

import actions.BookmarkAction;
import app.dispatch.DispatchTask;
import app.dispatch.MultiRoleHolder;
import torvetro.Plan;
import torvetro.TorvetroApi;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.BookmarkSettingAct;
import com.selrovio.chizroid.ChartAct;
import com.selrovio.chizroid.ChartView;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TorvetroInitAct;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the branch of onClick; values 0 to 28 have their own cases and any other value falls
     * to the default branch.
     */
    public final int kind;
    /**
     * Context object whose runtime type depends on kind; every case casts it, so it is shared with
     * the code that built this listener.
     */
    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            // List dialog with two items: which 0 exports the arrival alarms, which 1 imports
            // them. The dialog is dismissed first so the export dialog or picker replaces it.
            case 0: {
                dialog.dismiss();
                ArrivalAlarmList2Act activity = ((ArrivalAlarmClickListener) this.target).activity;
                if (which == 0) {
                    // An empty alarm list only shows a toast, and no export dialog is built.
                    if (YtlogObserver.loadArmList(activity).isEmpty()) {
                        Toast.makeText(activity, R.string.gma_t_nodata, Toast.LENGTH_SHORT).show();
                    } else {
                        View view = activity.getLayoutInflater().inflate(R.layout.arrivalalarm_export, null);
                        EditText nameText = (EditText) view.findViewById(R.id.exp_savename);
                        // The default file name is the localized label, a space, today's date as
                        // yyyy-MM-dd in the default locale, and .csv.
                        nameText.setText(activity.getString(R.string.aala_export_fn) + " "
                                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".csv");
                        // The positive and neutral buttons share the same name field and differ
                        // only in the final int passed to ArrivalAlarmNameListener, 1 or 0.
                        new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_menu_save)
                                .setTitle(R.string.aala_export_dt).setView(view)
                                .setPositiveButton(R.string.ba_csvexp_btn1, new ArrivalAlarmNameListener(activity, nameText, 1))
                                .setNeutralButton(R.string.ba_csvexp_btn2, new ArrivalAlarmNameListener(activity, nameText, 0))
                                .setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(3)).show();
                        // The folder button is wired after show(), using the inflated view, the
                        // tag string and request code 13.
                        GeoJsonUtil.setupSafButton(activity, view.findViewById(R.id.btnFolderPick), "[SAF@AARMEXPORT]", 13);
                    }
                    return;
                } else if (which == 1) {
                    // The AALIMP preference is reset to an empty string before the picker opens.
                    SettingsStore.putPrefString(activity, "AALIMP", "");
                    String[] mimeTypes = {"text/*"};
                    File cacheDir = activity.getCacheDir();
                    File choiceDir = new File(cacheDir, "SafV19ChoiceFile");
                    // start from an empty scratch folder for the picked document
                    BookmarkStorage.deleteRecursively(choiceDir);
                    choiceDir.mkdirs();
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.setType("*/*");
                    intent.putExtra("android.intent.extra.MIME_TYPES", mimeTypes);
                    intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                    activity.startActivityForResult(intent, 11);
                    return;
                }
                // Any other which value does nothing beyond the dismissal.
                return;
            }

            case 1: {
                ArrivalAlarmList2Act activity = ((ArrivalAlarmClickListener) this.target).activity;
                // Deletion runs before batch mode is toggled, so it reads the selected set as it
                // stands.
                activity.deleteAlarms(activity.selectedSet);
                activity.toggleBatchMode();
                return;
            }

            case 2: {
                ((BatchLoader) this.target).abort();
                return;
            }

            case 3: {
                BatchLoadAdapter holder = ((BookmarkCheckClickListener) this.target).holder;
                // which 0 selects every area returned by loadAreas and which 1 clears the
                // selection with null and false; the list is repopulated after either.
                if (which == 0) {
                    MainAct ctx = holder.owner.activity;
                    BatchLoader.setSelectedArrays(ctx, BatchLoader.loadAreas(ctx), true);
                    holder.owner.populateList();
                    return;
                } else if (which == 1) {
                    BatchLoader.setSelectedArrays(holder.owner.activity, null, false);
                    holder.owner.populateList();
                    return;
                }
                return;
            }

            case 4: {
                ((File) this.target).delete();
                return;
            }

            case 5: {
                ConfirmDialogClickListener holder = (ConfirmDialogClickListener) this.target;
                String path = holder.path;
                // The delete result is only logged, so the gallery is rebuilt even if the file
                // remains.
                boolean ok = new File(path).delete();
                BookmarkAct.logDebug("delete:" + path + ":" + ok);

                // Every non-null bitmap of the current adapter is recycled before the adapter is
                // replaced or the gallery hidden; each index is logged, null slots included.
                for (int n = 0; n < BookmarkAct.photoAdapter.bitmaps.length; n++) {
                    Bitmap x = BookmarkAct.photoAdapter.bitmaps[n];
                    if (x != null) {
                        x.recycle();
                    }
                    AppUtils.logPhoto("recycled:" + n);
                }

                PhotoGalleryClickListener root = holder.owner;
                // paths was loaded before this deletion, so a size of 1 means the removed photo
                // was the last one; the gallery is hidden and its dialog closed. Otherwise a new
                // adapter for the same itemId is built and set.
                if (BookmarkAct.photoAdapter.paths.size() == 1) {
                    root.gallery.setVisibility(View.INVISIBLE);
                    root.dialog.dismiss();
                    return;
                } else {
                    Activity act = root.activity;
                    long itemId = root.itemId;
                    BookmarkAct.photoAdapter = new PhotoGalleryAdapter(act, itemId);
                    root.gallery.setAdapter(BookmarkAct.photoAdapter);
                    return;
                }
            }

            case 6: {
                BookmarkDeleteListener holder = (BookmarkDeleteListener) this.target;
                Activity act = holder.activity;

                // Records are loaded for deleteBookmark and then loaded again afterwards, so
                // mainAct receives the list as it stands after the deletion.
                ArrayList<String> records = BookmarkEntry.loadRecords(act);
                BookmarkAct.deleteBookmark(holder.activity, holder.mode, holder.withPhotos, records, holder.bookmark, false, null);
                records = BookmarkEntry.loadRecords(act);
                holder.mainAct.bookmarkList = records;
                holder.mainAct.refreshSafely();
                holder.dialog.dismiss();

                BookmarkAction listener = holder.listener;
                // The outer action dialog may already be closed or null, so it is dismissed only
                // when it is still showing.
                Dialog shown = (AlertDialog) listener.dialog;
                if (shown != null && shown.isShowing()) {
                    ((AlertDialog) listener.dialog).dismiss();
                }

                // Outside tap mode, DispatchTask2 kind 26 is posted with this listener after 100
                // ms; in tap mode the map mode is updated at once.
                if (!listener.tapMode) {
                    new Handler().postDelayed(new DispatchTask2(26, this), 100L);
                } else {
                    holder.mainAct.updateMapMode(true);
                }
                return;
            }

            case 7: {
                // which is zero-based and zones start at 1, so item 0 gives zone 1 and item 5
                // gives zone 6; the zone is also kept in lastSelectedGroup.
                int zone = which + 1;
                BookmarkEditor.lastSelectedGroup = zone;

                ActionClickListener2 param = (ActionClickListener2) this.target;
                CoordinateText parsed = (CoordinateText) param.data;

                // parseDouble throws NumberFormatException if either text is not a number.
                // Elements 0 and 1 of the result, formatted to two decimals, fill zoneParts 1 and
                // 2.
                double x = Double.parseDouble(parsed.latText);
                double y = Double.parseDouble(parsed.lonText);
                double[] rect = TrackStore.latLonToUtm(x, y, zone);
                parsed.zoneParts[0] = String.valueOf(zone);
                parsed.zoneParts[1] = GpxUtil.formatTwoDecimals(rect[0]);
                parsed.zoneParts[2] = GpxUtil.formatTwoDecimals(rect[1]);

                String tag = parsed.zoneParts[0];

                // The zone string becomes the button's tag and its localized label. The two
                // EditTexts held in callback and extra receive the formatted values.
                Button button = (Button) param.view;
                button.setTag(tag);
                Object[] args = new Object[] { parsed.zoneParts[0] };
                button.setText(((Activity) param.context).getString(R.string.be_jprect_zone, args));

                String row1 = parsed.zoneParts[1];
                ((EditText) param.callback).setText(row1);

                String row2 = parsed.zoneParts[2];
                ((EditText) param.extra).setText(row2);
                return;
            }

            case 8: {
                BookmarkConfirmTask task = (BookmarkConfirmTask) this.target;
                ((BookmarkAct) task.target).markGroups((ArrayList<Integer>) task.payload);
                return;
            }

            case 9: {
                ((FinishTarget) ((DispatchTask) this.target).context).activity.finish();
                return;
            }

            case 10: {
                // tmp is a 21-slot scratch array reused by parseInto for every entry. Each
                // bookmark gets groupIdByte 0 and is written back at the same index, so the list
                // size is unchanged. An empty list skips the loop but is still saved.
                String[] tmp = new String[21];
                ResetClickListener holder = (ResetClickListener) this.target;
                int index = 0;

                MainAct act = (MainAct) holder.activity;
                while (index < act.bookmarkList.size()) {
                    BookmarkEntry entry = new BookmarkEntry();
                    entry.parseInto((String) act.bookmarkList.get(index), tmp);
                    entry.groupIdByte = 0;
                    act.bookmarkList.set(index, entry.toRawString());
                    index++;
                }

                BookmarkEntry.saveRawList(act, act.bookmarkList);
                // When flag is set, the alarm list is also replaced with an empty one.
                if (holder.flag) {
                    YtlogObserver.saveAlarmList(act, new ArrayList<>());
                }

                // The views are refreshed only after the rewritten list has been saved.
                act.refreshSafely();
                act.refreshOverlay();
                BookmarkEntry.setupT1Tab((View) holder.target, act, false);
                return;
            }

            case 11: {
                MultiRoleHolder pair = (MultiRoleHolder) this.target;
                BookmarkSettingAct act = ((BookmarkSettingsFragment) pair.second).settingAct;
                // An empty list is passed to saveRecent, and then the preference is disabled.
                ArrayList<String> saved = new ArrayList<>();
                BookmarkAct.saveRecent(act, saved);
                ((Preference) pair.first).setEnabled(false);
                return;
            }

            case 12: {
                // Only which 0 exports; any other choice just closes the dialog.
                dialog.dismiss();
                if (which == 0) {
                    ChartAct act = ((ChartClickListener) this.target).act;
                    ChartView chartView = act.chartView;
                    int width = chartView.viewWidth;
                    int height = chartView.viewHeight;
                    Canvas canvas = new Canvas();
                    // The bitmap uses the chart's stored viewWidth and viewHeight; createBitmap
                    // throws IllegalArgumentException if either is zero.
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    canvas.setBitmap(bitmap);
                    chartView.draw(canvas);

                    // The rendered chart is written as PNG to the export file and then passed to
                    // shareImage.
                    File exportedFile = AppUtil.getExportFile(act, false);
                    BookmarkStorage.saveBitmapPng(bitmap, exportedFile);
                    AppUtil.shareImage(act, exportedFile, false);
                    return;
                }
                return;
            }

            case 13: {
                // which 1 turns relief on and any other index turns it off. The label resource is
                // holder.index when relief is on and holder.position when it is off, formatted
                // with reliefLevel.
                CommonGraphics.reliefEnabled = (which == 1);
                ReliefTextCallback holder = (ReliefTextCallback) this.target;
                CommonGraphics.reliefLabelResId =
                        CommonGraphics.reliefEnabled ? holder.index : holder.position;

                Object[] args = new Object[] { CommonGraphics.reliefLevel };
                String label = holder.act.getString(CommonGraphics.reliefLabelResId, args);
                ViewUtil.setLabelText(holder.view, label);

                // The choice is stored under PK_CUHS only when flag is set; otherwise it lives
                // only in the static fields.
                if (holder.flag) {
                    boolean value = CommonGraphics.reliefEnabled;
                    int[] arr = SettingsStore.atIntervals;
                    SharedPreferences.Editor editor =
                            PreferenceManager.getDefaultSharedPreferences(holder.act).edit();
                    editor.putBoolean("PK_CUHS", value);
                    editor.apply();
                }
                return;
            }

            case 14: {
                SharedPreferences.Editor editor =
                        SettingsStore.getStartPrefs(((MainActionRunnable) this.target).activity).edit();
                // Clears the SFZLD flag in the start preferences.
                editor.putBoolean("SFZLD", false);
                editor.apply();
                return;
            }

            case 15: {
                ClickTask runnable = (ClickTask) ((MultiRoleHolder) this.target).second;
                // The second role of the holder may be null, in which case nothing runs.
                if (runnable != null) {
                    runnable.run();
                }
                return;
            }

            case 16: {
                dialog.dismiss();

                TrackTaskRunnable holder = (TrackTaskRunnable) this.target;
                ArrayList<Plan> plans = (ArrayList<Plan>) holder.arg;
                // An index past the end of plans selects a trailing extra item. For example, with
                // 3 plans, which 3 adds 1 to the button's Integer tag and clicks the first view
                // again. A tag that is not an Integer, or is null, fails at unboxing.
                if (which >= plans.size()) {
                    Button btn = (Button) ((AutoHideCloseListener) ((MultiRoleHolder) holder.target).second).second;
                    btn.setTag((Integer) btn.getTag() + 1);
                    ((View) ((MultiRoleHolder) holder.target).first).performClick();
                    return;
                }

                AutoHideCloseListener root = (AutoHideCloseListener) ((MultiRoleHolder) holder.target).second;
                Plan plan = plans.get(which);
                MainAct act2 = (MainAct) root.third;

                String token = TorvetroInitAct.getSavedToken(act2);
                // Without a saved token the dialog just closes and no request starts.
                if (token == null) {
                    return;
                }

                TorvetroApi api = new TorvetroApi(token, 2);
                // The progress dialog is shown before ChizTask starts with the same API instance
                // and mode 2.
                DetachSafeProgressDialog dialog2 = BookmarkStorage.createProgressDialog(act2, act2.getString(R.string.ya_prog_plan2));
                dialog2.show();

                ChizTask task2 = new ChizTask(act2, api, plan, dialog2, 2);
                task2.start();
                return;
            }

            case 17: {
                BookmarkClickHandler ctx = (BookmarkClickHandler) this.target;
                MainAct act3 = (MainAct) ctx.owner;

                // The key is removed from the auto-load tracks, which are then saved and a toast
                // is shown. A route alarm with the same key is removed too, and the check is
                // restarted, only when one exists.
                LinkedHashMap map = SettingsStore.loadAutoLoadTracks(act3);
                String path1 = (String) ctx.key;
                map.remove(path1);
                SettingsStore.saveAutoLoadTracks(act3, map);
                Toast.makeText(act3, R.string.ma_t_autoloadgpx_3, Toast.LENGTH_SHORT).show();

                LinkedHashMap alarms = YtlogObserver.loadRouteAlarms(act3);
                String path2 = (String) ctx.key;

                if (alarms.containsKey(path2)) {
                    alarms.remove(path2);
                    YtlogObserver.startRouteAlarmCheck(act3, alarms, new androidx.emoji2.text.FollowUpRunnable(24));
                }
                return;
            }

            case 18: {
                // The chosen entry of valueChoices is parsed as an int, so the entries must be
                // numeric strings.
                int actual = Integer.parseInt(TrackStore.valueChoices[TrackStore.selectedItem]);
                ActionClickListener4 holder = (ActionClickListener4) this.target;

                // The width slot is mapped as follows: value 3 becomes 1000, value 4 becomes 1001,
                // and any other value v becomes v - 1, for example 1 gives 0 and 5 gives 4.
                int code = holder.value == 3 ? 1000 :
                        (holder.value == 4 ? 1001 : holder.value - 1);
                SettingsStore.setTrackLineWidth(holder.activity, code, actual);

                ((TrackTaskRunnable) holder.data).run();
                return;
            }

            case 19: {
                ((DialogActionRunnable) this.target).run();
                return;
            }

            case 20: {
                ((Runnable) this.target).run();
                return;
            }

            case 21: {
                CheckVisibilityListener holder = (CheckVisibilityListener) this.target;
                // The checkbox is forced to checked; if it is already checked, nothing changes.
                if (!((CheckBox) holder.view).isChecked()) {
                    ((CheckBox) holder.view).setChecked(true);
                }
                return;
            }

            case 22: {
                ((ExitAfterToastRunnable) this.target).run();
                return;
            }

            case 23: {
                AutoHideCloseListener handler = (AutoHideCloseListener) this.target;
                // A static index picks the entry of the string array, which is parsed as an int
                // into the media count.
                int value = Integer.parseInt(((String[]) handler.first)[GeoJsonFigureEditor.sequence]);
                ((ImportCounts) handler.third).mediaCount = value;
                return;
            }

            case 24: {
                AutoHideCloseListener handler = (AutoHideCloseListener) this.target;
                // Same pattern as above, using pendingCount as the index and storing into
                // lineWidth.
                int value = Integer.parseInt(((String[]) handler.first)[GeoJsonUtil.pendingCount]);
                ((PaintConfig) handler.third).lineWidth = value;
                return;
            }

            case 25: {
                ButtonClickListener current = (ButtonClickListener) this.target;
                // Item 0 is the file-name choice, so it hides the field and writes the (FileName)
                // placeholder. Any other item shows the field with options[which - 1], so which 2
                // gives options[1].
                if (which == 0) {
                    ((EditText) current.extra).setVisibility(View.GONE);
                    ((EditText) current.extra).setText("(FileName)");
                    ((TextView) current.target).setText(R.string.gju_label_filename_t);
                } else {
                    ((EditText) current.extra).setVisibility(View.VISIBLE);
                    ((EditText) current.extra).setText(((PaintConfig) current.payload).options[which - 1]);
                    ((TextView) current.target).setText(R.string.gjdpx_propname);
                }
                return;
            }

            case 26:
                // Marks editing as started, closes the owner's dialog if it is still showing, then
                // posts ActionRunnable2 kind 7 after 50 ms.
                GeoJsonUtil.editStarted = true;
                ActionRunnable2 parent = (ActionRunnable2) ((TrackTaskRunnable) this.target).target;
                if (((AlertDialog) ((DialogTask) parent.owner).dialog).isShowing()) {
                    ((AlertDialog) ((DialogTask) parent.owner).dialog).dismiss();
                }
                new Handler().postDelayed(new ActionRunnable2(7, this), 50);
                return;

            case 27:
                ((MainAct) ((ChizTask) ((TrackTaskRunnable) this.target).target).third).handleMenuCommand(48);
                return;

            case 28: {
                DialogClickHandler current = (DialogClickHandler) this.target;
                int id = ((PaintConfig) current.dep0).id;
                MainAct act = (MainAct) current.dep2;

                File settingsFile = GeoJsonUtil.getSettingsFile(act, id);
                // Both files for the id are deleted, and each delete result is only logged.
                boolean ok1 = settingsFile.delete();
                GeoJsonUtil.logGeoJson("del:" + settingsFile.getAbsolutePath() + ":" + ok1);

                File geoJsonFile = GeoJsonUtil.getGeoJsonFile(act, id);
                boolean ok2 = geoJsonFile.delete();
                GeoJsonUtil.logGeoJson("del:" + geoJsonFile.getAbsolutePath() + ":" + ok2);

                List<Integer> ids = GeoJsonUtil.getGroupIds(act);
                if (ids.contains(id)) {
                    // The cast to Integer calls remove(Object), which removes the value; a plain
                    // int would call remove(int) and remove by position. The id list is saved only
                    // when the id was present.
                    ids.remove((Integer) id);
                    GeoJsonUtil.saveGroupIds(act, ids);
                    GeoJsonUtil.logGeoJson("delActive");
                }

                // Same follow-up pattern as kind 26: mark editing started, dismiss dep3, and post
                // ActionRunnable2 kind 13 after 50 ms.
                GeoJsonUtil.editStarted = true;
                ((AlertDialog) current.dep3).dismiss();
                new Handler().postDelayed(new ActionRunnable2(13, this), 50);
                return;
            }

            // Every kind outside 0 to 28 expects a MapViewTask3 target and runs it.
            default:
                ((MapViewTask3) this.target).run();
        }
    }
}
