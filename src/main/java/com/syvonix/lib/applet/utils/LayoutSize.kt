package com.syvonix.lib.applet.utils

data class LayoutSize(val width: Int, val height: Int) {
    fun width() = width
    fun height() = height
}
