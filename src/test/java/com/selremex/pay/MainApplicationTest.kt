/*
 * Robolectric checks of app startup: the first asks the application's React Native host for its
 * AppPackage modules and looks for the soft-input one, the second drives MainActivity through its
 * lifecycle and reads its isSaveInstanceState flag.
 */
package com.selremex.pay

import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @Test
    fun startsAndListsTheBridgeModules() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val host = app.reactNativeHost as MainApplication.AppReactNativeHost
        val context = BridgeReactContext(app)
        // Only AppPackage instances among the host's packages are asked for modules. Each is given
        // a bridge context built over the application, and the module names are gathered into one
        // list.
        val names = host.packages.filterIsInstance<AppPackage>().flatMap { it.createNativeModules(context) }.map { it.name }
        assertTrue(names.contains("SoftInputModeAndroid"))
    }

    @Test
    fun saveInstanceStateFollowsSaveAndResume() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // RN's JS engine is native: on this host creation stops when the delegate loads the app
        runCatching { controller.create() }
        val activity = controller.get()
        controller.start().resume()
        assertFalse(activity.isSaveInstanceState)
        // The flag is read after each step: false once resumed, true after pause and saving state,
        // and false again once restarted and resumed.
        controller.pause().saveInstanceState(Bundle()).stop()
        assertTrue(activity.isSaveInstanceState)
        controller.restart().start().resume()
        assertFalse(activity.isSaveInstanceState)
    }
}
