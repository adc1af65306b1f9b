/*
 * Bridges the native JNI environment hooks to the Java-side class loaders and reflection backends
 * of the guest container. Class initialization first attaches the native hooks and records whether
 * that worked. After that, the native side calls back into the private entry points here to
 * resolve classes, fields, methods, buffers and reflected objects in guest terms. Guest library
 * loads go through loadLibraryForGuest, which marks a per-thread event in ONLOAD_EVENTS. While any
 * such event is open, the host caller fast path is switched off and getGuestCaller walks the stack
 * to find the guest class that asked for the load. Most entry points check their arguments only
 * when JNI self testing is enabled.
 */
package valvirel.host.zones;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.PrivilegedAccessor;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.Buffer;

import org.objectweb.asm.Type;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.ClassLoaderProxy;
import valvirel.host.dynatrace.DynatraceBackend;
import valvirel.host.dynatrace.DynatraceInjector;
import valvirel.host.dynatrace.NativeAgentSupport;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.ExecutableBackend;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.MemberBackend;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.lang.reflect.ReflectionGuestAccessor;
import valvirel.host.nio.JNIBufferHooks;
import valvirel.host.zones.utils.ClassUtils;

/**
 * Java side of the JNI environment (JNIEnv) hooks used to intercept
 * JNI native calls.
 */
@KeepClass
public final class JNIEnvHooks {
    /**
     * Assigned exactly once in the static initializer, after attach returns or throws; false
     * whenever attach threw or returned false, so the native fast-path switch below is never
     * touched in that case.
     */
    private static final boolean ATTACHED_TO_JVMTI_AGENT;

    // Tracks load library calls in progress
    private static final ThreadEventCache ONLOAD_EVENTS = new ThreadEventCache();

    /**
     * Read once at class initialization; later changes to the flag have no effect on tracing here.
     */
    private static final boolean TRACE_JNI = Flag.getBoolean("com.obnonex.TraceJNI");

    /**
     * Also read once at class initialization; it feeds both support arguments of attach and gates
     * ClassFileLoadHook.
     */
    private static final boolean SUPPORT_DYNATRACE = Flag.getBoolean("com.obnonex.SupportDynatrace");

    /**
     * Handed to the native side through getGuestSystemClassLoader; it stays null until
     * setGuestSystemClassLoaderBackend is called with a non-null backend.
     */
    private static ClassLoaderBackend guestSystemClassLoader;

    /**
     * Wraps the host type named java/lang/reflect/Executable for the self-test checks in
     * ToReflectedMethod and GetInvokeHook, which use it only when it reports support; it is
     * created last in the static initializer.
     */
    private static ObjectAccess executableType;

    static {
        // Forces the two nested helper classes to be initialized before the native hooks are
        // attached, rather than on first use from inside a hook.
        preInitialization();

        // Stays false unless attach returns true, so any exception leaves the class in the
        // detached state.
        boolean attached = false;
        try {
            DynatraceBackend.initialize();
            boolean supportPreloadCacheInAgent = Flag.getBoolean("com.obnonex.jnimode");
            // The same flag is passed for both support arguments, and ClassLoaderBackend.class
            // tells the native side which loader class identifies guest code.
            attached = attach(
                    BuiltInSelfTest.JNI.isEnabled(),
                    SUPPORT_DYNATRACE,
                    SUPPORT_DYNATRACE,
                    ClassLoaderBackend.class,
                    supportPreloadCacheInAgent
            );
            if (!attached) {
                BuiltInSelfTest.JNI.fail("JNIENVHOOKS", "Attach failed with FALSE");
            }
        } catch (Throwable e) {
            VMLog.warn(LogCategory.JNI_ENV_HOOKS, "Attach failed with " + e.toString());
            VMLog.warn(LogCategory.JNI_ENV_HOOKS, e);
            BuiltInSelfTest.JNI.fail(e);
        }
        // Must be assigned before postInitialization, which logs this value and decides through
        // resetHostCallerOptimisation whether to call the native switch.
        ATTACHED_TO_JVMTI_AGENT = attached;
        postInitialization();
        executableType = new ObjectAccess(BuiltInSelfTest.REFLECTION, "java/lang/reflect/Executable");
    }

    /**
     * Only the first non-null backend is kept and later calls are ignored; a call with null leaves
     * the field open for a later call. The check and the write are not synchronized.
     */
    public static void setGuestSystemClassLoaderBackend(ClassLoaderBackend guestSystemClassLoader) {
        if (JNIEnvHooks.guestSystemClassLoader == null) {
            JNIEnvHooks.guestSystemClassLoader = guestSystemClassLoader;
        }
    }

