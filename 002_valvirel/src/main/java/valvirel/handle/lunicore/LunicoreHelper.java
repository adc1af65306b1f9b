/*
 * Hides kernel-class members that the running Java level should not expose, and redirects selected
 * fields, methods and constructors to static handlers in this class. init first registers the
 * class with LunicoreHelperBackend. It then hides members according to the boot JRE level
 * (BootInfo.getJRE()) and the host JVM (JREInfo.getHostInfo()), and finally installs traps through
 * ReflectHandle. Handlers are looked up by passing LunicoreHelper.class and the member object to
 * the backend; their names spell out the trapped class and member.
 * loadLunicoreMembersFromClassFile works the other way: it adds fake reflective constructors and
 * methods for entries found in a class file that reflection on the loaded class does not report.
 * Field-trap handlers share lazily built ObjectStreamField arrays kept in static fields.
 */
package valvirel.handle.lunicore;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Comparator;
import java.util.InvalidPropertiesFormatException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.lang.ReflectHandle;
import valvirel.handle.lang.StringHooksForLunicore;
import valvirel.handle.lang.ThrowableHooks;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.ThrowableBackend;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.FakeMemberInfo;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.host.lunicore.LunicoreHelperBackend;
import valvirel.host.zones.KernelClassVerifier;

/**
 * Hides kernel class members that do not exist on the running JVM and
 * provides replacements for trapped kernel class members.
 */
@Inaccessible
public final class LunicoreHelper {
        
    /**
     * Module initialization procedure.
     * Registers this class with the backend, hides unsupported members and installs
     * field, method and constructor traps.
     * 
     * @throws Exception
     */
    public static void init() throws Exception {
        // This call sits outside the try block, so an exception here leaves init directly as the
        // declared Exception instead of going to the self-test. It runs before every hide and trap
        // step.
        LunicoreHelperBackend.addGuestLunicoreHelperClass(LunicoreHelper.class);
        // Any Throwable from the steps below ends the whole sequence and is passed to
        // BuiltInSelfTest.CLASSLOADING.fail instead of being rethrown. A member that cannot be
        // found early on, for example in hideJava7Methods, therefore leaves every later trap
        // uninstalled.
        try {
            hideUnsupportedLunicoreHooks();
            
            // Checks on BootInfo.getJRE() look at the boot JRE level, while checks on
            // JREInfo.getHostInfo() look at the host JVM. For example, when the boot level is 5 or
            // older, the String(byte[], Charset) constructors are hidden.
            if (BootInfo.getJRE().isJava5Minus()) {
                hideJava6Constructors();
            }
            
            if (BootInfo.getJRE().isJava6Minus()) {
                hideJava7Fields();
                hideJava7Methods();
                hideJava7Constructors();
            }
            
            if (JREInfo.getHostInfo().isJava8Plus()) {
                hideJava8PlusConstructors();
            }
            
            if (JREInfo.getHostInfo().isJava9Plus()) {
                hideJava9PlusConstructors();
            }
            
            if (JREInfo.getHostInfo().isJava12Plus()) {
                hideJava12PlusFields();
                hideJava12PlusMethods();
            }
            
            if (JREInfo.getHostInfo().isJava15Plus()) {
                hideJava15PlusMethods();
            }
            
            // From here on, each trap step registers a handler for a kernel member. Every step
            // except trapRawStringConstructors lets a lookup failure propagate, so such a failure
            // ends up in the catch below.
            trapPrivateKernelEmulationMethods();
            trapNumberConstructors();
            trapRawStringConstructors();
            trapStringTaintConstructors();
            trapStringCharsetConstructors();
            trapSerialPersistentFields();
            trapReadObjectMethods();
            trapWriteObjectMethods();
            trapThrowableFieldsAndMethods();
            trapCaseInsensitiveOrderField();
            
            // The java.lang.invoke.MethodHandles$Lookup class exists only from Java 7, so its
            // constructor is trapped only at that boot level.
            if (BootInfo.getJRE().isJava7Plus()) {
                trapMethodHandlesLookupConstructor();
            }
            
            // CharSequence.chars/codePoints and SerializedLambda belong to the Java 8 library,
            // hence the guard on boot level 8 and above.
            if (BootInfo.getJRE().isJava8Plus()) {
                trapCharSequenceDefaultMethods();
                trapSerializedLambdaMethods();
            }
        } catch (Throwable e) {
            BuiltInSelfTest.CLASSLOADING.fail(e);
        }
    }

    

    /**
     * Adds fake members for the kernel classes from their class files.
     */
    public static void loadLunicoreMembersFromClassFile() throws Exception {
        // Each class returned by the verifier is handled independently. An exception from one
        // class stops the loop and propagates to the caller.
        final Class CLASSES[] = KernelClassVerifier.getKernelClasses();
        for (int i = 0; i < CLASSES.length; i++) {
            fakeMembersFromClassFile(CLASSES[i]);
        }
    }
    
    /**
     * Reads the raw class file through the bootstrap loader under the resource path built from the
     * class name, for example java.lang.String becomes "java/lang/String.class". When no bytes
     * come back the class is skipped without change.
     */
    private static void fakeMembersFromClassFile(final Class clazz) throws Exception
    {               
        byte classBytes[] = BootstrapClassLoader.getBootstrapClassLoader().findUnsafeResourceAsBytes(clazz
            .getName().replace('.', '/').concat(".class"));
        if (classBytes == null) {
            return;
        }
        
        // Collect the list of known members
        MemberInfo memberList = null;
        // Builds a singly linked list through setNextMember, so the most recently added entry is
        // the head. Constructors are recorded as "<init>" with a void return type so they match
        // the way class-file entries name them.
        final Constructor constructors[] = clazz.getDeclaredConstructors();
        for (int m = 0; m < constructors.length; m++) {
            memberList = new MemberInfo("<init>", constructors[m].getParameterTypes(), void.class).setNextMember(memberList);
        }
        // Methods join the same list with their real names and return types, so hasMember can
        // compare them by name, parameter types and return type against the parsed class file.
        final Method methods[] = clazz.getDeclaredMethods();
        for (int m = 0; m < methods.length; m++) {
            memberList = new MemberInfo(methods[m].getName(), methods[m].getParameterTypes(),
                methods[m].getReturnType()).setNextMember(memberList);
        }

        // parse the class file
        final ClassFileInfo classInfo = new ClassFileInfo(classBytes);
        // Walks the parsed class file's method list. Every entry that the reflective list does not
        // contain gets a fake member. A null memberList, which happens when the class declares no
        // constructors and no methods, makes every class-file entry a fake.
        MemberInfo method = classInfo.getMethodInfo();
        final ClassData clazzData = ReflectHandle.getClassData(clazz);
        while (method != null) {
            if ((memberList == null) || !memberList.hasMember(method)) {
                // "<init>" entries become fake constructors. "<clinit>" is skipped because a
                // static initializer has no reflective Constructor or Method object.
                if (method.getName().equals("<init>")) {
                    fakeConstructorFromClassFile(clazz, clazzData, classInfo, method);
                } else if (!method.getName().equals("<clinit>")) {
                    fakeMethodFromClassFile(clazz, clazzData, classInfo, method);
                }
            }

            method = method.getNextMember();
        }
    }
    
