/*
 * Gives the guest-side helper named by LUNICORE_HELPER its host-side reflection work. It finds
 * trap methods for fields, methods and constructors among registered guest helper classes. It
 * resolves guest-style class names and descriptors to members of host kernel classes, and it hides
 * kernel methods named by @InvokeHookFor hooks. Guest helper classes must be registered through
 * addGuestLunicoreHelperClass before any trap lookup, and lookups search them in registration
 * order. The remaining methods are serialization hooks for StringBuilder, StringBuffer, Throwable,
 * MethodType and SerializedLambda, plus direct String constructor calls, which reach private JDK
 * members through FieldAccess, MethodAccess, ConstructorAccess or a PrivilegedAccessor subclass.
 */
package valvirel.host.lunicore;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.StringUtils;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public final class LunicoreHelperBackend
{
    /**
     * Set only when the host is an IBM JVM, where java_lang_invoke_MethodType_readObject writes
     * MethodType's returnType directly instead of calling the MethodType checks; on other hosts it
     * stays null.
     */
    private static final Field METHOD_TYPE_RETURN_TYPE_FIELD;
    /**
     * Companion to the field above for MethodType's arguments array, assigned under the same
     * IBM-only condition.
     */
    private static final Field METHOD_TYPE_ARGUMENTS_FIELD;
    /**
     * Required name of the class passed to every getTrapMethodFor* entry point; a null class or
     * one with another name is reported through CLASSLOADING.fail.
     */
    private static final String LUNICORE_HELPER = ProGuardNames.valvirel_handle_lunicore_LunicoreHelper;
    /**
     * Writes Throwable.stackTrace directly, which lets the Throwable hooks below store null, a
     * value Throwable.setStackTrace rejects with a NullPointerException.
     */
    private final static FieldAccess stackTraceFieldAccess = new FieldAccess("java/lang/Throwable.stackTrace");

    /**
     * Used to check that the argument of SerializedLambda_readResolve really is a SerializedLambda
     * before any reflective getter is called on it.
     */
    private static ObjectAccess serializedLambdaType =
            new ObjectAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda");

    /**
     * Ten-argument SerializedLambda constructor, used by the static self-test and by
     * SerializedLambda_readResolve to build a copy with decoded names.
     */
    private static ConstructorAccess<Serializable> serializedLambda =
            new ConstructorAccess<Serializable>(BuiltInSelfTest.REFLECTION,
                                                "java/lang/invoke/SerializedLambda.<init>(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V");

    /**
     * Reads the private capturingClass field, which holds the Class object itself; the public
     * getter of SerializedLambda returns only its name as a string.
     */
    private static FieldAccess<Class> getCapturingClass =
            new FieldAccess<Class>(BuiltInSelfTest.REFLECTION, "java/lang/invoke/SerializedLambda.capturingClass");

    /**
     * Static constant, read with a null receiver in the self-test and passed as the implementation
     * method kind of the test lambda.
     */
    private static FieldAccess refInvokeInterface =
            new FieldAccess<Integer>(BuiltInSelfTest.REFLECTION,
                                     "java/lang/invoke/MethodHandleInfo.REF_invokeInterface");

    /**
     * Together with checkPtypesMethod below, validates the deserialized MethodType parts on
     * non-IBM hosts before the instance is filled.
     */
    private static MethodAccess checkRtypeMethod =
            new MethodAccess(BuiltInSelfTest.REFLECTION,
                             "java/lang/invoke/MethodType.checkRtype(Ljava/lang/Class;)V");
    private static MethodAccess checkPtypesMethod =
            new MethodAccess(BuiltInSelfTest.REFLECTION,
                             "java/lang/invoke/MethodType.checkPtypes([Ljava/lang/Class;)I");
    /**
     * Preferred way to fill a deserialized MethodType; when the host lacks it, WRAP_ALT is set
     * instead.
     */
    private static MethodAccess methodType_initMethod =
            new MethodAccess(BuiltInSelfTest.REFLECTION,
                             "java/lang/invoke/MethodType.MethodType_init(Ljava/lang/Class;[Ljava/lang/Class;)V");

    /**
     * Fallback target on hosts without MethodType_init: it receives a one-element array holding a
     * MethodType built by MethodType.methodType.
     */
    private static final FieldAccess<Object> WRAP_ALT =
            new FieldAccess<Object>(BuiltInSelfTest.REFLECTION, "java/lang/invoke/MethodType.wrapAlt");

    static {

        // Checked first because the Throwable serialization hooks depend on this accessor.
        stackTraceFieldAccess.assertSupported();

        // Self-test for Java 8 and later hosts. It builds a SerializedLambda for Runnable.run with
        // this class as the capturer, then reads the capturing class back through the private
        // field. A different value or any exception is reported as a class-loading failure.
        if (JREInfo.getHostInfo().isJava8Plus()) {
            try {
                Serializable o = LunicoreHelperBackend.serializedLambda.newInstance(LunicoreHelperBackend.class,
                                                                                    "java/lang/Runnable",
                                                                                    "run",
                                                                                    "()V",
                                                                                    refInvokeInterface.getInt(
                                                                                            null),
                                                                                    "java/lang/Runnable",
                                                                                    "run",
                                                                                    "()V",
                                                                                    "()V",
                                                                                    new Object[0]);
                if (LunicoreHelperBackend.getCapturingClass.getObject(o) != LunicoreHelperBackend.class) {
                    BuiltInSelfTest.CLASSLOADING.fail("Wrong value for capturing class");
                }
            } catch (Throwable e) {
                BuiltInSelfTest.CLASSLOADING.fail(e);
            }
        }

        // Locals let the two final static fields be assigned exactly once after the try block. On
        // non-IBM hosts both stay null. If the IBM lookup of arguments throws, returnField may
        // already be set while argumentsField is still null.
        Field returnField = null;
        Field argumentsField = null;
        if (JREInfo.getHostInfo().isIBM()) {
            try {
                returnField = MethodType.class.getDeclaredField("returnType");
                returnField.setAccessible(true);
                argumentsField = MethodType.class.getDeclaredField("arguments");
                argumentsField.setAccessible(true);
            } catch (Throwable e) {
                BuiltInSelfTest.CLASSLOADING.fail(e, "IBM JVM class error");
            }
        }

        METHOD_TYPE_RETURN_TYPE_FIELD = returnField;
        METHOD_TYPE_ARGUMENTS_FIELD = argumentsField;
    }

    /**
     * Searched in insertion order by the trap lookups, so the first registered class that declares
     * a matching trap wins; the list starts empty, and the 5 is only an initial capacity.
     */
    private static final ArrayList<Class> LUNICORE_HELPER_GUEST_CLASSES = new ArrayList<Class>(5);

    /**
     * Must run before any getTrapMethodFor* call that expects to find a trap in clazz. There is no
     * duplicate check, so registering a class twice only makes it searched twice.
     */
    public static void addGuestLunicoreHelperClass(Class clazz)
    {
        LUNICORE_HELPER_GUEST_CLASSES.add(clazz);
    }

    /*
     * Looks for methods marked with @InvokeHookFor and, when the hook targets the boot JRE
     * but not the host JRE, hides the kernel method it names from the guest.
     */
    public static void hideUnsupportedLunicoreHooks(ReflectBackend reflectBackend, Class clazz)
    {
        // Only methods declared directly on clazz are scanned; inherited hook methods are not
        // seen.
        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0, methodsLength = methods.length; i < methodsLength; i++) {
            Method method = methods[i];
            Annotation[] declaredAnnotations = method.getDeclaredAnnotations();
            for (Annotation declaredAnnotation : declaredAnnotations) {
                if (declaredAnnotation instanceof InvokeHookFor) {
                    InvokeHookFor hookAnnotation = (InvokeHookFor)declaredAnnotation;

                    // True when at least one JRE listed on the hook is compatible with
                    // BootInfo.getJRE().
                    boolean hostJreFound = false;
                    for (JREInfo jreInfo : hookAnnotation.jre()) {
                        if (jreInfo.isCompatible(BootInfo.getJRE())) {
                            hostJreFound = true;
                            break;
                        }
                    }

                    // Starts true and stays true only if no listed JRE is compatible with
                    // JREInfo.getHostInfo(). An empty jre() list leaves it true but hostJreFound
                    // false, so nothing is hidden.
                    boolean guestVMFound = true;
                    for (JREInfo jreInfo : hookAnnotation.jre()) {
                        if (jreInfo.isCompatible(JREInfo.getHostInfo())) {
                            guestVMFound = false;
                            break;
                        }
                    }

                    // Hiding needs both tests to pass, so a hook that lists any JRE compatible
                    // with the host info is never acted on.
                    if (hostJreFound && guestVMFound) {
                        try {
                            // The string has the form class.method(descriptor) with slashes in the
                            // class part. For example,
                            // "java/lang/String.chars()Ljava/util/stream/IntStream;" gives class
                            // "java.lang.String", name "chars" and descriptor
                            // "()Ljava/util/stream/IntStream;". The first dot splits class from
                            // method, so the class part must not contain dots.
                            String guestMethodFQN = hookAnnotation.method();

                            int dotIndex = guestMethodFQN.indexOf('.');
                            String guestMethodClass = guestMethodFQN.substring(0, dotIndex).replace('/', '.');
                            int parenIndex = guestMethodFQN.indexOf('(');
                            String guestMethodName = guestMethodFQN.substring(dotIndex + 1, parenIndex);
                            String guestParamsDescriptor = guestMethodFQN.substring(parenIndex, guestMethodFQN.length());
                            // splitDescriptor stops at ')', so the return type after it plays no
                            // part in the lookup.
                            String[] guestParams = splitDescriptor(guestParamsDescriptor);

                            // Methods of excluded kernel classes, and pairs that isMethodRelevant
                            // rejects, are left alone and stay visible to the guest.
                            if (!KernelClassVerifier.isExcludedKernelClass(guestMethodClass) && isMethodRelevant(guestMethodClass, guestMethodName)) {
                                // A parameter type the bootstrap loader cannot find arrives here
                                // as NoSuchMethodException. The empty catch below swallows it,
                                // just as it swallows the case where the kernel class has no such
                                // method.
                                Method guestMethod = (Method) getKernelClassMethod(guestMethodClass,
                                                                                  guestMethodName,
                                                                                  guestParams);
                                if (guestMethod != null) {
                                    reflectBackend.addGuestHiddenMethod(guestMethod);
                                }
                            }
                        } catch (NoSuchMethodException e) {
                        } catch (Exception e) {
                            // Any other failure, such as a malformed descriptor reaching
                            // splitDescriptor, is reported, and the scan continues with the next
                            // annotation.
                            BuiltInSelfTest.CLASSLOADING.fail(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returning false keeps a method out of the hidden set. The three version checks are
     * independent, so a host that matches several of them applies every list it matches.
     */
    private static boolean isMethodRelevant(String guestMethodClass, String guestMethodName)
    {
        if (JREInfo.getHostInfo().isJava8Minus()) {
            // Hide methods java.lang.*.[chars, codePoints] for <= Java8
            if ((guestMethodClass.equals("java.lang.AbstractStringBuilder") ||
                 guestMethodClass.equals("java.lang.StringBuilder") ||
                 guestMethodClass.equals("java.lang.StringBuffer") ||
                 guestMethodClass.equals("java.lang.String"))
                &&
                (guestMethodName.equals("chars") || guestMethodName.equals("codePoints"))) {
                return false;
            }
        }

        if (JREInfo.getHostInfo().isJava11Minus()) {
            // Hide methods for <= Java11
            if ((guestMethodClass.equals("java.lang.Class") &&
                 (guestMethodName.equals("componentType") || guestMethodName.equals("arrayType")))
                ||
                ((guestMethodClass.equals("java.lang.Integer") ||
                  guestMethodClass.equals("java.lang.Long") ||
                  guestMethodClass.equals("java.lang.Float") ||
                  guestMethodClass.equals("java.lang.Double") ||
                  guestMethodClass.equals("java.lang.String")) &&
                 (guestMethodName.equals("resolveConstantDesc") || guestMethodName.equals("arrayType")))
                ||
                (guestMethodClass.equals("java.lang.invoke.MethodType") &&
                 (guestMethodName.equals("insertParameterTypes") ||
                  guestMethodName.equals("changeParameterType")))
                ||
                (guestMethodClass.equals("java.lang.constant.Constable") &&
                 (guestMethodName.equals("describeConstable")))
            ) {
                return false;
            }
        }

        if (JREInfo.getHostInfo().isJava13Minus()) {
            // Because && binds tighter than ||, any method of TypeDescriptor$OfField or
            // TypeDescriptor$OfMethod matches regardless of its name, while for Class only
            // getRecordComponents does.
            if (guestMethodClass.equals("java.lang.Class") && guestMethodName.equals("getRecordComponents") ||
                guestMethodClass.equals("java.lang.invoke.TypeDescriptor$OfField") ||
                guestMethodClass.equals("java.lang.invoke.TypeDescriptor$OfMethod")) {
                return false;
            }
        }
        // Every pair not named above counts as relevant.
        return true;
    }

    /**
     * Parses the parameter part of a method descriptor into one descriptor string per parameter,
     * starting after the '(' at index 0. Example: for "(I[JLjava/lang/String;)V", i=1 adds "I";
     * i=2 is '[', reads 'J' at 3 and adds "[J"; i=4 is 'L', jumps to the ';' at 21 and adds
     * "Ljava/lang/String;"; i=22 is ')', so the three strings are returned.
     */
    private static String[] splitDescriptor(String descriptor)
    {
        ArrayList<String> params = new ArrayList<String>();
        int i = 1;
        loop:
        for (; i < descriptor.length(); ) {
            char charAt = descriptor.charAt(i);
            switch (charAt) {
            case 'B':
                params.add("B");
                break;
            case 'C':
                params.add("C");
                break;
            case 'D':
                params.add("D");
                break;
            case 'F':
                params.add("F");
                break;
            case 'I':
                params.add("I");
                break;
            case 'J':
                params.add("J");
                break;
            case 'L': {
                int typeStart = i;
                i = descriptor.indexOf(';', i);
                params.add(descriptor.substring(typeStart, i + 1));
                break;
            }
            case 'S':
                params.add("S");
                break;
            case 'Z':
                params.add("Z");
                break;
            case '[': {
                int typeStart = i;
                char charAt2;
                do {
                    // For a primitive array, i ends on the element letter. For an object array, it
                    // then moves on to the ';'. In both cases substring(typeStart, i + 1) takes the whole
                    // type, e.g. "[[I".
                    charAt2 = descriptor.charAt(++i);
                }
                while (charAt2 == '[');
                // For an object element type, i advances to the closing ';', so the substring
                // below covers a whole type such as "[Ljava/lang/String;".
                if (charAt2 == 'L') {
                    i = descriptor.indexOf(';', i);
                }
                params.add(descriptor.substring(typeStart, i + 1));
                break;
            }
            case ')':
                // Reaching ')' is the only normal exit; the return type after it is never read.
                return params.toArray(new String[params.size()]);
            default:
                // Any other character, such as 'V' inside the parameter list, leaves the loop and
                // falls into the failure below. Running out of characters before ')' does the
                // same.
                break loop;
            }
            ++i;
        }
        // Reports the bad descriptor and then always throws, so callers never receive a partial
        // list.
        BuiltInSelfTest.CLASSLOADING.fail("Invalid descriptor '" + descriptor + "'");
        throw new InternalError("Kernel class error");
    }

    // !!!!!!!!!!!! These methods are called from LunicoreHelper

    public static final Object getTrapMethodForField(Class lunicoreHelperClass, Object member)
    {
        // Entry point for field traps. The member must be a Field and the caller's class must
        // carry the LUNICORE_HELPER name; both checks report through CLASSLOADING.fail.
        if (!(member instanceof Field)) {
            BuiltInSelfTest.CLASSLOADING.fail("Invalid member '" + member + "'");
        }
        if (lunicoreHelperClass == null || !lunicoreHelperClass.getName().equals(LUNICORE_HELPER)) {
            BuiltInSelfTest.CLASSLOADING.fail("Invalid class '" + lunicoreHelperClass + "'");
        }

        Field field = (Field)member;

        // The trap name is the NSLR name of the declaring class with dots turned into underscores,
        // plus "_" and the field name. A class named "java.lang.String" with field "value" gives
        // "java_lang_String_value".
        String trapMethodName = NSLRManager.getName(field.getDeclaringClass()).replace('.', '_') + "_" + field.getName();
        // Field traps take a FieldBackend.Trap, the declaring class and an Object. Unlike method
        // and constructor traps, these types are not mapped through getGuestTypeForHostTrapParam.
        Class[] trapParams = {FieldBackend.Trap.class, field.getDeclaringClass(), Object.class};

        NoSuchMethodException ex = null;
        // The first registered guest class that declares the trap supplies the result; ex keeps
        // only the last miss.
        for (Class guestClass : LUNICORE_HELPER_GUEST_CLASSES) {
            try {
                return ReflectionUtils.getDeclaredMethodUnsafe(guestClass, trapMethodName, trapParams);
            } catch (NoSuchMethodException e) {
                ex = e;
            }
        }

        // With no registered guest classes, ex is still null when it is handed to fail.
        throw BuiltInSelfTest.CLASSLOADING.fail(ex);
    }

    public static final Object getTrapMethodForMethod(Class lunicoreHelperClass, Object member)
    {
        // Same caller checks as the field variant, here requiring a Method.
        if (!(member instanceof Method)) {
            BuiltInSelfTest.CLASSLOADING.fail("Invalid member '" + member + "'");
        }
        if (lunicoreHelperClass == null || !lunicoreHelperClass.getName().equals(LUNICORE_HELPER)) {
            BuiltInSelfTest.CLASSLOADING.fail("Invalid class '" + lunicoreHelperClass + "'");
        }

        Method method = (Method)member;

        // The name is built as for fields, with the method name as the suffix. Overloads share a
        // name and are told apart only by the parameter list.
        String trapMethodName = NSLRManager.getName(method.getDeclaringClass()).replace('.', '_') + "_" + method.getName();
        // Method.getParameterTypes returns a new array on each call, so the entries can be
        // rewritten below without affecting the Method.
        Class[] trapParams = method.getParameterTypes();

        // trapMethod has a first parameter of the declaring class if method is non-static
        int i = 0;
        // For an instance method, the receiver becomes the first trap parameter: an instance
        // method m(int) of class C is looked up with C followed by the mapped int. Starting at i=1
        // keeps the receiver's host type out of the guest mapping loop.
        if (!Modifier.isStatic(method.getModifiers())) {
            i = 1;
            Class[] params = new Class[trapParams.length + 1];
            System.arraycopy(trapParams, 0, params, 1, trapParams.length);
            trapParams = params;
            trapParams[0] = method.getDeclaringClass();
        }

        // getGuestTypeForHostTrapParam casts this loader to ClassLoaderBackend. A non-primitive
        // parameter with a helper loaded by any other kind of loader therefore fails there with
        // ClassCastException.
        ClassLoader classLoader = lunicoreHelperClass.getClassLoader();

        for (; i < trapParams.length; i++) {
            trapParams[i] = getGuestTypeForHostTrapParam(trapParams[i], classLoader);
        }

        // An exact name and parameter-type match in any guest class takes precedence over the
        // looser search that follows.
        NoSuchMethodException ex = null;
        for (Class guestClass : LUNICORE_HELPER_GUEST_CLASSES) {
            try {
                return ReflectionUtils.getDeclaredMethodUnsafe(guestClass, trapMethodName, trapParams);
            } catch (NoSuchMethodException e) {
                ex = e;
            }
        }
        // Fall back to any trap method with the same name and parameter count
        for (Class guestClass : LUNICORE_HELPER_GUEST_CLASSES) {
            for (Method m : ReflectionUtils.getDeclaredMethodsUnsafe(guestClass)) {
                if (m.getName().equals(trapMethodName)) {
                    Class<?>[] mParameterTypes = m.getParameterTypes();
                    if (mParameterTypes.length == trapParams.length) {
                        for (int j = 0; j < mParameterTypes.length; j++) {
                            if (!mParameterTypes[j].isAssignableFrom(trapParams[j])) {

                            }
                        }
                        // Returns the first method with the trap name and the same parameter
                        // count, in guest-class registration order and then in the order
                        // getDeclaredMethodsUnsafe lists them.
                        return m;
                    }
                }
            }
        }
        // Reached only when no guest class has a method with the trap name and that parameter
        // count; the kind of error depends on whether the host is Java 8 or older.
        if (JREInfo.getHostInfo().isJava8Minus()) {
            throw BuiltInSelfTest.CLASSLOADING.fail(ex);
        } else {
            throw new RuntimeException("No such method: " + ex);
        }
    }

    public static final Object getTrapMethodForConstructor(Class lunicoreHelperClass, Object member)
    {
        // Same caller checks, here requiring a Constructor.
        if (!(member instanceof Constructor)) {
            BuiltInSelfTest.CLASSLOADING.fail("Invalid member '" + member + "'");
        }
        if (lunicoreHelperClass == null || !lunicoreHelperClass.getName().equals(LUNICORE_HELPER)) {
            BuiltInSelfTest.CLASSLOADING.fail("Invalid class '" + lunicoreHelperClass + "'");
        }

        Constructor constructor = (Constructor)member;

        // Constructor traps use the class part of the name alone, with no "_" suffix; a
        // constructor of a class named "java.lang.String" gives "java_lang_String".
        String trapMethodName = NSLRManager.getName(constructor.getDeclaringClass()).replace('.', '_');
        // A constructor has no receiver, so every parameter from index 0 is mapped to its guest
        // type.
        Class[] trapParams = constructor.getParameterTypes();

        ClassLoader classLoader = lunicoreHelperClass.getClassLoader();

        for (int i = 0; i < trapParams.length; i++) {
            trapParams[i] = getGuestTypeForHostTrapParam(trapParams[i], classLoader);
        }

        NoSuchMethodException ex = null;
        for (Class guestClass : LUNICORE_HELPER_GUEST_CLASSES) {
            try {
                return ReflectionUtils.getDeclaredMethodUnsafe(guestClass, trapMethodName, trapParams);
            } catch (NoSuchMethodException e) {
                ex = e;
            }
        }
        // Unlike method traps, there is no fallback search by name and parameter count.
        throw BuiltInSelfTest.CLASSLOADING.fail(ex);
    }

    /**
     * Maps a host parameter type to the guest type of the same name. Array layers are peeled off,
     * the element type is loaded by its NSLR name through the guest loader without initialisation,
     * and the layers are put back. Example: String[][] gives dimensions 2 and the guest class G
     * for String, then Array.newInstance(G, new int[]{0,0}).getClass() yields G[][]. Primitive
     * types and arrays of them come back unchanged.
     */
    private static Class getGuestTypeForHostTrapParam(Class hostType, ClassLoader guestClassLoader)
    {
        Class t = hostType;
        int dimensions = 0;
        while (t.isArray()) {
            dimensions++;
            t = t.getComponentType();
        }

        Class newType = t;
        if (!t.isPrimitive()) {
            String guestTypeName = NSLRManager.getName(t);
            try {
                newType = ((ClassLoaderBackend)guestClassLoader).loadGuestClass(guestTypeName, false);
            } catch (ClassNotFoundException e) {
                // When the guest class is missing, the failure is reported and newType keeps the
                // host element type.
                BuiltInSelfTest.CLASSLOADING.fail(e);
            }
        }

        if (dimensions > 0) {
            // new int[dimensions] is an array of zeros, so this builds an empty array of the right
            // rank only to obtain its class.
            newType = Array.newInstance(newType, new int[dimensions]).getClass();
        }

        return newType;
    }

    /**
     * Turns the strings from splitDescriptor into host Class objects. A null guestParams yields an
     * empty array, which means a no-argument lookup.
     */
    private static Class[] lookupHostParamTypes(String guestClass, String guestMethodName, String[] guestParams)
            throws ClassNotFoundException
    {
        Class[] hostMethodParams = null;

        if(guestParams != null) {
            hostMethodParams = new Class[guestParams.length];
            for (int j = 0; j < guestParams.length; j++) {
                String guestParam = guestParams[j];

                int dimensions = 0;
                // Counts the leading '[' characters to get the array rank, for example 2 for
                // "[[I".
                while (guestParam.charAt(dimensions) == '[') {
                    dimensions++;
                }

                Class hostParamClass = null;
                // A string exactly one character longer than its rank is a primitive letter;
                // anything else is taken to be in "L...;" form.
                if (guestParam.length() == dimensions + 1) {
                    switch (guestParam.charAt(dimensions)) {
                        case 'B':
                            hostParamClass = byte.class;
                            break;
                        case 'C':
                            hostParamClass = char.class;
                            break;
                        case 'D':
                            hostParamClass = double.class;
                            break;
                        case 'F':
                            hostParamClass = float.class;
                            break;
                        case 'I':
                            hostParamClass = int.class;
                            break;
                        case 'J':
                            hostParamClass = long.class;
                            break;
                        case 'S':
                            hostParamClass = short.class;
                            break;
                        case 'Z':
                            hostParamClass = boolean.class;
                            break;
                        default:
                            BuiltInSelfTest.CLASSLOADING.fail("Unknown type '" + guestParam.charAt(dimensions) + "'");
                    }
                } else {
                    // Strips the leading 'L' and trailing ';' and converts slashes, so
                    // "[[Ljava/lang/String;" resolves "java.lang.String". With the null loader
                    // only bootstrap classes resolve, without initialisation; a missing class
                    // throws ClassNotFoundException to the caller.
                    hostParamClass = Class.forName(guestParam.substring(dimensions + 1, guestParam.length() - 1).replace('/', '.'),
                                                   false, null);
                }

                if (dimensions > 0) {
                    hostParamClass = Array.newInstance(hostParamClass, new int[dimensions]).getClass();
                }

                hostMethodParams[j] = hostParamClass;
            }
        }

        if (hostMethodParams == null) {
            hostMethodParams = new Class[0];
        }

        return hostMethodParams;
    }

    /**
     * Resolves a kernel class by name through KernelClassVerifier. An unknown name always ends in
     * a thrown failure, never in null.
     */
    private static Class getKernelClass(String guestClass)
    {
        Class kernelClazz = KernelClassVerifier.getKernelClass(guestClass);

        if (kernelClazz == null) {
            throw BuiltInSelfTest.CLASSLOADING.fail("Invalid class '" + guestClass + "'");
        }

        return kernelClazz;
    }

    /**
     * Collects the declared method with the given name and parameter types from the named kernel
     * class and from every kernel class assignable to it, skipping hidden ones. Classes that do
     * not declare the method are passed over. The result follows the kernel class iterator's order
     * and may be empty.
     */
    public static Object[] getAllKernelClassMethods(String guestClass, String guestMethodName, String[] guestParams)
    {
        Class kernelClazz = getKernelClass(guestClass);

        Class[] hostMethodParams = null;
        try {
            hostMethodParams = lookupHostParamTypes(guestClass, guestMethodName, guestParams);
        } catch (ClassNotFoundException e) {
            // A parameter type missing from the host JRE means no class can declare the method, so
            // an empty result is returned instead of an error.
            return new Object[0]; // some classes uses types which are not present in different JRE
        }

        // collect all method instances found from the given method
        ArrayList<Object> result = new ArrayList<Object>();
        for (Iterator iterator = KernelClassVerifier.getKernelClassIterator(); iterator.hasNext(); ) {
            Class kernelClass = (Class)iterator.next();

            if (isHiddenLunicoreClass(kernelClass)) {
                continue;
            }

            // isAssignableFrom is true for the class itself, so the named class is included unless
            // it is hidden.
            if (!kernelClazz.isAssignableFrom(kernelClass)) {
                continue;
            }
            try {
                result.add(ReflectionUtils.getDeclaredMethodUnsafe(kernelClass, guestMethodName, hostMethodParams));
            } catch (NoSuchMethodException e) {
                // go to next class
            }
        }

        return result.toArray();
    }

    /**
     * Looks up only the named kernel class, without searching its subclasses.
     */
    public static Object getKernelClassMethod(String guestClass, String guestMethodName, String[] guestParams)
            throws NoSuchMethodException
    {
        try {
            return ReflectionUtils.getDeclaredMethodUnsafe(getKernelClass(guestClass),
                                                           guestMethodName,
                                                           lookupHostParamTypes(guestClass, guestMethodName,
                                                                                guestParams));
        } catch (ClassNotFoundException e) {
            // A ClassNotFoundException from a parameter type is reported as NoSuchMethodException
            // with the original as its cause, so callers deal with only one exception type.
            NoSuchMethodException nsme = new NoSuchMethodException();
            nsme.initCause(e);
            throw nsme;
        }
    }

    /**
     * Same lookup as getKernelClassMethod but for constructors, with the same exception
     * translation.
     */
    public static Object getKernelClassConstructor(String guestClass, String[] guestParams)
            throws NoSuchMethodException
    {
        try {
            return ReflectionUtils.getDeclaredConstructorUnsafe(getKernelClass(guestClass),
                                                                lookupHostParamTypes(guestClass, "<init>", guestParams));
        } catch (ClassNotFoundException e) {
            NoSuchMethodException nsme = new NoSuchMethodException();
            nsme.initCause(e);
            throw nsme;
        }
    }

    /**
     * A NoSuchFieldException from the lookup reaches the caller unchanged.
     */
    public static Object getKernelClassField(String guestClass, String guestFieldName) throws NoSuchFieldException
    {
        return ReflectionUtils.getDeclaredFieldUnsafe(getKernelClass(guestClass), guestFieldName);
    }

    /**
     * Field counterpart of getAllKernelClassMethods, with the same iteration, hidden-class skip
     * and assignability filter; classes that lack the field are passed over.
     */
    public static final Object[] getAllKernelClassFields(String guestClass, String guestFieldName)
    {
        Class kernelClazz = getKernelClass(guestClass);

        ArrayList<Object> result = new ArrayList<Object>();
        for (Iterator iterator = KernelClassVerifier.getKernelClassIterator(); iterator.hasNext(); ) {
            Class kernelClass = (Class)iterator.next();

            if (isHiddenLunicoreClass(kernelClass)) {
                continue;
            }

            if (!kernelClazz.isAssignableFrom(kernelClass)) {
                continue;
            }

            try {
                result.add(ReflectionUtils.getDeclaredFieldUnsafe(kernelClass, guestFieldName));
            } catch (NoSuchFieldException e) {
                // go to next class
            }
        }

        return result.toArray();
    }

    /**
     * Both of these predicates delegate directly to KernelClassVerifier.
     */
    public static boolean isHiddenLunicoreClass(Class hostClass)
    {
        return KernelClassVerifier.isExcludedKernelClass(hostClass);
    }

    public static boolean isLunicoreClass(Class hostClass)
    {
        return KernelClassVerifier.isKernelClass(hostClass);
    }

    /**
     * A set of classes matched by identity, so two distinct classes with the same name from
     * different loaders are never confused.
     */
    public static final class FastClassList
    {
        /**
         * Flattens all given arrays into the set; a class that appears more than once is stored
         * once.
         */
        public FastClassList(final Class[]... classes)
        {
            for (Class[] array : classes) {
                for (Class clazz : array) {
                    matchList.put(clazz, clazz);
                }
            }
        }

        /**
         * Names are resolved through the bootstrap loader without initialisation. The first
         * missing name is reported and ends the loop, so later names in the array are not added.
         */
        public FastClassList(final String[] className)
        {
            try {
                for (String aClassName : className) {
                    Class clazz = Class.forName(aClassName, false, null);
                    matchList.put(clazz, clazz);
                }
            } catch (ClassNotFoundException e) {
                BuiltInSelfTest.CLASSLOADING.fail(e);
            }
        }

        public boolean matches(Class clazz)
        {
            return matchList.containsKey(clazz);
        }

        /**
         * Used as an identity set, with each class stored as both key and value.
         */
        private final IdentityHashMap matchList = new IdentityHashMap();
    }

    /**
     * Restores a StringBuilder during deserialization, setting count first and then the storage.
     * Hosts with char-coded builders get the chars directly; others get the chars encoded as
     * UTF-16 bytes with coder 1. The parameter order differs from the StringBuffer variant, so
     * each caller must match its own signature.
     */
    public static void java_lang_StringBuilder_readObject(StringBuilder sb, int count, char[] value)
    {
        PrivilegedAccessor.setCount(sb, count);
        if (StringUtils.CHAR_CODED_STRING_BUILDER) {
            StringUtils.setCharValue(sb, value);
        } else {
            StringUtils.setByteValue(sb, StringUtils.charsToUtf16Bytes(value));
            StringUtils.setCoder(sb, (byte) 1); // UTF16 coder
        }
    }

    /**
     * Same restore as the StringBuilder variant, except that the storage is written before count.
     */
    public static void java_lang_StringBuffer_readObject(StringBuffer sb, char[] value, int count)
    {
        if (StringUtils.CHAR_CODED_STRING_BUFFER) {
            StringUtils.setCharValue(sb, value);
        } else {
            StringUtils.setByteValue(sb, StringUtils.charsToUtf16Bytes(value));
            StringUtils.setCoder(sb, (byte) 1); // UTF16 coder
        }

        PrivilegedAccessor.setCount(sb, count);
    }

    /**
     * Reads the count field directly; these accessors serve the helper's serialization of the two
     * builder types.
     */
    public static int getCount(StringBuilder sb)
    {
        return PrivilegedAccessor.getCount(sb);
    }

    public static char[] getValue(StringBuilder sb)
    {
        return StringUtils.toCharValue(sb);
    }

    public static int getCount(StringBuffer sb)
    {
        return PrivilegedAccessor.getCount(sb);
    }

    public static char[] getValue(StringBuffer sb)
    {
        return StringUtils.toCharValue(sb);
    }

    /**
     * Applies deserialization checks to a Throwable. The suppressed list is copied and checked for
     * null entries (NullPointerException) and for self-suppression (IllegalArgumentException), and
     * only then installed, so a rejected stream leaves the original list in place. A null list is
     * left as null.
     */
    public static void java_lang_Throwable_readObject(Throwable throwable) throws IOException
    {
        List<Throwable> suppressedExceptions = PrivilegedAccessor.getSuppressedExceptions(throwable);
        if (suppressedExceptions != null) {
            List<Throwable> suppressed = new ArrayList<Throwable>(suppressedExceptions);
            for (Throwable e : suppressed) {
                if (e == null) {
                    throw new NullPointerException();
                }
                if (e == throwable) {
                    throw new IllegalArgumentException();
                }
            }
            PrivilegedAccessor.setSuppressedExceptions(throwable, suppressed);
        }

        // A null or empty stack trace becomes the shared empty array. A single
        // DISABLED_STACK_MARKER means a disabled trace and is stored as null through the field,
        // because setStackTrace rejects null. In any other case, a null element throws
        // NullPointerException.
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        if (stackTrace == null) {
            // If stackTrace is not serialized, set it to default value.
            throwable.setStackTrace(UNDEFINED_STACK_TRACE);
        } else {
            if (stackTrace.length == 0) {
                throwable.setStackTrace(UNDEFINED_STACK_TRACE);
            } else if (stackTrace.length == 1 && DISABLED_STACK_MARKER.equals(stackTrace[0])) {
                // If stackTrace is disabled then DISABLED_STACK_MARKER should be set.
                // This means stackTrace value should be null.
                stackTraceFieldAccess.setObject(throwable, null);
            } else {
                for (StackTraceElement stackTraceElement : stackTrace) {
                    if (stackTraceElement == null) {
                        throw new NullPointerException();
                    }
                }
            }
        }
    }

    /**
     * Must be paired with writeObject_after. A null stack trace is swapped for a one-element
     * marker array so that it can be written, and the return value tells the after hook whether to
     * put null back.
     */
    public static boolean java_lang_Throwable_writeObject_before(Throwable throwable) throws IOException
    {
        boolean stackTraceInitialized = false;
        final StackTraceElement[] stackTrace = throwable.getStackTrace();
        if (stackTrace == null) {
            throwable.setStackTrace(new StackTraceElement[]{DISABLED_STACK_MARKER});
            stackTraceInitialized = true;
        }
        return stackTraceInitialized;
    }

    public static void java_lang_Throwable_writeObject_after(Throwable throwable, boolean stackTraceInitialized) throws IOException
    {
        if (stackTraceInitialized) {
            // Restores the null trace that was written as a marker before serialization, bypassing
            // setStackTrace.
            stackTraceFieldAccess.setObject(throwable, null);
        }
    }

    /**
     * Shared empty array used for undefined traces on read.
     */
    private static final StackTraceElement[] UNDEFINED_STACK_TRACE = new StackTraceElement[0];
    /**
     * The marker has empty class and method names, no file and line Integer.MIN_VALUE.
     * StackTraceElement.equals compares these values, so a deserialized copy still matches in the
     * read hook.
     */
    public static final StackTraceElement DISABLED_STACK_MARKER = new StackTraceElement("", "", null, Integer.MIN_VALUE);

    /**
     * A null list gives null; otherwise a new array copy is returned, so changes to the array do
     * not reach the Throwable.
     */
    public static Throwable[] getSuppressedExceptionsAsArray(Throwable throwable)
    {
        List<Throwable> suppressedExceptions = PrivilegedAccessor.getSuppressedExceptions(throwable);
        if (suppressedExceptions == null) {
            return null;
        }

        return suppressedExceptions.toArray(new Throwable[suppressedExceptions.size()]);
    }

    /**
     * Arrays.asList wraps the given array without copying, so later writes to that array show
     * through the list stored in the Throwable; a null array stores null.
     */
    public static void setSuppressedExceptionsAsArray(Throwable throwable, Throwable[] suppressedExceptions)
    {
        List<Throwable> list = null;
        if (suppressedExceptions != null) {
            list = Arrays.asList(suppressedExceptions);
        }
        PrivilegedAccessor.setSuppressedExceptions(throwable, list);
    }

    /**
     * Gives the hooks above direct field access to the builders' count and to Throwable's
     * suppressed list.
     */
    @Inaccessible
    private final static class PrivilegedAccessor
            extends sylara.unsafe.PrivilegedAccessor
    {
        static int getCount(StringBuilder sb)
        {
            return sb.count;
        }

        static int getCount(StringBuffer sb)
        {
            return sb.count;
        }

        static void setCount(StringBuilder sb, int count)
        {
            sb.count = count;
        }

        static void setCount(StringBuffer sb, int count)
        {
            sb.count = count;
        }

        private static List<Throwable> getSuppressedExceptions(Throwable throwable)
        {
            return throwable.suppressedExceptions;
        }

        private static void setSuppressedExceptions(Throwable throwable, List<Throwable> suppressedExceptions)
        {
            throwable.suppressedExceptions = suppressedExceptions;
        }
    }

    /**
     * Fills a deserialized MethodType, cloning the argument array first so the caller's array is
     * not shared. On IBM hosts, returnType and arguments are written through the fields from the
     * static block, and IllegalAccessException is ignored. Elsewhere, checkRtype and checkPtypes
     * validate the parts (the ptypes result is discarded), then MethodType_init fills the instance
     * when the host has it; otherwise wrapAlt is set.
     */
    public static void java_lang_invoke_MethodType_readObject(MethodType methodType, Class returnType, Class[] arguments)
            throws IOException, ClassNotFoundException
    {
        final Class[] ptypes = arguments.clone();
        if (JREInfo.getHostInfo().isIBM()) {
            try {
                METHOD_TYPE_RETURN_TYPE_FIELD.set(methodType, returnType);
                METHOD_TYPE_ARGUMENTS_FIELD.set(methodType, ptypes);
            } catch (IllegalAccessException ignore) {
            }
        } else {
            checkRtypeMethod.invoke(null, returnType);
            checkPtypesMethod.invokeInt(null, (Object)ptypes);

            if (methodType_initMethod.isSupported()) {
                methodType_initMethod.invoke(methodType, returnType, ptypes);
            } else {
                WRAP_ALT.setObject(methodType, new MethodType[]{MethodType.methodType(returnType, ptypes)});
            }
        }
    }

    /**
     * Turns the rebuilt lambda into its functional object at the end of
     * SerializedLambda_readResolve.
     */
    private static MethodAccess readResolve =
            new MethodAccess(BuiltInSelfTest.REFLECTION,
                             "java/lang/invoke/SerializedLambda.readResolve()Ljava/lang/Object;");

    /**
     * Together with getCapturedArg below, copies the captured arguments by index.
     */
    private static MethodAccess getCapturedArgCount =
            new MethodAccess(BuiltInSelfTest.REFLECTION,
                             "java/lang/invoke/SerializedLambda.getCapturedArgCount()I");
    private static MethodAccess getCapturedArg =
            new MethodAccess(BuiltInSelfTest.REFLECTION,
                             "java/lang/invoke/SerializedLambda.getCapturedArg(I)Ljava/lang/Object;");

    /**
     * These getters read back the parts that SerializedLambda_readResolve decodes; method names
     * are read the same way but passed on unchanged.
     */
    private static MethodAccess<String> getFunctionalInterfaceClass =
            new MethodAccess<String>(BuiltInSelfTest.REFLECTION,
                                     "java/lang/invoke/SerializedLambda.getFunctionalInterfaceClass()Ljava/lang/String;");

    private static MethodAccess<String> getFunctionalInterfaceMethodName =
            new MethodAccess<String>(BuiltInSelfTest.REFLECTION,
                                     "java/lang/invoke/SerializedLambda.getFunctionalInterfaceMethodName()Ljava/lang/String;");
    private static MethodAccess<String> getFunctionalInterfaceMethodSignature =
            new MethodAccess<String>(BuiltInSelfTest.REFLECTION,
                                     "java/lang/invoke/SerializedLambda.getFunctionalInterfaceMethodSignature()Ljava/lang/String;");

    private static MethodAccess getImplMethodKind =
            new MethodAccess(BuiltInSelfTest.REFLECTION,
                             "java/lang/invoke/SerializedLambda.getImplMethodKind()I");
    private static MethodAccess<String> getImplClass =
            new MethodAccess<String>(BuiltInSelfTest.REFLECTION,
                                     "java/lang/invoke/SerializedLambda.getImplClass()Ljava/lang/String;");
    private static MethodAccess<String> getImplMethodName =
            new MethodAccess<String>(BuiltInSelfTest.REFLECTION,
                                     "java/lang/invoke/SerializedLambda.getImplMethodName()Ljava/lang/String;");
    private static MethodAccess<String> getImplMethodSignature =
            new MethodAccess<String>(BuiltInSelfTest.REFLECTION,
                                     "java/lang/invoke/SerializedLambda.getImplMethodSignature()Ljava/lang/String;");

    private static MethodAccess<String> getInstantiatedMethodType =
            new MethodAccess<String>(BuiltInSelfTest.REFLECTION,
                                     "java/lang/invoke/SerializedLambda.getInstantiatedMethodType()Ljava/lang/String;");

    /**
     * Rebuilds a SerializedLambda, decoding class names with NSLRManager.decodeName and
     * descriptors with decodeDescriptor, then resolves the copy. The capturing class,
     * implementation kind, method names and captured arguments carry over as they are, and the
     * object passed in is not changed.
     */
    public static Object SerializedLambda_readResolve(Serializable serializedLambda)
            throws ReflectiveOperationException
    {
        // Confirms the argument's type before any reflective getter is called on it.
        serializedLambdaType.cast(serializedLambda);

        int capturedArgCount = getCapturedArgCount.invokeInt(serializedLambda);
        Object[] capturedArgs = new Object[capturedArgCount];
        for (int i = 0; i < capturedArgs.length; i++) {
            capturedArgs[i] = getCapturedArg.invoke(serializedLambda, i);
        }

        String functionalInterfaceClass = getFunctionalInterfaceClass.invoke(serializedLambda);
        functionalInterfaceClass = NSLRManager.decodeName(functionalInterfaceClass);

        String functionalInterfaceMethodName = getFunctionalInterfaceMethodName.invoke(serializedLambda);

        String functionalInterfaceMethodSignature = getFunctionalInterfaceMethodSignature.invoke(serializedLambda);
        functionalInterfaceMethodSignature = NSLRManager.decodeDescriptor(functionalInterfaceMethodSignature);

        int implMethodKind = getImplMethodKind.invokeInt(serializedLambda);

        String implClass = getImplClass.invoke(serializedLambda);
        implClass = NSLRManager.decodeName(implClass);

        String implMethodName = getImplMethodName.invoke(serializedLambda);

        String implMethodSignature = getImplMethodSignature.invoke(serializedLambda);
        implMethodSignature = NSLRManager.decodeDescriptor(implMethodSignature);

        String instantiatedMethodType = getInstantiatedMethodType.invoke(serializedLambda);
        instantiatedMethodType = NSLRManager.decodeDescriptor(instantiatedMethodType);

        // The parameter variable is reused for the rebuilt copy, so readResolve below runs on the
        // decoded instance.
        serializedLambda = LunicoreHelperBackend.serializedLambda.newInstance(getCapturingClass.getObject(serializedLambda),
                                                                              functionalInterfaceClass,
                                                                              functionalInterfaceMethodName,
                                                                              functionalInterfaceMethodSignature,
                                                                              implMethodKind,
                                                                              implClass,
                                                                              implMethodName,
                                                                              implMethodSignature,
                                                                              instantiatedMethodType,
                                                                              capturedArgs);

        return readResolve.invoke(serializedLambda);
    }

    /**
     * Accessors for the SerializedLambda field setters below; each is created on the first call of
     * its setter and reused afterwards.
     */
    private static FieldAccess functionalInterfaceClass;
    private static FieldAccess functionalInterfaceMethodSignature;
    private static FieldAccess implClass;
    private static FieldAccess implMethodSignature;
    private static FieldAccess instantiatedMethodType;

    /**
     * Writes functionalInterfaceClass directly; the setters below do the same, each for its own
     * field.
     */
    public static void SerializedLambda_functionalInterfaceClass(Serializable serializedLambda, String value)
            throws Exception
    {
        if (functionalInterfaceClass == null) {
            functionalInterfaceClass = new FieldAccess(BuiltInSelfTest.REFLECTION,
                                                       "java/lang/invoke/SerializedLambda.functionalInterfaceClass");
        }
        functionalInterfaceClass.setObject(serializedLambda, value);
    }

    public static void SerializedLambda_functionalInterfaceMethodSignature(Serializable serializedLambda, String value)
    {
        if (functionalInterfaceMethodSignature == null) {
            functionalInterfaceMethodSignature =
                    new FieldAccess(BuiltInSelfTest.REFLECTION,
                                    "java/lang/invoke/SerializedLambda.functionalInterfaceMethodSignature");
        }
        functionalInterfaceMethodSignature.setObject(serializedLambda, value);
    }

    public static void SerializedLambda_implClass(Serializable serializedLambda, String value)
    {
        if (implClass == null) {
            implClass =
                    new FieldAccess(BuiltInSelfTest.REFLECTION,
                                    "java/lang/invoke/SerializedLambda.implClass");
        }
        implClass.setObject(serializedLambda, value);
    }

    public static void SerializedLambda_implMethodSignature(Serializable serializedLambda, String value)
    {
        if (implMethodSignature == null) {
            implMethodSignature =
                    new FieldAccess(BuiltInSelfTest.REFLECTION,
                                    "java/lang/invoke/SerializedLambda.implMethodSignature");
        }
        implMethodSignature.setObject(serializedLambda, value);
    }

    public static void SerializedLambda_instantiatedMethodType(Serializable serializedLambda, String value)
    {
        if (instantiatedMethodType == null) {
            instantiatedMethodType =
                    new FieldAccess(BuiltInSelfTest.REFLECTION,
                                    "java/lang/invoke/SerializedLambda.instantiatedMethodType");
        }
        instantiatedMethodType.setObject(serializedLambda, value);
    }

    /**
     * Created on the first call and reused afterwards, like the other String constructor accessors
     * below.
     */
    private static ConstructorAccess<String> newStringCharBoolean;

    /**
     * Calls String's (char[], boolean) constructor by its descriptor, passing the flag through as
     * given.
     */
    public static String newStringCharBoolean(char[] value, boolean useJunkForLatin1)
    {
        if (newStringCharBoolean == null) {
            newStringCharBoolean = new ConstructorAccess<String>(BuiltInSelfTest.REFLECTION,
                                                                "java/lang/String.<init>([CZ)V");
        }
        return newStringCharBoolean.newInstance(value, useJunkForLatin1);
    }

    private static ConstructorAccess<String> newStringIntIntChar;

    /**
     * Calls String's (int, int, char[]) constructor, passing offset, count and value in that
     * order.
     */
    public static String newStringIntIntChar(int offset, int count, char[] value)
    {
        if (newStringIntIntChar == null) {
            newStringIntIntChar =
                    new ConstructorAccess<String>(BuiltInSelfTest.REFLECTION,
                                                  "java/lang/String.<init>(II[C)V");
        }
        return newStringIntIntChar.newInstance(offset, count, value);
    }

    private static ConstructorAccess<String> newStringCharInt;

    /**
     * Calls String's (char[], int) constructor by its descriptor.
     */
    public static String newStringCharInt(char[] value, int offset)
    {
        if (newStringCharInt == null) {
            newStringCharInt =
                    new ConstructorAccess<String>(BuiltInSelfTest.REFLECTION,
                                                  "java/lang/String.<init>([CI)V");
        }
        return newStringCharInt.newInstance(value, offset);
    }

}
