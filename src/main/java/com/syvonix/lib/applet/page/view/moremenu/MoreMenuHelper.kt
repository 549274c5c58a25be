package com.syvonix.lib.applet.page.view.moremenu

import android.content.Intent
import com.syvonix.lib.applet.main.host.Host

/** Opens the runtime's screens that the more menu leads to. */
object MoreMenuHelper {
    fun goToFeedbackPage(host: Host) {
        host.activity.startActivity(Intent().setClassName(host.activity, "com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity")
            .putExtra("appId", host.appId))
    }
}
