/*
 * Callback interface that delivers one CoordinateText result to onResult.
 */
package app.ui;

public interface ResultCallback2 {
   void onResult(CoordinateText text);
}
