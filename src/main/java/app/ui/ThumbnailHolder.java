/*
 * Holds the image views of a row's thumbnail slots, found through the fixed id table, and clears
 * them or changes their visibility together.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import com.selrovio.chizroid.R;

public final class ThumbnailHolder {
   public final int count;
   public final ImageView[] thumbs;
   public static final int[] thumbIds = new int[]{R.id.img_thumb, R.id.img_thumb2, R.id.img_thumb3, R.id.img_thumb4, R.id.img_thumb5, R.id.img_thumb6, R.id.img_thumb7, R.id.img_thumb8, R.id.img_thumb9, R.id.img_thumb10, R.id.img_thumb11, R.id.img_thumb12, R.id.img_thumb13, R.id.img_thumb14, R.id.img_thumb15, R.id.img_thumb16, R.id.img_thumb17, R.id.img_thumb18, R.id.img_thumb19, R.id.img_thumb20};

   /**
    * thumbCount must not exceed the 20 ids in thumbIds; the first thumbCount ids are looked up in
    * container.
    */
   public ThumbnailHolder(View container, int thumbCount) {
      this.count = thumbCount;
      this.thumbs = new ImageView[thumbCount];

      for(int i = 0; i < thumbCount; ++i) {
         int id = thumbIds[i];
         View v = container.findViewById(id);
         this.thumbs[i] = (ImageView)v;
      }

   }

   public final void clearThumbnails() {
      int i = 0;

      for(int n = this.count; i < n; ++i) {
         this.thumbs[i].setImageBitmap(null);
      }

   }

   /**
    * Bitmaps are dropped before the new visibility is applied, so a slot that is shown again
    * starts empty.
    */
   public final void setThumbsVisibility(int visibility) {
      int i = 0;

      for(int n = this.count; i < n; ++i) {
         ImageView thumb = this.thumbs[i];
         thumb.setImageBitmap(null);
         thumb.setVisibility(visibility);
      }

   }
}
