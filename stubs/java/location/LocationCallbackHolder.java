package location;

/**
 * Stand-in for play-services' holder of an app's location listener (internal to the library):
 * holder() gives the listener with its key, the listener object and its type name.
 */
public final class LocationCallbackHolder {
    private final Holder holder;

    public LocationCallbackHolder(Object listener, String typeName) {
        this.holder = new Holder(new Key(listener, typeName));
    }

    public Holder holder() {
        return holder;
    }

    public static final class Holder {
        public final Key key;

        public Holder(Key key) {
            this.key = key;
        }
    }

    public static final class Key {
        public final Object listener;
        public final String typeName;

        public Key(Object listener, String typeName) {
            this.listener = listener;
            this.typeName = typeName;
        }
    }
}
