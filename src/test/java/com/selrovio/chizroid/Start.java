/*
 * Entry point for the start command and shared helpers for the other tests. run() reads system
 * properties and can start StubServer and install the cloud provider. It then builds an intent
 * with intentFor, launches it, lets work settle, saves a PNG and prints describe() of the decor
 * view. frame() is the only place the window is measured, laid out and drawn, always at 1080x1920.
 * Both screenshot() and settle(Activity, long) go through it. The settle methods pump the main
 * looper in real time, because background threads post their results there.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the launcher activity through its launch intent, or the
 * component named by -Dstart.component with extras -Dstart.extras=k=v,k=v (whole numbers as int
 * extras, 1.5d/1.5f/9L as double/float/long, true/false as boolean) and data -Dstart.data,
 * runs it to resumed on a 1080x1920 screen, saves a PNG of it under target/ and prints the visible views.
 * -Dstart.wait=MS lets background work settle first (default 3000).
 * -Dstubs=on starts the stand-in servers (stubs/server) and points the app at them, and installs
 * the cloud companion app's provider stand-in (stubs/java/com/selrovio/kmicloud).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp")
public class Start {

    @Test
    public void run() throws Exception {
        if ("on".equals(System.getProperty("stubs"))) {
            // Port 0 lets StubServer pick a free port, and its address goes into chizroid.stubs so
            // the app reaches those servers.
            System.setProperty("chizroid.stubs", stubs.server.StubServer.start(0).address());
            // Installs the cloud provider in the same run, so screens that use it find it.
            installCloud();
        }
        Intent intent = intentFor(System.getProperty("start.component"),
                System.getProperty("start.extras"), System.getProperty("start.data"));
        Activity act = launch(intent);
        // Long.getLong falls back to 3000 when start.wait is unset or not a number.
        settle(act, Long.getLong("start.wait", 3000L));
        File png = screenshot(act, new File("target/start-" + act.getClass().getSimpleName() + ".png"));
        System.out.println("started " + act.getClass().getName() + ", screen saved to " + png);
        // print rather than println, because describe already ends every line with a newline.
        System.out.print(describe(act.getWindow().getDecorView()));
    }

    /** Lets background work (tile loads from the stand-ins) reach the main looper for ms milliseconds. */
    public static void settle(long ms) throws InterruptedException {
        // This is a wall-clock loop: idle, then sleep 50 ms so other threads can post. The body
        // runs at least once even for 0 ms, and the last idle picks up anything posted during the
        // final sleep.
        long end = System.currentTimeMillis() + ms;
        do {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * As settle, drawing the screen every 100 ms as the display would: Robolectric draws no frames,
     * and views that load what they draw (map tiles) ask for it in onDraw.
     */
    public static void settle(Activity act, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // The bitmap only serves to trigger onDraw, so it is recycled at once.
            frame(act).recycle();
            settle(100);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Lets a map stand still until its screen-stable check (a second of real time after the last
     * move, then the check's delay on the looper) has run and done holds; again while it does not,
     * as the display would keep drawing on a slow machine.
     */
    public static void settleStable(Activity act, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Runs at most five rounds. Each round idles 2 s of looper time, draws for 1.1 s of real
        // time (more than the one-second quiet period), then idles 2 s again so the delayed check
        // can run. It stops early once done holds and never fails by itself, so callers assert
        // afterwards.
        int i = 0;
        do {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            settle(act, 1100);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        } while (++i < 5 && !done.getAsBoolean());
    }

    /** The cloud companion app (com.selrovio.kmicloud, version 201) with its provider stand-in. */
    public static com.selrovio.kmicloud.CloudProvider installCloud() {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.selrovio.kmicloud";
        info.versionCode = 201;
        // The record carries only the name and version; installPackage makes the package manager
        // report it as installed.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Registers CloudProvider under its AUTHORITY and returns that instance.
        return Robolectric.setupContentProvider(com.selrovio.kmicloud.CloudProvider.class, com.selrovio.kmicloud.CloudProvider.AUTHORITY);
    }

    /** The launch intent of the app, or an intent for the named component. */
    public static Intent intentFor(String component, String extras, String data) {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent intent;
        if (component == null || component.isEmpty()) {
            // With no component this is the launcher intent, which is how tests start MainAct.
            intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        } else {
            intent = new Intent().setComponent(new ComponentName(ctx.getPackageName(),
                    component.startsWith(".") ? ctx.getPackageName() + component : component));
        }
        if (extras != null && !extras.isEmpty()) {
            // Pairs are split on commas, so a value cannot contain one. Each pair splits at its
            // first "=", so a URL value keeps any further "=".
            for (String kv : extras.split(",")) {
                int eq = kv.indexOf('=');
                String value = kv.substring(eq + 1);
                // whole numbers go in as int extras (SettingAct's "p0" screen number)
                if (value.matches("-?\\d{1,9}")) {
                    intent.putExtra(kv.substring(0, eq), Integer.parseInt(value));
                } else if (value.matches("-?[\\d.]+[dfL]")) {
                    // Java literal suffixes: 139.76d double, 35.68f float, 1700000000000L long
                    String num = value.substring(0, value.length() - 1);
                    // The last character picks the type, and the rest is parsed: "1.5f" gives the
                    // float 1.5 and "9L" gives the long 9.
                    char type = value.charAt(value.length() - 1);
                    if (type == 'd') intent.putExtra(kv.substring(0, eq), Double.parseDouble(num));
                    else if (type == 'f') intent.putExtra(kv.substring(0, eq), Float.parseFloat(num));
                    else intent.putExtra(kv.substring(0, eq), Long.parseLong(num));
                } else if (value.equals("true") || value.equals("false")) {
                    // Only the exact lowercase words become booleans; "True" stays a String.
                    intent.putExtra(kv.substring(0, eq), Boolean.parseBoolean(value));
                } else {
                    // Anything else, such as a URL, goes in as a String.
                    intent.putExtra(kv.substring(0, eq), value);
                }
            }
        }
        if (data != null && !data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        return intent;
    }

    /** Starts the intent's activity and runs it to resumed and visible. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name its component explicitly; the class is loaded by that name and cast
        // unchecked.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Lays out the window at 1080x1920 and draws it into a PNG. */
    public static File screenshot(Activity act, File png) throws Exception {
        Bitmap bmp = frame(act);
        // getAbsoluteFile comes first, so a relative path such as target/x.png still has a parent
        // folder to create.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** Lays out the window at 1080x1920 and draws it into a bitmap. */
    public static Bitmap frame(Activity act) {
        View root = act.getWindow().getDecorView();
        // EXACTLY specs force the decor view to 1080x1920 whatever the configured qualifiers;
        // layout then places it at the origin.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Drawing by hand stands in for the frames Robolectric never draws; views that load
        // content in onDraw start their work here.
        root.draw(new Canvas(bmp));
        return bmp;
    }

    /** The visible views, one a line, indented by depth, with their id names and texts. */
    public static String describe(View root) {
        StringBuilder sb = new StringBuilder();
        describe(root, 0, sb);
        return sb.toString();
    }

    private static void describe(View v, int depth, StringBuilder sb) {
        // A view that is invisible or gone drops its whole subtree from the listing.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for ids that are not resource entries, such as
                // generated ids; the numeric id is printed instead.
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                sb.append(" #").append(v.getId());
            }
        }
        // Only non-empty text is printed, inside double quotes.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        sb.append('\n');
        // Children are listed one level deeper, two spaces per level.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), depth + 1, sb);
            }
        }
    }
}
