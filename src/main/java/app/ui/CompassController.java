/*
 * Draws a compass button and an optional compass rose onto a map canvas, and turns sensor readings
 * into a heading in degrees. The constructor reads any saved declination and scales every drawing
 * size by the static screenDensity, so initDisplayMetrics has to run before any instance is built.
 * start registers the shared sensorListener through registerSensors, and stop unregisters it.
 * drawCompass rotates its images by the negative of getAdjustedAzimuth, which combines the
 * averaged angle in magneticSensorState with the declination and a user adjustment.
 * saveMagneticDeclination computes the declination from a location once per controller and also
 * stores it so later instances can start with it.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.List;

import app.math.AngleAverager;

/**
 * Sizes, position and display flags are static and shared by every instance, while bitmaps, sensor
 * buffers and declination belong to each instance.
 */
public final class CompassController
{
    /**
     * Density factor set by initDisplayMetrics and multiplied into every size below, e.g. at
     * density 2.0 iconHalfSize becomes 30 px.
     */
    public static float screenDensity;
    public Bitmap compassBitmap;
    public Bitmap compassBitmapPressed;
    public Bitmap compassBitmapDisabled;
    public Bitmap compassBitmapRotated;
    public Bitmap compassBitmapBig;
    public Bitmap compassBitmapSmall;
    public Bitmap compassBitmapBar;
    public static int compassSmallSize;
    public static int compassBigSize;
    public static int barHalfWidth;
    public static int barOffsetY;
    public static int iconHalfSize;
    /**
     * Centre of the compass button in canvas pixels; drawCompass places each button icon
     * iconHalfSize up and left of it.
     */
    public static int compassX;
    public static int compassY;
    /**
     * One listener object is registered for both sensors, so the single unregisterListener call in
     * stop removes both registrations.
     */
    public final CompassListener sensorListener;
    public static int touchSizeLimit;
    public static boolean showCompass;
    public MapViewCallback sensorHelper;
    public static boolean debugEnabled;
    public static int touchSize;
    public boolean showWhenRotating;
    public boolean pending;
    public boolean started;
    public int accuracy;
    public long lastUpdateTime;
    public long lastSensorTime;
    public int maxAge;
    public SensorManager sensorManager;
    public boolean rotatedFlag;
    public final Paint paint;
    public float declination;
    public final Activity activity;
    /**
     * Holds sensor angles in radians, since getAzimuthDegrees converts its average with
     * Math.toDegrees; the constructor passes 5 through as it stands.
     */
    public final AngleAverager magneticSensorState;
    public float[] rotationMatrix;
    public float[] accelValues;
    public float[] magnetValues;
    public final float[] rotationMatrixA;
    public final float[] rotationMatrixB;
    public final float[] inclinationMatrix;
    public final float[] remappedMatrix;
    /**
     * Null when no saved value could be parsed, in which case getAzimuthDegrees adds 0 for
     * declination.
     */
    public Float magneticDeclination;
    public boolean declinationDone;
    public static int compassAlpha;

    public CompassController(final Activity activity) {
        this.maxAge = 400;
        this.magneticSensorState = new AngleAverager(5);
        this.accelValues = new float[3];
        this.magnetValues = new float[3];
        this.rotationMatrixA = new float[16];
        this.rotationMatrixB = new float[16];
        this.inclinationMatrix = new float[16];
        this.remappedMatrix = new float[16];
        logDebug("new CompassControler");
        this.activity = activity;
        this.sensorManager = (SensorManager)activity.getSystemService("sensor");
        final int[] atIntervals = SettingsStore.atIntervals;
        final String string = PreferenceManager.getDefaultSharedPreferences(activity).getString("PK_COMPASS_MAGNETIC_DEC", "");
        Float magneticDeclination = null;
        // A missing or unparsable stored value throws NumberFormatException here, which leaves the
        // declination null.
        try {
            magneticDeclination = Float.valueOf(string);
        }
        catch (NumberFormatException ex) {}
        this.magneticDeclination = magneticDeclination;
        // At density 2.0 these give iconHalfSize 30, compassBigSize 300, compassSmallSize 150,
        // barHalfWidth 32 and barOffsetY 200 px; being static, the latest constructed instance
        // sets them for all.
        CompassController.iconHalfSize = (int)(15.0f * CompassController.screenDensity);
        CompassController.compassBigSize = (int)(150.0f * CompassController.screenDensity);
        CompassController.compassSmallSize = (int)(75.0f * CompassController.screenDensity);
        CompassController.barHalfWidth = (int)(16.0f * CompassController.screenDensity);
        CompassController.barOffsetY = (int)(100.0f * CompassController.screenDensity);
        (this.paint = new Paint()).setAlpha(200);
        this.sensorListener = new CompassListener(this);
    }

