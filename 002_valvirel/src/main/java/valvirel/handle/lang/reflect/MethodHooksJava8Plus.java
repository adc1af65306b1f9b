/*
 * Java 8 variants of the Method hooks. The string and generic-type queries forward to shared
 * helpers in ExecutableHooks, passing the method modifier mask and whether the method is a default
 * method. The header hooks write the return type, declaring class and name into a builder the
 * helpers supply. isDefault and getParameterCount read the backend directly.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;

@Inaccessible
public class MethodHooksJava8Plus extends MethodHooksJava5Plus
{
    @MethodHookFor(method = "java/lang/reflect/Method.toGenericString()Ljava/lang/String;", jre = JREInfo.ANY_8)
    public static String toGenericString(Tag t, Method method)
    {
        // The helper receives Modifier.methodModifiers() as its mask and the isDefault result, so
        // default methods can be labelled in the output.
        return ExecutableHooks.sharedToGenericString(t, method, Modifier.methodModifiers(), method.isDefault());
    }

    @MethodHookFor(method = "java/lang/reflect/Method.specificToGenericStringHeader(Ljava/lang/StringBuilder;)V", jre = JREInfo.ANY_8)
    public static void specificToGenericStringHeader(Tag tag, Method method, StringBuilder sb)
    {
        // This goes through the public Method API rather than the tag, so the generic return type
        // comes from whatever getGenericReturnType resolves to, which MethodHooksJava5Plus also
        // hooks for Java 8.
        sb.append(method.getGenericReturnType().getTypeName()).append(' ');
        sb.append(method.getDeclaringClass().getTypeName()).append('.');
        sb.append(method.getName());
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getGenericParameterTypes()[Ljava/lang/reflect/Type;", jre = JREInfo.ANY_8)
    public static Type[] getGenericParameterTypes(Tag t, Method method)
    {
        return ExecutableHooks.getGenericParameterTypes(t, method);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getGenericExceptionTypes()[Ljava/lang/reflect/Type;", jre = JREInfo.ANY_8)
    public static Type[] getGenericExceptionTypes(Tag t, Method method)
    {
        return ExecutableHooks.getGenericExceptionTypes(t, method);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.toString()Ljava/lang/String;", jre = JREInfo.ANY_8)
    public static String toString(Tag t, Method method)
    {
        // The non-generic form passes erased parameter and exception types taken from the public
        // getters.
        return ExecutableHooks.sharedToString(t, method, Modifier.methodModifiers(), method.isDefault(), method.getParameterTypes(), method.getExceptionTypes());
    }

    @MethodHookFor(method = "java/lang/reflect/Method.specificToStringHeader(Ljava/lang/StringBuilder;)V")
    public static void specificToStringHeader(Tag tag, Method method, StringBuilder sb)
    {
        // Class.getTypeName prints arrays in source form, e.g. "int[]" rather than "[I".
        sb.append(method.getReturnType().getTypeName()).append(' ');
        sb.append(method.getDeclaringClass().getTypeName()).append('.');
        sb.append(method.getName());
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;", jre = JREInfo.ANY_8)
    public static Annotation getAnnotation(Tag t, Method method, Class c)
    {
        return ExecutableHooks.getAnnotation(t, method, c);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.isDefault()Z", jre = JREInfo.ANY_8)
    public static boolean isDefault(Tag t, Method m)
    {
        return getBackend(t).isDefault();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getAnnotatedReturnType()Ljava/lang/reflect/AnnotatedType;", jre = JREInfo.ANY_8)
    public static AnnotatedType getAnnotatedReturnType(Tag t, Method m)
    {
        // The annotated return type is built around the generic return type, so type arguments are
        // kept.
        return ExecutableHooks.getAnnotatedReturnType0(t, m, m.getGenericReturnType());
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getParameterCount()I", jre = JREInfo.ANY_8)
    public static int getParameterCount(Tag t, Method m)
    {
        // The count comes from the backend rather than from the length of a parameter array.
        return getBackend(t).getParameterCount();
    }
}
