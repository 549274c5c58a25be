/*
 * A float width and height compared by value, as LayoutSize is, against any LayoutSizeF including
 * MutableSizeF.
 */
package com.syvonix.lib.applet.utils

open class LayoutSizeF(open val width: Float, open val height: Float) {
    override fun equals(other: Any?) = other is LayoutSizeF && width == other.width && height == other.height

    override fun hashCode() = 31 * width.hashCode() + height.hashCode()

    override fun toString() = "LayoutSizeF(width=$width, height=$height)"
}
