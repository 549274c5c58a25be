package com.syvonix.lib.applet.modules.feedback

import android.app.Activity
import android.os.SystemClock
import android.view.View

/**
 * A feedback entry's tap, taken at most once in [intervalMs]: with no form to fill, the feedback of
 * [type] counts as submitted and its success screen opens.
 */
internal open class FeedBackEntryClickListener(
    private val intervalMs: Long,
    protected val activity: Activity,
    private val type: String,
    protected val appId: String
) : View.OnClickListener {
    /**
     * Zero lets the first tap through. Each accepted tap moves this to now plus intervalMs, and
     * taps before that moment are dropped.
     */
    private var nextTapAt = 0L

    override fun onClick(v: View) {
        // elapsedRealtime only moves forward and keeps counting in sleep, so changing the wall
        // clock cannot block taps or release them early.
        val now = SystemClock.elapsedRealtime()
        if (now < nextTapAt) return
        nextTapAt = now + intervalMs
        open()
    }

    protected open fun open() = FeedBackSubmitSuccessActivity.start(activity, type, appId)
}

/** [view] is the entry the listener is set on. */
internal class FunctionErrorClickListener(view: View, intervalMs: Long, activity: Activity, appId: String) :
    FeedBackEntryClickListener(intervalMs, activity, "function_error", appId)

internal class SuggestionClickListener(view: View, intervalMs: Long, activity: Activity, appId: String) :
    FeedBackEntryClickListener(intervalMs, activity, "suggestion", appId)

/** A complaint: its success screen, with the combined-complaint hint over it. */
internal class ReportClickListener(view: View, intervalMs: Long, activity: Activity, appId: String) :
    FeedBackEntryClickListener(intervalMs, activity, "complaint", appId) {
    /**
     * The hint is started after the success screen, so it opens on top of it.
     */
    override fun open() {
        super.open()
        FeedBackCombineHintActivity.start(activity, appId)
    }
}
