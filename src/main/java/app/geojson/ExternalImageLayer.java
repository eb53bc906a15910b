/*
 * Chooses which external tile-image map sets cover the visible part of the map, and draws their
 * tiles into square cells of THUMB_SIZE pixels. createTileTransform turns a tile set's
 * latitude/longitude bounds into a pixel origin and a per-axis scale at one zoom level. drawTiles
 * and updateVisibleArea both use that transform to turn cell coordinates into tile indices and to
 * look for tile files on disk. updateVisibleArea filters the enabled sets, keeps or picks one
 * selectedTile and fills pendingTiles with the others under a lock on that list. It then posts the
 * list of chosen paths to the UI handler when that text has changed.
 */
package app.geojson;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesMapAct;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import app.ui.AppUtil;
import app.ui.DispatchTask3;
import app.ui.ExternalMapUtil;
import app.ui.GeoUtil;
import app.ui.ImageLoader;
import app.ui.ImageLoader2;
import app.ui.LoaderThread;
import app.ui.SettingsStore;
import app.ui.TileInfo;

import app.ui.StringUtil;

public final class ExternalImageLayer {
  public static boolean debug;
  public final Handler uiHandler;
  /**
   * The set currently shown; updateVisibleArea replaces it together with pendingTiles while
   * holding the pendingTiles lock.
   */
  public TileTransform selectedTile;
  /**
   * Transforms for the other sets that pass the filters, other than selectedTile; the list also
   * serves as the lock object.
   */
  public final ArrayList pendingTiles = new ArrayList();

  public final TextView infoView;
  /**
   * When set, only map sets whose path ends with this text survive updateVisibleArea.
   */
  public String nameSuffix;
  public final TileTransform baseTransform;
  public LoaderThread tileLoader;
  public final Map tileCache;
  public final GlesMapAct mapActivity;
  public final Bitmap noImageBitmap;

  public int areaLeft;
  public int areaTop;
  public int areaRight;
  public int areaBottom;

  /**
   * Last visible bounds, counted in THUMB_SIZE cells rather than pixels; they are compared first
   * so that unchanged bounds skip all file checks.
   */
  public int visibleLeft;
  public int visibleTop;
  public int visibleRight;
  public int visibleBottom;

  public long lastUpdateTime;
  /**
   * Edge length in pixels of one cell; cell coordinates are multiplied by it to get level pixels.
   */
  private static final int THUMB_SIZE = 256;

  /**
   * Shared output buffer for GeoUtil.latLonToPixel, overwritten on each conversion.
   */
  public final int[] scratchXY = new int[2];
  public final int nearestLevel;

