/*
 * Keeps one process-wide recompiler, the hook tables its recompiled code reads, and the rules for
 * which classes may be transformed. A concrete subclass is installed once through install, which
 * stores it and then runs its init, and getRecompiler returns it from then on. Hooks are written
 * into three concurrent maps keyed by target class name, and each write holds this object's lock.
 * Lookups read the maps without locking after decoding the key through NSLRSupport. Classes are
 * rejected as transformable when they are primitives, arrays, VM-anonymous, accessor or reflection
 * classes, unmodifiable, the environment's own classes, or start with a prefix from the skip flag.
 */
package valvirel.core.recompiler;

import sylara.misc.LogCategory;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.utils.InstrumentationUtils;
import valvirel.core.utils.MethodAccess;

public abstract class Recompiler {

	protected static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;

	private static final String SUN_REFLECT_PACKAGE_DOT = "sun.reflect.";
	private static final String SUN_REFLECT_PACKAGE_SLASH = "sun/reflect/";
	private static final String JDK_REFLECT_PACKAGE_DOT = "jdk.internal.reflect.";
	private static final String JDK_REFLECT_PACKAGE_SLASH = "jdk/internal/reflect/";

	/**
	 * Lower-cased, comma-separated prefixes taken from the skip flag, for example
	 * "Com.Foo,org.bar" becomes {"com.foo", "org.bar"}; stays null unless the advanced debug
	 * options flag is on and the value is non-blank, which turns shouldSkipClassRecompilation into
	 * a constant false.
	 */
	private static String[] CLASSES_OR_PACKAGES_TO_SKIP;
	static {
		String classesOrPackages = Flag.getValue("com.obnonex.SkipClassRecompilation");
		if (Flag.getBoolean("com.obnonex.UnlockAdvancedDebugOptions") && classesOrPackages != null && classesOrPackages.trim().length() > 0) {
			CLASSES_OR_PACKAGES_TO_SKIP = classesOrPackages.trim().toLowerCase().split(",");
		} else {
			CLASSES_OR_PACKAGES_TO_SKIP = null;
		}
	}

	/**
	 * Set once by install and never cleared here.
	 */
	private static Recompiler theRecompiler;

	/**
	 * Reports a self-test failure when nothing has been installed yet, then returns the field as
	 * it stands.
	 */
	public static Recompiler getRecompiler() {
		if (theRecompiler == null)
			BuiltInSelfTest.RECOMPILER.fail("No recompiler");
		return theRecompiler;
	}

	/**
	 * A second install throws IllegalStateException. The field is assigned before init runs, so
	 * code reached from init already finds this instance through getRecompiler.
	 */
	public static void install(Recompiler theRecompiler) {
		if (Recompiler.theRecompiler != null)
			throw new IllegalStateException("Recompiler already initialized");

		Recompiler.theRecompiler = theRecompiler;
		theRecompiler.init();
	}

	protected abstract void init();

	/**
	 * Maps from target class name to hook. invokeHooks holds each entry under both its slash and
	 * its dot form, for example "java/util/List" and "java.util.List".
	 */
	protected final ConcurrentHashMap<String, InvokeHookInfo> invokeHooks;
	protected final ConcurrentHashMap<String, MethodHookInfo> methodHooks;
	protected final ConcurrentHashMap<String, CallerHookInfo> callerHooks;
	protected final Instrumentation instAPI;

	protected Recompiler(Instrumentation instAPI) {
		this.instAPI = instAPI;
		invokeHooks = new ConcurrentHashMap<String, InvokeHookInfo>();
		methodHooks = new ConcurrentHashMap<String, MethodHookInfo>();
		callerHooks = new ConcurrentHashMap<String, CallerHookInfo>();
	}

	public abstract Class[] getAllLoadedClasses();
	public abstract ClassFileInfo getBytecodeForClass(Class classToLoad);
	protected abstract ClassWriterVisitor makeClassWriter(ReentrantClassVisitor reentrantClassVisitor);
	protected abstract ClassConsumer[] getClassConsumers();
	protected abstract MethodConsumer[] getMethodConsumers();
	protected abstract FieldConsumer[] getFieldConsumers();

	public abstract void reloadAll(Set<Class> allLoadedClasses);
	public abstract Class recompileAndDefineClass(ClassLoader classLoader, String classInternalName,
				ClassFileInfo classFileInfo, boolean definedClass) throws Exception;
	public abstract byte[] recompileClass(ClassLoader classLoader, String className,
				Class alreadyDefined, ClassFileInfo classFileInfo) throws Exception;
	/**
	 * @return <code>true</code> if the recompiled code is expecting typed
	 * variants of each method hook, or <code>false</code> if
	 * the recompiled code is expecting the generic variants.
	 */
	public abstract boolean useTypedHookSignatures();

	/**
	 * @return <code>true</code> if the recompiled code of the given class is expecting injected members
	 */
	public abstract boolean useInjectedMembers(String className);

