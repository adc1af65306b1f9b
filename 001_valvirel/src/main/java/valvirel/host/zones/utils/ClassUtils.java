/*
 * Gives guest-zone code host-side class helpers: prohibited guest package prefixes, constructor
 * calls that bypass access checks, bootstrap class lookup, Package creation and seal-base reads,
 * and member values of annotation proxies. The static initializer runs once and logs the root of
 * the system loader's parent chain. It also resolves the host annotation handler class, which
 * getAnnotationMemberValues compares against. Calls into JDK internals sit in UniversalHooks, a
 * PrivilegedAccessor subclass, and the public methods delegate to it. Its lazily built
 * sealBaseField is shared by every getSealBase call.
 */
package valvirel.host.zones.utils;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;
import sylara.unsafe.PrivilegedAccessor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import valvirel.core.config.DebugOptions;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.zones.NSLRManager;

import sun.reflect.annotation.AnnotationInvocationHandler;

@Inaccessible
public final class ClassUtils
{
    /**
     * The host annotation invocation handler class, or <code>null</code>
     * if it could not be loaded.
     */
    private static final Class RI_INVOCATION_HANDLER_CLASS;


    /**
     * Package-name prefixes that guest classes may not use; callers only ever receive a copy or an
     * empty array, so this shared array stays unchanged.
     */
    private static final String[] PROHIBITED_GUEST_PACKAGES =
        new String[]
            {
                "java.", ProGuardNames.VALVIREL_PACKAGE,
                "obnonex.", ProGuardNames.SYLARA_PACKAGE };


    /////////////////////////////////////////////////////////////////////////

    // initialization method


    static {

        // find the topmost ancestor of the system class loader and log it

        ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
        // Climbs parents until getParent returns null, which stands for the bootstrap loader, so
        // the loop ends on the last non-null loader in the chain.
        ClassLoader extensionLoader = systemClassLoader;
        while (extensionLoader.getParent() != null) {
            extensionLoader = extensionLoader.getParent();
        }
        VMLog.info(LogCategory.CLASS_UTILS,
                   "java.ext.dirs class loader is " + extensionLoader);


        // load host annotation invocation handler class

        Class riInvoHandlerClass = null;
        // On failure the field stays null; then no handler class can match in
        // getAnnotationMemberValues, and every call there ends in InternalError.
        try {
            riInvoHandlerClass =
            Class.forName("sun.reflect.annotation.AnnotationInvocationHandler");
        } catch (ClassNotFoundException e) {
            VMLog.warn(LogCategory.CLASS_UTILS, "sun.reflect.annotation.AnnotationInvocationHandler not found");
        }
        RI_INVOCATION_HANDLER_CLASS = riInvoHandlerClass;
    }


    /////////////////////////////////////////////////////////////////////////

    // robust routines


    /**
     * Get the extension class loader (the parent of the system class
     * loader).
     */
    public static ClassLoader getExtClassLoader()
    {
        // Returns only the immediate parent, which can differ from the topmost ancestor the static
        // initializer logs if the chain is deeper than two loaders.
        return ClassLoader.getSystemClassLoader().getParent();
    }


    /**
     * Returns the array of prohibited guest packages.
     *
     * @return The array of prohibited guest packages.
     */
    public static String[] getProhibitedPackages()
    {
        // In host unit-test run-and-exit mode nothing is prohibited; otherwise a fresh copy is
        // returned so callers cannot alter the shared array.
        if (DebugOptions.isHostUnitTestsRunAndExitMode()) return new String[0];
        else return Arrays.copyOf(PROHIBITED_GUEST_PACKAGES,
                                  PROHIBITED_GUEST_PACKAGES.length);
    }


    /**
     * Instantiates the given class through its no-argument constructor.
     * <p/>
     * This method also sets accessibility before calling
     * <code>newInstance()</code>.
     */
    public static Object newInstanceUnsafe(Class clazz)
        throws IllegalAccessException, InstantiationException
    {
        try {
            // getDeclaredConstructor also finds private constructors, and setAccessible lets
            // newInstance call them; a class with no no-argument constructor is reported as
            // InstantiationException carrying its decoded name.
            Constructor ctor =
                clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new InstantiationException(NSLRManager.getName(clazz));
        } catch (InvocationTargetException e) {
            // Hands the constructor's own exception to UnsafeUtils.throwException instead of the
            // InvocationTargetException wrapper; the null return is reached only if that call
            // returns.
            UnsafeUtils.throwException(e.getTargetException());
            return null;
        }
    }


