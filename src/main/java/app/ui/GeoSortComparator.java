/*
 * In mode 1, the comparator keeps a map from config id to projected point for its whole lifetime
 * and fills it on first use through projectPoint. projectPoint prefers point data saved by
 * GeoJsonUtil; otherwise it parses the GeoJSON's first coordinate and saves it back. Mode 0 needs
 * only the BatchLoader, the sort key and the center passed in.
 */
package app.ui;

import android.content.Context;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Compares in one of two ways chosen by constructor: mode 1 orders PaintConfig items by distance
 * of their projected point from the center, and mode 0 orders BatchLoadArea items with selected ones
 * first and then by the sort key.
 */
public final class GeoSortComparator implements Comparator {
   public final int mode;
   public final Object state;
   public final Object value;
   /**
    * Center latitude and longitude in millionths of a degree.
    */
   public final int latE6;
   public final int lonE6;

   public GeoSortComparator(Context context, Waypoint center) {
      super();
      this.mode = 1;
      this.state = new HashMap();
      if(center == null) {
         // A null center falls back to the position stored in settings.
         center = SettingsStore.loadPosition(context);
      }

      this.value = context;
      // The cast truncates toward zero, e.g. 35.6812349 becomes 35681234.
      this.latE6 = (int)(center.lat * 1000000.0D);
      this.lonE6 = (int)(center.lon * 1000000.0D);
   }

   public GeoSortComparator(BatchLoader loader, String sortKey, int latE6, int lonE6) {
      super();
      this.mode = 0;
      this.state = loader;
      this.value = sortKey;
      this.latE6 = latE6;
      this.lonE6 = lonE6;
   }

   /**
    * Returns {latitude, longitude} in E6 units, or null when no point can be found.
    */
   public int[] projectPoint(PaintConfig config) {
      int id = config.id;
      Context context = (Context)this.value;
      PaintConfig cached = GeoJsonUtil.loadGeoJsonInfo(context, id);
      if(cached != null) {
         int fillColor = cached.lonE6;
         // A stored second coordinate of 0 counts as not yet computed, so the GeoJSON is parsed
         // again.
         if(fillColor != 0) {
            return new int[]{cached.latE6, fillColor};
         }
      }

      GeoJsonParser parser = new GeoJsonParser(context.getApplicationContext(), 1.0F);
      int[] point = parser.firstCoordinate(config);
      // The result is written back only when saved info already existed for this id.
      if(cached != null && point != null) {
         cached.id = config.id;
         cached.latE6 = point[0];
         cached.lonE6 = point[1];
         GeoJsonUtil.saveGeoJsonMeta(context, cached);
      }

      return point;
   }

   @Override
   public final int compare(Object first, Object second) {
      switch(this.mode) {
      case 0:
         BatchLoadArea entry1 = (BatchLoadArea)first;
         BatchLoadArea entry2 = (BatchLoadArea)second;
         BatchLoader loader = (BatchLoader)this.state;
         boolean selected = BatchLoader.isAreaSelected(loader, entry1);
         if(selected != BatchLoader.isAreaSelected(loader, entry2)) {
            // Selected areas always sort before unselected ones, whatever the key.
            return selected ? -1 : 1;
         }

         String sortKey = (String)this.value;
         if("0".equals(sortKey)) {
            return entry1.name.compareTo(entry2.name);
         } else if("2".equals(sortKey)) {
            return Long.valueOf(entry1.timestamp).compareTo(Long.valueOf(entry2.timestamp));
         } else if("3".equals(sortKey)) {
            // distance from the center to the middle of each entry's bounds
            int distance1 = GeoUtil.distanceMeters(this.lonE6, this.latE6, (entry1.left + entry1.right) / 2, (entry1.top + entry1.bottom) / 2);
            int distance2 = GeoUtil.distanceMeters(this.lonE6, this.latE6, (entry2.left + entry2.right) / 2, (entry2.top + entry2.bottom) / 2);
            return Integer.valueOf(distance1).compareTo(Integer.valueOf(distance2));
         } else {
            // Any other key, including null, sorts newest first.
            return -Long.valueOf(entry1.timestamp).compareTo(Long.valueOf(entry2.timestamp));
         }
      default:
         PaintConfig config1 = (PaintConfig)first;
         PaintConfig config2 = (PaintConfig)second;
         HashMap cache = (HashMap)this.state;
         int[] point1 = (int[])cache.get(config1.id);
         if(point1 == null) {
            point1 = this.projectPoint(config1);
            // A null point is stored as null, so projectPoint is called again for it on the next
            // comparison.
            cache.put(config1.id, point1);
         }

         int[] point2 = (int[])cache.get(config2.id);
         if(point2 == null) {
            point2 = this.projectPoint(config2);
            cache.put(config2.id, point2);
         }

         // Configs without a point come after those with one, and are ordered among themselves by id.
         if(point1 != null && point2 != null) {
            // The distance is planar in raw E6 degree units with no latitude correction. It only
            // ranks configs and is not in meters.
            double dx1 = (double)(point1[0] - this.latE6);
            double dy1 = (double)(point1[1] - this.lonE6);
            double distance1 = Math.sqrt(dx1 * dx1 + dy1 * dy1);
            double dx2 = (double)(point2[0] - this.latE6);
            double dy2 = (double)(point2[1] - this.lonE6);
            double distance2 = Math.sqrt(dx2 * dx2 + dy2 * dy2);
            return Double.compare(distance1, distance2);
         } else if(point1 != null || point2 != null) {
            return point1 != null ? -1 : 1;
         } else {
            return Integer.compare(config1.id, config2.id);
         }
      }
   }
}
