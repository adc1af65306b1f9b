/*
 * Replaces several Constructor hooks from ConstructorHooksJava5Plus with versions tagged for JRE
 * 8, and adds hooks for members such as annotated types and getParameterCount. Most bodies
 * delegate to ExecutableHooks, passing Modifier.constructorModifiers() and false where the shared
 * string builders take them. Both header hooks append only the declaring class's type name, so the
 * plain and generic strings share one header.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;

import sun.misc.SharedSecrets;
import sun.reflect.annotation.TypeAnnotation;
import sun.reflect.annotation.TypeAnnotationParser;

@Inaccessible
public class ConstructorHooksJava8Plus extends ConstructorHooksJava5Plus {
    /**
     * Takes over from the inherited JRE 4 to 7 version, which this static method hides, when
     * running on JRE 8.
     */
    @MethodHookFor(method = "java/lang/reflect/Constructor.toGenericString()Ljava/lang/String;",
            jre = JREInfo.ANY_8)
    public static String toGenericString(Tag t, Constructor<?> c) {
        return ExecutableHooks.sharedToGenericString(t, c, Modifier.constructorModifiers(), false);
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.specificToGenericStringHeader(Ljava/lang/StringBuilder;)V",
            jre = JREInfo.ANY_8)
    public static void specificToGenericStringHeader(Tag t, Constructor<?> c, StringBuilder sb) {
        // Generic and plain headers are identical for a constructor: just the declaring class's
        // type name, as specificToStringHeader appends.
        specificToStringHeader(t, c, sb);
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getGenericParameterTypes()[Ljava/lang/reflect/Type;",
            jre = JREInfo.ANY_8)
    public static Type[] getGenericParameterTypes(Tag t, Constructor<?> c) {
        return ExecutableHooks.getGenericParameterTypes(t, c);
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getGenericExceptionTypes()[Ljava/lang/reflect/Type;",
            jre = JREInfo.ANY_8)
    public static Type[] getGenericExceptionTypes(Tag t, Constructor<?> c) {
        return ExecutableHooks.getGenericExceptionTypes(t, c);
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.toString()Ljava/lang/String;",
            jre = JREInfo.ANY_8)
    public static String toString(Tag t, Constructor c) {
        // Erased parameter and exception classes are fetched from the Constructor itself and
        // handed to the shared builder together with the constructor modifier mask.
        return ExecutableHooks.sharedToString(t, c, Modifier.constructorModifiers(), false,
                c.getParameterTypes(), c.getExceptionTypes());
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.specificToStringHeader(Ljava/lang/StringBuilder;)V",
            jre = JREInfo.ANY_8)
    public static void specificToStringHeader(Tag t, Constructor<?> c, StringBuilder sb) {
        sb.append(c.getDeclaringClass().getTypeName());
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;",
            jre = JREInfo.ANY_8)
    public static Annotation getAnnotation(Tag t, Constructor<?> c, Class a) {
        return ExecutableHooks.getAnnotation(t, c, a);
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getAnnotatedReturnType()Ljava/lang/reflect/AnnotatedType;",
            jre = JREInfo.ANY_8)
    public static AnnotatedType getAnnotatedReturnType(Tag t, Constructor<?> c) {
        // A constructor's annotated return type is built against its declaring class, the type the
        // constructor produces.
        return ExecutableHooks.getAnnotatedReturnType0(t, c, c.getDeclaringClass());
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getAnnotatedReceiverType()Ljava/lang/reflect/AnnotatedType;",
            jre = JREInfo.ANY_8)
    public static AnnotatedType getAnnotatedReceiverType(Tag t, Constructor<?> c) {
        // Only a declaring class with no enclosing class goes to the general receiver hook.
        // Otherwise the receiver type is the enclosing class, built by parsing this constructor's
        // type-annotation bytes with the declaring class's constant pool for the METHOD_RECEIVER
        // target.
        if(c.getDeclaringClass().getEnclosingClass() == null)
            return ExecutableHooks.getAnnotatedReceiverType(t, c);
        return TypeAnnotationParser.buildAnnotatedType(ExecutableHooks.getTypeAnnotationBytes0(t, c),
                SharedSecrets.getJavaLangAccess().getConstantPool(c.getDeclaringClass()),
                c, c.getDeclaringClass(), c.getDeclaringClass().getEnclosingClass(),
                TypeAnnotation.TypeAnnotationTarget.METHOD_RECEIVER);
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getParameterCount()I",
            jre = JREInfo.ANY_8)
    public static int getParameterCount(Tag t, Constructor<?> c) {
        // The count comes from the backend reached through the tag rather than from the length of
        // a copied parameter array.
        return getBackend(t).getParameterCount();
    }
}
