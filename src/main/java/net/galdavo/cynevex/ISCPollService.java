/*
 * Schedules and runs a periodic background job. setServiceAlarm arms or cancels a repeating
 * elapsed-realtime alarm whose PendingIntent starts this service. Each start then posts a
 * low-importance notification and enters the foreground on Android O and later, then stops itself.
 * Both the arming and cancelling paths build the same intent with request code 0, so cancelling
 * matches the alarm armed earlier.
 */
package net.galdavo.cynevex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

/**
 * The polling service. Started by the settings screen and by the repeating alarm; from Android O
 * it promotes itself to the foreground, then stops itself when the run is over.
 */
public class ISCPollService extends Service {

    /**
     * Re-creating a channel with an existing id does not duplicate it, so every start can register
     * it again.
     */
    private static final String CHANNEL_ID = "ISCPollService";
    /**
     * Must not be zero, because startForeground rejects a zero id.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Arms (isOn true) or cancels (isOn false) the repeating alarm that starts this service every
     * interval milliseconds. With now true the first alarm fires at once, else one interval later.
     */
    public static void setServiceAlarm(Context context, boolean isOn, int interval, boolean now) {
            Intent intent = new Intent(context, ISCPollService.class);
            PendingIntent pendingIntent;
            // From O a service started from the background must go foreground, so the alarm uses
            // getForegroundService, which pairs with startForeground in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                pendingIntent = PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            else
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (isOn) {
                    // An interval of 3600000 with now false puts the first trigger one hour after
                    // the current elapsed time. ELAPSED_REALTIME does not wake the device, so an
                    // alarm due during sleep fires on wake.
                    long first = SystemClock.elapsedRealtime() + (now ? 0 : interval);
                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, first, interval, pendingIntent);
            }
            else {
                    // Cancels both the alarm and the PendingIntent token itself, so a later lookup
                    // creates a fresh token.
                    alarmManager.cancel(pendingIntent);
                    pendingIntent.cancel();
            }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                            getString(R.string.polling), NotificationManager.IMPORTANCE_LOW));
                    Notification notification = new Notification.Builder(this, CHANNEL_ID)
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .setContentTitle(getString(R.string.polling))
                            .build();
                    // Must follow a getForegroundService start promptly, or the system stops the
                    // app.
                    startForeground(NOTIFICATION_ID, notification);
            }
            // What is polled is not part of this app yet, so the run is over here.
            stopSelf(startId);
            // The alarm starts the service again, so the system need not recreate it after killing
            // it.
            return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
            // Start-only service; binding is refused.
            return null;
    }
}
