/*
 * Chains Android runtime permission requests one at a time: requestNext asks for the first missing
 * permission in a list under its own request code, the activity's result goes to handleResult, and
 * a grant there calls requestNext again until nothing is missing and the callback runs.
 * permissions and requestCodes are parallel arrays, so index i of one must match index i of the
 * other. requestIfNeededFromSdk instead asks for a whole group in one request.
 */
package app.ui;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selrovio.chizroid.MainAct;

public abstract class RuntimePermissions {
  public static final int[] storageRequestCodes = new int[]{130, 131};
  public static final String[] storagePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION"};
  public static int[] requestCodes;
  /**
   * Holds the marker CAMERA_IF_NEED, which requestNext turns into the camera permission; it is not
   * a real permission name.
   */
  public static String[] permissions;
  public static final boolean isAndroid13OrLater = Build.VERSION.SDK_INT >= 33;
  public static final String[] nearbyPermissions = new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT"};
  public static final String[] nearbyPermissionsAlias;
  public static final String[] notificationPermissions = new String[]{"android.permission.POST_NOTIFICATIONS"};

  static {
    // Before Android 13 the storage permissions are requested together with the camera
    if (Build.VERSION.SDK_INT >= 33) {
      requestCodes = new int[]{120};
    } else {
      requestCodes = new int[]{120, 121, 122};
    }

    if (Build.VERSION.SDK_INT >= 33) {
      permissions = new String[]{"CAMERA_IF_NEED"};
    } else {
      permissions = new String[]{"CAMERA_IF_NEED", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION"};
    }

    // Refers to the same array object as nearbyPermissions, not a copy.
    nearbyPermissionsAlias = nearbyPermissions;
  }

  public static final boolean isGranted(int[] grantResults) {
    // An empty result array, which Android delivers when the request is cancelled, counts as
    // denied; 0 is PackageManager.PERMISSION_GRANTED.
    return grantResults.length > 0 && grantResults[0] == 0;
  }

  public static final void logDebug(String tag) {
    if (MainAct.debugMode) {
      Log.d("**chiz RuntimePermUtil", tag);
    }
  }

  /**
   * Returns false only when requestCode is not in requestCodes, so callers can pass other codes
   * on; a denial returns true without running onGranted, ending the chain.
   */
  public static final boolean handleResult(Activity activity, int requestCode, int[] grantResults, String[] permissions, int[] requestCodes, Runnable onGranted) {
    for (int i = 0; i < requestCodes.length; i++) {
      if (requestCode == requestCodes[i]) {
        if (!isGranted(grantResults)) {
          logDebug("Not granted:" + permissions[i]);
          return true;
        }

        // requestNext rechecks from the first entry, passing over granted ones. Before API 33 with
        // camera granted, a grant for code 121 leads to a request for ACCESS_MEDIA_LOCATION with
        // 122 on API 29 to 32, or straight to onGranted on API 28.
        requestNext(activity, permissions, requestCodes, onGranted);
        return true;
      }
    }

    return false;
  }

  public static final void requestNext(Activity activity, String[] permissions, int[] requestCodes, Runnable onGranted) {
    for (int i = 0; i < permissions.length; i++) {
      String perm = permissions[i];
      if ("CAMERA_IF_NEED".equals(perm)) {
        // the camera permission only exists as a runtime permission from API 23
        if (Build.VERSION.SDK_INT < 23) {
          continue;
        }

        perm = "android.permission.CAMERA";
      } else if ("android.permission.ACCESS_MEDIA_LOCATION".equals(perm)) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Media location is only requested on API 29 through 32; outside that range it is skipped
        // as if granted.
        if (sdkInt < 29 || sdkInt > 32) {
          continue;
        }
      }

      // A nonzero result means not granted; only this one permission is requested and the method
      // returns, leaving the rest to the next handleResult call.
      if (ContextCompat.checkSelfPermission(activity, perm) != 0) {
        logDebug("start req process:".concat(perm));
        int code = requestCodes[i];
        requestPermissions(activity, new String[]{perm}, null, code);
        return;
      }

      logDebug("granted:".concat(perm));
    }

    onGranted.run();
  }

  public static final void requestIfNeeded(Activity activity, String[] permissions, int requestCode, Runnable onGranted) {
    // Below API 31 this runs onGranted at once without checking anything.
    requestIfNeededFromSdk(activity, 31, permissions, requestCode, onGranted);
  }

  public static final void requestIfNeededFromSdk(Activity activity, int minSdkInt, String[] permissions, int requestCode, Runnable onGranted) {
    if (Build.VERSION.SDK_INT >= minSdkInt) {
      for (String perm : permissions) {
        if (ContextCompat.checkSelfPermission(activity, perm) != 0) {
          requestPermissions(activity, permissions, null, requestCode);
          return;
        }
      }
    }

    onGranted.run();
  }

  public static final void requestPermissions(Activity activity, String[] permissions, String message, int requestCode) {
    if (!TextUtils.isEmpty(message)) {
      Toast.makeText(activity, message, 1).show();
    }

    // Reads only the first entry, so the array must hold at least one permission.
    String first = permissions[0];
    boolean showRationale = false;
    if ((Build.VERSION.SDK_INT >= 33 || !TextUtils.equals("android.permission.POST_NOTIFICATIONS", first)) && Build.VERSION.SDK_INT >= 23) {
      showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, first);
    }

    if (showRationale) {
      ActivityCompat.requestPermissions(activity, permissions, requestCode);
    } else {
      ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
  }
}
