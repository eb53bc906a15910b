/*
 * Handles view clicks, with kind choosing the action and target holding the one object that action
 * needs. Several kinds simply run a task object; others end bookmark editing on the map, show a QR
 * image, open a style dialog, reset a seek bar, toggle group selection, open a link, switch tile
 * layers, toggle a map mode or scroll to the top. Kind 1 is attached to the back button that
 * DialogClickHandler3 sets up when bookmark editing starts.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.dispatch.DispatchTask;
import app.dispatch.HttpRequestBuilder;
import app.dispatch.UiTask;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TileMapView;
import com.selrovio.chizroid.YahooMapView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public final class ViewClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ViewClickHandler(int kind, Object f) {
        this.kind = kind;
        this.target = f;
    }

    @Override
    public final void onClick(View arg0) {
        int kind = this.kind;
        Object f0 = this.target;
        switch (kind) {
            case 0: {
                BookmarkTask2 adapter = (BookmarkTask2) f0;
                adapter.run();
                return;
            }
            case 1: {
                BookmarkEditor editor = (BookmarkEditor) f0;
                MainAct mainAct = editor.mainActivity;
                if (mainAct != null) {
                    // Only an installed auxController is reset; it is then cleared from the
                    // activity and the overlay is redrawn without it.
                    BookmarkEditor editor2 = mainAct.auxController;
                    if (editor2 != null) {
                        editor2.reset();
                        editor.mainActivity.auxController = null;
                        editor.mainActivity.refreshOverlay();
                    }
                }
                return;
            }
            case 2: {
                DispatchTask task = (DispatchTask) f0;
                UiTask tasktemp = (UiTask) task.context;
                Object context = tasktemp.primary;
                // The bitmap from the dispatch task is saved as qr.png in the activity's cache dir
                // and opened with the waypoint name as title; the subject text depends on whether
                // the host is the bookmark activity.
                File file = new File(((Activity) context).getCacheDir(), "qr.png");
                Bitmap bmp = (Bitmap) task.payload;
                BookmarkStorage.saveBitmapPng(bmp, file);
                Object name = tasktemp.secondary;
                String title = ((Waypoint) name).name;
                Context activityContext = (Activity) context;
                int subId;
                if (activityContext instanceof BookmarkAct) {
                    subId = R.string.be_qrcode_subject1;
                } else {
                    subId = R.string.be_qrcode_subject2;
                }
                Context ctx = (Activity) context;
                String qrTitle = ctx.getString(subId);

                AppUtil.openImageViewer(ctx, file, title, qrTitle);
                break;
            }
            case 3: {
                GeoJsonFigureEditor gfe = (GeoJsonFigureEditor) f0;
                GeoJsonFigureEditor.showStyleDialog(gfe.activity, gfe.mode, 0, null);
                break;
            }
            case 4: {
                GpxManageTask task = (GpxManageTask) f0;
                task.run();
                break;
            }
            case 5: {
                ((SeekBar) f0).setProgress(100);
                break;
            }
            case 6: {
                // select all items of the group, or clear them when all are already checked
                GroupListAdapter adapter = (GroupListAdapter) ((GroupListDialog) f0).adapter;
                GroupListDialog adapterTemp = adapter.dialog;
                int allMarked = 0;

                // Counts how many group items are already in the checked set: with 3 items and 2
                // checked, 2 < 3 so all are added, while 3 of 3 removes them all.
                for (Object f : adapterTemp.checked) {
                    int len = adapter.items.size();
                    boolean result = false;
                    for (int i = 0; i < len; i++) {
                        if (adapter.items.get(i).equals(f)) {
                            result = true;
                            break;
                        }
                    }

                    if (result) {
                        allMarked++;
                    }
                }

                int size = adapter.items.size();
                HashSet<String> mchecked = adapterTemp.checked;
                // An empty item list gives 0 < 0 as false, so the remove branch runs and changes
                // nothing.
                if (allMarked < size) {
                    mchecked.addAll(adapter.items);
                } else {
                    int len = adapter.items.size();
                    for (int i = 0; i < len; i++) {
                        mchecked.remove(adapter.items.get(i));
                    }
                }
                // Every registered observer is told the data changed so the list redraws with the
                // new check state.
                for (DataSetObserver observer : (HashSet<DataSetObserver>) adapter.observers) {
                    observer.onChanged();
                }
                break;
            }
            case 7: {
                ImageZoomRunnable zoom = (ImageZoomRunnable) f0;
                zoom.run();
                break;
            }
            case 8: {
                // Kinds 7 and 8 run the same code; any difference between them lies in the
                // runnable passed.
                ImageZoomRunnable zoom = (ImageZoomRunnable) f0;
                zoom.run();
                break;
            }
            case 9: {
                TextView tv = (TextView) arg0;
                String url = (String) tv.getTag();
                // The URL is read from the view's tag; an empty or missing tag does nothing,
                // otherwise the text is recoloured and a VIEW intent is started from the adapter's
                // activity.
                if (!TextUtils.isEmpty(url)) {
                    tv.setTextColor(SearchResultAdapter.colorDescription);
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(url));
                    SearchResultAdapter adapter = (SearchResultAdapter) f0;
                    Activity activity = adapter.activity;
                    activity.startActivity(intent);
                }
                break;
            }
            case 10: {
                TileMapView.logDebug("btnLay");
                TileMapView mapView = (TileMapView) f0;
                AppUtil.checkVbdi4App(mapView.mainActivity);
                TileMapRefreshRunnable runnableA = new TileMapRefreshRunnable(this, 0);
                TileMapRefreshRunnable runnableB = new TileMapRefreshRunnable(this, 1);
                SharedPreferences startPrefs = PreferenceManager.getDefaultSharedPreferences(mapView.mainActivity);
                // The layer setting is stored as a string; a value that does not parse is treated
                // as 0.
                String currentVal = startPrefs.getString("PK_WMT_LAYB", String.valueOf(0));

                int[] arr = GeoUtil.powersOfTwo;
                int index = 0;
                try {
                    index = Integer.parseInt(currentVal);
                } catch (NumberFormatException ignored) {
                }

                // With 0 a tile map selection dialog is shown first, preselecting the current map
                // or the first entry if it is not found, with runnableA as its callback; any other
                // value runs runnableA at once.
                if (index == 0) {
                    MainAct activity = mapView.mainActivity;
                    StatusInfo status = TileMapUtil.loadSelectedSettings(activity);
                    ArrayList<CellSourceParser> showNamesList = TileMapUtil.loadTileMapList(activity, true);
                    Pair<String[], int[]> showNames2Tuple = TileMapUtil.splitEntries(showNamesList);

                    String[] showNames2 = showNames2Tuple.first;
                    int[] showIds2 = showNames2Tuple.second;
                    index = GeoUtil.indexOfInt(showIds2, status.count);
                    if (index < 0) {
                        index = 0;
                    }

                    GroupListDialog dialog = new GroupListDialog(activity, 3, showNames2, showIds2, index);
                    HttpRequestBuilder task2 = new HttpRequestBuilder(showIds2, showNamesList, status, activity, runnableB, 4);
                    String defTitle = activity.getString(R.string.gdiimp_chkwmt);
                    dialog.callback = runnableA;
                    dialog.okLabel = defTitle;
                    dialog.show(activity, task2, null, null, false);

                } else {
                    runnableA.run();
                }
                break;
            }
            case 11: {
                ((ViewClickHandler2) f0).onClick(arg0);
                break;
            }
            case 12: {
                //YMap Smooth切り替えボタン
                YahooMapView mapView = (YahooMapView) f0;
                int smoothMapType = mapView.mapMode;
                // Mode 0 switches to 1 and any other mode switches to 0; moveBy(0, 0) is then
                // called without shifting the map.
                if (smoothMapType == 0) {
                    mapView.setMapMode(1);
                } else {
                    mapView.setMapMode(0);
                }
                mapView.moveBy(0, 0);
                break;
            }
            case 13: {
                ScrollView sv = (ScrollView) f0;
                sv.smoothScrollTo(0, 0);
                break;
            }
            default: {
                // Every kind above 13 runs target as a BackgroundTask.
                BackgroundTask task2 = (BackgroundTask) f0;
                task2.run();
                break;
            }
        }
    }
}
