/*
 * Helpers for the app's notifications: putting a service in the foreground with an ongoing
 * low-importance notification, reading whether notifications are enabled, and sending the user to
 * the system settings for them. checkNotificationEnabled builds on the other two, showing its
 * dialog only when isNotificationEnabled is false and opening the settings from its confirm
 * button.
 */
package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.blankj.utilcode.util.NotificationUtils;
import com.blankj.utilcode.util.Utils;

import com.selremex.pay.R;

public final class NotificationHelper {
    private NotificationHelper() {
    }

    /**
     * Posts the service's ongoing notification on its own channel and puts the service in the
     * foreground with it.
     */
    public static void showForegroundNotification(Service service, String channelId, String channelName,
                                                  int notificationId, String title, String text) {
        // Channels exist only from Android 8.0; on older versions the compat builder ignores the
        // channel id and posts without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW shows the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .build();
        // startForeground needs a non-zero id; posting again with the same id replaces this
        // notification.
        service.startForeground(notificationId, notification);
    }

    public static boolean isNotificationEnabled() {
        return NotificationUtils.areNotificationsEnabled();
    }

    /** Opens the system's notification settings of this app. */
    public static void launchAppNotificationsSettings() {
        Context app = Utils.getApp();
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, which has no task of its own.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    /**
     * When the app's notifications are off, asks the user to turn them on: the confirm button
     * opens the notification settings, the other two close the dialog.
     */
    public static void checkNotificationEnabled(Activity activity, String message, String btnConfirm,
                                                String btnCancel, String btnNeu) {
        if (isNotificationEnabled()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(btnConfirm, (dialog, which) -> launchAppNotificationsSettings())
                .setNegativeButton(btnCancel, null)
                .setNeutralButton(btnNeu, null)
                .show();
    }
}
