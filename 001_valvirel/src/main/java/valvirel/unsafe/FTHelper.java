/*
 * Builds once, on first request, a sorted list of dot-separated JDK class and interface names,
 * shaped to the host runtime. __get_LUNI_core_list starts from a fixed slash-separated list and
 * appends the Java 8 group and the Java-13-and-lower group when JREInfo reports those versions. It
 * then prepends names found by probing the host's StringBuilder, Integer and Class, and hands the
 * whole array to sortAndValidateAndDottify. That helper turns slashes into dots, sorts, and throws
 * InternalError on an empty or repeated entry. Three static arrays cache the results, so each
 * group is built on first use and then reused, and isJava8Name reads the Java 8 group directly.
 */
package valvirel.unsafe;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.Arrays;

import valvirel.core.recompiler.JREInfo;

/**
 * Helper class providing the LUNI core class name list.
 *
 */
@Inaccessible
public class FTHelper {
    /**
     * Holds the finished list after the first successful call. It stays null until then, and also
     * after a build whose validation threw, so the next call starts the whole build again; once
     * set, every caller receives this same array instance.
     */
    private static String[] lunicoreList = null;
    /**
     * Cache for the dot-form Java 8 group, filled on first use by either __get_LUNI_core_list or
     * isJava8Name, whichever runs first.
     */
    private static String[] java8Names = null;
    /**
     * Cache for the dot-form group that is appended only on hosts reporting Java 13 or lower;
     * filled lazily by getJava13MinusNames.
     */
    private static String[] java13MinusNames = null;

