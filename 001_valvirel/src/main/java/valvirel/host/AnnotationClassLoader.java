/*
 * Defines annotation classes for a peer class loader, which must be a BootstrapClassLoader or
 * ProxyCallbackClassLoader, and resolves the names those classes refer to. Loading first checks
 * annotations defined here, then sends a fixed set of host reflection and annotation-handler
 * classes to the system class loader, and passes every other name to the peer; results other than
 * those host classes go through KernelClassVerifier. Defined classes are recorded under a
 * normalized key (slashes to dots, array and descriptor markers stripped), which also keys their
 * recorded original modifiers. Locks, class data, resources, the recompiler and the guest loader
 * all come from the peer, while assertion status and class resolution act on this loader itself.
 */
package valvirel.host;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.ClassData;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.NativeMethodBinder;
import valvirel.host.zones.recompiler.GuestRecompiler;

/**
 * ClassLoader used to load annotation classes for bootstrap and container class loaders.
 */
@Inaccessible
public final class AnnotationClassLoader extends ClassLoader implements ClassLoaderBackend {
	
	/**
	 * Picks the define path in defineProcessedGuestClass: on Java 8 or earlier, classes are
	 * defined without the explicit duplicate check.
	 */
	private final static boolean IS_JAVA8MINUS = JREInfo.getHostInfo().isJava8Minus();
	
	private final static boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
		
	/**
	 * Guest Proxy class, loaded from the bootstrap loader on the first proxy test that needs it
	 * and then reused.
	 */
	private static Class guestProxyClass;
	
	/**
	 * Exact class objects from the system loader; a class with one of these names counts as a host
	 * implementation class only if it is one of these objects.
	 */
	private final static Class[] HOST_ANNOTATION_IMPL_CLASSES;
	
	static {
		// Host classes that are always taken from the system class loader
		try {
			// Any failure here turns into an InternalError, so this class fails to initialize
			// rather than running without the host classes.
			final ClassLoader sysLoader = ClassLoader.getSystemClassLoader();
			final Class[] hostAnnotationImplClasses = new Class[] {
					sysLoader.loadClass("java.lang.reflect.Proxy"),						
					sysLoader.loadClass("java.lang.reflect.Method"),
					sysLoader.loadClass("java.lang.reflect.InvocationHandler"),
					
					// This class is used as implementation for annotation usage.
					sysLoader.loadClass("sun.reflect.annotation.AnnotationInvocationHandler")										
			};
			
			HOST_ANNOTATION_IMPL_CLASSES = hostAnnotationImplClasses;
			
		} catch(final Throwable t) {
			VMLog.__assert(false, t);
			throw new InternalError("Annotation error");
		}
	}
	
	/**
	 * Matches by name first; with possibleClass null a name match alone is enough, otherwise the
	 * class must also be the very object loaded at startup, so a same-named class from another
	 * loader gives false.
	 */
	private static boolean isHostAnnotationImplClass(
			final String name,
			final Class possibleClass) {
		for (final Class hostAnnotationImplClass : HOST_ANNOTATION_IMPL_CLASSES) {
			if (!name.equals(hostAnnotationImplClass.getName())) continue;
			if (possibleClass == null 
					|| possibleClass == hostAnnotationImplClass) 
				return true;
		}
		return false;
	}
	
	/**
	 * Test if a class is an annotation implementation class
	 * 
	 * @param cls class to test
	 */
	public static boolean isHostAnnotationImplClass(final Class cls) {
		return isHostAnnotationImplClass(cls.getName(), cls);
	}
	
	/**
	 * Test if an object is annotation implementation
	 * 
	 * @param a annotation to test
	 */
	public static boolean isGuestAnnotationProxy(final Annotation a) {
		if (a != null) return isGuestAnnotationProxy(a.getClass());
		return false;
	}
	
	/**
	 * Test if a class is a dynamic proxy created by guest annotation system
	 * 
	 * @param cls class to test
	 */
	private static boolean isGuestAnnotationProxy(final Class cls) {
		// Nulls, non-annotation classes and classes defined by any AnnotationClassLoader are not
		// guest proxies.
		if (cls == null 
				|| !Annotation.class.isAssignableFrom(cls) 
				|| cls.getClassLoader() instanceof AnnotationClassLoader) 
			return false;
		
		// The cache is written only on success, so if the guest Proxy class is not found this call
		// returns false and a later call tries again.
		if (guestProxyClass == null) {
			try {
				guestProxyClass = BootstrapClassLoader.getBootstrapClassLoader().
						loadGuestClass("java.lang.reflect.Proxy", false);
			} catch(final ClassNotFoundException t) {
				return false;
			}
		}
		return guestProxyClass.isAssignableFrom(cls);
	}
		
