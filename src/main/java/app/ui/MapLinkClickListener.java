/*
 * Click listener that opens one of three web map pages, or Street View, centred on a stored
 * waypoint. Mode picks the target, each page gets its own zoom range, and the page is launched
 * with an ACTION_VIEW intent from the MainAct held in the owner dialog's urlGroupIds field,
 * followed by a toast.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class MapLinkClickListener implements View.OnClickListener {
  public final MyLocDialog owner;
  public final Waypoint geoPoint;
  public final int zoom;
  /**
   * 0, 1 and 2 select the three web pages; any other value goes to GeoUtil.openStreetView.
   */
  public final int mode;

  public MapLinkClickListener(MyLocDialog owner, Waypoint geoPoint, int zoom, int mode) {
    this.mode = mode;

    this.owner = owner;
    this.geoPoint = geoPoint;
    this.zoom = zoom;
  }
  @Override
  public final void onClick(View v) {
    switch (mode) {
      case 0: {
        Context context = (MainAct) owner.urlGroupIds;
        Waypoint loc = geoPoint;
        double lat = loc.lat;
        double lon = loc.lon;
        int z = zoom;
        // Zoom is only capped here, at 15, with no lower bound: zoom 17 becomes 15, zoom 3 stays
        // 3. Coordinates are narrowed to float before being appended.
        String url = new StringBuilder("http://weather.yahoo.co.jp/weather/zoomradar/?z=")
            .append(z > 15 ? 15 : z).append("&lat=").append((float) lon)
            .append("&lon=").append((float) lat).toString();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
        Toast.makeText(context, R.string.eu_t_amagumo, 0).show();
        return;
      }
      case 1: {
        Context context = (MainAct) owner.urlGroupIds;
        Waypoint loc = geoPoint;
        double lat = loc.lat;
        double lon = loc.lon;
        int z = zoom;
        // Zoom is clamped to 6 through 16, so 4 becomes 6 and 18 becomes 16.
        if (z < 6) {
          z = 6;
        } else if (z > 16) {
          z = 16;
        }

        String url = "http://bus-routes.net/?lat=" + (float) lon + "&lon=" + (float) lat + "&z=" + z;
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
        Toast.makeText(context, R.string.gu_t_busroute, 0).show();
        return;
      }
      case 2: {
        Context context = (MainAct) owner.urlGroupIds;
        Waypoint loc = geoPoint;
        double lat = loc.lat;
        double lon = loc.lon;
        int z = zoom;
        // Same clamp with an upper limit of 18; this case's toast uses duration 1,
        // Toast.LENGTH_LONG, the others 0.
        if (z < 6) {
          z = 6;
        } else if (z > 18) {
          z = 18;
        }

        String url = "http://www.radio-map.example/denpa/showmap.php?lat=" + (float) lon + "&lon=" + (float) lat
            + "&z=" + z + "&src=c";
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
        Toast.makeText(context, R.string.gu_t_denpamap, 1).show();
        return;
      }
      default: {
        MainAct act = (MainAct) owner.urlGroupIds;
        Waypoint loc = geoPoint;
        GeoUtil.openStreetView(act, loc.lat, loc.lon, zoom);
      }
    }
  }
}
