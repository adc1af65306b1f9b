/*
 * Decides which host reflection objects a guest container may see and wraps the allowed ones in
 * constructor, method and field backend objects. Each guest lookup is traced, resolved through
 * GuestReflectionFilter, and, when it misses on a class from another container, retried by
 * matching names and parameter type names. The chosen member then goes through
 * newConstructorBackend, newMethodBackend or newFieldBackend. These consult the trap maps first
 * and the isAllowed rules second. Trap and hidden registrations live in lazily created maps and
 * sets on the single instance, which the constructor records in a static field; a registration
 * only affects lookups made after it. initProxyNumberMangling separately resets the unique-number
 * counter of java.lang.reflect.Proxy.
 */
package valvirel.host.lang.reflect;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.ReflectAccess;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.config.TraceReflection;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.AccessHelper;
import valvirel.host.lang.ClassBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.recompiler.GuestRecompiler;

@Inaccessible
public final class ReflectBackend {
    /**
     * Handle to the newField method named by AccessHelper.JAVA_LANG_ACCESS_CLASS_STRING, with the
     * full descriptor given. It is invoked only by newFieldBackend(Class, String, ...), with
     * REFLECT_ACCESS as the receiver.
     */
    private static final MethodAccess<Field> NEW_FIELD =
            new MethodAccess<>(BuiltInSelfTest.REFLECTION, AccessHelper.JAVA_LANG_ACCESS_CLASS_STRING + ".newField(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;IILjava/lang/String;[B)Ljava/lang/reflect/Field;");

    private static final LogCategory LOG_CATEGORY = LogCategory.REFLECT_BACKEND;
    /**
     * Read once when the class is initialized. When true, isAllowedField also admits the "value"
     * field of String, which isSerializationField always rejects.
     */
    private static final boolean ALLOW_STRING_REFLECTION = Flag.getBoolean("com.obnonex.AllowStringReflection");

    static final boolean DEBUG_ON = VMLog.isDebugBuild("valvirel.host.lang.reflect.debug");
    /**
     * Gates the warning that isSerializationField logs whenever it admits a non-transient instance
     * field of a kernel class.
     */
    private static final boolean debugBuild = VMLog.isDebugBuild(null);

    private static final Class OBJECTINPUTSTREAM_class = ObjectInputStream.class;
    private static final Class OBJECTOUTPUTSTREAM_class = ObjectOutputStream.class;
    /**
     * The array class ObjectStreamField[]. A static field must have exactly this type to count as
     * serialPersistentFields.
     */
    private static final Class AOBJECTSTREAMFIELD_class = new ObjectStreamField[0].getClass();
    private static final Class SERIALIZABLE_class = Serializable.class;

    /**
     * Assigned only in the static initializer. Any failure there aborts class initialization, so
     * this is set whenever the class is usable.
     */
    private static final Object REFLECT_ACCESS;
    /**
     * Null when java.lang.AbstractStringBuilder cannot be found. Identity comparisons against it
     * are then false for every real declaring class.
     */
    private static final Class ABSTRACT_STRING_BUILDER_CLASS;

    /**
     * The eight primitive wrapper classes. For these, an instance field named "value" counts as a
     * serialization field.
     */
    private static final Class[] PRIMITIVE_CLASSES =
            new Class[] {Boolean.class, Byte.class, Character.class, Double.class, Float.class, Integer.class, Long.class, Short.class};

    /**
     * Process-wide instance, set by the first constructor call; constructing a second instance
     * throws InternalError.
     */
    private static ReflectBackend reflectBackend;

