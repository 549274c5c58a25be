/*
 * A row of two text buttons, more and close, each added to the layout as it is made; close
 * finishes the hosting activity, and more takes its listener from outside.
 */
package com.syvonix.lib.applet.page.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

/** The applet screen's capsule: its more button and its close button, which closes the applet. */
class CapsuleView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    val moreButton = button(R.string.fin_applet_more)
    /**
     * With a context that is not an Activity, the tap does nothing.
     */
    val closeButton = button(R.string.fin_applet_close).apply { setOnClickListener { (context as? Activity)?.finish() } }

    private fun button(text: Int) = TextView(context).apply {
        setText(text)
        // Padding is in pixels, not dp.
        setPadding(24, 12, 24, 12)
        addView(this)
    }

    fun setButtonVisibility(showMore: Boolean, showClose: Boolean) {
        // GONE takes a button out of the layout, so the remaining one closes the gap.
        moreButton.visibility = if (showMore) View.VISIBLE else View.GONE
        closeButton.visibility = if (showClose) View.VISIBLE else View.GONE
    }

    fun setOnMoreButtonClickListener(listener: View.OnClickListener) = moreButton.setOnClickListener(listener)
}
