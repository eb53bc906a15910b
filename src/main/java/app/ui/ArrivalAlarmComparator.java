/*
 * Orders list items in one of two ways chosen by sortKind. With 0, Waypoint objects are ranked by
 * the sortKey of the alarm that ArrivalAlarmList2Act.lookupAlarm finds for them in a
 * ConcurrentHashMap. Any other kind ranks TimeRecord objects by the first string stored under
 * their offsetMs in a LinkedHashMap. The map given to the constructor must match the type that
 * kind casts it to, or compare throws ClassCastException.
 */
package app.ui;

import com.selrovio.chizroid.ArrivalAlarmList2Act;

import java.util.AbstractMap;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class ArrivalAlarmComparator implements Comparator {

  public final int sortKind;
  public final AbstractMap map;

  public ArrivalAlarmComparator(AbstractMap _map, int _sortKind){
    sortKind = _sortKind;
    map = _map;
  }

  @Override
  public final int compare(Object o1, Object o2){
    switch(sortKind){
      case 0: {
        Waypoint w1 = (Waypoint) o1;
        Waypoint w2 = (Waypoint) o2;
        ConcurrentHashMap alarmMap = (ConcurrentHashMap) map;

        Waypoint a1 = ArrivalAlarmList2Act.lookupAlarm(alarmMap, w1);
        Waypoint a2 = ArrivalAlarmList2Act.lookupAlarm(alarmMap, w2);

        // A waypoint with no alarm ranks as key 0.
        int o1s = a1 == null ? 0 : a1.sortKey;
        int o2s = a2 == null ? 0 : a2.sortKey;

        int cmp = 0;
        if(o1s != o2s){
          // The comparison is negated so higher keys sort first: with keys 5 and 2 the result is
          // -1, so the 5 comes before the 2. Equal keys fall back to name order.
          cmp = -Integer.valueOf(o1s).compareTo(Integer.valueOf(o2s));
        }else{
          cmp = w1.name.compareTo(w2.name);
        }

        return cmp;
      }
      default: {
        TimeRecord r1 = (TimeRecord) o1;
        TimeRecord r2 = (TimeRecord) o2;
        LinkedHashMap recordMap = (LinkedHashMap) map;

        String[] a1 = (String[]) recordMap.get(r1.offsetMs);
        String[] a2 = (String[]) recordMap.get(r2.offsetMs);

        // A record with no entry in the map compares equal to anything.
        if(a1 == null || a2 == null){
          return 0;
        }else{
          return a1[0].compareTo(a2[0]);
        }
      }
    }
  }
}
