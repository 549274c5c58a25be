package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * A later pair replaces an earlier one with the same key.
 */
object IntentUtils {
    /** An intent for [clazz] with each pair as a string extra (a null value as a null string). */
    fun createIntent(context: Context, clazz: Class<out Activity>, params: Array<out Pair<String, String?>>): Intent =
        Intent(context, clazz).apply { params.forEach { putExtra(it.first, it.second) } }
}
