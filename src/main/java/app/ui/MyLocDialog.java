/*
 * Keeps a location helper that works in one of three modes, chosen by the constructor: a sorted
 * lookup table of bookmark points parsed from space-separated lines, a location dialog bound to
 * the main activity, and a forwarder that passes a group-list selection on to another callback.
 * The untyped fields urlGroupIds, state and dialog change meaning with the mode, so each instance
 * method casts them and may be called only in the mode that filled them. Static helpers handle
 * bookmark photos and voice memos. They build file names from a bookmark timestamp, gather a
 * camera shot or picked image into one temporary file, and then copy it on a background thread to
 * a free numbered name in the bookmark directory. The pending registration time and a camera flag
 * travel through the "STRT" preferences from pickRegistPhoto or setCameraRegistDate to
 * applyRegistPhoto.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.CompassService;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import app.ui.SortComparator;
import app.ui.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements ResultCallback4 so that the forwarding mode can receive a group selection through
 * onResult and pass it on.
 */
public final class MyLocDialog implements ResultCallback4 {
    // =========================================================================
    //  Sorted-mode constructor, also records the track flag of each line
    // =========================================================================
    public MyLocDialog(ArrayList<String> bookmarkList, boolean[] isTrackList) {
        // Sorted mode: urlGroupIds is the point list, state is a reusable search key, and dialog
        // is the comparator used for both sorting and binary search.
        urlGroupIds = new ArrayList<GeoPoint>(bookmarkList.size());
        state = new GeoPoint();
        dialog = new SortComparator(9);
        String[] itemArray = BookmarkEntry.EMPTY_STRINGS;
        // One 21-slot buffer is reused for every line; addRecord reads up to index 16.
        String[] parseBuf = new String[21];
        int index = 0;
        for (String line : bookmarkList) {
            // Clearing before each split is required: otherwise a shorter line would keep fields
            // from the previous one, and addRecord could see a stale field 16 and take the wrong
            // coordinate branch.
            Arrays.fill(parseBuf, null);
            GeoUtil.splitSpaceSeparated(line, parseBuf);
            // Field 14 equal to "1" marks a track line. isTrackList must be at least as long as
            // bookmarkList, and its slots follow line order, which is the same index addRecord
            // stores in each GeoPoint.
            isTrackList[index] = "1".equals(parseBuf[14]);
            addRecord(parseBuf);
            index++;
        }
    }

    //  =========================================================================
    //  Sorted-mode constructor
    //  =========================================================================
    public MyLocDialog(List<String> bookmarkList) {
        // Same setup as the other sorted-mode constructor, but without recording track flags.
        urlGroupIds = new ArrayList<GeoPoint>(bookmarkList.size());
        state = new GeoPoint();
        dialog = new SortComparator(9);
        String[] itemArray = BookmarkEntry.EMPTY_STRINGS;
        String[] parseBuf = new String[21];
        for (String xys : bookmarkList) {
            Arrays.fill(parseBuf, null);
            GeoUtil.splitSpaceSeparated(xys, parseBuf);
            addRecord(parseBuf);
        }
    }

    //  =========================================================================
    //  Simple-mode constructor
    //  =========================================================================
    public MyLocDialog(
            MainAct act, Handler imageHandler,
            boolean hasVoiceMemo) {
        // Simple mode: urlGroupIds is the activity and state is the handler. sorted carries the
        // third argument; when it is true, showMyLocDialog titles the dialog with the point's name
        // and disables the bookmark, sound and photo buttons.
        urlGroupIds = act;
        state = imageHandler;
        sorted = hasVoiceMemo;
    }

    //  =========================================================================
    //  Selection-forwarding constructor
    //  =========================================================================
    public MyLocDialog(GroupListDialog groupDialog, boolean selectOnly, ResultCallback4 callback,
            AlertDialog shownDialog) {
        // Forwarding mode: state is the group list whose positionMap resolves IDs. sorted is the
        // select-only flag that stops forwarding in onResult. urlGroupIds is the callback to
        // forward to, and dialog is the dialog to dismiss afterwards.
        state = groupDialog;
        sorted = selectOnly;
        urlGroupIds = callback;
        dialog = shownDialog;
    }

    //  ---- static fields
    public static final int[] urlRadioIds = new int[]{ R.id.myloc_url_g, R.id.myloc_url_c };

    //  ---- instance fields
    public boolean sorted;

    /**
     * Final, so the mode set by the constructor holds for the object's life; a cast meant for
     * another mode throws ClassCastException.
     */
    public final Object urlGroupIds;    // ArrayList<GeoPoint> in sorted mode, MainAct in simple mode, callback when forwarding

    public final Object state;          // search key GeoPoint in sorted mode, Handler in simple mode, GroupListDialog when forwarding

    /**
     * Not final: showMyLocDialog replaces it with the AlertDialog it shows.
     */
    public Object dialog;               // SortComparator in sorted mode, otherwise the AlertDialog

