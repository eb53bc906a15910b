/*
 * Reacts to tab switches in two dialogs hosted by MainAct, with the behaviour chosen by kind,
 * which only the constructor overload sets. Kind 0 serves BookmarkEntry's dialog: tab2 is set up
 * through setupT2Tab, and tab3 loads its route list in the background once, behind a progress
 * dialog. Kind 1 serves the map selection dialog: tab2 creates or reuses the activity's
 * BatchLoader, wires it to the tab's list and buttons and refreshes it, while tab3 and tab4
 * inflate their ViewStub content on first selection and fill it with settings buttons or
 * ExternalMapUtil's import controls. Other tab ids are ignored.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.selrovio.chizroid.BatchDownloaderService;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.TreeSet;

public final class MapTabChangeListener implements android.widget.TabHost.OnTabChangeListener {
    /**
     * 1 when built with (MainAct, AlertDialog, View) and 0 when built with (MainAct, View,
     * AlertDialog); the overloads differ only in argument order, so swapping the last two
     * arguments switches the behaviour.
     */
    public final int kind;
    public final MainAct act;
    public final AlertDialog dialog;
    public final View view;

    public MapTabChangeListener(MainAct mainAct, AlertDialog dialog, View view) {
        this.kind = 1;
        this.act = mainAct;
        this.dialog = dialog;
        this.view = view;
    }

    public final void onTabChanged(String str) {
        switch (this.kind) {
            case 0:
                BookmarkEntry.logDebug("tab:" + str);
                try {
                    // tab2 is set up again through setupT2Tab on every selection.
                    if ("tab2".equals(str)) {
                        BookmarkEntry.setupT2Tab(this.act, this.view);
                        return;
                    } else if ("tab3".equals(str)) {
                        BookmarkEntry.dialogState.routeList = (ListView) this.view.findViewById(R.id.lvBmDispT3);
                        // A null routeAdapter marks the list as not yet built; once it is
                        // non-null, later visits to tab3 start no new load.
                        if (BookmarkEntry.dialogState.routeAdapter == null) {
                            BookmarkEntry.logDebug("build T3");
                            DetachSafeProgressDialog basicDetachSafeProgressDialog = BookmarkStorage.createProgressDialog(this.act, this.act.getString(R.string.yrrx_savegpx1));
                            basicDetachSafeProgressDialog.show();
                            // The open progress dialog is handed to MapItemsLoader kind 1, which
                            // BookmarkStorage.runInBackground starts.
                            BookmarkStorage.runInBackground(new MapItemsLoader(this.act, basicDetachSafeProgressDialog, 1));
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    // Any exception while setting up either tab closes the whole dialog.
                    this.dialog.dismiss();
                    return;
                }
            default:
                MainAct.logDebug("tab:" + str);
                // z2 stays true while the download service is active. The tab2
                // list click listener receives it.
                boolean z2 = true;
                if ("tab2".equals(str)) {
                    // Without a running download service, any batch left on an existing loader is
                    // finished and z2 drops to false before the list is wired.
                    if (!BatchDownloaderService.isRunning(this.act)) {
                        if (this.act.tileSourceSettings != null) {
                            this.act.tileSourceSettings.finishBatch();
                        }
                        z2 = false;
                    }
                    if (this.act.tileSourceSettings == null) {
                        // The same BatchLoader is kept on the activity and reused across
                        // selections; it is only created when missing.
                        this.act.tileSourceSettings = new BatchLoader(this.act);
                    }
                    BatchLoader batchLoader = this.act.tileSourceSettings;
                    AlertDialog alertDialog = this.dialog;
                    View view = this.view;
                    // Every selection rebinds the loader to this dialog and its views, since a
                    // reused loader may still point at an earlier dialog.
                    batchLoader.dialog = alertDialog;
                    batchLoader.listView = (ListView) view.findViewById(R.id.bl_list);
                    batchLoader.listView.setOnItemClickListener(new BatchListItemClickListener(batchLoader, z2, alertDialog));
                    batchLoader.bottomView = view.findViewById(R.id.llBottomContents);
                    batchLoader.listView.setOnScrollListener(new androidx.appcompat.app.BatchListScrollListener(batchLoader, view));
                    batchLoader.listView.setOnTouchListener(new MultiTouchListener(1, batchLoader));
                    view.findViewById(R.id.btnBottomBatch).setOnClickListener(new ClickHandler(batchLoader, view, 1, false));
                    // Each visit clears the selection, leaves select mode and shows the browse
                    // controls and bottom bar.
                    batchLoader.selectedIndices = new TreeSet();
                    batchLoader.selectMode = false;
                    batchLoader.browseControls = view.findViewById(R.id.llBottomUnstable);
                    batchLoader.browseControls.setVisibility(0);
                    batchLoader.bottomView.setVisibility(0);
                    view.findViewById(R.id.btnBottomSort).setOnClickListener(new BatchActionClickListener(batchLoader, 6));
                    batchLoader.button = (Button) view.findViewById(R.id.btnBottomRefresh);
                    batchLoader.button.setOnClickListener(new BatchActionClickListener(batchLoader, 7));
                    // populateList runs last, after the list listeners and bottom controls are in
                    // place.
                    batchLoader.populateList();
                    return;
                } else if ("tab4".equals(str)) {
                    // After inflation the stub is replaced by the view with id vsmap_select_t4, so
                    // finding it means the tab is already built; a ViewStub cannot be inflated
                    // twice.
                    if (this.view.findViewById(R.id.vsmap_select_t4) != null) {
                        MainAct.logDebug("Skip inf");
                        return;
                    }
                    ((ViewStub) this.view.findViewById(R.id.map_select_t4_stub)).inflate();
                    ExternalMapUtil.fillImportDialog(this.act, this.dialog, this.view.findViewById(R.id.vsmap_select_t4));
                    return;
                } else if ("tab3".equals(str)) {
                    // Same one-time inflation guard as tab4.
                    if (this.view.findViewById(R.id.vsmap_select_t3) != null) {
                        MainAct.logDebug("Skip inf");
                        return;
                    }
                    ((ViewStub) this.view.findViewById(R.id.map_select_t3_stub)).inflate();
                    View findViewById = this.view.findViewById(R.id.vsmap_select_t3);
                    findViewById.findViewById(R.id.mapmode_set_cacheman).setOnClickListener(new ActionClickListener3(this.act, 7));
                    Button button = (Button) findViewById.findViewById(R.id.mapmode_managestorage);
                    // z2 is still true on this path, so the storage button is enabled exactly when
                    // ui.MapState.areaOverlay is null.
                    button.setEnabled(ui.MapState.areaOverlay != null ? false : z2);
                    button.setOnClickListener(new MenuActionListener(this.act, this.dialog, 13));
                    findViewById.findViewById(R.id.mapmode_set_expire_c).setOnClickListener(new ActionClickListener3(this.act, 8));
                    findViewById.findViewById(R.id.mapmode_set_expire_w).setOnClickListener(new ActionClickListener3(this.act, 9));
                    findViewById.findViewById(R.id.mapmode_set_expire_o).setOnClickListener(new ActionClickListener3(this.act, 10));
                    findViewById.findViewById(R.id.mapmode_set_recache_button_show).setOnClickListener(new ActionClickListener3(this.act, 11));
                    findViewById.findViewById(R.id.mapmode_mapzoomlevel).setOnClickListener(new ActionClickListener3(this.act, 12));
                    // z2 is reused here for the offline map setting that the freeze toggle shows.
                    z2 = SettingsStore.isMapViewOffline(this.act);
                    ToggleButton toggle = (ToggleButton) findViewById.findViewById(R.id.cachem_tgl_freeze);
                    toggle.setChecked(z2);
                    toggle.setOnClickListener(new ClickHandler(this.act, toggle, 12, false));
                    return;
                } else {
                    return;
                }
        }
    }

    public MapTabChangeListener(MainAct mainAct, View view, AlertDialog alertDialog) {
        this.kind = 0;
        this.act = mainAct;
        this.view = view;
        this.dialog = alertDialog;
    }
}