    static {
        CompassController.compassAlpha = 150;
    }

    /**
     * Must run before any controller is constructed, because the constructor multiplies every size
     * by screenDensity, which is 0 until this call.
     */
    public static void initDisplayMetrics(final Activity activity) {
        CompassController.screenDensity = AppUtil.getDisplayMetrics(activity).density;
        CompassController.debugEnabled = AppUtil.isDebuggable(activity);
        // touchSize and touchSizeLimit both start at 30 density units, e.g. 60 px at density 2.0.
        CompassController.touchSizeLimit = (CompassController.touchSize = (int)(30.0f * CompassController.screenDensity));
        CompassController.showCompass = DispSettingAct.getBooleanSetting(activity, 15, true);
    }

    /**
     * debugEnabled stays false until initDisplayMetrics runs, so earlier messages are dropped.
     */
    public static void logDebug(final String str) {
        if (CompassController.debugEnabled) {
            Log.d("**chiz CompassControler", str);
        }
    }

    /**
     * Uses the platform geomagnetic model at the current time; the result is in degrees with east
     * positive, and the double inputs are narrowed to float.
     */
    public static float computeMagneticDeclination(final double latitude, final double longitude, final double altitude) {
        final float declination = new GeomagneticField((float)latitude, (float)longitude, (float)altitude, System.currentTimeMillis()).getDeclination();
        logDebug("magneticDeclination=" + declination);
        return declination;
    }

    /**
     * Returns early for a null controller or one already marked done, so repeated location fixes
     * compute the declination once per instance. The value is stored as a decimal string, the form
     * the constructor parses back with Float.valueOf.
     */
    public static void saveMagneticDeclination(final Context context, final CompassController compassController, final double latitude, final double longitude, final double altitude) {
        if (compassController == null) {
            return;
        }
        if (compassController.declinationDone) {
            return;
        }
        final float magneticDeclination = computeMagneticDeclination(latitude, longitude, altitude);
        final int[] atIntervals = SettingsStore.atIntervals;
        // apply writes the preference asynchronously, and the in-memory field set next is what
        // getAzimuthDegrees uses right away.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PK_COMPASS_MAGNETIC_DEC", String.valueOf(magneticDeclination)).apply();
        compassController.magneticDeclination = magneticDeclination;
        compassController.declinationDone = true;
    }

