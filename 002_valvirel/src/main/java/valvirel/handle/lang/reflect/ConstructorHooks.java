/*
 * Stands in for the methods of java.lang.reflect.Constructor. Each Constructor's Tag, obtained
 * through TagAccessor, holds a ConstructorBackend in its reference field, and most hooks answer by
 * asking that backend. New Constructor objects come from UnsafeUtils.allocateInstance and then get
 * a backend, either shared with an existing Constructor or given directly. The JRE's own
 * constructorAccessor field is read and written by offset through CONSTRUCTOR_ACCESSOR, and
 * newInstance uses that accessor when one is set before falling back to the backend. The static
 * modifierEnum is filled lazily by initialize, which only the newConstructor factories call, so
 * the enum check in newInstance stays off until one of them has run.
 */
package valvirel.handle.lang.reflect;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.host.lang.reflect.ConstructorBackend;

import sun.reflect.CallerSensitive;
import sun.reflect.ConstructorAccessor;
import sun.reflect.Reflection;

@Inaccessible
public class ConstructorHooks {

    /**
     * Serves callers that hold a Constructor but not its Tag. The hooks themselves are handed the
     * Tag and call getBackend directly.
     */
    public static ConstructorBackend getAttachedBackend(Constructor aField) {
        return getBackend(TagAccessor.getTag(aField));
    }

    /**
     * Returns null when no backend was stored on the tag, and throws ClassCastException if the
     * reference holds some other type.
     */
    protected static ConstructorBackend getBackend(Tag aTag){
        return (ConstructorBackend)aTag.reference;
    }

    private static void setBackend(Tag aTag, ConstructorBackend aBackend){
        aTag.reference = aBackend;
    }

    /**
     * Holds the enum bit mask read from the JRE's Modifier.ENUM field. The value -1 means it has
     * not been read or is not available, and newInstance then skips the enum check.
     */
    private static int modifierEnum = -1;
    private static FieldAccess modifierEnumAccess = null;

    /**
     * Constructor.constructorAccessor, reached through its offset: its type is the JRE's own
     * ConstructorAccessor, which differs between JRE versions.
     */
    private static final FieldAccess<ConstructorAccessor> CONSTRUCTOR_ACCESSOR =
            new FieldAccess<ConstructorAccessor>(BuiltInSelfTest.REFLECTION, "java/lang/reflect/Constructor.constructorAccessor");
    /**
     * The null test on modifierEnumAccess makes the lookup happen once. If the field is not
     * supported, modifierEnum stays -1 and the lookup is not retried. getInt(null) reads a static
     * field, so no instance is needed.
     */
    private static void initialize(){
        if (modifierEnumAccess == null){
            modifierEnumAccess = new FieldAccess(BuiltInSelfTest.REFLECTION,"java/lang/reflect/Modifier.ENUM");
            if (modifierEnumAccess.isSupported()){
                modifierEnum = modifierEnumAccess.getInt(null);
            }
        }
    }
    /**
     * Builds a Constructor that shares aField's backend object and its constructorAccessor rather
     * than duplicating them. With a null argument the result has no backend, so the hooks that
     * call getBackend(tag) on it would throw NullPointerException.
     */
    public static Constructor newConstructor(Constructor aField){
        initialize();
        // The object comes from UnsafeUtils.allocateInstance rather than a constructor call, so
        // its hooked state is only what is put on its tag and accessor field below.
        Constructor result = (Constructor)UnsafeUtils.allocateInstance(Constructor.class);
        Tag resultTag = TagAccessor.getTag(result);
        if (aField != null){
            setBackend(resultTag,getBackend(TagAccessor.getTag(aField)));
            PrivilegedAccessor.setAccessor(result, PrivilegedAccessor.getAccessor(aField));
        }
        return result;
    }

