/*
 * Redirects java.lang.reflect.Constructor's Java 5 generics and annotation methods to static hooks
 * that take a Tag and the constructor, with toGenericString, getGenericParameterTypes,
 * getGenericExceptionTypes and getAnnotation limited to JRE 4 through 7. Generic data starts as a
 * signature string fetched from the backend reached through the tag and cached in the
 * Constructor's own signature field. That signature is then parsed once into a
 * ConstructorRepository cached in its genericInfo field. Each generic accessor goes through
 * getSignature first, so a constructor with no signature gets the raw parameter and exception
 * types or an empty type-parameter array. Annotation queries skip those fields and go straight to
 * AnnotationHooks with the backend.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.lang.AnnotationHooks;
import valvirel.host.lang.reflect.ConstructorBackend;

import sun.reflect.generics.factory.CoreReflectionFactory;
import sun.reflect.generics.factory.GenericsFactory;
import sun.reflect.generics.repository.ConstructorRepository;
import sun.reflect.generics.scope.ConstructorScope;

/**
 * Java 5-dependent constructor hooks
 */
@Inaccessible
public class ConstructorHooksJava5Plus extends ConstructorHooks {
    @MethodHookFor(method = "java/lang/reflect/Constructor.getTypeParameters()[Ljava/lang/reflect/TypeVariable;")
    public static TypeVariable[] getTypeParameters(Tag t, Constructor<?> c) {
        // Without a signature there is nothing to parse, so the answer is an empty array and no
        // repository is ever built.
        if(getSignature(t, c) != null)
            return getGenericInfo(t, c).getTypeParameters();
        return new TypeVariable[0];
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.toGenericString()Ljava/lang/String;",
            jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static String toGenericString(Tag t, Constructor<?> c) {
        try {
            StringBuilder sb = new StringBuilder();
            // Masks the modifiers to the bits ConstructorBackend.constructorModifiers() allows, so
            // no other flag reaches Modifier.toString.
            int mod = getModifiers(t, c) & ConstructorBackend.constructorModifiers();
            if(mod != 0)
                sb.append(Modifier.toString(mod)).append(' ');

            // Type variables print comma-separated with no space, each by its own toString, closed
            // by "> " before the class name; the flag f suppresses the comma before the first one,
            // so variables T and U give "<T,U> ".
            TypeVariable[] tps = getTypeParameters(t, c);
            if(tps.length > 0) {
                boolean f = true;
                sb.append('<');
                for(TypeVariable tv : tps) {
                    if(!f)
                        sb.append(',');
                    sb.append(tv.toString());
                    f = false;
                }
                sb.append("> ");
            }

            sb.append(FieldHooks.getTypeName(null, null, getDeclaringClass(t, c)));
            sb.append('(');

            Type[] params = getGenericParameterTypes(t, c);
            for(int i = 0; i < params.length; i++) {
                // Plain classes are named through FieldHooks.getTypeName and other Types by
                // toString. For a varargs constructor only the last parameter has its single
                // trailing "[]" swapped for "...", so a last parameter printed as "int[][]"
                // becomes "int[]...". Parameters are joined by commas without spaces.
                String s = params[i] instanceof Class ? FieldHooks.getTypeName(null, null, (Class<?>)params[i]) : params[i].toString();
                if(isVarArgs(t, c) && i == params.length - 1)
                    s = s.replaceFirst("\\[\\]$", "...");
                sb.append(s);
                if(i < params.length - 1)
                    sb.append(',');
            }
            sb.append(')');

            Type[] exTypes = getGenericExceptionTypes(t, c);
            if(exTypes.length > 0) {
                sb.append(" throws ");
                for(int i = 0; i < exTypes.length; i++) {
                    // Exception classes use Class.getName here, unlike the parameters, and are
                    // comma-joined after " throws "; nothing at all is appended when the list is
                    // empty.
                    sb.append(exTypes[i] instanceof Class ? ((Class<?>)exTypes[i]).getName() : exTypes[i].toString());
                    if(i < exTypes.length - 1)
                        sb.append(',');
                }
            }

            return sb.toString();
        } catch(Exception e) {
            return "<" + e + ">";
        }
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getGenericParameterTypes()[Ljava/lang/reflect/Type;",
            jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static Type[] getGenericParameterTypes(Tag t, Constructor<?> c) {
        // Constructors without a signature fall back to the erased parameter classes.
        if(getSignature(t, c) != null)
            return getGenericInfo(t, c).getParameterTypes();
        return getParameterTypes(t, c);
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getGenericExceptionTypes()[Ljava/lang/reflect/Type;",
            jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static Type[] getGenericExceptionTypes(Tag t, Constructor<?> c) {
        // An empty generic exception list also falls back to the raw exception types, so a
        // signature that names no thrown types still reports the constructor's declared
        // exceptions.
        if(hasGenericInformation(t, c)) {
            Type[] xt = getGenericInfo(t, c).getExceptionTypes();
            if(xt.length > 0)
                return xt;
        }
        return getExceptionTypes(t, c);
    }

    /**
     * These annotation hooks read from the backend obtained through the tag, not from the
     * Constructor's own annotation state.
     */
    @MethodHookFor(method = "java/lang/reflect/Constructor.getParameterAnnotations()[[Ljava/lang/annotation/Annotation;")
    public static Annotation[][] getParameterAnnotations(Tag t, Constructor<?> c) {
        return AnnotationHooks.getParameterAnnotations(getBackend(t));
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.isAnnotationPresent(Ljava/lang/Class;)Z")
    public static boolean isAnnotationPresent(Tag t, Constructor<?> c, Class<? extends Annotation> a) {
        return AnnotationHooks.isAnnotationPresent(getBackend(t), a);
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;")
    public static Annotation[] getDeclaredAnnotations(Tag t, Constructor<?> c) {
        return AnnotationHooks.getDeclaredAnnotations(getBackend(t));
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getAnnotations()[Ljava/lang/annotation/Annotation;")
    public static Annotation[] getAnnotations(Tag t, Constructor<?> c) {
        return AnnotationHooks.getAnnotations(getBackend(t));
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;",
            jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static Annotation getAnnotation(Tag t, Constructor<?> c, Class a) {
        return AnnotationHooks.getAnnotation(getBackend(t), a);
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getRawAnnotations()[B")
    public static byte[] getRawAnnotations(Tag t, Constructor<?> c) {
        // Both raw annotation byte hooks always return empty arrays; annotation data is served by
        // the hooks above instead.
        return new byte[0];
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getRawParameterAnnotations()[B")
    public static byte[] getRawParameterAnnotations(Tag t, Constructor<?> c) {
        return new byte[0];
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getFactory()Lsun/reflect/generics/factory/GenericsFactory;")
    public static GenericsFactory getFactory(Tag t, Constructor<?> c) {
        // Builds a fresh factory on each call, scoped to this constructor so its type variables
        // resolve against it.
        return CoreReflectionFactory.make(c, ConstructorScope.make(c));
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getGenericInfo()Lsun/reflect/generics/repository/ConstructorRepository;")
    public static ConstructorRepository getGenericInfo(Tag t, Constructor<?> c) {
        // Lazily builds the repository from the signature and this constructor's factory and
        // stores it in the Constructor's genericInfo field, so later calls reuse it without
        // parsing again.
        if(PrivilegedAccessor.getGenericInfo(c) == null)
            PrivilegedAccessor.setGenericInfo(c, ConstructorRepository.make(getSignature(t, c), getFactory(t, c)));
        return PrivilegedAccessor.getGenericInfo(c);
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getSignature()Ljava/lang/String;")
    public static String getSignature(Tag t, Constructor<?> c) {
        // The backend's generic signature is cached in the Constructor's signature field. When the
        // backend returns null nothing is cached, so the backend is asked again on every call and
        // each generic hook treats the constructor as non-generic.
        if(PrivilegedAccessor.getSignature(c) == null)
            PrivilegedAccessor.setSignature(c, getBackend(t).getGenericSignature());
        return PrivilegedAccessor.getSignature(c);
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.hasGenericInformation()Z")
    public static boolean hasGenericInformation(Tag t, Constructor<?> c) {
        return getSignature(t, c) != null;
    }

    /**
     * Reads and writes the Constructor's signature and genericInfo fields directly; the signature
     * pair is private to this class while the genericInfo pair is protected.
     */
    public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static String getSignature(Constructor<?> c) {
            return c.signature;
        }

        private static void setSignature(Constructor<?> c, String s) {
            c.signature = s;
        }

        protected static ConstructorRepository getGenericInfo(Constructor<?> c) {
            return c.genericInfo;
        }

        protected static void setGenericInfo(Constructor<?> c, ConstructorRepository r) {
            c.genericInfo = r;
        }
    }
}
