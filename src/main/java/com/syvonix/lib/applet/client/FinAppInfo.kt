package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.modules.common.gson

/**
 * What the store says of one applet, and where its package lies once fetched.
 */
class FinAppInfo(
    var appId: String? = null,
    /** "release" for published applets, otherwise one of [com.syvonix.lib.applet.modules.store.FinAppletType]. */
    var appType: String? = null,
    var finStoreConfig: FinStoreConfig = FinStoreConfig(),
) {
    var appTitle: String? = null
    var appAvatar: String? = null
    var appVersion: String? = null
    var md5: String? = null
    var ftpkgSha256: String? = null
    /** The package's URL at the store. */
    var ftpkgUrl: String? = null
    /** The fetched package on this device; null when it could not be fetched. */
    var appPath: String? = null
    var isLocalAssetsApplet: Boolean = false
    /** Local applets (from the app's assets or its own interface) have no authorization notice page. */
    var isLocalApplet: Boolean = false
    var isLocalInterfaceApplet: Boolean = false
    /** 2: the applet's privacy document (its own, else the default third-party one) is linked from its authorization notice. */
    var privacySettingType: Int = 0
    /** The applet asks for the system WebView rather than X5. */
    var isDisableTbs: Boolean = false
    var isOfflineWeb: Boolean = false
    /** A game applet runs in the framework's game frame. */
    var isGame: Boolean = false
    /**
     * Empty when the store names none, and still used in storage paths.
     */
    var frameworkVersion: String = ""
    var groupId: String? = null
    /**
     * Empty means no sub-packages, per [PackageManager.isSubpackage].
     */
    var packages: List<Package> = emptyList()
    /** Certificates of the applet's domains, as the store sends them with the info. */
    var domainCrts: List<DomainCrt>? = null
    /**
     * Set by [AppletApiManager.startApplet] from the app's parameters.
     */
    var startParams: StartParams? = null

    /**
     * The raw [appType], or empty when it is null.
     */
    fun getAppTypeText(context: Context): String = appType.orEmpty()

    /** A sub-package of the applet. */
    class Package(val name: String, val ftpkgUrl: String? = null)

    /** What the app starts the applet with. */
    class StartParams(val params: Map<String, String> = emptyMap()) {
        // The map is copied, so later changes to either map do not reach the other.
        fun deepCopy() = StartParams(HashMap(params))
    }

    /**
     * Covers every field, including [finStoreConfig] with all of its values.
     */
    fun toJson(): String = gson.toJson(this)
}
