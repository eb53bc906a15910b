/*
 * Turns GeoJSON files into in-memory map shapes and draws them over a map view. Files are scanned
 * byte by byte for top-level objects after the "features" key. Each object is parsed with the
 * GeoJSON library and routed by geometry type into four maps keyed by file id: lines, point
 * markers, polygons and circles. drawOrder lists those ids in display order, and drawOverlay walks
 * it under lock to draw shapes, then markers, then the collected labels; loading and unloading
 * hold the same lock. Point thinning is recomputed only when the scale key changes or
 * resetMabikiKey clears it, while renderTile separately rasterises tab-separated line data into
 * 256-pixel tiles.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.Geometry;
import com.cocoahero.android.geojson.LineString;
import com.cocoahero.android.geojson.MultiLineString;
import com.cocoahero.android.geojson.MultiPoint;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;
import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import com.cocoahero.android.geojson.GeoJSON;
import app.ui.ByteSearcher;
import app.geojson.GeoJsonDrawer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeoJsonParser {
	public static boolean debug;
	/**
	 * Maps "url width height" to a decoded icon, or to null when the icon could not be obtained,
	 * so a failed URL is not fetched again by this instance.
	 */
	public final HashMap iconCache = new HashMap();
	/**
	 * Guards drawOrder and the four shape maps while loadFromZip fills them, drawOverlay reads
	 * them and unloadIds clears them.
	 */
	public final Object lock = new Object();
	/**
	 * PaintConfig entries for loaded files; unloadIds drops those whose id is in the given set.
	 */
	public final ArrayList entries = new ArrayList();
	/**
	 * Each of the four shape maps holds, per file id, a List of MapMarker; the same id also keys
	 * drawOrder and markerBitmapsById.
	 */
	public final HashMap linesById = new HashMap();
	public final HashMap markersById = new HashMap();
	public final HashMap polygonsById = new HashMap();
	public final HashMap circlesById = new HashMap();
	/**
	 * File ids in display order, rebuilt by reloadDrawOrder and extended by appendToDrawOrder;
	 * drawOverlay iterates it twice per frame.
	 */
	public final ArrayList drawOrder = new ArrayList();
	/**
	 * One default pin bitmap per file id, already scaled by that file's icon scale.
	 */
	public final HashMap markerBitmapsById = new HashMap();
	/**
	 * Style key to Paint for renderTile, filled on first use.
	 */
	public final HashMap styles = new HashMap();
	/**
	 * Reused output buffer for GeoUtil.latLonToPixel in renderTile.
	 */
	public final double[] projected = new double[2];
	public final float density;
	public final Context context;
	/**
	 * Volatile because it is set by the loading thread and read by drawOverlay and reloadAsync;
	 * while it is true, drawOverlay shows only the progress text.
	 */
	public volatile boolean loading;
	/**
	 * Set by reloadAsync to ask a running load to stop.
	 */
	public volatile boolean stopRequested;
	/**
	 * Percentage appended to the loading text in drawOverlay.
	 */
	public int progress;
	/**
	 * These regexes are compiled on first use and kept for later features.
	 */
	public Pattern colorPattern;
	public Pattern fontSizePattern;
	public Pattern backgroundColorPattern;
	public Pattern boldPattern;
	public Pattern underlinePattern;
	public Pattern rgbPattern;
	public Pattern rgbaPattern;
	public Paint loadingPaint;
	public Paint loadingOutlinePaint;
	public Paint labelPaint;
	public Paint labelOutlinePaint;
	/** Label text size for the next drawOverlay only (the watch image sets it); 0 keeps display setting 6. */
	public int textSize;
	/**
	 * Polygon and line labels collected during a frame and drawn after all markers.
	 */
	public final ArrayList labels;
	/**
	 * Thinning grid: maps a cell key "cx cy" to the last marker placed in that cell at the current
	 * scale.
	 */
	public final HashMap labelsByPosition;
	/**
	 * Scale key of the last thinning pass; resetMabikiKey sets it to the empty string, which
	 * forces a recalculation.
	 */
	public String mabikiKey;
	/**
	 * Label cells already used by an icon marker's label in the current frame.
	 */
	public final HashSet drawnLabels;
	/**
	 * Stands in for missing feature properties so that every optX lookup falls back to its
	 * default.
	 */
	public static final JSONObject emptyProps = new JSONObject();

	static {
		hexColor(-65536);
		hexColor(-65536);
		new Paint();
		new Paint();
	}

	/**
	 * Sets the static debug flag from the context on each construction; density scales pixel sizes
	 * such as stroke widths, icon sizes and text.
	 */
	public GeoJsonParser(Context context, float density) {
		this.labels = new ArrayList();
		this.labelsByPosition = new HashMap();
		this.drawnLabels = new HashSet();
		this.context = context;
		this.density = density;
		debug = AppUtil.isDebuggable(context);
	}

	/**
	 * Drops the alpha byte of an ARGB int and returns six lowercase hex digits; for example,
	 * 0xFF3366CC formats as "ff3366cc" and yields "3366cc".
	 */
	public static String hexColor(int color) {
		return String.format("%08x", color).substring(2, 8);
	}

	/**
	 * Reads the whole file and counts quoted tokens with ByteSearcher, without parsing any JSON.
	 * It reports which kinds of shape the file holds: points, line strings, and polygons or
	 * circles. A read failure is rethrown unchecked.
	 */
	public static boolean[] scanFile(File file) {
		byte[] bytes;

		try {
			bytes = BookmarkStorage.readFileBytes(file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		log("loaded bytes=" + bytes.length);
		ByteSearcher searcher = new ByteSearcher(bytes);
		int iconCount = -1;
		int pointPos = -8;
		int pointCount = -1;

		// Each loop runs once more than there are matches, so starting the counter at -1 leaves
		// the match count. The position steps one byte past the seven-byte token before the next
		// search.
		do {
			++pointCount;
			pointPos += 8;
			pointPos = searcher.indexOf("\"Point\"".getBytes(), pointPos);
		} while (pointPos >= 0);

		log("mPointCnt=" + pointCount);
		boolean hasPoints;
		if (pointCount > 0) {
			int markerTypePos = -14;
			int markerTypeCount = -1;

			do {
				++markerTypeCount;
				markerTypePos += 14;
				markerTypePos = searcher.indexOf("\"_markerType\"".getBytes(), markerTypePos);
			} while (markerTypePos >= 0);

			log("mMarkerTypeCnt=" + markerTypeCount);
			// When there are at least as many _markerType keys as Point tokens, points count only
			// if an "Icon" token occurs. Fewer keys means some points default to the Icon type in
			// addPointFeature, so points count.
			if (pointCount <= markerTypeCount) {
				int iconPos = -7;

				do {
					++iconCount;
					iconPos += 7;
					iconPos = searcher.indexOf("\"Icon\"".getBytes(), iconPos);
				} while (iconPos >= 0);

				log("mIconCnt=" + iconCount);
				hasPoints = iconCount > 0;
			} else {
				hasPoints = true;
			}
		} else {
			hasPoints = false;
		}

		// Tokens are matched with their quotes, so "MultiLineString" alone does not set the line
		// flag. The third flag covers Polygon, CircleMarker or Circle.
		return new boolean[]{hasPoints, searcher.indexOf("\"LineString\"".getBytes(), 0) >= 0,
				searcher.indexOf("\"Polygon\"".getBytes(), 0) >= 0 || searcher.indexOf("\"CircleMarker\"".getBytes(), 0) >= 0
				|| searcher.indexOf("\"Circle\"".getBytes(), 0) >= 0};
	}

	/**
	 * Logs only when the debug flag set by the latest constructor is on.
	 */
	public static void log(String message) {
		if (debug) {
			Log.d("**chiz GeoJsonParser", message);
		}

	}

	/**
	 * Parses at most 30 top-level objects of the file into a throwaway parser at density 1. It
	 * stores in config the colours that the two tallies' mostFrequent returns and the icon with
	 * the highest count, with alpha raised halfway to opaque by halfAlphaColor.
	 */
	public static void setMostStyles(MainAct act, PaintConfig config) {
		log("parseAndSetMostStyles:" + config.id);
		GeoJsonParser parser = new GeoJsonParser(act.getApplicationContext(), 1.0F);
		parser.parseById(config.id, 30, null);
		TallyMap fillColors = new TallyMap(0);
		TallyMap lineColors = new TallyMap(0);
		HashMap iconCounts = new HashMap();

		// Polygons and circles feed both tallies; lines feed only the line tally.
		for (Object list : parser.polygonsById.values()) {
			for (MapMarker marker : (List<MapMarker>) list) {
				fillColors.add(marker.fillPaint.getColor());
				lineColors.add(marker.strokePaint.getColor());
			}
		}

		for (Object list : parser.circlesById.values()) {
			for (MapMarker marker : (List<MapMarker>) list) {
				fillColors.add(marker.fillPaint.getColor());
				lineColors.add(marker.strokePaint.getColor());
			}
		}

		for (Object list : parser.linesById.values()) {
			for (MapMarker marker : (List<MapMarker>) list) {
				lineColors.add(marker.strokePaint.getColor());
			}
		}

		HashMap iconBitmaps = new HashMap();

		// Only markers with an iconKey are counted: fetched icons keyed by URL, and default pins
		// keyed "def-" plus the pin index.
		for (Object list : parser.markersById.values()) {
			for (MapMarker marker : (List<MapMarker>) list) {
				String iconKey = marker.iconKey;
				if (!TextUtils.isEmpty(iconKey)) {
					Integer count = (Integer) iconCounts.get(iconKey);
					if (count != null) {
						iconCounts.put(iconKey, count.intValue() + 1);
					} else {
						iconCounts.put(iconKey, 1);
					}
					iconBitmaps.put(iconKey, marker.icon);
				}
			}
		}

		Integer mostFillColor = (Integer) fillColors.mostFrequent();
		log("mostFillColor=" + mostFillColor);
		Integer mostLineColor = (Integer) lineColors.mostFrequent();
		log("mostLineColor=" + mostLineColor);
		int maxCount = -1;
		Object mostKey = null;

		// Strict comparison keeps the first key reached on a tie, and HashMap order is
		// unspecified, so a tie has no fixed winner.
		for (Map.Entry entry : (Set<Map.Entry>) iconCounts.entrySet()) {
			int count = (Integer) entry.getValue();
			if (count > maxCount) {
				mostKey = entry.getKey();
				maxCount = count;
			}
		}

		String mostIconUrl = (String) mostKey;
		log("mostIconUrl=" + mostIconUrl);
		config.mostLineColor = halfAlphaColor(mostLineColor);
		config.mostFillColor = halfAlphaColor(mostFillColor);
		Bitmap mostIcon;
		// The key is null when no marker had an icon key.
		if (mostIconUrl != null) {
			mostIcon = (Bitmap) iconBitmaps.get(mostIconUrl);
		} else {
			mostIcon = null;
		}

		config.mostIcon = mostIcon;
		config.mostStylesParsed = true;
	}

	/**
	 * Moves alpha halfway toward 255 and keeps RGB; null gives 0. For example, alpha 128 gives 255
	 * - 127/2 = 255 - 63 = 192, and alpha 255 stays 255.
	 */
	public static int halfAlphaColor(Integer color) {
		if (color == null) {
			return 0;
		}

		int alpha = Color.alpha(color);
		return Color.argb(255 - (255 - alpha) / 2, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Applies Color.parseColor. On a bad string it returns false and leaves the paint's previous
	 * colour, which is why callers set a default colour first. In debug builds the failure is
	 * rethrown instead.
	 */
	public static boolean setPaintColor(Paint paint, String colorString) {
		try {
			paint.setColor(Color.parseColor(colorString));
			return true;
		} catch (Exception e) {
			if (debug) {
				log("colorString=" + colorString);
				throw new RuntimeException(e);
			} else {
				return false;
			}
		}
	}

	/**
	 * Routes a feature by geometry type and ignores other types. Any exception, including one from
	 * a feature without geometry, drops just that feature unless debug is on.
	 */
	public final void addFeature(PaintConfig config, int id, Feature feature) {
		try {
			String type = feature.getGeometry().getType();
			if (type.equals("Point") || type.equals("MultiPoint")) {
				this.addPointFeature(config, id, feature);
				return;
			}

			if (type.equals("LineString") || type.equals("MultiLineString")) {
				this.addLineFeature(config, id, feature);
				return;
			}

			if (type.equals("Polygon") || type.equals("MultiPolygon")) {
				this.addPolygonFeature(config, id, feature);
			}
		} catch (Exception e) {
			if (debug) {
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Adds one MapMarker per line string, all sharing one stroke paint. That paint is built from
	 * _color, _opacity and _weight when the file allows per-feature line style; otherwise it is
	 * the file's linePaint.
	 */
	public final void addLineFeature(PaintConfig config, int id, Feature feature) {
		JSONObject properties = feature.getProperties();
		if (properties == null) {
			properties = emptyProps;
		}

		Paint strokePaint;
		if (!config.ignoreLineStyle && properties.has("_color")) {
			strokePaint = new Paint();
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setAntiAlias(true);
			strokePaint.setColor(config.linePaint.getColor());
			setPaintColor(strokePaint, colorWithOpacity(properties, "_opacity", "_color", config.lineColorHex, config.alpha));
			// _weight is in density-independent units; at density 2, a weight of 3 gives a 6-pixel
			// stroke.
			strokePaint.setStrokeWidth((float) properties.optInt("_weight", config.lineWidth) * this.density);
		} else {
			strokePaint = config.linePaint;
		}

		GeoJSONObject geometry = feature.getGeometry();
		List lineStrings;
		if (geometry.getType().equals("MultiLineString")) {
			lineStrings = ((MultiLineString) geometry).getLineStrings();
		} else {
			lineStrings = Collections.singletonList((LineString) geometry);
		}

		// The id's list is created lazily below and reused for every part.
		List lines = (List) this.linesById.get(id);

		for (LineString lineString : (List<LineString>) lineStrings) {
			MapMarker marker = new MapMarker();
			marker.id = id;
			marker.strokePaint = strokePaint;
			List positions = lineString.getPositions();
			marker.lons = new int[positions.size()];
			marker.lats = new int[positions.size()];
			int[] altitudes = new int[positions.size()];
			boolean hasAltitude = false;

			for (int i = 0; i < positions.size(); ++i) {
				// Degrees are stored as integer millionths; for example, 139.767125 becomes
				// 139767125.
				marker.lons[i] = (int) (((Position) positions.get(i)).toArray()[0] * 1000000.0D);
				marker.lats[i] = (int) (((Position) positions.get(i)).toArray()[1] * 1000000.0D);
				double altitude = ((Position) positions.get(i)).toArray()[2];
				if (!hasAltitude && altitude != 0.0D) {
					hasAltitude = true;
				}

				// Adds 0.5 before truncating, so 12.6 m becomes 13.
				altitudes[i] = (int) (altitude + 0.5D);
			}

			// Altitudes are kept only when some point has a nonzero value, so flat data carries
			// none.
			if (hasAltitude) {
				marker.altitudes = altitudes;
			}

			if (config.showLineLabel) {
				// "(FileName)" is a sentinel key meaning the file's name rather than a property.
				if ("(FileName)".equals(config.lineLabelKey)) {
					marker.label = config.name;
				} else {
					String label = properties.optString(config.lineLabelKey, "");
					if (!TextUtils.isEmpty(label)) {
						marker.label = label;
					}
				}
			}

			// drawOverlay tests these bounds with intersects to skip off-screen shapes; point
			// markers pass 2000 instead of 0 as the first argument.
			marker.bounds = new SunTimes(0, marker.lons, marker.lats);
			if (lines == null) {
				lines = new ArrayList();
				this.linesById.put(id, lines);
			}

			lines.add(marker);
		}

	}

	/**
	 * Builds one MapMarker for a Point or MultiPoint and files it by _markerType. "Icon", the
	 * default, becomes an image marker and "DivIcon" a text marker. "Circle" and "CircleMarker"
	 * become circles with a radius in metres or pixels, and other types add nothing.
	 */
	public final void addPointFeature(PaintConfig config, int id, Feature feature) {
		MapMarker marker = new MapMarker();
		marker.id = id;
		List circles = (List) this.circlesById.get(id);
		List markers = (List) this.markersById.get(id);
		boolean multiPoint = feature.getGeometry().getType().equals("MultiPoint");
		Geometry geometry = feature.getGeometry();
		if (multiPoint) {
			List positions = ((MultiPoint) geometry).getPositions();
			marker.lons = new int[positions.size()];
			marker.lats = new int[positions.size()];

			for (int i = 0; i < positions.size(); ++i) {
				marker.lons[i] = (int) (((Position) positions.get(i)).toArray()[0] * 1000000.0D);
				marker.lats[i] = (int) (((Position) positions.get(i)).toArray()[1] * 1000000.0D);
			}
		} else {
			Point point = (Point) geometry;
			marker.lons = new int[1];
			marker.lats = new int[1];
			double[] coordinates = point.getPosition().toArray();
			marker.lons[0] = (int) (coordinates[0] * 1000000.0D);
			marker.lats[0] = (int) (coordinates[1] * 1000000.0D);
		}

		JSONObject properties = feature.getProperties();
		if (properties == null) {
			properties = emptyProps;
		}

		String markerType = properties.optString("_markerType", "Icon");
		float density = this.density;
		if (markerType.equals("Icon")) {
			JSONArray anchor = properties.optJSONArray("_iconAnchor");
			// Anchor and size must be two-element arrays; the anchor is the pixel of the icon
			// placed on the point.
			if (anchor != null && anchor.length() == 2) {
				marker.anchorX = (int) ((float) anchor.optInt(0) * density);
				marker.anchorY = (int) ((float) anchor.optInt(1) * density);
			}

			JSONArray size = properties.optJSONArray("_iconSize");
			Context context = this.context;
			if (size != null && size.length() == 2) {
				marker.iconWidth = (int) ((float) size.optInt(0) * density);
				marker.iconHeight = (int) ((float) size.optInt(1) * density);
				// A fetched icon is tried only when _iconSize gives a positive width and height;
				// otherwise the default pin below is used.
				if (marker.iconWidth > 0 && marker.iconHeight > 0) {
					String iconUrl = properties.optString("_iconUrl", "");
					// iconScale is in tenths: 15 scales a 32 by 32 icon with anchor 16,32 to 48 by
					// 48 with anchor 24,48.
					if (config.iconScale != 10) {
						float scale = (float) config.iconScale / 10.0F;
						marker.iconWidth = (int) ((float) marker.iconWidth * scale);
						marker.iconHeight = (int) ((float) marker.iconHeight * scale);
						marker.anchorX = (int) ((float) marker.anchorX * scale);
						marker.anchorY = (int) ((float) marker.anchorY * scale);
					}

					int width = marker.iconWidth;
					int height = marker.iconHeight;
					// Size is part of the key because the same URL may be decoded at different
					// sizes.
					String cacheKey = iconUrl + " " + width + " " + height;
					Bitmap bitmap;
					if (this.iconCache.containsKey(cacheKey)) {
						bitmap = (Bitmap) this.iconCache.get(cacheKey);
					} else {
						log("iconUrl:" + iconUrl);
						// Only http and https URLs are fetched; any other URL leaves the bitmap
						// null, and the marker falls back to the default pin.
						if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
							// Downloads are stored in the app cache under the hex MD5 of the URL,
							// so later sessions reuse the file.
							String hash = AppUtil.toHex(BookmarkStorage.md5Bytes(iconUrl));
							File file = new File(context.getCacheDir(), "gicon-" + hash);
							if (file.exists()) {
								log("use iconCache:" + file.getAbsolutePath());
							} else {
								log("load:" + iconUrl);
								byte[] data = ImageLoader2.fetchBytes(iconUrl);
								if (data != null) {
									log(" ->OK:" + data.length);
									BookmarkStorage.writeBytesToFile(file, data, false);
								}
							}

							if (file.exists()) {
								try {
									bitmap = CommonGraphics.decodeScaledBitmap(width, height, file.getAbsolutePath(), false);
									// _iconAnchor places the icon of _iconSize: it is drawn at exactly that size, square or not
									if (bitmap != null) bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
								} catch (Exception e) {
									// A file that fails to decode is deleted so that a later load
									// fetches it again.
									file.delete();
									bitmap = null;
								}
							} else {
								bitmap = null;
							}
						} else {
							bitmap = null;
						}

						this.iconCache.put(cacheKey, bitmap);
					}

					marker.icon = bitmap;
					if (bitmap != null) {
						marker.iconKey = iconUrl;
					}
				}
			}

			// forceDefaultPin replaces even a fetched icon.
			if (config.forceDefaultPin || marker.icon == null) {
				short pinIndex = config.pinIndex;
				float pinScale;
				if (config.iconScale == 10) {
					pinScale = 1.0F;
				} else {
					pinScale = (float) config.iconScale / 10.0F;
				}

				// One pin per file id: every feature of a file shares its config, so the pin index
				// and scale are the same for all of them.
				if (this.markerBitmapsById.get(id) == null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					Bitmap pin = BitmapFactory.decodeResource(context.getResources(), CommonGraphics.pinDrawableIds[pinIndex], options);
					double scale = pinScale;
					// Because iconScale is in tenths, only 10 falls strictly between 0.9 and 1.1,
					// so every other scale resizes the pin.
					if (scale <= 0.9D || scale >= 1.1D) {
						Matrix matrix = new Matrix();
						matrix.postScale(pinScale, pinScale);
						pin = Bitmap.createBitmap(pin, 0, 0, pin.getWidth(), pin.getHeight(), matrix, true);
					}

					this.markerBitmapsById.put(id, pin);
				}

				marker.icon = (Bitmap) this.markerBitmapsById.get(id);
				marker.iconWidth = marker.icon.getWidth();
				marker.iconHeight = marker.icon.getHeight();
				// pinAnchorBytes holds an x,y pair per pin index in density-independent units, so
				// index pinIndex*2 is x and the next byte is y.
				byte[] anchors = CommonGraphics.pinAnchorBytes;
				int index = pinIndex * 2;
				marker.anchorX = (int) ((float) anchors[index] * density * pinScale);
				marker.anchorY = (int) (density * (float) anchors[index + 1] * pinScale);
				// This key lets setMostStyles count default pins the same way as fetched icons.
				marker.iconKey = "def-" + pinIndex;
			}

			if (marker.icon != null) {
				marker.bounds = new SunTimes(2000, marker.lons, marker.lats);
				if (markers == null) {
					markers = new ArrayList();
					this.markersById.put(id, markers);
				}

				markers.add(marker);
			}

			// The label is set after the marker is filed; the list holds the same object, so
			// drawOverlay still sees it.
			if (config.showPointLabel) {
				if ("(FileName)".equals(config.pointLabelKey)) {
					marker.label = config.name;
				} else {
					String label = properties.optString(config.pointLabelKey, "");
					if (!TextUtils.isEmpty(label)) {
						marker.label = label;
					}
				}
			}
		} else {
			if (markerType.equals("DivIcon")) {
				// DivIcon markers draw their HTML's text with strokePaint as the text paint and
				// fillPaint as an optional background. The defaults are a fixed colour, a text
				// size of 15 times density and no background.
				String html = properties.optString("_html", "");
				marker.strokePaint = new Paint();
				marker.strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
				marker.strokePaint.setColor(-65536);
				marker.strokePaint.setTextSize(15.0F * density);
				marker.strokePaint.setAntiAlias(true);
				marker.fillPaint = null;
				marker.label = "●";
				if (this.fontSizePattern == null) {
					// Flag 2 is Pattern.CASE_INSENSITIVE. The pt value is used directly as the
					// text size times density, so "font-size: 12pt" gives 24 at density 2.
					this.fontSizePattern = Pattern.compile("font-size\\s*:\\D*(\\d+)pt", 2);
				}

				Matcher matcher = this.fontSizePattern.matcher(html);
				if (matcher.find()) {
					marker.strokePaint.setTextSize(Float.parseFloat(matcher.group(1)) * density);
				}

				if (this.colorPattern == null) {
					// The leading [^-] keeps background-color from matching here; the value runs
					// lazily to the first semicolon, double quote or backslash.
					this.colorPattern = Pattern.compile("[^\\-]color\\s*:\\s*(.+?)[;\"\\\\]", 2);
				}

				matcher = this.colorPattern.matcher(html);
				if (matcher.find()) {
					setPaintColor(marker.strokePaint, this.normalizeColor(matcher.group(1)));
				}

				if (this.backgroundColorPattern == null) {
					this.backgroundColorPattern = Pattern.compile("background-color\\s*:\\s*(.+?)[;\"\\\\]", 2);
				}

				matcher = this.backgroundColorPattern.matcher(html);
				if (matcher.find()) {
					marker.fillPaint = new Paint();
					marker.fillPaint.setStrokeWidth(0.0F);
					marker.fillPaint.setStyle(Paint.Style.FILL);
					String background = this.normalizeColor(matcher.group(1));
					// "transparent", or any value that Color.parseColor rejects in a non-debug
					// build, leaves no background.
					if (background.toLowerCase(Locale.ENGLISH).equals("transparent")) {
						marker.fillPaint = null;
					} else if (!setPaintColor(marker.fillPaint, background)) {
						marker.fillPaint = null;
					}
				}

				if (this.underlinePattern == null) {
					this.underlinePattern = Pattern.compile("text-decoration\\s*:\\s*underline", 2);
				}

				marker.underline = this.underlinePattern.matcher(html).find();
				if (this.boldPattern == null) {
					this.boldPattern = Pattern.compile("font-weight\\s*:\\s*bold", 2);
				}

				marker.strokePaint.setFakeBoldText(this.boldPattern.matcher(html).find());
				String text;
				if (html == null) {
					text = null;
				} else {
					// Script blocks are removed before tags are stripped, and numeric character
					// entities are decoded last, once the tags are gone.
					String stripped = HtmlUrlUtils.scriptTagPattern.matcher(html).replaceAll("");
					Pattern tagPattern = HtmlUrlUtils.htmlTagPattern;
					// line breaks only matter when the text has no markup
					text = HtmlUrlUtils.decodeNumericEntities(tagPattern.matcher(tagPattern.matcher(stripped).find()
							? stripped.replace("\n", "").replace("\r", "") : stripped).replaceAll(""));
				}

				// Replaces the placeholder label set above.
				marker.label = text;
				// No icon is set, so drawOverlay draws this marker through its text-only path.
				marker.bounds = new SunTimes(2000, marker.lons, marker.lats);
				if (markers == null) {
					markers = new ArrayList();
					this.markersById.put(id, markers);
				}

				markers.add(marker);
				return;
			}

			if (markerType.equals("Circle") || markerType.equals("CircleMarker")) {
				Paint strokePaint;
				// Circles follow the same per-feature style rules as polygons.
				if (!config.ignoreLineStyle && properties.has("_color")) {
					strokePaint = new Paint();
					strokePaint.setStyle(Paint.Style.STROKE);
					strokePaint.setAntiAlias(true);
					strokePaint.setColor(config.linePaint.getColor());
					setPaintColor(strokePaint, colorWithOpacity(properties, "_opacity", "_color", config.lineColorHex, config.alpha));
					strokePaint.setStrokeWidth((float) properties.optInt("_weight", config.lineWidth) * density);
				} else {
					strokePaint = config.linePaint;
				}

				marker.strokePaint = strokePaint;
				Paint fillPaint;
				// The fill takes its colour from fillColorHex and its default alpha from
				// outlineAlpha, as in addPolygonFeature and parseFile.
				if (!config.ignoreFillStyle && properties.has("_fillColor")) {
					fillPaint = new Paint();
					fillPaint.setStrokeWidth(0.0F);
					fillPaint.setStyle(Paint.Style.FILL);
					fillPaint.setColor(config.fillPaint.getColor());
					setPaintColor(fillPaint, colorWithOpacity(properties, "_fillOpacity", "_fillColor", config.fillColorHex, config.outlineAlpha));
				} else {
					fillPaint = config.fillPaint;
				}

				marker.fillPaint = fillPaint;
				if (markerType.equals("Circle")) {
					// radius in meters
					marker.radiusMeters = (float) properties.optDouble("_radius", 0.0D);
					// A missing or non-positive _radius discards the circle.
					if (marker.radiusMeters > 0.0F) {
						if (circles == null) {
							circles = new ArrayList();
							this.circlesById.put(id, circles);
						}

						circles.add(marker);
						return;
					}
				} else {
					// radius in pixels
					marker.radiusPixels = (int) properties.optDouble("_radius", 0.0D);
					// The radius is truncated, so 0.9 pixels discards the circle.
					if (marker.radiusPixels > 0) {
						if (circles == null) {
							circles = new ArrayList();
							this.circlesById.put(id, circles);
						}

						circles.add(marker);
					}
				}
			}
		}

	}

	/**
	 * Adds one filled MapMarker per polygon, using only the first ring of each, so holes are not
	 * drawn. The stroke and fill paints are shared by all parts of a MultiPolygon.
	 */
	public final void addPolygonFeature(PaintConfig config, int id, Feature feature) {
		JSONObject properties = feature.getProperties();
		if (properties == null) {
			properties = emptyProps;
		}

		Paint strokePaint;
		if (!config.ignoreLineStyle && properties.has("_color")) {
			strokePaint = new Paint();
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setAntiAlias(true);
			strokePaint.setColor(config.linePaint.getColor());
			setPaintColor(strokePaint, colorWithOpacity(properties, "_opacity", "_color", config.lineColorHex, config.alpha));
			strokePaint.setStrokeWidth((float) properties.optInt("_weight", config.lineWidth) * this.density);
		} else {
			strokePaint = config.linePaint;
		}

		Paint fillPaint;
		if (!config.ignoreFillStyle && properties.has("_fillColor")) {
			fillPaint = new Paint();
			fillPaint.setStrokeWidth(0.0F);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(config.fillPaint.getColor());
			setPaintColor(fillPaint, this.colorWithOpacity(properties, "_fillOpacity", "_fillColor", config.fillColorHex, config.outlineAlpha));
		} else {
			fillPaint = config.fillPaint;
		}

		GeoJSONObject geometry = feature.getGeometry();
		List polygons;
		if (geometry.getType().equals("MultiPolygon")) {
			polygons = ((MultiPolygon) geometry).getPolygons();
		} else {
			polygons = Collections.singletonList((Polygon) geometry);
		}

		List list = (List) this.polygonsById.get(id);

		for (Polygon polygon : (List<Polygon>) polygons) {
			MapMarker marker = new MapMarker();
			marker.id = id;
			marker.strokePaint = strokePaint;
			marker.fillPaint = fillPaint;
			// Ring 0 is the exterior ring in GeoJSON.
			List positions = ((Ring) polygon.getRings().get(0)).getPositions();
			marker.lons = new int[positions.size()];
			marker.lats = new int[positions.size()];
			int[] altitudes = new int[positions.size()];
			boolean hasAltitude = false;

			for (int i = 0; i < positions.size(); ++i) {
				marker.lons[i] = (int) (((Position) positions.get(i)).toArray()[0] * 1000000.0D);
				marker.lats[i] = (int) (((Position) positions.get(i)).toArray()[1] * 1000000.0D);
				double altitude = ((Position) positions.get(i)).toArray()[2];
				if (!hasAltitude && altitude != 0.0D) {
					hasAltitude = true;
				}

				altitudes[i] = (int) (altitude + 0.5D);
			}

			if (hasAltitude) {
				marker.altitudes = altitudes;
			}

			// At least three positions are needed before computeLabelPosition runs; drawOverlay
			// skips labels whose labelLon and labelLat are both at or below zero.
			if (config.showPolygonLabel && positions.size() >= 3) {
				if ("(FileName)".equals(config.polygonLabelKey)) {
					marker.label = config.name;
					marker.computeLabelPosition();
				} else {
					String label = properties.optString(config.polygonLabelKey, "");
					if (!TextUtils.isEmpty(label)) {
						marker.label = label;
						marker.computeLabelPosition();
					}
				}
			}

			marker.bounds = new SunTimes(0, marker.lons, marker.lats);
			if (list == null) {
				list = new ArrayList();
				this.polygonsById.put(id, list);
			}

			list.add(marker);
		}
	}

	/**
	 * Adds an id once, under the lock; an id already present keeps its position.
	 */
	public final void appendToDrawOrder(int id) {
		log("appendToDrawOrderList fid=" + id);
		synchronized (this.lock) {
			if (!this.drawOrder.contains(id)) {
				this.drawOrder.add(id);
				log(" ->" + this.drawOrder.size());
			}

		}
	}

	/**
	 * Draws line data into a new 256 by 256 tile. Each data line is a style key followed by
	 * tab-separated "lon lat" fields. Lines with fewer than two points, unknown keys or zero
	 * stroke width are skipped, and any unparsable coordinate makes the whole tile null.
	 */
	public final Bitmap renderTile(int tileX, int tileY, int zoom, String data) {
		// Synchronises on the map itself so that concurrent tiles fill it only once.
		synchronized (this.styles) {
			if (this.styles.isEmpty()) {
				TileMapUtil.fillStrokePaints(this.context, this.styles);
			}

		}

		// Global pixel origin of the tile at this zoom; projected points minus the origin give
		// tile pixels, so tile x 3 starts at 768.
		int originX = tileX * 256;
		int originY = tileY * 256;
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		String[] lines = TextUtils.split(data, "\n");

		for (String line : lines) {
			String[] fields = TextUtils.split(line, "\t");
			if (fields.length > 2) {
				Paint paint = (Paint) this.styles.get(fields[0]);
				if (paint != null && paint.getStrokeWidth() > 0.0F) {
					int prevX = 0;
					int prevY = 0;

					for (int i = 1; i < fields.length; ++i) {
						try {
							String[] pair = TextUtils.split(fields[i], " ");
							double lon = Double.parseDouble(pair[0]);
							double lat = Double.parseDouble(pair[1]);
							GeoUtil.latLonToPixel(this.projected, lat, lon, zoom);
							// Adding 0.5 rounds non-negative pixel values to the nearest integer.
							int x = (int) (this.projected[0] + 0.5D);
							int y = (int) (this.projected[1] + 0.5D);
							if (i >= fields.length - 1 || Math.abs(x - prevX) >= 0 || Math.abs(y - prevY) >= 0) {
								// The first point only sets the start; each later point draws a
								// segment from the previous one.
								if (i != 1) {
									canvas.drawLine((float) (x - originX), (float) (y - originY), (float) (prevX - originX), (float) (prevY - originY), paint);
								}

								prevY = y;
								prevX = x;
							}
						} catch (Exception e) {
							if (debug) {
								e.printStackTrace();
							}

							return null;
						}
					}
				}
			}
		}

		return bitmap;
	}

	/**
	 * Draws all loaded shapes for one frame. Coordinates are integer millionths of a degree: left
	 * and top are the view's west and north edges, spanX and spanY its size, and marginX and
	 * marginY an extra border. x = (lon + marginX - left) * viewWidth / spanX, and y runs down
	 * from top. Shapes go through graphics helpers in these view units, while text and icons go
	 * straight to the canvas with positions multiplied by graphics.zoom.
	 */
	public final void drawOverlay(CommonGraphics graphics, ScaleBar scaleBar, int viewWidth, int viewHeight, int left, int top, int spanX, int spanY, int marginX, int marginY, long deadline) {
		// With nothing loaded, nothing is drawn, not even loading progress.
		if (this.polygonsById.isEmpty() && this.circlesById.isEmpty() && this.markersById.isEmpty() && this.linesById.isEmpty()) {
			return;
		}

		if (this.loading) {
			if (this.loadingPaint == null) {
				this.loadingPaint = new Paint();
				this.loadingOutlinePaint = new Paint();
				CommonGraphics.setupLabelPaints(this.density, (int) (20.0F * this.density), this.loadingPaint, this.loadingOutlinePaint);
				this.loadingPaint.setTextAlign(Paint.Align.CENTER);
				this.loadingOutlinePaint.setTextAlign(Paint.Align.CENTER);
			}

			// While loading, only the progress text is shown, centred horizontally and 40 density
			// units below the middle.
			String text = this.context.getString(R.string.gip_gjloading) + this.progress + "%";
			float zoom = graphics.zoom;
			float x = (float) viewWidth * zoom / 2.0F;
			float y = this.density * 40.0F + zoom * (float) viewHeight / 2.0F;
			graphics.canvas.drawText(text, x, y, this.loadingPaint);
			graphics.canvas.drawText(text, x, y, this.loadingOutlinePaint);
			return;
		}

		// The label paints are built once; their size is reset every frame.
		if (this.labelPaint == null) {
			this.labelPaint = new Paint();
			this.labelOutlinePaint = new Paint();
			CommonGraphics.setupLabelPaints(this.density, DispSettingAct.getIntSetting(this.context, 6, 25), this.labelPaint, this.labelOutlinePaint);
		}
		float labelSize = this.textSize > 0 ? this.textSize : DispSettingAct.getIntSetting(this.context, 6, 25);
		this.labelPaint.setTextSize(labelSize);
		this.labelOutlinePaint.setTextSize(labelSize);
		// Resetting makes textSize apply to this frame only.
		this.textSize = 0;

		this.labels.clear();
		// A change in this scale key triggers thinning, clears simplified boxes and clears the
		// thinning grid below.
		String key = scaleBar.zoomScale + " " + scaleBar.pixelsPerMeter;
		// thinning ("mabiki") is recalculated whenever the scale changes
		boolean scaleChanged;
		if (!key.equals(this.mabikiKey)) {
			this.mabikiKey = key;
			log("updateMabiki");
			scaleChanged = true;
		} else {
			scaleChanged = false;
		}

		int minGap = SettingsStore.getGjLs(this.context);
		// View centre, used to push altitude points outward from it.
		int centerX = spanX / 2 + left;
		int centerY = top - spanY / 2;
		// Pixels per metre divided by the zoom scale converts altitude metres into a screen
		// offset.
		double heightScale = scaleBar.pixelsPerMeter / scaleBar.zoomScale;
		boolean alwaysLabel = SettingsStore.isGjEopl(this.context);
		synchronized (this.lock) {
			// Cull rectangle in degree units, shifted by the margins; viewBottom is below viewTop
			// because latitude grows northward.
			int viewLeft = left - marginX;
			int viewRight = viewLeft + spanX;
			int viewTop = top - marginY;
			int viewBottom = viewTop - spanY;
			Canvas canvas = graphics.canvas;
			float zoom = graphics.zoom;
			// Half the text size, passed to MapLabel for polygon labels.
			int labelOffset = (int) (this.labelPaint.getTextSize() / 2.0F);
			ArrayList order = this.drawOrder;
			int orderSize = order.size();
			int simplifiedCount = 0;
			int invisibleCount = 0;

			// First pass: for each id in draw order, polygons, then circles, then lines, so later
			// ids draw over earlier ones. Markers come in a second pass so that they sit above all
			// shapes.
			for (int n = 0; n < orderSize; ++n) {
				Integer id = (Integer) order.get(n);
				// ids from 50000 are drawn with altitude offsets
				boolean withAltitude = id >= 50000;
				Iterator polygons = (this.polygonsById.get(id) != null ? (List) this.polygonsById.get(id) : Collections.EMPTY_LIST).iterator();

				while (polygons.hasNext()) {
					MapMarker marker = (MapMarker) polygons.next();
					// Past the deadline, each polygon or line list stops at once; circles and
					// markers have no time limit.
					if (System.currentTimeMillis() > deadline) {
						break;
					}

					// A cached simplified box is valid for one scale only.
					if (scaleChanged) {
						marker.simplifiedBounds = null;
					}

					SunTimes bounds = marker.bounds;
					if (bounds != null && !bounds.intersects(viewLeft, viewBottom, viewRight, viewTop)) {
						if (debug) {
							++invisibleCount;
						}
						continue;
					}

					SunTimes simplified = marker.simplifiedBounds;
					if (simplified != null) {
						// A polygon simplified earlier at this scale is drawn as its cached box.
						// The long cast keeps the product from overflowing int: 3,000,000 units
						// times width 1080 exceeds the int range.
						int x1 = (int) ((long) (simplified.minX + marginX - left) * viewWidth / spanX);
						graphics.moveTo(x1, (int) ((long) (top - simplified.maxY - marginY) * viewHeight / spanY),
								(int) ((long) (simplified.maxX + marginX - left) * viewWidth / spanX),
								(int) ((long) (top - simplified.minY - marginY) * viewHeight / spanY), marker.strokePaint);
						if (debug) {
							++simplifiedCount;
						}
						continue;
					}

					int[] lons = marker.lons;
					int count = lons.length;
					int[] xs = new int[count];
					int[] ys = new int[marker.lons.length];
					int maxX = Integer.MIN_VALUE;
					int minY = Integer.MAX_VALUE;
					int maxY = Integer.MIN_VALUE;
					int minX = Integer.MAX_VALUE;

					// Projects every vertex. For altitude ids, each point moves away from the view
					// centre by its relative distance times altitude times heightScale; dx 0.5,
					// altitude 100 m and heightScale 0.2 shift x by 10.
					for (int i = 0; i < count; ++i) {
						xs[i] = (int) ((long) (marker.lons[i] + marginX - left) * viewWidth / spanX);
						ys[i] = (int) ((long) (top - marker.lats[i] - marginY) * viewHeight / spanY);
						if (withAltitude && marker.altitudes != null) {
							int altitude = marker.altitudes[i];
							double dx = (double) (marker.lons[i] - centerX) / (double) spanX;
							double dy = (double) (marker.lats[i] - centerY) / (double) spanY;
							xs[i] = xs[i] + (int) (dx * altitude * heightScale);
							ys[i] = ys[i] - (int) (dy * altitude * heightScale);
						}

						// Screen bounds are tracked only without altitude, since altitude shapes
						// are neither simplified nor labelled.
						if (!withAltitude) {
							maxX = Math.max(maxX, xs[i]);
							minX = Math.min(minX, xs[i]);
							maxY = Math.max(maxY, ys[i]);
							minY = Math.min(minY, ys[i]);
						}
					}

					// polygons of a few pixels are drawn as their bounding box
					if (!withAltitude && maxX - minX <= 5 && maxY - minY <= 5) {
						// Caches the box in degree units for later frames at the same scale, while
						// this frame draws the screen box.
						marker.simplifiedBounds = new SunTimes(0, marker.lons, marker.lats);
						graphics.moveTo(minX, minY, maxX, maxY, marker.strokePaint);
						if (debug) {
							++simplifiedCount;
						}
						continue;
					}

					graphics.drawPolyline(xs, ys, marker.fillPaint, minGap, marker.strokePaint);
					if (withAltitude || TextUtils.isEmpty(marker.label)) {
						continue;
					}

					if (marker.labelLon <= 0 && marker.labelLat <= 0) {
						continue;
					}

					GeoJsonDrawer.initTextMetrics(marker, this.labelPaint, this.density);
					// Unless the always-label setting is on, a label is kept only when it is
					// narrower than the polygon's zoomed screen width.
					if (!alwaysLabel && !(marker.labelHalfWidth * 2.0F < (float) (maxX - minX) * zoom)) {
						continue;
					}

					// Label positions are in zoom-scaled canvas pixels; the labels are drawn after
					// the markers.
					int labelX = (int) ((float) viewWidth * zoom * (float) (marker.labelLon + marginX - left) / (float) spanX);
					int labelY = (int) ((float) viewHeight * zoom * (float) (top - marker.labelLat - marginY) / (float) spanY);
					this.labels.add(new MapLabel(marker.label, labelX, labelY, (int) marker.labelHalfWidth, labelOffset));
				}

				Iterator circles = (this.circlesById.get(id) != null ? (List) this.circlesById.get(id) : Collections.EMPTY_LIST).iterator();

				while (circles.hasNext()) {
					MapMarker marker = (MapMarker) circles.next();
					float radiusMeters = marker.radiusMeters;
					float radius;
					// Metre radii follow the scale, while pixel radii stay fixed on screen; 500 m
					// at 0.1 pixels per metre and zoom scale 1 gives a radius of 50.
					if (radiusMeters > 0.0F) {
						radius = radiusMeters * scaleBar.pixelsPerMeter / scaleBar.zoomScale;
					} else {
						radius = (float) marker.radiusPixels;
					}

					// Every position of a MultiPoint circle is drawn with the same radius.
					for (int i = 0; i < marker.lons.length; ++i) {
						int x = (int) ((long) (marker.lons[i] + marginX - left) * viewWidth / spanX);
						long y = (long) (top - marker.lats[i] - marginY) * viewHeight / spanY;
						float centerXf = (float) x;
						int circleLeft = (int) (centerXf - radius);
						int circleRight = (int) (centerXf + radius);
						float centerYf = (float) (int) y;
						int circleTop = (int) (centerYf - radius);
						int circleBottom = (int) (centerYf + radius);
						// Culls a circle only when its horizontal extent or its vertical extent
						// lies wholly outside the view; a circle spanning the whole view is kept.
						if ((circleLeft < 0 || circleLeft > viewWidth) && (circleRight < 0 || circleRight > viewWidth) && (circleLeft > 0 || circleRight < viewWidth)
								|| (circleTop < 0 || circleTop > viewHeight) && (circleBottom < 0 || circleBottom > viewHeight)
								&& (circleTop > 0 || circleBottom < viewHeight)) {
							if (debug) {
								++invisibleCount;
							}
						} else {
							// The fill is drawn first so that the outline stays on top.
							graphics.circle(centerXf, centerYf, radius, marker.fillPaint);
							graphics.circle(centerXf, centerYf, radius, marker.strokePaint);
						}
					}
				}

				Iterator lines = (this.linesById.get(id) != null ? (List) this.linesById.get(id) : Collections.EMPTY_LIST).iterator();

				while (lines.hasNext()) {
					MapMarker marker = (MapMarker) lines.next();
					if (System.currentTimeMillis() > deadline) {
						break;
					}

					SunTimes bounds = marker.bounds;
					if (bounds != null && !bounds.intersects(viewLeft, viewBottom, viewRight, viewTop)) {
						if (debug) {
							++invisibleCount;
						}
						continue;
					}

					int prevX = 0;
					int prevY = 0;

					for (int i = 0; i < marker.lons.length; ++i) {
						int x = (int) ((long) (marker.lons[i] + marginX - left) * viewWidth / spanX);
						long yLong = (long) (top - marker.lats[i] - marginY) * viewHeight / spanY;
						int y = (int) yLong;
						// A line's label is anchored at its first point, in zoom-scaled canvas
						// coordinates.
						if (i == 0) {
							if (!TextUtils.isEmpty(marker.label)) {
								GeoJsonDrawer.initTextMetrics(marker, this.labelPaint, this.density);
								this.labels.add(new MapLabel(marker.label, (int) ((float) x * zoom), (int) ((float) y * zoom), (int) marker.labelHalfWidth, 0));
							}
						} else {
							// skip points closer than the minimum gap to the last drawn one
							if (Math.abs(x - prevX) + Math.abs(y - prevY) < minGap) {
								continue;
							}

							graphics.line(prevX, prevY, x, y, marker.strokePaint);
						}

						// The previous point advances only when a segment is drawn, so skipped
						// points do not accumulate. With a gap of 3, points at x 0, 1, 2 and 5
						// draw one segment, from 0 to 5.
						prevY = y;
						prevX = x;
					}
				}
			}

			float rotation = graphics.rotation;
			boolean rotated = rotation != 0.0F;
			// Icon labels rotate with the map unless SettingsStore.isGjMwmr returns true;
			// text-only markers rotate whenever the map does.
			boolean rotateLabels = rotated && !SettingsStore.isGjMwmr(this.context);
			if (scaleChanged) {
				this.labelsByPosition.clear();
			}

			float density = this.density;
			// The thinning cell is 10 density units. Icon label cells are 18 units high and five
			// times as wide, which is 36 by 180 pixels at density 2.
			int cellSize = (int) (10.0F * density);
			int labelRowHeight = (int) (density * 18.0F);
			int labelColumnWidth = labelRowHeight * 5;
			this.drawnLabels.clear();
			ArrayList markerOrder = this.drawOrder;
			int markerOrderSize = markerOrder.size();
			int unknownCount = 0;
			int thinnedCount = 0;

			// Second pass: the markers of every id, drawn above all shapes.
			for (int n = 0; n < markerOrderSize; ++n) {
				Integer id = (Integer) markerOrder.get(n);
				Iterator markers = (this.markersById.get(id) != null ? (List) this.markersById.get(id) : Collections.EMPTY_LIST).iterator();

				while (markers.hasNext()) {
					MapMarker marker = (MapMarker) markers.next();
					// thinnedOut is null when the marker is not yet judged at this scale, TRUE
					// when a later marker in its cell hides it, and FALSE when it is shown.
					if (!scaleChanged && Boolean.TRUE.equals(marker.thinnedOut)) {
						if (debug) {
							++thinnedCount;
						}
						continue;
					}

					// A new scale clears every verdict before the markers are judged again.
					if (scaleChanged) {
						marker.thinnedOut = null;
					}

					SunTimes bounds = marker.bounds;
					if (bounds != null && !bounds.intersects(viewLeft, viewBottom, viewRight, viewTop)) {
						if (debug) {
							++invisibleCount;
						}
						continue;
					}

					Bitmap icon = marker.icon;
					// DivIcon markers have no icon but do have a strokePaint, so they still count
					// as labelled.
					boolean hasLabel = !TextUtils.isEmpty(marker.label) && (icon != null || marker.strokePaint != null);
					int labelOffsetY;
					if (!hasLabel) {
						labelOffsetY = 0;
					} else {
						// The baseline sits below the point by the text size plus the icon's
						// height below its anchor; textSize 25, icon height 40 and anchor y 40
						// give 25.
						labelOffsetY = (int) (this.labelPaint.getTextSize() + (float) marker.iconHeight - (float) marker.anchorY);
						Paint textPaint = marker.strokePaint;
						if (textPaint == null) {
							textPaint = this.labelPaint;
						}

						GeoJsonDrawer.initTextMetrics(marker, textPaint, this.density);
					}

					for (int i = 0; i < marker.lons.length; ++i) {
						int[] lons = marker.lons;
						if (icon == null) {
							if (!hasLabel) {
								continue;
							}

							float halfWidth = marker.labelHalfWidth;
							float halfHeight = marker.labelHalfHeight;
							// Text markers are positioned by their top-left corner, half the
							// measured width and height away from the point.
							int x = (int) ((float) viewWidth * zoom * (float) (lons[i] + marginX - left) / (float) spanX - halfWidth);
							float scaledHeight = (float) viewHeight * zoom;
							int lat = marker.lats[i];
							int y = (int) (scaledHeight * (float) (top - lat - marginY) / (float) spanY - halfHeight);
							if (scaleChanged) {
								// a single point in an occupied cell hides the marker already there
								String cell = x / cellSize + " " + y / cellSize;
								// At density 2 the cell is 20 pixels, so points at x 45 and 52 on
								// the same row share a cell. The earlier marker is hidden from the
								// next frame on, while both draw in this one.
								if (marker.lons.length == 1 && this.labelsByPosition.containsKey(cell)) {
									((MapMarker) this.labelsByPosition.get(cell)).thinnedOut = Boolean.TRUE;
									this.labelsByPosition.put(cell, marker);
									if (debug) {
										++thinnedCount;
									}
								} else {
									this.labelsByPosition.put(cell, marker);
								}

								marker.thinnedOut = Boolean.FALSE;
							}

							// Rotation turns about the label's centre, so x and y become offsets
							// from that centre.
							if (rotated) {
								canvas.save();
								float halfOffset = halfHeight / 2.0F;
								canvas.translate((float) x + halfWidth, (float) y + halfOffset);
								canvas.rotate(rotation);
								x = -(int) halfWidth;
								y = -(int) halfOffset;
							}

							Paint background = marker.fillPaint;
							if (background != null) {
								float rectLeft = (float) x;
								float rectY = (float) y;
								float rectTop = rectY - halfHeight;
								float rectRight = halfWidth * 2.0F + rectLeft;
								float rectBottom = rectY + halfHeight;
								// An underline lengthens the background by 2 density units to
								// cover the line drawn 1 unit below the baseline.
								canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom + (marker.underline ? this.density * 2.0F : 0.0F), background);
							}

							String label = marker.label;
							float textX = (float) x;
							float textY = (float) y + halfHeight;
							canvas.drawText(label, textX, textY, marker.strokePaint);
							if (marker.underline) {
								float lineY = textY + this.density;
								canvas.drawLine(textX, lineY, halfWidth * 2.0F + textX, lineY, marker.strokePaint);
							}

							if (rotated) {
								CyberJpMapView.restoreCanvas(canvas);
							}
							continue;
						}

						// Icon markers use the point itself; the bitmap is offset by its anchor
						// below.
						int x = (int) ((float) (lons[i] + marginX - left) * ((float) viewWidth * zoom) / (float) spanX);
						float scaledHeight = (float) viewHeight * zoom;
						int lat = marker.lats[i];
						int y = (int) ((float) (top - lat - marginY) * scaledHeight / (float) spanY);
						if (scaleChanged) {
							String cell = x / cellSize + " " + y / cellSize;
							if (marker.lons.length == 1 && this.labelsByPosition.containsKey(cell)) {
								((MapMarker) this.labelsByPosition.get(cell)).thinnedOut = Boolean.TRUE;
								this.labelsByPosition.put(cell, marker);
								if (debug) {
									++thinnedCount;
								}
							} else {
								this.labelsByPosition.put(cell, marker);
							}

							marker.thinnedOut = Boolean.FALSE;
						}

						String labelCell = "";
						if (hasLabel) {
							// Icon labels are limited by a coarser grid than thinning uses.
							labelCell = x / labelColumnWidth + " " + y / labelRowHeight;
						}

						// With rotation, the canvas is moved to the point, so the icon and its
						// label rotate about the anchor.
						if (rotateLabels) {
							canvas.save();
							canvas.translate((float) x, (float) y);
							canvas.rotate(rotation);
							x = 0;
							y = 0;
						}

						canvas.drawBitmap(icon, (float) (x - marker.anchorX), (float) (y - marker.anchorY), null);
						// one label per cell
						if (hasLabel && !this.drawnLabels.contains(labelCell)) {
							this.drawnLabels.add(labelCell);
							int labelLeft = (int) ((float) x - marker.labelHalfWidth);
							String label = marker.label;
							float textX = (float) labelLeft;
							float textY = (float) (y + labelOffsetY);
							canvas.drawText(label, textX, textY, this.labelPaint);
							canvas.drawText(marker.label, textX, textY, this.labelOutlinePaint);
						}

						if (rotateLabels) {
							CyberJpMapView.restoreCanvas(canvas);
						}
					}

					// Markers culled as off-screen, or skipped for having no icon and no label,
					// stay unjudged after a reset.
					if (marker.thinnedOut == null) {
						++unknownCount;
					}
				}
			}

			// If some markers stayed unjudged and MapState.markersChanged is set, the next frame
			// recalculates thinning.
			if (unknownCount > 0 && MapState.markersChanged) {
				this.resetMabikiKey();
			}

			ArrayList list = this.labels;
			int labelCount = list.size();

			// Third pass: the polygon and line labels collected above, drawn over every marker.
			for (int i = 0; i < labelCount; ++i) {
				MapLabel label = (MapLabel) list.get(i);
				int x = label.x;
				int y = label.y;
				if (rotateLabels) {
					canvas.save();
					canvas.translate((float) x, (float) y);
					canvas.rotate(rotation);
					x = 0;
					y = 0;
				}

				canvas.drawText(label.text, x - label.halfWidth, label.baselineOffset + y, this.labelPaint);
				canvas.drawText(label.text, x - label.halfWidth, y + label.baselineOffset, this.labelOutlinePaint);
				if (rotateLabels) {
					CyberJpMapView.restoreCanvas(canvas);
				}
			}

			// The counters are logged only in debug builds.
			if (!debug) {
				return;
			}

			log("mabikiUnknownCount=" + unknownCount);
			log("mabikiCnt=" + thinnedCount);
			log("invisibleCnt=" + invisibleCount);
			log("polygonSimplifyCnt=" + simplifiedCount);
		}
	}

	/**
	 * Rewrites CSS colour text into a form that Color.parseColor accepts. "#abc" becomes "#aabbcc"
	 * and "rgb(255, 0, 0)" becomes "#ff0000". "rgba(255, 0, 0, 0.5)" becomes "#7fff0000", with
	 * alpha (int)(0.5 * 255) = 127 placed first. Any other text is returned trimmed.
	 */
	public final String normalizeColor(String color) {
		String trimmed = color.trim();
		if (trimmed.startsWith("#")) {
			if (trimmed.length() == 4) {
				StringBuilder builder = new StringBuilder();
				builder.append("#");
				builder.append(trimmed.substring(1, 2));
				builder.append(trimmed.substring(1, 2));
				builder.append(trimmed.substring(2, 3));
				builder.append(trimmed.substring(2, 3));
				builder.append(trimmed.substring(3, 4));
				builder.append(trimmed.substring(3, 4));
				return builder.toString();
			}

			return trimmed;
		}

		// "rgba(" cannot match this pattern because the parenthesis must follow "rgb" directly.
		if (this.rgbPattern == null) {
			this.rgbPattern = Pattern.compile("rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)", 2);
		}

		Matcher rgbMatcher = this.rgbPattern.matcher(trimmed);
		// find() accepts the pattern anywhere in the text.
		if (rgbMatcher.find()) {
			int red = Integer.parseInt(rgbMatcher.group(1));
			int green = Integer.parseInt(rgbMatcher.group(2));
			int blue = Integer.parseInt(rgbMatcher.group(3));
			return "#" + String.format("%02x", red) + String.format("%02x", green) + String.format("%02x", blue);
		}

		if (this.rgbaPattern == null) {
			this.rgbaPattern = Pattern.compile("rgba\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d*\\.*\\d*)\\s*\\)", 2);
		}

		Matcher rgbaMatcher = this.rgbaPattern.matcher(trimmed);
		if (rgbaMatcher.find()) {
			int red = Integer.parseInt(rgbaMatcher.group(1));
			int green = Integer.parseInt(rgbaMatcher.group(2));
			int blue = Integer.parseInt(rgbaMatcher.group(3));
			trimmed = "#" + String.format("%02x", (int) (Float.parseFloat(rgbaMatcher.group(4)) * 255.0F))
					+ String.format("%02x", red)
					+ String.format("%02x", green)
					+ String.format("%02x", blue);
		}

		return trimmed;
	}

	/**
	 * Parses only the first top-level object of the file into this parser's maps. It returns {lon,
	 * lat} in millionths of a degree for the first point of the first shape found, checking lines
	 * before polygons, circles and markers. It returns null when parsing fails or finds no shape.
	 */
	public final int[] firstCoordinate(PaintConfig config) {
		if (this.parseById(config.id, 1, null)) {
			ArrayList all = new ArrayList();

			for (List list : (Collection<List>) this.linesById.values()) {
				all.addAll(list);
			}

			for (List list : (Collection<List>) this.polygonsById.values()) {
				all.addAll(list);
			}

			for (List list : (Collection<List>) this.circlesById.values()) {
				all.addAll(list);
			}

			for (List list : (Collection<List>) this.markersById.values()) {
				all.addAll(list);
			}

			if (all.size() > 0) {
				int[] coordinate = new int[2];
				MapMarker marker = (MapMarker) all.get(0);
				coordinate[0] = marker.lons[0];
				coordinate[1] = marker.lats[0];
				return coordinate;
			}
		}

		return null;
	}

	/**
	 * Expands a zip into cache/gjzip and parses every JSON file it yields, giving each file an
	 * equal share of the progress range.
	 */
	public final void loadFromZip(File file, IndexFilter listener) {
		// drawOverlay reads this flag before taking the lock, so setting it first makes frames
		// show progress while the load holds the lock.
		this.loading = true;
		synchronized (this.lock) {
			File workDir = new File(this.context.getCacheDir(), "gjzip");
			try {
				// Leftovers from an earlier run are removed first.
				if (workDir.exists()) {
					BookmarkStorage.deleteRecursively(workDir);
				}

				workDir.mkdirs();
				ArrayList files = GeoJsonUtil.expandZipsToJson(workDir, Collections.singletonList(file));

				for (int i = 0; i < files.size(); ++i) {
					File jsonFile = (File) files.get(i);
					log("load:" + jsonFile.getAbsolutePath());
					int count = files.size();
					parseFile(jsonFile, 0, count, i, null, listener);
				}
			} catch (Exception e) {
				// JSON and I/O errors only end the load
				if (e instanceof RuntimeException) {
					// Unchecked exceptions escape after the finally block runs.
					throw (RuntimeException) e;
				}

				if (debug) {
					e.printStackTrace();
				}
			} finally {
				if (workDir.exists()) {
					BookmarkStorage.deleteRecursively(workDir);
				}

				// The draw order and thinning are rebuilt even after a failed load.
				reloadDrawOrder();
				this.loading = false;
			}
		}
	}

	/**
	 * Builds "#AARRGGBB" from a colour property and an opacity property. The colour defaults to
	 * defaultHex and the opacity to defaultAlpha / 255, and eight-digit values lose their first
	 * two digits. For example, _color "#f00" with _opacity 0.5 normalises to "ff0000" with alpha
	 * (int)127.5 = 127, or "7f", giving "#7fff0000". "transparent" gives fully transparent white.
	 */
	public final String colorWithOpacity(JSONObject properties, String opacityKey, String colorKey, String defaultHex, int defaultAlpha) {
		String color = normalizeColor(properties.optString(colorKey, "#" + defaultHex));
		if (color.toLowerCase(Locale.ENGLISH).equals("transparent")) {
			return "#00ffffff";
		} else {
			if (color.startsWith("#")) {
				color = color.substring(1);
				if (color.length() >= 8) {
					color = color.substring(2, 8);
				}
			}

			// Prefixing "0" and keeping the last two characters pads one-digit values, so 5
			// becomes "05".
			String alphaHex = "0" + Integer.toHexString((int) (properties.optDouble(opacityKey, (double) defaultAlpha / 255.0D) * 255.0D));
			return "#" + alphaHex.substring(alphaHex.length() - 2, alphaHex.length()) + color;
		}
	}

	/**
	 * Reads a GeoJSON file into the shape maps under the file's id. Styles come from the stored
	 * PaintConfig when the file yields an id; otherwise defaults are used with id 0. A maxCount
	 * above 0 stops after that many top-level objects. fileCount and fileIndex place this file's
	 * progress in the overall percentage, and listener.accepts returning false stops early.
	 */
	public final void parseFile(File file, int maxCount, int fileCount, int fileIndex, MultiCallback callback, IndexFilter listener) throws IOException {
		Integer id = GeoJsonUtil.parseGeoJsonId(file);
		PaintConfig loaded;
		if (id == null) {
			id = 0;
			loaded = null;
		} else {
			loaded = GeoJsonUtil.loadGeoJsonInfo(this.context, id);
		}

		PaintConfig config = loaded;
		if (loaded == null) {
			config = new PaintConfig();
		}

		// The "_NoMatch" keys never appear in emptyProps, so these base paints take exactly the
		// config's colour and alpha.
		config.lineColorHex = hexColor(config.color);
		config.fillColorHex = hexColor(config.outlineColor);
		config.linePaint = new Paint();
		config.linePaint.setStyle(Paint.Style.STROKE);
		config.linePaint.setAntiAlias(true);
		setPaintColor(config.linePaint, this.colorWithOpacity(emptyProps, "_NoMatch", "_NoMatch", config.lineColorHex, config.alpha));
		config.linePaint.setStrokeWidth((float) config.lineWidth * this.density);
		config.fillPaint = new Paint();
		config.fillPaint.setStrokeWidth(0.0F);
		config.fillPaint.setStyle(Paint.Style.FILL);
		setPaintColor(config.fillPaint, this.colorWithOpacity(emptyProps, "_NoMatch", "_NoMatch", config.fillColorHex, config.outlineAlpha));
		byte[] bytes = BookmarkStorage.readFileBytes(file);
		int length = bytes.length;
		log("loaded bytes=" + length);
		ByteSearcher searcher = new ByteSearcher(bytes);
		// The token, with its quotes, is 10 bytes, and it is skipped before looking for objects.
		int pos = searcher.indexOf("\"features\"".getBytes(), 0);
		if (pos >= 0) {
			// With three files, each gets 33 percent; file index 1 halfway through reports 33 *
			// 0.5 + 33 = 49.
			int share = 100 / fileCount;
			int base = fileIndex * share;
			pos += 10;
			long nextProgress = 0L;
			// Quote state carries across objects, since scanning resumes right after each closing
			// brace.
			int inString = 0;
			int parsedCount = 0;

			while (pos < length) {
				// Each pass finds the next opening brace and its matching close; the bytes between
				// them form one object, which is parsed on its own.
				int start = searcher.indexOf("{".getBytes(), pos);
				if (start < 0) {
					return;
				}

				pos = start + 1;
				int depth = 1;

				// find the matching closing brace outside of strings
				for (; pos < length; ++pos) {
					byte b = bytes[pos];
					// Bytes 34, 123 and 125 are the ASCII double quote, opening brace and closing
					// brace.
					if (b == 34) {
						inString ^= 1;
					} else if (b == 123) {
						if (inString == 0) {
							++depth;
						}
					} else if (b == 125 && inString == 0) {
						--depth;
						if (depth == 0) {
							break;
						}
					}
				}

				String json = new String(bytes, start, pos - start + 1);
				Throwable error;
				GeoJSONObject parsed;
				try {
					parsed = GeoJSON.parse(json);
					error = null;
				} catch (Exception e) {
					// An object whose type the library reports as 'null' is retried wrapped in a
					// FeatureCollection.
					if (e instanceof IllegalArgumentException && e.getMessage() != null && e.getMessage().contains("The type 'null'")) {
						String wrapped = "{\"type\":\"FeatureCollection\",\"features\":[" + json + "]}";
						try {
							parsed = GeoJSON.parse(wrapped);
							error = null;
						} catch (Exception e2) {
							error = e2;
							parsed = null;
						}
					} else {
						error = e;
						parsed = null;
					}
				}

				if (error != null && debug) {
					log(json);
					throw new RuntimeException(error);
				}

				if (parsed != null) {
					String type = parsed.getType();
					// Any non-collection type is treated as a Feature.
					if (!TextUtils.isEmpty(type) && !type.equals("FeatureCollection")) {
						Feature feature = (Feature) parsed;
						this.addFeature(config, id, feature);
						if (callback != null) {
							callback.onFeature(feature);
						}
					} else if ("FeatureCollection".equals(type)) {
						List features = ((FeatureCollection) parsed).getFeatures();
						int count = features.size();

						for (int i = 0; i < count; ++i) {
							Feature feature = (Feature) features.get(i);
							this.addFeature(config, id, feature);
							if (callback != null) {
								callback.onFeature(feature);
							}
						}
					} else if (debug) {
						log(json);
						throw new IllegalArgumentException("type=".concat(type));
					}

					// maxCount counts top-level objects, so a FeatureCollection counts once,
					// however many features it holds.
					if (maxCount > 0) {
						++parsedCount;
						if (parsedCount >= maxCount) {
							return;
						}
					}
				}

				// Progress is reported at most every 1.5 seconds, starting with the first object
				// because nextProgress begins at 0.
				if (listener != null && System.currentTimeMillis() > nextProgress) {
					if (!listener.accepts((int) ((float) start / length * share + base))) {
						return;
					}

					nextProgress = System.currentTimeMillis() + 1500L;
				}
			}
		}
	}

	/**
	 * Parses the stored file for an id as a single file without progress. It returns true on
	 * success and false on a checked failure such as an I/O error, while unchecked exceptions
	 * propagate.
	 */
	public final boolean parseById(int id, int maxCount, MultiCallback callback) {
		File file = GeoJsonUtil.getGeoJsonFile(this.context, id);

		try {
			this.parseFile(file, maxCount, 1, 0, callback, null);
			return true;
		} catch (Exception e) {
			// JSON and I/O errors mean the file could not be parsed
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}

			return false;
		}
	}

	/**
	 * Rebuilds drawOrder from every id present in any shape map, sorted by the saved display
	 * order, then forces thinning to be recalculated.
	 */
	public final void reloadDrawOrder() {
		HashSet ids = new HashSet();
		ids.addAll(this.polygonsById.keySet());
		ids.addAll(this.linesById.keySet());
		ids.addAll(this.circlesById.keySet());
		ids.addAll(this.markersById.keySet());
		log("reloadDrawOrderList:" + ids.size());
		HashMap displayOrder = GeoJsonUtil.loadDisplayOrder(this.context);
		ArrayList sorted = new ArrayList(ids);
		Collections.sort(sorted, new DrawOrderComparator(displayOrder, 1));
		// The sort runs outside the lock; only the swap is guarded.
		synchronized (this.lock) {
			this.drawOrder.clear();
			this.drawOrder.addAll(sorted);
		}

		this.resetMabikiKey();
	}

	/**
	 * A real scale key always contains a space, so the empty key never equals it and the next
	 * drawOverlay redoes thinning.
	 */
	public final void resetMabikiKey() {
		log("Mabiki recalc by marker");
		this.mabikiKey = "";
	}

	/**
	 * Removes every shape of the given ids under the lock, then their default pins and config
	 * entries.
	 */
	public final void unloadIds(Set<Integer> ids) {
		synchronized (this.lock) {
			for (Integer id : ids) {
				this.polygonsById.remove(id);
				this.circlesById.remove(id);
				this.linesById.remove(id);
				this.markersById.remove(id);
			}
		}

		for (Integer id : ids) {
			this.markerBitmapsById.remove(id);
		}

		// Walking backwards keeps the indices of unvisited entries stable while removing.
		for (int i = this.entries.size() - 1; i >= 0; --i) {
			if (ids.contains(((PaintConfig) this.entries.get(i)).id)) {
				log("unloaded ID:" + ((PaintConfig) this.entries.get(i)).id);
				this.entries.remove(i);
			}
		}

	}

	/**
	 * Asks any running load to stop and waits up to 10 times 500 ms. It then starts
	 * BookmarkConfirmTask in the background with the given ids, the selected GeoJSON list and this
	 * parser. Nothing starts when nothing is selected and nothing is loaded.
	 */
	public final void reloadAsync(Set<Integer> ids, Runnable onDone) {
		if (this.loading) {
			log("wait for stop...");
			this.stopRequested = true;

			// Waiting ends as soon as loading clears; after five seconds the method goes ahead
			// regardless.
			for (int i = 0; i < 10 && this.loading; ++i) {
				SystemClock.sleep(500L);
			}
		}

		List selected = GeoJsonUtil.getSelectedGeoJsons(this.context);
		if (selected.isEmpty() && this.entries.isEmpty()) {
			return;
		}

		BookmarkStorage.runInBackground(new BookmarkConfirmTask(onDone, ids, (Object) selected, this, 5));
	}

}
