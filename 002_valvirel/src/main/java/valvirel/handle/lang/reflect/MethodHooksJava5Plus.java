/*
 * Adds the Method hooks for generic signatures and annotations on top of the basic hooks. Generic
 * data is computed lazily and cached in Method's own signature and genericInfo fields through
 * PrivilegedAccessor. getGenericSignature fills signature from the backend on first use, and
 * getGenericInfo parses that string into a MethodRepository whose factory is scoped to the method.
 * Each generic getter falls back to the erased types from MethodHooks when no signature exists.
 * toGenericString assembles its text from those getters, and annotation queries pass the backend
 * to AnnotationHooks.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.lang.AnnotationHooks;
import valvirel.host.lang.reflect.MethodBackend;

import sun.reflect.generics.factory.CoreReflectionFactory;
import sun.reflect.generics.factory.GenericsFactory;
import sun.reflect.generics.repository.MethodRepository;
import sun.reflect.generics.scope.MethodScope;

/**
 * Extends MethodHooks to reuse getBackend and the erased getters such as getParameterTypes and
 * getExceptionTypes.
 */
@Inaccessible
public class MethodHooksJava5Plus extends MethodHooks
{
    @MethodHookFor(method = "java/lang/reflect/Method.getTypeParameters()[Ljava/lang/reflect/TypeVariable;")
    public static TypeVariable<Method>[] getTypeParameters(Tag t, Method m)
    {
        // Without a signature there is nothing to parse, so an empty array is returned and no
        // repository is ever built.
        if (getGenericSignature(t, m) != null)
        {
            // The repository's array is cast unchecked to the Method-bounded type.
            return (TypeVariable<Method>[]) getGenericInfo(t, m).getTypeParameters();
        }
        else return new TypeVariable[0];
    }

