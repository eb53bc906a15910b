package app.ui;

import android.view.View;

/**
 * Single-method callback that receives the clicked View.
 */
public interface ViewClickHandler2 {
   void onClick(View view);
}
