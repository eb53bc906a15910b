/*
 * A single dialog click handler whose kind selects one of twelve actions on an untyped target. The
 * actions clear a pending bookmark name, delete a bookmark group or a GPX group, set the zoom of
 * one of several map views, jump to or play back a track, cut measured points back, hide a menu
 * button, or open navigation. The meaning of index depends on the kind. In the zoom kinds (2, 8, 9
 * and 10), index is the current level and i is the picked item, so picking the current item only
 * dismisses the dialog. The target must be of the type each kind casts it to.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.GoogleMapV2View;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TileMapView;
import com.selrovio.chizroid.YahooMapView;
import com.selrovio.chizroid.gles20.GlesMapAct;

import app.ui.navigation.Navigator;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

public final class OptionClickListener2 implements DialogInterface.OnClickListener {

    public final Object target;
    public final int index;
    public final int kind;

    public OptionClickListener2(int i, int kind, Object target) {

        this.kind = kind;
        this.target = target;
        this.index = i;
    }

    /**
     * A shortcut constructor for kind 0.
     */
    public OptionClickListener2(int i, BookmarkStepRunnable target) {

        this.kind = 0;
        this.index = i;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {

            case 0:
                // Blanks the stored new name at this index, then lets the step runnable carry on.
                BookmarkAct.newNames[this.index] = "";
                ((BookmarkStepRunnable) target).run();
                break;
            case 1:
                BookmarkAct bookmarkAct = (BookmarkAct) target;
                // After the delete, search mode is cleared and the groups and list are reloaded
                // before the pager is notified. The cached view and list for the deleted group
                // index are then dropped so they are rebuilt.
                BookmarkAct.deleteGroup(bookmarkAct, bookmarkAct.groupMap, index, bookmarkAct.markedList);
                if (bookmarkAct.searchMode != 0) {
                    bookmarkAct.searchMode = 0;
                }
                bookmarkAct.loadGroups();
                bookmarkAct.refreshList();
                bookmarkAct.pagerAdapter.notifyDataSetChanged();
                bookmarkAct.viewsByGroup.remove(Integer.valueOf(index));
                bookmarkAct.listsByGroup.remove(Integer.valueOf(index));
                bookmarkAct.viewPager.setCurrentItem(bookmarkAct.groupIndex);
                break;
            case 2:
                // The zoom level is set without animation, and only when a different item was
                // picked.
                if (i != this.index) {
                    ((CyberJpMapView) target).setZoomLevel(i, false);
                }
                dialogInterface.dismiss();
                break;
            case 3:
                dialogInterface.dismiss();
                {
                    MenuActionListener draw = ((MenuActionListener) target);

                    try {
                        // An index below zero selects the base track, and any other index selects
                        // the cached lists at that index. Points are stored as integer millionths
                        // of a degree, so 35681236 becomes about 35.68124 as a float, and
                        // longitude is passed first.
                        int[] lats = this.index >= 0 ? (int[]) draw.activity.cachedPageLists.get(this.index) : draw.activity.baseLats;
                        int[] lons = this.index >= 0 ? (int[]) draw.activity.cachedIndexLists.get(this.index) : draw.activity.baseLons;
                        if (i == 0) {
                            draw.activity.postTrackPosition(lons[0] / 1000000.0f, lats[0] / 1000000.0f, true);
                            draw.dialog.dismiss();
                        } else if (i == 1) {
                            // Item 1 uses the last point. An empty array throws here, and the
                            // exception is swallowed unless debugMode is on.
                            draw.activity.postTrackPosition(lons[lons.length - 1] / 1000000.0f, lats[lats.length - 1] / 1000000.0f,  true);
                            draw.dialog.dismiss();
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        if (MainAct.debugMode) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                break;
            case 4:
                dialogInterface.dismiss();
                {
                    MenuActionListener draw = ((MenuActionListener) target);
                    int position = index;
                    {
                        MainAct mainAct = draw.activity;
                        int[] lats = position >= 0 ? (int[]) mainAct.cachedPageLists.get(position) : mainAct.baseLats;
                        int[] lons = position >= 0 ? (int[]) mainAct.cachedIndexLists.get(position) : mainAct.baseLons;
                        // Track numbers are one higher than positions, so the base track at
                        // position -1 becomes 0 and cached track 0 becomes 1.
                        int trackNo = position + 1;
                        if (i == 0) {
                            // Item 0 starts playback and keeps the player in activeTrackPoint.
                            mainAct.activeTrackPoint = TrackPlayer.create(mainAct, trackNo);
                            mainAct.activeTrackPoint.start();
                            draw.dialog.dismiss();
                        } else if (i == 1) {
                            // The 3D map is offered only when the track's first point lies in
                            // Japan; it opens on that point (latitude first).
                            if (GeoUtil.isInJapan(lons[0], lats[0])) {
                                GlesMapAct.saveGpxInBackground(mainAct, lats[0] / 1000000.0f, lons[0] / 1000000.0f, trackNo);
                            } else {
                                Toast.makeText(mainAct, R.string.ma_t_3dmap_japanonly, 0).show();
                            }
                        }
                    }
                }
                break;
            case 5:
                {
                    GeoMeasure draw = (GeoMeasure) target;
                    // All point lists are edited under the altitudes lock so readers never see
                    // them at different lengths.
                    synchronized (draw.altitudes) {
                        // index is the last point to keep. The segment keyed by the old count is
                        // removed, and every point above index is cleared from all arrays and
                        // lists, highest first so that removals don't shift the entries still to
                        // visit. Example: with 5 points and index 1, points 4, 3 and 2 go and
                        // pointCount ends at 2.
                        draw.segments.remove(Integer.valueOf(draw.pointCount));
                        draw.pointCount--;
                        GeoMeasure.debugLog("segmentStartIndex=" + index);

                        for (int n = draw.pointCount; n > index; n--) {
                            draw.lonE6[n] = 0;
                            draw.latE6[n] = 0;
                            draw.longitudes.remove(n);
                            draw.latitudes.remove(n);
                            draw.segmentDistances.remove(n);
                            draw.altitudes.remove(n);
                            draw.pointTimes.remove(n);
                            draw.segmentMinutes.remove(n);
                        }
                        // The new last point starts no leg, so its time no longer counts.
                        draw.segmentMinutes.set(this.index, null);

                        draw.pointCount = this.index + 1;
                        // Distances are recomputed for the shortened lists while the lock is still
                        // held.
                        draw.recalcDistanceSync(draw.pointCount);
                    }

                    ((GeoMeasure)target).activity.refreshOverlay();
                    break;
                }
            case 6:
                {
                    GpxManageAct gpxManageAct = (GpxManageAct) target;

                    // The group is removed and saved before its tracks are removed.
                    gpxManageAct.groupMap.remove(Integer.valueOf(this.index));
                    TrackStore.saveGroupTable(gpxManageAct, gpxManageAct.groupMap);
                    // Each track of the group is removed from the activity's tables, and the first
                    // attribute string of each is collected as a file name for showLinkedNames.
                    ArrayList result = TrackStore.readKukanList(((GpxManageAct) target).self, this.index);
                    String[] filenames = new String[result.size()];
                    int count = 0;

                    for (Object o : result) {
                        TimeRecord tr = (TimeRecord) o;
                        String[] attribs = (String[]) ((GpxManageAct) target).attribMap.get(tr.offsetMs);
                        GpxManageAct.removeTrackEntry(gpxManageAct, tr, attribs, this.index, false);
                        filenames[count++] = attribs[0];
                    }

                    // remove the section attributes of every track in the group
                    boolean debug = GpxManageAct.debugEnabled;
                    // The date format is created only in debug mode and is only used when debug is
                    // true.
                    DateFormat format;
                    if (debug) {
                        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    } else {
                        format = null;
                    }
                    // The group's list is read again here to collect the keys of its section
                    // attributes.
                    ArrayList tracks = TrackStore.readKukanList(gpxManageAct, this.index);
                    ArrayList keys = new ArrayList();
                    for (Object o : tracks) {
                        keys.add(Long.valueOf(((TimeRecord) o).offsetMs));
                    }
                    TrackStore.logTrackFile(androidx.fragment.app.StringBuildSteps.builderOf("deleteAllKukanAtttibData: gno=", this.index, ", size=").append(keys.size())
                            .toString());
                    // The entries are loaded, edited and saved under TrackStore.lock, so they are
                    // rewritten from one map. Keys that are not found are logged in debug mode and
                    // skipped.
                    synchronized (TrackStore.lock) {
                        LinkedHashMap map = TrackStore.loadEntries(gpxManageAct);
                        for (Object o : keys) {
                            Long key = (Long) o;
                            if (map.get(key) == null) {
                                if (debug) {
                                    TrackStore.logTrackFile("Can't delete kukanAttrib: key=" + format.format(new Date(key.longValue())));
                                }
                                continue;
                            }
                            map.remove(key);
                            if (debug) {
                                TrackStore.logTrackFile("delete kukanAttrib: key=" + format.format(new Date(key.longValue())));
                            }
                        }
                        TrackStore.saveEntries(gpxManageAct, map);
                    }

                    ((GpxManageAct) target).attribMap = TrackStore.loadEntries(gpxManageAct);
                    File file = TrackStore.getRecordFile(gpxManageAct, this.index);
                    // Delete results are only logged; a failed delete does not stop the rest of
                    // the cleanup.
                    boolean boolVal = file.delete();
                    TrackStore.logTrackFile("deleteBookmarkFile. success=" + boolVal + ". file=" + file.getAbsolutePath());
                    File file2 = AppUtils.getGpxCustomFile(gpxManageAct, this.index);
                    if (file2.exists()) {
                        file2.delete();
                    }
                    BookmarkStorage.deleteCache(gpxManageAct.self, index);
                    GpxManageAct.showLinkedNames(gpxManageAct, filenames);

                    // Afterwards the view returns to group 0, and the deleted group's adapter and
                    // list view are dropped before switching.
                    if (gpxManageAct.groupPosition != 0) {
                        gpxManageAct.groupPosition = 0;
                    }

                    gpxManageAct.reloadGroups();
                    gpxManageAct.pagerAdapter.notifyDataSetChanged();
                    gpxManageAct.groupAdapters.remove(Integer.valueOf(this.index));
                    gpxManageAct.listViews.remove(Integer.valueOf(this.index));
                    gpxManageAct.switchGroup(gpxManageAct.groupPosition);
                }
                break;
            case 7:
                {
                    MainAct mainAct = ((MainActClickListener) target).owner;
                    ArrayList<Integer> arrayList = AppUtil.loadHiddenMenuIds(mainAct);
                    // The menu id is added to the hidden list at most once, and the menu buttons
                    // are rebuilt in either case.
                    if (!arrayList.contains(this.index)) {
                        arrayList.add(this.index);
                        AppUtil.saveHiddenMenuIds(mainAct, arrayList);
                    }

                    AppUtil.setupMenuButtons(mainAct);
                }
                break;
            case 8:
                if (i != this.index) {
                    TileMapView tileMapView = (TileMapView)target;
                    // Here i indexes zoomLevelList, which maps list items to zoom values.
                    tileMapView.setZoomLevel(tileMapView.zoomLevelList[i], false);
                }
                dialogInterface.dismiss();
                break;
            case 9:
                if (i != this.index) {
                    ((YahooMapView)target).selectLevel(i);
                }
                dialogInterface.dismiss();
                break;
            case 10:
                if (i != this.index) {
                    GoogleMap map = ((GoogleMapV2View) target).map;
                    // The current camera target is kept and only the zoom changes, taken from
                    // zoomLevels at the picked item.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, GoogleMapV2View.zoomLevels[i]));
                }
                dialogInterface.dismiss();
                break;
            default:
                // Any other kind opens navigation for index on the activity target.
                Navigator.open((Activity) target, this.index);
                break;
        }
    }
}
