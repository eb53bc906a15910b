/*
 * Keeps the name, description and icon URI passed in and returns them to the host in one
 * ContentValues map, together with the settings activity's class name and this app's package name.
 */
package smartwatch;

import android.content.ContentValues;
import android.content.Context;

import com.selrovio.chizroid.smart.SwSettingAct;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

/**
 * What the extension registers with the SmartWatch host app: its name, description, icon and
 * settings screen.
 */
public final class SmartWatchRegistration extends RegistrationInformation {
    private final Context context;
    private final String name;
    private final String description;
    private final String iconUri;

    public SmartWatchRegistration(Context context, String name, String description, String iconUri) {
        this.context = context;
        this.name = name;
        this.description = description;
        this.iconUri = iconUri;
    }

    @Override
    public ContentValues getExtensionRegistrationConfiguration() {
        ContentValues values = new ContentValues();
        // The settings screen is given as SwSettingAct's fully qualified class name, not as a
        // Class object.
        values.put("configurationActivity", SwSettingAct.class.getName());
        values.put("name", name);
        values.put("description", description);
        // Only the large-icon key is filled; no other icon size is set.
        values.put("iconLargeUri", iconUri);
        // The package name comes from the Context rather than from a constructor argument.
        values.put("packageName", context.getPackageName());
        return values;
    }
}