    /**
     * Creates an array of length sz and copies min(old length, sz) entries into it, so a larger sz
     * leaves trailing nulls. For example, 3 constructors with sz 4 copies slots 0 to 2 and leaves
     * slot 3 null for the caller to fill.
     */
    private static Constructor[] copyOfConstructorArray(Constructor[] oldArray, int sz) {
       final Constructor[] newArray = (Constructor[])Array.newInstance(Constructor.class, sz);
        System.arraycopy(oldArray, 0, newArray, 0, Math.min(oldArray.length, sz));
        
        return newArray;
    }
    
    /**
     * Same growth rule as copyOfConstructorArray, applied to Method arrays.
     */
    private static Method[] copyOfMethodArray(Method[] oldArray, int sz) {
       final Method[] newArray = (Method[])Array.newInstance(Method.class, sz);
        System.arraycopy(oldArray, 0, newArray, 0, Math.min(oldArray.length, sz));
        
        return newArray;
    }

    /**
     * Takes the class's current declared constructors, appends one ConstructorBackend wrapped
     * around a FakeMemberInfo for the class-file entry, and stores the enlarged array in the
     * class's ClassData.
     */
    private static void fakeConstructorFromClassFile(Class clazz, ClassData clazzData, ClassFileInfo classInfo, MemberInfo ctor) throws Exception
    {
        final Constructor ctors[] = clazz.getDeclaredConstructors();
        final Constructor newCtors[] = copyOfConstructorArray(ctors, ctors.length + 1);
        newCtors[ctors.length] = ReflectHandle.newConstructor(new ConstructorBackend(
                new FakeMemberInfo(clazz, classInfo, ctor)));
        clazzData.setDeclaredConstructors(newCtors);
    }
    
    /**
     * Mirrors fakeConstructorFromClassFile for methods: the fake MethodBackend goes into the last
     * slot of a copy that is one element longer, and the copy replaces the declared methods in
     * ClassData.
     */
    private static void fakeMethodFromClassFile(Class clazz, ClassData clazzData, ClassFileInfo classInfo, MemberInfo method) throws Exception
    {
        final Method methods[] = clazz.getDeclaredMethods();
        final Method newMethods[] = copyOfMethodArray(methods, methods.length + 1);
        newMethods[methods.length] = ReflectHandle.newMethod(new MethodBackend(
                new FakeMemberInfo(clazz, classInfo, method)));
        clazzData.setDeclaredMethods(newMethods);
    }
   
    // Trap java.lang.CharSequence default methods
    private static void trapCharSequenceDefaultMethods() throws NoSuchMethodException
    {
        // An empty parameter array selects the no-argument overloads of chars() and codePoints().
        trapAllMethods("java.lang.CharSequence", "chars", new String[] {});
        trapAllMethods("java.lang.CharSequence", "codePoints", new String[] {});
    }

    private static void trapSerializedLambdaMethods() throws Exception
    {
        // readResolve and the five named SerializedLambda fields are routed to handlers found
        // through the backend. A field that cannot be found surfaces as NoSuchFieldException and
        // aborts init.
        trapAllMethods("java.lang.invoke.SerializedLambda", "readResolve", new String[] {});
        
        trapAllFields("java.lang.invoke.SerializedLambda", "functionalInterfaceClass");
        trapAllFields("java.lang.invoke.SerializedLambda", "functionalInterfaceMethodSignature");
        trapAllFields("java.lang.invoke.SerializedLambda", "implClass");
        trapAllFields("java.lang.invoke.SerializedLambda", "implMethodSignature");
        trapAllFields("java.lang.invoke.SerializedLambda", "instantiatedMethodType");
    }
    
    private static void trapMethodHandlesLookupConstructor() throws NoSuchMethodException
    {
        // The Lookup(Class) constructor is always trapped. The two-argument Lookup(Class, int)
        // form is trapped only when the host is Java 13 or older.
        trapConstructor("java.lang.invoke.MethodHandles$Lookup", new String[] { "Ljava/lang/Class;", });        
        if (JREInfo.getHostInfo().isJava13Minus())
            trapConstructor("java.lang.invoke.MethodHandles$Lookup", new String[] { "Ljava/lang/Class;", "I", });
    }

    private static void trapThrowableFieldsAndMethods() throws NoSuchFieldException, NoSuchMethodException
    {
        // stackTrace is always trapped. suppressedExceptions is trapped only when the boot level
        // is 7 or above. Both fields are served by handlers such as java_lang_Throwable_stackTrace
        // below.
        trapAllFields("java.lang.Throwable", "stackTrace");
        if (BootInfo.getJRE().isJava7Plus())
            trapAllFields("java.lang.Throwable", "suppressedExceptions");
        trapAllMethods("java.lang.Throwable", "getStackTrace", new String[] {});
        // Parameters are written as JVM type descriptors: "[Ljava/lang/StackTraceElement;" is a
        // StackTraceElement array, and the PrintStream and PrintWriter entries select the two
        // printStackTrace overloads.
        trapAllMethods("java.lang.Throwable", "setStackTrace", new String[] { "[Ljava/lang/StackTraceElement;" });
        trapAllMethods("java.lang.Throwable", "printStackTrace", new String[] {});
        trapAllMethods("java.lang.Throwable", "printStackTrace", new String[] { "Ljava/io/PrintStream;" });
        trapAllMethods("java.lang.Throwable", "printStackTrace", new String[] { "Ljava/io/PrintWriter;" });
    }
    
    private static void trapCaseInsensitiveOrderField() throws NoSuchFieldException, NoSuchMethodException
    {
        trapAllFields("java.lang.String", "CASE_INSENSITIVE_ORDER");
    }

    private static void hideUnsupportedLunicoreHooks() throws NoSuchFieldException
    {
        // Passes the attached reflective backend together with the UnsupportedLunicoreHooks class,
        // which is declared elsewhere in this package, so the backend can hide the hooks listed
        // there.
        LunicoreHelperBackend.hideUnsupportedLunicoreHooks(ReflectHandle.getAttachedBackend(), UnsupportedLunicoreHooks.class);
    }

    private static void hideJava7Fields() throws NoSuchFieldException
    {
        // Throwable.suppressedExceptions is the only field hidden for boot levels 6 and older.
        hideThrowableFields(); 
    }
    
    private static void hideJava7Methods() throws NoSuchMethodException
    {
        hideCharacterMethods();
        hideCompareMethods();
        hideThrowableMethods();
    }
    