    public static Class loadBootstrapClass(String name)
        throws ClassNotFoundException
    {
        // Passing false skips static initialization, and a null loader asks the bootstrap loader,
        // so only bootstrap-visible classes resolve.
        return Class.forName(name, false, null);
    }


    public static Package newPackage(String name,
                                     String spectitle,
                                     String specversion,
                                     String specvendor,
                                     String impltitle,
                                     String implversion,
                                     String implvendor,
                                     URL sealbase,
                                     ClassLoader loader)
    {
        return
            UniversalHooks.newPackage(name, spectitle, specversion, specvendor,
                                      impltitle, implversion, implvendor,
                                      sealbase, loader);
    }


    public static URL getSealBase(Package pkg)
    {
        return UniversalHooks.getSealBase(pkg);
    }


    /**
     * Returns the member values held by the given annotation invocation
     * handler.
     */
    public static Map<String, Object>
    getAnnotationMemberValues(InvocationHandler invocationHandler)
    {
        Class clazz = invocationHandler.getClass();
        // Identity comparison, so only that exact class matches, never a subclass; this is what
        // makes the cast in getMemberValues valid.
        if (clazz == RI_INVOCATION_HANDLER_CLASS) {
            return UniversalHooks.getMemberValues(invocationHandler);
        } else {
            VMLog.__assert(false, "Unknown invocation handler type="+clazz);
            throw new InternalError("Unknown invocation handler type");
        }
    }


    /**
     * Returns <code>true</code> if <code>inner</code> is equal to
     * <code>outer</code> or nested (at any depth) within
     * <code>outer</code>.
     * Returns <code>false</code> if <code>outer</code> is
     * <code>null</code>.
     */
    public static boolean isEqualOrInnerClass(Class outer,
                                              Class inner)
    {
        // A null inner with a non-null outer skips the loop and returns false.
        if (outer == null) return false;
        if (outer == inner) return true;
        Class enclosingClass = inner;
        // Walks outward one enclosing class per step; for inner A.B.C and outer A, C yields B (no
        // match), then B yields A (match). A top-level class yields null, which ends the loop.
        while (enclosingClass != null) {
            enclosingClass = enclosingClass.getEnclosingClass();
            if (outer == enclosingClass) return true;
        }
        return false;
    }


    /////////////////////////////////////////////////////////////////////////

    // internal hooks


    static final class UniversalHooks extends PrivilegedAccessor
    {
        static
        private FieldAccess<URL> sealBaseField;


        private static void initSealBaseField()
        {
            // Built once and then reused; hosts on Java 8 or earlier keep sealBase directly on
            // Package, later ones on the nested VersionInfo class.
            if (sealBaseField == null) {
                sealBaseField =
                    new FieldAccess<URL>(
                        "java/lang/Package" +
                            (JREInfo.getHostInfo().isJava8Minus() ?
                                ".sealBase" :
                                "$VersionInfo.sealBase"));
            }
        }


        static
        Map<String, Object> getMemberValues(InvocationHandler invocationHandler)
        {
            // memberValues is the map the host annotation handler keeps from member name to value.
            return ((AnnotationInvocationHandler) invocationHandler).memberValues;
        }


        static
        Package newPackage(String name,
                           String spectitle,
                           String specversion,
                           String specvendor,
                           String impltitle,
                           String implversion,
                           String implvendor,
                           URL sealbase,
                           ClassLoader loader)
        {
            return new Package(name, spectitle, specversion, specvendor,
                               impltitle, implversion, implvendor, sealbase,
                               loader);
        }


        static
        URL getSealBase(Package pkg)
        {
            initSealBaseField();
            // The branch must match the one taken in initSealBaseField, because the cached field
            // is read from a Package on older hosts but from its versionInfo object on newer ones.
            if (JREInfo.getHostInfo().isJava8Minus()) {
                return sealBaseField.getObject(pkg);
            } else {
                // Unlike sealBaseField, this accessor is created anew on every call.
                FieldAccess<Object> versionInfoField =
                    new FieldAccess<Object>("java/lang/Package.versionInfo");
                Object versionInfo = versionInfoField.getObject(pkg);
                return sealBaseField.getObject(versionInfo);
            }
        }
    }
}
