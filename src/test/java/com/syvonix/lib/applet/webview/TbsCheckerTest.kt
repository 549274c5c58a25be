package com.syvonix.lib.applet.webview

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TbsCheckerTest {
    @Test
    fun x5OnlyWithAnInstalledCore() {
        val app = RuntimeEnvironment.getApplication()
        assertFalse(TbsChecker.canUseTbsWithX5(app, true, null))
        // A null for either flag rules X5 out.
        assertFalse(TbsChecker.canUseTbsWithX5(app, null, true))
        // the SDK's classes are here, but no X5 core is installed on this host
        assertTrue(TbsChecker.isTbsLoaded())
        // Loaded SDK classes are not enough: with both flags false and no installed core, X5 is
        // still refused.
        assertFalse(TbsChecker.canUseTbsWithX5(app, false, false))
    }
}
