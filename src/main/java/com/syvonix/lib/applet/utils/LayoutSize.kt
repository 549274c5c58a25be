package com.syvonix.lib.applet.utils

class LayoutSize(private val width: Int, private val height: Int) {
    fun width() = width
    fun height() = height
}
