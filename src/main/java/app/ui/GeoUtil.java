/*
 * Static geometry, projection and formatting helpers for a map screen, plus the logic that builds
 * its list of nearby bookmarks. The low-level helpers convert micro-degree coordinates to tile
 * pixels and back, test segments, rectangles and polygons, and compute distances, bearings and
 * areas with android.location.Location and a spherical-excess method. buildJumpList fetches nearby
 * bookmarks and asks findRouteForPoint for an along-track distance to each. It then sorts and
 * labels them and posts the result to the UI thread through RouteListUpdater. selectTrackCandidate
 * decides which loaded track the chart shows. Shared state includes the static scratch buffer, the
 * powersOfTwo table indexed by zoom, settings cached in static fields of DispSettingAct and
 * SettingsStore, and MainAct track arrays read under MainAct.lock.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class GeoUtil {

    public static String[] formatNames;
    /** The angle names (R.array.angle_desc), read once by PhotoGalleryAdapter. */
    public static String[] tmpNames;
    /** formatLocation's URL kinds of the maps offered when a bookmark is shared (array share_urltype): GSI, Google, Yahoo, Bing. */
    public static final int[] basicMapTypes = {1, 2, 3, 4};

    /**
     * Holds 2^0 through 2^19, so pixel conversions get the tile count of a zoom level by array
     * lookup; any method indexing it by zoom needs zoom from 0 to 19, or it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] powersOfTwo = new int[20];
    static {
        for(int i=0;i<powersOfTwo.length;i++){
            powersOfTwo[i]=(int)Math.pow(2,i);
        }
    }

    /**
     * Two-slot buffer that triangleCentroid fills and returns, so its values must be read before
     * the next triangleCentroid call; polygonCentroid, its caller here, is synchronized for that
     * reason.
     */
    public static final double[] scratch = new double[2];

    // 経路に沿った距離の近い順
    public static final Comparator sortByRouteDistance =
            (o1, o2) -> ((Integer) ((Pair) o1).first).compareTo((Integer) ((Pair) o2).first);

    // 距離の近い順
    public static final Comparator sortByDistance =
            (o1, o2) -> ((Integer) ((Pair) o1).first).compareTo((Integer) ((Pair) o2).first);

    /**
     * Format codes in formatLocation's numbering: 0 plain text, 9 DMS, 11 geohash link, 1 to 4 map
     * links; the longer list below adds codes that formatLocation itself turns into an empty
     * string.
     */
    public static final int[] shareFormats = new int[]{0, 9, 11, 1, 2, 3, 4};
    public static final int[] allFormats = new int[]{0, 9, 11, 12, 10, 1, 2, 3, 4, 7, 8};

    /**
     * The factor 10^7 that roundTo7Digits uses to keep seven decimal places.
     */
    public static final double scale1e7 = Math.pow(10,7);

    /** 線分同士の交差 */
    public static boolean segmentsIntersect(double a1x, double a1y, double a2x, double a2y, double b1x, double b1y, double b2x, double b2y){
        // Writes both segments parametrically, a1 + t(a2-a1) = b1 + u(b2-b1), as a 2x2 linear
        // system and solves it with the explicit inverse; the segments meet when t and u both lie
        // in [0,1], ends included. Example: (0,0)-(2,2) against (0,2)-(2,0) gives det 8, t = 0.5
        // and u = 0.5, so true.
        double[][] s = new double[2][2];
        s[0][0] = a2x - a1x;
        s[0][1] = b1x - b2x;
        s[1][0] = a2y - a1y;
        s[1][1] = b1y - b2y;
        double[] s2 = new double[2];
        s2[0] = b1x - a1x;
        s2[1] = b1y - a1y;

        double[][] inv = new double[2][2];
        double det = s[0][0]*s[1][1]-s[0][1]*s[1][0];
        // A zero determinant means parallel or collinear segments, and both report false, even
        // when collinear segments overlap.
        if(det==0){
            return false;
        }
        inv[0][0] = s[1][1] / det;
        inv[1][1] = s[0][0] / det;
        inv[0][1] = -s[0][1] / det;
        inv[1][0] = -s[1][0] / det;

        double t = inv[0][0] * s2[0] + inv[0][1] * s2[1];
        double u = inv[1][0] * s2[0] + inv[1][1] * s2[1];
        if((t<0) || (t>1)) return false;
        if((u<0) || (u>1)) return false;
        return true;
    }

    /** 矩形と線分の交差 */
    public static boolean segmentIntersectsRect(double px1, double py1, double px2, double py2, double rx1, double rx2, double ry1, double ry2){
        // Parameters come as x range then y range (rx1, rx2, ry1, ry2). An endpoint inside the
        // rectangle, edges included, answers at once; this also covers a segment lying wholly
        // inside, which crosses no edge.
        if ((px1 >= rx1 && px1 <= rx2 && py1 >= ry1 && py1 <= ry2) ||
                  (px2 >= rx1 && px2 <= rx2 && py2 >= ry1 && py2 <= ry2)) {
            return true;
        }
        // Tests the bottom (y = ry1), left, right and top edges in turn.
        if(segmentsIntersect(px1,py1,px2,py2,rx1,ry1,rx2,ry1)) return true;
        if(segmentsIntersect(px1,py1,px2,py2,rx1,ry1,rx1,ry2)) return true;
        if(segmentsIntersect(px1,py1,px2,py2,rx2,ry1,rx2,ry2)) return true;
        if(segmentsIntersect(px1,py1,px2,py2,rx1,ry2,rx2,ry2)) return true;

        return false;
    }

    /** (0,0)-(width,height)の矩形と線分が交差するか */
    public static boolean segmentCrossesViewport(long x1, long y1, long x2, long y2, long width, long height){
        // Unlike segmentIntersectsRect, an endpoint on the border does not count as inside,
        // because the interior test is strict.
        if ((x1 > 0 && x1 < width && y1 > 0 && y1 < height) ||
                (x2 > 0 && x2 < width && y2 > 0 && y2 < height)) {
            return true;
        }
        // Otherwise the line is cut with each border line in integer arithmetic, where division
        // truncates. Example: (-10,50)-(110,50) in a 100x100 viewport has no endpoint inside, but
        // at x = 0 it gives y = 50, so true.
        long dx = x2 - x1;
        long dy = y2 - y1;
        // A vertical segment (dx == 0) skips the x-border tests, which would divide by zero; the
        // y-border tests below still catch it, since there x comes out as x1.
        if(dx != 0){
            if((x1 <= 0 && x2 >= 0) || (x1 >= 0 && x2 <= 0)){
                long y = (0 - x1) * dy / dx + y1;
                if(y > 0 && y < height) return true;
            }
            if((x1 <= width && x2 >= width) || (x1 >= width && x2 <= width)){
                long y = (width - x1) * dy / dx + y1;
                if(y > 0 && y < height) return true;
            }
        }
        if(dy != 0){
            if((y1 <= 0 && y2 >= 0) || (y1 >= 0 && y2 <= 0)){
                long x = (0 - y1) * dx / dy + x1;
                if(x > 0 && x < width) return true;
            }
            if((y1 <= height && y2 >= height) || (y1 >= height && y2 <= height)){
                long x = (height - y1) * dx / dy + x1;
                if(x > 0 && x < width) return true;
            }
        }
        return false;
    }

    public static void logGeo(String m){
        // Logs only in debug mode, but the caller builds the message string either way.
        if(MainAct.debugMode) Log.d("**chiz GeoUtil",m);
    }

    public static int indexOfString(String s, String[] aa){
        // Linear search with equals, returning -1 when absent; a null s matches nothing, while a
        // null element of aa throws NullPointerException.
        for(int i=0;i<aa.length;i++){
            if(aa[i].equals(s)) return i;
        }
        return -1;
    }
    public static int indexOfInt(int[] il, int i){
        for(int j=0;j<il.length;j++){
            if(il[j]==i) return j;
        }
        return -1;
    }

    /** 回転シフトしている整数配列から、特定の値iを探す。なければ、その値をはさむ２つの要素のどちらかを返す */
    public static int findRotatedIndex(int[] il, int i){
        // An exact hit wins. Otherwise the loop returns the first index where the sequence crosses
        // i, from below i to at-or-above it or back. Example: il = {30, 60, 90, 0}, i = 45: 30 <
        // 45 marks below, then 60 >= 45 crosses, so 1.
        int res = indexOfInt(il,i);
        if(res>=0) return res;
        boolean upMinus = false;
        boolean isFirst = true;
        for(int j=0;j<il.length;j++){
            if(il[j]<i){
                if((!upMinus) && (!isFirst)) return j;
                upMinus = true;
            }else{
                if(upMinus && (!isFirst)) return j;
                upMinus = false;
            }
            isFirst = false;
        }
        // No crossing inside the array: the answer is one of the two ends, chosen from whether the
        // array rises from first to last element and on which side of i the last element lay.
        if(il[0]<il[il.length-1]){
            if(!upMinus) return 0;
            else return il.length-1;
        }else{
            if(upMinus) return 0;
            else return il.length-1;
        }
    }

    public static String formatArea(int m2, int prec){
        // Only values above 10000 switch to hectares with prec decimals, e.g. 25000 with prec 1
        // gives "2.5ha"; exactly 10000 stays "10000m2". String.format uses the default locale, so
        // the decimal separator can be a comma.
        if(m2>10000){
            return String.format("%." + prec + "f", (float) m2 / 10000).concat("ha");
        }
        return m2+"m2";
    }

    public static String formatDistance(int m){
        // Only values above 1000 switch to kilometres with one decimal; 1000 prints as "1000m".
        if(m>1000){
            return GpxUtil.formatOneDecimal(m/1000f)+"km";
        }
        return m+"m";
    }
    public static String formatDistanceDigits(int m, int dispDigit){
        // Same threshold as formatDistance with dispDigit decimals, e.g. 1500 with 2 gives
        // "1.50km".
        if(m>1000){
            return String.format("%." + dispDigit + "f", (float) m / 1000).concat("km");
        }
        return m+"m";
    }

    /** DMS表記をdeg表記に変換 */
    public static double parseDms(String s){
        // Reads a packed DMS string from the right: the two digits before the decimal point, or
        // the last two when there is none, are seconds with any fraction, the two before them
        // minutes, the rest degrees. Example: "1353045.5" gives 135, 30 and 45.5, so 135 + 0.5 +
        // 45.5/3600 ≈ 135.51264. Fewer than five digits before the point make substring throw;
        // non-digits throw NumberFormatException.
        int sLen = s.length();
        double ret;
        int i=s.indexOf(".");
        if(i>=0){
            i -= 2;
        }else{
            i = sLen - 2;
        }
        double bs = Double.parseDouble(s.substring(i));
        int bmStart = i-2;
        int bm = Integer.parseInt(s.substring(bmStart, bmStart + 2));
        int bd = Integer.parseInt(s.substring(0,bmStart));
        logGeo("bd=" + bd + ",bm=" + bm + ",bs=" + bs);

        ret = bd+ bm /60d+bs/3600;

        return ret;
    }

    public static void pixelToMicroDeg(int[] ret, float px, float py, int zoom){
        // Rounds pixelToLatLon's result by adding 0.5 and truncating to int; ret[0] gets
        // longitude, ret[1] latitude.
        double[] wk = new double[2];
        pixelToLatLon(wk, px, py, zoom);

        ret[0]=(int) (wk[0]+0.5);
        ret[1]=(int) (wk[1]+0.5);
    }

    /** ピクセル座標をマイクロ度単位の経度・緯度に変換 (256pxタイル) */
    public static void pixelToLatLon(double[] retDblAry, double px, double py, int zoom){
        // Undoes the projection of microDegToPixel at the same zoom: dividing by the tile count
        // returns to the zoom-0 world, whose vertical centre is 128, and atan(sinh(...)) is the
        // inverse Mercator latitude. Index 0 of the result is longitude, index 1 latitude.
        int tileSizeCount = powersOfTwo[zoom];
        double lat = Math.atan(Math.sinh((128 - py / tileSizeCount) / 40.74366543152521));
        retDblAry[0] = (px / tileSizeCount / 40.74366543152521 - Math.PI) * 5.7295779513082325E07;
        retDblAry[1] = lat * 5.7295779513082325E07;
    }

    /** 123,456 という感じの文字列を整数リストにパース */
    public static ArrayList parseIntList(String s){
        // Returns boxed Integers. Null or empty input gives an empty list, and entries that are
        // not plain integers, including ones with spaces, are dropped without notice, so "1,x, 3"
        // yields [1].
        ArrayList ret = new ArrayList();
        if (!TextUtils.isEmpty(s)) {
            String[] sa = s.split(",");
            for (int i = 0; i < sa.length; i++) {
                try {
                    int a = Integer.parseInt(sa[i]);
                    ret.add(a);
                } catch (NumberFormatException nfe) {
                }
            }
        }
        return ret;
    }

    /** スペースで分かれた文字列sを要素数 i の配列にする。分けられないところはそのまま入れる。 */
    public static void splitSpaceSeparated(String s, String[] ret){
        // Fills ret from the front with single-space tokens, and the last slot reached takes the
        // whole remainder: "a b c d" into three slots gives "a", "b", "c d". With fewer tokens,
        // "a" into three slots writes only ret[0], and later slots keep their old contents. Double
        // spaces yield empty tokens; an empty ret throws.
        final String regex = " ";
        int textStart = 0;
        int i=1;
        for(;i<ret.length;i++){
            int nextStart = s.indexOf(regex,textStart);
            if(nextStart<0) break;

            ret[i-1] = s.substring(textStart, nextStart);
            textStart = nextStart + 1;
        }
        ret[i-1] = s.substring(textStart);
    }

    /** Google StreetView を起動 */
    public static void openStreetView(Context ctx, double lat, double lon, int zoom){
        // Coordinates are cast to float in the URI. The success toast appears only after
        // startActivity returns, and a missing handler shows the longer error toast instead of
        // throwing.
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData(Uri.parse("google.streetview:cbll="+((float)lat)+","+((float)lon)+"&cbp=1,0,,0,1.0&mz="+zoom));
        try{
            ctx.startActivity(it);
            Toast.makeText(ctx, R.string.gu_t_streetview, Toast.LENGTH_SHORT).show();
        }catch(ActivityNotFoundException anfe){
            Toast.makeText(ctx, R.string.gu_t_streetviewerr, Toast.LENGTH_LONG).show();
        }
    }

    public static double roundTo7Digits(double d){
        // Splits off the integer part and rounds the fraction to seven decimals by adding 0.5
        // before truncating: 1.23456789 gives 2345678.9 + 0.5, truncated to 2345679, so 1.2345679.
        double dw = (int)d;
        double f = (int)( (d-dw) * scale1e7 + 0.5);
        dw += (f / scale1e7);
        return dw;
    }

    /** 経路周辺の処理に使う座標などのデータを得る */
    public static PointDistance buildDirectionSeed(MainAct act){
        // Starts from a zeroed, flag-false result and fills it only when the base track exists,
        // the first segment is unnamed and the timeline is shown. With two or more base points, x
        // and y take the last point, and tag takes a Double with the atan2 angle between the last
        // and second-to-last points.
        PointDistance ret = new PointDistance();
        ret.x=0;
        ret.y=0;
        ret.flag=false;
        ret.tag=null;
        if((act.baseLats !=null)
                && (act.layerStack.segments[0].name==null)
                && act.layerStack.showTimeLine
                 ){
            if(act.baseLats.length>1){
                ret.x = act.baseLats [act.baseLats.length-1];
                ret.y = act.baseLons [act.baseLats.length-1];
                ret.flag=true;
                int lastButOneLat = act.baseLats[act.baseLats.length-2];
                int lastButOneLon = act.baseLons[act.baseLats.length-2];

                ret.tag = (double)Math.atan2(lastButOneLon - ret.y, ret.x - lastButOneLat);
            }
        }
        return ret;
    }

    /** 2点の座標から方向を求める。北を０として度数 */
    public static int bearingDegrees(double lon1, double lat1, double lon2, double lat2){
        Location loc1=new Location("gps"); loc1.setLatitude(lat1); loc1.setLongitude(lon1);
        Location loc2=new Location("gps"); loc2.setLatitude(lat2); loc2.setLongitude(lon2);
        // bearingTo gives degrees in -180..180; adding 0.5 and truncating rounds the value, and
        // negatives move into 0..359, e.g. -30.7 becomes -30.2, then -30, then 330. The parameters
        // take longitude first.
        int icv = (int)(loc1.bearingTo(loc2)+0.5);
        if(icv<0) icv+=360;
        return icv;
    }

    /** 正積緯度の算出に使う関数 (WGS84) */
    public static double meridianArc(double lat) {
        // Takes latitude in radians; es is sin(lat) times a fixed constant, and the result
        // combines es/(1 - es^2) with atanh(es) under a constant scale that cancels in
        // authalicLatitude's ratio.
        double es = Math.sin(lat) * 0.081819191;
        return (es / (1.0 - Math.pow(es, 2.0)) + atanh(es))
                * (Math.pow(6.378137E06, 2.0) * Math.PI * 12.140252278760684);
    }

    // Authalic latitude( 正積 緯度 )の算出
    public static double authalicLatitude(double latitude) {
        // Takes degrees and returns radians; the ratio to the pole value lies in [-1, 1], so 0
        // maps to 0 and 90 to π/2.
        return Math.asin(meridianArc(Math.toRadians(latitude)) / meridianArc(Math.PI / 2));
    }

    /** 緯度経度整数はらんから２点間の距離を算出 */
    public static int distanceMeters(int lon, int lat, int lon2, int lat2){
        float results[] = new float[3];
        // Arguments are micro-degrees with longitude first, converted to float degrees;
        // results[0], the distance in metres, is rounded to int.
        Location.distanceBetween(((float)lat)/1E6f, ((float)lon)/1E6f, ((float)lat2)/1E6f, ((float)lon2)/1E6f, results);
        return (int)(results[0]+0.5);
    }

    /** マイクロ度単位の座標の一群から面積をm2で算出 */
    public static double polygonArea(int[] lats, int[] lons){
        // Splits the polygon into a fan of triangles (0, i, i+1) and finds each one's spherical
        // excess on the authalic sphere. Each excess is signed by the triangle's winding, so
        // folded parts of a concave polygon cancel, and the absolute sum is scaled to square
        // metres. Fewer than three points leave total at 0. As in polylineLength, lons values are
        // used as latitudes and lats values as longitudes.
        double total = 0;

        for(int i = 1; i < lats.length - 1; i++) {
            // Vertex 0 is repeated at the end, so the loop below walks the sides 0-i, i-(i+1) and
            // (i+1)-0.
            double[] latDeg = new double[]{lons[0] / 1E6, lons[i] / 1E6, lons[i+1] / 1E6, lons[0] / 1E6};
            double[] lonDeg = new double[]{lats[0] / 1E6, lats[i] / 1E6, lats[i+1] / 1E6, lats[0] / 1E6};
            double[] S = new double[4];
            double Stot = 0;

            // 大円距離算出
            for(int s=0; s<3; s++){
                double Fi = authalicLatitude(latDeg[s]);
                double dFi = authalicLatitude(latDeg[s+1]);
                double Lamda = lonDeg[s];
                double dLamda = lonDeg[s + 1];

                // Haversine formula: the central angle, in radians, between the two vertices.
                double hDistance = Math.asin(Math.sqrt(
                        Math.pow(Math.sin((Lamda * Math.PI / 180 - dLamda * Math.PI / 180) / 2), 2) * (Math.cos(dFi) * Math.cos(Fi))
                                + Math.pow(Math.sin((Fi - dFi) / 2), 2))) * 2;
                S[s] = hDistance;
                Stot += hDistance;
            }
            // 球面三角形の辺の長さから球面過剰を算出
            Stot = Stot / 2;
            // L'Huilier's theorem with s the half perimeter: tan(E/4) = sqrt(tan(s/2) tan((s-a)/2)
            // tan((s-b)/2) tan((s-c)/2)); abs keeps the root defined if rounding makes the product
            // slightly negative.
            double result = Math.tan(Stot/2);
            for(int s=0; s<3; s++){
                result = result * Math.tan((Stot - S[s])/2);
            }
            double E = Math.atan(Math.sqrt(Math.abs(result))) * 4;
            double[] vLat = new double[]{lons[0] / 1E6, lons[i] / 1E6, lons[i+1] / 1E6};
            double[] vLon = new double[]{lats[0] / 1E6, lats[i] / 1E6, lats[i+1] / 1E6};
            // Rows of A are the unit vectors of the three vertices, and the expression below is
            // det(A), whose sign gives the winding.
            double[][] A = new double[3][3];
            for(int s=0; s<3; s++){
                double latRad = authalicLatitude(vLat[s]);
                double lonRad = vLon[s] * Math.PI / 180;
                A[s][0] = Math.cos(lonRad) * Math.cos(latRad);
                A[s][1] = Math.sin(lonRad) * Math.cos(latRad);
                A[s][2] = Math.sin(latRad);
            }
            // 頂点の並びの向き
            int dCW;
            if(0 < A[2][0] * A[0][1] * A[1][2] + (A[1][0] * A[2][1] * A[0][2] + A[0][0] * A[1][1] * A[2][2])
                    - A[0][0] * A[2][1] * A[1][2] - A[1][0] * A[0][1] * A[2][2] - A[2][0] * A[1][1] * A[0][2]){
                dCW = 1;
            }else{
                dCW = -1;
            }
            total += E * dCW;
        }
        // The absolute value makes the result independent of the vertex order.
        return Math.abs(total * 4.05897324988694E13);
    }

    /** 指定された座標から囲む多角形の重心 座標を返す。 */
    public static synchronized boolean polygonCentroid(double[] xs, double[] ys, double[] r){
        // Area-weighted mean of fan-triangle centroids; the areas are signed, so concave parts
        // subtract. Example: the square (0,0),(2,0),(2,2),(0,2) gives two triangles of area 2 with
        // centroids (4/3, 2/3) and (2/3, 4/3), averaging to (1, 1). r is zeroed first and holds
        // (0, 0) whenever false is returned.
        int max=xs.length;
        r[0] = 0;
        r[1] = 0;
        if(max<3) return false;

        double areaSum = 0;
        for(int i=2; i<max; i++){
            double area = triangleArea(xs[0], ys[0], xs[i-1], ys[i-1], xs[i], ys[i]);
            // centroid is the shared scratch array, so both components are used before the next
            // iteration overwrites it.
            double[] centroid = triangleCentroid(xs[0], ys[0], xs[i-1], ys[i-1], xs[i], ys[i]);
            double centroid0 = centroid[0] * area;
            r[0] += centroid0;
            double centroid1 = centroid[1] * area;
            r[1] += centroid1;
            areaSum += area;
        }
        // Zero total area, as when all points are collinear or opposite-signed triangles cancel,
        // has no centroid.
        if(areaSum==0){
            return false;
        }
        r[0] /= areaSum;
        r[1] /= areaSum;
        return true;
    }

    //三角形の重心を算出
    private static double[] triangleCentroid(double x1, double y1, double x2, double y2, double x3, double y3){
        // Returns scratch rather than a new array, so each call overwrites the previous result.
        double[] r = scratch;
        r[0] = (x1+x2+x3)/3;
        r[1] = (y1+y2+y3)/3;
        return r;
    }

    //三角形の符号付き面積を算出
    private static double triangleArea(double x1, double y1, double x2, double y2, double x3, double y3){
        // Half the cross product of the edges from the first vertex: (0,0),(2,0),(2,2) gives 2,
        // and the reverse order gives -2.
        return ((y3-y1)*(x2-x1)-(x3-x1)*(y2-y1))/2;
    }

    public static int polylineLength(int[] lats, int[] lons){
        // Sums the metre distances between consecutive points and rounds once at the end, so
        // per-segment fractions are not lost. Fewer than two points give 0. lons values go in as
        // latitudes, as in polygonArea.
        double total = 0;

        float[] results = new float[3];
        for(int i = 1; i < lats.length; i++) {
            Location.distanceBetween(
                    ((double)lons[i-1]) / 1E6,
                    ((double)lats[i-1]) / 1E6,
                    ((double)lons[i]) / 1E6,
                    ((double)lats[i]) / 1E6,
                    results
            );
            total += results[0];
        }
        return(int)(total+0.5);
    }

    /** 緯度による横方向の補正倍率 */
    public static int lonPixelScale(double clat){
        // clat is in micro-degrees; 300 is divided by cos of the latitude and truncated, giving
        // 300 at the equator and 600 at 60 degrees.
        double proper = 300 / Math.cos(clat * ((float)Math.PI) / 180 / 1E6);
        return (int)proper;
    }

    /** 長方形を線分がどのように交差しているかを算出し、交点を利用して交差する部分だけに線分をクリップする */
    public static float[] clipLineToRect(double lineX1, double lineY1, double lineX2, double lineY2,
                                         double rectWidth, double rectHeight)
    {
        // 傾きを算出
        double rate = (lineY2 - lineY1) / (lineX2 - lineX1);

        // Each endpoint beyond an edge slides along the line onto that edge: first the start, then
        // the end against y < 0 and x < 0, then both against the far edges. The end is placed from
        // the already-moved start, which lies on the same line. A vertical line has infinite rate,
        // so dividing by it leaves x unchanged. Example in 100x100: (-10,5)-(10,15) has rate 0.5,
        // so the start becomes (0,10).
        if (lineY1 < 0)
        {
            lineX1 += (0 - lineY1) / rate;
            lineY1 = 0;
        }
        if (lineX1 < 0)
        {
            lineY1 += (0 - lineX1) * rate;
            lineX1 = 0;
        }
        if (lineY2 < 0)
        {
            lineX2 = (0 - lineY1) / rate + lineX1;
            lineY2 = 0;
        }
        if (lineX2 < 0)
        {
            lineY2 = (0 - lineX1) * rate + lineY1;
            lineX2 = 0;
        }
        if (lineY1 > rectHeight)
        {
            lineX1 += (rectHeight - lineY1) / rate;
            lineY1 = rectHeight;
        }
        if (lineX1 > rectWidth)
        {
            lineY1 += (rectWidth - lineX1) * rate;
            lineX1 = rectWidth;
        }
        if (lineY2 > rectHeight)
        {
            lineX2 = (rectHeight - lineY1) / rate + lineX1;
            lineY2 = rectHeight;
        }
        if (lineX2 > rectWidth)
        {
            lineY2 = (rectWidth - lineX1) * rate + lineY1;
            lineX2 = rectWidth;
        }
        // Narrowed to float; this method does not check whether the segment touches the rectangle
        // at all.
        float q1x = ((float)lineX1); float q1y = ((float)lineY1);
        float q2x = ((float)lineX2); float q2y = ((float)lineY2);
        return new float[]{q1x,q1y,q2x,q2y};
    }

    /** 経路周辺リストを選択する */
    public static void buildJumpList(MainAct act, int tLon, int tLat, boolean isRouteTry) {
        try{
            int listCount;
            // The list length comes from SettingsStore.cachedIntV or from the string preference
            // PK_BOOKMARK_SHOWDISTANCE2. It defaults to 2 when absent or unparsable and is cached
            // so later calls skip the preference read.
            if(SettingsStore.cachedIntV !=null){
                listCount = SettingsStore.cachedIntV;
            }else{
                String listCountS = PreferenceManager.getDefaultSharedPreferences(act)
                        .getString("PK_BOOKMARK_SHOWDISTANCE2", String.valueOf(2));
                listCount=2;
                try{ listCount = Integer.parseInt(listCountS); }catch(NumberFormatException nfe2){}
                SettingsStore.cachedIntV =listCount;
            }

            int umode;
            // Display settings are read through DispSettingAct and memoised in its static fields
            // on first use; setting 23 (angle) is read on every call.
            if(DispSettingAct.cachedUnit!=null){
                umode = DispSettingAct.cachedUnit;
            }else{
                umode = DispSettingAct.getIntSetting(act, 49, 1);
                DispSettingAct.cachedUnit = umode;
            }

            boolean isTrack = (act.activeTrackPoint!=null) && (!act.activeTrackPoint.running);
            boolean enableInsert = (DispSettingAct.compactWidth!=null);
            // isLength selects compact labels, cut to nameLength characters, with isDistance
            // forced true so no distance prefix is added. It holds with a compact width set, or
            // when no measurement is visible, there is no stopped track cursor and the unit mode
            // is 2, or 1 with the child screen enabled.
            boolean isLength = ((!MapOverlay.measureVisible) && ((umode==2) || ((umode==1) && (act.childScreenEnabled))) && (!isTrack))
                    || enableInsert;
            // 名前を切り詰める文字数
            int nameLength = enableInsert ? 1 : 2;
            boolean isDistance;
            if(!isLength){
                if(DispSettingAct.cachedDistanceOn!=null){
                    isDistance = DispSettingAct.cachedDistanceOn;
                }else{
                    isDistance = DispSettingAct.getBooleanSetting(act, 22, false);
                    DispSettingAct.cachedDistanceOn = isDistance;
                }
            }else{
                isDistance = true;
            }
            boolean isAngle = DispSettingAct.getBooleanSetting(act, 23, false);
            boolean isTimeDetail;
            if(DispSettingAct.cachedAbsTime!=null){
                isTimeDetail = DispSettingAct.cachedAbsTime;
            }else{
                isTimeDetail = DispSettingAct.getBooleanSetting(act, 35, false);
                DispSettingAct.cachedAbsTime = isTimeDetail;
            }
            long nowTime =  System.currentTimeMillis();

            BookmarkEntry hide = act.getSelectedItem();
            // Nearby bookmarks around the target point, passed in as float degrees.
            List bmList = BookmarkEntry.findNearby(act, ((float)tLon)/1E6f, ((float)tLat)/1E6f, true, 10, false);

            // The selected bookmark leads the list: an entry with the same micro-degree
            // coordinates is removed first so it is not listed twice, then the selection is
            // inserted at index 0.
            if(hide!=null){
                int hideIndex=-1;
                for(int bi=0;bi<bmList.size();bi++){
                    BookmarkEntry se = (BookmarkEntry)bmList.get(bi);
                    if((hide.lonMicro==se.lonMicro) && (hide.latMicro==se.latMicro)){
                        hideIndex = bi;
                        break;
                    }
                }
                if(hideIndex>=0){
                    if(MainAct.debugMode) logGeo("hit remove:"+hideIndex+":"+(((BookmarkEntry)bmList.get(hideIndex)).name));
                    bmList.remove(hideIndex);
                }
                bmList.add(0,hide);
            }

            TrackChart trackChart = act.layerStack;
            if(trackChart!=null) {
                // Clears the 30 highlight ranges before route matching refills them; rs.flags
                // indexes these arrays below, so track indexes must stay below 30.
                for(int ik = 0; ik<30; ik++) {
                    trackChart.rangeStarts[ik] = -1;
                    trackChart.rangeEnds[ik] = -1;
                }
            }

            // Set again only by a route entry with more than one candidate point.
            act.bkPointList=null;

            ArrayList routeBmList = new ArrayList();
            for(int bi=0;bi<bmList.size();bi++){
                BookmarkEntry bmEntry = (BookmarkEntry)bmList.get(bi);
                // Without a route match, an entry falls back to straight-line distance with flags
                // -1, which marks it below as a line rather than a route.
                RouteState rs = isRouteTry ? findRouteForPoint(act,bmEntry,tLon,tLat) : null;
                if(rs==null) {
                    rs = new RouteState();
                    rs.pointCount = distanceMeters((int) (bmEntry.lon*1E6), (int) (bmEntry.lat*1E6), tLon, tLat);
                    rs.flags =-1;
                }
                rs.bounds = bmEntry;
                // Sort key: bookmarks in group 1 take Integer.MIN_VALUE and come first; others use
                // selectedIndex when non-negative, else pointCount, the distance.
                Integer rsDist =
                        bmEntry.groupIdByte==1 ? Integer.MIN_VALUE : (
                              (rs.selectedIndex>= 0) ? rs.selectedIndex : rs.pointCount
                        );
                routeBmList.add(new Pair(rsDist, rs));
            }

            Collections.sort(routeBmList, sortByDistance);

            // Capped at the candidate count, so routeNames has no empty slots.
            listCount = Math.min(listCount, routeBmList.size());
            final String[] routeNames = new String[listCount];
            final ArrayList lineItems = new ArrayList(listCount);
            int maxDispPath = 0;
            for(int ri=0;ri<listCount;ri++){
                final RouteState rs = (RouteState)((Pair)routeBmList.get(ri)).second;
                final BookmarkEntry g = rs.bounds;

                // Pink for group 1, otherwise cyan for the first entry and royal blue for the
                // rest, kept on the bookmark in intX.
                int col = g.groupIdByte==1 ? CommonGraphics.colorPink : (ri==0 ? CommonGraphics.colorCyan : CommonGraphics.colorRoyalBlue);
                g.intX= col;
                if(MainAct.debugMode) logGeo("jh:"+g.name+"col:"+col);

                StringBuilder sb = new StringBuilder();
                String label = TextUtils.isEmpty(g.label) ? g.name : g.label;
                if(isLength) label = label.substring(0, Math.min(label.length(), nameLength));
                sb.append(label);
                sb.append("\t");

                if(!isDistance){
                    sb.append(act.getString(R.string.ma_jumphist_dist_prefix));
                }

                boolean isRoute;
                if(rs.flags<0){
                    if(MainAct.debugMode) logGeo(" ->line");
                    lineItems.add(g);
                    isRoute=false;
                }else{
                    // maxLon holds findRouteForPoint's candidate count. With more than one
                    // candidate, the label shows the chosen candidate's 1-based number (maxLat +
                    // 1) when measuring is visible and no stopped cursor exists, and its points
                    // become act.bkPointList.
                    if((rs.maxLon>1)){
                        if((MapOverlay.measureVisible) && (!isTrack)) sb.append("(").append((rs.maxLat+1)).append(") ");
                        act.bkPointList = rs.points;
                    }else{
                        if(!isDistance) sb.append(" ");
                    }
                    if(rs.maxLon>maxDispPath) maxDispPath = rs.maxLon;
                    TrackChart chart = act.layerStack;
                    if(chart!=null) {
                        int[] starts = chart.rangeStarts;
                        int[] ends = chart.rangeEnds;
                        // Merges the route into its track's highlight range. The first route
                        // stores start (minLon) and end (minLat) as given, unordered, and later
                        // ones widen the range to the min and max of all four values. Example:
                        // 10..40 and a route from 50 to 30 give 10..50.
                        if (starts[rs.flags] >= 0) {
                            int newStart = Math.min(Math.min(starts[rs.flags], ends[rs.flags]), Math.min(rs.minLon, rs.minLat));
                            int newEnd = Math.max(Math.max(starts[rs.flags], ends[rs.flags]), Math.max(rs.minLon, rs.minLat));
                            starts[rs.flags] = newStart;
                            ends[rs.flags] = newEnd;
                        } else {
                            starts[rs.flags] = rs.minLon;
                            ends[rs.flags] = rs.minLat;
                        }
                    }

                    if(MainAct.debugMode) logGeo(" ->route");
                    isRoute=true;
                }

                // 距離の表記
                final int planeDistance = rs.pointCount;
                final int moveTime = rs.segmentIndex;
                final int resId = isRoute ? R.string.gu_route : R.string.gu_straight;
                sb.append(act.getString(resId, formatDistance(planeDistance)));

                // A time is added only when non-zero, either as clock time of arrival (now plus
                // moveTime seconds) or as a duration.
                if(moveTime !=0){
                    if(isTimeDetail){
                        sb.append(" ").append(TrackPointInfo.formatTime(nowTime+(moveTime*1000)));
                    }else{
                        sb.append(" ").append(TrackPointInfo.formatDuration(moveTime,false));
                    }
                }

                // The bearing from target to bookmark is added only for a non-zero distance, since
                // coincident points have no direction.
                if(isAngle && (planeDistance>0)){
                    sb.append(" ");
                    if(!isDistance) sb.append(act.getString(R.string.gu_angle));
                    int icv = bearingDegrees(((double)tLon)/1E6,((double)tLat)/1E6, g.lon,g.lat);
                    sb.append(icv).append("\u00B0");
                }
                String result = sb.toString();

                routeNames[ri] = result;
                if(MainAct.debugMode) logGeo(" ->"+result);
            }

            // Labels are built on the calling thread; the finished list, maxDispPath and the
            // straight-line entries go to the UI thread together.
            act.runOnUiThread(new RouteListUpdater(act, maxDispPath, routeNames, lineItems, routeBmList));

        }catch(Exception e){
            // Outside debug mode a failure is swallowed, and no RouteListUpdater is posted for
            // this call.
            if(MainAct.debugMode) throw e;
        }
    }

    /** 地点に対応する経路上の距離・時間を求める。経路が見つからなければnull */
    public static RouteState findRouteForPoint(MainAct act, BookmarkEntry oentry, int tlon, int tlat){
        logGeo("jh:"+oentry.name);
        // All track arrays and layer data below are read while holding MainAct.lock.
        synchronized(MainAct.lock){
            Integer matchList = null;
            Integer startIndex = null;
            int bestDist = -1;
            // Index 0 is the base track (baseLats, baseLons); index i > 0 is entry i - 1 of
            // cachedPageLists and cachedIndexLists, the same numbering as layerStack.segments and
            // dataSetIndex.
            for(int i=0;i<=act.cachedPageLists.size();i++){
                int[] xs;
                int[] ys;
                if(i==0){
                    xs = act.baseLats;
                    ys = act.baseLons;
                }else{
                    xs = (int[])act.cachedPageLists.get(i-1);
                    ys = (int[])act.cachedIndexLists.get(i-1);
                }
                if((xs==null)||(ys==null)) continue;

                int eLon = (int)(oentry.lon*1E6);
                int eLat = (int)(oentry.lat*1E6);
                int nearDist=-1, curDist=-1;
                int nearIndex=0, curIndex=0;
                // Finds, by plain Euclidean distance in micro-degree units, the track point
                // nearest the bookmark and the point nearest the target.
                for(int j=0;j<xs.length;j++){
                    int lrDiff = (int)Math.sqrt(Math.pow(eLat-xs[j],2)+Math.pow(eLon-ys[j],2));
                    if((nearDist<0) || (lrDiff<nearDist)){
                        nearDist=lrDiff;
                        nearIndex=j;
                    }
                    int nDiff = (int)Math.sqrt(Math.pow(tlat-xs[j],2)+Math.pow(tlon-ys[j],2));
                    if((curDist<0) || (nDiff<curDist)){
                        curDist=nDiff;
                        curIndex=j;
                    }
                }
                // A track qualifies only if both nearest distances are at most 400 units; an empty
                // track leaves them at -1 and is skipped too.
                if((nearDist>400) || (nearDist<0) || (curDist>400) || (curDist<0)) continue;

                if(MainAct.debugMode){
                    int[] dists = act.layerStack.segments[i].pxs;
                    logGeo("TI:"+i+",ND:"+nearDist+",NI:"+nearIndex+",CI:"+curIndex+","+Math.abs(dists[nearIndex]-dists[curIndex])+"m");
                }
                // 選択中の経路にあれば優先
                if(i==act.layerStack.dataSetIndex){
                    matchList = i;
                    startIndex = act.layerStack.selectedIndex;
                    break;
                }
                if((bestDist<0) || (curDist<bestDist)){
                    matchList = i;
                    startIndex = curIndex;
                    logGeo(" ->avail");
                    bestDist=curDist;
                }
            }

            if(matchList==null) return null;

            int[] xs;
            int[] ys;
            if(matchList.intValue()==0){
                xs = act.baseLats;
                ys = act.baseLons;
            }else{
                xs = (int[])act.cachedPageLists.get(matchList.intValue()-1);
                ys = (int[])act.cachedIndexLists.get(matchList.intValue()-1);
            }
            int eLon = (int)(oentry.lon*1E6);
            int eLat = (int)(oentry.lat*1E6);
            ArrayList tmpPts = new ArrayList();
            TrackData segment = act.layerStack.segments[matchList.intValue()];
            int lastDist = Integer.MAX_VALUE;
            boolean receding = false;
            // 順方向と逆方向に走査し、地点に最接近する経路上のポイントを集める
            for(int k=0;k<xs.length*2;k++){
                if(k==xs.length){
                    lastDist = Integer.MAX_VALUE;
                    receding = false;
                }
                int p = k>=xs.length ? xs.length*2-k-1 : k;
                int diff = (int)Math.sqrt(Math.pow(eLat-xs[p],2)+Math.pow(eLon-ys[p],2));
                if((diff>lastDist) && (!receding)){
                    if(lastDist<400){
                        // Points past the distance array, or a negative start index, are skipped
                        // without recording.
                        if((p>segment.pxs.length-1) || (startIndex.intValue()<0)) continue;
                        int start = startIndex;
                        int[] dists = segment.pxs;
                        if(start>dists.length-1) continue;
                        int roadDiff = Math.abs(dists[p]-dists[startIndex.intValue()]);
                        tmpPts.add(new Pair(Integer.valueOf(roadDiff), Integer.valueOf(p)));
                        if(MainAct.debugMode) logGeo("NDIL.add:"+p+",d="+diff+",rd="+roadDiff);
                    }
                    receding = true;
                }else if(diff<lastDist){
                    receding = false;
                }
                lastDist = diff;
            }
            if(tmpPts.isEmpty()) return null;

            Collections.sort(tmpPts, sortByRouteDistance);
            ArrayList del = new ArrayList();
            int lastIndex = -1;
            int lastDiff = 0;
            // Keeps a candidate only if it is 50 or more further along than the last kept one (a
            // rule off while that distance is 0) and more than two points from it. Example:
            // (0,10),(30,40),(120,41),(300,90) keeps (0,10),(30,40),(300,90); (120,41) sits one
            // point from index 40.
            for(int ii2=0;ii2< tmpPts.size();ii2++){
                int currentDiff = (Integer)((Pair)tmpPts.get(ii2)).first;
                int currentIndex = (Integer)((Pair)tmpPts.get(ii2)).second;
                if((lastDiff>0) && (currentDiff-lastDiff<50)){
                    del.add(Integer.valueOf(ii2));
                    logGeo("delI(50m):"+ii2);
                }else if((lastIndex>=0) && (Math.abs(currentIndex-lastIndex)<=2)){
                    del.add(Integer.valueOf(ii2));
                    logGeo("delI(+-2):"+ii2);
                }else{
                    lastDiff = currentDiff;
                    lastIndex = currentIndex;
                }
            }

            // Removes from the highest index down, so indexes in del stay valid.
            for(int dl=del.size()-1;dl>=0;dl--) tmpPts.remove(((Integer)del.get(dl)).intValue());

            // act.selectedRouteIndex picks among the remaining candidates; an index past the end
            // falls back to 0, the nearest.
            int jumpindex = act.selectedRouteIndex >= tmpPts.size() ? 0 : act.selectedRouteIndex;
            int endIndex = (Integer)((Pair)tmpPts.get(jumpindex)).second;
            int trackIndex = matchList;
            TrackData[] segments = act.layerStack.segments;
            if(trackIndex>segments.length-1) return null;
            TrackData matched = segments[trackIndex];
            int start = startIndex;
            logGeo("CI:"+start);
            if(start<0) return null;
            int[] dists = matched.pxs;
            // Differences of pxs give the along-track distance (logged in metres) and of xs the
            // time, which buildJumpList treats as seconds. buildJumpList reads flags as the track,
            // minLon and minLat as the highlight range, maxLat and maxLon as the chosen candidate
            // number and count, and selectedIndex as sort key.
            if((endIndex<=dists.length-1) && (start<=dists.length-1)){
                int roadDist = Math.abs(dists[endIndex]-dists[start]);
                int[] times = matched.xs;
                int moveTime = Math.abs(times[endIndex]-times[start]);
                RouteState rs = new RouteState();
                rs.segmentIndex = moveTime;
                rs.pointCount = roadDist;
                rs.flags = trackIndex;
                rs.minLat = endIndex;
                rs.minLon = start;
                rs.maxLat = jumpindex;
                rs.maxLon = tmpPts.size();
                rs.points = tmpPts;
                // For a later candidate, selectedIndex holds the first candidate's along-track
                // distance, so the entry sorts by its nearest passage rather than by the chosen
                // one.
                if(jumpindex>0){
                    int firstIndex = (Integer)((Pair)tmpPts.get(0)).second;
                    int[] firstDists = matched.pxs;
                    rs.selectedIndex = Math.abs(firstDists[firstIndex]-firstDists[start]);
                }
                return rs;
            }
            return null;
        }
    }

    /** 座標を指定形式の文字列にする */
    public static String formatLocation(double lon, double lat, int format){
        // The plain and URL forms use coordinates rounded to seven decimals, while DMS and geohash
        // use the raw values; format 0 with lat 35.25, lon 139.5 gives "35.25,139.5". Unlisted
        // format codes return an empty string.
        double rLon = roundTo7Digits(lon);
        double rLat = roundTo7Digits(lat);
        if(format==0){
            return rLat+","+rLon;
        }
        if(format==9){
            return formatDms(lat)+","+formatDms(lon);
        }
        // Format 1 is produced only for positive latitude and longitude; other coordinates fall
        // through to the empty string.
        if(format==1){
            if((lat>0.0) && (lon>0.0)){
                return "https://maps.gsi.go.jp/?ll="+rLat+","+rLon+"&z=15";
            }
        }else{
            if(format==2){
                return "https://maps.google.com/maps?q="+rLat+","+rLon;
            }
            if(format==3){
                return "https://map.yahoo.co.jp/pl?type=scroll&mode=map&datum=wgs&z=16&lat="+rLat+"&lon="+rLon;
            }
            if(format==4){
                return "https://www.bing.com/maps/?v=2&lvl=12&sty=h&cp="+rLat+"~"+rLon;
            }
            if(format==11){
                return "http://geohash.org/".concat(GeoHash.encode(lat, lon));
            }
        }
        return "";
    }

    /** formatLocation with latitude first, as the share and bookmark screens call it. */
    public static String buildMapUrl(double lat, double lon, int format) {
        return formatLocation(lon, lat, format);
    }

    /** The pixel of (lonE6, latE6) at zoom, into ret, as microDegToPixel. */
    public static void latLonToPixel(int lonE6, int latE6, int zoom, int[] ret) {
        microDegToPixel(lonE6, latE6, zoom, ret);
    }

    /** Whether (x, y) lies inside the polygon xs, ys (even-odd rule). */
    public static boolean isInside(double[] xs, double[] ys, double x, double y) {
        // Even-odd ray casting: for each edge (j, i) straddling the horizontal line through y, the
        // crossing x is computed, and the flag flips when the point lies left of it. The straddle
        // test ensures ys[i] != ys[j], so the division is never by zero. Example: unit square and
        // (0.5, 0.5): only the right edge's crossing, x = 1, lies to the right, so true.
        boolean inside = false;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            if ((ys[i] > y) != (ys[j] > y) && x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** マイクロ度単位の経度・緯度をピクセル座標に変換 */
    public static void microDegToPixel(int lon, int lat, int zoom, int[] ret){
        // Float-precision form in micro-degrees: y is the Mercator position in the zoom-0 world
        // with the equator at 128, scaled by the tile count; both results are rounded by adding
        // 0.5. At a pole sin is ±1, and the logarithm is infinite.
        double sin = Math.sin(lat / 5.729578E07F);
        double y = Math.log((sin + 1.0) / (1.0 - sin)) * -20.3718318939209 + 128.0;
        double x = (lon / 5.729578E07F + 3.1415927F) * 40.743664F * powersOfTwo[zoom];
        ret[0] = (int)(x + 0.5);
        ret[1] = (int)(y * powersOfTwo[zoom] + 0.5);
    }

    /** 度単位の経度・緯度をピクセル座標に変換 */
    public static void latLonToPixel(double[] ret, double lon, double lat, int zoom){
        // Double-precision counterpart taking degrees and leaving the results unrounded.
        double sin = Math.sin(lat / 57.29577951308232);
        double y = Math.log((sin + 1.0) / (1.0 - sin)) * -20.371832715762604 + 128.0;
        int tileSizeCount = powersOfTwo[zoom];
        ret[0] = (lon / 57.29577951308232 + Math.PI) * 40.74366543152521 * tileSizeCount;
        ret[1] = y * tileSizeCount;
    }

    /** 地図アプリを起動。パッケージ指定で起動できなければ指定なしで起動 */
    public static void openMapApp(Context ctx, String packageName, double lon, double lat, int zoom){
        // Builds a geo: URI from float coordinates. With a package name, that app is tried first
        // and an unrestricted copy is kept as fallback. A missing handler with no package, or one
        // for the fallback, is ignored without notice.
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData(Uri.parse("geo:0,0?q="+((float)lat)+","+((float)lon)+"&z="+zoom));
        Intent fallback;
        if(!TextUtils.isEmpty(packageName)){
            // Cloned before setPackage, so the fallback can match any handler.
            fallback = (Intent)it.clone();
            it.setPackage(packageName);
        }else{
            fallback = null;
        }
        try{
            ctx.startActivity(it);
        }catch(ActivityNotFoundException anfe){
            if(fallback!=null){
                try{
                    ctx.startActivity(fallback);
                }catch(ActivityNotFoundException anfe2){}
            }
        }
    }

    /** 度を 度,分,秒,秒の1/10,秒の1/100 に分解 */
    public static int[] toDms(double d){
        // Expects a non-negative value; formatDms passes the absolute value. Leftover seconds are
        // rounded to hundredths, and a round-up to 60 seconds carries into minutes, then degrees.
        // Example: 10.9999999 gives 3599.99964 s, minute 59 and 6000 hundredths, which carry to
        // 11°00'00.00.
        int deg = (int)d;
        double sec = (d - deg) * 3600.0;
        int min = (int)(sec / 60.0);
        int centiSec = (int)((sec - min * 60) * 100.0 + 0.5);
        if(centiSec>=6000){
            int carry = centiSec / 6000;
            min += carry;
            centiSec -= carry * 6000;
        }
        // and the carried minutes can reach 60, which carry into degrees
        if(min>=60){
            deg += min / 60;
            min %= 60;
        }
        int[] ret = new int[5];
        ret[0] = deg;
        ret[1] = min;
        // ret[2] whole seconds, ret[3] tenths, ret[4] hundredths: 4537 hundredths give 45, 3 and
        // 7.
        int s = centiSec / 100;
        ret[2] = s;
        int frac = centiSec - s * 100;
        int tenths = frac / 10;
        ret[3] = tenths;
        ret[4] = frac - tenths * 10;
        return ret;
    }

    /** 度をDMS表記の文字列にする */
    public static String formatDms(double d){
        // Minutes and seconds get two digits but degrees are not padded, and two decimals always
        // follow, so -35.5 gives "-35°30'00.00".
        String sign = d < 0.0 ? "-" : "";
        int[] dms = toDms(Math.abs(d));
        StringBuilder sb = new StringBuilder(sign);
        sb.append(dms[0]);
        sb.append("\u00b0");
        if(dms[1]<10){
            sb.append("0");
        }
        sb.append(dms[1]);
        sb.append("'");
        if(dms[2]<10){
            sb.append("0");
        }
        return sb.append(dms[2]).append(".").append(dms[3]).append(dms[4]).toString();
    }

    /** 現在の状態から対象の経路候補を選ぶ */
    public static TrackCandidate selectTrackCandidate(MainAct act, TrackCandidate first, TrackCandidate second){
        // first stands for the base track (data set 0) and second for cached track trackIndex + 1.
        // A lower non-negative score wins and a negative one means unavailable; second must beat
        // first by more than margin.
        int trackIndex = second.trackIndex;
        boolean useSecond = true;
        int dataSet = 0;
        // A track cursor decides outright: its track gets the winning score and the cursor point's
        // coordinates, and both candidates take its point index.
        if(act.activeTrackPoint!=null){
            int cursorTrack = act.activeTrackPoint.trackIndex;
            int pointIndex = act.activeTrackPoint.currentIndex;
            first.pointIndex = pointIndex;
            second.pointIndex = pointIndex;
            if(cursorTrack==0){
                first.score = 0;
                second.score = 1;
                first.lat = act.baseLats[pointIndex];
                first.lon = act.baseLons[pointIndex];
                trackIndex = 0;
            }else{
                trackIndex = cursorTrack - 1;
                first.score = 1000;
                second.score = 0;
                second.lat = ((int[])act.cachedPageLists.get(trackIndex))[pointIndex];
                second.lon = ((int[])act.cachedIndexLists.get(trackIndex))[pointIndex];
            }
        }
        // While the chart follows the base track, second is made to lose: MAX_VALUE never beats a
        // non-negative first score, and -1 marks it unavailable.
        if((act.baseLats!=null) && act.layerStack.followBaseTrack){
            if(first.score<0){
                second.score = -1;
            }else{
                second.score = Integer.MAX_VALUE;
            }
        }
        int margin;
        int forced;
        // Without a cursor, a forced track index overrides the scores the same way, with no
        // margin.
        if((act.activeTrackPoint==null) && ((forced = act.forcedTrackIndex)>=0)){
            if(forced==0){
                first.score = 0;
                second.score = 1;
                trackIndex = 0;
            }else{
                trackIndex = forced - 1;
                first.score = Integer.MAX_VALUE;
                second.score = 0;
            }
            margin = 0;
        }else{
            TrackChart chart = act.layerStack;
            int pointIndex = first.pointIndex;
            if(act.activeTrackPoint==null){
                int[] margins = TrackChart.switchMargins;
                int[] lats;
                // margin comes from TrackChart.switchMargins: index 2 when the tail margin is on
                // and first sits on the last base point, else the chart's switchLevel.
                if(MapOverlay.tailMarginEnabled && ((lats = act.baseLats)!=null) && (pointIndex==lats.length-1)){
                    margin = margins[2];
                }else{
                    margin = margins[chart.switchLevel];
                }
            }else{
                margin = 0;
            }
        }
        if((act.cachedPageLists!=null) || (act.baseLats!=null)){
            int firstScore = first.score;
            // Example: first 100, second 80, margin 30: 80 >= 70, so first stays, while second at
            // 60 would win. With both scores negative the selection is cleared and null returned;
            // with no lists loaded null returns and nothing is cleared.
            if((firstScore>=0) || (second.score>=0)){
                if(firstScore>=0){
                    int secondScore = second.score;
                    if((secondScore<0) || (secondScore>=firstScore-margin)){
                        useSecond = false;
                    }
                }
                if(useSecond){
                    dataSet = trackIndex + 1;
                }
                TrackChart chart = act.layerStack;
                // setSegment and refreshTracks run only when the data set actually changes.
                if(dataSet!=chart.dataSetIndex){
                    chart.setSegment(dataSet);
                    act.refreshTracks();
                }
                TrackCandidate result = useSecond ? second : first;
                result.trackIndex = trackIndex;
                result.useSecond = useSecond;
                return result;
            }
            act.setTrackSelection(-1);
            act.layerStack.setSelectedIndex(-1);
        }
        return null;
    }

    public static String[] pickStrings(String[] src, int[] indexes){
        // Picks src entries by index in the order given: src {"a","b","c"} with {2,0} gives
        // {"c","a"}; an out-of-range index throws.
        String[] ret = new String[indexes.length];
        for(int i=0;i<indexes.length;i++){
            ret[i] = src[indexes[i]];
        }
        return ret;
    }

    public static String getCymapCopyright(Context ctx, int zoom, int mapType){
        // mapType 1 has a separate string for zoom 5 to 8, and types 2 and 3 have one string each;
        // any other type throws IllegalArgumentException.
        if(mapType==1){
            if((zoom>=5) && (zoom<=8)){
                return ctx.getString(R.string.txtCymap_copyright_1b);
            }
            return ctx.getString(R.string.txtCymap_copyright_1a);
        }
        if(mapType==2){
            return ctx.getString(R.string.txtCymap_copyright_2);
        }
        if(mapType!=3){
            throw new IllegalArgumentException("mapType=" + mapType);
        }
        return ctx.getString(R.string.txtCymap_copyright_3);
    }

    public static double atanh(double d){
        // Logarithm form of the inverse hyperbolic tangent, defined for |d| < 1, with ±1 giving
        // infinity.
        return Math.log((d + 1.0) / (1.0 - d)) / 2.0;
    }

    public static int[] toIntArray(ArrayList list){
        // Unboxes each element; a null element throws NullPointerException and a non-Integer one
        // ClassCastException.
        int[] ret = new int[list.size()];
        for(int i=0;i<list.size();i++){
            ret[i] = (Integer)list.get(i);
        }
        return ret;
    }

    /** マイクロ度単位の座標が日本付近か */
    public static boolean isInJapan(int lon, int lat){
        // Exclusive box in micro-degrees: latitude 20.42 to 45.55 and longitude 122.94 to 153.98
        // degrees.
        return (lat>20420000) && (lat<45550000) && (lon>122940000) && (lon<153980000);
    }

    /** 回転角の総和で点が多角形の内側にあるかを判定 */
    public static boolean pointInPolygon(double[] xs, double[] ys, double x, double y){
        // Sums the signed angle each edge subtends at (x, y), each step normalised into [-π, π].
        // The total is near ±2π inside and near 0 outside, so comparing |total| with π/2 absorbs
        // rounding. Unlike isInside, regions of a self-overlapping polygon count by winding rather
        // than even-odd parity.
        int len = xs.length;
        double total = 0.0;
        for(int i=0;i<len;i++){
            int next = (i+1==len) ? 0 : i+1;
            double angle = Math.atan2(xs[next]-x, ys[next]-y) - Math.atan2(xs[i]-x, ys[i]-y);
            if(angle < -Math.PI){
                angle += 2*Math.PI;
            }else if(angle > Math.PI){
                angle -= 2*Math.PI;
            }
            total += angle;
        }
        return Math.abs(total / Math.PI) >= 0.5;
    }

}
