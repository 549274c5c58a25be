/*
 * Declares what a page container of an applet screen provides: attaching and laying out its web
 * view, running scripts and JS files, and reporting subpackage download state and progress. Each
 * container gets its activity's AppMainController.
 */
package com.syvonix.lib.applet.main.container

import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.ValueCallback
import com.syvonix.lib.applet.main.AppMainController
import com.syvonix.lib.applet.main.FinAppHomeActivity
import java.io.File

/** What shows an applet's pages in its screen, and runs their script. */
internal abstract class PageContainer(val activity: FinAppHomeActivity) {
    /**
     * Every container of the same activity shares this instance.
     */
    val mainController: AppMainController = AppMainController.getInstance(activity)

    abstract fun isWebViewAttached(): Boolean
    abstract fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?)
    abstract fun attachWebView()
    abstract fun setupLayout()
    abstract fun getContainer(): ViewGroup
    abstract fun sendSubPackageState(taskId: Int, moduleName: String, state: String)
    abstract fun sendSubPackageProgress(taskId: Int, moduleName: String, progress: Int, totalBytesWritten: Int, totalBytesExpectedToWrite: Int)
    abstract fun evaluateJsFile(jsFile: File)
    abstract fun loadAvatar(refresh: Boolean, onGet: (Bitmap?) -> Unit)
}
