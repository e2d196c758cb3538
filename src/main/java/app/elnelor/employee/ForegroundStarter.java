/*
 * Starts TrackingService in the foreground with the location service type, which SDK 29 and later
 * take as a third argument.
 */
package app.elnelor.employee;

import android.app.Notification;
import android.content.pm.ServiceInfo;

/** Foreground start of the tracking service on SDK 29 and later. */
final class ForegroundStarter {
    private ForegroundStarter() {}

    static void startForeground(TrackingService service, Notification notification) {
        service.startForeground(TrackingService.NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
