package com.syvonix.lib.applet.service.j2v8.executor

import com.eclipsesource.v8.V8

/** Runs a J2V8 runtime on a thread of its own: tasks are posted to that thread. */
interface V8Executor {
    fun start()

    fun shutdown()

    /**
     * J2V8 objects may be used only on the thread that made them, so all work goes through here.
     */
    fun post(task: Runnable)

    /** Called on the runtime's thread once it is created. */
    fun onV8Created(v8: V8)
}
