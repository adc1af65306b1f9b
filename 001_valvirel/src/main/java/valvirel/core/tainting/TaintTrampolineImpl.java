/*
 * Instruments the JDK's String, StringBuilder, StringBuffer and AbstractStringBuilder classes so
 * that String hashing, builder growth, trimming and inflation call static TaintTrampoline methods,
 * and supplies the implementations those methods can reach. initialize picks a subclass by host: a
 * virtualized host gets one that redefines nothing, while IBM and OpenJDK hosts register as a
 * ClassFileTransformer and redefine the classes from their JRE class files. OpenJDKClassVisitor
 * chooses a method visitor per method name and descriptor. Builder arrays keep reserved tail slots
 * past their content, two chars or four bytes, and the grow and trim code copies those slots to
 * the end of every new array. After redefinition, self tests check that hash codes, equality,
 * interning, growth, trimming and inflation keep both values and taint data.
 */
package valvirel.core.tainting;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.env.Environment;
import valvirel.core.env.ToStringSupport;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.ClassLoaderUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

public abstract class TaintTrampolineImpl extends CommonTaintTrampolineImpl implements ClassFileTransformer
{
    /**
     * Upper bound newCapacity will return without going through hugeCapacity; it sits eight below
     * Integer.MAX_VALUE.
     */
    private static final int MAX_STRING_BUILDER_SIZE = Integer.MAX_VALUE - 8;

    @Override
    protected final int hashCodeImpl(final String string)
    {
        // The hash is computed by HashcodeHelper and then written straight into String's cached
        // hash field through its Unsafe offset, so later reads of that field see it without
        // recomputing.
        final int hash = HashcodeHelper.computeHashCode(string);
        UnsafeUtils.putInt(string, StringUtils.STRING_HASH_OFFSET, hash);
        return hash;
    }

    /**
     * Receives a string and a hash value and leaves the result to TaintStore.IMPL.
     */
    @Override
    protected final int taintedHashCode(final String string, final int hash)
    {
        return TaintStore.IMPL.hashCode(string, hash);
    }

    @Override
    protected final void expandCapacityImpl(final Object stringBuffer, final char[] oldData, final int minimumCapacity)
    {
        // With tainting self tests on, checks before growing that the builder's count has not
        // reached into the reserved tail slots.
        if (TEST_TAINTING) { testCacheIndexValues(stringBuffer); }
        final int oldCapacity = oldData.length;
        // The bias of 2 matches the two reserved tail chars. For example, 16 chars with a minimum
        // of 20 grow to (16 << 1) + 2 = 34.
        final int newCapacity = newCapacity(oldCapacity, minimumCapacity, 2);
        final char[] newData = ArraysUtils.copyOf(oldData, newCapacity);
        // Carries the two reserved tail chars to the end of the larger array so they remain the
        // last slots. Arrays shorter than two have no tail to carry.
        if (oldCapacity >= 2) {
            newData[newCapacity - 2] = oldData[oldCapacity - 2];
            newData[newCapacity - 1] = oldData[oldCapacity - 1];
        }
        final long valueOffset;
        final long countOffset;
        // Exact class comparison: StringBuilder uses its own offsets, and every other receiver is
        // read through the StringBuffer offsets.
        if (stringBuffer.getClass() == STRING_BUILDER_CLASS) {
            valueOffset = StringUtils.STRING_BUILDER_VALUE_OFFSET;
            countOffset = StringUtils.STRING_BUILDER_CAPACITY_OFFSET;
        } else {
            valueOffset = StringUtils.STRING_BUFFER_VALUE_OFFSET;
            countOffset = StringUtils.STRING_BUFFER_CAPACITY_OFFSET;
        }
        // The builder's value field is replaced through Unsafe, so no builder method runs during
        // the swap.
        UnsafeUtils.putObject(stringBuffer, valueOffset, newData);
        // Long.MIN_VALUE marks a capacity field the host does not have; the capacity is written
        // only when the offset exists.
        if (countOffset != Long.MIN_VALUE) { UnsafeUtils.putInt(stringBuffer, countOffset, newCapacity); }
    }

    /**
     * Doubles the old capacity and adds the tail bias, falls back to the minimum if that is
     * smaller, and sends results that are not positive or are above MAX_STRING_BUILDER_SIZE to
     * hugeCapacity. Example: capacity 16, bias 2, minimum 10 gives 34. If the doubling wraps
     * negative, capacity <= 0 holds and hugeCapacity decides from the minimum alone.
     */
    private static int newCapacity(int capacity, final int minimumCapacity, final int vmBias)
    {
        // overflow-conscious code
        capacity = (capacity << 1) + vmBias;
        // The comparison is done by subtraction. With capacity 34 and minimum 40, the difference
        // is -6, so the minimum 40 is used.
        if (capacity - minimumCapacity < 0) { capacity = minimumCapacity; }
        if (capacity <= 0 || MAX_STRING_BUILDER_SIZE - capacity < 0) { return hugeCapacity(minimumCapacity); } else { return capacity; }
    }

    /**
     * Integer.MAX_VALUE - capacity is negative only when capacity is negative, and that case
     * raises OutOfMemoryError. Otherwise a request above MAX_STRING_BUILDER_SIZE is returned
     * unchanged, and anything smaller is raised to MAX_STRING_BUILDER_SIZE.
     */
    private static int hugeCapacity(final int capacity)
    {
        if (Integer.MAX_VALUE - capacity < 0) { throw new OutOfMemoryError(); } else {
            return (capacity > MAX_STRING_BUILDER_SIZE) ? capacity : MAX_STRING_BUILDER_SIZE;
        }
    }

    @Override
    protected final void expandCapacityImpl(final Object stringBuffer,final byte[] oldData, final byte coder, final int minimumCapacity)
    {
        // Same pre-growth tail check as the char version.
        if (TEST_TAINTING) { testCacheIndexValues(stringBuffer); }
        final int oldCapacity = oldData.length;
        // Byte-coded builders reserve four tail bytes, so the bias is 4. The minimum is in chars,
        // hence the shift by coder. For example, 16 latin1 bytes with a minimum of 20 grow to 36.
        final int newCapacity = newCapacity(oldCapacity, minimumCapacity << coder, 4);
        final byte[] newData = ArraysUtils.copyOf(oldData, newCapacity);
        // Carries the four reserved tail bytes to the last four slots of the new array. A shorter
        // array has nothing to carry.
        if (oldCapacity >= 4) {
            newData[newCapacity - 4] = oldData[oldCapacity - 4];
            newData[newCapacity - 3] = oldData[oldCapacity - 3];
            newData[newCapacity - 2] = oldData[oldCapacity - 2];
            newData[newCapacity - 1] = oldData[oldCapacity - 1];
        }
        // Unlike the char version, no capacity field is written here; the new array length alone
        // is the capacity.
        final long valueOffset;
        if (stringBuffer.getClass() == STRING_BUILDER_CLASS) {
            valueOffset = StringUtils.STRING_BUILDER_VALUE_OFFSET;
        } else {
            valueOffset = StringUtils.STRING_BUFFER_VALUE_OFFSET;
        }
        UnsafeUtils.putObject(stringBuffer, valueOffset, newData);
    }

