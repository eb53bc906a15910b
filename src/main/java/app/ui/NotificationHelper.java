/*
 * Creates the low-importance notification channel nc1 and moves a service into the foreground with
 * a notification on it, recording that in ServiceLauncher.foregroundStarted.
 */
package app.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.ServiceLauncher;

public final class NotificationHelper
{
    /**
     * Deletes nc1 first because creating an existing channel does not change its importance,
     * lights or vibration; a SecurityException from either call is ignored, which can leave the
     * channel unchanged or absent.
     */
    public static void createChannel(NotificationHelper obj, Activity ac)
    {
        NotificationManager nmgr = (NotificationManager)ac.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("nc1", ac.getString(R.string.dsa_charton1), NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);
        try {
            nmgr.deleteNotificationChannel("nc1"); // delete old and re-create
            nmgr.createNotificationChannel(channel);
        }catch(SecurityException e) {
        }
    }

    /** Puts the service in the foreground with a low-importance notification on channel nc1. */
    public static void startForegroundNotification(Context ctx, int icon, String title, String text, int id, Service service)
    {
        NotificationManager nmgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // When nc1 already exists this call does not reset its settings, but it renames the
        // channel to title.
        nmgr.createNotificationChannel(new NotificationChannel("nc1", title, NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(ctx, "nc1").setSmallIcon(icon)
                .setContentTitle(title).setContentText(text).build();
        service.startForeground(id, n);
        ServiceLauncher.foregroundStarted = true;
    }

    public static void showNotificationOnService(Context ctx, int icon, String title, String text, int id, Service service)
    {
        startForegroundNotification(ctx, icon, title, text, id, service);
    }
}
