/*
 * Turns a latitude and longitude into a grid reference string: zone number, band letter, two 100
 * km square letters, and four easting and four northing digits at 10 m resolution. It relies on
 * UtmProjection state: the range is checked first, then computeTerms fills the inherited terms and
 * lonOffset before easting and northing are read.
 */
package app.ui;

import java.util.Hashtable;

public final class GridCodeFormatter extends UtmProjection {
   /**
    * With spaces true the two digit groups are set apart, as in the letters followed by " 8543
    * 5000"; otherwise everything is joined without separators.
    */
   public final String formatCode(double lat, double lon, boolean spaces) {
      GeoJsonUtil.checkLatLonRange(lat, lon);
      this.computeTerms(lat, lon);
      String zone = UtmProjection.zoneNumber(lon);
      String band = (new BookmarkImporter()).toBandLetter(lat);
      // Adds the 500000 m false easting. lonOffset and the terms come from
      // computeTerms, which must run first.
      double x = this.term4 * this.lonOffset + this.term5 * Math.pow(this.lonOffset, 3.0) + 500000.0;
      double y = this.northing(lat);
      // Rounds to 10 m here so the square letters and the digits describe the same point.
      x = (int)(x / 10.0 + 0.5) * 10.0;
      y = (int)(y / 10.0 + 0.5) * 10.0;
      Hashtable squareIds1 = new Hashtable();
      Hashtable squareIds2 = new Hashtable();
      squareIds1.put(Integer.valueOf(1), "A");
      squareIds1.put(Integer.valueOf(2), "B");
      squareIds1.put(Integer.valueOf(3), "C");
      squareIds1.put(Integer.valueOf(4), "D");
      squareIds1.put(Integer.valueOf(5), "E");
      squareIds1.put(Integer.valueOf(6), "F");
      squareIds1.put(Integer.valueOf(7), "G");
      squareIds1.put(Integer.valueOf(8), "H");
      squareIds1.put(Integer.valueOf(9), "J");
      squareIds1.put(Integer.valueOf(10), "K");
      squareIds1.put(Integer.valueOf(11), "L");
      squareIds1.put(Integer.valueOf(12), "M");
      squareIds1.put(Integer.valueOf(13), "N");
      squareIds1.put(Integer.valueOf(14), "P");
      squareIds1.put(Integer.valueOf(15), "Q");
      squareIds1.put(Integer.valueOf(16), "R");
      squareIds1.put(Integer.valueOf(17), "S");
      squareIds1.put(Integer.valueOf(18), "T");
      squareIds1.put(Integer.valueOf(19), "U");
      squareIds1.put(Integer.valueOf(20), "V");
      squareIds1.put(Integer.valueOf(21), "W");
      squareIds1.put(Integer.valueOf(22), "X");
      squareIds1.put(Integer.valueOf(23), "Y");
      squareIds1.put(Integer.valueOf(24), "Z");
      squareIds2.put(Integer.valueOf(0), "V");
      squareIds2.put(Integer.valueOf(1), "A");
      squareIds2.put(Integer.valueOf(2), "B");
      squareIds2.put(Integer.valueOf(3), "C");
      squareIds2.put(Integer.valueOf(4), "D");
      squareIds2.put(Integer.valueOf(5), "E");
      squareIds2.put(Integer.valueOf(6), "F");
      squareIds2.put(Integer.valueOf(7), "G");
      squareIds2.put(Integer.valueOf(8), "H");
      squareIds2.put(Integer.valueOf(9), "J");
      squareIds2.put(Integer.valueOf(10), "K");
      squareIds2.put(Integer.valueOf(11), "L");
      squareIds2.put(Integer.valueOf(12), "M");
      squareIds2.put(Integer.valueOf(13), "N");
      squareIds2.put(Integer.valueOf(14), "P");
      squareIds2.put(Integer.valueOf(15), "Q");
      squareIds2.put(Integer.valueOf(16), "R");
      squareIds2.put(Integer.valueOf(17), "S");
      squareIds2.put(Integer.valueOf(18), "T");
      squareIds2.put(Integer.valueOf(19), "U");
      squareIds2.put(Integer.valueOf(20), "V");
      // Column letter: zone 54 gives (53 % 3) * 8 + 1 = 17, and an easting of 385430 adds 3 for
      // 20, so key 19 picks U.
      int pos1Id = (Integer.parseInt(zone) - 1) % 3 * 8 + 1 + (int)(x / 100000.0);
      String pos1 = (String)squareIds1.get((int)Math.floor((double)pos1Id - 1.0));
      // Row letter: zone 54 gives (53 % 2) * 5 + 1 = 6, and a northing of 3950000 adds 39 for 45,
      // so 45 % 20 = 5 picks E.
      double dCoord2Id = (double)((Integer.parseInt(zone) - 1) % 2 * 5 + 1) + (double)((int)(y / 100000.0));
      int coord2Id = (int)Math.floor(dCoord2Id % 20.0);
      int pos2Id = coord2Id < 0 ? coord2Id + 19 : coord2Id;
      String pos2 = (String)squareIds2.get((int)Math.floor((double)pos2Id));
      // x is already a multiple of 10, so this gives 10 m units: 385430 becomes 38543.
      String valX = String.valueOf((int)(x / 10.0 + 0.5));
      if (valX.length() < 4) {
         // Short values are padded with leading zeros and long ones cut to their last four digits:
         // 38543 keeps 8543, dropping the 100 km part that the letter carries, and 42 becomes
         // 0042.
         valX = "0000".concat(valX);
      }

      valX = valX.substring(valX.length() - 4);
      String valY = String.valueOf((int)(y / 10.0 + 0.5));
      if (valY.length() < 4) {
         valY = "0000".concat(valY);
      }

      valY = valY.substring(valY.length() - 4);
      if (spaces) {
         StringBuilder spaced = new StringBuilder();
         spaced.append(zone);
         spaced.append(band);
         spaced.append(pos1);
         spaced.append(pos2);
         spaced.append(" ");
         spaced.append(valX);
         spaced.append(" ");
         spaced.append(valY);
         String fullCode = spaced.toString();
         return fullCode;
      } else {
         StringBuilder compact = new StringBuilder();
         compact.append(zone);
         compact.append(band);
         compact.append(pos1);
         compact.append(pos2);
         compact.append(valX);
         compact.append(valY);
         String code = compact.toString();
         return code;
      }
   }
}
