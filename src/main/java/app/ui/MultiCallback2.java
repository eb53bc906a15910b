/*
 * Serves as one callback object for many screens. Each interface method casts target to the type
 * it expects, so an instance only works for the callbacks that match the target it was built with.
 * The kind field matters only in onText. Static helpers load genres (from the preference cache,
 * then the remote API, then a built-in list) and filter search results by saved exclusion
 * conditions. Other callbacks save GPX custom data, reload edited tracks, report import progress,
 * open downloaded files as bookmarks, close a measurement segment, update capacity entries, and
 * confirm copying data to the SD card.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import androidx.preference.Preference;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.TorvetroInitAct;
import com.selrovio.chizroid.TorvetroListAct;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import filter.SelectionState;
import app.ui.StringUtil;
import torvetro.Genre;
import torvetro.TorvetroApi;
import torvetro.TorvetroItem;

public final class MultiCallback2 implements IndexFilter, DownloadCallback, ResultCallback, IndexCallback, ResultCallback4, HashMapCallback, Preference.OnPreferenceClickListener, TextCallback, ViewClickHandler2 {
    public final int kind;
    /**
     * Holds the object each callback casts to; it is null when built by the no-argument
     * constructor.
     */
    public Object target;

    public MultiCallback2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Reads the YRGENRE cache, whose keys are genre ids as strings and whose values are names.
     * Only an empty cache triggers the API call, and its result replaces the whole cache. A failed
     * or empty call falls through to the built-in list.
     */
    public static List loadGenres(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("YRGENRE", 0);
        ArrayList list = new ArrayList();
        List result = list;
        Map all = prefs.getAll();
        if(all != null && !all.isEmpty()) {
            for(Map.Entry entry : (Set<Map.Entry>) all.entrySet()) {
                int id = Integer.parseInt((String) entry.getKey());
                String name = (String) entry.getValue();
                list.add(new Genre(name, id));
            }

            logFilter("gdcache loaded:" + list.size());
        }

        if(list.isEmpty()) {
            String token = TorvetroInitAct.getSavedToken(context);
            if(token != null) {
                TorvetroApi api = new TorvetroApi(token, 2);
                logFilter("API gd");

                try {
                    Genre[] genres = api.getGenres();
                    logFilter(" ->success:" + genres.length);
                    result = Arrays.asList(genres);
                    SharedPreferences.Editor editor = context.getSharedPreferences("YRGENRE", 0).edit();
                    editor.clear();
                    int count = genres.length;

                    for(int i = 0; i < count; ++i) {
                        Genre genre = genres[i];
                        editor.putString(String.valueOf(genre.id), genre.name);
                    }

                    editor.commit();
                } catch (Exception e) {
                    logFilter(e.toString());
                }
            }
        }

        // Built-in genre list when neither the cache nor the API gave any
        if(result.isEmpty()) {
            list = new ArrayList();
            result = list;
            list.add(new Genre("ハイキング", 1));
            list.add(new Genre("雪山ハイキング", 11));
            list.add(new Genre("無雪期ピークハント／縦走", 2));
            list.add(new Genre("積雪期ピークハント／縦走", 3));
            list.add(new Genre("トレイルラン", 10));
            list.add(new Genre("沢登り", 4));
            list.add(new Genre("アルパインクライミング", 5));
            list.add(new Genre("フリークライミング", 6));
            list.add(new Genre("アイスクライミング", 7));
            list.add(new Genre("山滑走", 8));
            list.add(new Genre("ゲレンデ滑走", 9));
            list.add(new Genre("講習／トレーニング", 20));
            list.add(new Genre("キャンプ等、その他", 100));
            logFilter("use default gd:" + list.size());
        }

        return result;
    }

    public static void logCanceled() {
        if(MainAct.debugMode) {
            Log.d("**chiz ImageCacheStor", "CANCELED");
        }

    }

    public static ArrayList filterTracks(TorvetroListAct act, TorvetroItem[] items) {
        SelectionState conditions = loadConditions(act);
        ArrayList result = new ArrayList(items.length);

        for(TorvetroItem item : items) {
            // An item is kept unless empty items are excluded and it has no images, or its genre
            // id is excluded. For example, with id 4 excluded, a genre-4 item with 3 images is
            // dropped.
            if((!conditions.excludeEmpty || item.imageCount != 0) && !((HashSet) conditions.excludedIds).contains(item.genre.id)) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Each stored value must be a Boolean, and ids stored as false are left out of the excluded
     * set.
     */
    public static SelectionState loadConditions(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("YRCOND", 0);
        SelectionState conditions = new SelectionState();
        conditions.excludedIds = new HashSet();
        Map all = prefs.getAll();
        if(all != null && !all.isEmpty()) {
            for(Map.Entry entry : (Set<Map.Entry>) all.entrySet()) {
                int key = Integer.parseInt((String) entry.getKey());
                boolean checked = (Boolean) entry.getValue();
                // Key -10 holds the flag, the other keys are ids
                if(key == -10) {
                    conditions.excludeEmpty = checked;
                } else if(checked) {
                    ((HashSet) conditions.excludedIds).add(key);
                }
            }
        }

        return conditions;
    }

    public static void logFilter(String message) {
        if(MainAct.debugMode) {
            Log.d("**chiz TorvetroFilter", message);
        }

    }

    @Override
    public final void onResult(HashMap map) {
        DialogClickListener2 listener = (DialogClickListener2)this.target;
        File file = AppUtils.getGpxCustomFile((GpxManageAct)listener.callback, listener.index);
        // An empty map deletes the custom file. Otherwise each entry is written as key, comma,
        // second array element, tab, so "a" mapped to {"x","y"} gives "a,y\t". The handler runs in
        // both cases.
        if(map.size() == 0) {
            if(file.exists()) {
                file.delete();
            }
        } else {
            StringBuilder builder = new StringBuilder();

            for(Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                builder.append(entry.getKey());
                builder.append(",");
                builder.append(((String[])entry.getValue())[1]);
                builder.append("\t");
            }

            BookmarkStorage.writeStringToFile(file, builder.toString(), false, false);
        }

        ((GpxManageTask)listener.handler).run();
    }

    @Override
    public final void onResult(String[] values, int position, String text, boolean force) {
        GpxActionClickListener listener = (GpxActionClickListener)this.target;
        GpxManageAct act = listener.activity;
        // Leaving a non-zero navigation mode reloads the groups before the full refresh.
        if(act.navMode != 0) {
            act.navMode = 0;
            act.reloadGroups();
        }

        act.refreshAll();

        try {
            TrackRecord record = TrackRecord.fromStrings(values);
            int index = act.findTrackIndex(record.category);
            // A reload is needed when forced or when the name differs from the first path, and the
            // category is either auto-loaded, or has a known MD5 and was not removed. Toggling the
            // track off then on reloads it.
            if((force || !record.name.equals(listener.paths[0])) && (act.autoLoaded.containsKey(record.category) || act.gpxMd5Set.contains(record.category) && !act.removedKeys.contains(record.category))) {
                GpxManageAct.logDebug("reload require:" + record.name);
                act.toggleTrack(index, false);
                act.toggleTrack(index, true);
                return;
            }
        } catch (Exception e) {
            // Parse or lookup failures are swallowed unless debug is enabled, in which case they
            // are rethrown.
            if(GpxManageAct.debugEnabled) {
                throw e;
            }
        }

    }

    @Override
    public final boolean accepts(int percent) {
        BackgroundTask4 task = (BackgroundTask4)this.target;
        Activity activity = (Activity) task.activity;
        String message = activity.getString(R.string.gsu_importprog) + "\n" + percent + "%";
        DetachSafeProgressDialog progress = (DetachSafeProgressDialog) task.callback;
        BookmarkStorage.setProgressMessage(activity, progress, message);
        // Returns false once the progress dialog has been dismissed, and true while it is shown.
        return !BookmarkStorage.isDialogDismissed(progress);
    }

    @Override
    public final void onDownloadComplete(String name, String type, File file, long size) {
        BackgroundTask2 task = (BackgroundTask2) ((TrackTaskRunnable) this.target).target;
        Intent intent = GpxUtil.createBookmarkIntent(((SaveGpxDialogListener) task.extra).activity, file, type, name, 0, 0, -1);
        SaveGpxDialogListener owner = (SaveGpxDialogListener) task.extra;
        List list = Collections.singletonList(intent);
        MainAct act = owner.activity;
        act.getClass();
        // Opening the bookmark touches views, so the one-intent list is handed to the UI thread.
        act.runOnUiThread(new DeferredTask(act, list, null, false));
    }

    public final void onComplete() {
        GeoMeasure measure = (GeoMeasure)this.target;
        int count = measure.pointCount;
        // The segment is keyed by the point count read before rollbackLastPoint, and spans from
        // the previous point to that count.
        measure.segments.put(count, new TrackSegment(count - 1, measure.pointCount, measure.pointCount));
        measure.rollbackLastPoint();
        measure.activity.refreshOverlay();
    }

    public final void updateList(MapCapacityType capacity) {
        ActionRunnable runnable = (ActionRunnable)this.target;
        ArrayList items = (ArrayList)runnable.tertiary;
        int type = capacity.capacityType;

        // Finds the first entry with the same capacity type, or -1 if there is none.
        int index = 0;
        while(true) {
            if(index >= items.size()) {
                index = -1;
                break;
            }
            if(((MapCapacityType)items.get(index)).capacityType == type) {
                break;
            }
            index++;
        }

        if(index >= 0) {
            items.remove(index);
        }

        // A new entry replaces any old one of its type, and an entry with startTime 0 only
        // removes. For example, types [1, 3] plus a type-3 entry with startTime 0 leave [1].
        if(capacity.startTime > 0L) {
            items.add(capacity);
        }

        // The UI thread gets a copy, so later additions or removals on items do not reach it.
        ArrayList copy = new ArrayList(items);
        RadioUpdateRunnable update = new RadioUpdateRunnable(this, copy, 0);
        ((MainAct)runnable.primary).runOnUiThread(update);
    }

    @Override
    public final void onText(String label) {
        switch(this.kind) {
            case 11:
                // Both branches store the label in the shared static field, then force a redraw
                // with a zero offset. Kind 11 targets a tile map task, and any other kind a map
                // view task.
                CommonGraphics.extraLabel = label;
                ((TileMapTask)this.target).view.invalidateWithOffset(0, 0);
                break;
            default:
                CommonGraphics.extraLabel = label;
                ((MapViewTask2)this.target).mapView.moveBy(0, 0);
        }

    }

    @Override
    public final void onResult(int position, int value, String label) {
        DialogButtonClickListener2 listener = (DialogButtonClickListener2)this.target;
        listener.button.setText(label);
        listener.button.setTag(new Pair(Integer.valueOf(value), label));
        // Visibility 0 is VISIBLE and 8 is GONE, so the extra input shows only for value 100000.
        if(value == 100000) {
            listener.input.setVisibility(0);
        } else {
            listener.input.setVisibility(8);
        }

    }

    @Override
    public final void onClick(View view) {
        ((Runnable)this.target).run();
    }

    @Override
    public final void onIndexSelected(int color) {
        CacheDialogListener listener = (CacheDialogListener) this.target;
        listener.label.setTextColor(color);
        // The button tag holds the chosen colour as an Integer.
        listener.button.setTag(Integer.valueOf(color));
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        StringBuilder builder = new StringBuilder();
        SdCardSettingsFragment fragment = (SdCardSettingsFragment) this.target;
        // The source is the chizroid folder under primary storage, and the destination is the
        // chizroid folder in the app's files directory on the SD path.
        StringBuilder prefix = builder.append(SdCardManageAct.getPrimaryStoragePath(fragment.activity));
        String separator = File.separator;
        String fromPath = StringUtil.concat(prefix, separator, "chizroid");
        String toPath = SdCardManageAct.getSdPath(fragment.activity) + separator + "Android/data/com.selrovio.chizroid/files/chizroid";
        AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.activity);
        dialog.setTitle(R.string.scma_copy1_dt);
        dialog.setMessage(fragment.getString(R.string.scma_copy1_dm, fromPath, toPath));
        // Only the OK button, built with both paths and kind 14, acts on the copy; returning true
        // marks the click as handled.
        dialog.setPositiveButton(R.string.dialog_ok, new MultiActionClickListener2(this, fromPath, toPath, 14));
        dialog.setNegativeButton(R.string.dialog_cancel, new SettingDialogClickListener(2));
        dialog.show();
        return true;
    }

    public MultiCallback2() {
        this.kind = 15;
    }
}
