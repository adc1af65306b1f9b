/*
 * Reimplements the members of java.lang.reflect.Method. Each hook gets the Tag that TagAccessor
 * ties to a Method, reads the MethodBackend held in that tag's reference field, and forwards the
 * query to it. newMethod creates Method objects without running a constructor and attaches a
 * backend to each one before returning it. invoke adds an access check ahead of the backend call.
 * toString builds the signature text from the other hooks in this class.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.UnsafeUtils;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.host.lang.reflect.MethodBackend;

import sun.reflect.CallerSensitive;
import sun.reflect.Reflection;

/**
 * Hooks for replaced members of java.lang.reflect.Method.
 * Each hook delegates to the MethodBackend attached to the method's tag.
 */
@Inaccessible
public class MethodHooks
{

    // Locate backend
    public static MethodBackend getAttachedBackend(Method m)
    {
        // Finds the tag for m first and then reads the backend stored in it, so any Method outside
        // a tag-backed instance depends on what TagAccessor returns.
        return getBackend(TagAccessor.getTag(m));
    }

    protected static MethodBackend getBackend(Tag t)
    {
        // The reference field is untyped; this cast assumes a Method's tag only ever holds a
        // MethodBackend and throws ClassCastException otherwise.
        return (MethodBackend) t.reference;
    }

    private static void setBackend(Tag t, MethodBackend fb)
    {
        t.reference = fb;
    }

    public static Method newMethod(Method original)
    {
        // The new Method shares the original's backend object rather than a copy, so both
        // instances answer every hook with the same data.
        return newMethod(getBackend(TagAccessor.getTag(original)));
    }

    public static Method newMethod(MethodBackend mb)
    {
        // allocateInstance skips Method's constructors, so none of its own fields are set and all
        // behaviour comes from the backend stored on the next line.
        final Method m = (Method) UnsafeUtils.allocateInstance(Method.class);
        setBackend(TagAccessor.getTag(m), mb);
        return m;
    }

    public static AccessibleObject cloneMember(Method m)
    {
        // The clone is a fresh Method bound to the same backend as m.
        return newMethod(m);
    }

    public static Class[] getUnclonedParameterTypes(Method m)
    {
        return getBackend(TagAccessor.getTag(m)).getUnclonedParameterTypes();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.isVarArgs()Z")
    public static boolean isVarArgs(Tag t, Method m)
    {
        return getBackend(t).isVarArgs();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.isBridge()Z")
    public static boolean isBridge(Tag t, Method m)
    {
        return getBackend(t).isBridge();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.isSynthetic()Z")
    public static boolean isSynthetic(Tag t, Method m)
    {
        return getBackend(t).isSynthetic();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getDefaultValue()Ljava/lang/Object;")
    public static Object getDefaultValue(Tag t, Method m)
    {
        return getBackend(t).getDefaultValue();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.equals(Ljava/lang/Object;)Z")
    public static boolean equals(Tag t, Method m, Object o)
    {
        // A null or non-Method argument gives false, because instanceof is false for null;
        // otherwise the result comes from comparing the two backends.
        if(!(o instanceof Method)) return false;
        return MethodBackend.checkEqual(getBackend(t), getBackend(TagAccessor.getTag(o)));
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getDeclaringClass()Ljava/lang/Class;")
    public static Class<?> getDeclaringClass(Tag t, Method m)
    {
        return getBackend(t).getDeclaringClass();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getExceptionTypes()[Ljava/lang/Class;")
    public static Class<?>[] getExceptionTypes(Tag t, Method m)
    {
        return getBackend(t).getExceptionTypes();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getModifiers()I")
    public static int getModifiers(Tag t, Method m)
    {
        return getBackend(t).getModifiers();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getName()Ljava/lang/String;")
    public static String getName(Tag t, Method m)
    {
        return getBackend(t).getName();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getParameterTypes()[Ljava/lang/Class;")
    public static Class<?>[] getParameterTypes(Tag t, Method m)
    {
        return getBackend(t).getParameterTypes();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getReturnType()Ljava/lang/Class;")
    public static Class<?> getReturnType(Tag t, Method m)
    {
        return getBackend(t).getReturnType();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.hashCode()I")
    public static int hashCode(Tag t, Method m)
    {
        // The hash is the backend's own hashCode, so Method objects sharing one backend, for
        // example from cloneMember, hash alike.
        return getBackend(t).hashCode();
    }

    @CallerSensitive
    @MethodHookFor(method = "java/lang/reflect/Method.invoke(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;")
    public static Object invoke(Tag t, Method m, Object obj, Object... args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
        // Checks run only while the accessible flag is unset, so a method made accessible skips
        // straight to the backend call.
        if(!m.isAccessible())
        {
            final Class declaringClass = getDeclaringClass(t, m);
            final int modifiers = getModifiers(t, m);

            // The quick JDK check passes easy cases without inspecting the caller; only when it
            // fails is the full check run against the class found by VMStack.getCallerClass(0).
            if(!Reflection.quickCheckMemberAccess(declaringClass, modifiers))
                ReflectHelperStubs.checkAccess(m, VMStack.getCallerClass(0), declaringClass, obj, modifiers);
        }

        // The receiver and arguments go to the backend unchanged, and the backend performs the
        // actual call.
        return getBackend(t).invoke(obj, args);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.toString()Ljava/lang/String;", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static String toString(Tag t, Method m)
    {
        try
        {
            final StringBuilder result = new StringBuilder();
            // The mask keeps only modifiers that are valid on methods. For example, public static
            // is 1 | 8 = 9, which prints as "public static " before the return type.
            int mods = getModifiers(t, m) & MethodBackend.methodModifiers();

            if (mods != 0)
            {
                result.append(Modifier.toString(mods)).append(' ');
            }

            // Type names come from FieldHooks.getTypeName with null tag and field arguments, and
            // the same helper is used for the return, declaring and parameter types.
            result.append(FieldHooks.getTypeName(null, null, getReturnType(t, m))).append(' ');
            result.append(FieldHooks.getTypeName(null, null, getDeclaringClass(t, m))).append('.');
            result.append(getName(t, m)).append('(');

            Class<?>[] parameterTypes = getParameterTypes(t, m);

            // Parameters are joined with a bare comma and no space, e.g. "(int,java.lang.String)",
            // and zero parameters give "()".
            for (int j = 0; j < parameterTypes.length; j++)
            {
                result.append(FieldHooks.getTypeName(null, null, parameterTypes[j]));

                if (j < (parameterTypes.length - 1))
                {
                    result.append(',');
                }
            }

            result.append(')');
            Class<?>[] exceptionTypes = getExceptionTypes(t, m);

            if (exceptionTypes.length > 0)
            {
                result.append(" throws ");

                for (int k = 0; k < exceptionTypes.length; k++)
                {
                    // Exception names use Class.getName directly, not the type-name helper used
                    // for parameters.
                    result.append(exceptionTypes[k].getName());

                    if (k < (exceptionTypes.length - 1))
                    {
                        result.append(',');
                    }
                }
            }

            return result.toString();
        }
        catch (Exception e)
        {
            // Any exception raised while formatting is turned into text such as
            // "<java.lang.NullPointerException>" instead of propagating to the caller.
            return "<" + e + ">";
        }
    }
}
