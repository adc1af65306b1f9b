/*
 * Declares static methods that each carry an InvokeHookFor annotation, which names one JDK method
 * by internal class name, method name and JVM descriptor, together with a list of JREInfo values.
 * Each body only throws NoSuchMethodError, with a message equal to the annotation's method string.
 * Hook signatures follow the descriptor. A hook for an instance method takes the receiver as an
 * extra leading parameter, while a hook for a static method keeps just the descriptor's arguments.
 * Types such as Module, MethodHandle, VarHandle, Stream, Optional and the TypeDescriptor types are
 * declared as Object or Object[] in the hook signatures. The hooks share no state and do not call
 * one another, so no call order applies.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;

// Hooks for library methods that are missing on the listed JREs; each call fails with NoSuchMethodError.
@Inaccessible
public final class UnsupportedLunicoreHooks {

	/**
	 * since() is an instance method of the annotation type with descriptor ()Ljava/lang/String;,
	 * so it takes no arguments and returns String. The hook therefore has a single Object
	 * parameter for the receiver. The JRE list runs from ANY_4 to ANY_8.
	 */
	@InvokeHookFor(
			method = "java/lang/Deprecated.since()Ljava/lang/String;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static String Deprecated_since(Object object) {
		// The message is the annotation's method string copied verbatim. When either string is
		// edited, the other must be changed with it so the error names the matched method.
		throw new NoSuchMethodError("java/lang/Deprecated.since()Ljava/lang/String;");
	}

	/**
	 * The descriptor ()Z means no arguments and a boolean result, so the hook returns boolean. The
	 * receiver again arrives as a plain Object.
	 */
	@InvokeHookFor(
			method = "java/lang/Deprecated.forRemoval()Z",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static boolean Deprecated_forRemoval(Object object) {
		throw new NoSuchMethodError("java/lang/Deprecated.forRemoval()Z");
	}

	/**
	 * This is the only hook whose receiver is typed as java.util.Enumeration. It returns a raw
	 * Iterator, matching the descriptor's return type.
	 */
	@InvokeHookFor(
			method = "java/util/Enumeration.asIterator()Ljava/util/Iterator;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Iterator asIterator(Enumeration object) {
		// The error is raised before the Enumeration is touched, so none of its elements are
		// consumed.
		throw new NoSuchMethodError("java/util/Enumeration.asIterator()Ljava/util/Iterator;");
	}

	@InvokeHookFor(
			method = "java/lang/Boolean.hashCode(Z)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Boolean_hashCode(boolean object) {
		throw new NoSuchMethodError("java/lang/Boolean.hashCode(Z)I");
	}

	/**
	 * The descriptor (ZZ)Z maps to two boolean parameters in descriptor order and a boolean
	 * result.
	 */
	@InvokeHookFor(
			method = "java/lang/Boolean.logicalAnd(ZZ)Z",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static boolean Boolean_logicalAnd(boolean object1, boolean object2) {
		throw new NoSuchMethodError("java/lang/Boolean.logicalAnd(ZZ)Z");
	}

	/**
	 * Both values are plain arguments, so the caller evaluates both before the error is raised,
	 * unlike the short-circuit operator.
	 */
	@InvokeHookFor(
			method = "java/lang/Boolean.logicalOr(ZZ)Z",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static boolean Boolean_logicalOr(boolean object1, boolean object2) {
		// Because the body never reads its arguments, the order and values of the two booleans
		// have no effect on the outcome.
		throw new NoSuchMethodError("java/lang/Boolean.logicalOr(ZZ)Z");
	}

	/**
	 * The hook has the same (ZZ)Z shape as the logicalAnd and logicalOr hooks and the same JRE
	 * list of ANY_4 to ANY_7.
	 */
	@InvokeHookFor(
			method = "java/lang/Boolean.logicalXor(ZZ)Z",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static boolean Boolean_logicalXor(boolean object1, boolean object2) {
		throw new NoSuchMethodError("java/lang/Boolean.logicalXor(ZZ)Z");
	}

	/**
	 * In the descriptor, B is byte, so the hook takes one byte and declares an int return.
	 */
	@InvokeHookFor(
			method = "java/lang/Byte.hashCode(B)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Byte_hashCode(byte object) {
		throw new NoSuchMethodError("java/lang/Byte.hashCode(B)I");
	}

	/**
	 * The hook computes nothing, so a caller expecting 255 for the byte -1 receives the error
	 * instead.
	 */
	@InvokeHookFor(
			method = "java/lang/Byte.toUnsignedInt(B)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Byte_toUnsignedInt(byte object) {
		throw new NoSuchMethodError("java/lang/Byte.toUnsignedInt(B)I");
	}

	/**
	 * In (B)J, J is long, so this variant declares a long return where the toUnsignedInt hook
	 * declares an int.
	 */
	@InvokeHookFor(
			method = "java/lang/Byte.toUnsignedLong(B)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Byte_toUnsignedLong(byte object) {
		throw new NoSuchMethodError("java/lang/Byte.toUnsignedLong(B)J");
	}

	/**
	 * In the descriptor, C is char, so the hook takes one char and declares an int return.
	 */
	@InvokeHookFor(
			method = "java/lang/Character.hashCode(C)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Character_hashCode(char object) {
		throw new NoSuchMethodError("java/lang/Character.hashCode(C)I");
	}

	/**
	 * This is the first hook whose JRE list holds only ANY_4. The TypeVariable[] result is
	 * declared as Object[].
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getTypeParameters()[Ljava/lang/reflect/TypeVariable;",
			jre = {JREInfo.ANY_4}
	)
	public static Object[] Class_getTypeParameters(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getTypeParameters()[Ljava/lang/reflect/TypeVariable;");
	}

	/**
	 * The descriptor's java/lang/reflect/Type result is declared as Object, and the receiver is
	 * typed as a raw Class.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getGenericSuperclass()Ljava/lang/reflect/Type;",
			jre = {JREInfo.ANY_4}
	)
	public static Object Class_getGenericSuperclass(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getGenericSuperclass()Ljava/lang/reflect/Type;");
	}

	/**
	 * The Type[] result is declared as Object[], and the JRE list is again ANY_4 alone.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getGenericInterfaces()[Ljava/lang/reflect/Type;",
			jre = {JREInfo.ANY_4}
	)
	public static Object[] Class_getGenericInterfaces(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getGenericInterfaces()[Ljava/lang/reflect/Type;");
	}

	/**
	 * Two Class parameters appear: the first is the receiver and the second is the annotation type
	 * from the descriptor's (Ljava/lang/Class;).
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;",
			jre = {JREInfo.ANY_4}
	)
	public static Object Class_getAnnotation(Class object, Class object1) {
		throw new NoSuchMethodError("java/lang/Class.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
	}

	/**
	 * The Annotation[] result is declared as Object[], and only the Class receiver is passed.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getAnnotations()[Ljava/lang/annotation/Annotation;",
			jre = {JREInfo.ANY_4}
	)
	public static Object[] Class_getAnnotations(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getAnnotations()[Ljava/lang/annotation/Annotation;");
	}

	/**
	 * The descriptor ()Z gives a boolean result with only the Class receiver as a parameter.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.isAnnotation()Z",
			jre = {JREInfo.ANY_4}
	)
	public static boolean Class_isAnnotation(Class object) {
		throw new NoSuchMethodError("java/lang/Class.isAnnotation()Z");
	}

	/**
	 * This hook has the same shape as the isAnnotation hook: a Class receiver and a boolean
	 * return, listed for ANY_4 only.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.isSynthetic()Z",
			jre = {JREInfo.ANY_4}
	)
	public static boolean Class_isSynthetic(Class object) {
		throw new NoSuchMethodError("java/lang/Class.isSynthetic()Z");
	}

	/**
	 * The reflective Method result is declared as Object, and the hook has a single Class
	 * parameter.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getEnclosingMethod()Ljava/lang/reflect/Method;",
			jre = {JREInfo.ANY_4}
	)
	public static Object Class_getEnclosingMethod(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getEnclosingMethod()Ljava/lang/reflect/Method;");
	}

	/**
	 * The Constructor result is declared as Object, and the JRE list holds ANY_4 alone.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getEnclosingConstructor()Ljava/lang/reflect/Constructor;",
			jre = {JREInfo.ANY_4}
	)
	public static Object Class_getEnclosingConstructor(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getEnclosingConstructor()Ljava/lang/reflect/Constructor;");
	}

	/**
	 * The hook takes only the Class receiver, and its JRE list holds ANY_4 alone.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getEnclosingClass()Ljava/lang/Class;",
			jre = {JREInfo.ANY_4}
	)
	public static Object Class_getEnclosingClass(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getEnclosingClass()Ljava/lang/Class;");
	}

	/**
	 * The descriptor ()Ljava/lang/String; has no arguments, so the Class receiver is the only
	 * parameter.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getSimpleName()Ljava/lang/String;",
			jre = {JREInfo.ANY_4}
	)
	public static Object Class_getSimpleName(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getSimpleName()Ljava/lang/String;");
	}

	/**
	 * This hook has the same signature shape as the getSimpleName hook, differing only in the
	 * descriptor string it names.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getCanonicalName()Ljava/lang/String;",
			jre = {JREInfo.ANY_4}
	)
	public static Object Class_getCanonicalName(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getCanonicalName()Ljava/lang/String;");
	}

	/**
	 * The descriptor ()Z gives a boolean result, and the Class receiver is the only parameter.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.isAnonymousClass()Z",
			jre = {JREInfo.ANY_4}
	)
	public static boolean Class_isAnonymousClass(Class object) {
		throw new NoSuchMethodError("java/lang/Class.isAnonymousClass()Z");
	}

	/**
	 * The hook takes the Class receiver and returns boolean, listed for ANY_4 only.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.isLocalClass()Z",
			jre = {JREInfo.ANY_4}
	)
	public static boolean Class_isLocalClass(Class object) {
		throw new NoSuchMethodError("java/lang/Class.isLocalClass()Z");
	}

	/**
	 * This hook has the same shape as the isLocalClass and isAnonymousClass hooks: a Class
	 * receiver and a boolean return.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.isMemberClass()Z",
			jre = {JREInfo.ANY_4}
	)
	public static boolean Class_isMemberClass(Class object) {
		throw new NoSuchMethodError("java/lang/Class.isMemberClass()Z");
	}

	/**
	 * The hook takes the Class receiver and returns boolean, for ANY_4 only.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.isEnum()Z",
			jre = {JREInfo.ANY_4}
	)
	public static boolean Class_isEnum(Class object) {
		throw new NoSuchMethodError("java/lang/Class.isEnum()Z");
	}

	/**
	 * The descriptor's return [Ljava/lang/Object; is an Object array, so the Object[] return type
	 * matches it directly.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getEnumConstants()[Ljava/lang/Object;",
			jre = {JREInfo.ANY_4}
	)
	public static Object[] Class_getEnumConstants(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getEnumConstants()[Ljava/lang/Object;");
	}

	/**
	 * The receiver is the target Class and the second parameter is the value to cast, following
	 * the descriptor's (Ljava/lang/Object;).
	 */
	@InvokeHookFor(
			method = "java/lang/Class.cast(Ljava/lang/Object;)Ljava/lang/Object;",
			jre = {JREInfo.ANY_4}
	)
	public static Object Class_cast(Class object, Object object1) {
		// Even when the value is null, which the library cast would accept, this body throws the
		// error.
		throw new NoSuchMethodError("java/lang/Class.cast(Ljava/lang/Object;)Ljava/lang/Object;");
	}

	/**
	 * The first Class parameter is the receiver and the second is the requested superclass
	 * argument.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.asSubclass(Ljava/lang/Class;)Ljava/lang/Class;",
			jre = {JREInfo.ANY_4}
	)
	public static Object Class_asSubclass(Class object, Class object1) {
		throw new NoSuchMethodError("java/lang/Class.asSubclass(Ljava/lang/Class;)Ljava/lang/Class;");
	}

	/**
	 * The descriptor (Ljava/lang/Class;)Z gives a Class receiver, a Class argument and a boolean
	 * result.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.isAnnotationPresent(Ljava/lang/Class;)Z",
			jre = {JREInfo.ANY_4}
	)
	public static boolean Class_isAnnotationPresent(Class object, Class object1) {
		throw new NoSuchMethodError("java/lang/Class.isAnnotationPresent(Ljava/lang/Class;)Z");
	}

	/**
	 * Class.forName here is static and takes (Module, String). The Module is typed Object, and the
	 * descriptor's parameter list separates this overload from forName(String).
	 */
	@InvokeHookFor(
			method = "java/lang/Class.forName(Ljava/lang/Module;Ljava/lang/String;)Ljava/lang/Class;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Class Class_forName(Object object, String object1) {
		throw new NoSuchMethodError("java/lang/Class.forName(Ljava/lang/Module;Ljava/lang/String;)Ljava/lang/Class;");
	}

	/**
	 * The Module result is declared as Object, and the JRE list extends to ANY_8.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getModule()Ljava/lang/Module;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object Class_getModule(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getModule()Ljava/lang/Module;");
	}

	/**
	 * The Annotation[] result is declared as Object[], and the JRE list holds ANY_4 alone.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;",
			jre = {JREInfo.ANY_4}
	)
	public static Object[] Class_getDeclaredAnnotations(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;");
	}

	/**
	 * The JRE list widens to ANY_4 through ANY_7, and the String result is declared directly.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.toGenericString()Ljava/lang/String;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static String Class_toGenericString(Class object) {
		throw new NoSuchMethodError("java/lang/Class.toGenericString()Ljava/lang/String;");
	}

	/**
	 * The descriptor takes no arguments and returns String, so the Class receiver is the only
	 * parameter.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getTypeName()Ljava/lang/String;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static String Class_getTypeName(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getTypeName()Ljava/lang/String;");
	}

	/**
	 * The receiver comes first and the annotation Class second. The Annotation[] result is
	 * declared as Object[].
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object[] Class_getAnnotationsByType(Class object, Class object1) {
		throw new NoSuchMethodError("java/lang/Class.getAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
	}

	/**
	 * This hook has the same parameter pair as getAnnotationsByType but returns a single Object
	 * rather than an array.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getDeclaredAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object Class_getDeclaredAnnotation(Class object, Class object1) {
		throw new NoSuchMethodError("java/lang/Class.getDeclaredAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
	}

	/**
	 * The descriptor has the same shape as getAnnotationsByType, and the JRE list is ANY_4 through
	 * ANY_7.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getDeclaredAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object[] Class_getDeclaredAnnotationsByType(Class object, Class object1) {
		throw new NoSuchMethodError("java/lang/Class.getDeclaredAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
	}

	/**
	 * The AnnotatedType result is declared as Object, and the only parameter is the Class
	 * receiver.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getAnnotatedSuperclass()Ljava/lang/reflect/AnnotatedType;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object Class_getAnnotatedSuperclass(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getAnnotatedSuperclass()Ljava/lang/reflect/AnnotatedType;");
	}

	/**
	 * The AnnotatedType[] result is declared as Object[], and the JRE list is ANY_4 through ANY_7.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getAnnotatedInterfaces()[Ljava/lang/reflect/AnnotatedType;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object[] Class_getAnnotatedInterfaces(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getAnnotatedInterfaces()[Ljava/lang/reflect/AnnotatedType;");
	}

	/**
	 * In the internal name TypeDescriptor$OfField, the $ marks a nested type. The hook returns
	 * Object for it.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.componentType()Ljava/lang/invoke/TypeDescriptor$OfField;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object Class_componentType(Class object) {
		throw new NoSuchMethodError("java/lang/Class.componentType()Ljava/lang/invoke/TypeDescriptor$OfField;");
	}

	/**
	 * This hook has the same shape as the componentType hook: a Class receiver and an Object
	 * result, listed through ANY_8.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.arrayType()Ljava/lang/invoke/TypeDescriptor$OfField;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object Class_arrayType(Class object) {
		throw new NoSuchMethodError("java/lang/Class.arrayType()Ljava/lang/invoke/TypeDescriptor$OfField;");
	}

	/**
	 * The RecordComponent[] result is declared as Object[], and the JRE list runs from ANY_4 to
	 * ANY_8.
	 */
	@InvokeHookFor(
			method = "java/lang/Class.getRecordComponents()[Ljava/lang/reflect/RecordComponent;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object[] Class_getRecordComponents(Class object) {
		throw new NoSuchMethodError("java/lang/Class.getRecordComponents()[Ljava/lang/reflect/RecordComponent;");
	}

	/**
	 * In the descriptor, D is double, so the hook takes one double and returns boolean.
	 */
	@InvokeHookFor(
			method = "java/lang/Double.isFinite(D)Z",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static boolean Double_isFinite(double object) {
		throw new NoSuchMethodError("java/lang/Double.isFinite(D)Z");
	}

	/**
	 * The hook takes one double and returns int, and as a static method it has no receiver
	 * parameter.
	 */
	@InvokeHookFor(
			method = "java/lang/Double.hashCode(D)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Double_hashCode(double object) {
		throw new NoSuchMethodError("java/lang/Double.hashCode(D)I");
	}

	/**
	 * The descriptor (DD)D maps to two double parameters and a double result.
	 */
	@InvokeHookFor(
			method = "java/lang/Double.sum(DD)D",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static double Double_sum(double object1, double object2) {
		// Inputs such as NaN or infinities make no difference, because the body throws before any
		// arithmetic.
		throw new NoSuchMethodError("java/lang/Double.sum(DD)D");
	}

	/**
	 * The hook has the same (DD)D shape as the sum hook and the same ANY_4 to ANY_7 list.
	 */
	@InvokeHookFor(
			method = "java/lang/Double.max(DD)D",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static double Double_max(double object1, double object2) {
		throw new NoSuchMethodError("java/lang/Double.max(DD)D");
	}

	/**
	 * This mirrors the max hook exactly, with only the method name in the descriptor changed.
	 */
	@InvokeHookFor(
			method = "java/lang/Double.min(DD)D",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static double Double_min(double object1, double object2) {
		throw new NoSuchMethodError("java/lang/Double.min(DD)D");
	}

	/**
	 * This is an instance method, so the first Object is the receiver and the second is the
	 * MethodHandles$Lookup argument.
	 */
	@InvokeHookFor(
			method = "java/lang/Double.resolveConstantDesc(Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/Object;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object Double_resolveConstantDesc(Object object, Object object1) {
		throw new NoSuchMethodError("java/lang/Double.resolveConstantDesc(Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/Object;");
	}

	/**
	 * In the descriptor, F is float, so the hook takes one float and returns boolean.
	 */
	@InvokeHookFor(
			method = "java/lang/Float.isFinite(F)Z",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static boolean Float_isFinite(float object) {
		throw new NoSuchMethodError("java/lang/Float.isFinite(F)Z");
	}

	/**
	 * The hook takes one float and returns int, with no receiver parameter because the method is
	 * static.
	 */
	@InvokeHookFor(
			method = "java/lang/Float.hashCode(F)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Float_hashCode(float object) {
		throw new NoSuchMethodError("java/lang/Float.hashCode(F)I");
	}

	/**
	 * The descriptor (FF)F maps to two float parameters and a float result.
	 */
	@InvokeHookFor(
			method = "java/lang/Float.sum(FF)F",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static float Float_sum(float object1, float object2) {
		throw new NoSuchMethodError("java/lang/Float.sum(FF)F");
	}

	/**
	 * The hook has the same (FF)F shape and JRE list as the sum hook.
	 */
	@InvokeHookFor(
			method = "java/lang/Float.max(FF)F",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static float Float_max(float object1, float object2) {
		throw new NoSuchMethodError("java/lang/Float.max(FF)F");
	}

	/**
	 * This mirrors the max hook, with only min in the descriptor.
	 */
	@InvokeHookFor(
			method = "java/lang/Float.min(FF)F",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static float Float_min(float object1, float object2) {
		throw new NoSuchMethodError("java/lang/Float.min(FF)F");
	}

	/**
	 * The first parameter is the receiver and the second stands for the MethodHandles$Lookup
	 * argument.
	 */
	@InvokeHookFor(
			method = "java/lang/Float.resolveConstantDesc(Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/Object;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object Float_resolveConstantDesc(Object object0, Object object) {
		throw new NoSuchMethodError("java/lang/Float.resolveConstantDesc(Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/Object;");
	}

	/**
	 * Decoding (JI)Ljava/lang/String; gives a long, then an int, then a String result, which is
	 * exactly the hook's (long, int) signature and String return.
	 */
	@InvokeHookFor(
			method = "java/lang/Long.toUnsignedString(JI)Ljava/lang/String;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static String Long_toUnsignedString(long object, int object1) {
		throw new NoSuchMethodError("java/lang/Long.toUnsignedString(JI)Ljava/lang/String;");
	}

	/**
	 * This hook shares its Java name with the two-argument hook above. The one-long parameter list
	 * keeps the overloads apart, just as the descriptors differ.
	 */
	@InvokeHookFor(
			method = "java/lang/Long.toUnsignedString(J)Ljava/lang/String;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static String Long_toUnsignedString(long object) {
		throw new NoSuchMethodError("java/lang/Long.toUnsignedString(J)Ljava/lang/String;");
	}

	/**
	 * The descriptor (Ljava/lang/String;I)J gives a String, an int and a long result.
	 */
	@InvokeHookFor(
			method = "java/lang/Long.parseUnsignedLong(Ljava/lang/String;I)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Long_parseUnsignedLong(String object, int object1) {
		throw new NoSuchMethodError("java/lang/Long.parseUnsignedLong(Ljava/lang/String;I)J");
	}

	/**
	 * This is the single-String overload, separated from the hook above by its parameter count.
	 */
	@InvokeHookFor(
			method = "java/lang/Long.parseUnsignedLong(Ljava/lang/String;)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Long_parseUnsignedLong(String object) {
		throw new NoSuchMethodError("java/lang/Long.parseUnsignedLong(Ljava/lang/String;)J");
	}

	/**
	 * The hook takes one long and returns int, and as a static method it has no receiver
	 * parameter.
	 */
	@InvokeHookFor(
			method = "java/lang/Long.hashCode(J)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Long_hashCode(long object) {
		throw new NoSuchMethodError("java/lang/Long.hashCode(J)I");
	}

	@InvokeHookFor(
			method = "java/lang/Long.compareUnsigned(JJ)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Long_compareUnsigned(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/Long.compareUnsigned(JJ)I");
	}

	/**
	 * With a zero divisor the caller still gets NoSuchMethodError rather than ArithmeticException,
	 * because the body never divides.
	 */
	@InvokeHookFor(
			method = "java/lang/Long.divideUnsigned(JJ)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Long_divideUnsigned(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/Long.divideUnsigned(JJ)J");
	}

	/**
	 * As with divideUnsigned, the divisor is never inspected, so zero produces the same error.
	 */
	@InvokeHookFor(
			method = "java/lang/Long.remainderUnsigned(JJ)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Long_remainderUnsigned(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/Long.remainderUnsigned(JJ)J");
	}

	/**
	 * The descriptor (JJ)J gives two long parameters and a long result.
	 */
	@InvokeHookFor(
			method = "java/lang/Long.sum(JJ)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Long_sum(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/Long.sum(JJ)J");
	}

	/**
	 * This hook has the same shape as the sum hook, differing only in the method name.
	 */
	@InvokeHookFor(
			method = "java/lang/Long.max(JJ)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Long_max(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/Long.max(JJ)J");
	}

	/**
	 * This mirrors the max hook with the name min.
	 */
	@InvokeHookFor(
			method = "java/lang/Long.min(JJ)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Long_min(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/Long.min(JJ)J");
	}

	/**
	 * The first Object parameter is the receiver and the second is the Lookup. The JRE list
	 * reaches ANY_8.
	 */
	@InvokeHookFor(
			method = "java/lang/Long.resolveConstantDesc(Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/Object;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object Long_resolveConstantDesc(Object object0, Object object) {
		throw new NoSuchMethodError("java/lang/Long.resolveConstantDesc(Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/Object;");
	}

	/**
	 * On an int overflow such as Integer.MAX_VALUE plus 1, the caller sees NoSuchMethodError
	 * instead of ArithmeticException.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.addExact(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Math_addExact(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/Math.addExact(II)I");
	}

	/**
	 * This is the long overload. Java tells it apart from the int hook by parameter types,
	 * matching (JJ)J against (II)I.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.addExact(JJ)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Math_addExact(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/Math.addExact(JJ)J");
	}

	@InvokeHookFor(
			method = "java/lang/Math.subtractExact(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Math_subtractExact(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/Math.subtractExact(II)I");
	}

	/**
	 * This is the long form of subtractExact, selected by its (long, long) parameters.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.subtractExact(JJ)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Math_subtractExact(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/Math.subtractExact(JJ)J");
	}

	/**
	 * Inputs that would overflow, such as 65536 times 65536, still lead only to NoSuchMethodError.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.multiplyExact(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Math_multiplyExact(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/Math.multiplyExact(II)I");
	}

	/**
	 * This is the long overload of multiplyExact, matching (JJ)J.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.multiplyExact(JJ)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Math_multiplyExact(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/Math.multiplyExact(JJ)J");
	}

	/**
	 * The single int parameter follows (I)I, so the hook takes one argument and no receiver.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.incrementExact(I)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Math_incrementExact(int object) {
		throw new NoSuchMethodError("java/lang/Math.incrementExact(I)I");
	}

	/**
	 * This is the long overload, taking one long and returning a long.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.incrementExact(J)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Math_incrementExact(long object) {
		throw new NoSuchMethodError("java/lang/Math.incrementExact(J)J");
	}

	/**
	 * The hook takes one int, with a descriptor of (I)I.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.decrementExact(I)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Math_decrementExact(int object) {
		throw new NoSuchMethodError("java/lang/Math.decrementExact(I)I");
	}

	/**
	 * This is the long overload of decrementExact.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.decrementExact(J)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Math_decrementExact(long object) {
		throw new NoSuchMethodError("java/lang/Math.decrementExact(J)J");
	}

	/**
	 * Even Integer.MIN_VALUE, the one int whose negation overflows, receives the same error as any
	 * other value.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.negateExact(I)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Math_negateExact(int object) {
		throw new NoSuchMethodError("java/lang/Math.negateExact(I)I");
	}

	/**
	 * This is the long form of negateExact, matching (J)J.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.negateExact(J)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Math_negateExact(long object) {
		throw new NoSuchMethodError("java/lang/Math.negateExact(J)J");
	}

	@InvokeHookFor(
			method = "java/lang/Math.toIntExact(J)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Math_toIntExact(long object) {
		throw new NoSuchMethodError("java/lang/Math.toIntExact(J)I");
	}

	/**
	 * For -7 and 2, the library floor division would give -4, but this body returns nothing and
	 * throws.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.floorDiv(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Math_floorDiv(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/Math.floorDiv(II)I");
	}

	/**
	 * This is the long overload of floorDiv, distinguished by its (long, long) parameters.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.floorDiv(JJ)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Math_floorDiv(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/Math.floorDiv(JJ)J");
	}

	@InvokeHookFor(
			method = "java/lang/Math.floorMod(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Math_floorMod(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/Math.floorMod(II)I");
	}

	/**
	 * This is the long overload of floorMod, matching (JJ)J.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.floorMod(JJ)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Math_floorMod(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/Math.floorMod(JJ)J");
	}

	/**
	 * The hook takes one double and returns double, per (D)D.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.nextDown(D)D",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static double Math_nextDown(double object) {
		throw new NoSuchMethodError("java/lang/Math.nextDown(D)D");
	}

	/**
	 * This is the float overload of nextDown. Java separates it from the double hook by parameter
	 * type.
	 */
	@InvokeHookFor(
			method = "java/lang/Math.nextDown(F)F",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static float Math_nextDown(float object) {
		throw new NoSuchMethodError("java/lang/Math.nextDown(F)F");
	}

	/**
	 * The StrictMath hooks repeat the Math hooks' signatures but name java/lang/StrictMath as the
	 * owner in the descriptor.
	 */
	@InvokeHookFor(
			method = "java/lang/StrictMath.addExact(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int StrictMath_addExact(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/StrictMath.addExact(II)I");
	}

	/**
	 * This is the long overload of StrictMath.addExact.
	 */
	@InvokeHookFor(
			method = "java/lang/StrictMath.addExact(JJ)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long StrictMath_addExact(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/StrictMath.addExact(JJ)J");
	}

	/**
	 * The hook takes two ints and returns an int, per (II)I.
	 */
	@InvokeHookFor(
			method = "java/lang/StrictMath.subtractExact(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int StrictMath_subtractExact(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/StrictMath.subtractExact(II)I");
	}

	/**
	 * This is the long overload, matching (JJ)J.
	 */
	@InvokeHookFor(
			method = "java/lang/StrictMath.subtractExact(JJ)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long StrictMath_subtractExact(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/StrictMath.subtractExact(JJ)J");
	}

	/**
	 * The hook takes two ints and returns an int, for ANY_4 through ANY_7.
	 */
	@InvokeHookFor(
			method = "java/lang/StrictMath.multiplyExact(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int StrictMath_multiplyExact(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/StrictMath.multiplyExact(II)I");
	}

	/**
	 * This is the long overload of StrictMath.multiplyExact.
	 */
	@InvokeHookFor(
			method = "java/lang/StrictMath.multiplyExact(JJ)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long StrictMath_multiplyExact(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/StrictMath.multiplyExact(JJ)J");
	}

	@InvokeHookFor(
			method = "java/lang/StrictMath.toIntExact(J)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int StrictMath_toIntExact(long object) {
		throw new NoSuchMethodError("java/lang/StrictMath.toIntExact(J)I");
	}

	/**
	 * The hook takes two ints and returns an int, with no divisor check.
	 */
	@InvokeHookFor(
			method = "java/lang/StrictMath.floorDiv(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int StrictMath_floorDiv(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/StrictMath.floorDiv(II)I");
	}

	/**
	 * This is the long overload of StrictMath.floorDiv.
	 */
	@InvokeHookFor(
			method = "java/lang/StrictMath.floorDiv(JJ)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long StrictMath_floorDiv(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/StrictMath.floorDiv(JJ)J");
	}

	/**
	 * The hook takes two ints and returns an int.
	 */
	@InvokeHookFor(
			method = "java/lang/StrictMath.floorMod(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int StrictMath_floorMod(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/StrictMath.floorMod(II)I");
	}

	/**
	 * This is the long overload of StrictMath.floorMod.
	 */
	@InvokeHookFor(
			method = "java/lang/StrictMath.floorMod(JJ)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long StrictMath_floorMod(long object1, long object2) {
		throw new NoSuchMethodError("java/lang/StrictMath.floorMod(JJ)J");
	}

	/**
	 * The hook takes one double and returns double.
	 */
	@InvokeHookFor(
			method = "java/lang/StrictMath.nextDown(D)D",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static double StrictMath_nextDown(double object) {
		throw new NoSuchMethodError("java/lang/StrictMath.nextDown(D)D");
	}

	/**
	 * This is the float overload of StrictMath.nextDown.
	 */
	@InvokeHookFor(
			method = "java/lang/StrictMath.nextDown(F)F",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static float StrictMath_nextDown(float object) {
		throw new NoSuchMethodError("java/lang/StrictMath.nextDown(F)F");
	}

	/**
	 * A varargs parameter appears in the descriptor as an array, here [Ljava/lang/CharSequence;.
	 * The hook therefore takes a CharSequence[].
	 */
	@InvokeHookFor(
			method = "java/lang/String.join(Ljava/lang/CharSequence;[Ljava/lang/CharSequence;)Ljava/lang/String;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static String String_join(CharSequence object, CharSequence[] object1) {
		throw new NoSuchMethodError("java/lang/String.join(Ljava/lang/CharSequence;[Ljava/lang/CharSequence;)Ljava/lang/String;");
	}

	/**
	 * The Stream result is declared as Object, and the receiver is typed Object instead of String.
	 */
	@InvokeHookFor(
			method = "java/lang/String.lines()Ljava/util/stream/Stream;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object String_lines(Object object) {
		throw new NoSuchMethodError("java/lang/String.lines()Ljava/util/stream/Stream;");
	}

	/**
	 * The Iterable argument is typed Object. In a direct Java call with a CharSequence[], the
	 * array overload above is chosen because it is more specific.
	 */
	@InvokeHookFor(
			method = "java/lang/String.join(Ljava/lang/CharSequence;Ljava/lang/Iterable;)Ljava/lang/String;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static String String_join(CharSequence object, Object object1) {
		throw new NoSuchMethodError("java/lang/String.join(Ljava/lang/CharSequence;Ljava/lang/Iterable;)Ljava/lang/String;");
	}

	/**
	 * The IntStream result is declared as Object, and the JRE list stops at ANY_7.
	 */
	@InvokeHookFor(
			method = "java/lang/String.chars()Ljava/util/stream/IntStream;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object String_chars(Object object) {
		throw new NoSuchMethodError("java/lang/String.chars()Ljava/util/stream/IntStream;");
	}

	/**
	 * This hook has the same shape as the chars hook, with codePoints in the descriptor.
	 */
	@InvokeHookFor(
			method = "java/lang/String.codePoints()Ljava/util/stream/IntStream;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object String_codePoints(Object object) {
		throw new NoSuchMethodError("java/lang/String.codePoints()Ljava/util/stream/IntStream;");
	}

	/**
	 * The JRE list holds only ANY_4 and ANY_5, the shortest list after the ANY_4-only hooks. The
	 * receiver is typed String and the Charset argument Object.
	 */
	@InvokeHookFor(
			method = "java/lang/String.getBytes(Ljava/nio/charset/Charset;)[B",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5}
	)
	public static byte[] String_getBytes(String object1, Object object2) {
		throw new NoSuchMethodError("java/lang/String.getBytes(Ljava/nio/charset/Charset;)[B");
	}

	/**
	 * The first parameter is the String receiver and the second the Lookup, both typed Object.
	 */
	@InvokeHookFor(
			method = "java/lang/String.resolveConstantDesc(Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/Object;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object String_resolveConstantDesc(Object object0, Object object) {
		throw new NoSuchMethodError("java/lang/String.resolveConstantDesc(Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/Object;");
	}

	/**
	 * In the descriptor, S is short, so the hook takes one short and returns int.
	 */
	@InvokeHookFor(
			method = "java/lang/Short.hashCode(S)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Short_hashCode(short object) {
		throw new NoSuchMethodError("java/lang/Short.hashCode(S)I");
	}

	/**
	 * The hook takes one short and returns an int, per (S)I.
	 */
	@InvokeHookFor(
			method = "java/lang/Short.toUnsignedInt(S)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Short_toUnsignedInt(short object) {
		throw new NoSuchMethodError("java/lang/Short.toUnsignedInt(S)I");
	}

	/**
	 * This variant returns long, per (S)J.
	 */
	@InvokeHookFor(
			method = "java/lang/Short.toUnsignedLong(S)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Short_toUnsignedLong(short object) {
		throw new NoSuchMethodError("java/lang/Short.toUnsignedLong(S)J");
	}

	/**
	 * The descriptor (II)Ljava/lang/String; gives two ints and a String result.
	 */
	@InvokeHookFor(
			method = "java/lang/Integer.toUnsignedString(II)Ljava/lang/String;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static String Integer_toUnsignedString(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/Integer.toUnsignedString(II)Ljava/lang/String;");
	}

	/**
	 * This is the single-int overload, told apart from the hook above by its parameter count.
	 */
	@InvokeHookFor(
			method = "java/lang/Integer.toUnsignedString(I)Ljava/lang/String;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static String Integer_toUnsignedString(int object) {
		throw new NoSuchMethodError("java/lang/Integer.toUnsignedString(I)Ljava/lang/String;");
	}

	/**
	 * The hook takes a String and an int radix and returns an int.
	 */
	@InvokeHookFor(
			method = "java/lang/Integer.parseUnsignedInt(Ljava/lang/String;I)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Integer_parseUnsignedInt(String object1, int object2) {
		throw new NoSuchMethodError("java/lang/Integer.parseUnsignedInt(Ljava/lang/String;I)I");
	}

	/**
	 * This is the single-String overload, matching (Ljava/lang/String;)I.
	 */
	@InvokeHookFor(
			method = "java/lang/Integer.parseUnsignedInt(Ljava/lang/String;)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Integer_parseUnsignedInt(String object1) {
		throw new NoSuchMethodError("java/lang/Integer.parseUnsignedInt(Ljava/lang/String;)I");
	}

	/**
	 * The hook takes one int and returns an int, with no receiver parameter.
	 */
	@InvokeHookFor(
			method = "java/lang/Integer.hashCode(I)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Integer_hashCode(int object) {
		throw new NoSuchMethodError("java/lang/Integer.hashCode(I)I");
	}

	/**
	 * The hook takes two ints and returns an int, per (II)I.
	 */
	@InvokeHookFor(
			method = "java/lang/Integer.compareUnsigned(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Integer_compareUnsigned(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/Integer.compareUnsigned(II)I");
	}

	/**
	 * The descriptor (I)J widens one int to a long result.
	 */
	@InvokeHookFor(
			method = "java/lang/Integer.toUnsignedLong(I)J",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static long Integer_toUnsignedLong(int object) {
		throw new NoSuchMethodError("java/lang/Integer.toUnsignedLong(I)J");
	}

	/**
	 * A zero divisor still yields NoSuchMethodError, because no division is attempted.
	 */
	@InvokeHookFor(
			method = "java/lang/Integer.divideUnsigned(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Integer_divideUnsigned(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/Integer.divideUnsigned(II)I");
	}

	/**
	 * As with divideUnsigned, the divisor is never inspected.
	 */
	@InvokeHookFor(
			method = "java/lang/Integer.remainderUnsigned(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Integer_remainderUnsigned(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/Integer.remainderUnsigned(II)I");
	}

	/**
	 * The hook takes two ints and returns an int.
	 */
	@InvokeHookFor(
			method = "java/lang/Integer.sum(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Integer_sum(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/Integer.sum(II)I");
	}

	/**
	 * This hook has the same shape as the sum hook, with max in the descriptor.
	 */
	@InvokeHookFor(
			method = "java/lang/Integer.max(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Integer_max(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/Integer.max(II)I");
	}

	/**
	 * This mirrors the max hook with min.
	 */
	@InvokeHookFor(
			method = "java/lang/Integer.min(II)I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static int Integer_min(int object1, int object2) {
		throw new NoSuchMethodError("java/lang/Integer.min(II)I");
	}

	/**
	 * The first Object parameter is the receiver and the second is the Lookup, listed through
	 * ANY_8.
	 */
	@InvokeHookFor(
			method = "java/lang/Integer.resolveConstantDesc(Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/Object;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object Integer_resolveConstantDesc(Object object0, Object object) {
		throw new NoSuchMethodError("java/lang/Integer.resolveConstantDesc(Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/Object;");
	}

	/**
	 * Here the receiver is typed as the CharSequence interface. The owner in the descriptor is
	 * java/lang/CharSequence, not String.
	 */
	@InvokeHookFor(
			method = "java/lang/CharSequence.chars()Ljava/util/stream/IntStream;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object CharSequence_chars(CharSequence object) {
		throw new NoSuchMethodError("java/lang/CharSequence.chars()Ljava/util/stream/IntStream;");
	}

	/**
	 * This hook has the same shape as the CharSequence chars hook, with codePoints in the
	 * descriptor.
	 */
	@InvokeHookFor(
			method = "java/lang/CharSequence.codePoints()Ljava/util/stream/IntStream;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object CharSequence_codePoints(CharSequence object) {
		throw new NoSuchMethodError("java/lang/CharSequence.codePoints()Ljava/util/stream/IntStream;");
	}

	/**
	 * A separate hook exists per owner class because the descriptor string names the owner, so
	 * StringBuilder needs its own entry.
	 */
	@InvokeHookFor(
			method = "java/lang/StringBuilder.chars()Ljava/util/stream/IntStream;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object StringBuilder_chars(StringBuilder object) {
		throw new NoSuchMethodError("java/lang/StringBuilder.chars()Ljava/util/stream/IntStream;");
	}

	/**
	 * The hook takes a StringBuilder receiver and returns an IntStream as Object.
	 */
	@InvokeHookFor(
			method = "java/lang/StringBuilder.codePoints()Ljava/util/stream/IntStream;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object StringBuilder_codePoints(StringBuilder object) {
		throw new NoSuchMethodError("java/lang/StringBuilder.codePoints()Ljava/util/stream/IntStream;");
	}

	/**
	 * This parallels the StringBuilder hook, with StringBuffer as the owner and receiver type.
	 */
	@InvokeHookFor(
			method = "java/lang/StringBuffer.chars()Ljava/util/stream/IntStream;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object StringBuffer_chars(StringBuffer object) {
		throw new NoSuchMethodError("java/lang/StringBuffer.chars()Ljava/util/stream/IntStream;");
	}

	/**
	 * The hook takes a StringBuffer receiver and returns an IntStream as Object.
	 */
	@InvokeHookFor(
			method = "java/lang/StringBuffer.codePoints()Ljava/util/stream/IntStream;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object StringBuffer_codePoints(StringBuffer object) {
		throw new NoSuchMethodError("java/lang/StringBuffer.codePoints()Ljava/util/stream/IntStream;");
	}

	/**
	 * AbstractStringBuilder is not public in java.lang, so the receiver is typed Object.
	 */
	@InvokeHookFor(
			method = "java/lang/AbstractStringBuilder.chars()Ljava/util/stream/IntStream;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object AbstractStringBuilder_chars(Object object) {
		throw new NoSuchMethodError("java/lang/AbstractStringBuilder.chars()Ljava/util/stream/IntStream;");
	}

	/**
	 * This hook has the same Object receiver as the chars hook above.
	 */
	@InvokeHookFor(
			method = "java/lang/AbstractStringBuilder.codePoints()Ljava/util/stream/IntStream;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object AbstractStringBuilder_codePoints(Object object) {
		throw new NoSuchMethodError("java/lang/AbstractStringBuilder.codePoints()Ljava/util/stream/IntStream;");
	}

	/**
	 * This is a static method taking (Class, MethodHandle). The MethodHandle is typed Object, and
	 * the result is typed as java.lang.reflect.Member.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodHandles.reflectAs(Ljava/lang/Class;Ljava/lang/invoke/MethodHandle;)Ljava/lang/reflect/Member;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Member MethodHandles_reflectAs(Class object1, Object object2) {
		throw new NoSuchMethodError("java/lang/invoke/MethodHandles.reflectAs(Ljava/lang/Class;Ljava/lang/invoke/MethodHandle;)Ljava/lang/reflect/Member;");
	}

	/**
	 * The $ in the hook name mirrors the nested class MethodHandles$Lookup. The first parameter is
	 * the Lookup receiver.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodHandles$Lookup.revealDirect(Ljava/lang/invoke/MethodHandle;)Ljava/lang/invoke/MethodHandleInfo;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object MethodHandles$Lookup_revealDirect(Object object1, Object object2) {
		throw new NoSuchMethodError("java/lang/invoke/MethodHandles$Lookup.revealDirect(Ljava/lang/invoke/MethodHandle;)Ljava/lang/invoke/MethodHandleInfo;");
	}

	/**
	 * The four parameters are the Lookup receiver, then the descriptor's Class, String and Class
	 * in order.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodHandles$Lookup.findVarHandle(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/invoke/VarHandle;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object MethodHandles$Lookup_findVarHandle(Object object1, Class object2, String object3, Class object4) {
		throw new NoSuchMethodError("java/lang/invoke/MethodHandles$Lookup.findVarHandle(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/invoke/VarHandle;");
	}

	/**
	 * This hook has the same parameter layout as findVarHandle, with the static-field variant
	 * named in the descriptor.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodHandles$Lookup.findStaticVarHandle(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/invoke/VarHandle;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object MethodHandles$Lookup_findStaticVarHandle(Object object1, Class object2, String object3, Class object4) {
		throw new NoSuchMethodError("java/lang/invoke/MethodHandles$Lookup.findStaticVarHandle(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/invoke/VarHandle;");
	}

	/**
	 * After the Lookup receiver comes a java.lang.reflect.Field, the only hook parameter of that
	 * type.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodHandles$Lookup.unreflectVarHandle(Ljava/lang/reflect/Field;)Ljava/lang/invoke/VarHandle;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object MethodHandles$Lookup_unreflectVarHandle(Object object1, Field object2) {
		throw new NoSuchMethodError("java/lang/invoke/MethodHandles$Lookup.unreflectVarHandle(Ljava/lang/reflect/Field;)Ljava/lang/invoke/VarHandle;");
	}

	/**
	 * This is static, so its single Class parameter is the array class argument, not a receiver.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodHandles.arrayElementVarHandle(Ljava/lang/Class;)Ljava/lang/invoke/VarHandle;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object MethodHandles_arrayElementVarHandle(Class object) {
		throw new NoSuchMethodError("java/lang/invoke/MethodHandles.arrayElementVarHandle(Ljava/lang/Class;)Ljava/lang/invoke/VarHandle;");
	}

	/**
	 * The Class comes first and the ByteOrder, typed Object, second, following the descriptor.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodHandles.byteArrayViewVarHandle(Ljava/lang/Class;Ljava/nio/ByteOrder;)Ljava/lang/invoke/VarHandle;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object MethodHandles_byteArrayViewVarHandle(Class object1, Object object2) {
		throw new NoSuchMethodError("java/lang/invoke/MethodHandles.byteArrayViewVarHandle(Ljava/lang/Class;Ljava/nio/ByteOrder;)Ljava/lang/invoke/VarHandle;");
	}

	/**
	 * This hook has the same layout as byteArrayViewVarHandle, for the ByteBuffer view.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodHandles.byteBufferViewVarHandle(Ljava/lang/Class;Ljava/nio/ByteOrder;)Ljava/lang/invoke/VarHandle;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object MethodHandles_byteBufferViewVarHandle(Class object1, Object object2) {
		throw new NoSuchMethodError("java/lang/invoke/MethodHandles.byteBufferViewVarHandle(Ljava/lang/Class;Ljava/nio/ByteOrder;)Ljava/lang/invoke/VarHandle;");
	}

	/**
	 * This is static. The VarHandle$AccessMode and MethodType arguments are both typed Object.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodHandles.varHandleExactInvoker(Ljava/lang/invoke/VarHandle$AccessMode;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object MethodHandles_varHandleExactInvoker(Object object1, Object object2) {
		throw new NoSuchMethodError("java/lang/invoke/MethodHandles.varHandleExactInvoker(Ljava/lang/invoke/VarHandle$AccessMode;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;");
	}

	/**
	 * The descriptor (MethodHandle, int, List, int) maps to Object, int, a raw List and int, in
	 * that order.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodHandles.dropArgumentsToMatch(Ljava/lang/invoke/MethodHandle;ILjava/util/List;I)Ljava/lang/invoke/MethodHandle;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object MethodHandles_dropArgumentsToMatch(Object object1, int object2, List object3, int object4) {
		throw new NoSuchMethodError("java/lang/invoke/MethodHandles.dropArgumentsToMatch(Ljava/lang/invoke/MethodHandle;ILjava/util/List;I)Ljava/lang/invoke/MethodHandle;");
	}

	/**
	 * This hook has the same two Object parameters as varHandleExactInvoker.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodHandles.varHandleInvoker(Ljava/lang/invoke/VarHandle$AccessMode;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object MethodHandles_varHandleInvoker(Object object1, Object object2) {
		throw new NoSuchMethodError("java/lang/invoke/MethodHandles.varHandleInvoker(Ljava/lang/invoke/VarHandle$AccessMode;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;");
	}

	/**
	 * The descriptor names TypeDescriptor$OfField as the result type, and the hook returns it as
	 * Object.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodType.returnType()Ljava/lang/invoke/TypeDescriptor$OfField;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object MethodType_returnType(Object object) {
		throw new NoSuchMethodError("java/lang/invoke/MethodType.returnType()Ljava/lang/invoke/TypeDescriptor$OfField;");
	}

	/**
	 * The first parameter is the MethodType receiver and the int is the index from (I).
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodType.parameterType(I)Ljava/lang/invoke/TypeDescriptor$OfField;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object MethodType_parameterType(Object object0, int object) {
		throw new NoSuchMethodError("java/lang/invoke/MethodType.parameterType(I)Ljava/lang/invoke/TypeDescriptor$OfField;");
	}

	/**
	 * The parameters are the receiver and two ints for the (II) range.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodType.dropParameterTypes(II)Ljava/lang/invoke/TypeDescriptor$OfMethod;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object MethodType_dropParameterTypes(Object object0, int object1, int object2) {
		throw new NoSuchMethodError("java/lang/invoke/MethodType.dropParameterTypes(II)Ljava/lang/invoke/TypeDescriptor$OfMethod;");
	}

	/**
	 * The TypeDescriptor$OfField[] result is declared as Object[].
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodType.parameterArray()[Ljava/lang/invoke/TypeDescriptor$OfField;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object[] MethodType_parameterArray(Object object) {
		throw new NoSuchMethodError("java/lang/invoke/MethodType.parameterArray()[Ljava/lang/invoke/TypeDescriptor$OfField;");
	}

	/**
	 * The parameters are the receiver, the int index and the OfField argument as Object.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/MethodType.changeParameterType(ILjava/lang/invoke/TypeDescriptor$OfField;)Ljava/lang/invoke/TypeDescriptor$OfMethod;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object MethodType_changeParameterType(Object object0, int object1, Object object2) {
		throw new NoSuchMethodError("java/lang/invoke/MethodType.changeParameterType(ILjava/lang/invoke/TypeDescriptor$OfField;)Ljava/lang/invoke/TypeDescriptor$OfMethod;");
	}

	/**
	 * The hook name drops the $ of TypeDescriptor$OfField. The receiver is an Object and the
	 * result a boolean.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/TypeDescriptor$OfField.isArray()Z",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static boolean TypeDescriptorOfField_isArray(Object object) {
		throw new NoSuchMethodError("java/lang/invoke/TypeDescriptor$OfField.isArray()Z");
	}

	/**
	 * This hook has the same shape as isArray, with isPrimitive in the descriptor.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/TypeDescriptor$OfField.isPrimitive()Z",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static boolean TypeDescriptorOfField_isPrimitive(Object object) {
		throw new NoSuchMethodError("java/lang/invoke/TypeDescriptor$OfField.isPrimitive()Z");
	}

	/**
	 * The hook takes an Object receiver and returns an Object, listed for ANY_4 to ANY_8.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/TypeDescriptor$OfField.componentType()Ljava/lang/invoke/TypeDescriptor$OfField;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object TypeDescriptorOfField_componentType(Object object) {
		throw new NoSuchMethodError("java/lang/invoke/TypeDescriptor$OfField.componentType()Ljava/lang/invoke/TypeDescriptor$OfField;");
	}

	/**
	 * This hook has the same shape as the componentType hook above.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/TypeDescriptor$OfField.arrayType()Ljava/lang/invoke/TypeDescriptor$OfField;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object TypeDescriptorOfField_arrayType(Object object) {
		throw new NoSuchMethodError("java/lang/invoke/TypeDescriptor$OfField.arrayType()Ljava/lang/invoke/TypeDescriptor$OfField;");
	}

	@InvokeHookFor(
			method = "java/lang/invoke/TypeDescriptor$OfMethod.parameterCount()I",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static int TypeDescriptorOfMethod_parameterCount(Object object) {
		throw new NoSuchMethodError("java/lang/invoke/TypeDescriptor$OfMethod.parameterCount()I");
	}

	/**
	 * The second parameter is the int from (I) and is named index.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/TypeDescriptor$OfMethod.parameterType(I)Ljava/lang/invoke/TypeDescriptor$OfField;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object TypeDescriptorOfMethod_parameterType(Object object0, int index) {
		throw new NoSuchMethodError("java/lang/invoke/TypeDescriptor$OfMethod.parameterType(I)Ljava/lang/invoke/TypeDescriptor$OfField;");
	}

	/**
	 * The hook takes a receiver only and returns an OfField as Object.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/TypeDescriptor$OfMethod.returnType()Ljava/lang/invoke/TypeDescriptor$OfField;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object TypeDescriptorOfMethod_returnType(Object object) {
		throw new NoSuchMethodError("java/lang/invoke/TypeDescriptor$OfMethod.returnType()Ljava/lang/invoke/TypeDescriptor$OfField;");
	}

	/**
	 * The OfField[] result is declared as Object[].
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/TypeDescriptor$OfMethod.parameterArray()[Ljava/lang/invoke/TypeDescriptor$OfField;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object[] TypeDescriptorOfMethod_parameterArray(Object object) {
		throw new NoSuchMethodError("java/lang/invoke/TypeDescriptor$OfMethod.parameterArray()[Ljava/lang/invoke/TypeDescriptor$OfField;");
	}

	/**
	 * The List result is declared as Object, not as the imported List type.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/TypeDescriptor$OfMethod.parameterList()Ljava/util/List;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object TypeDescriptorOfMethod_parameterList(Object object) {
		throw new NoSuchMethodError("java/lang/invoke/TypeDescriptor$OfMethod.parameterList()Ljava/util/List;");
	}

	/**
	 * The parameters are the receiver and the new return type, both Object.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/TypeDescriptor$OfMethod.changeReturnType(Ljava/lang/invoke/TypeDescriptor$OfField;)Ljava/lang/invoke/TypeDescriptor$OfMethod;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object TypeDescriptorOfMethod_changeReturnType(Object object0, Object object) {
		throw new NoSuchMethodError("java/lang/invoke/TypeDescriptor$OfMethod.changeReturnType(Ljava/lang/invoke/TypeDescriptor$OfField;)Ljava/lang/invoke/TypeDescriptor$OfMethod;");
	}

	/**
	 * This has the same layout as the MethodType changeParameterType hook, but the owner is
	 * TypeDescriptor$OfMethod.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/TypeDescriptor$OfMethod.changeParameterType(ILjava/lang/invoke/TypeDescriptor$OfField;)Ljava/lang/invoke/TypeDescriptor$OfMethod;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object TypeDescriptorOfMethod_changeParameterType(Object object0, int object1, Object object2) {
		throw new NoSuchMethodError("java/lang/invoke/TypeDescriptor$OfMethod.changeParameterType(ILjava/lang/invoke/TypeDescriptor$OfField;)Ljava/lang/invoke/TypeDescriptor$OfMethod;");
	}

	/**
	 * The parameters are the receiver and two ints from (II).
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/TypeDescriptor$OfMethod.dropParameterTypes(II)Ljava/lang/invoke/TypeDescriptor$OfMethod;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object TypeDescriptorOfMethod_dropParameterTypes(Object object0, int object1, int object2) {
		throw new NoSuchMethodError("java/lang/invoke/TypeDescriptor$OfMethod.dropParameterTypes(II)Ljava/lang/invoke/TypeDescriptor$OfMethod;");
	}

	/**
	 * The [Ljava/lang/invoke/TypeDescriptor$OfField; argument becomes an Object[] after the
	 * receiver and the int.
	 */
	@InvokeHookFor(
			method = "java/lang/invoke/TypeDescriptor$OfMethod.insertParameterTypes(I[Ljava/lang/invoke/TypeDescriptor$OfField;)Ljava/lang/invoke/TypeDescriptor$OfMethod;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object TypeDescriptorOfMethod_insertParameterTypes(Object object0, int object1, Object[] object2) {
		throw new NoSuchMethodError("java/lang/invoke/TypeDescriptor$OfMethod.insertParameterTypes(I[Ljava/lang/invoke/TypeDescriptor$OfField;)Ljava/lang/invoke/TypeDescriptor$OfMethod;");
	}

	/**
	 * The AnnotatedType[] result is declared as Object[], and the JRE list runs from ANY_4 to
	 * ANY_7.
	 */
	@InvokeHookFor(
			method = "java/lang/reflect/TypeVariable.getAnnotatedBounds()[Ljava/lang/reflect/AnnotatedType;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object[] TypeVariable_getAnnotatedBounds(Object[] object) {
		throw new NoSuchMethodError("java/lang/reflect/TypeVariable.getAnnotatedBounds()[Ljava/lang/reflect/AnnotatedType;");
	}

	/**
	 * The owner is the AnnotatedElement interface, so this hook is separate from the Class hook
	 * with the same method name. The receiver is typed Object.
	 */
	@InvokeHookFor(
			method = "java/lang/reflect/AnnotatedElement.getAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object[] AnnotatedElement_getAnnotationsByType(Object object1, Class object2) {
		throw new NoSuchMethodError("java/lang/reflect/AnnotatedElement.getAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
	}

	/**
	 * The receiver is Object and the annotation type is a Class, mirroring the Class variant.
	 */
	@InvokeHookFor(
			method = "java/lang/reflect/AnnotatedElement.getDeclaredAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object AnnotatedElement_getDeclaredAnnotation(Object object1, Class object2) {
		throw new NoSuchMethodError("java/lang/reflect/AnnotatedElement.getDeclaredAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
	}

	/**
	 * This hook has the same parameter pair as the two AnnotatedElement hooks above.
	 */
	@InvokeHookFor(
			method = "java/lang/reflect/AnnotatedElement.getDeclaredAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static Object[] AnnotatedElement_getDeclaredAnnotationsByType(Object object1, Class object2) {
		throw new NoSuchMethodError("java/lang/reflect/AnnotatedElement.getDeclaredAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
	}

	/**
	 * The receiver is the java.lang.reflect.Type interface, typed Object, and the result is a
	 * String.
	 */
	@InvokeHookFor(
			method = "java/lang/reflect/Type.getTypeName()Ljava/lang/String;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
	)
	public static String Type_getTypeName(Object object1) {
		throw new NoSuchMethodError("java/lang/reflect/Type.getTypeName()Ljava/lang/String;");
	}

	/**
	 * The Optional result is declared as Object. The receiver is any Constable, typed Object, and
	 * the JRE list runs through ANY_8.
	 */
	@InvokeHookFor(
			method = "java/lang/constant/Constable.describeConstable()Ljava/util/Optional;",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8}
	)
	public static Object Constable_describeConstable(Object object1) {
		throw new NoSuchMethodError("java/lang/constant/Constable.describeConstable()Ljava/util/Optional;");
	}
}