    private static void preInitialization() {
        UnsafeUtils.ensureClassInitialized(ClassContextSupport.class);
        UnsafeUtils.ensureClassInitialized(LoadLibrarySupport.class);
    }

    private static void postInitialization() {
        VMLog.info(LogCategory.JNI_ENV_HOOKS, "Attach is " + (ATTACHED_TO_JVMTI_AGENT ? "ENABLED" : "DISABLED"));
        VMLog.info(LogCategory.JNI_ENV_HOOKS, "Self testing is " + (BuiltInSelfTest.JNI.isEnabled() ? "ENABLED" : "DISABLED"));
        // Initialise host caller optimisation from the current load library state
        resetHostCallerOptimisation();
    }

    public static boolean isAttachedToJVMTI() {
        return ATTACHED_TO_JVMTI_AGENT;
    }

    /**
     * Attaches the native JNI hooks; returns whether attaching succeeded.
     */
    @KeepClassMember
    private static native boolean attach(boolean selfTest,
                                         boolean supportDynatrace,
                                         boolean supportDynatraceWriteAccess,
                                         Class guestClassLoaderClass,
                                         boolean supportPreloadCacheInAgent);

    // Allow us to enable the host caller fast path optimisation for native calls.
    @KeepClassMember
    private static native void setHostCallerOptimisation(boolean enabled);

    /**
     * Synchronized so that the count read and the native switch happen together for concurrent
     * library loads. The fast path is on only when ONLOAD_EVENTS reports zero events, and nothing
     * is done while detached.
     */
    private static synchronized void resetHostCallerOptimisation() {
        if (ATTACHED_TO_JVMTI_AGENT) {
            setHostCallerOptimisation(ONLOAD_EVENTS.getEventCount() == 0);
        }
    }

    /**
     * Loads a native library on behalf of a guest class. It opens a load event so that
     * getGuestCaller can attribute JNI calls made during the load, for example from JNI_OnLoad, to
     * this caller. It then registers the library with the caller's binder. An unsupported binder
     * fails with UnsatisfiedLinkError before any event is opened.
     */
    public static void loadLibraryForGuest(Class caller, String libraryName) {
        ClassLoader classLoader = caller.getClassLoader();
        if (!(classLoader instanceof ClassLoaderBackend)) {
            BuiltInSelfTest.JNI.fail("Cannot load JNI library '" + libraryName + "' inside Container with class loader '" + classLoader + "'");
        }
        NativeMethodBinder nativeMethodBinder = ((ClassLoaderBackend)classLoader).getNativeMethodBinder();
        if (!nativeMethodBinder.isSupported()) {
            throw new UnsatisfiedLinkError("Cannot load native library " + libraryName);
        }
        // Opening the event before the reset makes the event count non-zero, so the reset switches
        // the fast path off for the whole load.
        ThreadEvent event = ONLOAD_EVENTS.startEvent();
        try {
            // Set Host Caller fast path to false
            resetHostCallerOptimisation();
            LoadLibrarySupport.loadLibraryForHotSpot(caller, libraryName);
            // Runs only after the library loaded without an exception; a failed load skips
            // registration but still closes the event in the finally block.
            nativeMethodBinder.registerLibrary(libraryName);
            if (TRACE_JNI) {
                ConsoleLogger.debug("com.obnonex.TraceJNI", "loaded native library '" + libraryName + "' from class '" + caller + "'");
            }
        } finally {
            // When startEvent returns null, no event was opened, so there is nothing to end and
            // the fast path is not reset here.
            if (event != null) {
                event.endEvent();
                // Set Host Caller fast path
                resetHostCallerOptimisation();
            }
        }
    }

    /**
     * Used only to expose the protected getClassContext of SecurityManager, which returns the
     * classes on the current thread's stack; INSTANCE is shared by all callers.
     */
    static final class ClassContextSupport extends SecurityManager {
        static final ClassContextSupport INSTANCE = new ClassContextSupport();

        @Override
        protected Class[] getClassContext() {
            return super.getClassContext();
        }
    }

    /**
     * Holds the single call into the JDK loader so that the stack walk in
     * getLoaderOfGuestLoadLibraryCaller can recognize a guest load by finding this class on the
     * stack.
     */
    static final class LoadLibrarySupport extends PrivilegedAccessor {
        static void loadLibraryForHotSpot(final Class caller, String libraryName) {
            // Passes the guest caller class, so the JDK associates the library with that caller
            // rather than with this hook class.
            Runtime.getRuntime().load0(caller, libraryName);
        }
    }

