/*
 * Mediates between guest code and java.lang.invoke: Lookup lookups and bindings are forwarded only
 * when both the requested class and the handle's declaring class pass isSafeForGuest, and
 * otherwise they fail as a missing member. Reflection backends are turned into method handles, and
 * calls are routed through a backend's trap method when it has one. MethodHandleInfo,
 * SerializedLambda and LambdaMetafactory are reached only through MethodAccess and ObjectAccess
 * objects built from descriptor strings. Names, descriptors and messages that cross the boundary
 * go through NSLRManager's encode and decode calls. Class initialization runs a lambda self-test
 * whose failure is reported to BuiltInSelfTest.REFLECTION.
 */
package valvirel.host.lang.invoke;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.MemberBackend;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public final class InvokeDynamicBackend {
    /**
     * Union of the four standard Lookup mode bits PUBLIC, PRIVATE, PROTECTED and PACKAGE
     * (1+2+4+8); toStringForMethodHandlesLookup prints a bare class name for a lookup holding
     * exactly these modes.
     */
    private static final int ALL_MODES = 15;

    /**
     * Implementation target of the self-test lambda built in the static initializer, which finds
     * it by the name "testLambda" and type ()void, so renaming it or changing its signature makes
     * that findStatic fail.
     */
    @KeepClassMember
    private static void testLambda() { }

    /**
     * Built eagerly during class initialization, and declared above the static block on purpose:
     * static initializers run in textual order, so metafactory is already assigned when the
     * self-test calls it.
     */
    private static final MethodAccess
        revealDirect = new MethodAccess(BuiltInSelfTest.REFLECTION,
            "java/lang/invoke/MethodHandles$Lookup.revealDirect(Ljava/lang/invoke/MethodHandle;)Ljava/lang/invoke/MethodHandleInfo;"),
        getDeclaringClass = new MethodAccess<>(BuiltInSelfTest.REFLECTION,
            "java/lang/invoke/MethodHandleInfo.getDeclaringClass()Ljava/lang/Class;"),
        getName = new MethodAccess<>(BuiltInSelfTest.REFLECTION,
            "java/lang/invoke/MethodHandleInfo.getName()Ljava/lang/String;"),
        getMethodType = new MethodAccess<>(BuiltInSelfTest.REFLECTION,
            "java/lang/invoke/MethodHandleInfo.getMethodType()Ljava/lang/invoke/MethodType;"),
        getModifiers = new MethodAccess(BuiltInSelfTest.REFLECTION,
            "java/lang/invoke/MethodHandleInfo.getModifiers()I"),
        getReferenceKind = new MethodAccess(BuiltInSelfTest.REFLECTION,
            "java/lang/invoke/MethodHandleInfo.getReferenceKind()I"),
        methodHandlesReflectAs = new MethodAccess(BuiltInSelfTest.REFLECTION,
            "java/lang/invoke/MethodHandles.reflectAs(Ljava/lang/Class;Ljava/lang/invoke/MethodHandle;)Ljava/lang/reflect/Member;"),
        methodHandleInfoReflectAs = new MethodAccess(BuiltInSelfTest.REFLECTION,
            "java/lang/invoke/MethodHandleInfo.reflectAs(Ljava/lang/Class;Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/reflect/Member;"),
        isVarArgs = new MethodAccess(BuiltInSelfTest.REFLECTION,
            "java/lang/invoke/MethodHandleInfo.isVarArgs()Z"),
        referenceKindToString = new MethodAccess(BuiltInSelfTest.REFLECTION,
            "java/lang/invoke/MethodHandleInfo.referenceKindToString(I)Ljava/lang/String;"),
        metafactory = new MethodAccess<>(BuiltInSelfTest.REFLECTION,
            "java/lang/invoke/LambdaMetafactory.metafactory("
                + "Ljava/lang/invoke/MethodHandles$Lookup;"
                + "Ljava/lang/String;"
                + "Ljava/lang/invoke/MethodType;"
                + "Ljava/lang/invoke/MethodType;"
                + "Ljava/lang/invoke/MethodHandle;"
                + "Ljava/lang/invoke/MethodType;"
            + ")Ljava/lang/invoke/CallSite;");
    /**
     * Created on first use by isSerializedLambdaClass and null until then.
     */
    private static ObjectAccess serializedLambda;
    /**
     * Each accessor is created on first use by the getter method of the same name below.
     */
    private static MethodAccess<String>
        getCapturingClass,
        getFunctionalInterfaceClass,
        getFunctionalInterfaceMethodSignature,
        getImplClass,
        getImplMethodSignature,
        getInstantiatedMethodType;

    static {
        // Only Java 8+ hosts have LambdaMetafactory, so on older hosts the self-test is skipped
        // entirely and nothing is reported.
        if (JREInfo.getHostInfo().isJava8Plus()) {
            try {
                Lookup lookup = MethodHandles.lookup();
                MethodType testMT = MethodType.methodType(void.class),
                    lambdaMT = MethodType.methodType(Runnable.class);
                // Bootstraps a lambda by hand with name "run", invoked type ()Runnable, erased and
                // instantiated type ()void, and testLambda as the implementation, just as an
                // invokedynamic call site for a Runnable would.
                Object lambda = metafactory.invoke(null, lookup, "run", lambdaMT, testMT, lookup.findStatic(InvokeDynamicBackend.class, "testLambda", testMT), testMT);
                // Invoking the call site's target yields the Runnable instance, and its runtime
                // class is the class generated for the lambda.
                Class testLambdaClazz = ((Runnable) CallSite.class.cast(lambda).getTarget().invoke()).getClass();
                VMLog.info(LogCategory.CLASS_BACKEND, "Test Lambda class name is=" + testLambdaClazz.getName());
                // Checks that isLambdaClass recognises the class the host really generates, so a
                // host naming lambda classes differently is caught here rather than later.
                if (!isLambdaClass(testLambdaClazz)) {
                    throw new InternalError("Lambda class error; failed to identify lambda class");
                }
            } catch (Throwable err) {
                // Any failure, including the InternalError above or a lookup failure, is passed to
                // the REFLECTION self-test instead of escaping class initialization.
                BuiltInSelfTest.REFLECTION.fail(err);
            }
        }
    }

    /**
     * A class passes only if it is synthetic, neither anonymous nor local, and its name contains
     * "$$Lambda$"; for example a synthetic class named "Outer$$Lambda$3" passes, but a synthetic
     * anonymous class does not.
     */
    public static boolean isLambdaClass(Class clazz) {
        if (!clazz.isSynthetic())
            return false;
        else
            return !clazz.isAnonymousClass() && !clazz.isLocalClass() && clazz.getName().contains("$$Lambda$");
    }

    public static boolean isSerializedLambdaClass(Class clazz) {
        if (serializedLambda == null)
            serializedLambda = new ObjectAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda");

        // When the host has no SerializedLambda type the answer is always false.
        return serializedLambda.isSupported() ? serializedLambda.isType(clazz) : false;
    }

    public static boolean isMethodHandlesLookupClass(Class clazz) {
        return clazz == Lookup.class;
    }

    /**
     * Returns the object's own toString after NSLRManager.decodeAnyCompatibleJava$ has rewritten
     * it; the lambda and serialized-lambda variants do exactly the same thing.
     */
    public static String toStringForLambdaObject(Object object) {
        return NSLRManager.decodeAnyCompatibleJava$(object.toString());
    }

    public static String toStringForSerializedLambda(Object object) {
        return NSLRManager.decodeAnyCompatibleJava$(object.toString());
    }

    /**
     * Builds "name/suffix" from the lookup class name and its mode bits: modes 1 give "/public",
     * 11 (1|2|8) give "/private", 9 (1|8) give "/package", 0 gives "/noaccess", 15 gives the bare
     * name, and any other value is printed in hex, so 13 gives "name/d".
     */
    public static String toStringForMethodHandlesLookup(Object object) {
        Lookup lookup = Lookup.class.cast(object);
        String name = NSLRManager.getName(lookup.lookupClass());
        switch (lookup.lookupModes()) {
            case Lookup.PUBLIC: return name + "/public";
            case Lookup.PUBLIC | Lookup.PACKAGE | Lookup.PRIVATE: return name + "/private";
            case Lookup.PUBLIC | Lookup.PACKAGE: return name + "/package";
            case 0: return name + "/noaccess";
        }
        // Reached only when no case above matched, so the plain name is printed only for exactly
        // ALL_MODES.
        if (lookup.lookupModes() == ALL_MODES) return name;
        return name + "/" + Integer.toHexString(lookup.lookupModes());
    }

    /**
     * Calls setAccessible only when the current flag differs from the requested one, and returns
     * the same object so callers can cast and use it in one expression.
     */
    private static AccessibleObject matchAccessibleState(AccessibleObject accObj, boolean accessible) {
        if (accessible) {
            if (!accObj.isAccessible())
                accObj.setAccessible(true);
        } else {
            if (accObj.isAccessible())
                accObj.setAccessible(false);
        }
        return accObj;
    }

    /**
     * The order of checks matters: a name rejected by isObnonexClass is refused even when the
     * class would otherwise pass the loader test or the kernel test.
     */
    private static boolean isSafeForGuest(Class clazz) {
        if (BootstrapClassLoader.isObnonexClass(clazz.getName()))
            return false;
        if (clazz.getClassLoader() instanceof ClassLoaderBackend)
            return true;
        if (KernelClassVerifier.isKernelClass(clazz))
            return true;
        return false;
    }

    /**
     * Second stage of the checks: revealDirect finds the class that actually declares the handle's
     * member, which can differ from the class it was looked up in, for instance when the member is
     * inherited.
     */
    private static boolean isSafeForGuest(Lookup lookup, MethodHandle handle) throws IllegalAccessException {
        if (!JREInfo.getHostInfo().isJava8Plus())
            return true;

        // MethodHandleInfo does not exist before Java 8, so on those hosts the early return above
        // accepts every handle.
        try {
            Object revealDirect = InvokeDynamicBackend.revealDirect.invoke(lookup, handle);
            Class declaringClazz = (Class) InvokeDynamicBackend.getDeclaringClass.invoke(revealDirect);
            if (!isSafeForGuest(declaringClazz))
                return false;
            // Kernel classes expose only public or protected members; a kernel member with package
            // or private access is refused with IllegalAccessException, while a member declared in
            // a ClassLoaderBackend class is accepted whatever its modifiers.
            if (KernelClassVerifier.isKernelClass(declaringClazz)) {
                int modifiers = InvokeDynamicBackend.getModifiers.invokeInt(revealDirect);
                if (Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers))
                    return true;
                else
                    throw new IllegalAccessException("member is " + Modifier.toString(modifiers) + " to package: " + revealDirect + ", from " + lookup);
            }
            return true;
        } catch (IllegalArgumentException illegalArgEx) {
            throw new IllegalAccessException(illegalArgEx.getMessage());
        }
    }

    // from MethodHandle
    public static Object invokeWithArguments(MethodHandle handle, Object[] args) throws Throwable {
        // A null array is passed on as a null list; otherwise Arrays.asList gives a fixed-size
        // list view of the same array rather than a copy.
        List<Object> listArgs = null;
        if (args != null) listArgs = Arrays.asList(args);
        return handle.invokeWithArguments(listArgs);
    }

    // from MethodHandles
    public static MethodHandle dropArguments(MethodHandle target, int pos, Class<?>... valueTypes) {
        List<Class<?>> listArgs = null;
        if (valueTypes != null) listArgs = Arrays.asList(valueTypes);
        return MethodHandles.dropArguments(target, pos, listArgs);
    }

    // from Lookup
    public static MethodHandle bind(Lookup lookup, Object receiver, String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
        // A null receiver skips the class check, and the handle's declaring class is still checked
        // after binding.
        if (receiver == null || isSafeForGuest(receiver.getClass())) {
            MethodHandle handle = lookup.bind(receiver, name, type);
            if (isSafeForGuest(lookup, handle)) {
                return handle;
            }
        }
        // Both a refused class and a refused handle end here, so guest code cannot tell a hidden
        // member from one that does not exist.
        throw new NoSuchMethodException("no such method: " + receiver.getClass().getName()+ "." + name + type);
    }

    public static MethodHandle findConstructor(Lookup lookup, Class refc, MethodType type) throws NoSuchMethodException, IllegalAccessException {
        // Every find method below follows the same two stages: the reference class is checked
        // before the lookup and the resulting handle after it, and any refusal is turned into
        // NoSuchMethodException or NoSuchFieldException.
        if (isSafeForGuest(refc)) {
            MethodHandle handle = lookup.findConstructor(refc, type);
            if (isSafeForGuest(lookup, handle)) {
                return handle;
            }
        }
        throw new NoSuchMethodException("no such method: " + refc.getName() + ".<init>" + type);
    }

    public static MethodHandle findGetter(Lookup lookup, Class refc, String name, Class type) throws NoSuchFieldException, IllegalAccessException {
        if (isSafeForGuest(refc)) {
            MethodHandle handle = lookup.findGetter(refc, name, type);
            if (isSafeForGuest(lookup, handle)) {
                return handle;
            }
        }
        // The field type name is appended straight after the field name, so for field "count" of
        // type int in class Foo the message reads "no such field: Foo.countint".
        throw new NoSuchFieldException("no such field: " + refc.getName() + "." + name + type.getName());
    }

    public static MethodHandle findSetter(Lookup lookup, Class refc, String name, Class type) throws NoSuchFieldException, IllegalAccessException {
        if (isSafeForGuest(refc)) {
            MethodHandle handle = lookup.findSetter(refc, name, type);
            if (isSafeForGuest(lookup, handle)) {
                return handle;
            }
        }
        throw new NoSuchFieldException("no such field: " + refc.getName() + "." + name + type.getName());
    }

    public static MethodHandle findSpecial(Lookup lookup, Class refc, String name, MethodType type, Class specialCaller) throws NoSuchMethodException, IllegalAccessException {
        // Only refc and the handle's declaring class are checked; specialCaller is handed to the
        // lookup unchanged.
        if (isSafeForGuest(refc)) {
            MethodHandle handle = lookup.findSpecial(refc, name, type, specialCaller);
            if (isSafeForGuest(lookup, handle)) {
                return handle;
            }
        }
        throw new NoSuchMethodException("no such method: " + refc.getName() + "." + name + type);
    }

    public static MethodHandle findStatic(Lookup lookup, Class refc, String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
        if (isSafeForGuest(refc)) {
            MethodHandle handle = lookup.findStatic(refc, name, type);
            if (isSafeForGuest(lookup, handle)) {
                return handle;
            }
        }
        throw new NoSuchMethodException("no such method: " + refc.getName() + "." + name + type);
    }

    public static MethodHandle findStaticGetter(Lookup lookup, Class refc, String name, Class type) throws NoSuchFieldException, IllegalAccessException {
        if (isSafeForGuest(refc)) {
            MethodHandle handle = lookup.findStaticGetter(refc, name, type);
            if (isSafeForGuest(lookup, handle)) {
                return handle;
            }
        }
        throw new NoSuchFieldException("no such field: " + refc.getName() + "." + name + type.getName());
    }

    public static MethodHandle findStaticSetter(Lookup lookup, Class refc, String name, Class type) throws NoSuchFieldException, IllegalAccessException {
        if (isSafeForGuest(refc)) {
            MethodHandle handle = lookup.findStaticSetter(refc, name, type);
            if (isSafeForGuest(lookup, handle)) {
                return handle;
            }
        }
        throw new NoSuchFieldException("no such field: " + refc.getName() + "." + name + type.getName());
    }

    public static MethodHandle findVirtual(Lookup lookup, Class refc, String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
        if (isSafeForGuest(refc)) {
            MethodHandle handle = lookup.findVirtual(refc, name, type);
            if (isSafeForGuest(lookup, handle)) {
                return handle;
            }
        }
        throw new NoSuchMethodException("no such method: " + refc.getName() + "." + name + type);
    }

    public static MethodHandle unreflect(Lookup lookup, MethodBackend methodBk, boolean accessible) throws IllegalAccessException {
        // Without a trap method, the backend's own method is unreflected directly.
        Method trapMethod = methodBk.getTrapMethod();
        if (trapMethod == null) {
            trapMethod = methodBk.getMethod();
        } else {
            // The handle is thrown away; this call only makes the lookup's access check on the
            // real method throw IllegalAccessException before the trap method is used.
            lookup.unreflect((Method) matchAccessibleState(methodBk.getMethod(), accessible));
            // When the lookup class is the method's declaring class or a subtype of it, the trap
            // is unreflected through a public lookup moved into the trap's declaring class, not
            // through the caller's lookup.
            if (methodBk.getMethod().getDeclaringClass().isAssignableFrom(lookup.lookupClass())) {
                lookup = MethodHandles.publicLookup().in(methodBk.getTrapMethod().getDeclaringClass());
            }
        }
        return lookup.unreflect((Method) matchAccessibleState(trapMethod, accessible));
    }

    public static MethodHandle unreflectConstructor(Lookup lookup, ConstructorBackend constructorBk, boolean accessible) throws IllegalAccessException {
        // Constructors have no trap path; the accessible flag is matched and the constructor is
        // unreflected directly.
        return lookup.unreflectConstructor((Constructor) matchAccessibleState(constructorBk.getConstructor(), accessible));
    }

    public static MethodHandle unreflectGetter(Lookup lookup, FieldBackend fieldBk, boolean accessible) throws IllegalAccessException {
        // Without a trap method, the backend field is unreflected as a plain getter after its
        // accessible flag is matched.
        Method trapMethod = fieldBk.getTrapMethod();
        if (trapMethod == null) {
            Field field = (Field) matchAccessibleState(fieldBk.getBackendField(), accessible);
            return lookup.unreflectGetter(field);
        } else {
            MethodHandle handle = MethodHandles.publicLookup().unreflect(trapMethod);
            // Binding GET removes the trap's first parameter; the next insert at index 1 then
            // fixes what was originally its third parameter to null, so for trap parameters (p0,
            // p1, p2, p3...) the getter handle takes (p1, p3...).
            handle = MethodHandles.insertArguments(handle, 0, FieldBackend.Trap.GET);
            handle = MethodHandles.insertArguments(handle, 1, new Object[] {null});
            return handle;
        }
    }

    public static MethodHandle unreflectSetter(Lookup lookup, FieldBackend fieldBk, boolean accessible) throws IllegalAccessException {
        Method trapMethod = fieldBk.getTrapMethod();
        if (trapMethod == null) {
            Field field = (Field) matchAccessibleState(fieldBk.getBackendField(), accessible);
            return lookup.unreflectSetter(field);
        } else {
            MethodHandle handle = MethodHandles.publicLookup().unreflect(trapMethod);
            // Unlike the getter, only the first parameter is bound, to SET, so every other trap
            // parameter stays open for the caller.
            handle = MethodHandles.insertArguments(handle, 0, FieldBackend.Trap.SET);
            return handle;
        }
    }

    public static MethodHandle unreflectSpecial(Lookup lookup, MethodBackend methodBk, Class specialCaller, boolean accessible) throws IllegalAccessException {
        Method trapMethod = methodBk.getTrapMethod(), method;
        if (trapMethod == null) {
            trapMethod = methodBk.getMethod();
        } else {
            method = methodBk.getMethod();
            // As in unreflect, this call only performs the access check on the real method and its
            // handle is discarded; the lookup is kept as it is here.
            lookup.unreflectSpecial((Method) matchAccessibleState(method, accessible), specialCaller);
        }
        return lookup.unreflectSpecial((Method) matchAccessibleState(trapMethod, accessible), specialCaller);
    }

    public static String getCapturingClass(Serializable serObj) {
        if (getCapturingClass == null)
            getCapturingClass = new MethodAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda.getCapturingClass()Ljava/lang/String;");
        // Class names come back through decodeName, while the signature getters below use
        // decodeDescriptor because they return method descriptors.
        return NSLRManager.decodeName(getCapturingClass.invoke(serObj));
    }

    public static String getFunctionalInterfaceClass(Serializable serObj) {
        if (getFunctionalInterfaceClass == null)
            getFunctionalInterfaceClass = new MethodAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda.getFunctionalInterfaceClass()Ljava/lang/String;");
        return NSLRManager.decodeName(getFunctionalInterfaceClass.invoke(serObj));
    }

    public static String getFunctionalInterfaceMethodSignature(Serializable serObj) {
        if (getFunctionalInterfaceMethodSignature == null)
            getFunctionalInterfaceMethodSignature = new MethodAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda.getFunctionalInterfaceMethodSignature()Ljava/lang/String;");
        return NSLRManager.decodeDescriptor(getFunctionalInterfaceMethodSignature.invoke(serObj));
    }

    public static String getImplClass(Serializable serObj) {
        if (getImplClass == null)
            getImplClass = new MethodAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda.getImplClass()Ljava/lang/String;");
        return NSLRManager.decodeName(getImplClass.invoke(serObj));
    }

    public static String getImplMethodSignature(Serializable serObj) {
        if (getImplMethodSignature == null)
            getImplMethodSignature = new MethodAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda.getImplMethodSignature()Ljava/lang/String;");
        return NSLRManager.decodeDescriptor(getImplMethodSignature.invoke(serObj));
    }

    public static String getInstantiatedMethodType(Serializable serObj) {
        if (getInstantiatedMethodType == null)
            getInstantiatedMethodType = new MethodAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda.getInstantiatedMethodType()Ljava/lang/String;");
        return NSLRManager.decodeDescriptor(getInstantiatedMethodType.invoke(serObj));
    }

    // MethodType
    public static MethodType appendParameterTypes(MethodType type, Class<?>[] ptypesVarargs) {
        // Same null-versus-list conversion as invokeWithArguments, used by the next three methods
        // as well.
        List<Class<?>> listArgs = null;
        if (ptypesVarargs != null) listArgs = Arrays.asList(ptypesVarargs);
        return type.appendParameterTypes(listArgs);
    }

    public static MethodType fromMethodDescriptorString(String descriptor, ClassLoaderBackend loader) throws IllegalArgumentException, TypeNotPresentException {
        // The guest's descriptor is encoded before the host parses it, so class names in it must
        // already be in guest form.
        descriptor = NSLRManager.encodeDescriptor(descriptor);
        try {
            // The cast only succeeds if the ClassLoaderBackend passed in is also a ClassLoader;
            // otherwise a ClassCastException is thrown.
            return MethodType.fromMethodDescriptorString(descriptor, (ClassLoader) loader);
        } catch (IllegalArgumentException illegArgEx) {
            String message = illegArgEx.getMessage(),
                modifiedMessage = NSLRManager.decodeAnyCompatibleJava$(message);

            // Reference comparison: a new exception is built only when decoding returned a
            // different string object, and it keeps the original's cause but not the original
            // itself; otherwise the original is rethrown with its stack intact.
            if (message != modifiedMessage) {
                illegArgEx = new IllegalArgumentException(modifiedMessage, illegArgEx.getCause());
            }
            throw illegArgEx;
        }
    }

    public static MethodType insertParameterTypes(MethodType type, int num, Class<?>[] ptypesVarargs) {
        List<Class<?>> listArgs = null;
        if (ptypesVarargs != null) listArgs = Arrays.asList(ptypesVarargs);
        return type.insertParameterTypes(num, listArgs);
    }

    public static MethodType methodType(Class rType, Class<?>[] ptypesVarargs) {
        List<Class<?>> listArgs = null;
        if (ptypesVarargs != null) listArgs = Arrays.asList(ptypesVarargs);
        return MethodType.methodType(rType, listArgs);
    }

    public static Class[] parameterList(MethodType type) {
        List<Class<?>> list = type.parameterList();
        // Converts the host list to an array sized exactly to it, and returns null only if the
        // list is null.
        return list != null ? list.toArray(new Class[list.size()]) : null;
    }

    public static String toMethodDescriptorString(MethodType type) {
        // The host descriptor is decoded back into guest names, mirroring the encode in
        // fromMethodDescriptorString.
        return NSLRManager.decodeDescriptor(type.toMethodDescriptorString());
    }

    /**
     * Calls the static MethodHandles.reflectAs, hence the null receiver, and wraps whatever member
     * it returns in a backend.
     */
    public static MemberBackend reflectAs(ReflectBackend reflectBackend, Class expected, MethodHandle target) {
        return newMemberBackend(reflectBackend,
            (Member) methodHandlesReflectAs.invoke(null, expected, target));
    }

    /**
     * Wraps a host member in the matching backend with no trap method; field backends are created
     * unprivileged.
     */
    private static MemberBackend newMemberBackend(ReflectBackend reflectBackend, Member member) {
        // A null member gives a null backend, so both reflectAs methods can return null.
        if (member == null) return null;

        if (member instanceof Method) {
            return PrivilegedAccessor.newMethodBackend(reflectBackend, (Method) member, null);
        } else if (member instanceof Constructor) {
            return PrivilegedAccessor.newConstructorBackend(reflectBackend, (Constructor) member, null);
        } else if (member instanceof Field) {
            return PrivilegedAccessor.newFieldBackend(reflectBackend, (Field) member, false, null);
        } else {
            // Only reachable for a Member that is none of the three types; the assertion records
            // it and null is returned.
            VMLog.__assert(false, "unknown type");
            return null;
        }
    }

    /**
     * The MethodHandleInfo is passed as a plain Object, and every call on it goes through a
     * MethodAccess built from a descriptor string, so this class never names MethodHandleInfo as a
     * type.
     */
    public static Object revealDirect(Lookup lookup, MethodHandle handle) {
        return InvokeDynamicBackend.revealDirect.invoke(lookup, handle);
    }

    public static Class getDeclaringClass(Object reflectInfoDirect) {
        return (Class) InvokeDynamicBackend.getDeclaringClass.invoke(reflectInfoDirect);
    }

    public static String getName(Object reflectInfoDirect) {
        return (String) InvokeDynamicBackend.getName.invoke(reflectInfoDirect);
    }

    public static MethodType getMethodType(Object reflectInfoDirect) {
        return (MethodType) InvokeDynamicBackend.getMethodType.invoke(reflectInfoDirect);
    }

    public static int getModifiers(Object reflectInfoDirect) {
        return InvokeDynamicBackend.getModifiers.invokeInt(reflectInfoDirect);
    }

    public static int getReferenceKind(Object reflectInfoDirect) {
        return InvokeDynamicBackend.getReferenceKind.invokeInt(reflectInfoDirect);
    }

    public static MemberBackend reflectAs(ReflectBackend reflectBackend, Object reflectInfoDirect, Class expected, Lookup lookup) {
        return newMemberBackend(reflectBackend,
            (Member) methodHandleInfoReflectAs.invoke(reflectInfoDirect, expected, lookup));
    }

    public static boolean isVarArgs(Object reflectInfoDirect) {
        return InvokeDynamicBackend.isVarArgs.invokeBoolean(reflectInfoDirect);
    }

    public static String referenceKindToString(int num) {
        // A static method, so the receiver is null and the int is boxed for the reflective call.
        return (String) InvokeDynamicBackend.referenceKindToString.invoke(null, Integer.valueOf(num));
    }

    /**
     * Factory methods that build the backend types on behalf of newMemberBackend; each one simply
     * forwards its arguments to the backend constructor.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static MethodBackend newMethodBackend(ReflectBackend reflectBackend, Method method, Method trapMethod) {
            return new MethodBackend(reflectBackend, method, trapMethod);
        }

        static ConstructorBackend newConstructorBackend(ReflectBackend reflectBackend, Constructor constructor, Method trapMethod) {
            return new ConstructorBackend(reflectBackend, constructor, trapMethod);
        }

        static FieldBackend newFieldBackend(ReflectBackend reflectBackend, Field field, boolean privileged, Method trapMethod) {
            return new FieldBackend(reflectBackend, field, privileged, trapMethod);
        }

    }

}
