package util;

import android.os.Handler;

import com.blankj.utilcode.util.ThreadUtils;

/**
 * Main-thread helpers; the delayed posts and getMainHandler share one Handler, so a posted task
 * can be removed again.
 */
public final class ThreadUtil {
    /**
     * Not instantiable; every member is static and only delegates to ThreadUtils.
     */
    private ThreadUtil() {
    }

    public static Handler getMainHandler() {
        return ThreadUtils.getMainHandler();
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        ThreadUtils.runOnUiThreadDelayed(runnable, delayMillis);
    }
}
