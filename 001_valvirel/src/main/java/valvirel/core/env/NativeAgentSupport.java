package valvirel.core.env;

/**
 * Lets a native profiling agent transform classes of guest loaders. The host build installs the
 * implementation; without one, class bytes pass through unchanged.
 */
public abstract class NativeAgentSupport {

    private static NativeAgentSupport impl;

    public static void install(NativeAgentSupport support) {
        impl = support;
    }

    /**
     * Returns the transformed bytes, or null when the class is left as it is.
     */
    public static byte[] transform(ClassLoaderReference loader, String className, byte[] bytes, int off, int len) {
        NativeAgentSupport support = impl;
        return support == null ? null : support.transformImpl(loader, className, bytes, off, len);
    }

    protected abstract byte[] transformImpl(ClassLoaderReference loader, String className, byte[] bytes, int off, int len);
}
