/*
 * Parses GPX files into lists of InfoRecord segments whose points are DateTime values. parseFile
 * first copies the input into a temp file, rewriting route tags as track tags. It then either
 * calls the native chiz-jni parser and decodes its delimited text output, or falls back to
 * JavaGpxParser on the same temp file. parseBytes stores raw bytes in another temp file and
 * delegates to parseFile, and every temp file is deleted whichever way parsing ends.
 */
package com.selrovio.chizroid;

import app.ui.BookmarkStorage;
import app.ui.ByteSearcher;
import app.ui.DateTime;
import app.ui.InfoRecord;
import app.ui.WrapperException;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NdkWrapper {
    /**
     * True only if loadLibrary succeeded; any Throwable it throws is swallowed, so the class still
     * loads and callers fall back to the Java parser.
     */
    public static final boolean nativeLoaded;

    /**
     * parseFile treats a null return as a parse failure.
     */
    public native String parseGpx(String path, boolean parseOption);

    static {
        boolean z = false;
        try {
            System.loadLibrary("chiz-jni");
            z = true;
        } catch (Throwable th) {
        }
        nativeLoaded = z;
    }

    private static void logDebug(String str) {
        if (MainAct.debugMode || GpxManageAct.debugEnabled) {
            Log.d("**chiz NdkWrapper", str);
        }
    }

    // Writes the GPX data to the file, turning route elements into track elements.
    private static void writeRouteAsTrack(byte[] data, File file) throws GpxParseException {
        OutputStream outputStream = null;
        ByteSearcher byteSearcher = new ByteSearcher(data);
        // With no route element the data is copied byte for byte, with no rewriting.
        int position = byteSearcher.indexOf("<rte>");
        if (position == -1) {
            BookmarkStorage.writeBytesToFile(file, data, false);
            logDebug("rte copied to:" + file.getAbsolutePath());
            return;
        }
        logDebug("start rte process.");
        try {
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(file, false));
                // Everything before the first route tag is written unchanged, so the loop always
                // starts on "<rte>".
                outputStream.write(data, 0, position);
                while (position < data.length) {
                    int step = 0;
                    // Only tag prefixes are replaced, for example "</rtept>" matches "</rtep", so
                    // "</trkp" is written and the trailing "t>" is copied later as ordinary text.
                    if ("<rte>".equals(byteSearcher.substring(position, position + 5))) {
                        outputStream.write("<trk><trkseg>".getBytes());
                        step = 5;
                    } else {
                        String tag = byteSearcher.substring(position, position + 6);
                        if ("</rte>".equals(tag)) {
                            outputStream.write("</trkseg></trk>".getBytes());
                            step = 6;
                        } else if ("<rtept".equals(tag)) {
                            outputStream.write("<trkpt".getBytes());
                            step = 6;
                        } else if ("</rtep".equals(tag)) {
                            outputStream.write("</trkp".getBytes());
                            step = 6;
                        }
                    }
                    // Unmatched data is copied up to the next '<'; searching from position + 1
                    // guarantees progress, so for "<name>A</name>" the chunk "<name>A" is written
                    // and the scan resumes at "</name>".
                    if (step == 0) {
                        int nextTag = byteSearcher.indexOf("<", position + 1);
                        if (nextTag == -1) {
                            outputStream.write(data, position, data.length - position);
                            break;
                        }
                        outputStream.write(data, position, nextTag - position);
                        step = nextTag - position;
                    }
                    position += step;
                }
                logDebug("-->finish:" + file.getAbsolutePath());
            } catch (FileNotFoundException e) {
                throw new GpxParseException(e);
            } catch (IOException e2) {
                String message = e2.toString();
                // An out-of-space message becomes StorageFullException, letting callers tell a
                // full disk apart from bad input.
                if (message != null && message.toLowerCase(Locale.ENGLISH).contains("no space")) {
                    throw new StorageFullException(e2);
                }
                throw new GpxParseException(e2);
            }
        } finally {
            // Flush and close failures are ignored so they cannot replace an exception already
            // thrown.
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e3) {
                }
            }
        }
    }

    public final List parseFile(Context context, File file, boolean parseOption) throws GpxParseException {
        // The timestamp in the name keeps successive parses from sharing a temp file.
        File tempFile = new File(SdCardManageAct.getTempDir(context), "parse" + System.currentTimeMillis());
        try {
            try {
                byte[] bytes = BookmarkStorage.readFileBytes(file);
                if (bytes == null || bytes.length == 0) {
                    throw new GpxParseException(new IllegalArgumentException("ba is empty"));
                }
                writeRouteAsTrack(bytes, tempFile);
                // The native parser is used only when the library loaded and the setting allows
                // it; otherwise the Java parser reads the same rewritten temp file.
                if (nativeLoaded && Storage.isNativeParserEnabled(context)) {
                    Log.i("**chiz", "LGF:NV");
                    String result = parseGpx(tempFile.getAbsolutePath(), parseOption);
                    if (result == null) {
                        throw new GpxParseException(null);
                    }
                    logDebug("-R");
                    // Tab-separated: a header followed by one block of points per segment.
                    String[] segments = result.split("\t");
                    // Header fields are split on form feeds: name, the segment names joined by
                    // backspace, the segment descriptions joined the same way, and an extra text.
                    String[] header = TextUtils.split(segments[0], "\f");
                    InfoRecord baseTrack = new InfoRecord();
                    baseTrack.name = header[0];
                    String[] names = TextUtils.split(header[1], "\b");
                    String[] descriptions = TextUtils.split(header[2], "\b");
                    for (int i = 0; i < names.length; i++) {
                        // CDATA markers are removed before entity decoding, so wrapped and escaped
                        // text end up the same.
                        names[i] = XmlEntityDecoder.decode(names[i].replace("<![CDATA[", "").replace("]]>", ""));
                    }
                    for (int i = 0; i < descriptions.length; i++) {
                        descriptions[i] = XmlEntityDecoder.decode(descriptions[i].replace("<![CDATA[", "").replace("]]>", ""));
                    }
                    baseTrack.extra = XmlEntityDecoder.decode(header[3].replace("<![CDATA[", "").replace("]]>", ""));
                    logDebug("creator=" + baseTrack.name);
                    logDebug("names=" + Arrays.toString(names));
                    logDebug("descs=" + Arrays.toString(descriptions));
                    logDebug("mobileApn=" + baseTrack.extra);
                    logDebug("segs=" + (segments.length - 1));
                    ArrayList arrayList = new ArrayList();
                    for (int i2 = 1; i2 < segments.length; i2++) {
                        InfoRecord segmentTrack = new InfoRecord(baseTrack);
                        // Segments are numbered from 1, so segment 2 takes names[1]; segments
                        // beyond the name list get an empty string.
                        segmentTrack.memo = i2 <= names.length ? names[i2 - 1] : "";
                        segmentTrack.source = i2 <= descriptions.length ? descriptions[i2 - 1] : "";
                        // With names ["Walk","Walk"] and two segments, the second copy is blanked
                        // and then renamed "Walk(2)"; the numbered form applies only when there
                        // are at least two segments.
                        if (i2 > 1 && names.length > 0 && segmentTrack.memo.equals(names[0])) {
                            segmentTrack.memo = "";
                        }
                        if (TextUtils.isEmpty(segmentTrack.memo) && segments.length > 2 && names.length > 0) {
                            segmentTrack.memo = names[0] + "(" + i2 + ")";
                        }
                        String[] lines = segments[i2].split("\n");
                        DateTime[] points = new DateTime[lines.length];
                        try {
                            for (int i3 = 0; i3 < lines.length; i3++) {
                                // Each line holds latitude and longitude in E6 units, a time text,
                                // an altitude and a signal byte, separated by spaces.
                                String[] columns = TextUtils.split(lines[i3], " ");
                                DateTime trackPoint = new DateTime();
                                trackPoint.latE6 = Integer.parseInt(columns[0]);
                                trackPoint.lonE6 = Integer.parseInt(columns[1]);
                                trackPoint.timeText = columns[2];
                                trackPoint.altitude = Integer.parseInt(columns[3]);
                                trackPoint.signal = Byte.parseByte(columns[4]);
                                points[i3] = trackPoint;
                            }
                            segmentTrack.points = points;
                            logDebug("seg:" + i2 + "=" + points.length);
                        } catch (NumberFormatException e) {
                            throw new GpxParseException(e);
                        }
                        // Segments with zero or one point are dropped from the result.
                        if (points.length <= 1) {
                            logDebug(" ->SKIP");
                        } else {
                            // If the first point is later than the last, the order is reversed so
                            // points run from oldest to newest.
                            if (points.length > 1 && points[0].toDate().getTime() > points[points.length - 1].toDate().getTime()) {
                                logDebug("reverse GPX points for GPSies");
                                int length = points.length;
                                DateTime[] reversed = new DateTime[length];
                                for (int i4 = 0; i4 < length; i4++) {
                                    reversed[i4] = points[(length - i4) - 1];
                                }
                                segmentTrack.points = reversed;
                            }
                            arrayList.add(segmentTrack);
                        }
                    }
                    return arrayList;
                }
                Log.i("**chiz", "LGF:J");
                return JavaGpxParser.parse(tempFile, parseOption);
            } catch (IOException | WrapperException e2) {
                throw new GpxParseException(e2);
            }
        } finally {
            // Runs on success and on every exception, so the rewritten copy never outlives the
            // call.
            tempFile.delete();
        }
    }

    public final List parseBytes(Context context, byte[] data) throws GpxParseException {
        // This copy is separate from the "parse" temp file that parseFile creates, and each call
        // deletes its own.
        File file = new File(SdCardManageAct.getTempDir(context), "pgcb" + System.currentTimeMillis());
        try {
            BookmarkStorage.writeBytesToFile(file, data, false);
            logDebug("saved:" + file.getAbsolutePath());
            return parseFile(context, file, false);
        } finally {
            file.delete();
        }
    }
}
