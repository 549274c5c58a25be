package com.syvonix.lib.applet.utils

import java.util.Locale

/**
 * Reads the default locale on each call, so a change shows on the next call.
 */
object LocaleUtil {
    /** The device's language as a tag, e.g. "en-US". */
    fun getLang(): String = Locale.getDefault().toLanguageTag()
}
