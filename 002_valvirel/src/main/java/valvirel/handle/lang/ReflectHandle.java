package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import valvirel.handle.lang.reflect.ConstructorHooks;
import valvirel.handle.lang.reflect.FieldHooks;
import valvirel.handle.lang.reflect.MethodHooks;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.lang.ClassBackend;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.ExecutableBackend;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.lang.reflect.ReflectionGuestAccessor;

/**
 * Guest side of reflection: makes guest Field, Method and Constructor objects from their
 * backends, and hands the hooks the container's ReflectBackend, the ClassData of a class and the
 * hidden and trapped member registration.
 */
@Inaccessible
public final class ReflectHandle {

    /**
     * The ReflectBackend of the container that loaded this class. It gets the guest accessor
     * below, through which the host makes and reads guest reflection objects.
     */
    private static final ReflectBackend attachedBackend = ReflectBackend.attachToPrime(ReflectHandle.class);

    static {
        attachedBackend.setGuestAccessor(new GuestAccessor());
    }

    private ReflectHandle() {
    }

    public static ReflectBackend getAttachedBackend() {
        return attachedBackend;
    }

    /**
     * The ClassData of a class from a ClassLoaderBackend, or null for any other class.
     */
    public static ClassData getClassData(Class clazz) {
        ClassLoaderBackend loader = ClassBackend.getClassLoaderBackendFromClass(clazz);
        return loader == null ? null : loader.getClassData(clazz);
    }

    public static Field newField(FieldBackend backend) {
        return FieldHooks.newField(backend);
    }

    public static Method newMethod(MethodBackend backend) {
        return MethodHooks.newMethod(backend);
    }

    public static Constructor newConstructor(ConstructorBackend backend) {
        return ConstructorHooks.newConstructor(backend);
    }

    public static MethodBackend getMethodBackend(Method method) {
        return MethodHooks.getAttachedBackend(method);
    }

    /**
     * ReflectAccess.newField: the backend builds the field from the given values.
     */
    public static Field newField(Class declaringClass, String name, Class type, int modifiers, int slot,
            String signature, byte[] annotations) {
        try {
            return newField(attachedBackend.newFieldBackend(declaringClass, name, type, modifiers, slot, signature, annotations));
        } catch (NoSuchFieldException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * ReflectAccess.newMethod: the method of that name and parameter types declared by the class,
     * as the guest may see it, or null if it has none.
     */
    public static Method newMethod(Class declaringClass, String name, Class[] parameterTypes, Class returnType,
            Class[] checkedExceptions, int modifiers, int slot, String signature, byte[] annotations,
            byte[] parameterAnnotations, byte[] annotationDefault) {
        MethodBackend backend = attachedBackend.getDeclaredMethodForGuest(declaringClass, name, parameterTypes);
        return backend == null ? null : newMethod(backend);
    }

    /**
     * ReflectAccess.newConstructor: the constructor with those parameter types declared by the
     * class, as the guest may see it, or null if it has none.
     */
    public static Constructor newConstructor(Class declaringClass, Class[] parameterTypes, Class[] checkedExceptions,
            int modifiers, int slot, String signature, byte[] annotations, byte[] parameterAnnotations) {
        ConstructorBackend backend = attachedBackend.getDeclaredConstructorForGuest(declaringClass, parameterTypes);
        return backend == null ? null : newConstructor(backend);
    }

    /**
     * The methods the class declares, as guest Methods; those the guest may not see are left out.
     */
    public static Method[] getDeclaredMethods(Class clazz) {
        return toGuestMethods(attachedBackend.getDeclaredMethodsForGuest(clazz));
    }

    /**
     * The public methods of the class and its supertypes, as guest Methods.
     */
    public static Method[] getMethods(Class clazz) {
        return toGuestMethods(attachedBackend.getMethodsForGuest(clazz));
    }

    private static Method[] toGuestMethods(Object[] methods) {
        List<Method> result = new ArrayList<Method>(methods.length);
        for (Object method : methods) {
            MethodBackend backend = attachedBackend.newMethodBackend(method);
            if (backend != null) {
                result.add(newMethod(backend));
            }
        }
        return result.toArray(new Method[result.size()]);
    }

    public static void addHiddenField(Object field) {
        attachedBackend.addGuestHiddenField(field);
    }

    public static void addHiddenMethod(Object method) {
        attachedBackend.addGuestHiddenMethod(method);
    }

    public static void addHiddenConstructor(Object constructor) {
        attachedBackend.addGuestHiddenConstructor(constructor);
    }

    public static void addTrappedField(Object field, Object trap) {
        attachedBackend.addGuestTrappedField(field, trap);
    }

    public static void addTrappedMethod(Object method, Object trap) {
        attachedBackend.addGuestTrappedMethod(method, trap);
    }

    public static void addTrappedConstructor(Object constructor, Object trap) {
        attachedBackend.addGuestTrappedConstructor(constructor, trap);
    }

    /**
     * Wraps backends in guest reflection objects and reads the backends behind them, for the host.
     */
    @Inaccessible
    private static final class GuestAccessor extends ReflectionGuestAccessor {

        @Override
        public Object newGuestField(Object backend) {
            return newField((FieldBackend) backend);
        }

        @Override
        public Object newGuestMethod(Object backend) {
            return newMethod((MethodBackend) backend);
        }

        @Override
        public Object newGuestConstructor(Object backend) {
            return newConstructor((ConstructorBackend) backend);
        }

        @Override
        public FieldBackend getFieldBackend(Object logic) {
            return FieldHooks.getAttachedBackend((Field) logic);
        }

        @Override
        public MethodBackend getMethodBackend(Object logic) {
            return MethodHooks.getAttachedBackend((Method) logic);
        }

        @Override
        public ConstructorBackend getConstructorBackend(Object logic) {
            return ConstructorHooks.getAttachedBackend((Constructor) logic);
        }

        @Override
        public ExecutableBackend getExecutableBackend(Object logic) {
            return logic instanceof Method ? (ExecutableBackend) getMethodBackend(logic)
                    : (ExecutableBackend) getConstructorBackend(logic);
        }
    }
}
