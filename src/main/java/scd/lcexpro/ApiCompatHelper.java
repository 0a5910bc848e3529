/*
 * Static pass-through helpers that forward permission requests, the permission-rationale check and
 * foreground-service starts to the activity or service passed in. The class keeps no state and
 * cannot be instantiated.
 */
package scd.lcexpro;

import android.app.Notification;

import scd.lcexpro.floating.StandOutWindow;

public final class ApiCompatHelper {
    // Prevents instantiation
    private ApiCompatHelper() {
    }

    // Calls 'Activity.requestPermissions'
    public static void requestPermissions(ActivityMain activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    // Calls 'Service.startForeground'
    @SuppressWarnings("SameParameterValue")
    public static void startForeground(LcexService service, int id, Notification notification, int flags) {
        // The flags value goes through unchanged as the foreground service type; this
        // three-argument platform overload exists from API level 29.
        service.startForeground(id, notification, flags);
    }

    // Calls 'Service.startForeground'
    @SuppressWarnings("SameParameterValue")
    public static void startForeground(StandOutWindow service, int id, Notification notification, int flags) {
        // Same forwarding as the LcexService overload, for a StandOutWindow.
        service.startForeground(id, notification, flags);
    }

    // Calls 'Activity.shouldShowRequestPermissionRationale'
    public static boolean shouldShowRequestPermissionRationale(ActivityMain activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
