/*
 * Rebinds native methods whose names carry a prefix supplied at runtime. When a call site catches
 * an UnsatisfiedLinkError, rebind first checks that the error's message names exactly that
 * prefixed method. It then asks the class loader's binder to try each registered library, first
 * with the short JNI symbol and then with the long one that carries the mangled argument types.
 * Each binder keeps a set of registered library names and a cache of signatures that already
 * failed, both guarded by the instance lock. Static helpers also recognise prefixed synthetic
 * methods, restore ACC_NATIVE in reported modifiers, and collect and log call arguments for
 * tracing.
 */
package valvirel.host.zones;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.dynatrace.DynatraceBackend;
import valvirel.host.lang.ClassData;

@Inaccessible
@KeepClass
public final class NativeMethodBinder {
    /**
     * Set once during class initialization by the native getPrefix. Every encoded name and every
     * prefix test in this class uses this value, so the static block below can log it.
     */
    private static final String NATIVE_METHOD_PREFIX = getPrefix();
    /**
     * Read once; it enables the debug line written for each bind success or failure.
     */
    private static final boolean TRACE_JNI = Flag.getBoolean("com.obnonex.TraceJNI");

    static {
        // log the prefix for diagnostic purposes
        VMLog.info(LogCategory.NATIVE, "Native method prefix is=" + NATIVE_METHOD_PREFIX);
    }

    @KeepClassMember
    private static native String getPrefix();

    @KeepClassMember
    private static native boolean attemptBind(String libraryName, Class<?> clazz, String prefixedName, String encodedDescriptor, String symbolName);

    /**
     * Returns true only for a non-null method that is both synthetic and named with the prefix, so
     * a prefixed method that is not synthetic yields false. The self-test runs before the null
     * check and handles null itself.
     */
    public static boolean isInjectedNativeMethod(final Method method) {
        // check the sanity of the injected method in a test run
        if (BuiltInSelfTest.JNI.isEnabled())
            testInjectedNativeMethod(method);

        // now do the real work
        if (method != null && ClassFileInfo.isSynthetic(method.getModifiers())) {
            return method.getName().startsWith(NATIVE_METHOD_PREFIX);
        } else {
            return false;
        }
    }

    /**
     * When the JNI self-test is on, reports a prefixed method that lacks the synthetic modifier;
     * in every other case it does nothing.
     */
    private static void testInjectedNativeMethod(final Method method) {
        if (method != null && method.getName().startsWith(NATIVE_METHOD_PREFIX)) {
            // this is an injected native method, make sure it's synthetic otherwise we're rumbled!
            if (!ClassFileInfo.isSynthetic(method.getModifiers()))
                BuiltInSelfTest.JNI.failIfEnabled("injected native method modifier is not synthetic");
        }
    }

    /**
     * Adds ACC_NATIVE when the class loader is a ClassLoaderBackend, its class data has encoded
     * native methods, and the class declares a native method with the prefixed name and the same
     * parameter types. For example, foo(int) gets the bit when a native prefixed foo(int) exists.
     * In all other cases, including a missing prefixed method, the modifiers are returned
     * unchanged; method must not be null.
     */
    public static int getModifiers(final Method method) {
        int modifiers = method.getModifiers();
        final Class<?> clazz = method.getDeclaringClass();
        final ClassLoader cl = clazz.getClassLoader();
        if (cl instanceof ClassLoaderBackend) {
            final ClassData data = ((ClassLoaderBackend) cl).getClassData(clazz);
            if (data != null && data.hasEncodedNativeMethods()) {
                try {
                    if (Modifier.isNative(clazz.getDeclaredMethod(encodeName(method.getName()), method.getParameterTypes()).getModifiers())) {
                        // ACC_NATIVE
                        modifiers |= 0x100;
                    }
                } catch (final NoSuchMethodException e) {
                    // nothing to do
                }
            }
        }
        return modifiers;
    }

    /**
     * Fixed at construction; when false, registerLibrary ignores names and rebind does not attempt
     * binding.
     */
    private final boolean enableNativeMethods;
    /**
     * Created on the first registration; while it is null, attemptBind treats the binder as having
     * no libraries.
     */
    private HashSet<String> loadedLibraries;
    /**
     * Signatures that failed against every library registered at the time; they are never retried,
     * even after more libraries are registered.
     */
    private HashSet<MethodSignature> failedBinding;

