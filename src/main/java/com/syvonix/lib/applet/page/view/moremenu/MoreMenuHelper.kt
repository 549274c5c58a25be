package com.syvonix.lib.applet.page.view.moremenu

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity

/**
 * Actions of the more menu that need only a host, not the menu view.
 */
object MoreMenuHelper {
    /** Opens the feedback and complaint screen for the host's applet. */
    fun goToFeedbackPage(host: Host) = FeedBackAppletActivity.start(host.activity, host.appId)
}
