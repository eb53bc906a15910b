/*
 * Manages user-supplied custom maps. Each map is a subfolder of the custom folder under the app's
 * SD path, holding a text "map" file and tile images named zoom-tx. getAllMaps scans that tree
 * once and caches the parsed TileInfo list in cachedMaps under cacheLock. renameMap,
 * convertMapFile and fillImportDialog reset that cache to null, so the next lookup rescans the
 * disk. Disabled map IDs are read once from the EXMM preferences, and the filter methods skip
 * them. importFromSdCard pairs .bmp files with same-named .map or .hdr files, adds .zip files, and
 * passes the candidates to a selection dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.SortComparator;

import com.selrovio.chizroid.ExternalImportService;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * External map (custom map) handling: scanning, tile loading, import UI,
 * map file conversion. Instance methods hold an Activity reference; static methods for shared logic.
 */
public final class ExternalMapUtil implements HashMapCallback {

	/**
	 * Guards cachedMaps: getAllMaps reads or rebuilds it under this lock, and every reset to null
	 * takes the lock too.
	 */
	public static final Object cacheLock = new Object();
	/**
	 * Lazily loaded list of disabled map IDs, which are folder paths relative to the custom
	 * folder; null means the list has not been read yet.
	 */
	public static List disabledMapIds;
	/**
	 * Parsed TileInfo list for every readable map under the custom folder; null makes the next
	 * getAllMaps call rescan the disk.
	 */
	public static ArrayList cachedMaps;
	/**
	 * Null until the first tile load reads the PRTILC preference (default true); true decodes
	 * tiles as RGB_565, false as ARGB_8888.
	 */
	public static Boolean useRgb565;
	/**
	 * Host activity, used as the Context for dialogs, strings and file paths in the instance
	 * methods.
	 */
	public final Activity activity;

	public ExternalMapUtil(Activity activity) {
		this.activity = activity;
	}

	// ===== Dialog fill (static, shared) =====

	public static void fillImportDialog(final MainAct ma, final AlertDialog dialog, final View view) {
		// While the background import service runs, the import button and every row's delete and
		// rename buttons are built disabled.
		final boolean impAct = ExternalImportService.isServiceRunning(ma);

		((TextView) view.findViewById(R.id.txtMax_external4))
				.setText(ma.getString(R.string.txtMax_external4, SettingsStore.getExmapNd(ma)));

		final Button butImport = view.findViewById(R.id.mapmode_import);
		// ToolbarClickListener gets action code 0 for import; rows below use 1 for delete and 2
		// for rename, with the map name and path in the button tag.
		butImport.setOnClickListener(new ToolbarClickListener(ma, view, dialog, 0));
		butImport.setEnabled(!impAct);

		view.findViewById(R.id.mapmode_importFolder).setOnClickListener(new MenuActionListener(ma, dialog, 12));

		// Without Storage Access Framework support, the plain import folder is created before its
		// path is shown.
		if (!GeoJsonUtil.supportsSaf()) {
			File fileImportDir = getImportDir(ma);
			if (!fileImportDir.exists()) fileImportDir.mkdirs();
		}

		// The shown path comes from GeoJsonUtil.resolveImportPath, given the SAF key and the plain
		// import folder path as arguments.
		String sdPath = GeoJsonUtil.resolveImportPath(ma, "[SAF@EXTMIMPORT]", getImportDir(ma).getAbsolutePath());
		((TextView) view.findViewById(R.id.txtMax_external3)).setText(ma.getString(R.string.max_external3, sdPath));

		List disableds = getDisabledMapIds(ma);

		LinearLayout llcustomMapList = view.findViewById(R.id.llcustomMapList);
		// Clears rows from any earlier fill, so refilling the same dialog does not duplicate them.
		llcustomMapList.removeAllViews();
		List wkCustomMapList = getAllMaps(ma);

		@SuppressWarnings("unchecked")
		ArrayList<TileInfo> sortedList = new ArrayList<TileInfo>(wkCustomMapList);
		// Sorts a copy, so the shared list returned by getAllMaps keeps its scan order.
		Collections.sort(sortedList, new SortComparator(11));

		for (TileInfo mapInfo : sortedList) {
			// A 1-pixel white line separates rows; one more is added after the last row when the
			// list is not empty.
			ImageView iv = new ImageView(ma);
			iv.setBackgroundColor(Color.WHITE);
			llcustomMapList.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

			LinearLayout llRow = new LinearLayout(ma);
			llRow.setOrientation(LinearLayout.HORIZONTAL);
			llRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			TextView txtLabel = new TextView(ma);
			txtLabel.setText(mapInfo.path);
			txtLabel.setPadding((int) (5 * MainAct.densityScale), 0, 0, 0);
			txtLabel.setTextColor(Color.WHITE);
			txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;
			params.leftMargin = (int) (10 * MainAct.densityScale);
			llRow.addView(txtLabel, params);

			CheckBox chkMode = new CheckBox(ma);
			// A map is checked unless its name is in the disabled list; labels of unchecked maps
			// are drawn gray.
			chkMode.setChecked(!disableds.contains(mapInfo.name));
			txtLabel.setTextColor(chkMode.isChecked() ? Color.WHITE : Color.GRAY);
			chkMode.setOnCheckedChangeListener(new CheckChangeListener2(txtLabel, ma, mapInfo.name));
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = (int) (10 * MainAct.densityScale);
			llRow.addView(chkMode, params);

			Button butDelete = new Button(ma);
			butDelete.setText(R.string.max_external7);
			ViewUtil.applyStyle(butDelete);
			butDelete.setTag(new String[]{mapInfo.name, mapInfo.path});
			butDelete.setOnClickListener(new ToolbarClickListener(ma, view, dialog, 1));
			butDelete.setEnabled(!impAct);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = (int) (10 * MainAct.densityScale);
			llRow.addView(butDelete, params);

			Button butRename = new Button(ma);
			butRename.setText(R.string.max_external8);
			ViewUtil.applyStyle(butRename);
			butRename.setTag(new String[]{mapInfo.name, mapInfo.path});
			butRename.setOnClickListener(new ToolbarClickListener(ma, view, dialog, 2));
			butRename.setEnabled(!impAct);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = (int) (5 * MainAct.densityScale);
			llRow.addView(butRename, params);

			llcustomMapList.addView(llRow);
		}
		if (sortedList.size() > 0) {
			ImageView iv = new ImageView(ma);
			iv.setBackgroundColor(Color.WHITE);
			llcustomMapList.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}

		synchronized (cacheLock) {
			cachedMaps = null;
		}
	}

