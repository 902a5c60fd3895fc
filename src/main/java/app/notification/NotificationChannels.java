/*
 * Builds the app's notification channels and the Google Play services availability channel, finds
 * each one again by the same id, and sets a few channel options; NotificationChannel needs API 26
 * or higher. The create methods only return new objects, and the setters only change the object
 * they are given. A caller must pass the channel to NotificationManager.createNotificationChannel
 * for any of it to take effect, so setters run between create and register. The get methods return
 * null until a channel with that id has been registered.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;

/**
 * Notification-channel factories, lookups and setters.
 */
public abstract class NotificationChannels {

    /** Creates the rider_tracking channel. */
    public static NotificationChannel createTrackingChannel() {
        // Low importance: posted notifications show without sound or heads-up.
        return new NotificationChannel(
                "rider_tracking",
                "ส่งตำแหน่งระหว่างไปส่ง",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getTrackingChannel(NotificationManager notificationManager) {
        // The id must match the one in createTrackingChannel, or this lookup finds nothing.
        return notificationManager.getNotificationChannel("rider_tracking");
    }

    /** Creates the rider_watch channel. */
    public static NotificationChannel createWatchChannel() {
        return new NotificationChannel(
                "rider_watch",
                "พร้อมรับงาน (ป้ายถาวร)",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getWatchChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("rider_watch");
    }

    /**
     * The description can still be updated after registration by registering again with the same
     * id.
     */
    public static void setWatchDescription(NotificationChannel channel) {
        channel.setDescription("เสียงและสั่นเมื่อมีงานเปิดให้รับ ร้านส่งงานให้ หรือร้านยกเลิกงานในมือ");
    }

    /** Creates the rider_job_alert channel. */
    public static NotificationChannel createJobAlertChannel() {
        // High importance, unlike the two channels above, so alerts on this channel can make sound
        // and pop up.
        return new NotificationChannel(
                "rider_job_alert",
                "งานใหม่ / งานถูกยกเลิก",
                NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getJobAlertChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("rider_job_alert");
    }

    public static void enableLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    /** Creates the Google Play services availability channel. */
    public static NotificationChannel createAvailabilityChannel(String channelName) {
        return new NotificationChannel(
                "com.google.android.gms.availability",
                channelName,
                NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getAvailabilityChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("com.google.android.gms.availability");
    }

    public static void setLockscreenPrivate(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    public static void noOp() {
    }

    /**
     * Writes the public colorMode field directly, replacing whatever bits were there before.
     */
    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }
}
