package common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .build();
        service.startForeground(notificationId, notification);
    }
}
