/*
 * TimerTask carrying an id, code, delay and period that passes itself to its callback each time it
 * runs.
 */
package com.syvonix.lib.applet.service.j2v8.timer

import java.util.TimerTask

class ScheduledTask(
    val id: Int,
    val code: Int,
    val delay: Long,
    val period: Long,
    private val callback: (task: ScheduledTask) -> Unit
) : TimerTask() {

    override fun run() {
        callback(this)
    }
}
