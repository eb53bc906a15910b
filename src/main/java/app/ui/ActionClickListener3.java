/*
 * Dispatches taps from many buttons on the main map screen through one listener type, with the
 * action code fixed at construction choosing the behaviour in onClick. The branches cover adding
 * or removing a route alarm (first registering the track for auto-load when a star button is
 * present), finishing figure editing or distance measurement, closing overlays, and clearing
 * recorded points behind a confirm dialog. Others start a background task under a spinner, open
 * cache settings dialogs, zoom or redraw whichever map view exists, stop an alarm and step through
 * track points. The state they read or change lives on the MainAct instance or in static fields of
 * other classes.
 */
package app.ui;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.ExternalMapView;
import com.selrovio.chizroid.GoogleMapV2View;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SettingAct;
import com.selrovio.chizroid.Storage;
import com.selrovio.chizroid.TileMapView;
import com.selrovio.chizroid.YahooMapView;

import java.util.LinkedHashMap;

import torvetro.RecordSummary;

public final class ActionClickListener3 implements View.OnClickListener {
    /**
     * Branch selector read on every click and never changed, so one listener instance always
     * performs the same single action.
     */
    public final int action;
    /**
     * Activity holding the map views, buttons, route data and overlay state that most branches
     * read or change.
     */
    public final MainAct activity;

