package util;

import android.os.Build;

public final class RomUtil {
    private RomUtil() {
    }

    /** Whether the device is made or branded by Huawei. */
    public static boolean isHuawei() {
        // The constant comes first, so a null field gives false; case is ignored.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "huawei".equalsIgnoreCase(Build.BRAND);
    }
}
