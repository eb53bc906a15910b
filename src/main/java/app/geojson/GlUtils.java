/*
 * Static helpers shared by the OpenGL ES 2.0 map screen and the activity that launches it.
 * buildMapIntent does the heavy work: it resets preference values and the track cache, then writes
 * the main track, the saved tracks and a bookmark table under the track storage folder. It returns
 * an intent whose extras parseIntent later reads back into a LayerState, which resolveZoom then
 * adjusts. The GL helpers build direct buffers, VBOs, shaders and textures, and need a thread with
 * a current GL context. checkGlError turns a pending GL error into a GLException, so lookups and
 * uploads fail with an exception. bitmapCopyFallback is process-wide state that loadBitmapTexture
 * sets and reads.
 */
package app.geojson;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.Log;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.gles20.GlesMapAct;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;

import app.progress.MapListener;
import app.ui.SortComparator;
import app.ui.BookmarkStorage;
import app.ui.CacheCleanThread;
import app.ui.GeoUtil;
import app.ui.IntPoint;
import app.ui.MyLocDialog;
import app.ui.Pair;
import app.ui.TrackData;
import app.ui.Waypoint;

public abstract class GlUtils {

	/**
	 * Five ints used in two ways: buildMapIntent stores one preference for each value, keyed by
	 * its decimal string, and resolveZoom uses them as the list of allowed levels that layerZoom
	 * is snapped into.
	 */
	public static final int[] EGL_ATTRIBS = new int[]{12, 13, 14, 15, 16};

