package com.syvonix.lib.applet.modules.applet_scope.bean

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.store.PrivacySetting

/** A scope an applet may ask for, and the user's answer to it. */
class AppletScopeBean private constructor(val scope: String, private val descRes: Int) {
    /**
     * Kept in memory only; AppletScopeManager loads and stores it.
     */
    var status = Status.UNDECIDED

    val isLocationBackgroundScope get() = scope == "scope.userLocationBackground"

    /**
     * Allowed only while in use still counts as allowed.
     */
    val isAllow get() = status == Status.ALLOW || status == Status.ALLOW_WHEN_USING

    fun getDesc(context: Context): String = context.getString(descRes)

    /** The purpose the applet's privacy setting states for the scope; null when it states none. */
    fun getDetailDesc(context: Context, privacySetting: PrivacySetting?, useAlternateWording: Boolean): String? {
        // Null when there is no privacy setting, no purposes, or none for this scope.
        val purpose = privacySetting?.scopePurposes?.get(scope) ?: return null
        // The alternate wording shows the purpose as stated; otherwise it goes into the string
        // resource's format.
        return if (useAlternateWording) purpose else context.getString(R.string.fin_applet_scope_purpose, purpose)
    }

    /** ALLOW_WHEN_USING: only while the applet is in use (the background-location scope's other choice). */
    enum class Status { UNDECIDED, ALLOW, ALLOW_WHEN_USING, DISALLOW }

    companion object {
        /**
         * Only these five scopes are known; getBean gives null for any other, which requestScope
         * treats as refused.
         */
        private val descs = mapOf(
            "scope.bluetooth" to R.string.fin_applet_scope_bluetooth,
            "scope.userLocation" to R.string.fin_applet_scope_user_location,
            "scope.userLocationBackground" to R.string.fin_applet_scope_user_location_background,
            "scope.camera" to R.string.fin_applet_scope_camera,
            "scope.record" to R.string.fin_applet_scope_record
        )

        /** A new, undecided bean for a known scope; null for any other. */
        @JvmStatic
        fun getBean(scope: String) = descs[scope]?.let { AppletScopeBean(scope, it) }
    }
}
