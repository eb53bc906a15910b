/*
 * Runs the GPS session for a watch map request inside a service. start copies the request
 * parameters into static fields and starts the service; onStart then shows a notification and
 * hands those fields to GpsWrapper.startGps. stop starts the service again with a p1 flag, which
 * makes onStart leave the foreground state and stop the service. Because the parameters are
 * static, a second start before onStart runs replaces the first request.
 */
package com.selrovio.chizroid.wear;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.selrovio.chizroid.AppInstallChecker;
import com.selrovio.chizroid.ForegroundCompat;
import app.ui.NotificationHelper;
import com.selrovio.chizroid.R;

public class GpsControlService extends Service {

  private static final String TAG = "**chiz GpsControlSvc";

  private Context serviceContext;
  /**
   * Also read by FusedGpsControler.log; onCreate sets it from the package's debuggable flag.
   */
  public static boolean debugEnabled = false;

  private static boolean fromLocation;
  private static int mapMode;
  private static int tileX, tileY;
  private static int longitude, latitude, zoom;
  // 2: start GPS when the service is started
  private static int startMode;
  private static String extraData;
  private static boolean useInterval;
  private static int intervalMs;

  @Override
  public IBinder onBind(Intent arg0) {
    return null;
  }

  /**
   * Stopping is delivered as another start intent with p1 set to true, which onStart turns into
   * stopSelf.
   */
  public static void stop(Context appContext) {
    log("stop");
    Intent intent = new Intent(appContext, GpsControlService.class);
    intent.putExtra("p1", true);
    appContext.startService(intent);
  }

  /**
   * useInterval2 reaches startGps as its replyMode argument; fromLocation, longitude and latitude
   * are stored but onStart does not forward them.
   */
  public static void start(Context appContext, boolean fromLocation2, int mapMode2,
                    int tileX2, int tileY2,
                    int longitude2, int latitude2, int zoom2,
                    String extraData2, boolean useInterval2, int intervalMs2) {
    fromLocation = fromLocation2;
    mapMode = mapMode2;
    tileX = tileX2;
    tileY = tileY2;
    longitude = longitude2;
    latitude = latitude2;
    zoom = zoom2;
    // Set to 2 on every start, so every non-stop intent that follows starts GPS.
    startMode = 2;
    extraData = extraData2;
    useInterval = useInterval2;
    intervalMs = intervalMs2;

    Intent intent = new Intent(appContext, GpsControlService.class);
    appContext.startService(intent);
  }

  private static void log(String msg) {
    if (debugEnabled) Log.d(TAG, msg);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    serviceContext = getBaseContext();
    debugEnabled = AppInstallChecker.isDebuggable(serviceContext);
    log("onCreate");
  }

  @Override
  public void onDestroy() {
    log("onDestroy");
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    log("onStart:" + startMode);

    // A null intent, or a context that onCreate did not set, is handled like an explicit stop.
    if (intent == null || serviceContext == null ||
        intent.getBooleanExtra("p1", false)) {

      if (ForegroundCompat.supportsForegroundService) ForegroundCompat.stopForegroundCompat(this);

      log("stopSelf");
      this.stopSelf();
    } else {

      // Notification 104 is shown on each start when foreground services are supported.
      if (ForegroundCompat.supportsForegroundService) {
        Context appC = getApplicationContext();
        NotificationHelper.showNotificationOnService(appC,
            R.drawable.watch,
            appC.getString(R.string.mesrv_notify1),
            appC.getString(R.string.mesrv_notify2),
            104,
            this);
      }

      boolean b = true;

      if (startMode == 2) {
        // Uses whatever parameters the most recent start call stored.
        GpsWrapper.startGps(serviceContext, mapMode, tileX, tileY, zoom, extraData, useInterval, intervalMs);

        log("startGps:" + b);
      }
    }
  }

}
