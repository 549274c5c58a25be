/*
 * Unit tests of ServiceRegistry's lookup and lifecycle, and of ModuleVersions. Counting providers
 * record how often the registry calls onCreate and onDestroy, so each test builds its own
 * registry, runs start and dispatchDestroy, and checks the counts.
 */
package modules

import interfaces.LifecycleListener
import interfaces.ModuleInfo
import interfaces.ServiceProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import java.lang.ref.WeakReference

class ServiceRegistryTest {
    /**
     * Counts its lifecycle calls. The vararg types are the services it offers the registry, and
     * with none it serves only as a listener.
     */
    private class Provider(private vararg val types: Class<*>) : ServiceProvider {
        var created = 0
        var destroyed = 0
        override fun getServiceTypes(): List<Class<*>> = types.toList()
        override fun onCreate(registry: ServiceRegistry) { created++ }
        override fun onDestroy() { destroyed++ }
    }

    private class Module(private val name: String) : ModuleInfo {
        override fun getName() = name
    }

    @Test
    fun registersStartsOnceAndDestroys() {
        val first = Provider(Runnable::class.java, CharSequence::class.java)
        val second = Provider(CharSequence::class.java)
        val module = Module("updates")
        // Both providers offer CharSequence and both modules are named updates, so the asserts
        // below show that the later entry wins each clash.
        val registry = ServiceRegistry(listOf(first, second), listOf(Module("updates"), module))

        assertSame(first, registry.getService(Runnable::class.java))
        assertSame(second, registry.getService(CharSequence::class.java))
        assertSame(module, registry.modulesByName["updates"])

        registry.start()
        // A second start must not call onCreate again, so created stays at 1.
        registry.start()
        assertEquals(1, first.created)
        assertEquals(1, second.created)

        registry.dispatchDestroy()
        assertEquals(1, first.destroyed)
        assertEquals(1, second.destroyed)
    }

    @Test
    fun skipsCollectedWeakListeners() {
        val live = Provider()
        val collected = Provider()
        val registry = ServiceRegistry(emptyList(), emptyList())
        registry.weakListeners.add(WeakReference<LifecycleListener>(live))
        // Clearing the reference acts as if the listener had been garbage collected, without
        // depending on when the collector runs.
        registry.weakListeners.add(WeakReference<LifecycleListener>(collected).apply { clear() })

        registry.start()
        registry.dispatchDestroy()
        assertEquals(1, live.created)
        assertEquals(1, live.destroyed)
        assertEquals(0, collected.created + collected.destroyed)
    }

    @Test
    fun versionsOfKnownPackages() {
        assertEquals(10, ModuleVersions.instance.getVersion("expo.modules.updates.UpdatesPackage"))
        assertEquals(11, ModuleVersions.instance.getVersion("expo.modules.splashscreen.SplashScreenPackage"))
        // A null or unlisted class name gives 0 rather than failing.
        assertEquals(0, ModuleVersions.instance.getVersion(null))
        assertEquals(0, ModuleVersions.instance.getVersion("expo.modules.other"))
    }
}
