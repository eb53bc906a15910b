/*
 * Plain holder pairing a button with a key string and a value string.
 */
package app.ui;

import android.widget.Button;

public final class ButtonItem {

    public Button button;
    public String key;
    public String value;
}
