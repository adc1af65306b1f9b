package valvirel.host.zones.utils;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;

/**
 * Retrieves generic signature attributes and type annotations attributes
 * from the host VM.
 * <p/>
 * Two flags control this class: one selects the VM's generic signature
 * attribute, the other the VM's type annotations attribute. When the
 * corresponding flag is off, the retrieval methods are unsupported.
 */
@Inaccessible
public final class AttributeUtils
{
    /////////////////////////////////////////////////////////////////////////

    // configuration


    /**
     * If true, use the VM's concept of a generic signature attribute.
     */
    private static final boolean USE_VM_SIGNATURE_ATTRIBUTES =
        Flag.getBoolean("com.obnonex.UseVMSignatureAttributes");

    /**
     * If true, use the VM's concept of a type annotations attribute.
     */
    private static final boolean USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES =
        Flag.getBoolean("com.obnonex.UseVMTypeAnnotationsAttributes");


    /**
     * Host VM access; <code>null</code> if neither flag is set.
     */
    private static JVMImpl JVM;


    /**
     * Calling this triggers the static initializer first, so the logged value is already final:
     * null when both flags are off.
     */
    public static void init()
    {
        VMLog.info(LogCategory.ATTRIBUTE_UTILS,
                   "JVMImpl="+JVM);
    }


    /////////////////////////////////////////////////////////////////////////

    // class initialization


    static {
        // JVM is built only if at least one flag is on. Every retrieval method checks its flag
        // before using JVM, so a null JVM is never dereferenced.
        if (USE_VM_SIGNATURE_ATTRIBUTES ||
            USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES) {
            try {
                JVM = SunReflectImpl.__IMPL();
            } catch (Throwable t) {
                // Any failure to build the host access becomes an InternalError. Because it is an
                // Error it escapes the static initializer unwrapped, and later uses of this class
                // then fail with NoClassDefFoundError.
                VMLog.__assert(false, t);
                throw new InternalError("Class error");
            }
        } else JVM = null;
    }


    /////////////////////////////////////////////////////////////////////////

    // internal helper methods


    /**
     * Return <code>true</code> if the given class is <code>null</code>,
     * a guest class found by its guest class loader, or a kernel class.
     */
    private static boolean isLegalClass(Class clazz)
    {
        // A null class counts as legal, so the Class overloads carry on to the flag check with
        // null instead of returning null here.
        if (clazz == null) return true;

        ClassLoader loader = clazz.getClassLoader();
        // A class whose loader is a guest loader is accepted only if that loader finds it under
        // its decoded name. If the lookup fails, the callers return null, not an attribute.
        if (loader instanceof ClassLoaderBackend) {
            // accept the guest class only if its loader has loaded it
            // under its decoded name

            String decodedTypeName = NSLRManager.getName(clazz);
            return
                ((ClassLoaderBackend) loader).
                findLoadedGuestClass(decodedTypeName)
                != null;
        }

        // accept kernel classes

        return KernelClassVerifier.isKernelClass(clazz);
    }


    /////////////////////////////////////////////////////////////////////////

    // decoded information retrieval methods


    public static String getGenericSignature(Method method)
    {
        Class declaringClass = method.getDeclaringClass();
        // The legality check runs before the flag check. An illegal class yields null even when
        // the flag is off, instead of UnsupportedOperationException.
        if (!isLegalClass(declaringClass)) return null;

        // configuration

        if (USE_VM_SIGNATURE_ATTRIBUTES) {
            // The raw signature from the host is passed through NSLRManager.decodeDescriptor
            // before it is returned.
            return NSLRManager.decodeDescriptor(JVM.getGenericSignature(method));
        }

        // Reached only when USE_VM_SIGNATURE_ATTRIBUTES is off. A legal member always ends in an
        // exception here, never in null.
        VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }


    /**
     * Same checks and order as the Method overload, keyed on the field's declaring class.
     */
    public static String getGenericSignature(Field field)
    {
        Class declaringClass = field.getDeclaringClass();
        if (!isLegalClass(declaringClass)) return null;

        // configuration

        if (USE_VM_SIGNATURE_ATTRIBUTES) {
            return NSLRManager.decodeDescriptor(JVM.getGenericSignature(field));
        }

        VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }


    public static String getGenericSignature(Constructor constructor)
    {
        Class declaringClass = constructor.getDeclaringClass();
        if (!isLegalClass(declaringClass)) return null;

        // configuration

        if (USE_VM_SIGNATURE_ATTRIBUTES) {
            return NSLRManager.decodeDescriptor(
                JVM.getGenericSignature(constructor));
        }

        VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }


    /**
     * The class itself is checked, not a declaring class, so a null class is accepted here.
     */
    public static String getGenericSignature(Class clazz)
    {
        if (!isLegalClass(clazz)) return null;

        // configuration

        if (USE_VM_SIGNATURE_ATTRIBUTES) {
            return NSLRManager.decodeDescriptor(JVM.getGenericSignature(clazz));
        }

        VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }


