/*
 * Runs a V8 runtime on its own HandlerThread. When the looper is ready, it loads the native
 * library, creates the runtime on that thread and hands it to onV8Created. Posted tasks go through
 * a Handler on the same looper, so they run on the runtime's thread. The thread must be started
 * before post or shutdown is called.
 */
package com.syvonix.lib.applet.service.j2v8.executor

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.DeviceUtils
import com.syvonix.lib.applet.utils.StorageUtil
import kotlin.Lazy

abstract class V8ThreadExecutor(
    private val context: Context
) : HandlerThread("V8-Async"), V8Executor {

    companion object {
        private const val TAG = "J2V8AndroidExecutor"
    }

    private lateinit var v8: V8

    /**
     * Created lazily because the looper exists only once the thread is running.
     */
    private val handler: Lazy<Handler> = lazy {
        Handler(looper)
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    override fun onLooperPrepared() {
        super.onLooperPrepared()
        try {
            System.load(
                StorageUtil.getJ2V8SoPath(
                    context.applicationContext,
                    DeviceUtils.getCPUArch()
                )
            )
        } catch (e: Throwable) {
            FLog.e(TAG, "load j2v8 so failed", e)
        }
        v8 = V8.createV8RuntimeForSyvonix(
            null,
            StorageUtil.getJ2V8SoPath(context.applicationContext, DeviceUtils.getCPUArch())
        )
        onV8Created(v8)
    }

    override fun shutdown() {
        // Pending tasks are dropped so the release comes next. quitSafely still lets the release
        // run before the looper exits.
        handler.value.removeCallbacksAndMessages(null)
        handler.value.post {
            v8.release(false)
        }
        quitSafely()
    }

    override fun post(task: Runnable) {
        handler.value.post(task)
    }

}
