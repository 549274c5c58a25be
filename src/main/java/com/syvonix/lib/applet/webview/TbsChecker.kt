/*
 * Decides whether the X5 WebView can be used: the debug and ignore flags are checked first, then
 * whether the SDK WebView class loads, then whether QbSdk reports a positive core version.
 */
package com.syvonix.lib.applet.webview

import android.content.Context
import com.syvonix.lib.applet.modules.log.FLog
import com.tencent.smtt.sdk.QbSdk

object TbsChecker {
    /**
     * 判断用来加载X5的TbsCore是否加载了
     */
    fun isTbsLoaded(): Boolean {
        return try {
            // Class.forName throws when the class is absent and never returns null, so success
            // means true.
            Class.forName("com.tencent.smtt.sdk.WebView") != null
        } catch (error: Exception) {
            false
        }
    }
    /**
     * Null flags count as false, because each is compared with true.
     */
    fun canUseTbsWithX5(context: Context, withDebug: Boolean?, withIgnoreTbs: Boolean?): Boolean {
        // withDebug：true时表示想强制使用系统 WebView，所以不使用TBS
        if (true == withDebug) return false
        // withIgnoreTbs: 标记为 true，true 时表示不想使用 TBS
        if (true == withIgnoreTbs) return false
        //  若 TbsCore 没有加载 (TbsCore 是加载 X5的基础库)
        if (!isTbsLoaded()) return false
        val tbsVersion = QbSdk.getTbsVersion(context)
        // A version of zero or less means no usable core, so it is logged and rejected.
        return if (tbsVersion <= 0) {
            FLog.d("TbsChecker", "canUseTbsWithX5:false tbsVersion:$tbsVersion")
            false
        } else true
    }
}