	/*
	 * Hooks
	 */

	public synchronized MethodHookInfo setMethodHook(MethodHookInfo methodHookInfo) {
		// Replaces any hook for the same target and returns the previous one, or null.
		return methodHooks.put(methodHookInfo.getTargetClass(), methodHookInfo);
	}

	public synchronized void addMethodHook(MethodHookInfo methodHookInfo) {
		// putIfAbsent keeps the first hook registered for a class; a second registration throws
		// instead of replacing it.
		if (methodHooks.putIfAbsent(methodHookInfo.getTargetClass(), methodHookInfo) != null) {
			// This is a really odd case!
			// Did we get called twice?
			throw RecompilerError.invalidState();
		}
	}

	public synchronized InvokeHookInfo setInvokeHook(InvokeHookInfo newInfo) {
		final String className = newInfo.getTargetClass();
		final String dotName = className.replace('/', '.');
		// Both puts must return the same previous entry, which keeps the slash and dot keys
		// pointing at the same hook.
		final InvokeHookInfo existing = invokeHooks.put(className, newInfo);
		// Yes, we store under both..
		if (existing != invokeHooks.put(dotName, newInfo)) {
			// Should never happen
			throw RecompilerError.invalidState();
		}
		return existing;
	}

	public synchronized void addInvokeHook(InvokeHookInfo invokeHookInfo) {
		final String className = invokeHookInfo.getTargetClass();
		final String dotName = className.replace('/', '.');

		// Both keys are inserted before anything is checked, so a present hook under either key is
		// detected.
		final InvokeHookInfo existing = invokeHooks.putIfAbsent(className, invokeHookInfo);
		// Yes, we store under both..
		if (existing != invokeHooks.putIfAbsent(dotName, invokeHookInfo)) {
			// Should never happen
			throw RecompilerError.invalidState();
		}

		// A hook already registered for this class is an error; the existing entries stay in
		// place.
		if (existing != null) {
			// This is a really odd case!
			throw RecompilerError.invalidState();
		}
	}

	public synchronized void addCallerHook(CallerHookInfo callerHookInfo) {
		// Same first-wins rule as addMethodHook.
		if (callerHooks.putIfAbsent(callerHookInfo.getTargetClass(), callerHookInfo) != null) {
			// This is a really odd case!
			// Did we get called twice?
			throw RecompilerError.invalidState();
		}
	}

	/*
	 * Lookup API
	 */

	public CallerHookInfo getCallerHook(String key) {
		// No synchronized nor confined access required, ConcurrentHashMap
		return callerHooks.get(NSLRSupport.decodeName(key));
	}

	/**
	 * The key is passed through NSLRSupport.decodeName before lookup, so callers may pass the name
	 * in its encoded form.
	 */
	public MethodHookInfo getMethodHook(String key) {
		// No synchronized nor confined access required, ConcurrentHashMap
		return methodHooks.get(NSLRSupport.decodeName(key));
	}

	public InvokeHookInfo getInvokeHook(String key) {
		// No synchronized nor confined access required, ConcurrentHashMap
		return invokeHooks.get(NSLRSupport.decodeName(key));
	}

	/**
	 * Keyed by NSLRSupport.getName of the class, which is the same map that key-based lookups use.
	 */
	public InvokeHookInfo getInvokeHook(Class currentClass) {
		// No synchronized nor confined access required, ConcurrentHashMap
		return invokeHooks.get(NSLRSupport.getName(currentClass));
	}

	/**
	 * Adds an empty MethodHookInfo only when the tag's target has no method hook yet, so any
	 * existing hook is kept. The nested synchronized call re-enters the same lock.
	 */
	public synchronized void setTagHook(TagInfo tag) {
		if (getMethodHook(tag.getTargetClass()) == null)
			setMethodHook(new MethodHookInfo(tag.getTargetClass()));
	}

