package androidx.lifecycle;

/**
 * Stand-in for AndroidX lifecycle's view-model factory keys under their shrunk names (lifecycle
 * 2.5's creation extras; the build serves 2.3.1): b is the key under which a model's store key is
 * handed to the factory.
 */
public final class i0_2 {
    public static final Object b = new Object();
}
