/*
 * Replaces the factory and accessor methods of the JDK's internal java.lang.reflect.ReflectAccess
 * with static hooks, each bound to one JVM method descriptor by @MethodHookFor. The newField,
 * newMethod and newConstructor hooks ignore the Tag and receiver and forward their arguments to
 * ReflectHandle, passing null where a shorter descriptor carries no generic signature or
 * annotation data. The constructor and executable getters instead read data back from an existing
 * reflective object through MethodAccess fields created when the class initializes. Each factory
 * has up to three descriptor shapes, and the jre attribute of the annotation chooses which one
 * applies.
 */
package valvirel.handle.lang;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.MethodAccess;

import sun.reflect.ConstructorAccessor;
import sun.reflect.MethodAccessor;

@Inaccessible
public final class ReflectAccessHooks {

    private static final MethodAccess<String> CONSTRUCTOR_GET_SIGNATURE = new MethodAccess<>(BuiltInSelfTest.REFLECTION,
            "java/lang/reflect/Constructor.getSignature()Ljava/lang/String;");

    private static final MethodAccess<Integer> CONSTRUCTOR_GET_SLOT = new MethodAccess<>(BuiltInSelfTest.REFLECTION,
            "java/lang/reflect/Constructor.getSlot()I");

    /**
     * This field and the next two are declared with the raw MethodAccess type, so invoke yields an
     * Object and each caller casts it to byte[]; a result of any other type would fail with
     * ClassCastException at that cast.
     */
    private static final MethodAccess CONSTRUCTOR_GET_RAW_ANNOTATIONS = new MethodAccess(BuiltInSelfTest.REFLECTION,
            "java/lang/reflect/Constructor.getRawAnnotations()[B");

    private static final MethodAccess CONSTRUCTOR_GET_RAW_PARAMETER_ANNOTATIONS = new MethodAccess(BuiltInSelfTest.REFLECTION,
            "java/lang/reflect/Constructor.getRawParameterAnnotations()[B");

    /**
     * The method is resolved on Executable, the common superclass of Method and Constructor, so a
     * single accessor serves both kinds of executable.
     */
    private static final MethodAccess EXECUTABLE_GET_TYPE_ANNOTATION_TYPES = new MethodAccess(BuiltInSelfTest.REFLECTION,
            "java/lang/reflect/Executable.getTypeAnnotationBytes()[B");

    /**
     * Default shape, with no jre attribute: the slot is an int, and the generic signature string
     * and the raw annotation bytes are handed to ReflectHandle unchanged.
     */
    @MethodHookFor(method = "java/lang/reflect/ReflectAccess.newField(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;IILjava/lang/String;[B)Ljava/lang/reflect/Field;")
    public static Field newField(Tag tag, Object _this, Class declaringClass,
            String name, Class type, int modifiers, int slot,
            String signature, byte[] annotations) {
        return ReflectHandle.newField(declaringClass, name, type,
                modifiers, slot,
                signature, annotations);
    }

