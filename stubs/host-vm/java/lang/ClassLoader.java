// Compile-only stand-in: the container host VM's class library (members its java.lang.ClassLoader
// adds to the JDK's, and the JDK's protected getPackage/findResource/findResources/findLibrary, which
// the layer reaches from outside a subclass), merged into the opened JDK by build/opened-jdk for
// compiling the host layer; never run, never shipped. Only the members the layer calls.
package java.lang;

public abstract class ClassLoader {

    protected ClassLoader() {
    }

    public static ClassLoader bootstrapClassLoader;

    public static ClassLoader systemClassLoader;

    public valvirel.host.ClassLoaderBackend attachedBackend;

    public final valvirel.host.ClassLoaderBackend getAttachedBackend() {
        throw new UnsupportedOperationException();
    }

    public static Class<?> defineProxyClass(ClassLoader loader, String name, byte[] b, int off, int len) {
        throw new UnsupportedOperationException();
    }

    public Package getPackage(String name) {
        throw new UnsupportedOperationException();
    }

    public java.net.URL findResource(String name) {
        throw new UnsupportedOperationException();
    }

    public java.util.Enumeration<java.net.URL> findResources(String name) throws java.io.IOException {
        throw new UnsupportedOperationException();
    }

    public final void setClassLoaderDisabled() {
        throw new UnsupportedOperationException();
    }

    public final boolean setClassLoaderInfo(byte[] info, byte[][] signs, ClassLoader[] loaders, byte[][] resourceNames) {
        throw new UnsupportedOperationException();
    }

    public String findLibrary(String libname) {
        throw new UnsupportedOperationException();
    }
}
