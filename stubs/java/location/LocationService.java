package location;

import android.os.IBinder;

import binder.BinderProxy;

/**
 * Stand-in for play-services' proxy of the location manager service (internal to the library).
 */
public final class LocationService extends BinderProxy {
    public LocationService(IBinder remote) {
        super(remote, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }
}
