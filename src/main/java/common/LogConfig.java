package common;

/**
 * The app's verbose-log switch, set from JavaScript.
 */
public final class LogConfig {
    /**
     * Off until set; all readers share one process-wide value.
     */
    public static boolean enabled = false;

    private LogConfig() {
    }
}
