/*
 * A horizontal bar holding a back button and a title that fills the remaining width. The
 * navigation style is only stored here. Binding a capsule can pad the bar's right side by the
 * capsule's width, so the title stays clear of it.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

/** The applet screen's navigation bar: a back button and the title, beside the capsule. */
class NavigationBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    val leftButton = TextView(context).apply {
        setText(R.string.fin_applet_back)
        setPadding(24, 24, 24, 24)
    }
    val titleView = TextView(context).apply { gravity = Gravity.CENTER }

    /** "default", "custom", "customV2" or "hide". */
    var navigationStyle = "default"
        private set
    private var capsule: CapsuleView? = null
    /**
     * Read only when the bound capsule's posted action runs, so it must be set before then to take
     * effect.
     */
    private var adaptToCapsule = false

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(leftButton)
        // Zero width with weight 1 gives the title all the space left after the back button.
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setAdaptToCapsule(adapt: Boolean) {
        adaptToCapsule = adapt
    }

    fun setLeftButtonVisible(visible: Boolean) {
        // INVISIBLE keeps the button's space, so the title does not shift when it hides.
        leftButton.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setNavigationStyle(style: String) {
        navigationStyle = style
    }

    /** Keeps the title clear of the capsule, which sits over the bar's end. */
    fun bindCapsule(capsuleView: CapsuleView, pagePath: String?) {
        capsule = capsuleView
        // Posted so that the capsule has been laid out, because before layout its width would be
        // 0; e.g. a capsule 200 px wide gives the bar 200 px of right padding.
        capsuleView.post {
            if (adaptToCapsule) setPadding(paddingLeft, paddingTop, capsuleView.width, paddingBottom)
        }
    }

    fun setOnLeftButtonClickListener(listener: View.OnClickListener) = leftButton.setOnClickListener(listener)
}
