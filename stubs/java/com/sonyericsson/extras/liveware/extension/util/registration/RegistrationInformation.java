// Stand-in for the Sony SmartExtension SDK's RegistrationInformation (not served): what an extension
// tells the host app about itself when it registers.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

public abstract class RegistrationInformation {
    public abstract ContentValues getExtensionRegistrationConfiguration();
}
