/*
 * Resolves and defines classes for one container loader, fetching classes through a
 * ClassLoaderProxy and recording a ClassData for each class it defines. Guest lookups
 * (loadGuestClass) encode the name and host lookups (loadClass) decode it; both end in
 * loadClassUnsafe. That method checks classes already loaded here or by the annotation loader,
 * then hands names matched by isObnonexClass or reflection inflation to the container's bootstrap
 * loader, and otherwise asks the proxy. Class bytes pass through the parent's recompiler, and
 * ClassData is kept in a lazily built map that getClassData reads without locking. The static
 * system loader is set once through setSystemClassLoader and must be set before
 * getSystemClassLoader is called.
 */
package valvirel.host;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.ThrowableBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.NativeMethodBinder;
import valvirel.host.zones.recompiler.GuestRecompiler;
import valvirel.host.zones.utils.ClassUtils;

@Inaccessible
public final class ProxyCallbackClassLoader extends ClassLoader implements ClassLoaderBackend {

	/**
	 * Chooses the define path in defineProcessedGuestClass: plain defineClass on Java 8 and older,
	 * a per-name lock with a duplicate check on newer hosts.
	 */
	private static final boolean IS_JAVA8MINUS = JREInfo.getHostInfo().isJava8Minus();
	
	private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
	
	/**
	 * Registering from this static initializer marks this class as parallel capable; the result is
	 * also one of the two flags that getClassLoadingLockForGuest and
	 * isRegisteredAsParallelCapableForGuest require.
	 */
	private static final boolean PARALLEL_CAPABLE = registerAsParallelCapable();
	
	
	/**
	 * Package-name prefixes that checkProhibitedPackages tests against, in array order.
	 */
	private static final String[] PROHIBITED_GUEST_PACKAGES = ClassUtils.getProhibitedPackages();
	
	static {
		VMLog.debug(LogCategory.PARALLEL_LOADING, "ProxyCallbackClassLoader.class registered as parallel capable="+PARALLEL_CAPABLE);
	}
	
	/**
	 * Only the first call stores a loader; later calls with another instance are ignored, and a
	 * backend of any other type raises InternalError.
	 */
	public static void setSystemClassLoader(ClassLoaderBackend backend) {
		if (!(backend instanceof ProxyCallbackClassLoader)) {
			VMLog.__assert(false, "should not happen");
			throw new InternalError("System ClassLoader error");
		}
		if (ProxyCallbackClassLoader.systemClassLoader == null) {
			ProxyCallbackClassLoader.systemClassLoader = (ProxyCallbackClassLoader) backend;
		}
	}

	/**
	 * Get System ClassLoader of Container
	 */
	public static ProxyCallbackClassLoader getSystemClassLoader() {
		// Fails with InternalError until setSystemClassLoader has stored an instance.
		if (ProxyCallbackClassLoader.systemClassLoader == null) {
			VMLog.__assert(false, "shouldn't happen");
			throw new InternalError("System ClassLoader error");
		}
		return ProxyCallbackClassLoader.systemClassLoader;
	}
	
	@Override
	public synchronized NativeMethodBinder getNativeMethodBinder() {
		if (nativeMethodBinder == null) {
			nativeMethodBinder = new NativeMethodBinder(true);
		}
		return nativeMethodBinder;
	}
	
	@Override
	public Object getClassLoadingLockForGuest(String name, Object oldLock) {
		// With both flags set, each class name gets one lock object, and putIfAbsent decides which
		// thread's object wins. For example, if two threads ask for "a.B", the first gets null
		// back and keeps its own new object, while the second gets the first thread's object, so
		// both lock on the same monitor. Without both flags, the caller's lock is passed back
		// unchanged.
		if (PARALLEL_CAPABLE && parallelClassLoadingEnabled) {
			Object newLock = oldLock;
			if (parallelLockMap != null) {
				Object lockToUse = new Object();
				newLock = parallelLockMap.putIfAbsent(name, lockToUse); // replace
				if (newLock == null) {
					newLock = lockToUse; // win the race
				}
			}
			return newLock;
		}
		else {
			return oldLock;
		}
	}
	
	
	@Override
	public boolean registerAsParallelCapableForGuest(Class loaderClass, boolean success) { // returning "success"
		// Always throws; registration is only possible through the bootstrap loader.
		throw new UnsupportedOperationException("Only supported for bootstrap class loader");
	}
	