    /**
     * Draws the button at compassX/compassY and then, only while hasPendingTrackLaunch is set, a
     * rose centred on (x, y). Bitmaps are decoded on first use and kept for later frames.
     */
    public final void drawCompass(final int x, final int y, final Canvas canvas) {
        if (!CompassController.showCompass) {
            return;
        }
        if (!(this.activity instanceof MainAct)) {
            return;
        }
        final MainAct mainAct = (MainAct)this.activity;
        if (MainAct.hasPendingMapLaunch && mainAct.selectedIndex2 < 0) {
            MainAct.hasPendingMapLaunch = false;
            MapOverlay.rotationAngle = 0.0f;
        }
        // All four button images are decoded together, so checking compassBitmap alone tells
        // whether they are loaded.
        if (this.compassBitmap == null) {
            this.compassBitmap = BitmapFactory.decodeResource(mainAct.getResources(), R.drawable.cpbtn_2);
            this.compassBitmapPressed = BitmapFactory.decodeResource(mainAct.getResources(), R.drawable.cpbtn_3);
            this.compassBitmapRotated = BitmapFactory.decodeResource(mainAct.getResources(), R.drawable.cpbtn_d);
            this.compassBitmapDisabled = BitmapFactory.decodeResource(mainAct.getResources(), R.drawable.cpbtn_4);
        }
        // Priority is rotatedFlag, then compassInitialized, then the disabled look when a map
        // launch is pending without a track launch; otherwise null selects the rotating default
        // icon.
        Bitmap bitmap;
        if (this.rotatedFlag) {
            bitmap = this.compassBitmapRotated;
        }
        else if (MainAct.compassInitialized) {
            bitmap = this.compassBitmapPressed;
        }
        else if (!MainAct.hasPendingTrackLaunch && MainAct.hasPendingMapLaunch) {
            bitmap = this.compassBitmapDisabled;
        }
        else {
            bitmap = null;
        }
        // The default icon is drawn about the origin after translating to the button centre, so
        // the rotation turns it about its own middle; save and restore keep the translation from
        // leaking into later drawing.
        if (bitmap == null) {
            canvas.save();
            canvas.translate((float)CompassController.compassX, (float)CompassController.compassY);
            if (this.rotationMatrix != null) {
                canvas.rotate(-this.getAdjustedAzimuth());
            }
            canvas.drawBitmap(this.compassBitmap, (float)(-CompassController.iconHalfSize), (float)(-CompassController.iconHalfSize), (Paint)null);
            canvas.restore();
        }
        else {
            canvas.drawBitmap(bitmap, (float)(CompassController.compassX - CompassController.iconHalfSize), (float)(CompassController.compassY - CompassController.iconHalfSize), (Paint)null);
        }
        if (!MainAct.hasPendingTrackLaunch) {
            return;
        }
        // With compassInitialized set, the rose also needs the show-when-rotating preference,
        // which defaults to false; reads after the first take the value cached in SettingsStore.
        if (MainAct.compassInitialized) {
            final Boolean cachedShowWhenRotation = SettingsStore.cachedCompassShowWhenRotation;
            final boolean showWhenRotation = (boolean)((cachedShowWhenRotation != null) ? cachedShowWhenRotation : (SettingsStore.cachedCompassShowWhenRotation = PreferenceManager.getDefaultSharedPreferences(mainAct).getBoolean("PK_COMPASS_SHOWWHENROTATION2", false)));
            if (!showWhenRotation) {
                return;
            }
        }
        canvas.save();
        canvas.translate((float)x, (float)y);
        if (this.rotationMatrix != null) {
            canvas.rotate(-this.getAdjustedAzimuth());
        }
        // Style defaults to 2 when unset or not an integer and is then cached; style 1 draws the
        // big rose with its bar, and any other value draws the small rose.
        final Integer cachedStyle = SettingsStore.cachedCompassStyle;
        int style;
        if (cachedStyle != null) {
            style = cachedStyle;
        }
        else {
            final String string = PreferenceManager.getDefaultSharedPreferences(mainAct).getString("PK_COMPASS_STYLE", String.valueOf(2));
            final int[] powersOfTwo = GeoUtil.powersOfTwo;
            style = 2;
            try {
                style = Integer.parseInt(string);
            }
            catch (NumberFormatException ex) {}
            SettingsStore.cachedCompassStyle = style;
        }
        if (style == 1) {
            if (this.compassBitmapBig == null) {
                this.compassBitmapBig = BitmapFactory.decodeResource(mainAct.getResources(), R.drawable.ccompass);
                this.compassBitmapBar = BitmapFactory.decodeResource(mainAct.getResources(), R.drawable.ccompassbar);
            }
            // The rose's top-left corner sits compassBigSize up and left of (x, y); the bar is
            // drawn with a null paint, so it is not faded like the rose.
            canvas.drawBitmap(this.compassBitmapBig, (float)(-CompassController.compassBigSize), (float)(-CompassController.compassBigSize), this.paint);
            canvas.drawBitmap(this.compassBitmapBar, (float)(-CompassController.barHalfWidth), (float)(-CompassController.barOffsetY), (Paint)null);
        }
        else {
            if (this.compassBitmapSmall == null) {
                this.compassBitmapSmall = BitmapFactory.decodeResource(mainAct.getResources(), R.drawable.ccompass2);
            }
            canvas.drawBitmap(this.compassBitmapSmall, (float)(-CompassController.compassSmallSize), (float)(-CompassController.compassSmallSize), (Paint)null);
        }
        canvas.restore();
    }

