package com.syvonix.lib.applet.modules.applet_scope.factory

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/**
 * The app's changes to the authorization sheet (FinAppConfig.scopeDialogCustomHandlerClass, with a
 * no-argument constructor): parts to hide and a view of its own, which may answer through [allow]
 * and [deny] as the sheet's buttons do.
 */
abstract class ScopeDialogCustomHandler {
    /**
     * Set by the sheet; until then allow() and deny() do nothing and return null.
     */
    private var allowInvoker: (() -> Unit)? = null
    private var denyInvoker: (() -> Unit)? = null

    fun setAllowInvoker(invoker: () -> Unit) {
        allowInvoker = invoker
    }

    fun setDenyInvoker(invoker: () -> Unit) {
        denyInvoker = invoker
    }

    fun allow() = allowInvoker?.invoke()

    fun deny() = denyInvoker?.invoke()

    /**
     * Each default keeps the sheet as it is: nothing hidden and, from onCustomView, no view of its
     * own.
     */
    open fun isHideTitleAndDescription(context: Context, finAppInfo: FinAppInfo, scopeBean: AppletScopeBean) = false

    open fun isHideLocationScopeOption(context: Context, finAppInfo: FinAppInfo, scopeBean: AppletScopeBean) = false

    open fun isHideButton(context: Context, finAppInfo: FinAppInfo, scopeBean: AppletScopeBean) = false

    open fun onCustomView(context: Context, finAppInfo: FinAppInfo, scopeBean: AppletScopeBean): View? = null

    companion object {
        /**
         * A null name gives null; a class that is not found, lacks a no-argument constructor or is
         * not a handler throws.
         */
        @JvmStatic
        fun getInstance(className: String?) =
            className?.let { Class.forName(it).getDeclaredConstructor().newInstance() as ScopeDialogCustomHandler }
    }
}
