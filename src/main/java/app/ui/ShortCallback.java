package app.ui;

/**
 * Callback that receives a single short value through accept.
 */
public interface ShortCallback {
   void accept(short value);
}
