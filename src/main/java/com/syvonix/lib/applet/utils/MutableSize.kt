/*
 * Sizes changed in place; equals and hashCode read the overridden fields, so they follow every
 * set.
 */
package com.syvonix.lib.applet.utils

class MutableSize(override var width: Int, override var height: Int) : LayoutSize(width, height) {
    fun set(width: Int, height: Int) {
        this.width = width
        this.height = height
    }
}

class MutableSizeF(override var width: Float, override var height: Float) : LayoutSizeF(width, height) {
    fun set(width: Float, height: Float) {
        this.width = width
        this.height = height
    }
}