	/**
	 * Registers this loader class as parallel capable during class initialization; the result is
	 * only logged.
	 */
	private final static boolean PARALLEL_CAPABLE =
			ClassLoader.registerAsParallelCapable();	
	static {
		VMLog.debug(LogCategory.PARALLEL_LOADING,
				"AnnotationClassLoader.class registered as parallel capable=" + PARALLEL_CAPABLE);
	}	
		
	static Object CREATE_LOCK = new Object();	
	
	/**
	 * Peer loader; also the parent passed to the ClassLoader constructor.
	 */
	private final ClassLoaderBackend forOtherLoader;
			
	/**
	 * Classes defined here, keyed by getKeyName of the class; filled by defineProcessedGuestClass.
	 */
	private final ConcurrentHashMap<String, Class> definedAnnotations;
	
	/**
	 * Modifiers recorded per class key before or after definition; read back by
	 * getOriginalModifiers.
	 */
	private final ConcurrentHashMap<String, Integer> originalModifiers;	
	
	private final ContainerReference containerReference;
			
	/**
	 * System class loader, used only for the host annotation implementation classes.
	 */
	private final ClassLoader hostDependenciesLoader;
	
	/**
	 * Makes the duplicate check and defineClass one step for hosts newer than Java 8.
	 */
	private final Object DEFINE_CLASS_LOCK = new Object();
	
	public ClassLoaderBackend getPeerClassLoaderBackend() {
		return forOtherLoader;
	}
	
	@Override
	public NativeMethodBinder getNativeMethodBinder() {
		// Returns a new binder on each call, constructed with false.
		return new NativeMethodBinder(false);
	}
	
	public void setOriginalModifiers(final String name, int modifiers) {
		// The first value stored for a key wins; a later call with a different value for the same
		// key only triggers the assertion.
		String keyName = this.getKeyName(name);
		Integer previous = originalModifiers.putIfAbsent(keyName, modifiers);
		if (previous != null && previous.intValue() != modifiers) {
			VMLog.__assert(false, "should not happen");
		}
	}
	
	/**
	 * Example: "[[Ljava/lang/String;" becomes "[[Ljava.lang.String;", the last '[' sets start to
	 * 2, the 'L' moves it to 3, and the ';' ends the result, giving "java.lang.String"; a plain
	 * "java.lang.Object" comes back unchanged.
	 */
	static String getKeyName(String name) {
		// Convert class name to standard form
		name = name.replace('/', '.');
		
		// Strip array and object type descriptor markers
		int start = 0;
		int len = name.length();
		int i;
		
		// Array type
		if ((i=name.lastIndexOf('[')) != -1) {
			start = i+1;
		}
		// Object type
		if (name.charAt(start) == 'L') {
			start++;
		}
		if ((i=name.indexOf(';')) != -1) {
			len = i;
		}
		
		return name.substring(start, len);
	}
	
	/**
	 * Strips every array dimension so String[][] yields "java.lang.String", the same key the
	 * String form gives for its descriptor.
	 */
	private static String getKeyName(Class cls) {
		while (cls.isArray()) {
			cls = cls.getComponentType();
		}
		return cls.getName();
	}
	
	public int getOriginalModifiers(final Class cls) {
		if (cls.getClassLoader() != this) {
			VMLog.__assert(false, "should not happen");
		}
		
		String keyName = getKeyName(cls);
		Integer forName = originalModifiers.get(keyName);
		// A recorded value is returned even when it differs from the JVM's modifiers; a missing
		// record falls back to the JVM's modifiers and logs an error.
		if (forName != null) {
			if (cls.getModifiers() != forName.intValue()) {
				VMLog.warn(LogCategory.ANNOTATION_CLASSLOADER,
						"Real modifiers=" + cls.getModifiers() 
						+ " for annotation class=" + keyName
						+ " differ from original modifiers=" + forName.intValue());
			}
			return forName.intValue();
		} else {
			VMLog.error(LogCategory.ANNOTATION_CLASSLOADER,
					"Original modifiers missing for annotation class=" + keyName);
			return cls.getModifiers();
		}
	}
		