    /**
     * Estimates the smallest image size among the bookmark photos by sampling: the first file, the
     * last file and every step-th file, reading bounds only. Each sampled file counts by its
     * longer side, and the smallest of those is returned. Example: 20 files give step 20/9 = 2, so
     * indices 0, 19, 2, 4, …, 18 are read, 11 samples in all. If files exist but none decodes to a
     * positive size, Integer.MAX_VALUE is returned.
     */
    public static int minImageSide(MainAct act) {
        ExtensionFilter filter = new ExtensionFilter(7);
        File[] files = BookmarkStorage.listFilesInPath(BookmarkStorage.getSdCardBookmarkDir(act), filter);
        // An empty listing gives 0, which differs from the MAX_VALUE result when files exist but
        // none decode.
        if (files.length == 0) {
            return 0;
        } else {
            ArrayList<Integer> samples = new ArrayList<Integer>(10);
            samples.add(0);
            samples.add(files.length - 1);
            // Integer division; max keeps the step at 1 for fewer than 18 files. With 5 files the
            // samples are 0, 4, 1, 2, 3, 4, so every file is read and the last one twice.
            int step = Math.max(files.length / 9, 1);
            debugLog("sample step=" + step);

            for (int i = step; i < files.length; i += step) {
                samples.add(i);
            }

            debugLog("sample size=" + samples.size());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels. A file
            // that fails to decode reports -1 sizes and is skipped by the len > 0 check below.
            options.inJustDecodeBounds = true;

            int minLen = Integer.MAX_VALUE;

            for (int sample : samples) {
                BitmapFactory.decodeFile(files[sample].getAbsolutePath(), options);
                int len = Math.max(options.outHeight, options.outWidth);
                if (len > 0) {
                    minLen = Math.min(minLen, len);
                }
            }

            debugLog("minLen=" + minLen);
            return minLen;
        }
    }

    //  =========================================================================
    //  Static helpers
    //  =========================================================================
    public static List<String> listPhotoPaths(Context context, long tms) {
        // Collects the base photo <tms>.jpg and the numbered extras <tms>_2.jpg through
        // <tms>_20.jpg that exist, in that order. Gaps are skipped, so _4 is still found when _3
        // is missing. A null path means there is no bookmark directory and gives an empty list.
        String path = photoFilePath(context, tms, 2);
        if (path == null) {
            return Collections.<String>emptyList();
        } else {
            ArrayList<String> paths = new ArrayList<String>();
            if (StringUtil.fileExists(path)) {
                paths.add(path);
                debugLog("pathList:" + path);
            }

            // Cutting at the last dot drops ".jpg"; for example /bm/123.jpg becomes /bm/123, and
            // the loop then tests /bm/123_2.jpg, /bm/123_3.jpg and so on.
            String base = path.substring(0, path.lastIndexOf("."));

            for (int i = 2; i <= 20; ++i) {
                String indexed = StringUtil.joinToBuilder(base, "_").append(String.valueOf(i)).append(".jpg").toString();
                if (StringUtil.fileExists(indexed)) {
                    paths.add(indexed);
                    debugLog("pathList:" + indexed);
                }
            }

            return paths;
        }
    }

    /**
     * Maps each existing photo path of bookmark tms to a Pair of name and memo; LinkedHashMap
     * keeps the listPhotoPaths order.
     */
    public static LinkedHashMap buildPhotoMap(Context context, long tms, String name, String memo) {
        List<String> paths = listPhotoPaths(context, tms);
        LinkedHashMap map = new LinkedHashMap();

        for (String path : paths) {
            map.put(path, new Pair(name, memo));
        }

        return map;
    }

    public static LinkedHashMap buildNearbyPhotoMap(
            Context context, long tms, String name, ArrayList lines) {
        // Puts the photos of bookmark tms first, with an empty memo, then the photos of every
        // other bookmark in lines, in ascending timestamp order through the TreeMap. Lines that
        // share a timestamp collapse to the last one parsed. One entry object and one buffer are
        // reused for all lines.
        LinkedHashMap photoMap = buildPhotoMap(context, tms, name, "");
        TreeMap<Long, Pair> others = new TreeMap<Long, Pair>();
        BookmarkEntry entry = new BookmarkEntry();
        String[] parseBuf = new String[21];

        for (int i = 0; i < lines.size(); ++i) {
            entry.parseInto((String) lines.get(i), parseBuf);
            long timestamp = entry.timestamp;
            if (timestamp != tms) {
                others.put(timestamp, new Pair(entry.name, entry.memo));
            }
        }

        for (Map.Entry<Long, Pair> other : others.entrySet()) {
            photoMap.putAll(buildPhotoMap(context, other.getKey(),
                    (String) other.getValue().first, (String) other.getValue().second));
        }

        return photoMap;
    }

    public static void debugLog(String message) {
        // Logs only when either activity's debugMode flag is on.
        if (MainAct.debugMode || BookmarkAct.debugMode) Log.d("**chiz MyLocDialog", message);
    }

