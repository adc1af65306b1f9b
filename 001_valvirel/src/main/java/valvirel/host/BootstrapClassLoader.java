/*
 * Defines the single class loader that loads a container's host and kernel classes and serves the
 * matching class and resource lookups for the guest side. init builds the one instance: it puts
 * the guest jar URL first on the class path, and the constructor then defines and instantiates the
 * boot info class. Class requests flow through loadClassUnsafe, which tries already-loaded
 * classes, then kernel or host classes from the JVM bootstrap, then endorsed jars and class path
 * URLs. Definitions go through transformAndDefineClass and defineClassImpl, which apply the agent
 * transform and the recompiler under one static lock. Until goLive the loader is primordial and
 * records the non-host classes it hands out. Resource lookups drop entries that isObnonexResource
 * flags.
 */
package valvirel.host;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import valvirel.core.cache.ZipEntryCache;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.utils.InputStreamUtils;
import valvirel.host.cartridges.RuntimeEnvironment;
import valvirel.host.jvc.BootInfo;
import valvirel.host.jvc.Container;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.AgentGuestAccessor;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.StacklessExceptions;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.NativeMethodBinder;
import valvirel.host.zones.recompiler.GuestRecompiler;
import valvirel.host.zones.utils.ClassUtils;

/**
 * This class represents the host's bootstrap class loader instance and is used
 * for host and kernel classes only.
 */
