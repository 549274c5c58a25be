package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

/** An authorization notice the app wrote: [sourceString], in which [displayedContent] links to a document. */
data class CustomAuthInfo(
    val displayedContent: String,
    val sourceString: String,
    val concealedDocName: String?,
    val concealedDocUrl: String?
)

fun interface CustomAuthInfoCallback {
    /** Null keeps the runtime's own notice. */
    fun process(info: CustomAuthInfo?)
}

/** The app's authorization notice (FinAppConfig.authInfoHandlerClass, with a no-argument constructor). */
interface IAuthInfoHandler {
    /** True when the app opened the document itself. */
    fun onDocLinkClicked(context: Context, finAppInfo: FinAppInfo, docName: String?, docUrl: String?): Boolean

    fun customizeAuthInfo(context: Context, scope: String, finAppInfo: FinAppInfo, callback: CustomAuthInfoCallback)

    companion object {
        // A null name gives null. An unknown class throws ClassNotFoundException, and one that is
        // not this interface throws ClassCastException.
        @JvmStatic
        fun getInstance(className: String?) =
            className?.let { Class.forName(it).getDeclaredConstructor().newInstance() as IAuthInfoHandler }
    }
}