    public ActionClickListener3(MainAct activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View anchor) {
        // Every case ends in break, so nothing falls through; any code not listed,
        // including negatives, takes the default branch.
        switch (this.action) {
            case 0: {
                // The alarm button's tag is a Pair of the StringPair alarm entry and the star
                // button; the star may be null, which skips all star handling below.
                ImageButton ailarmBtn = (ImageButton) anchor;

                Pair tmp = (Pair) ailarmBtn.getTag();

                StringPair rAlarm = (StringPair) tmp.first;
                ImageButton autoStarBtn = (ImageButton) tmp.second;

                MainAct mainAct = this.activity;
                // Saved route alarms keyed by alarm key; the branch toggles membership, so an
                // existing key is removed at once and a missing key is added only after the checks
                // that follow.
                LinkedHashMap<String, StringPair> ra2 =
                        YtlogObserver.loadRouteAlarms(mainAct);

                if (ra2.containsKey(rAlarm.key)) {
                    ra2.remove(rAlarm.key);
                    // The button is disabled before the check restarts with the shortened map, and
                    // AlarmButtonUpdater receives that same button with code 1.
                    anchor.setEnabled(false);
                    YtlogObserver.startRouteAlarmCheck(mainAct, ra2,
                            new AlarmButtonUpdater(ailarmBtn, 1));
                } else {
                    //add

                    if ((autoStarBtn != null)) {
                        // Star registration runs only when a star button exists and the track is
                        // not yet in the auto-load list, and it needs a readable cached file for
                        // rAlarm.key.
                        LinkedHashMap<String, Storage.AutoLoadTrackInfo> sa2 =
                                SettingsStore.loadAutoLoadTracks(mainAct);
                        if (!sa2.containsKey(rAlarm.key)) {
                            //未登録なら登録
                            if (AsyncLoadTask.cacheFile(mainAct, rAlarm.key).canRead()) {
                                //登録可能

                                Pair autoStarHolder = (Pair) autoStarBtn.getTag();
                                Storage.AutoLoadTrackInfo sai = (Storage.AutoLoadTrackInfo) autoStarHolder.first;
                                // The entry is keyed by the star tag's trackId, while the
                                // containsKey check above used rAlarm.key.
                                sa2.put(sai.fileName, sai);
                                SettingsStore.saveAutoLoadTracks(mainAct, sa2);
                                autoStarBtn.setImageResource(R.drawable.star_b);
                                ViewUtil.showHint(autoStarBtn);
                            } else {
                                android.widget.Toast.makeText(mainAct, R.string.ma_t_autoloadgpx_2,
                                        android.widget.Toast.LENGTH_LONG).show();
                                // This break leaves the whole switch, so a failed star
                                // registration also keeps the alarm from being added.
                                break;
                            }
                        }
                    }

                    // Key "0" is exempt from the cache-file requirement; any other key without a
                    // readable cached file gets a toast and adds nothing.
                    if ((!AsyncLoadTask.cacheFile(mainAct, rAlarm.key).canRead()) &&
                            (!"0".equals(rAlarm.key))) {
                        android.widget.Toast.makeText(mainAct,
                                mainAct.getString(R.string.dtdu_t_routealarm2),
                                android.widget.Toast.LENGTH_LONG).show();
                        break;
                    }

                    if ("0".equals(rAlarm.key)) {
                        int[] baseLats = mainAct.baseLats;
                        // Key "0" instead needs the activity's baseLats to hold at least 3
                        // entries; for example, a baseLats of length 2 shows the dtdu_t_shortroute
                        // toast and no alarm is stored.
                        if ((baseLats == null) || (baseLats.length < 3)) {
                            Toast.makeText(mainAct, R.string.dtdu_t_shortroute,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                    }

                    // Reached only after every check above has passed; the UiTask carries this
                    // listener, the button and the alarm along with code 6.
                    ra2.put(rAlarm.key, rAlarm);
                    anchor.setEnabled(false);
                    YtlogObserver.startRouteAlarmCheck(mainAct, ra2,
                            new app.dispatch.UiTask(
                                    this,
                                    ailarmBtn,
                                    rAlarm, 6)
                    );
                }
                break;
            }
            case 1: {
                // Figure-editor state is a static field on MapOverlay; when it is null the tap
                // does nothing.
                GeoJsonFigureEditor ge2 = MapOverlay.navState;
                if (ge2 != null) {
                    if (((ge2.mode == 6) || (ge2.mode == 3)) && (ge2.drawState == 1)) {
                        // While drawing (drawState 1) in mode 6 or 3, finishing needs 2 points for
                        // mode 6 and 3 for mode 3; for example, mode 3 with 2 points shows the
                        // not-enough-points toast and leaves the figure open.
                        int minPoint = (ge2.mode == 6) ? 2 : 3;

                        if (ge2.pointXs.size() >= minPoint) {
                            AppUtil.checkVbdi4App(ge2.activity);
                            ge2.finishFigure(new ActionRunnable2(1, ge2));
                        } else {
                            android.widget.Toast.makeText(ge2.activity, R.string.gjfe_t_nopoints_forline,
                                    android.widget.Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // In any other mode or state the editor is closed outright and the static
                        // navState is cleared before the redraw, so later readers of navState find
                        // no editor.
                        ge2.drawState = 0;
                        ge2.finishEditing();
                        MapOverlay.navState = null;
                        GeoJsonFigureEditor.logDebug("gjEditor = null");
                        this.activity.refreshOverlay();
                    }
                }
                break;
            }
            case 2: {
                MapOverlay.navState.handleBack(null);
                this.activity.refreshOverlay();
                break;
            }
            case 3: {
                MainAct mapview;
                mapview = this.activity;
                // finish(true) must run before the field is cleared, because clearing first would
                // drop the object that needs finishing.
                mapview.geoMeasure.finish(true);
                mapview.geoMeasure = null;
                GeoMeasure.debugLog("geoMeasure = null");
                mapview.refreshOverlay();
                break;
            }
            case 4: {
                ui.MapState.closeAreaOverlay(this.activity);
                break;
            }
            case 5: {
                MainAct mapview;
                mapview = this.activity;
                mapview.yrecButton1.setVisibility(View.GONE);
                mapview.yrecButton2.setVisibility(View.GONE);
                mapview.yrecButton3.setVisibility(View.GONE);
                mapview.yrecButton4.setVisibility(View.GONE);
                // The current points array is captured into the DispatchTask before pointsY is
                // nulled, so the confirm dialog's callback still holds those points after the
                // overlay redraws without them.
                RecordSummary[] saveTask = mapview.pointsY;
                ViewUtil.showConfirmDialog(mapview, MainAct.mainHandler,
                        mapview.getString(R.string.ma_yamarecopoi_clear),
                        mapview.getString(R.string.ma_yamarecopoi_keep), 2500,
                        new DispatchTask(this, 5, saveTask));

                mapview.pointsY = null;
                mapview.refreshOverlay();
                break;
            }
            case 6: {
                MultiCallback2 holder = new MultiCallback2();
                // A spinner ProgressDialog with an empty title goes into the holder's target and
                // is shown, and outside touches do not dismiss it; BackgroundTask receives the
                // holder with code 10, so the dialog travels with the work.
                holder.target = new ProgressDialog(this.activity);
                ((android.app.ProgressDialog) holder.target).setTitle("");
                ((android.app.ProgressDialog) holder.target).setMessage(this.activity.getString(
                        R.string.yra_prg1));
                ((android.app.ProgressDialog) holder.target).setIndeterminate(false);
                ((android.app.ProgressDialog) holder.target).setProgressStyle(
                        ProgressDialog.STYLE_SPINNER);
                ((android.app.ProgressDialog) holder.target)
                        .setCanceledOnTouchOutside(false);
                ((android.app.ProgressDialog) holder.target).show();

                new BackgroundTask(holder, 10, this.activity).start();
                break;
            }
            case 7: {
                MainAct mainAct1 = this.activity;
                mainAct1.startActivity(
                        new android.content.Intent(mainAct1, SettingAct.class).putExtra("p0", 9));
                break;
            }
            case 8: {
                MainAct mainAct1 = this.activity;
                // Cases 8 to 11 share one single-choice dialog helper and differ in preference
                // key, title and follow-up runnable (FollowUpRunnable 29 here, then ResetRunnable
                // 0, 1 and 2); case 11 also uses the recache arrays instead of the auto-expire
                // ones.
                SettingAct.showSingleChoiceDialog(mainAct1,
                        "PK_CAEXP_C",
                        mainAct1.getString(
                                R.string.sa_cache_autoexpire_c_t),
                        mainAct1.getResources().getStringArray(R.array.cache_autoexpire_key),
                        mainAct1.getResources().getStringArray(R.array.cache_autoexpire_value),
                        new androidx.emoji2.text.FollowUpRunnable(29));
                break;
            }
            case 9: {
                MainAct mainAct1 = this.activity;
                SettingAct.showSingleChoiceDialog(mainAct1,
                        "PK_CAEXP_W",
                        mainAct1.getString(
                                R.string.sa_cache_autoexpire_w_t),
                        mainAct1.getResources().getStringArray(R.array.cache_autoexpire_key),
                        mainAct1.getResources().getStringArray(R.array.cache_autoexpire_value),
                        new ResetRunnable(0));
                break;
            }
            case 10: {
                MainAct mainAct1 = this.activity;
                SettingAct.showSingleChoiceDialog(mainAct1,
                        "PK_CAEXP_O",
                        mainAct1.getString(
                                R.string.sa_cache_autoexpire_o_t),
                        mainAct1.getResources().getStringArray(R.array.cache_autoexpire_key),
                        mainAct1.getResources().getStringArray(R.array.cache_autoexpire_value),
                        new ResetRunnable(1));
                break;
            }
            case 11:
                MainAct act = this.activity;
                SettingAct.showSingleChoiceDialog(act, "PK_CACHE_RECACHE_BTN",
                        act.getString(R.string.sa_cache_recache_t),
                        act.getResources().getStringArray(R.array.cache_recache_key),
                        act.getResources().getStringArray(R.array.cache_recache_value),
                        new ResetRunnable(2)
                );
                break;
            case 12: {
                SettingAct.showMapZoomLevelDialog(activity);
                break;
            }
            case 13: {
                // Cases 13 to 25 each act on one map view field of the activity, and most of them
                // skip silently when that field is null.
                if (activity.cyberJpMapView != null) activity.cyberJpMapView.zoomIn();
                break;
            }
            case 14: {
                if (activity.cyberJpMapView != null) activity.cyberJpMapView.zoomOut();
                break;
            }
            case 15: {
                if (activity.cyberJpMapView != null) activity.cyberJpMapView.redrawNow(0, 0, null, true);
                break;
            }
            case 16: {
                GoogleMapV2View.logDebug("zoomIn");
                activity.googleMapView.map.moveCamera(CameraUpdateFactory.zoomIn());
                break;
            }
            case 17: {
                GoogleMapV2View.logDebug("zoomOut");
                activity.googleMapView.map.moveCamera(CameraUpdateFactory.zoomOut());
                break;
            }
            case 18: {
                ExternalMapView externalMapView = activity.externalMapView;
                if (externalMapView != null) {
                    ExternalMapView.log("zoomIn");
                    // Zoom changes are bounded by ExternalMapView.maxZoom and minZoom; with
                    // zoomScale already equal to maxZoom, a zoom-in tap does nothing.
                    if (externalMapView.zoomScale < ExternalMapView.maxZoom) {
                        externalMapView.zoomIn();
                    }
                }
                break;
            }
            case 19: {
                ExternalMapView externalMapView = activity.externalMapView;
                if (externalMapView != null) {
                    ExternalMapView.log("zoomOut");
                    if (externalMapView.zoomScale > ExternalMapView.minZoom) {
                        externalMapView.zoomOut();
                    }
                }
                break;
            }
            case 20: {
                if (activity.yahooMapView != null) activity.yahooMapView.zoomIn();
                break;
            }
            case 21: {
                if (activity.yahooMapView != null) activity.yahooMapView.zoomOut();
                break;
            }
            case 22: {
                if (activity.yahooMapView != null) activity.yahooMapView.reloadTiles();
                break;
            }
            case 23: {
                if (activity.tileMapView != null) activity.tileMapView.zoomIn();
                break;
            }
            case 24: {
                if (activity.tileMapView != null) activity.tileMapView.zoomOut();
                break;
            }
            case 25: {
                if (activity.tileMapView != null) activity.tileMapView.redrawNow(0, 0, null, true);
                break;
            }
            case 26: {
                YtlogObserver.sendUpdateBroadcast(activity, "com.selrovio.chizroid.ACT_AS");
                activity.alarmStopBtn.setEnabled(false);
                break;
            }
            case 27: {
                // Only mapType 7 recenters the external map; with any other map type the tap is
                // ignored.
                if (activity.mapType == 7) {
                    ExternalMapView externalMapView = activity.externalMapView;
                    externalMapView.moveToMapCenter();
                }
                break;
            }
            case 28: {
                // Case 28 steps the track point with -1, while the default branch steps it with
                // +1.
                this.activity.showTrackPoint(-1);
                break;
            }
            default: {
                this.activity.showTrackPoint(1);
                break;
            }
        }

    }
}