    /**
     * Produces the ReflectAccess object stored in REFLECT_ACCESS. Its only caller is the static
     * initializer.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static Object newReflectAccess() {
            return new ReflectAccess();
        }
    }

    /**
     * It will mangle the unique number within the java.lang.reflect.Proxy class
     */
    public static void initProxyNumberMangling() {
        // Candidates are searched in order: Proxy itself first, then each of its declared nested
        // classes, stopping at the first one that declares nextUniqueNumber.
        ArrayList<Class> list = new ArrayList<>();
        list.add(Proxy.class);
        list.addAll(Arrays.asList(Proxy.class.getDeclaredClasses()));
        Field field = null;
        for (Class c : list) {
            try {
                // Classes without the field throw NoSuchFieldException, which resets field to
                // null. After the loop, field is non-null only if some class declared it.
                field = c.getDeclaredField("nextUniqueNumber");
                field.setAccessible(true);
                // Reading with a null receiver also confirms the field is static and readable
                // before its raw address is taken below.
                field.get(null);
                break;
            } catch (NoSuchFieldException e) {
                field = null;
            } catch (IllegalAccessException e) {
                VMLog.__assert(false, e);
                break;
            }
        }

        // No candidate declared the field, so the counter cannot be located and initialization
        // fails with InternalError.
        if (field == null) {
            VMLog.__assert(false, "Unable to initialize number mangling of java.lang.reflect.Proxy class");
            throw new InternalError();
        }
        VMLog.debug(LogCategory.PROXY_MANGLE, "Detected number field=" + field);

        // Writes go through the static base and offset, so they work whatever the field's
        // modifiers are.
        Object base = UnsafeUtils.staticFieldBase(field);
        long offset = UnsafeUtils.staticFieldOffset(field);
        // Two layouts are handled: a primitive long, written with putLong, or an AtomicLong holder
        // whose value is set. Either way the counter becomes Long.MIN_VALUE, so numbers handed out
        // afterwards start there and stay negative instead of starting near zero.
        if (field.getType() == long.class) {
            VMLog.debug(LogCategory.PROXY_MANGLE, "Previous number value=" + UnsafeUtils.getLong(base, offset));
            UnsafeUtils.putLong(base, offset, Long.MIN_VALUE);
            VMLog.debug(LogCategory.PROXY_MANGLE, "Mangled number value=" + UnsafeUtils.getLong(base, offset));
        } else if (field.getType() == AtomicLong.class) {
            AtomicLong atomicLong = (AtomicLong) UnsafeUtils.getObject(base, offset);
            VMLog.debug(LogCategory.PROXY_MANGLE, "Previous number value=" + atomicLong);
            atomicLong.set(Long.MIN_VALUE);
            VMLog.debug(LogCategory.PROXY_MANGLE, "Mangled number value=" + atomicLong);
        } else {
            // Any other field type is unsupported and ends initialization with InternalError.
            VMLog.__assert(false, "Unknown field type=" + field.getType());
            throw new InternalError();
        }
    }

    /**
     * The class's loader must be a ClassLoaderBackend, otherwise the cast throws
     * ClassCastException. The backend of that loader's container is returned, or null after a
     * failed assertion if the container has none.
     */
    public static ReflectBackend attachToPrime(Class c) {
        ContainerReference cref = ((ClassLoaderBackend) c.getClassLoader()).getContainerReference();
        if (cref.dereference().getReflectBackend() != null) {
            return cref.dereference().getReflectBackend();
        }
        VMLog.__assert(false, "shouldn't happen");
        return null;
    }


    private ReflectionGuestAccessor guestAccessor;

    /**
     * First non-null assignment wins. Later calls are ignored while an accessor is set, so the
     * accessor cannot be replaced once installed.
     */
    public void setGuestAccessor(ReflectionGuestAccessor ra) {
        if (this.guestAccessor == null) {
            this.guestAccessor = ra;
        }
    }

    static Object getLangReflectAccess() {
        return REFLECT_ACCESS;
    }

    private final ContainerReference containerReference;
    private final GuestReflectionFilter guestReflectionFilter;

    private GuestRecompiler recompiler;

    /**
     * Construction is refused if a process-wide instance already exists or the container already
     * has a backend. The static field is set before the instance fields below are assigned.
     */
    public ReflectBackend(ContainerReference cref) {
        if (reflectBackend == null && cref.dereference().getReflectBackend() == null) {
            reflectBackend = this;
        } else {
            VMLog.__assert(false, "illegal state");
            throw new InternalError("Reflection initialization error");
        }
        this.containerReference = cref;
        guestReflectionFilter = new GuestReflectionFilter();
    }

    /**
     * The recompiler is fetched lazily from the container's bootstrap class loader and cached. If
     * that returns null, the field stays null, so the next call asks the loader again.
     */
    public GuestRecompiler getRecompiler() {
        if (recompiler == null) {
            recompiler = containerReference.dereference().getBootstrapClassLoader().getRecompiler();
            if (recompiler == null) {
                VMLog.__assert(false, "should not be null");
            }
        }
        return recompiler;
    }

    /* ----- GUEST REFLECTION FILTER ----- */

    private HashMap<Method, Method> GUEST_TRAPPED_METHODS;
    /**
     * Trap maps key a host member to the guest Method used in its place, and the hidden sets list
     * members never shown to the guest. All six start null, meaning nothing is registered, and are
     * created on first registration.
     */
    private HashMap<Field, Method> GUEST_TRAPPED_FIELDS;
    private HashMap<Constructor, Method> GUEST_TRAPPED_CONSTRUCTORS;