    @Override
    protected final void trimToSizeImpl(final Object stringBuffer)
    {
        // The single flag CHAR_CODED_STRING_BUILDER picks the char or byte path for both
        // StringBuilder and StringBuffer receivers.
        if (StringUtils.CHAR_CODED_STRING_BUILDER) { trimToSizeChar(stringBuffer); } else { trimToSizeByte(stringBuffer); }
    }

    /**
     * Shrinks a byte-coded builder to its content plus the four reserved tail bytes. The content
     * length in bytes is count << coder. Example: UTF-16 (coder 1) with count 4 needs 8 + 4 = 12
     * bytes, so a 36-byte array becomes 12 with its last four bytes copied over. If the target is
     * not smaller than the current array, nothing changes.
     */
    private static final void trimToSizeByte(final Object stringBuffer)
    {
        final long valueOffset;
        final long countOffset;
        final byte coder;
        if (stringBuffer.getClass() == STRING_BUILDER_CLASS) {
            valueOffset = StringUtils.STRING_BUILDER_VALUE_OFFSET;
            countOffset = StringUtils.STRING_BUILDER_COUNT_OFFSET;
            coder = StringUtils.getCoder((StringBuilder) stringBuffer);
        } else {
            valueOffset = StringUtils.STRING_BUFFER_VALUE_OFFSET;
            countOffset = StringUtils.STRING_BUFFER_COUNT_OFFSET;
            coder = StringUtils.getCoder((StringBuffer) stringBuffer);
        }
        // count holds chars, so the shift by coder converts it to bytes: 0 for latin1 and 1 for
        // UTF-16.
        final int newLength = UnsafeUtils.getInt(stringBuffer, countOffset) << coder;
        final byte[] value = (byte[]) UnsafeUtils.getObject(stringBuffer, valueOffset);
        final int len = newLength + 4;
        final int oldLen = value.length;
        if (len < oldLen)
        {
            final byte[] newData = ArraysUtils.copyOf(value, len);
            newData[len - 4] = value[oldLen - 4];
            newData[len - 3] = value[oldLen - 3];
            newData[len - 2] = value[oldLen - 2];
            newData[len - 1] = value[oldLen - 1];
            UnsafeUtils.putObject(stringBuffer, valueOffset, newData);
        }
    }

    /**
     * Char-coded counterpart: target length is count + 2. Example: count 4 in a 34-char array
     * becomes a 6-char array with the two tail chars carried over. The capacity field is also set
     * when the host has one.
     */
    private static final void trimToSizeChar(final Object stringBuffer)
    {
        final long valueOffset;
        final long countOffset;
        final long capacityOffset;
        if (stringBuffer.getClass() == STRING_BUILDER_CLASS) {
            valueOffset = StringUtils.STRING_BUILDER_VALUE_OFFSET;
            countOffset = StringUtils.STRING_BUILDER_COUNT_OFFSET;
            capacityOffset = StringUtils.STRING_BUILDER_CAPACITY_OFFSET;
        } else {
            valueOffset = StringUtils.STRING_BUFFER_VALUE_OFFSET;
            countOffset = StringUtils.STRING_BUFFER_COUNT_OFFSET;
            capacityOffset = StringUtils.STRING_BUFFER_CAPACITY_OFFSET;
        }
        final int newLength = UnsafeUtils.getInt(stringBuffer, countOffset);
        final char[] value = (char[]) UnsafeUtils.getObject(stringBuffer, valueOffset);
        final int len = newLength + 2;
        final int oldLen = value.length;
        if (len < oldLen)
        {
            final char[] newData = ArraysUtils.copyOf(value, len);
            newData[len - 2] = value[oldLen - 2];
            newData[len - 1] = value[oldLen - 1];
            UnsafeUtils.putObject(stringBuffer, valueOffset, newData);
            if (capacityOffset != Long.MIN_VALUE) { UnsafeUtils.putInt(stringBuffer, capacityOffset, newLength + 2); }
        }
    }

    @Override
    protected final String toStringImpl(final Object stringBuffer)
    {
        // Builder-to-String conversion is left entirely to ToStringSupport.
        return ToStringSupport.toString(stringBuffer);
    }

    //region public static initialize
    //---------------------------------------------------------------------------------------------------------------------------------

    private static boolean SUPPORTED = false;

    /**
     * Turns true as soon as initialize is entered, before any agent is built, so it stays true
     * even if construction then throws.
     */
    public static boolean isSupported() { return SUPPORTED; }

    /**
     * Has UnsafeUtils initialize the taint support classes before an agent is constructed, because
     * the OpenJDK and IBM constructors redefine the string classes right away. The host checks run
     * in order: virtualized first, then IBM, otherwise OpenJDK.
     */
    public static TaintTrampolineImpl initialize(final Instrumentation instrumentation) throws Exception
    {
        SUPPORTED = true;
        UnsafeUtils.ensureClassesInitialized(TaintStore.class);
        UnsafeUtils.ensureClassesInitialized(TaintBackend.class);
        UnsafeUtils.ensureClassesInitialized(TaintData.class);
        UnsafeUtils.ensureClassesInitialized(ArraysUtils.class);
        UnsafeUtils.ensureClassesInitialized(TaintCache.class);

        if (Environment.getEnvironment().isVirtualized()) { return new UpgradeAgentImpl(); }
        if (JREInfo.getHostInfo().isIBM()) { return new IBMSecureAgentImpl(instrumentation); }
        return new OpenJDKSecureAgentImpl(instrumentation);
    }
    //endregion
    //region protected constructor
    //---------------------------------------------------------------------------------------------------------------------------------

    private final Class[] taintedClasses;
    /**
     * Slash-separated names kept at the same indexes as taintedClasses; they are filled only when
     * recompileTaintedClasses runs.
     */
    private final String[] slashedNames;

    /**
     * The self-test flag from BuiltInSelfTest.TAINTING and TaintStore.MAGIC_32_BIT_MASK are passed
     * up to CommonTaintTrampolineImpl. Classes are recompiled only when an Instrumentation is
     * supplied and the list is non-empty.
     */
    TaintTrampolineImpl(final Instrumentation instrumentation, final Class... taintedClasses) throws Exception
    {
        super(TaintStore.MAGIC_32_BIT_MASK, BuiltInSelfTest.TAINTING.isEnabled());
        this.taintedClasses = taintedClasses;
        // Sized before the guard below. When no classes are passed, varargs supplies an empty
        // array, so the length is zero.
        this.slashedNames = new String[taintedClasses.length];
        if (instrumentation != null && taintedClasses != null && taintedClasses.length > 0)
        {
            this.recompileTaintedClasses(instrumentation, taintedClasses);
        }
    }

