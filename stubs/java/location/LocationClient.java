package location;

import com.google.android.gms.common.Feature;

import collection.SimpleMap;

/**
 * Stand-in for play-services' connected location client (internal to the library): the service it
 * talks to, the features that service offers, and the listener transports by listener key.
 */
public final class LocationClient {
    public final SimpleMap<Object, Object> listeners = new SimpleMap<>();
    private final LocationService service;
    private final Feature[] availableFeatures;

    public LocationClient(LocationService service, Feature[] availableFeatures) {
        this.service = service;
        this.availableFeatures = availableFeatures;
    }

    public Object service() {
        return service;
    }

    /** The service offers feature at its version or a newer one. */
    public boolean hasFeature(Feature feature) {
        for (Feature available : availableFeatures) {
            if (available.getName().equals(feature.getName()) && available.getVersion() >= feature.getVersion()) {
                return true;
            }
        }
        return false;
    }
}