    private HashSet<Field> GUEST_HIDDEN_FIELDS;
    private HashSet<Method> GUEST_HIDDEN_METHODS;
    private HashSet<Constructor> GUEST_HIDDEN_CONSTRUCTORS;

    /**
     * Both arguments arrive as Object and must be a Method. Anything else fails the assertion and
     * throws InternalError.
     */
    public final void addGuestTrappedMethod(Object methodObject, Object trap) {
        if (methodObject instanceof Method &&
                trap instanceof Method) {
            if (GUEST_TRAPPED_METHODS == null) {
                GUEST_TRAPPED_METHODS = new HashMap<>();
            }
            Method guestTrap = ((Method) trap);
            // Made accessible once here, so later invocations of the trap do not depend on its
            // declared access.
            guestTrap.setAccessible(true);
            // HashMap.put lets a second registration for the same method replace the earlier trap.
            GUEST_TRAPPED_METHODS.put(((Method) methodObject),
                    guestTrap);
            VMLog.info(LOG_CATEGORY, "Trapped method " + methodObject + " with " + trap);
        } else {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Reflection intialization error");
        }
    }

    /**
     * Returns null both when no trap of any kind has been registered yet and when this method has
     * none.
     */
    public final Method lookupGuestTrap(Method m) {
        Method trap = null;
        if (GUEST_TRAPPED_METHODS != null) {
            trap = GUEST_TRAPPED_METHODS.get(m);
        }
        return trap;
    }

    /**
     * Same contract as addGuestTrappedMethod: the key must be a Field, the trap a Method, and a
     * repeat registration overwrites the earlier trap.
     */
    public final void addGuestTrappedField(Object fieldObject, Object trap) {
        if (fieldObject instanceof Field &&
                trap instanceof Method) {
            if (GUEST_TRAPPED_FIELDS == null) {
                GUEST_TRAPPED_FIELDS = new HashMap<>();
            }
            Method guestTrap = ((Method) trap);
            guestTrap.setAccessible(true);
            GUEST_TRAPPED_FIELDS.put(((Field) fieldObject),
                    guestTrap);
            VMLog.info(LOG_CATEGORY, "Trapped field " + fieldObject + " with " + trap);
        } else {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Reflection initialization error");
        }
    }

    public final Method lookupGuestTrap(Field field) {
        Method trap = null;
        if (GUEST_TRAPPED_FIELDS != null) {
            trap = GUEST_TRAPPED_FIELDS.get(field);
        }
        return trap;
    }

    /**
     * The key must be a Constructor and the trap a Method. A trapped constructor later gets a
     * backend even if it is hidden or would otherwise be rejected.
     */
    public final void addGuestTrappedConstructor(Object constructorObject, Object trap) {
        if (constructorObject instanceof Constructor &&
                trap instanceof Method) {
            if (GUEST_TRAPPED_CONSTRUCTORS == null) {
                GUEST_TRAPPED_CONSTRUCTORS = new HashMap<>();
            }
            Method guestTrap = ((Method) trap);
            guestTrap.setAccessible(true);
            GUEST_TRAPPED_CONSTRUCTORS.put(((Constructor) constructorObject),
                    guestTrap);
            VMLog.info(LOG_CATEGORY, "Trapped constructor " + constructorObject + " with " + trap);
        } else {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Reflection initialization error");
        }
    }

    public final Method lookupGuestTrap(Constructor c) {
        Method trap = null;
        if (GUEST_TRAPPED_CONSTRUCTORS != null) {
            trap = GUEST_TRAPPED_CONSTRUCTORS.get(c);
        }
        return trap;
    }

    /**
     * Adding a field already in the set has no further effect. Hiding is checked first in
     * isAllowedField, so even fields declared by this container can be hidden.
     */
    public final void addGuestHiddenField(Object fieldObject) {
        if (fieldObject instanceof Field) {
            if (GUEST_HIDDEN_FIELDS == null) {
                GUEST_HIDDEN_FIELDS = new HashSet<>();
            }
            GUEST_HIDDEN_FIELDS.add(((Field)fieldObject));
            VMLog.info(LOG_CATEGORY, "Hidden field " + fieldObject);
        } else {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Reflection initialization error");
        }
    }

    /**
     * Hidden methods are rejected by isAllowedMethod before any container or kernel check runs.
     */
    public final void addGuestHiddenMethod(Object methodObject) {
        if (methodObject instanceof Method) {
            if (GUEST_HIDDEN_METHODS == null) {
                GUEST_HIDDEN_METHODS = new HashSet<>();
            }
            GUEST_HIDDEN_METHODS.add(((Method)methodObject));
            VMLog.info(LOG_CATEGORY, "Hidden method " + methodObject);
        } else {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Reflection initialization error");
        }
    }