    @MethodHookFor(method = "java/lang/reflect/Method.toGenericString()Ljava/lang/String;", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static String toGenericString(Tag t, Method m)
    {
        try
        {
            final StringBuilder sb = new StringBuilder();
            // Uses the same method-only modifier mask as toString.
            int mods = getModifiers(t, m) & MethodBackend.methodModifiers();

            if (mods != 0)
            {
                sb.append(Modifier.toString(mods)).append(' ');
            }

            TypeVariable<?>[] typeVars = getTypeParameters(t, m);

            // Type variables are joined with bare commas and closed with a trailing space, e.g.
            // "<T,U> ".
            if (typeVars.length > 0)
            {
                boolean first = true;
                sb.append('<');

                for (TypeVariable<?> typeVar : typeVars)
                {
                    if (!first) sb.append(',');
                    sb.append(typeVar.toString());
                    first = false;
                }

                sb.append("> ");
            }

            Type genRetType = getGenericReturnType(t, m);
            // Plain Class types get the type-name helper; parameterized types and type variables
            // print through their own toString.
            sb.append(((genRetType instanceof Class<?>) ? FieldHooks.getTypeName(null, null, (Class<?>) genRetType) : genRetType.toString())).append(' ');
            sb.append(FieldHooks.getTypeName(null, null, getDeclaringClass(t, m))).append('.');
            sb.append(getName(t, m)).append('(');

            Type[] params = getGenericParameterTypes(t, m);

            for (int j = 0; j < params.length; j++)
            {
                String param = (params[j] instanceof Class<?>) ? FieldHooks.getTypeName(null, null, (Class<?>) params[j]) : params[j].toString();
                // The last parameter of a varargs method is shown as "..." instead of "[]".
                if (isVarArgs(t, m) && (j == (params.length - 1)))
                {
                    // The pattern is anchored at the end, so only the last "[]" changes:
                    // "java.lang.String[]" becomes "java.lang.String..." and "int[][]" becomes
                    // "int[]...".
                    param = param.replaceFirst("\\[\\]$", "...");
                }
                sb.append(param);

                if (j < (params.length - 1))
                {
                    sb.append(',');
                }
            }

            sb.append(')');
            Type[] exceptions = getGenericExceptionTypes(t, m);

            if (exceptions.length > 0)
            {
                sb.append(" throws ");

                for (int k = 0; k < exceptions.length; k++)
                {
                    // Class exceptions print with getName; type-variable exceptions print through
                    // toString.
                    sb.append((exceptions[k] instanceof Class<?>) ? ((Class<?>) exceptions[k]).getName() : exceptions[k].toString());

                    if (k < (exceptions.length - 1))
                    {
                        sb.append(',');
                    }
                }
            }

            return sb.toString();
        }
        catch (Exception e)
        {
            return "<" + e + ">";
        }
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getGenericParameterTypes()[Ljava/lang/reflect/Type;", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static Type[] getGenericParameterTypes(Tag t, Method m)
    {
        // Calling hasGenericInformation also fills the cached signature as a side effect of
        // getGenericSignature.
        if (hasGenericInformation(t, m))
        {
            return getGenericInfo(t, m).getParameterTypes();
        }
        else return getParameterTypes(t, m);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getGenericExceptionTypes()[Ljava/lang/reflect/Type;", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static Type[] getGenericExceptionTypes(Tag t, Method m)
    {
        Type[] result;
        // A signature may exist yet declare no throws clause; an empty generic list then falls
        // back to the erased exception types rather than returning nothing.
        if (hasGenericInformation(t, m) && ((result = getGenericInfo(t, m).getExceptionTypes()).length > 0))
        {
            return result;
        }
        else return getExceptionTypes(t, m);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getGenericReturnType()Ljava/lang/reflect/Type;", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8})
    public static Type getGenericReturnType(Tag t, Method m)
    {
        if (getGenericSignature(t, m) != null)
        {
            return getGenericInfo(t, m).getReturnType();
        }
        else return getReturnType(t, m);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getParameterAnnotations()[[Ljava/lang/annotation/Annotation;")
    public static Annotation[][] getParameterAnnotations(Tag t, Method m)
    {
        return AnnotationHooks.getParameterAnnotations(getBackend(t));
    }

    @MethodHookFor(method = "java/lang/reflect/Method.isAnnotationPresent(Ljava/lang/Class;)Z")
    public static boolean isAnnotationPresent(Tag t, AccessibleObject ao, Class<? extends Annotation> type)
    {
        return AnnotationHooks.isAnnotationPresent(getBackend(t), type);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;")
    public static Annotation[] getDeclaredAnnotations(Tag t, AccessibleObject ao)
    {
        return AnnotationHooks.getDeclaredAnnotations(getBackend(t));
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getAnnotations()[Ljava/lang/annotation/Annotation;")
    public static Annotation[] getAnnotations(Tag t, AccessibleObject ao)
    {
        return AnnotationHooks.getAnnotations(getBackend(t));
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static Annotation getAnnotation(Tag t, AccessibleObject ao, Class type)
    {
        return AnnotationHooks.getAnnotation(getBackend(t), type);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getSignature()Ljava/lang/String;")
    public static String getGenericSignature(Tag t, Method m)
    {
        // A null cache value means the signature has not been fetched yet. If the backend itself
        // returns null, the field stays null and the backend is asked again on every call.
        if (PrivilegedAccessor.getSignature(m) == null)
        {
            PrivilegedAccessor.setSignature(m, getBackend(t).getGenericSignature());
        }

        return PrivilegedAccessor.getSignature(m);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getFactory()Lsun/reflect/generics/factory/GenericsFactory;")
    public static GenericsFactory getFactory(Tag t, Method m)
    {
        // A new factory is built on each call; only the repository built from it is cached.
        return CoreReflectionFactory.make(m, MethodScope.make(m));
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getGenericInfo()Lsun/reflect/generics/repository/MethodRepository;")
    public static MethodRepository getGenericInfo(Tag t, Method m)
    {
        // Parsed once and then reused. Every caller in this class calls this only after confirming
        // that a signature exists.
        if (PrivilegedAccessor.getGenericInfo(m) == null)
        {
            PrivilegedAccessor.setGenericInfo(m, MethodRepository.make(getGenericSignature(t, m), getFactory(t, m)));
        }

        return PrivilegedAccessor.getGenericInfo(m);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.hasGenericInformation()Z")
    public static boolean hasGenericInformation(Tag t, Method m)
    {
        return getGenericSignature(t, m) != null;
    }

    // Wrapper functions
    public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
    {
        protected static String getSignature(Method f)
        {
            // These accessors read and write Method's internal signature and genericInfo fields,
            // which serve as the per-instance cache above.
            return f.signature;
        }

        protected static void setSignature(Method f, String s)
        {
            f.signature = s;
        }

        protected static MethodRepository getGenericInfo(Method f)
        {
            return f.genericInfo;
        }

        protected static void setGenericInfo(Method f, MethodRepository mr)
        {
            f.genericInfo = mr;
        }
    }

}