    /**
     * Shared zero-length descriptor array for hideMethod calls that select a no-argument method.
     */
    private static final String NO_ARGS[] = new String[] {};
    
    /**
     * Runs only on a host at Java 12 or above. The fields hidden here include several
     * serialPersistentFields that trapSerialPersistentFields also routes to handlers. The nested
     * checks skip classes or fields tied to a boot level, such as MethodType, which needs boot
     * level 7.
     */
    private static void hideJava12PlusFields() throws NoSuchFieldException {
        hideField("java.lang.ExceptionInInitializerError", "serialPersistentFields");
        hideField("java.lang.reflect.UndeclaredThrowableException", "serialPersistentFields");
        hideField("java.lang.ClassNotFoundException", "serialPersistentFields");
        
        hideField("java.lang.Throwable", "suppressedExceptions");
        
        if (BootInfo.getJRE().isJava6Plus()) {
            hideField("java.lang.String", "serialPersistentFields");
            hideField("java.lang.StringBuffer", "serialPersistentFields");
            
            hideField("java.lang.String", "CASE_INSENSITIVE_ORDER");
            
            hideField("java.lang.Class", "serialPersistentFields");
        }
        
        if (BootInfo.getJRE().isJava7Plus()) {
            hideField("java.lang.invoke.MethodType", "serialPersistentFields");
        }
    }
    
    /**
     * Descriptors follow JVM notation: "I" is int and "Ljava/lang/invoke/MethodHandles$Lookup;" is
     * a Lookup. Each call names one overload exactly, so dropParameterTypes with "I","I" selects
     * the (int, int) form.
     */
    private static void hideJava12PlusMethods() throws NoSuchMethodException {        
        hideMethod("java.lang.Enum", "describeConstable", NO_ARGS);
        hideMethod("java.lang.Integer", "describeConstable", NO_ARGS);
        hideMethod("java.lang.Integer", "resolveConstantDesc", "Ljava/lang/invoke/MethodHandles$Lookup;");
        hideMethod("java.lang.String", "transform", "Ljava/util/function/Function;");
        
        hideMethod("java.lang.String", "describeConstable", NO_ARGS);
        hideMethod("java.lang.String", "resolveConstantDesc", "Ljava/lang/invoke/MethodHandles$Lookup;");
        hideMethod("java.lang.Class", "componentType", NO_ARGS);
        
        hideMethod("java.lang.Class", "describeConstable", NO_ARGS);
        hideMethod("java.lang.Class", "arrayType", NO_ARGS);
        
        hideMethod("java.lang.Float", "describeConstable", NO_ARGS);
        hideMethod("java.lang.Float", "resolveConstantDesc", "Ljava/lang/invoke/MethodHandles$Lookup;");
        
        hideMethod("java.lang.Double", "describeConstable", NO_ARGS);
        hideMethod("java.lang.Double", "resolveConstantDesc", "Ljava/lang/invoke/MethodHandles$Lookup;");
        
        hideMethod("java.lang.Long", "describeConstable", NO_ARGS);
        hideMethod("java.lang.Long", "resolveConstantDesc", "Ljava/lang/invoke/MethodHandles$Lookup;");

        hideMethod("java.lang.constant.ConstantDesc", "resolveConstantDesc", "Ljava/lang/invoke/MethodHandles$Lookup;");
        
        hideMethod("java.lang.constant.Constable", "describeConstable", NO_ARGS);
        
        // MethodHandle, TypeVariable annotation bounds and MethodType members are hidden only when
        // the boot level is Java 7 or above.
        if (BootInfo.getJRE().isJava7Plus()) {
            hideMethod("java.lang.invoke.MethodHandle", "describeConstable", NO_ARGS);
            
            hideMethod("java.lang.reflect.TypeVariable", "getAnnotatedBounds", NO_ARGS);
            
            hideMethod("java.lang.invoke.MethodType", "returnType", NO_ARGS);
            hideMethod("java.lang.invoke.MethodType", "describeConstable", NO_ARGS);
            hideMethod("java.lang.invoke.MethodType", "parameterType", "I");
            hideMethod("java.lang.invoke.MethodType", "insertParameterTypes", "I", "[Ljava/lang/invoke/TypeDescriptor$OfField;");
            hideMethod("java.lang.invoke.MethodType", "changeReturnType", "Ljava/lang/invoke/TypeDescriptor$OfField;");
            hideMethod("java.lang.invoke.MethodType", "dropParameterTypes", "I", "I");
            hideMethod("java.lang.invoke.MethodType", "parameterArray", NO_ARGS);
            hideMethod("java.lang.invoke.MethodType", "changeParameterType", "I", "Ljava/lang/invoke/TypeDescriptor$OfField;");
        }
    }
    
    /**
     * Runs only on a host at Java 15 or above. defineHiddenClass is matched by its (byte[],
     * boolean, ClassOption[]) descriptor, and only when the boot level is 7 or above.
     */
    private static void hideJava15PlusMethods() throws NoSuchMethodException {
        hideMethod("java.lang.Boolean", "describeConstable", NO_ARGS);
        hideMethod("java.lang.Byte", "describeConstable", NO_ARGS);
        hideMethod("java.lang.Character", "describeConstable", NO_ARGS);
        hideMethod("java.lang.Short", "describeConstable", NO_ARGS);
        
        hideMethod("java.lang.Class", "permittedSubclasses", NO_ARGS);
        
        if (BootInfo.getJRE().isJava7Plus()) {
            hideMethod("java.lang.invoke.MethodHandles$Lookup", "defineHiddenClass", "[B", "Z", "[Ljava/lang/invoke/MethodHandles$Lookup$ClassOption;");
        }
    }

    private static void hideJava8PlusConstructors() {
        // The MethodHandle(MethodType, LambdaForm) constructor is hidden only when the boot level
        // is 7 or above and the host is not an IBM JVM. If the constructor cannot be found, the
        // NoSuchMethodException is swallowed and the other hides go ahead.
        if (BootInfo.getJRE().isJava7Plus() && !JREInfo.getHostInfo().isIBM()) {
            try {
                hideConstructor("java.lang.invoke.MethodHandle", new String[] { "Ljava/lang/invoke/MethodType;", "Ljava/lang/invoke/LambdaForm;" });
            } catch (NoSuchMethodException ignore) {            
            }
       }
        
        // Hiding Class(ClassLoader) is attempted on every host at Java 8 or above. An absent
        // constructor is ignored instead of aborting init.
        try {
            hideConstructor("java.lang.Class", new String[] { "Ljava/lang/ClassLoader;" });
        } catch (NoSuchMethodException ignore) {            
        }
    }
    
    /**
     * Hides the Class(ClassLoader, Class) constructor and, like hideJava8PlusConstructors, ignores
     * a NoSuchMethodException when the host lacks it.
     */
    public static void hideJava9PlusConstructors() {
        try {
            hideConstructor("java.lang.Class", new String[] { "Ljava/lang/ClassLoader;", "Ljava/lang/Class;" });
        } catch (NoSuchMethodException ignore) {            
        }
    }
    