    /**
     * Same heading as getAzimuthDegrees but 0 instead of null when no reading exists, so
     * drawCompass can rotate without a null check.
     */
    public final float getAdjustedAzimuth() {
        final Float azimuthDegrees = this.getAzimuthDegrees();
        if (azimuthDegrees == null) {
            return 0.0f;
        }
        return azimuthDegrees;
    }

    /**
     * Result is the averaged sensor angle in degrees plus declination plus user adjustment, not
     * wrapped into 0–360. Example: average 1.0 rad (57.3°), declination -7.5 and adjustment 2 give
     * about 51.8°.
     */
    public final Float getAzimuthDegrees() {
        float floatValue = 0.0f;
        final Float cachedAdjustDegree = SettingsStore.cachedCompassAdjustDegree;
        float n;
        if (cachedAdjustDegree != null) {
            n = cachedAdjustDegree;
        }
        else {
            // The adjustment falls back to 0 when missing or unparsable, and the result is cached
            // so preferences are parsed only on first use.
            final String string = PreferenceManager.getDefaultSharedPreferences(this.activity).getString("PK_COMPASS_ADJUST_DEGREE", String.valueOf(0.0f));
            n = 0.0f;
            try {
                n = Float.parseFloat(string);
            }
            catch (NumberFormatException ex) {}
            SettingsStore.cachedCompassAdjustDegree = n;
        }
        final Float magneticDeclination = this.magneticDeclination;
        if (magneticDeclination != null) {
            floatValue = magneticDeclination;
        }
        final AngleAverager magneticSensorState = this.magneticSensorState;
        // no azimuth until sensor values have been collected
        if (!magneticSensorState.empty) {
            return (float)Math.toDegrees(magneticSensorState.average()) + floatValue + n;
        }
        return null;
    }

    /**
     * Registers the shared listener for the first magnetic field sensor (type 2) and then the
     * first accelerometer (type 1), both at delay rate 3; returns false when either list is empty.
     */
    public final synchronized boolean registerSensors() {
        if (this.sensorManager == null) {
            this.sensorManager = (SensorManager)this.activity.getSystemService("sensor");
        }
        final List<Sensor> sensorList = this.sensorManager.getSensorList(2);
        if (sensorList.size() <= 0) {
            return false;
        }
        this.sensorManager.registerListener(this.sensorListener, sensorList.get(0), 3);
        logDebug("registered TYPE_MAGNETIC_FIELD sensor listener:" + this.sensorListener.hashCode());
        final List<Sensor> sensorList2 = this.sensorManager.getSensorList(1);
        if (sensorList2.size() <= 0) {
            return false;
        }
        this.sensorManager.registerListener(this.sensorListener, sensorList2.get(0), 3);
        logDebug("registered TYPE_ACCELEROMETER sensor listener:" + this.sensorListener.hashCode());
        return true;
    }

    /**
     * Mode 2 sets hasPendingTrackLaunch and mode 3 sets exitingFlag, whether or not the compass
     * was already running; on a fresh start this happens only when registration succeeds. Being
     * synchronized, the started check and update cannot interleave with another start.
     */
    public final synchronized void start(final int n) {
        if (this.started) {
            logDebug("compass already started");
            if (n == 2) {
                MainAct.hasPendingTrackLaunch = true;
            }
            else if (n == 3) {
                MainAct.exitingFlag = true;
            }
            return;
        }
        if (this.registerSensors()) {
            this.started = true;
            // Clearing rotatedFlag stops drawCompass from choosing the rotated icon after a
            // restart.
            this.rotatedFlag = false;
            if (n == 2) {
                MainAct.hasPendingTrackLaunch = true;
            }
            else if (n == 3) {
                MainAct.exitingFlag = true;
            }
        }
        else {
            logDebug("Can't registered ORIENTATION sensor listener");
        }
    }

    /**
     * Both sensors are unregistered by one call because they share sensorListener; any exception
     * from sensorHelper.clear is ignored so stop still finishes and logs.
     */
    public final void stop() {
        this.sensorManager.unregisterListener(this.sensorListener);
        this.started = false;
        if (this.sensorHelper != null) {
            try {
                this.sensorHelper.clear();
            }
            catch (Exception ex) {}
        }
        logDebug("unregistered all sensor listener:" + this.sensorListener.hashCode());
    }
}
