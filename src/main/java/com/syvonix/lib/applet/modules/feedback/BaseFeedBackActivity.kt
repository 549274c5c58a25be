package com.syvonix.lib.applet.modules.feedback

import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.NavigationBar

/** The feedback screens' base: an AppCompat screen under its navigation bar. */
internal abstract class BaseFeedBackActivity : AppCompatActivity() {
    /** Called after setContentView: the bar's back button closes the screen. */
    protected fun initStatusBar() {
        // Needs a layout with navigationBar; before setContentView the lookup is null and this
        // throws.
        findViewById<NavigationBar>(R.id.navigationBar).setOnLeftButtonClickListener { finish() }
    }
}
