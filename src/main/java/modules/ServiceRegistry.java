/*
 * Indexes service providers under each type they declare and modules by name, then fans lifecycle
 * events out to them. start runs dispatchCreate at most once under the instance lock and passes
 * the registry itself to onCreate, so listeners can look up services. For each event, the
 * listeners are the values of servicesByType plus the entries of weakListeners whose referents are
 * still alive.
 */
package modules;

import interfaces.LifecycleListener;
import interfaces.ModuleInfo;
import interfaces.ServiceProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceRegistry {
    public final Map<Class, ServiceProvider> servicesByType = new HashMap<>();
    public final Map<String, ModuleInfo> modulesByName = new HashMap<>();
    public final List<WeakReference<LifecycleListener>> weakListeners = new ArrayList<>();
    /**
     * Set only after dispatchCreate returns. If a listener throws, this stays false and the next
     * start dispatches again.
     */
    public volatile boolean started = false;

    public ServiceRegistry(
            Collection<ServiceProvider> serviceProviders,
            Collection<ModuleInfo> modules
    ) {
        for (ServiceProvider provider : serviceProviders) {
            registerProvider(provider);
        }
        for (ModuleInfo module : modules) {
            registerModule(module);
        }
    }

    public synchronized void start() {
        if (!started) {
            dispatchCreate();
            started = true;
        }
    }


    public Object getService(Class type) {
        // The lookup needs the exact Class used as the key, with no subtype matching, and gives
        // null for a type that was never registered.
        return servicesByType.get(type);
    }

    public void dispatchCreate() {

        // A provider registered under n types appears n times in values(), so it receives the
        // callback n times.
        List<LifecycleListener> listeners = new ArrayList<>(servicesByType.values());

        for (WeakReference<LifecycleListener> weak : weakListeners) {
            if (weak.get() != null) {
                listeners.add(weak.get());
            }
        }

        for (LifecycleListener l : listeners) {
            l.onCreate(this);
        }
    }

    /**
     * Neither checks nor resets started; it notifies the same set of listeners that dispatchCreate
     * builds.
     */
    public void dispatchDestroy() {

        List<LifecycleListener> listeners = new ArrayList<>(servicesByType.values());

        for (WeakReference<LifecycleListener> weak : weakListeners) {
            if (weak.get() != null) {
                listeners.add(weak.get());
            }
        }

        for (LifecycleListener l : listeners) {
            l.onDestroy();
        }
    }

    public void registerProvider(ServiceProvider provider) {
        for (Class type : provider.getServiceTypes()) {
            // A later provider declaring the same type replaces the earlier one for that type.
            servicesByType.put(type, provider);
        }
    }

    public void registerModule(ModuleInfo module) {
        // A module whose name is already present replaces the earlier entry.
        modulesByName.put(module.getName(), module);
    }
}