	/**
	 * Copies the array into a direct, native-order buffer at 4 bytes per float, so GL calls can
	 * read it without a copy. The position is reset to 0 so the whole array is visible to the GL
	 * call that reads it. An empty array gives a buffer with zero capacity.
	 */
	public static FloatBuffer toFloatBuffer(float[] a) {
		ByteBuffer bb = ByteBuffer.allocateDirect(a.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(a);
		fb.position(0);
		return fb;
	}

	/*
	 * Builds the intent for the 3D map and writes the tracks and bookmarks it shows.
	 */
	public static Intent buildMapIntent(MainAct activity, float cx, float cy, int toGl, final MapListener callback) {

		final Intent out = new Intent(activity, GlesMapAct.class);
		out.putExtra("p2", cy); // lat
		out.putExtra("p3", cx); // lon
		// Only types 7, 8 and 9 are passed on as p7. Any other type is sent as -1, which
		// resolveZoom handles in its default branch.
		int ymTypeId = activity.mapType;
		if(ymTypeId == 7 || ymTypeId == 8 || ymTypeId == 9) {
			out.putExtra("p7", ymTypeId);
		} else
			out.putExtra("p7", -1);
		int ymMapIndex = activity.getZoomIndex();
		// p9 carries the entry of zoomLevels at the activity's zoom index, not the index itself,
		// so the index must be within that table.
		int ymModeCode = CyberJpMapView.zoomLevels[ymMapIndex];
		if(ymTypeId == 7) {
			// Only type 7 sends the external URL. parseIntent reads it back as layerKey, and
			// resolveZoom needs it for that type.
			out.putExtra("p10", activity.externalUrl);
		}
		out.putExtra("p9", ymModeCode);
		out.putExtra("p16", toGl);
		out.putExtra("p13", MainAct.compassInitialized);
		// sa is scaleIndex only when forwardGeocoder is set and toGl is -1; in every other case it
		// is -1. Example: toGl = 3 gives -1 whatever the scale.
		int sa = (activity.forwardGeocoder == null) || (toGl != -1) ? -1 : (activity.scaleIndex);
		final SharedPreferences.Editor ed = activity.getSharedPreferences("GLYLOBS", 0).edit();
		// The same value is stored under each EGL_ATTRIBS key. commit() writes synchronously, so
		// the values are saved before the intent is returned.
		for(int rid : EGL_ATTRIBS) {
			ed.putInt(String.valueOf(rid), sa);
		}
		ed.commit();
		// A non-negative sa with a non-empty main track saves that track's last point, with
		// longitude first. Otherwise 0,0 is saved.
		if(sa >= 0 && activity.baseLats != null && activity.baseLats.length > 0) {
			int i0 = activity.baseLats.length - 1;
			YtlogObserver.saveAllSerial(activity, activity.baseLons[i0], activity.baseLats[i0]);
		} else
			YtlogObserver.saveAllSerial(activity, 0, 0);
		GlesMapAct.savedTrackFlag = false; // clear

		// pdfprint under the track path holds the trkpoint folder and the wpt file that this
		// method writes.
		File sIdir = new File(SdCardManageAct.getSdTrackPath(activity), "pdfprint");
		if (!sIdir.exists()) { sIdir.mkdirs(); }

		File cacheDir = getTrackCacheDir(activity);
		// getTrackCacheDir already creates the folder, so the else branch runs only when that
		// creation did not succeed. Each cached file is renamed with a .$$$ suffix before a
		// CacheCleanThread is started on the folder, and a failed renameTo is ignored.
		if(cacheDir.exists()) {
			logDebug("start delC:" + cacheDir.getAbsolutePath());
			for(File cached : BookmarkStorage.listFilesSafe(cacheDir, null)) {
				String renamed = cached.getAbsolutePath() + ".$$$";
				cached.renameTo(new File(renamed));
			}
			new CacheCleanThread(0, cacheDir).start();
			logDebug("end delC:" + cacheDir.getAbsolutePath());
		} else {
			cacheDir.mkdirs();
		}

		File tsvFile = new File(sIdir, "trkpoint");
		// trkpoint is deleted with all its contents and then recreated empty, so track files from
		// an earlier, larger export do not remain beside the new ones.
		if(tsvFile.exists()) {
			logDebug("start delR:" + tsvFile.getAbsolutePath());
			BookmarkStorage.deleteRecursively(tsvFile);
			logDebug("end delR:" + tsvFile.getAbsolutePath());
		}
		tsvFile.mkdirs();

		// The main track is written as track 0: its points go to file "0", and its first point
		// with the note and level of segments[0] goes to "0.m" as one waypoint line. Coordinates
		// are held as degrees times 1e6, so 35681234 / 1e6 gives 35.681234.
		if(activity.baseLats != null && activity.baseLats.length > 0) {
			callback.showProgress(activity.getString(R.string.gpxu_tracksaving) + " (1)");
			int[] cLatA = activity.baseLats;
			int[] cLonA = activity.baseLons;
			writeTrackPoints(new File(tsvFile, "0"), cLatA, cLonA, activity.trackPointTime);
			final TrackData tr = activity.layerStack.segments[0];
			final String ml = tr.note;
			final int ms = tr.level;
			File dlFile = new File(tsvFile, "0.m");
			Waypoint wptS = new Waypoint(ml, cLonA[0] / 1e6, cLatA[0] / 1e6);
			wptS.category = ms;
			BookmarkStorage.writeStringToFile(dlFile, wptS.toTsv(), false, false);
		}
		// 29 saved-track slots are checked, and a slot whose latitude array is empty is skipped.
		// Slot sB is written as track sB + 1, so file names run from 1 to 29 and progress counts
		// run from 2 to 30, after the main track's (1). Each slot's longitude and time arrays must
		// be at least as long as its latitude array.
		for(int sB = 0; sB < 29; sB++) {
			if(((int[]) activity.cachedPageLists.get(sB)).length != 0) {
				callback.showProgress(activity.getString(R.string.gpxu_tracksaving) + " (" + (sB + 2) + ")");
				int[] cLatA = (int[]) activity.cachedPageLists.get(sB);
				int[] cLonA = (int[]) activity.cachedIndexLists.get(sB);
				int trackNo = sB + 1;
				String zStr = String.valueOf(trackNo);
				writeTrackPoints(new File(tsvFile, zStr), cLatA, cLonA, (long[]) activity.trackBkPointTime.get(sB));
				final TrackData tr = activity.layerStack.segments[trackNo];
				final String ml = tr.note;
				final int ms = tr.level;
				File dlFile = new File(tsvFile, trackNo + ".m");
				Waypoint wptS = new Waypoint(ml, cLonA[0] / 1e6, cLatA[0] / 1e6);
				wptS.category = ms;
				BookmarkStorage.writeStringToFile(dlFile, wptS.toTsv(), false, false);
			}
		}

		// The old wpt file is removed first, so with no bookmarks no file remains and p6 stays
		// unset.
		File ds = new File(sIdir, "wpt"); if(ds.exists()) ds.delete();
		if(activity.bookmarkList != null && !activity.bookmarkList.isEmpty()) {

			int[] latlon = new int[2];
			StringBuilder sb = new StringBuilder();

			// The IntPoints pair each value from colorIndexes (used below as the latitude) with
			// the bookmark's index. Only this list is sorted, not the bookmark arrays, so every
			// lookup in the loop goes through sI.x.
			ArrayList<IntPoint> latFirstIndices = new ArrayList<>(activity.bookmarkList.size());
			for(int sBI = 0; sBI < activity.bookmarkList.size(); sBI++) {
				IntPoint ix = new IntPoint();
				ix.y = activity.colorIndexes[sBI];
				ix.x = sBI;
				latFirstIndices.add(ix);
			}
			Collections.sort(latFirstIndices, new SortComparator(27));

			// The two altitude loaders, at levels 12 and 15, are shared by all bookmarks and freed
			// by clearMemory after the loop.
			final AltitudeTileLoader altLoader = new AltitudeTileLoader(activity, 12);
			final AltitudeTileLoader altBldLoader = new AltitudeTileLoader(activity, 15);

			int i = 0;
			for(IntPoint sI : latFirstIndices) {
				final int sBN = sI.x;
				// Progress is reported when the counter reaches 99, 199, 299 and so on, not for
				// every bookmark.
				i++; if(i % 100 == 99) {
					callback.showProgress(activity.getString(R.string.glip_prog_bk1, i, activity.bookmarkList.size()));
				}
				int latL = activity.colorIndexes[sBN];
				int lonL = activity.colorIndexes2[sBN];
				short elB = activity.shortValues[sBN];
				String elA = activity.menuLabels[sBN];
				String actSpGpx;
				// Only entries whose rawBuffer value is 2 get photo paths, joined with commas. A
				// missing Pair, a first value that is not a Long, or a failing lookup each leaves
				// the field empty rather than stopping the export.
				if(activity.rawBuffer[sBN] == 2) {
					Long thumbId;
					try { thumbId = (Long) ((Pair) activity.hashB.get(sBN)).first; } catch(Exception ix) { thumbId = null; }
					try {
						actSpGpx = TextUtils.join(",", MyLocDialog.listPhotoPaths(activity, thumbId.longValue()));
					} catch (Exception ix) { actSpGpx = ""; }
				} else
					actSpGpx = "";

				// The point is converted to pixel coordinates at each loader's level before the
				// lookup. A null altitude is written as 0, so the field always holds two numbers,
				// for example "120,0".
				GeoUtil.latLonToPixel(latL, lonL, 12, latlon);
				Integer sIB = altLoader.getAltitudeAt(latlon[0], latlon[1]);

				GeoUtil.latLonToPixel(latL, lonL, 15, latlon);
				Integer sIB15 = altBldLoader.getAltitudeAt(latlon[0], latlon[1]);
				String altStr = (sIB == null ? 0 : sIB.intValue()) + "," + (sIB15 == null ? 0 : sIB15.intValue());

				// Each bookmark becomes one tab-separated line: latitude, longitude, label, short
				// value, photo paths and altitudes.
				sb.append(latL); sb.append("\t");
				sb.append(lonL); sb.append("\t");
				sb.append(elA); sb.append("\t");
				sb.append(elB); sb.append("\t");
				sb.append(actSpGpx); sb.append("\t");
				sb.append(altStr);
				sb.append("\n");
			}
			// Every bookmark appends a line, so sb is non-empty here and p6 is set whenever the
			// list had entries.
			if(sb.length() > 0) {
				BookmarkStorage.writeStringToFile(ds,sb.toString(),false,false);
				out.putExtra("p6", ds.getAbsolutePath());
			}
			altLoader.clearMemory();
			altBldLoader.clearMemory();
			final String m = activity.getString(R.string.glip_prog_bkfinish);
			callback.showProgress(m);
		}

		return out;
	}

	// set after texture upload failed once; bitmaps are then copied to ARGB_4444 first
	public static boolean bitmapCopyFallback = false;

	/**
	 * Writes one line per kept point to path, as "lat,lon" or as "lat,lon,seconds". The last
	 * written point starts at 0,0 and is kept as strings that are parsed back for each comparison.
	 * A non-null timeArray must be non-empty, because its first entry is read.
	 */
	public static void writeTrackPoints(File path, int[] latArray, int[] lonArray, long[] timeArray) {
		String prevLat = "0";
		String prevLon = "0";
		StringBuilder sb = new StringBuilder();
		long[] cTimeArray =
				// timestamps are left out when the first and last ones are equal
				timeArray == null || timeArray[0] == timeArray[timeArray.length - 1] ? null : timeArray;
		for(int i = 0; i < latArray.length; i++) {
			// A point is kept only when the sum of its absolute latitude and longitude differences
			// from the last written point is over 60. Example: after 35000000,139000000 the point
			// 35000030,139000040 gives 30 + 40 = 70 and is written, while one 20 and 30 away (50)
			// is skipped.
			int rP = Math.abs(latArray[i] - Integer.parseInt(prevLat)) + Math.abs(lonArray[i] - Integer.parseInt(prevLon));
			if(rP <= 60) {continue;} // skip points too close to the last written one
			sb.append(latArray[i]);
			prevLat = String.valueOf(latArray[i]);
			sb.append(",");
			sb.append(lonArray[i]);
			prevLon = String.valueOf(lonArray[i]);
			if (cTimeArray != null) {
				sb.append(",");
				// Integer division by 1000 turns each time value into whole units, so 1999 becomes
				// 1.
				sb.append(cTimeArray[i] / 1000);
			}
			sb.append("\n");
		}
		BookmarkStorage.writeStringToFile(path, sb.toString(), false, false);
	}

	/**
	 * Uploads src as a texture and returns its id and size; useLinear only changes the
	 * magnification filter. After the first IllegalArgumentException, bitmapCopyFallback is set
	 * and the call repeats once. That retry and every later call draw the bitmap into a new
	 * ARGB_4444 copy, upload the copy and recycle it in finally, leaving the caller's bitmap
	 * untouched. A failure while already copying is rethrown.
	 */
	public static Texture loadBitmapTexture(Bitmap src, boolean useLinear) {
		boolean needCopy = bitmapCopyFallback;
		if (needCopy) {
			final Bitmap preBmp = src;
			src = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_4444);
			new Canvas(src).drawBitmap(preBmp, 0, 0, null);
		}
		Texture result = new Texture();
		result.width = src.getWidth();
		result.height = src.getHeight();
		final int ft = useLinear ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
		try {
			try {
				result.textureId = createTexture(src, ft);
			} catch (IllegalArgumentException e) {
				if (bitmapCopyFallback || needCopy) {
					throw e;
				} else {
					if (GlesMapAct.debugLog) e.printStackTrace();
					bitmapCopyFallback = true;
					// The retry receives the caller's original bitmap, because needCopy was false
					// and src was never replaced.
					return loadBitmapTexture(src, useLinear);
				}
			}
		} finally {
			if (needCopy) {
				src.recycle();
			}
		}
		return result;
	}