  public ExternalImageLayer(GlesMapAct glesMapActivity, Handler handler, TileInfo tileSet, int cacheSize, TextView textView) {
    new Date(0L);
    this.mapActivity = glesMapActivity;
    this.uiHandler = handler;
    this.infoView = textView;
    debug = AppUtil.isDebuggable(glesMapActivity);
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(glesMapActivity);
    sp.getBoolean("PK_EXMAP_AS", true);
    this.nearestLevel = ExternalMapUtil.calcZoomLevel(tileSet);
    String str = StringUtil.concat("getNearestLevelV4=", nearestLevel);
    if(debug) Log.d("**chiz GlExternalImageL", str);
    this.baseTransform = createTileTransform(nearestLevel, tileSet);
    String nd = SettingsStore.getExmapNd(glesMapActivity);
    if (!TextUtils.isEmpty(nd)) {
      // The suffix starts at the last occurrence of the stored text and runs to the end of the
      // base path; a match at index 0 or no match leaves nameSuffix null.
      int idx = this.baseTransform.tileSet.path.lastIndexOf(nd);
      if (idx > 0) {
        this.nameSuffix = baseTransform.tileSet.path.substring(idx);
      }
    }
    this.tileCache = ImageLoader2.newLruCache(cacheSize, true);
    this.noImageBitmap = BitmapFactory.decodeResource(this.mapActivity.getResources(), R.drawable.noimage_nodpi256);
    if(this.tileLoader != null) this.tileLoader.stop();
    this.tileLoader = new LoaderThread(cacheSize);
    this.tileLoader.addToFront = true;
    this.tileLoader.debug = false;
  }
  /**
   * Draws one cell at (visibleLeft, visibleTop) from the tile set's files. Cell pixels go to
   * source positions through (pixel - origin) * scale, then to tile indices by dividing by sizeX
   * and sizeY. Example: originX=1000, scaleX=2, visibleLeft=5 gives pixLeft=1280, leftTile=560 and
   * rightTile=1070; with sizeX=256 that is columns 2..4, a draw scale of 256/510≈0.502 and
   * offsetX≈-(48*0.502)≈-24.1, so the first tile starts partly left of the canvas.
   */
  public static void drawTiles(ExternalImageLayer externalImageLayer, Canvas canvas, TileTransform tileTransform, int visibleLeft, int visibleTop) {
    int i = visibleTop;
    TileInfo tileSet = tileTransform.tileSet;
    int sizeX = tileSet.sizeX;
    int sizeY = tileSet.sizeY;
    int pixLeft = visibleLeft * THUMB_SIZE;
    int pixTop = i * THUMB_SIZE;
    int leftTile = (int) ((pixLeft - tileTransform.originX) * tileTransform.scaleX);
    int rightTile = (int) ((pixLeft + THUMB_SIZE - 1 - tileTransform.originX) * tileTransform.scaleX);
    int topTile = (int) ((pixTop - tileTransform.originY) * tileTransform.scaleY);
    int bottomTile = (int) ((pixTop + THUMB_SIZE - 1 - tileTransform.originY) * tileTransform.scaleY);
    int leftTileIndex = leftTile / sizeX;
    int rightTileIndex = rightTile / sizeX;
    int topTileIndex = topTile / sizeY;
    int bottomTileIndex = bottomTile / sizeY;
    float scaleX = (float) THUMB_SIZE / (rightTile - leftTile);
    float scaleY = (float) THUMB_SIZE / (bottomTile - topTile);
    float offsetX = -(leftTile % sizeX) * scaleX;
    float offsetY = -(topTile % sizeY) * scaleY;
    for (int j = leftTileIndex; j <= rightTileIndex; j++) {
      float tileY = offsetY;
      for (int n = topTileIndex; n <= bottomTileIndex; n++) {
        File tileFile = ExternalMapUtil.getTileFile(externalImageLayer.mapActivity, tileSet.name, j, n);
        if (tileFile.exists()) {
          Bitmap loadExternalBitmap = ImageLoader.loadExternalBitmap(j,n, scaleX,scaleY, tileSet.name);
          if (loadExternalBitmap != null) {
            canvas.drawBitmap(loadExternalBitmap, offsetX, tileY, null);
            // Each bitmap is recycled right after it is drawn, because a new one is loaded per
            // tile on every call.
            loadExternalBitmap.recycle();
          }
        }
        tileY += sizeY * scaleY;
      }
      offsetX += sizeX * scaleX;
    }
  }

  /**
   * Joins the two values with one space, for example (3, 7) gives "3 7".
   */
  public static String joinCoords(int x, int y) {
	    StringBuilder builder = new StringBuilder();
	    builder.append(x);
	    builder.append(" ");
	    builder.append(y);
	    return builder.toString();
  }
  /**
   * Origin is the top-left bound in level pixels. The scale is tileSet.originX (or originY)
   * divided by the pixel span of the bounds, so a level-pixel offset times the scale gives a
   * tile-set coordinate that drawTiles divides by sizeX.
   */
  public final TileTransform createTileTransform(int level, TileInfo tileSet) {
    TileTransform transform = new TileTransform();
    transform.tileSet = tileSet;
    GeoUtil.latLonToPixel(tileSet.left, tileSet.top, level, this.scratchXY);
    transform.originX = this.scratchXY[0];
    // Both origin values are copied out before the second conversion overwrites scratchXY.
    transform.originY = this.scratchXY[1];
    GeoUtil.latLonToPixel(tileSet.right, tileSet.bottom, level, this.scratchXY);
    int right = this.scratchXY[0];
    int bottom = this.scratchXY[1];
    int tilePixelWidth = right - transform.originX;
    int tilePixelHeight = bottom - transform.originY;
    transform.scaleX = ((float)tileSet.originX) / tilePixelWidth;
    transform.scaleY = ((float)tileSet.originY) / tilePixelHeight;
    return transform;
  }

