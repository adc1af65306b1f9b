/*
 * Loads and defines patch classes on top of a backend loader, which must be a ClassLoaderBackend
 * or construction fails. The standard loadClass path tries the superclass first and, for
 * valvirel.* and sylara.* names only, falls back to the bootstrap class loader. Guest-facing calls
 * mostly forward to the backend, while standard resource lookups find nothing and the
 * assertion-status setters have no effect. Processed guest classes are defined here and their
 * ClassData kept in a synchronized map keyed by Class, which getClassData reads back.
 */
package valvirel.host.env;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.CodeImpl;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.recompiler.MemberInfo;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.ClassLoaderProxy;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.ClassData;
import valvirel.host.zones.NativeMethodBinder;
import valvirel.host.zones.recompiler.GuestRecompiler;

/**
 * Class loader instance used by Valvirel's Agent Runtime Manager.
 *
 * Most guest class loader operations are delegated to the "backend" class loader
 * given at construction.
 */
public final class HostARMRClassLoader extends ARMRClassLoader
        implements ClassLoaderBackend {

    /**
     * Written by defineProcessedGuestClass and setClassData and read by getClassData; the
     * synchronized wrapper lets concurrent definitions and lookups share one HashMap. Nothing in
     * this class removes entries, so each recorded Class stays reachable from this map.
     */
    private final Map<Class<?>, ClassData> classData;

    /**
     * The type check can only run after the mandatory super call; a loader that is not a
     * ClassLoaderBackend reports a self-test failure and then throws AssertionError even if that
     * report returns, so no instance exists with the wrong loader type.
     */
    public HostARMRClassLoader(ClassLoaderReference loader,
                               Map<String, JavacFileManager.GeneratedClassBuffer> classCache) {
        super(loader, classCache);

        if (!(loader instanceof ClassLoaderBackend)) {
            BuiltInSelfTest.ENVIRONMENT.fail("Invalid classloader type");
            throw new AssertionError();
        }
        this.classData = Collections.synchronizedMap(new HashMap<Class<?>,ClassData>());
    }

    /**
     * Casts the inherited backend field on each call; every forwarding method below goes through
     * it.
     */
    private ClassLoaderBackend getBackend() {
        return (ClassLoaderBackend) backend;
    }

    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> loadedClass;
        try {
            loadedClass = super.loadClass(name, resolve);   // throws ClassNotFoundException
            // A null result is turned into a ClassNotFoundException so it reaches the same
            // bootstrap fallback as a real miss.
            if (loadedClass == null) {
                throw new ClassNotFoundException();
            }
        } catch (ClassNotFoundException e) {
            /* valvirel.* and sylara.* classes that aren't found here are loaded
             * from the bootstrap classloader
             */
            if (name.startsWith("valvirel.") || name.startsWith("sylara.")) {
                // Only valvirel.* and sylara.* names get this fallback. Any other miss rethrows
                // the original exception.
                loadedClass = BootstrapClassLoader.getBootstrapClassLoader().loadClass(name);
            } else {
                throw e;
            }
        }
        return loadedClass;
    }

    /**
     * getResource, getResources and getResourceAsStream answer with null or an empty enumeration
     * without asking the backend or a parent; guest resource lookups go through
     * findResourceForGuest and findResourcesForGuest instead.
     */
    @Override
    public URL getResource(String name) {
        return null;
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return Collections.emptyEnumeration();
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return null;
    }

    @Override
    public ClassLoaderProxy getClassLoaderProxy() {
        return getBackend().getClassLoaderProxy();
    }

    @Override
    public Object getGuestClassLoader() {
        return getBackend().getGuestClassLoader();
    }

    /**
     * All four assertion-status setters are no-ops, so calls through them change nothing in this
     * loader.
     */
    @Override
    public void clearGuestAssertionStatus() {
        // Do nothing
    }

    @Override
    public void setGuestClassAssertionStatus(String s, boolean b) {
        // Do nothing
    }

    @Override
    public void setGuestDefaultAssertionStatus(boolean b) {
        // Do nothing
    }

    @Override
    public void setGuestPackageAssertionStatus(String s, boolean b) {
        // Do nothing
    }

    @Override
    public Class<?> defineUnprocessedGuestClass(String name, byte[] b, int offset, int len)
            throws ClassFormatError {
        // Defining unprocessed classes is not supported by this loader
        throw new UnsupportedOperationException();
    }

    @Override
    public Class<?> findLoadedGuestClass(String name) {
        Class<?> clazz = super.findLoadedClass(name);
        // findLoadedClass also returns classes for which this loader was only the initiating
        // loader, such as ones obtained from the bootstrap fallback; the defining-loader check
        // turns those into null.
        if (clazz != null && clazz.getClassLoader() == this) {
            return clazz;
        } else {
            return null;
        }
    }

    @Override
    public void resolveGuestClass(Class<?> c) {
        // Classes defined by other loaders are left unresolved here.
        if (c == null || c.getClassLoader() == this) {
            super.resolveClass(c);
        }
    }

    @Override
    public ClassLoaderBackend getHostClassLoaderForGuestAnnotations() {
        return getBackend().getHostClassLoaderForGuestAnnotations();
    }

    @Override
    public Class<?> defineProcessedGuestClass(String name, byte[] b, int off, int len,
                                              MemberInfo memberInfo) throws ClassFormatError {
        // ClassData is stored right after defineClass so getClassData finds it for the new class;
        // if defineClass throws ClassFormatError, nothing is recorded.
        Class<?> clazz = super.defineClass(name, b, off, len);
        setClassData(clazz, new ClassData(clazz, memberInfo));
        return clazz;
    }

    @Override
    public Object getClassLoadingLockForGuest(String name, Object lock) {
        return getBackend().getClassLoadingLockForGuest(name, lock);
    }

    @Override
    public boolean registerAsParallelCapableForGuest(Class<?> c, boolean defaultValue) {
        // Always false and nothing is registered, although the matching query below is answered by
        // the backend.
        return false;
    }

    @Override
    public boolean isRegisteredAsParallelCapableForGuest(Class<?> c) {
        return getBackend().isRegisteredAsParallelCapableForGuest(c);
    }

    @Override
    public Class<?> loadGuestClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> clazz;
        if (CodeImpl.class.getName().equals(name)) {
            // CodeImpl is always this loader's own CodeImpl class, never delegated to the backend
            clazz = CodeImpl.class;
        } else if (BootstrapClassLoader.isObnonexClass(name)) {
            throw new ClassNotFoundException(name);    // Don't leak any classes with internal naming conventions
        } else {
            // Lookup order is this loader's own classes, then classes the backend has already
            // loaded, then a full backend load; resolve is passed only to that last step, so a
            // class found earlier is returned as it is.
            clazz = findLoadedGuestClass(name);
            if (clazz == null) {
                clazz = getBackend().findLoadedGuestClass(name);
                if (clazz == null) {
                    clazz = getBackend().loadGuestClass(name, resolve);
                }
            }
        }
        return clazz;
    }

    @Override
    public String findResourceForGuest(String name) {
        return getBackend().findResourceForGuest(name);
    }

    @Override
    public String[] findResourcesForGuest(String name) throws IOException {
        return getBackend().findResourcesForGuest(name);
    }

    @Override
    public void setClassData(final Class<?> type, final ClassData data) {
        // A second call for the same Class replaces the earlier ClassData.
        this.classData.put(type, data);
    }

    @Override
    public ClassData getClassData(final Class<?> type) {
        return this.classData.get(type);
    }

    @Override
    public GuestRecompiler getRecompiler() {
        return getBackend().getRecompiler();
    }

    @Override
    public ContainerReference getContainerReference() {
        return getBackend().getContainerReference();
    }

    @Override
    public String isDisallowedClass(String binaryName) {
        return getBackend().isDisallowedClass(binaryName);
    }

    @Override
    public NativeMethodBinder getNativeMethodBinder() {
        // A fresh binder built with false is returned on every call instead of the backend's.
        return new NativeMethodBinder(false);
    }

    @Override
    public byte[] getResourceForHost(String resource) throws IOException {
        return getBackend().getResourceForHost(resource);
    }
}
