/*
 * Runs one update on the map view, chosen by mode. Mode 0 shows or hides the zoom guide based on
 * zoomByDrag. Modes 1 and 3 redraw the map, and mode 2 rebuilds the coordinate readout text. Mode
 * 4 requests a render, mode 5 schedules a MapTask, and mode 6 shows or hides the readout based on
 * dispFlag. Any other mode toggles the minimap.
 */
package app.geojson;

import android.view.View;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesMapAct;
import com.selrovio.chizroid.gles20.GlesMapView;

import java.util.Date;

import app.ui.GeoJsonUtil;
import app.ui.GeoUtil;
import app.ui.GpxUtil;
import app.ui.AppUtils;
import app.ui.MapOverlay;
import app.ui.SettingsStore;
import app.ui.TrackStore;

public final class ViewUpdateTask implements Runnable {

    public final int mode;
    public final GlesMapView view;


    public ViewUpdateTask(GlesMapView v, int m) {

        mode = m;
        view = v;
    }


    @Override
    public final void run() {

        switch(mode) {

        case 0:
            view.activity.findViewById(R.id.imgZoomGuide).
                setVisibility(view.zoomByDrag ? View.VISIBLE : View.GONE);
            break;

        case 1:
            GlesMapView.drawMap(view);

            break;

        case 2:
            // Nothing is written until both the tile cache and the readout view exist.
            if(view.tileCache == null || view.latLonView == null) break;

            int mx, my;
            Integer h;
            Long t;
            // A touch point of (0, 0) means no touch, so the readout uses the map centre and its
            // altitude and shows no time. Otherwise it uses the touched point with its hit
            // altitude and texture time. Coordinates are in millionths of a degree, e.g.
            // 35,681,236 becomes 35.681236.
            if(view.mapState.touchX == 0 && view.mapState.touchY == 0) {

                mx = view.mapState.centerXE6;
                my = view.mapState.centerYE6;
                h = view.mapState.centerAltitude;
                t = null;
            }
            else {
                mx = view.mapState.touchX;
                my = view.mapState.touchY;
                h = view.mapState.hitAltitude;
                t = view.mapState.lastTextureTime;
            }

            String car2 = "";
            // dispFlag sets the format: 1 gives degrees-minutes-seconds and 2 decimal degrees,
            // both with hemisphere letters. 3 gives UTM, 4 MGRS, 5 X/Y in a zone and 6 the
            // AppUtils format. Any other value leaves the text empty. In the letter formats an
            // exact 0 is labelled S or W.
            if(view.dispFlag == 1) {
                car2 = (my > 0 ? "N" : "S") + GeoUtil.formatDms(Math.abs(my) / 1000000.0) + "\n" +
                       (mx > 0 ? "E" : "W") + GeoUtil.formatDms(Math.abs(mx) / 1000000.0);

            }
            else if(view.dispFlag == 2) {
                car2 = (my > 0 ? "N" : "S") + (Math.abs(my) / 1000000.0) + "\n" +
                       (mx > 0 ? "E" : "W") + (Math.abs(mx) / 1000000.0);
            }
            else if(view.dispFlag == 3) {
                car2 = GeoJsonUtil.toUtmString(my / 1000000.0, mx / 1000000.0);
            }
            else if(view.dispFlag == 4) {
                car2 = GeoJsonUtil.toMgrsString(my / 1000000.0, mx / 1000000.0, true);
            }
            else if(view.dispFlag == 5) {
                // The zone is worked out only once, from the first position shown, and stored in
                // MapOverlay.xyZone. Later readouts reuse it even when the map moves far away.
                if(MapOverlay.xyZone == null)
                    MapOverlay.xyZone = TrackStore.nearestZoneId(my / 1000000.0, mx / 1000000.0);

                double[] posTmp = TrackStore.latLonToUtm(my / 1000000.0, mx / 1000000.0, MapOverlay.xyZone);
                car2 = "X:" + GpxUtil.formatTwoDecimals(posTmp[0]) + "\n" +
                       "Y:" + GpxUtil.formatTwoDecimals(posTmp[1]);
            }
            else if(view.dispFlag == 6) {
                car2 = AppUtils.formatLatLon(my / 1000000.0, mx / 1000000.0);
            }

            // The altitude goes on its own last line after a triangle mark, and the time, when
            // present, on a new first line.
            if(h != null) car2 += "\n\u25B2" + h + "m";

            if(t != null) car2 = view.timeFormat.format(new Date(t)) + "\n" + car2;

            view.latLonView.setText(car2);

            break;

        case 3:
            GlesMapView.drawMap(view);

            break;

        case 4:
            view.requestRender();

            break;

        case 5:
            GlesMapAct act = view.activity;
            // rpt is one less than the stored setting, and the delay is 100 + 1000 × rpt ms. For
            // example, a setting of 3 gives rpt 2 and a 2100 ms delay.
            int rpt = SettingsStore.getRtc2(act) - 1;
            act.mapView.mapState.handler.postDelayed(new MapTask(act, rpt, 0), 100 + 1000 * rpt);
            break;

        case 6:
            // dispFlag 0 hides the readout, and any other value shows it.
            view.latLonView.setVisibility(view.dispFlag != 0 ? View.VISIBLE : View.GONE);
            break;

        default:
            // Reached by any mode outside 0 to 6.
            view.toggleMinimap();

            break;
        }
    }
}
