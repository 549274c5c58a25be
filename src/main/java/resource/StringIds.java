package resource;

import com.selremex.pay.R;

/**
 * String resources of the foreground notification; the title takes the app's name.
 */
public final class StringIds {
    /**
     * Resource IDs, not text; resolve the title with the app's name as its argument.
     */
    public static final int foregroundTitle = R.string.foreground_title;
    public static final int foregroundText = R.string.foreground_text;

    private StringIds() {
    }
}