	AnnotationClassLoader(
			final ContainerReference containerReference,
			final ClassLoaderBackend forOtherLoader) {
		// Parent delegation through ClassLoader goes to the peer; only the two peer types checked
		// below are accepted, any other raises IllegalArgumentException.
		super((ClassLoader) forOtherLoader); 
		
		// Only bootstrap and proxy callback loaders are accepted as peers
		if (!(forOtherLoader instanceof BootstrapClassLoader) &&
				!(forOtherLoader instanceof ProxyCallbackClassLoader)) {
			throw new IllegalArgumentException();
		}
		this.forOtherLoader = forOtherLoader;
		
		this.hostDependenciesLoader = ClassLoader.getSystemClassLoader();
		this.definedAnnotations = new ConcurrentHashMap<String, Class>();
		this.originalModifiers = new ConcurrentHashMap<String, Integer>();
		this.containerReference = containerReference;
		if (DEBUG_BUILD) VMLog.debug(
				LogCategory.ANNOTATION_CLASSLOADER, 
				"Created annotation loader " + this 
				+ " for peer " + forOtherLoader);
	}
	
	@Override
	public Object getClassLoadingLockForGuest(
			final String name, final Object superLock) {
		return forOtherLoader.getClassLoadingLockForGuest(name, superLock);
	}
	
	@Override
	public boolean registerAsParallelCapableForGuest(
			final Class superClass, boolean defaultReturn) {
		return forOtherLoader.registerAsParallelCapableForGuest(
				superClass, defaultReturn);
	}
	
	@Override
	public boolean isRegisteredAsParallelCapableForGuest(Class cls) {
		return forOtherLoader.isRegisteredAsParallelCapableForGuest(cls);
	}
	
	/**
	 * @return always "this"
	 */
	@Override
	public ClassLoaderBackend getHostClassLoaderForGuestAnnotations() {
		return this;
	}


	/**
	 * Returns true if the passed class is the annotation registered
	 * in this ClassLoader under its name.
	 * 
	 * This does not alter the state of the VM.
	 */
	boolean isDefinedAnnotation(final Class cls) {
		String keyName = getKeyName(cls);
		return definedAnnotations.get(keyName) == cls;
	}
	
	@Override
	public ContainerReference getContainerReference() {
		return containerReference;
	}
	
	@Override
	public Class<?> loadClass(final String name) 
			throws ClassNotFoundException {
		// Host annotation implementation classes are returned as loaded; every other result is
		// checked by KernelClassVerifier for the requested name.
		final String decodedName = NSLRManager.decodeName(name);
		final Class<?> cls = loadClassUnsafe(name, decodedName, false);
		if (isHostAnnotationImplClass(cls)) return cls;
		return KernelClassVerifier.verifyLoadClassForHost(name, cls);
	}

	@Override
	protected Class<?> loadClass(final String name, final boolean resolve)
			throws ClassNotFoundException {
		final String decodedName = NSLRManager.decodeName(name);
		final Class<?> cls =  loadClassUnsafe(name, decodedName, resolve);
		if (isHostAnnotationImplClass(cls)) return cls;
		return KernelClassVerifier.verifyLoadClassForHost(name, cls);
	}
	
	@Override
	public Class<?> loadGuestClass(
			final String name, final boolean resolve) 
					throws ClassNotFoundException {
		return forOtherLoader.loadGuestClass(name, resolve);
	}
	
	private Class<?> loadClassUnsafe(
			final String name,
			final String decodedName, final boolean resolve) 
					throws ClassNotFoundException {		
		// try to locate host class
		Class cls = findLoadedClassImpl(name);		
		// Lookup order matters: classes defined here win, then the four host implementation names
		// go to the system loader, and only then is the peer asked.
		if (cls != null) return cls;
		
		// Check if should load using system loader
		if (AnnotationClassLoader.isHostAnnotationImplClass(name, null)) {
			// The system loader must return the exact startup class; anything else is treated as
			// an internal error.
			cls = this.hostDependenciesLoader.loadClass(name);
			if (AnnotationClassLoader.isHostAnnotationImplClass(cls)) return cls;
			VMLog.__assert(false, "invalid class");
			throw new InternalError("Annotation error");
		}
		
		// Use direct reference to loader implementation
		cls = ((ClassLoader) forOtherLoader).loadClass(name);
		if (AnnotationClassLoader.isHostAnnotationImplClass(cls)) {
			VMLog.__assert(false, "invalid class");
			throw new InternalError("Annotation error");
		}
		return cls;
	}
	
	Class<?> findLoadedClassImpl(final String name) {
		// try to locate host class
		Class cls = this.definedAnnotations.get(name);
		if (cls != null) return cls;
		
		// A JVM-cached class is returned only if this loader defined it and it is an annotation
		// type; anything else yields null.
		cls = super.findLoadedClass(name);
		if (cls != null && cls.getClassLoader() == this && 
				Annotation.class.isAssignableFrom(cls)) return cls;
		
		return null;
	}
	