    /**
     * Hidden constructors are rejected by isAllowedConstructor before the class loader check runs.
     */
    public final void addGuestHiddenConstructor(Object constructorObject) {
        if (constructorObject instanceof Constructor) {
            if (GUEST_HIDDEN_CONSTRUCTORS == null) {
                GUEST_HIDDEN_CONSTRUCTORS = new HashSet<>();
            }
            GUEST_HIDDEN_CONSTRUCTORS.add(((Constructor) constructorObject));
            VMLog.info(LOG_CATEGORY, "Hidden constructor " + constructorObject);
        } else {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Reflection initialization error");
        }
    }



    /**
     * Only methods of Serializable declaring classes qualify. The matches are
     * readObject(ObjectInputStream), writeObject(ObjectOutputStream), and the no-argument
     * readResolve, writeReplace and readObjectNoData. For example, a private
     * readObject(ObjectInputStream) of a Serializable kernel class returns true. Return types are
     * not checked.
     */
    private static final boolean
    isSerializationMethod(Class declaringClass, Method method) {
        if (SERIALIZABLE_class.isAssignableFrom(declaringClass)) {
            Class[] argumentTypes = method.getParameterTypes();
            int argNum = argumentTypes.length;
            if (argNum == 1) {
                String name = method.getName();
                Class c = argumentTypes[0];
                return (c == OBJECTINPUTSTREAM_class && name.equals("readObject")) ||
                        (c == OBJECTOUTPUTSTREAM_class && name.equals("writeObject"));
            } else if (argNum == 0) {
                String name = method.getName();
                return name.equals("readResolve") || name.equals("writeReplace") || name.equals("readObjectNoData");
            }
        }
        return false;
    }

    /**
     * Any no-argument constructor qualifies when the declaring class is Serializable or is
     * AbstractStringBuilder. A constructor with parameters never does.
     */
    private static final boolean
    isSerializationConstructor(Class declaringClass, Constructor method) {
        if (SERIALIZABLE_class.isAssignableFrom(declaringClass) ||
                ABSTRACT_STRING_BUILDER_CLASS == declaringClass) {
            Class[] argumentTypes = method.getParameterTypes();
            return argumentTypes.length == 0;
        }
        return false;
    }


