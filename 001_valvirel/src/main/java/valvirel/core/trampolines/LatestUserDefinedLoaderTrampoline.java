/*
 * Forwards a class loader lookup to the active subclass through a static method kept for direct
 * calls.
 */
package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

public abstract class LatestUserDefinedLoaderTrampoline extends BootstrapTrampoline {
    private static LatestUserDefinedLoaderTrampoline impl;

    /**
     * Unlike the other trampolines, each new instance replaces the previous one.
     */
    protected LatestUserDefinedLoaderTrampoline() {
        /* the most recently created instance becomes the active implementation */
        LatestUserDefinedLoaderTrampoline.impl = this;
    }

    protected abstract ClassLoader latestUserDefinedLoaderImpl(ClassLoader loader);

    @KeepClassMember
    public static ClassLoader latestUserDefinedLoader(ClassLoader loader) throws Throwable {
        return impl.latestUserDefinedLoaderImpl(loader);
    }
}