    /**
     * Returns array of classnames which are allowed to lunicore.
     *
     * Names obey DotName forms.
     *
     * @return Array of DotNames
     */
    public static synchronized String[] __get_LUNI_core_list() {
        // The null check makes the build happen once, so the version checks and class probes below
        // reflect the host as seen at the first call, and later calls go straight to the return.
        if (lunicoreList == null) {
            // Base entries are written with slashes, as in internal class names, and are converted
            // to dots only in the final sortAndValidateAndDottify call. The reflection accessor
            // entries pick the sun.reflect or jdk.internal.reflect package from JREInfo's
            // isJava8Minus answer, so one literal serves both host families.
            String[] list = new String[]
            {
                "java/io/Closeable",
                "java/io/DataInput",
                "java/io/DataOutput",
                "java/io/Flushable",
                "java/io/InputStream",
                "java/io/ObjectInput",
                "java/io/ObjectInputValidation",
                "java/io/ObjectOutput",
                "java/io/OutputStream",
                "java/io/Serializable",
                "java/lang/Appendable",
                "java/lang/AutoCloseable",
                "java/lang/Boolean",
                "java/lang/Byte",
                "java/lang/CharSequence",
                "java/lang/Character",
                "java/lang/Class",
                "java/lang/Cloneable",
                "java/lang/Comparable",
                "java/lang/Deprecated",
                "java/lang/Double",
                "java/lang/Enum",
                "java/lang/Float",
                "java/lang/ClassValue",
                "java/lang/Integer",
                "java/lang/Long",
                "java/lang/Math",
                "java/lang/Number",
                "java/lang/Object",
                "java/lang/Override",
                "java/lang/Runnable",
                "java/lang/SafeVarargs",
                "java/lang/Short",
                "java/lang/StrictMath",
                "java/lang/String",
                "java/lang/StringBuffer",
                "java/lang/StringBuilder",
                "java/lang/SuppressWarnings",
                "java/lang/Void",
                "java/lang/annotation/Annotation",
                "java/lang/annotation/Documented",
                "java/lang/annotation/ElementType",
                "java/lang/annotation/Inherited",
                "java/lang/annotation/Target",
                "java/lang/annotation/Retention",
                "java/lang/annotation/RetentionPolicy",
                "java/lang/invoke/CallSite",
                "java/lang/invoke/ConstantCallSite",
                "java/lang/invoke/MethodHandle",
                "java/lang/invoke/MethodHandles",
                "java/lang/invoke/MethodHandles$Lookup",
                "java/lang/invoke/MethodType",
                "java/lang/invoke/MutableCallSite",
                "java/lang/invoke/SwitchPoint",
                "java/lang/invoke/VolatileCallSite",
                "java/lang/ref/PhantomReference",
                "java/lang/ref/Reference",
                "java/lang/ref/ReferenceQueue",
                "java/lang/ref/SoftReference",
                "java/lang/ref/WeakReference",
                "java/lang/reflect/AnnotatedElement",
                "java/lang/reflect/GenericDeclaration",
                "java/lang/reflect/Type",
                "java/lang/reflect/TypeVariable",
                "java/text/CharacterIterator",
                "java/util/Enumeration",

                /*
                * Reflection API
                */
                JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/ConstructorAccessor"
                : "jdk/internal/reflect/ConstructorAccessor",
                JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/ConstructorAccessorImpl"
                : "jdk/internal/reflect/ConstructorAccessorImpl",
                JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/FieldAccessor"
                : "jdk/internal/reflect/FieldAccessor",
                JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/FieldAccessorImpl"
                : "jdk/internal/reflect/FieldAccessorImpl",
                JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/MagicAccessorImpl"
                : "jdk/internal/reflect/MagicAccessorImpl",
                JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/MethodAccessor"
                : "jdk/internal/reflect/MethodAccessor",
                JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/MethodAccessorImpl"
                : "jdk/internal/reflect/MethodAccessorImpl",
                JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/SerializationConstructorAccessorImpl"
                : "jdk/internal/reflect/SerializationConstructorAccessorImpl",

                /*
                * Basic Exceptions
                */
                "java/awt/AWTError",
                "java/awt/AWTException",
                "java/awt/FontFormatException",
                "java/awt/HeadlessException",
                "java/awt/IllegalComponentStateException",
                "java/awt/color/CMMException",
                "java/awt/color/ProfileDataException",
                "java/awt/datatransfer/MimeTypeParseException",
                "java/awt/dnd/InvalidDnDOperationException",
                "java/awt/geom/IllegalPathStateException",
                "java/awt/geom/NoninvertibleTransformException",
                "java/awt/image/ImagingOpException",
                "java/awt/image/RasterFormatException",
                "java/awt/print/PrinterIOException",
                "java/awt/print/PrinterAbortException",
                "java/awt/print/PrinterException",
                "java/beans/IntrospectionException",
                "java/io/CharConversionException",
                "java/io/EOFException",
                "java/io/Externalizable",
                "java/io/FileNotFoundException",
                "java/io/IOError",
                "java/io/IOException",
                "java/io/InterruptedIOException",
                "java/io/InvalidClassException",
                "java/io/InvalidObjectException",
                "java/io/NotActiveException",
                "java/io/NotSerializableException",
                "java/io/ObjectStreamException",
                "java/io/StreamCorruptedException",
                "java/io/SyncFailedException",
                "java/io/UTFDataFormatException",
                "java/io/UnsupportedEncodingException",
                "java/io/WriteAbortedException",
                "java/lang/AbstractMethodError",
                "java/lang/ArithmeticException",
                "java/lang/ArrayIndexOutOfBoundsException",
                "java/lang/ArrayStoreException",
                "java/lang/AssertionError",
                "java/lang/BootstrapMethodError",
                "java/lang/ClassCastException",
                "java/lang/ClassCircularityError",
                "java/lang/ClassFormatError",
                "java/lang/ClassNotFoundException",
                "java/lang/CloneNotSupportedException",
                "java/lang/Error",
                "java/lang/Exception",
                "java/lang/ExceptionInInitializerError",
                "java/lang/IllegalAccessError",
                "java/lang/IllegalAccessException",
                "java/lang/IllegalArgumentException",
                "java/lang/IllegalMonitorStateException",
                "java/lang/IllegalStateException",
                "java/lang/IllegalThreadStateException",
                "java/lang/IncompatibleClassChangeError",
                "java/lang/IndexOutOfBoundsException",
                "java/lang/InstantiationError",
                "java/lang/InstantiationException",
                "java/lang/InternalError",
                "java/lang/InterruptedException",
                "java/lang/LinkageError",
                "java/lang/NegativeArraySizeException",
                "java/lang/NoClassDefFoundError",
                "java/lang/NoSuchFieldError",
                "java/lang/NoSuchFieldException",
                "java/lang/NoSuchMethodError",
                "java/lang/NoSuchMethodException",
                "java/lang/NullPointerException",
                "java/lang/NumberFormatException",
                "java/lang/OutOfMemoryError",
                "java/lang/ReflectiveOperationException",
                "java/lang/RuntimeException",
                "java/lang/SecurityException",
                "java/lang/StackOverflowError",
                "java/lang/StackTraceElement",
                "java/lang/StringIndexOutOfBoundsException",
                "java/lang/ThreadDeath",
                "java/lang/Throwable",
                "java/lang/TypeNotPresentException",
                "java/lang/UnknownError",
                "java/lang/UnsatisfiedLinkError",
                "java/lang/UnsupportedClassVersionError",
                "java/lang/UnsupportedOperationException",
                "java/lang/VerifyError",
                "java/lang/VirtualMachineError",
                "java/lang/annotation/AnnotationFormatError",
                "java/lang/annotation/IncompleteAnnotationException",
                "java/lang/instrument/IllegalClassFormatException",
                "java/lang/instrument/UnmodifiableClassException",
                "java/lang/invoke/WrongMethodTypeException",
                "java/lang/reflect/GenericSignatureFormatError",
                "java/lang/reflect/InvocationTargetException",
                "java/lang/reflect/MalformedParameterizedTypeException",
                "java/lang/reflect/UndeclaredThrowableException",
                "java/net/BindException",
                "java/net/ConnectException",
                "java/net/HttpRetryException",
                "java/net/MalformedURLException",
                "java/net/NoRouteToHostException",
                "java/net/PortUnreachableException",
                "java/net/ProtocolException",
                "java/net/SocketException",
                "java/net/SocketTimeoutException",
                "java/net/URISyntaxException",
                "java/net/UnknownHostException",
                "java/net/UnknownServiceException",
                "java/nio/BufferOverflowException",
                "java/nio/BufferUnderflowException",
                "java/nio/InvalidMarkException",
                "java/nio/ReadOnlyBufferException",
                "java/nio/channels/AcceptPendingException",
                "java/nio/channels/AlreadyBoundException",
                "java/nio/channels/AlreadyConnectedException",
                "java/nio/channels/AsynchronousCloseException",
                "java/nio/channels/CancelledKeyException",
                "java/nio/channels/ClosedByInterruptException",
                "java/nio/channels/ClosedChannelException",
                "java/nio/channels/ClosedSelectorException",
                "java/nio/channels/ConnectionPendingException",
                "java/nio/channels/FileLockInterruptionException",
                "java/nio/channels/IllegalBlockingModeException",
                "java/nio/channels/IllegalChannelGroupException",
                "java/nio/channels/IllegalSelectorException",
                "java/nio/channels/InterruptedByTimeoutException",
                "java/nio/channels/NoConnectionPendingException",
                "java/nio/channels/NonReadableChannelException",
                "java/nio/channels/NonWritableChannelException",
                "java/nio/channels/NotYetBoundException",
                "java/nio/channels/NotYetConnectedException",
                "java/nio/channels/OverlappingFileLockException",
                "java/nio/channels/ReadPendingException",
                "java/nio/channels/ShutdownChannelGroupException",
                "java/nio/channels/UnresolvedAddressException",
                "java/nio/channels/UnsupportedAddressTypeException",
                "java/nio/channels/WritePendingException",
                "java/nio/charset/CharacterCodingException",
                "java/nio/charset/CoderMalfunctionError",
                "java/nio/charset/IllegalCharsetNameException",
                "java/nio/charset/MalformedInputException",
                "java/nio/charset/UnmappableCharacterException",
                "java/nio/charset/UnsupportedCharsetException",
                "java/nio/file/AccessDeniedException",
                "java/nio/file/AtomicMoveNotSupportedException",
                "java/nio/file/ClosedDirectoryStreamException",
                "java/nio/file/ClosedFileSystemException",
                "java/nio/file/ClosedWatchServiceException",
                "java/nio/file/DirectoryIteratorException",
                "java/nio/file/DirectoryNotEmptyException",
                "java/nio/file/FileAlreadyExistsException",
                "java/nio/file/FileSystemAlreadyExistsException",
                "java/nio/file/FileSystemException",
                "java/nio/file/FileSystemLoopException",
                "java/nio/file/FileSystemNotFoundException",
                "java/nio/file/InvalidPathException",
                "java/nio/file/NoSuchFileException",
                "java/nio/file/NotDirectoryException",
                "java/nio/file/NotLinkException",
                "java/nio/file/ProviderMismatchException",
                "java/nio/file/ProviderNotFoundException",
                "java/nio/file/ReadOnlyFileSystemException",
                "java/nio/file/attribute/UserPrincipalNotFoundException",
                "java/rmi/AccessException",
                "java/rmi/AlreadyBoundException",
                "java/rmi/ConnectException",
                "java/rmi/ConnectIOException",
                "java/rmi/MarshalException",
                "java/rmi/NoSuchObjectException",
                "java/rmi/NotBoundException",
                "java/rmi/RMISecurityException",
                "java/rmi/RemoteException",
                "java/rmi/ServerError",
                "java/rmi/ServerException",
                "java/rmi/ServerRuntimeException",
                "java/rmi/StubNotFoundException",
                "java/rmi/UnexpectedException",
                "java/rmi/UnknownHostException",
                "java/rmi/UnmarshalException",
                "java/rmi/activation/ActivationException",
                "java/rmi/activation/ActivateFailedException",
                "java/rmi/activation/UnknownGroupException",
                "java/rmi/activation/UnknownObjectException",
                "java/rmi/server/ExportException",
                "java/rmi/server/ServerCloneException",
                "java/rmi/server/ServerNotActiveException",
                "java/rmi/server/SkeletonMismatchException",
                "java/rmi/server/SkeletonNotFoundException",
                "java/rmi/server/SocketSecurityException",
                "java/security/DigestException",
                "java/security/GeneralSecurityException",
                "java/security/InvalidAlgorithmParameterException",
                "java/security/InvalidKeyException",
                "java/security/InvalidParameterException",
                "java/security/KeyException",
                "java/security/KeyManagementException",
                "java/security/KeyStoreException",
                "java/security/NoSuchAlgorithmException",
                "java/security/NoSuchProviderException",
                "java/security/PrivilegedAction",
                "java/security/PrivilegedExceptionAction",
                "java/security/ProviderException",
                "java/security/SignatureException",
                "java/security/UnrecoverableEntryException",
                "java/security/UnrecoverableKeyException",
                "java/security/cert/CRLException",
                "java/security/cert/CertPathBuilderException",
                "java/security/cert/CertStoreException",
                "java/security/cert/CertificateEncodingException",
                "java/security/cert/CertificateException",
                "java/security/cert/CertificateExpiredException",
                "java/security/cert/CertificateNotYetValidException",
                "java/security/cert/CertificateParsingException",
                "java/security/spec/InvalidKeySpecException",
                "java/security/spec/InvalidParameterSpecException",
                "java/text/ParseException",
                "java/util/ConcurrentModificationException",
                "java/util/EmptyStackException",
                "java/util/FormatterClosedException",
                "java/util/InputMismatchException",
                "java/util/InvalidPropertiesFormatException",
                "java/util/NoSuchElementException",
                "java/util/ServiceConfigurationError",
                "java/util/TooManyListenersException",
                "java/util/concurrent/BrokenBarrierException",
                "java/util/concurrent/CancellationException",
                "java/util/concurrent/ExecutionException",
                "java/util/concurrent/RejectedExecutionException",
                "java/util/concurrent/TimeoutException",
                "java/util/jar/JarException",
                "java/util/prefs/BackingStoreException",
                "java/util/prefs/InvalidPreferencesFormatException",
                "java/util/regex/PatternSyntaxException",
                "java/util/zip/DataFormatException",
                "java/util/zip/ZipError",
                "java/util/zip/ZipException"
            };

            // On Java 8 or later hosts, append the Java 8 group. Those names are already dotted
            // and sorted, which does not matter here because the final pass re-sorts everything;
            // it also means any Java 8 name repeated in the base list would fail validation.
            // getJava8Names is called several times here but builds its array only once.
            if (JREInfo.getHostInfo().isJava8Plus()) {
                String[] existing = list;
                // Grow by copying into a fresh array. With a base of n entries and the nine Java 8
                // names, the new array has n + 9 slots: the base at 0..n-1 and the group at
                // n..n+8.
                list = new String[existing.length + getJava8Names().length];
                System.arraycopy(existing, 0, list, 0, existing.length);
                System.arraycopy(getJava8Names(), 0,
                        list, existing.length, getJava8Names().length);
            }
            // This check is independent of the Java 8 check, so a host that is both Java 8 or
            // later and Java 13 or lower gets both groups, Java 8 group first. The three names are
            // copied in the same way, growing the array by 3.
            if (JREInfo.getHostInfo().isJava13Minus()) {
                String[] existing = list;
                list = new String[existing.length + getJava13MinusNames().length];
                System.arraycopy(existing, 0, list, 0, existing.length);
                System.arraycopy(getJava13MinusNames(), 0,
                        list, existing.length, getJava13MinusNames().length);
            }

            // Add AbstractStringBuilder when the host StringBuilder extends it
            if (StringBuilder.class.getSuperclass().getName().equals("java.lang.AbstractStringBuilder")) {
                // Prepend at index 0 rather than append; the position is irrelevant because the
                // final pass sorts. The test compares Class.getName output, which is
                // dot-separated, while the stored entry stays slash-separated like the base list
                // until the final pass.
                String[] temp = new String[list.length + 1];
                temp[0] = "java/lang/AbstractStringBuilder";
                System.arraycopy(list, 0, temp, 1, list.length);
                list = temp;
            }

            // Add the constant API interfaces when the host Integer implements Constable
            for (Class<?> i : Integer.class.getInterfaces()) {
                // getInterfaces returns only interfaces, and Class.toString for an interface
                // yields "interface " followed by the name, so stripping that prefix leaves a
                // dotted name to compare. A match prepends two entries, and break stops the scan
                // so they are added only once.
                if (i.toString().substring("interface ".length()).equals("java.lang.constant.Constable")) {
                    String[] temp = new String[list.length + 2];
                    temp[0] = "java/lang/constant/Constable";
                    temp[1] = "java/lang/constant/ConstantDesc";
                    System.arraycopy(list, 0, temp, 2, list.length);
                    list = temp;
                    break;
                }
            }

            // Add the TypeDescriptor interfaces when the host Class implements TypeDescriptor$OfField
            for (Class<?> i : Class.class.getInterfaces()) {
                // Same probe on Class's own interfaces. A match prepends three entries, the
                // TypeDescriptor interface and its two nested interfaces, written with '$' as
                // binary names use, and break keeps them from being added twice.
                if (i.toString().substring("interface ".length()).equals("java.lang.invoke.TypeDescriptor$OfField")) {
                    String[] temp = new String[list.length + 3];
                    temp[0] = "java/lang/invoke/TypeDescriptor";
                    temp[1] = "java/lang/invoke/TypeDescriptor$OfField";
                    temp[2] = "java/lang/invoke/TypeDescriptor$OfMethod";
                    System.arraycopy(list, 0, temp, 3, list.length);
                    list = temp;
                    break;
                }
            }

            // Final pass: it dots every remaining slash entry (base and probed names), sorts the
            // merged array so all groups end up interleaved in alphabetical order, and rejects
            // duplicates across every group. The cache is assigned only if this call returns
            // normally.
            lunicoreList = sortAndValidateAndDottify(list);
        }
        // Returns the cached array itself rather than a copy, so every call after the first yields
        // the same instance.
        return lunicoreList;
    }

