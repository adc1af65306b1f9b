/*
 * Supplies replacement bodies for methods of java.lang.reflect.Executable and for
 * ConstructorRepository.getParameterTypes, each hook tied to its target by the descriptor in
 * MethodHookFor and called with a Tag, the receiver and the original arguments. Parameter count,
 * varargs and synthetic flags, parameter backends, annotations and type-annotation bytes come from
 * the ExecutableBackend held in the tag's reference. Generic signatures, string headers and cached
 * fields come from the JDK objects through the nested PrivilegedAccessor. The executable's
 * parameters field and the repository's paramTypes field are filled on first use and handed out as
 * clones. The string-building hooks call sibling hooks directly rather than going back through
 * Executable.
 */
package valvirel.handle.lang.reflect;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.handle.lang.AnnotationHooks;
import valvirel.handle.lang.AnnotationHooksJava8Plus;
import valvirel.host.lang.reflect.ExecutableBackend;
import valvirel.host.lang.reflect.ParameterBackend;

import sun.misc.SharedSecrets;
import sun.reflect.annotation.TypeAnnotation;
import sun.reflect.annotation.TypeAnnotationParser;
import sun.reflect.generics.repository.ConstructorRepository;
import sun.reflect.generics.tree.TypeSignature;
import sun.reflect.generics.visitor.Reifier;

/**
 * Holds only static hooks and helpers; there is no instance state, so all shared state lives in
 * the JDK objects passed in.
 */
@Inaccessible
public final class ExecutableHooks {

    @KeepClassMember
    public static ExecutableBackend getExecutableBackend(Executable ex) {
        // Reads the tag attached to the executable and returns its backend, letting code outside
        // the hooks reach the same data the hooks use.
        return getBackend(TagAccessor.getTag(ex));
    }

    private static ExecutableBackend getBackend(Tag tag) {
        // The tag's reference must hold an ExecutableBackend; any other object makes this cast
        // throw ClassCastException.
        return (ExecutableBackend) tag.reference;
    }

    @MethodHookFor(method="java/lang/reflect/Executable.separateWithCommas([Ljava/lang/Class;Ljava/lang/StringBuilder;)V")
    public static void separateWithCommas(Tag tag, Executable ex, Class<?>[] types, StringBuilder sb) {
        // getTypeName prints arrays in source form, so {int.class, String[].class} becomes
        // "int,java.lang.String[]" with no spaces after commas; an empty array appends nothing.
        for (int j = 0; j < types.length; j++) {
            sb.append(types[j].getTypeName());
            if (j < (types.length - 1))
                sb.append(",");

        }
    }

    @MethodHookFor(method="java/lang/reflect/Executable.printModifiersIfNonzero(Ljava/lang/StringBuilder;IZ)V")
    public static void printModifiersIfNonzero(Tag tag, Executable ex, StringBuilder sb, int mask, boolean isDefault) {
        // The mask keeps only the modifiers the caller allows for this kind of executable.
        int mod = ex.getModifiers() & mask;

        // A non-default executable with any modifiers prints them all in one Modifier.toString
        // call, in that method's fixed order.
        if (mod != 0 && !isDefault) {
            sb.append(Modifier.toString(mod)).append(' ');
        } else {
            // For a default method the access modifier must come before "default", so the bits are
            // split; with mod = PUBLIC this appends "public default ". If mod is 0 and the method
            // is not default, nothing is appended.
            int access_mod = mod & PrivilegedAccessor.ACCESS_MODIFIERS;
            if (access_mod != 0)
                sb.append(Modifier.toString(access_mod)).append(' ');
            if (isDefault)
                sb.append("default ");
            // Clears the access bits so they are not printed a second time after "default".
            mod = (mod & ~PrivilegedAccessor.ACCESS_MODIFIERS);
            if (mod != 0)
                sb.append(Modifier.toString(mod)).append(' ');
        }
    }