    public NativeMethodBinder(final boolean enableNativeMethods) {
        this.enableNativeMethods = enableNativeMethods;
    }

    public boolean isSupported() {
        return enableNativeMethods;
    }

    /**
     * Adds a library name to the search set, where duplicates collapse; names are kept only while
     * native methods are enabled.
     */
    public synchronized void registerLibrary(final String name) {
        if (enableNativeMethods) {
            if (loadedLibraries == null) {
                loadedLibraries = new HashSet<String>();
            }
            loadedLibraries.add(name);
        }
    }

    /**
     * Tries the registered libraries in the set's iteration order and stops at the first success.
     * A signature that fails in all of them goes into the failure cache, so later calls return
     * false without calling native code.
     */
    private synchronized boolean attemptBind(final MethodSignature m) {
        if (loadedLibraries == null) {
            // no libraries loaded yet
            return false;
        }
        if (failedBinding != null && failedBinding.contains(m)) {
            // already seen this native method and failed binding
            return false;
        }
        // The native side gets the prefixed name and encoded descriptor to find the method in the
        // class, plus one symbol name to look up in the library.
        final String prefixedName = m.getPrefixedName();
        final String encodedDescriptor = m.getEncodedDescriptor();
        // Binding tries the short JNI symbol first, then the long one, which includes the mangled
        // argument descriptor.
        final String symbolName = m.getSymbol();
        final String overloadedSymbolName = m.getOverloadedSymbol();
        for (String libraryName : loadedLibraries) {
            if (attemptBind(libraryName, m.getDeclaringClass(), prefixedName, encodedDescriptor, symbolName)
                    || attemptBind(libraryName, m.getDeclaringClass(), prefixedName, encodedDescriptor, overloadedSymbolName)) {
                if (TRACE_JNI) {
                    ConsoleLogger.debug("com.obnonex.TraceJNI", "re-binding native method '" + m.getDeclaringClass().getName() + "." + prefixedName + encodedDescriptor + "' to '" + symbolName + "' succeeded");
                }
                return true;
            }
        }
        // failed to bind
        if (failedBinding == null) {
            failedBinding = new HashSet<MethodSignature>();
        }
        failedBinding.add(m);
        if (TRACE_JNI) {
            ConsoleLogger.debug("com.obnonex.TraceJNI", "re-binding native method '" + m.getDeclaringClass().getName() + "." + prefixedName + encodedDescriptor + "' to '" + symbolName + "' failed");
        }
        return false;
    }

    /**
     * Called by a call site that caught e while invoking methodName with methodDesc on clazz; it
     * returns normally only if the error is the plain unbound case for exactly that method and the
     * loader's binder binds it. A null argument throws e or a new error, and an unrelated error is
     * rethrown as is. A matching error that cannot be bound raises a new error naming the method
     * with its decoded descriptor. The static lock serializes rebinds across all loaders.
     */
    @KeepClassMember
    public static synchronized void rebind(final UnsatisfiedLinkError e, final Class<?> clazz, final String methodName, final String methodDesc) throws UnsatisfiedLinkError {
        if (e == null || clazz == null || methodName == null || methodDesc == null) {
            throw e != null ? e : new UnsatisfiedLinkError();
        }
        if (isCauseFromUnboundNativeMethod(e, clazz, methodName, methodDesc)) {
            final ClassLoader cl = clazz.getClassLoader();
            if (cl instanceof ClassLoaderBackend) {
                final NativeMethodBinder nativeMethodBinder = ((ClassLoaderBackend) cl).getNativeMethodBinder();
                // Loaders other than ClassLoaderBackend, or a binder with native methods disabled,
                // fall through to the enhanced error.
                if (nativeMethodBinder.isSupported() && nativeMethodBinder.attemptBind(new MethodSignature(clazz, methodName, methodDesc))) {
                    // resolved
                    return;
                }
            }
            // not resolved, re-throw enhanced exception
            throw bindError(e, clazz, methodName, methodDesc);
        }
        throw e;
    }

    @KeepClassMember
    public static Object traceArg(Object args, final boolean arg) {
        // Each primitive overload boxes its value and delegates to the Object overload, so callers
        // can pass the returned buffer into the next call.
        return traceArg(args, Boolean.valueOf(arg));
    }