	// ===== Enabled maps for rendering (static, shared) =====

	public static ArrayList getMapsForArea(Context con, int leftE6, int topE6) {
		// Maps covering the point come first, then the remaining enabled maps in scan order. Names
		// are compared so no map appears twice. Example: enabled maps A, B and C with only B
		// covering the point give B, A, C.
		ArrayList al = new ArrayList();
		ArrayList covering = getMapsCovering(con, leftE6, topE6);
		al.addAll(covering);

		ArrayList enabled = getEnabledMaps(con);
		for (TileInfo t : (ArrayList<TileInfo>) enabled) {
			String mapName = t.name;
			boolean alreadyAdded = false;
			for (TileInfo c : (ArrayList<TileInfo>) covering) {
				if (c.name.equals(mapName)) {
					alreadyAdded = true;
					break;
				}
			}
			if (alreadyAdded) continue;
			al.add(t);
		}
		return al;
	}

	// ===== Paths (static, shared) =====

	public static File getImportDir(Context con) {
		// A non-empty EXTMAPIMP preference replaces the default import folder, which is the SD
		// path plus "import".
		String path = SettingsStore.getPrefString(con, "EXTMAPIMP");
		if (path.equals("")) {
			StringBuilder sb = new StringBuilder();
			sb.append(SdCardManageAct.getChizroidSdPath(con));
			sb.append(File.separator);
			sb.append("import");
			path = sb.toString();
		}
		return new File(path);
	}

	public static File getCustomDir(Context con) {
		StringBuilder sb = new StringBuilder();
		sb.append(SdCardManageAct.getChizroidSdPath(con));
		sb.append(File.separator);
		sb.append("custom");
		return new File(sb.toString());
	}

	public static File getTileFile(Context wka, String mapId, int zoom, int tx) {
		// Tile files sit directly in the map's folder. Example: mapId a/b, zoom 16 and column 3
		// give custom/a/b/16-3.
		File mapDir = new File(getCustomDir(wka), mapId);
		return new File(mapDir, zoom + "-" + tx);
	}