    /**
     * Explicit initialization is forced only on IBM hosts; on other hosts this is a no-op and the
     * lookup goes ahead with the class as it stands.
     */
    private static void ensureClassInitialized(Class type) {
        if (JREInfo.getHostInfo().isIBM()) {
            UnsafeUtils.ensureClassInitialized(type);
        }
    }

    @KeepClassMember
    private static Object getGuestSystemClassLoader() {
        return guestSystemClassLoader;
    }

    /**
     * Resolves the guest class loader for a JNI call from the native caller class. A guest-loaded
     * caller returns its own loader at once. A host caller returns null unless this thread is
     * inside loadLibraryForGuest, in which case the stack is searched. A null caller, meaning no
     * Java frames, returns null and is reported only under self test.
     */
    @KeepClassMember
    private static Object getGuestCaller(Class caller) {
        if (caller != null) {
            ClassLoader classLoader = caller.getClassLoader();
            if (classLoader instanceof ClassLoaderBackend) {
                return classLoader;
            } else if (ONLOAD_EVENTS.getEventCount() == 0) {
                return null;
            } else if (ONLOAD_EVENTS.getCurrentEvent() == null) {
                return null;
            } else {
                return getLoaderOfGuestLoadLibraryCaller();
            }
        } else if (BuiltInSelfTest.JNI.isEnabled()) {
            BuiltInSelfTest.JNI.fail("Detected JNI caller with zero Java frames");
        }
        return null;
    }

    /**
     * Finds the frame that started the current guest load. It skips this class, its stack helper
     * and any frame of ClassLoader, Runtime or System or their inner classes. The first remaining
     * frame decides the result: a LoadLibrarySupport frame means a guest load and the search
     * continues from there, while anything else yields null. A stack made only of skipped frames
     * fails.
     */
    private static ClassLoaderBackend getLoaderOfGuestLoadLibraryCaller() {
        Class[] classContext = JNIEnvHooks.ClassContextSupport.INSTANCE.getClassContext();
        if (classContext == null) {
            BuiltInSelfTest.JNI.fail("Load library error - ClassContextSupport failed");
        }
        // Skip the frames of these hooks and of the JDK library loading code
        for (int i = 0; i < classContext.length; i++) {
            Class type = classContext[i];
            if (type != JNIEnvHooks.ClassContextSupport.class &&
                    type != JNIEnvHooks.class &&
                    !ClassUtils.isEqualOrInnerClass(ClassLoader.class, type) &&
                    !ClassUtils.isEqualOrInnerClass(Runtime.class, type) &&
                    !ClassUtils.isEqualOrInnerClass(System.class, type)) {
                // isAssignableFrom also accepts subclasses of LoadLibrarySupport; the index i of
                // that frame becomes the starting point for finding the guest caller.
                if (JNIEnvHooks.LoadLibrarySupport.class.isAssignableFrom(type)) {
                    return getLoaderOfFirstLoadLibraryCallerFrom(classContext, i);
                }
                if (TRACE_JNI) {
                    ConsoleLogger.debug("com.obnonex.TraceJNI", "not a guest loadLibrary call so must return null");
                }
                return null;
            }
        }
        throw BuiltInSelfTest.JNI.fail("Load library error");
    }

    /**
     * Returns the loader of the first frame at or after start whose class is guest-loaded and
     * whose NSLRManager name does not start with java.lang.Runtime, java.lang.System or
     * valvirel.handle. Null entries are skipped.
     */
    private static ClassLoaderBackend getLoaderOfFirstLoadLibraryCallerFrom(Class[] classes, int start) {
        Class type;
        ClassLoader classLoader;
        // Starting at the LoadLibrarySupport frame itself is harmless, because that class is not
        // loaded by a ClassLoaderBackend and is passed over. For example, with the context
        // [LoadLibrarySupport, JNIEnvHooks, guest Runtime wrapper, guest App], the search returns
        // App's loader.
        for (int i = start; i < classes.length; i++) {
            type = classes[i];
            if (type != null) {
                classLoader = type.getClassLoader();
                if (classLoader instanceof ClassLoaderBackend) {
                    String classWrapperName = NSLRManager.getName(type);
                    if (!classWrapperName.startsWith("java.lang.Runtime") &&
                            !classWrapperName.startsWith("java.lang.System") &&
                            !classWrapperName.startsWith("valvirel.handle")) {
                        return (ClassLoaderBackend) classLoader;
                    }
                }
            }
        }
        throw BuiltInSelfTest.JNI.fail("Load library error");
    }