    /////////////////////////////////////////////////////////////////////////

    // type annotations attribute retrieval methods


    public static byte[] getTypeAnnotationBytes(Method method)
    {
        Class declaringClass = method.getDeclaringClass();
        if (!isLegalClass(declaringClass)) return null;

        // configuration

        if (USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES) {
            // Unlike signatures, type annotation bytes are returned without any decoding.
            return JVM.getTypeAnnotationBytes(method);
        }

        // Reached only when USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES is off.
        VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }


    public static byte[] getTypeAnnotationBytes(Field field)
    {
        Class declaringClass = field.getDeclaringClass();
        if (!isLegalClass(declaringClass)) return null;

        // configuration

        if (USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES) {
            return JVM.getTypeAnnotationBytes(field);
        }

        VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }


    public static byte[] getTypeAnnotationBytes(Constructor constructor)
    {
        Class declaringClass = constructor.getDeclaringClass();
        if (!isLegalClass(declaringClass)) return null;

        // configuration

        if (USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES) {
            return JVM.getTypeAnnotationBytes(constructor);
        }

        VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }


    public static byte[] getTypeAnnotationBytes(Class clazz)
    {
        if (!isLegalClass(clazz)) return null;

        // configuration

        if (USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES) {
            return JVM.getTypeAnnotationBytes(clazz);
        }

        VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }


    /////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////


    /**
     * This interface groups together all JVM support methods used for the
     * generic signatures attribute and type annotations attribute
     * implementations.
     */
    @Inaccessible
    interface JVMImpl
    {
        // Generic Signature Information


        /**
         * Returns the VM's generic signature attribute of the given method.
         */
        public String getGenericSignature(Method method);


        /**
         * Returns the VM's generic signature attribute of the given field.
         */
        public String getGenericSignature(Field field);


        /**
         * Returns the VM's generic signature attribute of the given
         * constructor.
         */
        public String getGenericSignature(Constructor constructor);


        /**
         * Returns the VM's generic signature attribute of the given class.
         */
        public String getGenericSignature(Class clazz);


        /////////////////////////////////////////////////////////////////////

        // Type Annotations Information


        /**
         * Returns the VM's type annotations attribute bytes of the given
         * method.
         */
        public byte[] getTypeAnnotationBytes(Method method);


        /**
         * Returns the VM's type annotations attribute bytes of the given
         * field.
         */
        public byte[] getTypeAnnotationBytes(Field field);


        /**
         * Returns the VM's type annotations attribute bytes of the given
         * constructor.
         */
        public byte[] getTypeAnnotationBytes(Constructor constructor);


        /**
         * Returns the VM's type annotations attribute bytes of the given
         * class.
         */
        public byte[] getTypeAnnotationBytes(Class clazz);
    }


    /////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////


    /**
     * Find host JVM features provided by the host reflection facilities.
     */
    @Inaccessible
    static final class SunReflectImpl implements JVMImpl
    {
        /**
         * Called from AttributeUtils' static initializer. Each call makes a new instance, but all
         * instances share the static cached MethodAccess handles below.
         */
        @KeepClassMember
        static JVMImpl __IMPL()
        {
            return new SunReflectImpl();
        }


        /////////////////////////////////////////////////////////////////////

        // Generic Signature Information


        private static MethodAccess<String> getGenericSigMethod;


        public String getGenericSignature(Method method)
        {
            // initialize routine

            if (getGenericSigMethod == null) {
                // The handle is created lazily on the first call and cached in a static field,
                // with no locking. Threads racing here may each build a handle, and either one is
                // kept.
                getGenericSigMethod =
                    new MethodAccess<String>(
                        BuiltInSelfTest.REFLECTION,
                        "java/lang/reflect/Method."
                            + "getGenericSignature()Ljava/lang/String;");
            }

            // invoke routine

            return getGenericSigMethod.invoke(method);
        }


        private static MethodAccess<String> getGenericSigField;


        public String getGenericSignature(Field field)
        {
            // initialize routine

            if (getGenericSigField == null) {
                getGenericSigField =
                    new MethodAccess<String>(
                        BuiltInSelfTest.REFLECTION,
                        "java/lang/reflect/Field."
                            + "getGenericSignature()Ljava/lang/String;");
            }

            // invoke routine

            return getGenericSigField.invoke(field);
        }


        private static MethodAccess<String> getGenericSigConstructor;


        public String getGenericSignature(Constructor constructor)
        {
            // initialize routine

            if (getGenericSigConstructor == null) {
                // Constructor is looked up as getSignature, not getGenericSignature like Method,
                // Field and Class.
                getGenericSigConstructor =
                    new MethodAccess<String>(
                        BuiltInSelfTest.REFLECTION,
                        "java/lang/reflect/Constructor."
                            + "getSignature()Ljava/lang/String;");
            }

            // invoke routine

            return getGenericSigConstructor.invoke(constructor);
        }


