/*
 * Hands class bytes from the core native-agent hook to the host transform, casting the loader
 * reference to ClassLoaderBackend, so a reference of any other type throws ClassCastException.
 */
package valvirel.host.env;

import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.NativeAgentSupport;
import valvirel.host.ClassLoaderBackend;

/**
 * Implementation of {@link NativeAgentSupport} for the host build.
 */
public final class HostNativeAgentSupport extends NativeAgentSupport {
    @Override
    protected byte[] transformImpl(
        final ClassLoaderReference loader, final String className,
        final byte[] bytes, final int off, final int len)
    {
        return valvirel.host.dynatrace.NativeAgentSupport.transform(
            (ClassLoaderBackend) loader, className, bytes, off, len);
    }
}