    private static void hideJava6Constructors() throws NoSuchMethodException
    {
        // Covers the String(byte[], Charset) and String(byte[], int, int, Charset) constructors.
        // These are the same two signatures that trapStringCharsetConstructors traps only when the
        // boot level is 6 or above.
        hideConstructor("java.lang.String", new String[] { "[B", "Ljava/nio/charset/Charset;" });
        hideConstructor("java.lang.String", new String[] { "[B", "I", "I", "Ljava/nio/charset/Charset;" });        
    }
    
    private static void hideJava7Constructors() throws NoSuchMethodException
    {
        // Three shared descriptor arrays: (Throwable), (String, Throwable), and (String,
        // Throwable, boolean, boolean). Each hideConstructor call picks one of them.
        final String EXCEPTION[] = new String[] { "Ljava/lang/Throwable;" };
        final String EXCEPTION_STR[] = new String[] { "Ljava/lang/String;", "Ljava/lang/Throwable;" };
        final String FULL[] = new String[] { "Ljava/lang/String;", "Ljava/lang/Throwable;", "Z", "Z" };
          
        hideConstructor("java.lang.AssertionError", EXCEPTION_STR);
        hideConstructor("java.lang.Error", FULL);
        hideConstructor("java.lang.Exception", FULL);
        hideConstructor("java.lang.LinkageError", EXCEPTION_STR);
        hideConstructor("java.lang.RuntimeException", FULL);
        hideConstructor("java.lang.Throwable", FULL);
        hideConstructor("java.util.ConcurrentModificationException", EXCEPTION_STR);
        hideConstructor("java.util.ConcurrentModificationException", EXCEPTION);
    }

    /**
     * These traps apply only on Oracle hosts. getStackTraceElement(int) and getStackTraceDepth()
     * are trapped only when that host is Java 8 or older.
     */
    private static void trapPrivateKernelEmulationMethods() throws Exception
    {
        
        if (JREInfo.getHostInfo().isOracle()) {
            trapMethod("java.lang.Class", "privateGetPublicMethods", new String[] {});
            trapMethod("java.lang.Throwable", "getOurStackTrace", new String[] {});
            if (JREInfo.getHostInfo().isJava8Minus()) {
                trapMethod("java.lang.Throwable", "getStackTraceElement", new String[] { "I" });
                trapMethod("java.lang.Throwable", "getStackTraceDepth", new String[] {});
            }
        }
    }

    /**
     * The three lookup helpers pass LunicoreHelper.class as the class holding the handlers, so the
     * backend resolves one of the public static methods below for each member.
     */
    private static Object getTrapMethodForField(final Object member)
    {
        return LunicoreHelperBackend.getTrapMethodForField(LunicoreHelper.class, member);
    }
    
    private static Object getTrapMethodForMethod(final Object member)
    {
        return LunicoreHelperBackend.getTrapMethodForMethod(LunicoreHelper.class, member);
    }
    
    private static Object getTrapMethodForConstructor(final Object member)
    {
        return LunicoreHelperBackend.getTrapMethodForConstructor(LunicoreHelper.class, member);
    }

    private static void hideCharacterMethods() throws NoSuchMethodException
    {
        // The int-argument Character methods share this one-slot array. The slot is switched to
        // "C" afterwards because isSurrogate takes a char.
        final String PARM[]  = new String[] { "I"};
        hideMethod("java.lang.Character", "isAlphabetic", PARM);
        hideMethod("java.lang.Character", "isBmpCodePoint", PARM);
        hideMethod("java.lang.Character", "isIdeographic", PARM);
        hideMethod("java.lang.Character", "highSurrogate", PARM);
        hideMethod("java.lang.Character", "lowSurrogate", PARM);
        hideMethod("java.lang.Character", "getName", PARM); 
        PARM[0] = "C";
        hideMethod("java.lang.Character", "isSurrogate", PARM);
    }

    private static void hideCompareMethods() throws NoSuchMethodException
    {
        // Each compare overload is matched by two identical primitive descriptors, for example
        // "J","J" for Long.compare(long, long).
        hideMethod("java.lang.Byte", "compare", "B", "B");
        hideMethod("java.lang.Character", "compare", "C", "C");
        hideMethod("java.lang.Integer", "compare", "I", "I");
        hideMethod("java.lang.Long", "compare", "J", "J");
        hideMethod("java.lang.Short", "compare", "S", "S");
        hideMethod("java.lang.Boolean", "compare", "Z", "Z");
    }

    private static void hideThrowableMethods() throws NoSuchMethodException
    {
        // With no varargs, params is an empty array, so this matches getSuppressed().
        hideMethod("java.lang.Throwable", "getSuppressed");
        hideMethod("java.lang.Throwable", "addSuppressed", "Ljava/lang/Throwable;");
    }
    
    private static void hideThrowableFields() throws NoSuchFieldException
    {
        hideField("java.lang.Throwable", "suppressedExceptions");
    }
    
    /**
     * Helper that simplifies hiding of a constructor which doesn't exist on the active host.
     */
    private static void hideConstructor(final String cl, final String params[]) throws NoSuchMethodException
    {
        // The lookup declares NoSuchMethodException for an absent constructor. The Java 8+ and 9+
        // callers catch it; everywhere else it travels up to the catch in init.
        final Object constr = LunicoreHelperBackend.getKernelClassConstructor(cl, params);
        ReflectHandle.addHiddenConstructor(constr);
    }

    /**
     * Helper that simplifies hiding of a method which doesn't exist on the active host.
     */
    private static void hideMethod(final String cl, final String name, final String ... params) throws NoSuchMethodException
    {
        // The varargs params become the descriptor array. Callers may pass separate strings or a
        // prebuilt array such as NO_ARGS.
        final Object meth = LunicoreHelperBackend.getKernelClassMethod(cl, name, params);
        ReflectHandle.addHiddenMethod(meth);
    }

    /**
     * Hide a field.
     */
    private static void hideField(final String cl, final String name) throws NoSuchFieldException
    {
        // A field the backend cannot find surfaces as NoSuchFieldException, which init turns into
        // a self-test failure.
        final Object field = LunicoreHelperBackend.getKernelClassField(cl, name);
        ReflectHandle.addHiddenField(field);
    }
    
    /**
     * Register access to serialPersistentFields field for all class fields.
     */
    private static void trapSerialPersistentFields() throws NoSuchFieldException, NoSuchMethodException
    {
       // Rooted at java.lang.Object, so the hierarchy-wide lookup can match serialPersistentFields
       // in many kernel classes. Handlers such as java_lang_String_serialPersistentFields and
       // java_lang_Class_serialPersistentFields then serve the matches.
       trapAllFields("java.lang.Object", "serialPersistentFields");        
    }
    
