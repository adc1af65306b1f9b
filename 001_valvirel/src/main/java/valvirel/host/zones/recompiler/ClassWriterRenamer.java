/*
 * Rewrites classes as they stream through ASM: each internal name starting with "java/" that is
 * not in KERNEL_CLASSES gets that prefix replaced by NSLR_PREFIX wherever names appear. It also
 * adds the GuestThrowable interface to classes whose superclass is a kernel Throwable type and may
 * inject toString() into renamed classes. It sends athrow, exception handlers, toString() and
 * printStackTrace() calls through static hooks, and splits native methods into a private native
 * plus a rebinding Java wrapper. The outer visitor owns the ClassWriter and rename buffer; nested
 * annotation, field and method writers are reused, each bound to one delegate until visitEnd
 * releases it.
 */
package valvirel.host.zones.recompiler;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStoreException;
import java.util.Arrays;
import java.util.HashMap;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.AdditionalOpcodes;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassReaderVerifier;
import valvirel.core.recompiler.ClassWriterVisitor;
import valvirel.core.recompiler.InvokeHookInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.RecompilerError;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.lang.CatchBackend;
import valvirel.host.lang.ThrowableBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.NativeMethodBinder;
import valvirel.unsafe.FTHelper;

@Inaccessible
final class ClassWriterRenamer extends ClassWriterVisitor implements Opcodes, AdditionalOpcodes {

    // ========================================================================
    // Features
    // ========================================================================

    private static final boolean SUPPORT_DYNATRACE = Flag.getBoolean("com.obnonex.SupportDynatrace");

    /**
     * Largest constant pool item count for which the reader's pool is copied into the new writer;
     * larger pools start from an empty ClassWriter, see the constructor.
     */
    private static final int COMPACT_CONSTANT_POOL_THRESHOLD = Flag.getInteger("com.obnonex.CompactConstantPoolThreshold");

    /**
     * Enables the argument-tracing prologue in native wrappers; it also adds six words to their
     * max stack in computeMaxStack.
     */
    private static final boolean TRACE_JNI = Flag.getBoolean("com.obnonex.TraceJNI");

    // ========================================================================
    // Kernel classes and members
    // ========================================================================

    // Kernel class names
    private static final String JAVA_PREFIX = "java/";
    /**
     * Length and String.hashCode of "java/"; JavaKey continues the standard 31*h+c hash from this
     * seed, so a key over a slice hashes the same as a key over an equal whole string.
     */
    private static final int JAVA_PREFIX_LENGTH = JAVA_PREFIX.length();
    private static final int JAVA_PREFIX_HASHCODE = JAVA_PREFIX.hashCode();

    /**
     * Hash key over a slice of a string, so a class name embedded in a descriptor can be looked up
     * in KERNEL_CLASSES without creating a substring. A slice is expected to begin with "java/":
     * equals checks length and then only the characters after those first five.
     */
    static final class JavaKey {
        private String string;
        /**
         * Slice bounds within string, start inclusive and end exclusive.
         */
        private int start;
        private int end;

        /**
         * Cached at reset; equals the String.hashCode of the slice.
         */
        private int hashCode;

        JavaKey() {
        }

        JavaKey(String string) {
            reset(string, 0);
        }

