/*
 * ImageView meant to be placed as its own window through the system WindowManager, with the window
 * layout parameters fixed in the constructor. updatePosition derives the window's x and y from a
 * touch point plus location and minus the touch offsets; it only changes layoutParams and does not
 * itself apply them to the window manager.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.WindowManager;

public final class FloatingImageView extends android.widget.ImageView {
    public static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    public static final int overlayColor = Color.argb(128, 255, 255, 255);
    public final WindowManager windowManager;
    public final WindowManager.LayoutParams layoutParams;
    public int touchOffsetX;
    public int touchOffsetY;
    public boolean dragging = false;
    public final int[] location = new int[2];

    public FloatingImageView(Context ctx) {
        super(ctx);
        this.windowManager = (WindowManager) ctx.getSystemService("window");
        this.layoutParams = new WindowManager.LayoutParams();
        this.layoutParams.gravity = 51;
        this.layoutParams.height = -2;
        this.layoutParams.width = -2;
        this.layoutParams.flags = 920;
        this.layoutParams.format = -3;
        this.layoutParams.windowAnimations = 0;
    }

    public final void updatePosition(int x, int y) {
        // Example: x 100, location[0] 10 and touchOffsetX 30 give x 80; y 200, location[1] 50 and
        // touchOffsetY 40 give 190, because y is lifted a further 20 pixels.
        this.layoutParams.x = (x + this.location[0]) - this.touchOffsetX;
        this.layoutParams.y = ((y + this.location[1]) - this.touchOffsetY) - 20;
    }

}