        private static MethodAccess<String> getGenericSigClass;


        public String getGenericSignature(Class clazz)
        {
            // initialize routine

            if (getGenericSigClass == null) {
                MethodAccess<String> access =
                    new MethodAccess<String>(
                        BuiltInSelfTest.REFLECTION,
                        "java/lang/Class."
                            + "getGenericSignature()Ljava/lang/String;");
                // If the first name is unsupported, getGenericSignature0 is tried. Its support is
                // not checked, and the handle is cached whatever it resolved to.
                if (!access.isSupported()) {
                    // fall back to the alternative method name
                    access =
                        new MethodAccess<String>(
                            BuiltInSelfTest.REFLECTION,
                            "java/lang/Class."
                                + "getGenericSignature0()Ljava/lang/String;");
                }
                getGenericSigClass = access;
            }

            // invoke routine

            return getGenericSigClass.invoke(clazz);
        }


        /////////////////////////////////////////////////////////////////////

        // Type Annotation Information


        private static MethodAccess<byte[]> getTypeAnnoBytesMethod;


        public byte[] getTypeAnnotationBytes(Method method)
        {
            // initialize routine

            if (getTypeAnnoBytesMethod == null) {
                // Method and Constructor resolve the same Executable.getTypeAnnotationBytes
                // target, but each keeps its own cached handle.
                getTypeAnnoBytesMethod =
                    new MethodAccess<byte[]>(
                        BuiltInSelfTest.REFLECTION,
                        "java/lang/reflect/Executable."
                            + "getTypeAnnotationBytes()[B");
            }

            // invoke routine

            byte[] result = getTypeAnnoBytesMethod.invoke(method);

            // A copy is returned, so a caller writing into the array does not change the array the
            // host returned. Null passes through.
            return result != null ? result.clone() : null;
        }


        private static MethodAccess<byte[]> getTypeAnnoBytesField;


        public byte[] getTypeAnnotationBytes(Field field)
        {
            // initialize routine

            if (getTypeAnnoBytesField == null) {
                // Field uses the getTypeAnnotationBytes0 name.
                getTypeAnnoBytesField =
                    new MethodAccess<byte[]>(
                        BuiltInSelfTest.REFLECTION,
                        "java/lang/reflect/Field."
                            + "getTypeAnnotationBytes0()[B");
            }

            // invoke routine

            byte[] result = getTypeAnnoBytesField.invoke(field);

            return result != null ? result.clone() : null;
        }


        private static MethodAccess<byte[]> getTypeAnnoBytesConstructor;


        public byte[] getTypeAnnotationBytes(Constructor constructor)
        {
            // initialize routine

            if (getTypeAnnoBytesConstructor == null) {
                getTypeAnnoBytesConstructor =
                    new MethodAccess<byte[]>(
                        BuiltInSelfTest.REFLECTION,
                        "java/lang/reflect/Executable."
                            + "getTypeAnnotationBytes()[B");
            }

            // invoke routine

            byte[] result = getTypeAnnoBytesConstructor.invoke(constructor);

            return result != null ? result.clone() : null;
        }


        private static MethodAccess<byte[]> getRawTypeAnnos;


        public byte[] getTypeAnnotationBytes(Class clazz)
        {
            // initialize routine

            if (getRawTypeAnnos == null) {
                MethodAccess<byte[]> access =
                    new MethodAccess<byte[]>(
                        BuiltInSelfTest.REFLECTION,
                        "java/lang/Class."
                            + "getRawTypeAnnotations()[B");
                // The fallback target is static and takes the Class as its argument, which is why
                // it is invoked with a null receiver below.
                if (!access.isSupported()) {
                    // IBM JRE
                    access =
                        new MethodAccess<byte[]>(
                            BuiltInSelfTest.REFLECTION,
                            "com/ibm/oti/reflect/TypeAnnotationParser."
                                + "getAttributeData(Ljava/lang/Class;)[B");
                }
                getRawTypeAnnos = access;
            }

            // invoke routine

            byte[] result = null;
            // The call form is chosen from the host info, not from which handle resolved. Both
            // lookups above must agree with isIBM().
            if (JREInfo.getHostInfo().isIBM()) {
                result = getRawTypeAnnos.invoke(null, clazz);
                // On this path a null becomes a fresh zero-filled two-byte array, not cloned.
                // Other hosts pass null through, so callers must handle both null and this array.
                if (result == null) {
                    // no annotations
                    return new byte[2];
                }
            } else {
                result = getRawTypeAnnos.invoke(clazz);
            }

            return result != null ? result.clone() : null;
        }
    }


    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
}
