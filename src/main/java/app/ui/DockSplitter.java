package app.ui;

import android.content.Context;
import android.graphics.Canvas;

import com.selrovio.chizroid.DispSettingAct;

/**
 * Places a pane against one edge of the viewport. The pane size is MapOverlay.tileCacheSize and the
 * live side is MapOverlay.pendingState, using the same 0 to 3 codes as dockSide. Settings 110 and
 * 111 hold the side for landscape and portrait, and 103 holds the size.
 */
public final class DockSplitter {
    /** Used to read and store the settings. */
    public final Context context;
    /** The viewport width in pixels. */
    public int width;
    /** The viewport height in pixels. */
    public int height;
    /** The x-coordinate of the dragged marker. */
    public int positionX;
    /** The y-coordinate of the dragged marker. */
    public int positionY;
    /** The dock side chosen by dragging: 0=top, 1=bottom, 2=left, 3=right. */
    public int dockSide;
    /** Scratch buffer used to compute the split point. */
    public final int[] scratchPoint;
    /** Canvas offsets and sizes of the pane and of the remaining area, set by layoutPane. */
    public int anchorX;
    public int anchorY;
    public int clipWidth;
    public int clipHeight;
    public int contentHeight;
    public int contentWidth;
    public int offsetX;
    public int offsetY;
    /** The center point of the viewport. */
    public final int[] center;

    public DockSplitter(Context context) {
        this.center = new int[2];
        this.scratchPoint = new int[2];
        this.context = context;
    }

    /** Moves the marker by the drag delta and snaps the dock side when it comes near an edge. */
    public final void moveBy(int dx, int dy) {
        // The marker moves against the delta. A vertical snap is checked first and wins: moving up
        // into the top 20% docks top, and moving down past 60% docks bottom. Left and right work
        // the same way for x. Example: height 1000, size 150: y below 200 while moving up puts the
        // marker at y 75, side 0.
        int half = MapOverlay.tileCacheSize / 2;
        int newX = positionX - dx;
        int newY = this.positionY - dy;
        this.positionX = newX;
        this.positionY = newY;
        double limit;
        if (dy > 0) {
            limit = (double) this.height;
            Double.isNaN(limit);
            if (newY < limit * 0.2D) {
                this.positionY = half;
                this.dockSide = 0;
                // Every exit clamps the marker to the range 0 to viewport size minus half the pane
                // size.
                this.positionY = Math.max(0, Math.min(this.height - half, this.positionY));
                this.positionX = Math.max(0, Math.min(this.width - half, this.positionX));
                return;
            }
        }

        if (dy < 0) {
            limit = (double) this.height;
            Double.isNaN(limit);
            if ((double) this.positionY > limit * 0.6D) {
                this.positionY = this.height - half;
                this.dockSide = 1;
                this.positionY = Math.max(0, Math.min(this.height - half, this.positionY));
                this.positionX = Math.max(0, Math.min(this.width - half, this.positionX));
                return;
            }
        }

        if (dx > 0) {
            limit = (double) this.width;
            Double.isNaN(limit);
            if ((double) this.positionX < limit * 0.2D) {
                this.positionX = half;
                this.dockSide = 2;
                this.positionY = Math.max(0, Math.min(this.height - half, this.positionY));
                this.positionX = Math.max(0, Math.min(this.width - half, this.positionX));
                return;
            }
        }

        if (dx < 0) {
            limit = (double) this.width;
            Double.isNaN(limit);
            if ((double) this.positionX > limit * 0.6D) {
                this.positionX = this.width - half;
                this.dockSide = 3;
            }
        }

        this.positionY = Math.max(0, Math.min(this.height - half, this.positionY));
        this.positionX = Math.max(0, Math.min(this.width - half, this.positionX));
    }

