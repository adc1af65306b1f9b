/*
 * Static facade over a single installed subclass that converts between ClassLoader and
 * ClassLoaderReference and answers questions about loaders and classes. install must run once
 * before the other calls. Each public static method forwards to the matching protected Impl method
 * through getImpl, which reports a self-test failure and throws AssertionError when nothing is
 * installed. isCompatibleMethod uses the platform loader to check that a reflected method's
 * signature types are the very same Class objects that loader would return.
 */
package valvirel.core.env;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;

public abstract class ClassLoaderSupport {

    private static ClassLoaderSupport support;

    public static void install(ClassLoaderSupport support) {
        if (ClassLoaderSupport.support != null) {
            throw new IllegalStateException();
        }
        // The field is set before init runs, so static calls made from inside init already reach
        // this instance.
        ClassLoaderSupport.support = support;
        support.init();
    }

    protected void init() {
    }

    public static boolean isLoaded() {
        return support != null;
    }

    private static ClassLoaderSupport getImpl() {
        ClassLoaderSupport support = ClassLoaderSupport.support;
        if (support != null) {
            return support;
        }
        // fail never returns normally; this throw only lets the method compile without a return
        // statement.
        throw fail();
    }

    private static AssertionError fail() {
        BuiltInSelfTest.ENVIRONMENT.fail("ClassLoader support not loaded");
        // Throwing here ensures the caller never continues, even if the self-test call returns.
        throw new AssertionError("ClassLoader support not loaded");
    }

    protected abstract ClassLoaderReference asClassLoaderReferenceImpl(ClassLoader cl);

    public static ClassLoaderReference asClassLoaderReference(ClassLoader cl) {
        return getImpl().asClassLoaderReferenceImpl(cl);
    }

    protected abstract ClassLoader asClassLoaderImpl(ClassLoaderReference ref);

    public static ClassLoader asClassLoader(ClassLoaderReference ref) {
        return getImpl().asClassLoaderImpl(ref);
    }

    public static boolean isApplicationLoader(ClassLoaderReference ref) {
        return isApplicationLoader(asClassLoader(ref));
    }

    protected abstract boolean isApplicationLoaderImpl(ClassLoader cl);

    // may be called before init
    public static boolean isApplicationLoader(ClassLoader cl) {
        // Before install this answers false instead of failing.
        if (isLoaded()) {
            return getImpl().isApplicationLoaderImpl(cl);
        }
        return false;
    }

    protected abstract boolean isKernelClassImpl(Class clazz);

    public static boolean isKernelClass(Class clazz) {
        return getImpl().isKernelClassImpl(clazz);
    }

    protected abstract ClassLoader getPlatformLoaderImpl();

    public static ClassLoader getPlatformLoader() {
        return getImpl().getPlatformLoaderImpl();
    }

    public static boolean isCompatibleMethod(final Method method) {
        // Outside virtualisation every method counts as compatible.
        if (!Environment.getEnvironment().isVirtualized()) {
            return true;
        }

        // every parameter, return and exception type must resolve to the same class
        // through the platform loader
        for (Class c : method.getParameterTypes()) {
            if (!isCompatibleType(c)) {
                return false;
            }
        }

        if (!isCompatibleType(method.getReturnType())) {
            return false;
        }

        for (Class c : method.getExceptionTypes()) {
            if (!isCompatibleType(c)) {
                return false;
            }
        }

        return true;
    }

    private static boolean isCompatibleType(Class<?> c) {
        try {
            // Arrays are reduced to their element type, so int[][] is checked as int and passes as
            // a primitive.
            while (c.isArray()) {
                c = c.getComponentType();
            }
            if (c.isPrimitive()) {
                return true;
            }
            final String encodedName = NSLRSupport.encodeName(c.getName());
            // This is an identity comparison, so a class with the same name from a different
            // loader fails the test.
            return getPlatformLoader().loadClass(encodedName) == c;
        } catch (Throwable e) {
            // Any failure, including the class not being found, counts as incompatible.
            return false;
        }
    }

    protected abstract InputStream getResourceAsStreamImpl(ClassLoaderReference ref, String name) throws IOException;

    public static InputStream getResourceAsStream(ClassLoaderReference ref, String name) throws IOException {
        return getImpl().getResourceAsStreamImpl(ref, name);
    }
}
