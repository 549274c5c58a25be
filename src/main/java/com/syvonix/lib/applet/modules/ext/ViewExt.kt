package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.util.concurrent.Executors

fun Context.isTelevision() =
    resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

fun Context.isCar() =
    resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_CAR

fun Context.isTablet() = resources.configuration.smallestScreenWidthDp >= 600

/** The screen's orientation, a Configuration.ORIENTATION_ value. */
fun screenOrientation(context: Context) = context.resources.configuration.orientation

fun Activity.isFinishingOrDestroyed() = isFinishing || isDestroyed

/** The view as drawn, with the status bar's height above it when asked; null before it is laid out. */
fun View.captureBitmap(includeStatusBar: Boolean): Bitmap? {
    if (width == 0 || height == 0) return null
    val top = if (includeStatusBar) rootWindowInsets?.systemWindowInsetTop ?: 0 else 0
    return Bitmap.createBitmap(width, height + top, Bitmap.Config.ARGB_8888).also {
        Canvas(it).apply { translate(0f, top.toFloat()) }.let(::draw)
    }
}

/** Calls [action] for each listener of a copy, so a listener may remove itself. */
fun <T> Iterable<T>.forEachListener(action: (T) -> Unit) = toList().forEach(action)

private val background = Executors.newCachedThreadPool()

/** Runs [block] off the main thread. */
fun async(block: () -> Unit) {
    background.execute(block)
}

fun String?.isEmptyText() = isNullOrEmpty()

/** The text as shown to a user: escaped line breaks as breaks, without surrounding blanks. */
fun String.toDisplayText() = replace("\\n", "\n").trim()
