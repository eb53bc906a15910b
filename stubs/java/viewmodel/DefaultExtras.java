package viewmodel;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for AndroidX lifecycle 2.5's empty creation extras (the build serves lifecycle 2.3.1):
 * what a view-model factory is told when the caller gives nothing.
 */
public final class DefaultExtras {
    public static final DefaultExtras EMPTY = new DefaultExtras(Collections.emptyMap());
    public final Map<Object, Object> map;

    public DefaultExtras(Map<Object, Object> map) {
        this.map = map;
    }
}