    private void recompileTaintedClasses(final Instrumentation instrumentation, final Class... taintedClasses) throws Exception
    {
        //region declare + extract data
        final ClassDefinition[] classDefinitions = new ClassDefinition[taintedClasses.length];
        // Each ClassDefinition is built from the class file ClassLoaderUtils returns for the JRE
        // class, so redefinition starts from those bytes and transform rewrites them.
        for (int i = 0; i < classDefinitions.length; i += 1)
        {
            final Class taintedClass = taintedClasses[i];
            slashedNames[i] = taintedClass.getName().replace('.', '/');
            classDefinitions[i] = new ClassDefinition(taintedClass, ClassLoaderUtils.getJREClassFile(taintedClass));
        }
        //endregion
        //region warm up tainted methods
        warmupTaintedMethods();
        //endregion
        //region redefine + self-test string classes
        instrumentation.addTransformer(this);
        instrumentation.redefineClasses(classDefinitions);
        // A failed self test is caught and handed to BuiltInSelfTest.TAINTING.fail instead of
        // escaping the constructor.
        try { runSelfTests(); } catch (final Throwable t) { BuiltInSelfTest.TAINTING.fail(t); }
        //endregion
    }

    /**
     * Builds a 16-capacity StringBuilder and runs hashCodeImpl, the expand path that matches the
     * host, and trimToSizeImpl once. On Java 9+ the coder passed is 1 for a UTF-16 builder and 0
     * otherwise. The arrays passed in are fresh and sized to the builder's capacity.
     */
    private void warmupTaintedMethods()
    {
        hashCodeImpl("value");
        final StringBuilder b = new StringBuilder(16);
        if (JREInfo.getHostInfo().isJava9Plus()) { expandCapacityImpl(b, new byte[b.capacity()], (byte) (StringUtils.isUtf16Coded(b) ? 1 : 0), b.capacity()); }
        else { expandCapacityImpl(b, new char[b.capacity()], b.capacity()); }
        trimToSizeImpl(b);
    }
    //endregion
    //region protected abstract getClassVisitor() -> only OpenJDK + IBM secure agent
    //---------------------------------------------------------------------------------------------------------------------------------

    public final boolean isTaintedClass(final Class clazz)
    {
        // Matches by Class identity, so a class with the same name from another loader does not
        // match.
        for (final Class taintedClass : taintedClasses)
        {
            if (clazz == taintedClass) { return true; }
        }
        return false;
    }

    /**
     * Needs both the slash-separated name and the defining loader to match. When no classes were
     * recompiled, the entries of slashedNames are null and equals returns false.
     */
    public final boolean isTaintedClass(final ClassLoader classLoader, final String slashedName)
    {
        for (int i = 0; i < slashedNames.length; i += 1)
        {
            if (slashedName.equals(slashedNames[i]) && classLoader == taintedClasses[i].getClassLoader()) { return true; }
        }
        return false;
    }

    /**
     * Decides by the Class object, which is null when a class is first loaded. In practice, only
     * redefinitions of the tainted classes are rewritten. Returning null leaves the bytes
     * unchanged; if rewriting throws, the failure is reported and the original bytes stay.
     */
    @Override
    public byte[] transform(final ClassLoader classLoader, final String slashedName, final Class clazz, final ProtectionDomain domain, final byte[] classBytes)
    {
        if (isTaintedClass(clazz))
        {
            try { return transform(clazz, classBytes); } catch (final Throwable t)
            {
                BuiltInSelfTest.TAINTING.failIfEnabled(t);
                return null;
            }
        }
        return null;
    }

    /**
     * ClassWriter is built from the reader with flags 0. This lets ASM copy unchanged methods
     * straight through, but nothing is computed for stack sizes or frames, so the visitors below
     * report their own maxima.
     */
    byte[] transform(final Class clazz, final byte[] classBytes) throws Exception
    {
        final ClassReader reader = new ClassReader(classBytes);
        final ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(getClassVisitor(clazz, writer), 0);
        return writer.toByteArray();
    }

    protected abstract ClassVisitor getClassVisitor(final Class clazz, final ClassWriter classWriter) throws Exception;
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion
    //region ensure-capacity, trim-to-size <<inner>> constructs
    //---------------------------------------------------------------------------------------------------------------------------------

    static boolean hasPublicInstanceMethodCode(final int access)
    {
        // Checks only that the method is not abstract, native or static; the public bit is not
        // tested.
        return (access & Opcodes.ACC_ABSTRACT) == 0 && (access & Opcodes.ACC_NATIVE) == 0 && (access & Opcodes.ACC_STATIC) == 0;
    }

    /**
     * Reached for builder methods with descriptor (I)V. Only the three capacity method names get
     * their bodies replaced; others, such as setLength, pass through unchanged.
     */
    static MethodVisitor getExpandCapacityVisitor(final MethodVisitor mv, final Class clazz, final String methodName)
    {
        if (methodName.equals("expandCapacity") || methodName.equals("ensureCapacity") || methodName.equals("ensureCapacityInternal"))
        {
            return new ExpandCapacityVisitor(mv, clazz);
        } else {
            return mv;
        }
    }

    /**
     * Insert overloads take an int index first and then the inserted value. Matching uses the
     * descriptor prefix up to the closing parenthesis, so the return type does not matter. A match
     * prepends an ensureCapacity call through EnsureCapacityVisitor.
     */
    static MethodVisitor getInsertVisitor(final MethodVisitor mv, final Class clazz, final String desc)
    {
        if
        (
               desc.startsWith("(ILjava/lang/String;)")
            || desc.startsWith("(ILjava/lang/String;II)")
            || desc.startsWith("(ILjava/lang/StringBuffer;)")
            || desc.startsWith("(ILjava/lang/StringBuffer;II)")
            || desc.startsWith("(ILjava/lang/StringBuilder;)")
            || desc.startsWith("(ILjava/lang/StringBuilder;II)")
            || desc.startsWith("(ILjava/lang/AbstractStringBuilder;)")
            || desc.startsWith("(ILjava/lang/AbstractStringBuilder;II)")
            || desc.startsWith("(ILjava/lang/CharSequence;)")
            || desc.startsWith("(ILjava/lang/CharSequence;II)")
            || desc.startsWith("(I[C)")
            || desc.startsWith("(I[CII)")
            || desc.startsWith("(IZ)")
            || desc.startsWith("(IC)")
            || desc.startsWith("(II)")
            || desc.startsWith("(IJ)")
            || desc.startsWith("(IF)")
            || desc.startsWith("(ID)")
        )
        {
            return new EnsureCapacityVisitor(mv, clazz, desc);
        } else {
            return mv;
        }
    }

