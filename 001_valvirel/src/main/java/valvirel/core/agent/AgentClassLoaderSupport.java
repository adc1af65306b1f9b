package valvirel.core.agent;

import java.io.IOException;
import java.io.InputStream;

import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.ValvirelClassLoader;

/**
 * Implementation of {@link ClassLoaderSupport} for the agent build: the JVM's own loaders are
 * used directly, wrapped in an {@link AgentClassLoaderBackend} where a reference is needed.
 */
final class AgentClassLoaderSupport extends ClassLoaderSupport {

    @Override
    protected ClassLoaderReference asClassLoaderReferenceImpl(ClassLoader cl) {
        return new AgentClassLoaderBackend(cl);
    }

    @Override
    protected ClassLoader asClassLoaderImpl(ClassLoaderReference ref) {
        return ref == null ? null : ((AgentClassLoaderBackend) ref).getClassLoader();
    }

    /**
     * Any loader but the bootstrap loader and the agent's own loaders holds application classes.
     */
    @Override
    protected boolean isApplicationLoaderImpl(ClassLoader cl) {
        return cl != null && cl != AgentClassLoaderSupport.class.getClassLoader() && !(cl instanceof ValvirelClassLoader);
    }

    /** Kernel classes are those of the bootstrap loader. */
    @Override
    protected boolean isKernelClassImpl(Class clazz) {
        return clazz.getClassLoader() == null;
    }

    /** The parent of the system loader: the extension loader up to Java 8, the platform loader after. */
    @Override
    protected ClassLoader getPlatformLoaderImpl() {
        return ClassLoader.getSystemClassLoader().getParent();
    }

    @Override
    protected InputStream getResourceAsStreamImpl(ClassLoaderReference ref, String name) throws IOException {
        ClassLoader loader = asClassLoaderImpl(ref);
        return loader != null ? loader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream(name);
    }
}
