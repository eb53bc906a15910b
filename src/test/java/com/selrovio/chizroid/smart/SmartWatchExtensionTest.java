/*
 * Plays the SmartConnect host: hostSends builds the host's broadcast and lets ExtensionReceiver
 * turn it into a service start. Robolectric only records started services, so hostSends then runs
 * MyExtensionService on that same intent itself. The tests read what the service leaves behind:
 * the static registration values, or the control's shown bitmap.
 */
package com.selrovio.chizroid.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

import smartwatch.SmartWatchControl;

/** The SmartWatch extension as the SmartConnect host drives it, by broadcasts to ExtensionReceiver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartWatchExtensionTest {

    @BeforeClass
    public static void stubs() throws IOException {
        System.setProperty("chizroid.stubs", stubs.server.StubServer.start(0).address());
    }

    /** The host's broadcast, handed on by the receiver to the extension service, which runs it. */
    private static MyExtensionService hostSends(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // Every broadcast built here names the host's package in the aha_package_name extra.
        Intent broadcast = new Intent(action).putExtra("aha_package_name", "com.sonymobile.smartconnect");
        new ExtensionReceiver().onReceive(app, broadcast);
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(MyExtensionService.class.getName(), forwarded.getComponent().getClassName());
        // Each call sets up a new service, so only static state, such as
        // ExtensionService.registration, outlives one request.
        MyExtensionService service = Robolectric.setupService(MyExtensionService.class);
        service.onStartCommand(forwarded, 0, 1);
        return service;
    }

    @Test
    public void registersWithItsSettingsScreen() {
        hostSends("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST");
        assertEquals(SwSettingAct.class.getName(), ExtensionService.registration.getAsString("configurationActivity"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), ExtensionService.registration.getAsString("packageName"));
    }

    @Test
    public void theSettingsScreenOpensTheInternalSettings() {
        // setup runs create, start and resume; SwSettingAct starts the internal screen during
        // these, so the intent is already recorded when get returns.
        SwSettingAct act = Robolectric.buildActivity(SwSettingAct.class).setup().get();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(SwSettingInternalAct.class.getName(), next.getComponent().getClassName());
        // Building the internal screen with that very intent checks that it sets up without
        // throwing.
        Robolectric.buildActivity(SwSettingInternalAct.class, next).setup();
    }

    @Test
    public void startShowsTheMapImageOnTheWatch() {
        // A saved position gives START a map point; this is the same RP string that
        // ImageProviderTest uses.
        RuntimeEnvironment.getApplication().getSharedPreferences("RPOS", 0).edit()
                .putString("RP", "139.767125 35.681236 x x x 0").commit();
        MyExtensionService service = hostSends("com.sonyericsson.extras.aef.control.START");
        assertNotNull(service.control.shownBitmap);
        // The shown image must match the watch display exactly, SmartWatchControl.WIDTH by HEIGHT.
        assertEquals(SmartWatchControl.WIDTH, service.control.shownBitmap.getWidth());
        assertEquals(SmartWatchControl.HEIGHT, service.control.shownBitmap.getHeight());
    }
}
