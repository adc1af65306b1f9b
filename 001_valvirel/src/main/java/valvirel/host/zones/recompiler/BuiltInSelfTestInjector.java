package valvirel.host.zones.recompiler;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.util.IdentityHashMap;
import java.util.Iterator;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.AdditionalOpcodes;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.RecompilerError;
import valvirel.core.utils.MethodAccess;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.lang.ClassBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public final class BuiltInSelfTestInjector extends MethodVisitor implements Opcodes, AdditionalOpcodes
{
    /**
     * When set, encoded names that directly follow a stack-trace line prefix are not reported.
     */
    private static final boolean ALLOW_ENCODED_STACK_TRACES = Flag.getBoolean("com.obnonex.VerboseStackTrace");

    private static final String STACK_TRACE_PREFIX = "\tat ";
    private static final String ENCODED_PREFIX = NSLRManager.getEncodedPrefix();
    private static final String THIS_CLASS_NAME = BuiltInSelfTestInjector.class.getName().replace('.', '/');
    private static final String VALVIREL_HANDLE_PACKAGE = ProGuardNames.VALVIREL_HANDLE_PACKAGE.replace('.', '/');
    /**
     * Created on the first call to invokeToStringInGuest and reused afterwards.
     */
    private static MethodAccess<String> TO_STRING_HOOKS;

    private static final boolean SUPPORT_DYNATRACE = Flag.getBoolean("com.obnonex.SupportDynatrace");

    private static final String UNSUPPORTED_LUNICORE_HOOKS = ProGuardNames.valvirel_handle_lunicore_UnsupportedLunicoreHooks.replace('.', '/');

    static String invokeToStringInGuest(Object object) {
        if(TO_STRING_HOOKS == null) {
            TO_STRING_HOOKS = new MethodAccess<>(BuiltInSelfTest.NSLR,
                    BootstrapClassLoader.getBootstrapClassLoader(),
                    ProGuardNames.valvirel_handle_lang_ToStringHooks.replace('.', '/') + ".toString(Ljava/lang/Object;)Ljava/lang/String;");

        }
        return TO_STRING_HOOKS.invoke(null, object);
    }

    public static boolean isEnabled() {
        return BuiltInSelfTest.NSLR.isEnabled() ||
                    BuiltInSelfTest.RECOMPILER.isEnabled() ||
                    BuiltInSelfTest.CLASSLOADING.isEnabled();
    }

    public static void testHostObject(Object object) {
        testHostObject(object, null);
    }

    @KeepClassMember
    public static Object testHostObject(Object object, String callerName) {
        verifyIsEnabled(null);
        HostObjectDetector.testHostObject(object, callerName);
        return object;
    }

    /**
     * A null caller name never counts as a valvirel caller.
     */
    private static boolean isValvirelCaller(String callerName) {
        if (callerName != null) {
            return callerName.startsWith(VALVIREL_HANDLE_PACKAGE);
        }
        return false;
    }

    /**
     * Fails the NSLR test only when some occurrence of the encoded prefix passes
     * isEncodedJavaClass. A null string is ignored.
     */
    private static void testForNSLREncoding(String string, Object object) {
        verifyIsEnabled(BuiltInSelfTest.NSLR);

        if(string == null) {
            return;
        }

        boolean detected = false;
        int len = ENCODED_PREFIX.length();
        int pos = 0;
        int idx;
        // The search resumes after each prefix, so every occurrence is tried, not just the first.
        while((idx = string.indexOf(ENCODED_PREFIX, pos)) >= 0) {
            pos = idx + len;
            if (isEncodedJavaClass(string, idx)) {
                detected = true;
                break;
            }
        }

        if(!detected) {
            return;
        }

        // With no owning object, the string itself is named in the failure, so its type shows as
        // String.
        if(object == null) {
            object = string;
        }

        BuiltInSelfTest.NSLR.fail(object, "NSLR encoding detected in string '", string,
                        "' from object type '", String.valueOf(object.getClass()), "'");
    }

    /**
     * An occurrence counts only if the prefix is followed by '.' or '/'. A prefix at the very end
     * of the string, or followed by any other character, is not a class name.
     */
    private static boolean isEncodedJavaClass(String string, int idx) {
        int pos = idx + ENCODED_PREFIX.length();
        if(pos >= string.length()) {
            return false;
        }
        if(string.charAt(pos) != '.' && string.charAt(pos) != '/') {
            return false;
        }
        boolean detected = true;
        // regionMatches returns false for a negative offset, so a prefix within the first four
        // characters is never treated as part of a stack-trace line.
        if(ALLOW_ENCODED_STACK_TRACES && string.regionMatches(idx - STACK_TRACE_PREFIX.length(), STACK_TRACE_PREFIX, 0, STACK_TRACE_PREFIX.length())) {
            detected = false;
        }
        return detected;
    }

    /**
     * Passes when the given test or any of the three BIST tests is enabled. A null test reports
     * the failure under RECOMPILER.
     */
    private static void verifyIsEnabled(BuiltInSelfTest test) {
        if(test != null && test.isEnabled() || isEnabled()) {
            return;
        }
        if(test == null) {
            test = BuiltInSelfTest.RECOMPILER;
        }
        test.fail("BIST called when BIST is not enabled");
    }

    private final ClassWriterRenamer classWriter;

    /**
     * This visitor must not wrap a method writer directly, and is only built while BIST is
     * enabled.
     */
    BuiltInSelfTestInjector(ClassWriterRenamer classWriter, MethodVisitor superVisitor) {
        super(Opcodes.ASM7, superVisitor);
        this.classWriter = classWriter;

        if(superVisitor instanceof ClassWriterRenamer.MethodWriterRenamer) {
            BuiltInSelfTest.RECOMPILER.fail("Invalid visitor");
        }

        if(!isEnabled()) {
            BuiltInSelfTest.RECOMPILER.fail("BIST called when BIST is not enabled");
        }
    }

    MethodVisitor getSuperVisitor() {
        return mv;
    }

    /**
     * Only the overload carrying the interface flag is supported.
     */
    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        // The original call is emitted first so the injected check works on its return value,
        // already on the stack.
        super.visitMethodInsn(opcode, owner, name, desc, itf);

        if (BuiltInSelfTest.RECOMPILER.isEnabled()) {
            verifyValvirelMethodInsn(opcode, owner, name, desc, itf);
            verifyNotUnsupportedLunicoreHook(opcode, owner, name, desc, itf);
        }


        if(BuiltInSelfTest.NSLR.isEnabled() || BuiltInSelfTest.CLASSLOADING.isEnabled()) {
            injectHostObjectTesting(opcode, owner, name, desc);
        }
    }

    /**
     * One extra stack slot covers the caller name pushed on top of the returned reference.
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        super.visitMaxs(maxStack + 1, maxLocals);
    }

    /**
     * Only descriptors ending in ';' are checked. Void, primitive and primitive-array returns such
     * as "[I" are skipped.
     */
    private void injectHostObjectTesting(int opcode, String owner, String name, String desc) {
        if(!desc.endsWith(";")) {
            return;
        }
        int idx = desc.lastIndexOf(')') + 1;
        int len = desc.length();
        String returnType = desc.substring(idx, len);
        while(idx < len && desc.charAt(idx) == '[') {
            idx++;
        }
        // For "(I)[[Ljava/lang/String;", returnType is "[[Ljava/lang/String;" and className is
        // "java/lang/String".
        String className = desc.substring(idx + 1, len - 1);
        if (!KernelClassVerifier.isKernelClass(className)) {
            return;
        }

        // The stack holds the returned value, then the caller name. testHostObject hands back the
        // same object typed as Object.
        super.visitLdcInsn(classWriter.getRenamedClass());
        super.visitMethodInsn(INVOKESTATIC, THIS_CLASS_NAME, "testHostObject", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false);
        // The cast restores the static type for the verifier: the full descriptor for arrays, the
        // internal name otherwise.
        super.visitTypeInsn(CHECKCAST, returnType.startsWith("[") ? returnType : className);
    }

    /**
     * A call into the hooks class is reported only when the class being written is under one of
     * the two package prefixes tested.
     */
    void verifyNotUnsupportedLunicoreHook(int opcode, String owner, String name, String desc, boolean itf) {
        if (!owner.equals(UNSUPPORTED_LUNICORE_HOOKS)) {
            return;
        }
        String className = classWriter.getRenamedClass();
        if (className.startsWith("valvirel/handle/") || className.startsWith("com/obnonex/")) {
            BuiltInSelfTest.RECOMPILER.fail("Unsupported method '" + owner + "." + name + desc + "' is being used by Obnonex class '" + className + "'");
        }
    }

    /**
     * Checks that a static call into the handle package names an existing method. It looks in the
     * owner, then in each superclass while they stay in that package.
     */
    void verifyValvirelMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        String invokeOnClass = owner;
        if(opcode != INVOKESTATIC || !invokeOnClass.startsWith(VALVIREL_HANDLE_PACKAGE)) {
            return;
        }
        try {
            String decodedDesc;
            for(;;) {
                byte bytes[] = PrivilegedAccessor.findUnsafeResourceAsBytes(BootstrapClassLoader.getBootstrapClassLoader(),
                        invokeOnClass.concat(".class"));
                if (bytes == null) {
                    BuiltInSelfTest.RECOMPILER.fail("Missing class '" + invokeOnClass + "'");
                }
                // The call descriptor may carry encoded names, so it is decoded before comparing
                // with the class file.
                decodedDesc = NSLRManager.decodeDescriptor(desc);
                ClassFileInfo classInfo = new ClassFileInfo(bytes);
                MemberInfo methodInfo = classInfo.getMethodInfo();
                if (methodInfo != null && methodInfo.hasMember(name, decodedDesc)) {
                    return;
                }
                invokeOnClass = classInfo.getSuperclass();
                // Leaving the package or reaching the top of the hierarchy ends the search and
                // reports an invalid invoke.
                if(invokeOnClass == null || !invokeOnClass.startsWith(VALVIREL_HANDLE_PACKAGE)) {
                    break;
                }
            }
            BuiltInSelfTest.RECOMPILER.fail("Invalid invoke for " + owner + "." + name + decodedDesc);
        } catch(IOException e) {
            BuiltInSelfTest.RECOMPILER.fail(e);
        }
    }




    static final class HostObjectDetector {
        /**
         * Caps how many arrays one detector records. Once the cap is reached, any further element
         * is skipped unchecked.
         */
        private static final int MAX_TESTED_REFS = 1024;
        private IdentityHashMap<Object, Boolean> testedCache;

        /**
         * Throwables and arrays get a fresh detector, so the visited set lasts only for one
         * top-level call.
         */
        static void testHostObject(Object object, String callerName) {
            if (object == null) {
                return;
            }
            if (object instanceof Throwable || object.getClass().isArray()) {
                new HostObjectDetector().testRecursive(object, callerName);
            } else {
                testObject(object, callerName);
            }
        }

        private void testRecursive(Object object, String callerName) {
            if (object == null) {
                return;
            }
            if (testedCache != null && (testedCache.containsKey(object) || testedCache.size() >= MAX_TESTED_REFS)) {
                return;
            }
            if (object instanceof Throwable) {
                Throwable t = (Throwable) object;
                // Checks each throwable along the cause chain.
                do {
                    testObject(t, callerName);
                    t = t.getCause();
                } while (t != null);
            } else if (object.getClass().isArray()) {
                int len = Array.getLength(object);
                // An empty array has no elements, so the array object itself is checked.
                if (len == 0) {
                    testObject(object, callerName);
                    return;
                }
                Class cls = object.getClass();
                do {
                    cls = cls.getComponentType();
                } while (cls.isArray());
                // Arrays whose innermost element type is primitive, such as int[][], are skipped
                // entirely.
                if (cls.isPrimitive()) {
                    return;
                }
                if (testedCache == null) {
                    testedCache = new IdentityHashMap<>(len);
                }
                // Recorded before recursing, so an array that contains itself is visited only
                // once.
                testedCache.put(object, Boolean.TRUE);
                for (int ii = 0; ii < len; ii++) {
                    testRecursive(Array.get(object, ii), callerName);
                }
                testObject(object, callerName);
            } else {
                testObject(object, callerName);
            }
        }



        private static void testObject(Object object, String callerName) {
            if(object == null) {
                return;
            }

            // A Class object is judged by the class it denotes, not by java.lang.Class.
            final Class cls = object instanceof Class ? ((Class) object) : object.getClass();
            if (cls.isPrimitive() || ClassBackend.isApplicationClass(cls) ||
                    BootstrapClassLoader.isObnonexClass(cls.getName())) {
                return;
            }

            if(BuiltInSelfTest.NSLR.isEnabled()) {
                testForLeakedNSLREncoding(object, callerName);
            }

            if(BuiltInSelfTest.CLASSLOADING.isEnabled()) {
                testForLeakedHostObject(object, callerName);
            }
        }

        private static void testForLeakedNSLREncoding(Object object, String callerName) {
            // Class and StackTraceElement objects are not scanned for encoded names.
            if(object == null || object instanceof Class || object instanceof java.lang.StackTraceElement) {
                return;
            }

            // String-like values are scanned even for valvirel callers. Other objects are exempt
            // for those callers.
            if(object instanceof String || object instanceof StringBuffer || object instanceof StringBuilder) {
                BuiltInSelfTestInjector.testForNSLREncoding(object.toString(), object);
                return;
            }


            if(isValvirelCaller(callerName)) {
                return;
            }
            // Any Throwable raised in this block, including one from the guest toString, is
            // discarded.
            try {
                if(object instanceof Throwable) {
                    Throwable t = (Throwable) object;
                    BuiltInSelfTestInjector.testForNSLREncoding(t.getMessage(), t);
                    BuiltInSelfTestInjector.testForNSLREncoding(t.getLocalizedMessage(), t);
                }
                BuiltInSelfTestInjector.testForNSLREncoding(invokeToStringInGuest(object), object);
            } catch(Throwable t) {
                // ignored
            }
        }

        private static void testForLeakedHostObject(Object object, String callerName) {
            // MethodHandle and MethodType get their own checks. A true result ends the generic
            // check.
            if(testForMethodHandle(object, callerName)) {
                return;
            }
            if(testForMethodType(object, callerName)) {
                return;
            }

            final Class cls = object instanceof Class ? ((Class) object) : object.getClass();
            if (KernelClassVerifier.isKernelClass(cls) || KernelClassVerifier.isMagicJVMClass(cls)) {
                return;
            }

            if(isValvirelCaller(callerName)) {
                return;
            }

            // The matching kernel super-class is looked up only for the failure message.
            Class kernelSuper = null;
            for(Iterator iter = KernelClassVerifier.getKernelClassIterator(); iter.hasNext(); ) {
                Class kernelClass = (Class) iter.next();
                if(kernelClass.isAssignableFrom(cls)) {
                    kernelSuper = kernelClass;
                    break;
                }
            }

            String className = cls.getName();
            // With the flag set, classes under this package prefix are logged and allowed.
            if (SUPPORT_DYNATRACE && className.startsWith("com.dynatrace.")) {
                VMLog.debug(LogCategory.BIST_DYNATRACE, "Allowing class: " + className);
                return;
            }

            BuiltInSelfTest.CLASSLOADING.fail(null,
                    "Illegal host object '", String.valueOf(object), "'; type is '", String.valueOf(cls),
                    "' defined by '", String.valueOf(cls.getClassLoader()), "'; kernel super-class is '",
                    String.valueOf(kernelSuper), "'");
        }

        private static MethodAccess revealDirect;
        private static MethodAccess<Class> getDeclaringClass;
        private static MethodAccess<MethodType> getMethodType;
        static {
            revealDirect = new MethodAccess<>(
                BuiltInSelfTest.REFLECTION,
                "java/lang/invoke/MethodHandles$Lookup." +
                    "revealDirect(Ljava/lang/invoke/MethodHandle;)Ljava/lang/invoke/MethodHandleInfo;"
            );
            getDeclaringClass = new MethodAccess<>(
                BuiltInSelfTest.REFLECTION,
                "java/lang/invoke/MethodHandleInfo.getDeclaringClass()Ljava/lang/Class;"
            );
            getMethodType = new MethodAccess<>(
                BuiltInSelfTest.REFLECTION,
                "java/lang/invoke/MethodHandleInfo.getMethodType()Ljava/lang/invoke/MethodType;"
            );
        }

        private static boolean testForMethodHandle(Object object, String callerName) {
            if (!(object instanceof MethodHandle)) {
                return false;
            }
            MethodHandle methodHandle = (MethodHandle) object;
            // A MethodHandle implementation must be defined by the bootstrap loader, which
            // getClassLoader reports as null.
            if (methodHandle.getClass().getClassLoader() != null) {
                BuiltInSelfTest.CLASSLOADING.fail("Illegal MethodHandle impl type '" + methodHandle +
                    "' defined by '" + methodHandle.getClass().getClassLoader() + "'");
            }
            testForMethodType(methodHandle.type(), callerName);

            if (!JREInfo.getHostInfo().isJava8Plus()) {
                return true;
            }

            // revealDirect raises IllegalArgumentException for a handle that is not a direct
            // method handle. When that reaches here, only the checks above apply.
            try {
                MethodHandles.Lookup publicLookup = MethodHandles.publicLookup();
                Object methodHandleInfo= revealDirect.invoke(publicLookup, methodHandle);
                Object declaringClass = getDeclaringClass.invoke(methodHandleInfo);
                testHostObject(declaringClass, callerName);
                Object methodType = getMethodType.invoke(methodHandleInfo);
                testForMethodType(methodType, callerName);
            } catch(IllegalArgumentException e) {
                // ignored
            }
            // Any MethodHandle ends the generic check, whether or not it could be cracked.
            return true;
        }

        private static boolean testForMethodType(Object object, String callerName) {
            if (!(object instanceof MethodType)) {
                return false;
            }

            MethodType methodType = (MethodType) object;
            if (methodType.returnType() != null) {
                testHostObject(methodType.returnType(), callerName);
                new HostObjectDetector().testRecursive(methodType.parameterArray(), callerName);
            }

            // True only when the MethodType's own runtime class is a kernel class. Otherwise the
            // caller goes on with the generic checks.
            return KernelClassVerifier.isKernelClass(object.getClass());
        }
    }


    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        static byte[] findUnsafeResourceAsBytes(BootstrapClassLoader classLoader, String name) throws IOException {
            return classLoader.findUnsafeResourceAsBytes(name);
        }
    }
}
