package interfaces;

import java.util.List;

/**
 * A service registered in a ServiceRegistry under each of the types it names.
 */
public interface ServiceProvider extends LifecycleListener {
    /**
     * Each listed type is one registration; list every type that callers look up.
     */
    List<Class> getServiceTypes();
}
