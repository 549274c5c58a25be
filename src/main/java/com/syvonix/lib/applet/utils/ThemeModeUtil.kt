/*
 * Resolves light or dark theming for applet screens from a UIConfig themeStyle value: 0 or a null
 * config forces light, 1 forces dark, and 2 follows the system or host. checkSystemThemeModeChange
 * compares the system night mode with the last value saved in the package's shared preferences,
 * and it sends onThemeUpdate to the applet service when the two differ. configActivityDarkMode
 * sets an activity-local AppCompat night mode, and in mode 2 it remembers the host's mode per
 * applet id so that later activities can reuse it.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.AppService
import org.json.JSONObject

object ThemeModeUtil {

    private const val TAG = "ThemeModeUtil"

    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_JSON_THEME = "__theme__"
    const val LIGHT = "light"
    const val DARK = "dark"
    private const val EVENT_NOTIFY_THEME_CHANGE = "onThemeUpdate"

    /**
     * Host night mode keyed by applet id. The home activity writes it in mode 2 and other
     * activities read it. Nothing here ever removes an entry.
     */
    private val hostNightModeMap = HashMap<String, Int>()

    @JvmStatic
    fun checkSystemThemeModeChange(context: Context, appService: AppService, appConfig: AppConfig) {
        // Returns early unless the applet enabled darkMode, so in that case no mode is stored
        // either.
        if (!appConfig.darkMode) return
        val currentThemeMode = getCurrentThemeMode(context)
        val storedThemeMode = getStoredThemeMode(context)
        // An empty stored value means nothing was saved before, so only the current mode is
        // stored. For example, stored light with the system now dark sends {"theme":"dark"}.
        if (storedThemeMode.isNotEmpty() && currentThemeMode != storedThemeMode) {
            appService.sendEvent(
                EVENT_NOTIFY_THEME_CHANGE, JSONObject().apply {
                    put("theme", currentThemeMode)
                }.toString()
            )
        }
        // Stored on every call so that the next call compares against this one.
        storeThemeMode(context, currentThemeMode)
    }

    @JvmStatic
    fun configActivityDarkMode(
        activity: AppCompatActivity,
        uiConfig: FinAppConfig.UIConfig?,
        homeAppId: String? = null
    ) {
        val nightMode = uiConfig.getThemeStyleMode()
        FLog.d(TAG, "activity:${activity.javaClass.simpleName} ; configActivityDarkMode: $nightMode ; uiConfig: ${gson.toJson(uiConfig)}")
        when (nightMode) {
            0 -> setLocalNightMode(activity, AppCompatDelegate.MODE_NIGHT_NO)
            1 -> setLocalNightMode(activity, AppCompatDelegate.MODE_NIGHT_YES)
            // The home activity takes hostAppNightMode from its intent, falling back to the
            // app-wide default, and records it under homeAppId, which must be non-null here. Other
            // activities look up the value by their fin_app_id extra.
            2 -> {
                val finalNightMode = if (activity is FinAppHomeActivity) {
                    val hostMode = activity.intent.getIntExtra(
                        "hostAppNightMode",
                        AppCompatDelegate.getDefaultNightMode()
                    )
                    hostNightModeMap[homeAppId!!] = hostMode
                    hostMode
                } else {
                    // Falls back to the app-wide default when no mode has been recorded for this
                    // id.
                    hostNightModeMap[activity.intent.getStringExtra("fin_app_id")] ?: AppCompatDelegate.getDefaultNightMode()
                }
                setLocalNightMode(activity, finalNightMode)
            }
        }
    }

    @JvmStatic
    fun getBottomSheetStyle(uiConfig: FinAppConfig.UIConfig?, context: Context): Int =
        if (isNeedSetDarkMode(uiConfig, context)) {
            R.style.FinAppletTheme_BottomSheet_Dark
        } else {
            R.style.FinAppletTheme_BottomSheet
        }

    @JvmStatic
    fun getCurrentThemeMode(context: Context): String {
        var theme = LIGHT
        // Keeps only the night bits of uiMode; undefined or unmatched values stay light.
        when(context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> theme = DARK
            Configuration.UI_MODE_NIGHT_NO -> theme = LIGHT
            Configuration.UI_MODE_NIGHT_UNDEFINED -> theme = LIGHT
        }
        return theme
    }

    @JvmStatic
    fun getNightModeString(uiMode: Int): String {
        var nightModeString = "Unknown"
        // Any value other than the three night constants stays "Unknown".
        when(uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> nightModeString = "YES"
            Configuration.UI_MODE_NIGHT_NO -> nightModeString = "NO"
            Configuration.UI_MODE_NIGHT_UNDEFINED -> nightModeString = "UNDEFINED"
        }
        return nightModeString
    }

    @JvmStatic
    fun getStoredThemeMode(context: Context): String {
        val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // Returns an empty string when nothing has been stored yet, and checkSystemThemeModeChange
        // treats that as no previous value.
        return preferences.getString(KEY_THEME_MODE, null) ?: ""
    }

    @JvmStatic
    fun getThemeModeConfig(context: Context, config: JSONObject): JSONObject? {
        // Returns null when the environment has no uiConfig, when config lacks __theme__, or when
        // the chosen dark or light object is missing.
        val uiConfig = FinAppEnv.finAppConfig.uiConfig ?: return null
        val configJson = config.optJSONObject(KEY_JSON_THEME) ?: return null
        return if (isNeedSetDarkMode(uiConfig, context)) {
            configJson.optJSONObject(DARK)
        } else {
            configJson.optJSONObject(LIGHT)
        }
    }

    internal fun FinAppConfig.UIConfig?.getThemeStyleMode(): Int {
        // A null receiver or a null themeStyle yields 0, the forced-light mode.
        return this?.let { it.themeStyle } ?: 0
    }

    /**
     * 使用 [isNeedSetDarkMode] 判断现在需要设置的主题模式或者[isThemeStyleAuto]判断是不是跟随系统。
     * 之前的版本此方法false代表设置为浅色，现在false是可以指定设置暗黑或者浅色
     */
    @JvmStatic
    @Deprecated(message = "使用 isNeedSetDarkMode 判断现在需要设置的主题模式或者isThemeStyleAuto判断是不是跟随系统。 之前的版本此方法false代表设置为浅色，现在false.是可以指定设置暗黑或者浅色")
    fun isAutoAdapterDarkMode(uiConfig: FinAppConfig.UIConfig?): Boolean {
        // True only when themeStyle is 2.
        return isThemeStyleAuto(uiConfig)
    }

    @JvmStatic
    fun isNeedSetDarkMode(uiConfig: FinAppConfig.UIConfig?, context: Context): Boolean {
        val themeMode = uiConfig.getThemeStyleMode()
        // Since && binds tighter than ||, this is true for themeStyle 1, or for 2 while the system
        // is dark. For example, 2 with the night bits set gives true, and 0 always gives false.
        return themeMode == 2 && getCurrentThemeMode(context) == DARK || themeMode == 1
    }

    @JvmStatic
    fun isThemeStyleAuto(uiConfig: FinAppConfig.UIConfig?): Boolean {
        return uiConfig.getThemeStyleMode() == 2
    }

    private fun setLocalNightMode(activity: AppCompatActivity, mode: Int) {
        val defaultMode = AppCompatDelegate.getDefaultNightMode()
        FLog.d(TAG, "setLocalNightMode: $mode, defaultNightMode: $defaultMode")
        // Only overrides the activity's delegate when the mode differs from the app-wide default,
        // which the activity otherwise inherits.
        if (mode != defaultMode) {
            activity.delegate.setLocalNightMode(mode)
        }
    }

    @JvmStatic
    fun storeThemeMode(context: Context, themeMode: String) {
        val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(KEY_THEME_MODE, themeMode)
        // apply() writes to disk asynchronously, but getStoredThemeMode sees the new in-memory
        // value at once.
        editor.apply()
    }
}
