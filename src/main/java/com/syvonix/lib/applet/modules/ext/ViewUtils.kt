package com.syvonix.lib.applet.modules.ext

import android.graphics.Point
import android.view.View

object ViewUtils {
    /** Where [view] sits inside its ancestor with the id [ancestorId]. */
    fun getLocationInView(view: View, ancestorId: Int): Point {
        val location = Point()
        var current: View? = view
        // Sums each view's offset in its parent, the ancestor's own excluded: a child at (5, 10)
        // in a parent at (20, 30) under the ancestor gives (25, 40). Without such an ancestor the
        // sum runs to the root.
        while (current != null && current.id != ancestorId) {
            location.offset(current.left, current.top)
            current = current.parent as? View
        }
        return location
    }
}
