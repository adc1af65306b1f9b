/*
 * Maps the host call stack to the caller classes a guest in one container may see. The constructor
 * checks that the guest Method and Constructor classes come from the BootstrapClassLoader with the
 * expected names, then stores them in static fields, so each new instance replaces them for every
 * instance. initGuestCaller then sets zeroGuestDepth from where a known calibrator class appears
 * on the stack. Each lookup takes the stack from HELPER.getClassContext(), keeps only frames
 * accepted by isValidGuestClass, and stops at the first BootHelper frame.
 */
package valvirel.host.lang.reflect;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.Arrays;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectUtilsHostSpecific;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.ProxyCallbackClassLoader;
import valvirel.host.jvc.BootHelper;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public final class SunReflectionBackend {

	/**
	 * SecurityManager.getClassContext is protected; this subclass widens it so the stack can be
	 * read as an array of classes, most recent frame first.
	 */
	static final class ClassContextCaller extends SecurityManager {
		// Overridden so that the enclosing class can call it
		@Override
		protected Class[] getClassContext() {
			return super.getClassContext();
		}
	}

	private final ContainerReference containerReference;

	/**
	 * Static, so they are shared by every instance and hold the classes given to the most recent
	 * constructor call.
	 */
	private static Class guestMethodClass;
	private static Class guestConstructorClass;

	public static final class ReflectionInflationMarker {
		private ReflectionInflationMarker() {
			// Never instantiated; only the class object is used as a marker
		}
	}

	/**
	 * Internal class name in slash form, chosen by host version because Reflection moved packages
	 * after Java 8.
	 */
	private static final String REFLECTION_CLASS_STRING = (JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/Reflection" : "jdk/internal/reflect/Reflection");

	private static final MethodAccess GET_CLASS_ACCESS_FLAGS = new MethodAccess(BuiltInSelfTest.REFLECTION, REFLECTION_CLASS_STRING + ".getClassAccessFlags(Ljava/lang/Class;)I");

	// Cross-checks the fast caller lookup against the full stack walk
	private static final boolean SELF_TEST = Flag.getBoolean("com.obnonex.VerifyCallerClass");

	/**
	 * One shared instance used only to read the stack.
	 */
	private static final ClassContextCaller HELPER = new ClassContextCaller();

	/**
	 * Stack index where guest frames begin. It stays 0 until initGuestCaller calibrates it, and
	 * getCallerClass reports 0 as not initialized.
	 */
	private int zeroGuestDepth;

	private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
	/**
	 * Resolved once in the static initializer below; keepCallerClass compares stack frames against
	 * it.
	 */
	private static final Class METHOD_ACCESSOR_GENERATOR_CLASS;

	static {
		Class methodAccessorGeneratorClass = null;

		try {
			String methodAccessorGeneratorClassString = JREInfo.getHostInfo().isJava8Minus() ? "sun.reflect.MethodAccessorGenerator" : "jdk.internal.reflect.MethodAccessorGenerator";
			// Loaded through the bootstrap loader (null) and without initializing it.
			methodAccessorGeneratorClass = Class.forName(methodAccessorGeneratorClassString, false, null);
		} catch (Throwable e) {
			// Any failure to resolve the class is reported and turned into an InternalError, so
			// SunReflectionBackend itself fails to initialize.
			VMLog.__assert(false, e);
			throw new InternalError("Reflection error");
		}

		METHOD_ACCESSOR_GENERATOR_CLASS = methodAccessorGeneratorClass;
	}

	private SunReflectionBackend(ContainerReference containerReference, Class guestMethodClass, Class guestConstructorClass) {
		if (containerReference == null) {
			throw new IllegalArgumentException("Illegal parameter");
		}
		this.containerReference = containerReference;
		checkGuestReflectionClass(guestMethodClass, "java.lang.reflect.Method");
		checkGuestReflectionClass(guestConstructorClass, "java.lang.reflect.Constructor");

		SunReflectionBackend.guestMethodClass = guestMethodClass;
		SunReflectionBackend.guestConstructorClass = guestConstructorClass;
	}

	/*
	 * The class MUST be loaded by the bootstrap class loader and have the
	 * expected name.
	 */
	private void checkGuestReflectionClass(Class guestClass, String reflectionClassName) {
		// Accepted only when the loader is a BootstrapClassLoader and the name from
		// NSLRManager.getName matches exactly.
		final ClassLoader cl = guestClass.getClassLoader();
		if (cl instanceof BootstrapClassLoader && NSLRManager.getName(guestClass).equals(reflectionClassName)) {
			return;
		}
		throw new IllegalArgumentException("Illegal class");
	}

	// Calibrate based on known caller class used to remove a fixed structure of guest frames from getCallerClass() result
	public static SunReflectionBackend initGuestCaller(ContainerReference containerReference, Class guestMethodClass, Class guestConstructorClass, Class calibratorClazz, int stackIndexToCompensateFor) {

		SunReflectionBackend reflect = new SunReflectionBackend(containerReference, guestMethodClass, guestConstructorClass);

		// Without a calibrator zeroGuestDepth stays 0.
		if (calibratorClazz == null) {
			return reflect;
		}

		// The calibrator is expected to be a guest class loaded through a ClassLoaderBackend.
		if (!(calibratorClazz.getClassLoader() instanceof ClassLoaderBackend)) {
			VMLog.__assert(false, "illegal calibrator class");
		}

		// Example: if the calibrator is found at frame 7 and stackIndexToCompensateFor is 2,
		// zeroGuestDepth becomes 5.
		for (int i = 0; i < 100; i++) { // only the first 100 frames are searched
			Class callerClass = ReflectUtilsHostSpecific.getCallerClass(i);

			if (callerClass == calibratorClazz) {
				reflect.zeroGuestDepth = i - stackIndexToCompensateFor;
				return reflect;
			}
		}

		// Reached only when the calibrator is not among the first 100 frames.
		VMLog.__assert(false, "calibration error");
		throw new InternalError("Reflection initialization error");
	}

	/**
	 * A class counts as a guest caller when its ClassLoaderBackend belongs to this container, or
	 * when it has the null loader and KernelClassVerifier accepts it.
	 */
	private boolean isValidGuestClass(Class clazz) {
		ClassLoader loader = clazz.getClassLoader();
		if (loader instanceof ClassLoaderBackend && this.containerReference == ((ClassLoaderBackend)loader).getContainerReference()) {
			// This container's bootstrap loader also defines the guest reflection classes and
			// classes under VALVIREL_PACKAGE; these are excluded.
			if (loader instanceof BootstrapClassLoader) {
				// Guest reflection classes and internal classes are not reported as callers
				return clazz != guestMethodClass
						&& clazz != guestConstructorClass
						&& !clazz.getName().startsWith(ProGuardNames.VALVIREL_PACKAGE);
			}
			return true;
		}
		if (loader == null) {
			// kernel
			return KernelClassVerifier.isKernelClass(clazz);
		}

		return false;
	}

	private boolean isBootHelperClass(Class clazz) {
		return clazz == BootHelper.class;
	}

	public Class<?> getCallerClass(int stepsUp) {
		if (zeroGuestDepth == 0) {
			VMLog.__assert(false, "getCallerClass() not initialized for this backend");
		}

		// A negative depth has no caller.
		if (stepsUp < 0) {
			return null;
		}

		Class fastCallerClass = null;

		// Example of the fast path: with zeroGuestDepth 5 and stepsUp 1, frame 6 is read directly.
		// If that frame is null or not a valid guest class, the slow walk below decides.
		if (stepsUp <= 2) {
			// Common and easy case - no need to search the stack
			int callerClassIndex = stepsUp + this.zeroGuestDepth;
			Class callerClass = ReflectUtilsHostSpecific.getCallerClass(stepsUp + this.zeroGuestDepth);

			if (callerClass != null && this.isValidGuestClass(callerClass)) {
				// With SELF_TEST on, the fast answer is only kept so the stack walk can confirm
				// it.
				if (!SELF_TEST) {
					return callerClass;
				} else {
					// Remember it to cross-check against the stack walk
					fastCallerClass = callerClass;
				}
			}
		}

		Class[] classContext = HELPER.getClassContext();
		int guestcalls = 0;

		// Slow path: walk the stack
		for (int i = this.zeroGuestDepth; i < classContext.length; i++) {
			if (classContext[i] == null) {
				continue;
			}

			Class clazz = classContext[i];
			if (this.isValidGuestClass(clazz)) {
				// Counts valid guest frames from zeroGuestDepth. stepsUp 0 returns the first one,
				// and stepsUp 1 returns the second.
				if (guestcalls == stepsUp) {
					if (SELF_TEST && fastCallerClass != null && fastCallerClass != clazz) {
						VMLog.__assert(false, "fast=" + fastCallerClass + ", slow=" + clazz);
						throw new InternalError("Caller class error");
					}

					return clazz;
				}
				guestcalls++;
			} else if (isBootHelperClass(clazz)) {
				break;
			}
		}

		// The fast path found a class that the slow walk could not find.
		if (SELF_TEST && fastCallerClass != null) {
			VMLog.__assert(false, "fast=" + fastCallerClass + ", slow=null");
			throw new InternalError("Caller class error");
		}

		return null;
	}

	// Get the Nth (e.g. 3rd) caller class of specific class
	public Class getNthGuestCallerClassOf(Class clazz, int klevel) {
		// Finds the first frame of clazz and then returns the klevel-th valid guest frame after
		// it. Example with klevel 2 and frames [X, clazz, A guest, B host, C guest]: A is counted
		// as 1 and C, counted as 2, is returned.
		Class[] classContext = HELPER.getClassContext();

		if (classContext == null) {
			return null;
		}

		// Only caller levels 2 and 3 are supported.
		if (klevel != 3 && klevel != 2) {
			VMLog.__assert(false, "Caller class level not supported");
			throw new IllegalArgumentException("Caller class level requested not supported");
		}

		int guestcalls = 0;
		boolean found = false;

		for (Class clazz2 : classContext) {
			if (this.isBootHelperClass(clazz2)) {
				// getClassContext above actually returns more than just guest classes
				break;
			}

			if (found) {
				if (this.isValidGuestClass(clazz2)) {
					if (++guestcalls == klevel) {
						return clazz2;
					}
				}
			} else {
				if (clazz2 == clazz) {
					found = true;
				}
			}
		}
		return null;
	}

	// Get the class whose frame directly follows the two given frames
	public Class getPrivilegedGuestCallerClassOf(Class greatClass, Class accessControllerClass) {
		// guestcalls is just the frame index here. A frame is returned when the two frames right
		// before it are greatClass and then accessControllerClass, for example frames [...,
		// greatClass, accessControllerClass, X] return X.
		Class[] classContext = HELPER.getClassContext();

		if (classContext == null) {
			return null;
		}

		int guestcalls = 0;
		for (Class clazz : classContext) {
			if (this.isBootHelperClass(clazz)) {
				break;
			}

			if (guestcalls >= 2 && classContext[guestcalls - 2] == greatClass && classContext[guestcalls - 1] == accessControllerClass) {
				return clazz;
			}
			guestcalls++;
		}
		return null;
	}

	// Get all caller classes
	public Class[] getCallerClasses(int ignoreTop) {
		// Moves valid guest frames to the front of the stack array in place, then returns the ones
		// after the first ignoreTop. Example: 4 valid frames with ignoreTop 1 give the frames at
		// positions 1 to 3 of the compacted list.
		Class[] classContext = HELPER.getClassContext();

		int guestcalls = 0;
		for (int i = 0; i < classContext.length; i++) {
			Class clazz = classContext[i];
			if (clazz == null) {
				continue;
			}

			if (this.isValidGuestClass(clazz)) {
				classContext[guestcalls] = clazz;
				guestcalls++;
			} else if (this.isBootHelperClass(clazz)) {
				break;
			}
		}

		// The array is returned as it is only when every frame was kept and nothing is skipped.
		if (guestcalls < classContext.length || ignoreTop > 0) {
			// leave only valid call classes
			classContext = Arrays.copyOfRange(classContext, ignoreTop, guestcalls);
		}
		return classContext;
	}

	/**
	 * Returns an array as long as the stack. Valid guest frames stay in place. Other frames become
	 * themselves when listed in retainedClasses, ReflectionInflationMarker for the method accessor
	 * generator when the marker is listed, and null otherwise. Everything from the first
	 * BootHelper frame onward is null.
	 */
	public Class[] getCallerClassesUnsafe(Class[] retainedClasses) {
		if (retainedClasses == null) {
			retainedClasses = EMPTY_CLASS_ARRAY;
		}

		Class[] classContext = HELPER.getClassContext();

		for (int i = 0; i < classContext.length; i++) {
			Class clazz = classContext[i];
			if (clazz == null) {
				continue;
			}

			if (!this.isValidGuestClass(clazz)) {
				if (this.isBootHelperClass(clazz)) {
					Arrays.fill(classContext, i, classContext.length, null);
					break;
				}
				Class retainedClass = keepCallerClass(retainedClasses, clazz);
				if (retainedClass != clazz) {
					classContext[i] = retainedClass;
				}
			}
		}

		return classContext;
	}

	/**
	 * ReflectionInflationMarker in keptClasses stands for the host MethodAccessorGenerator frame,
	 * which is reported as the marker class.
	 */
	private Class keepCallerClass(Class[] keptClasses, Class clazz) {
		for (Class keptClass : keptClasses) {
			if (keptClass == clazz) {
				return clazz;
			}

			if (keptClass == ReflectionInflationMarker.class) {
				if (clazz == METHOD_ACCESSOR_GENERATOR_CLASS) {
					return ReflectionInflationMarker.class;
				}
			}
		}
		return null;
	}

	public static int getClassAccessFlags(Class clazz) {
		// Calls the host Reflection.getClassAccessFlags statically, with a null receiver.
		return GET_CLASS_ACCESS_FLAGS.invokeInt(null, new Object[] { clazz });
	}

	/**
	 * Does not filter by guest validity. Returns the frame just after the first consecutive run of
	 * clazz frames, or null if clazz is absent or is the last frame.
	 */
	public static Class getCallerClassOf(Class clazz) {
		Class[] classContext = HELPER.getClassContext();

		if (classContext == null) {
			return null;
		}

		boolean found = false;
		for (int i = 0; i < classContext.length; i++) {
			if (classContext[i] == clazz) {
				found = true;
				continue;
			}

			if (found) {
				return classContext[i];
			}
		}
		return null;
	}

	public static int debugIfStackContains(String className) {
		// Diagnostic only, and refused unless the REFLECTION self-test is enabled. Returns the
		// index of the first frame whose decoded name contains className, or -1.
		if (!BuiltInSelfTest.REFLECTION.isEnabled()) {
			throw new UnsupportedOperationException("This method requires BuiltInSelfTest.REFLECTION to be enabled");
		}

		Class[] classContext = HELPER.getClassContext();

		if (classContext != null) {
			for (int i = 0; i < classContext.length; i++) {
				if (classContext[i] != null && NSLRManager.decodeName(classContext[i].getName()).contains(className)) {
					return i;
				}
			}
		}
		return -1;
	}

	public static ClassLoaderBackend latestUserDefinedLoaderForReadObject() {
		Class[] classContext = HELPER.getClassContext();

		if (classContext != null) {
			// Returns the loader of the most recent frame loaded by a ProxyCallbackClassLoader.
			for (Class clazz : classContext) {
				ClassLoader loader = clazz.getClassLoader();
				if (loader instanceof ProxyCallbackClassLoader) {
					return (ProxyCallbackClassLoader)loader;
				}
			}
		}
		return null;
	}

	public static Class getDoPrivilegedCallerClass(Class Class_doPrivileged, Class Class_doPrivileged2) {
		// After the first Class_doPrivileged frame, returns the next frame that is not
		// Class_doPrivileged2, is loaded by a ClassLoaderBackend and is not the static
		// guestMethodClass.
		Class[] classContext = HELPER.getClassContext();
		if (classContext != null) {
			boolean privFlag = false;
			for (Class clazz : classContext) {
				if (clazz == Class_doPrivileged) {
					privFlag = true;
				} else if (privFlag && clazz != Class_doPrivileged2 && clazz.getClassLoader() instanceof ClassLoaderBackend && clazz != guestMethodClass) {
					return clazz;
				}
			}
		}
		return null;
	}

}
