/*
 * Asks the launcher to pin a home-screen shortcut with the given id and label, the app icon and
 * the supplied intent. ShortcutManager pinning needs API level 26 or higher, and passing null as
 * the callback means the code gets no notice of whether the user accepted.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import com.selrovio.chizroid.R;

public final class ShortcutCreator implements IntentLauncher {
    @Override
    public final void launch(Context context, Intent intent, String title, String id) {
        ShortcutManager mgr = (ShortcutManager) context.getSystemService(
                Context.SHORTCUT_SERVICE);
        android.content.pm.ShortcutInfo info = new android.content.pm.ShortcutInfo
                .Builder(context, id)
                .setShortLabel(title)
                .setIcon(Icon.createWithResource(context,
                        R.drawable.icon))
                .setIntent(intent)
                .build();
        mgr.requestPinShortcut(info, null);
    }
}