    /**
     * Trap all fields with the given name for the specified class in the hierarchy.
     */
    private static void trapAllFields(final String cl, final String name) throws NoSuchFieldException, NoSuchMethodException
    {
        // Each matching field gets its own handler from getTrapMethodForField. An empty result
        // registers nothing.
        for (final Object field : LunicoreHelperBackend.getAllKernelClassFields(cl, name)) {
            ReflectHandle.addTrappedField(field, getTrapMethodForField(field));
        }
    }
    
    /**
     * Register a trap for a constructor.
     */
    private static void trapConstructor(final String cl, final String params[]) throws NoSuchMethodException
    {
        final Object constr = LunicoreHelperBackend.getKernelClassConstructor(cl, params);
        ReflectHandle.addTrappedConstructor(constr, getTrapMethodForConstructor(constr));
    }

    private static void trapMethod(final String cl, final String name, final String[] params) throws NoSuchMethodException
    {
        final Object meth = LunicoreHelperBackend.getKernelClassMethod(cl, name, params);
        ReflectHandle.addTrappedMethod(meth, getTrapMethodForMethod(meth));
    }

    /**
     * Trap the String constructors that take a raw char array, where present.
     */
    private static void trapRawStringConstructors()
    {
        // Each raw char-array constructor is tried on its own, so if one is absent the others are
        // still trapped. The (char[], int) form is attempted only when the boot JRE reports SAP.
        try {
            trapConstructor("java.lang.String", new String[]{ "[C", "Z" });
        } catch (NoSuchMethodException ignore) {
        }
        try {
            trapConstructor("java.lang.String", new String[]{ "I", "I", "[C" });
        } catch (NoSuchMethodException ignore) {
        }
        if (BootInfo.getJRE().isSAP()) {
            try {
                trapConstructor("java.lang.String", new String[]{ "[C", "I" });
            } catch (NoSuchMethodException ignore) {
            }
        }
    }

    private static void trapStringTaintConstructors() throws NoSuchMethodException
    {
        // One single-slot array is rewritten before each call. Each trapConstructor call completes
        // before the slot changes.
        final String params[] = new String[1];

        params[0] = "Ljava/lang/String;";
        trapConstructor("java.lang.String", params);   
        params[0] = "Ljava/lang/StringBuilder;";
        trapConstructor("java.lang.String", params);   
        params[0] = "Ljava/lang/StringBuffer;";
        trapConstructor("java.lang.String", params);   
        
        params[0] = "Ljava/lang/String;";
        trapConstructor("java.lang.StringBuilder", params);

        params[0] = "Ljava/lang/CharSequence;";
        trapConstructor("java.lang.StringBuilder", params);
        
        params[0] = "Ljava/lang/String;";
        trapConstructor("java.lang.StringBuffer", params);
        
        params[0] = "Ljava/lang/CharSequence;";
        trapConstructor("java.lang.StringBuffer", params);    
    }

    
    /**
     * Support of byte/string charset ctors.
     */
    private static void trapStringCharsetConstructors() throws NoSuchMethodException
    {
        // The four byte-array constructors that take no Charset are always trapped and match the
        // byte[] stubs below. The Charset forms are added only when the boot level is 6 or above.
        trapConstructor("java.lang.String", new String[] { "[B"});
        trapConstructor("java.lang.String", new String[] { "[B", "I", "I"});
        trapConstructor("java.lang.String", new String[] { "[B", "I", "I", "Ljava/lang/String;"});
        trapConstructor("java.lang.String", new String[] { "[B", "Ljava/lang/String;"});
        if (BootInfo.getJRE().isJava6Plus()) {
            trapConstructor("java.lang.String", new String[] { "[B", "Ljava/nio/charset/Charset;"});
            trapConstructor("java.lang.String", new String[] { "[B", "I", "I", "Ljava/nio/charset/Charset;"});
        }
    }

    private static void trapNumberConstructors() throws NoSuchMethodException
    {
        // Each String-parsing number constructor is paired with a stub below, for example
        // java_lang_Integer(String).
        trapConstructor("java.lang.Byte", new String[] { "Ljava/lang/String;"});
        trapConstructor("java.lang.Short", new String[] { "Ljava/lang/String;"});
        trapConstructor("java.lang.Integer", new String[] { "Ljava/lang/String;"});
        trapConstructor("java.lang.Long", new String[] { "Ljava/lang/String;"});
    }
    

    /**
     * Trap all readObject(ObjectInputStream) methods in the hierarchy.
     */
    private static void trapReadObjectMethods() throws NoSuchMethodException
    {
        // Every readObject(ObjectInputStream) found in the hierarchy is routed to a handler, such
        // as java_lang_StringBuilder_readObject or java_lang_Throwable_readObject.
        trapAllMethods("java.lang.Object", "readObject", new String[] { "Ljava/io/ObjectInputStream;" });
    }
    
    private static void trapWriteObjectMethods() throws NoSuchMethodException
    {
        trapAllMethods("java.lang.Object", "writeObject", new String[] { "Ljava/io/ObjectOutputStream;" });
    }
        
    /**
     * Trap all methods with the given name and parameters for the specified class in the hierarchy.
     */
    private static void trapAllMethods(final String cl, final String name, final String[] params) throws NoSuchMethodException
    {
        // Failures while registering an individual method are caught per method. On a host at Java
        // 8 or older, a NoSuchMethodException is rethrown and ends the loop. Any other failure is
        // logged at debug level and the loop moves on. Exceptions from the lookup call itself are
        // not caught here.
        for (final Object meth : LunicoreHelperBackend.getAllKernelClassMethods(cl, name, params)) {
            try {
               ReflectHandle.addTrappedMethod(meth, getTrapMethodForMethod(meth));
            } catch (Throwable e) {
                if (JREInfo.getHostInfo().isJava8Minus() && e instanceof NoSuchMethodException) {
                    throw (NoSuchMethodException)e;
                }
                VMLog.debug("****** LunicoreHelper.trapAllMethods(), missed method: " + name);
            }
        }
    }
    
    /**
     * Lazily created zero-length array shared by the Class and String serialPersistentFields
     * traps. Under Java serialization rules, an empty serialPersistentFields means the class has
     * no serializable fields.
     */
    private static ObjectStreamField[] EMPTY_serialPersistentFields;
    
    private static ObjectStreamField[] getEmptySerialPersistentFields()
    {
        if (EMPTY_serialPersistentFields ==  null) {
            EMPTY_serialPersistentFields = new ObjectStreamField[0];
        }
        return EMPTY_serialPersistentFields;
    }
    
    // ==========================
    // SERIALIZATION EMULATION
    // ==========================

