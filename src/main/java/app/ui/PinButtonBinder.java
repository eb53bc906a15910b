/*
 * Applies a chosen pin value to an ImageButton. The button's tag becomes a new Pair of the value
 * as text and the old pair's second element, and its image becomes the matching pin drawable.
 */
package app.ui;

import android.widget.ImageButton;

import com.selrovio.chizroid.R;

public final class PinButtonBinder implements ShortCallback {
	public final ImageButton button;
	public final Pair pin;
	public PinButtonBinder(ImageButton button2, Pair pinImagePair) {
		button = button2;
		pin = pinImagePair;
	}

	@Override
	public void accept(short value) {
		Pair newPin = new Pair(String.valueOf(value), (Integer) pin.second);
		ImageButton button2 = button;
		button2.setTag(newPin);
		button2.setImageResource(
				value == -1 ? R.drawable.pin_none : CommonGraphics.pinDrawableIds[value]);
		return;
	}
}