	@Override
	public boolean isRegisteredAsParallelCapableForGuest(Class loaderClass) {
		// True only when this class registered as parallel capable and the guest loader class was
		// registered with the bootstrap loader at construction.
		return PARALLEL_CAPABLE && parallelClassLoadingEnabled;
	}

	
	
	// get host class loader load annotations
	@Override
	public ClassLoaderBackend getHostClassLoaderForGuestAnnotations() {
		// Fast path reads the volatile field once; on a miss the field is checked again under
		// CREATE_LOCK so that concurrent callers all receive the same AnnotationClassLoader.
		AnnotationClassLoader anno = annotationLoader;
		if (anno != null) {
			return anno;
		}
		
		synchronized (AnnotationClassLoader.CREATE_LOCK) {
			if (annotationLoader == null) 
				annotationLoader = new AnnotationClassLoader(containerReference, this);
			return annotationLoader;
		}
	}
	
	/**
	 * Looks in this loader's own loaded classes first, then in the annotation loader if one
	 * exists; a class found in either place is still hidden (null) when it is an excluded kernel
	 * class.
	 */
	private Class<?> findLoadedClassImpl(String name) {
		Class klass = super.findLoadedClass(name); // this is our cached loaded class
		if (klass == null) {
			AnnotationClassLoader anno = annotationLoader;
			if (anno != null) {
				klass = anno.findLoadedClassImpl(name);
			}
		}
		// double check not to serve excluded classes!
		if (klass != null && KernelClassVerifier.isExcludedKernelClass(klass)) {
			return null;
		}
		return klass;
	}
	
	@Override
	public synchronized void setClassData(Class klass, ClassData data) {

		// The map is built here under the method's lock; getClassData treats a missing map as "no
		// data".
		if (CLASS_DATA_CACHE == null) {
			CLASS_DATA_CACHE = new ConcurrentHashMap<Class, ClassData>(4, 0.75f, 1);
		}
			
		ClassLoader loader = klass.getClassLoader();
		if (loader == this) {
			CLASS_DATA_CACHE.put(klass, data);
		}
		else if (loader==annotationLoader) {

			// Array dimensions are stripped first, so for an annotation type A both A and A[][]
			// are accepted from the annotation loader; any other class from that loader, or a
			// class from any third loader, raises InternalError.
			Class<?> base = klass;
			while (base.isArray()) {
				base = base.getComponentType();
			}
			if (base.isAnnotation()) {
				CLASS_DATA_CACHE.put(klass, data);
			}
			else {
				VMLog.__assert(false, "attempting to set ClassData for wrong class="+klass);
				throw new InternalError("Cannot set class data");
			}
		}
		else {
			VMLog.__assert(false, "attempting to set ClassData for wrong class="+klass);
			throw new InternalError("Cannot set class data");
		}
	}
	
