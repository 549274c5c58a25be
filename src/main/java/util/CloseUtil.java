package util;

import com.blankj.utilcode.util.CloseUtils;

import java.io.Closeable;

public final class CloseUtil {
    private CloseUtil() {
    }

    /** Closes each non-null argument; a failure to close is printed, not thrown. */
    public static void closeIO(Closeable... closeables) {
        // Unlike IoUtils.closeQuietly, failures are printed.
        CloseUtils.closeIO(closeables);
    }
}
