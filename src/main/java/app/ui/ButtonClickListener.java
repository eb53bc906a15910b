/*
 * Dispatches a click to one of eleven behaviours chosen by kind: ten numbered cases plus a default
 * confirmation dialog. The cases cover bookmark deletion, import and export pickers, choice
 * dialogs, favourite removal, altitude loading and GeoJSON import. Each constructor fixes the kind
 * and places its arguments into the four untyped slots host, payload, target and extra. The casts
 * inside each case therefore only hold for objects built by the matching constructor. Several
 * cases hand this listener to helper listeners or tasks, which read the same slots later.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.FolderListAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TorvetroListAct;

import app.archive.SafDocument;
import torvetro.TorvetroItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ButtonClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Values 0 to 9 have their own case; any other value, including
     * the 10 set by one constructor, runs the default confirmation dialog.
     */
    public final int kind;
    /**
     * The slot meaning changes per kind. For example, kind 6 keeps the value array in payload and
     * the label array in target, while kind 4 keeps the Activity in host.
     */
    public final KeyEvent.Callback host;
    public final Object payload;
    public final Object target;
    public final Object extra;

    /**
     * Generic constructor whose target is always an AlertDialog. Its third argument lands in
     * extra, not in payload.
     */
    public ButtonClickListener(KeyEvent.Callback callback, Object obj, Object obj2, AlertDialog dialog, int fieldCount) {
        this.kind = fieldCount;
        this.host = callback;
        this.payload = obj;
        this.extra = obj2;
        this.target = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int currentItem;
        switch (this.kind) {
            case 0:
                // Kind 0 deletes this bookmark's raw line from storage and reloads the list into
                // MainAct. Reloading instead of editing the in-memory list keeps bookmarkList
                // equal to what was saved. The map is refreshed before the dialog closes.
                BookmarkEntry bookmarkEntry = (BookmarkEntry) this.payload;
                List list = Collections.singletonList(bookmarkEntry.toRawString());
                Activity activity = (Activity) this.host;
                BookmarkEntry.deleteRecords(activity, list);
                ArrayList loadRecords = BookmarkEntry.loadRecords(activity);
                MainAct mainAct = (MainAct) this.extra;
                mainAct.bookmarkList = loadRecords;
                mainAct.refreshSafely();
                mainAct.updateMapMode(true);
                // Only an alarm at exactly this bookmark's lat and lon is cleared, so the toast
                // appears only when one existed.
                if (YtlogObserver.hasAlarmAt(activity, bookmarkEntry.lat, bookmarkEntry.lon)) {
                    YtlogObserver.removeAlarmAt(activity, bookmarkEntry.lat, bookmarkEntry.lon);
                    Toast.makeText(activity, R.string.ba_arralarm_reset, 0).show();
                }
                ((AlertDialog) this.target).dismiss();
                return;
            case 1:
                // Kind 1 reads the selected import type. Its label is used only by the non-SAF
                // folder-list intent.
                int[] iArr = BookmarkImporter.bmimTypeIds;
                int iCheckedRadioIndex = BookmarkImporter.checkedRadioIndex((View) this.host, iArr);
                String str = BookmarkImporter.fileTypeLabels[iCheckedRadioIndex];
                boolean zSupportsSaf = GeoJsonUtil.supportsSaf();
                BookmarkAct bookmarkAct = (BookmarkAct) this.payload;
                Intent intent;
                // With SAF, the tree picker opens on the previously stored tree when that URI
                // still resolves to a document. Either intent returns under request code 105.
                if (zSupportsSaf) {
                    Uri uri = GeoJsonUtil.getSafUri(bookmarkAct, "[SAF@BKMKIMPORT]");
                    intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                    if (uri != null) {
                        SafDocument document = SafDocument.fromTreeUri(bookmarkAct, uri);
                        if (document != null) {
                            intent.putExtra("android.provider.extra.INITIAL_URI", document.uri);
                        }
                    }
                } else {
                    boolean z = FolderListAct.debugEnabled;
                    intent = FolderListCommon.createIntent(bookmarkAct, (String) this.extra, str, "BKCSVIMP", 0);
                    FolderListCommon.pendingLaunch = false;
                }
                ((AlertDialog) this.target).dismiss();
                bookmarkAct.startActivityForResult(intent, 105);
                return;
            case 2:
                // Kind 2 shows a sort-mode choice whose stored values are "0" to "3", starting at
                // index 0. The selection goes to a ClickTask holding this listener.
                ClickTask dialogInstance = new ClickTask(16, this);
                MainAct act2 = (MainAct) this.extra;
                DispSettingAct.showChoiceDialog(act2, "F29", act2.getString(R.string.ba_menu_listreverse), act2.getResources().getStringArray(R.array.rtrack_sortmode), new String[]{"0", "1", "2", "3"}, 0, dialogInstance);
                return;
            case 3:
                // Kind 3 takes the favourite id from the clicked view's tag.
                Pair pair = (Pair) view.getTag();
                Integer num = (Integer) pair.first;
                // Calling getClass on num throws NullPointerException when the tag's first element
                // is null, before anything is removed.
                num.getClass();
                String str3 = (String) pair.second;
                MainAct mainAct2 = (MainAct) this.extra;
                // Nothing happens when the activity is missing or finishing. Otherwise the
                // favourite is removed, the list saved and the track dialog rebuilt.
                if (mainAct2 != null && !mainAct2.isFinishing()) {
                    ArrayList arrayListLoadFavorites = TorvetroListAct.loadFavorites(mainAct2);
                    arrayListLoadFavorites.remove(TorvetroListAct.indexOfFavorite(mainAct2, num));
                    TorvetroListAct.saveFavorites(mainAct2, arrayListLoadFavorites);
                    View viewOwner = (View) this.host;
                    TrackStore.populateTrackDialog(mainAct2, viewOwner, (MainActAction) this.payload, (AlertDialog) this.target);
                    return;
                }
                return;
            case 4:
                // Kind 4 prepends the filename label to the paint options. With three options,
                // item 0 is the filename entry and items 1 to 3 are options 0 to 2.
                PaintConfig bookmarkPaint = (PaintConfig) this.payload;
                String[] strArr = new String[bookmarkPaint.options.length + 1];
                Activity activity2 = (Activity) this.host;
                strArr[0] = activity2.getString(R.string.gju_label_filename_s);
                String[] strArr2 = bookmarkPaint.options;
                System.arraycopy(strArr2, 0, strArr, 1, strArr2.length);
                new AlertDialog.Builder(activity2).setItems(strArr, new DialogClickListener(25, this)).show();
                return;
            case 5:
                // Kind 5 picks the import folder: the stored SAF tree, or the plain path saved
                // under GJSONIMP. A missing SAF tree aborts with an error toast.
                boolean zSupportsSaf2 = GeoJsonUtil.supportsSaf();
                MainAct act3 = (MainAct) this.extra;
                StorageFile storageFile;
                if (zSupportsSaf2) {
                    if (GeoJsonUtil.getSafUri(act3, "[SAF@GJIMPORT]") == null) {
                        Toast.makeText(act3, R.string.scma_set_err, 1).show();
                        return;
                    }
                    storageFile = new StorageFile(act3, "[SAF@GJIMPORT]");
                } else {
                    String prefString = SettingsStore.getPrefString(act3, "GJSONIMP");
                    storageFile = new StorageFile(prefString);
                }
                ActionRunnable2 actionRunnable14 = new ActionRunnable2(4, this);
                ArrayList arrayList = new ArrayList();
                // The lowercase English-locale name check keeps names containing .geojson or .json
                // anywhere, or ending in .zip. For example, "Trip.GEOJSON" and "a.json.bak" both
                // pass.
                StorageFile[] storageFileArrListChildren = storageFile.listChildren(new ExtensionFilter(8));
                if (storageFileArrListChildren != null && storageFileArrListChildren.length > 0) {
                    for (StorageFile obj2 : storageFileArrListChildren) {
                        String strToLowerCase = obj2.getFileName().toLowerCase(Locale.ENGLISH);
                        if (strToLowerCase.contains(".geojson") || strToLowerCase.contains(".json") || strToLowerCase.endsWith(".zip")) {
                            arrayList.add(obj2);
                        }
                    }
                }
                // When no file qualifies, the follow-up runnable runs immediately instead of being
                // handed to the import dialog.
                if (arrayList.isEmpty()) {
                    Toast.makeText(act3, R.string.exmu_err1, 0).show();
                    actionRunnable14.run();
                    return;
                } else {
                    GeoJsonUtil.showCsvImportDialog(act3, arrayList, act3.getString(R.string.gsu_import_dt), new RouteApi(act3, 1, actionRunnable14), false);
                    return;
                }
            case 6:
                // Kind 6 preselects the position of the button's tagged value within the values
                // array. That position is kept in the static GpxManageAct.lastRequest, shared
                // state outside this listener.
                GpxManageAct.lastRequest = GeoUtil.indexOfString(String.valueOf((Integer) ((Button) this.extra).getTag()), (String[]) this.payload);
                new AlertDialog.Builder((Activity) this.host).setSingleChoiceItems((String[]) this.target, GpxManageAct.lastRequest, new GpxManageDialogListener(22)).setPositiveButton(R.string.dialog_ok, new MultiActionClickListener(2, this)).setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(21)).show();
                return;
            case 7:
                // Kind 7 uses the MainAct stored in the target MyLocDialog's urlGroupIds as the
                // context for the zone list.
                new AlertDialog.Builder((MainAct) ((MyLocDialog) this.target).urlGroupIds).setTitle(R.string.be_jprect_dt).setItems(R.array.jpru_zonelist, new MultiActionClickListener(7, this)).show();
                return;
            case 8:
                // Kind 8 hides the button and shows the field with a loading text before the
                // background task starts, so the text is visible while the task fills it.
                View viewFlipper2 = (View) this.host;
                EditText edit_mylocAlt = (EditText) viewFlipper2.findViewById(R.id.myloc_alt);
                viewFlipper2.findViewById(R.id.myloc_btn_alt).setVisibility(8);
                edit_mylocAlt.setText(R.string.ba_address_loading);
                edit_mylocAlt.setVisibility(0);
                new BackgroundTask(this, 6, edit_mylocAlt).start();
                return;
            case 9:
                // Kind 9 reads the option index from the button tag, using 0 when no tag is set,
                // and passes it to the GPX export.
                Button button = (Button) this.host;
                if (button.getTag() != null) {
                    currentItem = ((Integer) button.getTag()).intValue();
                } else {
                    currentItem = 0;
                }
                int i2 = TorvetroListAct.colorGray;
                TorvetroListAct torvetroListAct = (TorvetroListAct) this.target;
                torvetroListAct.getClass();
                TorvetroItem torvetroItem = (TorvetroItem) this.payload;
                TorvetroListAct.exportGpx(torvetroListAct, torvetroItem.title, TorvetroListAct.getRecordUrl(torvetroItem.id, true), currentItem, (File) this.extra);
                return;
            default:
                // Default case: the OK button leads to MultiActionClickListener 19 with this
                // listener; cancel goes to DialogChoiceListener 6.
                new AlertDialog.Builder((Activity) this.host).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.dialog_confirm).setMessage(R.string.yto_hiderollback_dm).setPositiveButton(R.string.dialog_ok, new MultiActionClickListener(19, this)).setNegativeButton(R.string.dialog_cancel, new DialogChoiceListener(6)).show();
                return;
        }
    }

    /**
     * Generic constructor in which host must be a View. Kinds 8 and 9 later cast it to View and
     * Button.
     */
    public ButtonClickListener(Object obj, View view, Object obj2, Object obj3, int fieldCount) {
        this.kind = fieldCount;
        this.target = obj;
        this.host = view;
        this.payload = obj2;
        this.extra = obj3;
    }

    public ButtonClickListener(MainAct act, View view, Runnable runnable, AlertDialog dialog) {
        this.kind = 2;
        this.extra = act;
        this.host = view;
        this.payload = runnable;
        this.target = dialog;
    }

    /**
     * Kind 10 has no case of its own, so clicks run the default dialog using the Activity stored
     * in host.
     */
    public ButtonClickListener(Activity activity, View view, AlertDialog dialog, Runnable runnable) {
        this.kind = 10;
        this.host = activity;
        this.payload = view;
        this.target = dialog;
        this.extra = runnable;
    }

    public ButtonClickListener(PaintConfig bookmarkPaint, Activity activity, EditText text, TextView view) {
        this.kind = 4;
        this.payload = bookmarkPaint;
        this.host = activity;
        this.extra = text;
        this.target = view;
    }

    /**
     * Kind 5 keeps the second dialog in host.
     */
    public ButtonClickListener(MainAct act, AlertDialog dialog, AlertDialog dialog1, MainActCallback importTarget) {
        this.kind = 5;
        this.extra = act;
        this.target = dialog;
        this.host = dialog1;
        this.payload = importTarget;
    }

    public ButtonClickListener(AlertDialog dialog, View view, MainAct act, MainActAction action) {
        this.kind = 3;
        this.extra = act;
        this.host = view;
        this.target = dialog;
        this.payload = action;
    }

    public ButtonClickListener(String[] values, Button button, Activity activity, String[] labels) {
        this.kind = 6;
        this.payload = values;
        this.extra = button;
        this.host = activity;
        this.target = labels;
    }
}
