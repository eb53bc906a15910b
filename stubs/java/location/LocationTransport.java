package location;

import android.os.Binder;

/**
 * Stand-in for play-services' binder that carries location results back to one app listener
 * (internal to the library); updateHolder points it at a newer holder of the same listener.
 */
public final class LocationTransport extends Binder {
    public final LocationCallbackHolder callback;
    public LocationCallbackHolder.Holder holder;

    public LocationTransport(LocationCallbackHolder callback) {
        this.callback = callback;
        this.holder = callback.holder();
    }

    public void updateHolder(LocationCallbackHolder.Holder holder) {
        this.holder = holder;
    }
}
