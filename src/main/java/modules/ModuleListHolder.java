/*
 * Abstract base that keeps the reference to the list passed to its constructor and hands back that
 * same list from getModules.
 */
package modules;

import java.util.List;

public abstract class ModuleListHolder
{
    public List modules;

    public ModuleListHolder(List modules) {
        this.modules = modules;
    }

    public List getModules() {
        return modules;
    }
}