    /**
     * Sets no accessor, so newInstance on the result goes to aBackend.newInstance for as long as
     * the accessor field is null.
     */
    public static Constructor newConstructor(ConstructorBackend aBackend){
        initialize();
        Constructor constructor = (Constructor)UnsafeUtils.allocateInstance(Constructor.class);
        setBackend(TagAccessor.getTag(constructor),aBackend);
        return constructor;
    }

    public static AccessibleObject cloneMember(Constructor aConstructor){
        return newConstructor(aConstructor);
    }

    public static Class[] getUnclonedParameterTypes(Constructor aConstructor){
        return getBackend(TagAccessor.getTag(aConstructor)).getUnclonedParameterTypes();
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.isVarArgs()Z")
    public static boolean isVarArgs(Tag tag, Constructor constructor) {
        return getBackend(tag).isVarArgs();
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.isSynthetic()Z")
    public static boolean isSynthetic(Tag tag, Constructor constructor) {
        return getBackend(tag).isSynthetic();
    }

    /**
     * Equality depends only on the two backends, compared by ConstructorBackend.checkEqual. A null
     * or non-Constructor argument fails instanceof and gives false.
     */
    @MethodHookFor(method = "java/lang/reflect/Constructor.equals(Ljava/lang/Object;)Z")
    public static boolean equals(Tag tag, Constructor constructor, Object aO) {
        if (aO instanceof Constructor) {
            Tag thatTag = TagAccessor.getTag(aO);
            return ConstructorBackend.checkEqual(getBackend(tag), getBackend(thatTag));
        }
        return false;
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getDeclaringClass()Ljava/lang/Class;")
    public static Class getDeclaringClass(Tag tag, Constructor constructor) {
        return (getBackend(tag).getDeclaringClass());
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getExceptionTypes()[Ljava/lang/Class;")
    public static Class<?>[] getExceptionTypes(Tag tag, Constructor constructor) {
        return getBackend(tag).getExceptionTypes();
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getModifiers()I")
    public static int getModifiers(Tag tag, Constructor constructor) {
        return getBackend(tag).getModifiers();
    }

    /**
     * Gives the declaring class's name. For example, a constructor of java.util.ArrayList reports
     * java.util.ArrayList.
     */
    @MethodHookFor(method = "java/lang/reflect/Constructor.getName()Ljava/lang/String;")
    public static String getName(Tag tag, Constructor constructor) {
        return getDeclaringClass(tag,constructor).getName();
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getParameterTypes()[Ljava/lang/Class;")
    public static Class<?>[] getParameterTypes(Tag tag, Constructor constructor) {
        return getBackend(tag).getParameterTypes();
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.hashCode()I")
    public static int hashCode(Tag tag, Constructor constructor) {
        return getBackend(tag).hashCode();
    }

    /**
     * Access is checked first, then the enum rule, then the object is created. An accessible
     * constructor skips the access check. Otherwise Reflection.quickCheckMemberAccess is tried
     * first, and only when it fails is the caller found with VMStack.getCallerClass(0) and checked
     * by ReflectHelperStubs.checkAccess.
     */
    @CallerSensitive
    @MethodHookFor(method = "java/lang/reflect/Constructor.newInstance([Ljava/lang/Object;)Ljava/lang/Object;")
    public static Object newInstance(Tag tag, Constructor constructor, Object... initargs)
            throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Class clazz = ConstructorHooks.getDeclaringClass(tag, constructor);
        if (!constructor.isAccessible()) {
            int mod = ConstructorHooks.getModifiers(tag, constructor);
            if (!Reflection.quickCheckMemberAccess(clazz, mod)) {
                Class caller = VMStack.getCallerClass(0);
                ReflectHelperStubs.checkAccess(constructor, caller, clazz, null, mod);
            }
        }
        // While modifierEnum is -1, enum classes are not rejected here. Otherwise any declaring
        // class whose modifiers share a bit with the mask is refused before an object is made.
        if ((modifierEnum != -1) && ((clazz.getModifiers() & modifierEnum) != 0)) {
            throw new IllegalArgumentException("Cannot reflectively create enum objects");
        }
        ConstructorAccessor accessor;
        // An accessor set through setConstructorAccessor, or copied by
        // newConstructor(Constructor), takes priority. The backend creates the object only when
        // the accessor field is null.
        if ((accessor = PrivilegedAccessor.getAccessor(constructor)) != null){
            return accessor.newInstance(initargs);
        }
        return getBackend(tag).newInstance(initargs);
    }

    /**
     * Registered only for the JRE levels listed in jre. The text is the masked modifiers and a
     * space, the declaring type name, the parameters in parentheses joined by commas, then "
     * throws " and the exception names when there are any.
     */
    @MethodHookFor(method = "java/lang/reflect/Constructor.toString()Ljava/lang/String;", jre={JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static String toString(Tag tag, Constructor constructor) {
        try {
            StringBuffer sb = new StringBuffer();
            
            // Masking with constructorModifiers drops bits outside the set allowed for
            // constructors. When nothing remains, neither the modifier text nor its trailing space
            // is written.
            int mod = ConstructorHooks.getModifiers(tag, constructor) &
                ConstructorBackend.constructorModifiers();
            if (mod != 0) {
                sb.append(Modifier.toString(mod) + " ");
            }
            sb.append(FieldHooks.getTypeName(null, null, ConstructorHooks.getDeclaringClass(tag, constructor)));
            sb.append("(");
            Class[] params = ConstructorHooks.getParameterTypes(tag, constructor); // may contain array classes
            for (int j = 0; j < params.length; j++) {
                sb.append(FieldHooks.getTypeName(null, null, params[j]));
                // A comma follows every parameter but the last, so three parameters give two
                // commas and no spaces.
                if (j < (params.length - 1))
                    sb.append(",");
            }
            sb.append(")");
            Class[] exceptions = ConstructorHooks.getExceptionTypes(tag, constructor);
            if (exceptions.length > 0) {
                sb.append(" throws ");
                for (int k = 0; k < exceptions.length; k++) {
                    // Exception names come from Class.getName rather than FieldHooks.getTypeName.
                    sb.append(exceptions[k].getName());
                    if (k < (exceptions.length - 1))
                        sb.append(",");
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "<" + e + ">";
        }

    }

    /**
     * Reads this Constructor's JRE constructorAccessor field through the nested PrivilegedAccessor
     * without consulting the backend.
     */
    @MethodHookFor(method = "java/lang/reflect/Constructor.getConstructorAccessor()Lsun/reflect/ConstructorAccessor;")
    public static ConstructorAccessor getConstructorAccessor(Tag tag, Constructor constructor) {
        return PrivilegedAccessor.getAccessor(constructor);
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.setConstructorAccessor(Lsun/reflect/ConstructorAccessor;)V")
    public static void setConstructorAccessor(Tag tag, Constructor constructor, ConstructorAccessor accessor) {
        PrivilegedAccessor.setAccessor(constructor, accessor);
    }

    /**
     * Every constructor reports slot 0, whatever its backend.
     */
    @MethodHookFor(method = "java/lang/reflect/Constructor.getSlot()I")
    public static int getSlot(Tag tag, Constructor constructor) {
        return 0;
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.copy()Ljava/lang/reflect/Constructor;")
    public static Constructor copy(Tag tag, Constructor constructor) {
        VMLog.__assert(false,"not implemented yet");
        throw new InternalError("Constructor error");
    }

    /**
     * These private helpers can still be called from ConstructorHooks under Java's nesting rules.
     * Both go through CONSTRUCTOR_ACCESSOR, reading and writing the field by offset on the given
     * Constructor.
     */
    public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static ConstructorAccessor getAccessor(Constructor constructor) {
            return CONSTRUCTOR_ACCESSOR.getObject(constructor);
        }
        private static void setAccessor(Constructor constructor, ConstructorAccessor constructorAccessor) {
            CONSTRUCTOR_ACCESSOR.setObject(constructor, constructorAccessor);
        }
    }
}
