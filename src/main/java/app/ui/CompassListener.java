/*
 * Turns accelerometer and magnetic-field events into a compass azimuth held in a shared
 * CompassController. Each event stores a copy of its readings. Once both kinds of reading exist, a
 * new magnetic reading triggers one orientation calculation, remapped for the display rotation or
 * for the controller's pending mode. The azimuth is stored in degrees and fed in radians to the
 * magnetic sensor state. When the compass is shown, redraws are throttled by time and by how far
 * the angle moved, and the minimum interval is re-tuned every five seconds.
 */
package app.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

import app.parcel2.CompassSensorSource;

public final class CompassListener implements SensorEventListener {
	
    /**
     * Shared with the controller: every reading, matrix, flag and timer below lives on this
     * object.
     */
    public final CompassController state;

    public CompassListener(CompassController mGoogleCompass) {
        this.state = mGoogleCompass;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
		CompassController state = this.state;
		try {
			int types = event.sensor.getType();
			float[] mCompassMatrix;

			switch (types) {
			case Sensor.TYPE_ACCELEROMETER:
				// The values are cloned because the sensor framework may reuse the event's array
				// for later events.
				state.accelValues = event.values.clone();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				state.magnetValues = event.values.clone();
				// Only magnetic events set this flag, so orientation is recomputed once per
				// magnetic reading, not once per accelerometer reading.
				state.showWhenRotating = true;
				break;
			}
			mCompassMatrix = null;

			float[] deviceOrientation = new float[3];
			if (state.magnetValues != null && state.accelValues != null) {
				if (state.showWhenRotating) {
					state.showWhenRotating = false;
					SensorManager.getRotationMatrix(
							state.rotationMatrixA,
							state.rotationMatrixB,
							state.accelValues,
							state.magnetValues);

	            	Display display = state.activity.getWindowManager().getDefaultDisplay();
	            	// The map source type is created once, on the first orientation calculation
	            	// that finds it null.
	            	if (AppUtil.mapSourceType == null)
	            		AppUtil.mapSourceType = new CompassSensorSource(29);
	            	
					int deviceRotation = display.getRotation();			
					// Pending mode remaps to Z and -X regardless of the display rotation.
					if (state.pending) {
						SensorManager.remapCoordinateSystem(state.rotationMatrixA,
								SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, state.remappedMatrix);
						SensorManager.getOrientation(state.remappedMatrix, deviceOrientation);
					} else if (deviceRotation == Surface.ROTATION_0) {
						SensorManager.getOrientation(state.rotationMatrixA, deviceOrientation);
					} else {
						if (deviceRotation == Surface.ROTATION_90) {
							SensorManager.remapCoordinateSystem(state.rotationMatrixA,
									SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, state.remappedMatrix);
						} else if (deviceRotation == Surface.ROTATION_180) {
							// At 180 degrees the 90-degree remap is applied twice, with
							// inclinationMatrix as the intermediate matrix.
							SensorManager.remapCoordinateSystem(state.rotationMatrixA,
									SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, state.inclinationMatrix);
							SensorManager.remapCoordinateSystem(state.inclinationMatrix,
									SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, state.remappedMatrix);
						} else if (deviceRotation == Surface.ROTATION_270) {
							SensorManager.remapCoordinateSystem(state.rotationMatrixA,
									SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, state.remappedMatrix);
						}
						SensorManager.getOrientation(state.remappedMatrix, deviceOrientation);
					}
					mCompassMatrix = deviceOrientation;
				}
			}

			float[] compassMatrix = mCompassMatrix;
			if (compassMatrix != null) {
				// The first result is cloned whole, so all three angles are kept; later results
				// replace only index 0, the azimuth, converted to degrees.
				if (state.rotationMatrix == null) {
					state.rotationMatrix = compassMatrix.clone();
					state.rotationMatrix[0] =
							(float) Math.toDegrees(state.rotationMatrix[0]);
					CompassController.logDebug("force set mValues");
				}
				else {
					state.rotationMatrix[0] =
							(float) Math.toDegrees(compassMatrix[0]);
				}
				state.magneticSensorState.add(Math.toRadians(state.rotationMatrix[0]));
				if (CompassController.showCompass) {				
					long now = System.currentTimeMillis();
					//更新不要な時は
					long lastTime = state.lastUpdateTime;
					// If less than maxAge milliseconds have passed since the last redraw, the
					// update stops here.
					if (now < lastTime + state.maxAge)
						return;
					//あまり更新しない
					float azimuth = state.getAdjustedAzimuth();
					// Changes under 4 degrees are ignored; for example, from 100 a new azimuth of
					// 103 is skipped and 105 is applied. The plain difference does not wrap, so
					// 359 against 1 counts as a 358-degree change.
					if (Math.abs(state.declination-azimuth)<4f)
						return;
					state.declination = azimuth;

					state.lastUpdateTime = now;

					MapViewCallback helper = state.sensorHelper;
					if (helper != null) {
						helper.clear();
					}
					//compassViewUpdateIntervalMsecを調整する
					long lastSensorTime = state.lastSensorTime;
					// At most every 5 seconds, accuracy becomes the integer average of its old
					// value and the gap between now and a fresh clock read. For example, old 20
					// with a gap of 0 gives 10, so maxAge becomes 30, raised to compassAlpha if
					// that is larger.
					if (now > lastSensorTime + 5000L) {
						long sensorSeenTime = System.currentTimeMillis();
						int interval = (int) (sensorSeenTime - now);
						int accuracy = (state.accuracy + interval) / 2;
						state.accuracy = accuracy;
						if (accuracy > 0) {
							int compassViewUpdateIntervalMsec = accuracy * 3;
							state.maxAge = compassViewUpdateIntervalMsec;
							if (compassViewUpdateIntervalMsec < CompassController.compassAlpha)
								state.maxAge = CompassController.compassAlpha;
							CompassController.logDebug("compassViewUpdateIntervalMsec="+ state.maxAge);
						}
						state.lastSensorTime = sensorSeenTime;
					}
				}
			}
		} catch (Exception e) {
			CompassController.logDebug(e.toString());
			if (CompassController.debugEnabled)
				e.printStackTrace();
		}
	}

}