    /**
     * Invoked from the trapped java.lang.StringBuilder.readObject().
     * Reads the default fields, then the count and the value array.
     */
    @KeepClassMember
    public static void java_lang_StringBuilder_readObject(final StringBuilder target,
            final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // The read order must match java_lang_StringBuilder_writeObject: default fields, then an
        // int count, then the char array. For example, a builder holding "ab" writes 2 and then
        // its backing array, and the reader passes both values to the backend.
        in.defaultReadObject();
        final int count = in.readInt();
        final char value[] = (char[])in.readObject();
        LunicoreHelperBackend.java_lang_StringBuilder_readObject(target, count, value);
    }

    /**
     * Invoked from the trapped java.lang.StringBuilder.writeObject().
     * Writes the default fields, then the count and the value array.
     */
    @KeepClassMember
    public static void java_lang_StringBuilder_writeObject(final StringBuilder target,
            final ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        // The count is written before the array, and the backing array from getValue is written as
        // a single object.
        out.writeInt(LunicoreHelperBackend.getCount(target));
        out.writeObject(LunicoreHelperBackend.getValue(target));
    }
    
    @KeepClassMember
    public static void java_lang_StringBuffer_readObject(StringBuffer target, ObjectInputStream stream)
        throws IOException, ClassNotFoundException 
    {
        // Reads the named fields declared by java_lang_StringBuffer_serialPersistentFields. A
        // stream without "count" yields 0, and one without "value" yields null. The "shared" field
        // is not read back.
        final ObjectInputStream.GetField fields = stream.readFields();
        final char value[] = (char[])fields.get("value", null);
        int count = fields.get("count", 0);
        LunicoreHelperBackend.java_lang_StringBuffer_readObject(target, value, count);
    }

    @KeepClassMember
    public static void java_lang_StringBuffer_writeObject(StringBuffer target, ObjectOutputStream stream)
            throws IOException
    {
        // Writes the three fields named in the trapped serialPersistentFields. "shared" is always
        // written as false.
        final ObjectOutputStream.PutField fields = stream.putFields();
        fields.put("value", LunicoreHelperBackend.getValue(target));
        fields.put("count", LunicoreHelperBackend.getCount(target));
        fields.put("shared", false);
        stream.writeFields();
    }
    
    // readObject() is blocked for Enum class
    @KeepClassMember
    public static void java_lang_Enum_readObject(Enum target, ObjectInputStream in) throws IOException,
        ClassNotFoundException
    {
        // Every enum deserialization that reaches this handler fails with InvalidObjectException.
        throw new InvalidObjectException("can't deserialize enum");
    }
    
    // writeObject() & readObject() are blocked for InvalidPropertiesFormatException class
    @KeepClassMember
    public static void java_util_InvalidPropertiesFormatException_readObject(final InvalidPropertiesFormatException target,
            final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Both directions fail with NotSerializableException, so an
        // InvalidPropertiesFormatException instance cannot be written or read through these
        // handlers.
        throw new NotSerializableException("Not serializable.");
    }

    @KeepClassMember
    public static void java_util_InvalidPropertiesFormatException_writeObject(final InvalidPropertiesFormatException target,
            final ObjectOutputStream out) throws IOException
    {
        throw new NotSerializableException("Not serializable.");
    }
 
    // *****************************************************
    // printStackTrace(), getStackTrace(), setStackTrace() 
    // *****************************************************
    @KeepClassMember
    public static StackTraceElement[] java_lang_Throwable_getStackTrace(final Throwable target) throws Exception {
        // The Throwable handlers forward to the same public method on the target, passing the
        // arguments through unchanged.
        return target.getStackTrace();
    }

    @KeepClassMember
    public static void java_lang_Throwable_setStackTrace(final Throwable target, final StackTraceElement stackTrace[]) throws Exception {
        target.setStackTrace(stackTrace);
    }

    @KeepClassMember
    public static void java_lang_Throwable_printStackTrace(final Throwable target) {
        target.printStackTrace();
    }

    @KeepClassMember
    public static void java_lang_Throwable_printStackTrace(final Throwable target, final PrintStream s) {
        target.printStackTrace(s);
    }

    @KeepClassMember
    public static void java_lang_Throwable_printStackTrace(final Throwable target, final PrintWriter s) {
        target.printStackTrace(s);
    }

    
    @KeepClassMember
    public static void java_lang_Throwable_readObject(final Throwable target, final ObjectInputStream in) throws IOException,
        ClassNotFoundException 
    {
        // Default fields are read first, and only then does the backend get the target to finish
        // restoring it.
        in.defaultReadObject(); 
        LunicoreHelperBackend.java_lang_Throwable_readObject(target);     
    }

    @KeepClassMember
    public static void java_lang_Throwable_writeObject(final Throwable target, final ObjectOutputStream out) throws IOException 
    {
        // The flag returned by the before call is handed to the after call. The finally block
        // makes sure the after call runs even when defaultWriteObject throws.
        final boolean enabled = LunicoreHelperBackend.java_lang_Throwable_writeObject_before(target);
        try {
            out.defaultWriteObject();
        } finally {
            LunicoreHelperBackend.java_lang_Throwable_writeObject_after(target, enabled);
        }
    }
    
    // *************************************
    // java.security.cert exception printStackTrace() hooks
    // *************************************
 
    @KeepClassMember
    public static void java_security_cert_CertPathBuilderException_printStackTrace(final Exception target)  {
        // The CertPathBuilderException and CertStoreException printing handlers all reuse the
        // generic Throwable handlers, matching on the same three overloads.
        java_lang_Throwable_printStackTrace(target);        
    }

    @KeepClassMember
    public static void java_security_cert_CertPathBuilderException_printStackTrace(final Exception target, final PrintStream s) {
        java_lang_Throwable_printStackTrace(target, s);
    }

    @KeepClassMember
    public static void java_security_cert_CertPathBuilderException_printStackTrace(final Exception target, final PrintWriter s) {
        java_lang_Throwable_printStackTrace(target, s);
    }

    @KeepClassMember
    public static void java_security_cert_CertStoreException_printStackTrace(final Exception target)  {
        java_lang_Throwable_printStackTrace(target);        
    }

    @KeepClassMember
    public static void java_security_cert_CertStoreException_printStackTrace(final Exception target, final PrintStream s) {
        java_lang_Throwable_printStackTrace(target, s);
    }

    @KeepClassMember
    public static void java_security_cert_CertStoreException_printStackTrace(final Exception target, final PrintWriter s) {
        java_lang_Throwable_printStackTrace(target, s);
    }
    
    
    // Trap for Class.serialPersistentFields field
    @KeepClassMember
    public static ObjectStreamField[] java_lang_Class_serialPersistentFields(final FieldBackend.Trap op,
            final Class clazz, Object value) throws IllegalAccessException 
    {
        // Field-trap handlers receive the operation, the target and an incoming value. Only GET is
        // answered, here with the shared empty array; any other operation throws
        // IllegalAccessException, so the field is read-only through the trap.
        if (op == FieldBackend.Trap.GET) {
            return getEmptySerialPersistentFields();
        }
        throw new IllegalAccessException();
    }

