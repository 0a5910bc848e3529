/*
 * A started, not bound, foreground service whose only job is to keep an ongoing notification
 * posted while it runs. onStartCommand raises the static isRunning flag, records a true
 * notification status in the private "lcex_preferences" file, and enters the foreground. onDestroy
 * reverses both. Tapping the notification reopens ActivityMain with a boolean extra and
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package scd.lcexpro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class LcexService extends Service {

    private static final String LCEX_CHANNEL_ID = "CHANNEL_LC";
    private static final String LCEX_PREFS_FILE = "lcex_preferences";
    private static final String LCEX_NOTIFICATION_STATUS = "lcex_notification_status";
    private static final String LCEX_NOTIFICATION_INDEX = "lcex_notification_index";
    private static final int LCEX_NOTIFICATION_ID = 1110;
    /**
     * Static and in-process, so other classes can check it without binding. It is true from
     * onStartCommand until onDestroy.
     */
    public static boolean isRunning = false;

    private NotificationManager nm;
    private SharedPreferences pref;

    @Override
    public void onCreate() {
        // pref must exist before onStartCommand, because the notification code reads and writes
        // it.
        pref = getSharedPreferences(LCEX_PREFS_FILE, MODE_PRIVATE);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        generateNotificationAndStartForeground();
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which is harmless because it is not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        cancelNotification();
    }

    private void generateNotificationAndStartForeground() {
        pref.edit().putBoolean(LCEX_NOTIFICATION_STATUS, true).commit();
        Notification notification = null;
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final String title = "Logcat Extreme Pro";
        long displayTime = System.currentTimeMillis();
        String contentText = "";
        // Selects the notification text. Only index 0 gives non-empty text; indices 1 to 3 and any
        // other value leave it empty.
        int notificationIndex = pref.getInt(LCEX_NOTIFICATION_INDEX, 0);

        if (notificationIndex == 0) contentText = "Task in progress... click to open";
        if (notificationIndex == 1) contentText = "";
        if (notificationIndex == 2) contentText = "";
        if (notificationIndex == 3) contentText = "";

        Intent intent = new Intent(this, ActivityMain.class);
        intent.putExtra("scd.lcexpro.service_extra", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is added only on API 23 and above. FLAG_CANCEL_CURRENT replaces any
        // earlier PendingIntent for request code 0.
        int pendingIntentFlag = Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ? PendingIntent.FLAG_CANCEL_CURRENT : (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, pendingIntentFlag);

        // Notification channels exist from API 26. Up to API 25 a channel-less compat builder is
        // used, and above that a silent, non-vibrating channel is created first.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            notification = new NotificationCompat.Builder(this)
                    .setWhen(displayTime)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .build();

        } else {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(LCEX_CHANNEL_ID, LCEX_CHANNEL_ID, importance);
            channel.setDescription(LCEX_CHANNEL_ID);
            channel.setSound(null, null);
            channel.enableVibration(false);
            nm.createNotificationChannel(channel);
            notification = new Notification.Builder(this, LCEX_CHANNEL_ID)
                    .setWhen(displayTime)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .build();
        }
        // Marks the notification ongoing, so the user cannot swipe it away while the service runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // From API 34, startForeground is called with an explicit foreground service type, here
        // the special-use type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(LCEX_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(LCEX_NOTIFICATION_ID, notification);
        }
    }


    /**
     * nm is fetched again here because it is null if the service is destroyed before
     * onStartCommand ever ran.
     */
    private void cancelNotification() {
        pref.edit().putBoolean(LCEX_NOTIFICATION_STATUS, false).commit();
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(LCEX_NOTIFICATION_ID);
    }

}
