/*
 * Builds track thumbnails and summary numbers for list items on Android. drawTrack parses a track
 * file through GeoJsonUtil and scans every point for a microdegree bounding box, per-path time
 * spans and segment distances. It writes the totals into the given TileInfo2, then stops, asks
 * BookmarkStorage for a route map image of a simplified route, or draws the route onto a 160 by
 * 160 canvas with start, end, arrow and marker symbols. The BitmapSource methods read bitmapCache
 * and infoCache by item id, return a blank placeholder otherwise, and hand work to a LoaderThread
 * through GpxTileLoader.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Handler;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TorvetroListAct;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import torvetro.TorvetroItem;

public final class TorvetroRenderer implements BitmapSource {
   /**
    * Shared by every renderer; the static block at the end sets their stroke, style and colour
    * once when the class loads.
    */
   public static final Paint startPaint = new Paint();
   public static final Paint endPaint = new Paint();
   public static final Paint markerPaint = new Paint();
   public final TorvetroListAct activity;
   public final Handler handler;
   public final TorvetroListTask listener;
   public final int thumbWidth;
   public final int thumbHeight;
   /**
    * Keys are the item id followed by "y" for the trimmed map image or "n" for the drawn
    * thumbnail, as built in getCachedBitmap.
    */
   public final Map bitmapCache;
   public final ConcurrentHashMap infoCache;
   public final Bitmap blankBitmap;
   /**
    * Not final and may be null; recycle checks it before enqueuing.
    */
   public LoaderThread thumbQueue;
   public File file;
   public int markerY;
   public int markerX;

   public TorvetroRenderer(TorvetroListAct a, Handler h, TorvetroListTask l) {
      this.activity = a;
      this.handler = h;
      this.listener = l;
      TrackStore.log("thumbnailSize=160");
      float density = AppUtil.getDisplayMetrics(this.activity).density;
      // Only the trimmed route map image scales with density; at a density of 2.0 it is 400 by 346
      // pixels, while the drawn thumbnail stays at 160.
      this.thumbWidth = (int)(200.0F * density);
      this.thumbHeight = (int)(173.0F * density);
      this.bitmapCache = ImageLoader2.newLruCache(20, false);
      this.infoCache = new ConcurrentHashMap();
      Bitmap original = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.yr_noimage);
      int w = original.getWidth();
      int h1 = original.getHeight();
      float scale = Math.min((float)160 / (float)w, (float)160 / (float)h1);
      Matrix mtx = new Matrix();
      mtx.postScale(scale, scale);
      Bitmap.createBitmap(original, 0, 0, w, h1, mtx, true);
      // The placeholder from getBitmap has the same 160 by 160 RGB_565 size as drawn thumbnails.
      this.blankBitmap = Bitmap.createBitmap(160, 160, android.graphics.Bitmap.Config.RGB_565);
      this.thumbQueue = new LoaderThread(5);
   }

   // Parses the track file and fills info with total seconds, distance and point count.
   // checkOnly stops after the stats, trimmed returns a static map image of the simplified route,
   // otherwise the track is drawn into a 160x160 thumbnail.
   public static Bitmap drawTrack(TorvetroRenderer self, File gpxFile, TileInfo2 info, boolean trimmed, boolean checkOnly) {
      int thumbnailSize = 160;
      // Results go out through info: level becomes total seconds, column total metres, row point
      // count and label the first path's name. Zeroing first means every early return leaves
      // defined counters, though label keeps its old value if parsing fails or yields no paths.
      info.level = 0;
      info.column = 0;
      info.row = 0;

      ArrayList pathList;
      try {
         TrackStore.log("start parse");
         pathList = GeoJsonUtil.loadGpxFile(self.activity, gpxFile, false);
         TrackStore.log("finish parse");
      } catch (WrapperException ex) {
         TrackStore.log(ex.getMessage());
         return null;
      }

      if (pathList.isEmpty()) {
         return null;
      }

      info.label = ((InfoRecord)pathList.get(0)).name;
      Integer xmin = null;
      Integer xmax = null;
      Integer ymin = null;
      Integer ymax = null;
      // Cleared for good at the first point whose time fails to parse, so later points and paths
      // add no time; a span already gathered for the current path still counts.
      boolean parseTime = true;
      int totalSec = 0;
      int pointsCount = 0;
      Iterator pathIt = pathList.iterator();

      while(pathIt.hasNext()) {
         InfoRecord path = (InfoRecord)pathIt.next();
         Long time1 = null;
         Long time2 = null;
         DateTime[] points = path.points;
         int len = points.length;

         for(int idx = 0; idx < len; ++idx) {
            DateTime rp = points[idx];
            ++pointsCount;
            // Boxed Integers let null mark an unset bound; all four stay null only when no path
            // has any point.
            if(xmin == null || xmin.intValue() > rp.lonE6) {
               xmin = rp.lonE6;
            }

            if(ymin == null || ymin.intValue() > rp.latE6) {
               ymin = rp.latE6;
            }

            if(xmax == null || xmax.intValue() < rp.lonE6) {
               xmax = rp.lonE6;
            }

            if(ymax == null || ymax.intValue() < rp.latE6) {
               ymax = rp.latE6;
            }

            if(parseTime) {
               try {
                  Date date = rp.toDate();
                  long time3 = date.getTime();
                  // Non-positive times are skipped and never stretch the span.
                  if(time3 > 0L) {
                     if(time1 == null || time1.longValue() > time3) {
                        time1 = Long.valueOf(time3);
                     }

                     if(time2 == null || time2.longValue() < time3) {
                        time2 = Long.valueOf(time3);
                     }
                  }
               } catch (WrapperException ex) {
                  TrackStore.log("Time invalid:" + rp.timeText);
                  parseTime = false;
               }
            }
         }

         if(time1 != null && time2 != null) {
            // Each path adds only its own latest minus earliest time, so gaps between paths are
            // not counted; a path from 10:00:00 to 10:30:00 adds 1800 seconds.
            totalSec += (int)((time2.longValue() - time1.longValue()) / 1000L);
         }
      }

      info.row = pointsCount;
      TrackStore.log("totalSec=" + totalSec);
      info.level = totalSec;
      if(xmin != null && ymin != null && xmax != null && ymax != null) {
         TrackStore.log("xmin=" + xmin + ",ymin=" + ymin + ",xmax=" + xmax + ",ymax=" + ymax);
         long pwidth = (long)(xmax.intValue() - xmin.intValue());
         long pheight = (long)(ymax.intValue() - ymin.intValue());
         // The smaller of the two factors keeps the aspect ratio, so the longer side of the box
         // spans the whole canvas.
         double dx = (double)(thumbnailSize) / (double)pwidth;
         double dy = (double)(thumbnailSize) / (double)pheight;
         TrackStore.log("pwidth=" + pwidth + ",pheight=" + pheight);
         TrackStore.log("dx=" + dx + ",dy=" + dy);
         double orgScale = Math.min(dx, dy);
         // These hold the box centre, the midpoint of each min and max, which the offset of 80
         // moves to the canvas middle.
         int xminP = (xmin.intValue() + xmax.intValue()) / 2;
         int yminP = (ymin.intValue() + ymax.intValue()) / 2;
         byte xoffset = 80;
         byte yoffset = -80;
         TrackStore.log("xminP=" + xminP + ",yminP=" + yminP + ",xoffset=" + xoffset + ",yoffset=" + yoffset);
         Object bm = null;
         Object cv = null;
         Paint trackpaint = null;
         // The bitmap, canvas and line paint exist only for a full render; every later use of cv
         // sits behind the same condition, so the other modes never touch them.
         if(!trimmed && !checkOnly) {
            bm = Bitmap.createBitmap(thumbnailSize, thumbnailSize, android.graphics.Bitmap.Config.RGB_565);
            cv = new Canvas((Bitmap)bm);
            Paint pmsg = new Paint();
            pmsg.setStyle(Style.FILL);
            pmsg.setColor(Color.parseColor("#a0003030"));
            ((Canvas)cv).drawRect(0.0F, 0.0F, (float)thumbnailSize, (float)thumbnailSize, pmsg);
            trackpaint = new Paint();
            trackpaint.setStrokeWidth(2.0F);
            trackpaint.setStyle(Style.STROKE);
            // -1 as an ARGB int is opaque white.
            trackpaint.setColor(-1);
         }

         // Distance is summed in every mode, checkOnly and trimmed included, because the same loop
         // also draws the lines.
         int totalDistM = 0;
         Iterator lineIt = pathList.iterator();

         while(lineIt.hasNext()) {
            InfoRecord it = (InfoRecord)lineIt.next();
            int beforex = 0;
            int beforey = 0;

            for(int x = 0; x < it.points.length; ++x) {
               DateTime tp = it.points[x];
               // x comes from lonE6 and y from latE6,
               // both offset from the box centre and scaled by orgScale, then shifted by 80 so
               // the centre lands mid-canvas. y is subtracted so that north goes up. For example,
               // with a 40000 by 20000 box, orgScale is 0.004 and a point at xmax lands at px 160.
               int px = (int)((double)(tp.lonE6 - xminP) * orgScale) + xoffset;
               int py = xoffset - (int)((double)(tp.latE6 - yminP) * orgScale);
               if(x > 0) {
                  if(!trimmed && !checkOnly) {
                     ((Canvas)cv).drawLine((float)beforex, (float)beforey, (float)px, (float)py, trackpaint);
                  }

                  // latE6 and lonE6 are divided by 1,000,000 and passed as latitude and longitude.
                  double dst = GpxUtil.distanceMeters((double)it.points[x - 1].latE6 / 1000000.0D, (double)it.points[x - 1].lonE6 / 1000000.0D, (double)tp.latE6 / 1000000.0D, (double)tp.lonE6 / 1000000.0D);
                  // Each segment is truncated to whole metres before adding, so ten 0.9 m steps
                  // contribute 0.
                  totalDistM += (int)dst;
               }

               beforex = px;
               beforey = py;
            }
         }

         TrackStore.log("totalDistM=" + totalDistM);
         info.column = totalDistM;
         // checkOnly callers only want the totals already written to info.
         if(checkOnly) {
            return null;
         } else {
            if(trimmed) {
               GpxUtil routeSimplesifier4S = new GpxUtil();
               ArrayList routelst = new ArrayList();
               Iterator trackIt = pathList.iterator();

               while(trackIt.hasNext()) {
                  InfoRecord track = (InfoRecord)trackIt.next();
                  // Single-point paths are dropped and the remaining paths are joined end to end
                  // into one point list.
                  if(track.points.length > 1) {
                     for(int idx = 0; idx < track.points.length; ++idx) {
                        DateTime tp = track.points[idx];
                        DateTimeFields routePt = new DateTimeFields();
                        routePt.latE6 = tp.latE6;
                        routePt.lonE6 = tp.lonE6;
                        routelst.add(routePt);
                     }
                  }
               }

               int routeCount = routelst.size();
               // With no multi-point path there is no start or end to pass, so null is returned.
               if(routeCount == 0) {
                  return null;
               }
               DateTimeFields[] routeArr = new DateTimeFields[routeCount];
               routelst.toArray(routeArr);
               DateTimeFields startp = routeArr[0];
               double startlon = (double)startp.lonE6 / 1000000.0D;
               double startlat = (double)startp.latE6 / 1000000.0D;
               DateTimeFields endp = routeArr[routeCount - 1];
               double endlon = (double)endp.lonE6 / 1000000.0D;
               double endlat = (double)endp.latE6 / 1000000.0D;
               // Start and end come from the unsimplified points, and coordinates are narrowed to
               // float for the map image request.
               ArrayList routelst2 = routeSimplesifier4S.simplifyRoute(routeArr, 80);
               int thumbnailHeight = self.thumbHeight;
               return BookmarkStorage.loadRouteMapImage(self.activity, (float)startlon, (float)startlat, (float)endlon, (float)endlat, self.thumbWidth, thumbnailHeight, routelst2);
            } else {
               Iterator trackIt = pathList.iterator();

               while(trackIt.hasNext()) {
                  InfoRecord track = (InfoRecord)trackIt.next();
                  // Only paths with at least two points get start and end symbols.
                  if(track.points.length <= 1) {
                     continue;
                  }

                  if(track.points.length > 10) {
                     // direction arrow: first point that lies more than 20px away at five times the scale
                     double arrowScale = 5.0D * orgScale;
                     DateTime first = track.points[0];
                     int startxArrow = (int)((double)(first.lonE6 - xminP) * arrowScale) + xoffset;
                     int startyArrow = xoffset - (int)((double)(first.latE6 - yminP) * arrowScale);
                     Double angle = null;

                     // At five times the thumbnail scale, 20 pixels equal 4 thumbnail pixels; with
                     // orgScale 0.004 that is 1000 microdegrees from the first point. atan2 gives
                     // the heading in radians, with y growing downward on the canvas.
                     for(int m = 1; m < track.points.length; ++m) {
                        DateTime next = track.points[m];
                        int diffx = (int)((double)(next.lonE6 - xminP) * arrowScale) + xoffset - startxArrow;
                        int diffy = xoffset - (int)((double)(next.latE6 - yminP) * arrowScale) - startyArrow;
                        if(Math.sqrt((double)(diffy * diffy + diffx * diffx)) > 20.0D) {
                           angle = Double.valueOf(Math.atan2((double)diffy, (double)diffx));
                           break;
                        }
                     }

                     // A path that never leaves that radius gets no arrow; the arrow sits on the
                     // first point at the normal scale.
                     if(angle != null) {
                        ArrowPainter.drawArrow(self.activity, (Canvas)cv, angle,
                                (int)((double)(first.lonE6 - xminP) * orgScale) + xoffset,
                                xoffset - (int)((double)(first.latE6 - yminP) * orgScale));
                     }
                  }

                  // The end circle is drawn after the start circle, so on a closed loop it covers
                  // the start.
                  int sx = (int)((double)(track.points[0].lonE6 - xminP) * orgScale) + xoffset;
                  int sy = xoffset - (int)((double)(track.points[0].latE6 - yminP) * orgScale);
                  ((Canvas)cv).drawCircle((float)sx, (float)sy, 3.0F, startPaint);
                  int len1 = track.points.length;
                  int ex = (int)((double)(track.points[len1 - 1].lonE6 - xminP) * orgScale) + xoffset;
                  int ey = xoffset - (int)((double)(track.points[len1 - 1].latE6 - yminP) * orgScale);
                  ((Canvas)cv).drawCircle((float)ex, (float)ey, 3.0F, endPaint);
               }

               // markerX and markerY are the longitude and latitude in microdegrees, as lonE6 and
               // latE6. A marker outside the track's box falls off the 160-pixel canvas and is clipped.
               int mx = (int)((double)(self.markerX - xminP) * orgScale) + xoffset;
               int my = xoffset - (int)((double)(self.markerY - yminP) * orgScale);
               ((Canvas)cv).drawCircle((float)mx, (float)my, 3.0F, markerPaint);
               // The marker is drawn last, above the track, whatever markerX and markerY hold.
               return (Bitmap)bm;
            }
         }
      } else {
         // Reached when every path has zero points, leaving the bounds null.
         return null;
      }
   }

   @Override
   public final Bitmap getBitmap() {
      // Placeholder for items without a cached thumbnail.
      return this.blankBitmap;
   }

   @Override
   public final Bitmap getBitmapFor(TorvetroItem data) {
      // Looks up only the drawn thumbnail, key id plus "n".
      return this.getCachedBitmap(Integer.valueOf(data.id), false);
   }

   @Override
   public final void recycle(TorvetroItem data) {
      TorvetroListTask task = this.listener;
      if(this.thumbQueue != null) {
         int id = data.id;
         // Queues a GpxTileLoader for this item under its id as a string key, with this renderer
         // and the list listener; nothing happens while thumbQueue is null.
         this.thumbQueue.enqueue(0, String.valueOf(id), new GpxTileLoader(this, id, false, task, null));
      }
   }

   public final Pair getSummary(TorvetroItem data) {
      TileInfo2 r = (TileInfo2)this.infoCache.get(Integer.valueOf(data.id));
      // Gives total seconds and metres as drawTrack writes them into level and column, or null
      // when nothing is stored for the id.
      return r == null?null:new Pair(Integer.valueOf(r.level), Integer.valueOf(r.column));
   }

   public final Bitmap getCachedBitmap(Integer id, boolean trimmed) {
      // Id 42 gives "42y" for the trimmed map image and "42n" for the drawn thumbnail.
      String key = id + (trimmed?"y":"n");
      return (Bitmap)this.bitmapCache.get(key);
   }

   static {
      // Fill and stroke with width 2 adds about one pixel to each radius-3 circle.
      startPaint.setStrokeWidth(2.0F);
      startPaint.setStyle(Style.FILL_AND_STROKE);
      startPaint.setColor(Color.parseColor("#00ff00"));
      endPaint.setStrokeWidth(2.0F);
      endPaint.setStyle(Style.FILL_AND_STROKE);
      endPaint.setColor(Color.parseColor("#d000ff"));
      markerPaint.setStrokeWidth(2.0F);
      markerPaint.setStyle(Style.FILL_AND_STROKE);
      markerPaint.setColor(Color.parseColor("#ff0000"));
   }
}