    /**
     * Same factory for the JRE variants listed in jre, whose descriptor types the slot as long (J
     * rather than I). The cast keeps only the low 32 bits, so a slot of 7L arrives as 7, while
     * values above Integer.MAX_VALUE wrap.
     */
    @MethodHookFor(
            method = "java/lang/reflect/ReflectAccess.newField(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;IJLjava/lang/String;[B)Ljava/lang/reflect/Field;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6})
    public static Field newField_j9(Tag tag, Object _this, Class declaringClass,
            String name, Class type, int modifiers, long slot,
            String signature, byte[] annotations) {
        return ReflectHandle.newField(declaringClass, name, type,
                modifiers, (int) slot,
                signature, annotations);
    }

    /**
     * Shortest descriptor, bound to JREInfo.ANY_4, which has no signature or annotation arguments.
     * It passes null for both, so ReflectHandle receives the same seven-argument call as the other
     * two shapes.
     */
    @MethodHookFor(method = "java/lang/reflect/ReflectAccess.newField(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;II)Ljava/lang/reflect/Field;", jre = JREInfo.ANY_4)
    public static Field newField(Tag tag, Object _this, Class declaringClass,
            String name, Class type, int modifiers, int slot) {
        return ReflectHandle.newField(declaringClass, name, type,
                modifiers, slot,
                null, null);
    }

    /**
     * Method counterpart of the field hook. It adds parameter types, a return type, checked
     * exceptions and three raw byte arrays (annotations, parameter annotations, annotation
     * default), all forwarded in descriptor order.
     */
    @MethodHookFor(
            method = "java/lang/reflect/ReflectAccess.newMethod(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;Ljava/lang/Class;[Ljava/lang/Class;IILjava/lang/String;[B[B[B)Ljava/lang/reflect/Method;")
    public static Method newMethod(Tag tag, Object _this, Class declaringClass,
            String name, Class[] parameterTypes, Class returnType,
            Class[] checkedExceptions, int modifiers, int slot,
            String signature, byte[] annotations, byte[] parameterAnnotations,
            byte[] annotationDefault) {
        return ReflectHandle.newMethod(declaringClass, name,
                parameterTypes, returnType,
                checkedExceptions, modifiers,
                slot, signature,
                annotations, parameterAnnotations,
                annotationDefault);
    }

    /**
     * Long-slot form for the JREs listed in jre, narrowed to int in the same way as newField_j9.
     */
    @MethodHookFor(
            method = "java/lang/reflect/ReflectAccess.newMethod(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;Ljava/lang/Class;[Ljava/lang/Class;IJLjava/lang/String;[B[B[B)Ljava/lang/reflect/Method;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6})
    public static Method newMethod_j9(Tag tag, Object _this, Class declaringClass,
            String name, Class[] parameterTypes, Class returnType,
            Class[] checkedExceptions, int modifiers, long slot,
            String signature, byte[] annotations, byte[] parameterAnnotations,
            byte[] annotationDefault) {
        return ReflectHandle.newMethod(declaringClass, name,
                parameterTypes, returnType,
                checkedExceptions, modifiers,
                (int) slot, signature,
                annotations, parameterAnnotations,
                annotationDefault);
    }

    /**
     * The ANY_4 shape lacks the four trailing arguments, so signature and all three annotation
     * arrays reach ReflectHandle as null.
     */
    @MethodHookFor(
            method = "java/lang/reflect/ReflectAccess.newMethod(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;Ljava/lang/Class;[Ljava/lang/Class;II)Ljava/lang/reflect/Method;",
            jre = JREInfo.ANY_4)
    public static Method newMethod(Tag tag, Object _this, Class declaringClass,
            String name, Class[] parameterTypes, Class returnType,
            Class[] checkedExceptions,
            int modifiers, int slot) {
        return ReflectHandle.newMethod(declaringClass, name,
                parameterTypes, returnType,
                checkedExceptions, modifiers,
                slot, null,
                null, null,
                null);
    }

    /**
     * Constructors have no name or return type, and they carry two annotation arrays instead of
     * three, with no annotation default.
     */
    @MethodHookFor(method = "java/lang/reflect/ReflectAccess.newConstructor(Ljava/lang/Class;[Ljava/lang/Class;[Ljava/lang/Class;IILjava/lang/String;[B[B)Ljava/lang/reflect/Constructor;")
    public static Constructor newConstructor(Tag tag, Object _this, Class declaringClass,
            Class[] parameterTypes, Class[] checkedExceptions,
            int modifiers, int slot,
            String signature, byte[] annotations, byte[] parameterAnnotations) {
        return ReflectHandle.newConstructor(declaringClass,
                parameterTypes, checkedExceptions,
                modifiers, slot,
                signature, annotations,
                parameterAnnotations);
    }

    /**
     * Long-slot form for the JREs listed in jre, with the slot cast to int before delegation.
     */
    @MethodHookFor(
            method = "java/lang/reflect/ReflectAccess.newConstructor(Ljava/lang/Class;[Ljava/lang/Class;[Ljava/lang/Class;IJLjava/lang/String;[B[B)Ljava/lang/reflect/Constructor;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6})
    public static Constructor newConstructor_j9(Tag tag, Object _this, Class declaringClass,
            Class[] parameterTypes, Class[] checkedExceptions,
            int modifiers, long slot,
            String signature, byte[] annotations, byte[] parameterAnnotations) {
        return ReflectHandle.newConstructor(declaringClass,
                parameterTypes, checkedExceptions,
                modifiers, (int) slot,
                signature, annotations,
                parameterAnnotations);
    }

    /**
     * The ANY_4 shape passes null for the signature and both annotation arrays.
     */
    @MethodHookFor(
            method = "java/lang/reflect/ReflectAccess.newConstructor(Ljava/lang/Class;[Ljava/lang/Class;[Ljava/lang/Class;II)Ljava/lang/reflect/Constructor;",
            jre = JREInfo.ANY_4)
    public static Constructor newConstructor(Tag tag, Object _this, Class declaringClass,
            Class[] parameterTypes, Class[] checkedExceptions,
            int modifiers, int slot) {
        return ReflectHandle.newConstructor(declaringClass,
                parameterTypes, checkedExceptions,
                modifiers, slot,
                null, null,
                null);
    }

    @MethodHookFor(method = "java/lang/reflect/ReflectAccess.getMethodAccessor(Ljava/lang/reflect/Method;)Lsun/reflect/MethodAccessor;")
    public static MethodAccessor getMethodAccessor(Tag tag, Object _this, Method method) {
        VMLog.__assert(false, "ReflectAccess.getMethodAccessor()"
                + " not yet implemented, returning null");
        return null;
    }

    @MethodHookFor(method = "java/lang/reflect/ReflectAccess.setMethodAccessor(Ljava/lang/reflect/Method;Lsun/reflect/MethodAccessor;)V")
    public static void setMethodAccessor(Tag tag, Object _this, Method method, MethodAccessor accessor) {
        VMLog.__assert(false, "ReflectAccess.setMethodAccessor()"
                + " not yet implemented");
    }

    @MethodHookFor(method = "java/lang/reflect/ReflectAccess.getConstructorAccessor(Ljava/lang/reflect/Constructor;)Lsun/reflect/ConstructorAccessor;")
    public static ConstructorAccessor getConstructorAccessor(Tag tag, Object _this, Constructor c) {
        VMLog.__assert(false, "ReflectAccess.getConstructorAccessor()"
                + " not yet implemented, returning null");
        return null;
    }

    @MethodHookFor(method = "java/lang/reflect/ReflectAccess.setConstructorAccessor(Ljava/lang/reflect/Constructor;Lsun/reflect/ConstructorAccessor;)V")
    public static void setConstructorAccessor(Tag tag, Object _this, Constructor c, ConstructorAccessor ca) {
        VMLog.__assert(false, "ReflectAccess.setConstructorAccessor()"
                + " not yet implemented");
    }

    /**
     * This is the reverse of the newConstructor hooks: it reads the slot back from an existing
     * Constructor through the getSlot accessor, using the int-returning invoke.
     */
    @MethodHookFor(method = "java/lang/reflect/ReflectAccess.getConstructorSlot(Ljava/lang/reflect/Constructor;)I")
    public static int getConstructorSlot(Tag tag, Object _this, Constructor c) {
        return CONSTRUCTOR_GET_SLOT.invokeInt(c);
    }

    /**
     * Returns the constructor's generic signature string through the getSignature accessor.
     */
    @MethodHookFor(method = "java/lang/reflect/ReflectAccess.getConstructorSignature(Ljava/lang/reflect/Constructor;)Ljava/lang/String;")
    public static String getConstructorSignature(Tag tag, Object _this, Constructor c) {
        return CONSTRUCTOR_GET_SIGNATURE.invokeString(c);
    }

    /**
     * Returns the constructor's raw annotation bytes, unparsed, through getRawAnnotations.
     */
    @MethodHookFor(method = "java/lang/reflect/ReflectAccess.getConstructorAnnotations(Ljava/lang/reflect/Constructor;)[B")
    public static byte[] getConstructorAnnotations(Tag tag, Object _this, Constructor c) {
        return (byte[])CONSTRUCTOR_GET_RAW_ANNOTATIONS.invoke(c);
    }

    /**
     * Returns the raw parameter-annotation bytes, using the same cast pattern as
     * getConstructorAnnotations.
     */
    @MethodHookFor(method = "java/lang/reflect/ReflectAccess.getConstructorParameterAnnotations(Ljava/lang/reflect/Constructor;)[B")
    public static byte[] getConstructorParameterAnnotations(Tag tag, Object _this, Constructor c) {
        return (byte[])CONSTRUCTOR_GET_RAW_PARAMETER_ANNOTATIONS.invoke(c);
    }

    /**
     * The executable arrives typed as Object and is handed to the Executable-level accessor as it
     * stands, so Method and Constructor instances both go through this one hook.
     */
    @MethodHookFor(method = "java/lang/reflect/ReflectAccess.getExecutableTypeAnnotationBytes(Ljava/lang/reflect/Executable;)[B")
    public static byte[] getExecutableTypeAnnotationBytes(Tag tag, Object _this, Object executable) {
        return (byte[])EXECUTABLE_GET_TYPE_ANNOTATION_TYPES.invoke(executable);
    }

    @MethodHookFor(method = "java/lang/reflect/ReflectAccess.copyField(Ljava/lang/reflect/Field;)Ljava/lang/reflect/Field;")
    public static Field copyField(Tag tag, Object _this, Field f) {
        VMLog.__assert(false, "ReflectAccess.copyField("
                + ") not yet implemented, returning null");
        return null;
    }

    @MethodHookFor(method = "java/lang/reflect/ReflectAccess.copyMethod(Ljava/lang/reflect/Method;)Ljava/lang/reflect/Method;")
    public static Method copyMethod(Tag tag, Object _this, Method m) {
        VMLog.__assert(false, "ReflectAccess.copyMethod("
                + ") not yet implemented, returning null");
        return null;
    }

    @MethodHookFor(method = "java/lang/reflect/ReflectAccess.copyConstructor(Ljava/lang/reflect/Constructor;)Ljava/lang/reflect/Constructor;")
    public static Constructor copyConstructor(Tag tag, Object _this, Constructor c) {
        VMLog.__assert(false, "ReflectAccess.copyConstructor("
                + ") not yet implemented, returning null");
        return null;
    }


}
