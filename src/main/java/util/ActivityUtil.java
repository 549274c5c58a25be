package util;

import com.blankj.utilcode.util.ActivityUtils;

public final class ActivityUtil {
    private ActivityUtil() {
    }

    /** Shows the device's home screen. */
    public static void startHomeActivity() {
        ActivityUtils.startHomeActivity();
    }

    /** Starts this app's launcher activity. */
    public static void startLauncherActivity() {
        // Starts the activity the launcher would start for this app's package.
        ActivityUtils.startLauncherActivity();
    }
}