    /**
     * Static fields qualify only as long serialVersionUID or ObjectStreamField[]
     * serialPersistentFields. Instance fields follow the rules below, checked in order.
     */
    private final boolean isSerializationField(Class declaringClass, Field field) {
        if (SERIALIZABLE_class.isAssignableFrom(declaringClass) ||
                ABSTRACT_STRING_BUILDER_CLASS == declaringClass) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod)) {
                String name = field.getName();
                Class c = field.getType();
                return (c == long.class && name.equals("serialVersionUID")) ||
                        (c == AOBJECTSTREAMFIELD_class && name.equals("serialPersistentFields"));
            } else {
                // Easy cases
                if (declaringClass == StringBuffer.class ||
                        declaringClass == ABSTRACT_STRING_BUILDER_CLASS) {
                    String name = field.getName();
                    return name.equals("count") || name.equals("value") || name.equals("shared");
                } else if (field.getName().equals("value")) {
                    // For example, Integer.value returns true here. A "value" field of a
                    // non-wrapper class continues to the class exclusions below.
                    for (Class c : PRIMITIVE_CLASSES) {
                        if (c == declaringClass) {
                            return true;
                        }
                    }
                }
                // These three classes expose no instance fields through this path even though they
                // are Serializable. String.value can still be admitted by isAllowedField when the
                // string reflection flag is set.
                if (declaringClass == Class.class || declaringClass == String.class ||
                           declaringClass == MethodType.class) {
                    return false;
                }
                // We allow to return private lunicore fields for serialization
                boolean allowed = !Modifier.isTransient(mod);
                // Every other non-transient instance field of a Serializable kernel class is
                // admitted. A transient one is not.
                if (allowed && debugBuild) {
                    VMLog.warn(LogCategory.REFLECT_BACKEND, "Returning private lunicore field for serialization, field=" +
                                                field);
                }
                return allowed;
            }
        }
        return false;
    }


    /**
     * Only the modifiers matter: package-private and private members yield false. The declaring
     * class argument is not consulted.
     */
    private final boolean isPublicOrProtected(Class declaringClass, Member member) {
        int mod = member.getModifiers();
        return (Modifier.isPublic(mod) || Modifier.isProtected(mod));
    }

    /* ---------------------- CONSTRUCTOR METHODS ---------------------- */


    public final boolean isAllowedConstructor(Constructor constructor) {
        // The hidden check comes first so that hiding overrides every rule below, including
        // container ownership.
        if (GUEST_HIDDEN_CONSTRUCTORS != null) {
            if (GUEST_HIDDEN_CONSTRUCTORS.contains(constructor)) {
                return false;
            }
        }

        Class declaringClass = constructor.getDeclaringClass();
        ClassLoader cl = declaringClass.getClassLoader();
        // Unlike methods and fields, ownership is decided by the loader's type rather than by
        // comparing container references. A constructor of a class loaded by any
        // ClassLoaderBackend passes.
        if (cl instanceof ClassLoaderBackend) {
            // Simple application container-declared constructor
            return true;
        } else if (KernelClassVerifier.isKernelClass(declaringClass)) {
            // Constructor is a kernel one
            if (isPublicOrProtected(declaringClass, constructor)) {
                // Public or protected methods are returned
                return true;
            } else if (isSerializationConstructor(declaringClass, constructor)) {
                // And allowed serialization constructors
                return true;
            }
        }
        return false;
    }

    /**
     * The argument must be a Constructor, otherwise the cast throws ClassCastException. A null
     * result means the guest may not see it.
     */
    public final ConstructorBackend newConstructorBackend(Object constructor) {
        return newConstructorBackend(((Constructor) constructor));
    }

    private final ConstructorBackend newConstructorBackend(Constructor constructor) {
        Method trap = lookupGuestTrap(constructor);
        // A registered trap bypasses isAllowedConstructor, so a trapped constructor gets a backend
        // even when hidden or private.
        if (trap != null || isAllowedConstructor(constructor)) {
            return new ConstructorBackend(this, constructor, trap);
        }
        return null;
    }

    public final Object[] getDeclaredConstructorsForGuest(Class declaringClass) {
        TraceReflection.traceGetDeclaredConstructors(declaringClass);
        return GuestReflectionFilter.getDeclaredConstructors(declaringClass);
    }

    public final Object[] getConstructorsForGuest(Class declaringClass) {
        TraceReflection.traceGetConstructors(declaringClass);
        return GuestReflectionFilter.getConstructors(declaringClass);
    }

    /**
     * On a miss, null is returned for classes of this container. For classes of another container
     * or of the host, a constructor with matching parameter type names is looked for instead, and
     * the result still passes through newConstructorBackend.
     */
    public final ConstructorBackend getDeclaredConstructorForGuest(Class c, Class[] parameterTypes) {
        TraceReflection.traceGetDeclaredConstructor(c, parameterTypes);
        Constructor result;
        try {
            result = GuestReflectionFilter.getDeclaredConstructor(c, parameterTypes);
        } catch (NoSuchMethodException e) {
            // See if we can give some slack and support instance methods with equal signature
            ContainerReference cref = ClassBackend.getContainerReferenceFromClass(c);
            if (cref == this.containerReference) {
                // Just same container as this constructor, we can bail out, cause
                // GuestReflectionFilter has a complete knowledge
                return null;
            } else {
                // Here we get a constructor from prime or other container, regardless
                // contract violation. We can only support dynamic linkage if signature
                // matches another method here, when there is no such method - we fail
                Constructor[] constructors = GuestReflectionFilter.getDeclaredConstructors(c);
                result = getConstructorBySignature(constructors, parameterTypes);
                if (result == null) {
                    return null;
                }
            }
        }
        return newConstructorBackend(result);
    }

    /**
     * Same fallback as getDeclaredConstructorForGuest, but over
     * GuestReflectionFilter.getConstructors rather than the declared list.
     */
    public final ConstructorBackend getConstructorForGuest(Class c, Class[] parameterTypes) {
        TraceReflection.traceGetConstructor(c, parameterTypes);
        Constructor result;
        try {
            result = GuestReflectionFilter.getConstructor(c, parameterTypes);
        } catch (NoSuchMethodException e) {
            ContainerReference cref = ClassBackend.getContainerReferenceFromClass(c);
            if (cref == this.containerReference) {
                return null;
            } else {
                Constructor[] constructors = GuestReflectionFilter.getConstructors(c);
                result = getConstructorBySignature(constructors, parameterTypes);
                if (result == null) {
                    return null;
                }
            }
        }
        return newConstructorBackend(result);
    }

    /**
     * The first constructor whose parameter count matches and whose types are identical or share
     * an NSLRManager name wins. For example, a requested String from one loader matches a host
     * String parameter when both names agree. A null requested type matches only a null found
     * type.
     */
    private final Constructor getConstructorBySignature(Constructor[] constructors, Class[] parameterTypes) {
        if (constructors != null) {
            for (Constructor constructor : constructors) {
                Class[] foundTypes = constructor.getParameterTypes();
                boolean match = true;
                if (parameterTypes.length == foundTypes.length) {
                    for (int i = 0; i < parameterTypes.length; i++) {
                        Class c = parameterTypes[i];
                        Class f = foundTypes[i];
                        if (c != f &&
                                // The hack is in usage of getName(), which will resolve prime name correspondence
                                (c == null || !NSLRManager.getName(c).equals(NSLRManager.getName(f)))) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        // Match
                        return constructor;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A found enclosing constructor still goes through newConstructorBackend, so the result can be
     * null even when one exists.
     */
    public final ConstructorBackend getEnclosingConstructorForGuest(Class c) {
        Constructor minusConstructor = GuestReflectionFilter.getEnclosingConstructor(c);
        if (minusConstructor != null) {
            return newConstructorBackend(minusConstructor);
        } else {
            return null;
        }
    }

    /* ------------------------ METHOD METHODS ---------------------- */

    public final boolean isAllowedMethod(Method method) {
        if (GUEST_HIDDEN_METHODS != null) {
            if (GUEST_HIDDEN_METHODS.contains(method)) {
                return false;
            }
        }

        // A null container reference means the class belongs to the host. Any other reference to a
        // foreign container fails the assertion and is rejected.
        Class declaringClass = method.getDeclaringClass();
        ContainerReference cref = ClassBackend.getContainerReferenceFromClass(declaringClass);
        if (cref == containerReference) {
            // Method is declared in the same container as this one
            return true;
        } else if (cref == null) {
            // Method is declared in the host
            if (KernelClassVerifier.isKernelClass(declaringClass)) {
                // It's a kernel class
                if (isPublicOrProtected(declaringClass, method)) {
                    return true;
                } else if (isSerializationMethod(declaringClass, method)) {
                    return true;
                } else if (isAllowedPrivateMethodInJavaLangObject(method)) {
                    return true;
                }
            }
        } else {
            // Method is declared in another container
            VMLog.__assert(false, "not implemented yet");
            return false;
        }
        return false;
    }


    /**
     * Allows the registerNatives and newInstancePrototype methods declared in java.lang.Object.
     */

    private static boolean isAllowedPrivateMethodInJavaLangObject(Method method) {
        // Only two private methods of Object pass: registerNatives() returning void, and
        // newInstancePrototype(Class) returning Object. A newInstancePrototype with any other
        // parameter list is rejected.
        if (method.getDeclaringClass() != Object.class) {
            return false;
        }

        String methodName = method.getName();
        if (methodName.equals("registerNatives") &&
                method.getReturnType() == void.class &&
                method.getParameterTypes().length == 0) {
            return true;
        } else if (methodName.equals("newInstancePrototype") &&
                method.getReturnType() == Object.class) {
            Class[] parameters = method.getParameterTypes();
            return parameters.length == 1 &&
                   parameters[0] == Class.class;
        } else {
            return false;
        }
    }


    /**
     * The argument must be a Method, otherwise the cast throws ClassCastException. A null result
     * means the method is not visible to the guest.
     */
    public final MethodBackend newMethodBackend(Object method) {
        return newMethodBackend(((Method) method));
    }

    private final MethodBackend newMethodBackend(Method method) {
        Method trap = lookupGuestTrap(method);
        // Traps take precedence over the allow rules, as they do for constructors and fields.
        if (trap != null || isAllowedMethod(method)) {
            return new MethodBackend(this, method, trap);
        }
        return null;
    }

    public final Object[] getDeclaredMethodsForGuest(Class declaringClass) {
        TraceReflection.traceGetDeclaredMethods(declaringClass);
        return GuestReflectionFilter.getDeclaredMethods(declaringClass);
    }

    public final Object[] getMethodsForGuest(Class declaringClass) {
        TraceReflection.traceGetMethods(declaringClass);
        return GuestReflectionFilter.getMethods(declaringClass);
    }

    /**
     * On a miss, a class of this container yields null. For another container, the declared
     * methods are searched by name and parameter type names, and the match still passes through
     * newMethodBackend.
     */
    public final MethodBackend getDeclaredMethodForGuest(Class c, String name, Class[] parameterTypes) {
        TraceReflection.traceGetDeclaredMethod(c, name, parameterTypes);
        // See if we can give some slack and support instance methods with equal signature
        Method result;
        try {
            result = GuestReflectionFilter.getDeclaredMethod(c, name, parameterTypes);
        } catch (NoSuchMethodException e) {
            ContainerReference cref = ClassBackend.getContainerReferenceFromClass(c);
            if (cref == this.containerReference) {
                return null;
            } else {
                Method[] methods = GuestReflectionFilter.getDeclaredMethods(c);
                result = getMethodBySignature(methods, name, parameterTypes);
                if (result == null) {
                    return null;
                }
            }
        }
        return newMethodBackend(result);
    }

    /**
     * Same as getDeclaredMethodForGuest, but the fallback searches
     * GuestReflectionFilter.getMethods rather than the declared methods.
     */
    public final MethodBackend getMethodForGuest(Class c, String name, Class[] parameterTypes) {
        TraceReflection.traceGetMethod(c, name, parameterTypes);
        Method result;
        try {
            result = GuestReflectionFilter.getMethod(c, name, parameterTypes);
        } catch (NoSuchMethodException e) {
            ContainerReference cref = ClassBackend.getContainerReferenceFromClass(c);
            if (cref == this.containerReference) {
                return null;
            } else {
                Method[] methods = GuestReflectionFilter.getMethods(c);
                result = getMethodBySignature(methods, name, parameterTypes);
                if (result == null) {
                    return null;
                }
            }
        }
        return newMethodBackend(result);
    }

    /**
     * The name must be equal, then the parameter count, then each type must be identical or share
     * an NSLRManager name. The first method in array order that passes is returned.
     */
    private final Method getMethodBySignature(Method[] methods, String name, Class[] parameterTypes) {
        if (methods != null) {
            for (Method method : methods) {
                if (name.equals(method.getName())) {
                    Class[] foundTypes = method.getParameterTypes();
                    boolean match = true;
                    if (parameterTypes.length == foundTypes.length) {
                        for (int i = 0; i < parameterTypes.length; i++) {
                            Class c = parameterTypes[i];
                            Class f = foundTypes[i];
                            if (c != f && !NSLRManager.getName(c).equals(NSLRManager.getName(f))) {
                                match = false;
                                break;
                            }
                        }
                        if (match) {
                            // Match
                            return method;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The enclosing method is filtered through newMethodBackend, so a rejected method yields null
     * just like a missing one.
     */
    public final MethodBackend getEnclosingMethodForGuest(Class c) {
        Method minusMethod = GuestReflectionFilter.getEnclosingMethod(c);
        if (minusMethod != null) {
            return newMethodBackend(minusMethod);
        } else {
            return null;
        }
    }

    /* ------------------------ FIELD METHODS ---------------------- */

    public final boolean isAllowedField(Field field) {
        // Mirrors isAllowedMethod: hidden set first, then this container, then kernel host
        // classes, with foreign containers rejected after an assertion.
        if (GUEST_HIDDEN_FIELDS != null) {
            if (GUEST_HIDDEN_FIELDS.contains(field)) {
                return false;
            }
        }

        Class declaringClass = field.getDeclaringClass();
        ContainerReference cref = ClassBackend.getContainerReferenceFromClass(declaringClass);
        if (cref == containerReference) {
            return true;
        } else if (cref == null) {
            // Host declared guest facade
            if (KernelClassVerifier.isKernelClass(declaringClass)) {
                // Kernel fields pass if public or protected, if they are serialization fields, or,
                // when the flag is set, if they are String.value.
                if (isPublicOrProtected(declaringClass, field)) {
                    return true;
                } else if (isSerializationField(declaringClass, field)) {
                    return true;
                } else if (ALLOW_STRING_REFLECTION && declaringClass == String.class && field.getName().equals("value")) {
                    return true;
                }
            }
        } else {
            // Other container
            VMLog.__assert(false, "not implemented yet");
            return false;
        }
        return false;
    }

    public final FieldBackend newFieldBackend(Object field) {
        return newFieldBackend(((Field) field));
    }

    /**
     * A trap lets the field through regardless of the allow rules. The backend is built with the
     * third argument false and the trap, which may be null.
     */
    private final FieldBackend newFieldBackend(Field field) {
        Method trap = lookupGuestTrap(field);
        if (trap != null || isAllowedField(field)) {
            return new FieldBackend(this, field, false, trap);
        }
        return null;
    }

    /**
     * On a miss, a class of this container yields null. Otherwise the public field list is
     * searched by name alone, and the result still goes through newFieldBackend.
     */
    public final FieldBackend getFieldForGuest(Class c, String name) {
        TraceReflection.traceGetField(c, name);
        Field result;
        try {
            result = GuestReflectionFilter.getField(c, name);
        } catch (NoSuchFieldException e) {
            ContainerReference cref = ClassBackend.getContainerReferenceFromClass(c);
            if (cref == this.containerReference) {
                return null;
            } else {
                Field[] fields = GuestReflectionFilter.getFields(c);
                result = getFieldBySignature(fields, name);
                if (result == null) {
                    return null;
                }
            }
        }
        return newFieldBackend(result);
    }

    /**
     * Same fallback as getFieldForGuest, but over the declared fields of the class.
     */
    public final FieldBackend getDeclaredFieldForGuest(Class c, String name) {
        TraceReflection.traceGetDeclaredField(c, name);
        Field result;
        try {
            result = GuestReflectionFilter.getDeclaredField(c, name);
        } catch (NoSuchFieldException e) {
            ContainerReference cref = ClassBackend.getContainerReferenceFromClass(c);
            if (cref == this.containerReference) {
                return null;
            } else {
                Field[] fields = GuestReflectionFilter.getDeclaredFields(c);
                result = getFieldBySignature(fields, name);
                if (result == null) {
                    return null;
                }
            }
        }
        return newFieldBackend(result);
    }

    public final Object[] getDeclaredFieldsForGuest(Class declaringClass) {
        TraceReflection.traceGetDeclaredFields(declaringClass);
        return GuestReflectionFilter.getDeclaredFields(declaringClass);
    }

    public final Object[] getFieldsForGuest(Class declaringClass) {
        TraceReflection.traceGetFields(declaringClass);
        return GuestReflectionFilter.getFields(declaringClass);
    }

    /**
     * Only the name is compared, so the first field in array order with that name is returned,
     * whatever its type.
     */
    private final Field getFieldBySignature(Field[] fields, String name) {
        if (fields != null) {
            for (Field field : fields) {
                if (name.equals(field.getName())) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Uses the instance filter, whereas the member lookups above call GuestReflectionFilter's
     * static methods.
     */
    public Class[] getClassesForGuest(Class c) {
        return guestReflectionFilter.getClasses(c);
    }

    public Class[] getDeclaredClassesForGuest(Class c) {
        return guestReflectionFilter.getDeclaredClasses(c);
    }

    /**
     * Returns ReflectionUtils' declared methods directly. No hidden-set, trap or allow check is
     * applied here.
     */
    public final Object[] getDeclaredMethodsUNSAFE(Class c) {
        return ReflectionUtils.getDeclaredMethodsUnsafe(c);
    }

    public static ReflectBackend getReflectBackend() {
        return reflectBackend;
    }

    /**
     * Throws InternalError if setGuestAccessor was never called with a non-null value.
     */
    public ReflectionGuestAccessor getGuestAccessor() {
        if (guestAccessor != null) {
            return guestAccessor;
        }
        VMLog.__assert(false, "should not happen");
        throw new InternalError("Reflection error");
    }

    /**
     * Creates a Field through NEW_FIELD with REFLECT_ACCESS as the receiver and wraps it without a
     * trap lookup or allow check. A warning is logged on every call.
     */
    public final FieldBackend newFieldBackend(Class declaringClass, String name, Class type,
                                              int modifiers, int slot, String signature,
                                              byte[] annotations) throws NoSuchFieldException {

        VMLog.warn(LOG_CATEGORY, "TODO: This method is potentially unsafe for guest code to call, investigate who is calling this and why");
        Field field = NEW_FIELD.invoke(
                REFLECT_ACCESS,
                declaringClass, name, type, modifiers, slot, signature, annotations);
        return new FieldBackend(this, field, false, null);
    }

    static {
        try {
            // Built once here through the nested accessor, before the optional class lookup, so a
            // failure to create it aborts initialization as well.
            REFLECT_ACCESS = PrivilegedAccessor.newReflectAccess();

            // java.lang.AbstractStringBuilder does not exist on some platforms
            Class c = null;
            try {
                // Passing a null loader and false looks the class up through the bootstrap loader
                // without initializing it. A ClassNotFoundException leaves the field null.
                c = Class.forName("java.lang.AbstractStringBuilder", false, null);
            } catch (ClassNotFoundException e) {
            }
            ABSTRACT_STRING_BUILDER_CLASS = c;
        } catch (Throwable e) {
            // Any failure is reported to the reflection self-test if enabled. InternalError then
            // makes class initialization fail, so no instance can run with unset statics.
            BuiltInSelfTest.REFLECTION.failIfEnabled(e);

            VMLog.__assert(false, e);
            throw new InternalError("Reflection initialization error\n" + e.getMessage());
        }
    }
}