    /** Changes the pane size by the drag delta, kept between 80 and the viewport size minus one. */
    public final void resizeBy(int dx, int dy) {
        // For right and bottom a positive delta grows the pane; for left and top it shrinks it.
        // The clamp applies the lower bound last, so on a viewport narrower than 81 px the size is
        // still 80.
        int side = MapOverlay.pendingState;
        int size = MapOverlay.tileCacheSize;
        if (side != 0 && side != 1) {
            MapOverlay.tileCacheSize = side == 3 ? size + dx : size - dx;
            MapOverlay.tileCacheSize = Math.max(80, Math.min(this.width - 1, MapOverlay.tileCacheSize));
        } else {
            MapOverlay.tileCacheSize = side == 1 ? size + dy : size - dy;
            MapOverlay.tileCacheSize = Math.max(80, Math.min(this.height - 1, MapOverlay.tileCacheSize));
        }
    }

    /** Returns the viewport center, or the center of the area beside the pane when requested. */
    public final int[] getSplitPoint(boolean useSplitPoint) {
        // Both results are arrays owned by this object, and the next call overwrites the scratch
        // one, so callers that keep it must copy it. Example: width 1000, size 300 docked left
        // gives x 650, the middle of the 700 px beside the pane.
        int[] source = this.center;
        if (!useSplitPoint) {
            return source;
        } else {
            int side = MapOverlay.pendingState;
            int size = MapOverlay.tileCacheSize;
            int startX;
            int startY;
            if (side != 0 && side != 1) {
                startX = 0 + (this.width - size) / 2;
                startY = 0 + source[1];
            } else {
                startX = 0 + source[0];
                startY = 0 + (this.height - size) / 2;
            }

            if (side == 0) {
                startY += size;
            } else if (side == 2) {
                startX += size;
            }

            this.scratchPoint[0] = startX;
            this.scratchPoint[1] = startY;
            return this.scratchPoint;
        }
    }

    /** Draws the marker bar at the dragged position. */
    public final void drawSplitLine(Canvas canvas) {
        // The bar is as thick as the pane size, centered on the marker, and spans the whole
        // viewport.
        float half = (float) MapOverlay.tileCacheSize / 2.0F;
        int side = this.dockSide;
        if (side != 0 && side != 1) {
            float x = (float) this.positionX;
            canvas.drawRect(x - half, 1.0F, x + half, this.height - 1, ui.MapState.yellowPaint);
        } else {
            float y = (float) this.positionY;
            canvas.drawRect(1.0F, y - half, this.width - 1, y + half, ui.MapState.yellowPaint);
        }
    }

    /** Stores the dragged dock side for the current orientation. */
    public final void saveSplitPosition() {
        MapOverlay.showCompass = false;
        // Width equal to height counts as portrait, matching setBounds. The dragged side becomes
        // the live side at once.
        int key = this.width > this.height ? 110 : 111;
        String value = String.valueOf(this.dockSide);
        DispSettingAct.putStringSetting(key, this.context, value);
        MapOverlay.pendingState = this.dockSide;
    }

    public final void saveSplitSize() {
        MapOverlay.showLocate = false;
        String value = String.valueOf(MapOverlay.tileCacheSize);
        boolean debug = DispSettingAct.debugEnabled;
        DispSettingAct.putStringSetting(103, this.context, value);
        // The size is read back through the settings store, and a result below 2 falls back to
        // 150.
        int stored = DispSettingAct.getIntSetting(this.context, 103, 150);
        if (stored < 2) {
            stored = 150;
        }

        MapOverlay.tileCacheSize = stored;
    }

    /** Returns whether the point lies inside the pane. */
    public final boolean isPastLimit(int x, int y) {
        int side = MapOverlay.pendingState;
        int size = MapOverlay.tileCacheSize;
        double limit;
        // Top and left count a point as inside only below 95% of the size. Bottom and right use
        // the viewport size minus 105% of the size. Example: top, size 200 means y below 190.
        if (side == 0) {
            limit = size;
            Double.isNaN(limit);
            if ((double) y < limit * 0.95D) {
                return true;
            }
        }

        if (side == 1) {
            int viewHeight = this.height;
            double paneSize = size;
            Double.isNaN(paneSize);
            limit = viewHeight;
            Double.isNaN(limit);
            if ((double) y > limit - paneSize * 1.05D) {
                return true;
            }
        }

        if (side == 2) {
            limit = size;
            Double.isNaN(limit);
            if ((double) x < limit * 0.95D) {
                return true;
            }
        }

        if (side == 3) {
            int viewWidth = this.width;
            double paneSize = size;
            Double.isNaN(paneSize);
            limit = viewWidth;
            Double.isNaN(limit);
            if ((double) x > limit - paneSize * 1.05D) {
                return true;
            }
        }

        return false;
    }

