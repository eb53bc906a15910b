/*
 * Drives the media features end to end under Robolectric. Each test builds its own input files
 * (plain, EXIF-tagged or XMP-tagged JPEGs, a track, bookmarks) and reaches the feature through the
 * menus, dialogs and activity results a user would. It then checks the files, intents and results
 * left behind. Work the app does on other threads is awaited with waitFor, which keeps idling the
 * main looper so posted results land, and started drains started activities to find one by its
 * action. FileProvider's static root cache is emptied before every test, and the gallery tests
 * install MediaStoreStandIn before saving.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import android.widget.ListView;
import android.widget.TextView;

import app.ui.AppUtil;
import app.ui.BookmarkStorage;
import app.ui.ExifWriter;
import app.ui.CompassController;
import app.ui.GeoJsonUtil;
import app.ui.MyLocDialog;
import app.ui.Waypoint;

import java.awt.image.BufferedImage;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** The media jobs, each from the way a user reaches it, on photos the test makes. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (worker threads post their results there). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 600 times with 25 ms sleeps, about 15 seconds, stopping early once the
        // condition holds; the final idle and assert make a timeout fail the test instead of
        // returning quietly.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** A plain JPEG (no EXIF) of w x h pixels, as a camera app would write it. */
    static File jpeg(File file, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // One coloured pixel gives the image some content; every other pixel stays black.
        img.setRGB(1, 1, 0x3366cc);
        // Missing parent folders are created, so callers can pass paths inside app directories
        // that don't exist yet.
        file.getParentFile().mkdirs();
        ImageIO.write(img, "jpg", file);
        return file;
    }

    /** The next activity the screen starts with this action (the map screen also asks for permissions). */
    static Intent started(Activity act, String action) throws InterruptedException {
        // A one-slot array lets the lambda record the match, since a captured local must be
        // effectively final.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each poll drains the queue of started activities and discards intents with another
            // action, so a permission request started first does not hide the wanted intent.
            for (Intent next; found[0] == null && (next = shadowOf(act).getNextStartedActivity()) != null; ) {
                if (action.equals(next.getAction())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void feed(SensorManager sm, int type, float... values) {
        // Each event is stamped with the current nanosecond time, so successive feeds are ordered.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(type)).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    @Before
    public void freshFileProviderRoots() throws Exception {
        // FileProvider keeps its roots in a static map: each test's sandbox has other folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void photoAtAPointBecomesABookmarkPhotoWithItsHeading() throws Exception {
        // Camera permission is granted up front, so the capture flow isn't stopped by a permission
        // check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SensorManager sm = (SensorManager) ctx().getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered before the activity is built, so they exist before any code
        // asks SensorManager for them.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<MainAct> controller = Robolectric.buildActivity(MainAct.class).setup();
        MainAct act = controller.get();
        // The map centre at start is where the photo bookmark must land.
        Waypoint centre = act.getCurrentPoint();

        // menu "photo here" -> "camera with direction"
        act.handleMenuCommand(21);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The capture request is started for a result; the same intent is later handed back
        // through receiveResult.
        Intent capture = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());

        // the compass service runs while the camera is up; the phone, held upright, faces west of
        // true north (a heading below 0 before it is written)
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CompassService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(CompassService.class, service).create().startCommand(0, 1);
        // Puts CompassService into ActivityManager's running-service list; a service created by
        // hand here would otherwise not be listed there.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(ctx(), CompassService.class);
        shadowOf((ActivityManager) ctx().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Gravity lies along the y axis only, so the device is held upright.
        feed(sm, Sensor.TYPE_ACCELEROMETER, 0f, 9.8f, 0f);
        feed(sm, Sensor.TYPE_MAGNETIC_FIELD, 2f, 0f, -30f);
        // Waits until the service has recorded at least one heading.
        waitFor(() -> CompassService.trackValues != null && !CompassService.trackValues.isEmpty());
        Thread.sleep(5);
        // The expected heading is the last recorded value plus the magnetic declination at the map
        // centre, e.g. a sample of -5.0 and a declination of -7.3 give -12.3.
        float sampled = (Float) CompassService.trackValues.get(CompassService.trackValues.size() - 1)
                + CompassController.computeMagneticDeclination(centre.lat, centre.lon, 10.0);

        // the camera writes its photo and returns
        File dir = new File(BookmarkStorage.getSdCardBookmarkDir(act));
        dir.mkdirs();
        // Counting the files first lets the wait below detect exactly one new photo.
        int before = dir.list().length;
        // The camera's output is written to the temporary photo file that the app reads back after
        // capture.
        jpeg(MyLocDialog.tempPhotoFile(act), 64, 48);
        shadowOf(act).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // Pausing and resuming after the result runs the activity's resume path, as a return from
        // the camera would.
        controller.pause().resume();

        // Done once one new file exists and the temporary file is gone.
        waitFor(() -> dir.list().length == before + 1 && !MyLocDialog.tempPhotoFile(act).exists());
        // The newest file by modification time is the photo just saved.
        File photo = Collections.max(java.util.Arrays.asList(dir.listFiles()), (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        // The file name is the bookmark's date in milliseconds, which is how the bookmark is
        // found.
        long time = Long.parseLong(photo.getName().replace(".jpg", ""));
        waitFor(() -> BookmarkStorage.findBookmarkByDate(act, time) != null);
        Waypoint mark = (Waypoint) BookmarkStorage.findBookmarkByDate(act, time).second;
        assertEquals(2, mark.category);
        assertEquals(centre.lat, mark.lat, 1e-5);
        assertEquals(centre.lon, mark.lon, 1e-5);
        Float heading = GeoJsonUtil.readExifDirection(photo.getAbsolutePath());
        assertNotNull(heading);
        // A negative sample makes the check exercise the wrap into 0..359.
        assertTrue(sampled < 0);
        // Adding 360.5, truncating and taking mod 360 rounds and wraps: -12.3 gives (int)348.2 =
        // 348, and -0.2 gives (int)360.3 = 360, then 0.
        assertEquals((int) (sampled + 360.5f) % 360, heading, 0.01f);
    }

    /** A camera JPEG: maker, model and aperture in EXIF, as a camera writes them. */
    static File cameraJpeg(File file) throws Exception {
        // The EXIF is added to a plain JPEG made first in the same folder, which is deleted
        // afterwards.
        File plain = jpeg(new File(file.getParentFile(), "plain.tmp"), 64, 48);
        // The same value 77 goes to the output set, the F-number encoding and the rewriter, so all
        // three agree.
        TiffOutputSet exif = new TiffOutputSet(77);
        // (Sanselan 0.97 writes one character of a text tag through create(); the fields are built whole)
        exif.getOrCreateRootDirectory().add(new TiffOutputField(TiffTagConstants.TIFF_TAG_MAKE, TiffFieldTypeConstants.FIELD_TYPE_ASCII, 5, "Acme\0".getBytes()));
        exif.getOrCreateRootDirectory().add(new TiffOutputField(TiffTagConstants.TIFF_TAG_MODEL, TiffFieldTypeConstants.FIELD_TYPE_ASCII, 6, "Cam 1\0".getBytes()));
        TagInfo fNumber = ExifTagConstants.EXIF_TAG_FNUMBER;
        // The F-number is encoded with the tag's first declared data type; the viewer later shows
        // it as F2.8.
        exif.getOrCreateExifDirectory().add(new TiffOutputField(fNumber, fNumber.dataTypes[0], 1, fNumber.dataTypes[0].writeData(2.8, 77)));
        try (OutputStream out = new FileOutputStream(file)) {
            // The lossless update keeps the image data and writes only the new EXIF segment.
            new ExifRewriter(77).updateExifMetadataLossless(plain, out, exif);
        }
        plain.delete();
        return file;
    }

    /** A JPEG whose XMP names the GPano namespace, as a panorama camera writes it. */
    static File panoramaJpeg(File file) throws Exception {
        // The plain JPEG is written first, then read back and rewritten in place with the XMP
        // segment inserted.
        byte[] body = Files.readAllBytes(jpeg(file, 128, 64).toPath());
        // An XMP APP1 payload is the namespace identifier, a NUL, then the XML packet.
        byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF"
                + " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\""
                + " xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" GPano:ProjectionType=\"equirectangular\"/>"
                + "</rdf:RDF></x:xmpmeta>").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two bytes are the JPEG start-of-image marker, and the new segment goes right
        // after it.
        out.write(body, 0, 2);
        // APP1 marker FF E1, then a big-endian length that counts its own two bytes: a 300-byte
        // payload gives 302, written as 0x01 and 0x2E.
        out.write(new byte[]{(byte) 0xff, (byte) 0xe1, (byte) ((xmp.length + 2) >> 8), (byte) (xmp.length + 2)});
        out.write(xmp);
        // The rest of the original file follows unchanged.
        out.write(body, 2, body.length - 2);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    @Test
    public void photoViewerShowsExifInfoAndSharesThePhoto() throws Exception {
        // The photo sits in the bookmark folder under a millisecond-timestamp name.
        File photo = cameraJpeg(new File(BookmarkStorage.getSdCardBookmarkDir(ctx()), "1700000000000.jpg"));
        ExifWriter heading = new ExifWriter();
        heading.path = photo.getAbsolutePath();
        // A heading of 75.4 is written into the EXIF, and the info text below must show it as 75°.
        heading.saveAttributes(75.4f);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtil.openImageViewer(host, photo, null, null);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(ImageViewAct.class.getName(), open.getComponent().getClassName());
        ImageViewAct act = (ImageViewAct) Start.launch(open);
        // the surface comes up (the system's callbacks): the photo is shown, its size in the title
        ImageViewView view = (ImageViewView) ((android.view.ViewGroup) act.findViewById(R.id.flMain)).getChildAt(0);
        // Robolectric creates no real surface, so every registered callback is invoked by hand
        // with the view's own size.
        for (android.view.SurfaceHolder.Callback up : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            up.surfaceCreated(view.getHolder());
            up.surfaceChanged(view.getHolder(), android.graphics.PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        assertEquals("Image:64x48", act.getTitle().toString());
        // The 64x48 photo is drawn scaled up: wider than 64, yet at most the view width less 20.
        assertTrue(view.bitmap.getWidth() <= view.getWidth() - 20 && view.bitmap.getWidth() > 64);

        act.findViewById(R.id.btnImageViewInfo).performClick();
        // The info dialog's single text view holds every line: the heading, maker, model and
        // aperture written above, with the file path last.
        String info = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
        assertTrue(info, info.contains(":75°"));
        assertTrue(info, info.contains("Maker: Acme") && info.contains("Model: Cam 1") && info.contains("Aperture: F2.8"));
        assertTrue(info, info.endsWith(photo.getAbsolutePath()));

        act.findViewById(R.id.btnImageViewShare).performClick();
        // Sharing goes through a chooser, whose EXTRA_INTENT is the actual send intent, carrying
        // the photo as a stream Uri.
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aPanoramaPhotoGoesToThePanoramaViewer() throws Exception {
        // The same openImageViewer call used for a plain photo must pick PanoramaViewAct for this
        // file.
        File photo = panoramaJpeg(new File(BookmarkStorage.getSdCardBookmarkDir(ctx()), "1700000000001.jpg"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtil.openImageViewer(host, photo, null, null);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(PanoramaViewAct.class.getName(), open.getComponent().getClassName());
        Activity act = Start.launch(open);
        // The panorama screen starts its viewer later, so the test waits for the start instead of
        // reading it at once.
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer intent's data is the photo's own path.
        assertEquals(photo.getAbsolutePath(), viewer.getData().getPath());
    }

    @Test
    public void aZipOfATrackAndAPhotoCrossesBluetoothAndIsSaved() throws Exception {
        // Both nearby-device permissions are granted, so neither side stops at a permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        shadowOf(radio).setEnabled(true);
        shadowOf(radio).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        // The peer is made bonded, so it appears in the sender's device list without a scan.
        BluetoothDevice peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(peer).setName("Peer");
        shadowOf(radio).setBondedDevices(Collections.singleton(peer));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // the receiving side waits for a connection
        File saved = new File(ctx().getCacheDir(), "btrecv.zip");
        // The receiving screen is started for a result with the file to save into, and the test
        // builds it from that intent.
        BluetoothAct.launchForResult(host, saved, R.string.bta_recv_wait2, 104);
        BluetoothAct receiver = Robolectric.buildActivity(BluetoothAct.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        // The receiver is ready once its sender object holds a listening server socket.
        waitFor(() -> receiver.sender != null && receiver.sender.serverSocket != null);

        // the sending side zips a track and a photo, confirms and picks the paired device
        File track = new File(ctx().getCacheDir(), "trip.gpx");
        Files.write(track.toPath(), "<gpx><trk><trkseg><trkpt lat=\"35.6\" lon=\"139.7\"/></trkseg></trk></gpx>".getBytes());
        File photo = jpeg(new File(ctx().getCacheDir(), "1700000000000.jpg"), 64, 48);
        File zip = new File(ctx().getCacheDir(), "bt.zip");
        File work = new File(ctx().getCacheDir(), "btwork");
        work.mkdirs();
        // sendFiles zips the track and the photo into bt.zip, using work as scratch space, under a
        // progress dialog, then asks for confirmation.
        BluetoothAct.sendFiles(host, util.TextUtil.showProgress(host, R.string.mld_prog_photosave, host), zip, "Trip",
                work, new ArrayList<>(), new ArrayList<>(Arrays.asList(track, photo)), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The zip's bytes are captured now, to compare with what the receiver saves.
        byte[] sent = Files.readAllBytes(zip.toPath());
        // Confirming starts the sending BluetoothAct for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothAct sender = Robolectric.buildActivity(BluetoothAct.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        ListView devices = sender.deviceDialog.findViewById(R.id.btdl_all_devices);
        // Clicking the row at position 1 picks the paired peer.
        devices.performItemClick(devices.getAdapter().getView(1, null, devices), 1, 1);
        // The sender has connected once its client socket exists.
        waitFor(() -> sender.sender.socket != null);

        // the RFCOMM link between the two
        BluetoothSocket inbound = shadowOf(receiver.sender.serverSocket).deviceConnected(peer);
        // A thread pumps everything the sender writes into the receiver's input; closing the
        // feeder afterwards ends the stream, so both screens can finish.
        Thread link = new Thread(() -> {
            try (OutputStream to = shadowOf(inbound).getInputStreamFeeder()) {
                shadowOf(sender.sender.socket).getOutputStreamSink().transferTo(to);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        link.start();
        waitFor(() -> sender.isFinishing() && receiver.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(receiver).getResultCode());
        assertEquals(saved.getAbsolutePath(), shadowOf(receiver).getResultIntent().getStringExtra("p1"));
        // The saved file must equal the sent zip byte for byte.
        assertTrue(Arrays.equals(sent, Files.readAllBytes(saved.toPath())));
        ArrayList<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(saved))) {
            // Entry names are collected and then sorted, so the order inside the zip does not
            // matter.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("1700000000000.jpg", "trip.gpx"), names);
    }

    /**
     * The bookmark screen's "more", "Exchange with another device…", Send: a group with a photo
     * bookmark, the photos' size, OK; the zip goes to the Bluetooth screen, and on the other side
     * (its Receive) what arrives is imported with the photo at that size.
     */
    @Test
    public void aBookmarkGroupWithAPhotoIsSentOverBluetoothAndImportedWithIt() throws Exception {
        // Nearby permissions are granted, so the Bluetooth flow isn't stopped for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.ui.RuntimePermissions.nearbyPermissions);
        int trip = BookmarkAct.addGroup(ctx(), BookmarkStorage.loadBookmarkMap(ctx()), 0, "Trip", (short) 2);
        // Group Trip gets two bookmarks, each with a photo at the app's photo path for its date:
        // 640x480 for Summit and 160x120 for Hut.
        BookmarkStorage.addBookmark(ctx(), "Summit", "", 138.73, 35.36, trip, 1_700_000_000_000L, 2, (short) -1, 0);
        File photo = jpeg(new File(MyLocDialog.photoFilePath(ctx(), 1_700_000_000_000L, 2)), 640, 480);
        BookmarkStorage.addBookmark(ctx(), "Hut", "", 138.72, 35.35, trip, 1_700_000_100_000L, 2, (short) -1, 0);
        File small = jpeg(new File(MyLocDialog.photoFilePath(ctx(), 1_700_000_100_000L, 2)), 160, 120);
        BookmarkAct act = Robolectric.buildActivity(BookmarkAct.class, new Intent(ctx(), BookmarkAct.class)
                .putExtra("cx", 139.70).putExtra("cy", 35.69)).setup().get();
        act.handleMenu(3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // code 8: exchange
        // The exchange dialog's first button is Send; its second, used later, is Receive.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btfBtn1).performClick();
        android.app.AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = groups.findViewById(R.id.listGrouplist);
        // Only the Trip row is clicked, selecting that group before OK.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("Trip".equals(rows.getAdapter().getItem(i))) rows.getAdapter().getView(i, null, rows).performClick();
        }
        groups.findViewById(R.id.btnGrouplistOk).performClick();
        String sizeTitle = act.getString(R.string.ba_bt_resize_t);
        // The size dialog is recognised by its title, so the test waits until it is the latest
        // dialog.
        waitFor(() -> sizeTitle.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        android.app.AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(size).getView()).setText("320");
        size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the zip is made and offered for sending
        waitFor(() -> "Trip".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Bluetooth screen gets the zip's path in p0; the zip is copied to where a receiving
        // device would save it.
        Intent send = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAct.class.getName(), send.getComponent().getClassName());
        File received = new File(ctx().getCacheDir(), "btrecv.zip");
        Files.copy(new File(send.getStringExtra("p0")).toPath(), received.toPath());

        // the other side has neither the group nor its photo; its Receive gets the zip
        BookmarkAct.deleteGroup(ctx(), BookmarkStorage.loadBookmarkMap(ctx()), trip, new ArrayList());
        waitFor(() -> !photo.exists() && !small.exists());
        act.handleMenu(3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btfBtn2).performClick();
        Intent receive = shadowOf(act).getNextStartedActivityForResult().intent;
        // The Receive request is answered the way a finished BluetoothAct answers it, with the
        // saved zip's path in p1.
        shadowOf(act).receiveResult(receive, Activity.RESULT_OK, new Intent().putExtra("p1", received.getAbsolutePath()));
        // The imported group's id isn't known, so every group is searched for the Summit bookmark.
        java.util.function.Supplier<Waypoint> summit = () -> {
            for (Object group : BookmarkStorage.loadBookmarkMap(ctx()).keySet()) {
                Waypoint w = BookmarkStorage.loadBookmark((Integer) group, ctx(), "Summit");
                if (w != null) return w;
            }
            return null;
        };
        waitFor(() -> summit.get() != null && photo.exists() && small.exists());
        assertEquals(2, summit.get().category);
        // 640x480 fitted to 320 gives 320x240, a scale of 0.5.
        assertEquals(320, ImageIO.read(photo).getWidth());
        // fitted to the square bound, a photo larger or smaller than it keeps its shape
        assertEquals(240, ImageIO.read(photo).getHeight());
        // The 160x120 photo keeps its 4:3 shape: 160*3 = 120*4 = 480.
        assertEquals(ImageIO.read(small).getWidth() * 3, ImageIO.read(small).getHeight() * 4);
    }

    @Test
    public void shareMapImageSharesAPngOfTheMap() throws Exception {
        MainAct act = (MainAct) Start.launch(Start.intentFor(null, null, null));
        // menu "share" -> "screen image" -> OK in the options dialog
        act.handleMenuCommand(6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second dialog follows the options dialog and is confirmed as well.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent send = started(act, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The shared file is found in the cache's expapp folder by the last segment of the stream
        // Uri.
        File png = new File(act.getCacheDir(), "expapp/" + ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        // Decoding only the bounds reads the PNG's size without building a bitmap; the size must
        // equal the map view's.
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(png.getAbsolutePath(), size);
        assertEquals(act.cyberJpMapView.getWidth(), size.outWidth);
        assertEquals(act.cyberJpMapView.getHeight(), size.outHeight);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void printHandsTheAreaAndTheTrackToTheCompanion() throws Exception {
        // A package with the companion's name and version code is installed and its provider set
        // up, so the app finds the companion.
        android.content.pm.PackageInfo pdf = new android.content.pm.PackageInfo();
        pdf.packageName = "com.selrovio.chizpdf";
        pdf.versionCode = 3010;
        shadowOf(ctx().getPackageManager()).installPackage(pdf);
        Robolectric.setupContentProvider(com.selrovio.chizpdf.PrintRangeProvider.class, com.selrovio.chizpdf.PrintRangeProvider.AUTHORITY);
        // a track shown on the map, loaded as the map screen loads a saved track (autoLoadTracks)
        MainAct act = (MainAct) Start.launch(Start.intentFor(null, null, null));
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // Three points from 139.76, 35.68, each 0.01 degrees further in both axes, written as
            // TSV lines.
            points.append(new Waypoint("p" + i, 139.76 + i * 0.01, 35.68 + i * 0.01).toTsv());
        }
        File walk = new File(act.getCacheDir(), "walk.tsv");
        Files.write(walk.toPath(), points.toString().getBytes());
        // The track is loaded on the UI thread through a DeferredTask given the bookmark intent
        // that GpxUtil builds for the file.
        act.runOnUiThread(new app.ui.DeferredTask(act, Collections.singletonList(
                app.ui.GpxUtil.createBookmarkIntent(act, walk, "walk", "walk", 0, 0xffff0000, 4)), null, true));
        // The track's points are in place once baseLats is set.
        waitFor(() -> act.baseLats != null);

        // menu "share" -> "print" -> OK: the print area shows, "finish" hands it to the companion
        act.handleMenuCommand(6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // printUtil exists once print mode has started.
        assertNotNull(act.printUtil);
        Start.frame(act).recycle();
        assertEquals(android.view.View.VISIBLE, act.findViewById(R.id.btnPrintAreaFinish).getVisibility());
        // the map moves; the centre key (command 90) puts the area at the new centre
        act.cyberJpMapView.moveTo(139.80, 35.70, false);
        act.cyberJpMapView.runDoubleTapCommand(90, null);
        act.findViewById(R.id.btnPrintAreaFinish).performClick();
        Intent print = started(act, Intent.ACTION_MAIN);
        assertEquals("com.selrovio.chizpdf.MainAct", print.getComponent().getClassName());
        // the area around the new map centre, x first as the map views' setPosition(getCenter()) gives it
        assertEquals(139.80, print.getFloatExtra("p3", 0), 0.001);
        assertEquals(1, print.getIntExtra("p5", 0));
        assertEquals("/trk", print.getStringExtra("p4"));
        // The track file holds one tab-separated line per point, latitude then longitude in
        // millionths of a degree: 35.68 gives 35680000, checked within 2 for rounding.
        File trk1 = new File(act.getCacheDir(), "pdfprint/trk1");
        String[] first = Files.readAllLines(trk1.toPath()).get(0).split("\t");
        assertEquals(35680000, Integer.parseInt(first[0]), 2);
        assertEquals(139760000, Integer.parseInt(first[1]), 2);
        // The companion's zip in the cache must not be empty.
        assertTrue(new File(act.getCacheDir(), "chizPdf.zip").length() > 0);

        // on the OSM tile map (behind the licence check, as MapDisplayTest begins) the area is drawn,
        // its cyan cross through the centre, and a press on the pin puts it at the centre
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("0000")};
        // Menu 4 opens the map type dialog; choosing OSM switches the screen to the tile map.
        act.handleMenuCommand(4);
        android.app.AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.RadioGroup) select.findViewById(R.id.mapmode_group)).check(R.id.mapmode_osm);
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread tasks one at a time, at most 20, until mapType reaches 10.
        for (int i = 0; i < 20 && act.mapType != 10; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        TileMapView tiles = act.tileMapView;
        // The view's uiHandler is replaced by one on the main looper, so its posts run when the
        // test idles that looper.
        Field handler = TileMapView.class.getField("uiHandler");
        handler.setAccessible(true);
        handler.set(tiles, new android.os.Handler(Looper.getMainLooper()));
        act.handleMenuCommand(6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tile map moves before the frame is drawn, so the area is drawn around the new
        // centre.
        tiles.moveTo(139.82, 35.71, false);
        Start.frame(act).recycle();
        // More than 100 rows below the centre holding a cyan-like pixel (red under 80, blue over
        // 200) show that the cross was drawn.
        assertTrue(MapViewsTest.rowsBelowCentre(tiles, c -> android.graphics.Color.red(c) < 80 && android.graphics.Color.blue(c) > 200) > 100);
        long t = android.os.SystemClock.uptimeMillis();
        // A press and release 20 pixels above the centre, 50 ms apart, hit the pin.
        tiles.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, tiles.getWidth() / 2, tiles.getHeight() / 2 - 20, 0));
        tiles.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, tiles.getWidth() / 2, tiles.getHeight() / 2 - 20, 0));
        act.findViewById(R.id.btnPrintAreaFinish).performClick();
        assertEquals(139.82, started(act, Intent.ACTION_MAIN).getFloatExtra("p3", 0), 0.001);
    }

    @Test
    public void pickedPhotosListsThePhotosSavedToTheGalleryNewestFirst() throws Exception {
        // Gallery saves go to MediaStoreStandIn, which numbers inserts 1, 2 and lists the newest
        // first.
        MediaStoreStandIn.install();
        // two photos saved to the gallery as the app saves its photos
        File dir = new File(ctx().getCacheDir(), "made");
        // a.jpg is saved first and gets id 1 at 320x240; b.jpg is saved second and gets id 2.
        assertTrue(AppUtil.saveImageScoped(ctx(), jpeg(new File(dir, "a.jpg"), 320, 240)));
        assertTrue(AppUtil.saveImageScoped(ctx(), jpeg(new File(dir, "b.jpg"), 32, 24)));
        PickedPhotoSelectAct act = (PickedPhotoSelectAct) Start.launch(new Intent(ctx(), PickedPhotoSelectAct.class));
        ListView list = act.dialog.findViewById(R.id.listPickedPhoto);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 0 is the newest, b.jpg with id 2.
        assertEquals("content://media/external/images/media/2", ((PhotoListAdapter) list.getAdapter()).getUri(0));
        android.view.ViewGroup row = (android.view.ViewGroup) list.getAdapter().getView(1, null, list);
        android.graphics.Bitmap thumb = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) row.getChildAt(0)).getDrawable()).getBitmap();
        // Row 1 is a.jpg, and its thumbnail keeps the 320-pixel width.
        assertEquals(320, thumb.getWidth());
        // a tapped photo is the result, as the system picker gives it
        list.performItemClick(row, 1, 1);
        // Tapping a row finishes the screen with that photo's content Uri as the result data.
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals("content://media/external/images/media/1", shadowOf(act).getResultIntent().getDataString());
    }
    @Test
    public void photoAlbumListsThePhotosSavedToTheGalleryNewestFirst() throws Exception {
        MediaStoreStandIn.install();
        File dir = new File(ctx().getCacheDir(), "made");
        assertTrue(AppUtil.saveImageScoped(ctx(), jpeg(new File(dir, "a.jpg"), 32, 24)));
        assertTrue(AppUtil.saveImageScoped(ctx(), jpeg(new File(dir, "b.jpg"), 32, 24)));
        // nothing in the app starts the album: an outside caller names it
        PhotoAlbumAct act = (PhotoAlbumAct) Start.launch(new Intent(ctx(), PhotoAlbumAct.class));
        ListView list = (ListView) ((android.view.ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // b.jpg, saved last, is the first row; the adapter's items are the display names.
        assertEquals("b.jpg", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("a.jpg", list.getAdapter().getItem(1));
    }
}
