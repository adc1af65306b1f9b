/*
 * Routes class-name and descriptor encoding and decoding for the host build to NSLRManager.
 * Overloads without a loader always translate, while those taking a ClassLoader translate only
 * when it is a ClassLoaderBackend and otherwise return the input unchanged, null loader included.
 * Throwable decoding is handed to CatchBackend.decodeClassFileError.
 */
package valvirel.host.env;

import valvirel.core.env.NSLRSupport;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.lang.CatchBackend;
import valvirel.host.zones.NSLRManager;

/**
 * Implementation of {@literal NSLRSupport} for the host build.
 */
public final class HostNSLRSupport extends NSLRSupport {
    /**
     * Gets the already-decoded canonical form of the class name for the specified type.
     * @param type the type to be expressed in canonical form.
     * @return A string name.
     */
    @Override
    protected String getNameImpl(final Class type) {
        return NSLRManager.getName(type);
    }

    @Override
    protected String encodeNameImpl(final String name) {
        return NSLRManager.encodeName(name);
    }

    @Override
    protected String encodeDescriptorImpl(final String descriptor) {
        return NSLRManager.encodeDescriptor(descriptor);
    }

    @Override
    protected String decodeNameImpl(final String name) {
        return NSLRManager.decodeName(name);
    }

    @Override
    protected String decodeNameImpl(final Class type) {
        return NSLRManager.decodeName(type);
    }

    @Override
    protected String decodeDescriptorImpl(final String descriptor) {
        return NSLRManager.decodeDescriptor(descriptor);
    }

    @Override
    protected String encodeNameImpl(final ClassLoader loader, final String name) {
        final String result;
        // For example, a null loader fails the instanceof test, so the name comes back exactly as
        // given; only names tied to a backend loader are encoded.
        if (loader instanceof ClassLoaderBackend) {
            result = NSLRManager.encodeName(name);
        } else {
            result = name;
        }
        return result;
    }

    @Override
    protected String encodeDescriptorImpl(
        final ClassLoader loader, final String descriptor)
    {
        final String result;
        // Same rule for descriptors: translated only for a backend loader.
        if (loader instanceof ClassLoaderBackend) {
            result = NSLRManager.encodeDescriptor(descriptor);
        } else {
            result = descriptor;
        }
        return result;
    }

    @Override
    protected String decodeNameImpl(final ClassLoader loader, final String name) {
        final String result;
        // Decoding follows the same loader test, so a name from a non-backend loader is returned
        // unchanged.
        if (loader instanceof ClassLoaderBackend) {
            result = NSLRManager.decodeName(name);
        } else {
            result = name;
        }
        return result;
    }

    @Override
    protected String decodeDescriptorImpl(
        final ClassLoader loader, final String descriptor)
    {
        final String result;
        // Descriptors decode only for a backend loader; any other loader gets the input back.
        if (loader instanceof ClassLoaderBackend) {
            result = NSLRManager.decodeDescriptor(descriptor);
        } else {
            result = descriptor;
        }
        return result;
    }

    @Override
    protected Throwable decodeImpl(Throwable t)
    {
        return CatchBackend.decodeClassFileError(t);
    }
}
