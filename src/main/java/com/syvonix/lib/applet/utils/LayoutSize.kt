/*
 * An integer width and height, equal to any LayoutSize, MutableSize included, with the same two
 * numbers.
 */
package com.syvonix.lib.applet.utils

open class LayoutSize(open val width: Int, open val height: Int) {
    override fun equals(other: Any?) = other is LayoutSize && width == other.width && height == other.height

    override fun hashCode() = 31 * width + height

    override fun toString() = "LayoutSize(width=$width, height=$height)"
}
