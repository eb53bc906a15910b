/*
 * Handles a button press in one of several app dialogs, choosing the action by the kind code fixed
 * at construction. The five dep slots hold whatever that action needs, such as views, activities,
 * arrays or task objects, and each case casts them to its own types. Most cases read the dialog's
 * views, write settings or static flags, then hand the slow part to a background runnable behind a
 * progress dialog. Case 2 handles a menu of actions on one GeoJSON layer, picked by the clicked
 * item index, and builds further dialogs whose listeners receive this handler or the layer's
 * PaintConfig.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.bookmark.sync.BookmarkSync;
import app.bookmark.sync.UploadDialogTask;
import app.geojson.TrackPlayer;
import app.state.ActivityState;
import app.ui.DialogUtil;

import com.selrovio.chizroid.DRadioGroup;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesMapAct;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;

/**
 * Each listener instance serves one dialog button; every piece of per-dialog state lives in the
 * final dep fields, so one object cannot be re-targeted after creation.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    /** Selects which dialog action this listener performs. */
    public final int kind;
    /**
     * The dep slots are untyped: which object sits in which slot depends on the kind and on the
     * constructor used, and a mismatch surfaces only as a ClassCastException inside onClick.
     */
    public final Object dep1;
    public final Object dep0;
    public final Object dep2;
    public final Object dep3;
    public final Object dep4;

    /**
     * Chosen by overload resolution when the second argument is typed as a View; it stores ctx in
     * dep1 and the view in dep0.
     */
    public DialogClickHandler(Object ctx, View view, Object sink, Object showRef, Object width, int kind) {
        this.kind = kind;
        this.dep1 = ctx;
        this.dep0 = view;
        this.dep2 = sink;
        this.dep3 = showRef;
        this.dep4 = width;
    }

    /**
     * Maps its arguments to different slots than the other constructor: sink goes to dep0, ctx to
     * dep2 and showRef to dep1, so callers must match the slot layout expected by their kind.
     */
    public DialogClickHandler(Object sink, Object ctx, Object target, Object width, Object showRef, int kind) {
        this.kind = kind;
        this.dep0 = sink;
        this.dep2 = ctx;
        this.dep3 = target;
        this.dep4 = width;
        this.dep1 = showRef;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Loop counter shared by the second loop of case 3; no other case reads it.
        int index = 0;
        switch (kind) {
            case 0: {
                // Kind 0 only needs the activity of the merge task, which both owns the progress
                // dialog and serves as its context.
                MergeDialogTask task = (MergeDialogTask) dep1;
                Activity activity = task.activity;
                DetachSafeProgressDialog progress = DialogUtil.showProgress(activity, R.string.yrrx_savegpx1, activity);
                // BackgroundTask mode 2 receives this handler and the progress dialog so the work
                // can read the dep slots and close the dialog when finished.
                new BackgroundTask(this, 2, progress).start();
                return;
            }

            case 1: {
                View view = (View) dep0;
                DRadioGroup group = view.findViewById(R.id.radgGjSaveRecent);
                int radioId = group.checkedId;
                int[] ids = (int[]) dep2;
                // The position of the checked radio id picks the paint: position 0 means no paint
                // (id 0), and position n uses list item n-1. For example ids {r0, r1, r2} with r2
                // checked gives pos 2 and the second PaintConfig's id.
                int pos = ArrayUtil.indexOfInt(ids, radioId);
                int paintId = 0;
                if (pos != 0) {
                    ArrayList<?> list = (ArrayList<?>) dep3;
                    PaintConfig item = (PaintConfig) list.get(pos - 1);
                    paintId = item.id;
                }

                EditText editText = (EditText) dep4;
                String name = editText.getText().toString();
                // An empty name is replaced by the current time formatted with the editor's shared
                // date format, so a save always has a non-empty name.
                if (name.equals("")) {
                    name = GeoJsonFigureEditor.dateFormat.format(new Date());
                }

                CheckBox checkBox = view.findViewById(R.id.chkGjSaveOpenMap);
                // Stored in a static before the save starts, so the background step can read
                // whether to open the map afterwards.
                GeoJsonFigureEditor.openMapOnSave = checkBox.isChecked();

                GeoJsonFigureEditor editor = (GeoJsonFigureEditor) dep1;
                MainAct act = editor.activity;
                String title = act.getString(R.string.yrrx_savegpx1);
                DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog(act, title);
                progress.show();

                // ConfirmState runs the save off the click path and holds the progress dialog it
                // must close.
                ConfirmState state = new ConfirmState(this, name, paintId, progress);
                state.start();
                return;
            }

            case 2: {
                // which: 0 show on map, 1 rename, 2 paint settings, 3 export, 4 upload, 5 delete
                dialog.dismiss();
                // dep0 is the layer's PaintConfig, dep2 the MainAct host and dep3 the list dialog
                // the menu came from.
                PaintConfig paint = (PaintConfig) dep0;
                MainAct map = (MainAct) dep2;

                if (which == 0) {
                    int lon = paint.lonE6;
                    AlertDialog alertDialog = (AlertDialog) dep3;
                    // A zero longitude is read as no stored centre, so the first coordinate is
                    // taken from the GeoJSON data instead; if there is none, nothing is shown and
                    // the list dialog stays open.
                    if (lon == 0) {
                        Context ctx = map.getApplicationContext();
                        GeoJsonParser parser = new GeoJsonParser(ctx, 1.0f);
                        int[] pos = parser.firstCoordinate(paint);
                        if (pos != null) {
                            double lat = pos[0];
                            Double.isNaN(lat);
                            double lonVal = pos[1];
                            Double.isNaN(lonVal);
                            // Positions are integer microdegrees, so dividing by 1,000,000 gives
                            // degrees: 35681236 becomes 35.681236.
                            map.postTrackPosition(lat / 1000000.0, lonVal / 1000000.0, true);
                            alertDialog.dismiss();
                        }
                        return;
                    }
                    double lat = paint.latE6;
                    Double.isNaN(lat);
                    double lonVal = lon;
                    Double.isNaN(lonVal);
                    map.postTrackPosition(lat / 1000000.0, lonVal / 1000000.0, true);
                    alertDialog.dismiss();
                    return;
                }

                if (which == 1) {
                    EditText editText = new EditText(map);
                    // Input type 1 is the plain text class, so the field opens a normal text
                    // keyboard.
                    editText.setInputType(1);
                    editText.setText(paint.name);

                    AlertDialog.Builder builder = new AlertDialog.Builder(map);
                    builder.setIcon(android.R.drawable.ic_menu_edit);
                    builder.setTitle(R.string.prompt_editbookmark_name);
                    builder.setView(editText);
                    // DialogClickListener3 with code 17 gets this handler and the edit field, and
                    // reads the new name when OK is pressed.
                    builder.setPositiveButton(R.string.dialog_ok, new DialogClickListener3(this, 17, editText));
                    builder.setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(6));
                    builder.show();
                    return;
                }

                if (which == 2) {
                    // Passed to the save listener and run with code 12 after the settings are
                    // stored, so the caller can refresh.
                    ActionRunnable2 onSave = new ActionRunnable2(12, this);

                    LayoutInflater inflater = map.getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.geojson_defaultpaint, null);
                    EditText fillAlphaEdit = (EditText) dialogView.findViewById(R.id.edtGjAlpha1);
                    EditText outlineAlphaEdit = (EditText) dialogView.findViewById(R.id.edtGjAlpha2);
                    CheckBox pointLabelCheck = (CheckBox) dialogView.findViewById(R.id.chkGjMarkerLabel);
                    CheckBox polygonLabelCheck = (CheckBox) dialogView.findViewById(R.id.chkGjPolygonLabel);
                    CheckBox lineLabelCheck = (CheckBox) dialogView.findViewById(R.id.chkGjLineStringLabel);
                    SeekBar pointScaleSeek = (SeekBar) dialogView.findViewById(R.id.seekGjMarkerScale);
                    TextView pointScaleLabel = (TextView) dialogView.findViewById(R.id.txtGjMarkerScale);
                    final CheckBox boldCheck = (CheckBox) dialogView.findViewById(R.id.chkGjOverwritePoint);
                    final CheckBox italicCheck = (CheckBox) dialogView.findViewById(R.id.chkGjOverwriteLine);
                    final CheckBox shadowCheck = (CheckBox) dialogView.findViewById(R.id.chkGjOverwriteFill);

                    AlertDialog.Builder builder = new AlertDialog.Builder(map);
                    builder.setTitle(paint.name);
                    builder.setView(dialogView);
                    // The save listener keeps references to the views and reads their values only
                    // when OK is pressed, so filling them after show() below still takes effect.
                    GjSettingsSaveListener saveListener = new GjSettingsSaveListener(
                            fillAlphaEdit, paint, outlineAlphaEdit, dialogView,
                            pointLabelCheck, polygonLabelCheck, lineLabelCheck,
                            pointScaleSeek, boldCheck, italicCheck, shadowCheck,
                            map, onSave);
                    builder.setPositiveButton(R.string.dialog_ok, saveListener);
                    builder.setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(27));
                    AlertDialog alertDialog = builder.show();

                    ImageButton colorButton = (ImageButton) dialogView.findViewById(R.id.bmeBtnColor);
                    // pinIndex -1 means no pin and shows the empty pin image; any other value
                    // indexes CommonGraphics.pinDrawableIds directly.
                    int textSize = paint.pinIndex;
                    int colorRes = R.drawable.pin_none;
                    if (textSize != -1) {
                        int[] colorIds = CommonGraphics.pinDrawableIds;
                        colorRes = colorIds[textSize];
                    }
                    colorButton.setImageResource(colorRes);
                    colorButton.setOnClickListener(new ClickHandler(map, 8, paint));
                    fillAlphaEdit.setText(String.valueOf(paint.alpha));
                    outlineAlphaEdit.setText(String.valueOf(paint.outlineAlpha));

                    int[] colorValueIds = {R.id.disptrackset_btncol1, R.id.disptrackset_btncol2};
                    Button colorBtn1 = (Button) dialogView.findViewById(colorValueIds[0]);
                    Button colorBtn2 = (Button) dialogView.findViewById(colorValueIds[1]);
                    TextView[] colorTexts = new TextView[] {
                            (TextView) dialogView.findViewById(R.id.disptrackset_col1),
                            (TextView) dialogView.findViewById(R.id.disptrackset_col2)
                    };
                    // Index 0 is the line colour button, showing paint.color; index 1 is the
                    // outline colour, showing paint.outlineColor. Each listener gets the shared
                    // text array and its index so it can recolour its label.
                    for (int i = 0; i < 2; i++) {
                        boolean useLine = i == 0;
                        Button targetButton = i == 0 ? colorBtn1 : colorBtn2;
                        targetButton.setOnClickListener(new ChoiceClickListener2(map, colorTexts, i, paint));
                        int textColor = useLine ? paint.color : paint.outlineColor;
                        colorTexts[i].setTextColor(textColor);
                    }
                    // Width choices offered by the width picker; above 6 they step by 2.
                    String[] widthLabels = {"1", "2", "3", "4", "5", "6", "8", "10", "12", "14", "16", "18", "20", "22", "24", "26", "28", "30"};
                    View widthButton = dialogView.findViewById(R.id.disptrackset_btnwidth1);
                    widthButton.setOnClickListener(new AutoHideCloseListener(widthLabels, paint, map, 7, false));

                    int[] dashedIds = {R.id.radGjMD1, R.id.radGjMD2};
                    // A boolean picks the radio: false checks the first button, true the second;
                    // the rounded pair below follows the same rule.
                    RadioButton dashedButton = (RadioButton) dialogView.findViewById(dashedIds[paint.dashed ? 1 : 0]);
                    dashedButton.setChecked(true);

                    int[] roundedIds = {R.id.radGjTD1, R.id.radGjTD2};
                    RadioButton roundedButton = (RadioButton) dialogView.findViewById(roundedIds[paint.rounded ? 1 : 0]);
                    roundedButton.setChecked(true);

                    boolean isVisible = paint.visible;
                    // A layer not yet marked visible has no stored property names, so they are
                    // parsed here within the click, sorted and de-duplicated in the TreeSet, saved
                    // with the flag set, then reloaded into the in-memory paint.
                    if (!isVisible) {
                        MainAct appCtx = map;
                        Context ctx = appCtx.getApplicationContext();
                        GeoJsonParser parser = new GeoJsonParser(ctx, 1.0f);
                        int id = paint.id;
                        GeoJsonParser.log("parseAndSavePropNames");
                        // Collected through MultiCallback mode 28 while parseById walks the
                        // feature data with option 30.
                        TreeSet<String> propNames = new TreeSet<>();
                        MultiCallback callback = new MultiCallback(28, propNames);
                        parser.parseById(id, 30, callback);
                        String[] names = new String[propNames.size()];
                        propNames.toArray(names);
                        Context context = parser.context;
                        PaintConfig stored = GeoJsonUtil.loadGeoJsonInfo(context, id);
                        stored.options = names;
                        stored.visible = true;
                        stored.id = id;
                        GeoJsonUtil.saveGeoJsonMeta(context, stored);
                        GeoJsonParser.log(" ->propNames saved.");
                        PaintConfig updated = GeoJsonUtil.loadGeoJsonInfo(appCtx, paint.id);
                        paint.options = updated.options;
                        paint.visible = updated.visible;
                    }

                    // The three label rows (point, polygon, line) share one layout, so parallel
                    // arrays index the matching checkbox, flag, block, edit field, stored key,
                    // choice button and title by the same i.
                    CheckBox[] labelChecks = new CheckBox[] {pointLabelCheck, polygonLabelCheck, lineLabelCheck};
                    boolean[] labelFlags = new boolean[] {paint.showPointLabel, paint.showPolygonLabel, paint.showLineLabel};
                    int[] labelBlockIds = new int[] {R.id.llGjMarkerLabel, R.id.llGjPolygonLabel, R.id.llGjLineStringLabel};
                    int[] propEditIds = new int[] {R.id.edtGjMarkerLabelPropName, R.id.edtGjPolygonLabelPropName, R.id.edtGjLineStringLabelPropName};
                    String[] propValues = new String[] {paint.pointLabelKey, paint.polygonLabelKey, paint.lineLabelKey};
                    int[] propChoiceIds = new int[] {R.id.btnGjMarkerLabelPropChoice, R.id.btnGjPolygonLabelPropChoice, R.id.btnGjLineStringLabelPropChoice};
                    int[] titleIds = new int[] {R.id.txtGjMarkerLabelTitle, R.id.txtGjPolygonLabelTitle, R.id.txtGjLineStringLabelTitle};

                    for (int i = 0; i < 3; i++) {
                        CheckBox check = labelChecks[i];
                        boolean flag = labelFlags[i];
                        int blockId = labelBlockIds[i];
                        check.setChecked(flag);

                        View block = dialogView.findViewById(blockId);
                        // The checkbox carries its label block as a tag so the shared toggle
                        // listener can show or hide that block without other state.
                        check.setTag(block);
                        check.setOnCheckedChangeListener(new VisibilityToggleListener2());
                        int visibility = check.isChecked() ? View.VISIBLE : View.GONE;
                        block.setVisibility(visibility);

                        EditText propEdit = (EditText) dialogView.findViewById(propEditIds[i]);
                        String propValue = propValues[i];
                        // The key "(FileName)" means the label is the file name rather than a
                        // property, so the property field is hidden and the title changes.
                        boolean isFileName = "(FileName)".equals(propValue);
                        int editVisibility = isFileName ? View.GONE : View.VISIBLE;
                        propEdit.setVisibility(editVisibility);
                        propEdit.setText(propValue);

                        Button choiceButton = dialogView.findViewById(propChoiceIds[i]);
                        // The property picker appears only when at least one property name is
                        // stored for the layer.
                        int choiceVisibility = paint.options.length > 0 ? View.VISIBLE : View.GONE;
                        choiceButton.setVisibility(choiceVisibility);

                        TextView titleView = dialogView.findViewById(titleIds[i]);
                        int titleRes = isFileName ? R.string.gju_label_filename_t : R.string.gjdpx_propname;
                        String title = map.getString(titleRes);
                        titleView.setText(title);

                        ButtonClickListener clickListener = new ButtonClickListener(paint, map, propEdit, titleView);
                        choiceButton.setOnClickListener(clickListener);
                    }

                    // Attached before setProgress so the scale label is updated for the initial
                    // value too.
                    SeekBarLabelListener seekListener = new SeekBarLabelListener(0, map, pointScaleLabel);
                    pointScaleSeek.setOnSeekBarChangeListener(seekListener);
                    int maxItems = paint.iconScale;
                    pointScaleSeek.setProgress(maxItems);

                    boolean bold = paint.forceDefaultPin;
                    boldCheck.setChecked(bold);
                    boolean italic = paint.ignoreLineStyle;
                    italicCheck.setChecked(italic);
                    boolean shadow = paint.ignoreFillStyle;
                    shadowCheck.setChecked(shadow);

                    Window window = alertDialog.getWindow();
                    // Mode 3 keeps the soft keyboard hidden when the dialog opens, even though it
                    // holds text fields.
                    window.setSoftInputMode(3);
                    return;
                }

                if (which == 3) {
                    LayoutInflater inflater = map.getLayoutInflater();
                    View exportView = inflater.inflate(R.layout.geojson_export, null);
                    EditText exportName = (EditText) exportView.findViewById(R.id.exp_savename);

                    String base = paint.name;
                    // Colons and slashes become dashes, and ".geojson" is appended unless the name
                    // already ends, ignoring case, in ".json" or ".geojson": "Route: A/B" becomes
                    // "Route- A-B.geojson".
                    String safeName = base.replace(":", "-").replace("/", "-");
                    String lower = safeName.toLowerCase();
                    boolean hasGeoJson = lower.endsWith(".json");
                    if (!hasGeoJson) {
                        String lower2 = safeName.toLowerCase();
                        hasGeoJson = lower2.endsWith(".geojson");
                    }
                    if (!hasGeoJson) {
                        safeName = safeName.concat(".geojson");
                    }
                    exportName.setText(safeName);

                    File geoFile = GeoJsonUtil.getGeoJsonFile(map, paint.id);

                    AlertDialog.Builder builder = new AlertDialog.Builder(map);
                    builder.setIcon(android.R.drawable.ic_menu_save);
                    builder.setTitle(R.string.ba_csvexp_btn1);
                    builder.setView(exportView);
                    // Both export buttons share one listener class; the argument order picks the
                    // constructor and so the export action for each button.
                    builder.setPositiveButton(R.string.ba_csvexp_btn1, new ExportDialogClickListener(exportName, map, geoFile));
                    builder.setNeutralButton(R.string.ba_csvexp_btn2, new ExportDialogClickListener(exportName, geoFile, map));
                    builder.setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(8));
                    builder.show();

                    View btnFolder = exportView.findViewById(R.id.btnFolderPick);
                    // Set up after show() because the folder button sits in the shown layout; the
                    // tag and code 26 route the folder-pick result back to this export.
                    GeoJsonUtil.setupSafButton(map, btnFolder, "[SAF@GJEXPORT]", 26);
                    return;
                }

                if (which == 4) {
                    BookmarkSync sync = new BookmarkSync(map);
                    // Upload needs a companion package at version 201 or later; otherwise the user
                    // is offered a store link and nothing is uploaded.
                    boolean ok = AppUtil.isPackageAtLeast(201, map, "com.selrovio.kmicloud");
                    if (!ok) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(map);
                        builder.setMessage(R.string.ku_json_require);
                        androidx.preference.DialogAnswerListener actionListener = new androidx.preference.DialogAnswerListener(3, map);
                        builder.setPositiveButton(R.string.ku_open_play, actionListener);
                        builder.setNegativeButton(R.string.dialog_close, new DialogChoiceListener(16));
                        builder.show();
                        return;
                    }

                    String saveTitle = map.getString(R.string.yrrx_savegpx1);
                    Dialog progress = BookmarkStorage.createProgressDialog(map, saveTitle);
                    progress.show();
                    // ActivityState mode 1 pairs the sync helper with this layer and the progress
                    // dialog, and runs on a background thread.
                    ActivityState state = new ActivityState(sync, map, paint, progress, 1);
                    BookmarkStorage.runInBackground(state);
                    return;
                }

                if (which == 5) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(map);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle(R.string.dialog_confirm);
                    String message = map.getString(R.string.bl_delete_single, paint.name);
                    builder.setMessage(message);
                    // The confirm listener gets this handler so it can read the layer and host
                    // from the dep slots when deleting.
                    DialogClickListener okListener = new DialogClickListener(28, this);
                    builder.setPositiveButton(R.string.dialog_ok, okListener);
                    builder.setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(7));
                    builder.show();
                    return;
                }
                return;
            }

            case 3: {
                int[] colorIds = TileMapUtil.colorButtonIds;
                View view = (View) dep0;
                int i = 0;
                // Each colour button stores its colour as an Integer tag; they are copied in order
                // into the target's S array, so both arrays must have matching length and order.
                while (i < colorIds.length) {
                    View v = view.findViewById(colorIds[i]);
                    Object tag = v.getTag();
                    int color = (Integer) tag;
                    BookmarkLabelApplier target = (BookmarkLabelApplier) dep2;
                    int[] state = (int[]) target.S;
                    state[i] = color;
                    i++;
                }
                // Width buttons follow the same rule, filling the target's K array by position.
                while (index < TileMapUtil.widthButtonIds.length) {
                    int id = TileMapUtil.widthButtonIds[index];
                    View v = view.findViewById(id);
                    Object tag = v.getTag();
                    int widthValue = (Integer) tag;
                    BookmarkLabelApplier target = (BookmarkLabelApplier) dep2;
                    int[] state = (int[]) target.K;
                    state[index] = widthValue;
                    index++;
                }
                EditText editText = (EditText) dep3;
                String text = editText.getText().toString();
                try {
                    int value = Integer.parseInt(text);
                    // Only whole numbers from 0 to 255 replace the alpha; text such as "300", "-1"
                    // or "abc" leaves the previous value. For example "128" is stored.
                    if (value >= 0) {
                        if (value <= 255) {
                            ((BookmarkLabelApplier) dep2).i = value;
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
                Activity activity = (Activity) dep4;
                BookmarkLabelApplier target = (BookmarkLabelApplier) dep2;
                // Saved only after every field is updated, then dep1 runs so the caller can redraw
                // with the new relief settings.
                TileMapUtil.saveReliefSettings(activity, target);
                DialogActionRunnable dialogTask = (DialogActionRunnable) dep1;
                dialogTask.run();
                return;
            }

            case 4: {
                Spinner spinner = (Spinner) dep2;
                int pos = spinner.getSelectedItemPosition();
                String[] labels = TrackPlayer.speedLabels;
                // The spinner position indexes the speed label array directly, so the spinner
                // entries must be in the same order.
                String label = labels[pos];
                GlesMapAct act = (GlesMapAct) dep0;
                DispSettingAct.putStringSetting(57, act, label);

                Spinner headingSpinner = (Spinner) dep4;
                int headingPos = headingSpinner.getSelectedItemPosition();
                int[] headingValues = (int[]) dep3;
                int headingValue = headingValues[headingPos];
                String headingLabel = String.valueOf(headingValue);
                // Both choices are written as strings under settings 57 and 58, then read back
                // below as integers with defaults 2 and 0 to refresh TrackPlayer's static camera
                // and heading values.
                DispSettingAct.putStringSetting(58, act, headingLabel);

                TextView labelView = (TextView) dep1;
                // The label shows the new camera mode after both settings are written.
                TrackPlayer.showCameraWorkLabel(act, labelView);

                int scale = DispSettingAct.getIntSetting(act, 57, 2);
                TrackPlayer.cameraWorkValue = scale;
                int heading = DispSettingAct.getIntSetting(act, 58, 0);
                TrackPlayer.headingMode = heading;
                return;
            }

            default: {
                Spinner spinner = (Spinner) dep0;
                int selected = spinner.getSelectedItemPosition();
                String[] folderIds = (String[]) dep2;
                // Position 0 stands for no folder and yields an empty id; other positions index
                // the folder id array.
                String folderId = selected == 0 ? "" : folderIds[selected];

                UploadDialogTask task = (UploadDialogTask) dep1;
                String accountId = "";
                // The account spinner is read only when the task enabled it; otherwise, or at
                // position 0, the account id stays empty.
                if (task.spinnerEnabled) {
                    Spinner accountSpinner = (Spinner) dep3;
                    int accountPos = accountSpinner.getSelectedItemPosition();
                    if (accountPos != 0) {
                    String[] accountIds = (String[]) dep4;
                    accountId = accountIds[accountPos];
                    }
                }

                // The upload target comes from the task's host state: its activity and its
                // PaintConfig, whose id locates the GeoJSON file.
                ActivityState bookmarkTask = task.host;
                Activity activity = (Activity) bookmarkTask.activity;
                Object bookmark = bookmarkTask.target;
                PaintConfig paint = (PaintConfig) bookmark;
                int id = paint.id;
                File geoFile = GeoJsonUtil.getGeoJsonFile(activity, id);

                Activity ctx = (Activity) bookmarkTask.activity;
                DetachSafeProgressDialog progress = DialogUtil.showProgress(ctx, R.string.yrrx_savegpx1, ctx);
                // ActionRunnable gets this handler, the file, both ids and the progress dialog, so
                // it can upload in the background and close the dialog.
                ActionRunnable action = new ActionRunnable(this, geoFile, folderId, accountId, progress);
                BookmarkStorage.runInBackground(action);
                return;
            }
        }
    }
}
