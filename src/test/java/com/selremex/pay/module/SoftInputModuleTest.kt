/*
 * Checks the module that publishes soft-input window flags to JavaScript as named constants and
 * applies a chosen mode to the current activity's window.
 */
package com.selremex.pay.module

import android.app.Activity
import android.view.WindowManager.LayoutParams
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SoftInputModuleTest {
    private val context = BridgeReactContext(RuntimeEnvironment.getApplication())
    private val module = SoftInputModule(context)

    @Test
    fun constantsGiveTheFlags() {
        // There are ten names, each mapped to a WindowManager.LayoutParams value; two of them are
        // spot-checked.
        val constants = module.constants!!
        assertEquals(10, constants.size)
        assertEquals(LayoutParams.SOFT_INPUT_ADJUST_RESIZE, constants["adjustResize"])
        assertEquals(LayoutParams.SOFT_INPUT_STATE_HIDDEN, constants["stateHidden"])
    }

    @Test
    fun setModeChangesTheCurrentWindowOnly() {
        // no current activity: nothing to change, and nothing fails
        module.setMode(LayoutParams.SOFT_INPUT_ADJUST_PAN)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        context.onHostResume(activity)
        // Flags combine by bitwise or: SOFT_INPUT_ADJUST_RESIZE (16) or SOFT_INPUT_STATE_HIDDEN
        // (2) gives 18, and the window must report 18 unchanged.
        val mode = LayoutParams.SOFT_INPUT_ADJUST_RESIZE or LayoutParams.SOFT_INPUT_STATE_HIDDEN
        module.setMode(mode)
        assertEquals(mode, activity.window.attributes.softInputMode)
    }
}
