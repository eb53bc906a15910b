/*
 * Callback that receives an int code and a Rect to act on.
 */
package app.ui;

import android.graphics.Rect;

public interface RectHandler
{
	public void handleRect(int i, Rect r);
}