    /**
     * Check if the name is the name of Java 8 class or interface.
     *
     * @return 'true' if name is Java 8 name
     */
    public static boolean isJava8Name(String name) {
        // Scans the dotted Java 8 group regardless of the host version, so the answer does not
        // depend on whether the group was added to the main list. Names must be in dot form:
        // "java.lang.FunctionalInterface" returns true while "java/lang/FunctionalInterface"
        // returns false.
        final String[] exist = getJava8Names();
        for (String s : exist) {
            // name is the receiver of equals, so a null name throws NullPointerException instead
            // of returning false.
            if (name.equals(s)) {
                return true;
            }
        }
        // Reached only when none of the nine entries matches exactly.
        return false;
    }

    /**
     * Returns the list of Java 8 class and interface names.
     */
    private static String[] getJava8Names() {
        // Built on the first call and reused afterwards; the Contended entry inside depends on the
        // host version, decided at that first call.
        if (java8Names == null) {
            // Unlike the other groups, these are already written in dot form, so the dotting step
            // leaves them unchanged. There are exactly nine entries, and the last picks the
            // Contended annotation's package from JREInfo's isJava8Minus answer.
            String[] names = {
                "java.lang.FunctionalInterface",
                "java.lang.invoke.LambdaMetafactory",
                "java.lang.invoke.SerializedLambda",
                "java.lang.invoke.LambdaConversionException",
                "java.lang.annotation.Native",
                "java.lang.annotation.Repeatable",
                "java.lang.reflect.AnnotatedType",
                "java.lang.reflect.MalformedParametersException",
                JREInfo.getHostInfo().isJava8Minus() ?
                "sun.misc.Contended" : "jdk.internal.vm.annotation.Contended"
            };
            // Sorting happens in place on this local literal, which is then cached. If validation
            // throws, the cache stays null and the next call rebuilds it.
            java8Names = sortAndValidateAndDottify(names);
        }
        return java8Names;
    }

