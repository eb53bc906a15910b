package loader;

import androidx.lifecycle.h0_2;

/**
 * Stand-in for AndroidX loader's view model (package-private in the library): the loaders of one
 * LoaderManager by id, kept across configuration changes and dropped with the model.
 */
public final class LoaderViewModel extends h0_2 {
    public final Loaders loaders = new Loaders();

    @Override
    public void a() {
        loaders.size = 0;
        loaders.keys = new int[0];
        loaders.values = new Object[0];
    }

    /** The loaders by id: keys[i] and values[i] for i below size. */
    public static final class Loaders {
        public int size;
        public int[] keys = new int[0];
        public Object[] values = new Object[0];
    }
}
