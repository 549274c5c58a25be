package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.main.host.AppHost

/** The applet's more menu: a sheet over the screen's bottom that the capsule's more button shows. */
abstract class AbsMoreMenu(context: Context) : FrameLayout(context) {
    /** What the menu is opened for: the page's title, type and path. */
    interface MoreMenuListener {
        fun getMenuTitle(): String
        fun getMenuType(): Int
        fun getMenuPath(): String
    }

    protected var listener: MoreMenuListener? = null
    protected val sheet = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        visibility = View.GONE
        setBackgroundColor(0x66000000)
        addView(sheet, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // A tap that no row handles falls through to this frame and closes the menu.
        setOnClickListener { dismiss() }
    }

    fun setMoreMenuListener(listener: MoreMenuListener) {
        this.listener = listener
    }

    /** In landscape the sheet takes half the width at the end. */
    fun updateOrientation(orientation: Int) {
        val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        // Fresh layout params on every call, so a later call replaces the width. For example, a
        // 2400 px wide landscape screen gives a 1200 px sheet.
        sheet.layoutParams = LayoutParams(
            if (landscape) resources.displayMetrics.widthPixels / 2 else LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END
        )
    }

    open fun show() {
        visibility = View.VISIBLE
    }

    fun dismiss() {
        visibility = View.GONE
    }

    companion object {
        @JvmStatic
        fun create(appHost: AppHost): AbsMoreMenu = MoreMenu(appHost)
    }
}

/** The runtime's more menu: add to or remove from favorites, and feedback. */
internal class MoreMenu(private val appHost: AppHost) : AbsMoreMenu(appHost.activity) {
    private val favorites = AppletFavoriteManager.instance
    /**
     * Property initializers and init blocks run in declaration order, so this is the sheet's first
     * row. The superclass has already built the sheet by then.
     */
    private val favorite = item {
        // The state is read at tap time, and anything but a known true adds. Both callbacks ignore
        // the outcome, so the row's text changes only on the next show().
        if (isFavorite() == true) favorites.removeFavorite(appHost, {}, {}) else favorites.addFavorite(appHost, {}, {})
    }

    init {
        item { MoreMenuHelper.goToFeedbackPage(appHost) }.setText(R.string.fin_applet_more_menu_feedback_and_complaint)
    }

    /**
     * Null while the state is unknown; callers compare with true, so null counts as not a
     * favorite.
     */
    private fun isFavorite() = favorites.isFavorite(appHost.finAppConfig.userId, appHost.appId)

    /** A row of the sheet: its tap does [onClick] and closes the menu. */
    private fun item(onClick: () -> Unit) = TextView(context).apply {
        // setPadding takes raw pixels, not dp.
        setPadding(48, 36, 48, 36)
        setBackgroundColor(Color.WHITE)
        setOnClickListener {
            // The action runs before the menu hides. Dismissing only changes visibility, so the
            // same rows serve the next show().
            onClick()
            dismiss()
        }
        sheet.addView(this)
    }

    /** The favorite row follows the state fetched at start; it stays hidden while that is unknown. */
    override fun show() {
        val isFavorite = isFavorite()
        favorite.visibility = if (appHost.finAppConfig.uiConfig.isHideFavoriteMenu || isFavorite == null) View.GONE else View.VISIBLE
        favorite.setText(if (isFavorite == true) R.string.fin_applet_more_menu_remove_from_favorites else R.string.fin_applet_more_menu_add_to_favorites)
        super.show()
    }
}
