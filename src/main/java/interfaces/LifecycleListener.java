package interfaces;

import modules.ServiceRegistry;

/**
 * Told by a {@link ServiceRegistry} when it starts and when it is destroyed.
 */
public interface LifecycleListener {
    /**
     * registry is the one starting; onDestroy follows when it is destroyed.
     */
    void onCreate(ServiceRegistry registry);

    void onDestroy();
}
