/*
 * Orders Waypoints by their time field, ascending or descending. Either mode reads each waypoint's
 * Date and treats a missing one as 0, so in ascending order undated points come before dated ones.
 */
package app.ui;

import java.util.Comparator;
import java.util.Date;

public final class DateOrderComparator implements Comparator {
   public final int mode;
   /**
    * 1 for ascending and -1 for descending; every comparison result is multiplied by it.
    */
   public final int sign;

   public DateOrderComparator(int mode, boolean ascending) {
      this.mode = mode;
      switch(mode) {
      default:
         this.sign = ascending?1:-1;
         break;
      case 1:
         this.sign = ascending?1:-1;
      }

   }

   @Override
   public final int compare(Object first, Object second) {
      switch(this.mode) {
      case 0:
         Waypoint waypoint1 = (Waypoint)first;
         Waypoint waypoint2 = (Waypoint)second;
         // falls back to the date when no time is stored
         long time1 = 0L;
         if(time1 == 0L) {
            Date date1 = waypoint1.time;
            if(date1 != null) {
               time1 = date1.getTime();
            }
         }

         long time2 = 0L;
         if(time2 == 0L) {
            Date date2 = waypoint2.time;
            if(date2 != null) {
               time2 = date2.getTime();
            }
         }

         // Example: times 1000 and 500 give Long.compare = 1; with sign -1 the result is -1, so
         // the later point sorts first.
         return Long.compare(time1, time2) * this.sign;
      default:
         Waypoint left = (Waypoint)first;
         Waypoint right = (Waypoint)second;
         Date leftDate = left.time;
         long leftTime = leftDate == null ? 0L : leftDate.getTime();
         Date rightDate = right.time;
         return Long.compare(leftTime, rightDate != null ? rightDate.getTime() : 0L) * this.sign;
      }
   }
}