    /**
     * Normalizes the argument to a type: a Class object stands for itself, any other object uses
     * its runtime class, and null stays null, which the overload below rejects.
     */
    private static void checkNotHostType(Class hostType, Object object) {
        Class objectType = null;
        if (object instanceof Class) {
            objectType = (Class) object;
        } else if (object != null) {
            objectType = object.getClass();
        }
        checkNotHostType(hostType, objectType);
    }

    /**
     * An object is a host type if hostType.isAssignableFrom(objectType), or if hostType is null
     * and the object's type is not loaded by a ClassLoaderBackend.
     */
    private static void checkNotHostType(Class hostType, Class objectType) {
        // The variable ends up true only for an acceptable type: one that is not assignable to
        // hostType, or, with no hostType, one loaded by a ClassLoaderBackend. Null types and every
        // other case fail.
        boolean assignableFromClassLoader;
        if (objectType != null) {
            if (hostType != null && !hostType.isAssignableFrom(objectType)) {
                assignableFromClassLoader = true;
            } else if (hostType == null && objectType.getClassLoader() instanceof ClassLoaderBackend) {
                assignableFromClassLoader = true;
            } else {
                assignableFromClassLoader = false;
            }
        } else {
            assignableFromClassLoader = false;
        }
        boolean isHostType = !assignableFromClassLoader;
        if (isHostType) {
            // This always throws for a null object. For example, checkNotHostType(Buffer.class,
            // hostByteBuffer) throws, while an object whose class is not a java.nio.Buffer passes.
            throw BuiltInSelfTest.JNI.fail("Guest class '" + objectType + "' loaded by '" + (objectType != null ? objectType.getClassLoader() : null) + "' is host type '" + hostType + "'");
        }
    }

    /**
     * An object is a host type if hostType.isAssignableFrom(objectType)
     */
    private static void checkIsHostType(Class hostType, Object object) {
        // A null object or a null hostType always fails this check, since both must be present for
        // the assignability test to be true.
        Class objectType = object != null ? object.getClass() : null;
        boolean hostTypeAssignable = hostType != null && objectType != null && hostType.isAssignableFrom(objectType);
        boolean isHostType = hostTypeAssignable;
        if (!isHostType) {
            throw BuiltInSelfTest.JNI.fail("Host class '" + objectType + "' loaded by '" + (objectType != null ? objectType.getClassLoader() : null) + "' is not host type '" + hostType + "'");
        }
    }

