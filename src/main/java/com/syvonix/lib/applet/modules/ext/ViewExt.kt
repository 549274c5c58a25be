package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager
import java.util.concurrent.Executors

/**
 * The mask keeps the type bits apart from the night-mode bits.
 */
fun Context.isTelevision() =
    resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

fun Context.isCar() =
    resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_CAR

/**
 * 600dp of smallest width, in either orientation.
 */
fun Context.isTablet() = resources.configuration.smallestScreenWidthDp >= 600

/** The screen's orientation, a Configuration.ORIENTATION_ value. */
fun screenOrientation(context: Context) = context.resources.configuration.orientation

fun Activity.isFinishingOrDestroyed() = isFinishing || isDestroyed

/** The view as drawn, with the status bar's height above it when asked; null before it is laid out. */
fun View.captureBitmap(includeStatusBar: Boolean): Bitmap? {
    // createBitmap throws on a zero size, so an unlaid view gives null.
    if (width == 0 || height == 0) return null
    // A detached view has no insets, so no strip is added.
    val top = if (includeStatusBar) rootWindowInsets?.systemWindowInsetTop ?: 0 else 0
    return Bitmap.createBitmap(width, height + top, Bitmap.Config.ARGB_8888).also {
        // Drawing shifts down by the inset, leaving a transparent strip on top.
        Canvas(it).apply { translate(0f, top.toFloat()) }.let(::draw)
    }
}

/** Calls [action] for each listener of a copy, so a listener may remove itself. */
fun <T> Iterable<T>.forEachListener(action: (T) -> Unit) = toList().forEach(action)

/**
 * Makes threads as needed and reuses idle ones, with no limit.
 */
private val background = Executors.newCachedThreadPool()

/** Runs [block] off the main thread. */
fun async(block: () -> Unit) {
    background.execute(block)
}

/**
 * Null and "" are empty; blanks are not.
 */
fun String?.isEmptyText() = isNullOrEmpty()

/** The text as shown to a user: escaped line breaks as breaks, without surrounding blanks. */
fun String.toDisplayText() = replace("\\n", "\n").trim()

/** The text as shown, with [keyword] (e.g. a link's text) kept exactly as it is. */
fun String.formatKeyword(keyword: String) = split(keyword).joinToString(keyword) { it.replace("\\n", "\n") }.trim()

/**
 * Null is not false.
 */
fun Boolean?.isFalse() = this == false

fun View.isVisible() = visibility == View.VISIBLE

/**
 * Adding 0.5 rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5, so 28.
 */
fun Context.dp2px(dp: Float) = (dp * resources.displayMetrics.density + 0.5f).toInt()

fun Context.dp2px(dp: Int) = dp2px(dp.toFloat())

/** Draws under a transparent status bar, with dark icons when [lightBar]; [barView] takes [barColor] (-1: none) in its place. */
@Suppress("DEPRECATION")
fun Window.setStatusBarTransparent(barView: View?, barColor: Int, lightBar: Boolean) {
    // The bar shows again, with content still laid out under it.
    clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    statusBarColor = Color.TRANSPARENT
    // Replaces every earlier flag, e.g. FULLSCREEN, rather than adding to them.
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        if (lightBar) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
    if (barColor != -1) barView?.setBackgroundColor(barColor)
}

/** Hides the status bar through system-UI flags; [barView] takes [barColor] (-1: none) in its place. */
@Suppress("DEPRECATION")
fun Window.fullScreenOnBySystemUiFlags(barView: View?, barColor: Int) {
    // Replaces the flags too, so a light status bar is dropped.
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_FULLSCREEN
    if (barColor != -1) barView?.setBackgroundColor(barColor)
}

/** [px] pixels in dp (logic units). */
fun px2dp(px: Int, context: Context) = px / context.resources.displayMetrics.density

/** The activity that [context] is or wraps, if any. */
fun getActivity(context: Context?): Activity? = context as? Activity ?: (context as? ContextWrapper)?.let { getActivity(it.baseContext) }
