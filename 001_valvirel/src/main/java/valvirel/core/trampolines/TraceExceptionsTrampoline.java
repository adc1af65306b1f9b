package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

/**
 * Static entry points called by the code that valvirel.core.env.TraceExceptionsTransformer
 * injects before each throw and at the start of each catch block, forwarded to the first
 * subclass instance. The category is the dotted name of the class that throws or catches.
 */
public abstract class TraceExceptionsTrampoline extends BootstrapTrampoline {

    /** The first instance created becomes the active implementation. */
    private static TraceExceptionsTrampoline impl;

    protected TraceExceptionsTrampoline() {
        if (impl == null) {
            TraceExceptionsTrampoline.impl = this;
        }
    }

    protected abstract void traceCatchImpl(Throwable t, String category);

    protected abstract void traceThrowImpl(Throwable t, String category);

    @KeepClassMember
    public static void traceCatch(Throwable t, String category) {
        impl.traceCatchImpl(t, category);
    }

    @KeepClassMember
    public static void traceThrow(Throwable t, String category) {
        impl.traceThrowImpl(t, category);
    }
}
