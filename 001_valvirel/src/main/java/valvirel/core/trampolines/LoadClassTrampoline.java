package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

/**
 * Static entry point that valvirel.core.agent.LoadClassConsumer puts in place of application
 * calls of ClassLoader.loadClass(String), forwarded to the first subclass instance.
 */
public abstract class LoadClassTrampoline extends BootstrapTrampoline {

    /** The first instance created becomes the active implementation. */
    private static LoadClassTrampoline impl;

    protected LoadClassTrampoline() {
        if (impl == null) {
            LoadClassTrampoline.impl = this;
        }
    }

    protected abstract Class<?> loadClassImpl(ClassLoader loader, String name) throws ClassNotFoundException;

    @KeepClassMember
    public static Class<?> loadClass(ClassLoader loader, String name) throws ClassNotFoundException {
        nullCheck(loader);
        return impl.loadClassImpl(loader, name);
    }
}