    /**
     * Same as getInsertVisitor, but for append overloads, whose first parameter is the appended
     * value. For example, "(Ljava/lang/String;)Ljava/lang/StringBuilder;" matches the first
     * prefix.
     */
    static MethodVisitor getAppendVisitor(final MethodVisitor mv, final Class clazz, final String desc)
    {
        if
        (
                desc.startsWith("(Ljava/lang/String;)")
            || desc.startsWith("(Ljava/lang/String;II)")
            || desc.startsWith("(Ljava/lang/StringBuffer;)")
            || desc.startsWith("(Ljava/lang/StringBuffer;II)")
            || desc.startsWith("(Ljava/lang/StringBuilder;)")
            || desc.startsWith("(Ljava/lang/StringBuilder;II)")
            || desc.startsWith("(Ljava/lang/AbstractStringBuilder;)")
            || desc.startsWith("(Ljava/lang/AbstractStringBuilder;II)")
            || desc.startsWith("(Ljava/lang/CharSequence;)")
            || desc.startsWith("(Ljava/lang/CharSequence;II)")
            || desc.startsWith("([C)")
            || desc.startsWith("([CII)")
            || desc.startsWith("(Z)")
            || desc.startsWith("(C)")
            || desc.startsWith("(I)")
            || desc.startsWith("(J)")
            || desc.startsWith("(F)")
            || desc.startsWith("(D)")
        )
        {
            return new EnsureCapacityVisitor(mv, clazz, desc);
        } else {
            return mv;
        }
    }

    /**
     * Prepends a static TaintTrampoline.ensureCapacity call to the start of an append or insert
     * method. The call receives the method's own arguments followed by the builder, its value
     * array, its count and, on Java 9+, its coder. The original body runs afterwards.
     */
    static class EnsureCapacityVisitor extends MethodVisitor
    {
        //region data members + constructor
        //-----------------------------------------------------------------------------------------------------------------------------

        private final String valueClass;
        private final String countClass;
        private final String inputDesc;

        EnsureCapacityVisitor(final MethodVisitor mv, final Class clazz, final String inputDesc)
        {
            super(Opcodes.ASM7, mv);
            // The field owner is the class that declares value, so GETFIELD names that owner even
            // when clazz is a subclass.
            this.valueClass = ReflectionUtils.getDeclaringFieldOrFail(clazz, "value").getDeclaringClass().getName().replace('.', '/');
            this.countClass = ReflectionUtils.getDeclaringFieldOrFail(clazz, "count").getDeclaringClass().getName().replace('.', '/');
            // Builder parameter types are folded to CharSequence, and so is String when followed
            // by two ints. This keeps the number of ensureCapacity overloads down. Example:
            // "(ILjava/lang/StringBuilder;II)" becomes "(ILjava/lang/CharSequence;II)", while
            // "(Ljava/lang/String;)" keeps String.
            this.inputDesc = inputDesc.replace("AbstractStringBuilder;", "CharSequence;").replace("StringBuilder;", "CharSequence;").replace("StringBuffer;", "CharSequence;").replace("String;II", "CharSequence;II");
        }
        //-----------------------------------------------------------------------------------------------------------------------------
        //endregion
        //region protected visitInputValues -> protected getInputDescriptor -> protected visitCode
        //-----------------------------------------------------------------------------------------------------------------------------

        @Override
        public void visitCode() {
            // The call is injected at the start of the method; the Java version decides whether
            // the builder array is byte[] with a coder or char[].
            if (JREInfo.getHostInfo().isJava9Plus()) {
                injectJava9Code();
            } else {
                injectJava8Code();
            }
        }