        /**
         * Points the key at a name and returns the index just past it. With start 0 the whole
         * string is the name. Otherwise the name begins at start and ends before the first ';' or
         * '<' after the prefix, or at the end of the string, so it stops at a descriptor
         * terminator or at generic arguments in a signature. For "(Ljava/util/List;)V" and start
         * 2, scanning begins at 7 and stops at the ';' at 16, giving the slice "java/util/List".
         */
        int reset(String string, int start) {
            this.string = string;
            this.start = start;

            if (start == 0) {
                hashCode = string.hashCode();
                end = string.length();
            } else {
                int offset = start + JAVA_PREFIX_LENGTH;
                int prefixHashCode = JAVA_PREFIX_HASHCODE;
                int length = string.length();

                for (;;) {
                    char c = string.charAt(offset);
                    if (c == ';' || c == '<') {
                        break;
                    }
                    // Continues the hash over characters after the prefix, giving the same value
                    // String.hashCode would give for the slice.
                    prefixHashCode = 31 * prefixHashCode + c;
                    offset += 1;
                    // Precondition: start + 5 is a valid index, since one character after the
                    // prefix is read before this end check.
                    if (offset >= length) {
                        break;
                    }
                }

                hashCode = prefixHashCode;
                end = offset;
            }

            return end;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof JavaKey) {
                JavaKey otherKey = (JavaKey) object;

                int thisOffset = start;
                int thisLength = end - thisOffset;
                int otherOffset = otherKey.start;
                int otherLength = otherKey.end - otherOffset;

                // Keys of different slice lengths never match, e.g. "java/lang/Object" (16)
                // against "java/lang/Objects" (17).
                if (thisLength != otherLength) {
                    return false;
                }

                String thisString = string;
                String otherString = otherKey.string;

                // Compare from the end; the "java/" prefix itself is not compared
                for (;;) {
                    // Performs length minus five comparisons; for a 16-character key such as
                    // "java/lang/Object" that is 11.
                    int offset = --thisLength;
                    if (offset < JAVA_PREFIX_LENGTH) {
                        break;
                    }

                    char thisChar = thisString.charAt(thisOffset + offset);
                    char otherChar = otherString.charAt(otherOffset + offset);
                    if (thisChar != otherChar) {
                        return false;
                    }
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Scratch key reused by checkDescriptor and getKernelToStringMethod; each lookup resets it
     * first, so it carries nothing between calls.
     */
    private final JavaKey javaKey = new JavaKey();

    /**
     * Returns the internal name of the first class, starting at owner and climbing
     * KERNEL_SUPER_CLASSES, whose MemberInfo chain holds a member with this name and descriptor,
     * or null when none does or owner is not in KERNEL_CLASS_MEMBERS. If the tables held
     * java/lang/RuntimeException, java/lang/Exception and java/lang/Throwable, a toString lookup
     * on the first would climb twice and return "java/lang/Throwable".
     */
    static String getKernelClassMember(String owner, String name, String descriptor) {
        if (owner.indexOf('.') >= 0) {
            // Owner must be in slash form; a dotted name fails the recompiler self test.
            BuiltInSelfTest.RECOMPILER.fail("invalid state");
        }

        MemberInfo memberInfo = KERNEL_CLASS_MEMBERS.get(owner);
        while (memberInfo != null) {
            if (memberInfo.getMember(name, descriptor) != null) {
                return owner;
            }

            // A superclass absent from the tables ends the walk, since the member lookup then
            // yields null.
            String superClass = KERNEL_SUPER_CLASSES.get(owner);
            owner = superClass;
            memberInfo = superClass != null ? KERNEL_CLASS_MEMBERS.get(superClass) : null;
        }

        return null;
    }

    /**
     * Filled by the first static initializer below; both maps must be populated before the second
     * static initializer calls getKernelClassMember, which Java's textual order of static
     * initializers guarantees.
     */
    private static final HashMap<String, String> KERNEL_SUPER_CLASSES = new HashMap<String, String>();
    private static final HashMap<String, MemberInfo> KERNEL_CLASS_MEMBERS = new HashMap<String, MemberInfo>();

    static {
        // Loads each listed class with initialization, records its superclass in slash form (no
        // entry when getSuperclass is null, as for Object and interfaces), and builds a MemberInfo
        // chain of its declared methods, constructors and fields through setNextMember. Any
        // failure aborts initialization of this class with InternalError.
        String[] kernelClasses = FTHelper.__get_LUNI_core_list();
        for (String clazzStr : kernelClasses) {
            try {
                Class clz = Class.forName(clazzStr.replace('/', '.'));
                String owner = clz.getName().replace('.', '/');
                if (clz.getSuperclass() != null) {
                    KERNEL_SUPER_CLASSES.put(owner, clz.getSuperclass().getName().replace('.', '/'));
                }
                MemberInfo memberInfo = null;
                for (java.lang.reflect.Method method : clz.getDeclaredMethods()) {
                    memberInfo = new MemberInfo(method).setNextMember(memberInfo);
                }
                for (java.lang.reflect.Constructor constructor : clz.getDeclaredConstructors()) {
                    memberInfo = new MemberInfo(constructor).setNextMember(memberInfo);
                }
                for (java.lang.reflect.Field field : clz.getDeclaredFields()) {
                    memberInfo = new MemberInfo(field).setNextMember(memberInfo);
                }
                KERNEL_CLASS_MEMBERS.put(owner, memberInfo);
            } catch (Exception e) {
                VMLog.__assert(false, e);
                throw new InternalError();
            }
        }
    }

    // ========================================================================
    // Instances
    // ========================================================================

    private final ReentrantClassVisitor classVisitor;

    /**
     * Major version of the input class file; 51 (Java 7) and above select deferred catch hooks,
     * stack map frames in native wrappers and class-literal loading in loadMethodSignature.
     */
    private final int majorVersion;

    /**
     * Lazily created and reused sub-writers; each is bound to one delegate at a time, and a bound
     * one hands out a fresh instance instead.
     */
    private AnnotationWriterRenamer annotationWriter;
    private MethodWriterRenamer methodWriter;
    private FieldWriterRenamer fieldWriter;
    private NativeMethodWriterRenamer nativeMethodWriter;

    /**
     * Set in visit: renamedClass and renamedSuperclass are the checkDescriptor results for the
     * class and superclass names, and isRenamed is a reference comparison, true only when
     * checkDescriptor built a new string.
     */
    private String renamedClass;
    private Type renamedType;
    private String renamedSuperclass;
    private boolean isRenamed;
    /**
     * True for renamed classes that are neither interfaces nor enums, until visitMethod sees an
     * instance toString()Ljava/lang/String;; visitEnd injects one while it is still true.
     */
    private boolean needsToStringMethod;
    /**
     * Records whether visitSource ran, so visitEnd can still encode a null source name.
     */
    private boolean visitedSource;

    // ========================================================================
    // Constructors & methods
    // ========================================================================

    ClassWriterRenamer(ReentrantClassVisitor classVisitor) {
        super(classVisitor);

        majorVersion = classVisitor.getClassReader().getMajorVersion();

        // Small constant pools are copied from the reader; otherwise start from an empty writer
        ClassWriter writer;
        // Flags 0 means ASM computes neither max stack nor frames, which is why the method writers
        // below emit frames and adjust visitMaxs themselves. ClassWriter(ClassReader, int) starts
        // from a copy of the reader's constant pool, which keeps entries the renamed class may no
        // longer use; that is done only for pools of at most COMPACT_CONSTANT_POOL_THRESHOLD items
        // and while the feature flag above it is off.
        if (!SUPPORT_DYNATRACE && classVisitor.getClassReader().getItemCount() <= COMPACT_CONSTANT_POOL_THRESHOLD) {
            writer = new ClassWriter(classVisitor.getClassReader(), 0);
        } else {
            writer = new ClassWriter(0);
        }

        cv = writer;
        // Initial capacity follows the largest capacity earlier instances reached, up to 2048, as
        // recorded in visitEnd.
        renameBuffer = new StringBuilder(peakRenameBufferCapacity);
        this.classVisitor = classVisitor;
    }

    public String getRenamedClass() {
        return renamedClass;
    }

    /**
     * Cached on first call; visit must have run first, since it sets renamedClass.
     */
    public Type getRenamedType() {
        if (renamedType == null) {
            renamedType = Type.getObjectType(getRenamedClass());
        }
        return renamedType;
    }

    public String getRenamedSuperclass() {
        return renamedSuperclass;
    }

    public boolean isRenamed() {
        return isRenamed;
    }

    @Override
    public ClassWriter getClassWriter() {
        return (ClassWriter) cv;
    }

    public ReentrantClassVisitor getClassVisitor() {
        return classVisitor;
    }

    /**
     * Looks up the whole superclass name in KERNEL_CLASSES and maps the class through
     * TO_STRING_METHODS to the kernel class that declares the toString it has. Returns null when
     * the superclass is not a kernel class or has no recorded toString owner.
     */
    Class getKernelToStringMethod() {
        Class kernelClazz = null;

        javaKey.reset(classVisitor.getSuperclass(), 0);
        kernelClazz = KERNEL_CLASSES.get(javaKey);
        if (kernelClazz != null) {
            kernelClazz = TO_STRING_METHODS.get(kernelClazz);
        }

        return kernelClazz;
    }

    /**
     * True when the recompiler has an invoke hook registered under this name whose onInvoke
     * answers non-null for toString() called from this class, or when the class being written is
     * the toString hooks class itself; either way injectToStringInvokeVirtual then leaves the call
     * alone.
     */
    boolean hasToStringInvokeHook(String propName) {
        InvokeHookInfo info = classVisitor.getRecompiler().getInvokeHook(propName);
        if (info != null && info.onInvoke(TO_STRING_INFO, classVisitor.getClassName()) != null) {
            return true;
        }
        return getRenamedClass().equals(TO_STRING_HOOKS_CLASS);
    }

    private final StringBuilder renameBuffer;

    private static final int MAX_RENAME_BUFFER_CAPACITY = 2048;
    /**
     * Static and shared by all instances; raised in visitEnd to the largest buffer capacity seen,
     * capped at MAX_RENAME_BUFFER_CAPACITY.
     */
    private static int peakRenameBufferCapacity = 16;

    /**
     * Appends one renamed name to renameBuffer and returns end, which the caller keeps as origin.
     * origin 0 means nothing is buffered yet: the buffer is cleared and the text before start
     * copied; otherwise the unchanged text between the previous name's end and start is appended.
     * The name is written as NSLR_PREFIX_CHARS followed by the part after "java/". Because end is
     * always positive, origin stays 0 only until the first rename.
     */
    private int renameToBuffer(String string, int origin, int start, int end) {
        StringBuilder renamed;
        if (origin == 0) {
            renamed = renameBuffer.delete(0, Integer.MAX_VALUE);
            if (start > 0) {
                renamed.append(string, 0, start);
            }
        } else {
            renamed = renameBuffer.append(string, origin, start);
        }
        renamed.append(NSLR_PREFIX_CHARS).append(string, start + JAVA_PREFIX_LENGTH, end);
        return end;
    }

    // ========================================================================
    // General methods
    // ========================================================================

    String checkDescriptor(String descriptor) {
        // Accepts an internal name, a descriptor or a signature and returns the same reference
        // unless it contains a non-kernel "java/" name; callers detect a rename by comparing
        // references, and null passes through. For "Ljava/foo/Bar;" with java/foo/Bar not a kernel
        // class: start 1, end 13, the buffer gets "L" plus NSLR_PREFIX plus "foo/Bar", origin
        // becomes 13, no further name is found, and the trailing ";" is appended.
        if (descriptor == null) {
            return descriptor;
        }

        String renamed;

        int start = NSLRManager.nextDecodedPrefix(descriptor, 0);
        if (start < 0) {
            // No "java/" prefix
            return descriptor;
        }

        int origin = 0;
        do {
            int end = javaKey.reset(descriptor, start);
            // Kernel names keep their spelling; the text around them is copied later as part of a
            // gap, so only non-kernel names are rewritten.
            if (KERNEL_CLASSES.get(javaKey) == null) {
                origin = renameToBuffer(descriptor, origin, start, end);
            }
            // The search resumes one past end, skipping the ';' or '<' that closed the name.
            start = NSLRManager.nextDecodedPrefix(descriptor, end + 1);
        } while (start >= 0);

        if (origin == 0) {
            // No renaming
            renamed = descriptor;
        } else {
            // Copies the tail after the last renamed name; toString makes a new string, so the
            // shared buffer can be cleared by the next call.
            int endLength = descriptor.length();
            if (origin < endLength) {
                renameBuffer.append(descriptor, origin, endLength);
            }

            renamed = renameBuffer.toString();
        }

        return renamed;
    }

    /**
     * Renames each entry in place and returns the same array, so the caller's array is modified;
     * null yields null.
     */
    String[] checkTypes(String[] types) {
        if (types != null) {
            for (int index = 0; index < types.length; index++) {
                String type = types[index];
                String renamed = checkDescriptor(type);
                if (type != renamed) {
                    types[index] = renamed;
                }
            }
        }
        return types;
    }

    /**
     * Same in-place rule as checkTypes; only Type and Handle entries can change.
     */
    Object[] checkValues(Object[] values) {
        if (values != null) {
            for (int index = 0; index < values.length; index++) {
                Object value = values[index];
                Object renamed = checkValue(value);
                if (value != renamed) {
                    values[index] = renamed;
                }
            }
        }
        return values;
    }

    Object checkValue(Object value) {
        if (value instanceof Type) {
            value = checkType((Type) value);
        } else if (value instanceof Handle) {
            value = checkHandle((Handle) value);
        }
        return value;
    }

    /**
     * Only object, array and method types carry class names; primitive and void types are returned
     * as they are. A new Type is built only when checkDescriptor returned a different string.
     */
    Type checkType(Type type) {
        switch (type.getSort()) {
            case Type.OBJECT:
            case Type.ARRAY:
            case Type.METHOD: {
                String descriptor = type.getDescriptor();
                String renamed = checkDescriptor(descriptor);
                if (descriptor != renamed) {
                    type = Type.getType(renamed);
                }
            }
        }
        return type;
    }

    /**
     * Renames the owner and descriptor but not the member name, keeping tag and interface flag;
     * the original handle is returned when neither changed.
     */
    Handle checkHandle(Handle handle) {
        String owner1 = handle.getOwner();
        String owner2 = checkDescriptor(owner1);
        String desc1 = handle.getDesc();
        String desc2 = checkDescriptor(desc1);
        if (owner1 != owner2 || desc1 != desc2) {
            handle = new Handle(
                    handle.getTag(),
                    owner2,
                    handle.getName(),
                    desc2,
                    handle.isInterface());
        }
        return handle;
    }

    private AnnotationWriterRenamer getAnnotationWriter() {
        AnnotationWriterRenamer annotationWriter = this.annotationWriter;
        if (annotationWriter == null) {
            this.annotationWriter = annotationWriter = new AnnotationWriterRenamer(this);
        }
        return annotationWriter;
    }

    /**
     * The shared FieldWriterRenamer binds itself to fieldVisitor if free, otherwise it returns a
     * new writer; see FieldWriterRenamer.visitField.
     */
    private FieldWriterRenamer getFieldWriter(FieldVisitor fieldVisitor) {
        FieldWriterRenamer fieldWriter = this.fieldWriter;
        if (fieldWriter == null) {
            this.fieldWriter = fieldWriter = new FieldWriterRenamer(this);
        }
        return fieldWriter.visitField(fieldVisitor);
    }

    /**
     * Native methods other than constructors and static initializers get a
     * NativeMethodWriterRenamer, all others a MethodWriterRenamer; with the self test enabled, the
     * delegate is a BuiltInSelfTestInjector wrapping the ASM visitor. Both visitMethod variants
     * return a MethodWriterRenamer, which the final cast relies on.
     */
    private MethodWriterRenamer getMethodWriter(MethodVisitor methodVisitor, int access, String name, String desc) {
        if (BuiltInSelfTestInjector.isEnabled()) {
            methodVisitor = new BuiltInSelfTestInjector(this, methodVisitor);
        }
        if ((access & Opcodes.ACC_NATIVE) != 0 && !name.equals("<clinit>") && !name.equals("<init>")) {
            NativeMethodWriterRenamer nativeMethodWriter = this.nativeMethodWriter;
            if (nativeMethodWriter == null) {
                this.nativeMethodWriter = nativeMethodWriter = new NativeMethodWriterRenamer(this);
            }
            methodVisitor = nativeMethodWriter.visitMethod(methodVisitor, access, name, desc);
        } else {
            MethodWriterRenamer methodWriter = this.methodWriter;
            if (methodWriter == null) {
                this.methodWriter = methodWriter = new MethodWriterRenamer(this);
            }
            methodVisitor = methodWriter.visitMethod(methodVisitor);
        }
        return (MethodWriterRenamer) methodVisitor;
    }

    @Override
    public byte[] toByteArray() {
        return getClassWriter().toByteArray();
    }

    // ------------------------------------------------------------------------
    // ClassVisitor
    // ------------------------------------------------------------------------

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // checkDescriptor returns the same reference when nothing changes, so the reference
        // comparison below tells whether the class name was renamed.
        renamedClass = checkDescriptor(name);
        isRenamed = renamedClass != name;

        renamedSuperclass = checkDescriptor(superName);

        if (isRenamed) {
            boolean isInterfaceOrEnum = (access & ACC_INTERFACE) != 0 || (access & ACC_ENUM) != 0;
            needsToStringMethod = !isInterfaceOrEnum;
        }

        // When the superclass resolves to a kernel class assignable to Throwable, GuestThrowable
        // is appended: interfaces [A, B] become a three-element copy [A, B,
        // GUEST_THROWABLE_CLASS]. checkTypes renames the given array in place before it is copied.
        Class superClass = KernelClassVerifier.getKernelClass(superName);
        if (superClass != null && Throwable.class.isAssignableFrom(superClass)) {
            if (interfaces == null) {
                interfaces = new String[] {GUEST_THROWABLE_CLASS};
            } else {
                int length = interfaces.length;
                interfaces = Arrays.copyOf(checkTypes(interfaces), length + 1);
                interfaces[length] = GUEST_THROWABLE_CLASS;
            }
        }

        // The interface array goes through checkTypes again here, so the one-element array built
        // for a null list and the appended entry are checked as well.
        super.visit(version, access, renamedClass, checkDescriptor(signature), renamedSuperclass, checkTypes(interfaces));
    }

    @Override
    public void visitSource(String source, String debug) {
        // Every emitted class gets its source name through encodeFileNameForContainer, including
        // the null name supplied from visitEnd.
        super.visitSource(ThrowableBackend.encodeFileNameForContainer(source), debug);
        visitedSource = true;
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
        super.visitOuterClass(checkDescriptor(owner), name, checkDescriptor(desc));
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        return getAnnotationWriter().visitAnnotation(super.visitAnnotation(checkDescriptor(desc), visible));
    }

    @Override
    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
        return getAnnotationWriter().visitAnnotation(super.visitTypeAnnotation(typeRef, typePath, checkDescriptor(desc), visible));
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        // Only the internal names are renamed; the simple inner name is left as it is.
        super.visitInnerClass(checkDescriptor(name), checkDescriptor(outerName), innerName, access);
    }