    /**
     * Logs only and never fails. It reports members that carry a trap method and whose declaring
     * class has a non-null loader, which leaves out classes of the bootstrap loader.
     */
    private static void checkTrappedMemberBackend(MemberBackend backend) {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            if (backend.getTrapMethod() != null && backend.getDeclaringClass().getClassLoader() != null) {
                VMLog.info(LogCategory.JNI_ENV_HOOKS, "JNI has looked up a trapped member " + backend.toString());
            }
        }
    }

    /**
     * Maps a guest-side loader object to its backend. A real java.lang.ClassLoader is reported as
     * invalid, null maps to the bootstrap backend, and any other object is resolved through the
     * bootstrap backend's proxy. If the bootstrap backend or its proxy is missing, it fails.
     */
    private static ClassLoaderBackend getClassLoaderBackend(Object classLoaderObject) {
        if (classLoaderObject instanceof ClassLoader) {
            BuiltInSelfTest.JNI.fail("Invalid class loader '" + classLoaderObject + "'");
        }
        ClassLoaderBackend bootstrapClassLoader = BootstrapClassLoader.getBootstrapClassLoader();
        if (bootstrapClassLoader != null) {
            if (classLoaderObject == null) {
                return bootstrapClassLoader;
            }
            ClassLoaderProxy proxy = bootstrapClassLoader.getClassLoaderProxy();
            if (proxy != null) {
                return proxy.getClassLoaderBackend(classLoaderObject);
            }
        }
        throw BuiltInSelfTest.JNI.fail("Invalid class loader state");
    }

    /**
     * Searches from type up the superclass chain, so a matching field in a subclass wins over one
     * with the same name and signature in a superclass. Any throwable during the search is
     * swallowed, reported only under self test, and turned into null, which the callers raise as
     * NoSuchFieldError.
     */
    private static Field findFieldForJNI(Class type, String name, String signature, boolean isStatic) {
        ensureClassInitialized(type);
        try {
            for (Class superClass = type; superClass != null; superClass = superClass.getSuperclass()) {
                FieldBackend fieldBackend = findFieldBackendInClass(superClass, name, signature, isStatic);
                if (fieldBackend != null) {
                    if (BuiltInSelfTest.JNI.isEnabled()) {
                        checkTrappedMemberBackend(fieldBackend);
                    }
                    return fieldBackend.getBackendField();
                }
            }
        } catch (Throwable t) {
            if (BuiltInSelfTest.JNI.isEnabled()) {
                BuiltInSelfTest.JNI.fail(t);
            }
        }

        return null;
    }

    private static boolean isMatchingField(Class type, String name, String signature, boolean isStatic, Field field) {
        if (Modifier.isStatic(field.getModifiers()) == isStatic && field.getName().equals(name)) {
            // ASM builds a descriptor such as Ljava/lang/String; from the field type. For
            // guest-declared fields, NSLRManager.decodeDescriptor is applied first so the result
            // can be compared with the signature the native code passed.
            String descriptor = Type.getDescriptor(field.getType());
            if (field.getDeclaringClass().getClassLoader() instanceof ClassLoaderBackend) {
                descriptor = NSLRManager.decodeDescriptor(descriptor);
            }
            return descriptor.equals(signature);
        }
        return false;
    }

    private static FieldBackend findFieldBackendInClass(Class type, String name, String signature, boolean isStatic) {
        ReflectBackend reflectBackend = ReflectBackend.getReflectBackend();
        // Uses the guest view of declared fields from the reflection backend, so the comparison is
        // made over what getDeclaredFieldsForGuest returns.
        Field[] fields = (Field[]) reflectBackend.getDeclaredFieldsForGuest(type);

        for (Field field : fields) {
            if (isMatchingField(type, name, signature, isStatic, field)) {
                // A matching field for which no backend can be created is skipped, and the scan
                // goes on to later fields and, for static lookups, to interfaces.
                FieldBackend fieldBackend = reflectBackend.newFieldBackend(field);
                if (fieldBackend != null) {
                    return fieldBackend;
                }
            }
        }

        if (isStatic) {
            // this is to resolve static fields inherited from interfaces
            // fields of instances are not inherited by the interface
            Class[] interfaces = type.getInterfaces();
            for (Class anInterface : interfaces) {
                // The recursion also reaches superinterfaces, since each interface's own
                // interfaces are searched in turn. Superinterfaces of the superclasses are covered
                // by the superclass loop in findFieldForJNI.
                FieldBackend fieldBackend = findFieldBackendInClass(anInterface, name, signature, isStatic);
                if (fieldBackend != null) {
                    return fieldBackend;
                }
            }
        }
        return null;
    }

    /**
     * Works like findFieldForJNI, but for methods: the first match along the superclass chain
     * wins, and failures become null, which the callers raise as NoSuchMethodError.
     */
    private static Method findMethodForJNI(Class type, String name, String signature, boolean isStatic) {
        ensureClassInitialized(type);
        try {
            for (Class superclass = type; superclass != null; superclass = superclass.getSuperclass()) {
                MethodBackend methodBackend = findMethodBackendInClass(superclass, name, signature, isStatic);
                if (methodBackend != null) {
                    if (BuiltInSelfTest.JNI.isEnabled()) {
                        checkTrappedMemberBackend(methodBackend);
                    }
                    return methodBackend.getMethod();
                }
            }
        } catch (Throwable t) {
            if (BuiltInSelfTest.JNI.isEnabled()) {
                BuiltInSelfTest.JNI.fail(t);
            }
        }

        return null;
    }

    private static boolean isMatchingMethod(Class type, String name, String signature, boolean isStatic, Method method) {
        if (Modifier.isStatic(method.getModifiers()) == isStatic && method.getName().equals(name)) {
            // Produces the full method descriptor, such as (ILjava/lang/String;)V, which is
            // decoded for guest-declared methods before the exact string comparison.
            String methodDescriptor = Type.getMethodDescriptor(method);
            if (method.getDeclaringClass().getClassLoader() instanceof ClassLoaderBackend) {
                methodDescriptor = NSLRManager.decodeDescriptor(methodDescriptor);
            }
            return methodDescriptor.equals(signature);
        }
        return false;
    }

    private static MethodBackend findMethodBackendInClass(Class type, String name, String signature, boolean isStatic) {
        ReflectBackend reflectBackend = ReflectBackend.getReflectBackend();
        Method[] methods = (Method[]) reflectBackend.getDeclaredMethodsForGuest(type);

        for (Method method : methods) {
            if (isMatchingMethod(type, name, signature, isStatic, method)) {
                MethodBackend methodBackend = reflectBackend.newMethodBackend(method);
                if (methodBackend != null) {
                    return methodBackend;
                }
            }
        }

        // Interfaces are searched only for static lookups; instance lookups rely on the superclass
        // walk alone.
        if (isStatic) {
            // for static lookups also search the interfaces
            Class[] interfaces = type.getInterfaces();
            for (Class anInterface : interfaces) {
                MethodBackend methodBackend = findMethodBackendInClass(anInterface, name, signature, isStatic);
                if (methodBackend != null) {
                    return methodBackend;
                }
            }
        }
        return null;
    }

    private static boolean isMatchingConstructor(Class type, String signature, Constructor constructor) {
        // Constructor descriptors always return V, for example (I)V, which is what the JNI <init>
        // signature is compared against.
        String constructorDescriptor = Type.getConstructorDescriptor(constructor);
        if (constructor.getDeclaringClass().getClassLoader() instanceof ClassLoaderBackend) {
            constructorDescriptor = NSLRManager.decodeDescriptor(constructorDescriptor);
        }
        return constructorDescriptor.equals(signature);
    }


    /**
     * Only the constructors declared by type itself are searched, since constructors are not
     * inherited, and there is no superclass walk. Unlike the field and method searches, the catch
     * block returns null directly.
     */
    private static Constructor findConstructorForJNI(Class type, String signature) {
        ensureClassInitialized(type);
        try {
            ReflectBackend reflectBackend = ReflectBackend.getReflectBackend();
            Constructor[] constructors = (Constructor[]) reflectBackend.getDeclaredConstructorsForGuest(type);

            for (Constructor constructor : constructors) {
                if (isMatchingConstructor(type, signature, constructor)) {
                    ConstructorBackend constructorBackend = reflectBackend.newConstructorBackend(constructor);
                    if (constructorBackend != null) {
                        if (BuiltInSelfTest.JNI.isEnabled()) {
                            checkTrappedMemberBackend(constructorBackend);
                        }
                        return constructorBackend.getConstructor();
                    }
                }
            }
        } catch (Throwable t) {
            if (BuiltInSelfTest.JNI.isEnabled()) {
                BuiltInSelfTest.JNI.fail(t);
            }
            return null;
        }

        return null;
    }

    /**
     * The first argument is cast to ClassLoaderBackend without any check unless self test is
     * enabled, so a wrong object then surfaces as a ClassCastException.
     */
    @KeepClassMember
    private static Object NewDirectByteBuffer(Object classLoaderObject, long address, int capacity) {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, classLoaderObject);
        }
        return JNIBufferHooks.newDirectByteBuffer((ClassLoaderBackend) classLoaderObject, address, capacity);
    }

    @KeepClassMember
    private static long GetDirectBufferAddress(Object classLoaderObject, Object buffer) {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, classLoaderObject);
            checkNotHostType(Buffer.class, buffer);
        }
        return JNIBufferHooks.getDirectBufferAddress(buffer);
    }

    @KeepClassMember
    private static long GetDirectBufferCapacity(Object classLoaderObject, Object buffer) {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, classLoaderObject);
            checkNotHostType(Buffer.class, buffer);
        }
        return JNIBufferHooks.getDirectBufferCapacity(buffer);
    }

    /**
     * Rewrites each descriptor in place through NSLRManager.encodeDescriptor. A null array does
     * nothing, and the caller sees the encoded strings in its own array.
     */
    @KeepClassMember
    private static void EncodeSignatures(Object classLoaderObject, String[] types) {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, classLoaderObject);
        }
        for (int i = 0; (types != null) && (i < types.length); i++) {
            types[i] = NSLRManager.encodeDescriptor(types[i]);
        }
    }

    @KeepClassMember
    private static Class DefineClass(Object obnonexClassLoader, String guestName, Object definingLoader, byte[] bytes, int length) {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, obnonexClassLoader);
            if (definingLoader != null) {
                checkNotHostType(ClassLoader.class, definingLoader);
            }
        }
        ClassLoaderBackend definingLoaderBackend = getClassLoaderBackend(definingLoader);
        final String dotName;
        if (guestName != null)
            dotName = guestName.replace('/', '.');
        else
            dotName = null;
        return definingLoaderBackend.defineUnprocessedGuestClass(dotName, bytes, 0, length);
    }

    @KeepClassMember
    private static Class FindClass(Object obnonexClassLoader, String dottedName) throws Exception {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, obnonexClassLoader);
        }
        // Dotted names are refused because JNI names use slashes. For example, java.lang.String
        // fails here while java/lang/String proceeds.
        if (dottedName == null || dottedName.length() == 0 || dottedName.indexOf('.') >= 0) {
            throw new NoClassDefFoundError(dottedName);
        }

        // count the array dimensions
        int arrayDepth = 0;
        while ((arrayDepth < dottedName.length()) && (dottedName.charAt(arrayDepth) == '[')) arrayDepth++;
        final String descriptor = stripClassNameDecorations(arrayDepth, dottedName);

        if (descriptor == null || descriptor.isEmpty()) {
            throw new NoClassDefFoundError(dottedName);
        }
        Class underlyingTypeClass = null;
        if (descriptor.length() == 1) {
            switch (descriptor.charAt(0)) {
                case 'B':
                    underlyingTypeClass = byte.class;
                    break;
                case 'C':
                    underlyingTypeClass = char.class;
                    break;
                case 'D':
                    underlyingTypeClass = double.class;
                    break;
                case 'F':
                    underlyingTypeClass = float.class;
                    break;
                case 'I':
                    underlyingTypeClass = int.class;
                    break;
                case 'J':
                    underlyingTypeClass = long.class;
                    break;
                case 'S':
                    underlyingTypeClass = short.class;
                    break;
                case 'V':
                    underlyingTypeClass = void.class;
                    break;
                case 'Z':
                    underlyingTypeClass = boolean.class;
                    break;
            }
        }
        if (underlyingTypeClass == null) {
            try {
                final String internalClassName = descriptor.replace('/', '.');
                // The false argument asks loadGuestClass not to resolve the class; a
                // ClassNotFoundException is rethrown as NoClassDefFoundError with the original as
                // its cause.
                underlyingTypeClass = ((ClassLoaderBackend) obnonexClassLoader).loadGuestClass(internalClassName, false);
            } catch (ClassNotFoundException ex) {
                NoClassDefFoundError er = new NoClassDefFoundError(dottedName);
                er.initCause(ex);
                throw er;
            }
        }
        final Class theClass;
        if (arrayDepth > 0) {
            // Creating an array with depth zero-length dimensions is just a way to get the array
            // class. For example, String with depth 2 gives String[][].
            theClass = Array.newInstance(underlyingTypeClass, new int[arrayDepth]).getClass();
        } else {
            theClass = underlyingTypeClass;
        }
        // Ensure the class is initialized
        if (!theClass.isPrimitive()) {
            // Uses the result's own loader and asks for initialization, so its static initializers
            // have run before the native caller uses the class.
            Class.forName(theClass.getName(), true, theClass.getClassLoader());
        }
        return theClass;
    }

    /**
     * Returns an empty string when the name is all brackets, which FindClass rejects. The L and ;
     * are removed only when both are present, so java/lang/String and Ljava/lang/String; both
     * yield java/lang/String.
     */
    private static String stripClassNameDecorations(int arrayDepth, String dottedName) {
        if (arrayDepth == dottedName.length()) return "";
        // fully qualified class or interface name
        int stripChars = 0;
        if ((dottedName.charAt(arrayDepth) == 'L') && (dottedName.charAt(dottedName.length() - 1) == ';'))
            stripChars = 1;
        return dottedName.substring(arrayDepth + stripChars, dottedName.length() - stripChars);
    }

    @KeepClassMember
    private static Class GetSuperclass(Object classLoaderObject, Class guestClass) {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, classLoaderObject);
        }
        if (guestClass == null) {
            return null;
        }
        return guestClass.getSuperclass();
    }

    /**
     * Searches instance fields only; a static field with the same name and signature is not
     * matched, and NoSuchFieldError carries only the field name.
     */
    @KeepClassMember
    private static Field GetFieldID(Object classLoaderObject, Class guestClass, String name, String signature) throws NoSuchFieldError {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, classLoaderObject);
        }
        Field field = findFieldForJNI(guestClass, name, signature, false);
        if (field != null) {
            return field;
        }
        throw new NoSuchFieldError(name);

    }

    @KeepClassMember
    private static Field GetStaticFieldID(Object classLoaderObject, Class guestClass, String name, String descriptor) throws NoSuchFieldError {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, classLoaderObject);
        }
        Field field = findFieldForJNI(guestClass, name, descriptor, true);
        if (field != null) {
            return field;
        }
        throw new NoSuchFieldError(name);
    }

    @KeepClassMember
    private static Object GetMethodID(Object classLoaderObject, Class guestClass, String name, String descriptor) throws NoSuchMethodError {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, classLoaderObject);
        }

        if (name.equals("<init>")) {
            Constructor constructor = findConstructorForJNI(guestClass, descriptor);
            if (constructor != null) {
                return constructor;
            }
        } else {
            Method method = findMethodForJNI(guestClass, name, descriptor, false);
            if (method != null) {
                return method;
            }
        }

        throw new NoSuchMethodError(name + descriptor);
    }

    @KeepClassMember
    private static Method GetStaticMethodID(Object classLoaderObject, Class guestClass, String name, String descriptor) throws NoSuchMethodError {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, classLoaderObject);
        }
        Method method = findMethodForJNI(guestClass, name, descriptor, true);
        if (method != null) {
            return method;
        }
        throw new NoSuchMethodError(name + descriptor);
    }

    @KeepClassMember
    private static Field FromReflectedField(Object classLoaderObject, Object reflectedField) {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, classLoaderObject);
            checkNotHostType(Field.class, reflectedField);
        }
        FieldBackend fieldBackend = ReflectBackend.getReflectBackend().getGuestAccessor().getFieldBackend(reflectedField);
        if (fieldBackend != null) {
            return fieldBackend.getBackendField();
        }
        throw BuiltInSelfTest.JNI.fail("FromReflectedField error for '" + reflectedField + "' from '" + classLoaderObject + "'");
    }

    @KeepClassMember
    private static Object FromReflectedMethod(Object classLoaderObject, Object reflectedBackend) {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, classLoaderObject);
            checkNotHostType(Method.class, reflectedBackend);
            checkNotHostType(Constructor.class, reflectedBackend);
        }
        ExecutableBackend executableBackend = ReflectBackend.getReflectBackend().getGuestAccessor().getExecutableBackend(reflectedBackend);
        if (executableBackend != null) {
            if (executableBackend instanceof MethodBackend) {
                return ((MethodBackend) executableBackend).getMethod();
            } else if (executableBackend instanceof ConstructorBackend) {
                return ((ConstructorBackend) executableBackend).getConstructor();
            }
        }
        throw BuiltInSelfTest.JNI.fail("FromReflectedMethod error for '" + reflectedBackend + "' from '" + classLoaderObject + "'");
    }

    @KeepClassMember
    private static Object ToReflectedField(Object classLoaderObject, Class guestClass, Field field, boolean isStatic) {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, classLoaderObject);
            checkIsHostType(Field.class, field);
        }
        return ReflectBackend.getReflectBackend().getGuestAccessor().newGuestField(field);
    }

    @KeepClassMember
    private static Object ToReflectedMethod(Object classLoaderObject, Class guestClass, Object methodBackend, boolean isStatic) {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, classLoaderObject);
            if (executableType.isSupported()) {
                checkIsHostType(executableType.getType(), methodBackend);
            }
        }
        ReflectionGuestAccessor guestAccessor = ReflectBackend.getReflectBackend().getGuestAccessor();
        if(methodBackend instanceof Method){
            return guestAccessor.newGuestMethod((Method)methodBackend);
        }else if(methodBackend instanceof Constructor){
            return guestAccessor.newGuestConstructor((Constructor)methodBackend);
        }
        throw BuiltInSelfTest.JNI.fail("ToReflectedMethod error for " + (isStatic ? "static" : "") + "'" + methodBackend + "' in '" + guestClass + "' from '" + classLoaderObject + "'");
    }

    @KeepClassMember
    private static Method GetInvokeHook(Object classLoaderObject, Object ignore, Object method) {
        if (BuiltInSelfTest.JNI.isEnabled()) {
            checkIsHostType(ClassLoaderBackend.class, classLoaderObject);
            if (executableType.isSupported()) {
                checkIsHostType(executableType.getType(), method);
            }
        }

        if (method instanceof Method) {

            Method invokeHook = MethodBackend.getInvokeHookMethod(ReflectBackend.getReflectBackend().getRecompiler(), (Method) method);
            if (invokeHook != null) {
                return invokeHook;
            }
        }
        return null;
    }

    @KeepClassMember
    private static byte[] GetArgumentTypes(final String descriptor, int numArgs) {
        final byte[] argTypes = new byte[numArgs];
        int argCount = 0, position = 1;
        char t;
        do {
            final char c = descriptor.charAt(position);
            if (c == ')') return argTypes;
            t = c;
            if (t == '[') {
                argTypes[argCount++] = '[';
                do {
                    t = descriptor.charAt(++position);
                } while (t == '[');
            } else {
                argTypes[argCount++] = (byte) t;
            }
            // This also runs when an array's element type is L, since t then holds the element
            // character, so the whole class name up to ; is skipped.
            if (t == 'L') {
                position = descriptor.indexOf(';', position);
            }
            position++;
        } while (true);
    }

    @KeepClassMember
    private static byte[] ClassFileLoadHook(ClassLoader loader, byte[] bytes) {
        if (SUPPORT_DYNATRACE) {
            if (loader instanceof ClassLoaderBackend) {
                return DynatraceInjector.ClassFileLoadHook((ClassLoaderBackend) loader, bytes);
            } else if (loader instanceof NativeAgentSupport) {
                return ((NativeAgentSupport)loader).end(bytes);
            }
        }
        return null;
    }
}
