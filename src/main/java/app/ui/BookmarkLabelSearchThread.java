/*
 * Runs the bookmark label collision pass off the UI thread. Each bookmark becomes a screen
 * rectangle sized from its label text, and later labels overlapping a kept label are collected as
 * indexes. That set is swapped into shared overlay state under the map lock. The work is dropped
 * whenever the shared label offset no longer equals the value this thread was started with.
 */
package app.ui;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;

import java.util.HashSet;

// Finds bookmark labels that overlap an earlier label and publishes their indexes in MapOverlay.pendingTiles.
public final class BookmarkLabelSearchThread extends Thread {

    public final int mode;
    public final MainAct act;
    /**
     * Screen offset subtracted from the mode-0 projected pixels.
     */
    public final int matrixX,matrixY;
    public final int xbase,ybase;
    /**
     * For a mode other than 0, coordinates map linearly: x pixel is znx*(x-znxDemo)/dnxDemo and y
     * pixel is zny*(znyDemo-y)/dnyDemo, so y is flipped.
     */
    public final int znx,znxDemo,dnxDemo,zny,znyDemo,dnyDemo;
    public final float textScale;
    public final int labelOffset;
    public final int z;
    public final long startTime;

    public BookmarkLabelSearchThread(MainAct act, int mode, int z, int matrixX, int matrixY, int xbase, int ybase,
                                     int znx,int znxDemo,int dnxDemo,int zny,int znyDemo,int dnyDemo,
                                     float textScale, int labelOffset, long startTime) {
        this.act = act;
        this.mode = mode;
        this.z = z;
        this.matrixX = matrixX;
        this.matrixY = matrixY;
        this.xbase = xbase;
        this.ybase = ybase;
        this.znx = znx;
        this.znxDemo = znxDemo;
        this.dnxDemo = dnxDemo;
        this.zny = zny;
        this.znyDemo = znyDemo;
        this.dnyDemo = dnyDemo;
        this.textScale = textScale;
        this.labelOffset = labelOffset;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        try {
            if(act.bookmarkList == null || act.bookmarkList.isEmpty()) {
                return;
            }

            final int len = act.bookmarkList.size();
            final LabelRect[] rects = new LabelRect[len];
            // Label height in map pixels: the label text size divided by the current scale.
            final float x_rate = CommonGraphics.labelTextSize / textScale;
            HashSet<Integer> skipSet = new HashSet<Integer>();
            int[] xyPixel = new int[2];

            for(int i=0; i<len; i++) {
                // colorIndexes and colorIndexes2 give each bookmark's coordinates and menuLabels
                // its text; each must hold at least len entries.
                int x = act.colorIndexes[i];
                int y = act.colorIndexes2[i];
                long xPixel, yPixel;
                if(mode == 0) {
                    GeoUtil.latLonToPixel(x, y, z, xyPixel);
                    xPixel = xyPixel[0] - matrixX;
                    yPixel = xyPixel[1] - matrixY;
                } else {
                    x += xbase;
                    y += ybase;
                    // Example: znx=256, x=150, znxDemo=100, dnxDemo=50 gives 256*50/50=256; the
                    // long cast keeps the product from overflowing int.
                    xPixel = (long)znx * (x - znxDemo) / dnxDemo;
                    yPixel = (long)zny * (znyDemo - y) / dnyDemo;
                }

                // Half the label width in scaled pixels, so the box is centred on the bookmark's
                // x.
                float x_padding = CommonGraphics.pinStrokePaint.measureText(act.menuLabels[i]) / textScale / 2;
                rects[i] = new LabelRect(yPixel, xPixel - x_padding
                        , x_rate + yPixel, xPixel + x_padding);

                // Checked per bookmark so that a changed offset stops the pass early without
                // publishing.
                if(MapOverlay.labelOffset != labelOffset) {
                    CyberJpMapView.log("Interrupted-A BookmarkLabelSkipSearch");
                    return;
                }
            }

            // Greedy pass in which a skipped label never hides others: if A overlaps B and B
            // overlaps C but A misses C, only B is skipped and A and C both stay.
            for(int i=0; i<len; i++) {
                if(skipSet.contains(i)) {
                    continue;
                }
                for(int j=i+1; j<len; j++) {
                    LabelRect rect = rects[i];
                    LabelRect other = rects[j];
                    // An inclusive interval test, so boxes that only touch at an edge count as
                    // overlapping; the third case catches rect spanning other entirely.
                    boolean xOverlap = (rect.left >= other.left && rect.left <= other.right)
                            || (rect.right >= other.left && rect.right <= other.right)
                            || (rect.left <= other.left && rect.right >= other.right);
                    if(!xOverlap) {
                        continue;
                    }
                    boolean yOverlap = (rect.top >= other.top && rect.top <= other.bottom)
                            || (rect.bottom >= other.top && rect.bottom <= other.bottom)
                            || (rect.top <= other.top && rect.bottom >= other.bottom);
                    if(yOverlap) {
                        skipSet.add(j);
                    }
                }
            }

            if(MapOverlay.labelOffset != labelOffset) {
                CyberJpMapView.log("Interrupted-B BookmarkLabelSkipSearch");
                return;
            }

            // The set is replaced whole under the map lock, and this thread does not touch it
            // afterwards.
            synchronized (ui.MapState.lock) {
                MapOverlay.pendingTiles = skipSet;
            }

            if(MainAct.debugMode) {
                final long consumedTime = System.currentTimeMillis() - startTime;
                CyberJpMapView.log("Finish startBookmarkLabelSkipSearch:" + skipSet.size() + ".msec=" + consumedTime);
            }
        } catch(Exception e) {
            if(MainAct.debugMode) {
                e.printStackTrace();
            }
            CyberJpMapView.log(e.toString());
        }
    }
}
