/*
 * Puts a service in the foreground with notification id 4101 and the location type, using the
 * three-argument startForeground added in API 29.
 */
package app.compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * The API 29+ foreground start of the tracking service, with the location type.
 */
public final class ForegroundCompat {
    public static void startLocationTracking(Service service, Notification notification) {
        service.startForeground(4101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
