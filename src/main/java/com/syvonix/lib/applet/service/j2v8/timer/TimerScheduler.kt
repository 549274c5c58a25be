/*
 * Schedules ScheduledTask objects on one lazily created java.util.Timer, so every task runs on
 * that timer's single background thread. Tasks are also kept in a SparseArray by id so that
 * cancelTask can find them later.
 */
package com.syvonix.lib.applet.service.j2v8.timer

import android.util.SparseArray
import java.util.Timer

class TimerScheduler {

    private val timer: Timer by lazy {
        Timer()
    }

    private val timerTasks by lazy {
        SparseArray<ScheduledTask>()
    }

    fun scheduleRepeating(task: ScheduledTask) {
        timerTasks.put(task.id, task)
        try {
            timer.scheduleAtFixedRate(task, task.delay, task.period)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun scheduleOnce(task: ScheduledTask) {
        timerTasks.put(task.id, task)
        try {
            timer.schedule(task, task.delay)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun cancelTask(id: Int) {
        val task = timerTasks.get(id)
        task?.cancel()
        timerTasks.remove(id)
    }

    fun cancelAll() {
        // Once Timer.cancel has run, this instance can no longer schedule tasks. Later schedule
        // calls throw, and the exception is only printed.
        timer.cancel()
        timerTasks.clear()
    }

}
