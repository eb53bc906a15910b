/*
 * Passes each location fix to GpsController.onLocationFixed together with the owning controller.
 * It sends longitude and latitude as doubles in degrees, altitude narrowed to float, and accuracy.
 * Provider and status callbacks do nothing.
 */
package app.ui;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class GpsLocationListener implements LocationListener{
	
	public final GpsController owner;
	
	public GpsLocationListener(final GpsController owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onLocationChanged(final Location loc) {
	
		// These are plain degree values straight from Location; no scaling is applied.
		double longitudeE6Degree = (double) loc.getLongitude();
		double latitudeE6Degree = (double) loc.getLatitude();
		float altitude = (float) loc.getAltitude();
		float accuracy = loc.getAccuracy();
		GpsController.onLocationFixed(owner, longitudeE6Degree, latitudeE6Degree, altitude, accuracy);
	}
	
	@Override
	public void onProviderDisabled(final String provider) {
	
	}
	
	@Override
	public void onProviderEnabled(final String provider) {
	}
	
	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
	}
}
