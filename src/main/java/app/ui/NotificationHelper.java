package app.ui;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.selrovio.chizroid.R;

public final class NotificationHelper
{
    public static void createChannel(NotificationHelper obj, Activity ac)
    {
        NotificationManager nmgr = (NotificationManager)ac.getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance, with no lights and no vibration.
        NotificationChannel channel = new NotificationChannel("nc1", ac.getString(R.string.dsa_charton1), NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);
        try {
            // createNotificationChannel can't change the importance of a channel that already
            // exists, so the old channel is deleted first to make these settings apply. A
            // SecurityException leaves the existing channel as it is.
            nmgr.deleteNotificationChannel("nc1"); // delete old and re-create
            nmgr.createNotificationChannel(channel);
        }catch(SecurityException e) {
        }
    }
}