	/**
	 * Every condition must hold. The skip-prefix test runs only after all the cheaper type and
	 * environment checks have passed.
	 */
	public boolean isTransformableClass(Class targetClass) {
		if (!targetClass.isPrimitive() && !targetClass.isArray()
					&& !isVMAnonymousClass(targetClass) && !isMagicAccessorClass(targetClass)
					&& !isReflectionClass(targetClass.getName()) && isModifiableClass(targetClass)
					&& !Environment.getEnvironment().isObnonexClass(targetClass)) {
			// Do this last
			if (!shouldSkipClassRecompilation(targetClass.getName()))
				return true;
		}
		return false;
	}
	/**
	 * Normalises the name to lower-case dotted form and then matches it by prefix, for example
	 * "Com/Foo/Bar" becomes "com.foo.bar" and matches the entry "com.foo". Because matching is a
	 * plain prefix test, "com.foo" also matches "com.foobar.X".
	 */
	private static boolean shouldSkipClassRecompilation(String className) {
		if (className == null || CLASSES_OR_PACKAGES_TO_SKIP == null) { return false; }

		className = className.trim().replace('/', '.').toLowerCase();
		for (String skipClassOrPackage : CLASSES_OR_PACKAGES_TO_SKIP) {
			if(className.trim().startsWith(skipClassOrPackage)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Name-only variant for a class that has no Class object yet. It applies only the accessor,
	 * reflection and environment checks.
	 */
	public boolean isTransformableClass(ClassLoader loader, String className) {
		if (!isMagicAccessorClass(className) && !isReflectionClass(className)
					&& !Environment.getEnvironment().isObnonexClass(loader, className)) {
			return true;
		}
		return false;
	}

	/**
	 * Also rejects a class whose superclass name is an accessor class.
	 */
	protected boolean isTransformableClass(ClassLoader loader, ClassFileInfo classFileInfo) {
		if (isTransformableClass(loader, classFileInfo.getName()) && !isMagicAccessorClass(classFileInfo.getSuperclass())) {
			return true;
		}
		return false;
	}

	/**
	 * Reflective handle on ReflectUtil.isVMAnonymousClass. When the running JDK lacks that method,
	 * the code falls back to looking for '/', which getName returns for VM-anonymous classes while
	 * ordinary names use '.'.
	 */
	private static MethodAccess isVMAnonymousClass = new MethodAccess<>("sun/reflect/misc/ReflectUtil.isVMAnonymousClass(Ljava/lang/Class;)Z");
	public boolean isVMAnonymousClass(Class targetClass) {
		if (isVMAnonymousClass.isSupported())
			return isVMAnonymousClass.invokeBoolean(null, targetClass);
		else
			return targetClass.getName().indexOf("/") > -1;
	}

	/**
	 * Resolved lazily on first use and then shared by all calls.
	 */
	private static Class magicAccessorImpl = null;

	public boolean isMagicAccessorClass(Class targetClass) {
		if (magicAccessorImpl == null) {
			try {
				// Tried first in sun.reflect through the bootstrap loader without initialising it,
				// then in jdk.internal.reflect.
				magicAccessorImpl = Class.forName("sun.reflect.MagicAccessorImpl", false, null);
			} catch (ClassNotFoundException notFound) {
				try {
					magicAccessorImpl = Class.forName("jdk.internal.reflect.MagicAccessorImpl");
				} catch (ClassNotFoundException notFound2) {
					BuiltInSelfTest.RECOMPILER.fail("sun.reflect.MagicAccessorImpl not found");
				}
			}
		}
		// True for MagicAccessorImpl and for any subclass of it.
		return magicAccessorImpl.isAssignableFrom(targetClass);
	}

	/**
	 * True only for classes directly in sun.reflect or jdk.internal.reflect whose names end in
	 * "AccessorImpl", in either separator form.
	 */
	protected boolean isMagicAccessorClass(String className) {
		if (className != null) {
			if (isSunReflectClass(className) || isJdkReflectClass(className)) {
				return className.endsWith("AccessorImpl");
			}
		}
		return false;
	}
	private boolean isModifiableClass(Class targetClass) {
		return InstrumentationUtils.isModifiableClass(instAPI, targetClass);
	}

	/**
	 * Matches java.lang.reflect together with its subpackages, but only the direct members of
	 * sun.reflect and jdk.internal.reflect.
	 */
	protected boolean isReflectionClass(String className) {
		if (className.startsWith("java.lang.reflect.")
					|| className.startsWith("java/lang/reflect/")
					|| isSunReflectClass(className)
					|| isJdkReflectClass(className)) {
			return true;
		}
		return false;
	}

	/**
	 * Direct members only: "sun.reflect.Foo" is true, while "sun.reflect.misc.ReflectUtil" is
	 * false because a further '.' follows the prefix.
	 */
	protected boolean isSunReflectClass(String className) {
		if (className.startsWith(SUN_REFLECT_PACKAGE_DOT)) {
			if (className.indexOf('.', SUN_REFLECT_PACKAGE_DOT.length()) < 0)
				return true;
		}
		if (className.startsWith(SUN_REFLECT_PACKAGE_SLASH)) {
			if (className.indexOf('/', SUN_REFLECT_PACKAGE_SLASH.length()) < 0)
				return true;
		}
		return false;
	}

	/**
	 * Same direct-member rule as isSunReflectClass, applied to jdk.internal.reflect in dot or
	 * slash form.
	 */
	protected boolean isJdkReflectClass(String className) {
		if (className.startsWith(JDK_REFLECT_PACKAGE_DOT)) {
			if (className.indexOf('.', JDK_REFLECT_PACKAGE_DOT.length()) < 0)
				return true;
		}
		if (className.startsWith(JDK_REFLECT_PACKAGE_SLASH)) {
			if (className.indexOf('/', JDK_REFLECT_PACKAGE_SLASH.length()) < 0)
				return true;
		}
		return false;
	}

	public abstract boolean isInjectedField(Field field);
	public abstract boolean isInjectedMethod(Method method);
	public abstract int getModifiers(Method method);
}
