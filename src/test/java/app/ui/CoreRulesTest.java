package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared rules that bookmarks, groups and paths rest on: pin indexes and path joining. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void pinIndexParsing() {
        // group pins: a number in range, else pin 0
        assertEquals(3, CommonGraphics.parsePinIndex("3"));
        assertEquals(0, CommonGraphics.parsePinIndex("x"));
        assertEquals(0, CommonGraphics.parsePinIndex(String.valueOf(CommonGraphics.pinCount)));
        assertEquals(0, CommonGraphics.parsePinIndex("-1"));
        // bookmark pins and colour-button tags: -1 (no pin) is kept, anything out of range is -1
        assertEquals(-1, CommonGraphics.parsePinIndexLenient("-1"));
        assertEquals(5, CommonGraphics.parsePinIndexLenient("5"));
        assertEquals(-1, CommonGraphics.parsePinIndexLenient(""));
        assertEquals(-1, CommonGraphics.clampPinIndex((short) CommonGraphics.pinCount));
        assertEquals(CommonGraphics.pinCount - 1, CommonGraphics.clampPinIndex((short) (CommonGraphics.pinCount - 1)));
        assertEquals(CommonGraphics.pinCount, CommonGraphics.pinAnchorBytes.length / 2);
    }

    @Test
    public void pathJoining() {
        String dir = "/sd/chizroid";
        assertEquals(dir + File.separator + "WVP1", PathUtil.DialogUtil.concat(new StringBuilder().append(dir), File.separator, "WVP1"));
        assertEquals("bookmark7.gpx", DialogUtil.joinName("bookmark", 7, ".gpx"));
        // a builder given first is appended to, so a caller that keeps it sees the parts
        StringBuilder query = new StringBuilder("?a=1");
        assertSame(query, PathUtil.DialogUtil.appendRange(query.append("&xs="), 10, "&ys=", 20, "&xe="));
        assertEquals("?a=1&xs=10&ys=20&xe=", query.toString());
        assertEquals("content://dmap_upload.dp.example/q", PathUtil.DialogUtil.joinUri("content://dmap_upload.dp.example/", "q"));
        assertEquals("MM=2", TextBuilder.StringUtil.e("MM=", 2));
        assertEquals(7, PathUtil.NumUtil.parseIntDef("x", 7));
        assertEquals(12L, PathUtil.NumUtil.parseLongDef("12", 0L));
    }
}