    @Override
    public void visitNestHost(String nestHost) {
        super.visitNestHost(checkDescriptor(nestHost));
    }

    @Override
    public void visitNestMember(String nestMember) {
        super.visitNestMember(checkDescriptor(nestMember));
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        // Field constant values are primitives or strings, which checkValue returns unchanged;
        // descriptor and signature are renamed.
        return getFieldWriter(super.visitField(access, name, checkDescriptor(desc), checkDescriptor(signature), checkValue(value)));
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Only an instance method with exactly the toString()Ljava/lang/String; signature cancels
        // the injection; a static toString or an overload does not.
        if (needsToStringMethod && !Modifier.isStatic(access) && isToStringMethod(name, desc)) {
            // The class declares its own toString(), so none is injected
            needsToStringMethod = false;
        }

        // The original, unrenamed desc goes to getMethodWriter; the native wrapper renames it
        // itself where it emits calls and declares the private native.
        return getMethodWriter(super.visitMethod(access, name, checkDescriptor(desc), checkDescriptor(signature), checkTypes(exceptions)), access, name, desc);
    }

    @Override
    public void visitEnd() {
        if (!visitedSource) {
            // Make sure the source file name is always encoded
            visitSource(null, null);
        }
        // Injection runs before super.visitEnd, while the ClassWriter still accepts methods.
        if (needsToStringMethod) {
            injectToStringMethod();
        }

        super.visitEnd();

        // Remembers how large this instance's buffer grew, so later instances allocate that
        // capacity up front; a buffer that grew to 4096 records 2048.
        int capacity = renameBuffer.capacity();
        if (capacity > peakRenameBufferCapacity) {
            if (capacity > MAX_RENAME_BUFFER_CAPACITY) {
                capacity = MAX_RENAME_BUFFER_CAPACITY;
            }
            peakRenameBufferCapacity =  capacity;
        }
    }

    /**
     * Describes toString()Ljava/lang/String; for the invoke-hook query in hasToStringInvokeHook.
     */
    private static final MemberInfo TO_STRING_INFO = new MemberInfo("toString", "()Ljava/lang/String;");

    /**
     * Adds a public synthetic toString() only when the superclass's toString owner is Object or a
     * Throwable type; any other owner, or a non-kernel superclass, adds nothing. The member is
     * registered with classVisitor first, then written through super.visitMethod, which bypasses
     * this class's visitMethod and thus the method writers.
     */
    private void injectToStringMethod() {
        Class kernelToStringMethod = getKernelToStringMethod();
        if (kernelToStringMethod == null) {
            return;
        }

        boolean asThrowable = Throwable.class.isAssignableFrom(kernelToStringMethod);
        if (!asThrowable && kernelToStringMethod != Object.class) {
            return;
        }

        classVisitor.addMemberInfo("toString", "()Ljava/lang/String;");
        MethodVisitor mv = super.visitMethod(
                ACC_PUBLIC + ACC_SYNTHETIC,
                "toString",
                "()Ljava/lang/String;",
                null,
                null);
        // Annotated with the Inaccessible descriptor, as the injected private native methods are.
        mv.visitAnnotation(SYLARA_UNSAFE_INACCESSIBLE_DESCRIPTOR, true).visitEnd();
        mv.visitCode();
        // The body passes this to the static hook and returns its result: one stack word and one
        // local, matching visitMaxs(1, 1).
        mv.visitVarInsn(ALOAD, 0);

        if (asThrowable) {
            mv.visitMethodInsn(INVOKESTATIC, TO_STRING_HOOKS_CLASS, "Throwable_toString", "(Ljava/lang/Throwable;)Ljava/lang/String;", false);
        } else {
            mv.visitMethodInsn(INVOKESTATIC, TO_STRING_HOOKS_CLASS, "Object_toString", "(Ljava/lang/Object;)Ljava/lang/String;", false);
        }
        mv.visitInsn(ARETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
    }

    // ========================================================================
    // Annotations
    // ========================================================================

    static final class AnnotationWriterRenamer extends AnnotationVisitor {

        /**
         * Renames descriptors inside annotation values, with nested annotations and arrays handled
         * by a lazily created child writer. An instance is bound to one delegate from
         * visitAnnotation until visitEnd clears av; while bound, visitAnnotation returns a fresh
         * writer instead, so a nested visit never replaces a delegate still in use.
         */
        private ClassWriterRenamer classWriter;

        private AnnotationWriterRenamer annotationWriter;

        AnnotationWriterRenamer(ClassWriterRenamer classWriter) {
            super(Opcodes.ASM7);
            this.classWriter = classWriter;
        }

        /**
         * A null delegate leaves this writer unbound, so a later call can bind it again.
         */
        AnnotationWriterRenamer visitAnnotation(AnnotationVisitor annotationVisitor) {
            AnnotationWriterRenamer annotationWriter;
            if (av == null) {
                annotationWriter = this;
                av = annotationVisitor;
            } else {
                annotationWriter = new AnnotationWriterRenamer(classWriter).visitAnnotation(annotationVisitor);
            }
            return annotationWriter;
        }

        private AnnotationWriterRenamer getAnnotationWriter() {
            AnnotationWriterRenamer annotationWriter = this.annotationWriter;
            if (annotationWriter == null) {
                this.annotationWriter = annotationWriter = new AnnotationWriterRenamer(classWriter);
            }
            return annotationWriter;
        }

        @Override
        public void visit(String name, Object value) {
            // If value is a Type, make sure it's checked
            if (value instanceof Type) {
                value = classWriter.checkValue(value);
            }
            // Primitives, strings and arrays of them pass through unchanged.
            super.visit(name, value);
        }

        @Override
        public void visitEnum(String name, String desc, String value) {
            super.visitEnum(name, classWriter.checkDescriptor(desc), value);
        }

        @Override
        public AnnotationVisitor visitAnnotation(String name, String desc) {
            return getAnnotationWriter().visitAnnotation(super.visitAnnotation(name, classWriter.checkDescriptor(desc)));
        }

        /**
         * Array elements have no descriptor of their own; enum and annotation elements inside are
         * renamed by the child writer's visitEnum and visitAnnotation.
         */
        @Override
        public AnnotationVisitor visitArray(String name) {
            return getAnnotationWriter().visitAnnotation(super.visitArray(name));
        }

        @Override
        public void visitEnd() {
            super.visitEnd();
            // Clearing the delegate frees this writer for the next annotation.
            av = null;
        }
    }

    // ========================================================================
    // Fields
    // ========================================================================

    static final class FieldWriterRenamer extends FieldVisitor {

        /**
         * Same binding rule as AnnotationWriterRenamer: bound from visitField until visitEnd, with
         * a new writer made if a field is visited while this one is bound. Only annotation
         * descriptors need renaming here, because the class writer's visitField already renamed
         * descriptor and signature.
         */
        private ClassWriterRenamer classWriter;

        private AnnotationWriterRenamer annotationWriter;

        FieldWriterRenamer(ClassWriterRenamer classWriter) {
            super(Opcodes.ASM7);
            this.classWriter = classWriter;
        }

        FieldWriterRenamer visitField(FieldVisitor fieldVisitor) {
            FieldWriterRenamer fieldWriter;
            if (fv == null) {
                fieldWriter = this;
                fv = fieldVisitor;
            } else {
                fieldWriter = new FieldWriterRenamer(classWriter).visitField(fieldVisitor);
            }
            return fieldWriter;
        }

        private AnnotationWriterRenamer getAnnotationWriter() {
            AnnotationWriterRenamer annotationWriter = this.annotationWriter;
            if (annotationWriter == null) {
                this.annotationWriter = annotationWriter = new AnnotationWriterRenamer(classWriter);
            }
            return annotationWriter;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
            return getAnnotationWriter().visitAnnotation(super.visitAnnotation(classWriter.checkDescriptor(desc), visible));
        }

        @Override
        public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
            return getAnnotationWriter().visitAnnotation(super.visitTypeAnnotation(typeRef, typePath, classWriter.checkDescriptor(desc), visible));
        }

        @Override
        public void visitEnd() {
            super.visitEnd();
            fv = null;
        }
    }