    /** Returns whether the point is close to the pane edge. */
    public final boolean isNearSplit(int x, int y) {
        int side = MapOverlay.pendingState;
        int size = MapOverlay.tileCacheSize;
        // The tolerance is 8% of the pane size, so size 200 gives 16 px on either side of the
        // edge.
        float tolerance = (float) size * 0.08F;
        return side == 0 && Math.abs(y - size) < tolerance
                || side == 1 && Math.abs(y - (this.height - size)) < tolerance
                || side == 2 && Math.abs(x - size) < tolerance
                || side == 3 && Math.abs(x - (this.width - size)) < tolerance;
    }

    /** Draws the pane edge line, then moves and clips the canvas to the area beside the pane. */
    public final void clipToPane(Canvas canvas) {
        int side = MapOverlay.pendingState;
        if (side != 0 && side != 1) {
            float x = this.anchorX;
            // The line is yellow while showLocate is set and red otherwise; saveSplitSize clears
            // the flag.
            canvas.drawLine(x, 1.0F, x, this.height - 1, MapOverlay.showLocate ? ui.MapState.yellowPaint : ui.MapState.redPaint);
        } else {
            float y = this.anchorY;
            canvas.drawLine(1.0F, y, this.width - 1, y, MapOverlay.showLocate ? ui.MapState.yellowPaint : ui.MapState.redPaint);
        }
        // layoutPane has already translated by the offsets, so this net moves the origin to
        // (anchorX, anchorY), the corner of the area beside the pane. Call layoutPane first on the
        // same canvas.
        canvas.translate(anchorX - offsetX, anchorY - offsetY);
        canvas.clipRect(0, 0, clipWidth, clipHeight);
    }

    /** Computes the offsets and sizes for the current dock side and moves the canvas to the pane. */
    public final void layoutPane(Canvas canvas) {
        int side = MapOverlay.pendingState;
        int size = MapOverlay.tileCacheSize;
        this.offsetX = side == 3 ? this.width - size : 0;
        this.offsetY = side == 1 ? this.height - size : 0;
        this.anchorX = side == 2 ? size : 0;
        this.anchorY = side == 0 ? size : 0;
        // contentHeight is assigned before clipHeight because, for top and bottom, clipHeight is
        // height minus contentHeight. Example: bottom, height 1000, size 300 gives offsetY 700 and
        // clip height 700.
        this.contentHeight = side != 0 && side != 1 ? this.height : size;
        this.contentWidth = side != 2 && side != 3 ? this.width : size;
        this.clipWidth = side != 2 && side != 3 ? this.width : this.width - size;
        this.clipHeight = side != 0 && side != 1 ? this.height : this.height - contentHeight;
        canvas.translate(this.offsetX, this.offsetY);
    }

    /** Stores the viewport size and center and loads the dock side for the orientation. */
    public final void setBounds(int width, int height) {
        this.width = width;
        this.height = height;
        int[] center = this.center;
        center[0] = width / 2;
        center[1] = height / 2;

        int defaultSide = 0;
        int key;
        // Landscape defaults to the left side; portrait and square default to the top.
        if (width > height) {
            defaultSide = 2;
            key = 110;
        } else {
            key = 111;
        }

        MapOverlay.pendingState = DispSettingAct.getIntSetting(this.context, key, defaultSide);
    }

    public final void resetPosition() {
        int side = MapOverlay.pendingState;
        int half = MapOverlay.tileCacheSize / 2;

        // showCompass is set here and cleared again by saveSplitPosition. Side values other than 0
        // to 2 fall through to the right side.
        MapOverlay.showCompass = true;
        if (side == 0) {
            this.positionX = this.width / 2;
            this.positionY = half;
        } else if (side == 1) {
            this.positionX = this.width / 2;
            this.positionY = this.height - half;
        } else if (side == 2) {
            this.positionX = half;
            this.positionY = this.height / 2;
        } else {
            this.positionX = this.width - half;
            this.positionY = this.height / 2;
        }
        this.dockSide = MapOverlay.pendingState;
    }
}
