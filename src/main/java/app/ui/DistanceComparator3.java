/*
 * Orders tracks by how close their nearest sample comes to a target point, measured as the sum of
 * the x and y differences.
 */
package app.ui;

import java.util.Comparator;
import java.util.HashMap;

public final class DistanceComparator3 implements Comparator {
   public final int targetX;
   public final int targetY;
   /**
    * Minimum distances keyed by track hashCode, so each track is scanned once per comparator.
    */
   public final HashMap distanceCache = new HashMap();

   public DistanceComparator3(int x, int y) {
      this.targetX = x;
      this.targetY = y;
   }

   public final long minDistance(RecentTrack t) {
      Long cached = (Long)this.distanceCache.get(t.hashCode());
      if (cached != null) {
         return cached.longValue();
      } else {
         long min = 2147483647L;

         // Only the first 20 samples are checked, so both arrays need at least 20 entries; e.g. a
         // sample at (10, 5) with target (7, 9) gives 3 + 4 = 7.
         for(int i = 0; i < 20; ++i) {
            int dx = Math.abs(t.xSamples[i] - this.targetX);
            int dy = Math.abs(t.ySamples[i] - this.targetY);
            long distance = (long)(dx + dy);
            if (distance < min) {
               min = distance;
            }
         }

         this.distanceCache.put(t.hashCode(), min);
         return min;
      }
   }

   @Override
   public final int compare(Object arg0, Object arg1) {
      RecentTrack t1 = (RecentTrack)arg0;
      RecentTrack t2 = (RecentTrack)arg1;
      long dist1 = this.minDistance(t1);
      long dist2 = this.minDistance(t2);
      if (dist1 > dist2) {
         return 1;
      } else {
         return dist1 < dist2 ? -1 : 0;
      }
   }
}
