/*
 * Runs a J2V8 runtime tied to a game rendering surface. Constructing the executor loads the native
 * library from the path for this CPU architecture. start() waits until the main controller reports
 * the JS engine ready, then registers a surface listener. On the first surface creation, that
 * listener creates the V8 runtime, gives it to the executor scope and then to onV8Created, and
 * unregisters itself. post() sends tasks to that same scope once it is ready.
 */
package com.syvonix.lib.applet.service.j2v8.executor

import android.annotation.SuppressLint
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.game.render.SurfaceRenderer.SurfaceListener
import com.syvonix.lib.applet.game.engine.ExecutorScope
import com.syvonix.lib.applet.main.AppMainController
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.DeviceUtils
import com.syvonix.lib.applet.utils.StorageUtil

@SuppressLint("UnsafeDynamicallyLoadedCode")
abstract class V8GameExecutor(
    private val activity: FinAppHomeActivity
) : V8Executor {

    companion object {
        private const val TAG = "J2V8GameExecutor"
    }

    private lateinit var v8runtime: V8

    /**
     * A failed load is logged and construction goes on, so the executor exists even without the
     * library.
     */
    init {
        try {
            System.load(
                StorageUtil.getJ2V8SoPath(
                    activity.applicationContext,
                    DeviceUtils.getCPUArch()
                )
            )
        } catch (e: Throwable) {
            FLog.e(TAG, "load j2v8 so failed", e)
        }
        FLog.d(TAG, "J2V8GameExecutor init --->")
    }

    override fun shutdown() {
        // nothing
    }

    override fun start() {
        doOnJSEngineReady { executorScope ->
            executorScope.addSurfaceListener(object : SurfaceListener {

                override fun onSurfaceCreated() {
                    // The isInitialized check makes sure only one runtime is ever created, even if
                    // the surface is created more than once.
                    if (!this@V8GameExecutor::v8runtime.isInitialized) {
                        v8runtime = V8.createV8RuntimeForSyvonix(
                            null,
                            StorageUtil.getJ2V8SoPath(
                                activity.applicationContext,
                                DeviceUtils.getCPUArch()
                            )
                        )
                        // The scope gets the runtime before the onV8Created hook runs, so the hook
                        // can rely on the scope already having it.
                        executorScope.onV8Ready(v8runtime)
                        onV8Created(v8runtime)
                        // The listener removes itself inside its own callback. After that, later
                        // surface and thread events are no longer logged here.
                        executorScope.removeSurfaceListener(this)
                    }
                }

                override fun onSurfaceDestroyed() {
                    FLog.d(TAG, "onSurfaceDestroyed")
                }

                override fun onThreadCreated() {
                    FLog.d(TAG, "onThreadCreated")
                }

                override fun onThreadDestroyed() {
                    FLog.d(TAG, "onThreadDestroyed")
                }

            })
        }
    }

    private fun getMainController(): AppMainController {
        return AppMainController.getInstance(activity)
    }

    /**
     * The callback is deferred until the main controller reports the JS engine ready, so start()
     * and post() do nothing before then.
     */
    private fun doOnJSEngineReady(callback: (ExecutorScope) -> Unit) {
        getMainController().doOnJSEngineReady(callback)
    }

    /**
     * The task runs on the scope's own queue, not on the caller's thread.
     */
    override fun post(task: Runnable) {
        doOnJSEngineReady {
            it.post(task)
        }
    }

}
