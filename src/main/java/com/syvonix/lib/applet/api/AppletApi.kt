package com.syvonix.lib.applet.api

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/** A plugin of applet APIs: [ApiManager] hands it the calls named in [apis]. */
abstract class AppletApi(val context: Context) {
    /**
     * Exact event names; a name that a plugin earlier in ApiManager's list also gives never
     * reaches this one.
     */
    abstract fun apis(): Array<String>

    abstract fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback)

    /**
     * ApiManager passes a callback that ignores results.
     */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent, callback: ICallback) {}

    open fun onCreate() {}

    open fun onDestroy() {}
}