  public final void updateVisibleArea(int left, int top, int right, int bottom) {
    
    // Any change in any edge triggers the full rebuild; identical bounds return at once.
    if(
    		left != this.visibleLeft
    		|| top != this.visibleTop
    		|| right != this.visibleRight
    		|| bottom != this.visibleBottom
    	){
    	
    	this.visibleLeft = left;
    	this.visibleTop = top;
    	this.visibleRight = right;
    	this.visibleBottom = bottom;
    	String str = StringUtil.joinToBuilder("updateVisibleMapProps:", left, ",", top, ",").append(right).append(",").append(bottom).toString();
    	if(debug) Log.d("**chiz GlExternalImageL", str);

    	ArrayList enabledTiles = ExternalMapUtil.getEnabledMaps(this.mapActivity);
    	// Filters a copy so that the list returned by getEnabledMaps is left as it was.
    	ArrayList frontQueue = new ArrayList(enabledTiles);
    	Iterator it = frontQueue.iterator();
    		while (it.hasNext()) {
    			TileInfo tileInfo = (TileInfo) it.next();
    			TileTransform tileTransform = createTileTransform(this.nearestLevel, tileInfo);
    			float scaleX = tileTransform.scaleX;
    			float scaleY = tileTransform.scaleY;
    			int leftTileIndex = (int) ((left * THUMB_SIZE - tileTransform.originX) * scaleX) / tileInfo.sizeX;
    			int rightTileIndex = (int) ((right * THUMB_SIZE + THUMB_SIZE - 1 - tileTransform.originX) * scaleX) / tileInfo.sizeX;
    			int topTileIndex = (int) ((top * THUMB_SIZE - tileTransform.originY) * scaleY) / tileInfo.sizeY;
    			int bottomTileIndex = (int) ((bottom * THUMB_SIZE + THUMB_SIZE - 1 - tileTransform.originY) * scaleY) / tileInfo.sizeY;
    			boolean inArea = false;
    			// Stops at the first tile file found in the visible index range; one existing file
    			// is enough for the set to count as in the area.
    			for (int x = leftTileIndex; !inArea && x <= rightTileIndex; x++) {
    				for (int y = topTileIndex; !inArea && y <= bottomTileIndex; y++) {
    					File tileFile = ExternalMapUtil.getTileFile(this.mapActivity, tileInfo.name, x, y);
    					if (tileFile.exists()) {
    						inArea = true;
    					}
    				}
    			}
    			String str2 = tileInfo.path + ":inArea:" + inArea;
    			if(debug) Log.d("**chiz GlExternalImageL", str2);
    			if (!inArea) {
    				it.remove();
    			} else {
    				if (this.nameSuffix != null && !tileInfo.path.endsWith(this.nameSuffix)) {
    					it.remove();
    				} else {
    					// drop maps whose scale is too far from the base map
    					double diff = baseTransform.tileSet.scaleX / tileInfo.scaleX;
    					// Example: a base scaleX of 1.0 against a set with 0.5 gives 2.0 and is
    					// kept; against 0.25 it gives 4.0 and is removed.
    					if (diff < 0.32 || diff > 3.1) {
    						it.remove();
    					}
    				}
    			}
    		}
    			StringBuilder sb = new StringBuilder();
    			synchronized (this.pendingTiles) {
    				boolean contains = false;
    				// The current selection survives only if a set with the same name passed every
    				// filter; its path then heads the text.
    				if (this.selectedTile != null) {
    					Iterator it2 = frontQueue.iterator();
    					while (true) {
    						if (!it2.hasNext()) {
    							break;
    						}
    						if (((TileInfo) it2.next()).name.equals(this.selectedTile.tileSet.name)) {
    							contains = true;
    							break;
    						}
    					}
    				}
    				if (!contains) {
    					this.selectedTile = null;
    				} else {
    					sb.append(this.selectedTile.tileSet.path);
    				}
    				this.pendingTiles.clear();
    				Iterator itQ = frontQueue.iterator();
    				while (itQ.hasNext()) {
    					TileInfo tileInfo = (TileInfo) itQ.next();
    					// With no surviving selection, the first remaining set becomes
    					// selectedTile. A set with the selected name is skipped, so it never also
    					// appears in pendingTiles.
    					if (this.selectedTile == null) {
    						this.selectedTile = createTileTransform(this.nearestLevel, tileInfo);
    						sb.append(this.selectedTile.tileSet.path);
    					} else if (!tileInfo.name.equals(this.selectedTile.tileSet.name)) {
    						this.pendingTiles.add(createTileTransform(this.nearestLevel, tileInfo));
    						String str3 = "ve:"+tileInfo.path;
    				    	if(debug) Log.d("**chiz GlExternalImageL", str3);
    						// Paths are separated by newlines; the first one gets no leading
    						// newline.
    						if(sb.length() > 0) sb.append("\n");
    						sb.append(tileInfo.path);
    					}
    				}
    			}
    			if (this.infoView != null) {
    				String str3 = sb.toString();
    				// The UI is posted to only when the text differs, so repeated identical
    				// updates post nothing.
    				if (!this.infoView.getText().toString().equals(str3)) {
    					uiHandler.post(new DispatchTask3(this, 1, str3));
    				}
    			}
    		}
    }
}
