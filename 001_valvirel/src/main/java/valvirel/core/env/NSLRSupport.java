package valvirel.core.env;

/**
 * Encodes and decodes class names and descriptors for the host's name space layout. The host
 * build installs the implementation; without one (the plain agent), names pass through unchanged.
 */
public abstract class NSLRSupport {

    private static NSLRSupport impl;

    public static void install(NSLRSupport support) {
        impl = support;
    }

    public static String getName(Class type) {
        NSLRSupport support = impl;
        return support == null ? type.getName() : support.getNameImpl(type);
    }

    public static String encodeName(String name) {
        NSLRSupport support = impl;
        return support == null ? name : support.encodeNameImpl(name);
    }

    public static String encodeName(ClassLoader loader, String name) {
        NSLRSupport support = impl;
        return support == null ? name : support.encodeNameImpl(loader, name);
    }

    public static String encodeName(ClassLoaderReference loader, String name) {
        NSLRSupport support = impl;
        return support == null ? name : support.encodeNameImpl(ClassLoaderSupport.asClassLoader(loader), name);
    }

    public static String decodeName(String name) {
        NSLRSupport support = impl;
        return support == null ? name : support.decodeNameImpl(name);
    }

    public static String decodeDescriptor(ClassLoader loader, String descriptor) {
        NSLRSupport support = impl;
        return support == null ? descriptor : support.decodeDescriptorImpl(loader, descriptor);
    }

    protected abstract String getNameImpl(Class type);

    protected abstract String encodeNameImpl(String name);

    protected abstract String encodeDescriptorImpl(String descriptor);

    protected abstract String decodeNameImpl(String name);

    protected abstract String decodeNameImpl(Class type);

    protected abstract String decodeDescriptorImpl(String descriptor);

    protected abstract String encodeNameImpl(ClassLoader loader, String name);

    protected abstract String encodeDescriptorImpl(ClassLoader loader, String descriptor);

    protected abstract String decodeNameImpl(ClassLoader loader, String name);

    protected abstract String decodeDescriptorImpl(ClassLoader loader, String descriptor);

    protected abstract Throwable decodeImpl(Throwable t);
}