    @MethodHookFor(method="java/lang/reflect/Executable.sharedToString(IZ[Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/String;")
    public static String sharedToString(Tag tag, Executable ex, int modifierMask, boolean isDefault,
                                 Class<?>[] parameterTypes, Class<?>[] exceptionTypes) {
        // Any exception while building the text is turned into "<" + e + ">" instead of being
        // thrown from toString.
        try {
            StringBuilder sb = new StringBuilder();

            // Modifiers go first, then the header that Executable's subclass writes, then the
            // parameter and throws lists.
            printModifiersIfNonzero(tag, ex, sb, modifierMask, isDefault);
            PrivilegedAccessor.specificToStringHeader(ex, sb);

            sb.append('(');
            separateWithCommas(tag, ex, parameterTypes, sb);
            sb.append(')');
            if (exceptionTypes.length > 0) {
                sb.append(" throws ");
                separateWithCommas(tag, ex, exceptionTypes, sb);
            }
            return sb.toString();
        } catch (Exception e) {
            return "<" + e + ">";
        }
    }

    @MethodHookFor(method="java/lang/reflect/Executable.sharedToGenericString(IZ)Ljava/lang/String;")
    public static String sharedToGenericString(Tag tag, Executable ex, int modifierMask, boolean isDefault) {
        try {
            StringBuilder sb = new StringBuilder();

            printModifiersIfNonzero(tag, ex, sb, modifierMask, isDefault);

            // Type parameters are printed as "<T,U> ", with a trailing space before the header.
            TypeVariable<?>[] typeparms = ex.getTypeParameters();
            if (typeparms.length > 0) {
                boolean first = true;
                sb.append('<');
                for (TypeVariable<?> typeparm : typeparms) {
                    if (!first)
                        sb.append(',');
                    sb.append(typeparm.toString());
                    first = false;
                }
                sb.append('>');
                sb.append(' ');
            }
            PrivilegedAccessor.specificToGenericStringHeader(ex, sb);

            sb.append('(');
            // Uses this class's hook so the types come from the generic signature when one exists.
            Type[] params = getGenericParameterTypes(tag, ex);
            for (int j = 0; j < params.length; j++) {
                String param = params[j].getTypeName();
                // Only the last parameter of a varargs executable is changed, and the anchored
                // regex replaces just a trailing "[]", so "java.lang.String[]" becomes
                // "java.lang.String...".
                if (isVarArgs(tag, ex) && (j == (params.length - 1)))
                    param = param.replaceFirst("\\[\\]$", "...");
                sb.append(param);
                if (j < (params.length - 1))
                    sb.append(',');
            }
            sb.append(')');
            Type[] exceptions = getGenericExceptionTypes(tag, ex);
            if (exceptions.length > 0) {
                sb.append(" throws ");
                for (int k = 0; k < exceptions.length; k++) {
                    // Plain classes print their binary name; generic types such as type variables
                    // print through toString.
                    sb.append((exceptions[k] instanceof Class) ? ((Class) exceptions[k]).getName() : exceptions[k].toString());
                    if (k < (exceptions.length - 1))
                        sb.append(',');
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "<" + e + ">";
        }
    }

    @MethodHookFor(method="java/lang/reflect/Executable.getParameterCount()I")
    public static int getParameterCount(Tag tag, Executable ex) {
        // The count comes from the backend, not from the length of any reflected type array.
        return getBackend(tag).getParameterCount();
    }

    @MethodHookFor(method="java/lang/reflect/Executable.getGenericParameterTypes()[Ljava/lang/reflect/Type;")
    public static Type[] getGenericParameterTypes(Tag tag, Executable ex) {
        // Without a generic signature the erased Class array is returned, which is also a Type
        // array.
        if (PrivilegedAccessor.hasGenericInformation(ex))
            return PrivilegedAccessor.getGenericInfo(ex).getParameterTypes();
        else
            return ex.getParameterTypes();
    }

    @MethodHookFor(method="sun/reflect/generics/repository/ConstructorRepository.getParameterTypes()[Ljava/lang/reflect/Type;")
    public static Type[] getParameterTypes(Tag tag, ConstructorRepository repo) {
        // A null paramTypes field means the signatures have not yet been reified, so the work
        // below runs once per repository unless threads race.
        if (PrivilegedAccessor.getParamTypes(repo) == null) {
            TypeSignature[] pts = PrivilegedAccessor.getTypeSignatures(repo);
            Type[] value = new Type[pts.length];
            int j;
            int k = 0;
            // j counts signatures visited and k counts types produced; a signature whose type
            // cannot be loaded throws TypeNotPresentException, which is logged and skipped, so k
            // falls behind j.
            for (j = 0; j < pts.length; j++) {
                try {
                    Reifier reify = PrivilegedAccessor.getReifier(repo);
                    pts[j].accept(reify);
                    // The reifier holds the type built by the visit just made; getResult reads it
                    // before the next signature is visited.
                    Type t = reify.getResult();
                    value[k++] = t;
                } catch (TypeNotPresentException e) {
                    VMLog.info("Workaround Java 11 Host - ConstructorRepository.getParameterTypes() suppressing exception: " + e.getMessage());
                }
            }
            // Trims the array when some signatures were skipped: with three signatures and the
            // second failing, k = 2, j = 3, and the result is {t0, t2}.
            if (k < j) {
                Type[] value2 = new Type[k];
                for (int l = 0; l < k; l++) {
                    value2[l] = value[l];
                }
                value = value2;
            }

            // Cache this result for later use
            PrivilegedAccessor.setParamTypes(repo, value);
        }

        // A clone is returned so callers cannot change the cached array.
        return PrivilegedAccessor.getParamTypes(repo).clone();
    }

    @MethodHookFor(method="java/lang/reflect/Executable.getParameters()[Ljava/lang/reflect/Parameter;")
    public static Parameter[] getParameters(Tag tag, Executable ex) {
        // A non-null field means an earlier call already built and stored the Parameter objects.
        Parameter[] parameters = PrivilegedAccessor.getParameters(ex);
        if (parameters == null) {
            ParameterBackend[] parameterBackends = getBackend(tag).getParameters();
            // When the backend has no parameter data, null is returned and nothing is cached, so
            // the next call asks the backend again.
            if (parameterBackends != null) {
                parameters = new Parameter[parameterBackends.length];

                // The array is stored on the executable only once every Parameter is built, so
                // another thread never sees a partly filled array; threads that race here each
                // build and store a full one.
                for (int i = 0; i < parameterBackends.length; i++)
                    parameters[i] = ParameterHooks.newParameter(parameterBackends[i], ex, i);
                PrivilegedAccessor.setParameters(ex, parameters);
            }
        }
        // Clones the cached array so callers cannot replace entries seen by later calls.
        return parameters == null ? null : parameters.clone();
    }

    @MethodHookFor(method="java/lang/reflect/Executable.getGenericExceptionTypes()[Ljava/lang/reflect/Type;")
    public static Type[] getGenericExceptionTypes(Tag tag, Executable ex) {
        if (PrivilegedAccessor.hasGenericInformation(ex)) {
            Type[] genericTypes = PrivilegedAccessor.getGenericInfo(ex).getExceptionTypes();
            // An empty generic exception list falls back to the erased exception classes, as
            // happens when the signature carries no throws part.
            if (genericTypes.length > 0)
                return genericTypes;
        }
        return ex.getExceptionTypes();
    }

    @MethodHookFor(method="java/lang/reflect/Executable.isVarArgs()Z")
    public static boolean isVarArgs(Tag tag, Executable ex) {
        return getBackend(tag).isVarArgs();
    }

    @MethodHookFor(method="java/lang/reflect/Executable.isSynthetic()Z")
    public static boolean isSynthetic(Tag tag, Executable ex) {
        return getBackend(tag).isSynthetic();
    }

    @MethodHookFor(method="java/lang/reflect/Executable.getAnnotatedReceiverType()Ljava/lang/reflect/AnnotatedType;")
    public static AnnotatedType getAnnotatedReceiverType(Tag tag, Executable executable) {
        // A static executable has no receiver, so there is no receiver type to annotate.
        if (Modifier.isStatic(executable.getModifiers())) {
            return null;
        } else {
            // The type annotations are decoded against the declaring class's constant pool, and
            // the receiver's type is the declaring class itself.
            return TypeAnnotationParser.buildAnnotatedType(
                    getTypeAnnotationBytes0(tag, executable),
                    SharedSecrets.getJavaLangAccess().
                            getConstantPool(executable.getDeclaringClass()),
                    executable,
                    executable.getDeclaringClass(),
                    executable.getDeclaringClass(),
                    TypeAnnotation.TypeAnnotationTarget.METHOD_RECEIVER);
        }
    }

    @MethodHookFor(method="java/lang/reflect/Executable.getAnnotatedParameterTypes()[Ljava/lang/reflect/AnnotatedType;")
    public static AnnotatedType[] getAnnotatedParameterTypes(Tag tag, Executable executable) {
        // The full parameter type list, synthetic and implicit entries included, is passed so each
        // annotation lines up with its parameter position.
        return TypeAnnotationParser.buildAnnotatedTypes(
                getTypeAnnotationBytes0(tag, executable),
                SharedSecrets.getJavaLangAccess().
                        getConstantPool(executable.getDeclaringClass()),
                executable,
                executable.getDeclaringClass(),
                getAllGenericParameterTypes(tag, executable),
                TypeAnnotation.TypeAnnotationTarget.METHOD_FORMAL_PARAMETER);
    }

    @MethodHookFor(method="java/lang/reflect/Executable.getAnnotatedExceptionTypes()[Ljava/lang/reflect/AnnotatedType;")
    public static AnnotatedType[] getAnnotatedExceptionTypes(Tag tag, Executable executable) {
        return TypeAnnotationParser.buildAnnotatedTypes(
                getTypeAnnotationBytes0(tag, executable),
                SharedSecrets.getJavaLangAccess().
                        getConstantPool(executable.getDeclaringClass()),
                executable,
                executable.getDeclaringClass(),
                executable.getGenericExceptionTypes(),
                TypeAnnotation.TypeAnnotationTarget.THROWS);
    }

    @MethodHookFor(method="java/lang/reflect/Executable.getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;")
    public static Annotation[] getDeclaredAnnotations(Tag tag, Executable executable) {
        // The four annotation lookups below read from the backend through the shared annotation
        // hooks, not from the executable's own annotation data.
        return AnnotationHooks.getDeclaredAnnotations(getBackend(tag));
    }

    @MethodHookFor(method="java/lang/reflect/Executable.getAnnotations()[Ljava/lang/annotation/Annotation;")
    public static Annotation[] getAnnotations(Tag tag, Executable executable) {
        return AnnotationHooks.getAnnotations(getBackend(tag));
    }

    @MethodHookFor(method="java/lang/reflect/Executable.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;")
    public static Annotation getAnnotation(Tag tag, Executable executable, Class annotationClass) {
        return AnnotationHooks.getAnnotation(getBackend(tag), annotationClass);
    }

    @MethodHookFor(method="java/lang/reflect/Executable.getAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;")
    public static Annotation[] getAnnotationsByType(Tag tag, Executable executable, Class annotationClass) {
        return AnnotationHooksJava8Plus.getAnnotationsByType(getBackend(tag), annotationClass);
    }

    @MethodHookFor(method="java/lang/reflect/Executable.getTypeAnnotationBytes0()[B")
    public static byte[] getTypeAnnotationBytes0(Tag tag, Executable executable) {
        // Both byte hooks return the backend's type-annotation bytes unchanged.
        return getBackend(tag).getTypeAnnotationBytes();
    }

    // Same data as getTypeAnnotationBytes0
    @MethodHookFor(method="java/lang/reflect/Executable.getTypeAnnotationBytes()[B")
    public static byte[] getTypeAnnotationBytes(Tag tag, Executable executable) {
        return getTypeAnnotationBytes0(tag, executable);
    }

    @MethodHookFor(method="java/lang/reflect/Executable.getAnnotatedReturnType0(Ljava/lang/reflect/Type;)Ljava/lang/reflect/AnnotatedType;")
    public static AnnotatedType getAnnotatedReturnType0(Tag tag, Executable executable, Type returnType) {
        // The caller supplies the return type; the annotations are decoded against the
        // METHOD_RETURN target.
        return TypeAnnotationParser.buildAnnotatedType(getTypeAnnotationBytes0(tag, executable),
                SharedSecrets.getJavaLangAccess().
                        getConstantPool(executable.getDeclaringClass()),
                executable,
                executable.getDeclaringClass(),
                returnType,
                TypeAnnotation.TypeAnnotationTarget.METHOD_RETURN);
    }

    @MethodHookFor(method="java/lang/reflect/Executable.getAllGenericParameterTypes()[Ljava/lang/reflect/Type;")
    public static Type[] getAllGenericParameterTypes(Tag tag, Executable executable) {
        // With no generic signature the erased types already cover every parameter.
        if (!PrivilegedAccessor.hasGenericInformation(executable))
            return executable.getParameterTypes();
        else {
            // Only when the backend reports parameters are the Parameter flags used to merge the
            // two type lists.
            final boolean realParamData = getBackend(tag).getParameterCount() > 0;

            final Type[] genericTypes = executable.getGenericParameterTypes();
            final Class<?>[] realTypes = executable.getParameterTypes();
            final Type[] out = new Type[realTypes.length];
            final Parameter[] params = getParameters(tag, executable);
            int fromidx = 0;

            // Synthetic or implicit parameters take their erased type and the others take generic
            // types in order; an inner-class constructor with real types {Outer, List}, generic
            // types {List<String>} and an implicit first parameter yields {Outer, List<String>}.
            if (realParamData && countGenericParameters(params) == genericTypes.length) {
                for (int i = 0; i < out.length; i++) {
                    final Parameter param = params[i];
                    if (param.isSynthetic() || param.isImplicit()) {
                        out[i] = realTypes[i];
                    } else {
                        out[i] = genericTypes[fromidx];
                        fromidx++;
                    }
                }

                return out;
            } else {
                // When the counts disagree, the generic list is used only if its length already
                // matches the real parameter count; otherwise the erased types are returned.
                if (genericTypes.length == realTypes.length)
                    return genericTypes;
                else
                    return realTypes;
            }
        }
    }

    private static int countGenericParameters(Parameter[] params) {
        int n = 0;
        // A parameter counts only if it is neither synthetic nor implicit, matching the entries
        // present in the generic signature.
        for (Parameter p : params)
            if (!(p.isSynthetic() || p.isImplicit()))
                n++;
        return n;
    }

    /**
     * Reads and writes members of Executable and ConstructorRepository that are not public, such
     * as the parameters and paramTypes fields and the header-writing methods.
     */
    @Inaccessible
    public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        /**
         * PUBLIC | PROTECTED | PRIVATE is 1 | 4 | 2, so this mask is 7.
         */
        public static final int ACCESS_MODIFIERS = Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE;

        private static Parameter[] getParameters(Executable ex) {
            return ex.parameters;
        }

        private static void setParameters(Executable ex, Parameter[] parameters) {
            ex.parameters = parameters;
        }

        public static void specificToStringHeader(Executable ex, StringBuilder sb) {
            ex.specificToStringHeader(sb);
        }

        public static ConstructorRepository getGenericInfo(Executable ex) {
            return ex.getGenericInfo();
        }

        public static boolean hasGenericInformation(Executable ex) {
            return ex.hasGenericInformation();
        }

        public static void specificToGenericStringHeader(Executable ex, StringBuilder sb) {
            ex.specificToGenericStringHeader(sb);
        }

        public static TypeSignature[] getTypeSignatures(ConstructorRepository repo) {
            // The tree's parameter types are cast to TypeSignature[] so each one can accept a
            // reifier.
            return (TypeSignature[])repo.getTree().getParameterTypes();
        }

        public static Type[] getParamTypes(ConstructorRepository repo) {
            return repo.paramTypes;
        }

        public static void setParamTypes(ConstructorRepository repo, Type[] type) {
            repo.paramTypes = type;
        }

        public static Reifier getReifier(ConstructorRepository repo) {
            return repo.getReifier();
        }
    }
}
