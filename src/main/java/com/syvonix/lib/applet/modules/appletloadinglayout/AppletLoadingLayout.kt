package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

/** The loading page of the applet screen: a progress text, or the failure and its message. */
class AppletLoadingLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), IFinAppletLoadingPage {
    /**
     * Looked up on each access, so this view must contain both ids.
     */
    override val loadingLayout: View
        get() = findViewById(R.id.fin_applet_loading)
    override val failureLayout: View
        get() = findViewById(R.id.fin_applet_failure)

    /**
     * failureLayout must be a TextView, or the cast throws. The loading view goes GONE and no
     * longer takes space.
     */
    fun showFailure(message: String) {
        loadingLayout.visibility = View.GONE
        (failureLayout as TextView).text = message
        failureLayout.visibility = View.VISIBLE
    }
}
