package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.TraceExceptions;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;

/**
 * Decodes NSLR-encoded String fields of exceptions when they are caught.
 */
@Inaccessible
public final class CatchBackend {
    private static final boolean TRACING_ENABLED = TraceExceptions.ENABLED;
    private static final String JAVA_LANG_THREAD_NSLR_NAME =
            NSLRManager.encodeName("java.lang.Thread");
    private static final Class NEVER_CATCH_EXCEPTION = NeverCatchException.class;
    private static final boolean DECODE_UNKNOWN_VM_EXCEPTIONS =
            Flag.getBoolean("com.obnonex.DecodeUnknownVMExceptions");

    /**
     * Kernel Throwable classes mapped to the offsets of their non-static
     * String fields.
     */
    private static final HashMap<Class, long[]> ALL_VM_EXCEPTIONS_WITH_STRINGS =
            new HashMap<>();

    /**
     * Exceptions thrown by the JVM itself whose String fields are decoded
     * even when unknown VM exceptions are not.
     */
    private static final Class[] KNOWN_VM_EXCEPTIONS;
    
    /*
     * Fill the Throwable String field offset cache from the kernel classes.
     */
    static {
        // Any failure during the scan is rethrown through the class-loading self-test, so class
        // initialization fails rather than leaving a partly filled cache.
        try {
            // Scan VM classes
            Iterator kernelClassIterator = KernelClassVerifier.getKernelClassIterator();
            while(kernelClassIterator.hasNext()) {
                Class clazz = (Class)kernelClassIterator.next();
                // Is it a Throwable?
                if(!Throwable.class.isAssignableFrom(clazz)) {
                    continue;
                }
                // Has it got any field?
                Field[] declaredFields = clazz.getDeclaredFields();
                if(declaredFields.length == 0) {
                    continue;
                }
                // Has it got any non-static String field?
                int fieldIndex = 0;
                // Sized for the worst case where every declared field is a String, then trimmed
                // below; 5 fields with 2 Strings store an array of length 2.
                long[] offsets = new long[declaredFields.length];
                for(Field f : declaredFields) {
                    // Static fields are skipped because the offsets are applied to the thrown
                    // instance.
                    if((f.getType()==String.class) && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        offsets[fieldIndex] = UnsafeUtils.objectFieldOffset(f);
                        fieldIndex++;
                    }
                }
                if(fieldIndex > 0) {
                    // Set the offsets of VM level String fields
                    ALL_VM_EXCEPTIONS_WITH_STRINGS.put(clazz, Arrays.copyOf(offsets, fieldIndex));
                }
            }
        } catch(Throwable e1) {
            throw BuiltInSelfTest.CLASSLOADING.fail(e1);
        }

        // Set KNOWN_VM_EXCEPTIONS field based on JRE feature checks.
        ArrayList<Class> knownExceptions = new ArrayList<>();
        knownExceptions.add(NoSuchMethodError.class);
        knownExceptions.add(NoSuchFieldError.class);
        knownExceptions.add(AbstractMethodError.class);
        knownExceptions.add(IllegalAccessException.class);
        knownExceptions.add(ClassCastException.class);
        knownExceptions.add(ArrayStoreException.class);
        knownExceptions.add(InstantiationException.class);
        knownExceptions.add(TypeNotPresentException.class);
        knownExceptions.add(BootstrapMethodError.class);
        if (JREInfo.getHostInfo().isJava8Plus()) {
            try {
                // Looked up by name so this class still loads when it is absent; the failure is
                // reported only if the self-test is enabled.
                knownExceptions.add(Class.forName("java.lang.invoke.LambdaConversionException"));
            } catch (ClassNotFoundException cnfe) {
                BuiltInSelfTest.CLASSLOADING.failIfEnabled(cnfe);
            }
        }

        KNOWN_VM_EXCEPTIONS = new Class[knownExceptions.size()];
        knownExceptions.toArray(KNOWN_VM_EXCEPTIONS);
    }


    public static InvocationTargetException decodeInvocationTargetException(
            InvocationTargetException cause, Class expectedExceptionType) {
        Throwable targetException = cause.getTargetException();

        // Rewrapped around the same target only when decoding changed at least one String field;
        // otherwise the caller's original exception is returned.
        if (catchException(targetException, expectedExceptionType.getName()))
            cause = new InvocationTargetException(targetException);

        return cause;
    }

