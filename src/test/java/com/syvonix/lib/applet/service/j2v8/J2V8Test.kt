/*
 * Exercises the pieces that run JavaScript through J2V8. The downloader fetches a per-ABI zip from
 * the configured URL and unpacks the library, and the thread executor owns a V8 runtime on its own
 * thread and releases it on shutdown. The game executor creates its runtime only once a surface
 * exists, and TimerScheduler runs one-shot and repeating tasks and cancels them by id or all at
 * once. The waits are bounded by five-second latches or polling, so a failure shows as a failed
 * assertion rather than a hang.
 */
package com.syvonix.lib.applet.service.j2v8

import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.game.engine.ExecutorScope
import com.syvonix.lib.applet.main.AppMainController
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.net.FinHttpManager
import com.syvonix.lib.applet.service.j2v8.downloader.J2V8Downloader
import com.syvonix.lib.applet.service.j2v8.executor.V8GameExecutor
import com.syvonix.lib.applet.service.j2v8.executor.V8ThreadExecutor
import com.syvonix.lib.applet.service.j2v8.timer.ScheduledTask
import com.syvonix.lib.applet.service.j2v8.timer.TimerScheduler
import com.syvonix.lib.applet.utils.DeviceUtils
import com.syvonix.lib.applet.utils.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.store.StoreServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class J2V8Test {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Asserts that the latch reached zero within five seconds, so a task that never runs fails the
     * test instead of blocking it.
     */
    private fun CountDownLatch.awaits() = assertTrue(await(5, TimeUnit.SECONDS))

    @Test
    fun downloadsAndUnzipsTheArchiveForTheAbi() {
        val abi = DeviceUtils.getCPUArch()
        // One zip entry, <abi>/libj2v8.so, holding the bytes of "so". The test expects the
        // downloader to keep the archive as it is and to extract that entry to the ABI's library
        // path.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("$abi/libj2v8.so")); it.write("so".toByteArray()) }
        }.toByteArray()
        StoreServer(0, "key", "secret", "SM").use { store ->
            store.j2v8Archives["$abi.zip"] = zip
            // The test expects the downloader to request <abi>.zip under this base URL, matching
            // the key set in j2v8Archives.
            FinAppEnv.finAppConfig.j2v8DownloadUrl = store.url() + "/sdk/j2v8/"
            val dispatcher = FinHttpManager.getInstance().getOkhttpClient().dispatcher()
            // The first round downloads and unpacks. The second runs after the clear() below, and
            // the checks after the loop still expect the first round's bytes.
            repeat(2) {
                J2V8Downloader(app).download()
                val until = System.currentTimeMillis() + 5000
                // The download runs as calls on the shared OkHttp client, so the dispatcher is
                // polled every 20 ms, for at most five seconds, until no call is running.
                while (dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < until) Thread.sleep(20)
                // then the store has it no more: its error page replaces nothing
                store.j2v8Archives.clear()
            }
        }
        // j2v8Downloaded must hold the archive bytes unchanged, and the extracted library file the
        // entry's content.
        assertTrue(File(StorageUtil.getJ2V8DownloadDir(app), "j2v8Downloaded").readBytes().contentEquals(zip))
        assertEquals("so", File(StorageUtil.getJ2V8SoPath(app, abi)).readText())
    }

    @Test
    fun threadExecutorRunsTheRuntimeOnItsThreadAndReleasesItOnShutdown() {
        var runtime: V8? = null
        var createdOn: Thread? = null
        // The override records which runtime was created and on which thread.
        val executor = object : V8ThreadExecutor(app) {
            override fun onV8Created(v8: V8) {
                runtime = v8
                createdOn = Thread.currentThread()
            }
        }
        executor.start()
        val ran = CountDownLatch(1)
        var ranOn: Thread? = null
        executor.post { ranOn = Thread.currentThread(); ran.countDown() }
        ran.awaits()
        // The executor is itself a Thread; both creating the runtime and running posted work must
        // happen on it, not on the test thread.
        assertSame(executor, createdOn)
        assertSame(executor, ranOn)

        executor.shutdown()
        // join waits at most five seconds; the thread must have ended and the runtime must be
        // released.
        executor.join(5000)
        assertFalse(executor.isAlive)
        assertTrue(runtime!!.isReleased)
    }

    @Test
    fun gameExecutorCreatesItsRuntimeOnceTheSurfaceExists() {
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java).get()
        val created = mutableListOf<V8>()
        val executor = object : V8GameExecutor(activity) {
            override fun onV8Created(v8: V8) {
                created += v8
            }
        }
        executor.start()
        val scope = ExecutorScope()
        // The scope reaches the controller before any surface exists. onSurfaceCreated is then
        // called twice to check that the runtime is created only once.
        AppMainController.getInstance(activity).onJSEngineReady(scope)
        scope.onSurfaceCreated()
        scope.onSurfaceCreated()
        val ran = CountDownLatch(1)
        var seen: V8? = null
        // Reading scope.v8 on the executor thread, after the surface callbacks, shows that the
        // scope holds the same runtime onV8Created received.
        executor.post { seen = scope.v8; ran.countDown() }
        ran.awaits()
        assertEquals(1, created.size)
        assertSame(created[0], seen)
    }

    @Test
    fun timerRunsOnceOrRepeatedlyAndCancelsOneOrAll() {
        val scheduler = TimerScheduler()
        val once = CountDownLatch(1)
        // The first ScheduledTask argument is the id that cancelTask uses; this one has id 1 and
        // releases the latch after one run.
        scheduler.scheduleOnce(ScheduledTask(1, 0, 10, 0) { once.countDown() })
        once.awaits()

        val counts = List(2) { AtomicInteger() }
        val thrice = List(2) { CountDownLatch(3) }
        // Task i gets id i + 2, so cancelTask(2) below stops counts[0] and leaves counts[1]
        // running; each latch opens after three runs.
        for (i in 0..1) scheduler.scheduleRepeating(ScheduledTask(i + 2, 0, 0, 10) { counts[i].incrementAndGet(); thrice[i].countDown() })
        thrice.forEach { it.awaits() }
        scheduler.cancelTask(2)
        // The 50 ms pause lets a run already under way finish before the snapshot. Over the next
        // 100 ms the cancelled task must not run again, while the other must.
        Thread.sleep(50)
        val cancelled = counts.map { it.get() }
        Thread.sleep(100)
        assertEquals(cancelled[0], counts[0].get())
        assertTrue(counts[1].get() > cancelled[1])

        scheduler.cancelAll()
        Thread.sleep(50)
        val all = counts.map { it.get() }
        Thread.sleep(100)
        assertEquals(all, counts.map { it.get() })
    }
}
