/*
 * Drives a relief preview from a SeekBar. Each progress change stores the new level in the static
 * CommonGraphics.reliefLevel, updates the label from a format string and redraws the image.
 * Because the level is static, other code that reads it sees the slider's latest value.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrovio.chizroid.MainAct;

public final class SeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener {
   public final TextView label;
   public final MainAct main;
   public final Bitmap bitmap;
   public final Bitmap scaledBitmap;
   public final Paint paint;
   public final ImageView imageView;

   public SeekBarListener(TextView label, MainAct main, Bitmap bitmap, Bitmap scaledBitmap, Paint paint, ImageView imageView) {
      this.label = label;
      this.main = main;
      this.bitmap = bitmap;
      this.scaledBitmap = scaledBitmap;
      this.paint = paint;
      this.imageView = imageView;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Runs on every change, including changes set from code, because fromUser is not checked.
      CommonGraphics.reliefLevel = progress;
      String text = this.main.getString(CommonGraphics.reliefLabelResId, new Object[]{Integer.valueOf(CommonGraphics.reliefLevel)});
      ViewUtil.setText(this.label, text);
      CommonGraphics.applyRelief(this.bitmap, this.scaledBitmap, this.paint, this.imageView, CommonGraphics.reliefLevel);
   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