    /**
     * Makes sure the camera's photo ends up in the tempPhotoFile file by trying three sources in
     * order. First is the file the camera wrote directly. Second is the image behind the intent's
     * content URI, resolved through MediaStore to a file path. Third, on API 23+, is a same-named
     * copy from AppUtils.getCacheFile. Returns true as soon as one succeeds; otherwise it shows an
     * error toast and returns false.
     */
    public static boolean handleCameraResult(Activity act, Intent intent) {
        debugLog("onCameraCallback");
        File tempFile = tempPhotoFile(act);
        // The length > 1 check treats an empty or one-byte file as not written.
        if (tempFile.exists() && tempFile.length() > 1L) {
            debugLog("Created file:" + tempFile.getAbsolutePath());
            return true;
        }

        debugLog("Not Created file:" + tempFile.getAbsolutePath());

        Cursor idCursor = null;
        Cursor pathCursor = null;
        try {
            if (intent != null && intent.getData() != null) {
                idCursor = act.getContentResolver()
                        .query(intent.getData(), null, null, null, null);
                if (idCursor != null && idCursor.moveToFirst()) {
                    debugLog("Cursor1 available");
                    // The first column of the first query is used as the media ID and looked up in
                    // the external images table to read its _data file path.
                    pathCursor = act.getContentResolver()
                            .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, "_id=?",
                                    new String[]{idCursor.getString(0)}, "bucket_display_name");
                    if (pathCursor != null && pathCursor.moveToFirst()) {
                        debugLog("Cursor2 available");
                        String path = pathCursor.getString(0);
                        debugLog("path=" + path);
                        BookmarkStorage.copyFile(new File(path), tempFile);
                        return true;
                    }
                    debugLog("Cursor2 Not available");
                } else {
                    debugLog("Cursor1 Not available");
                }
            } else if (intent == null) {
                debugLog("intent is null");
            } else {
                debugLog("intent.getData() is null");
                debugLog(intent.toString());
            }

            // fall back to a copy exported by the camera app
            if (AppUtils.isSdk23Plus()) {
                File exportedFile = AppUtils.getCacheFile(act, tempFile.getName());
                debugLog("expFile.len=" + exportedFile.length());
                if (exportedFile.length() > 1L) {
                    BookmarkStorage.copyFile(exportedFile, tempFile);
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception from the queries or copies falls through to the error toast; finally
            // closes both cursors, also after the returns inside try.
            debugLog(e.toString());
        } finally {
            if (pathCursor != null) {
                pathCursor.close();
            }
            if (idCursor != null) {
                idCursor.close();
            }
        }

        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(act, R.string.mld_photo_save_err, 1).show();
        return false;
    }

    /**
     * Copies the picked image into the temp photo file. On API 29+ only the mime_type column is
     * read; earlier, any column naming an existing file supplies srcPath and a MIME type taken
     * from its name. Without a path the content is streamed, and with one the file is read
     * directly. JPEGs are copied byte for byte, which keeps EXIF, while other formats are decoded
     * and re-saved with 100 passed to saveBitmap. Returns true, or shows an error toast and
     * returns false.
     */
    public static boolean handlePhotoSelectResult(Activity act, Intent intent) {
        debugLog("onPhotoSelectCallback");
        Cursor cursor = act.getContentResolver()
                .query(intent.getData(), null, null, null, null);

        try {
            String mimeType = null;
            String srcPath = null;
            if (cursor.moveToFirst()) {
                if (Build.VERSION.SDK_INT >= 29) {
                    mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                } else {
                    int columnCount = cursor.getColumnCount();
                    for (int i = 0; i < columnCount; i++) {
                        if (MainAct.debugMode) {
                            debugLog("[" + i + "]" + cursor.getString(i));
                        }

                        // The first column whose string names an existing file wins; its file name
                        // gives the MIME type through MimeUtil.
                        if (cursor.getString(i) != null && (new File(cursor.getString(i))).exists()) {
                            srcPath = cursor.getString(i);
                            mimeType = MimeUtil.getMimeType((new File(srcPath)).getName());
                            break;
                        }
                    }
                }
            }

            debugLog(" :mimeType=" + mimeType);
            boolean isJpeg = "image/jpeg".equals(mimeType);
            File tempFile = tempPhotoFile(act);
            if (srcPath == null) {
                Uri data = intent.getData();
                // Only URIs with an authority, such as content URIs, are streamed. Any other URI
                // reaches the srcPath check below, which also fails, and the method ends with the
                // error toast.
                if (data.getAuthority() != null) {
                    debugLog("uri=" + data.toString());
                    InputStream stream = null;

                    try {
                        int sdk = Build.VERSION.SDK_INT;
                        Uri uri;
                        // on API 29-32 open the original through MediaStore.setRequireOriginal
                        switch (((sdk >= 29 && sdk <= 32) ? new AltitudeHelper(12) : new AltitudeHelper(11)).mode) {
                            // Mode 11, used outside API 29 to 32, reads the URI unchanged.
                            case 11:
                                uri = data;
                                break;
                            default:
                                uri = MediaStore.setRequireOriginal(data);
                                break;
                        }

                        stream = act.getContentResolver().openInputStream(uri);
                        if (!isJpeg) {
                            BookmarkStorage.saveBitmap(BitmapFactory.decodeStream(stream), tempFile, true, 100);
                        } else {
                            BookmarkStorage.copyStreamToFile(tempFile, stream);
                            debugLog("saved from stream:" + uri);
                            showExifInfo(act, tempFile);
                        }
                    } catch (Exception ex) {
                        // If the original cannot be opened or saved, this retries once with the
                        // plain URI. A failure there propagates to the outer catch and the error
                        // toast.
                        debugLog(ex.toString());

                        stream = act.getContentResolver().openInputStream(data);
                        if (!isJpeg) {
                            BookmarkStorage.saveBitmap(BitmapFactory.decodeStream(stream), tempFile, true, 100);
                        } else {
                            BookmarkStorage.copyStreamToFile(tempFile, stream);
                            debugLog("saved from stream:" + data);
                            showExifInfo(act, tempFile);
                        }
                    } finally {
                        // Closes whichever stream was opened last; it can still be null if no open
                        // succeeded.
                        BookmarkStorage.closeInput(stream);
                    }

                    return true;
                }
            }

            // Path branch: JPEG files are copied as they are, while other formats are read fully
            // into memory, decoded and saved again.
            if (srcPath != null) {
                debugLog("cp:" + srcPath + "->" + tempFile.getAbsolutePath());
                if (!isJpeg) {
                    BookmarkStorage.saveBitmap(BookmarkStorage.decodeBitmap(BookmarkStorage.readFileBytes(new File(srcPath))), tempFile, true, 100);
                } else {
                    BookmarkStorage.copyFile(new File(srcPath), tempFile);
                    showExifInfo(act, tempFile);
                }
                return true;
            }
        } catch (Exception e) {
            debugLog(e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Toast.makeText(act, R.string.mld_photo_save_err, 1).show();
        return false;
    }

    /**
     * Final step of photo registration. It takes the temp photo, finds a compass heading when the
     * compass service is running, picks a free numbered name for the registration time, and hands
     * the copy to PhotoSaveThread with a progress dialog. A running compass service is asked to
     * stop, with extra p1 set to true, whether or not the photo is readable.
     */
    public static void applyRegistPhoto(Activity act, Waypoint point) {
        debugLog("onResumeForRegistPhoto");
        File srcFile = tempPhotoFile(act);
        debugLog("tempFilename=" + srcFile.getAbsolutePath());
        // An unreadable temp file shows the error toast and nothing is saved.
        if (!srcFile.canRead()) {
            debugLog("Can't read photo srcFile");
            Toast.makeText(act, R.string.mld_photo_save_err, 1).show();
            if (CompassService.isServiceRunning(act)) {
                CompassService.log("stop");
                Intent stopIntent = new Intent(act, CompassService.class);
                stopIntent.putExtra("p1", true);
                act.startService(stopIntent);
                return;
            }
        } else {
            Float angle = null;
            if (CompassService.isServiceRunning(act)) {
                // The heading is matched to the shot time, which is the EXIF date when present and
                // the current time otherwise.
                Date exifDate = GeoJsonUtil.readExifDate(srcFile.getAbsolutePath());
                double lat = point.lat;
                double lon = point.lon;
                if (CompassService.compassTracker != null) {
                    long shotTime;
                    if (exifDate == null) {
                        shotTime = System.currentTimeMillis();
                    } else {
                        shotTime = exifDate.getTime();
                    }

                    CompassService.log("get t=" + shotTime);
                    synchronized (CompassService.lock) {
                        // newest compass reading taken before the shot
                        for (int i = CompassService.trackValues.size() - 1; i >= 0; --i) {
                            // trackTimes and trackValues are parallel lists read under
                            // CompassService.lock. Scanning from the end finds the last reading
                            // strictly older than shotTime, and the declination for this point is
                            // added to it. If no reading qualifies, angle stays null.
                            if ((Long) CompassService.trackTimes.get(i) < shotTime) {
                                float trueAngle = (Float) CompassService.trackValues.get(i)
                                        + CompassController.computeMagneticDeclination(lat, lon, 10.0);
                                CompassService.log(
                                        "NEAR:i,t,angle=" + i + "," + CompassService.trackTimes
                                                .get(i) + "," + trueAngle);
                                angle = trueAngle;
                                break;
                            }
                        }
                    }
                }

                CompassService.log("stop");
                Intent stopIntent = new Intent(act, CompassService.class);
                stopIntent.putExtra("p1", true);
                act.startService(stopIntent);
            }

            // Reads the time and camera flag stored by setCameraRegistDate or pickRegistPhoto. A
            // missing or non-positive time falls back to now, and the time becomes the photo's
            // file name.
            long registTime = act.getSharedPreferences("STRT", 0).getLong("PHOTOARD", 0L);
            boolean fromCamera = act.getSharedPreferences("STRT", 0).getBoolean("PHOTOWC", false);
            debugLog("applyRegDate,camera=" + registTime + "," + fromCamera);
            if (MainAct.debugMode) {
                Date exifDate = GeoJsonUtil.readExifDate(srcFile.getAbsolutePath());
                if (exifDate != null) {
                    debugLog("## srcFile exif time:" + exifDate.toString());
                }

                float[] gps = GeoJsonUtil.readExifGps(srcFile.getAbsolutePath());
                if (gps != null) {
                    debugLog("## srcFile exif latlon:" + gps[0] + ":" + gps[1]);
                }
            }

            if (registTime <= 0L) {
                registTime = System.currentTimeMillis();
            }

            // Kind 2 gives <dir>/<time>.jpg. A null result means there is no bookmark directory,
            // and then nothing is saved.
            String savePath = photoFilePath(act, registTime, 2);
            if (savePath != null) {
                debugLog("saveFileName=" + savePath);
                File saveFile = new File(savePath);
                // A taken name advances the suffix from _2 until a free name is found. For
                // example, with 123.jpg and 123_2.jpg already present, the photo goes to
                // 123_3.jpg.
                if (saveFile.exists()) {
                    String base = savePath.substring(0, savePath.lastIndexOf("."));
                    int suffix = 2;

                    while (saveFile.exists()) {
                        String candidate = StringUtil.joinToBuilder(base, "_").append(String.valueOf(suffix)).append(".jpg").toString();
                        debugLog("Test saveFileName=" + candidate);
                        saveFile = new File(candidate);
                        ++suffix;
                    }

                    debugLog("-->Not exist");
                }

                // The progress dialog goes to the thread together with the source, the target, the
                // heading (possibly null), the camera flag, the point and the time.
                DetachSafeProgressDialog progress = util.TextUtil.showProgress(act, R.string.mld_prog_photosave, act);
                (new PhotoSaveThread(srcFile, saveFile, angle, fromCamera, act, point, registTime, progress)).start();
            }
        }
    }

    public static void showRegistPhotoMenu(MainAct mainAct) {
        // Shows the registration choice list only when a bookmark directory exists;
        // DialogClickListener7 with code 12 handles the choice.
        if (BookmarkStorage.getSdCardBookmarkDir(mainAct) != null) {
            (new AlertDialog.Builder(mainAct)).setTitle(R.string.mld_savephoto_dt).setItems(mainAct.getResources()
                            .getStringArray(R.array.regist_photo),
                    new DialogClickListener7(mainAct, 12)).show();
        }
    }

    /**
     * Stores the registration time with the camera flag set, then requests the runtime
     * permissions, after which MainActionRunnable action 3 runs. apply writes in the background,
     * but reads in the same process see the new values at once.
     */
    public static void setCameraRegistDate(Activity act, long tms) {
        SharedPreferences.Editor editor = SettingsStore.getStartPrefs(act).edit();
        editor.putLong("PHOTOARD", tms);
        editor.putBoolean("PHOTOWC", true);
        editor.apply();
        MainActionRunnable nextAction = new MainActionRunnable(act, 3);
        RuntimePermissions.requestNext(
                act,
                RuntimePermissions.permissions,
                RuntimePermissions.requestCodes,
                nextAction
        );
    }

    /**
     * Stores the time with the camera flag cleared, so applyRegistPhoto treats the image as
     * picked. API 33+ opens the system content picker for JPEG and PNG directly. Older versions
     * first request storage permissions, and MainActionRunnable action 4 runs next.
     */
    public static void pickRegistPhoto(Activity act, long toSet) {
        SharedPreferences.Editor edit = SettingsStore.getStartPrefs(act).edit();
        edit.putLong("PHOTOARD", toSet);
        edit.putBoolean("PHOTOWC", false);
        edit.apply();

        if (Build.VERSION.SDK_INT >= 33) {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("*/*");
            intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/jpeg", "image/png"});
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
            Toast.makeText(act, R.string.mld_t_selectimage, 0).show();
            // Request code 11 is used for the main activity and 108 otherwise, so each activity
            // can route the result; startImagePick uses the same pair.
            act.startActivityForResult(intent, act instanceof MainAct ? 11 : 108);
            return;
        }
        MainActionRunnable nextAction = new MainActionRunnable(act, 4);
        RuntimePermissions.requestNext(act,
                RuntimePermissions.storagePermissions,
                RuntimePermissions.storageRequestCodes,
                nextAction);
    }

    public static void startImagePick(Activity act) {
        Toast.makeText(act, R.string.mld_t_selectimage, 0).show();
        // ACTION_PICK on external images opens the gallery picker.
        Intent intent = new Intent("android.intent.action.PICK");
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
        act.startActivityForResult(intent, act instanceof MainAct ? 11 : 108);
    }

    public static void showExifInfo(Activity act, File file) {
        // Debug only: shows the file's EXIF date and its GPS latitude,longitude in an alert; the
        // message is empty when neither is present.
        if (MainAct.debugMode || BookmarkAct.debugMode) {
            StringBuilder sb = new StringBuilder();
            Date d = GeoJsonUtil.readExifDate(file.getAbsolutePath());
            if (d != null) {
                sb.append(d).append("\n");
            }
            float[] gps = GeoJsonUtil.readExifGps(file.getAbsolutePath());
            if (gps != null) {
                sb.append(gps[0]).append(",").append(gps[1]);
            }
            new AlertDialog.Builder(act)
                    .setMessage(sb)
                    .setPositiveButton(R.string.dialog_close, new ChoiceClickListener(20))
                    .show();
        }
    }

    public static void playVoiceMemo(Context ctx, long tms) {
        // Plays <dir>/<tms>.3gp. Nothing happens without a bookmark directory, and an IOException
        // from setting or preparing the source shows an error toast.
        String path = photoFilePath(ctx, tms, 1);
        if (path != null) {
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(path);
                player.prepare();
                player.start();
            } catch (IOException ioEx) {
                debugLog(ioEx.toString());
                Toast.makeText(ctx, R.string.mld_play_err, Toast.LENGTH_LONG).show();
            }
        }
    }

    public static File tempPhotoFile(Context context) {
        // On API 23+ the temp photo lives in the app cache dir, and earlier in the bookmark
        // directory. The fixed name means every capture and pick shares one file.
        if (AppUtils.isSdk23Plus()) {
            return new File(context.getCacheDir(), "bookmark_photo.jpg");
        } else {
            String photoDir = BookmarkStorage.getSdCardBookmarkDir(context);
            return new File(photoDir, "bookmark_photo.jpg");
        }
    }

    // kind 1 is the voice memo (3gp), kind 2 the photo (jpg)
    public static String photoFilePath(Context context, long tms, int kind) {
        String extension;
        // Any kind other than 1 or 2 returns null.
        if (kind == 1) {
            extension = "3gp";
        } else {
            if (kind != 2) {
                return null;
            }

            extension = "jpg";
        }

        String dir = BookmarkStorage.getSdCardBookmarkDir(context);
        // Example: directory /bm, tms 123 and kind 2 give /bm/123.jpg; a null directory gives
        // null.
        return dir == null ? null : StringUtil.toBuilder(dir).append(File.separator).append(tms).append(".").append(extension).toString();
    }

    public static String photoPathForIndex(Context context, long tms, int index) {
        String path = photoFilePath(context, tms, 2);
        // Index 1 or less returns the base file. Index 3 gives <dir>/<tms>_3.jpg, matching the
        // names listPhotoPaths probes and applyRegistPhoto creates.
        if (index <= 1) {
            return path;
        } else {
            String base = path.substring(0, path.lastIndexOf("."));
            return StringUtil.joinToBuilder(base, "_")
                    .append(String.valueOf(index)).append(".jpg").toString();
        }
    }

    public void addRecord(String[] parseBuf) {
        // Appends one parsed line as a GeoPoint whose index is its insertion position, so
        // findRecordIndex can map a hit in the sorted list back to the original line.
        GeoPoint geoPoint = new GeoPoint();

        //緯度と経度をセット
        String s;
        // Decimal degrees in field 15 (lat) and field 16 (lon) take precedence. Otherwise fields 0
        // (lon) and 1 (lat) hold microdegrees, so "35500000" becomes 35.5. This is only valid in sorted mode,
        // where urlGroupIds holds the point list.
        if (parseBuf.length > 16 && (s = parseBuf[16]) != null) {
            // Field 15 is parsed only when field 16 is set. A line with neither pair keeps the
            // values of a new GeoPoint but is still added, so the indexes stay aligned with the
            // lines.
            geoPoint.lat = Double.parseDouble(parseBuf[15]);
            geoPoint.lon = Double.parseDouble(s);
        } else if (parseBuf.length >= 2 && parseBuf[1] != null) {
            geoPoint.lat = Double.parseDouble(parseBuf[1]) / 1E6;
            geoPoint.lon = Double.parseDouble(parseBuf[0]) / 1E6;
            if (MainAct.debugMode) {
                BookmarkEntry.logDebug(
                        "ADDED xySsvMap:" + parseBuf[0] + " " + parseBuf[1]);
            }
        }

        ArrayList<GeoPoint> points = (ArrayList<GeoPoint>) this.urlGroupIds;
        geoPoint.index = points.size();
        points.add(geoPoint);
        // Any addition invalidates the order, which forces a re-sort before the next search.
        sorted = false;
    }

    //  =========================================================================
    //  Public query
    //  =========================================================================
    public int findRecordIndex(double lat, double lon) {
        // Returns the original line index of the point that matches lat/lon exactly under the
        // comparator, or -1. Sorting happens lazily on the first search after an addRecord;
        // reordering is harmless because each GeoPoint keeps its own index. The shared key in
        // state is overwritten on each call.
        ArrayList<GeoPoint> list = (ArrayList<GeoPoint>) this.urlGroupIds;

        if (!list.isEmpty()) {
            SortComparator comparator = (SortComparator) this.dialog;
            if (!this.sorted) {
                Collections.sort(list, comparator);
                this.sorted = true;
                if (MainAct.debugMode) {
                    BookmarkEntry.logDebug("SORTED");
                }
            }

            GeoPoint key = (GeoPoint) this.state;
            key.lat = lat;
            key.lon = lon;

            // On a miss, binarySearch returns a negative insertion point, which falls through to
            // -1.
            int idx = Collections.binarySearch(list, key, comparator);
            if (MainAct.debugMode) {
                BookmarkEntry.logDebug(
                        "binSrch[" + idx + "]:" + lat + " " + lon);
            }

            if (idx >= 0) {
                GeoPoint hit = list.get(idx);
                int index = hit.index;
                if (MainAct.debugMode) {
                    BookmarkEntry.logDebug(
                            " ->HIT[" + index + "]:" + hit.lat + " " + hit.lon);
                }

                return index;
            }
        }

        return -1;
    }

    //  =========================================================================
    //  Simple-mode dialog show
    //  =========================================================================
    public void showMyLocDialog(final Waypoint point, final int itemType) {
        // Builds the location dialog for the main activity. It wires each button to a listener,
        // fills the coordinate fields, and starts background work for the other formats and the
        // reverse-geocoded address. bkTms is taken when the dialog opens and is the timestamp the
        // bookmark-photo button uses.
        final long bkTms = System.currentTimeMillis();
        MainAct act = (MainAct) this.urlGroupIds;

        View lay = act.getLayoutInflater().inflate(R.layout.mylocation, null);

        RadioGroup urlGrp = (RadioGroup) lay.findViewById(R.id.myloc_grp_url);
        EditText urlView = (EditText) lay.findViewById(R.id.myloc_url);
        urlGrp.setOnCheckedChangeListener(new UnitChangeListener(this, urlView, point));

        // The saved MLDUT value indexes urlRadioIds, so only 0 and 1 are valid.
        int urlType = act.getSharedPreferences("STRT", 0).getInt("MLDUT", 0);
        urlGrp.check(urlRadioIds[urlType]);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        CharSequence title;
        if (this.sorted) {
            title = point.name;
        } else {
            title = act.getString(R.string.ma_myloc_dt);
        }

        builder.setTitle(title).setView(lay).setPositiveButton(R.string.dialog_close, new ChoiceClickListener(21)).setNegativeButton(
                        R.string.menu_share_print, new MultiActionClickListener(8, this))
        ;
        // The shown dialog replaces the field so that listeners and the dismiss handler can reach
        // it through this object.
        dialog = builder.show();
        ((AlertDialog) dialog).getWindow().setSoftInputMode(3);
        ++MapOverlay.pressedIndex;
        ((AlertDialog) dialog).setOnDismissListener(new DismissHandler3(14, this));

        // isInJapan takes microdegree ints with longitude first; for example, 35.5 becomes
        // 35500000. The result enables the four Japan-only buttons below.
        boolean inJapan = GeoUtil.isInJapan((int) (point.lon * 1E6), (int) (point.lat * 1E6));
        final EditText addrView = (EditText) lay.findViewById(R.id.myloc_addr);
        final EditText magneticView = (EditText) lay.findViewById(R.id.myloc_angle_magnetic);

        lay.findViewById(R.id.myloc_btn_alt).setOnClickListener(
                new ButtonClickListener(this, lay, point, magneticView, 8));
        ((Button) lay.findViewById(R.id.myloc_btn_bk)).setOnClickListener(
                new BookmarkPhotoClick(this, point, bkTms));
        ((Button) lay.findViewById(R.id.myloc_btn_street)).setOnClickListener(
                new MapLinkClickListener(this, point, itemType, 3));
        lay.findViewById(R.id.myloc_btn_share).setOnClickListener(
                new ClickHandler(this, urlView, 13, false));
        ((Button) lay.findViewById(R.id.myloc_btn_sound)).setOnClickListener(
                new RecorderClickListener(this, 1));
        ((Button) lay.findViewById(R.id.myloc_btn_photo)).setOnClickListener(
                new RecorderClickListener(this, 0));

        if (this.sorted) {
            lay.findViewById(R.id.myloc_btn_bk).setEnabled(false);
            lay.findViewById(R.id.myloc_btn_sound).setEnabled(false);
            lay.findViewById(R.id.myloc_btn_photo).setEnabled(false);
        }

        ((Button) lay.findViewById(R.id.myloc_btn_amagumo)).setOnClickListener(
                new MapLinkClickListener(this, point, itemType, 0));
        lay.findViewById(R.id.myloc_btn_amagumo).setEnabled(inJapan);

        ((Button) lay.findViewById(R.id.myloc_btn_busroute)).setOnClickListener(
                new MapLinkClickListener(this, point, itemType, 1));
        lay.findViewById(R.id.myloc_btn_busroute).setEnabled(inJapan);

        ((Button) lay.findViewById(R.id.myloc_btn_denpa)).setOnClickListener(
                new MapLinkClickListener(this, point, itemType, 2));
        lay.findViewById(R.id.myloc_btn_denpa).setEnabled(inJapan);

        ((Button) lay.findViewById(R.id.myloc_btn_navicon)).setOnClickListener(
                new PlaceActionListener(this, point, addrView, 0));
        lay.findViewById(R.id.myloc_btn_navicon).setEnabled(inJapan);

        ((Button) lay.findViewById(R.id.myloc_btn_sunriseset)).setOnClickListener(
                new PlaceActionListener(this, point, addrView, 1));

        ((EditText) lay.findViewById(R.id.myloc_latlon_10)).setText(
                GeoUtil.roundTo7Digits(point.lat) + "," + GeoUtil.roundTo7Digits(point.lon));

        EditText latlon60View = (EditText) lay.findViewById(R.id.myloc_latlon_60);
        EditText utmView = (EditText) lay.findViewById(R.id.myloc_latlon_utm);
        EditText utm100kmView = (EditText) lay.findViewById(R.id.myloc_latlon_utm100km);
        EditText georefView = (EditText) lay.findViewById(R.id.myloc_latlon_georef);
        // The DMS, UTM, 100 km UTM, georef and magnetic fields are filled off the UI thread by
        // DialogOrRouteTask mode 1.
        BookmarkStorage.runInBackground(
                new DialogOrRouteTask(this, point, latlon60View, utmView, utm100kmView, georefView, magneticView, 1));

        // The plane-rectangular zone is computed once from the point shown, stored in
        // MapOverlay.savedPosition and persisted as CJRZI; later dialogs reuse it.
        if (MapOverlay.savedPosition == null) {
            int zone = TrackStore.nearestZoneId(point.lat, point.lon);
            MapOverlay.savedPosition = zone;
            SettingsStore.getStartPrefs(act).edit()
                    .putInt("CJRZI", zone).apply();
        }

        ((TextView) lay.findViewById(R.id.myloc_latlon_jprect)).setText(
                act.getString(R.string.mx_jprect) + " (X,Y)");

        final Button zoneButton = (Button) lay.findViewById(R.id.myloc_latlon_jprect_zone);
        final EditText jprectView = (EditText) lay.findViewById(R.id.myloc_latlon_jprect_wgs);
        zoneButton.setOnClickListener(new ButtonClickListener(this, zoneButton, point, jprectView, 7));
        zoneButton.setText(act.getString(R.string.be_jprect_zone, String.valueOf(MapOverlay.savedPosition)));

        // latLonToUtm with the saved zone gives the X,Y pair, shown with two decimals.
        double[] xy = TrackStore.latLonToUtm(point.lat, point.lon, MapOverlay.savedPosition);
        jprectView.setText(GpxUtil.formatTwoDecimals(xy[0]) + "," + GpxUtil.formatTwoDecimals(xy[1]));

        // The placeholder stays until RouteApi mode 4 receives the result from the background
        // reverse-geocode runnable, which takes longitude before latitude.
        addrView.setText(R.string.ba_address_loading);
        double lon = point.lon;
        double lat = point.lat;
        RouteApi addressHandler = new RouteApi(this, addrView, 4, false);
        BookmarkStorage.runInBackground(new ReverseGeocodeRunnable(act, lon, lat, addressHandler));
    }

    @Override
    public void onResult(int resultId, int id, String label) {
        // Resolve next ID from the dialog's own map
        GroupListDialog gl = (GroupListDialog) this.state;
        // resultId is mapped to a list position through positionMap, and that position becomes
        // selectedIndex; a key missing from the map throws on unboxing.
        int next = (Integer) gl.positionMap.get(resultId);
        gl.selectedIndex = next;

        // When not select-only, the flag and name at the chosen position are forwarded in place of
        // the incoming id and label, and the dialog is dismissed; in select-only mode only the
        // selection is recorded.
        if (!this.sorted) {
            // Log the selection, then forward
            String[] names = gl.names;
            int[] ids0   = gl.flags;
            int selected = gl.selectedIndex;
            GroupListDialog.log(
                    "Sel:" + ids0[selected]
                            + ":" + names[selected]
            );

            String lbl = names[next];
            int myId  = ids0[next];
            ((ResultCallback4) this.urlGroupIds).onResult(resultId, myId, lbl);
            ((AlertDialog) this.dialog).dismiss();
        }
    }
}
