/*
 * Runs a foreground service that shows a persistent notification and, while the app is in the
 * background, keeps a 3-second main-thread tick going. startForegroundTask stores the title and
 * text in static fields before starting the service, and onStartCommand reads them, falling back
 * to string resources when no title was given. onCreate registers an app-status listener: going to
 * the background restarts the tick and returning to the foreground cancels it. serviceIsLive gates
 * each re-post, so onDestroy clearing it, cancelling the callback and unregistering the listener
 * ends the cycle.
 */
package com.selremex.pay.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;

import resource.StringIds;

import common.NotificationHelper;

import util.ThreadUtil;

public class AppForegroundService extends Service {
    /**
     * Set true in onCreate and false in onDestroy; delayTask checks it before each re-post.
     */
    public boolean serviceIsLive = false;
    /**
     * Static so it can be set before the service instance exists; it keeps the last value passed
     * and is never cleared.
     */
    public static String contentTitle;
    public static String contentText;
    private Utils.OnAppStatusChangedListener appStatusListener;

    public final void restartDelayTask() {
        // Removing any pending post first keeps repeated background events from stacking several
        // parallel 3-second chains.
        cancelDelayTask();
        delayTask.run();
    }

    public final void cancelDelayTask() {
        // Removes only posts of this Runnable from the main handler; a run already in progress is
        // not affected.
        ThreadUtil.getMainHandler()
                .removeCallbacks(delayTask);
    }

    // Re-posts itself every 3 seconds while the service is alive.
    public final Runnable delayTask = new Runnable() {
        @Override
        public void run() {
            // Once the service is destroyed the next run posts nothing, so the chain stops on its
            // own.
            if (serviceIsLive) {
                ThreadUtil.runOnUiThreadDelayed(delayTask, 3000L);
            }
        }
    };

    public static void startForegroundTask(Context context, String contentTitle, String contentText) {
        try {
            Intent intent = new Intent(context, AppForegroundService.class);
            AppForegroundService.contentTitle = contentTitle;
            AppForegroundService.contentText = contentText;
            // From Android O, a background app must use startForegroundService to start a service
            // that will run in the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception ignored) {
        }
    }

    public static void stopForegroundTask(Context context) {
        try {
            context.stopService(new Intent(context, AppForegroundService.class));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        serviceIsLive = true;
        // The listener is kept in a field so onDestroy can unregister the same instance.
        AppUtils.registerAppStatusChangedListener(appStatusListener = new Utils.OnAppStatusChangedListener() {
            @Override
            public void onForeground(Activity activity) {
                cancelDelayTask();
            }

            @Override
            public void onBackground(Activity activity) {
                restartDelayTask();
            }
        });
    }

    @Override
    public void onDestroy() {
        try {
            // The flag is cleared before the cancel, so a tick already running cannot post again.
            serviceIsLive = false;
            cancelDelayTask();
            AppUtils.unregisterAppStatusChangedListener(appStatusListener);
        } catch (Exception ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String contentTitle = AppForegroundService.contentTitle;
        String contentText = AppForegroundService.contentText;
        // The text falls back only with the title, so a non-null title with a null text keeps the
        // null text.
        if (contentTitle == null) {
            contentTitle = getString(StringIds.foregroundTitle, AppUtils.getAppName());
            contentText = getString(StringIds.foregroundText);
        }
        // Uses notification id 101 on the channel channel_foreground, so each start command
        // refreshes the same notification.
        NotificationHelper.showForegroundNotification(this, "channel_foreground", "Foreground", 101, contentTitle, contentText);
        return super.onStartCommand(intent, flags, startId);
    }
}
