package ioutil;

import com.blankj.utilcode.util.CloseUtils;

import java.io.Closeable;

public final class IoUtils {
    private IoUtils() {
    }

    /** Closes each non-null argument, ignoring any failure to close. */
    public static void closeQuietly(Closeable... closeables) {
        // With no arguments nothing is closed.
        CloseUtils.closeIOQuietly(closeables);
    }
}