    @KeepClassMember
    public static Object traceArg(Object args, final byte arg) {
        return traceArg(args, Byte.valueOf(arg));
    }

    @KeepClassMember
    public static Object traceArg(Object args, final char arg) {
        return traceArg(args, Character.valueOf(arg));
    }

    @KeepClassMember
    public static Object traceArg(Object args, final short arg) {
        return traceArg(args, Short.valueOf(arg));
    }

    @KeepClassMember
    public static Object traceArg(Object args, final float arg) {
        return traceArg(args, Float.valueOf(arg));
    }

    @KeepClassMember
    public static Object traceArg(Object args, final int arg) {
        return traceArg(args, Integer.valueOf(arg));
    }

    @KeepClassMember
    public static Object traceArg(Object args, final long arg) {
        return traceArg(args, Long.valueOf(arg));
    }

    @KeepClassMember
    public static Object traceArg(Object args, final double arg) {
        return traceArg(args, Double.valueOf(arg));
    }

    /**
     * Starts a new buffer when args is null, then appends arg and returns the buffer. For example,
     * traceArg(traceArg(null, 1), "x") yields a buffer holding 1 and "x". A non-buffer args fails
     * the JNI self-test before the cast.
     */
    @KeepClassMember
    public static Object traceArg(Object args, final Object arg) {
        if (args == null) {
            args = new NativeMethodArgs();
        }
        if (!(args instanceof NativeMethodArgs)) {
            BuiltInSelfTest.JNI.fail("Illegal argument buffer '" + args.getClass() + "'");
        }
        ((NativeMethodArgs) args).add(arg);
        return args;
    }

    /**
     * Argument buffer whose toString uses Arrays.deepToString, so nested arrays print element by
     * element.
     */
    final static class NativeMethodArgs extends ArrayList<Object> {

        public String toString() {
            final Object[] argv = toArray(new Object[size()]);
            return Arrays.deepToString(argv);
        }
    }

    @KeepClassMember
    public static void traceInvoke(final Class<?> clazz, final String methodName, final String methodDesc, final Object args) {
        // If the arguments' toString throws, the throwable's own text is logged in its place. For
        // a class DynatraceBackend recognises, an enabled DYNATRACE self-test turns the call into
        // a failure.
        String argStr;
        try {
            argStr = (args != null ? args.toString() : "<none>");
        } catch (final Throwable t) {
            argStr = t.toString();
        }
        final String message = "invoking native method '" + clazz.getName() + "." + methodName + methodDesc + "' with arguments '" + argStr + "'";
        ConsoleLogger.debug("com.obnonex.TraceJNI", message);
        if (DynatraceBackend.isDynatraceClass(clazz) && BuiltInSelfTest.DYNATRACE.isEnabled()) {
            BuiltInSelfTest.DYNATRACE.failIfEnabled(message);
        }
    }

