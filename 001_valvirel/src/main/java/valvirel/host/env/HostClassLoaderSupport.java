/*
 * Converts between ClassLoader and ClassLoaderReference for the host build by treating a
 * ClassLoaderBackend as both, so each conversion is a cast with no wrapper. Kernel-class checks go
 * to KernelClassVerifier, the platform loader is the bootstrap class loader, and resources are
 * read as bytes from the given backend with the bootstrap loader as fallback, then wrapped in an
 * in-memory stream.
 */
package valvirel.host.env;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.zones.KernelClassVerifier;

/**
 * Implementation of {@link ClassLoaderSupport} for the host build.
 */
final class HostClassLoaderSupport extends ClassLoaderSupport {

    @Override
    protected ClassLoaderReference asClassLoaderReferenceImpl(ClassLoader classLoader)
    {
        final ClassLoaderReference ref;
        if (classLoader instanceof ClassLoaderBackend) {
            ref = (ClassLoaderBackend) classLoader;
        } else {
            // Any other loader, null included, is rejected: whatever failIfEnabled returns is
            // thrown, so no reference is produced.
            throw BuiltInSelfTest.CLASSLOADING.failIfEnabled("invalid class loader");
        }
        return ref;
    }

    @Override
    protected ClassLoader asClassLoaderImpl(ClassLoaderReference reference) {
        // The cast assumes the reference is also a ClassLoader, as HostARMRClassLoader is; any
        // other reference throws ClassCastException.
        return (ClassLoader) reference;
    }

    @Override
    protected boolean isApplicationLoaderImpl(ClassLoader classLoader) {
        return classLoader instanceof ClassLoaderBackend;
    }

    @Override
    protected boolean isKernelClassImpl(Class clazz) {
        return KernelClassVerifier.isKernelClass(clazz);
    }

    @Override
    protected ClassLoader getPlatformLoaderImpl() {
        return BootstrapClassLoader.getBootstrapClassLoader();
    }

    @Override
    protected InputStream getResourceAsStreamImpl(ClassLoaderReference loader, String resource)
            throws IOException {
        final ClassLoaderBackend backend = (ClassLoaderBackend) loader;
        // A null reference is taken as the primordial loader, and null is returned without trying
        // the bootstrap loader.
        if (backend == null) {
            // This will be a primordial loader
            BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid loader");
            return null;
        }

        byte[] data = backend.getResourceForHost(resource);
        // The backend's bytes take precedence: a resource present in both loaders is read from the
        // backend, and the bootstrap loader is asked only when the backend returns null.
        if (data == null) {
            data = BootstrapClassLoader.getBootstrapClassLoader().getResourceForHost(resource);
            if (data == null) {
                return null;
            }
        }
        return new ByteArrayInputStream(data);
    }
}