    // Trap for String.serialPersistentFields field
    @KeepClassMember
    public static ObjectStreamField[] java_lang_String_serialPersistentFields(FieldBackend.Trap op,
            String target, Object value) throws IllegalAccessException 
    {
        // Same read-only rule as the Class trap: a GET returns the shared empty array and every
        // other operation is refused.
        if (op == FieldBackend.Trap.GET) {
            return getEmptySerialPersistentFields();
        }
        throw new IllegalAccessException();
    }
    
    // Trap for StringBuffer.serialPersistentFields field
    private static ObjectStreamField StringBuffer_serialPersistentFields[];
        
    @KeepClassMember
    public static ObjectStreamField[] java_lang_StringBuffer_serialPersistentFields(FieldBackend.Trap op,
            StringBuffer target, Object value) throws IllegalAccessException 
    {
        if (op == FieldBackend.Trap.GET) {
            // The array is built on the first GET and cached. Its three entries value, count and
            // shared are the names that the StringBuffer readObject and writeObject handlers use.
            ObjectStreamField serialPersistentFields[] = StringBuffer_serialPersistentFields;
            if (serialPersistentFields ==  null) {
                serialPersistentFields = new ObjectStreamField[] {
                        new ObjectStreamField("value", char[].class),
                        new ObjectStreamField("count", int.class), 
                        new ObjectStreamField("shared", boolean.class), 
                };
                StringBuffer_serialPersistentFields = serialPersistentFields;
            }
            return serialPersistentFields;
        }
        throw new IllegalAccessException();        
    }

    private static ObjectStreamField[] ClassNotFoundException_serialPersistentFields;
    
    @KeepClassMember
    public static ObjectStreamField[] java_lang_ClassNotFoundException_serialPersistentFields(final FieldBackend.Trap op,
            final ClassNotFoundException target, final Object value) throws IllegalAccessException 
    {
        if (op == FieldBackend.Trap.GET) {
            // A single "ex" entry is declared for the cause. It matches the field name used by
            // java_lang_ClassNotFoundException_readObject and writeObject.
            ObjectStreamField serialPersistentFields[] = ClassNotFoundException_serialPersistentFields;
            if (serialPersistentFields ==  null) {
                serialPersistentFields = new ObjectStreamField[] {
                        new ObjectStreamField("ex", Throwable.class), 
                };
                ClassNotFoundException_serialPersistentFields = serialPersistentFields;
            }
            return serialPersistentFields;
        }
        throw new IllegalAccessException();        
    }

    /**
     * Shared accessor for Throwable.setCause(Throwable), given by internal name and descriptor.
     * The readObject handlers below use it to restore the cause.
     */
    private static final MethodAccess SET_CAUSE = new MethodAccess("java/lang/Throwable.setCause(Ljava/lang/Throwable;)V");

    /**
     * JDK: java.lang.ClassNotFoundException.readObject().
     */
    @KeepClassMember
    public static void java_lang_ClassNotFoundException_readObject(final ClassNotFoundException target,
            final ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
        // Reads the "ex" field and installs it as the cause only when it is non-null, so a null
        // field leaves the target's cause as it is.
        final ObjectInputStream.GetField fields = in.readFields();
        final Throwable ex = (Throwable)fields.get("ex", null);
        if (ex != null) {
            SET_CAUSE.invoke(target, new Object[] { ex });
        }
    }
 
    /**
     * JDK: java.lang.ClassNotFoundException.writeObject().
     * The method is invoked during serialization
     */
    @KeepClassMember
    public static void java_lang_ClassNotFoundException_writeObject(ClassNotFoundException target,
            ObjectOutputStream out) throws IOException 
    {
        final ObjectOutputStream.PutField fields = out.putFields();
        // The cause goes out under "ex", so it round-trips: a ClassNotFoundException written with
        // cause C comes back with setCause(C).
        fields.put("ex", target.getCause());
        out.writeFields(); 
    }
    
    
    /**
     * JDK: java.lang.ExceptionInInitializerError.serialPersistentFields.
     */
    private static ObjectStreamField ExceptionInInitializerError_serialPersistentFields[];
    
    @KeepClassMember
    public static ObjectStreamField[] java_lang_ExceptionInInitializerError_serialPersistentFields(final FieldBackend.Trap op,
            final ExceptionInInitializerError target, final Object value) throws IllegalAccessException 
    {
        if (op == FieldBackend.Trap.GET) {
            // Lazily builds the one-entry descriptor "exception" of type Throwable. The readObject
            // and writeObject handlers below use the same name.
            ObjectStreamField serialPersistentFields[] = ExceptionInInitializerError_serialPersistentFields;
            if (serialPersistentFields ==  null) {
                serialPersistentFields = new ObjectStreamField[] {
                        new ObjectStreamField("exception", Throwable.class), 
                };
                ExceptionInInitializerError_serialPersistentFields = serialPersistentFields;
            }
            return serialPersistentFields;
        }
        throw new IllegalAccessException();        
    }

    /**
     * JDK: java.lang.ExceptionInInitializerError.readObject().
     */
    @KeepClassMember
    public static void java_lang_ExceptionInInitializerError_readObject(final ExceptionInInitializerError target, 
            final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Restores a non-null "exception" field as the cause through SET_CAUSE. A null value
        // leaves the cause untouched.
        final ObjectInputStream.GetField fields = in.readFields();
        final Throwable exception = (Throwable)fields.get("exception", null);
        if (exception != null) {
            SET_CAUSE.invoke(target, new Object[] { exception });
        }
    }

    /**
     * JDK: java.lang.ExceptionInInitializerError.writeObject().
     */
    @KeepClassMember
    public static void java_lang_ExceptionInInitializerError_writeObject(final ExceptionInInitializerError target,
            final ObjectOutputStream out) throws IOException 
    {
        final ObjectOutputStream.PutField fields = out.putFields();
        // Writes getCause() under the "exception" name declared by the serialPersistentFields
        // trap.
        fields.put("exception", target.getCause());
        out.writeFields(); 
    }

    /**
     * JDK: java.lang.reflect.UndeclaredThrowableException.serialPersistentFields.
     */
    private static ObjectStreamField UndeclaredThrowableException_serialPersistentFields[];
    
    @KeepClassMember
    public static ObjectStreamField[] java_lang_reflect_UndeclaredThrowableException_serialPersistentFields(
            FieldBackend.Trap op, UndeclaredThrowableException target, Object value) throws IllegalAccessException
    {
        if (op == FieldBackend.Trap.GET) {
            // Lazily builds the one-entry descriptor "undeclaredThrowable" of type Throwable. It
            // is shared with the read and write handlers below.
            ObjectStreamField serialPersistentFields[] = UndeclaredThrowableException_serialPersistentFields;
            if (serialPersistentFields ==  null) {
                serialPersistentFields = new ObjectStreamField[] {
                        new ObjectStreamField("undeclaredThrowable", Throwable.class), 
                };
                UndeclaredThrowableException_serialPersistentFields = serialPersistentFields;
            }
            return serialPersistentFields;
        }
        throw new IllegalAccessException();        
    }
    