    /**
     * Accepts the error only when it has no cause and its message reads class, dot, name, then a
     * parenthesised descriptor. The decoded class part must equal clazz's name in slash or dot
     * form, and the prefixed methodName must follow the dot. The decoded message descriptor must
     * end with the decoded call-site descriptor.
     */
    private static boolean isCauseFromUnboundNativeMethod(final UnsatisfiedLinkError e, final Class<?> clazz, final String methodName, final String methodDesc) {
        if (e.getCause() != null) {
            return false;
        }
        final String causeMessage = e.getMessage();
        if (causeMessage == null) {
            return false;
        }
        // the message must match:
        // 1.) decoded class name matches the class
        // 2.) encoded method name matches the call site
        // 3.) decoded descriptor ends with the call site descriptor
        final int lparenIndex = causeMessage.indexOf('(');
        // Searching for the last dot before the parenthesis splits a/b/C.m(I)V into class a/b/C
        // and name m. Without a parenthesis both indexes are -1 and the check fails.
        final int dotIndex = causeMessage.lastIndexOf('.', lparenIndex);
        if (lparenIndex >= 0 && dotIndex >= 0) {
            final String messageMethodName = NSLRManager.decodeName(causeMessage.substring(0, dotIndex));
            final String messageMethodDesc = NSLRManager.decodeDescriptor(causeMessage.substring(lparenIndex, causeMessage.length()));
            final String clazzName = NSLRManager.decodeName(clazz.getName());
            if (!(messageMethodName.equals(clazzName.replace('.', '/')) || messageMethodName.equals(clazzName.replace('/', '.'))))
                return false;

            final String encodedName = encodeName(methodName);
            // Only the characters right after the dot are compared, for the length of the encoded
            // name.
            if (!causeMessage.regionMatches(dotIndex + 1, encodedName, 0, encodedName.length()))
                return false;

            final String callSiteMethodDesc = NSLRManager.decodeDescriptor(methodDesc);
            if (!messageMethodDesc.endsWith(callSiteMethodDesc))
                return false;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds class.method plus the decoded descriptor, using empty text for null parts, and throws
     * the new error directly instead of returning it.
     */
    private static UnsatisfiedLinkError bindError(final UnsatisfiedLinkError e, final Class<?> clazz, final String methodName, final String methodDesc) {
        final StringBuilder sb = new StringBuilder();
        sb.append((clazz != null ? clazz.getName() : ""));
        sb.append(".");
        sb.append((methodName != null ? methodName : ""));
        if (methodDesc != null) {
            sb.append(NSLRManager.decodeDescriptor(methodDesc));
        }
        throw new UnsatisfiedLinkError(sb.toString());
    }

    /**
     * Prepends the runtime prefix; getModifiers, the unbound-method check and binding all use this
     * same encoding for lookups.
     */
    public static String encodeName(final String name) {
        return NATIVE_METHOD_PREFIX.concat(name);
    }

    public static String getEncodedPrefix() {
        return NATIVE_METHOD_PREFIX;
    }

    /**
     * Key for the failure cache: equality needs the same Class object plus equal name and
     * descriptor, and hashCode sums the three hashes to match. All three fields must be non-null.
     */
    final static class MethodSignature {

        private final Class<?> clazz;
        private final String methodName;
        private final String methodDesc;

        MethodSignature(final Class<?> clazz, final String methodName, final String methodDesc) {
            this.clazz = clazz;
            this.methodName = methodName;
            this.methodDesc = methodDesc;
        }

        @Override
        public int hashCode() {
            return clazz.hashCode() + methodName.hashCode() + methodDesc.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof MethodSignature)) {
                return false;
            }
            final MethodSignature that = (MethodSignature) obj;
            if (this.clazz == that.clazz && this.methodName.equals(that.methodName) && this.methodDesc.equals(that.methodDesc)) {
                return true;
            } else {
                return false;
            }
        }

        public Class<?> getDeclaringClass() {
            return clazz;
        }

        public String getName() {
            return methodName;
        }

        public String getDescriptor() {
            return methodDesc;
        }

        public String getPrefixedName() {
            return encodeName(methodName);
        }

        public String getEncodedDescriptor() {
            return NSLRManager.encodeDescriptor(methodDesc);
        }

        public String getSymbol() {
            return makeSymbolName();
        }

        public String getOverloadedSymbol() {
            return makeOverloadedSymbolName();
        }

        /**
         * Returns the JNI short symbol name of this method.
         */
        private String makeSymbolName() {
            // For example, class a.b_c.D with method run gives Java_a_b_1c_D_run.
            final StringBuilder sb = new StringBuilder();
            sb.append("Java_");

            // all '_' symbols are replaced with '_1'
            // all '[' symbols are replaced with '_3'
            // package separators become '_'
            sb.append(mangleName(clazz.getName().replace('.', '/')));
            sb.append("_");
            sb.append(mangleName(methodName));
            return sb.toString();
        }

        /**
         * Appends "__" and the mangled text between the opening parenthesis and the first ')'. For
         * example, (I[Ljava/lang/String;)V adds __I_3Ljava_lang_String_2.
         */
        private String makeOverloadedSymbolName() {
            final StringBuilder sb = new StringBuilder(makeSymbolName());
            sb.append("__");
            // Overloaded native methods use argument (not return) descriptors
            int mark = methodDesc.indexOf(')');
            sb.append(mangleName(methodDesc.substring(1, mark)));
            return sb.toString();
        }

        private String mangleName(final String name) {

            //   '_' is translated to '_1',
            //   ';' is translated to '_2',
            //   '[' is translated to '_3',
            //   '/' is translated to '_'
            return name.replace("_", "_1").replace(";", "_2").replace("[", "_3").replace("/", "_");
        }
    }
}