	/**
	 * Debug output is written only when either activity's debug flag is on.
	 */
	public static void logDebug(String message) {
		if(MainAct.debugMode || GlesMapAct.debugLog) {
			Log.d("**chiz GLIntentParser", message);
		}
	}

	/**
	 * Returns a new 4x4 matrix that only rotates by angleDeg degrees about the z axis. Example: 90
	 * maps (1,0,0) to (0,1,0).
	 */
	public static float[] rotationMatrix(float angleDeg) {
        float[] mvpMatrix = new float[16];
        Matrix.setIdentityM(mvpMatrix, 0);

        Matrix.rotateM(mvpMatrix, 0, angleDeg, 0.0f, 0.0f, 1.0f);
		return mvpMatrix;
	}

	/**
	 * Returns a new 4x4 matrix that only translates by (x, y, z).
	 */
	public static float[] translationMatrix(float x, float y, float z) {
        float[] mvpMatrix = new float[16];
        Matrix.setIdentityM(mvpMatrix, 0);

        Matrix.translateM(mvpMatrix, 0, x, y, z);
		return mvpMatrix;
	}

	/**
	 * Uploads capacity times 4 bytes from the buffer into a new static array buffer, then unbinds
	 * it, so draws must bind the returned id themselves.
	 */
	public static int createVbo(FloatBuffer buffer) {
		int[] vboA=new int[1];
		GLES20.glGenBuffers(1,vboA,0);
		int vboId=vboA[0];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,vboId);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity() * 4, buffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);
		return vboId;
	}

	/**
	 * Returns the shader id, or 0 when glCreateShader or compilation fails. On a compile failure
	 * the info log is written to the error log and the shader is deleted, so callers only need to
	 * test for 0.
	 */
	public static int compileShader(String shaderCode,int shaderType) {
		int shader=GLES20.glCreateShader(shaderType);
		if(shader!=0) {
			GLES20.glShaderSource(shader,shaderCode);
			GLES20.glCompileShader(shader);
			int[] compileSuccessful=new int[1];
			GLES20.glGetShaderiv(shader,GLES20.GL_COMPILE_STATUS,compileSuccessful,0);
			if(compileSuccessful[0]==GLES20.GL_FALSE) {
				Log.e("GLES20Utils","Could not compile shader"+" "+shaderType+":");
				Log.e("GLES20Utils",GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader=0;
			}
		}
		return shader;
	}

	/**
	 * GL returns -1 for a uniform name that the linked program lacks, and this is turned into an
	 * IllegalStateException. A pending GL error throws GLException before that check.
	 */
	public static int getUniformLocation(String name,int program) {
		int location=GLES20.glGetUniformLocation(program,name);
		String errorInfo="glGetUniformLocation:"+name;
		checkGlError(errorInfo);
		if(location==-1) throw new IllegalStateException(errorInfo);
		return location;
	}

	/**
	 * Same check as getUniformLocation for an attribute. The attribute array is also enabled, so
	 * the caller only has to set its pointer.
	 */
	public static int enableAttrib(String name,int program) {
		int location=GLES20.glGetAttribLocation(program,name);
		String errorInfo="glGetAttribLocation:"+name;
		checkGlError(errorInfo);
		if(location==-1) throw new IllegalStateException(errorInfo);
		GLES20.glEnableVertexAttribArray(location);
		return location;
	}

	/**
	 * Checks for an openGL error, and if there is one logs it, and throws exception.
	 *
	 * @param op
	 *            A text description of the event just processed
	 */
	public static void checkGlError(String op) {
		int error;
		// glGetError returns one error flag per call, so any further flags stay set for the next
		// check.
		error=GLES20.glGetError();
		if(error!=GLES20.GL_NO_ERROR) {
			String errorInfo=op+": glError "+error;
			Log.e("GLES20Utils",errorInfo);
			throw new GLException(error,errorInfo);
		}
	}

	public static File getTrackCacheDir(final Activity activity) {
		// mkdirs failures are not reported here, so callers that need the folder check exists().
		final File fi = new File(activity.getCacheDir(), "trkbmp");
		if(!fi.exists()) fi.mkdirs();
		return fi;
	}

	/**
	 * Creates and binds a texture and uploads level 0 of the bitmap in the bitmap's own format;
	 * the texture is still bound on return. GLUtils.texImage2D throws IllegalArgumentException for
	 * bitmap configs it cannot map, and loadBitmapTexture catches that. Minification is fixed to
	 * nearest, which needs no mipmaps, and only magnification uses ft.
	 */
	public static int createTexture(Bitmap bitmap, int ft) {
		final int[] textureA = new int[1];
		GLES20.glGenTextures(1, textureA, 0);
		int textureId = textureA[0];

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		checkGlError("loadTexture");
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MAG_FILTER, ft);
		return textureId;
	}
	/** The 3D map's extras (p2 … p16), read by GlesMapAct and the VR screen. */
	public static LayerState parseIntent(Intent it) {
		// An extra that is missing takes its default: -1 for p7 and p16, 15 for p9, and 0, null or
		// false for the rest. layers always starts as a new empty list.
		LayerState param = new LayerState();
		param.minZoom = it.getFloatExtra("p2", 0);
		param.maxZoom = it.getFloatExtra("p3", 0);
		param.layerType = it.getIntExtra("p7", -1);
		param.layerZoom = it.getIntExtra("p9", 15);
		param.layerKey = it.getStringExtra("p10");
		param.centerLat = it.getFloatExtra("p11", 0);
		param.centerLon = it.getFloatExtra("p12", 0);
		param.dirty = it.getBooleanExtra("p13", false);
		param.visible = it.getBooleanExtra("p14", false);
		param.index = it.getIntExtra("p16", -1);
		param.layers = new ArrayList();
		return param;
	}

	/** Picks the level for the layer type (GlesMapAct, VR screen): one the layer and EGL_ATTRIBS offer. */
	public static void resolveZoom(Activity act, LayerState param) {
		// Type 8 keeps only the selected tile map's levels that also appear in EGL_ATTRIBS, and
		// findRotatedIndex chooses one of them for the current layerZoom. If none overlap,
		// layerZoom becomes -1.
		if (param.layerType == 8) {
			ArrayList<Integer> al = new ArrayList<Integer>();
			for (int z : app.ui.TileMapUtil.loadSelectedSettings(act).current.zoomLevels) {
				if (GeoUtil.indexOfInt(EGL_ATTRIBS, z) >= 0) al.add(z);
			}
			int[] levels = GeoUtil.toIntArray(al);
			param.layerZoom = levels.length == 0 ? -1 : levels[GeoUtil.findRotatedIndex(levels, param.layerZoom)];
		} else if (param.layerType == 9) {
			param.layerZoom = app.ui.TileImageLoader.ZOOM_LEVELS[0];
		} else if (param.layerType == 7) {
			param.layerZoom = app.ui.ExternalMapUtil.calcZoomLevel(app.ui.ExternalMapUtil.readMapInfo(act, param.layerKey));
		} else {
			param.layerZoom = EGL_ATTRIBS[GeoUtil.findRotatedIndex(EGL_ATTRIBS, param.layerZoom)];
		}
	}
}