@Inaccessible
public final class BootstrapClassLoader
        extends CustomURLClassLoader
        implements ClassLoaderBackend {


    /* ________________________________________________________________ Data  */

    private static final char SYLARA_FIRST_CHAR = ProGuardNames.SYLARA_PACKAGE.charAt(0);
    /**
     * Only gates the extra assertions in getClassData; both debug and release builds still throw
     * afterwards.
     */
    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
    /**
     * Read once when the class is initialised. When false, findClassFromURLs returns null for any
     * name under the agent package prefix defined just below, but only after the endorsed jars
     * have already been searched.
     */
    private static final boolean SUPPORT_DYNATRACE =
            Flag.getBoolean("com.obnonex.SupportDynatrace");
    private static final String DYNATRACE_AGENT_PACKAGE = "com.dynatrace.diagnostics.agent.";
    private static final String BOOTSTRAP_CLASS_LOADER_ERROR = "Bootstrap class loader error";
    /**
     * Static, so one lock serialises transforming and defining across every instance.
     * defineClassImpl takes it again when called from transformAndDefineClass, which works because
     * Java monitors are reentrant.
     */
    private static final Object TRANSFORM_AND_DEFINE_CLASS_LOCK = new Object();
    private static final LogCategory LOG_CATEGORY = LogCategory.BOOTSTRAP_CLASSLOADER;
    private static final String GUEST_JAR_URL;

    /**
     * Reads the static field once into a local so the null check and the return see the same
     * value. Before init has run, this throws whatever the CLASSLOADING self-test failure returns.
     */
    public static BootstrapClassLoader getBootstrapClassLoader() {
        final BootstrapClassLoader bootClassLoader = bootstrapClassLoader;
        if (bootClassLoader != null) {
            return bootClassLoader;
        } else {
            throw BuiltInSelfTest.CLASSLOADING.fail("no bootstrap class loader");
        }
    }

    /**
     * Filled from HostProperties by the first init call that finds it null, and kept for later
     * calls.
     */
    private static String[] lunicoreClasses;


    /* ______________________________________ Parallel Class Loading Functions */

    @Override
    public Object getClassLoadingLockForGuest(String className, Object defaultLock) {
        // If registering this class as parallel capable failed, the caller's default lock is used
        // for every name.
        if (!PARALLEL_CAPABLE) {
            // Not a parallel capable JVM, return default lock passed in
            return defaultLock;
        } else { // This JVM is parallel capable
            if (className == null) {
                throw new NullPointerException();
            }
            // The standard ClassLoader returns the loader itself when it is not registered as
            // parallel capable, and a per-name lock object when it is.
            final Object ret = super.getClassLoadingLock(className);
            if (ret == this) {
                // Not bound to a registered parallel capable class loader
                // return default lock passed in
                return defaultLock;
            } else {
                // The per-name lock the standard ClassLoader creates is a plain Object. Any other
                // type is logged as an error, but it is still returned so the caller has something
                // to lock on.
                if (ret.getClass() == Object.class) {
                    // The parallel lock for this class loader and name
                    // return the lock to use for parallel loading
                    return ret;
                } else {
                    VMLog.error(LogCategory.PARALLEL_LOADING,
                            "Illegal parallel lock class returned=" + ret.getClass());
                    return ret;
                }
            }
        }
    }

    /**
     * Mirrors the JDK rule for parallel-capable loaders. A guest loader class is accepted only
     * when its direct superclass is already registered, or when force is set. Example: if guest
     * loader B extends A and A is registered, B is added and true is returned; if A is not
     * registered, false is returned unless force is true.
     */
    @Override
    public boolean registerAsParallelCapableForGuest(Class clazz, boolean force) {
        if (!PARALLEL_CAPABLE) {
            return false;
        } else { // This JVM is parallel capable
            synchronized (PARALLEL_CAPABLE_LOCK) {
                if (parallelCapableGuestClassLoaders == null) {
                    // Created lazily under the lock. Weak keys let guest loader classes be
                    // unloaded without this set keeping them alive.
                    parallelCapableGuestClassLoaders = Collections.newSetFromMap(new WeakHashMap<Class, Boolean>());
                }
                if (parallelCapableGuestClassLoaders.contains(clazz.getSuperclass()) ||
                        force) {
                    parallelCapableGuestClassLoaders.add(clazz);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    public boolean isRegisteredAsParallelCapableForGuest(Class clazz) {
        if (!PARALLEL_CAPABLE) {
            return false;
        } else { // This JVM is parallel capable
            synchronized (PARALLEL_CAPABLE_LOCK) {
                // A set that was never created means no guest loader has registered yet.
                if (parallelCapableGuestClassLoaders == null) {
                    return false;
                }
                return parallelCapableGuestClassLoaders.contains(clazz);
            }
        }
    }

    /**
     * Collects the non-host classes handed out while primordial. goLive returns them as an array
     * and then sets this field to null.
     */
    private HashSet<Class<?>> primordiallyDefinedClasses;
    private final ContainerReference containerReference;
    private final Container container;
    private URL[] endorsedUrls;
    private ZipEntryCache[] endorsedJars;
    /**
     * Filled once by goLive from the boot info's endorsed package list.
     */
    private final HashSet<String> endorsablePackages = new HashSet<String>();
    /**
     * Every read and write happens while synchronised on this map itself.
     */
    private HashMap<String, Package> definedPackages =
            new HashMap<String, Package>(256, 0.75f);
    /**
     * Shared empty instances. getUnsafeResources returns EMPTY_URL_ENUMERATION itself when there
     * is nothing to find, so callers can spot the empty case by comparing against it and skip
     * building a filtering wrapper.
     */
    private static final Enumeration<URL> EMPTY_URL_ENUMERATION =
            new CompoundEnumeration<URL>(new Enumeration[0]);
    private static final Enumeration<String> EMPTY_STRING_ENUMERATION =
            new CompoundEnumeration<String>(new Enumeration[0]);
    /**
     * Maps each class defined here, or each annotation class from the annotation loader, to its
     * ClassData. It is filled by setClassData and read by getClassData.
     */
    private final ConcurrentHashMap<Class, ClassData> CLASS_DATA_CACHE =
            new ConcurrentHashMap<Class, ClassData>(2048, 0.75f, 1);
    private static final boolean PARALLEL_CAPABLE;
    private static final Object PARALLEL_CAPABLE_LOCK = new Object();
    /**
     * Volatile so the unlocked first read in getHostClassLoaderForGuestAnnotations sees a fully
     * built loader once it has been published.
     */
    private volatile AnnotationClassLoader annotationLoader;
    private Set<Class> parallelCapableGuestClassLoaders;
    private NativeMethodBinder nativeMethodBinder;
    private static BootstrapClassLoader bootstrapClassLoader;
    private ClassLoaderProxy proxy;
    /**
     * True from construction until goLive. While true, returnClass records classes and
     * defineClassImpl skips proxy initialisation.
     */
    private boolean primordial = true;
    /**
     * Set as the constructor's last step. While it is still false, loadClass sends every request
     * to BootInfo.getBootInfoDependency, because the boot info class is being defined and
     * instantiated inside the constructor.
     */
    private final boolean constructor_completed;
    private final GuestRecompiler recompiler;
    /**
     * Name prefixes that isObnonexHostClassSlow tests one by one.
     */
    private final static String[] OBNONEX_HOST_PACKAGES = {
            ProGuardNames.SYLARA_PACKAGE,
            ProGuardNames.VALVIREL_HOST_PACKAGE,
            ProGuardNames.VALVIREL_CORE_PACKAGE,
            ProGuardNames.VALVIREL_UNSAFE_PACKAGE,
    };

    static {
        // Called from this class's static initialiser, so the JVM registers BootstrapClassLoader
        // itself. The result decides whether the guest-facing parallel-loading methods do
        // anything.
        PARALLEL_CAPABLE = ClassLoader.registerAsParallelCapable();
        VMLog.debug(LogCategory.PARALLEL_LOADING,
                "BootstrapClassLoader.class registered as parallel capable=" + PARALLEL_CAPABLE);

        // Builds the guest jar path from the home flag and the guest jar file name. A malformed
        // URL becomes an InternalError, which makes initialisation of this class fail.
        try {
            File file = new File(
                    Flag.getValue("com.obnonex.ObnonexHome") + File.separator + RuntimeEnvironment.GUEST_JAR_FILE);
            URL guestJarUrl = file.toURI().toURL();
            GUEST_JAR_URL = "jar:" + guestJarUrl.toString() + "!/";
        } catch (MalformedURLException e) {
            VMLog.__assert(false, e);
            throw new InternalError("Invalid URL for guest.jar");
        }
    }

    /* ______________________________________________________________ Methods  */

    @Override
    public synchronized NativeMethodBinder getNativeMethodBinder() {
        // Created lazily under the instance monitor, so concurrent callers all get the same
        // binder.
        if (nativeMethodBinder == null) {
            nativeMethodBinder = new NativeMethodBinder(true);
        }
        return nativeMethodBinder;
    }

    @Override
    public ClassLoaderBackend getHostClassLoaderForGuestAnnotations() {
        // Double-checked creation. The volatile field is read without a lock first; the lock,
        // which is static on AnnotationClassLoader, is taken only while the field is still null.
        AnnotationClassLoader hostAnnotationsLoader = annotationLoader;
        if (hostAnnotationsLoader != null) {
            return hostAnnotationsLoader;
        } else {
            synchronized (AnnotationClassLoader.CREATE_LOCK) {
                if (annotationLoader == null) {
                    annotationLoader = new AnnotationClassLoader(containerReference, this);
                }
                return annotationLoader;
            }
        }
    }

    /**
     * Sets the associated <code>ClassData</code> for the given
     * <code>Class</code>.
     * <p/>
     * The specified <em>claszz</em> must have been defined by this class
     * loader.
     *
     * @param claszz    the Class
     * @param classData the ClassData
     */
    @Override
    public void setClassData(Class claszz, ClassData classData) {
        // Only two kinds of class are accepted: classes this loader defined, and annotation types,
        // or arrays of them, defined by the annotation loader.
        final ClassLoader cl = claszz.getClassLoader();

        if (cl == this) {
            CLASS_DATA_CACHE.put(claszz, classData);
            return;
        } else if (cl == annotationLoader) {
            // allow for annotations loaded by the host annotations loader
            Class clazzAnnot = claszz;

            // Strips array dimensions before the annotation test. Example: for the class of
            // MyAnnot[][], the loop unwraps twice and then tests MyAnnot.
            while (clazzAnnot.isArray()) {
                clazzAnnot = clazzAnnot.getComponentType();
            }

            if (clazzAnnot.isAnnotation()) {
                CLASS_DATA_CACHE.put(claszz, classData);
                return;
            }
        }

        // Reached for a class from any other loader, or a non-annotation class from the annotation
        // loader. It asserts, then always throws.
        VMLog.__assert(false, "attempting to set ClassData for wrong class=" + claszz);

        throw new InternalError("Cannot set class data");
    }

    /**
     * Gets the associated <code>ClassData</code> for <em>clzaz</em>.
     * <p/>
     * If the class data cannot be found for a class that has been loaded by
     * this <code>BootstrapClassLoader</code> such a class is assumed not to
     * have any matching <code>MemberInfo</code>, and <code>null</code> is
     * returned.
     * <p/>
     * If a class not loaded by this class loader is presented this is
     * unexpected: for example Lunicore classes, Annotation proxies
     * (which represent guest defined annotations for guest classes).  In such
     * cases an <code>InternalError</code> is thrown since this seems to be
     * an unexpected situation for the host classes.
     *
     * @param clazz the class to get <code>ClassData</code> for
     * @return the class data if available otherwise <code>null</code> or an
     *         <code>InternalError</code> is thrown as described above
     */
    @Override
    public ClassData getClassData(Class clazz) {
        // A cache hit is returned whoever defined the class. The checks below run only on a miss.
        final ClassData classData = CLASS_DATA_CACHE.get(clazz);

        if (classData != null) {
            return classData;
        }

        final ClassLoader cl = clazz.getClassLoader();

        // For this loader's own classes, a miss is not an error.
        if (cl == this) {
            // Assume that classes loaded by this loader for which no
            // ClassData can be found are host classes that have no members
            // to recompile, or Java internal classes with no members 
            // (that also cannot be localised)
            return null;
        } else if (cl == annotationLoader) {
            // allow for annotations loaded by the host annotations loader
            Class clazzAnnot = clazz;

            while (clazzAnnot.isArray()) {
                clazzAnnot = clazzAnnot.getComponentType();
            }

            if (clazzAnnot.isAnnotation()) {
                // Assume that annotations loaded by this loader for which no
                // ClassData can be found are host annotations that have no
                // members to recompile
                return null;
            }
        }

        // Reached only for a non-annotation class from the annotation loader. A class that
        // implements Annotation here is a generated annotation proxy, and asking for its ClassData
        // is refused with IllegalAccessError.
        if (cl == annotationLoader && Annotation.class.isAssignableFrom(clazz)) {
            // Dynamically created annotations should have correct ClassData
            if (DEBUG_BUILD) {
                VMLog.__assert(false, "should never ask for ClassData for host annotation proxy, class=" + clazz);
            }

            throw new IllegalAccessError("Attempted to reflect illegal class");
        }

        // Catch-all to flag-up some unexpected situation that we don't yet know about
        if (DEBUG_BUILD) {
            VMLog.__assert(false, "ClassData sought for illegal class=" + clazz);
        }

        // Classes from any other loader, including ones with a null loader, end here.
        throw new InternalError("Class data sought for illegal class");
    }

    @Override
    public final Package getPackage(String pkgName) {
        // A null name is rejected explicitly. Only this loader's own map is consulted; there is no
        // parent lookup.
        if (pkgName == null) {
            throw new NullPointerException();
        }

        final Package pkg;

        synchronized (definedPackages) {
            pkg = definedPackages.get(pkgName);
        }

        return pkg;
    }

    @Override
    protected final Package[] getPackages() {
        final Package[] result;

        synchronized (definedPackages) {
            // Copies the values while the map is locked, so the returned array is a snapshot that
            // later definitions do not change.
            result = definedPackages.values().toArray(
                    new Package[definedPackages.size()]);
        }

        return result;
    }

    @Override
    protected final Package definePackage(
            String name,
            String specTitle,
            String specVersion,
            String specVendor,
            String implTitle,
            String implVersion,
            String implVendor,
            URL sealBase)
            throws IllegalArgumentException {
        // Unlike the JDK default, a duplicate name returns the existing Package instead of
        // throwing. getPackage takes the same monitor again, which is allowed because monitors are
        // reentrant, and the check and the put happen under one lock so concurrent definers get
        // one instance.
        final Package pkg;

        synchronized (definedPackages) {
            pkg = getPackage(name);

            if (pkg == null) {
                final Package newPkg = ClassUtils.newPackage(
                        name,
                        specTitle,
                        specVersion,
                        specVendor,
                        implTitle,
                        implVersion,
                        implVendor,
                        sealBase,
                        this);
                definedPackages.put(name, newPkg);
                return newPkg;
            }
        }

        return pkg;
    }

    static synchronized BootstrapClassLoader init(
            ContainerReference containerReference, URL[] curPath) {
        BootstrapClassLoader bootClassLoader;

        // Refuses to run when an instance already exists, whether in the static field or on the
        // container. Being static synchronized, it lets only one caller through at a time.
        if (bootstrapClassLoader != null ||
                containerReference.dereference().getBootstrapClassLoader() != null) {
            VMLog.__assert(false,
                    "BootstrapClassLoader initialization failed.  Conflicting instances?");
            throw new InternalError("Bootstrap ClassLoader initialization error");
        } else {
            if (lunicoreClasses == null) {
                lunicoreClasses = HostProperties.getKernelClassList();
            }

            try {
                File valvirelJarFile = RuntimeEnvironment.getInstance().loadGuestJar();
                URL url = new URL("jar:" + valvirelJarFile.toURI().toURL().toString() + "!/");

                // Puts the guest jar at index 0 so its entries are found before the given path.
                // Example: a curPath of two URLs becomes three, ordered guest jar, curPath[0],
                // curPath[1].
                URL[] tempPath = new URL[curPath.length + 1];
                tempPath[0] = url;
                System.arraycopy(curPath, 0, tempPath, 1, curPath.length);

                curPath = tempPath;
            } catch (MalformedURLException e) {
                // If the self-test failure returns instead of throwing, curPath stays as passed
                // in, without the guest jar.
                BuiltInSelfTest.CLASSLOADING.fail(e);
            }

            // The static field is set before the container learns of the loader. Both must be null
            // beforehand, as checked above and again in the constructor.
            bootstrapClassLoader = bootClassLoader = new BootstrapClassLoader(
                    containerReference, curPath);

            containerReference.dereference().setBootstrapClassLoader(bootClassLoader);

            return bootClassLoader;
        }
    }

    /**
     * Called once the <code>ClassLoader</code> is created via its super class
     * but subsequent work is required to complete the setup; <em>prime</em>
     * is the host <code>ClassLoader</code> representing the Guest class loader.
     *
     * @param prime the host <code>ClassLoader</code> to be associated with the
     *              bootstrap <code>ClassLoader</code>
     */
    public void attachToPrime(Object prime) {
        // May be attached only once, and only to a ClassLoaderProxy. Until then, defineClassImpl
        // logs an error instead of initialising URL-defined classes after goLive.
        if (proxy != null) {
            VMLog.__assert(false, "BootstrapClassLoader is already attached to a proxy=" + proxy);
            throw new InternalError(BOOTSTRAP_CLASS_LOADER_ERROR);
        } else if (!(prime instanceof ClassLoaderProxy)) {
            VMLog.__assert(false, "Incompatible proxy, proxy=" + prime);
            throw new InternalError(BOOTSTRAP_CLASS_LOADER_ERROR);
        } else {
            proxy = (ClassLoaderProxy) prime;
        }
    }

    /**
     * Ends the primordial lifetime of this class loader and returns an array
     * of all the Classes that were defined during it.
     *
     * @return an array of the primordially defined Classes
     */
    public synchronized Class<?>[] goLive() {
        // Allowed once only. It runs under the instance monitor, and afterwards
        // primordiallyDefinedClasses is null, which is why returnClass touches that set only while
        // primordial is true.
        if (!primordial) {
            VMLog.__assert(false, "duplicate goLive() call");
            throw new InternalError(BOOTSTRAP_CLASS_LOADER_ERROR);
        }

        primordial = false;

        final String[] endorscdPkgs =
                containerReference.dereference().getBootInfo().getEndorsedPackages();

        // A null list from the boot info leaves endorsablePackages empty.
        if (endorscdPkgs != null) {
            for (String pkg : endorscdPkgs) {
                endorsablePackages.add(pkg);
            }
        }

        final Class<?>[] classes = primordiallyDefinedClasses.toArray(new Class<?>[primordiallyDefinedClasses.size()]);
        primordiallyDefinedClasses = null;
        return classes;
    }

    @Override
    public GuestRecompiler getRecompiler() {
        return recompiler;
    }

    public boolean isPrimordial() {
        return primordial;
    }

    public ClassLoaderProxy getProxy() {
        return proxy;
    }

    /* ______________________________________________________ Class Detector */

    /**
     * Returns <code>true</code> if the given class name is for a Valvirel
     * class.
     * <p/>
     * This utility function is <b>not</b> sufficient for all checks of every
     * different category of Valvirel class.  Hence in general this utility
     * should not be used outside of this class.
     *
     * @param name the class name
     * @return <code>true</code> if the class name is for a Valvirel class.
     */
    public static boolean isObnonexClass(String name) {
        // A name is treated as Obnonex when it matches a host package prefix or the handle package
        // prefix. Null is never a match.
        if (name == null || isNotObnonexClassFast(name)) {
            return false;
        }

        return isObnonexHostClass(name) || isObnonexGuestClass(name);
    }

    /**
     * Returns <code>true</code> if the given class name is for ProGuard'd
     * Valvirel or SYLARA host class.
     *
     * @param name the class name in ProGuard'd form
     * @return <code>true</code> if the class name is for a host class.
     */
    public static boolean isObnonexHostClass(String name) {
        // The cheap first-character test runs before the prefix scan.
        if (name == null || isNotObnonexClassFast(name)) {
            return false;
        }

        return isObnonexHostClassSlow(name);
    }

    /**
     * Fast checks for a class that can't be Valvirel or SYLARA host classes
     *
     * @param name the class name in ProGuard'd form
     * @return <code>true</code> if the class definitely can't be part of
     *         Valvirel or SYLARA host classes
     */
    private static boolean isNotObnonexClassFast(String name) {
        // Rejects a name without scanning any prefix when its first character is neither 'r' nor
        // SYLARA_FIRST_CHAR. An empty name is not rejected here; it goes on to the prefix checks.
        if (name.length() > 0) {
            final char firstChar = name.charAt(0);
            return !(firstChar == 'r' || firstChar == SYLARA_FIRST_CHAR);
        } else {
            return false;
        }
    }

    private static boolean isObnonexHostClassSlow(String name) {
        // A linear scan that returns true on the first prefix the name starts with.
        for (String packageName : OBNONEX_HOST_PACKAGES) {
            if (name.startsWith(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the given class name is for a Valvirel
     * guest class.
     * <p/>
     * This utility function is <b>not</b> sufficient for all checks of every
     * different category of Valvirel ghost field class format.  Hence
     * in general this utility should not be used outside of this class.
     *
     * @param name the class name
     * @return <code>true</code> if the class name is for a Valvirel guest class.
     */
    public static boolean isObnonexGuestClass(String name) {
        if (name == null || isNotObnonexClassFast(name)) {
            return false;
        }

        // Only the handle package prefix counts here; the host prefixes are left to
        // isObnonexHostClass.
        return name.startsWith(ProGuardNames.VALVIREL_HANDLE_PACKAGE);
    }

    public static boolean isObnonexResource(String name, String url) {
        // A .class resource under one of the three directory prefixes matches by name alone,
        // whatever its URL. Everything else is judged by where it comes from.
        if (name != null && name.endsWith(".class") &&
                isObnonexSlashPackage(name)) {
            return true;
        }

        // Otherwise check whether the resource comes from the guest jar

        if (url == null) {
            // Without a URL, the unfiltered class path lookup of the singleton is used. This
            // requires init to have run, because getBootstrapClassLoader fails before that.
            URL superUrl = getBootstrapClassLoader().findSuperResource(name);

            if (superUrl != null) {
                url = superUrl.toString();
            }
        }

        if (url != null) {
            // Only resources served from inside the guest jar match. A resource that is found
            // nowhere does not match.
            return url.startsWith(GUEST_JAR_URL);
        } else {
            return false;
        }
    }

    /**
     * Returns <code>true</code> if the given dot-package is for the Valvirel
     * or SYLARA package (e.g. sylara.misc).  This
     * method does not check if the package exists it just checks if dot-package
     * has a name used by Valvirel or SYLARA.
     *
     * @param dotPackage name of dot-package
     * @return <code>true</code> if the package is for a Valvirel
     *         class.
     */
    public static boolean isObnonexDotPackage(String dotPackage) {
        // Dotted package names share the class name prefixes, so the class name test is reused as
        // it is.
        return isObnonexClass(dotPackage);
    }

    /**
     * Returns <code>true</code> if the given slash-package is for the Valvirel
     * or SYLARA packages (e.g. sylara/misc).  This
     * method does not check if the package exists it just checks if slash-package
     * has a name used by Valvirel or SYLARA.
     *
     * @param slashPackage name of slash-package
     * @return <code>true</code> if the package is for a Valvirel
     *         class.
     */
    public static boolean isObnonexSlashPackage(String slashPackage) {
        // The argument must not be null, since startsWith is called on it directly.
        return slashPackage.startsWith(ProGuardNames.SYLARA_DIRECTORY) ||
                slashPackage.startsWith(ProGuardNames.VALVIREL_DIRECTORY) ||
                slashPackage.startsWith(ProGuardNames.COM_OBNONEX_DIRECTORY);
    }

    /* _________________________________________________________ Constructor */

    private BootstrapClassLoader(final ContainerReference containerReference,
                                 final URL[] uRLs) {
        // Passes the URLs and a null parent to the superclass.
        super(uRLs, null);

        // Repeats the check from init, so that no second instance can be created by any other
        // route.
        if (containerReference.dereference().getBootstrapClassLoader() != null ||
                bootstrapClassLoader != null) {
            BuiltInSelfTest.CLASSLOADING.fail("Bootstrap class loader already initialised");
        }

        this.containerReference = containerReference;
        this.container = containerReference.dereference();
        recompiler = GuestRecompiler.getRecompiler();

        // The two endorsed arrays start empty and must always have equal length; addEndorsedJar
        // enforces this.
        endorsedUrls = new URL[0];
        endorsedJars = new ZipEntryCache[0];

        primordiallyDefinedClasses = new HashSet<Class<?>>(1000);
        try {
            // Reads the boot info class bytes without resource filtering, verifies them, and
            // defines them directly. This skips the agent transform and the recompiler. Loads that
            // happen during this step go through BootInfo.getBootInfoDependency, because
            // constructor_completed is still false.
            byte[] bytes = findUnsafeResourceAsBytes(
                    ProGuardNames.valvirel_handle_VCBootInfo.replace('.', '/').concat(".class"));
            BootInfo.verifyBootInfoImpl(bytes);
            final Class bootInfoClass = defineProcessedGuestClass(ProGuardNames.valvirel_handle_VCBootInfo,
                    bytes, 0, bytes.length, null);
            primordiallyDefinedClasses.add(bootInfoClass);
            final BootInfo bootInfoInstance = (BootInfo) bootInfoClass.newInstance();
            // The new instance must be the one BootInfo.getBootInfo reports; otherwise booting
            // fails.
            if (BootInfo.getBootInfo() != bootInfoInstance) {
                BuiltInSelfTest.CLASSLOADING.fail("Booting failed to start");
            }
            containerReference.dereference().setBootInfo(bootInfoInstance);
        } catch (Throwable t) {
            // Any failure while defining or creating the boot info becomes a CLASSLOADING
            // self-test failure.
            BuiltInSelfTest.CLASSLOADING.fail(t);
        }
        constructor_completed = true;
    }

    /* _______________________________________________________ Class Loading */

    @Override
    public Class<?> defineUnprocessedGuestClass(
            String className,
            byte[] classBytes,
            int offset,
            int length)
            throws ClassFormatError {
        // Not from a URL, so once live the defined class is not passed to the proxy's
        // initBootstrapClass.
        return transformAndDefineClass(
                false,
                className,
                classBytes,
                offset,
                length,
                null);
    }

    @Override
    public Class<?> defineProcessedGuestClass(
            String className,
            byte[] classBytes,
            int offset,
            int length,
            MemberInfo memberInfo)
            throws ClassFormatError {
        // Both dotted and slashed java names are refused. Example: "java.lang.Foo" has its last
        // '.' at index 9, so the message names "java.lang".
        final boolean javaClass = className.startsWith("java.") ||
                className.startsWith("java/");

        if (javaClass) {
            BuiltInSelfTest.NSLR.fail("Prohibited package name: " +
                    className.substring(0, Math.max(className.lastIndexOf('.'), className.lastIndexOf('/'))));
        }

        // Defines through the superclass directly, with no agent transform and no recompile, then
        // records ClassData built from the given memberInfo.
        final Class<?> clazz = super.defineClass(className,
                classBytes, offset, length);
        setClassData(clazz, new ClassData(clazz, memberInfo));
        return clazz;
    }

    @Override
    public Class<?> defineUrlClass(
            String className,
            byte[] classBytes,
            int offset,
            int length,
            CodeSource codeSource) {
        // Marks the class as URL-sourced, so after goLive the proxy is told the code location.
        return transformAndDefineClass(
                true,
                className,
                classBytes,
                offset,
                length,
                codeSource);
    }

    private Class<?> transformAndDefineClass(
            boolean fromUrl,
            String className,
            byte[] classBytes,
            int offset,
            int length,
            CodeSource codeSource) {
        synchronized (TRANSFORM_AND_DEFINE_CLASS_LOCK) {
            final String encClsNme = NSLRManager.encodeName(className);
            // Looks up the encoded name in this loader and then in the annotation loader, so a
            // class that is already defined is returned instead of being defined twice.
            Class<?> clazz = super.findLoadedClass(encClsNme);
            if (clazz != null) {
                return clazz;
            }

            AnnotationClassLoader localAnnotLoader = annotationLoader;
            if (localAnnotLoader != null) {
                clazz = localAnnotLoader.findLoadedClassImpl(encClsNme);
                if (clazz != null) {
                    return clazz;
                }
            }

            byte[] transformedBytes = null;
            // Only classes outside the host and handle prefixes are offered to the agent.
            // Replacement bytes start at offset 0 and use their full length.
            if (!isObnonexClass(className)) {
                transformedBytes = transformClass(
                        className, classBytes, offset, length);
                if (transformedBytes != null) {
                    classBytes = transformedBytes;
                    offset = 0;
                    length = transformedBytes.length;
                }
            }

            return defineClassImpl(
                    fromUrl, className, classBytes, offset, length, codeSource, true);
        }
    }

    private Class<?> defineClassImpl(
            boolean fromUrl,
            String className,
            byte[] classBytes,
            int offset,
            int length,
            CodeSource codeSource,
            boolean initClass) {
        // The same lookups are repeated because defineClassImpl can be entered while the lock is
        // already held; reentry makes this cheap.
        synchronized (TRANSFORM_AND_DEFINE_CLASS_LOCK) {
            final String encClassName = NSLRManager.encodeName(className);
            Class<?> clazz = super.findLoadedClass(encClassName);
            if (clazz != null) {
                return clazz;
            }

            AnnotationClassLoader localAnnotLoader = annotationLoader;
            if (localAnnotLoader != null) {
                clazz = localAnnotLoader.findLoadedClassImpl(encClassName);
                if (clazz != null) {
                    return clazz;
                }
            }

            try {
                // The recompiler defines the class with initClass as given, which is always true
                // from transformAndDefineClass.
                clazz = recompiler.recompileAndDefineClass(
                        this, className, classBytes, offset, length, initClass);

                // Nothing extra happens while primordial. After goLive, URL-sourced classes are
                // handed to the proxy with their code location as a string, or null when there is
                // no code source.
                if (primordial) {

                } else if (proxy != null) {
                    if (fromUrl) {
                        String codeLocation = null;

                        if (codeSource != null) {
                            codeLocation = codeSource.getLocation().toString();
                        }

                        proxy.initBootstrapClass(clazz, codeLocation);
                    }
                } else {
                    VMLog.error(LOG_CATEGORY, "Unable to initialize bootstrap " +
                            "class as ClassLoaderProxy was null for " + container);
                }

                return clazz;
            } catch (LinkageError e) {
                VMLog.warn(e);
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable t) {
                VMLog.__assert(false, t);
                throw new InternalError(
                        "defineClassImpl: '" + className + "' unexpected exception " + t);
            }
        }
    }

    private byte[] transformClass(
            String className, byte[] bytes, int offset, int length) {
        final AgentGuestAccessor agent =
                containerReference.dereference().getAgentGuestAccessor();

        // Returning null means the caller keeps the original bytes. This happens with no agent,
        // with a null name, or with a host or handle class.
        if (agent == null) {
            return null;
        } else if (className == null) {
            return null;
        } else if (isObnonexClass(className)) {
            return null;
        } else {
            // NOTE: the bytes here represent the byte buffer to be transformed
            return agent.transformClassFromHost(
                    className, bytes, offset, length, proxy);
        }
    }

    private static String toClassFile(final String dotName) {
        // Replaces each '.' with '/' and appends the suffix; the extra 6 in the capacity is the
        // length of ".class". Example: "a.b.C" becomes "a/b/C.class".
        final StringBuilder retVal = new StringBuilder(dotName.length() + 6);
        final int last = dotName.length();
        for (int i = 0; i < last; i++) {
            char c = dotName.charAt(i);
            retVal.append(c == '.' ? '/' : c);
        }
        retVal.append(".class");
        return retVal.toString();
    }

    protected Class<?> findClassFromURLs(String name) {
        final String classFileName = toClassFile(name);

        boolean searchedInEndorsedPackages = false;

        // endorseablePackage returns true for every name, so whenever at least one endorsed jar is
        // registered, the endorsed jars are searched before the class path.
        if (endorsedUrls.length > 0 && endorseablePackage(name)) {
            // For endorsed packages from runtime classes, search endorsed
            // directories first, if nothing found, continue normal search
            searchedInEndorsedPackages = true;

            final Class<?> endorsedClass = findClassInEndorsedJar(name, classFileName);
            if (endorsedClass != null) {
                return endorsedClass;
            }
        }

        // This filter sits after the endorsed search, so endorsed jars can still supply classes
        // under the agent prefix.
        if (!SUPPORT_DYNATRACE) {
            if (name.startsWith(DYNATRACE_AGENT_PACKAGE)) {
                return null;
            }
        }

        Class<?> retVal = super.findClassFromURLs(name, classFileName);

        // The endorsed jars are tried after the class path only when they were not already
        // searched first.
        if (retVal == null && !searchedInEndorsedPackages
                && endorsedUrls.length > 0) {
            retVal = findClassInEndorsedJar(name, classFileName);
        }

        return retVal;
    }

    private boolean endorseablePackage(final String name) {
        // Every package is treated as endorsable
        return true;
    }

    private URL findSuperResource(final String superName) {
        // Calls the superclass lookup directly, bypassing this class's filtering findResource, so
        // host resources in the guest jar can be found.
        return super.findResource(superName);
    }

    @KeepClassMember
    public byte[] findUnsafeResourceAsBytes(String name) throws IOException {
        URL resource = this.findSuperResource(name);
        if (resource == null) {
            return null;
        }
        return getBytes(resource.openStream());
    }

    private final void checkClassLoadingRules(String className)
            throws ClassNotFoundException {
        // Declares ClassNotFoundException, so findLoadedGuestClass turns a rejection into a null
        // result.
        if (!container.isBooted()) {
            return;
        }
    }

    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        // Delegates with resolve false.
        return loadClass(className, false);
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve)
            throws ClassNotFoundException {
        if (!constructor_completed) {
            // While the constructor is still defining the boot info class, its dependencies are
            // resolved by BootInfo instead of by the normal path.
            return BootInfo.getBootInfoDependency(className);
        }

        if (KernelClassVerifier.isMagicJVMClass(className)) {
            return KernelClassVerifier.getMagicJVMClass(className);
        }

        // The incoming name is taken as the encoded form and decoded to get the plain name. The
        // result is checked by the host verifier before it is returned.
        final Class<?> clazz = loadClassUnsafe(className,
                NSLRManager.decodeName(className), resolve);

        return KernelClassVerifier.verifyLoadClassForHost(className, clazz);
    }

    static final ClassNotFoundException newCNFE(String clazz) {
        // Built through StacklessExceptions with the JVM bootstrap loader's class and method names
        // and the missing class name.
        ClassNotFoundException e = StacklessExceptions.newClassNotFoundException(
                "java.lang.ClassLoader$BootstrapClassLoader", "loadClass");
        StacklessExceptions.initClassNotFoundException(e, clazz);
        return e;
    }

    @Override
    public Class<?> loadGuestClass(String className, boolean resolve)
            throws ClassNotFoundException {
        // some sanity checks
        if (isObnonexClass(className)) {
            throw newCNFE(className);
        }

        checkClassLoadingRules(className);

        // Catch and stop Magical classes from being exposed to guest
        final Class<?> clazz = loadGuestClassUnsafe(className, resolve);
        // Magic classes are filtered by the guest verifier before they reach the guest.
        return KernelClassVerifier.verifyLoadClassForGuest(className, clazz);
    }

    public Class<?> loadGuestClassUnsafe(String className, boolean resolve)
            throws ClassNotFoundException {
        // The fast path uses findLoadedGuestClass, which already hides host classes and applies
        // guest verification. On a miss, the full load runs with both the encoded and the plain
        // name.
        final String encodedClassName = NSLRManager.encodeName(className);
        // no sanity  checks
        Class<?> clazz = findLoadedGuestClass(encodedClassName);
        if (clazz != null) {
            if (resolve) {
                resolveClass(clazz);
            }
            return clazz;
        }
        return loadClassUnsafe(encodedClassName, className, resolve);
    }

    Class<?> loadClassUnsafe(String encodedClassName, String className, boolean resolve)
            throws ClassNotFoundException {
        // names in slash form are rejected
        if (encodedClassName == null || encodedClassName.indexOf('/') >= 0 ||
                className == null || className.indexOf('/') >= 0) {
            throw newCNFE(className);
        }

        // is loaded?

        Class<?> clazz = findLoadedClassImpl(encodedClassName);

        // The lookup order is: already loaded here or in the annotation loader, then kernel or
        // host classes from the JVM bootstrap, then endorsed jars and class path URLs.
        if (clazz != null) {
            return returnClass(clazz, resolve);
        } else if (KernelClassVerifier.isKernelClass(encodedClassName) ||
                isObnonexHostClass(encodedClassName)) {
            clazz = ClassUtils.loadBootstrapClass(encodedClassName);
            return returnClass(clazz, resolve);
        }

        // find in classurls

        clazz = findClassFromURLs(className);
        if (clazz == null) {
            throw newCNFE(className);
        }

        return returnClass(clazz, resolve);
    }

    private Class<?> returnClass(Class<?> clazz, boolean resolve) {
        {
            // should never return anything except a class defined by this
            // classloader, or its children
            ClassLoader cl = clazz.getClassLoader();

            // The defining loader is checked only once the annotation loader exists. Classes from
            // other loaders pass only if they are kernel or host classes.
            if (cl != this && annotationLoader != null) {
                if (cl != annotationLoader) {
                    // but some kernel and lunicore classes are allowed

                    if (!KernelClassVerifier.isKernelClass(clazz) &&
                            !isObnonexHostClass(clazz.getName())) {
                        BuiltInSelfTest.CLASSLOADING.fail("Illegal class for container '" +
                                clazz + "' defined by '" + clazz.getClassLoader() + "'");
                    }
                }
            }
        }

        // While primordial, every non-host class handed out is recorded for goLive, including ones
        // found as already loaded.
        if (primordial && !isObnonexHostClass(clazz.getName())) {
            primordiallyDefinedClasses.add(clazz);
        }

        if (resolve) {
            resolveClass(clazz);
        }

        return clazz;
    }

    @Override
    public Class<?> findLoadedGuestClass(String className) {
        // Encodes the name and checks the result with the guest verifier. A host or handle name
        // always yields null.
        Class<?> class_ =
                findLoadedClassImpl(NSLRManager.encodeName(className));

        class_ = KernelClassVerifier.verifyFindLoadedClassForGuest(className, class_);

        if (class_ != null && !isObnonexClass(className)) {
            try {
                checkClassLoadingRules(className);
                return class_;
            } catch (ClassNotFoundException ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    Class<?> findLoadedClassImpl(String encodedClassName) {

        // Checks this loader first, then the annotation loader, then the magic accessor case.
        Class<?> loaded = super.findLoadedClass(encodedClassName);
        if (loaded != null) {
            return loaded;
        } else {
            AnnotationClassLoader hostAnnotationsLoader = annotationLoader;
            if (hostAnnotationsLoader != null) {
                loaded = hostAnnotationsLoader.findLoadedClassImpl(encodedClassName);
                if (loaded != null) {
                    return loaded;
                }
            }
        }

        // Magic accessor classes come from the JVM's own bootstrap loader without being
        // initialised. If that lookup fails, the result is null rather than an exception.
        if (KernelClassVerifier.isMagicAccessorImplClass(encodedClassName)) {
            try {
                // magic accessor classes are taken from the JVM's own bootstrap loader
                return Class.forName(encodedClassName, false, null);
            } catch (ClassNotFoundException x) {
                return null;
            }
        }

        return null;
    }

    @Override
    public void resolveGuestClass(Class<?> clazz) {
        // Exposes the protected resolveClass to the guest side.
        super.resolveClass(clazz);
    }

    private static byte[] getBytes(InputStream stream) throws IOException {
        // Reads the whole stream into a byte array through InputStreamUtils.
        return InputStreamUtils.getBytes(stream);
    }

    /* ____________________________________________ Endorsed Classes Support */

    private Class<?> findClassInEndorsedJar(String className, String classFileName) {
        //Ignore java.* classes
        if (className.startsWith("java.")) {
            // java.* classes are never taken from endorsed jars.
            return null;
        }
        // addEndorsedJar replaces both arrays wholesale, so taking local copies gives the loop a
        // fixed pair. Bounding the loop by both lengths stays in range even mid-update. The first
        // jar in the order added wins.
        final URL localEndorsedUrls[] = endorsedUrls;
        final ZipEntryCache localEndorsedJars[] = endorsedJars;
        for (int i = 0; i < localEndorsedUrls.length &&
                i < localEndorsedJars.length; i++) {
            final URL url = localEndorsedUrls[i];
            ZipEntryCache cache = localEndorsedJars[i];
            if (url != null && cache != null) {
                final ZipEntry entry = cache.getEntry(classFileName);
                if (entry != null) {
                    return loadEndorsedClassFile(url, cache.getZipFile(), entry, className);
                }
            }
        }

        return null;
    }

    private Class loadEndorsedClassFile(URL url, ZipFile file, ZipEntry entry, String className) {
        InputStream is = null;
        // Defines through defineUrlClass, so endorsed classes get the agent transform, recompiling
        // and proxy initialisation, with the jar URL as their code source.
        try {
            is = file.getInputStream(entry);
            byte[] bytes = getBytes(is);
            //check and define package
            int index = className.lastIndexOf('.');
            // A class in the default package, with no '.', gets no Package. Otherwise a Package
            // with all attributes null is created if none exists yet.
            if (index >= 0) {
                String pkgName = className.substring(0, index);
                Package pkg = getPackage(pkgName);
                if (pkg == null) {
                    definePackage(pkgName, null, null, null, null, null, null, null);
                }
            }
            return defineUrlClass(className, bytes, 0, bytes.length, new CodeSource(url, (Certificate[]) null));
        } catch (IOException ex) {
            // A read failure reports the class as not found here, so the caller goes on with its
            // other sources.
            return null;
        } finally {
            if (is != null) {
                try {
                    // The stream is always closed, and any error while closing is ignored.
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    private URL findUrlInEndorsedJar(String name) {
        // Returns the jar URL for the first endorsed jar holding the entry, or null.
        final URL localEndorsedUrls[] = endorsedUrls;
        final ZipEntryCache localEndorsedJars[] = endorsedJars;
        for (int i = 0; i < localEndorsedUrls.length &&
                i < localEndorsedJars.length; i++) {
            final URL url = localEndorsedUrls[i];
            ZipEntryCache cache = localEndorsedJars[i];
            if (url != null && cache != null) {
                final ZipEntry entry = cache.getEntry(name);
                if (entry != null) {
                    return turnToJarUrl(url.toString(), name);
                }
            }
        }
        return null;
    }

    private Enumeration<URL> findUrlsInEndorsedJar(String name) {
        // Collects one jar URL for each endorsed jar holding the entry. It returns null rather
        // than an empty enumeration when there are none.
        ArrayList<URL> urls = null;
        final URL localEndorsedUrls[] = endorsedUrls;
        final ZipEntryCache localEndorsedJars[] = endorsedJars;
        for (int i = 0; i < localEndorsedUrls.length &&
                i < localEndorsedJars.length; i++) {
            final URL url = localEndorsedUrls[i];
            ZipEntryCache cache = localEndorsedJars[i];
            if (url != null && cache != null) {
                final ZipEntry entry = cache.getEntry(name);
                if (entry != null) {
                    if (urls == null) {
                        urls = new ArrayList<URL>();
                    }
                    urls.add(turnToJarUrl(url.toString(), name));
                }
            }
        }
        return urls == null ? null : Collections.enumeration(urls);
    }

    private URL turnToJarUrl(String urlString, String resName) {
        URL jarUrl = null;
        // Handles three cases. "file:/x/a.jar" with "p/r.txt" gives "jar:file:/x/a.jar!/p/r.txt".
        // "jar:file:/x/a.jar" gets "!/p/r.txt" appended. "jar:file:/x/a.jar!/" gets only "p/r.txt"
        // appended.
        if (!urlString.startsWith("jar:")) {
            urlString = "jar:" + urlString + "!/" + resName;
        } else if (!urlString.endsWith("!/")) {
            urlString += ("!/" + resName);
        } else {
            urlString += (resName);
        }
        try {
            jarUrl = new URL(urlString);
        } catch (MalformedURLException ex) {
            // A URL that cannot be built becomes an InternalError.
            VMLog.__assert(false, ex);
            throw new InternalError(BOOTSTRAP_CLASS_LOADER_ERROR);
        }
        return jarUrl;
    }

    /* ____________________________________________________ Assertion Status */

    @Override
    public void clearGuestAssertionStatus() {
        // The four assertion-status methods forward guest requests to this loader's own standard
        // settings.
        super.clearAssertionStatus();
    }

    @Override
    public void setGuestClassAssertionStatus(String className, boolean enabled) {
        super.setClassAssertionStatus(className, enabled);
    }

    @Override
    public void setGuestDefaultAssertionStatus(boolean enabled) {
        super.setDefaultAssertionStatus(enabled);
    }

    @Override
    public void setGuestPackageAssertionStatus(String packageName, boolean enabled) {
        super.setPackageAssertionStatus(packageName, enabled);
    }

    /* ________________________ Used & Overridden by the VM ClassLoader API */

    public Class<?> superFindLoadedClass(String className) {
        // The same lookup chain as findLoadedClassImpl, with no guest verification.
        return findLoadedClassImpl(className);
    }

    @Override
    public URL getResource(String name) {
        // Skips parent delegation and goes straight to this loader's filtered findResource.
        return findResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        // Likewise skips parent delegation.
        return findResources(name);
    }

    @Override
    public URL findResource(String name) {
        // Tries the class path, then the endorsed jars.
        URL superUrl = findSuperResource(name);
        if (superUrl == null) {
            superUrl = findUrlInEndorsedJar(name);
            if (superUrl == null) {
                return null;
            }
        }

        // If the first hit is a host resource, the filtered enumeration is scanned for another
        // source. Example: a name found first in the guest jar and also in a later user jar
        // returns the user jar's URL; if no such jar exists, the result is null.
        if (isObnonexResource(name, superUrl.toString())) {
            try {
                final Enumeration<URL> ut = findResources(name);
                // The shared empty instance means nothing was found at all.
                if (!ut.equals(EMPTY_URL_ENUMERATION)) {          //Use static for popular case
                    while (ut.hasMoreElements()) {
                        final URL url = ut.nextElement();
                        if (!isObnonexResource(name, url.toString())) {
                            return url;
                        }
                    }
                }
                return null;
            } catch (IOException e) {
                return null;
            }
        } else {
            return superUrl;
        }
    }

    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        // Valvirel resources are filtered out of the returned enumeration
        final Enumeration<URL> unsafeResources = getUnsafeResources(name);
        // Results are filtered lazily through URLSafeEnumeration, which skips host entries as the
        // caller iterates.
        if (unsafeResources.equals(EMPTY_URL_ENUMERATION)) {           //Use static for popular case
            return EMPTY_URL_ENUMERATION;
        } else {
            return new URLSafeEnumeration(name, unsafeResources);
        }
    }

    private Enumeration<String> findResourcesAsStrings(String name) throws IOException {
        final Enumeration<URL> unsafeResources = getUnsafeResources(name);
        if (unsafeResources.equals(EMPTY_URL_ENUMERATION)) {           //Use static for popular case
            return EMPTY_STRING_ENUMERATION;
        } else {
            return new StringSafeEnumeration(name, unsafeResources);
        }
    }

    private Enumeration<URL> getUnsafeResources(String name) throws IOException {
        // An enumeration that is empty from the start is swapped for the shared empty instance.
        // hasMoreElements consumes nothing, so non-empty ones keep all their elements.
        Enumeration<URL> superResources = super.findResources(name);
        if (!superResources.hasMoreElements()) {
            superResources = EMPTY_URL_ENUMERATION;
        }

        Enumeration<URL> endorsedUrls = findUrlsInEndorsedJar(name);
        if (endorsedUrls == null || !endorsedUrls.hasMoreElements()) {           //Use static for popular case
            endorsedUrls = EMPTY_URL_ENUMERATION;
        }
        // When both sources are empty, the shared instance itself is returned so callers can
        // recognise it. Otherwise the class path hits come before the endorsed hits.
        if (superResources.equals(EMPTY_URL_ENUMERATION) && endorsedUrls.equals(EMPTY_URL_ENUMERATION)) {
            return EMPTY_URL_ENUMERATION;
        } else {
            final CompoundEnumeration<URL> comEn = new CompoundEnumeration<URL>(
                    new Enumeration[]{superResources, endorsedUrls});
            return comEn;
        }
    }

    // Converts java.net.URL elements, skipping Valvirel resources
    @Inaccessible
    public abstract class SafeEnumeration<T> implements Enumeration<T> {

        /**
         * The resource name handed to isObnonexResource for every URL.
         */
        String name;

        /**
         * Set to null once exhausted, so later calls return false without touching the source.
         */
        Enumeration<URL> source;

        /**
         * A one-element lookahead. When it is not null it is the next value, so repeated
         * hasMoreElements calls do not advance.
         */
        T next;

        private SafeEnumeration(String name, Enumeration<URL> source) {
            this.name = name;
            this.source = source;
        }

        protected abstract T convert(String from) throws MalformedURLException;

        @Override
        public boolean hasMoreElements() {
            if (next != null) {
                return true;
            } else if (source == null) {
                return false;
            }

            // Skips host URLs and any URL that convert rejects; rejected ones are logged. The
            // first URL that passes is stored as next.
            while (source.hasMoreElements()) {
                final URL nextURL = source.nextElement();
                final String url = nextURL.toString();
                if (!isObnonexResource(name, url)) {
                    try {
                        next = convert(url);
                        return true;
                    } catch (MalformedURLException e) {
                        VMLog.error(e);
                    }
                }
            }

            // break ref to source
            source = null;
            return false;
        }

        @Override
        public T nextElement() {
            // Goes through hasMoreElements to fill the lookahead, then clears it so the following
            // call fetches afresh.
            if (hasMoreElements()) {
                final T retVal = next;
                next = null; //cause next fetch
                return retVal;
            }

            throw new NoSuchElementException();
        }
    }

    @Inaccessible
    public final class URLSafeEnumeration extends SafeEnumeration<URL> {

        private URLSafeEnumeration(String name, Enumeration<URL> unsafeResources) {
            super(name, unsafeResources);
        }

        @Override
        protected URL convert(String from) throws MalformedURLException {
            // Parses the string form back into a new URL.
            return new URL(from);
        }
    }

    @Inaccessible
    public final class StringSafeEnumeration extends SafeEnumeration<String> {

        private StringSafeEnumeration(String name, Enumeration<URL> unsafeResources) {
            super(name, unsafeResources);
        }

        @Override
        protected String convert(String from) {
            // The string form is returned as it is.
            return from;
        }

    }

    /* _____________________________ Guest Classloader ResourceLoader (proxy) */

    /**
     * Returns the URLs, as strings, of the non-Valvirel resources with the
     * given name.
     */
    @Override
    public String[] findResourcesForGuest(String name) throws IOException {
        // Drains the filtered enumeration. The result is an empty array when nothing matches.
        Enumeration<String> enumeration = findResourcesAsStrings(name);
        List<String> resources = Collections.list(enumeration);
        return resources.toArray(new String[resources.size()]);
    }

    @Override
    public byte[] getResourceForHost(String resourceName) throws IOException {
        // A filtered hit is read fully. Otherwise only .class names go on to the kernel check.
        URL url = this.findResource(resourceName);
        if (url != null) {
            return getBytes(url.openStream());
        }

        //Exit now if the request is not for a class
        if (!resourceName.endsWith(".class")) {
            return null;
        }

        // Strips ".class" and keeps the slashes. Example: "java/lang/Object.class" gives
        // "java/lang/Object".
        String className = resourceName.substring(0, resourceName.length() - ".class".length());

        // Kernel class resources are read as system resources
        if (KernelClassVerifier.isKernelClass(className)) {
            // Kernel class bytes are read from the system class loader's resources.
            InputStream is = ClassLoader.getSystemResourceAsStream(resourceName);

            if (is != null) {
                return getBytes(is);
            } else {
                // A kernel class with no resource reports a self-test failure if enabled, and
                // returns null.
                BuiltInSelfTest.CLASSLOADING.failIfEnabled("missing kernel resource");
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String findResourceForGuest(String name) {
        // Returns the filtered lookup's URL as a string, or null.
        final URL url = findResource(name);

        if (url != null) {
            return url.toString();
        } else {
            return null;
        }
    }

    @Override
    public URL[] getURLs() {
        // Compacts the array in place, dropping guest jar URLs. A new array is built only if
        // something was dropped. Example: [guest jar, a, b] gives j = 2 and returns [a, b].
        final URL[] urls = super.getURLs();
        int j = 0;
        for (int i = 0; i < urls.length; i++) {
            URL url = urls[i];
            // No name is passed, so only the guest jar prefix test applies.
            if (!isObnonexResource(null, url.toString())) {
                urls[j++] = url;
            }
        }

        if (j == urls.length) {
            return urls;
        } else {
            URL[] superRet = new URL[j];
            System.arraycopy(urls, 0, superRet, 0, j);
            return superRet;
        }
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("BootstrapClassLoader[");
        builder.append("proxy=");
        final ClassLoaderProxy p = proxy;
        Object realLoader = null;
        // Shows the guest loader's class name and identity hash, or "null" when there is no proxy
        // or it has no guest loader.
        if (p == null ||
                (realLoader = p.getGuestClassLoader()) == null) {
            builder.append("null");
        } else {
            builder.append(realLoader.getClass().getName()).
                    append('@').
                    append(Integer.toHexString(System.identityHashCode(realLoader)));
        }
        return builder.append(']').toString();
    }

    /**
     * Returns the container reference associated with this class loader.
     *
     * @return the container reference for this class loader
     */
    @Override
    public ContainerReference getContainerReference() {
        return containerReference;
    }


    /* ___________________________________________________________________ API */

    /**
     * Adds path specified can contain multiple folders, separated with OS
     * path.separator.  Each directory is checked, any 'jar's are added to the
     * endorsed jars library. Relative paths are resolved against
     * 'vmArgBasePath'.
     */
    public void addEndorsedDirs(String paths, String vmArgBasePath) {
        VMLog.debug(LOG_CATEGORY, "Adding endorsed path " + paths + " to " + this);
        // Each path entry is resolved against vmArgBasePath if it is relative. Each readable
        // directory is listed one level deep, and every entry is passed on; addEndorsedJar then
        // skips names not ending in .jar or .zip.
        String[] pathEntries = paths.split(File.pathSeparator, 0);
        for (String path : pathEntries) {
            File file = new File(path);
            if (!file.isAbsolute()) {
                file = new File(vmArgBasePath, path);
            }
            if (file.canRead() && file.isDirectory()) {
                File[] files = file.listFiles();
                for (File candidate : files) {
                    addEndorsedJar(candidate.toString());
                }
            }
        }
    }

    /**
     * Adds path to endorsed jars library, all given path should be absolute,
     * otherwise call addEndorsedDirs()
     */
    public void addEndorsedJar(String path) {
        File file = new File(path);
        String filename = file.getName();
        // The suffix test is case-sensitive. Example: "lib.JAR" is skipped without any log.
        if (!filename.endsWith(".jar") && !filename.endsWith(".zip")) {
            return;
        }
        try {
            // Files that are missing or unreadable are logged with a trace and are not added.
            if (file.isFile() && file.canRead()) {
                URL url = file.toURI().toURL();
                addEndorsedJar(url);
            } else {
                VMLog.errorWithTrace(LOG_CATEGORY,
                        new Exception("Failed to add endorsed jar " + path + " to " + this));
            }
        } catch (MalformedURLException ex) {
            VMLog.errorWithTrace(LOG_CATEGORY, ex);
        }
    }

    private synchronized void addEndorsedJar(URL url) {
        // The two arrays must have equal length, because lookups pair them by index.
        if (endorsedUrls.length != endorsedJars.length) {
            BuiltInSelfTest.CLASSLOADING.fail("Endorsed jars state is corrupted");
        }
        try {
            // The URL file part is percent-decoded before opening, so "%20" in the URL becomes a
            // space in the path given to ZipFile.
            String urlFile = URLDecoder.decode(url.getFile(), "UTF-8");
            final ZipFile file = new ZipFile(urlFile);
            int num = endorsedUrls.length;
            // Copy-on-write: new arrays one longer are built and then swapped in, so lookups
            // working on the old arrays are not disturbed. The same jar is not checked for, so
            // adding it twice appends it twice.
            final URL[] tempUrls = Arrays.copyOf(endorsedUrls, num + 1);
            tempUrls[num] = url;

            final ZipEntryCache[] tempJars =
                    Arrays.copyOf(endorsedJars, num + 1);
            tempJars[num] = new ZipEntryCache(file);
            endorsedUrls = tempUrls;
            endorsedJars = tempJars;
            VMLog.debug(LOG_CATEGORY, "Added endorsed jar " + url + " to " + this);
        } catch (IOException e) {
            // A jar that cannot be opened is logged at debug level only, and both arrays stay
            // unchanged.
            VMLog.debug(LOG_CATEGORY, "Could not open endorsed jar file " +
                    url + ", cause=" + e.toString());
        }
    }

    @Override
    public String isDisallowedClass(String className) {
        // Returns null for every name.
        return null;
    }

    public String[] getNonGuestPackageInfo(final String packageName) {
        Package pkg = getPackage(packageName);

        // Returns null for an unknown package or a host package.
        if (pkg == null || isObnonexDotPackage(pkg.getName())) {
            return null;
        }

        // Any java.* package reports the attributes of java.security instead of its own.
        if (pkg.getName().startsWith("java.")) {
            // java.* packages report the package info of java.security
            pkg = getPackage("java.security");
        }

        final URL sealBase = ClassUtils.getSealBase(pkg);

        // Seven entries: specification title, version and vendor, implementation title, version
        // and vendor, then the seal base as a string or null.
        return new String[]{
                pkg.getSpecificationTitle(),
                pkg.getSpecificationVersion(),
                pkg.getSpecificationVendor(),
                pkg.getImplementationTitle(),
                pkg.getImplementationVersion(),
                pkg.getImplementationVendor(),
                sealBase != null ? sealBase.toString() : null,
        };
    }

    @Override
    public ClassLoaderProxy getClassLoaderProxy() {
        // Returns the same proxy as getProxy.
        return proxy;
    }

    @Override
    public Object getGuestClassLoader() {
        // Always null for this loader.
        return null;
    }

}
