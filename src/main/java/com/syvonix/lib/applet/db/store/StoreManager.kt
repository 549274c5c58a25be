package com.syvonix.lib.applet.db.store

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.modules.common.gson

/** An applet's privacy setting: its own privacy document, and the purpose it states for each scope. */
data class PrivacySetting(
    val customDocName: String? = null,
    val customDocUrl: String? = null,
    val scopePurposes: Map<String, String>? = null
)

/** The applets' privacy settings, by applet id. */
class PrivacySettingStore(application: Application) {
    private val preferences = application.getSharedPreferences("fin_applet_privacy_setting", Context.MODE_PRIVATE)

    /**
     * Null when nothing was saved for this applet.
     */
    fun getPrivacySetting(appId: String): PrivacySetting? =
        preferences.getString(appId, null)?.let { gson.fromJson(it, PrivacySetting::class.java) }

    /**
     * apply() writes to disk in the background, but a read right after already sees the new value.
     */
    fun savePrivacySetting(appId: String, privacySetting: PrivacySetting) =
        preferences.edit().putString(appId, gson.toJson(privacySetting)).apply()
}

/** The runtime's local stores. */
class StoreManager private constructor(private val privacySettingStore: PrivacySettingStore) {
    fun getPrivacySettingStore() = privacySettingStore

    companion object {
        @JvmStatic
        fun getInstance(application: Application) = StoreManager(PrivacySettingStore(application))
    }
}
