/*
 * Reads map point layers from a content provider and keeps their layer settings in
 * SharedPreferences. fetchPoints and fetchGroups build a query path, send it through queryProvider
 * and parse the newline-separated text reply. removeOverlapping then thins point lists so that
 * points of the same kind do not crowd each other on screen. loadSettings and saveSettings read
 * and write the same five keys of the "DMU" preferences. Debug logging depends on a static flag
 * that is set whenever an instance is built.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.recyclerview.widget.LayerSettings;
import com.selrovio.chizroid.MainAct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import denpa.TrackId;
import denpa.TrackPoint;

public final class DenpaMapUtil {
   /**
    * Static and shared by all instances, so the most recently constructed instance sets it from
    * its context.
    */
   public static boolean debugEnabled;
   public final HashMap cache = new HashMap();
   public final Object lock = new Object();
   public final LayerSettings settings = new LayerSettings(1);
   public boolean ready;
   public String lastQuery = "";
   public long timestamp;
   public final TrailSnapshot pending = new TrailSnapshot();
   public final Paint paint = new Paint();
   public boolean loading;

   public DenpaMapUtil(Context context) {
      debugEnabled = AppUtil.isDebuggable(context);
      loadSettings(context, this.settings);
   }

   // drops points that overlap a point of the same kind from another layer on screen
   public static void removeOverlapping(HashMap points, int width, int height, int minX, int maxX, int maxY, int minY, HashMap others, ArrayList excludedKeys) {
      int spanX = maxX - minX;
      int spanY = maxY - minY;
      float fontScale = MapOverlay.fontScale;
      int threshold = (int)(MainAct.densityScale * 10.0F / fontScale);
      HashMap allPoints = new HashMap();
      allPoints.putAll(others);
      // points is added after others, so where both have a key the list from points is used.
      allPoints.putAll(points);

      for(Map.Entry entry : (Set<Map.Entry>)points.entrySet()) {
         List list = (List)entry.getValue();

         for(Map.Entry other : (Set<Map.Entry>)allPoints.entrySet()) {
            // Keys in excludedKeys are never compared against, and a list is never compared with
            // itself.
            if(excludedKeys.contains(other.getKey()) || ((String)other.getKey()).equals(entry.getKey())) {
               continue;
            }

            List otherList = (List)other.getValue();

            // Walks backwards so that removing an element does not shift the indices still to be
            // visited.
            for(int index = list.size() - 1; index >= 0; --index) {
               TrackPoint point = (TrackPoint)list.get(index);
               // Kind 9 points are dropped during the first comparison with another list; if no
               // other list qualifies, they stay.
               if(point.kind == 9) {
                  list.remove(index);
               } else {
                  // The products are taken in long so that width times a large coordinate offset
                  // cannot overflow int. maxX must differ from minX and maxY from minY, because
                  // dividing by a zero span throws ArithmeticException.
                  int screenX = (int)((long)width * (long)(point.x - minX) / (long)spanX);
                  int screenY = (int)((long)height * (long)(maxY - point.y) / (long)spanY);

                  for(int otherIndex = 0; otherIndex < otherList.size(); ++otherIndex) {
                     TrackPoint otherPoint = (TrackPoint)otherList.get(otherIndex);
                     if(point.kind == otherPoint.kind) {
                        int otherX = (int)((long)width * (long)(otherPoint.x - minX) / (long)spanX);
                        int otherY = (int)((long)height * (long)(maxY - otherPoint.y) / (long)spanY);
                        if(Math.abs(screenX - otherX) < threshold && Math.abs(screenY - otherY) < threshold) {
                           if(debugEnabled) {
                              StringBuilder message = new StringBuilder("REMOVE:");
                              message.append((String)entry.getKey());
                              message.append(":");
                              message.append(index);
                              log(message.toString());
                           }

                           list.remove(index);
                           // One overlap is enough; break moves on to the next point.
                           break;
                        }
                     }
                  }
               }
            }
         }
      }

   }

   public static ArrayList fetchPoints(MainAct act, List categories, int year, boolean merged, int level, int startX, int startY, int endX, int endY) {
      StringBuilder query = new StringBuilder("qb?om=");
      query.append("0");
      query.append("&ct=");
      query.append(TextUtils.join(",", categories));
      query.append("&sy=");
      query.append(year);
      query.append("&mt=");
      String mergedFlag;
      if(merged) {
         mergedFlag = "1";
      } else {
         mergedFlag = "0";
      }

      // append returns the same StringBuilder, so builder and query are one object. The end
      // coordinates appended to query below therefore still appear in builder.toString().
      StringBuilder builder = query.append(mergedFlag).append("&lv=").append(level);
      PathUtil.DialogUtil.appendRange(builder.append("&xs="), startX, "&ys=", startY, "&xe=");
      query.append(endX).append("&ye=").append(endY);
      // An empty reply splits into no lines and gives an empty list.
      String[] lines = TextUtils.split(queryProvider(act, builder.toString()), "\n");
      ArrayList result = new ArrayList();
      int count = lines.length;

      for(int index = 0; index < count; ++index) {
         String line = lines[index];

         try {
            // Blank lines are skipped. A line that TrackId.parse rejects is dropped silently while
            // the rest still load.
            if(!TextUtils.isEmpty(line.trim())) {
               TrackId trackId = TrackId.parse(line.trim());
               result.add(trackId);
            }
         } catch (Exception e) {
            ;
         }
      }

      return result;
   }

   public static HashMap fetchGroups(MainAct act, ArrayList ids, int level) {
      StringBuilder query = new StringBuilder("qp?id=");
      query.append(TextUtils.join(",", ids));
      query.append("&lv=");
      query.append(level);
      String response = queryProvider(act, query.toString());
      HashMap result = new HashMap();
      String[] lines = TextUtils.split(response, "\n");
      int count = lines.length;

      for(int index = 0; index < count; ++index) {
         String line = lines[index];
         if(!TextUtils.isEmpty(line.trim())) {
            try {
               // Each line is a key, a comma, then points separated by ';', where each point is
               // tab-separated x, y and kind. For example, "K1,10\t20\t3;11\t21\t3" maps K1 to two
               // points.
               String[] columns = TextUtils.split(line.trim(), ",");
               ArrayList points = new ArrayList();
               String[] items = TextUtils.split(columns[1].trim(), ";");
               int itemCount = items.length;

               for(int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                  String item = items[itemIndex];
                  if(!TextUtils.isEmpty(item)) {
                     String[] values = TextUtils.split(item, "\t");
                     TrackPoint point = new TrackPoint();
                     point.x = Integer.parseInt(values[0]);
                     point.y = Integer.parseInt(values[1]);
                     point.kind = Integer.parseInt(values[2]);
                     points.add(point);
                  }
               }

               // A parse error anywhere drops the whole line, and a key with no points is not
               // stored. If a key repeats, the last line's list is kept.
               if(!points.isEmpty()) {
                  result.put(columns[0], points);
               }
            } catch (Exception e) {
               ;
            }
         }
      }

      return result;
   }

   public static void loadSettings(Context context, LayerSettings settings) {
      SharedPreferences preferences = context.getSharedPreferences("DMU", 0);
      settings.enabled = preferences.getBoolean("p0", false);
      // An empty stored string splits to an empty array, giving an empty key list.
      settings.keyList = Arrays.asList(TextUtils.split(preferences.getString("p1", ""), ","));
      settings.selection = preferences.getInt("p2", 0);
      settings.filterEnabled = preferences.getBoolean("p3", false);
      // Alpha defaults to 255 when nothing is stored.
      settings.alpha = preferences.getInt("p4", 255);
   }

   public static void log(String message) {
      if(debugEnabled) {
         Log.d("**chiz DenpaMapUtil", message);
      }

   }

   public static String queryProvider(Context context, String path) {
      // path is joined onto the provider's base URI.
      String uri = PathUtil.DialogUtil.joinUri("content://dmap_upload.dp.example/", path);

      try {
         // The whole stream is read into one string. Any failure, including a missing provider,
         // returns an empty string, so callers parse nothing.
         String response = BookmarkStorage.readStreamString(context.getContentResolver().openInputStream(Uri.parse(uri)));
         if(debugEnabled) {
            log(" ->[" + response.length() + "]");
         }

         return response;
      } catch (Exception e) {
         return "";
      }
   }

   public static void saveSettings(Context context, LayerSettings settings) {
      SharedPreferences.Editor editor = context.getSharedPreferences("DMU", 0).edit();
      editor.putBoolean("p0", settings.enabled);
      editor.putString("p1", TextUtils.join(",", (List)settings.keyList));
      editor.putInt("p2", settings.selection);
      editor.putBoolean("p3", settings.filterEnabled);
      editor.putInt("p4", settings.alpha);
      // commit writes synchronously, so the values are stored when this returns.
      editor.commit();
   }

   public final void clearCache() {
      // Clearing under lock keeps it from interleaving with other code that holds the same lock.
      synchronized(this.lock) {
         this.cache.clear();
      }
   }
}
