package interfaces;

/**
 * A module registered in a ServiceRegistry under its unique name.
 */
public interface ModuleInfo {
    /**
     * The key this module is registered under.
     */
    String getName();
}