	@Override
	public ClassData getClassData(Class klass) {
		// A cached entry is returned directly. On a miss, null is returned for classes defined
		// here and for annotation types (or arrays of them) from the annotation loader. Any other
		// class throws, because it is not one this container defines.
		ConcurrentHashMap<Class, ClassData> cache = CLASS_DATA_CACHE;
		if (cache == null) {
			return null;
		}
		ClassData data = cache.get(klass);
		if (data != null) {
			return data;
		}

		ClassLoader loader = klass.getClassLoader();
		if (loader == this) { // defined by us
			// cached but not found
			return null;
		}
		
		if (loader==annotationLoader) {

			// check array and find componentType
			Class<?> base = klass;
			while (base.isArray()) {
				base = base.getComponentType();
			}
			// check component type is annotation
			if (base.isAnnotation()) {
				// cache but not available:
				return null;
			}
		}
		
		// illegally trying to access the classdata of the LUNICORE class?
		if ( loader==annotationLoader && Annotation.class.isAssignableFrom(klass)) {
			// we don't put classdata here for annotation types
			// and this code shouldn't happen because those classes should've been annotated with 
			// Inaccessible, but just in case someone refactors that annotation away, 
			// let's throw IllegalAccessError here.
			if (DEBUG_BUILD) {
				// Only reached for annotation-loader classes that implement Annotation without
				// being annotation types, since real annotation types already returned null above.
				VMLog.__assert(false, "should never ask for ClassData for host annotation proxy, class="+klass);
			}
			throw new IllegalAccessError("Attempted to reflect illegal class");
		}
		else {
			if (DEBUG_BUILD) {
				VMLog.__assert(false, "ClassData sought for illegal class="+klass);
			}
			// class is not one of those make up this container (i.e. lock (this)) SO 'loader' is something else!
			throw new InternalError("Class data sought for illegal class");
		}
	}
	
	
	/**
	 * Arguments are only checked through VMLog.__assert; a null parent then fails the
	 * constructor's parent type check with InternalError.
	 */
	public final static ProxyCallbackClassLoader attachToPrime(ContainerReference containerReference, ClassLoaderProxy proxy, Object parentLoaderObject, Class loaderClass) {
		if (proxy==null || parentLoaderObject==null) {
			VMLog.__assert(false, "Invalid arguments to getInstance call");
		}

		return new ProxyCallbackClassLoader(
				containerReference,
				(ClassLoader) parentLoaderObject, proxy, loaderClass);
	}
	
	
	private ProxyCallbackClassLoader(ContainerReference containerReference, ClassLoader parentLoader, ClassLoaderProxy proxy, Class loaderClass) {
		super(parentLoader);
		// The parent must be the BootstrapClassLoader or another ProxyCallbackClassLoader;
		// getRecompiler relies on the parent being a ClassLoaderBackend.
		if (parentLoader instanceof BootstrapClassLoader || parentLoader instanceof ProxyCallbackClassLoader) {
			// ok!
		}
		else {
			VMLog.__assert(false, "should not happen");
			throw new InternalError("ClassLoader creation error");
		}
		
		this.containerReference = containerReference;
		this.bootstrapClassLoader = containerReference.dereference().getBootstrapClassLoader();
		this.proxy = proxy;
		// Parallel loading follows whether the guest loader class was registered with the
		// bootstrap loader, and the per-name lock map exists only in that case.
		this.parallelClassLoadingEnabled = this.bootstrapClassLoader.isRegisteredAsParallelCapableForGuest(loaderClass);
		this.parallelLockMap = parallelClassLoadingEnabled?new ConcurrentHashMap<String, Object>():null;
	}

	
	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		// Excluded kernel names skip this loader entirely and are loaded by the bootstrap loader,
		// without initialization.
		if (KernelClassVerifier.isExcludedKernelClass(className)) {
			return Class.forName(className, false, null);
		}
		else {
			return loadClass(className, false);
		}
	}
	
	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Magic JVM classes are returned as they are; any other host name is decoded back to its
		// guest form for the proxy, and the result is checked by verifyLoadClassForHost.
		if (KernelClassVerifier.isMagicJVMClass(name)) {
			return KernelClassVerifier.getMagicJVMClass(name);
		}
		else {
			return KernelClassVerifier.verifyLoadClassForHost(name, 
					loadClassUnsafe(name, NSLRManager.decodeName(name), resolve));
		}
	}
	
	@Override
	public Class<?> loadGuestClass(String name, boolean resolve) throws ClassNotFoundException {
		// Names matched by isObnonexClass are never visible to the guest. Other guest names are
		// encoded before lookup.
		if (BootstrapClassLoader.isObnonexClass(name)) {
			throw new ClassNotFoundException(name);
		}
		// The encoded name is used for the loaded-class and bootstrap lookups, while the guest
		// name goes to the proxy and into error messages.
		return loadClassUnsafe(NSLRManager.encodeName(name), name, resolve);
	}
	
	private Class<?> loadClassUnsafe(String name, String originalName, boolean resolve) throws ClassNotFoundException {

		// without a proxy nothing can be loaded
		if (proxy == null) {
			throw new ClassNotFoundException(originalName);
		}

		// first check if loaded already
		Class<?> klass = findLoadedClassImpl(name);
		if (klass != null) {
			return klass;
		}
		
		
		//// OBNONEX origin
		if (BootstrapClassLoader.isObnonexClass(name) || 
				KernelClassVerifier.isReflectionInflationClass(name)) {
			try {
				// ClassNotFoundException passes through unchanged and LinkageError is logged
				// before it is rethrown; any other failure is turned into InternalError.
				return bootstrapClassLoader.loadClassUnsafe(name, originalName, resolve);
			}
			catch (ClassNotFoundException cnfe) {
				throw cnfe;
			}
			catch (LinkageError cfe) {
				VMLog.error(cfe);
				throw cfe;
			}
			catch (Throwable e) {
				// VM internal error
				VMLog.__assert(false, e);
				throw new InternalError("Load class error");
			}
		}
		
		
		//// GUEST ghost/kernel/serializer classes
		Class<?> c = proxy.loadClassFromHost(originalName);
		
		// A class defined by any ClassLoaderBackend is returned. A class from some other non-null
		// loader, or a bootstrap class that is not a kernel class, becomes ClassNotFoundException.
		// A bootstrap kernel class is returned, and so is a null from the proxy, which means null
		// rather than an exception.
		if (c!=null) {
			ClassLoader defLoader = c.getClassLoader();
			if (defLoader instanceof ClassLoaderBackend) {
				//// GUEST origin
				return c;
			}

			else if (defLoader!=null || !KernelClassVerifier.isKernelClass(c)) {
				if (DEBUG_BUILD) {
					VMLog.error("Guest classloader attempting to resolve a non-guest/non-lunicore class="+c);
				}
				throw new ClassNotFoundException(originalName);
			}
		}
		//// kernel classes i.e. java/lang/Object
		
		// otherwise the defining class loader is null/bootstrap class loader
		//// BOOT ghost origin
		return c;
	}
	
	@Override
	public final ClassLoaderProxy getClassLoaderProxy() { 
		return this.proxy;
	}
	
	@Override
	public Object getGuestClassLoader() {
		return proxy.getGuestClassLoader();
	}
	
	@Override
	public void resolveGuestClass(Class<?> klass) {
		super.resolveClass(klass);
	}

	@Override
	public Class<?> findLoadedGuestClass(String name) {
		// The guest name is encoded for the lookup, then the verifier may replace the result with
		// null for prohibited packages.
		Class<?> klass = findLoadedClassImpl(NSLRManager.encodeName(name));
		
		// double-check position for confidentiality, prohibit access for "prohibited packages":
		klass = KernelClassVerifier.verifyFindLoadedClassForGuest(name, klass);
		if (klass == null) {
			return null;
		}
		
		// this should always be true but just in case
		if (BootstrapClassLoader.isObnonexClass(name)) {
			return null;
		}
		// else return
		return klass;
	}
	
	@Override
	public void clearGuestAssertionStatus() {
		super.clearAssertionStatus();
	}

	@Override
	public void setGuestClassAssertionStatus(String name, boolean enable) {
		super.setClassAssertionStatus(name, enable);
	}

	@Override
	public void setGuestDefaultAssertionStatus(boolean enable) {
		super.setDefaultAssertionStatus(enable);
	}

	@Override
	public void setGuestPackageAssertionStatus(String name, boolean enable) {
		super.setPackageAssertionStatus(name, enable);
	}
	
	@Override
	public Class<?> defineUnprocessedGuestClass(String name, byte[] b, int off, int len) throws ClassFormatError {
		// Unlike the processed path, this method does not record a ClassData itself.
		return defineClassImpl(name, b, off, len, false); // unprocessed
	}
	
	@Override
	public Class<?> defineProcessedGuestClass(String name, byte[] b, int off, int len, MemberInfo memberInfo) throws ClassFormatError {
		// On Java 8 and older, defineClass is called without any lock taken here, and ClassData is
		// set after it returns.
		if (IS_JAVA8MINUS) {
			// lock is internal to class loader
			Class<?> klass = super.defineClass(name, b, off, len);
			setClassData(klass, new ClassData(klass, memberInfo));
			return klass;
		}
		else {
			////// since Java 9, synchronize on super.getClassLoadingLock(className) and
			// handle a possible thread race on defining the same class with super.defineClass()

			// get class name from the class bytes if necessary
			String className = (name!=null)?name:new ClassFileInfo(b).getName();

			// get class loading lock:
			Class<?> klass;
			// When name is null, the lock key is the class name read from the class bytes.
			synchronized (super.getClassLoadingLock(className)) {
				
				// The duplicate check runs inside the lock, so when two threads race to define one
				// class, the second gets a LinkageError naming the guest loader's class in slash
				// form, for example a/b/Loader.
				if (super.findLoadedClass(name) != null) {
					String loaderClassName = null;
		            Object o = getGuestClassLoader();
		            if (o != null) {
		            	loaderClassName = NSLRManager.decodeName(o.getClass()).replace('.', '/');
		            }
		            throw new LinkageError("loader (instance of "+loaderClassName+
		            		"): attempted duplicate class definition for name: "+
		                    "\"" + name + "\"");
				}
				
				klass = super.defineClass(name, b, off, len);
				// The ClassData built here carries the memberInfo that came with the processed
				// bytes.
				setClassData(klass, new ClassData(klass, memberInfo));
			}
			return klass;
		}
	}
	
	/**
	 * Hook classes go through the recompiler with internalHookClass set, and their ClassData has
	 * no memberInfo but does carry the given protection domain.
	 */
	public Class<?> injectValvirelHookClass(String name, byte[] b, int off, int len, Object pd) throws ClassFormatError {
		Class<?> klass = defineClassImpl(name, b, off, len, true);
		final ClassData klassData = new ClassData(klass);
		klassData.setProtectionDomain(pd);
		setClassData(klass, klassData);
		return klass;
	}

	private Class<?> defineClassImpl(String name, byte[] b, int off, int len, boolean internalHookClass) throws ClassFormatError {
		// With b.length 10, off 4 and len 8, off+len is 12, which exceeds 10, so
		// IndexOutOfBoundsException is thrown before any recompiling.
		if (len > b.length || off > b.length || (off+len) > b.length) { // hardcoded sanity check
			throw new IndexOutOfBoundsException();
		}
		
		// SecurityException and LinkageError reach the caller unchanged, with LinkageError logged
		// as a warning; any other throwable is logged with the class name and rethrown unchecked.
		try {
			// recompiler comes from the parent class loader
			return getRecompiler().recompileAndDefineClass(this, name, b, off, len, internalHookClass);
		} 
		catch (SecurityException se) {
			throw se;
		}
		catch (LinkageError le) {
			VMLog.warn(le);
			throw le;
		}
		catch (Throwable e) {
			VMLog.error("Failed to define class="+name);
			VMLog.error(e);
			ThrowableBackend.rethrowAsUncheckedException(e);
			return null;
		}
	}
	
	@Override
	public String toString() {
		// Produces, for example, "ProxyCallbackClassLoader[proxy=x.GuestLoader@1f]", or
		// "[proxy=null]" when there is no proxy or the proxy has no guest loader.
		StringBuilder sb = new StringBuilder("ProxyCallbackClassLoader[proxy=");
		ClassLoaderProxy theProxy = proxy;
		Object guestLoader = theProxy!=null ? proxy.getGuestClassLoader() : null;
		if (guestLoader != null) {
			sb.append(guestLoader.getClass().getName()).append("@").append(Integer.toHexString(System.identityHashCode(guestLoader))).append("]");
			return sb.toString();
		}
		else {
			return sb.append("null]").toString();
		}
	}

	
	@Override
	public ContainerReference getContainerReference() {
		return containerReference;
	}

	@Override
	public byte[] getResourceForHost(String name) throws IOException {
		// Host resource bytes come from the proxy alone.
		return 	proxy.getResourceForHost(name);
	}
	
	
	// guest resource overloading is disabled
	@Override
	public String findResourceForGuest(String name) {
		// Both guest resource finders return null, so guests see no resources from this loader.
		return null;
	}
	
	@Override
	public String[] findResourcesForGuest(String name) throws IOException {
		return null;
	}
	
	////////////////////////////////////////////////////////////////
	
	
	@Override
	public GuestRecompiler getRecompiler() {
		// delegates to the parent class loader
		return ((ClassLoaderBackend) getParent()).getRecompiler();
	}
	
	@Override
	public String isDisallowedClass(String className) {
		// Returns the matching prohibited prefix, or null when the name is allowed.
		return checkProhibitedPackages(className);
	}
	
	/**
	 * When several prefixes match, the one listed first in PROHIBITED_GUEST_PACKAGES is reported.
	 */
	public static final String checkProhibitedPackages(String className) {
		if (className == null) {
			return null;
		}
		// Returns the first prohibited prefix that matches, or null for a null or allowed name.
		// Names under VALVIREL_HANDLE_JAF_PACKAGE are never reported, even when a prohibited
		// prefix matches.
		for (String disallowed : PROHIBITED_GUEST_PACKAGES) {
			if (className.startsWith(disallowed) &&
					!className.startsWith(ProGuardNames.VALVIREL_HANDLE_JAF_PACKAGE)) {
				return disallowed;
			}
		}
		return null;
	}
	
	/**
	 * Simply returns the bootstrap classloader.
	 */
	public BootstrapClassLoader getBootstrapClassLoader() {
		return bootstrapClassLoader;
	}
	
	
	////////////////////////
	// non static fields  //	
	private final ClassLoaderProxy proxy;
	private final ContainerReference containerReference;
	private final BootstrapClassLoader bootstrapClassLoader;
	/**
	 * Filled by setClassData with classes defined here and annotation types from the annotation
	 * loader; it stays null until the first ClassData is stored.
	 */
	private ConcurrentHashMap<Class, ClassData> CLASS_DATA_CACHE;
	/**
	 * Volatile so that findLoadedClassImpl and getClassData, which read it without a lock, see the
	 * instance created under CREATE_LOCK.
	 */
	private volatile AnnotationClassLoader annotationLoader;
	/**
	 * Set once in the constructor from the bootstrap loader's registration of the guest loader
	 * class.
	 */
	private boolean parallelClassLoadingEnabled;
	/**
	 * Guarded by this loader's monitor through the synchronized getter.
	 */
	private NativeMethodBinder nativeMethodBinder;
    /**
     * Non-null exactly when parallel loading is enabled; this class adds locks to it but never
     * removes them.
     */
    private final ConcurrentHashMap<String, Object> parallelLockMap;
    
    //////////////////
    // class fields //
	private static ProxyCallbackClassLoader systemClassLoader;

	
	// privileged accessor
	@Inaccessible
	private final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		
		/**
		 * Each accessor forwards its arguments unchanged to the loader method of the same name.
		 */
		private static Package getPackage(final ClassLoader loader, final String name) {
			return loader.getPackage(name);
		}
		
		private static void addUrl(final URLClassLoader loader, final URL url) {
			loader.addURL(url);
		}

		private static URL findResource(final ClassLoader loader, final String name) {
			return loader.findResource(name);
		}

		private static Enumeration<URL> findResources(final ClassLoader loader, final String name) throws IOException {
			return loader.findResources(name);
		}
	}
}