    /**
     * JDK: java.lang.reflect.UndeclaredThrowableException.readObject().
     */
    @KeepClassMember
    public static void java_lang_reflect_UndeclaredThrowableException_readObject(final UndeclaredThrowableException target,
            final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // A non-null "undeclaredThrowable" becomes the cause through SET_CAUSE. Writing stores
        // getCause() under the same name, so the cause round-trips.
        final ObjectInputStream.GetField fields = in.readFields();
        final Throwable undeclaredThrowable = (Throwable)fields.get("undeclaredThrowable", null);
        if (undeclaredThrowable != null) {
            SET_CAUSE.invoke(target, new Object[] { undeclaredThrowable });
        }
    }

    /**
     * JDK: java.lang.reflect.UndeclaredThrowableException.writeObject().
     */
    @KeepClassMember
    public static void java_lang_reflect_UndeclaredThrowableException_writeObject(final UndeclaredThrowableException target,
            final ObjectOutputStream out) throws IOException 
    {
        final ObjectOutputStream.PutField fields = out.putFields();
        fields.put("undeclaredThrowable", target.getCause());
        out.writeFields(); 
    }


    
    // *********************
    // Throwable emulation 
    // ********************* 

    @KeepClassMember
    public static StackTraceElement[] java_lang_Throwable_stackTrace(
            final FieldBackend.Trap op, final Throwable target, final Object value)
    {
        // GET returns the stack trace kept by ThrowableHooks. Every other operation is treated as
        // a write: value is cast to StackTraceElement[], which fails with ClassCastException for
        // any other type, and null is returned.
        if (op == FieldBackend.Trap.GET) {
            return ThrowableHooks.getStackTraceField(target);
        }
        ThrowableHooks.setStackTraceField(target, (StackTraceElement[])value);
        return null;
    }
    
    // **********************
    // String emulation 
    // *********************
    
    @KeepClassMember
    public static Comparator java_lang_String_CASE_INSENSITIVE_ORDER(FieldBackend.Trap op,
            final String target, final Object value) throws IllegalAccessException 
    {
        // Read-only trap: GET returns the comparator from StringHooksForLunicore, and any other
        // operation throws IllegalAccessException.
        if (op == FieldBackend.Trap.GET) {
            return StringHooksForLunicore.CASE_INSENSITIVE_ORDER();
        }
        throw new IllegalAccessException();
    }


    // **********************
    // Stubs for emulation 
    // *********************

    @KeepClassMember
    public static String java_lang_String(final String value) {
        // The String, StringBuilder and StringBuffer stubs correspond one for one to the
        // constructors listed in trapStringTaintConstructors. Each builds the result with the
        // matching public constructor.
        return new String(value);
    }

    @KeepClassMember
    public static String java_lang_String(final StringBuilder value) {
        return new String(value);
    }

    @KeepClassMember
    public static String java_lang_String(final StringBuffer value) {
        return new String(value);
    }

    
    @KeepClassMember
    public static StringBuilder java_lang_StringBuilder(final String value) {
        return new StringBuilder(value);
    }

    @KeepClassMember
    public static StringBuilder java_lang_StringBuilder(final CharSequence value) {
        return new StringBuilder(value);
    }

    @KeepClassMember
    public static StringBuffer java_lang_StringBuffer(final String value) {
        return new StringBuffer(value);
    }

    @KeepClassMember
    public static StringBuffer java_lang_StringBuffer(final CharSequence value) {
        return new StringBuffer(value);
    }

    
    /**
     * The four byte-array stubs match the Charset-free constructors in
     * trapStringCharsetConstructors. The charsetName forms throw UnsupportedEncodingException for
     * a name the platform does not know.
     */
    @KeepClassMember
    public static String java_lang_String(final byte[] bytes) {
        return new String(bytes);
    }

    @KeepClassMember
    public static String java_lang_String(final byte[] bytes, final int offset, final int length) {
        return new String(bytes, offset, length);
    }

    @KeepClassMember
    public static String java_lang_String(final byte bytes[], final int offset, final int length, final String charsetName)
            throws UnsupportedEncodingException {
        return new String(bytes, offset, length, charsetName);
    }

    @KeepClassMember
    public static String java_lang_String(final byte bytes[], final String charsetName) throws UnsupportedEncodingException {
        return new String(bytes, charsetName);
    }


    @KeepClassMember
    public static String java_lang_String(final char[] value, final boolean share) {
        // The raw char-array forms cannot be rebuilt through a public constructor, so the backend
        // creates them. They match the three signatures tried in trapRawStringConstructors.
        return LunicoreHelperBackend.newStringCharBoolean(value, share);
    }

    @KeepClassMember
    public static String java_lang_String(final int offset, final int count, final char[] value) {
        return LunicoreHelperBackend.newStringIntIntChar(offset, count, value);
    }
 
    @KeepClassMember
    public static String java_lang_String(final char[] value, final int offset) {
        return LunicoreHelperBackend.newStringCharInt(value, offset);
    }
    
    
    @KeepClassMember
    public static Byte java_lang_Byte(final String value) {
        // The number stubs parse through the public constructors, so bad input throws
        // NumberFormatException; for example "300" fails for Byte because it exceeds 127.
        return new Byte(value);
    }

    @KeepClassMember
    public static Short java_lang_Short(final String value) {
        return new Short(value);
    }

    @KeepClassMember
    public static Integer java_lang_Integer(final String value) {
        return new Integer(value);
    }

    @KeepClassMember
    public static Long java_lang_Long(final String value) {
        return new Long(value);
    }
    

    @KeepClassMember
    public static Method[] java_lang_Class_privateGetPublicMethods(final Class target) {
        // Replaces the trapped privateGetPublicMethods with the public method list from
        // ReflectHandle.getMethods.
        return ReflectHandle.getMethods(target);  
    }

    @KeepClassMember
    public static StackTraceElement[] java_lang_Throwable_getOurStackTrace(final Throwable target) {
        // Returns the stack trace as the backend presents it to the guest, in place of the JVM's
        // own getOurStackTrace.
        return ThrowableBackend.getBackend().getStackTraceForGuest(target);
    }
    
    @KeepClassMember
    public static StackTraceElement java_lang_Throwable_getStackTraceElement(final Throwable target, final int index) {
        // These two handlers are installed only on Oracle hosts at Java 8 or older. They take the
        // element at index and the depth from ThrowableBackend.
        return ThrowableBackend.getStackTraceElement(target, index);
    }

    @KeepClassMember
    public static int java_lang_Throwable_getStackTraceDepth(final Throwable target) {
        return ThrowableBackend.getStackTraceDepth(target);
    }
    
    
}