    @KeepClassMember
    public static void throwException(Throwable e) {
        // Records the exception about to be thrown, so that catchException skips decoding it when
        // it is caught again.
        lastThrownException = e;
    }

    private static Throwable lastThrownException = null;

    @KeepClassMember
    public static boolean catchException(
            Throwable e, String expectedExceptionType) {
        // Identity comparison: the exception last recorded by throwException or by a full decode
        // is not decoded a second time.
        return e != lastThrownException && decodeException(e, expectedExceptionType);
    }

    private static boolean decodeException(Throwable e, String expectedExceptionType) {
        Class clazz;
        // A NeverCatchException is rethrown before any decoding, unless the handler expects the
        // encoded name of java.lang.Thread.
        if ((clazz = e.getClass()) == NEVER_CATCH_EXCEPTION && !JAVA_LANG_THREAD_NSLR_NAME.equals(expectedExceptionType)) {
            throw (NeverCatchException) e;
        }
        return decodeVMException(e, clazz);
    }

    private static boolean decodeVMException(Throwable thrown, Class clazz) {
        int changes = 0;
        Throwable e = thrown;
        // Walk the cause chain while the exceptions are bootstrap classes
        for (; clazz.getClassLoader() == null; clazz = e.getClass()) {
            if (DECODE_UNKNOWN_VM_EXCEPTIONS || isKnownVMException(clazz)) {
                changes += decodeAllFields(e, clazz);
            }
            // Next cause
            e = e.getCause();
            if (e == null) {
                // The head of the chain is recorded so the same exception, or a chain ending in
                // it, is not decoded again.
                lastThrownException = thrown;
                return changes != 0;
            }
            if (e == lastThrownException) {
                // The rest of the chain has already been decoded
                return changes != 0;
            }
        }
        lastThrownException = thrown;
        return changes != 0;
    }

    private static boolean isKnownVMException(Class clazz) {
        for (int i = 0; i < KNOWN_VM_EXCEPTIONS.length; i++)
            if (clazz == KNOWN_VM_EXCEPTIONS[i])
                return true;
        return false;
    }

    private static int decodeAllFields(Throwable e, Class c) {
        // First check if current class is a VM Exception; if so, check if
        // there is NSLR to decode. Same with all superclasses, up to Throwable,
        // but stop when superclass is java.lang.Object. The VM Throwables with
        // String fields are cached.
        int changes = 0;
        // Checks the given class first, then each superclass, stopping before Object; c must be a
        // Throwable type.
        do {
            // Check if any NSLR to decode.
            long[] stringFieldOffsets = ALL_VM_EXCEPTIONS_WITH_STRINGS.get(c);
            if (stringFieldOffsets != null) {
                for (long off : stringFieldOffsets) {
                    changes += decodeField(e, off);
                }
            }
            c = c.getSuperclass();
        } while (c != Object.class);
        return changes;
    }

    private static int decodeField(Throwable e, long off) {
        int result = 0;
        try {
            String s = (String) UnsafeUtils.getObject(e, off);
            String decoded = NSLRManager.decodeAnyCompatibleJava$(s);
            // Identity test: a field is written back and counted only when the decoder returned a
            // different String instance.
            if (s != decoded) {
                UnsafeUtils.putObject(e, off, decoded);
                result++; // modified
            }
        } catch(Exception ex) {
                // Any decoding or field access failure escalates through the NSLR self-test.
                throw BuiltInSelfTest.NSLR.fail(ex);
        }
        return result;
    }


    /**
     * Decodes the String fields of the given throwable and all of its causes.
     *
     * @param e the throwable to decode
     * @return the given throwable
     */
    public static Throwable decodeClassFileError(Throwable e) {
        // Unlike catchException, every cause is decoded whatever its loader and whether or not it
        // is a known VM exception.
        Throwable cause = e;
        while (cause != null) {
            Class clazz = cause.getClass();
            decodeAllFields(cause, clazz);
            cause = cause.getCause();
        }
        return e;
    }
}