	// ===== Zoom calculation (static, shared) =====

	public static int calcZoomLevel(TileInfo mapInfo) {
		int[] d = new int[2];
		int ret = 18;
		int tmppx = 0;
		// Picks the smallest zoom from 5 to 18 at which the map's horizontal span in projected
		// pixels reaches its image width originX; if none does, 18 stays. d is reused, so the
		// top-left x is saved in tmppx before the bottom-right call overwrites it.
		for (int i = 5; i <= 18; i++) {
			GeoUtil.latLonToPixel(mapInfo.left, mapInfo.top, i, d);
			tmppx = d[0];
			GeoUtil.latLonToPixel(mapInfo.right, mapInfo.bottom, i, d);
			if (d[0] - tmppx >= mapInfo.originX) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	public static ArrayList getEnabledMaps(Context con) {
		ArrayList al = new ArrayList();
		List disableds = getDisabledMapIds(con);
		// Keeps getAllMaps' order and drops only the IDs in the disabled list.
		for (TileInfo t : (ArrayList<TileInfo>) getAllMaps(con)) {
			if (disableds.contains(t.name)) continue;
			al.add(t);
		}
		return al;
	}

	public static List getAllMaps(Context con) {
		synchronized (cacheLock) {
			// Returns the cached list object itself; a caller that reorders it works on a copy, as
			// fillImportDialog does.
			if (cachedMaps != null) return cachedMaps;

			ArrayList wkcl = new ArrayList();
			File dirCustom = getCustomDir(con);
			// The root path with a trailing separator lets scanMapDirs strip it from each map
			// folder to form a relative map ID.
			scanMapDirs(con, dirCustom.getAbsolutePath() + File.separator, dirCustom, wkcl);

			cachedMaps = wkcl;
			return wkcl;
		}
	}

	public static List getDisabledMapIds(Context con) {
		// Once loaded, the list is returned without rereading preferences until disabledMapIds is
		// set back to null.
		if (disabledMapIds != null) return disabledMapIds;

		SharedPreferences pref = con.getSharedPreferences("EXMM", Context.MODE_PRIVATE);
		String s = pref.getString("DMID", null);
		List wk;
		// DMID holds comma-separated map IDs; a missing or empty value gives the immutable empty
		// list.
		if (!TextUtils.isEmpty(s)) {
			wk = Arrays.asList(s.split(","));
		} else {
			wk = Collections.EMPTY_LIST;
		}
		disabledMapIds = wk;
		return wk;
	}

	// ===== Tile loading (static, shared) =====

	public static Bitmap loadTileBitmap(Context wka, String mapId, int zoom, int tx) {
		// The color config is read once and then kept in the static field for every later tile.
		if (useRgb565 == null) {
			int[] defaultValues = SettingsStore.atIntervals;
			useRgb565 = PreferenceManager.getDefaultSharedPreferences(wka)
					.getBoolean("PRTILC", true);
		}

		File tfile = getTileFile(wka, mapId, zoom, tx);
		// A read failure is logged and yields null, so callers get no bitmap for that tile.
		try {
			byte[] data = BookmarkStorage.readFileBytes(tfile);
			return BookmarkStorage.decodeBitmap(data, useRgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		} catch (IOException e) {
			logDebug(e.toString());
		}
		return null;
	}

	// ===== mapfile I/O (static, shared) =====

	public static TileInfo readMapInfo(Context con, String mapId) {
		if (mapId == null) return null;
		File mapFile = new File(new File(getCustomDir(con), mapId), "map");
		try {
			TileInfo wkTileInfo = new TileInfo();
			String data = BookmarkStorage.readFileString(mapFile);
			String[] lns = data.split("\n");
			wkTileInfo.name = mapId;
			wkTileInfo.path = lns[0];
			wkTileInfo.label = lns[1];
			wkTileInfo.sizeX = Integer.parseInt(lns[2]);
			wkTileInfo.sizeY = Integer.parseInt(lns[3]);

			for (int li = 4; li < lns.length; li++) {
				String[] items = lns[li].split(",");
				int tx = Integer.parseInt(items[0]);
				int ty = Integer.parseInt(items[1]);
				int px = Integer.parseInt(items[2]);
				int py = Integer.parseInt(items[3]);
				// A point with ty 0 sets top; any other ty sets bottom and records ty as the image
				// height originY. Columns work the same way for left, right and originX, so the
				// last nonzero row or column read wins.
				if (ty == 0) {
					wkTileInfo.top = py;
				} else {
					wkTileInfo.bottom = py;
					wkTileInfo.originY = ty;
				}
				if (tx == 0) {
					wkTileInfo.left = px;
				} else {
					wkTileInfo.right = px;
					wkTileInfo.originX = tx;
				}
			}
			// Scales are pixels per degree: pixel count times 1e6 over the E6 span. Example:
			// originX 2000 with left 139000000 and right 139500000 gives 2000e6 / 500000 = 4000.
			wkTileInfo.scaleX = ((float) wkTileInfo.originX * 1000000.0f) / (float) Math.abs(wkTileInfo.right - wkTileInfo.left);
			wkTileInfo.scaleY = ((float) wkTileInfo.originY * 1000000.0f) / (float) Math.abs(wkTileInfo.top - wkTileInfo.bottom);
			return wkTileInfo;
		} catch (Exception e) {
			logDebug("loadMapProp:" + mapId + ":" + e.toString());
		}
		return null;
	}

	public static void scanMapDirs(Context con, String root, File searchPath, ArrayList wkcl) {
		for (File dir : BookmarkStorage.listFilesSafe(searchPath, null)) {
			// Folders named bmpImportTmp are skipped. A folder without a map file is searched
			// recursively, so maps can be nested at any depth; a folder with one is a map and is
			// not searched further.
			if (!dir.isDirectory() || "bmpImportTmp".equals(dir.getName())) continue;
			if (!new File(dir, "map").exists()) {
				scanMapDirs(con, root, dir, wkcl);
			} else {
				// Example: root /sd/custom/ and folder /sd/custom/a/b give map ID a/b.
				String mapId = dir.getAbsolutePath().replace(root, "");
				logDebug("ExtMapId=" + mapId);

				TileInfo mapInfo = readMapInfo(con, mapId);
				if (mapInfo != null) {
					wkcl.add(mapInfo);
				} else {
					logDebug("skip:" + dir.getName());
				}
			}
		}
	}

	// ===== Map filtering (static, shared) =====

	public static ArrayList getMapsCovering(Context con, int leftE6, int topE6) {
		// Returns the enabled maps whose bounds contain the point, as TileInfo.inBounds decides.
		List disableds = getDisabledMapIds(con);
		List wkCustomMapList = getAllMaps(con);
		ArrayList al = new ArrayList();
		for (TileInfo mapInfo : (ArrayList<TileInfo>) wkCustomMapList) {
			if (disableds.contains(mapInfo.name)) continue;
			if (mapInfo.inBounds(leftE6, topE6)) {
				al.add(mapInfo);
			}
		}
		return al;
	}

	public static ArrayList getMapsInRect(Context wka, int left, int top, int right, int bottom) {
		int wkLeft, wkRight, wkTop, wkBottom;
		// Normalizes the query so wkLeft <= wkRight and wkTop <= wkBottom, whatever order the
		// caller passes the corners in.
		if (left > right) {
			wkLeft = right;
			wkRight = left;
		} else {
			wkLeft = left;
			wkRight = right;
		}
		if (top > bottom) {
			wkTop = bottom;
			wkBottom = top;
		} else {
			wkTop = top;
			wkBottom = bottom;
		}

		List disableds = getDisabledMapIds(wka);
		List wkCustomMapList = getAllMaps(wka);
		ArrayList al = new ArrayList();
		for (TileInfo mapInfo : (ArrayList<TileInfo>) wkCustomMapList) {
			if (disableds.contains(mapInfo.name)) continue;
			// The first check catches a query corner lying inside the map. The second catches a
			// map corner lying inside the normalized query rectangle, or the two crossing.
			if (mapInfo.inBounds(left, top) ||
					mapInfo.inBounds(left, bottom) ||
					mapInfo.inBounds(right, top) ||
					mapInfo.inBounds(right, bottom)) {
				al.add(mapInfo);
				continue;
			}
			// The final min/max clause compares each axis's extents regardless of corner order.
			// Example: a map spanning 5 to 15 against a query spanning 10 to 20 overlaps, since 5
			// <= 20 and 15 >= 10.
			if ((mapInfo.left >= wkLeft && mapInfo.left <= wkRight &&
					mapInfo.top >= wkTop && mapInfo.top <= wkBottom) ||
					(mapInfo.left >= wkLeft && mapInfo.left <= wkRight &&
							mapInfo.bottom >= wkTop && mapInfo.bottom <= wkBottom) ||
					(mapInfo.right >= wkLeft && mapInfo.right <= wkRight &&
							mapInfo.top >= wkTop && mapInfo.top <= wkBottom) ||
					(mapInfo.right >= wkLeft && mapInfo.right <= wkRight &&
							mapInfo.bottom >= wkTop && mapInfo.bottom <= wkBottom) ||
					(Math.min(mapInfo.left, mapInfo.right) <= wkRight && Math.max(mapInfo.left, mapInfo.right) >= wkLeft &&
							Math.min(mapInfo.top, mapInfo.bottom) <= wkBottom && Math.max(mapInfo.top, mapInfo.bottom) >= wkTop)) {
				al.add(mapInfo);
			}
		}
		return al;
	}

	public static void logDebug(String m) {
		// Logs only when MainAct.debugMode is set.
		if (MainAct.debugMode) {
			Log.d("**chiz ExternalMapUtil", m);
		}
	}

	// ===== Rename (static, shared) =====

	public static void renameMap(Context con, String mapId, String er) {
		File mapFile = new File(new File(getCustomDir(con), mapId), "map");
		try {
			String body = BookmarkStorage.readFileString(mapFile);
			String[] lns = body.split("\n");
			lns[0] = er.replace("\n", " ");
			BookmarkStorage.writeStringToFile(mapFile, TextUtils.join("\n", lns), false, false);
			synchronized (cacheLock) {
				cachedMaps = null;
			}
		} catch (Exception e) {
			logDebug(e.toString());
		}
	}

	// ===== Conversion (static, shared) =====

	public static void convertMapFile(File mapFile, String out_path, File out) throws FileNotFoundException {
		String data = BookmarkStorage.readFileString(mapFile);
		// Empty content is reported as FileNotFoundException.
		if ("".equals(data)) {
			throw new FileNotFoundException("File empty:" + mapFile.getAbsolutePath());
		}

		String fname = mapFile.getName().toLowerCase(Locale.ENGLISH);
		int leftE6;
		int topE6;
		int rightE6;
		int bottomE6;
		int pixelWidth;
		int pixelHeight;
		String datum;

		if (fname.endsWith(".map")) {
			String[] lns = data.split("\n");
			datum = lns[0].trim();
			leftE6 = 0;
			topE6 = 0;
			pixelWidth = 0;
			rightE6 = 0;
			pixelHeight = 0;
			bottomE6 = 0;
			for (int li = 1; li < lns.length; li++) {
				String[] items = lns[li].split(",");
				String wk0 = items[0];
				int px = Integer.parseInt(items[2].trim());
				int py = Integer.parseInt(items[3].trim());
				String wk6 = items[6].trim();
				String wk7 = items[7].trim();
				String wk8 = items[8].trim();
				String wk9 = items[9].trim();
				String wk10 = items[10].trim();
				String wk11 = items[11].trim();
				// Value is degrees plus minutes/60, negated unless E or N. Example: 139, 30.0, E
				// gives 139.5, stored below as 139500000 in E6.
				float lon = (float) ((double) Integer.parseInt(wk9) + (Double.parseDouble(wk10) / 60.0)) * ("E".equals(wk11) ? 1 : -1);
				float lat = (float) ((double) Integer.parseInt(wk6) + (Double.parseDouble(wk7) / 60.0)) * ("N".equals(wk8) ? 1 : -1);
				// Same corner rule as readMapInfo: pixel 0 gives top or left; any other pixel
				// value gives bottom or right and also the pixel height or width.
				if (py == 0) {
					topE6 = (int) ((double) lat * 1000000.0d);
				} else {
					bottomE6 = (int) ((double) lat * 1000000.0d);
					pixelHeight = py;
				}
				if (px == 0) {
					leftE6 = (int) ((double) lon * 1000000.0d);
				} else {
					rightE6 = (int) ((double) lon * 1000000.0d);
					pixelWidth = px;
				}
			}
		} else if (fname.endsWith(".hdr")) {
			// .hdr input is whitespace-separated key/value lines; a key without a value maps to an
			// empty string.
			HashMap<String, String> wkhm = new HashMap<String, String>();
			String[] lns = data.split("\n");
			for (String x : lns) {
				String[] wk = x.trim().split("\\s+", 2);
				if (wk.length > 1) {
					wkhm.put(wk[0], wk[1]);
				} else {
					wkhm.put(wk[0], "");
				}
			}
			datum = (String) wkhm.get("DATUM");
			leftE6 = (int) (Double.parseDouble((String) wkhm.get("ULXMAP")) * 1000000.0d);
			topE6 = (int) (Double.parseDouble((String) wkhm.get("ULYMAP")) * 1000000.0d);
			pixelWidth = Integer.parseInt((String) wkhm.get("NCOLS"));
			pixelHeight = Integer.parseInt((String) wkhm.get("NROWS"));
			double xdim = Double.parseDouble((String) wkhm.get("XDIM"));
			double ydim = Double.parseDouble((String) wkhm.get("YDIM"));
			// Right and bottom are derived from the upper-left corner and the per-pixel size;
			// bottom subtracts because Y decreases downward. Example: ULXMAP 139.0, XDIM 0.001 and
			// NCOLS 500 give rightE6 139000000 + 500000 = 139500000.
			rightE6 = leftE6 + (int) (xdim * ((double) pixelWidth) * 1000000d);
			bottomE6 = topE6 - (int) (ydim * ((double) pixelHeight) * 1000000d);
		} else {
			// Any other extension is rejected.
			throw new IllegalStateException("mapfile=" + fname);
		}

		// Output follows readMapInfo's layout: display path, datum on the label line, fixed sizes
		// 300 and 300, then four corner points: top-left, top-right, bottom-left and bottom-right.
		StringBuilder sbMap = new StringBuilder();
		sbMap.append(out_path.replace("\n", " "));
		sbMap.append("\n");
		sbMap.append(datum);
		sbMap.append("\n");
		sbMap.append("300\n300\n");
		sbMap.append("0,0,");
		sbMap.append(leftE6);
		sbMap.append(",");
		sbMap.append(topE6);
		sbMap.append("\n");
		sbMap.append(pixelWidth);
		sbMap.append(",0,");
		sbMap.append(rightE6);
		sbMap.append(",");
		sbMap.append(topE6);
		sbMap.append("\n0,");
		sbMap.append(pixelHeight);
		sbMap.append(",");
		sbMap.append(leftE6);
		sbMap.append(",");
		sbMap.append(bottomE6);
		sbMap.append("\n");
		sbMap.append(pixelWidth);
		sbMap.append(",");
		sbMap.append(pixelHeight);
		sbMap.append(",");
		sbMap.append(rightE6);
		sbMap.append(",");
		sbMap.append(bottomE6);
		sbMap.append("\n");
		String mapData = sbMap.toString();
		logDebug(out.getAbsolutePath() + ":" + mapData);

		BookmarkStorage.writeStringToFile(out, mapData, false, false);
		synchronized (cacheLock) {
			cachedMaps = null;
		}
	}

	// ===== UI methods (instance, need Activity) =====

	@Override
	public void onResult(HashMap hm) {
		Activity ma = this.activity;
		File f = new File(GeoJsonUtil.getGeoJsonDir(ma), "dorder");
		// An empty result deletes the dorder file. Otherwise each entry is written as key, comma,
		// value[1], then a tab, in the HashMap's iteration order. needsReload is set in both
		// cases.
		if (hm.size() == 0) {
			if (f.exists()) f.delete();
		} else {
			StringBuilder sb = new StringBuilder();
			Set<Map.Entry<Integer, String[]>> entrys = hm.entrySet();
			for (Map.Entry<Integer, String[]> entry : entrys) {
				sb.append(entry.getKey());
				sb.append(",");
				sb.append(entry.getValue()[1]);
				sb.append("\t");
			}
			BookmarkStorage.writeStringToFile(f, sb.toString(), false, false);
		}
		GeoJsonUtil.needsReload = true;
	}

	public void importFromSdCard(StorageFile wkDirStorageFile, final Runnable onFinish) {
		Activity ma = this.activity;
		File con = getCustomDir(ma);
		// The custom folder must exist and be writable before anything is listed; otherwise an
		// alert is shown whose close button gets a DialogClickListener carrying onFinish.
		if (!con.exists()) con.mkdirs();

		if (!BookmarkStorage.isWritableDir(con)) {
			String emsg = ma.getString(R.string.sa_disable_sdcard_dm);
			// A null message returns without a dialog, so onFinish is not handed on.
			if (emsg == null) return;

			AlertDialog.Builder bld1 = new AlertDialog.Builder(ma);
			bld1.setTitle(R.string.bsa_bookmark_sdcard_dt);
			bld1.setMessage(emsg);
			bld1.setIcon(android.R.drawable.ic_dialog_alert);
			bld1.setPositiveButton(R.string.dialog_close,
					new DialogClickListener(20, onFinish));
			bld1.show();
			return;
		}

		// A null listing shows the same kind of alert with the exmu_err1 message.
		StorageFile[] wkList = wkDirStorageFile.listChildren(new ExtensionFilter(8));
		if (wkList == null) {
			String emsg = ma.getString(R.string.exmu_err1);
			if (emsg == null) return;

			AlertDialog.Builder bld1 = new AlertDialog.Builder(ma);
			bld1.setTitle(R.string.bsa_bookmark_sdcard_dt);
			bld1.setMessage(emsg);
			bld1.setIcon(android.R.drawable.ic_dialog_alert);
			bld1.setPositiveButton(R.string.dialog_close,
					new DialogClickListener(20, onFinish));
			bld1.show();
			return;
		}

		ArrayList wkBmpFiles = new ArrayList();
		Map wkOtherFiles = new HashMap();
		ArrayList wkZipFiles = new ArrayList();
		for (StorageFile file : wkList) {
			String filename = file.getFileName().toLowerCase(Locale.ENGLISH);
			// Files are grouped by lowercased extension; .map and .hdr files are keyed by their
			// lowercased name for the pairing below.
			if (filename.endsWith(".bmp")) {
				wkBmpFiles.add(file);
			} else if (filename.endsWith(".map") || filename.endsWith(".hdr")) {
				wkOtherFiles.put(filename, file);
			} else if (filename.endsWith(".zip")) {
				wkZipFiles.add(file);
			}
		}
		ArrayList wkOut = new ArrayList();
		for (StorageFile file : (ArrayList<StorageFile>) wkBmpFiles) {
			String filename = file.getFileName().toLowerCase(Locale.ENGLISH);
			// A .bmp pairs with the same-named .map first and falls back to .hdr; a .bmp with
			// neither is dropped. Names are compared lowercased, so Area.BMP pairs with area.map.
			if (wkOtherFiles.get(filename.replace(".bmp", ".map")) != null) {
				wkOut.add(new Pair(file, (StorageFile) wkOtherFiles.get(filename.replace(".bmp", ".map"))));
			} else if (wkOtherFiles.get(filename.replace(".bmp", ".hdr")) != null) {
				wkOut.add(new Pair(file, (StorageFile) wkOtherFiles.get(filename.replace(".bmp", ".hdr"))));
			}
		}
		for (StorageFile file : (ArrayList<StorageFile>) wkZipFiles) {
			// .zip files enter without a companion file.
			wkOut.add(new Pair(file, null));
		}

		// Only the first file of each pair is offered for selection; wkOut keeps the companions
		// and is passed to the result callback.
		ArrayList<StorageFile> toBeSelectFiles = new ArrayList();
		for (Object o : wkOut) {
			toBeSelectFiles.add((StorageFile) ((Pair) o).first);
		}

		// When nothing is importable, the exmu_err1 alert is shown instead of the selection
		// dialog.
		if (toBeSelectFiles.isEmpty()) {
			String emsg = ma.getString(R.string.exmu_err1);
			if (emsg == null) return;

			AlertDialog.Builder bld1 = new AlertDialog.Builder(ma);
			bld1.setTitle(R.string.bsa_bookmark_sdcard_dt);
			bld1.setMessage(emsg);
			bld1.setIcon(android.R.drawable.ic_dialog_alert);
			bld1.setPositiveButton(R.string.dialog_close,
					new DialogClickListener(20, onFinish));
			bld1.show();
			return;
		}

		GeoJsonUtil.showCsvImportDialog(ma, toBeSelectFiles,
				ma.getString(R.string.eia_title),
				new com.selrovio.chizroid.ImportResultCallback(this, wkOut, onFinish),
				false);
	}
}
