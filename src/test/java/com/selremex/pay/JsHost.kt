package com.selremex.pay

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.junit.rules.ExternalResource
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Plays the part of the app's JavaScript host for bridge modules (DESIGN §1): a BridgeReactContext
 * that records the events a module emits, and, as a rule, RN's native maps replaced by JavaOnlyMap.
 */
class JsHost : ExternalResource() {
    /**
     * In emit order, as event name to data.
     */
    val events = mutableListOf<Pair<String, Any?>>()
    /**
     * Every JS module asked for is this emitter, so modules emit straight into events.
     */
    private val emitter = object : RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            events += eventName to data
        }
    }
    val context = object : BridgeReactContext(RuntimeEnvironment.getApplication()) {
        // Class.cast throws ClassCastException for any JS module other than RCTDeviceEventEmitter.
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)
    }
    private var arguments: MockedStatic<Arguments>? = null

    override fun before() {
        // mockStatic holds only on the thread that created it, so maps built elsewhere need
        // ShadowArguments.
        arguments = Mockito.mockStatic(Arguments::class.java).apply {
            `when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
            `when`<Any> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
        }
    }

    override fun after() {
        // Left open, the static mock would make the next test's mockStatic on this thread fail.
        arguments?.close()
    }

    /** The events named [name] that went to JS under "event", as maps. */
    fun emitted(name: String) = events.filter { it.first == "event" }.map { it.second as JavaOnlyMap }
        .filter { it.getString("_eventName") == name }
}

/**
 * RN's maps on any thread, as a device makes them, for code that builds them off the test's thread
 * (where the rule's mock does not reach): with `@Config(shadows = [ShadowArguments::class],
 * instrumentedPackages = ["com.facebook.react.bridge.Arguments"])`.
 */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

/** A promise as JS holds it: the value it was resolved with, or the code and message it was rejected with. */
class JsPromise : Promise {
    var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    private fun settle(value: Any?, code: String? = null, message: String? = null) {
        // check throws IllegalStateException, so a module that answers twice fails the test.
        check(!settled) { "settled twice" }
        settled = true
        this.value = value
        this.code = code
        this.message = message
    }

    override fun resolve(value: Any?) = settle(value)
    override fun reject(code: String, message: String?) = settle(null, code, message)
    override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message)
    /**
     * EUNSPECIFIED stands in for the code JS gets when none is given.
     */
    override fun reject(throwable: Throwable) = settle(null, "EUNSPECIFIED", throwable.message)
    /**
     * userInfo is not kept by any overload.
     */
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(throwable)
    override fun reject(code: String, userInfo: WritableMap) = settle(null, code)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message)
    /**
     * A null code is recorded as EUNSPECIFIED.
     */
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
        settle(null, code ?: "EUNSPECIFIED", message)
    @Deprecated("as RN's") override fun reject(message: String) = settle(null, "EUNSPECIFIED", message)
}