        /**
         * Stack build-up: the arguments, then this, which DUP copies so that one copy feeds
         * GETFIELD value and the other stays as the Object argument, then value, count and coder.
         * Note that coder is read from the class that declares count.
         */
        private void injectJava9Code() {
            visitInputValues();
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitInsn(Opcodes.DUP);
            super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "value", "[B");
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, countClass, "count", "I");
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, countClass, "coder", "B");
            final String desc = "(" + getInputDescriptor() + "Ljava/lang/Object;[BIB)V";
            super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "ensureCapacity", desc, false);
            // ASM packs sizes as (argumentSize << 2) | returnSize and counts one extra slot for an
            // implicit receiver. Example: insert(int, String) yields
            // "(ILjava/lang/String;Ljava/lang/Object;[BIB)V", which has six argument slots plus
            // one, so stackSlots is 7.
            stackSlots = Type.getArgumentsAndReturnSizes(desc) >> 2;
        }

        private void injectJava8Code() {
            // Same shape as the Java 9 path, but with char[] and no coder. Example: append(String)
            // gives "(Ljava/lang/String;Ljava/lang/Object;[CI)V", so stackSlots is 4 + 1 = 5.
            visitInputValues();
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitInsn(Opcodes.DUP);
            super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "value", "[C");
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, countClass, "count", "I");
            final String desc = "(" + getInputDescriptor() + "Ljava/lang/Object;[CI)V";
            super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "ensureCapacity", desc, false);
            stackSlots = Type.getArgumentsAndReturnSizes(desc) >> 2;
        }

        /**
         * Loads the method's parameters starting at local 1, because slot 0 is this. The load
         * opcode comes from each type, and long or double takes two slots. Example: for "(IJ)",
         * ILOAD 1 is followed by LLOAD 2.
         */
        protected void visitInputValues() {
            int i = 1;
            for (final Type arg : Type.getArgumentTypes(inputDesc)) {
                super.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), i);
                i += arg.getSize();
            }
        }

        protected String getInputDescriptor() {
            // Returns the text between the parentheses. For example,
            // "(ILjava/lang/String;)Ljava/lang/StringBuilder;" gives "ILjava/lang/String;".
            return inputDesc.substring(1, inputDesc.indexOf(')'));
        }
        //-----------------------------------------------------------------------------------------------------------------------------
        //endregion
        //region dynamic stackSize configuration
        //-----------------------------------------------------------------------------------------------------------------------------

        private int stackSlots;

        @Override
        public void visitMaxs(final int maxStack, final int maxLocals) {
            // The writer computes nothing, so the declared maximum must cover the injected call.
            // The call returns void, leaving the stack empty before the original body starts.
            super.visitMaxs(Math.max(stackSlots, maxStack), maxLocals);
        }
        //-----------------------------------------------------------------------------------------------------------------------------
        //endregion
    }

    /**
     * Replaces the whole trimToSize body with a call to TaintTrampoline.trimToSize(this) followed
     * by RETURN.
     */
    static class TrimToSizeVisitor extends MethodVisitor
    {
        TrimToSizeVisitor(final MethodVisitor mv)
        {
            super(Opcodes.ASM7, mv);
        }

        @Override
        public void visitCode()
        {
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "trimToSize", "(Ljava/lang/Object;)V", false);
            super.visitInsn(Opcodes.RETURN);
            // One stack slot for this, and one local for this.
            super.visitMaxs(1, 1);
            super.visitEnd();
            // With no delegate left, ASM ignores the original body's later events, so only the
            // injected instructions remain.
            mv = null;
        }
    }

    /**
     * Replaces the body of an (I)V capacity method with a call to TaintTrampoline.expandCapacity.
     * The call receives the int argument, the builder, its value array and, on Java 9+, its coder,
     * followed by RETURN; the delegate is then dropped like in TrimToSizeVisitor.
     */
    static class ExpandCapacityVisitor extends MethodVisitor
    {
        private final String valueClass;

        ExpandCapacityVisitor(final MethodVisitor methodVisitor, final Class clazz)
        {
            super(Opcodes.ASM7, methodVisitor);
            this.valueClass = ReflectionUtils.getDeclaringFieldOrFail(clazz, "value").getDeclaringClass().getName().replace('.', '/');
        }

        @Override
        public void visitCode() {
            if (JREInfo.getHostInfo().isJava9Plus()) {
                injectJava9Code();
            } else {
                injectJava8Code();
            }
        }

        /**
         * Deepest stack is four entries: int, this, value and coder. Locals are this plus the int,
         * which gives visitMaxs(4, 2).
         */
        private void injectJava9Code() {
            super.visitVarInsn(Opcodes.ILOAD, 1);
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitInsn(Opcodes.DUP);
            super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "value", "[B");
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "coder", "B");
            super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "expandCapacity", "(ILjava/lang/Object;[BB)V", false);
            super.visitInsn(Opcodes.RETURN);
            super.visitMaxs(4, 2);
            super.visitEnd();
            mv = null;
        }

        /**
         * Without the coder, the deepest stack is int, this, this (just before GETFIELD), so three
         * slots are enough.
         */
        private void injectJava8Code() {
            super.visitVarInsn(Opcodes.ILOAD, 1);
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitInsn(Opcodes.DUP);
            super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "value", "[C");
            super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "expandCapacity", "(ILjava/lang/Object;[C)V", false);
            super.visitInsn(Opcodes.RETURN);
            super.visitMaxs(3, 2);
            super.visitEnd();
            mv = null;
        }
    }

    /**
     * Wraps each store of a new byte[] into value, in the class that declares the field. The old
     * array, count and new array go through TaintTrampoline.inflate, and its result is stored
     * instead.
     */
    static class InflateVisitor extends MethodVisitor
    {
        private String valueClass;

        InflateVisitor(final MethodVisitor methodVisitor, final Class clazz)
        {
            super(Opcodes.ASM7, methodVisitor);
            this.valueClass = ReflectionUtils.getDeclaringFieldOrFail(clazz, "value").getDeclaringClass().getName().replace('.', '/');
        }

        @Override
        public void visitFieldInsn(final int opcode, final String owner, final String name, final String desc)
        {
            // At a PUTFIELD the stack holds the target object and the new array. The injected code
            // pushes the old value and the count, and inflate consumes all four entries and
            // returns a byte[]. Then this is reloaded and SWAPped beneath the result, so the
            // PUTFIELD stores the returned array into this.
            if (opcode == Opcodes.PUTFIELD && owner.equals(valueClass) && name.equals("value") && desc.equals("[B"))
            {
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "value", "[B");
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "count", "I");
                super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "inflate", "(Ljava/lang/Object;[B[BI)[B", false);
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitInsn(Opcodes.SWAP);
            }
            super.visitFieldInsn(opcode, owner, name, desc);
        }

        @Override
        public void visitMaxs(final int maxStack, final int maxLocals) {
            // The injected sequence needs four stack entries at the inflate call.
            super.visitMaxs(Math.max(4, maxStack), maxLocals);
        }
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion
    //region String hash-code <<inner>> constructs
    //---------------------------------------------------------------------------------------------------------------------------------

    static class HashCodeVisitor extends MethodVisitor
    {
        HashCodeVisitor(final MethodVisitor mv)
        {
            super(Opcodes.ASM7, mv);
        }

        @Override
        public void visitCode()
        {
            // Unlike the other body-replacing visitors, this one forwards visitCode before
            // emitting its own instructions.
            super.visitCode();
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitInsn(Opcodes.DUP);
            Field hashCodeFieldx = ReflectionUtils.getDeclaringField(String.class, "hash");
            if (hashCodeFieldx == null) {
                hashCodeFieldx = ReflectionUtils.getDeclaringFieldOrFail(String.class, "hashCode");
            }
            super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/String", hashCodeFieldx.getName(), "I");
            super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "hashCode", "(Ljava/lang/String;I)I", false);
            super.visitInsn(Opcodes.IRETURN);
            super.visitMaxs(2, 1);
            super.visitEnd();
            mv = null;
        }
    }

    // redirects direct reads of the String hash field to String.hashCode()
    static class GetFieldHashCodeVisitor extends MethodVisitor
    {
        /**
         * Resolved once per visitor: hash if String declares it, otherwise hashCode.
         */
        private final String hashCodeFieldName;

        GetFieldHashCodeVisitor(final MethodVisitor mv)
        {
            super(Opcodes.ASM7, mv);
            Field hashCodeFieldx = ReflectionUtils.getDeclaringField(String.class, "hash");
            if (hashCodeFieldx == null) {
                hashCodeFieldx = ReflectionUtils.getDeclaringFieldOrFail(String.class, "hashCode");
            }
            this.hashCodeFieldName = hashCodeFieldx.getName();
        }

        /**
         * Used on every String method except hashCode itself, so hashCode's own body is not turned
         * into a call to itself.
         */
        @Override
        public void visitFieldInsn(final int opcode, final String owner, final String name, final String desc)
        {
            if (opcode == Opcodes.GETFIELD && owner.equals("java/lang/String") && name.equals(hashCodeFieldName) && desc.equals("I"))
            {
                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "hashCode", "()I", false);
            } else {
                super.visitFieldInsn(opcode, owner, name, desc);
            }
        }
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion
    //region self-test constructs
    //---------------------------------------------------------------------------------------------------------------------------------

    static void selfTestFailed(final String message)
    {
        TEST_TAINTING = false;
        BuiltInSelfTest.TAINTING.failIfEnabled(message);
        final String MESSAGE = "The Examplecorp Agent failed to verify the current JVM configuration, please contact Examplecorp Support for configuration assistance.";
        ConsoleLogger.severe(MESSAGE);
        throw new UnsupportedOperationException(MESSAGE);
    }

    /**
     * Tests run in this order, and the first to call selfTestFailed ends the run.
     */
    void runSelfTests()
    {
        testHashCode();
        testEquals();
        testExpandCapacity();
        testTrimToSize();
        testStringIntern();
        testStringInflation();
    }

    /**
     * string1 is a literal and must already be its own interned instance without taint. string3 is
     * built through a StringBuilder, so it is a distinct object that is then tainted.
     */
    void testStringIntern()
    {
        // interning a tainted copy must return the original untainted String
        final String string1 = "value";
        string1.hashCode();
        final String string2 = string1.intern();
        if (string1 != string2 || TaintStore.IMPL.isTainted(string1) || TaintStore.IMPL.isTainted(string2)) { selfTestFailed("unexpected state"); }

        StringBuilder b = new StringBuilder();
        b.append(string1);
        final String string3 = b.toString();
        TaintStore.IMPL.setTaintData(string3, getTestData(string3.length()), true);
        if (!TaintStore.IMPL.isTainted(string3) || string2 == string3) { selfTestFailed("should not be equal"); }

        final String string4 = string3.intern();
        if (string2 != string4 || string1 != string4) {
            selfTestFailed("string intern failed");
        }
    }

    /**
     * Object.toString output is copied char by char into a distinct String, and only the copy is
     * tainted. Both objects must then have equal hash codes and compare equal in both directions.
     */
    void testEquals()
    {
        String string1 = new Object().toString();
        String string2 = new String(string1.toCharArray());
        TaintStore.IMPL.setTaintData(string2, getTestData(string2.length()), true);
        if (string1.hashCode() != string2.hashCode()) { selfTestFailed("string tainting failed"); }
        if (TaintStore.IMPL.isTainted(string1) || !TaintStore.IMPL.isTainted(string2) || !string1.equals(string2) || !string2.equals(string1))
        { selfTestFailed("string tainting failed"); }
    }

    /**
     * One TaintData object fills every slot. A length of zero gives an empty array.
     */
    TaintData[] getTestData(final int length)
    {
        TaintData data = new TaintData(BuiltInSelfTest.TAINTING);
        TaintData[] result = new TaintData[length];
        Arrays.fill(result, data);
        return result;
    }

    /**
     * Covers an empty builder, latin1 text ("test") and UTF-16 text (the euro sign), with
     * capacities above, near and below the content length. At capacity 1, appending four chars
     * forces growth before the trim.
     */
    void testTrimToSize()
    {
        testTrimToSizeBuilder(null, 88);

        testTrimToSizeBuilder("test", 88);
        testTrimToSizeBuilder("test", 5);
        testTrimToSizeBuilder("test", 1);

        testTrimToSizeBuilder("\u20AC\u20AC\u20AC\u20AC", 88);
        testTrimToSizeBuilder("\u20AC\u20AC\u20AC\u20AC", 5);
        testTrimToSizeBuilder("\u20AC\u20AC\u20AC\u20AC", 1);

        testTrimToSizeBuffer(null, 88);

        testTrimToSizeBuffer("test", 88);
        testTrimToSizeBuffer("test", 5);
        testTrimToSizeBuffer("test", 1);

        testTrimToSizeBuffer("\u20AC\u20AC\u20AC\u20AC", 88);
        testTrimToSizeBuffer("\u20AC\u20AC\u20AC\u20AC", 5);
        testTrimToSizeBuffer("\u20AC\u20AC\u20AC\u20AC", 1);
    }

    /**
     * The taint array attached before appending must be the same instance after trimToSize, and
     * the capacity must differ from the start. Then length must equal capacity minus the reserve
     * in chars: 4 for latin1, and 2 for UTF-16 or char coding. Example: four euro signs in UTF-16
     * trim to 4 * 2 + 4 = 12 bytes, capacity() reports 6, and 6 - 2 = 4.
     */
    void testTrimToSizeBuilder(String value, final int capacity)
    {
        final StringBuilder b = new StringBuilder(capacity);
        final int startCapacity = b.capacity();
        final TaintData[] taintData = getTestData(startCapacity);
        TaintStore.IMPL.setTaintData(b, taintData);
        if (value != null) { b.append(value); }
        b.trimToSize();
        if (b.capacity() == startCapacity || !TaintStore.IMPL.isTainted(b) || TaintStore.IMPL.getTaintData(b) != taintData)
        { selfTestFailed("trim-to-size testing failed"); }

        if (StringUtils.CHAR_CODED_STRING_BUFFER) {
            final int utf16CharMask = 2;
            if (b.length() != (b.capacity() - utf16CharMask)) { selfTestFailed("char capacity testing failed"); }
        } else {
            if (StringUtils.isLatin1Coded(b)) {
                final int latin1CharMask = 4;
                if (b.length() != (b.capacity() - latin1CharMask)) { selfTestFailed("latin1 capacity testing failed"); }
            } else if (StringUtils.isUtf16Coded(b)) {
                final int utf16CharMask = 2;
                if (b.length() != (b.capacity() - utf16CharMask)) { selfTestFailed("utf16 capacity testing failed"); }
            } else {
                selfTestFailed("could not complete capacity testing");
            }
        }
    }

    /**
     * Same checks as testTrimToSizeBuilder, applied to a StringBuffer.
     */
    void testTrimToSizeBuffer(String value, final int capacity)
    {
        final StringBuffer b = new StringBuffer(capacity);
        final int startCapacity = b.capacity();
        final TaintData[] taintData = getTestData(startCapacity);
        TaintStore.IMPL.setTaintData(b, taintData);
        if (value != null) { b.append(value); }
        b.trimToSize();
        if (b.capacity() == startCapacity || !TaintStore.IMPL.isTainted(b) || TaintStore.IMPL.getTaintData(b) != taintData)
        { selfTestFailed("trim-to-size testing failed"); }

        if (StringUtils.CHAR_CODED_STRING_BUFFER) {
            final int utf16CharMask = 2;
            if (b.length() != (b.capacity() - utf16CharMask)) { selfTestFailed("char capacity testing failed"); }
        } else {
            if (StringUtils.isLatin1Coded(b)) {
                final int latin1CharMask = 4;
                if (b.length() != (b.capacity() - latin1CharMask)) { selfTestFailed("latin1 capacity testing failed"); }
            } else if (StringUtils.isUtf16Coded(b)) {
                final int utf16CharMask = 2;
                if (b.length() != (b.capacity() - utf16CharMask)) { selfTestFailed("utf16 capacity testing failed"); }
            } else {
                selfTestFailed("could not complete capacity testing");
            }
        }
    }

    /**
     * Appends strings of 1 to 16 copies of X and of the euro sign into 16-capacity builders and
     * buffers, so growth happens at different points.
     */
    void testExpandCapacity()
    {
        String Xs = "X";
        for (int i = 0; i < 16; i += 1, Xs = Xs.concat("X"))
        {
            testStringBuilderExpansion(Xs);
            testStringBufferExpansion(Xs);
        }

        String Es = "\u20AC";
        for (int i = 0; i < 16; i += 1, Es = Es.concat("\u20AC"))
        {
            testStringBuilderExpansion(Es);
            testStringBufferExpansion(Es);
        }
    }

    /**
     * Keeps appending s until capacity changes. i counts the chars appended before the current
     * append, and the loop bound caps it at 17. While capacity is unchanged, the taint array must
     * stay attached. Once capacity changes, it must still be the same array, and the growth must
     * have happened while i was at most 14. Example: latin1 with four reserved bytes leaves 12
     * usable chars, so appending single X chars grows at i = 12.
     */
    void testStringBuilderExpansion(final String s)
    {
        final StringBuilder b = new StringBuilder(16);
        final int startCapacity = b.capacity();
        final TaintData[] taintData = getTestData(startCapacity);
        TaintStore.IMPL.setTaintData(b, taintData);

        for (int i = 0; i < startCapacity + 1; )
        {
            b.append(s);
            if (b.capacity() == startCapacity)
            {
                if (!TaintStore.IMPL.isTainted(b) || TaintStore.IMPL.getTaintData(b) != taintData) { selfTestFailed("string builder testing failed"); }
                i += s.length();
            } else if (TaintStore.IMPL.isTainted(b) && TaintStore.IMPL.getTaintData(b) == taintData) {
                if (i > startCapacity - 2) { selfTestFailed("string builder expansion failed"); }
                break;
            } else {
                selfTestFailed("string builder testing failed");
                break;
            }
        }
    }

    /**
     * StringBuffer counterpart of testStringBuilderExpansion with the same limits.
     */
    void testStringBufferExpansion(final String s)
    {
        final StringBuffer b = new StringBuffer(16);
        final int startCapacity = b.capacity();
        final TaintData[] taintData = getTestData(startCapacity);
        TaintStore.IMPL.setTaintData(b, taintData);

        for (int i = 0; i < startCapacity + 1; )
        {
            b.append(s);
            if (b.capacity() == startCapacity)
            {
                if (!TaintStore.IMPL.isTainted(b) || TaintStore.IMPL.getTaintData(b) != taintData) { selfTestFailed("string buffer testing failed"); }
                i += s.length();
            } else if (TaintStore.IMPL.isTainted(b) && TaintStore.IMPL.getTaintData(b) == taintData) {
                if (i > startCapacity - 2) { selfTestFailed("string buffer expansion failed"); }
                break;
            } else {
                selfTestFailed("string buffer testing failed");
                break;
            }
        }
    }

    /**
     * The hash must not change after tainting or after the taint is cleared with null.
     */
    void testHashCode()
    {
        final String string = new Object().toString();
        final int hashCode = string.hashCode();

        TaintStore.IMPL.setTaintData(string, getTestData(string.length()), true);
        if (!TaintStore.IMPL.isTainted(string)) { selfTestFailed("string tainting failed"); }
        if (hashCode != string.hashCode()) { selfTestFailed("hash-code value corruption"); }

        TaintStore.IMPL.setTaintData(string, null, true);
        if (TaintStore.IMPL.isTainted(string)) { BuiltInSelfTest.TAINTING.fail("string tainting failed to clear"); }
        if (hashCode != string.hashCode()) { selfTestFailed("hash-code value corruption"); }
    }

    /**
     * Dispatches by type; a receiver that is neither StringBuilder nor StringBuffer is reported as
     * a failure.
     */
    static void testCacheIndexValues(final Object stringBuffer)
    {
        if (stringBuffer instanceof StringBuilder) {
            testCacheIndexValuesForStringBuilder((StringBuilder) stringBuffer);
        } else if (stringBuffer instanceof StringBuffer) {
            testCacheIndexValuesForStringBuffer((StringBuffer) stringBuffer);
        } else {
            BuiltInSelfTest.TAINTING.fail("Invalid type");
        }
    }

    /**
     * The array length is read through Unsafe, so no builder method runs. When the array is long
     * enough to hold the reserve, count must leave 2 tail slots (char-coded) or 4 (byte-coded)
     * free. Shorter arrays are skipped.
     */
    private static void testCacheIndexValuesForStringBuilder(final StringBuilder stringBuffer)
    {
        final int valueCapacity = Array.getLength(UnsafeUtils.getObject(stringBuffer, StringUtils.STRING_BUILDER_VALUE_OFFSET));
        final int count = UnsafeUtils.getInt(stringBuffer, StringUtils.STRING_BUILDER_COUNT_OFFSET);
        if (valueCapacity >= (StringUtils.CHAR_CODED_STRING_BUILDER ? 2 : 4)) {
            if (count > valueCapacity - (StringUtils.CHAR_CODED_STRING_BUILDER ? 2 : 4)) {
                selfTestFailed("expand capacity corruption");
            }
        }
    }

    /**
     * StringBuffer counterpart, using the StringBuffer offsets and the CHAR_CODED_STRING_BUFFER
     * flag.
     */
    private static void testCacheIndexValuesForStringBuffer(final StringBuffer stringBuffer)
    {
        final int valueCapacity = Array.getLength(UnsafeUtils.getObject(stringBuffer, StringUtils.STRING_BUFFER_VALUE_OFFSET));
        final int count = UnsafeUtils.getInt(stringBuffer, StringUtils.STRING_BUFFER_COUNT_OFFSET);
        if (valueCapacity >= (StringUtils.CHAR_CODED_STRING_BUFFER ? 2 : 4)) {
            if (count > valueCapacity - (StringUtils.CHAR_CODED_STRING_BUFFER ? 2 : 4)) {
                selfTestFailed("expand capacity corruption");
            }
        }
    }

    /**
     * Only applies on Java 9+. inflate is reached through MethodAccess; if it is unavailable, only
     * a warning is logged. Digits from currentTimeMillis make latin1 content, tested both in roomy
     * 128-capacity builders and in exactly sized ones.
     */
    void testStringInflation() {
        if (!JREInfo.getHostInfo().isJava9Plus()) {
            return;
        }
        final MethodAccess access = new MethodAccess("java/lang/AbstractStringBuilder.inflate()V");
        if (!access.isSupported()) {
            ConsoleLogger.warning("Unable to verify StringBuffer/StringBuilder inflation; please contact Examplecorp Support for assistance.");
            return;
        }
        final StringBuffer b1 = new StringBuffer(128);
        b1.append(System.currentTimeMillis());
        testInflation(b1, access);
        testInflation(new StringBuffer(String.valueOf(System.currentTimeMillis())), access);
        final StringBuilder b2 = new StringBuilder(128);
        b2.append(System.currentTimeMillis());
        testInflation(b2, access);
        testInflation(new StringBuilder(String.valueOf(System.currentTimeMillis())), access);
    }

    /**
     * Attaches taint data, invokes inflate reflectively, and then requires the builder to be
     * UTF-16 coded and still carry the very same taint array.
     */
    private void testInflation(final CharSequence stringBuffer, final MethodAccess access) {
        final TaintData[] testData = getTestData(stringBuffer.length());
        if (testData == null || testData.length < stringBuffer.length()) { selfTestFailed("invalid state"); }
        final TaintData[] taintData;
        if (stringBuffer instanceof StringBuilder) {
            TaintStore.IMPL.setTaintData((StringBuilder) stringBuffer, testData);
            if (TaintStore.IMPL.getTaintData((StringBuilder) stringBuffer) != testData) { selfTestFailed("invalid state"); }
        } else {
            TaintStore.IMPL.setTaintData((StringBuffer) stringBuffer, testData);
            if (TaintStore.IMPL.getTaintData((StringBuffer) stringBuffer) != testData) { selfTestFailed("invalid state"); }
        }
        access.invoke(stringBuffer);
        if (stringBuffer instanceof StringBuilder) {
            taintData = TaintStore.IMPL.getTaintData((StringBuilder) stringBuffer);
            if (!StringUtils.isUtf16Coded((StringBuilder) stringBuffer)) { selfTestFailed("inflation failure"); }
        } else {
            taintData = TaintStore.IMPL.getTaintData((StringBuffer) stringBuffer);
            if (!StringUtils.isUtf16Coded((StringBuffer) stringBuffer)) { selfTestFailed("inflation failure"); }
        }
        if (taintData != testData) { selfTestFailed("StringBuffer/StringBuilder inflation failure"); }
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion
    //region virtualized-environment agent
    //---------------------------------------------------------------------------------------------------------------------------------

    // redefines no classes
    static final class UpgradeAgentImpl extends TaintTrampolineImpl
    {
        /**
         * super(null) binds null to the Instrumentation and an empty varargs array, so no class is
         * recompiled and no transformer is registered.
         */
        UpgradeAgentImpl() throws Exception { super(null); }

        @Override
        protected ClassVisitor getClassVisitor(final Class clazz, final ClassWriter classWriter) throws Exception { throw new UnsupportedOperationException(); }
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion
    //region IBM secure-mode agent
    //---------------------------------------------------------------------------------------------------------------------------------

    static final class IBMSecureAgentImpl extends TaintTrampolineImpl
    {
        static
        {
            // J9 String compression is not supported
            Boolean stringCompressionEnabled = false;
            // The J9 flag is read reflectively; a missing class or field, or any other failure,
            // leaves it false.
            try {
                final Class VMClazz = Class.forName("com.ibm.oti.vm.VM");
                final Field compressionField = VMClazz.getDeclaredField("J9_STRING_COMPRESSION_ENABLED");
                compressionField.setAccessible(true);
                stringCompressionEnabled = compressionField.getBoolean(null);
            } catch (Throwable ignore) {}
            // Throwing from this static initializer stops IBMSecureAgentImpl from being
            // initialized, so initialize cannot build it.
            if (stringCompressionEnabled) { throw new UnsupportedOperationException("this Java VM has String compression enabled; please contact Examplecorp Support for assistance."); }
        }

        IBMSecureAgentImpl(final Instrumentation instrumentation) throws Exception { super(instrumentation, getTaintedClasses()); }

        /**
         * String, StringBuilder and StringBuffer are always listed. AbstractStringBuilder is
         * looked up through the bootstrap loader without being initialized, and is added only if
         * found.
         */
        private static Class[] getTaintedClasses()
        {
            final ArrayList<Class> taintedClasses = new ArrayList<Class>();
            taintedClasses.add(String.class);
            taintedClasses.add(StringBuilder.class);
            taintedClasses.add(StringBuffer.class);
            try {
                final Class abstractStringBuilderClass = Class.forName("java.lang.AbstractStringBuilder", false, null);
                taintedClasses.add(abstractStringBuilderClass);
            } catch (final ClassNotFoundException ignore) { }
            return taintedClasses.toArray(new Class[taintedClasses.size()]);
        }

        @Override
        protected ClassVisitor getClassVisitor(final Class clazz, final ClassWriter classWriter) throws Exception { return new OpenJDKClassVisitor(clazz, classWriter); }
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion
    //region OpenJDK secure-mode agent
    //---------------------------------------------------------------------------------------------------------------------------------

    static class OpenJDKSecureAgentImpl extends TaintTrampolineImpl
    {
        OpenJDKSecureAgentImpl(final Instrumentation instrumentation) throws Exception
        {
            // Unlike the IBM list, a missing AbstractStringBuilder makes Class.forName throw, and
            // the exception leaves the constructor.
            super(instrumentation, String.class, Class.forName("java.lang.AbstractStringBuilder", false, null), StringBuilder.class, StringBuffer.class);
        }

        @Override
        protected ClassVisitor getClassVisitor(final Class clazz, final ClassWriter classWriter) throws Exception { return new OpenJDKClassVisitor(clazz, classWriter); }
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion
    //region OpenJDK class + method visitors
    //---------------------------------------------------------------------------------------------------------------------------------

    static class OpenJDKClassVisitor extends ClassVisitor
    {
        /**
         * The class being rewritten; visitMethod picks visitors by its name.
         */
        final Class clazz;

        OpenJDKClassVisitor(final Class clazz, final ClassVisitor classVisitor)
        {
            super(Opcodes.ASM7, classVisitor);
            this.clazz = clazz;
            // On Java 9+, the injected code reads byte arrays and coder fields, so any char-coded
            // string class or missing coder offset is rejected before rewriting begins.
            if (JREInfo.getHostInfo().isJava9Plus()) {
                if (StringUtils.CHAR_CODED_STRING || StringUtils.STRING_CODER_OFFSET == Long.MIN_VALUE ||
                    StringUtils.CHAR_CODED_STRING_BUILDER || StringUtils.STRING_BUILDER_CODER_OFFSET == Long.MIN_VALUE ||
                    StringUtils.CHAR_CODED_STRING_BUFFER || StringUtils.STRING_BUFFER_CODER_OFFSET == Long.MIN_VALUE) {
                    BuiltInSelfTest.TAINTING.failIfEnabled("Unsupported string coding");
                    throw new UnsupportedOperationException("Unsupported string coding");
                }
            }
        }

        @Override
        public MethodVisitor visitMethod(final int access, final String methodName, final String desc, final String signature, final String[] exceptions)
        {
            // The writer's visitor is fetched first, and the chosen visitor wraps it, so unmatched
            // methods pass straight to the writer.
            MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
            final String className = clazz.getName();
            if (className.equals("java.lang.String"))
            {
                if (methodName.equals("hashCode") && desc.equals("()I"))
                {
                    mv = new HashCodeVisitor(mv);
                } else {
                    mv = new GetFieldHashCodeVisitor(mv);
                }
            }
            else if (className.equals("java.lang.AbstractStringBuilder") || className.equals("java.lang.StringBuilder") || className.equals("java.lang.StringBuffer"))
            {
                // Branch order matters. trimToSize()V is replaced first, then append and insert
                // are matched by descriptor. Any remaining (I)V method goes to
                // getExpandCapacityVisitor, and inflate()V is wrapped only in
                // AbstractStringBuilder.
                if (methodName.equals("trimToSize") && desc.equals("()V"))
                {
                    mv = new TrimToSizeVisitor(mv);
                } else if (methodName.equals("append") && hasPublicInstanceMethodCode(access)) {
                    mv = getAppendVisitor(mv, clazz, desc);
                } else if (methodName.equals("insert") && hasPublicInstanceMethodCode(access)) {
                    mv = getInsertVisitor(mv, clazz, desc);
                } else if (desc.equals("(I)V"))
                {
                    mv = getExpandCapacityVisitor(mv, clazz, methodName);
                } else if (className.equals("java.lang.AbstractStringBuilder")) {
                    if (methodName.equals("inflate") && desc.equals("()V")) { mv = new InflateVisitor(mv, clazz); }
                }
            }
            // Methods no branch matched come back as the writer's own visitor and are copied
            // unchanged.
            return mv;
        }
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion
}
