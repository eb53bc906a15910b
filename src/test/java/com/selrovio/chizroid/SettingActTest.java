/*
 * Drives SettingAct through the screen number passed as the int extra "p0". open() builds that
 * intent with Start.intentFor, and fragment() finds the PreferenceFragmentCompat hosted in
 * R.id.setting_main. The tests check that every screen builds, that screens 13, 14 and 16 forward
 * to other activities and finish, and that a main-screen entry opens SettingAct again with its own
 * number. They also check that switch, list and text edits reach the default SharedPreferences,
 * and that MainAct applies a changed setting, or runs a changed key command, when control returns
 * to it.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** General settings: SettingAct builds the screen chosen by "p0" and stores changed values. */
@RunWith(RobolectricTestRunner.class)
public class SettingActTest {

    private static Activity open(int screen) throws Exception {
        // intentFor turns a whole number into an int extra, which getIntExtra("p0") in
        // mainScreenItemOpensItsScreen relies on.
        return Start.launch(Start.intentFor(".SettingAct", "p0=" + screen, null));
    }

    private static PreferenceFragmentCompat fragment(Activity act) {
        return (PreferenceFragmentCompat) ((AppCompatActivity) act).getSupportFragmentManager()
                .findFragmentById(R.id.setting_main);
    }

    @Test
    public void eachScreenOpens() throws Exception {
        // Screens 0 to 18 inclusive. Screens 13, 14 and 16 are skipped here because they start
        // another activity and finish, which the next test checks.
        for (int screen = 0; screen <= 18; screen++) {
            if (screen == 13 || screen == 14 || screen == 16) continue;
            PreferenceScreen root = fragment(open(screen)).getPreferenceScreen();
            assertNotNull("screen " + screen, root);
            // the version heading and at least one category of settings
            assertTrue("screen " + screen, root.getPreferenceCount() >= 2);
        }
    }

    @Test
    public void bookmarkTrackAnd3dScreensForwardToTheirActivities() throws Exception {
        // targets and screens are parallel arrays: screen 13 must start BookmarkSettingAct, 14
        // GpxManageSettingAct and 16 GlesSettingAct.
        Class<?>[] targets = {BookmarkSettingAct.class, GpxManageSettingAct.class, com.selrovio.chizroid.gles20.GlesSettingAct.class};
        int[] screens = {13, 14, 16};
        for (int i = 0; i < screens.length; i++) {
            Activity act = open(screens[i]);
            Intent next = shadowOf(act).getNextStartedActivity();
            assertEquals(targets[i].getName(), next.getComponent().getClassName());
            assertTrue(act.isFinishing());
        }
    }

    @Test
    public void mainScreenItemOpensItsScreen() throws Exception {
        Activity act = open(0);
        PreferenceScreen root = fragment(act).getPreferenceScreen();
        Preference compass = null;
        String title = act.getString(R.string.sa_cat_compass);
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            androidx.preference.PreferenceGroup group = (androidx.preference.PreferenceGroup) root.getPreference(i);
            for (int j = 0; j < group.getPreferenceCount(); j++) {
                // This searches every category for the entry titled sa_cat_compass; if none
                // matches, compass stays null and the click below throws.
                if (title.contentEquals(group.getPreference(j).getTitle())) compass = group.getPreference(j);
            }
        }
        compass.performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(SettingAct.class.getName(), next.getComponent().getClassName());
        // The entry opens SettingAct again with p0 = 3, the screen used for compass values in the
        // next test.
        assertEquals(3, next.getIntExtra("p0", -1));
    }

    @Test
    public void changedSwitchListAndTextAreStored() throws Exception {
        PreferenceFragmentCompat compass = fragment(open(3));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(compass.requireContext());

        SwitchPreferenceCompat arrow = compass.findPreference("PK_COMPASS_GARROW");
        // Shipped defaults: the arrow switch is on and the size is "5".
        assertTrue(arrow.isChecked());
        arrow.performClick();
        assertFalse(prefs.getBoolean("PK_COMPASS_GARROW", true));

        ListPreference size = compass.findPreference("PK_COMPASS_GARROW_SIZ");
        assertEquals("5", size.getValue());
        // what the list dialog does with a picked entry
        if (size.callChangeListener("8")) size.setValue("8");
        assertEquals("8", prefs.getString("PK_COMPASS_GARROW_SIZ", null));

        EditTextPreference degree = compass.findPreference("PK_COMPASS_ADJUST_DEGREE");
        if (degree.callChangeListener("7")) degree.setText("7");
        assertEquals("7", prefs.getString("PK_COMPASS_ADJUST_DEGREE", null));

        PreferenceFragmentCompat operation = fragment(open(8));
        ListPreference doubleTap = operation.findPreference("PK_DOUBLETAP_COMMAND");
        // The double-tap list defaults to "1000"; after "10" is picked, the entry shown must be
        // the menu_zoom_in label.
        assertEquals("1000", doubleTap.getValue());
        if (doubleTap.callChangeListener("10")) doubleTap.setValue("10");
        assertEquals("10", prefs.getString("PK_DOUBLETAP_COMMAND", null));
        assertEquals(operation.getString(R.string.menu_zoom_in), doubleTap.getEntry());
    }

    @Test
    public void mainActAppliesAChangedSettingOnReturn() throws Exception {
        MainAct main = (MainAct) Start.launch(Start.intentFor(null, null, null));
        // Command 5 must start SettingAct for a result with request code 4; before that, the
        // requested orientation is -1.
        main.handleMenuCommand(5);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingAct.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4, started.requestCode);
        assertEquals(-1, main.getRequestedOrientation());
        try {
            // "fix the map orientation" on the map view screen
            SwitchPreferenceCompat fix = fragment(open(1)).findPreference("PK_MAPVIEW_FIX_ORIENT");
            fix.performClick();
            assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("PK_MAPVIEW_FIX_ORIENT", false));
            // A RESULT_OK for request 4 makes MainAct read its settings again, and its requested
            // orientation becomes 1.
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
            // locked to the current (portrait) orientation
            assertEquals(1, main.getRequestedOrientation());
        } finally {
            // fixMapOrientation is static and is set on return, so it is reset in finally for the
            // tests that follow.
            MainAct.fixMapOrientation = false;
        }
    }

    /** A hard key runs the command the "hard keys" settings give it: volume up set to zoom out, on the Yahoo map. */
    @Test
    public void volumeUpRunsItsSetCommand() throws Exception {
        ListPreference volUp = fragment(open(10)).findPreference("PK_VOL_UP_COMMAND");
        if (volUp.callChangeListener("11")) volUp.setValue("11");
        // a signing certificate that is not the maker's: the map view gets the test's handler (MapViewsTest)
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                org.robolectric.RuntimeEnvironment.getApplication().getPackageName()).signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature("0000")};
        MainAct main = (MainAct) Start.launch(Start.intentFor(null, null, null));
        // Command 34 switches MainAct to yahooMapView, which is read on the next line.
        main.handleMenuCommand(34);
        YahooMapView yahoo = main.yahooMapView;
        // Assigned after the switch, so the key handling posts to the main looper that idle()
        // drains below.
        yahoo.handler = new android.os.Handler(android.os.Looper.getMainLooper());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The volume-up key must leave index 2 of getSelectedIds lower than this starting value.
        int level = yahoo.getSelectedIds()[2];
        yahoo.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(yahoo.getSelectedIds()[2] < level);
    }
}
