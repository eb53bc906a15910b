package androidx.lifecycle;

import java.util.HashMap;

/**
 * Stand-in for AndroidX lifecycle's ViewModelStore under its shrunk name (its map is private in
 * the library): a holds the models by key.
 */
public final class j0_2 {
    public final HashMap<String, h0_2> a = new HashMap<>();
}