    /**
     * Returns the list of Java 13 and lower class and interface names.
     */
    private static String[] getJava13MinusNames() {
        // Same lazy pattern as getJava8Names. Only __get_LUNI_core_list uses this group, and only
        // when the host reports Java 13 or lower.
        if (java13MinusNames == null) {

            // Written with slashes like the base list; the dotting step converts them before they
            // are cached.
            String[] names = {
                "java/security/acl/AclNotFoundException",
                "java/security/acl/LastOwnerException",
                "java/security/acl/NotOwnerException"
            };
            java13MinusNames = sortAndValidateAndDottify(names);
        }
        return java13MinusNames;
    }

    /**
     * Sort array of Strings, and change "/" to "." in all Strings
     *
     * @param names - array to sort
     *
     * @return the same array, sorted and dotted
     */
    private static String[] sortAndValidateAndDottify(String[] names) {
        // Rewrites each element in place, so the caller's array is modified and returned rather
        // than copied. String.replace swaps every slash, e.g. "java/io/EOFException" becomes
        // "java.io.EOFException", while the '$' in nested names is kept.
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].replace("/", ".");
        }
        // Natural String order compares UTF-16 code units, so uppercase letters sort before
        // lowercase: "java.lang.Void" comes before "java.lang.annotation.Annotation". Sorting
        // first also places equal names next to each other, which lets the loop below find every
        // duplicate by comparing only with the previous entry.
        Arrays.sort(names);

        // validate
        String prev = "";
        // prev starts as the empty string, so the first entry can fail only the null or empty
        // test. After that, each entry is checked against its sorted predecessor.
        for (String next : names) {
            // Example: after sorting, ["a.B", "a.B", "a.C"] fails on the second element because it
            // equals prev.
            if (next == null
                    || next.length() <= 0
                    || next.equals(prev)) {
                // The message records the offending entry and its predecessor; the throw that
                // follows ends the build even if this call returns.
                VMLog.__assert(false, "illegal lunicore entry, next=" + next
                        + ", prev=" + prev);
                // Nothing in this class catches the InternalError, so no cache is assigned and the
                // caller of __get_LUNI_core_list or isJava8Name receives the error.
                throw new InternalError("Lunicore list error");
            }
            // prev advances only after the entry has passed every test.
            prev = next;
        }
        // The same array reference that came in, now dotted and sorted.
        return names;
    }

} // class FTHelper