    // ========================================================================
    // Methods
    // ========================================================================

    public static class MethodWriterRenamer extends MethodVisitor {

        /**
         * Renames names in method bodies and injects hooks: a CatchBackend.throwException call
         * before each athrow, a catchException call at each handler, and static replacements for
         * toString() and printStackTrace() calls. Like the other writers it is bound from
         * visitMethod until visitEnd; NativeMethodWriterRenamer extends it. STACK_TYPES and
         * LOCAL_TYPES pick which reusable buffer copyFrameTypes fills.
         */
        private static final boolean STACK_TYPES = true;
        private static final boolean LOCAL_TYPES = !STACK_TYPES;

        protected ClassWriterRenamer classWriter;

        private AnnotationWriterRenamer annotationWriter;

        /**
         * Reused copy-on-write arrays for renamed frame locals and stack entries; sized in
         * copyFrameTypes and kept across methods.
         */
        private Object[] localsBuffer;

        private Object[] stackBuffer;

        /**
         * Handler labels and caught types recorded by visitTryCatchBlock; visitLabel looks them up
         * to place catch hooks. Kept across methods and freed by resetChain.
         */
        private CatchBlock catchBlockChain;

        /**
         * Extra stack words the injected hooks need, read by visitMaxs: 3 once a catch hook was
         * emitted, 1 once a throw hook was.
         */
        private int injectedCatchSlots;
        private int injectedThrowSlots;

        /**
         * Handler whose catch hook waits for the frame following its label; set in visitLabel for
         * version 51 and up and consumed by visitFrame.
         */
        private CatchBlock pendingCatchBlockForFrame;

        MethodWriterRenamer(ClassWriterRenamer classWriter) {
            super(Opcodes.ASM7);
            this.classWriter = classWriter;
        }

        /**
         * Binding clears the pending handler, the catch slot count and the labels of the catch
         * chain, so handlers of the previous method are not matched in this one.
         */
        MethodWriterRenamer visitMethod(MethodVisitor methodVisitor) {
            MethodWriterRenamer methodWriter;
            if (mv == null) {
                methodWriter = this;
                mv = methodVisitor;
                pendingCatchBlockForFrame = null;
                injectedCatchSlots = 0;
                if (catchBlockChain != null) {
                    catchBlockChain.resetChain();
                }
            } else {
                methodWriter = new MethodWriterRenamer(classWriter).visitMethod(methodVisitor);
            }
            return methodWriter;
        }

        protected AnnotationWriterRenamer getAnnotationWriter() {
            AnnotationWriterRenamer annotationWriter = this.annotationWriter;
            if (annotationWriter == null) {
                this.annotationWriter = annotationWriter = new AnnotationWriterRenamer(classWriter);
            }
            return annotationWriter;
        }

        /**
         * ANDs the access flags stored in ASM's MethodWriter with andMask and returns the result;
         * see resetAccessFlagsByANDImpl.
         */
        public int resetAccessFlagsByAND(int andMask) {
            return resetAccessFlagsByANDImpl(getWriterForResetAccessFlags(), andMask);
        }

        /**
         * A BuiltInSelfTestInjector wrapper is skipped to reach the visitor underneath, because
         * resetAccessFlagsByANDImpl accepts only ASM's own MethodWriter class.
         */
        private MethodVisitor getWriterForResetAccessFlags() {
            MethodVisitor methodVisitor = mv;
            if (methodVisitor instanceof BuiltInSelfTestInjector) {
                methodVisitor = ((BuiltInSelfTestInjector) methodVisitor).getSuperVisitor();
            }
            return methodVisitor;
        }

        @Override
        public AnnotationVisitor visitAnnotationDefault() {
            return getAnnotationWriter().visitAnnotation(super.visitAnnotationDefault());
        }

        @Override
        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
            return getAnnotationWriter().visitAnnotation(super.visitAnnotation(classWriter.checkDescriptor(desc), visible));
        }

        @Override
        public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
            return getAnnotationWriter().visitAnnotation(super.visitTypeAnnotation(typeRef, typePath, classWriter.checkDescriptor(desc), visible));
        }

