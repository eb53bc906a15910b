package features;

import com.google.android.gms.common.Feature;

/**
 * Stand-in for play-services location's feature list (internal to the library): the service
 * feature that registers location listeners by key.
 */
public final class Features {
    public static final Feature LISTENER_REGISTRATION = new Feature("location_updates_with_callback", 1L);
}