	@Override
	public Class<?> findLoadedGuestClass(String name) {
		// Guest names are encoded into host form before lookup, and the result, possibly null, is
		// passed through KernelClassVerifier.
		return KernelClassVerifier.verifyFindLoadedClassForGuest(name,
				findLoadedClassImpl(NSLRManager.encodeName(name)));
	}
	
	@Override
	public ClassLoaderProxy getClassLoaderProxy() {
		return forOtherLoader.getClassLoaderProxy();
	}
	
	@Override
	public Object getGuestClassLoader() {
		return forOtherLoader.getGuestClassLoader();
	}
	
	@Override
	public void resolveGuestClass(Class<?> cls) {
		// Resolution and the assertion-status methods below act on this loader, not on the peer.
		super.resolveClass(cls);
	}
	
	@Override
	public void clearGuestAssertionStatus() {
		super.clearAssertionStatus();
	}
	
	@Override
	public void setGuestClassAssertionStatus(
			String className, boolean enabled) {
		super.setClassAssertionStatus(className, enabled);
	}
	
	@Override
	public void setGuestDefaultAssertionStatus(boolean enabled) {
		super.setDefaultAssertionStatus(enabled);
	}
	
	@Override
	public void setGuestPackageAssertionStatus(
			String packageName, boolean enabled) {
		super.setPackageAssertionStatus(packageName, enabled);
	}
	
	/**
	 * Define type from unprocessed bytecodes 
	 */
	@Override
	public Class<?> defineUnprocessedGuestClass(
			String name, byte[] b, int off, int len) 
					throws ClassFormatError {
		// Should not be called on annotation class loaders
		VMLog.__assert(false, "should not be called");
		throw new UnsupportedOperationException();
	}

	/**
	 * Define type from pre-processed bytecodes
	 */
	@Override
	public Class<?> defineProcessedGuestClass(
			String name,
			byte[] b, int off, int len,
			final MemberInfo info) 
					throws ClassFormatError {
		Class cls;
		// On Java 8 or earlier the class is defined directly, leaving duplicate detection to
		// defineClass.
		if (IS_JAVA8MINUS) {
			cls = super.defineClass(name, b, off, len);
			this.setClassData(cls, new ClassData(cls, info));
			this.definedAnnotations.put(getKeyName(cls), cls);
			return cls;
		}
		synchronized (this.DEFINE_CLASS_LOCK) {
			// A class already loaded under this name raises LinkageError; the message names the
			// guest loader's decoded class in slash form, or null if there is no guest loader.
			Class loadedCls = super.findLoadedClass(name);
			if (loadedCls != null) {
				Object guestCL = this.getGuestClassLoader();
				String guestCLClass = null;
				if (guestCL != null) {
					guestCLClass = NSLRManager.decodeName(
							guestCL.getClass()).replace('.', '/');
				}
				throw new LinkageError(
						"loader (instance of " + guestCLClass + "): " 
								+ "attempted duplicate class definition for name: " 
								+ '"' + name + '"');
			}
			
		    // The class is added to definedAnnotations only after its ClassData has been stored
		    // through the peer.
		    cls = super.defineClass(name, b, off, len);
		   	this.setClassData(cls, new ClassData(cls, info));
		   	this.definedAnnotations.put(getKeyName(cls), cls);
		}
		return cls;
	}
	
	@Override
	public String toString() {
		final StringBuilder bld = new StringBuilder();
		bld.append("AnnotationClassLoader[for=");
		bld.append(this.forOtherLoader.toString());
		bld.append("]");
		return bld.toString();
	}

	@Override
	public byte[] getResourceForHost(String name) 
			throws IOException {
		return this.forOtherLoader.getResourceForHost(name);
	}
	
	@Override
	public String findResourceForGuest(String name) {
		return this.forOtherLoader.findResourceForGuest(name);
	}
	
	@Override
	public String[] findResourcesForGuest(String name)
			throws IOException {
		return this.forOtherLoader.findResourcesForGuest(name);
	}
	
	@Override
	public String isDisallowedClass(final String name) {
		return this.forOtherLoader.isDisallowedClass(name);
	}
	
	@Override
	public GuestRecompiler getRecompiler() {
		return this.forOtherLoader.getRecompiler();
	}
	
	@Override
	public ClassData getClassData(final Class cls) {
		// Class data for annotation classes is kept by the peer, so get and set go through the
		// same store as the peer's own classes.
		return this.forOtherLoader.getClassData(cls);
	}
	
	@Override
	public void setClassData(final Class cls, final ClassData classData) {
		this.forOtherLoader.setClassData(cls, classData);
	}

	public static boolean isDefinedClass(final Class c) {
		// True for classes of any AnnotationClassLoader instance, not just this one.
		return c.getClassLoader() instanceof AnnotationClassLoader;
	}
}
