/*
 * Callback taking a context, an intent and two strings to launch with.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

public interface IntentLauncher {
    void launch(Context context, Intent i, String lastCat, String errMessage);
}