        @Override
        public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
            return getAnnotationWriter().visitAnnotation(super.visitParameterAnnotation(parameter, classWriter.checkDescriptor(desc), visible));
        }

        /**
         * Frame entries are renamed before emission. For version 51 and up the pending catch hook
         * is injected after the handler's frame: emitting the hook first would put the frame after
         * the hook, at an offset that is not the handler's.
         */
        @Override
        public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
            Object[] checkedLocal = checkFrameTypes(LOCAL_TYPES, local, numLocal);
            Object[] checkedStack = checkFrameTypes(STACK_TYPES, stack, numStack);

            super.visitFrame(type, numLocal, checkedLocal, numStack, checkedStack);
            if (pendingCatchBlockForFrame != null) {
                injectCatchHook(pendingCatchBlockForFrame, (String) checkedStack[0]);
                pendingCatchBlockForFrame = null;
            }
        }

        /**
         * Copy-on-write: until an entry actually changes, the original array is returned
         * untouched. At the first renamed entry copyFrameTypes copies the earlier entries into the
         * reusable buffer, and every later entry is written there too. Non-string entries such as
         * Opcodes.INTEGER or Labels for uninitialized values are copied as they are. Only the
         * first count entries of a returned buffer are meaningful.
         */
        private Object[] checkFrameTypes(boolean stackFrame, Object[] types, int count) {
            Object[] renamed = null;
            for (int index = 0; index < count; index++) {
                Object object = types[index];
                if (object instanceof String) {
                    String type = (String) object;
                    String renamedType = classWriter.checkDescriptor(type);
                    if (type != renamedType) {
                        object = renamedType;
                        if (renamed == null) {
                            renamed = copyFrameTypes(stackFrame, types, index);
                        }
                    }
                }
                if (renamed != null) {
                    renamed[index] = object;
                }
            }
            return renamed != null ? renamed : types;
        }

        /**
         * The buffer is grown to the larger of the reader's peak max stack or max locals and the
         * array length, so it usually fits every frame of the class; peak max locals 12 with a
         * 5-entry array allocates 12 slots. Stale entries past count from earlier frames stay in
         * place; only count entries are passed on.
         */
        private Object[] copyFrameTypes(boolean stackFrame, Object[] types, int index) {
            Object[] renamed = stackFrame ? stackBuffer : localsBuffer;
            if (renamed == null || renamed.length < types.length) {
                ClassReaderVerifier classReader = classWriter.getClassVisitor().getClassReader();
                if (stackFrame) {
                    int maxStack = classReader.getPeakMaxStack();
                    renamed = new Object[maxStack < types.length ? types.length : maxStack];
                    stackBuffer = renamed;
                } else {
                    int maxLocals = classReader.getPeakMaxLocals();
                    renamed = new Object[maxLocals < types.length ? types.length : maxLocals];
                    localsBuffer = renamed;
                }
            }
            // Entries from index on are filled in by the caller
            System.arraycopy(types, 0, renamed, 0, index);
            return renamed;
        }

        @Override
        public void visitInsn(int opcode) {
            if (opcode == ATHROW) {
                // Report the exception before it is thrown; the DUP needs one more stack slot
                injectedThrowSlots = 1;
                // Stack effect: [ex] becomes [ex, ex] after DUP, throwException consumes one copy,
                // and athrow sees [ex] as before.
                super.visitInsn(DUP);
                super.visitMethodInsn(INVOKESTATIC, CATCH_BACKEND_CLASS, "throwException", "(Ljava/lang/Throwable;)V", false);
            }
            super.visitInsn(opcode);
        }

        @Override
        public void visitTypeInsn(int opcode, String desc) {
            super.visitTypeInsn(opcode, classWriter.checkDescriptor(desc));
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
            super.visitFieldInsn(opcode, classWriter.checkDescriptor(owner), name, classWriter.checkDescriptor(desc));
        }

        /**
         * The deprecated form without the interface flag is rejected; method calls must come
         * through the five-argument overload.
         */
        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc) {
            throw RecompilerError.unsupportedOperation();
        }

        /**
         * Each rewrite replaces the call with one of the same stack effect: invokespecial
         * toString() in a renamed class becomes a static hook on the receiver, invokevirtual
         * toString() becomes a static toString(Object) on TO_STRING_HOOKS_CLASS, and
         * printStackTrace on a kernel Throwable type becomes an interface call on GuestThrowable.
         * When a rewrite declines, the call is emitted with owner and descriptor renamed.
         */
        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itfFlag) {
            if (opcode == INVOKESPECIAL) {
                if (classWriter.isRenamed() && isToStringMethod(name, desc)) {
                    if (injectToStringInvokeSpecial(owner)) {
                        return;
                    }
                }
            } else if (opcode == INVOKEVIRTUAL) {
                if (isToStringMethod(name, desc)) {
                    if (injectToStringInvokeVirtual(owner)) {
                        return;
                    }
                } else if (isPrintStackTraceMethod(owner, name, desc)) {
                    injectGuestThrowablePrintStackTrace(desc);
                    return;
                }
            }
            super.visitMethodInsn(opcode, classWriter.checkDescriptor(owner), name, classWriter.checkDescriptor(desc), itfFlag);
        }

        /**
         * For the one-argument forms the stack is [throwable, stream]; SWAP brings the throwable
         * to the top for CHECKCAST and a second SWAP restores the order, which works because both
         * values are single-word references. The no-argument form gets no cast.
         */
        private void injectGuestThrowablePrintStackTrace(String desc) {
            // owner.printStackTrace(...) ~> throwable.printStackTrace(...) on throwable
            // ... owner on stack
            boolean logException = !desc.equals("()V");
            if (logException) {
                // cast the owner lying beneath the parameter on the stack
                super.visitInsn(SWAP);
                super.visitTypeInsn(Opcodes.CHECKCAST, GUEST_THROWABLE_CLASS);
                super.visitInsn(SWAP);
            }
            super.visitMethodInsn(Opcodes.INVOKEINTERFACE, GUEST_THROWABLE_CLASS, "printStackTrace", classWriter.checkDescriptor(desc), true);
        }

        /**
         * Returns false, leaving the virtual call in place, when an invoke hook handles the owner,
         * when the owner is String, or when it is the hooks class. Otherwise the receiver already
         * on the stack becomes the argument of the static call, which consumes one reference and
         * pushes a String, just as the virtual call did.
         */
        private boolean injectToStringInvokeVirtual(String owner) {
            if (classWriter.hasToStringInvokeHook(owner)) {
                return false;
            }

            // owner.toString() ~> to_string(owner) on stack
            if (owner.equals("java/lang/String") || owner.equals(TO_STRING_HOOKS_CLASS)) {
                return false;
            }

            super.visitMethodInsn(INVOKESTATIC, TO_STRING_HOOKS_CLASS, "toString", "(Ljava/lang/Object;)Ljava/lang/String;", false);
            return true;
        }

        /**
         * Picks the hook from the superclass's toString owner: Throwable_toString for Throwable
         * types, Object_toString for Object. Returns false for any other owner or a non-kernel
         * superclass, so the caller emits the renamed invokespecial instead.
         */
        private boolean injectToStringInvokeSpecial(String owner) {
            Class kernelToStringMethod = classWriter.getKernelToStringMethod();
            if (kernelToStringMethod == null) {
                return false;
            }

            boolean asThrowable = Throwable.class.isAssignableFrom(kernelToStringMethod);
            if (!asThrowable && kernelToStringMethod != Object.class) {
                return false;
            }

            if (asThrowable) {
                super.visitMethodInsn(INVOKESTATIC, TO_STRING_HOOKS_CLASS, "Throwable_toString", "(Ljava/lang/Throwable;)Ljava/lang/String;", false);
            } else {
                super.visitMethodInsn(INVOKESTATIC, TO_STRING_HOOKS_CLASS, "Object_toString", "(Ljava/lang/Object;)Ljava/lang/String;", false);
            }
            return true;
        }

        /**
         * Renames the call site descriptor, the bootstrap handle and each bootstrap argument;
         * bsmArgs is modified in place.
         */
        @Override
        public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
            super.visitInvokeDynamicInsn(name, classWriter.checkDescriptor(desc), classWriter.checkHandle(bsm), classWriter.checkValues(bsmArgs));
        }

        /**
         * Only handler labels recorded by visitTryCatchBlock trigger a catch hook; ASM delivers
         * try-catch blocks before the labels they name, so the chain is complete when handler
         * labels arrive. Before version 51 the hook is emitted right after the label.
         */
        @Override
        public void visitLabel(Label label) {
            super.visitLabel(label);

            if (catchBlockChain == null) {
                return;
            }

            CatchBlock catchBlock = catchBlockChain.getCatchBlockFor(label);
            if (catchBlock == null) {
                return;
            }

            if (classWriter.majorVersion >= Opcodes.V1_7) {
                // Inject once the handler's frame has been visited
                pendingCatchBlockForFrame = catchBlock;
            } else {
                injectCatchHook(catchBlock, null);
            }
        }

        /**
         * At a handler the stack holds only the caught exception. DUP gives [ex, ex], LDC adds the
         * dotted class name for three words, catchException consumes two and pushes a boolean, and
         * POP drops it, leaving [ex] for the handler's own code; hence three catch slots.
         */
        private void injectCatchHook(CatchBlock catchBlock, String expandedStackTypes) {
            // Report the caught exception and discard the result
            injectedCatchSlots = 3;
            super.visitInsn(DUP);
            super.visitLdcInsn(classWriter.getRenamedClass().replace('/', '.'));
            super.visitMethodInsn(INVOKESTATIC, CATCH_BACKEND_CLASS, "catchException", "(Ljava/lang/Throwable;Ljava/lang/String;)Z", false);
            super.visitInsn(POP);
        }

        @Override
        public void visitLdcInsn(Object cst) {
            // Class constants and method handles loaded by LDC are renamed; strings and numbers
            // pass through.
            super.visitLdcInsn(classWriter.checkValue(cst));
        }

        @Override
        public void visitMultiANewArrayInsn(String desc, int dims) {
            super.visitMultiANewArrayInsn(classWriter.checkDescriptor(desc), dims);
        }

        @Override
        public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
            return getAnnotationWriter().visitAnnotation(super.visitInsnAnnotation(typeRef, typePath, classWriter.checkDescriptor(desc), visible));
        }

        /**
         * The renamed type is recorded, so CatchBlock types are in output form; several entries
         * sharing a handler share one CatchBlock. A null type, as for a catch-all, is recorded as
         * java/lang/Throwable by addCatchType.
         */
        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            String renamedType = classWriter.checkDescriptor(type);
            super.visitTryCatchBlock(start, end, handler, renamedType);

            if (catchBlockChain == null) {
                catchBlockChain = new CatchBlock(null);
            }

            catchBlockChain.addToCatchBlock(handler, renamedType);
        }

        @Override
        public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
            return getAnnotationWriter().visitAnnotation(super.visitTryCatchAnnotation(typeRef, typePath, classWriter.checkDescriptor(desc), visible));
        }

        @Override
        public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
            super.visitLocalVariable(name, classWriter.checkDescriptor(desc), classWriter.checkDescriptor(signature), start, end, index);
        }

        @Override
        public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end, int[] index, String desc, boolean visible) {
            return getAnnotationWriter().visitAnnotation(super.visitLocalVariableAnnotation(typeRef, typePath, start, end, index, classWriter.checkDescriptor(desc), visible));
        }

        /**
         * Math.max rather than a sum because at a handler the stack is reset to the exception
         * alone, so the catch hook needs 3 words whatever maxStack is; maxStack 2 with both hooks
         * gives max(2 + 1, 3) = 3, and maxStack 5 gives 6.
         */
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // Make room for the stack slots used by the injected throw and catch hooks
            super.visitMaxs(Math.max(maxStack + injectedThrowSlots, injectedCatchSlots), maxLocals);
        }

        @Override
        public void visitEnd() {
            super.visitEnd();
            // Releasing the delegate lets getMethodWriter reuse this writer for the next method.
            mv = null;
        }
    }

    /**
     * Singly linked list of handler labels with their caught types. The first node is the head
     * owned by MethodWriterRenamer; nodes are claimed in list order as labels arrive, and
     * resetChain frees them all without discarding the list, so later methods reuse the nodes.
     */
    public static final class CatchBlock {

        /**
         * Extra array slots added whenever a types array is created or grown.
         */
        private static final int TYPES_SIZE_INCREMENT = 4;

        CatchBlock nextBlock;

        Label label;

        int typesCount;

        /**
         * Either one String or, after a second distinct type, a String[]; typesCount says how many
         * entries are valid.
         */
        Object types;

        private CatchBlock(CatchBlock nextCatchBlock) {
            nextBlock = nextCatchBlock;
        }

        public int getTypeCount() {
            return typesCount;
        }

        /**
         * Index 0 reads the single String; any other index, or index 0 once types is an array,
         * reads the array.
         */
        public String getType(int index) {
            return index == 0 && types instanceof String ? (String) types : ((String[]) types)[index];
        }

        /**
         * Clears labels and counts but keeps types, so after a reset a block that grew an array
         * keeps writing into it.
         */
        public void resetChain() {
            CatchBlock catchBlock = this;
            do {
                catchBlock.label = null;
                catchBlock.typesCount = 0;
                catchBlock = catchBlock.nextBlock;
            } while (catchBlock != null);
        }

        /**
         * Returns the block holding this exact Label instance, compared by identity, or null once
         * the chain runs out.
         */
        public CatchBlock getCatchBlockFor(Label label) {
            CatchBlock catchBlock = this;
            do {
                if (catchBlock.label == label) {
                    break;
                }
                catchBlock = catchBlock.nextBlock;
            } while (catchBlock != null);
            return catchBlock;
        }

        /**
         * matchLabel claims the first free block it meets, so a label reuses an existing or freed
         * node before any is allocated. Only when every node holds another label is a new node
         * inserted right after this head, and the recursive call on it claims it at once. Claimed
         * nodes thus always precede free ones, which is why a label already present is found
         * before any free node.
         */
        public CatchBlock addToCatchBlock(Label label, String type) {
            CatchBlock catchBlock = this;
            do {
                if (catchBlock.matchLabel(label)) {
                    return catchBlock.addCatchType(type);
                }

                catchBlock = catchBlock.nextBlock;
            } while (catchBlock != null);

            nextBlock = new CatchBlock(nextBlock);
            return nextBlock.addToCatchBlock(label, type);
        }

        /**
         * Side effect: a free block takes this label, and the comparison then succeeds.
         */
        private boolean matchLabel(Label label) {
            if (this.label == null) {
                this.label = label;
            }
            return this.label == label;
        }

        /**
         * Duplicates are dropped only while a single type is stored; once an array exists,
         * repeated types are appended as new entries.
         */
        private CatchBlock addCatchType(String type) {
            if (type == null) {
                type = "java/lang/Throwable";
            }

            typesCount++;

            if (!(types instanceof String[])) {
                // If no types yet, store the type directly
                if (typesCount == 1) {
                    types = type;
                    return this;
                }
                // Same type again: keep the single entry
                if (type.equals(types)) {
                    typesCount = 1;
                    return this;
                }

                // Second distinct type: switch to a growable array
                String[] array = new String[TYPES_SIZE_INCREMENT];
                array[0] = (String) types;
                array[1] = type;
                types = array;
                return this;
            }

            String[] array = (String[]) types;

            // Growth copies to typesCount + 4 slots; the fifth type grows a 4-slot array to 9.
            if (typesCount > array.length) {
                array = Arrays.copyOf(array, typesCount + TYPES_SIZE_INCREMENT);
                types = array;
            }

            array[typesCount - 1] = type;

            return this;
        }
    }

    /**
     * For a native method, declares a private native method under NativeMethodBinder.encodeName of
     * the name and rewrites the original as a Java wrapper that calls it in a loop: an
     * UnsatisfiedLinkError goes to NativeMethodBinder.rebind with class, name and descriptor, then
     * the call is retried. While accessFlags has ACC_NATIVE, events are forwarded to the private
     * native method; if a caller clears the flag through resetAccessFlagsByAND, later events take
     * the normal path and no wrapper is generated.
     */
    static final class NativeMethodWriterRenamer extends MethodWriterRenamer {

        private static final int JAVA_7_PLUS = Opcodes.V1_7;

        /**
         * Frame stacks: empty at the wrapper's loop entry, a single UnsatisfiedLinkError at its
         * handler.
         */
        private static final Object[] ZERO_INSTRUCTION_STACK = new Object[] {};
        private static final Object[] CATCH_BLOCK_STACK = new Object[] {"java/lang/UnsatisfiedLinkError"};

        /**
         * Access flags of the original method plus ACC_SYNTHETIC; kept in step by
         * resetAccessFlagsByAND and tested by every forwarding override.
         */
        private int accessFlags;

        private String methodName;
        private String methodDescriptor;

        private String nativeMethodName;

        /**
         * Method visitor of the private native method, created in visitMethod.
         */
        private MethodVisitor nativeMethod;

        NativeMethodWriterRenamer(ClassWriterRenamer classWriter) {
            super(classWriter);
        }

        /**
         * Binding also computes the encoded name and declares the private native method at once,
         * so it exists in the class whether or not visitEnd produces a wrapper.
         */
        MethodWriterRenamer visitMethod(MethodVisitor methodVisitor, int access, String name, String desc) {
            MethodWriterRenamer methodWriter;
            if (mv == null) {
                methodWriter = this;
                mv = methodVisitor;

                accessFlags = access | ACC_SYNTHETIC;
                // Confirms that ClassFileInfo counts the added flag as synthetic; a mismatch is
                // reported only when the self test is enabled.
                if (!ClassFileInfo.isSynthetic(accessFlags)) {
                    BuiltInSelfTest.RECOMPILER.failIfEnabled("Missing synthetic modifier for injected native method");
                }

                methodName = name;
                methodDescriptor = desc;
                nativeMethodName = NativeMethodBinder.encodeName(methodName);

                nativeMethod = injectPrefixedNativeMethod(nativeMethodName);
            } else {
                methodWriter = new NativeMethodWriterRenamer(classWriter).visitMethod(methodVisitor, access, name, desc);
            }
            return methodWriter;
        }

        @Override
        public int resetAccessFlagsByAND(int andMask) {
            // Stores the result so the ACC_NATIVE tests in the forwarding overrides see the new
            // flags.
            return accessFlags = super.resetAccessFlagsByAND(andMask);
        }

        @Override
        public void visitEnd() {
            // The private native method is ended before the wrapper body is written.
            nativeMethod.visitEnd();

            if ((accessFlags & ACC_NATIVE) != 0) {
                if (TRACE_JNI) {
                    traceMethodInvokeWithArgs();
                }

                // Calls the superclass version so this.accessFlags keeps ACC_NATIVE; the
                // super.visit* calls below go straight to MethodWriterRenamer and are not routed
                // by that flag. The emitted method loses its native bit, as a method with a body
                // must.
                super.resetAccessFlagsByAND(~ACC_NATIVE);
                super.visitCode();

                Object[] locals = null;
                Type[] argumentTypes = Type.getArgumentTypes(methodDescriptor);
                // ASM computes no frames here, so for version 51 and up the wrapper supplies them:
                // one at the loop entry that the closing GOTO jumps back to, and one at the
                // handler.
                if (classWriter.majorVersion >= JAVA_7_PLUS) {
                    locals = computeStackMapLocals(argumentTypes);

                    // Inject stack map frame for the method
                    super.visitFrame(Opcodes.F_NEW, locals.length, locals, 0, ZERO_INSTRUCTION_STACK);
                }

                Label tryStart = new Label();
                Label tryEnd = new Label();
                Label handler = new Label();

                // The try range covers argument loading, the call and the return; the handler
                // label sits at the same offset as tryEnd.
                super.visitTryCatchBlock(tryStart, tryEnd, handler, "java/lang/UnsatisfiedLinkError");
                super.visitLabel(tryStart);

                // slot ends as the number of local words: one for this plus each argument's size.
                // For an instance method (IJLjava/lang/String;)V the loads use slots 0, 1, 2 and
                // 4, and slot ends at 5.
                int slot = 0;
                boolean isStatic = isStaticMethod();
                if (!isStatic) {
                    super.visitVarInsn(ALOAD, slot);
                    slot++;
                }
                for (Type argumentType : argumentTypes) {
                    // getOpcode(ILOAD) yields ILOAD, LLOAD, FLOAD, DLOAD or ALOAD according to the
                    // argument type.
                    super.visitVarInsn(argumentType.getOpcode(ILOAD), slot);
                    slot += argumentType.getSize();
                }

                // INVOKESPECIAL for instance methods because the target is private, INVOKESTATIC
                // otherwise, on the renamed class with the renamed descriptor.
                super.visitMethodInsn(
                        isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL,
                        classWriter.getRenamedClass(),
                        nativeMethodName,
                        classWriter.checkDescriptor(methodDescriptor),
                        false);

                Type returnType = Type.getReturnType(methodDescriptor);
                super.visitInsn(returnType.getOpcode(IRETURN));

                super.visitLabel(tryEnd);
                // These labels pass through MethodWriterRenamer, so the handler also receives a
                // catchException hook, placed after the handler frame for version 51 and up, and
                // visitMaxs raises max stack to at least 3.
                super.visitLabel(handler);

                if (classWriter.majorVersion >= JAVA_7_PLUS) {
                    // Inject second frame with catch exception in a stack
                    super.visitFrame(Opcodes.F_NEW, locals.length, locals, 1, CATCH_BLOCK_STACK);
                }

                // REBIND
                loadMethodSignature();
                super.visitMethodInsn(INVOKESTATIC, NATIVE_METHOD_BINDER_CLASS, "rebind", "(Ljava/lang/UnsatisfiedLinkError;Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;)V", false);

                // Retries the call after rebind returns; if rebind throws, that exception leaves
                // the method and ends the loop.
                super.visitJumpInsn(Opcodes.GOTO, tryStart);

                // maxLocals equals slot, since the wrapper uses no locals beyond this and its
                // parameters.
                super.visitMaxs(computeMaxStack(slot), slot);
            }

            super.visitEnd();
        }

        /**
         * Loading this and the arguments pushes exactly maxLocalsStack words before the call.
         * Tracing adds 6, its peak: 3 signature values, the accumulator and up to 2 words for a
         * long or double. With slot 1 and no tracing the result is max(1, 4) = 4.
         */
        private int computeMaxStack(int maxLocalsStack) {
            int maxStack = maxLocalsStack;
            if (TRACE_JNI) {
                maxStack = maxStack + 6;
            }
            // rebind takes four arguments
            return Math.max(maxStack, 4);
        }

        private boolean isStaticMethod() {
            return (accessFlags & ACC_STATIC) != 0;
        }

        /**
         * Pushes class, name and descriptor, then a null accumulator; each argument is loaded and
         * passed with the accumulator to traceArg, whose returned Object replaces it; finally
         * traceInvoke receives the three signature values and the accumulator. The receiver slot
         * is skipped, so this is not traced.
         */
        private void traceMethodInvokeWithArgs() {
            if (!TRACE_JNI) {
                BuiltInSelfTest.JNI.fail("com.obnonex.TraceJNI is not enabled");
            }

            loadMethodSignature();

            super.visitInsn(ACONST_NULL);

            int slot = 0;
            Type[] argumentTypes = Type.getArgumentTypes(methodDescriptor);
            if (!isStaticMethod()) {
                // skip this
                slot++;
            }

            for (Type argumentType : argumentTypes) {
                switch (argumentType.getSort()) {
                    case Type.BOOLEAN: {
                        super.visitVarInsn(ILOAD, slot);
                        emitTraceMethod("traceArg", "(Ljava/lang/Object;Z)Ljava/lang/Object;");
                        slot++;
                        break;
                    }
                    case Type.BYTE: {
                        super.visitVarInsn(ILOAD, slot);
                        emitTraceMethod("traceArg", "(Ljava/lang/Object;B)Ljava/lang/Object;");
                        slot++;
                        break;
                    }
                    case Type.CHAR: {
                        super.visitVarInsn(ILOAD, slot);
                        emitTraceMethod("traceArg", "(Ljava/lang/Object;C)Ljava/lang/Object;");
                        slot++;
                        break;
                    }
                    case Type.SHORT: {
                        super.visitVarInsn(ILOAD, slot);
                        emitTraceMethod("traceArg", "(Ljava/lang/Object;S)Ljava/lang/Object;");
                        slot++;
                        break;
                    }
                    case Type.INT: {
                        super.visitVarInsn(ILOAD, slot);
                        emitTraceMethod("traceArg", "(Ljava/lang/Object;I)Ljava/lang/Object;");
                        slot++;
                        break;
                    }

                    case Type.FLOAT: {
                        super.visitVarInsn(FLOAD, slot);
                        emitTraceMethod("traceArg", "(Ljava/lang/Object;F)Ljava/lang/Object;");
                        slot++;
                        break;
                    }
                    case Type.LONG: {
                        super.visitVarInsn(LLOAD, slot);
                        emitTraceMethod("traceArg", "(Ljava/lang/Object;J)Ljava/lang/Object;");
                        slot += 2;
                        break;
                    }
                    case Type.DOUBLE: {
                        super.visitVarInsn(DLOAD, slot);
                        emitTraceMethod("traceArg", "(Ljava/lang/Object;D)Ljava/lang/Object;");
                        slot += 2;
                        break;
                    }

                    case Type.ARRAY:
                    case Type.OBJECT: {
                        super.visitVarInsn(ALOAD, slot);
                        emitTraceMethod("traceArg", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
                        slot++;
                        break;
                    }

                    // Void and method sorts cannot be argument types, so they are reported as
                    // invalid state.
                    default: throw RecompilerError.invalidState();
                }
            }

            emitTraceMethod("traceInvoke", "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V");
        }

        private void emitTraceMethod(String name, String signature) {
            super.visitMethodInsn(INVOKESTATIC, NATIVE_METHOD_BINDER_CLASS, name, signature, false);
        }

        /**
         * Pushes the Class of the renamed class, then the original method name and descriptor,
         * three words in all. From version 51 an LDC class literal is used; older class files load
         * the class through Class.forName on the dotted name.
         */
        private void loadMethodSignature() {
            if (classWriter.majorVersion >= JAVA_7_PLUS) {
                super.visitLdcInsn(Type.getObjectType(classWriter.getRenamedClass()));
            } else {
                super.visitLdcInsn(classWriter.getRenamedClass().replace('/', '.'));
                super.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;", false);
            }
            super.visitLdcInsn(methodName);
            super.visitLdcInsn(methodDescriptor);
        }

        /**
         * ASM frame arrays list long and double as one entry each, so the array has one entry per
         * parameter plus this, unlike slot counts. For an instance method (IJLjava/lang/String;)V
         * in class a/B the result is [a/B, INTEGER, LONG, java/lang/String]. Parameter names come
         * from the original descriptor and are renamed when the frame passes through
         * MethodWriterRenamer.visitFrame.
         */
        private Object[] computeStackMapLocals(Type[] argumentTypes) {
            int origin;
            Object[] locals;
            if ((accessFlags & ACC_STATIC) == 0) {
                locals = new Object[argumentTypes.length + 1];
                locals[0] = classWriter.getRenamedClass();
                origin = 1;
            } else {
                locals = new Object[argumentTypes.length];
                origin = 0;
            }

            for (int index = 0; index < argumentTypes.length; index++) {
                Type argumentType = argumentTypes[index];
                switch (argumentType.getSort()) {
                    case Type.BOOLEAN:
                    case Type.BYTE:
                    case Type.CHAR:
                    case Type.SHORT:
                    case Type.INT: {
                        locals[origin + index] = Opcodes.INTEGER;
                        break;
                    }
                    case Type.FLOAT: {
                        locals[origin + index] = Opcodes.FLOAT;
                        break;
                    }
                    case Type.LONG: {
                        locals[origin + index] = Opcodes.LONG;
                        break;
                    }
                    case Type.DOUBLE: {
                        locals[origin + index] = Opcodes.DOUBLE;
                        break;
                    }
                    case Type.ARRAY:
                    case Type.OBJECT: {
                        locals[origin + index] = argumentType.getInternalName();
                        break;
                    }
                    default: throw RecompilerError.invalidState("Unknown type " + argumentType);
                }
            }

            return locals;
        }

        // Declares the private, renamed native method that the rewritten original method calls
        private MethodVisitor injectPrefixedNativeMethod(String nativeMethodName) {
            // Uses the renamed descriptor and registers the member with the class visitor before
            // writing straight to the ClassWriter, bypassing the renamers. Public and protected
            // are removed and private set: public static native 0x0109 plus synthetic gives
            // 0x1109, with private 0x110B, and removing public leaves 0x110A.
            String descriptor = classWriter.checkDescriptor(methodDescriptor);
            classWriter.getClassVisitor().addMemberInfo(nativeMethodName, descriptor);

            int modifiers = accessFlags | ACC_PRIVATE;

            if ((modifiers & ACC_PUBLIC) != 0) {
                modifiers ^= ACC_PUBLIC;
            }
            if ((modifiers & ACC_PROTECTED) != 0) {
                modifiers ^= ACC_PROTECTED;
            }

            ClassWriter classWriter = this.classWriter.getClassWriter();
            MethodVisitor nativeMethod = classWriter.visitMethod(modifiers, nativeMethodName, descriptor, null, null);

            nativeMethod.visitAnnotation(SYLARA_UNSAFE_INACCESSIBLE_DESCRIPTOR, true).visitEnd();

            return nativeMethod;
        }

        // While the method is still native, all events go to the injected native method

        @Override
        public void visitCode() {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitCode();
            } else {
                nativeMethod.visitCode();
            }
        }

        @Override
        public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitFrame(type, numLocal, local, numStack, stack);
            } else {
                nativeMethod.visitFrame(type, numLocal, local, numStack, stack);
            }
        }

        @Override
        public void visitInsn(int opcode) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitInsn(opcode);
            } else {
                nativeMethod.visitInsn(opcode);
            }
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitIntInsn(opcode, operand);
            } else {
                nativeMethod.visitIntInsn(opcode, operand);
            }
        }

        @Override
        public void visitVarInsn(int opcode, int var) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitVarInsn(opcode, var);
            } else {
                nativeMethod.visitVarInsn(opcode, var);
            }
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitTypeInsn(opcode, type);
            } else {
                nativeMethod.visitTypeInsn(opcode, type);
            }
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitFieldInsn(opcode, owner, name, desc);
            } else {
                nativeMethod.visitFieldInsn(opcode, owner, name, desc);
            }
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitMethodInsn(opcode, owner, name, desc);
            } else {
                nativeMethod.visitMethodInsn(opcode, owner, name, desc);
            }
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itfFlag) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitMethodInsn(opcode, owner, name, desc, itfFlag);
            } else {
                nativeMethod.visitMethodInsn(opcode, owner, name, desc, itfFlag);
            }
        }

        @Override
        public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
            } else {
                nativeMethod.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
            }
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitJumpInsn(opcode, label);
            } else {
                nativeMethod.visitJumpInsn(opcode, label);
            }
        }

        @Override
        public void visitLdcInsn(Object cst) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitLdcInsn(cst);
            } else {
                nativeMethod.visitLdcInsn(cst);
            }
        }

        @Override
        public void visitIincInsn(int var, int increment) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitIincInsn(var, increment);
            } else {
                nativeMethod.visitIincInsn(var, increment);
            }
        }

        @Override
        public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitTableSwitchInsn(min, max, dflt, labels);
            } else {
                nativeMethod.visitTableSwitchInsn(min, max, dflt, labels);
            }
        }

        @Override
        public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitLookupSwitchInsn(dflt, keys, labels);
            } else {
                nativeMethod.visitLookupSwitchInsn(dflt, keys, labels);
            }
        }

        @Override
        public void visitMultiANewArrayInsn(String desc, int dims) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitMultiANewArrayInsn(desc, dims);
            } else {
                nativeMethod.visitMultiANewArrayInsn(desc, dims);
            }
        }

        @Override
        public void visitLabel(Label label) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitLabel(label);
            } else {
                nativeMethod.visitLabel(label);
            }
        }

        @Override
        public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                return super.visitInsnAnnotation(typeRef, typePath, desc, visible);
            } else {
                // The descriptor is renamed here because nativeMethod is a raw ClassWriter
                // visitor; the other forwarded events reach it unrenamed.
                AnnotationVisitor annotationVisitor = nativeMethod.visitInsnAnnotation(typeRef, typePath, classWriter.checkDescriptor(desc), visible);
                return getAnnotationWriter().visitAnnotation(annotationVisitor);
            }
        }

        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitTryCatchBlock(start, end, handler, type);
            } else {
                nativeMethod.visitTryCatchBlock(start, end, handler, type);
            }
        }

        @Override
        public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                return super.visitTryCatchAnnotation(typeRef, typePath, desc, visible);
            } else {
                AnnotationVisitor annotationVisitor = nativeMethod.visitTryCatchAnnotation(typeRef, typePath, classWriter.checkDescriptor(desc), visible);
                return getAnnotationWriter().visitAnnotation(annotationVisitor);
            }
        }

        @Override
        public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitLocalVariable(name, desc, signature, start, end, index);
            } else {
                nativeMethod.visitLocalVariable(name, desc, signature, start, end, index);
            }
        }

        @Override
        public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end, int[] index, String desc, boolean visible) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                return super.visitLocalVariableAnnotation(typeRef, typePath, start, end, index, desc, visible);
            } else {
                AnnotationVisitor annotationVisitor = nativeMethod.visitLocalVariableAnnotation(typeRef, typePath, start, end, index, classWriter.checkDescriptor(desc), visible);
                return getAnnotationWriter().visitAnnotation(annotationVisitor);
            }
        }

        @Override
        public void visitLineNumber(int line, Label start) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitLineNumber(line, start);
            } else {
                nativeMethod.visitLineNumber(line, start);
            }
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            if ((accessFlags & ACC_NATIVE) == 0) {
                super.visitMaxs(maxStack, maxLocals);
            } else {
                nativeMethod.visitMaxs(maxStack, maxLocals);
            }
        }
    }

    // =======================================================================
    // Access flags
    // =======================================================================

    @Override
    public int resetAccessFlagsByAND(final MethodVisitor methodVisitor, final int andMask) {
        // Dispatches to the method writer handed out by getMethodWriter; any other visitor is
        // reported to the self test when enabled and yields 0.
        if (methodVisitor instanceof MethodWriterRenamer) {
            return ((MethodWriterRenamer) methodVisitor).resetAccessFlagsByAND(andMask);
        } else {
            BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid type '" + (methodVisitor != null ? methodVisitor.getClass() : null) + "'");
            return 0;
        }
    }

    /** ASM's MethodWriter (package-private) and the offset of its private accessFlags field. */
    private static final Class<?> METHOD_WRITER = new ClassWriter(0).visitMethod(0, "m", "()V", null, null).getClass();
    /**
     * Offset of accessFlags inside METHOD_WRITER, used for raw reads and writes through
     * UnsafeUtils.
     */
    private static final long METHOD_WRITER_ACCESS_FLAGS = UnsafeUtils.getFieldOffset(METHOD_WRITER, "accessFlags");

    /**
     * Requires the exact ASM MethodWriter class, not a wrapper; reads the int flags, ANDs them
     * with andMask and writes them back, returning the new value. Clearing ACC_NATIVE from 0x1109
     * gives 0x1009. Any other visitor fails the recompiler self test and returns 0.
     */
    static int resetAccessFlagsByANDImpl(final MethodVisitor methodVisitor, final int andMask) {
        if (methodVisitor != null && methodVisitor.getClass() == METHOD_WRITER) {
            final int accessFlags = UnsafeUtils.getInt(methodVisitor, METHOD_WRITER_ACCESS_FLAGS) & andMask;
            UnsafeUtils.putInt(methodVisitor, METHOD_WRITER_ACCESS_FLAGS, accessFlags);
            return accessFlags;
        } else {
            BuiltInSelfTest.RECOMPILER.fail("Invalid type '" + (methodVisitor != null ? methodVisitor.getClass() : null) + "'");
            return 0;
        }
    }

    /**
     * Matches only the exact no-argument String-returning signature; the owner is not considered.
     */
    static boolean isToStringMethod(String name, String desc) {
        return name.equals("toString") && desc.equals("()Ljava/lang/String;");
    }

    /**
     * True for printStackTrace(), (PrintStream) and (PrintWriter) when the owner resolves through
     * KernelClassVerifier.getKernelClass to a Throwable type; an owner that does not resolve gives
     * false.
     */
    static boolean isPrintStackTraceMethod(String owner, String name, String desc) {
        if (!name.equals("printStackTrace")) {
            return false;
        }
        Class ownerClass = KernelClassVerifier.getKernelClass(owner);
        if (ownerClass == null || !Throwable.class.isAssignableFrom(ownerClass)) {
            return false;
        }
        if (desc.equals("()V")) {
            return true;
        } else if (desc.equals("(Ljava/io/PrintStream;)V")) {
            return true;
        } else if (desc.equals("(Ljava/io/PrintWriter;)V")) {
            return true;
        }
        return false;
    }

    // =======================================================================
    // Kernel classes
    // =======================================================================

    private static final HashMap<JavaKey, Class> KERNEL_CLASSES = new HashMap<JavaKey, Class>();

    /**
     * Maps each kernel class to the class that declares the toString it declares or inherits,
     * found with getKernelClassMember; classes without a recorded owner have no entry.
     */
    private static final HashMap<Class, Class> TO_STRING_METHODS = new HashMap<Class, Class>();

    static {
        // For each name in KernelClassVerifier's list: load the class without initialization
        // through the bootstrap loader, index it by slash name in KERNEL_CLASSES, and record its
        // toString owner. Names are accepted with either dots or slashes.
        for (String kernelClassName : KernelClassVerifier.getKernelClassList()) {
            try {
                Class kernelClass = Class.forName(kernelClassName.replace('/', '.'), false, null);
                String kernelClassWithSlashes = kernelClassName.replace('.', '/');
                KERNEL_CLASSES.put(new JavaKey(kernelClassWithSlashes), kernelClass);

                String toStringOwner = getKernelClassMember(kernelClassWithSlashes, "toString", "()Ljava/lang/String;");
                if (toStringOwner != null) {
                    Class toStringClass = KernelClassVerifier.getKernelClass(toStringOwner);
                    TO_STRING_METHODS.put(kernelClass, toStringClass);
                }

                // Subclassable classes (not interface, enum, Enum or final, with a public or
                // protected constructor) may declare a non-final toString of their own only if
                // they are one of the six listed; any other such class stops initialization.
                // getDeclaredMethod sees only a toString declared by the class itself, so
                // NoSuchMethodException means it merely inherits one.
                if (!kernelClass.isInterface() && !kernelClass.isEnum() && kernelClass != Enum.class && !Modifier.isFinal(kernelClass.getModifiers())) {
                    boolean hasConstructor = false;
                    for (Constructor constructor : kernelClass.getDeclaredConstructors()) {
                        if (Modifier.isPublic(constructor.getModifiers()) ||
                                Modifier.isProtected(constructor.getModifiers())) {
                            hasConstructor = true;
                            break;
                        }
                    }
                    if (hasConstructor) {
                        try {
                            if (!Modifier.isFinal(kernelClass.getDeclaredMethod("toString").getModifiers())) {
                                if (kernelClass == Object.class
                                        || kernelClass == Throwable.class
                                        || kernelClass == BigDecimal.class
                                        || kernelClass == BigInteger.class
                                        || kernelClass == CertPathBuilderException.class
                                        || kernelClass == CertStoreException.class) {
                                    // NOP
                                } else {
                                    throw RecompilerError.invalidState("Kernel class detected with unexpected toString() method; please contact Obnonex Support for assistance");
                                }
                            }
                        } catch (NoSuchMethodException e) {
                            // ignore
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while loading or checking is asserted to VMLog and turned into an
                // invalid-state error, failing initialization of this class.
                VMLog.__assert(false, e);
                throw RecompilerError.invalidState();
            }
        }
    }

    /**
     * Encoded replacement for "java/"; renameToBuffer appends these characters in place of that
     * prefix.
     */
    private static final String NSLR_PREFIX = NSLRManager.encodeName(JAVA_PREFIX);
    private static final char[] NSLR_PREFIX_CHARS = NSLR_PREFIX.toCharArray();

    // ========================================================================
    // Special classes
    // ========================================================================

    static final String CATCH_BACKEND_CLASS = CatchBackend.class.getName().replace('.', '/');

    /**
     * Internal names of hook classes: the dotted names from ProGuardNames and Class.getName are
     * converted to the slash form instructions use.
     */
    static final String TO_STRING_HOOKS_CLASS = ProGuardNames.valvirel_handle_lang_ToStringHooks.replace('.', '/');

    static final String GUEST_THROWABLE_CLASS = ProGuardNames.valvirel_handle_lang_GuestThrowable.replace('.', '/');

    static final String NATIVE_METHOD_BINDER_CLASS = NativeMethodBinder.class.getName().replace('.', '/');

    /**
     * Descriptor form L...; of the Inaccessible annotation, as visitAnnotation expects.
     */
    static final String SYLARA_UNSAFE_INACCESSIBLE_DESCRIPTOR = 'L' + ProGuardNames.sylara_unsafe_Inaccessible.replace('.', '/') + ';';
}
