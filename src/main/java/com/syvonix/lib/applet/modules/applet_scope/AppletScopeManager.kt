package com.syvonix.lib.applet.modules.applet_scope

import android.content.Context
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeDialog
import com.syvonix.lib.applet.utils.MainHandler

/** The scopes an applet asks for in one go. */
class ScopeRequest {
    /**
     * Asked in this order; the first refusal ends the request.
     */
    val scopes = mutableListOf<String>()

    /**
     * Duplicates are kept; a repeated scope is answered from storage once decided.
     */
    fun addScope(scope: String) = apply { scopes += scope }
}

/** An applet's answers to its scopes, each asked of the user once through [AppletScopeDialog]. */
class AppletScopeManager(context: Context, private val appId: String) {
    /**
     * One preferences file per applet; answers outlive the process, keyed by scope name.
     */
    private val preferences = context.getSharedPreferences("fin_applet_scope_$appId", Context.MODE_PRIVATE)

    /** [bean] with its stored status. */
    private fun load(bean: AppletScopeBean) = bean.apply {
        // With nothing stored the scope is UNDECIDED; a stored name that is no Status makes
        // valueOf throw IllegalArgumentException.
        status = AppletScopeBean.Status.valueOf(preferences.getString(scope, null) ?: AppletScopeBean.Status.UNDECIDED.name)
    }

    /**
     * Reads storage on each call.
     */
    fun isAllowed(bean: AppletScopeBean) = load(bean).isAllow

    /**
     * apply() writes to disk later, but later reads in this process see the value at once.
     */
    fun updateAppletScope(bean: AppletScopeBean) = preferences.edit().putString(bean.scope, bean.status.name).apply()

    /**
     * Answers whether every scope of [request] is allowed (an unknown one is not): a decided scope at
     * once, an undecided one once the user answers its dialog, which joins requests for the same scope.
     */
    fun requestScope(host: Host, request: ScopeRequest, callback: (Boolean) -> Unit) = request(host, request.scopes, callback)

    private fun request(host: Host, scopes: List<String>, callback: (Boolean) -> Unit) {
        // An empty list, or the end of one, means every scope passed.
        if (scopes.isEmpty()) return callback(true)
        // An unknown scope refuses the whole request; the scopes after it are never asked.
        val bean = AppletScopeBean.getBean(scopes[0])?.let(::load) ?: return callback(false)
        // Recurses on the rest, e.g. [camera, record]: camera allowed asks record; camera denied
        // answers false at once.
        val answer = AppletScopeRequestCallback { if (it) request(host, scopes.drop(1), callback) else callback(false) }
        // A decided scope is answered on the caller's thread; an undecided one later on the main
        // thread.
        if (bean.status != AppletScopeBean.Status.UNDECIDED) return answer.allow(bean.isAllow)
        // Posted even from the main thread, so requestScopeMap is touched on the UI thread only.
        MainHandler.getHandler().post {
            // Per applet and scope: the same scope from two applets gets two dialogs.
            val key = appId + "/" + bean.scope
            // decided meanwhile, or already asked
            when {
                // Checked again, as another dialog may have stored an answer since the first load.
                load(bean).status != AppletScopeBean.Status.UNDECIDED -> answer.allow(bean.isAllow)
                // Waits on the dialog already open for this key instead of opening a second one.
                key in requestScopeMap -> requestScopeMap.getValue(key).add(answer)
                else -> {
                    // The list is in place before the dialog shows.
                    requestScopeMap[key] = mutableListOf(answer)
                    AppletScopeDialog(host, this, requestScopeMap, key, bean).show()
                }
            }
        }
    }

    companion object {
        /** The requests waiting on each open dialog, by applet and scope; used on the UI thread only. */
        private val requestScopeMap = mutableMapOf<String, MutableList<AppletScopeRequestCallback>>()
    }
}
