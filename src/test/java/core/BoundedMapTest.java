package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** MainAct's photo bitmap cache (syncMap): at most maxSize entries, the least recently used goes first. */
public class BoundedMapTest {
    @Test
    public void dropsTheLeastRecentlyUsedBeyondMaxSize() {
        BoundedMap map = new BoundedMap(2, (byte) 1);
        map.put("a", 1);
        map.put("b", 2);
        // Reading "a" makes "b" the eldest.
        assertEquals(1, map.get("a"));
        map.put("c", 3);
        assertEquals(2, map.size());
        assertTrue(map.containsKey("a"));
        assertFalse(map.containsKey("b"));
        assertTrue(map.containsKey("c"));
        assertEquals(2, map.maxSize);
        assertEquals(1, map.kind);
    }
}
